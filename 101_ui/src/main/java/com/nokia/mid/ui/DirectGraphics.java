package com.nokia.mid.ui;

/**
 * Drawing extension obtained through DirectUtils.getDirectGraphics for one Graphics object.
 */
public interface DirectGraphics
{
	void setARGBColor(int rgb);
}
