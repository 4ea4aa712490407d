package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class BlinkTask
        extends TimerTask {

    /** Reference to the instance scheduling this TimerTask.*/
    private final ConverterCanvas owner;


    public BlinkTask(ConverterCanvas converter) {
        owner = converter;
    }

    /**
     * Toggles the cursor visibility state.
     */
    public void run() {
        // Each run flips the cursor visibility and repaints; the caller's schedule sets the blink
        // rate.
        if (ConverterCanvas.getCursorVisible(owner)) {
            ConverterCanvas.setCursorVisible(owner, false);
        } else {
            ConverterCanvas.setCursorVisible(owner, true);
        }
        owner.repaint();
    }
}
