package com.nokia.mid.appl.backgammon;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Background player thread that plays queued sounds one after another.
 */
class SoundPlayer implements Runnable, PlayerListener
{
	/**
	 * The thread starts in the constructor, so the first getInstance call starts queue processing.
	 */
	private Thread thread = new Thread(this);	
    /** 
     * Single instance of this class
     */
	private static SoundPlayer instance;
    private Player mediaPlayer;    
    private EventQueue log;
    /**
     * Entries are flat triples. enqueue adds and run removes all three under the same lock, so run
     * never sees part of an entry.
     */
    private Vector queue; // <time, mime, byte[]>
	private boolean playing;
    private volatile String state;
       
    /**
     * Creates SoundPlayer instance with default values.
     */        
    private SoundPlayer()    
    {
        queue = new Vector();
        playing = true;          
        state = "idle";
        log = EventQueue.getInstance();          
        thread.start();
    }
    
    /**
     * Returns single instance of the class.
     * 
     * @post instance != null
     */
    public synchronized static SoundPlayer getInstance()
    {
        if(instance == null)
            instance = new SoundPlayer();
        
        return instance;
    } //getInstance
    
    /**
     * Appends sound to play queue.
     * 
     * @param duration Time value stored with the sound.
     * @param bt Media sound that is played.
     * @param mime Mime type of media that is represented by byte array.
     */
    public synchronized void enqueue(long duration, byte[] bt, String mime)
    {
        queue.addElement(new Long(duration));
        queue.addElement(mime);
        queue.addElement(bt); 
        
    }
    
    /**
     * Method implementing PlayerListener interface. 
     * Sets internal state to given state.
     * 
     * @post state' == state
     */ 
    public void playerUpdate(Player player, String event, Object data)
    {   
        // state is the only way run and waitUntilIdle learn that a playback has ended.
        state = event;

        if(event.equals(PlayerListener.STOPPED))
        {
            // close makes the player send CLOSED, which clears mediaPlayer and sets state back to
            // idle.
            mediaPlayer.deallocate();
            mediaPlayer.close();    
        }
        else if(event.equals(PlayerListener.END_OF_MEDIA))
        {
            try
            {
                mediaPlayer.stop();
            }
            catch(MediaException e)
            {
    			// this exception can be ignored
            }            
            mediaPlayer.deallocate();
            mediaPlayer.close();        
        }
        else if(event.equals(PlayerListener.CLOSED))
        {
            //set player to null so that new instance will be created
            mediaPlayer = null; 
            state = "idle";
        }
        else if(event.equals(PlayerListener.DEVICE_UNAVAILABLE))
            //set player to null so that new instance will be created
            mediaPlayer = null;
        else if(event.equals(PlayerListener.DEVICE_AVAILABLE))
            state = "idle";
    }
    
    /**
     * Method implementing Runnable interface.
     */ 
	public void run()
    {
		// Both catch blocks are outside the loop, so an IOException or an interrupt ends the
		// thread for good.
		try
		{
			while(playing)
			{
				synchronized(this)
				{
					if(queue.size() > 0)
                    {                        
						long duration = ((Long)queue.elementAt(0)).longValue();
						queue.removeElementAt(0);
                        
                        String mime = (String)queue.elementAt(0);
						queue.removeElementAt(0);
                                                
                        byte[] mediaBuffer = (byte[])queue.elementAt(0);                        
						queue.removeElementAt(0);						                        
                        
						// The entry is already removed, so while the device is unavailable the
						// sound is dropped, not deferred. continue also skips the sleep.
						try
                        {
                            //  play melody if player not unavailable
                            if(state.equals(PlayerListener.DEVICE_UNAVAILABLE))
                                continue;
                       
                            // This waits on the lock, releasing it, so enqueue is not blocked while
                            // an event sets state to idle.
                            while(!state.equals("idle"))
                                wait(50);
                            
                            // create player from byte[]
                            ByteArrayInputStream stream = new ByteArrayInputStream(mediaBuffer);            
                            mediaPlayer = Manager.createPlayer(new DataInputStream(stream), mime);
                            mediaPlayer.realize();
                            mediaPlayer.prefetch();    
                            // The listener is added before start so end-of-media and close events
                            // reach playerUpdate.
                            mediaPlayer.addPlayerListener(this);                                                        
                            VolumeControl c = (VolumeControl)mediaPlayer.getControl("VolumeControl");
                            // VolumeControl levels run from 0 to 100.
                            if(c != null)
                                c.setLevel(10);					
                            state = PlayerListener.STARTED;
                            //Starts the playback of a data source as soon as possible.
                            mediaPlayer.start();							
						}
						catch(MediaException e)
                        {
							// these exceptions can be ignored
							if(mediaPlayer != null)
							{
								mediaPlayer.removePlayerListener(this);
								mediaPlayer.close();
							}
							mediaPlayer = null;
							state = "idle";
						}						
					}
					wait(50);
				}
			}
		}
        catch(IOException e)
        {
            Object[] data = {e, "SoundPlayer.run() failed"};
            log.postWithData(84, data, false);
        }
		catch(InterruptedException e)
        {
		}       
	} // run  
    
    
    /**
     * Polls every 50 ms; an interrupt ends the wait early.
     */
    public void waitUntilIdle()
    {
        try
        {            
            while(!state.equals("idle"))
                Thread.sleep(50);              
            
        }
		catch(InterruptedException e)
        {
		}    

    } //waitUntilIdle
    
    public void stopPlayback()
    {
        // Only a started player is stopped, and any failure of stop is ignored.
        if(state == "started")
            try
            {
                mediaPlayer.stop();
            }
            catch(Exception e)
            {
    			// this exception can be ignored
            }
            
    } //stopPlayback
     
} // class SoundPlayer
