package com.nokia.mid.appl.vira;

/**
 * A timed part of a presentation (sequence, block, show): its span, and how it is placed and
 * rendered.
 */
public abstract class Resource extends TimeRange {

    public long getStartTime() {
        return getStart();
    }

    public void setStartTime(long time) {
        setStart(time);
    }

    public long getEndTime() {
        return getEnd();
    }

    public void setEndTime(long time) {
        setEnd(time);
    }

    /**
     * Moves this resource to the given time: its span starts there.
     */
    public void setCurrentTime(long time) {
        setStart(time);
    }

    /**
     * Active while the scheduler's clock lies in its span.
     */
    public boolean isActive() {
        long now = EventScheduler.getInstance().now();
        return now >= getStart() && now < getEnd();
    }

    /**
     * Places this resource from start, lasting at most duration (-1 for no cap).
     */
    public void schedule(long start, long duration) {
        advance(start, duration);
    }
}
