/*
 * Schedules BlockEvents on one shared Timer and keeps them in a pending list sorted by event time.
 * Event times are on a clock shifted by offset plus minLatency: now() adds that shift to the local
 * time, and schedule subtracts it to find the local firing time. updateOffset and updateLatency
 * refine the shift from round-trip timings, keeping only the best sample seen. cancelEvents and
 * cancelAll cancel matching events and drop them from the pending list.
 */
package com.nokia.mid.appl.vira;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

public final class TaskScheduler {

    private Vector pending = null;
    private Timer timer = null;
    /**
     * Clock shift from the round trip with the smallest delta.
     */
    private long offset = 0;
    /**
     * Used for measuring roundtrip quality
     */
    private long minDelta = -1;
    /**
     * Smallest request latency seen; -1 means none yet, and it is still added to the shift in that
     * case.
     */
    private long minLatency = -1;
    private static TaskScheduler instance;

    private TaskScheduler() {
        pending = new Vector();
        timer = new Timer();
    }

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static final TaskScheduler getInstance() {

        if (instance == null) {
            instance = new TaskScheduler();
        }

        return instance;
    }

    /**
     * Inserts by time so pending stays sorted; an event with the same time as others goes after
     * them.
     */
    public final synchronized void schedule(BlockEvent event) {
        if (timer != null && pending != null) {
            if (pending.size() != 0) {
                for (int i = 0; i < pending.size(); i++) {
                    BlockEvent temp = (BlockEvent) pending.elementAt(i);
                    if (event.getTime() < temp.getTime()) {
                        pending.insertElementAt(event, i);
                        break;
                    } else if (i == pending.size() - 1) {
                        pending.addElement(event);
                        break;
                    }
                }
            } else {
                pending.addElement(event);
            }

            // For example, with an offset of 50 and a latency of 10, an event at 1000 fires at
            // local time 940.
            if (event.getTime() - (offset + minLatency) < 0) {
                // Already expired, run at once
                Date now = new Date(0);
                timer.schedule(event, now);
            } else {
                Date delay = new Date(event.getTime() - (offset + minLatency));
                timer.schedule(event, delay);
            }
        }
    }

    /**
     * Returns now based on the TaskScheduler updated state.
     */
    public final long now() {
        long now = System.currentTimeMillis();
        long ts = now + offset + minLatency;
        return ts;
    }

    /**
     * Remove an event from scheduled.
     *
     * @param event
     */
    protected final synchronized void unschedule(BlockEvent event) {
        // Only removes the event from the list; the Timer task is not cancelled.
        if (pending != null && event != null) {
            pending.removeElement(event);
        }
    }

    /**
     * Walks from the tail so removing an element does not shift the indices still to be visited.
     * Sources are compared by identity. With removeOne set, it stops after the first match, which
     * is the latest one in the list.
     */
    private synchronized void cancelMatching(int code, DataSource source, boolean removeOne, boolean anyCode) {
        if (pending != null) {
            // Remove from tail to preserve indices
            BlockEvent event = null;
            for (int i = pending.size() - 1; i >= 0; i--) {
                event = (BlockEvent) pending.elementAt(i);

                if (event.getSource() == source && (event.getEventCode() == code || anyCode)) {
                    event.cancel(); // Stop actually from occuring.
                    pending.removeElement(event);

                    if (removeOne) {
                        return;
                    }
                }
            }
        }
    }

    public final void cancelEvents(int eventCode, DataSource source) {
        cancelMatching(eventCode, source, false, false);
    }

    /**
     * Passes anyCode, so the code argument is ignored and every event of the source is cancelled.
     */
    public final synchronized void cancelAll(DataSource source) {
        cancelMatching(-1, source, false, true);
    }

    /**
     * Clears only the best-sample markers, so the current offset stays until a new sample arrives.
     */
    public final synchronized void reset() {
        minDelta = -1;
        minLatency = -1;
    }

    // Keeps the clock offset from the roundtrip with the smallest delay
    public final synchronized void updateOffset(long requestTime, long receiveTime, long serverTime, long roundTripTime) {
        long t0 = requestTime;
        long t1 = receiveTime;
        long t2 = serverTime;
        long t3 = roundTripTime;
        // For t0=100, t1=160, t2=170 and t3=130: delta = 30 - 10 = 20, and offset = (60 + 40) /
        // 2 = 50.
        long delta = (t3 - t0) - (t2 - t1);
        // -1 marks that no sample has been taken, so the first sample is always accepted.
        if (minDelta == -1 || delta < minDelta) {
            offset = ((t1 - t0) + (t2 - t3)) / 2;
            minDelta = delta;
        }
    }

    /**
     * Keeps the smallest latency reported; -1 means no sample yet.
     */
    public final void updateLatency(long requestLatency) {

        if (minLatency == -1 || (requestLatency < minLatency)) {
            minLatency = requestLatency;
        }
    }
}
