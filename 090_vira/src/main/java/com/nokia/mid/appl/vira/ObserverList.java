package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * A list of setting observers.
 * Maintains a collection of SavedSettings observers with add/remove operations.
 */
public class ObserverList {
    /**
     * Vector of observers
     */
    private Vector observers = new Vector(2);

    /**
     * Package private constructor.
     */
    ObserverList() {
    }

    /**
     * Adds an observer to the list.
     *
     * @param observer the observer to add
     */
    void addObserver(SavedSettings observer) {
        // Adding an observer that is already present does nothing, so each observer appears once
        // and keeps its first insertion position.
        if (observers.contains(observer) == false) {
            observers.addElement(observer);
        }
    }

    /**
     * Checks if the list is empty.
     *
     * @return true if the list is empty, false otherwise
     */
    public boolean isEmpty() {
        return observers.isEmpty();
    }

    /**
     * Returns the first observer in the list.
     *
     * @return the first observer, or null if list is empty
     */
    public SavedSettings first() {
        SavedSettings result;
        if (observers.size() > 0) {
            // The earliest added observer still present is returned.
            result = (SavedSettings) observers.elementAt(0);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Removes an observer from the list.
     *
     * @param observer the observer to remove
     */
    public void removeObserver(SavedSettings observer) {
        // Removing an observer that is absent does nothing.
        if (observers.contains(observer)) {
            observers.removeElement(observer);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString();
    }
}
