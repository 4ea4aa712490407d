package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Runnable task that asynchronously attaches screens to a session.
 */
public class DeferredTask implements Runnable {
    /** Session to attach to */
    private Widget session;

    /** Screen controller for attaching */
    private ScreenController dispatcher;

    /** Vector of screens to attach */
    private Vector items;

    /**
     * Schedules deferred screen attachment.
     *
     * @param dispatcher the screen controller
     * @param session the target session
     * @param items vector of screens to attach
     * @param host the host environment
     */
    public static void schedule(ScreenController dispatcher, Widget session, Vector items, MidletHost host) {
        // Attachment happens later through host.post, and this returns at once. The items Vector
        // is passed on as is, so changes made to it before the task runs are seen.
        DeferredTask task = new DeferredTask(dispatcher, session, items);
        host.post(task);
    }

    /**
     * Creates a new deferred task.
     *
     * @param dispatcher the screen controller
     * @param session the target session
     * @param items vector of screens to attach
     */
    private DeferredTask(ScreenController dispatcher, Widget session, Vector items) {
        this.dispatcher = dispatcher;
        this.session = session;
        this.items = items;
    }

    /**
     * Executes the deferred task.
     */
    public void run() {
        // Any exception from attachTo is swallowed, so a failed attachment leaves no trace.
        try {
            this.dispatcher.attachTo(session, items);
        } catch(Exception e) {
            // Ignored
        }
    }
}
