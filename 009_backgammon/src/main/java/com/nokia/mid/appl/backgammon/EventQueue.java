package com.nokia.mid.appl.backgammon;

import java.util.Vector;

/**
 * Implementation for event queue. Implements internal locks and pause
 * control of the itself.
 * 
 * <p>
 * The interface is addition oriented - no methods to remove
 * individual items from the queue.
 * 
 */
class EventQueue
{
    /** Singleton instance. */
    private static EventQueue instance;
    
    private boolean paused = false;
    /**
     * Id of the event most recently returned by take(), or Integer.MIN_VALUE while take() waits;
     * strict posts treat it as still being handled.
     */
    private int lastEventId;

    /** Internal buffer. */
    private Vector events;
   
    /** Private constructor. */
    private EventQueue()
    {
        events = new Vector();
    }
    
    /** 
     * Returns the singleton instance.
     */
    public static synchronized EventQueue getInstance()
    {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }
    
    

    /** Clears the current queue. */
    public synchronized void clear()
    {
        events.removeAllElements();
    }

    /**
     * Adds an event into the queue.
     * 
     * @param id
     *            Identifier of the event.
     */
    public synchronized void postId(int id, boolean strict)
    {
        postEvent(new Event(id, null), strict);
    }

    /**
     * Adds an event into the queue.
     * 
     * @param id
     *            Identifier of the event.
     * 
     * @param data
     *            Data set associated with the event.
     */
    public synchronized void postWithData(int id, Object data, boolean strict)
    {
        postEvent(new Event(id, data), strict);
    }

    /**
     * Adds an event into the queue.
     * 
     * @param event
     *            Event instance to be added.
     */               
    public synchronized void postEvent(Event event, boolean strict)
    {
        // In strict mode skip events already queued or being handled
        if (strict) {
        	for (int i = 0; i < events.size(); i++) {
                Event e = (Event)events.elementAt(i);
                if (e.getId() == event.getId()) {
                   return;
                }
            }
        	if (lastEventId == event.getId()) {
            	return;
            }
        }
        
        // Add new one
        events.insertElementAt(event, 0);
        // New events go in at index 0 and take() removes from the end, so order is first in, first
        // out. Only the empty-to-one step notifies, because take() waits on an empty queue.
        if (events.size() == 1) {
            this.notify();
        }
    }
    
    /**
     * Manipulates the paused status of the queue.
     * @param paused
     * 			  If true, take blocks until the pause is disabled.
     */
    public synchronized void setPaused(boolean paused)
    {
    	if (!paused) {
    		// Wakes a take() held by the pause; it cannot run until this method returns, so it
    		// sees paused already cleared.
    		this.notify();
    	}
    	this.paused = paused;
    }

    /**
     * Consumes the next event from the queue.
     * Threaded & blocking.
     * 
     * @return The next event available.
     */
    public synchronized Event take()
    {
    	// Signal the nonexistence of pending event
    	lastEventId = Integer.MIN_VALUE;

    	// Wait for event
        while (paused || events.size() == 0) {
            try {
               wait();
            } catch (InterruptedException e) {
                // Interruption does not end the wait; the loop keeps waiting.
                continue;
            }
        }
        
        // The oldest event sits at the end of the vector.
        Event event = (Event)events.lastElement();
        events.removeElementAt(events.size() - 1);
        
        lastEventId = event.getId();
        return event;
    }
}
