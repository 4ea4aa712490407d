/*
 * Draws one centred status line at y 28, built from the static messageCode and score.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.GameUtil;
import javax.microedition.lcdui.Font;

///////////////////////////////////////////////////////////////////////////
final class StatusBar 
{
	static public int score = 0;
	static public int messageCode = 0;

	// local cache of text messages
	public static final String statusPrefix = Messages.get( 94 );

	public StatusBar()
	{
		score = 0;
		messageCode = 0;
	}

	public static void drawStatus()
	{
		GraphicsUtil.resetClip();

		// status text
		GraphicsUtil.graphics.setColor( 255, 255, 255 );

		// draw text.
		Font bf = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		final String res;
		// A code of -3241 selects the prefix followed by a space and the score; any other non-zero
		// code is looked up in Messages, and 0 draws nothing.
		if (messageCode == -3241)
			{ res = statusPrefix + " " + score; }
		else if (messageCode != 0)
			{ res = Messages.get( messageCode ); }
		else 
			{ return ; }

		GraphicsUtil.drawTextAt( res, GraphicsUtil.centerX( res, bf, 0, GameUtil.width ), 28 );
	}

}
