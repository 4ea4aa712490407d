/*
 * Soft-key command that flips the dispatcher's active flag; its label index depends on that flag
 * and on enabled.
 */
package com.nokia.mid.appl.vira;

final class ToggleCommand extends SoftKeyAction {

	private final RadioScreen owner;
	private boolean enabled;

	public ToggleCommand(RadioScreen owner, boolean enabled) {
		super(owner.dispatcher.isActive() ? 62 : 47);
		this.owner = owner;
		this.enabled = enabled;
	}

	/**
	 * Enabled gives 61 when active and 45 when not; disabled gives 62 or 47, the same pair the
	 * constructor passes up.
	 */
	public final int getLabelIndex() {
		int index;
		if (enabled) {
			index = owner.dispatcher.isActive() ? 61 : 45;
		} else {
			index = owner.dispatcher.isActive() ? 62 : 47;
		}
		return index;
	}

	/**
	 * Only an enabled instance updates or resumes the player, and only once a player exists.
	 */
	public final void onAction() {
		if (owner.dispatcher.isActive()) {
			owner.dispatcher.setActive(false);
			if (enabled && owner.player != null) {
				owner.player.update();
			}
		} else {
			if (enabled && owner.player != null) {
				owner.player.update();
				owner.player.resume();
			}
			owner.dispatcher.setActive(true);
		}
	}

}
