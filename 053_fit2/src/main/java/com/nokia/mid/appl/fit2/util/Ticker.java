package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.EventQueue;

/**
 * Thread that sends notifications to an EventQueue or a TickListener at
 * a regular interval or once after a given number of milliseconds.
 */
public class Ticker implements Runnable {

    /** Event queue to which ticker events are sent. */
    private EventQueue listener;

    /**
      * <tt>TickListener</tt> receives messages from the ticker when its timer
      * goes off.
      **/
    private TickListener callback;

    /** Interval to use in sleeps. */
    private long intervalMs;

    /** ID of ticker events to be sent. */
    private int actionId;

    /** True while the ticker waits for <tt>resume()</tt>. */
    private boolean waiting;

    /** True indicates it is time to stop ticker. */
    private boolean stopped;

    /** Indicates that the ticker thread will loop or not. */
    private boolean repeating;

    /**
     * Creates and starts the thread; it waits until <tt>resume()</tt> is called.
     * @param listener queue to notify on timer events
     * @param callback listener to notify if no queue is given
     * @param interval interval in milliseconds to sleep
     * @param id ID of the event to signal to listener 
     * @param repeat true if the thread should loop; if this
     * value is false, the thread stops after the first tick.
     */
    private Ticker(EventQueue listener, TickListener callback, long interval, int id, boolean repeat) {
        this.listener = listener;
        this.callback = callback;
        intervalMs = interval;
        actionId = id;
        waiting = true;
        repeating = repeat;
        // The thread starts at once but blocks in run until resume, because waiting starts true.
        new Thread(this).start();
    }

    /**
     * Creates and starts a timer thread that signals an <tt>EventQueue</tt>
     * at a given interval or point in the future.
     * @param listener queue to notify on timer events
     * @param interval interval in milliseconds to sleep
     * @param id ID of the event to signal to listener 
     * @param repeat true if the thread should loop; if this
     * value is false, the thread stops after the first tick.
     */
    public Ticker(EventQueue listener, long interval, int id, boolean repeat) {
        this(listener, null, interval, id, repeat);
    }

    /**
     * Creates and starts a timer thread that signals a <tt>TickListener</tt>
     * at a given interval or point in the future.
     * @param callback feedback interface receiving calls from this ticker
     * @param interval interval in milliseconds to sleep
     * @param repeat true if the thread should loop; if this
     * value is false, the thread stops after the first tick.
     */
    public Ticker(TickListener callback, long interval, boolean repeat) {
        this(null, callback, interval, -1, repeat);
    }
    /** Instructs this thread to remain idle until <tt>resume()</tt> is called. */
    public synchronized void pause() {
        waiting = true;
    }

    /** Instructs this thread to begin sleeping again. */
    public synchronized void resume() {
        // Calling resume when not waiting does nothing, so repeated calls are harmless.
        if (waiting) {
            waiting = false;
            notify();
        }
    }

    /** Instructs this thread to terminate itself. */
    public synchronized void stop() {
        stopped = true;
        // notify wakes a thread blocked in wait; a thread in sleep finishes its sleep and then
        // skips the tick.
        notify();
    }

    /** Run thread. */
    public void run() {

        long interval = intervalMs;
        long tries = 0;
        // Tick n is expected at t + n * intervalMs; t and tries form this schedule.
        long t = System.currentTimeMillis();
        while (!stopped) {
            try {
                synchronized (this) {
                    if (waiting) {
                        wait();
                        // After each resume the schedule restarts from the current time.
                        t = System.currentTimeMillis();
                        tries = 0;
                    }
                }
                // Once drift reaches intervalMs the interval is zero or negative and no sleep
                // happens.
                if (interval > 0) {
                    Thread.sleep(interval);
                }
                ++tries;
                // Checked again after the sleep, so a stop during the sleep suppresses this tick.
                if (!stopped) {
                    // The queue takes precedence; the callback is used only when no queue was
                    // given.
                    if (listener != null) {
                        listener.enqueueFlagged(actionId, true);
                    } else {
                        callback.tick();
                    }
                }
                if (!repeating) {
                    stopped = true;
                }
                final long actual = System.currentTimeMillis();
                final long expected = t + tries * intervalMs;
                final long drift = actual - expected;
                // A late tick shortens the next sleep; e.g. with 375 ms, tick 3 is due at t+1125,
                // and arriving at t+1140 gives drift 15 and a 360 ms sleep.
                if (drift > 0) {
                    interval = intervalMs - drift;

                    // Try to correct systematic drift
                } else {
                    interval = intervalMs;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

}
