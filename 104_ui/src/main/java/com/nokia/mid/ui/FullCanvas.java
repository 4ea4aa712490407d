/*
 * Abstract Canvas that enters full-screen mode when constructed and reports the real size of the
 * device's full screen, which applications lay out from.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
	extends Canvas
{
	/** Key codes of the phone's keys that Canvas does not name. */
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_SOFTKEY3 = -5;
	public static final int KEY_SEND = -10;
	public static final int KEY_END = -11;
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}

	public int getWidth()
	{
		return super.getWidth();
	}

	public int getHeight()
	{
		return super.getHeight();
	}
}
