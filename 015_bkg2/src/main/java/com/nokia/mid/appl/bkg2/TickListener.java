/*
 * Callback interface that receives the Ticker whose period has elapsed.
 */
package com.nokia.mid.appl.bkg2;

interface TickListener {
	void tick(Ticker ticker);
}
