package com.nokia.mid.appl.vira;

/**
 * Item toggling the state of the owner's command handler
 */

final class ToggleItem extends IndexedItem {
    private final RadioScreenBase owner;
    private boolean secondary;

    public ToggleItem(RadioScreenBase owner2, boolean secondary2) {
	// This is only the initial index; getIndex recomputes it from the current active state.
	super(owner2.commandHandler.isActive()
	      ? 62 : 47);
	this.owner = owner2;
	this.secondary = secondary2;
    }

    public final int getIndex() {
	int index = 0;
	if (this.secondary) {
	    index = this.owner.commandHandler.isActive()
		? 61 : 45;
	} else {
	    index = this.owner.commandHandler.isActive()
		? 62 : 47;
	}
	return index;
    }

    /**
     * This flips the active state. Deactivating a secondary item cancels the controller;
     * activating one cancels and refreshes it if there is a controller.
     */
    public final void reset() {
	if (this.owner.commandHandler.isActive()) {
	    this.owner.commandHandler.setActive(false);
	    if (this.secondary) {
		this.owner.controller.cancel();
	    }
	} else {
	    if (this.secondary && this.owner.controller != null) {
		this.owner.controller.cancel();
		this.owner.controller.refresh();
	    }
	    this.owner.commandHandler.setActive(true);
	}
    }
}
