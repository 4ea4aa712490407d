package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Canvas;

/**
 * base class of a visual game mode.
 */
public abstract class GameModeBase extends Canvas
{
	GameMIDlet m_midlet;
	/**
	 * Returns true unconditionally; a subclass can override it.
	 */
	public boolean showHighScores()
	{
		return true;
	}
	public void setMIDlet(GameMIDlet midlet) {
		m_midlet = midlet;
	}
}
