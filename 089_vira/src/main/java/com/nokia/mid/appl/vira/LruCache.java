/*
 * Keeps key/value pairs in two parallel Vectors ordered from most recently used at index 0 to
 * least recently used at the tail, so index i of one always pairs with index i of the other. Every
 * method locks on the values Vector, which lets public methods call the private helpers while
 * still holding the lock. A removal that is not forced asks the EvictionListener first: if the
 * listener agrees, the pair is dropped and onEvict is called; if it refuses, or there is no
 * listener, the pair moves to the front instead.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Least-recently-used cache of key/value pairs.
 */
public final class LruCache {

    /**
     * Kept index-aligned with keys; also used as the lock for every operation.
     */
    private final Vector values;
    private final Vector keys;
    /**
     * Size at which put tries to evict before inserting; at least 1.
     */
    private final int capacity;
    private final EvictionListener listener;

    /**
     * A capacity below 1 is rejected, while an initial Vector size below 1 is raised to 1.
     */
    public LruCache(int initialCapacity, int capacity, EvictionListener listener) {
        this.listener = listener;
        if (capacity < 1) {
            throw new IllegalArgumentException("LRUCache capacity must be at least 1");
        }
        if (initialCapacity < 1) {
            initialCapacity = 1;
        }
        this.capacity = capacity;
        this.values = new Vector(initialCapacity);
        this.keys = new Vector(initialCapacity);
    }

    /**
     * Gives the listener a chance to evict the entry; if it refuses, the entry only becomes most
     * recent.
     */
    public final void touch(Object key) {
        removeKey(key, false);
    }

    /**
     * An out-of-range index, including -1 from a failed indexOf, does nothing and returns false.
     */
    private boolean removeAt(int index, boolean force) {
        synchronized (values) {
            if (index > -1 && index < values.size()) {

                Object key = keys.elementAt(index);
                Object value = values.elementAt(index);

                if (force || (listener != null && listener.shouldEvict(key, value))) {
                    values.removeElementAt(index);
                    keys.removeElementAt(index);

                    if (listener != null) {
                        listener.onEvict(key, value);
                    }

                    return true;
                } else {
                    // A refused eviction counts as a use, so the entry moves to the front.
                    moveToFront(index);
                }
            }
        }
        return false;
    }

    public final void removeKey(Object key, boolean force) {
        synchronized (values) {
            int index = keys.indexOf(key);
            removeAt(index, force);
        }
    }

    /**
     * Returns the least recently used key, or null when the cache is empty.
     */
    public final Object peekLast() {
        synchronized (values) {
            if (values.size() > 0) {
                return keys.lastElement();
            }
            return null;
        }
    }

    /**
     * Returns amount of cached items.
     */
    public final int size() {
        int size = -1;
        synchronized (values) {
            size = keys.size();
        }
        return size;
    }

    /**
     * Returns the value for the key and marks it as most recently used.
     */
    public final Object remove(Object key) {
        // Nothing is removed: the value is returned and the entry moves to the front, and a
        // missing key gives null.
        synchronized (values) {
            int index = keys.indexOf(key);
            Object result = null;
            if (index > -1) {
                result = values.elementAt(index);
                moveToFront(index);
            }
            return result;
        }
    }

    private void moveToFront(int index) {
        synchronized (values) {
            if (index > -1 && index < values.size()) {
                Object o = values.elementAt(index);
                Object k = keys.elementAt(index);
                values.removeElementAt(index);
                keys.removeElementAt(index);
                values.insertElementAt(o, 0);
                keys.insertElementAt(k, 0);
            }
        }
    }

    public final void trim() {
        synchronized (values) {
            values.trimToSize();
            keys.trimToSize();
        }
    }

    public final boolean containsKey(Object key) {
        synchronized (values) {
            return keys.contains(key);
        }
    }

    /**
     * Re-putting an existing key drops its old slot without calling the listener, so the old value
     * is not passed to onEvict.
     */
    public final void put(Object key, Object value) {
        synchronized (values) {
            int i = keys.indexOf(key);
            if (i > -1) { // Remove existing...
                keys.removeElementAt(i);
                values.removeElementAt(i);
            }
            // If capacity is met, evict least recently used:
            if (keys.size() >= capacity) {
                // If the listener refuses every entry, nothing is evicted and the new pair is
                // still inserted, so the size can pass capacity.
                evictLeastRecent();
            }
            keys.insertElementAt(key, 0);
            values.insertElementAt(value, 0);
        }
    }

    /**
     * Evict least-recently used object.
     */
    public final boolean evictLeastRecent() {
        // Always tries the tail slot, and each refusal rotates that entry to the front. Looping
        // size times therefore offers each entry once, in order from oldest: with keys [a, b, c]
        // and c refused, c moves to the front and b is tried next.
        synchronized (values) {
            int size = values.size();
            for (int i = size - 1; i >= 0; --i) {
                if (removeAt(size - 1, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves value to the front of the queue.
     *
     * @param key
     */
    public final void discard(Object key) {
        synchronized (values) {
            int i = keys.indexOf(key);
            if (i > -1) {
                moveToFront(i);
            }
        }
    }
}
