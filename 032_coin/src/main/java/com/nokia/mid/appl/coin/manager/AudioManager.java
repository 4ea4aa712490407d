/*
 * Plays MIDI resources through one MMAPI Player held by a singleton, in looped mode (state 0) or
 * play-once mode (state 1). Each play call first closes the previous player, then loads the track,
 * prefetches it, applies the saved volume, registers itself as listener and starts it.
 * playerUpdate reacts only to the current player: looped mode restarts playback, while once mode
 * tells the game that playback finished. After a MediaException in load, disabled stays true and
 * every later load, start, stop and close does nothing. setGame must run before playOnce, since
 * game is dereferenced there and in playerUpdate.
 */
package com.nokia.mid.appl.coin.manager;

import com.nokia.mid.appl.coin.AppController;
import com.nokia.mid.appl.coin.misc.MusicTrack;
import com.nokia.mid.appl.coin.util.Formatter;
import com.nokia.mid.appl.coin.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio manager.
 * Takes care of all audio functionality.
 * 
 */

public class AudioManager implements PlayerListener{
    /** Singleton instance. */
    private static final AudioManager INSTANCE = new AudioManager();

    /**
     * Replaced on each load; null after closePlayer or a failed load.
     */
    private Player player;
    private VolumeControl volumeControl;

    // -1=undefined, 0=looped, 1=once
    private int state = -1; 
	// Game engine object
    private AppController game;
	/**
	 * Set only on MediaException in load and never cleared, so audio stays off for the rest of the
	 * run.
	 */
	private boolean disabled = false;

    private AudioManager() {
	}

    public void playerUpdate(Player mediaPlayer, String type, Object object) {
		// Events from an earlier, closed player are ignored so they cannot act on the current
		// state.
		if (player != mediaPlayer){
			return;
        }
        if ((mediaPlayer == null) || disabled) {
			return;
		}
        // 200 and 300 are the Player.REALIZED and Player.PREFETCHED states; a player returns to
        // PREFETCHED when its media ends or it is stopped.
        if (mediaPlayer.getState() == 200) {
			if (state == 0) {
				startPlayback(-1);
			}
        } else if (mediaPlayer.getState() == 300) {
			if (state == 1) {				
					game.onPlaybackFinished();				
			}
        }
	}

    /**
    * Returns singleton instance.
    *
    * @return Singleton instance.
    */
    public static AudioManager getInstance() {
        return INSTANCE;
	}

    /**
    * Plays a MIDI track in loop
    */
    public synchronized void playLooped(MusicTrack musicTrack) {
        // When music is off, the call does nothing and any current player keeps its state.
        if (! PersistenceManager.getInstance().isMusicEnabled()) {
			return;
		}

		// Set before starting so listener events are read as looped mode.
		state = 0;

        closePlayer();
		load(musicTrack);
        startPlayback(Player.LOOP_INFINITE);
	}
	
    public synchronized void playOnce(MusicTrack musicTrack) {
        if (! PersistenceManager.getInstance().isSoundEnabled()) {
			return;
		}
		state = 1;

        closePlayer();
		load(musicTrack);
        startPlayback(1);
		
		if (player != null && !disabled) {
			// Blocks the caller, stepping the game with -1 while the sound plays or the game runs;
			// when the game finishes it stops the sound and returns.
			while (player.getState() == Player.STARTED || game.isRunning()) {
				game.step(-1);
				if (game.isFinished()) {
        stopPlayback();
					return;
				}
			}
		}
		
	}

    public synchronized void stop() {
        stopPlayback();
	}

    public synchronized void close() {
        closePlayer();
	}

    public synchronized void setVolume(int volume) {
        // Clamped to 0..10 and scaled to the 0..100 control level, e.g. 7 gives 70 and 15 gives
        // 10, then 100.
        int v = Math.min(10, Math.max(0, volume));

		if (volumeControl != null){
	        volumeControl.setLevel(v*10);
		}

        // Stored only when it differs, so load's call with the saved value writes nothing.
        if (PersistenceManager.getInstance().getVolume() != v) {
            PersistenceManager.getInstance().setVolume(v);
		}
	}

    public synchronized void setGame(AppController game) {
		this.game = game;
	}

    private void load(MusicTrack musicTrack) {
		if(!disabled){
            InputStream audioInputStream = getClass().getResourceAsStream(musicTrack.getPath());
            // A missing resource leaves player null, so the following startPlayback does nothing.
            if (audioInputStream == null) {
                Logger.getInstance().log(this.getClass().getName(), "init()", "Couldn't find audio file");
				return;
			}

            try {
                player = Manager.createPlayer(audioInputStream, "audio/midi");
				player.prefetch();

                volumeControl = (VolumeControl) player.getControl("VolumeControl");

                // volumeControl is null when the player offers no such control; then only the
                // stored value is checked.
                setVolume(PersistenceManager.getInstance().getVolume());

                player.addPlayerListener(this);

                Logger.getInstance().log(this.getClass().getName(), "init()", "AudioManager initialized");
            } catch (IOException e) {
                Logger.getInstance().log(getClass().getName(), "init()", "Couldn't open input file (" + e + ")");
				releaseFailedLoad(audioInputStream);
				player = null;
                } catch (MediaException e) {
                Logger.getInstance().log(this.getClass().getName(), "init()", "Couldn't create player for input file" + " (" + e + ")");
				releaseFailedLoad(audioInputStream);
				player = null;
				// Unlike an IOException, a MediaException turns audio off for good.
				disabled = true;
			}
		}
	}

	/* Releases the player and input stream of a load that did not complete. */
    private void releaseFailedLoad(InputStream audioInputStream) {
        // A non-null player here was created in this load, since closePlayer cleared the previous
        // one.
        if (player != null) {
            player.close();
        }
        try {
            audioInputStream.close();
        } catch (IOException e) {
            Logger.getInstance().log(this.getClass().getName(), "init()", "Couldn't close input file (" + e + ")");
        }
	}

	/* Starts music playback */
    private void startPlayback(int loopCount) {
		if (player == null || disabled) {
			return;
		}
        try {
            // Rejects a count of 0 and a started or closed player; either failure skips start.
            player.setLoopCount(loopCount);
        } catch (IllegalArgumentException e) {
            Logger.getInstance().log(this.getClass().getName(), "start()", "Loop count mustn't be \"0\" (" + e + ")");
			return;
            } catch (IllegalStateException e) {
            Logger.getInstance().log(this.getClass().getName(), "start()", "Player already started or closed (" + e + ")");
			return;
		}
        try {
			player.start();
            Logger.getInstance().log(this.getClass().getName(), "start()", "Audio file started");
            } catch (MediaException e) {
            Logger.getInstance().log(this.getClass().getName(), "start()", "Couldn't start audio file (" + e + ")");
		}
	}

	/* Stops music playback  */
    private void stopPlayback() {
		if (player == null || disabled) {
			return;
		}
        try {
			player.stop();
            Logger.getInstance().log(this.getClass().getName(), "stop()", "Audio file stopped");
            } catch (MediaException e) {
            Logger.getInstance().log(this.getClass().getName(), "stop()", "Couldn't stop playback: " + e + ")");
		}
	}

	/* Closes music player. */
    private void closePlayer() {
		if (player == null || disabled) {
			return;
        }
        player.close();
		// Cleared so later stop and start calls skip the closed player.
		player = null;

        Formatter.getInstance().reset();
        Logger.getInstance().log(this.getClass().getName(), "close()", "AudioManager closed");
	}

}
