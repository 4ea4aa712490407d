/*
 * A TimerTask that, when the timer fires, passes the PlaybackController's onEvent call to
 * ThreadPool and then asks EventScheduler to unschedule it, so the timer thread does not run the
 * handler. Owner, delay and repeat count are stored for callers to read back.
 */
package com.nokia.mid.appl.vira;

import java.util.TimerTask;

public final class TimedTask extends TimerTask {

	private final long delay;
	private final int repeatCount;
	private boolean cancelled = false;
	
	private final PlaybackController handler;
	private final Object owner;
	private final String tag;

	public TimedTask(Object owner, long delay, int repeatCount, PlaybackController handler, String tag) {
		this.owner = owner;
		this.delay = delay;
		this.repeatCount = repeatCount;
		this.handler = handler;
		this.tag = tag;
	}
	
	public final Object getOwner() {
		return owner;
	}
	
	public final long getDelay() {
		return delay;
	}

	/**
	 * The handler runs on a pool thread, not the timer thread. The task is unscheduled after the
	 * handler, even if onEvent throws. Exceptions are discarded.
	 */
	public final void run() {
		// The pool job is named "TE: " plus the tag, e.g. tag "poll" gives "TE: poll".
		ThreadPool.execute(new Runnable() {
			// Captures the outer instance so onEvent and unschedule receive this TimedTask rather
			// than the anonymous Runnable.
			private final TimedTask task = TimedTask.this;
			
			public final void run() {
				try {
					if(!cancelled)
						handler.onEvent(task);
				}
				catch(Exception e) {}
				finally {
					EventScheduler.getInstance().unschedule(task);
				}
			}
		}, new StringBuffer().append("TE: ").append(tag).toString());
	}
	
	public final int getRepeatCount() {
		return repeatCount;
	}
	
	public final PlaybackController getHandler() {
		return handler;
	}
	
	public final String toString() {	    	
		return super.toString();    	
	}
}
