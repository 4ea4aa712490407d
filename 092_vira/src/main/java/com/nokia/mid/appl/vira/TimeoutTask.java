package com.nokia.mid.appl.vira;

import java.util.TimerTask;

/**
 * One shot task that stops its timeout and then notifies the target,
 * so a restart from the target's tick stays scheduled.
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
	    owner.stop();
	    this.owner.target.tick();
	} catch (IllegalStateException e) {
	    // ignored
	} catch (Exception e) {
	    // ignored
	}
    }
}
