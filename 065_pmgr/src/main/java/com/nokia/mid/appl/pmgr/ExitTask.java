/*
 * Timer task whose run calls the MIDlet's destroyApp(true), which saves the portfolio and exits.
 */
package com.nokia.mid.appl.pmgr;

import java.util.TimerTask;

class ExitTask extends TimerTask {
    private final PortfolioMgrMIDlet midlet;

    ExitTask(PortfolioMgrMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.destroyApp(true);
    }
}
