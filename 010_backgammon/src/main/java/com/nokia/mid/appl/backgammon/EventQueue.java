/*
 * Shared queue that carries events from posters to a taking thread. enqueue inserts at the front
 * and take removes from the back, so events come out in the order posted. take blocks while the
 * queue is empty or paused, and enqueue and setPaused(false) wake it. With unique set, a post is
 * dropped if an event with the same code is already queued or was the last one taken.
 */
package com.nokia.mid.appl.backgammon;

import java.util.Vector;

class EventQueue {
    private static EventQueue instance;
    private Vector events;
    private boolean paused;
    private int lastType;

    private EventQueue() {
        this.paused = false;

        events = new Vector();
    }

    public synchronized static EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        
        return instance;
    }

    public synchronized void clear() {
        events.removeAllElements();
    }

    public synchronized void post(int type, boolean unique) {
        enqueue(new Event(type, null), unique);
    }

    public synchronized void postWithData(int type, Object data, boolean unique) {
        enqueue(new Event(type, data), unique);
    }

    public synchronized void enqueue(Event evt, boolean unique) {
        if (unique) {
            // take resets lastType to Integer.MIN_VALUE and then sets it to the code it returns,
            // so this drops an event whose code was just taken. Before the first take, lastType is
            // 0, which matches NOOP.
            if (lastType == evt.getCode()) {
                return;
            }

            for (int i = 0; i < events.size(); i++) {
                if (((Event) events.elementAt(i)).getCode() == evt.getCode()) {
                    return;
                }
            }
        }

        events.insertElementAt(evt, 0);

        // Notifies only on the step from empty to one event, because a taker waiting on an empty
        // queue is the only one needing this wake-up; a paused taker is woken by setPaused(false)
        // instead.
        if (events.size() == 1) {
            notify();
        }
    }

    public synchronized void setPaused(boolean paused) {
        if (!paused) {
            notify();
        }

        this.paused = paused;
    }

    public synchronized Event take() {
        lastType = Integer.MIN_VALUE;

        // Rechecks after every wake-up, since wait can end on an interrupt, or on a notify that
        // arrived while still paused.
        while (paused || (events.size() == 0)) {
            try {                
                wait();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        Event evt = (Event) events.lastElement();

        events.removeElementAt(events.size() - 1);

        lastType = evt.getCode();

        return evt;
    }
}
