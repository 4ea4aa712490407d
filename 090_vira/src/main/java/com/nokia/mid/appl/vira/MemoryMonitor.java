/*
 * Runs a low-priority polling thread that samples heap usage as a percentage and notifies
 * registered MemoryListeners when usage crosses two thresholds. One instance is held statically:
 * start or getInstance creates it, startThread must then be called to begin polling, and stop ends
 * the loop and drops the listeners. Each poll forces a garbage collection and computes the used
 * percentage. checkMemory then uses the warned and critical flags so that each crossing is
 * reported once, until usage falls back below that threshold.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Monitors available memory and reports thresholds to registered observers.
 */
public class MemoryMonitor implements Runnable {
    private final int criticalPercent;
    private final int warningPercent;
    private final long pollIntervalMs;
    private final long maxMemory;

    private final short STATE_RUNNING = 0;
    private final short STATE_STOPPING = 1;
    private final short STATE_IDLE = 3;
    private short state = STATE_IDLE;
    private Runtime runtime = Runtime.getRuntime();
    private int peakUsed = 0;
    private int lastUsed = 0;
    private Vector listeners;
    private static MemoryMonitor instance = null;
    private final int lock[] = new int[0];
    private final Thread thread;
    boolean warned = false;
    boolean critical = false;


    private MemoryMonitor(int criticalPercent, int warningPercent, long pollIntervalMs, long maxMemory) {
        // Percentages are clamped to 0..100 and a negative interval to 0; with an interval of 0,
        // the loop's wait(0) blocks until the thread object is notified.
        this.criticalPercent = criticalPercent > 100 ? 100 : criticalPercent < 0 ? 0 : criticalPercent;
        this.warningPercent = warningPercent > 100 ? 100 : warningPercent < 0 ? 0 : warningPercent;
        this.pollIntervalMs = pollIntervalMs < 0 ? 0 : pollIntervalMs;
        this.maxMemory = maxMemory;
        this.thread = new Thread(this, "MemoryObserverThread");
    }

    /**
     * Creates the instance only if none exists, so later calls ignore their arguments; polling
     * waits for startThread.
     */
    public static void start(int criticalPercent, int warningPercent, long pollIntervalMs, long maxMemory) {
        if (instance == null) {
            instance = new MemoryMonitor(criticalPercent, warningPercent, pollIntervalMs, maxMemory);
        }
    }

    /**
     * The thread is only asked to stop and exits after its current wait; the next getInstance
     * builds a fresh monitor with default limits.
     */
    public static void stop() {
        if (instance != null) {
            instance.requestStop();
            if (instance.listeners != null) {
                instance.listeners.removeAllElements();
            }
            instance = null;
        }
    }

    public static MemoryMonitor getInstance() {
        if (instance == null) {
            // Defaults: criticalPercent 70, warningPercent 90, a 500 ms poll, and the currently
            // allocated heap as the limit.
            instance = new MemoryMonitor(70, 90, 500, -1);
        }
        return instance;
    }

    public void addListener(MemoryListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                this.listeners = new Vector(2, 1);
            }
            listeners.addElement(listener);
        }
    }

    public void removeListener(MemoryListener listener) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.removeElement(listener);
            }
        }
    }

    public void startThread() {
        // Only an idle monitor starts; once stopping it never returns to idle, so its thread is
        // started at most once.
        if (state == STATE_IDLE) {
            state = STATE_RUNNING;
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void requestStop() {
        if (state == STATE_RUNNING) {
            state = STATE_STOPPING;
        }
    }

    public void run() {
        try {
            while (state == STATE_RUNNING) {
                checkMemory();
                try {
                    // Waiting on the thread object gives an interruptible pause of pollIntervalMs.
                    synchronized (thread) {
                        thread.wait(pollIntervalMs);
                    }
                } catch (InterruptedException e) { }
            }
        } catch (Exception ex) { }
    }

    private void checkMemory() {
        // With the defaults, 92% sets both flags and calls onLowMemory. Dropping to 80% clears
        // critical, and 75% does nothing because warned is still set. At 60% warned clears, and a
        // rise to 72% then calls onMemoryRecovered. At most one branch runs per poll.
        int used = sampleUsage();
        // usage at or above warningPercent while the critical flag is clear: report low memory.
        if ((used >= warningPercent) && (!critical)) {
            critical = true;
            warned = true;
            notifyListeners(true);
        }
        // usage at or above criticalPercent that has not been reported yet
        else if ((used >= criticalPercent) && (!warned)) {
            warned = true;
            notifyListeners(false);
        }
        // reset the critical flag once usage drops below warningPercent
        else if (critical && used < warningPercent) {
            critical = false;
        }
        // reset the warned flag once usage drops below criticalPercent
        else if (warned && used < criticalPercent) {
            warned = false;
        }
    }

    private int sampleUsage() {
        System.gc();
        long used;
        long max = this.maxMemory;
        // A negative maxMemory measures against the currently allocated heap instead of a fixed
        // limit.
        if (this.maxMemory < 0) {
            max = runtime.totalMemory();
        }
        used = max - runtime.freeMemory();
        int usedValue = (int) used;
        if (this.peakUsed < usedValue) {
            this.peakUsed = (int) used;
        }
        // The long multiply keeps used * 100 from overflowing an int: a max of 1,000,000 with
        // 250,000 free gives 75.
        int percentUsed = (int) ((usedValue * 100L) / max);
        this.lastUsed = (int) used;
        return percentUsed;
    }

    public void releaseResources() {
        // Calls onMemoryRecovered on every listener, regardless of thresholds.
        notifyListeners(false);
    }

    private void notifyListeners(boolean outOfLimit) {
        synchronized (lock) {
            if (this.listeners == null) return;

            for (int i = 0; i < listeners.size(); i++) {
                // An OutOfMemoryError in one listener is swallowed so the others are still
                // notified.
                try {
                    MemoryListener cb = (MemoryListener) listeners.elementAt(i);
                    if (outOfLimit) {
                        cb.onLowMemory();
                    }
                    else {
                        cb.onMemoryRecovered();
                    }
                } catch (OutOfMemoryError ex) {
                    // skip this listener
                }
            }
        }
    }

}
