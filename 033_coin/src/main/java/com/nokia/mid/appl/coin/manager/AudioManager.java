package com.nokia.mid.appl.coin.manager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.nokia.mid.appl.coin.MainLoop;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.Logger;

/**
 * Provides audio playback functionality by wrapping "Manager" and "Player"
 * classes of "javax.microedition.media" package. It is used to play audio
 * effects or to start, adjust or stop background music.
 * It also implements game logic in context of playing sound and music.
 */
public class AudioManager implements PlayerListener {

    private static final AudioManager INSTANCE      = new AudioManager();

    private Player                    player;
    private VolumeControl             volumeControl;
    private MainLoop                  callback;
    /**
     * The value -1 means no playback mode has been set yet. playLooping sets 0 and playOnce sets
     * 1, and playerUpdate reads the value to choose between restarting the track and waking the
     * callback.
     */
    private int                       playMode      = -1;

    /**
     * Private constructor prevents other classes from instantiating it.
     */
    private AudioManager() {
    }

    /**
     * This method is called whenever player's state is changed. Looping
     * music is restarted when the player falls back to the realized state,
     * and the callback is woken up when a single playback has finished.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (player != null) {
            // In looping mode, a player that drops back to REALIZED is started again with an
            // endless loop count.
            if (player.getState() == Player.REALIZED) {
                if (playMode == 0) {
                    // -1 loops indefinitely
                    startPlayer(-1);
                }
            } else if (player.getState() == Player.PREFETCHED) {
                // In single-play mode, reaching PREFETCHED wakes the thread waiting in playOnce.
                // The callback must be set before playOnce is used.
                if (playMode == 1) {
                    callback.wakeUp();
                }
            }
        }
    }

    /**
     * Method for getting instance of this class. This protects a class from 
     * having more than one instance.
     */
    public static AudioManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Plays the specified music track in continuous loop.
     * 
     * @param track An instance of {@code MusicTrack} class to be played
     */
    public synchronized void playLooping(MusicTrack track) {
        if (GameState.getInstance().isMusicEnabled()) {
            playMode = 0;
            // The old player is closed before load replaces the field, so only one player is held
            // at a time.
            closePlayer();
            // If the resource is missing or creation fails, player stays null and startPlayer does
            // nothing.
            load(track);
            // -1 loops indefinitely
            startPlayer(-1);
        }
    }

