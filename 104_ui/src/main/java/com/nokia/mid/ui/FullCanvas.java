/*
 * Abstract Canvas that enters full-screen mode when constructed and always reports a fixed 128 by
 * 144 size, whatever the real display is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
	extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}

	public int getWidth()
	{
		return 128;
	}

	public int getHeight()
	{
		return 144;
	}
}
