package com.nokia.mid.appl.messenger.qq.im;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

// persisted state: timing values, numbered short fields, a recent order of three slots and two string lists
public final class SyncState implements com.nokia.mid.appl.kqq4.qq.util.Persistable {

    /**
     * Time of the last interval update, in milliseconds.
     */
    private long timestamp = 0L;

    /**
     * Delta computed on the last interval update; 0 when it grew by less than 1000000 ms.
     */
    private long timeDelta = 0L;

    /**
     * Short fields are reached by index through getShortField and setShortField: level is 0,
     * version 1, retryCount 2, priority 3, weight 4 and lastError 5, which is not the declaration
     * order.
     */
    private short level = 0;

    private short version = 1;

    private short retryCount = 0;

    private short lastError = 0;

    private int maxSize = 0;

    private short priority = 0;

    private short weight = 0;

    /**
     * Slot indexes 0..2, the most recently marked one first.
     */
    private final byte[] recentOrder = {0, 1, 2};

    /**
     * Indexed by slot number, not by position in recentOrder; setLastSeen writes the entry of
     * whichever slot is currently at the front.
     */
    private final long[] lastSeenTimes = {0L, 0L, 0L};

    /**
     * List field 7 in getVectorField and setVectorField; groupNames is 6, although contactNames is
     * written to the stream first.
     */
    private Vector contactNames = new Vector();

    private Vector groupNames = new Vector();

    /**
     * Constructor.
     */
    protected SyncState() {
        com.nokia.mid.appl.kqq4.qq.util.AppLifecycle.register(this);
    }

    /**
     * Serialize state.
     *
     * @param state the stream to serialize the objects to.
     * @throws IOException if writing to the stream fails.
     */
    public final void writeState(DataOutputStream state) throws IOException {
        // The write order must match readState field for field. The fixed part is 59 bytes: two
        // longs (16), four shorts (8), an int (4), two shorts (4), 3 order bytes and 3 longs (24),
        // followed by the two counted lists.
        state.writeLong(timestamp);
        state.writeLong(timeDelta);
        state.writeShort(level);
        state.writeShort(version);
        state.writeShort(retryCount);
        state.writeShort(lastError);
        state.writeInt(maxSize);
        state.writeShort(priority);
        state.writeShort(weight);
        state.write(recentOrder);
        state.writeLong(lastSeenTimes[0]);
        state.writeLong(lastSeenTimes[1]);
        state.writeLong(lastSeenTimes[2]);
        // Each list is written as its size followed by its strings.
        state.writeInt(contactNames.size());
        for (int i = 0; i < contactNames.size(); i++) {
            com.nokia.mid.appl.kqq4.qq.util.RmsFacade.writeString(((String) contactNames.elementAt(i)), state);
        }
        state.writeInt(groupNames.size());
        for (int i = 0; i < groupNames.size(); i++) {
            com.nokia.mid.appl.kqq4.qq.util.RmsFacade.writeString(((String) groupNames.elementAt(i)), state);
        }
    }

    /**
     * Deserialize state.
     *
     * @param state the stream to de-serialize the objects from.
     * @throws IOException if reading from the stream fails.
     */
    public final void readState(DataInputStream state) throws IOException {
        timestamp = state.readLong();
        timeDelta = state.readLong();
        level = state.readShort();
        version = state.readShort();
        retryCount = state.readShort();
        lastError = state.readShort();

        maxSize = state.readInt();
        priority = state.readShort();
        weight = state.readShort();

        // Reads exactly three bytes or fails with EOFException; the values read are later used as
        // indexes into lastSeenTimes.
        state.readFully(recentOrder);

        lastSeenTimes[0] = state.readLong();
        lastSeenTimes[1] = state.readLong();
        lastSeenTimes[2] = state.readLong();

        // Read strings are appended to the existing lists.
        int contacts = state.readInt();
        // A count of zero or below reads no strings.
        for (int i = 0; i < contacts; i++) {
            String c = com.nokia.mid.appl.kqq4.qq.util.RmsFacade.readString(state);
            contactNames.addElement(c);
        }

        int groups = state.readInt();
        for (int i = 0; i < groups; i++) {
            String g = com.nokia.mid.appl.kqq4.qq.util.RmsFacade.readString(state);
            groupNames.addElement(g);
        }
    }

