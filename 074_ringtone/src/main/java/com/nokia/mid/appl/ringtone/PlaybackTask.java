package com.nokia.mid.appl.ringtone;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.media.MediaException;

/**
 * Timer task that reopens the track's media and plays the range from startTime to endTime.
 */
final class PlaybackTask extends TimerTask
{
    /** The start time for the playback */
    private long startTime;

    /** The end time for the playback */
    private long endTime;

    /** The canvas in which the actual player is being handled in */
    private final RingtoneCanvas player;

    /**
     * Default constructor for PlaybackTask.
     * @param player Canvas that actual playing is to be handled by
     * @param startTime playback start time
     * @param endTime playback end time
     */
    PlaybackTask(RingtoneCanvas player, long startTime, long endTime)
    {
        this.player = player;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The actual playback handler
     */
    public final void run()
    {
        player.cancelSeekOf();
        int speed = 1;
        // A focus handle of 5 plays in reverse at speed -1. Any other handle plays forward at
        // speed 1.
        if(player.getFocusHandle() == 5)
        {
            speed = -1;
        }
        try
        {
            // Opening and starting share the player's lock, so another holder of that lock cannot
            // act between openMedia and play.
            synchronized(player.getPlayer())
            {
                player.setDuration(player.getPlayer().openMedia(player.getMediaUrl()));
                player.getPlayer().play(startTime, endTime, speed);
            }
        }
        catch(IOException e)
        {
            // Errors show the alert without exiting. Dismissing it leaves the MIDlet running.
            player.getListener().showError(false);
        }
        catch(MediaException e)
        {
            player.getListener().showError(false);
        }
    }
}
