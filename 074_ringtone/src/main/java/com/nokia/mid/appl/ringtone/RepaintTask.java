package com.nokia.mid.appl.ringtone;

import java.util.TimerTask;

/**
 * Repeating timer task for a held key or pressed control: repeats its step (the focused marker
 * moves, or the play position is scrubbed while playing) and repaints. A marker that reaches the
 * play position stops there.
 */
final class RepaintTask extends TimerTask
{
    /** The canvas in which the actual player is being handled in */
    private final RingtoneCanvas player;

    /**
     * Default constructor for RepaintTask.
     * @param player The canvas that owns this task
     */
    RepaintTask(RingtoneCanvas player)
    {
        this.player = player;
    }

    /**
     * The running code of this task; repeats the last step and repaints
     */
    public final void run()
    {
        if(player.repeatStep())
        {
            this.cancel();
        }
        player.getListener().repaint();
    }
}
