/*
 * Builds the title and race canvases. The first startApp starts both, then sleeps in 50 ms steps
 * until TitleCanvas.run clears running; later calls only re-initialise the race canvas. Pausing
 * and destroying both release the race canvas's sound player, and quit destroys before notifying
 * the platform.
 */
package com.nokia.mid.appl.rally3d;

import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

	RallyCanvas canvas = null;
	public boolean running = false;
	TitleCanvas titleCanvas = null;

	public TheMidlet() {
		running = true;
		titleCanvas = new TitleCanvas(this);
		canvas = new RallyCanvas(this);
	}

	public void startApp() {
		if (running) {
			titleCanvas.init();
			canvas.init();
			while (running) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception) {
				}
			}
		} else {
			canvas.init();
		}
	}

	public void pauseApp() {
		canvas.paused = true;
		if (canvas != null && canvas.soundPlayer != null)
			canvas.soundPlayer.release();
	}

	public void destroyApp(boolean flag) {
		if (canvas != null && canvas.soundPlayer != null)
			canvas.soundPlayer.release();
		canvas = null;
	}

	public void quit() {
		destroyApp(false);
		notifyDestroyed();
	}


}
