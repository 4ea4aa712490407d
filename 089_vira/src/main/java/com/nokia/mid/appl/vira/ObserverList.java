/*
 * Ordered set of Observer objects kept in a Vector; add ignores duplicates by equals, and removing
 * an absent item does nothing.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class ObserverList {
    private Vector items;

    ObserverList() {
        items = new Vector(2);
    }

    final void add(Observer item) {
        if (!items.contains(item)) {
            items.addElement (item);
        }
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns the earliest added observer still present, or null when the list is empty.
     */
    public final Observer first() {
        Observer result = null;

        if (items.size() > 0) {
            result = (Observer)items.elementAt(0);
        }
        return result;
    }

    public final void remove(Observer item) {
        if (items.contains(item)) {
            items.removeElement(item);
        }
    }

    public final String toString() {
        return super.toString();
    }
}
