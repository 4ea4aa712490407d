package com.nokia.mid.appl.adreply;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the application's name until the login form comes (third tick).
 */
public class SplashScreen extends Canvas {
	public void start() {
		KQQMIDlet.midlet.setPendingAction(1);
	}

	protected void paint(Graphics g) {
		g.setColor(ListCanvas.themeColors[0][0]);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(ListCanvas.highlightColor);
		g.drawString("KQQ", getWidth() / 2, getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
	}
}
