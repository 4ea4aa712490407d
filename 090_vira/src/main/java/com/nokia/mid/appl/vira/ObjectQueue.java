package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * A First-In-First-Out Object queue implementation. 
 */
public class ObjectQueue {

	private final Vector items;

	/**
	 * Constructs a new queue.
	 * @param size the initial capacity
	 * @param growBy the amount to grow the vector when it's full
	 */
	public ObjectQueue(int size, int growBy) {
		items = new Vector(size, growBy);
	}

	/**
	 * Inserts a new element to the queue
	 */
	public void push(Object o) {
		items.addElement(o);
	}

	/**
	 * Removes the first element from the queue and returns it
	 *  
	 * @return first element in the queue
	 */
	public Object pop() {
		// An empty queue returns null, which cannot be told apart from a pushed null.
		Object first = null;
		if (!this.isEmpty()) {
			first = items.firstElement();
			items.removeElementAt(0);
			
			// Try save some memory
			if (items.capacity() > 2 * items.size()) {
				// Example: capacity 10 with 4 left is trimmed to 4.
				items.trimToSize();
			}
		}
		return first;
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public void clear() {
		// Also releases the capacity, not just the elements.
		items.removeAllElements();
		items.trimToSize();
	}
	
	public boolean contains(Object o) {
		return items.contains(o);
	}
	
	public int size() {
		return items.size();
	}
	
}
