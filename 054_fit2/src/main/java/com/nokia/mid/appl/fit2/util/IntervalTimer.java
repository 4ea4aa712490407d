/*
 * Runs a background thread that, once resumed, sleeps a fixed interval and then either pushes an
 * id onto an event queue or calls a listener. It fires once or repeatedly until stopped. Each
 * sleep is shortened by how late the last tick ran against a schedule anchored at the latest
 * resume.
 */
package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.EventQueue;

public class IntervalTimer implements Runnable
{
	private EventQueue target;
	private TickListener listener;
	private long intervalMillis;
	private int dataId;
	private boolean paused, stopped, repeating;
	
	
	
	
	
	private IntervalTimer(EventQueue aTarget, TickListener aListener, long aInterval, int aDataId, boolean aRepeating)
	{
		target = aTarget;
		listener = aListener;
		intervalMillis = aInterval;
		dataId = aDataId;
		// The thread starts paused, so it blocks in wait() until resume() is called.
		paused = true;
		repeating = aRepeating;
		Thread t = new Thread(this);
		t.start();
	}
	
	public IntervalTimer(EventQueue aTarget, long aInterval, int aDataId, boolean aRepeating)
	{
		this(aTarget, null, aInterval, aDataId, aRepeating);
	}
	
	public IntervalTimer(TickListener aListener, long aInterval, boolean aRepeating)
	{
		this(null, aListener, aInterval, -1, aRepeating);
	}
	
	
	
	public synchronized void pause()
	{
		paused = true;
	}
	
	public synchronized void resume()
	{
		if(paused)
		{
			paused = false;
			notify();
		}
	}
	
	public synchronized void stop()
	{
		stopped = true;
		notify();
	}
	
	
	
	public void run()
	{
		long correctedInterval = intervalMillis;
		long times = 0;
		long startTime = System.currentTimeMillis();
		
		while(!stopped)
		{
			try
			{
				synchronized(this)
				{
					if(paused)
					{
						wait();
						// Resuming restarts the schedule, so ticks are measured from the resume
						// rather than from construction.
						startTime = System.currentTimeMillis();
						times = 0;
					}
				}
				if(correctedInterval > 0) Thread.sleep(correctedInterval);
				times++;
				if(!stopped)
				{
					// The queue takes priority; the listener is used only when no queue was given.
					if(target != null)
					{
						target.push(dataId, true);
					}
					else
					{
						listener.onTick();
					}
				}
				if(!repeating) stopped = true;
				
				long now = System.currentTimeMillis();
				// Example: interval 1000, start 0, now 2150 after two ticks gives an overage of
				// 150, so the next sleep is 850. An overage above the interval makes the value
				// negative, and the sleep is skipped.
				long idealStart = startTime + times * intervalMillis;
				long overage = now - idealStart;
				if(overage > 0)
				{
					correctedInterval = intervalMillis - overage;
				}
				else
				{
					correctedInterval = intervalMillis;
				}
			}
			catch(Exception e)
			{
				System.err.println(e);
			}
		}
	}
}
