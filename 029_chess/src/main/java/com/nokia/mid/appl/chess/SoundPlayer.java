/*
 * Plays one of three bundled MP3 resources through a single static Player shared by all instances.
 * Each call closes the previous player, then creates, realizes and prefetches a new one, sets its
 * volume from the static volume field and starts it, so a new sound cuts off one still playing. IO
 * and media exceptions during creation, and any exception from start(), are swallowed.
 */
package com.nokia.mid.appl.chess;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    /**
     * Static, so every SoundPlayer object and each of the three methods replaces the same player.
     */
    private static Player player = null;
    public void playMove()
    {
        if(player!=null)
        {
            // Releases the previous player before the new one is created. Until createPlayer
            // succeeds, the field still refers to this closed player.
            player.deallocate();
            player.close();
        }
        
            InputStream s = null;
            try
            {
                player = Manager.createPlayer(getClass().getResourceAsStream("/Move.mp3"), "audio/mpeg");
                player.realize();
                player.prefetch();
                // The volume is applied only when the implementation offers a VolumeControl. The
                // MMAPI level ranges from 0 to 100.
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc!=null)
                    vc.setLevel(SoundPlayer.volume);
            }
            catch(IOException ioex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            // start() has its own try block, so it is reached even when creation failed. In that
            // case it runs on the closed player or on null, and the resulting exception is caught.
            try
            {
                player.start();
            }
            catch(IllegalStateException ipex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            catch(Exception mex) 
            {
            }

    }
    
    /**
     * Follows the same release, create, set volume and start sequence as playMove, using
     * /Capture.mp3.
     */
    public void playCapture()
    {
        if(player!=null)
        {
            player.deallocate();
            player.close();
        }
        
            InputStream s = null;
            try
            {
                player = Manager.createPlayer(getClass().getResourceAsStream("/Capture.mp3"), "audio/mpeg");
                player.realize();
                player.prefetch();
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc!=null)
                    vc.setLevel(SoundPlayer.volume);
            }
            catch(IOException ioex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            try
            {
                player.start();
            }
            catch(IllegalStateException ipex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            catch(Exception mex) 
            {
            }
            
    }
    
    /**
     * Follows the same sequence as playMove, using /Select.mp3.
     */
    public void playSelect()
    {
        if(player!=null)
        {
            player.deallocate();
            player.close();
        }
        
            InputStream s = null;
            try
            {
                player = Manager.createPlayer(getClass().getResourceAsStream("/Select.mp3"), "audio/mpeg");
                player.realize();
                player.prefetch();
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc!=null)
                    vc.setLevel(SoundPlayer.volume);
            }
            catch(IOException ioex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            try
            {
                player.start();
            }
            catch(IllegalStateException ipex) 
            {
            }
            catch(MediaException mex) 
            {
            }
            catch(Exception mex) 
            {
            }

    }
    
    /**
     * The level all three methods pass to VolumeControl.setLevel. It starts at 0, which the MMAPI
     * treats as silence, until other code raises it.
     */
    public static int volume = 0;
}
