/*
 * Samples heap use on a minimum-priority background thread and tells registered ContentLoaders to
 * shed cache when use crosses two percentage thresholds. The constructor clamps both thresholds to
 * 0–100 and the interval to at least 0. initialize or getInstance creates the single shared
 * instance, and startThread must be called before any sampling happens. Each cycle forces a
 * garbage collection, computes used memory as a percentage of the configured heap size (or of the
 * runtime total when the size is negative), and reports each threshold once until use falls back
 * below it.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class MemoryMonitor implements Runnable {

    private final int lowThreshold;
    private final int highThreshold;
    private final long intervalMillis;
    private final long heapSize;
    // 3 = not started, 0 = running, 1 = stop requested
    private volatile short state = 3;
    private Runtime runtime = Runtime.getRuntime();
    /**
     * Highest byte count of used memory that readUsagePercent has seen.
     */
    private int peakUsed = 0;
    private Vector listeners;
    private static MemoryMonitor instance = null;
    private final int[] lock = new int[0];
    private final Thread thread;
    /**
     * Latches that make each threshold fire only once; checkMemory clears them as use drops back
     * below.
     */
    boolean lowReported = false;
    boolean highReported = false;

    private MemoryMonitor(int lowLimt, int highLimit, long interval, long heapSize) {
        lowThreshold = lowLimt > 100
                ? 100
                : lowLimt < 0
                ? 0
                : lowLimt;

        this.highThreshold = highLimit > 100
                ? 100
                : highLimit < 0
                ? 0
                : highLimit;

        this.intervalMillis = interval < 0
                ? 0
                : interval;

        this.heapSize = heapSize;
        this.thread = new Thread(this, "MemoryObserverThread");
    }

    /**
     * Ignored when an instance already exists, including one that getInstance created with
     * defaults.
     */
    public static void initialize(int lowLimit, int highLimit, long interval, long heapSize) {
        if (instance != null) {
            return;
        }

        instance = new MemoryMonitor(lowLimit, highLimit, interval, heapSize);
    }

    /**
     * Only requests a stop, so the thread exits after its current wait; a later getInstance builds
     * a fresh, unstarted instance with defaults.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.requestStop();
            if (instance.listeners != null) {
                instance.listeners.removeAllElements();
            }
            instance = null;
        }
    }

    /**
     * The defaults are 70 and 90 percent, 500 ms, and a heap size of -1, which makes
     * readUsagePercent use the runtime's total memory.
     */
    public static MemoryMonitor getInstance() {
        if (instance == null) {
            // Initialize with default values if not initialized
            instance = new MemoryMonitor(70, 90, 500, -1);
        }
        return instance;
    }

    public final void addListener(ContentLoader ml) {
        synchronized (lock) {
            if (this.listeners == null) {
                this.listeners = new Vector(2, 1);
            }
            this.listeners.addElement(ml);
        }
    }

    public final void removeListener(ContentLoader ml) {
        synchronized (lock) {
            if (this.listeners != null) {
                this.listeners.removeElement(ml);
            }
        }
    }

    /**
     * Starts only from the not-started state, so a second call, or a call after a stop request,
     * does nothing.
     */
    public final void startThread() {
        if (this.state != 3) {
            return;
        }
        this.state = 0;
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Only moves a running monitor to stop-requested; run sees the change at its next loop check.
     */
    private void requestStop() {
        if (this.state != 0) {
            return;
        }
        this.state = 1;
    }

    public final void run() {
        try {
            while (this.state == 0) {
                this.checkMemory();
                try {
                    synchronized (thread) {
                        // Nothing in this class notifies the thread, so each wait lasts its full
                        // interval; an interval of 0 makes Object.wait wait until notified.
                        thread.wait(intervalMillis);
                    }
                } catch (InterruptedException ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Makes at most one change per cycle. With thresholds 70 and 90: at 92 percent both latches
     * are set and clearCache runs; then at 80 only the high latch clears; at 65 the low latch
     * clears; at 75 the low threshold fires again with evictSomeCache.
     */
    private void checkMemory() {
        int memoryMonitor;
        if ((memoryMonitor = readUsagePercent()) >= highThreshold && !highReported) {
            highReported = true;
            lowReported = true;
            notifyListeners(true);
            return;
        }

        if (memoryMonitor >= lowThreshold && !lowReported) {
            lowReported = true;
            notifyListeners(false);
            return;
        }
        if (highReported && memoryMonitor < highThreshold) {
            highReported = false;
            return;
        }
        
        if (lowReported && memoryMonitor < lowThreshold) {
            lowReported = false;
        }
    }

    private int readUsagePercent() {

        // Collects garbage first, so the reading counts live objects rather than garbage waiting
        // to be collected.
        System.gc();
        final long totalMem = (heapSize < 0)
                ? runtime.totalMemory()
                : heapSize;

        // Despite its name, this holds used bytes. For example, 2,000,000 total and 500,000 free
        // gives 1,500,000, which the return turns into 75 percent; multiplying by 100L keeps the
        // product in long arithmetic.
        final int freeMemory = (int) (totalMem - runtime.freeMemory());

        if (peakUsed < freeMemory) {
            peakUsed = freeMemory;
        }

        int memory;
        return memory = (int) ((freeMemory * 100L) / totalMem);
    }

    /**
     * Runs the non-critical eviction on every listener without touching the threshold latches.
     */
    public final void notifyRecovered() {
        notifyListeners(false);
    }

    /**
     * A critical notice calls clearCache, any other calls evictSomeCache. An OutOfMemoryError from
     * one listener is swallowed so the rest still run, and holding lock makes addListener and
     * removeListener wait until notification ends.
     */
    private void notifyListeners(boolean critical) {

        synchronized (lock) {
            if (listeners == null) {
                return;
            }
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    ContentLoader ml = (ContentLoader) listeners.elementAt(i);
                    if (critical) {
                        ml.clearCache();
                    } else {
                        ml.evictSomeCache();
                    }
                } catch (OutOfMemoryError err) {
                }
            }
        }
    }
}
