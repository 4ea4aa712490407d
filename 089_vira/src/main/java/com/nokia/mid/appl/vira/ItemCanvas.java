/*
 * Canvas base that sends key presses and releases to Poller items registered by id, starting a
 * Poller on press and stopping it on release. Items live in menuItems under their getId() value.
 * addItem, removeItem and setCurrentItem maintain that table, and currentItem stays registered
 * under its id. The clip helpers copy a ClipRect to and from a Graphics, and hiding the canvas
 * cancels polling through Poller.cancelPolling.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ItemCanvas extends Canvas implements EventTarget {

    /**
     * Keyed by Integer id, with one Poller per id; a later addItem with the same id replaces the
     * earlier entry.
     */
    protected final Hashtable menuItems;
    protected Poller currentItem;

    public ItemCanvas() {
        currentItem = null;
        menuItems = new Hashtable(8);
    }

    public final ClipRect applyClip(ClipRect clip, Graphics g) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        return clip;
    }

    public final ClipRect getClip(Graphics g) {
        return new ClipRect(g.getClipX(), g.getClipY(), g.getClipWidth(),
            g.getClipHeight());
    }

    protected final Poller findItem(int code) {
        Poller item = (Poller)menuItems.get(new Integer(code));
        return item;
    }

    /**
     * A key with no Poller of its own falls back to the entry under -2147483647, and the entry
     * under Integer.MIN_VALUE gets every press. For example, key 35 with nothing registered at 35
     * starts both special entries.
     */
    public final void keyPressed(int code) {
        if (!dispatchKey(code, true)) {
            dispatchKey(-2147483647, true);
        }
        dispatchKey(Integer.MIN_VALUE, true);

        super.keyPressed(code);
    }

    private boolean dispatchKey(int code, boolean press) {
        Poller item = null;
        if ((item = findItem(code)) != null) {
            if (press) {
                item.start();
            } else {
                item.stop();
            }
        }
        return item != null;
    }

    public final void keyReleased(int code) {
        if (!dispatchKey(code, false)) {
            dispatchKey(-2147483647, false);
        }
        dispatchKey(Integer.MIN_VALUE, false);

        super.keyReleased(code);
    }

    protected void hideNotify() {
        Poller.cancelPolling();
        super.hideNotify();
    }

    public void addItem(Poller item) {
        if (item != null) {
            menuItems.put(new Integer(item.getId()), item);
            repaint(0, 280, 240, 40);
        }
    }

    /**
     * If currentItem holds this id, it is put back, so the current item cannot be removed by id.
     */
    public void removeItem(Poller item) {
        menuItems.remove(new Integer(item.getId()));

        if (currentItem != null && currentItem.getId() == item.getId()) {
            menuItems.put(new Integer(item.getId()), currentItem);
        }
    }

    public void setCurrentItem(Poller item) {
        currentItem = item;
        Poller temp = findItem(currentItem.getId());
        if (temp == null) {
            menuItems.put(new Integer(currentItem.getId()), currentItem);
        }
    }
}
