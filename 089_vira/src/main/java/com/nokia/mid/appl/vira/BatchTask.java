package com.nokia.mid.appl.vira;

import java.util.Vector;

/**
 * Runs a batch of items through a controller.
 */
public final class BatchTask implements Runnable {

    private Request request;
    private Controller processor;
    private Vector items;

    /**
     * Submit a new batch task to the display
     *
     * @param processor event processor
     * @param request request to process
     * @param items item batch
     * @param display display
     */
    public static final void submit(Controller processor, Request request, Vector items, Display display) {
        // The batch is posted to the display rather than processed on the caller's thread.
        Runnable task = new BatchTask(processor, request, items);
        display.post(task);
    }

    private BatchTask(Controller processor, Request request, Vector items) {
        this.processor = processor;
        this.request = request;
        this.items = items;
    }

    public final void run() {
        try {
            // Exceptions are swallowed, so a failing batch never propagates out of run().
            processor.process(request, items);
        } catch (Exception exception) {
        }
    }
}
