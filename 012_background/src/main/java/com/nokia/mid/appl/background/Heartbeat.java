/*
 * Runs a timer on its own thread that, after each interval, either enqueues a fixed GameEvent or
 * calls a Callback, once or repeatedly. Every instance starts its thread at construction but
 * paused, so nothing fires until resume. stop ends the loop and reset cuts the current countdown
 * short. The worker counts down in 100 ms sleeps, so timing moves in 100 ms steps.
 */
package com.nokia.mid.appl.background;

final class Heartbeat implements Runnable {

    private EventQueue queue;
    private Callback callback;
    private long interval;
    /**
     * volatile because the worker reads it in its loop while reset may write it from another
     * thread.
     */
    private volatile long remaining;
    private GameEvent event;
    private boolean paused;
    private boolean stopped;
    private boolean repeat;

    /**
     * The public constructors pass either a queue with an event or a callback, the other null; run
     * delivers to the queue whenever it is set.
     */
    private Heartbeat(EventQueue queue,
                      Callback callback,
                      long interval,
                      GameEvent event,
                      boolean repeat) {

        this.queue = queue;
        this.callback = callback;
        this.interval = interval;
        this.event = event;
        this.paused = true;
        this.repeat = repeat;

        new Thread(this).start();
    }

    public Heartbeat(EventQueue queue,
                     long interval,
                     GameEvent event,
                     boolean repeat) {

        this(queue, null, interval, event, repeat);
    }

    public Heartbeat(Callback callback,
                     long interval,
                     boolean repeat) {

        this(null, callback, interval, null, repeat);
    }

    public final synchronized void resume() {
        paused = false;
        notify();
    }

    /**
     * Also zeroes the countdown so a running wait ends at its next tick rather than after the full
     * interval.
     */
    public final synchronized void stop() {
        stopped = true;
        reset();
        notify();
    }

    public final void run() {

        while (!stopped) {
            try {
                synchronized (this) {
                    if (paused) {
                        wait();
                    }
                }

                waitFor(interval);

                synchronized (this) {
                    if (paused) {
                        wait();
                    }
                }

                // A stop during the countdown suppresses delivery.
                if (!stopped) {
                    if (queue != null) {
                        queue.enqueue(event, true);
                    } else {
                        callback.onTick(this);
                    }
                }

                // One-shot instances end after the first interval.
                if (!repeat) {
                    stopped = true;
                }

            } catch (InterruptedException e) {
                continue;
            }
        }
    }

    public final synchronized void reset() {
        remaining = 0;
    }

    private void waitFor(long ms) {

        // remaining is reloaded on entry, so reset only shortens a countdown already running.
        remaining = ms;
        final long interval = 100;

        while (remaining > 0) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }

            synchronized (this) {
                remaining -= interval;
            }
        }
    }
}
