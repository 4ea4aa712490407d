/*
 * Holds the fields shared by queued items: an active flag read and written under the object's
 * lock, a payload vector, a timestamp, a priority, a level and a label. Subclasses supply
 * describe(). The timestamp is never assigned here, so a subclass has to set it, and ordering and
 * equality rest on it alone.
 */
package com.nokia.mid.appl.messenger.qq.im;

import java.util.Vector;

// Base class for queued items; items compare and match by their timestamp.
public abstract class QueueItem {
    protected boolean active;
    protected Vector payloads;
    protected long timestamp;
    protected short priority;
    protected short level;
    protected String label;

    public abstract String describe();

    public QueueItem() {
        active = false;
        payloads = new Vector();
        level = 0;
        label = "";
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public final short getPriority() {
        return priority;
    }

    public final void setPriority(short priority) {
        this.priority = priority;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int compareTo(Object item) {
        long diff;
        // Returns the sign of the difference: 5 against 3 gives 1, and equal timestamps give 0.
        if ((diff = timestamp - ((QueueItem) item).timestamp) > 0L) {
            return 1;
        }
        if (diff < 0L) {
            return -1;
        }
        return 0;
    }

    public boolean equals(Object obj) {
        try {
            // A null or non-QueueItem argument throws inside the try and yields false.
            return timestamp == ((QueueItem) obj).timestamp;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public final short getLevel() {
        return level;
    }

    public final void setLevel(short level) {
        this.level = level;
    }
}
