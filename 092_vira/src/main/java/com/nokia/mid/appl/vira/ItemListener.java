package com.nokia.mid.appl.vira;

/**
 * Listener notified when items are added or removed.
 */
public interface ItemListener {

    /**
     * Notify listener that an item was removed.
     * @param item removed item
     */
    void onItemRemoved(KeyBinding item);

    /**
     * Notify listener that an item was added.
     * @param item added item
     */
    void onItemAdded(KeyBinding item);
}
