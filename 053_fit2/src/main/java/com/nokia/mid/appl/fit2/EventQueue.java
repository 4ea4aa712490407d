package com.nokia.mid.appl.fit2;

public class EventQueue {

	private java.util.Vector queue;
	private boolean paused = false;
	private int lastKey;

	public EventQueue() {
		queue = new java.util.Vector();
	}

	/** 
	 * Enqueueing followup events. 
	 */
	public synchronized void enqueue(Integer key) {
		enqueueWith(key.intValue(), null, true);
	}
		
	public synchronized void enqueueFlagged(int key, boolean skipCheck) {
		enqueueWith(key, null, skipCheck);
	}

	/** 
	 * Adds the key with its source to the queue. GUI related queue - more than enough
	 * coordination with synchronizing all methods.
	 * @param key
	 * @param source Object passed along with the key.
	 * @param skipCheck When set, a key already queued or just dequeued is ignored.
	 */
	public synchronized void enqueueWith(int key, Object source, boolean skipCheck) {
		if (skipCheck) {
			if (lastKey == key)
				return; // Ignore same key again

			for (int i=0; i<queue.size(); i++) { // (watch for dups)
				Object[] keyval = (Object[]) queue.elementAt(i);
				if (((Integer)keyval[0]).intValue() == key)
					return;
			}
		}
		// Queue the key with source 
		Object[] keyval = new Object[2];
		keyval[0] = new Integer(key);
		keyval[1] = source;

		// Newest key goes to index 0 and dequeue takes the last element, so keys come out in
		// arrival order.
		queue.insertElementAt(keyval, 0);
		// Only the change from empty to one element wakes a waiting dequeue.
		if (queue.size() == 1)
			notify();
	}

	/** 
	 * Pauses or continues the events in queue.
	 */
	public synchronized void setPaused(boolean paused) {
		// No waiter can run before this.paused is updated, because the lock is held until the
		// method returns.
		if (paused) ; 
		else 
			notify();
	 	this.paused = paused;
	}
	
	public synchronized Object[] dequeue() {
		// The just-dequeued key blocks a duplicate only until the next dequeue call starts.
		lastKey = Integer.MIN_VALUE; // No lastKey dequeued yet
		// The loop re-checks the condition after each wake-up, so a notify while still paused or
		// empty goes back to waiting.
		while (paused || queue.size()==0) 
			try {
				wait(); // Does not return from wait() until notified
			} catch (InterruptedException e) {}

		Object[] keyval = (Object[]) queue.lastElement();
		queue.removeElementAt(queue.size()-1);
		lastKey = ((Integer)keyval[0]).intValue();

		return keyval;
	}
}
