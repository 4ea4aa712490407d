package com.nokia.mid.appl.sensor.customui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.SensorMenuController;

/**
 * Video canvas class for performing player operations.
 */
public class VideoCanvas extends Canvas {

	/**
	 * Holds the video width.
	 */
	int width;

	/**
	 * Holds the video height.
	 */
	int height;

	/**
	 * Holds the reference to parent displayable.
	 */
	Displayable parent;

	/**
	 * Media player.
	 */
	Player player;

	/**
	 * Video control.
	 */
	VideoControl videoControl;

	/**
	 * Creates an instance of <code>VideoCanvas</code>.
	 */
	public VideoCanvas(String name, int width, int height, Displayable parent)
			throws IOException, MediaException {
		super();

		// Must run before the player is created and before anything is drawn on this canvas.
		SensorMenuController.displayManager.setMode(63);

		this.setTitle(name);

		this.width = width;
		this.height = height;
		this.parent = parent;

		addCommand(SensorMenuController.backCommand);

		player = Manager.createPlayer(Config.videoUrl); // get
																					// player
																					// from
																					// video
																					// url
		boolean ready = false;
		try {
		player.realize();
		// The player must be realized before getControl can return its controls.
		videoControl = (VideoControl) player.getControl("VideoControl");

		// Centres the video window on the canvas: a 240-pixel-wide canvas and a 176-pixel video
		// give 120 - 88 = 32. The shifts halve and round down.
		final int x = (this.getWidth() >> 1) - (width >> 1);
		final int y = (this.getHeight() >> 1) - (height >> 1);

		// Must be called before setDisplayLocation, setDisplaySize or setDisplayFullScreen, which
		// need the display mode set first.
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		if (Config.videoInWindow) {
			videoControl.setDisplayLocation(x, y);
			videoControl.setDisplaySize(width, height);
			videoControl.setDisplayFullScreen(false);
		} else {
			videoControl.setDisplayFullScreen(true);
		}
		videoControl.setVisible(true);

		// Starts only after the video is visible, so the first frames show.
		player.start();
		ready = true;
		} finally {
			if (!ready) {
				player.close();
			}
		}

		// If device supports camera then add command for getting snapshots.
		if (Config.cameraSupported) {
			this.addCommand(SensorMenuController.captureCommand);
		}
	}

	/**
	 * Returns null if the snapshot cannot be taken or decoded. Failures are only printed.
	 */
	public Image getSnapshot() {
		Image image = null;

		try {
			byte[] rawData = null;

			if (Config.videoInWindow) {
				rawData = videoControl.getSnapshot(null);
			} else {
				rawData = videoControl.getSnapshot(null);
			}
			image = Image.createImage(rawData, 0, rawData.length);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	public void stopPlayer() {
		try {
			player.stop();
			// After close the player cannot be started again, so a new VideoCanvas is needed to
			// play once more.
			player.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reference to the parent screen for this screen.
	 * 
	 * @return Reference to the parent screen.
	 */
	public Displayable getParent() {
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		// Do nothing. Direct rendering is used.
	}
}
