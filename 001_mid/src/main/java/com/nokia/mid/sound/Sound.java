/*
 * Plays sounds through one MIDP Player shared by all instances, while the other sound methods do
 * nothing or return fixed values. play opens a numbered MIDI resource via zhao and starts it after
 * closing any earlier player, and stop closes it.
 */
package com.nokia.mid.sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound
{
    /**
     * Static, so starting a sound on any instance closes the one playing before it.
     */
    static Player ao;

    public Sound(byte[] d, int f)
    {
    }
    public Sound(int s, long l)
    {
    }

    public void init(int s, long l)
    {
    }

    public void init(byte[] d, int f)
    {
    }

    public void play(int loopCount)
    {
        try
        {
          if (ao != null)
          {
        	  ao.stop();
        	  ao.close();
            ao = null;
          }
          // The file number is one above the argument, so play(0) opens /1.mid.
          ao = zhao(loopCount + 1);
          // A count of -1 repeats without end, whatever number was passed.
          ao.setLoopCount(-1);
          ao.start();
          
        }catch(Exception e)
        {
        	System.out.println("error " + loopCount);
        }
    }
    
    /* Creates a MIDI player for the numbered resource file */
    public Player zhao(int idiot) throws IOException, MediaException
    {
        Player player;
        InputStream stream = this.getClass().getResourceAsStream("/"+idiot+".mid");
        player = Manager.createPlayer(stream, "audio/midi");
        System.out.println("create" + idiot);
        return player;
    }
    
    public boolean flag;
    
    public void stop()
    {
        try
        {
            // With no player, ao is null and the exception is swallowed, so flag stays as it was.
            ao.stop();
            ao.close();
            ao = null;
            flag = false;
        }catch(Exception e){}
    }

    public void resume()
    {
    }

    public void release()
    {
    }

    public void setGain(int s)
    {
    }

    public int getGain()
    {
        return 128;
    }

    public static int getConcurrentSoundCount(int f)
    {
        return 1;
    }

    public static int[] getSupportedFormats()
    {
        int sa[] = {
            1
        };
        return sa;
    }

    public void setSoundListener(SoundListener soundl)
    {
    }
}
