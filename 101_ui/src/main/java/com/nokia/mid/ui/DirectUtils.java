/*
 * Builds a new DirectGraphics over the given Graphics on each call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public abstract class DirectUtils 
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphicsImplemented(g);
	}
}
