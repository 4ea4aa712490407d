package com.nokia.mid.appl.intro.util;

/**
 * Class used to indicate when a specific amount of time has elapsed.
 * <p>
 */
public class ElapsedTimer {
	/**
	 * Indicates whether the timer is currently running.
	 */
	private boolean running;
	/**
	 * Stores the time that the timer was last started.
	 */
	private long startTime;
	/**
	 * The amount of time that must elapse before the timer singals that the
	 * elapsed time has expired.
	 */
	private int durationMillis;

	/**
	 * Starts the timer and set the duration that must elapse before this timer
	 * says that the specified amount of time has passed.
	 * 
	 * @param duration
	 *            The amount of time that must elapse before isExpired() returns
	 *            true.
	 */
	public void start(int duration) {
		durationMillis = duration;
		// Each start resets the window from now and discards any earlier start.
		startTime = System.currentTimeMillis();
		running = true;
	}

	/**
	 * Returns true if the time specified for this timer has elapsed. The timer
	 * waits started running when the start() method is called, and returns true
	 * when at least the time specified in the start() method has occurred.
	 * Note: this method does not indicate whether the timer is running. Upon
	 * creation, the timer immediately returns true, if this method is called.
	 * 
	 * @return true if the time specified in the start() method has elapsed;
	 *         return false otherwise.
	 */
	public boolean isExpired() {
		boolean expired = false;

		// Strictly greater: start(500) at time 1000 expires only from 1001 + 500 = 1501. On a
		// fresh timer both fields are 0, so it reports expired at once.
		if (System.currentTimeMillis() > (startTime + durationMillis)) {
			expired = true;
		}
		return expired;
	}

	/**
	 * returns true if the timer has been started, and has not been stopped.
	 * 
	 * @return true if the timer is currently running; return false otherwise.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops the timer. isRunning() returns false, after this call stop() has
	 * been called.
	 */
	public void stop() {
		// Only clears the flag; isExpired keeps measuring from the last start.
		running = false;
	}
}
