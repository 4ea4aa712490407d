package com.nokia.mid.appl.messenger.qq.im;

/**
 * Cache entry, equal to another entry with the same key.
 */
public final class CacheEntry {

    /**
     * The identifier of this entry.
     */
    private long key;

    /**
     * Cached text.
     */
    String text = "";

    /**
     * Kind of the entry.
     */
    short kind;

    /**
     * Entry constructor.
     *
     * @param key the identifier of this entry.
     */
    public CacheEntry(long key) {
        this.key = key;
    }

    /**
     * The identifier of this entry.
     *
     * @return the key.
     */
    public final long getKey() {
        return this.key;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean equals(Object obj) {
        // Only key is compared; text and kind are ignored, so a new CacheEntry(id) can stand in
        // for a stored entry in Vector lookups.
        if (obj == null || (!(obj instanceof CacheEntry))) {
            return false;
        }
        CacheEntry e = (CacheEntry) obj;
        return e.key == this.key;
    }
}
