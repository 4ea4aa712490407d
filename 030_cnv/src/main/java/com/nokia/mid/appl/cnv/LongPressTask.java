package com.nokia.mid.appl.cnv;

import java.util.TimerTask;

/**
 * Timer task run when the 0 key is held: clears the input and drops the hold timer, so the
 * key's release types no zero.
 */
public class LongPressTask extends TimerTask {

    private final ConverterCanvas canvas;

    public LongPressTask(ConverterCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.clearInput(false);
        if (canvas.holdTimer != null) {
            canvas.holdTimer.cancel();
            canvas.holdTimer = null;
        }
    }
}
