/*
 * MIDlet entry point: it keeps its running instance for static access, and on start binds the
 * shared Display, calls b.a(), then shows a new k.
 */
package com.nokia.mid.appl.cnv;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Lifecycle extends MIDlet
{
	private static Lifecycle instance = null;

	/**
	 * Null until startApp first runs.
	 */
	public static Display display = null;

	/**
	 * Constructor. Stores this instance for global access.
	 */
	public Lifecycle()
	{
		instance = this;
	}

	/**
	 * Returns an instance of class Lifecycle (singleton pattern)
	 * 
	 * @return instance of the class Lifecycle
	 */
	public static Lifecycle getInstance()
	{
		return instance;
	}

	public void startApp()
	{
		display = Display.getDisplay(this);
		b.a();
		// Runs after b.a() returns, so the first screen is shown only once that call completes.
		display.setCurrent(new k());
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// Exits whether or not unconditional is set.
		notifyDestroyed();
	}
}
