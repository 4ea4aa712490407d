/*
 * Toggles the canvas's showCursor flag on each timer run and repaints, so a repeating schedule
 * makes the cursor blink.
 */
package com.nokia.mid.appl.cnv;

import java.util.TimerTask;

public class BlinkTask
extends TimerTask
{
	private final ConverterCanvas canvas;
	public BlinkTask(ConverterCanvas canvas)
	{
		this.canvas=canvas;
	}
	public void run()
	{
		if(canvas.showCursor)
			canvas.showCursor=false;
		else
			canvas.showCursor=true;
		canvas.repaint();
	}
}
