package com.nokia.mid.appl.luca;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Show the startup splash screen. In case the user hits
 * any key the splash screen is closed at once.
 */
public final class SplashScreen extends FullCanvas implements Runnable {

	/** The image to show */
	private Image logo = null;

	/** Create and show a splash-screen
	 * @param imageFile Path to splash-screen image
	 */
	public SplashScreen(String imageFile) {
		// Try to create image
		try {
			// If the image is missing, nothing is pushed or shown and no timer thread starts.
			logo = Image.createImage(imageFile);
		}
		catch (IOException ie) {
			// No splash-screen
			return;
		}

		// Show screen
		ScreenStack.showScreen(null, this);

		// Start thread that closes the screen after a delay,
		// unless a key event closes it first.
		new Thread(this).start();
	}

	/** {@inheritDoc} */
	public void keyPressed(int keyCode) {
		// Any key closes the screen early. The timer's later dismiss then finds another screen on
		// top and does nothing.
		dismiss();
	}

	/** {@inheritDoc} */
	public void paint(Graphics g) {
		// Anchor 0 is treated as TOP|LEFT.
		g.drawImage(logo, 0, 0, 0);
	}

	/**
	 * Go to main screen
	 */
	public void dismiss() {
		// Move to main screen if this screen is the topmost
		if (ScreenStack.screens.peek() == this) {
			ScreenStack.goBack();
		}
	}

	/** {@inheritDoc} */
	public void run() {
		try {
			Thread me = Thread.currentThread();
			// sleep is static and pauses this thread for three seconds.
			me.sleep(3000L);
			dismiss();
		}
		catch (InterruptedException j) {
		}
	}
}
