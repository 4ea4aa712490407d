/*
 * Plays MIDI resources through one shared static Player. The previous player is closed before each
 * new tune, and the volume is set to level 20 when a VolumeControl is offered. The title, win and
 * lose tunes play once, while the background tune loops and is reused while backgroundLooping is
 * true. init must run first, because createPlayer loads resources through the stored MIDlet's
 * class and registers the single listener instance. That listener restarts the looping background
 * tune when the audio device becomes available again, unless stopMusic was called.
 */
package com.nokia.mid.appl.stra;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Sound manager class
 *
 */
public class SoundManager implements PlayerListener {

    private static boolean enabled = true;
    /**
     * True only from the moment playBackground builds a looping player until the next closePlayer.
     */
    private static boolean backgroundLooping = false;
    /**
     * Set by stopMusic and cleared by playBackground and closePlayer; while set it blocks the
     * automatic restart in playerUpdate.
     */
    private static boolean stopped = false;

    private static Player player = null;
    private static SoundManager listener;
    private static MIDlet midlet;

    private static boolean deviceAvailable = true;

    public static void init(MIDlet midlet) {
	SoundManager.midlet = midlet;
	listener = new SoundManager();
    }

    public static Player createPlayer(String location) throws Exception {
	Player p = Manager.createPlayer(midlet.getClass()
		.getResourceAsStream(location), "audio/midi");
	p.addPlayerListener(listener);
	return p;
    }

    public static void setEnabled(boolean newValue) {
    }

    public static boolean isEnabled() {
	return enabled;
    }

    public static void playTitle() {
	if (enabled) {
	    try {
		closePlayer();
		player = createPlayer("/title.mid");
		player.start();

		VolumeControl c = (VolumeControl) player.getControl("VolumeControl");
		if (c != null) {
		    c.setLevel(20);
		}
	    } catch (Exception e) {
	    }
	}
    }

    public static void playBackground() {
	if (enabled) {
	    stopped = false;
	    try {
		// A new looping player is built when none is looping or there is no player. Otherwise the
		// existing one is started again only if it is not already playing.
		if (!backgroundLooping || player == null) {
		    if (player != null) {
			closePlayer();
		    }

		    player = createPlayer("/background.mid");
		    // The loop count is set before start, since a started player rejects it.
		    player.setLoopCount(-1);
		    backgroundLooping = true;
		    player.start();

		    VolumeControl c = (VolumeControl) player.getControl("VolumeControl");
		    if (c != null) {
			c.setLevel(20);
		    }
		} else {
		    if (player.getState() != Player.STARTED) {
			player.start();
		    }
		}
	    } catch (Exception e) {
	    }
	}
    }

    public static void resumeSound() {
    }

    /**
     * Stop music, but do not close player.
     */
    public static void stopMusic() {
	stopped = true;
	if (player != null) {
	    try {
		player.stop();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Close player.
     */
    public static void closePlayer() {
	if (player != null) {
	    try {
		player.close();
	    } catch (Exception e) {
	    }
	    player = null;
	}
	// Resetting both flags makes the next playBackground build a new player instead of restarting
	// a closed one.
	backgroundLooping = false;
	stopped = false;
    }

    public static void playWin() {
	if (enabled) {

	    try {
		closePlayer();
		player = createPlayer("/win.mid");
		player.start();

		VolumeControl c = (VolumeControl) player.getControl("VolumeControl");
		if (c != null) {
		    c.setLevel(20);
		}

	    } catch (Exception e) {
	    }
	}
    }

    public static void playLose() {
	if (enabled) {
	    try {
		closePlayer();
		player = createPlayer("/lose.mid");
		player.start();

		VolumeControl c = (VolumeControl) player.getControl("VolumeControl");
		if (c != null) {
		    c.setLevel(20);
		}
	    } catch (Exception e) {
	    }
	}
    }

    public void playerUpdate(Player p, String event, Object data) {
	if (event == PlayerListener.DEVICE_UNAVAILABLE) {
	    deviceAvailable = false;
	} else if (event == PlayerListener.DEVICE_AVAILABLE) {
	    deviceAvailable = true;

	    if (player != null) {
		try {
		    // Only an unstopped background loop is restarted; one-shot tunes are left as they are.
		    if (player.getState() != Player.STARTED
			    && backgroundLooping && !stopped) {
			player.start();
		    }
		} catch (Exception e) {
		}
	    }
	}
    }
}
