/*
 * Application entry point: the constructor creates the game object, and each startApp builds a
 * fresh Menu, links it to the game and shows it, preceded by a splash screen only on the first
 * start. The static instance lets end() close the application from anywhere. The debug helpers
 * print messages to standard output.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public final static boolean DEBUG = true;

	private static Main instance;
	private static Display display;

	private Backgammon backgammon;
	private Menu menu;
	
	private byte[] savedGameRecord;
	private int savedGameRecordId;

	public Main() {
		instance = this;
		backgammon = new Backgammon(this);
	}

	/**
	 * Does nothing until a Main has been constructed.
	 */
	public static void end() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}
	
	public void startApp() {
		display = Display.getDisplay(this);
		menu = new Menu(this, backgammon);
		backgammon.setMenu(menu);
		
		// firstTime is set when the object is constructed, so only the first startApp shows the
		// splash screen.
		if (firstTime) {
			firstTime = false;
			new SplashScreen(display).show(menu);
		} else {
			display.setCurrent(menu);
		}
	}

	public void pauseApp() {

	}
	
	public void destroyApp(boolean unconditional) {
	}

	public static void debug(String s) {
		System.out.println("DEBUG: " + s);
	}

	public static void debug(Throwable t) {
		debug(t.getMessage());
	}

	public static void debug(String method, Throwable t) {
		debug(method + " (" + t.getMessage() + ')');
	}

	private boolean firstTime = true;

}
