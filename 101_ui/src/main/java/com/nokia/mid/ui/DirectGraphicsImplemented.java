package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphicsImplemented implements DirectGraphics
{
	private Graphics my_g = null;

	protected DirectGraphicsImplemented(Graphics g)
	{
		my_g = g;
		// Changes the passed Graphics itself, so its stroke style stays SOLID after wrapping.
		g.setStrokeStyle(Graphics.SOLID);
	}

	public void setARGBColor(int argb)
	{
		my_g.setColor(0x00000000);
	}
}
