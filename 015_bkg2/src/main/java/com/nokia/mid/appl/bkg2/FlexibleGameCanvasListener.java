package com.nokia.mid.appl.bkg2;

///////////////////////////////////////////////////////////////////////////////
// Interface:		FlexibleGameCanvasListener
//	Package:		com.nokia.mid.appl.bkg2
//
// 	Receives the events of a FlexibleGameCanvas.
///////////////////////////////////////////////////////////////////////////////

interface FlexibleGameCanvasListener
{
	public void
	showNotify();

	public void
	hideNotify();

	/**
	 * KeyCode is the raw code passed unchanged from the canvas's keyPressed.
	 */
	public void
	keyPressed(
		int	KeyCode );

	/**
	 * KeyCode is the raw code passed unchanged from the canvas's keyReleased.
	 */
	public void
	keyReleased(
		int	KeyCode );
}
