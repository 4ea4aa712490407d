/*
 * Loads a MIDI resource into one shared MMAPI player, plays it in a loop, and maps a volume of 0
 * to 10 onto the player's level of 0 to 100. load must run before play. If the resource or the
 * player cannot be created, player stays null and play and stop do nothing. The stored volume is
 * kept even without a volume control, so VolumeScreen can still draw it.
 */
package com.nokia.mid.appl.intro;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer implements PlayerListener
{
    private static MusicPlayer instance = new MusicPlayer();

    private Player player;
    private VolumeControl volumeControl;
    private int volume;

    private MusicPlayer()
    {
    }

    public static MusicPlayer getInstance()
    {
        return instance;
    }

    public void load()
    {
        try
        {
            final String resourceName = "/music/sound.mid";
            final InputStream inputStream = getClass().getResourceAsStream(
                    resourceName);

            if(inputStream != null)
            {
                player = Manager.createPlayer(inputStream, "audio/midi");
                player.prefetch();
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
                // The starting volume is 5 of 10, which becomes level 50.
                setVolume(5);
                player.addPlayerListener(this);
            }
            else
            {
                System.out.println("MusicPlayer: Could not find music file.");
            }
        }
        catch( IOException ioe )
        {
            System.out.println("MusicPlayer: Could not open input file: " + ioe);
        }
        catch( MediaException me )
        {
            System.out
                    .println("MusicPlayer: Cannot create player for input file: "
                            + me);
        }
    }

    public void play()
    {
        if(player != null)
        {
            // A loop count of -1 repeats the MIDI without end.
            player.setLoopCount(-1);

            try
            {
                // Reapplies the stored volume so the level set through setVolume holds when
                // playback starts.
                setVolume(volume);
                player.start();
            }
            catch( MediaException me )
            {
                System.out.println("MusicPlayer: Cannot start playback: " + me);
            }
        }
    }

    public void stop()
    {
        if(player != null)
        {
            player.close();
        }
    }
    
    public void setVolume( int v )
    {
        // Clamps to 0..10, so 11 becomes 10 and -1 becomes 0, and key presses past either end
        // change nothing. The control level is ten times this, for example 7 gives 70.
        v = Math.min(10, Math.max(0, v));
        volume = v;
        if(volumeControl != null)
        {
            volumeControl.setLevel(v * 10);
        }
    }
    
    public int getVolume()
    {
        return volume;
    }
    

    public void playerUpdate( final Player player, final String event,
            final Object eventData )
    {
        // Any event that finds the player in the REALIZED state starts playback again through
        // play, which also reapplies the volume.
        if(player != null && player.getState() == Player.REALIZED)
        {
            // Playing again
            play();
        }
    }
}
