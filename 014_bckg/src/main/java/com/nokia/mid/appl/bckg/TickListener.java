package com.nokia.mid.appl.bckg;

/**
 * Receives ticks from a Ticker. It is called on the ticker's own
 * thread.
 */
interface TickListener {
	void tick(Ticker ticker);
}
