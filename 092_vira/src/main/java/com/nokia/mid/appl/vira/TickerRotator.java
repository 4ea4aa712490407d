/*
 * Rotates through a list of Region items one at a time. start keeps the regions that are ready,
 * sorts them with compareRegion, and schedules a one-shot 500 ms timer task that calls tick. tick
 * starts updates on the current region, passing this object as the Refreshable. When that region
 * calls refresh, the renderer is repainted, the region's parent is cleared, the index moves to the
 * next region, and tick starts it, wrapping back to the first after the last.
 */
package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/*
 * Implements a ticker over windows
 */
public final class TickerRotator implements Refreshable, Tickable {

    private Vector            items                    = null;
    private TimerTask         task;

    private Repaintable       listener                 = null;
    private int               index                    = -1;
    private Timer             timer                    = null;

    private long              delay;
    private long              period;
    /**
     * With both speeds at 4, delay is (long)(1000 / 7.12) = 140 and period is (long)(1000 / 4.76)
     * = 210; both go to startUpdates.
     */
    private double            speedA                   = 4;
    private double            speedB                   = 4;

    public TickerRotator() {
        this.delay = (long) (1000/(speedB*1.78));
        this.period = (long) (1000/(speedA*1.19));
    }

    public final void start(Vector list, Repaintable renderer) {
        // The index is reset to -1, and the first tick moves it to 0.
        this.index = -1;
        list = filterVisible(list);
        this.listener = renderer;
        this.items = sortItems(list);
        if (this.items.size() > 0) {
            // tick cancels and drops the timer, so each later start creates a new one.
            if (this.timer == null) {
                this.timer = new Timer();
            }
            this.task = new TimerTask() {
                public final void run() {
                    cancelTimer();
                }
            };
            this.timer.schedule(this.task, 500);
        }
    }

    private static Vector filterVisible(Vector items) {
        // Copies only the ready regions into a new Vector; the input Vector is left as it was.
        final Vector filtered = new Vector(3, 2);
        for (int i = 0; i < items.size(); i++) {
            final Region w = (Region) items.elementAt(i);
            if (w.isReady()) {
                filtered.addElement(w);
            }
        }
        return filtered;
    }

    private Vector sortItems(Vector list) {
        boolean done = true;
        Region left = null;
        Region right = null;
        // Bubble sort in place, ascending by compareRegion; passes repeat until one makes no swap.
        while (done) {
            done = false;
            for (int i = 0; i < list.size() - 1; i++) {
                left = (Region) list.elementAt(i);
                right = (Region) list.elementAt(i + 1);
                if (left.compareRegion(right) > 0) {
                    list = swapItems(list, right, left, i);
                    done = true;
                }
            }
        }
        return list;
    }

    private static Vector swapItems(Vector arr, Region rg2, Region rg, int pos) {
        // Called with (right, left), so the left region moves to pos + 1 and the right one to pos.
        arr.setElementAt(rg, pos + 1);
        arr.setElementAt(rg2, pos);
        return arr;
    }

    public final void refresh() {
        // Needs start to have set a renderer and tick to have set index to 0 or more.
        this.listener.repaint();
        if (this.items != null && this.items.size() > 0) {
            final Region w = (Region) this.items.elementAt(this.index);
            w.setParent(null);
            // With 3 items and index 2, the index wraps to 0.
            this.index = ++this.index % this.items.size();
            tick();
        }
    }

    /*
     * Runs once the start delay has elapsed.
     */
    private void cancelTimer() {
        // Runs on the timer thread once the 500 ms delay has elapsed.
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        tick();
    }

    public final void tick() {
        if (this.timer != null) {
            // Cancels the whole timer, not only the task.
            this.timer.cancel();
            this.timer = null;
        }
        if (this.items != null) {
            if (this.index < 0) {
                this.index = 0;
            }
            // Does nothing when no region is ready.
            if (this.items.size() > 0 && this.index < this.items.size()) {
                final Region w = (Region) this.items.elementAt(this.index);
                if (w != null) {
                    w.startUpdates(this, this.listener, this.delay, this.period);
                }
            }
        }
    }
}
