/*
 * Mutable style record with text fixed at construction, a colour that defaults to 0xFFFFFF and a
 * highlight flag that defaults to false.
 */
package com.nokia.mid.appl.vira;

public class ItemStyle {
	private int color = 0xFFFFFF;
	private String text = null;
	private boolean highlighted = false;

	public ItemStyle (String style) {
		text = style;
	}

	public final int getColor() {
		return color;
	}

	public final void setColor (int color) {
		this.color = color;
	}

	public final String getText() {
		return text;
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public final void setHighlighted (boolean highlighted) {
		this.highlighted = highlighted;
	}
}
