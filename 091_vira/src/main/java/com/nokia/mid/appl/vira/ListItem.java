/*
 * A paintable, focusable list entry that hands drawing to its Page, passing its highlight, index,
 * width limit and scroll position. The label and index setters repaint the host. Highlighting
 * relays out the host before repainting, while scroll and width changes only show at the next
 * repaint.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

public final class ListItem implements Paintable, Focusable {
	private Interface host;

	// text label
	private String label = null;
	private Page view;
	private int index = 0;
	/**
	 * Stays -1 until setMaxWidth is called, and is passed to the view unchanged.
	 */
	private int maxWidth = -1;
	private int scrollPos = 0;
	boolean highlighted = false;

	public ListItem (Page view, Interface host) {
		this.host = host;
		this.view = view;
	}

	public final void paint (Graphics g) {
		view.draw(g, highlighted, index, maxWidth, scrollPos);
	}

	public final void setLabel (String label) {
		this.label = label;
		this.host.repaint();
	}

	public final void setIndex (int index) {
		this.index = index;
		this.host.repaint();
	}

	public final void onResize (int width) {
		// do nothing...
	}

	public final void setScrollPos (int scrollPos) {
		this.scrollPos = scrollPos;
	}

	public final void setMaxWidth (int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public final void setHighlighted (boolean enabled) {
		highlighted = enabled;
		this.host.updateLayout();
		this.host.repaint();
	}
}
