package com.nokia.mid.appl.backgammon;

import java.util.Vector;

/**
 * A poster of events from its own queue to the listener. Events are posted
 * one at a time on a separate thread, with a fixed delay between postings.
 */
class EventPump implements Runnable {
	
	/**
	 * The listener that receives the events.
	 */
	private EventQueue listener;
	
	/**
	 * The queue that accumulates events for posting.
	 */	
	private Vector queue;
	
	/**
	 * Time interval between posting.
	 */
	private int delay;
	
	/**
	 * Used in the control loop.
	 */
	private boolean paused;
	
	/**
	 * Used in the control loop.
	 */
	private boolean stopped;
	
	/**
	 * Creates an EventPump instance. 
	 * 
	 * @param eventListener the listener to post events to.
	 * @param delay the time interval between posting.
	 */
	public EventPump(EventQueue eventListener, int delay) {
		listener = eventListener;
		this.delay = delay;
		queue = new Vector();
		// The posting thread starts at construction and runs until stop() is called.
		new Thread(this).start();
	}
		
	/**
	 * The control loop.
	 */
	public void run() {
		while (stopped == false) {
			// While paused or empty, the thread polls every 250 ms.
			while (stopped == false && (paused == true || queue.size() == 0)) {
				try { Thread.sleep(250L); } catch (InterruptedException e) {}
			}
			synchronized(this) {
				// Rechecked under the lock because pause or stop may have come during the sleep.
				// Only this thread removes elements, so the queue is still non-empty.
				if (stopped == false && paused == false) {
					listener.postEvent((Event) queue.elementAt(0), false);
					queue.removeElementAt(0);
				}
			}
			// The delay follows every pass, so postings are at least the delay apart.
			try { Thread.sleep(delay); } catch (InterruptedException e) {}
		}
	}
	
	/**
     * Adds a new event to the queue. 
     * 
     * @param e the event object.
     */
	public synchronized void enqueue(Event e) {
		queue.addElement(e);
	}
	
	/**
     * Pauses the posting loop. The method is in synchronized mode.  
     */
	public synchronized void pause() {
		paused = true;
	}

	/**
     * Resumes the posting loop. The method is in synchronized mode.  
     */
	public synchronized void resume() {
		paused = false;
	}
	
	/**
     * Stops the posting loop. The method is in synchronized mode.  
     */
	public synchronized void stop() {
		// Sets a flag only; the thread ends after its current sleep.
		stopped = true;
	}
}
