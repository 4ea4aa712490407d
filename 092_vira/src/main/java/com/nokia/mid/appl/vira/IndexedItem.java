package com.nokia.mid.appl.vira;

/**
 * Resettable item that reports an index
 */

public abstract class IndexedItem implements Resettable {
    protected int index;

    /**
     * getIndex returns this value unless a subclass computes the index itself.
     */
    protected IndexedItem(int index) {
	this.index = index;
    }
    public int getIndex() {
	return this.index;
    }

    /**
     * Reset method to be implemented by sub classes.
     */
    public abstract void reset();
}
