/*
 * Runs the game as a MIDlet: startApp builds one MenuScreen and reuses it on later resumes, and
 * destroyApp stops the canvas timer, blanks the display and drops the screen.
 */
package com.nokia.mid.appl.boun;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Bounce extends MIDlet {

	public static final boolean DEBUG = false;

	private MenuScreen game;

	protected void startApp() {
		if (game == null) {
			game = new MenuScreen(this);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			if (game.canvas != null) {
				((LevelCanvas) game.canvas).stopTimer();
			}
		}
		Display.getDisplay(this).setCurrent(null);
		game = null;
		System.gc();
	}  
}
