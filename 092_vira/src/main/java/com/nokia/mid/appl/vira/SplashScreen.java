package com.nokia.mid.appl.vira;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Splash screen used during application load. This might acquire focus, but if
 * the user does not interact with this, will automatically continue on to the
 * main screen after a certain timeout.
 */
public final class SplashScreen extends Canvas implements PlayerListener {

	/** Image used on splash screen. */
	private Image splashImage = null;
	/** The one who owns the splash screen */
	private final ObjectCallback owner;
	/** Music player. */
	private Player player = null;
	/** When this was shown. */
	private long shownAt;
	/** Milliseconds delay to show splash screen and associated music. */
	private long minDisplayMillis = 3000;
	/** Has this callback been fired into the owner? */
	private boolean finished = false;

	/**
	 * Creates a new splash screen.
	 * @param owner recipient of any user interaction event.
	 */
	public SplashScreen(final ObjectCallback owner) {
		this.owner = owner;
	}

	/**
	 * Attempts to play the given MIDI resource via the MMAPI.
	 */
	public final void startMusic() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/VR_Matrix1.mid"), "audio/midi");
			// The listener is registered before start so that end and error events reach
			// playerUpdate.
			player.addPlayerListener(this);
			player.prefetch();
			player.start();
		} catch (Exception e) {
			stopMusic();
		}
	}

	// From PlayerListener
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player,
	 *      java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(final Player player, final String event,
			final Object eventData) {
		// Events from any other player are ignored.
		if (!player.equals(this.player)) {
			return; // belongs to someone else
		}

		// End of media, stop, loss of device and error all lead to the same shutdown and screen
		// advance.
		if (event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.END_OF_MEDIA)) {
			this.stopMusic();
		} else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)
				|| event.equals(PlayerListener.ERROR)) {
			this.stopMusic();
		}
	}

	/**
	 * Stops playing the music, closing player and associated resources.
	 */
	private void stopMusic() {
		try {
			if (player != null && player.getState() != Player.UNREALIZED) {
				player.deallocate();
				player.removePlayerListener(this);
				player.close();
			}
		} catch (IllegalStateException ignored) {
		} finally {
			// wait until minimum time elapsed

			long now = new Date().getTime();

			// Blocks the calling thread until at least 3000 ms have passed since showNotify. If
			// the screen was never shown, shownAt is 0 and no wait happens.
			while (now - shownAt < minDisplayMillis) {
				synchronized (this) {
					try {
						wait(minDisplayMillis - (now - shownAt));
					} catch (InterruptedException ignored) {
					}
				}
				now = new Date().getTime();
			}
			// proceed to next screen

			if (!finished) {
				owner.accept(this);
				finished = true; // now done
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(final Graphics g) {
		g.setColor(0xffffff);
		// Fills a fixed 128 by 160 area regardless of the canvas size.
		g.fillRect(0, 0, 128, 160);
		if (splashImage != null) {
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Displayable#hideNotify()
	 */
	protected final void hideNotify() {
		super.hideNotify();
		// The image is dropped while hidden and reloaded on the next show.
		splashImage = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Displayable#showNotify()
	 */
	protected final void showNotify() {
		super.showNotify();
		splashImage = ResourceLoader.loadImage("/splash.png");
		// Each show restarts the minimum display window.
		shownAt = new Date().getTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final void keyPressed(final int keyCode) {
		// Any key ends the music and advances, still subject to the minimum display time.
		this.stopMusic(); // effectively takes us forwards
	}
}
