package com.nokia.mid.appl.cnv;

import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * Timer task used to clear input field
 */
public class ResetTask extends TimerTask {

    /**
     * Reference to a main canvas
     */
    private final ConverterCanvas canvas;

    /**
     * Creates new reset task
     * 
     * @param canvas
     */
    public ResetTask(ConverterCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Cancels the clear timer and restores the exit command
     */
    public void run() {
        // Acts only while clearTimer is set; once cancelTimer has run, the commands stay as they
        // are. cancelTimer also nulls clearTimer, so clearInput can schedule a new reset.
        if (canvas.clearTimer != null) {
            canvas.cancelTimer();
            ((Displayable) canvas).removeCommand(ConverterCanvas.enterCommand);
            ((Displayable) canvas).addCommand(ConverterCanvas.exitCommand);
        }
    }
}
