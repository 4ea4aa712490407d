package com.nokia.mid.appl.wclk;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen splash canvas showing the application icon.
 */
public class ClockCanvas extends FullCanvas {

	Image image;
	private final WorldClockMIDlet midlet;

	/**
	 * Constructs the splash canvas.
	 * 
	 * @param parent1
	 *            parent MIDlet instance
	 */
	ClockCanvas(WorldClockMIDlet parent1) {
		midlet = parent1;
		try {
			// If loading fails, image stays null and paint draws nothing.
			image = Image.createImage("/icons/wclk.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	/**
	 * Key handler that ends the splash screen on keypress.
	 * 
	 * @param keyCode
	 */
	protected void keyPressed(int keyCode) {
		// Forces the splash counter to its limit so the wait in startApp ends early.
		midlet.waitCount = 15;
	}

	/**
	 * Custom paint routine; the image is released after drawing.
	 * 
	 * @param g
	 */
	protected void paint(Graphics g) {
		if (image != null) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// After the first paint, later repaints leave the screen without the icon.
		image = null;
	}
}
