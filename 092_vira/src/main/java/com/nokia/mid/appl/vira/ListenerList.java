/*
 * Keeps session records in the order they were added, each one at most once, and getFirst returns
 * the earliest one still registered, or null when the list is empty.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * List of registered session records without duplicates
 */

public final class ListenerList {

    private Vector listeners = new Vector(2);

    ListenerList() {
    }
    
    /**
     * Vector.contains compares with equals, so a record equal to one already in the list is not
     * added again.
     */
    final void addListener(SessionRecord record) {
	if (!listeners.contains(record)) {
	    listeners.addElement(record);
	}
    }
    
    public final boolean isEmpty() {
	return this.listeners.isEmpty();
    }
    
    public final SessionRecord getFirst() {
	return this.listeners.size() > 0 ? (SessionRecord) this.listeners.elementAt(0) : null;
    }

    /**
     * Removing a record that is not in the list does nothing.
     */
    public final void removeListener(SessionRecord record) {
	if (this.listeners.contains(record)) {
	    this.listeners.removeElement(record);
	}
    }
	
    public final String toString() {
	return super.toString();
    }
}
