package com.nokia.mid.appl.bkg2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

///////////////////////////////////////////////////////////////////////////////
// Class:		FlexibleGameCanvas
//	Package:		com.nokia.mid.appl.bkg2
//	Superclass:		GameCanvas
//
// 	A full screen GameCanvas that forwards its events to a listener.
///////////////////////////////////////////////////////////////////////////////

class FlexibleGameCanvas
	extends
		GameCanvas
{
	// Attributes.
	private FlexibleGameCanvasListener listener;

	public
	FlexibleGameCanvas(
		FlexibleGameCanvasListener	Listener )
	{
		// Create the GameCanvas.
		super( false );

		// The listener is never null-checked, and every event handler below calls it, so a null
		// listener fails on the first show or key event.
		listener = Listener;

		// Canvas screen filled.
		setFullScreenMode( true );
	}

	// NB This method is protected in GameCanvas.
	public Graphics
	getGraphics()
	{
		// Each call hands out a Graphics for the canvas's off-screen buffer, which is drawn to the
		// screen only when the buffer is flushed.
		return( super.getGraphics() );
	}

	protected void
	showNotify()
	{
		listener.showNotify();
	}

	protected void
	hideNotify()
	{
		listener.hideNotify();
	}

	protected void
	keyPressed(
		int	KeyCode )
	{
		listener.keyPressed( KeyCode );
	}

	protected void
	keyReleased(
		int	KeyCode )
	{
		listener.keyReleased( KeyCode );
	}
}
