package com.nokia.mid.appl.skyd;

import java.util.TimerTask;

/**
 * The game's tick: the MIDlet's timer runs it every 100 ms and it updates the MIDlet.
 */
public class SkyDiverTask extends TimerTask {
    private final SkyDiverMIDlet midlet;

    public SkyDiverTask(SkyDiverMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.update();
    }
}