    /**
     * Returns a short field.
     *
     * @param which the field index, 0 to 5.
     * @return the field value, or -1 for an unknown index.
     */
    protected final short getShortField(int which) {
        switch (which) {
            case 0: {
                return level;
            }
            case 1: {
                return version;
            }
            case 2: {
                return retryCount;
            }
            case 3: {
                return priority;
            }
            case 4: {
                return weight;
            }
            case 5: {
                return lastError;
            }
            default: {
                break;
            }
        }
        // Also returned for an unknown index, so it cannot be told apart from a stored -1.
        return -1;
    }

    /**
     * Updates a short field and saves the state.
     *
     * @param which the field index, 0 to 5.
     * @param value the new value.
     */
    protected final void setShortField(int which, short value) {
        switch (which) {
            case 0: {
                level = value;
                break;
            }
            case 1: {
                version = value;
                break;
            }
            case 2: {
                retryCount = value;
                break;
            }
            case 3: {
                priority = value;
                break;
            }
            case 4: {
                weight = value;
                break;
            }
            case 5: {
                lastError = value;
                if (lastError != 0) {
                }
                break;
            }
            default: {
                break;
            }
        }
        // Saves on every call, including for an unknown index.
        com.nokia.mid.appl.kqq4.qq.util.AppLifecycle.save(this);
    }

    /**
     * Returns a list field.
     *
     * @param which the field index, 6 or 7.
     * @return the list, or null for an unknown index.
     */
    protected final Vector getVectorField(int which) {
        switch (which) {
            case 6: {
                return groupNames;
            }
            case 7: {
                return contactNames;
            }
            default: {
                break;
            }
        }
        return null;
    }

    /**
     * Replaces a list field and saves the state; null is ignored.
     *
     * @param which the field index, 6 or 7.
     * @param value the new list.
     */
    protected final void setVectorField(int which, Vector value) {
        if (value == null) {
            return;
        }
        // The list is kept by reference, so later changes through the caller's Vector change the
        // persisted state. An unknown index returns without saving.
        switch (which) {
            case 6: {
                groupNames = value;
                break;
            }
            case 7: {
                contactNames = value;
                break;
            }
            default: {
                return;
            }
        }
        com.nokia.mid.appl.kqq4.qq.util.AppLifecycle.save(this);
    }

    /**
     * Moves the given slot to the front of the recent order and saves the state.
     *
     * @param value the slot to mark as recent, 0 to 2.
     */
    protected final void markRecent(byte value) {
        if (value >= 0 && value <= 2) {
            // Marking the front slot again changes nothing and does not save.
            if (value == recentOrder[0]) {
                return;
            }
            // Worked order: from {0,1,2}, marking 1 gives {1,0,2} and marking 2 gives {2,0,1}.
            if (value == recentOrder[1]) {
                recentOrder[1] = recentOrder[0];
                recentOrder[0] = value;
            } else if (value == recentOrder[2]) {
                recentOrder[2] = recentOrder[1];
                recentOrder[1] = recentOrder[0];
                recentOrder[0] = value;
            }
            com.nokia.mid.appl.kqq4.qq.util.AppLifecycle.save(this);
        }
    }

    /**
     * Gets the recent order.
     *
     * @return the slot indexes, most recent first.
     */
    final byte[] getRecentOrder() {
        // Returns the live array; writes through it change what is saved next.
        return recentOrder;
    }

    final long[] getLastSeenTimes() {
        return lastSeenTimes;
    }

    final void setLastSeen(long value) {
        // Does not save by itself; the value reaches storage on the next save.
        lastSeenTimes[recentOrder[0]] = value;
    }

    public static boolean isSupported() {
        return true;
    }

    public final void updateInterval(long value) {
        timestamp = new Date().getTime();
        // computeDelta reads the previous timeDelta, so this assignment must come after the call.
        timeDelta = computeDelta(value, timestamp);
        com.nokia.mid.appl.kqq4.qq.util.AppLifecycle.save(this);
    }

    private long computeDelta(long phone, long server) {
        long fd = server - phone;
        // Worked numbers: with a previous delta of 3000000, fd 3500000 gives ft 500000 and a
        // result of 0; fd 5000000 gives ft 2000000 and a result of 5000000. A negative ft also
        // yields 0.
        long ft = (fd - timeDelta);
        return (ft < 1000000L ? 0L : fd);
    }

    public final long getTimeDelta() {
        return timeDelta;
    }
}
