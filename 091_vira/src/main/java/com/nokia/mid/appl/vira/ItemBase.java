/*
 * Abstract drawable item with a title and enabled and visible flags, which start as null, false
 * and false and are plain field accessors.
 */
package com.nokia.mid.appl.vira;

public abstract class ItemBase extends Drawable {
	private String title = null;
	private boolean enabled = false;
	private boolean visible = false;

	public void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}

	public final void setVisible (boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setTitle (String title) {
		this.title = title;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final String getTitle() {
		return title;
	}
}
