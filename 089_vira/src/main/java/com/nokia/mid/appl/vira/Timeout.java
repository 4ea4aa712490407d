/*
 * One-shot timer that calls Listener2.onTimeout on a java.util.Timer thread after a fixed delay;
 * start arms it, stop cancels the pending task, and restart does both.
 */
package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

public final class Timeout {

    private final long delay;
    private final Listener2 listener;
    private Timer timer;
    private TimerTask task;

    public Timeout(long timeout, Listener2 target) {
        timer = null;
        task = null;
        listener = target;
        // A negative timeout becomes Long.MAX_VALUE, which start treats as never scheduling; a
        // zero timeout fires at once.
        if (timeout < 0L) {
            delay = 0x7fffffffffffffffL;
        } else {
            delay = timeout;
        }
    }

    public final synchronized void start() {
        if (timer == null) {
            timer = new Timer();
        }
        // Timer.schedule throws IllegalStateException for a cancelled timer or a reused task; it
        // is swallowed here, so nothing is scheduled.
        try {
            task = new TimerTask() {
                public void run() {
                    listener.onTimeout();
                }
            };
            if (delay != 0x7fffffffffffffffL) {
                timer.schedule(task, delay);
            }
        } catch (IllegalStateException e) {
        }
    }

    public final synchronized void restart() {
        cancelTask();
        start();
    }

    public final synchronized void stop() {
        cancelTask();
    }

    private void cancelTask() {
        if ((timer != null) && (task != null)) {
            try {
                task.cancel();
                task = null;
            } catch (IllegalStateException e) {
            }
        }
    }
}
