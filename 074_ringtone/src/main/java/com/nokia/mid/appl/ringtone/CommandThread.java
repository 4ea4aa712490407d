package com.nokia.mid.appl.ringtone;

/**
 * One-shot thread that runs a single start or stop command away from the event thread. It then
 * frees the canvas to accept the next command.
 */
public final class CommandThread extends Thread
{
    /** The canvas that owns this thread */
    private final TunerCanvas canvas;

    /**
     * Default constructor for CommandThread
     * @param canvas The canvas that owns this thread
     */
    public CommandThread(TunerCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * The running code of this thread; handles playback start and stop
     */
    public final void run()
    {
        // Commands are compared by identity with the canvas's own instances. Any other pending
        // command just clears the thread.
        if(canvas.getPendingCommand() == canvas.getStartCommand())
        {
            //restart the player
            canvas.getPlayer().restartPlayback();
            //Change the commands accordingly
            canvas.removeCommand(canvas.getStartCommand());
            canvas.addCommand(canvas.getStopCommand());
            // The paused flag is true while Stop is shown, matching setPaused.
            canvas.updatePaused(true);
        }
        else if(canvas.getPendingCommand() == canvas.getStopCommand())
        {
            //pause the player
            canvas.getPlayer().pausePlayer();
            //Change the commands accordingly
            canvas.removeCommand(canvas.getStopCommand());
            canvas.addCommand(canvas.getStartCommand());
            canvas.updatePaused(false);
        }
        // This must stay last, because commandAction refuses new commands until commandThread is
        // null again.
        canvas.clearCommandThread(null);
    }
}
