package com.nokia.mid.appl.vira;

/**
 * Key binding whose text index follows its IndexedItem
 */

final class ItemWrapper extends KeyBinding {

    ItemWrapper(RadioScreenBase workerImpl, int row, Resettable action, int index) {
	super(row, action, index);
    }
    
    public final String getText() {
	// releaseAction must be an IndexedItem. The index is refreshed before every getText, so the
	// text follows the item's current state.
	this.textIndex = ((IndexedItem) this.releaseAction).getIndex();
	return super.getText();
    }   
}
