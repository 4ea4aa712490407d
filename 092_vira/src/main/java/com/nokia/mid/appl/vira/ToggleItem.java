package com.nokia.mid.appl.vira;

/**
 * Item toggling the state of the owner's command handler
 */

final class ToggleItem extends IndexedItem {
    private final RadioScreenBase owner;
    private boolean secondary;

    public ToggleItem(RadioScreenBase owner2, boolean secondary2) {
	// This is only the initial index; getIndex recomputes it from the current active state.
	super(!owner2.commandHandler.isMuted()
	      ? 62 : 47);
	this.owner = owner2;
	this.secondary = secondary2;
    }

    public final int getIndex() {
	int index = 0;
	if (this.secondary) {
	    index = isSoundOn()
		? 61 : 45;
	} else {
	    index = isSoundOn()
		? 62 : 47;
	}
	return index;
    }

    /**
     * This flips the sound. Turning it off with a secondary item pauses the view; turning it on
     * with one pauses and resumes the view if there is one.
     */
    public final void reset() {
	if (isSoundOn()) {
	    this.owner.commandHandler.setMuted(true);
	    if (this.secondary && this.owner.view != null) {
		this.owner.view.pausePlayback(false);
	    }
	} else {
	    if (this.secondary && this.owner.view != null) {
		this.owner.view.pausePlayback(false);
		this.owner.view.resumePlayback(false);
	    }
	    this.owner.commandHandler.setMuted(false);
	}
    }

    /** The handler is active while its sound is on. */
    private boolean isSoundOn() {
	return !this.owner.commandHandler.isMuted();
    }
}
