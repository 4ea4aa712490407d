package com.nokia.mid.appl.fit2;

/**
 * This interface defines how the menu handler handles menu events.
 */

interface CommandHandler
{
	void handleEvent(int event,Object param);
	
}