    /**
     * Plays the specified music track just once and waits while it is
     * playing. Playback is stopped if the callback reports cancellation.
     *  
     * @param track An instance of {@code MusicTrack} class to be played
     */
    public synchronized void playOnce(MusicTrack track) {
        if (GameState.getInstance().isSoundEnabled()) {
            playMode = 1;
            closePlayer();
            load(track);
            startPlayer(1);
            if (player != null) {
                // This blocks the caller while it holds this object's monitor. Other synchronized
                // methods such as stop and setVolume wait until it returns. playerUpdate is not
                // synchronized, so it can still wake the loop.
                while (player.getState() == Player.STARTED) {
                    callback.pauseMainLoop(-1);
                    if (callback.isCancelled()) {
                        // Cancellation stops playback early instead of waiting for the track to
                        // end.
                        stopPlayer();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops the music playback.
     */
    public synchronized void stop() {
        stopPlayer();
    }

    /**
     * Closes the player.
     */
    public synchronized void release() {
        closePlayer();
    }

    /**
     * Adjusts the playback volume.
     * 
     * @param volumeLevel Volume level value ranging from 0 to 10.
     */
    public synchronized void setVolume(int volumeLevel) {
        // The level is clamped to 0..10 (15 becomes 10, -3 becomes 0) and then scaled to the
        // VolumeControl range 0..100, so 7 becomes 70.
        int volume = (volumeLevel <= 10) ? volumeLevel : 10;
        volume = (volume >= 0) ? volume : 0;
        if (volumeControl != null) {
            volumeControl.setLevel(volume * 10);
        }
        // The setting is written only when it changes. load passes the stored value back in, so
        // that call normally writes nothing.
        if (GameState.getInstance().getVolume() != volume) {
            GameState.getInstance().setVolume(volume);
        }
    }
    
    /**
     * Sets the callback to be notified where asynchronous events such as 
     * player state change happens.
     * 
     * @param callback An instance of {@code MainLoop} class 
     *                 that receives notifications
     */
    public synchronized void setCallback(MainLoop callback) {
        this.callback = callback;
    }

    /**
     * Creates a player for the specified music track
     * and sets up the playback.
     * 
     * @param track An instance of {@code MusicTrack} class to be played
     */
    private void load(MusicTrack track) {
        InputStream inputStream = getClass().getResourceAsStream(track.getPath());
        // closePlayer has already nulled player, so returning here leaves no player.
        if (inputStream == null) {
            Logger.getInstance().log(getClass().getName(), "init()",
                                        "Couldn't find audio file");
            return;
        }
        try {
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            // The listener is added only after prefetch, so the realize and prefetch transitions
            // never reach playerUpdate.
            player.prefetch();
            // getControl returns null when volume control is unsupported, and setVolume checks for
            // that.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            setVolume(GameState.getInstance().getVolume());
            player.addPlayerListener(this);
            Logger.getInstance().log(
                                        getClass().getName(),
                                        "init()",
                                        "AudioManager initialized");
        } catch (IOException ioEx) {
            Logger.getInstance().log(
                                        getClass().getName(),
                                        "init()",
                                        "Couldn't open input file (" + ioEx
                                                + ")");
            closePlayer();
            closeStream(inputStream);
        } catch (MediaException mediaEx) {
            Logger.getInstance().log(
                                        getClass().getName(),
                                        "init()",
                                        "Couldn't create player for input file ("
                                                + mediaEx + ")");
            closePlayer();
            closeStream(inputStream);
        }
    }
    
    /**
     * Closes the given input stream, ignoring errors.
     */
    private void closeStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException ioEx) {
        }
    }

    /**
     * Starts music playback.
     * 
     * @param loopCount number of times to render the sound, -1 for endless
     */
    private void startPlayer(int loopCount) {
        if (player != null) {
            try {
                // setLoopCount rejects 0 and throws when the player is started or closed. Either
                // failure skips the start.
                player.setLoopCount(loopCount);
            } catch (IllegalArgumentException argEx) {
                Logger.getInstance().log(getClass().getName(), "start()",
                                            "Loop count mustn't be \"0\" ("
                                                    + argEx + ")");
                return;
            } catch (IllegalStateException stateEx) {
                Logger.getInstance().log(
                                            getClass().getName(),
                                            "start()",
                                            "Player already started or closed ("
                                                    + stateEx + ")");
                return;
            }
            try {
                player.start();
                Logger.getInstance().log(getClass().getName(), "start()",
                                            "Audio file started");
            } catch (MediaException mediaEx) {
                Logger.getInstance().log(
                                            getClass().getName(),
                                            "start()",
                                            "Couldn't start audio file ("
                                                    + mediaEx + ")");
            }
        }
    }

    /**
     * Stops music playback.
     */
    private void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                Logger.getInstance().log(getClass().getName(), "stop()", "Audio file stopped");
            } catch (MediaException mediaEx) {
                Logger.getInstance().log(
                                            getClass().getName(),
                                            "stop()",
                                            "Couldn't stop playback: " + mediaEx
                                                    + ")");
            }
        }
    }

    /**
     * Closes a player allowing another applications to use it.
     */
    private void closePlayer() {
        if (player != null) {
            // After close the player cannot be reused. Nulling the field makes startPlayer and
            // stopPlayer skip it.
            player.close();
            player = null;
            AppUtils.getInstance().collectGarbage();
            Logger.getInstance().log(getClass().getName(), "close()",
                                        "AudioManager closed");
        }
    }
    
}
