/*
 * Subclasses switch on full-screen mode when constructed, yet always report constant dimensions
 * regardless of the real display.
 */
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

/**
 * 假全屏：开启全屏模式，并固定返回 128x116 的尺寸
 */
public abstract class FullCanvas extends FullCn
{
	public int getWidth()
	{
		return 128;
	}
	
	public int getHeight()
	{
		return 116;
	}
	
	protected FullCanvas()
	{
		super();
		// Called after super() so the superclass is fully set up before the mode changes.
		setFullScreenMode(true);
	}
}
