package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines an action and a set of data related to it.
 */
public class PeriodicAction {

	/** a constant identifying this action */
	protected final int id;

	/** a callback for performing an action at stop event */
	protected final Callback2 stopAction;
	
	/** a callback for performing an action on tick events */
	protected final Callback2 tickAction;
	
	/** a label id */
	protected int labelId;
	
	/** whether this action is periodic */
	protected final boolean repeating;
	

	/** The shared timer used by all actions to perform the ticks. */
	private static Timer sharedTimer;
	
	/** the currently active task */
	private static TimerTask pendingTask = null;

	/** Lock all access to this object to make sure the stopping is correctly honored. */
	private static final int lock[] = new int[0];

	/** whether the action is currently started */ 
	private boolean active;
	

	/**
	 * Construct a new non-repeating action with predefined callbacks.
	 */
	public PeriodicAction(int actionId, Callback2 tickAction) {
		this(actionId, tickAction, false);
	}
	
	/**
	 * Construct a new action with predefined callbacks.
	 */
	public PeriodicAction(int actionId, Callback2 tickAction, boolean isPeriodic) {
		this(actionId, tickAction, null, -1, isPeriodic);
	}

	/**
	 * Construct a new action with predefined callback and message ID.
	 */
	public PeriodicAction(int actionId, Callback2 tickAction, int labelId) {
		this(actionId, tickAction, null, labelId, false);
	}

	/**
	 * Construct a new action with predefined callbacks.
	 */
	public PeriodicAction(int actionId, Callback2 tickAction, Callback2 stopAction, int labelId, boolean isPeriodic) {
		this.id = actionId;
		this.stopAction = stopAction;
		this.tickAction = tickAction;
		this.active = false;
		this.labelId = labelId;
		this.repeating = isPeriodic;
	}
	
	
	/**
	 * @return label for this action
	 */
	public String getLabel() {
		// Negative ids give "NA"; constructors without a label id pass -1.
		return labelId >= 0 ? Config.getMessage(labelId) : "NA";
	}
	
	/**
	 * @return actions numeric ID
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Stops this actions and fires the stop callback, if any.
	 */
	public void stop() {
		// Cancels the global pending task, even if another action started it. The stop callback
		// fires only if this action was active.
		PeriodicAction.cancelPending();
		if (stopAction != null && active) {
			stopAction.invoke();
		}
		this.active = false;
	}

	private void fireTickAction() {
		if (tickAction != null) {
			tickAction.invoke();
		}
	}

	/**
	 * Starts this action and fire the tick callback, if any. 
	 */
	public void start() {
		active = true;
		
		// Actions with the two lowest ids leave a pending task running
		if (id != Integer.MIN_VALUE && id != Integer.MIN_VALUE + 1) {
				PeriodicAction.cancelPending();
		}
		
		// The first tick runs on the caller's thread; later ticks run on the timer thread, at 800,
		// 1000, 1200 ms and so on after start.
		fireTickAction();
		
		if (repeating) {
			synchronized (lock) {
				// Perform the rest if periodic. 
				// Tick after an 800 ms initial delay, then every 200 ms
				pendingTask = new TimerTask() {
					public void run() {
						PeriodicAction.fireTick(PeriodicAction.this);
					}
				};
				// One timer thread is created lazily and shared by all actions; cancelPending
				// cancels tasks but never the timer.
				if (sharedTimer == null) {
					sharedTimer = new Timer();
				}
				sharedTimer.scheduleAtFixedRate(pendingTask, 800, 200);				
			}
		}
	}
	
	/**
	 * Globally cancels the pending tick task.
	 */
	public static void cancelPending() {
		synchronized (lock) {
			if (pendingTask != null) {
				pendingTask.cancel();
				pendingTask = null;
			}			
		}
	}

		
	/**
	 * Lets the anonymous task reach the private tick method.
	 */
	static void fireTick(PeriodicAction a) {
		a.fireTickAction();
	}

	
}
