/*
 * Schedule entry holding fixed timing fields, flag bits and a classification state that can be set
 * only once. create sets that state at once for fixed or flag-blocked items; otherwise it stays -1
 * until the first setState call. Once a state is set, isBlocked, isPreset and isNormal answer from
 * it instead of from the flags or the fixed field, and later setState calls are ignored.
 */
package com.nokia.mid.appl.vira;

public final class ScheduledItem {

    public final long startTime;
    public final long duration;
    public final long deadline;
    public final SessionController owner;
    public final int priority;
    public final int kind;
    public final String title;
    private final byte flags;
    private boolean fixed;
    private int state; // 110 preset, 111 normal, 112 blocked
    private boolean stateSet;

    private ScheduledItem(long start, long duration, long deadline, byte flags,
            SessionController owner, int priority, int kind, String title,
            boolean isFixed) {
        state = -1;
        stateSet = false;
        this.startTime = start;
        this.duration = duration;
        this.deadline = deadline;
        this.flags = flags;
        this.owner = owner;
        this.priority = priority;
        this.kind = kind;
        this.title = title;
        this.fixed = isFixed;
    }

    /**
     * Blocked items never expire; others expire once the scheduler's current time reaches
     * deadline, so deadline 1000 is expired at now 1000.
     */
    public final boolean isExpired() {
        return !isBlocked() && deadline <= TaskScheduler.getInstance()
                   .now();
    }

    public static final ScheduledItem fromRecord(Message msg,
            SessionController owner) {
        return create(msg.getTitle(), msg.getStartTime(), msg.getDuration(),
            msg.getDeadline(), msg.getFlags(), owner,
            Message.defaultPriority(), msg.getKind(), false);
    }

    public static final ScheduledItem create(String title, long startTime,
            long duration, long deadline, byte flags, SessionController owner,
            int priority, int kind, boolean isFixed) {
        ScheduledItem item = new ScheduledItem(startTime, duration, deadline,
                flags, owner, priority, kind, title, isFixed);
        // isBlocked still reads flag bit 4 here because stateSet is false, and a fixed item gets
        // state 110 even when that bit is set.
        if (isFixed || item.isBlocked()) {
            if (isFixed) {
                item.state = 110;
            } else if (item.isBlocked()) {
                item.state = 112;
            }
            item.stateSet = true;
        }
        return item;
    }

    public final boolean isPersistent() {
        // Bit 1 of flags; for example, flags 5 is persistent and, through bit 4, also blocked.
        return (flags & 1) > 0;
    }

    public final boolean isTransient() {
        return !isPersistent();
    }

    public final boolean isBlocked() {
        boolean blocked = (flags & 4) > 0;
        if (stateSet) {
            blocked = state == 112;
        }
        return blocked;
    }

    public final boolean isPreset() {
        boolean result = fixed;
        if (stateSet) {
            result = state == 110;
        }
        return result;
    }

    public final boolean isNormal() {
        // True only for flags 0 to 3, so any bit from 4 upward, or a negative byte, makes the item
        // not normal.
        boolean result = flags >> 2 == 0;
        if (stateSet) {
            result = state == 111;
        }
        return result;
    }

    public final String toString() {
        return super.toString();
    }

    public final int getState() {
        return state;
    }

    public final boolean isStateSet() {
        return stateSet;
    }

    public final void setState(int i) {
        if (!stateSet) {
            stateSet = true;
            state = i;
        }
    }

}
