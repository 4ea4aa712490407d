/*
 * Callback that IntervalTimer invokes on each tick when it was given no event queue.
 */
package com.nokia.mid.appl.fit2.util;

public interface TickListener
{
	public void onTick();
}
