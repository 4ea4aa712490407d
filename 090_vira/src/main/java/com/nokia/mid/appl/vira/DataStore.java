package com.nokia.mid.appl.vira;

/**
 * Interface for storing and retrieving cache entries.
 */
public interface DataStore {
    /**
     * Retrieves an entry by name.
     *
     * @param name the name of the entry
     * @return the cache entry, or null if not found
     */
    CacheEntry getEntry(String name);

    /**
     * Returns the last update timestamp.
     *
     * @return the timestamp
     */
    long getTimestamp();

    /**
     * Checks if an entry with the given name exists.
     *
     * @param name the name to check
     * @return true if the entry exists, false otherwise
     */
    boolean contains(String name);

    /**
     * Adds or updates an entry in the store.
     *
     * @param entry the entry to add
     * @return true if the operation succeeded, false otherwise
     */
    boolean put(CacheEntry entry);

    /**
     * Sets or clears a flag for an entry.
     *
     * @param name the name of the entry
     * @param flag the flag value
     */
    void setFlag(String name, boolean flag);

    /**
     * Clears all entries from the store.
     */
    void clear();

    /**
     * Adds a binary handler listener to this store.
     *
     * @param listener the binary handler to add
     */
    void addListener(BinaryHandler listener);

    /**
     * Returns the number of entries in the store.
     *
     * @return the size
     */
    int size();
}
