package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a tick callback on start and, for repeating pollers, periodically on a
 * shared timer. Only one repeating task is scheduled at a time.
 */
public class Poller {
    protected final int id;

    /** callback to be called when stop() is called on a running poller */
    protected final Callback stopAction;

    /** called on start and on every tick */
    protected final Callback tickAction;

    /** id of the status text or -1 */
    protected int messageId;

    protected final boolean repeating;

    private static Timer sharedTimer = null;
    private static TimerTask pollTask = null;
    /**
     * Guards pollTask, which all pollers share since only one repeating task is kept at a time.
     */
    private static final int[] lock = new int[0];

    /** set by start(), cleared by stop() */
    private boolean running;

    public Poller(final int _id, final Callback _tickAction) {
        this(_id, _tickAction, false);
    }

    public Poller(final int _id, final Callback _tickAction, final boolean repeats) {
        this(_id, _tickAction, null, -1, repeats);
    }

    public Poller(final int _id, final Callback _tickAction, final int _messageId) {
        this(_id, _tickAction, null, _messageId, false);
    }

    public Poller(final int _id, final Callback _tickAction, final Callback _stopAction,
        final int _messageId, final boolean repeats) {

        id = _id;
        stopAction = _stopAction;
        tickAction = _tickAction;
        running = false;
        messageId = _messageId;
        repeating = repeats;
    }

    /**
     * Returns the literal "NA" when no status text id was given (-1).
     */
    public String getStatusText() {
        if (messageId >= 0) {
            return Strings.get(messageId);
        }

        return "NA";
    }

    public final int getId() {
        return id;
    }

    /**
     * Cancels whichever repeating task is scheduled, even one another poller started. stopAction
     * runs only if this poller was started, so a second stop does not repeat it.
     */
    public final void stop() {
        cancelPolling();

        if (stopAction != null) {
            if (running) {
                stopAction.execute();
            }
        }

        running = false;
    }

    private void fireTick() {
        if (tickAction != null) {
            tickAction.execute();
        }
    }

    public final void start() {
        running = true;

        // the two lowest ids leave a task that is already scheduled running
        if (id != Integer.MIN_VALUE && id != -2147483647) {
            cancelPolling();
        }

        // The first tick runs synchronously on the caller's thread; later ticks run on the timer
        // thread.
        fireTick();

        if (repeating) {
            synchronized (lock) {
                if (id != Integer.MIN_VALUE && id != -2147483647) {
                    cancelPolling();
                }
                pollTask = new TimerTask() {
                    private final Poller poller = Poller.this;

                    public final void run() {
                        Poller.runFireTick(poller);
                    }
                };

                // One timer thread is created lazily and reused for every later task.
                if (sharedTimer == null) {
                    sharedTimer = new Timer();
                }

                // First repeat comes 800 ms after start, then every 200 ms at a fixed rate, so
                // delayed runs are caught up in quick succession.
                sharedTimer.scheduleAtFixedRate(pollTask, 800, 200);
            }
        }
    }

    public final static void cancelPolling() {
        synchronized(lock) {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
        }
    }

    static final void runFireTick(final Poller poller) {
        poller.fireTick();
    }
}
