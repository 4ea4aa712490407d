package com.nokia.mid.appl.vira;

/**
 * Base class for items with an index and label.
 */
public abstract class IndexedItem implements Callback2 {
    /**
     * The index of this item.
     */
    protected int index;

    /**
     * Creates a new indexed item.
     *
     * @param index the index of this item
     */
    protected IndexedItem(int index) {
        // The index is protected and may change after construction. getLabel reads it on every
        // call.
        this.index = index;
    }

    /**
     * Returns the index of this item.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the label for this item.
     * Returns "NA" for negative indices, otherwise returns
     * the label from the configuration.
     *
     * @return the label string
     */
    public String getLabel() {
        int index = getIndex();
        // A negative index means "NA" and Config is never consulted.
        return index >= 0 ? Config.labelFor(index) : "NA";
    }

    /**
     * Activates this item.
     * Subclasses must implement this method to define
     * the specific activation behavior.
     */
    public abstract void activate();
}
