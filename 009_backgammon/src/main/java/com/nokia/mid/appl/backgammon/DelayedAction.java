package com.nokia.mid.appl.backgammon;

/**
 * <p>An object of this class either posts an event to
 * an event queue or calls a change listener upon a timeout.</p>
 *
 */

class DelayedAction implements Runnable
{
	private long delayMillis;
	private volatile long remainingMillis;
	
	/** The event posted on timeout */
	private Event action;
	
	/** States this action undergoes */
	private boolean repeat, stopped, paused;

	/**
	 * The queue the event is posted to, if any.
	 */
	private EventQueue handler;
	
	/**
	 * The listener notified on timeout when there is no queue.
	 */
	private ChangeListener listener;
	
	/**
	 * Creates a delayed action given the delay. It will
	 * start immediately as a thread and placed on hold.
	 * @param handler queue to post action to
	 * @param receiver listener to notify on timeout
	 * @param millis delay before action
	 * @param action to post
	 * @param repeat after timeout
	 */
	private DelayedAction (EventQueue handler,
	ChangeListener receiver, long millis, Event action, boolean repeat)
	{
		this.handler = handler;
		this.listener = receiver;
		this.delayMillis = millis;
		this.action = action;
		// Starts paused: nothing fires until resume() is called.
		this.paused = true;
		this.repeat = repeat;
		
		// Each instance owns a thread that runs until the action is stopped.
		new Thread (this).start();
	}

	/**
	 * Creates a delayed action given the delay. It will start
	 * immediately as a thread and placed on hold.
	 * @param handler queue to post action to
	 * @param millis timed before action
	 * @param action to post
	 */
	public DelayedAction (EventQueue handler,
	long millis, Event action, boolean repeat)
	{
		this
		(
			handler, null,
			millis, action, repeat
		);
	}

	/**
	 * Creates a delayed action given the delay. It will
	 * start immediately as a thread and placed on hold.
	 * @param listener to notify on delay
	 * @param millis before restart
	 * @param repeat after notification
	 */
	public DelayedAction (ChangeListener listener,
	long millis, boolean repeat)
	{
		this
		(
			null, listener,
			millis, null, repeat
		);
	}
	
	/**
	 * Resume after being idle.
	 */
	public synchronized void resume()
	{
		// Inform delayed action thread to flow...
		paused = false;
		notify();
	}
	
	/**
	 * Cancels this delayed action. Permanently.
	 * It will not be restarted after this.
	 */
	public synchronized void cancel()
	{
		// Inform delayed action thread to stop
		// at next check of the run loop.
		stopped = true;
		// Ends the current delay so the thread notices stopped within about 100 ms.
		skipDelay();
		notify();
	}
	
	/*
	 * Waits the delay and acts until stopped.
	 */
	public void run()
	{
		while (!stopped)
		{
			try
			{
				synchronized (this)
				{
					if (paused) wait();
				}
				
				// Conventional sleep...
				waitDelay (delayMillis);

				synchronized (this)
				{
					if (paused) wait();
				}
				
				// A cancel during the delay suppresses the action.
				if (!stopped)
				{
					if (handler != null)
						handler.postEvent (action, true);
					else	
						listener.onTimeout (this);
				}
				// A one-shot action stops after its first firing.
				if (!repeat) stopped = true;
			}
			catch (InterruptedException ie) {}
		}
	}
	
	/**
	 * Instructs delay to finish, which means
	 * the remaining part of the number will be 0
	 */
	public synchronized void skipDelay()
	{
		remainingMillis = 0;
	}

	/**
	 * Sleeps in steps of 100 ms until the
	 * remaining time has elapsed.
	 */
	private void waitDelay (long millis)
	{
		// Set the interval...
		this.remainingMillis = millis;
		
		// Then wait for millis to elapse...
		while (remainingMillis > 0)
		{
			try
			{
				// Sleeps in 100 ms steps so skipDelay takes effect within one step. Delays round
				// up to a multiple of 100, e.g. 250 waits 300.
				Thread.sleep (100);
			}
			catch (InterruptedException ie) {}
			synchronized (this)
			{
				remainingMillis -= 100;
			}
		}
	}
}
