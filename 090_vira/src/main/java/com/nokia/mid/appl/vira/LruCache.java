package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Least Recently Used (LRU) cache implementation.
 * Old items are discarded if the cache is full.
 */
public class LruCache {
    /** Vector containing the cached values */
    private final Vector values;

    /** Vector containing the corresponding keys to values */
    private final Vector keys;

    /** Defines the capacity of the cache */
    private final int capacity;

    /** The handler of binary entities */
    private final BinaryHandler listener;

    /**
     * Creates a new cache with the given capacity.
     * The cache can hold up to "capacity" elements. The "capacity" parameter
     * needs to be at least one (1).
     *
     * @param initialCapacity initial capacity of the vector
     * @param capacity capacity of the cache
     * @param listener the handler of binary entities
     */
    public LruCache(int initialCapacity, int capacity, BinaryHandler listener) {
        // Keys and values are parallel Vectors that share each index. Index 0 is the most recently
        // used entry and the last index the oldest. Every change locks on values.
        this.listener = listener;
        // Capacity below 1 is rejected, while an initial capacity below 1 is raised to 1.
        if (capacity < 1) {
            throw new IllegalArgumentException("LRUCache capacity must be at least 1");
        }
        if (initialCapacity < 1) {
            initialCapacity = 1;
        }
        this.capacity = capacity;
        values = new Vector(initialCapacity);
        keys = new Vector(initialCapacity);
    }

    /**
     * Evicts the entry with the specified key, returns silently if the key is not found.
     */
    public void evict(Object key) {
        // This is a non-forced removal. Without a listener, or when the listener's matches is
        // false, the entry stays and is only moved to the front.
        remove(key, false);
    }

    /**
     * Removes the entry at the given position if isValid holds true.
     * The associated entry is moved to the front if it is "in use".
     * Thread-safe implementation.
     *
     * @param position of the entry to be removed
     * @param force drop element without checking the "isValid" flag
     * @return true if the entry was removed, false if it was already in use
     */
    private boolean removeAt(int position, boolean force) {
        synchronized(values) {
            if (position > -1 && position < values.size()) {
                Object key = keys.elementAt(position);
                Object value = values.elementAt(position);
                // Removal needs force or a matching listener. bind is called with the key and
                // value only after both have left the Vectors.
                if (force || listener != null && listener.matches(key, value)) {
                    values.removeElementAt(position);
                    keys.removeElementAt(position);
                    if (listener != null) {
                        listener.bind(key, value);
                    }
                    return true;
                }
                // Mark the associated value as "in use" by moving it to the front.
                moveToFront(position);
            }
            // not removed
            return false;
        }
    }

    public void remove(Object key, boolean force) {
        synchronized(values) {
            // An unknown key gives -1, which removeAt ignores.
            int index = keys.indexOf(key);
            removeAt(index, force);
        }
    }

    /**
     * Returns the least recently used entries key.
     */
    public Object peekOldestKey() {
        synchronized(values) {
            if (values.size() > 0) {
                // The last element is the least recently used one.
                return keys.lastElement();
            }
            return null;
        }
    }

    /**
     * Returns the actual number of elements in the cache.
     * Thread-safe implementation.
     */
    public int size() {
        synchronized(values) {
            return keys.size();
        }
    }

    /**
     * Gets the value associated with the given key.
     * Moves the entry to the front of the list if it exists.
     * Thread-safe implementation.
     *
     * @param key the key that will be used to extract the associated value
     * @return the associated value of the key or null if no such key exists
     */
    public Object get(Object key) {
        synchronized(values) {
            Object result = null;
            int index = keys.indexOf(key);
            if (index > -1) {
                result = values.elementAt(index);
                // Move entry to front
                moveToFront(index);
            }
            return result;
        }
    }

    /**
     * Moves the entry at the given position to the front of the list.
     * Thread-safe implementation.
     *
     * @param index the index of the entry that will be moved to the front
     */
    private void moveToFront(int index) {
        synchronized(values) {
            // An out-of-range index leaves the order unchanged.
            if (index > -1 && index < values.size()) {
                // Copy values
                Object value = values.elementAt(index);
                Object key = keys.elementAt(index);
                // Remove entry's index
                values.removeElementAt(index);
                keys.removeElementAt(index);
                // Add entry's in front position.
                values.insertElementAt(value, 0);
                keys.insertElementAt(key, 0);
            }
        }
    }

    /**
     * Compresses the arrays used internally to their minimum size.
     * Thread-safe implementation.
     */
    public void trim() {
        synchronized(values) {
            values.trimToSize();
            keys.trimToSize();
        }
    }

    /**
     * Tells whether the given key/value is present in the cache.
     * Thread-safe implementation.
     *
     * @param key the key whose presence in the cache is to be tested
     * @return true if the key is in the cache, false otherwise
     */
    public boolean containsKey(Object key) {
        synchronized(values) {
            return keys.contains(key);
        }
    }

    /**
     * Puts a new key/value in the cache.
     * If there was an entry in the cache with the same key it will be updated.
     * If the cache exceeds its capacity then the least recently used element is discarded.
     * Thread-safe implementation.
     *
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     */
    public void put(Object key, Object value) {
        synchronized(values) {
            // Find and remove old entry by key.
            int index = keys.indexOf(key);
            // A replaced value is dropped directly, without matches or bind.
            if (index > -1) {
                // Remove key
                keys.removeElementAt(index);
                values.removeElementAt(index);
            }
            // Check capacity and remove least used entry.
            if (keys.size() >= capacity) {
                evictOldest();
            }
            // Add new key/value
            keys.insertElementAt(key, 0);
            values.insertElementAt(value, 0);
        }
    }

    /**
     * Evicts oldest entry in list, if its valid.
     */
    public void evictOldest() {
        synchronized (values) {
            // The scan starts at the oldest entry and stops after the first removal, so at most
            // one entry leaves.
            for(int i = values.size() - 1; i >= 0; --i) {
                if (removeAt(values.size() - 1, false)) {
                    return;
                }
            }
        }
    }
}
