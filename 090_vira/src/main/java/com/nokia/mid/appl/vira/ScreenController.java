package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * A display page that can be shown, hidden and attached to a widget.
 * 
 */
public interface ScreenController extends Display3, CommandManager {

	/**
	 * Called when the page is shown on the display.
	 * 
	 */
	public void show();
	
	/**
	 * Called when the page is hidden from the display.
	 */
	public void hide();
	
	/**
	 * Refresh the screen.
	 * 
	 */
	public void refresh();

	/**
	 * Called when a page is about to become active on the display. 
	 */
	public void activate();
	
	/**
	 * Called when a page is about be hidden from the display.
	 */
	public void deactivate();

	/**
	 * Initialize the widget with the commands.
	 * 
	 * @param viewRef
	 * @param commands
	 */
	public void attachTo(Widget viewRef, Vector commands);
}
