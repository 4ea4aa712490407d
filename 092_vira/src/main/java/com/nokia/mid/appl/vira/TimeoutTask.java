package com.nokia.mid.appl.vira;

import java.util.TimerTask;

/**
 * One shot task that notifies the target of its timeout and then
 * stops that timeout.
 */
final class TimeoutTask extends TimerTask {
    private final Timeout owner;

    TimeoutTask(Timeout timeout) {
	this.owner = timeout;
    }
    public final void run() {
	try {
	    // This runs on the Timer thread. Exceptions from tick are swallowed so the shared Timer
	    // keeps working.
	    this.owner.target.tick();
	    owner.stop();
	} catch (IllegalStateException e) {
	    // ignored
	} catch (Exception e) {
	    // ignored
	}
    }
}
