/*
 * Passes integer keys with an optional parameter from producer threads to a consumer that blocks
 * in pop. Items come out oldest first, and while the queue is paused they are held until it is
 * unpaused.
 */
package com.nokia.mid.appl.fit2;

import java.util.Vector;

public class EventQueue {
    private Vector items;

    private boolean paused = false;

    /**
     * Key of the item the consumer is handling; pop resets it before waiting, so it blocks repeats
     * only while that item is being processed.
     */
    private int lastKey;

    public EventQueue() {
        items = new Vector();
    }

    public synchronized void push(Integer key) {
        push(key.intValue(), null, true);
    }

    public synchronized void push(int key, boolean suppress) {
        push(key, null, suppress);
    }

    public synchronized void push(int key, Object param, boolean suppress)
    {
        if (suppress)
        {
            // With suppress set, a key equal to the one in hand or one already queued is dropped.
            if (lastKey == key) return;
            for (int i = 0; i < items.size(); i++)
                if (((Integer)((Object[])items.elementAt(i))[0]).intValue()==key) return;
        }
        Object[] item = { new Integer(key), param };
        // New items go to the front and pop takes from the back, which gives first-in first-out
        // order.
        items.insertElementAt(item, 0);
        if (items.size() == 1)
            notify();
    }

    public synchronized void setPaused(boolean paused) {
        // Notifying before clearing the flag still works, because the woken thread cannot re-check
        // until this synchronized method returns.
        if (!paused)
            notify();
        this.paused = paused;
    }

    public synchronized Object[] pop() {
        lastKey = Integer.MIN_VALUE;
        while (paused || items.size() == 0)
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        Object[] item = (Object[]) items.lastElement();
        items.removeElementAt(items.size() - 1);
        lastKey = ((Integer)item[0]).intValue();
        return item;
    }
}
