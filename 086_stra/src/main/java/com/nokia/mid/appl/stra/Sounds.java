/*
 * Plays one MIDI track at a time through the MIDP media API, keeping the active Player in shared
 * static state. initialize must run first: it stores the MIDlet used to find resources, creates
 * the single listener that every loaded player reports to, and reads two volume levels from
 * application properties. Each play method stops the current player, loads and starts a new one,
 * then sets its volume. playerUpdate closes players as they stop or end and clears the shared
 * reference. Exceptions in the play methods are swallowed.
 */
package com.nokia.mid.appl.stra;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/** Static class for playing MIDI sounds on a phone
 */
public class Sounds implements PlayerListener
{
    private static boolean sm_soundsEnabled = true;

    /**
     * True only while the looping background track is current; playerUpdate uses it to treat only
     * STOPPED, not END_OF_MEDIA, as the end of that player.
     */
    private static boolean sm_gameMusic = false;
    private static Player sm_currentMidi = null;
    private static Sounds sm_sounds;
    private static MIDlet sm_midlet;
	//variables to be loaded by the property file.
	private static int m_backGroundVolume;
	private static int m_otherVolume;
    public static void initialize(MIDlet midlet)
    {
        sm_midlet = midlet;
        sm_sounds = new Sounds();
        // parseInt throws if either property is absent or not a number, and initialize does not
        // catch it.
        m_backGroundVolume=(Integer.parseInt(midlet.getAppProperty("BACKGROUND_VOLUME")));
        m_otherVolume=Integer.parseInt(midlet.getAppProperty("OTHER_VOLUME"));
    }

    public static Player loadMidi(String resource) throws Exception
    {
        Player midi = null;
        midi = Manager.createPlayer(sm_midlet.getClass().getResourceAsStream(resource), "audio/midi");
        // Registering the shared instance routes every loaded player's events to playerUpdate,
        // which is what eventually closes it.
        midi.addPlayerListener(sm_sounds);
        return midi;
    }

    public static boolean soundsEnabled()
    {
        return sm_soundsEnabled;
    }

    public static void enableSounds(boolean enabled)
    {
        sm_soundsEnabled = enabled;
        // The reference is left set here; the STOPPED event this causes lets playerUpdate close
        // the player and clear it.
        if (!sm_soundsEnabled && sm_currentMidi != null)
        {
            try
            {
                sm_currentMidi.stop();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    public static void playTitle()
    {
        if (!sm_soundsEnabled)
        {
            return;
        }
        try
        {
            VolumeControl vc;

            if (sm_currentMidi != null)
            {
                // The old player's STOPPED event arrives after the reference is replaced, so
                // playerUpdate only closes it and leaves the new player alone.
                sm_currentMidi.stop();
            }
            sm_gameMusic = false;
            sm_currentMidi = loadMidi("/title.mid");
            startCurrentMidi();

            vc = (VolumeControl) sm_currentMidi.getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(m_otherVolume);
            }
            
        }
        catch (Exception e)
        {
        }
    }
    
    // plays the looping background music.
    public static void playGameMusic()
    {
    	if (!sm_soundsEnabled)
        {
            return;
        }
       try
       {
    	   VolumeControl vc;
       
    	   if (sm_currentMidi != null)
           {
               sm_currentMidi.stop();
           }
           sm_currentMidi = loadMidi("/background3.mid");
           // A count of -1 loops without end; it is set before start so it applies from the first
           // play.
           sm_currentMidi.setLoopCount(-1);
           // Set before starting so that any event from the new player is already handled as game
           // music.
           sm_gameMusic = true;
           startCurrentMidi();
           
           vc = (VolumeControl) sm_currentMidi.getControl("VolumeControl");
           //reset the volume.
           if (vc != null)
           {
               vc.setLevel(m_backGroundVolume);
           }
       }
    catch (Exception e)
    {
    }
}

    /**
     * A player that fails to start sends no STOPPED or end event, so the listener would never
     * close it: it is closed here.
     */
    private static void startCurrentMidi() throws Exception
    {
        try
        {
            sm_currentMidi.start();
        }
        catch (Exception e)
        {
            // Nulling the reference keeps a later DEVICE_AVAILABLE from restarting a dead player.
            // The rethrow makes the caller skip its volume step.
            sm_currentMidi.close();
            sm_currentMidi = null;
            throw e;
        }
    }

    public static void stopTitle()
    {
        stopAllSounds();
    }

    public static void stopAllSounds()
    {
        if (sm_currentMidi != null)
        {
            try
            {
                sm_currentMidi.stop();
            }
            catch (Exception e)
            {
                // ignore
            }
            // Cleared at once rather than waiting for the listener. When STOPPED arrives, the
            // player no longer matches the reference and is only closed.
            sm_currentMidi = null;
            sm_gameMusic = false;
        }
    }

    public static void playWin()
    {
        if (!sm_soundsEnabled)
        {
            return;
        }
        try
        {
            VolumeControl vc;
            if (sm_currentMidi != null)
            {
                sm_currentMidi.stop();
            }
            sm_gameMusic = false;
            sm_currentMidi = loadMidi("/win.mid");
            startCurrentMidi();

            vc = (VolumeControl) sm_currentMidi.getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(m_otherVolume);
            }

        }
        catch (Exception e)
        {
        }
    }

    public static void playLose()
    {
        if (!sm_soundsEnabled)
        {
            return;
        }
        try
        {
            VolumeControl vc;
            if (sm_currentMidi != null)
            {
                sm_currentMidi.stop();
            }
            sm_gameMusic = false;
            sm_currentMidi = loadMidi("/lose.mid");
            startCurrentMidi();

            vc = (VolumeControl) sm_currentMidi.getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(m_otherVolume);
            }

        }
        catch (Exception e)
        {
        }
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        // closes players once they stop (or, outside game music, reach their end),
        // and restarts the current midi when the device becomes available again
        if (sm_gameMusic)
        {
            // Comparing with == relies on players posting the PlayerListener constants themselves,
            // not equal copies of the strings.
            if (event == PlayerListener.STOPPED)
            {
                if (player == sm_currentMidi)
                {
                    sm_currentMidi = null;
                    sm_gameMusic = false;
                }
                player.close();
            }
        }
        else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED )
        {
            if (player == sm_currentMidi)
            {
                sm_currentMidi = null;
            }
            player.close();
        }
        // Runs after either branch above, so a player closed there has already been cleared and is
        // not restarted.
        if (event == PlayerListener.DEVICE_AVAILABLE && sm_currentMidi != null)
        {
            try
            {
                sm_currentMidi.start();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }
}
