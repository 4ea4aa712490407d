package com.nokia.mid.appl.pmgr;

import java.util.TimerTask;

/**
 * Timer task that replaces the splash screen with the main portfolio canvas.
 */
class ShowCanvasTask extends TimerTask {
    private SplashCanvas splash;

    ShowCanvasTask(SplashCanvas c) {
        splash = c;
    }

    public void run() {
        // The splash's timer has no other task, so it ends with this one.
        splash.splashTimer.cancel();
        PortfolioMgrMIDlet.display.setCurrent(PortfolioMgrMIDlet.canvas);
    }
}
