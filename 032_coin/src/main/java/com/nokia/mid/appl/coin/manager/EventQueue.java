package com.nokia.mid.appl.coin.manager;

import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.util.Logger;

import java.util.Vector;

/**
 * Wrapper class for vector to push and pull events.
 * This class implements Singleton pattern.
 * 
 */

public class EventQueue {
    /** Singleton instance. */
    private static final EventQueue INSTANCE = new EventQueue();

	/** Vector holding the events. */
    private Vector events;

    /**
     * Class constructor.
     * Instantiate pool of events.
     */
    private EventQueue() {
        // The Vector is used as a FIFO: new events are added at the tail and taken from the head.
        events = new Vector();
	}

    /**
     * Returns singleton instance.
     * 
     * @return Singleton instance.
     */
    public static EventQueue getInstance() {
        return INSTANCE;
	}

    /**
     * Inserts event into queue.
     * 
     * @param event
     * 			Event to insert, or null.
     */
    public synchronized void post(Event event) {
        // Check value
		if (event == null) {
			// A null event is dropped without queuing it or waking a waiter.
			return;
        }
        // After the append, the notify wakes one thread blocked in nextEvent.
        events.addElement(event);
		// Notify listeners
		notify(); 
        Logger.getInstance().log(this.getClass().getName(), "insertEvent()", event.getName() + " inserted");
	}

    /**
     * Pulls next event from queue.
     * If no events are pending, the method blocks until a new event becomes available.
     * 
     * @return Next event.
     */
    public synchronized Event take() {
        Logger.getInstance().log(this.getClass().getName(), "run()", "Waiting for events");
		// Vector is empty
		while (events.isEmpty()) {
			// Wait for new event
			try {
				wait(); // Wait for new event
            } catch (InterruptedException e) {
                Logger.getInstance().log(this.getClass().getName(), "nextEvent()", "wait() failed (" + e + ")");
			}
        }
        // Events are taken from the head, so they come out in insertion order.
        Event event = (Event) events.firstElement();
		events.removeElementAt(0);
        Logger.getInstance().log(this.getClass().getName(), "nextEvent()", event.getName() + " received");
		return event;
	}

}
