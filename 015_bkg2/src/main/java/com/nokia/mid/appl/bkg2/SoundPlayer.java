/*
 * Plays queued sound clips one after another on its own background thread, creating a media Player
 * for each clip. Callers queue clips with add. run polls the queue every 50 ms, waits until the
 * player state is idle, then creates, realizes, prefetches and starts a Player with this object as
 * its listener. playerUpdate records the latest player event in currentSoundState and releases
 * each player when it stops or reaches the end. The CLOSED event sets the state back to idle so
 * the next clip can start. getInstance creates the instance and starts it once; it runs until stop
 * clears active.
 */
package com.nokia.mid.appl.bkg2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

class SoundPlayer implements Runnable, PlayerListener {
    private Thread executionThread;
    
    private EventManager eventManager;
    /**
     * Loop flag, read by the worker thread and cleared by stop from another thread.
     */
    private volatile boolean active;
    
    private javax.microedition.media.Player currentSoundPlayer;
    /**
     * The last PlayerListener event string, or IDLE. It is volatile because the listener callback
     * writes it and the worker thread reads it.
     */
    private volatile String currentSoundState;
    /**
     * A flat queue of triples: a Long trigger time, a type string and the byte data. run takes
     * them out in that order.
     */
    private Vector soundQueue;
    
    private static SoundPlayer instance;
    
    /** Media player's control type for volume control      */  
    private static final String VOLUME_CONTROL = "VolumeControl";  
    
    /** Sounds states */
    private static final String IDLE =  "idle";
    
    public static final int SOUND_VOLUME = 10;
    
    private SoundPlayer() {
        // The thread is created and started in the constructor, so the first getInstance call also
        // starts the playback worker.
        executionThread = new Thread(this);
        active = true;
        
        soundQueue = new Vector();
        currentSoundState = IDLE;
        eventManager = EventManager.getInstance();
        
        executionThread.start();
        
    }
    
    public static synchronized SoundPlayer getInstance() {
        if(instance == null) {
            instance = new SoundPlayer();
        }
        
        return instance;
    }
    
    public synchronized void add(long triggerTime, byte[] sound, String soundType) {
        // All three elements are added under the object lock, and run removes them under the same
        // lock, so run never sees half of an entry.
        soundQueue.addElement(new Long(triggerTime));
        soundQueue.addElement(soundType);
        soundQueue.addElement(sound);
    }
    
    public void stop() {
        // The worker checks this flag once per loop pass, so it ends after the pass that is
        // running finishes.
        active = false;
    }
    
    public void playerUpdate(javax.microedition.media.Player triggerPlayer, String event, Object eventData){
        currentSoundState = event;
        
        // STOPPED and END_OF_MEDIA both lead to close. The CLOSED event that follows clears the
        // player and sets the state back to IDLE.
        if(event.equals(PlayerListener.STOPPED)) {
            //stopped
            /**
             * When a sound player is stopped we deallocate and close resources
             */
            currentSoundPlayer.deallocate();
            currentSoundPlayer.close();
        } else if(event.equals(PlayerListener.END_OF_MEDIA)) {
            //end of clip
            /**
             * At the end of the clip the player is stopped manually
             * and its resources are released
             */
            
            try {
                // A failure to stop is ignored; the resources are released anyway.
                currentSoundPlayer.stop();
            } catch (MediaException e) {
            }
            currentSoundPlayer.deallocate();
            currentSoundPlayer.close();
        } else if(event.equals(PlayerListener.CLOSED)) {
            //device closed
            currentSoundPlayer = null;
            // IDLE is the state that lets run start the next clip.
            currentSoundState = IDLE;
        } else if(event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            //device unavailable
            currentSoundPlayer = null;
        } else if(event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            //device available
            currentSoundState = IDLE;
        }
    }
    
    public void run() {
        InputStream inputStream;
        
        String soundType;
        byte[] sound;
        long triggerTime;
        
        try {
            while(active) {
                sound = null;
                soundType = null;
                synchronized(this) {
                    // Takes the three front elements in the same order that add stored them.
                    if(soundQueue.size() > 0) {
                        //it means that we have something to play
                        triggerTime = ((Long) soundQueue.elementAt(0)).longValue();
                        soundQueue.removeElementAt(0);
                        soundType = (String) soundQueue.elementAt(0);
                        soundQueue.removeElementAt(0);
                        sound = (byte[]) soundQueue.elementAt(0);
                        soundQueue.removeElementAt(0);
                    }
                }
                if(sound != null) {
                    {
                        
                        //to start playback, the device has to be available and
                        //the current player has to be idle (idle is set either on
                        //device available event or when the player is closed)
                        try {
                            // While the device is unavailable the clip is dropped, and continue
                            // starts the next pass straight away.
                            if(currentSoundState.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                                //we can't do anything, sound is discarded, so continue to next
                                //sound in queue
                                continue;
                            } else if(currentSoundState.equals(IDLE) == false) {
                                //current sound is playing, we wait until it has completed
                                waitForSoundCompletion();
                            }
                            
                            inputStream = new DataInputStream(new ByteArrayInputStream(sound));
                            // soundType is passed to createPlayer as the content type of the data.
                            currentSoundPlayer = Manager.createPlayer(inputStream, soundType);
                            
                            currentSoundPlayer.realize();
                            currentSoundPlayer.prefetch();
                            
                            // The listener is attached before start, so the STOPPED and
                            // END_OF_MEDIA events reach playerUpdate and the player gets released.
                            currentSoundPlayer.addPlayerListener(this);
                            currentSoundPlayer.start();
                            
                        } catch (MediaException me) {
                            // On a media failure the player is closed and dropped, the clip is
                            // lost, and the loop goes on.
                            if(currentSoundPlayer != null) {
                                currentSoundPlayer.close();
                                currentSoundPlayer = null;
                            }
                        }
                    }
                }
                Thread.sleep(50);
            }
        } catch(IOException ioe) {
            // An IOException ends the worker thread, after it is reported as event 84 carrying the
            // exception and a message.
            Object eventObject[] = {ioe, "SoundPlayer.run() failed"};
            eventManager.addEvent(84, eventObject, false);
        } catch(InterruptedException ie) {
        }
    }

    public void waitForSoundCompletion() {
        try {
            // Checks the state every 50 ms; an interrupt returns early.
            while(currentSoundState.equals(IDLE) == false) {
                Thread.sleep(50);
            }
        } catch(InterruptedException ie) {
        }
    }
    
    public void stopSound() {
    	// Stops only when the last recorded event is STARTED. The resulting STOPPED event then
    	// releases the player in playerUpdate.
    	if(currentSoundState == PlayerListener.STARTED) {
    		try {
    			currentSoundPlayer.stop();
    		} catch(Exception e) {}
    	}
    }
}
