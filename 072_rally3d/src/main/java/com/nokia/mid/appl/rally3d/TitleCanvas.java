/*
 * Shows a splash screen on its own thread for up to three seconds. It loads four images, centres
 * them and draws, retrying the load on each 50 ms pass until it succeeds. Any newly pressed key
 * ends the wait early. It then clears the MIDlet's running flag, which lets TheMidlet.startApp
 * return. If the 0x200 bit is among the pressed keys, the application quits; otherwise the keys
 * are cleared and the images released.
 */
package com.nokia.mid.appl.rally3d;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TitleCanvas extends GameCanvasBase implements Runnable {
	Thread thread;
	boolean hidden;
	Image titleImage = null;
	Image titleUpImage = null;
	Image titleDownImage = null;
	Image titleTextImage = null;
	int titleX;
	int titleY;
	Graphics graphics = null;
	Timer timer = null;
	boolean titleLoaded = false;

	/**
	 * Clearing titleLoaded makes the next showNotify reload the images instead of redrawing.
	 */
	protected void hideNotify() {
		this.hidden = true;
		this.titleLoaded = false;
	}

	protected void showNotify() {
		this.hidden = false;
		this.setFullScreenMode(true);
		this.graphics = this.getGraphics();
		if (!this.titleLoaded)
			this.loadImages();
		else
			this.drawTitle();
	}

	public TitleCanvas(TheMidlet midlet) {
		super(midlet);
		this.graphics = this.getGraphics();
	}

	/**
	 * The thread check makes repeated calls start only one splash thread.
	 */
	void init() {
		if (this.thread == null) {
			super.init();
			this.display.setCurrent(this);
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	void drawTitle() {
		// Does nothing until loadImages has succeeded.
		if (true == this.titleLoaded) {
			Graphics graphics = this.getGraphics();
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, screenWidth,
					screenHeight);
			graphics.drawImage(this.titleImage, this.titleX, this.titleY, 0);
			graphics.drawImage(this.titleUpImage, this.titleX, this.titleY, 0);
			// The text is centred horizontally on screen and vertically within title_up's height;
			// on a 176-pixel screen, a 100-pixel-wide text goes at x = 38.
			graphics.drawImage(this.titleTextImage,
					(screenWidth - this.titleTextImage.getWidth()) / 2,
					this.titleY + (this.titleUpImage.getHeight() - this.titleTextImage
							.getHeight()) / 2, 0);
			this.flushGraphics();
		}
	}

	void loadImages() {
		try {
			this.titleImage = loadImage("/title/title.png");
			this.titleUpImage = loadImage("/title/title_up.png");
			this.titleDownImage = loadImage("/title/title_down.png");
			this.titleTextImage = loadImage("/title/title_text.png");
			this.titleX = (screenWidth - titleImage.getWidth()) / 2;
			this.titleY = (screenHeight - titleImage.getHeight()) / 2;
			// Set only after all four images loaded, so a failure leaves drawTitle inert and lets
			// run try again.
			this.titleLoaded = true;
		} catch (Exception exception) {
			this.titleLoaded = false;
		}
		this.drawTitle();
	}

	public void run() {
		int count = 0;
		int pressedKeys = 0;
		this.loadImages();
		long startTime = this.now();
		long showDuration = 3000L;
		while (this.now() < startTime + showDuration) {
			if (!this.titleLoaded)
				this.loadImages();
			this.repaint();
			sleep(50);
			pressedKeys = this.pollNewKeys();
			if (pressedKeys != 0)
				break;
		}
		// Cleared before the quit check, so startApp's wait loop ends on both paths.
		midlet.running = false;
		if (0 != (pressedKeys & 0x200)) {
			midlet.quit();
			return;
		}
		this.clearKeys();
		this.titleImage = null;
		this.titleUpImage = null;
		this.titleDownImage = null;
		this.titleTextImage = null;
		return;
	}
}
