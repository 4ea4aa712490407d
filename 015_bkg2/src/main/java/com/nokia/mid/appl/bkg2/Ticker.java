/*
 * Runs its own thread that, after each period, either queues an Event on the EventManager or calls
 * a TickListener. It starts paused, and resume starts the counting. pause makes the thread wait
 * once the current sleep ends, wakeup cuts the current sleep short, and dispose ends the loop. A
 * ticker that is not continuous fires once and then stops.
 */
package com.nokia.mid.appl.bkg2;

class Ticker implements Runnable {
    private TickListener tickListener;
    private EventManager eventManager;
    private Event event;

    private long duration;

    private boolean paused;
    private boolean disposed;
    /**
     * When false, the ticker fires one tick and then its thread ends.
     */
    private boolean continously;
    private long lastLog;
    /**
     * Milliseconds left in the current sleep. It is counted down in 100 ms steps and set to 0 by
     * wakeup.
     */
    private volatile long sleepTimeLeft;

    private Ticker(EventManager eventManager, TickListener tickListener,
	    long duration, Event event, boolean continously) {
	this.eventManager = eventManager;
	this.tickListener = tickListener;
	this.duration = duration;
	this.event = event;
	paused = true;
	this.continously = continously;
	// The thread is started here and blocks at the first wait until resume or dispose calls
	// notify.
	new Thread(this).start();
    }

    public Ticker(EventManager eventManager, long duration, Event event,
	    boolean continously) {
	this(eventManager, null, duration, event, continously);
    }

    public Ticker(TickListener tickListener, long duration, boolean continously) {
    	this(null, tickListener, duration, null, continously);
        }

    public synchronized void pause() {
	paused = true;
    }

    public synchronized void resume() {
        paused = false;
	notify();
    }

    public synchronized void dispose() {
	disposed = true;
	wakeup();
	notify();
    }

    public void run() {
	while (disposed == false) {
	    try {
		synchronized (this) {
		    if (paused == true && disposed == false) {
			wait(); 
		    }
		}
		sleep(duration);
		synchronized (this) {
		    // A pause during the sleep holds back the tick until resume; the tick then fires
		    // without another sleep.
		    if (paused == true && disposed == false) {
			wait();
		    }
		}

		if (disposed == false) {
		    // The EventManager is used when present; otherwise the TickListener is called.
		    if (eventManager != null) {
			eventManager.addEvent(event, true);
		    } else {
			tickListener.tick(this);
		    }
		}

		if (continously == false) {
		    disposed = true;
		}
	    } catch (InterruptedException ie) {
	    }
	}
    }

    //ends the current sleep early
    public void wakeup() {
	synchronized (this) {
	    sleepTimeLeft = 0;
	}
    }

    private void sleep(long milliseconds) {
	sleepTimeLeft = milliseconds;
	// Works in 100 ms steps. For example, a duration of 250 takes three steps (250, 150, 50, then
	// -50), so about 300 ms.
	while (sleepTimeLeft > 0) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	    synchronized (this) {
		sleepTimeLeft -= 100;
	    }
	}
    }
}
