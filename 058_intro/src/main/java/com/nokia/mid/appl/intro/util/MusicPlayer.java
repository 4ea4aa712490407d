package com.nokia.mid.appl.intro.util;

import com.nokia.mid.appl.intro.main.NavigationHud;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Class to play music. The sounds are inside the JAR Archive
 */
public class MusicPlayer implements Runnable {
	/** True = failed */
	private boolean failed = false;
	/** reference to main */
	private NavigationHud owner;
	/** all Available volume steps */
	private int[] volumeLevels = { 0, 30, 70, 100 };
	/** index of current volume step */
	private int volumeIndex = 2;
	/** Resource paths and content types of the music files */
	private String[][] trackPaths = { { "/music/music.mid", "audio/midi" },
			{ "/music/intro.mid", "audio/midi" } };
	/** Loaded contents of the music files */
	private byte[][] trackData = new byte[trackPaths.length][];
	/** Length of each file */
	private int[] trackSizes = { 10982, 1521 };
	/** True if sounds are loaded */
	private boolean ready = false;
	/** True if successfully played */
	private boolean played = false;
	/** True - music playing */
	private boolean started = false;
	/** Next track to play */
	private int pendingTrack = -1;
	/** How many times the track is played */
	private int loopCount;
	/** Player for midi file */
	private Player player;
	/** Control for volume */
	private VolumeControl volumeControl;
	/** Event listener for midi */
	private javax.microedition.media.PlayerListener playerListener;
	/** Used when checking progress of midi */
	private Thread playerThread;
	/** sleep time for checking progress of midi */
	private long pollDelay = 400;

	public MusicPlayer(NavigationHud main) {
		this.owner = main;
		// Start thread for checking the progress of Midi synth.
		playerThread = new Thread(this);
		// This thread polls for the object's whole life and exits only if its sleep is
		// interrupted.
		playerThread.start();
	}

	/**
	 * Plays a track with the corresponding index.
	 * 
	 * @param index
	 *            index of track
	 */
	private void playTrack(int index) {
		try {

			// Plays the cached bytes, so initSounds must have run first. The type is always
			// audio/midi, whatever trackPaths lists.
			player = Manager.createPlayer(new ByteArrayInputStream(
					trackData[index]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(playerListener);
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// Set before start so playback begins at the chosen level.
			volumeControl.setLevel(volumeLevels[volumeIndex]);
			player.setLoopCount(loopCount);
			player.start();
			// If no volume control was found, setVolume below marks failure and tells the owner it
			// has finished.
			started = true;
			setVolume(volumeIndex);
			played = true;
		} catch (Exception e) {
			System.out.println("MusicPlayer: play, exception" + e);
			failed = true;
			stopPlayback();
		}
	}

	/** Stops midi playback */
	public void stopPlayback() {
		if (player != null) {
			try {
				player.close();
				started = false;
				player = null;
			} catch (Exception e) {
				System.out.println("MusicPlayer, stopAllMidi, exception" + e);
			}
		}
	}

	/**
	 * Initializes the sound: - loads midi file from JAR - creates the player
	 * listener
	 */
	public void initSounds() {
		playerListener = new javax.microedition.media.PlayerListener() {
			public void playerUpdate(javax.microedition.media.Player player,
					String event, Object eventData) {
				// stopPlayback returns early when player is already null, so a close it caused
				// itself does no more.
				if (event == javax.microedition.media.PlayerListener.CLOSED) {
					started = false;
					try {
						stopPlayback();
					} catch (Exception e) {
						System.out.println("MusicPlayer: initSounds, " + e);
					}
				} else if (event == javax.microedition.media.PlayerListener.END_OF_MEDIA) {
					System.out.println("endOfMedia=" + loopCount);
					if (loopCount == 1)
						stopPlayback();
				}
			}
		};
		// Load midi files
		for (int x = 0; x < trackPaths.length; x++) {
			try {
				InputStream in = getClass().getResourceAsStream(
						trackPaths[x][0]);
				// Buffer length comes from trackSizes, which must match trackPaths in order and
				// count.
				trackData[x] = new byte[trackSizes[x]];
				int off = 0, n;
				while (off < trackData[x].length
						&& (n = in.read(trackData[x], off, trackData[x].length - off)) > 0)
					off += n;
				in.close();
			} catch (Exception e) {
				System.out.println("Exception" + e);
			}
		}
		// Set even when a track failed to load.
		ready = true;
	}

	/** Queues a track from the buffer to be played. */
	public void queueTrack(int index, int loop) {
		// Read when the polling thread starts the track. With 1, END_OF_MEDIA closes the player
		// after one pass.
		loopCount = loop;
		pendingTrack = index;
	}

	/** Change volume. */
	public void setVolume(int index) {
		volumeIndex = index;
		try {
			// The index must be 0 to 3, matching volumeLevels.
			int volume = volumeLevels[volumeIndex];
			volumeControl.setLevel(volume);
		} catch (NullPointerException e) {
			failed = true;
			owner.markFinished();
		}
	}

	/** Is true if play fails */
	public boolean hasFailed() {
		return failed;
	}

	/** Is music currently playing */
	public boolean isPlaying() {
		return started;
	}

	/** Polls the progress of midi player */
	public void run() {
		int index;
		while (true) {
			index = -1;
			if (started == false) {
				// A queued track starts only while nothing plays. It is cleared as its one attempt
				// begins, even if that attempt fails.
				if (pendingTrack != -1) {
					index = pendingTrack;
					pendingTrack = -1;
					this.playTrack(index);
				}
			}
			// Sleeps while idle too: a loop that never paused could miss a queued track for good.
			try {
				Thread.sleep(pollDelay);
			} catch (Exception e) {
				break;
			}
		}
	}

	/** Are the sounds loaded */
	public boolean isReady() {
		return ready;
	}

	/** Was the music played successfully */
	public boolean hasPlayed() {
		return played;
	}

	/** Returns current volume-index */
	public int getVolume() {
		return volumeIndex;
	}
}
