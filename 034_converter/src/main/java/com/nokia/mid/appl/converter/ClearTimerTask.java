package com.nokia.mid.appl.converter;

import java.util.TimerTask;

public class ClearTimerTask
        extends TimerTask {

    /** Reference to the instance scheduling this TimerTask.*/
    private final ConverterCanvas owner;


    public ClearTimerTask(ConverterCanvas converter) {
        owner = converter;
    }

    /**
     * Resets the converter and then cancels the long press timer.
     */
    public void run() {
        // Resets the converter, then cancels and clears the long-press timer so it fires only once
        // and the owner sees no pending timer.
        owner.reset();
        if (ConverterCanvas.getLongPressTimer(owner) != null) {
            ConverterCanvas.getLongPressTimer(owner).cancel();
            ConverterCanvas.setLongPressTimer(owner, null);
        }
    }
}
