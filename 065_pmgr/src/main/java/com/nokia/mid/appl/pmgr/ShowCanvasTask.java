package com.nokia.mid.appl.pmgr;

import java.util.TimerTask;

/**
 * Timer task that replaces the splash screen with the main portfolio canvas.
 */
class ShowCanvasTask extends TimerTask {
    ShowCanvasTask(SplashCanvas c) {
    }

    public void run() {
        PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
    }
}
