package com.nokia.mid.appl.ringtone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet shell that hands its display to a TunerCanvas. The canvas does the argument parsing,
 * playback and closing.
 */
public class RingToneTuner extends MIDlet
{
    /** The display for this MIDlet */
    private Display display;

    /** The canvas on which the tuning UI is drawn */
    private TunerCanvas canvas = new TunerCanvas();

    /**
     * Start Application.
     */
    public void startApp()
    {
        display = Display.getDisplay(this);
        canvas.initialize(this, display);
        display.setCurrent(canvas);
    }

    /**
     * Pause Application.
     */
    public void pauseApp()
    {
    }

    /**
     * Call Destroy Application.
     * <p>
     * If the midlet is forced to destroy, close() the stream
     */
    public void destroyApp(boolean unconditional)
    {
        if(canvas != null)
        {
            // Only a forced shutdown sets the return value here, to "closed". The cancel, save and
            // alert paths call closeStream themselves before destroyApp(false).
            if(unconditional)
            {
                canvas.closeStream("closed");
            }
            // The file system listener is removed on every destroy, forced or not.
            canvas.unregisterListener();
        }
    }
}
