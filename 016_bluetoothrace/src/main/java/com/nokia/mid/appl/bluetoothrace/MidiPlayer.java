/*
 * Plays one bundled MIDI resource at a time through the mobile media API. init must run first: it
 * stores the MIDlet used to load resources and the shared listener added to every player. Starting
 * a tune stops and closes the one before it. The listener closes the current player when it stops,
 * or when it reaches the end and is no longer started.
 */
package com.nokia.mid.appl.bluetoothrace;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MidiPlayer implements PlayerListener {

	/**
	 * currentPlayer is the most recently started player, or null once it has been closed.
	 */
	private static Player currentPlayer = null, lastPlayer = null;
	private static MidiPlayer instance;
	private static MIDlet midlet;

	public static void init(MIDlet theMidlet) {
		midlet = theMidlet;
		instance = new MidiPlayer();
	}

	/**
	 * Acts only on currentPlayer. A player that has already been replaced was closed in playFile.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		// Make sure we close (free resources like memory) the current player...
		if ((event == PlayerListener.END_OF_MEDIA
				&& player.getState() != Player.STARTED || event == PlayerListener.STOPPED)
				&& player == currentPlayer) {
			currentPlayer = null;
			player.close();
		}
	}

	public static void stopSound() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
		} catch (Exception e) {
			System.out.println("Couldn't stop midi sound: " + e.getMessage());
		}
	}

	public static void playTitle() {
		playFile("/racetitle.mid");
	}

	public static void stopAll() {
		stopSound();
	}

	public static void playLights() {
		playFile("/lights.mid");
	}

	public static void playRaceWin() {
		playFile("/racewin.mid");
	}

	public static void playIdle() {
	}

	public static void playSilent() {
	}

	public static void playCheckpoint() {
		playFile("/racecheckpoint.mid");
	}

	private static void playFile(String file) {
		try {
			if (currentPlayer != null) {
				Player previous = currentPlayer;
				// Cleared before stop, so the listener's STOPPED event for the old player no
				// longer matches currentPlayer and does not close it a second time.
				currentPlayer = null;
				previous.stop();
				previous.close();
			}

			currentPlayer = createPlayer(file);

			currentPlayer.setLoopCount(1);
			currentPlayer.start();

			VolumeControl volumeCtrl = (VolumeControl) ((Controllable) currentPlayer)
					.getControl("VolumeControl");
			if (volumeCtrl != null) {
				// Level on the 0–100 scale, applied just after start.
				volumeCtrl.setLevel(60);
			}
		} catch (Exception e) {
			// Any failure only skips the sound; the game carries on.
			System.out.println("Couldn't start midi sound (" + file + "): "
					+ e.getMessage());
		}
	}

	private static Player createPlayer(String file) throws Exception {
		Player player = Manager.createPlayer(midlet.getClass()
				.getResourceAsStream(file), "audio/midi");
		player.addPlayerListener(instance);
		return player;
	}
}
