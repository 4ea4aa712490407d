package com.nokia.mid.appl.ringtone;

/**
 * Moves startPlayback off the event thread, so player preparation and file opening don't block the
 * first paint.
 */
public final class CanvasStartThread extends Thread
{
    /** The canvas that owns this thread */
    private final TunerCanvas canvas;

    /**
     * Default constructor for CanvasStartThread
     * @param canvas The canvas that owns this thread
     */
    public CanvasStartThread(TunerCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * The running code of this thread; starts the playback
     */
    public final void run()
    {
        canvas.startPlayback();
    }
}
