package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class implementing time out feature
 */
public final class Timeout {

    final Tickable target;
    private final long delay;
    private Timer timer;
    private TimerTask task;

    /**
     * Create new item that may be started, stopped or restarted.
     * Explanation of restarting: When restarting the target method will be called delay
     * milliseconds later than when restart was called.
     * @param interval Delay (in milliseconds) after which target method will be called if timeout has not been stopped.
     * @param callback Method to be called back if timeout will not be stopped before end
     */
    public Timeout(long interval, Tickable callback) {
	this.target = callback;
	this.delay = interval;
    }

    /**
     * Start listening
     */
    public final synchronized void start() {
	// The Timer is created once and reused by every start and restart.
	if (timer == null) {
	    timer = new Timer();
	}
	// Timer.schedule throws IllegalStateException for a cancelled timer or an already scheduled
	// task; start then does nothing.
	try {
	    cancelTask();
	    task = new TimeoutTask(this);
	    timer.schedule(task, delay);
	} catch (IllegalStateException e) {
	    // ignored
	}
    }

    /**
     * Will cancel the timeout task and create new timeout task
     */
    public final synchronized void restart() {
	// Cancelling first leaves only one pending task, and the delay counts from this call.
	cancelTask();
	start();	
    }
    
    /**
     * Stop timeout notification.
     */
    public final synchronized void stop() {
	cancelTask();
    }

    private void cancelTask() {
	if (timer != null && task != null) {
	    try {
		// Only the task is cancelled; the Timer and its thread stay for later starts.
		task.cancel();
		task = null;
	    } catch (IllegalStateException e) {
		// ignored
	    }
	}
    }
}
