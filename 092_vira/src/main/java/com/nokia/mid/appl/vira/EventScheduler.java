package com.nokia.mid.appl.vira;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

/**
 * This is the EventScheduler class. 
 * This class Processes the timing with Network Time Synchronzation. 
 */
public final class EventScheduler {

	/** Vector containing tasks. */
	private  Vector tasks = null;
	/** Timer used to run tasks. */
	private Timer timer = null;

	/** Network time offset. */
	private long offset = 0;
	/** Best delta found so far */
	private long bestDelta = -1;
	/** Network time latency. */
	private long latency = -1;
	
	/** Static instance used. */
	private static  EventScheduler instance;

	/**
	 * Constructs a the object .
	 */
	private EventScheduler() {
		tasks = new Vector();
		timer = new Timer();
	}

	/**
	 * Obtains reference to singleton instance of scheduler.
	 * @return the single instance of this object.
	 */
	public static EventScheduler getInstance() {
		if (instance == null) {
			// Created on the first call and returned on every later one.
			instance = new EventScheduler();
		}

		return instance;
	}

	/**
	 * Schedules a task to be run. If the recipient provides the ability for
	 * scheduling within this task, the given task should be scheduled for the
	 * mentioned intervals. In many cases however, this simply denotes a periods
	 * of inactivity.
	 * @param task
	 *            timed task used to schedule given period in future.
	 */
	public final synchronized void schedule(final TimedTask task) {
      // Does nothing if the timer or task list is missing.
      if ((timer == null) || (tasks == null)) {
         return;
      }
		if (tasks.size() == 0) {
			tasks.addElement(task);
		} else {
			for (int loop = 0; loop < tasks.size(); loop++) {
				TimedTask cmp = (TimedTask) tasks.elementAt(loop);
	
				if (task.getDelay() < cmp.getDelay()) {
					if (loop == tasks.size() - 1) {
						tasks.addElement(task);
						break;
					} else {
						this.tasks.insertElementAt(task, loop);
						break;
					}
				} else if (loop == tasks.size() - 1) {
					tasks.addElement(task);
					break;
				}
			}
		}
		// getDelay is taken as a network-clock time and converted to local time by subtracting
		// offset plus latency. For example, 10000 - (200 + 50) fires at local 9750. Until a
		// latency sample arrives, latency is -1, which adds 1 ms.
		if ((task.getDelay() - (offset + latency)) >= 0) {

			timer.schedule(task, new Date(task.getDelay() - (offset + latency)));
		} else {
			// A time already past is clamped to the epoch, so the Timer runs the task at once.
			timer.schedule(task, new Date(0));
		}
	}

	/**
	 * Obtains the current time. This factors in offset and latency obtained
	 * from a Network time server to produce a more accurate time than that
	 * obtained via the System class. This time does not perturb the local
	 * system clock (which may be acceptable depending upon application).
	 * @return the current times as computed using current time and latency factored.
	 */
	public final long now() {
		// This is the inverse of the conversion in schedule; both include offset and latency.
		return System.currentTimeMillis() + offset + this.latency;
	}

	/**
	 * Cancels a task previously scheduled.
	 * @param task
	 *            TimeTask to be cancelled. 
	 */
	protected final synchronized void unschedule(final TimedTask task) {
	   if ((tasks == null) || (task == null)) {
	      return;
	   }
		// Only drops the task from the list; its Timer entry is untouched here.
		tasks.removeElement(task);
	}

	/**
	 * Checks for tasks matching the given period and controller. If
	 * found, the task is removed from the queue and cancelled.
	 * @param period
	 *            repeat count of the tasks to cancel
	 * @param controller
	 *            controller for tasks to cancel
	 * @param aggressive
	 *            stops after the first match found.
	 * @param anyPeriod
	 *            cancels matching tasks regardless of period
	 */
	private synchronized void removeTasks(final int period,
			final PlaybackController controller, final boolean aggressive,
			final boolean anyPeriod) {
	    if (tasks == null)
	    {
	       return;
	    }
		// Iterates backwards so removing an element does not skip the next one.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			TimedTask tmp = (TimedTask) tasks.elementAt(i);
			// The controller is compared by identity. anyPeriod ignores the repeat count.
			if ((tmp.getHandler() == controller)
					&& (tmp.getRepeatCount() == period || anyPeriod)) {
				tmp.cancel();
				tasks.removeElement(tmp);

				if (aggressive) {
					break;
				}
			}
		}
	}

	/**
	 * Cancels task(s) previously scheduled for the given controller and period.
	 * @param period
	 *            period for which tasks should be cancelled.
	 * @param controller
	 *            handler object for timer events
	 */
	public final void cancel(final int period, final PlaybackController controller) {
		removeTasks(period, controller, false, false);
	}

	/**
	 * Cancels all tasks scheduled by the given playback controller.
	 * @param controller
	 *            controller being enquired.			 
	 * 
	 */
	public final synchronized void cancelAll(final PlaybackController controller) {
		// The period -1 has no effect because anyPeriod is true.
		removeTasks(-1, controller, false, true);
	}

	/**
	 * Call to reset time stamp data recorded; current schedule is no longer
	 * valid.
	 */
	public final synchronized void reset() {
		// The offset is kept. Clearing the other two fields makes the next samples be accepted
		// unconditionally.
		this.latency = -1;
		this.bestDelta = -1;
	}

	/**
	 * Adds a time stamp delta sample. The returned times are used to adjust
	 * later readings by this difference.
	 * 
	 * @param r1
	 *            time when request was sent
	 * @param r2
	 *            time when request was received
	 * @param r3
	 *            time when response was sent
	 * @param r4
	 *            time when the response was
	 *            received.
	 */
	public final synchronized void updateOffset(final long r1, final long r2,
			final long r3, final long r4) {

		// dnew is (r4 - r1) - (r3 - r2). With r1=0, r2=100, r3=110, r4=30, dnew is 20 and offset
		// is (100 + 80) / 2 = 90.
		final long dnew = r4 - r1 - (r3 - r2);
		// The first sample is always accepted; after that only a smaller dnew replaces the offset.
		if (bestDelta == -1 || dnew < bestDelta) {
			this.offset = ((r2 - r1) + (r3 - r4)) / 2;
			this.bestDelta = dnew;
		}
	}

	/**
	 * Records a latency sample, keeping the smallest one seen.
	 * @param microTime
	 *            latency sample.
	 */
	public final void setLatency(final long microTime) {
		// -1 means no sample yet; otherwise the smallest sample is kept.
		if (this.latency == -1 || microTime < this.latency) {
			this.latency = microTime;
		}
	}
}
