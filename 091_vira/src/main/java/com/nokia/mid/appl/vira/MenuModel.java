/*
 * Holds a menu's title, its entries kept in ascending order, and view state: selection, scroll
 * offset and view size. The model stores the view state but does not check it against the number
 * of entries.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class MenuModel {
	private int selectedIndex = 0;
	private int scrollOffset = 0;
	/**
	 * Both view dimensions stay -1 until setViewSize is called.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;
	private String title = null;
	private Vector entries = null;

	public MenuModel() {
		entries = new Vector(10, 2);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setSelectedIndex (int index) {
		selectedIndex = index;
	}

	public final int getScrollOffset() {
		return scrollOffset;
	}

	public final void setScrollOffset (int offset) {
		scrollOffset = offset;
	}

	public final void setViewSize (int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Inserts before the first entry with a greater order, so entries with equal orders keep their
	 * insertion order. For example, adding order 3 to orders 1, 3, 5 places it at index 2, between
	 * the existing 3 and the 5.
	 */
	public final void addEntry (MenuEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			if (entry.getOrder() < ((MenuEntry) entries.elementAt(i)).getOrder()) {
				entries.insertElementAt(entry, i);
				return;
			}
		}

		entries.addElement(entry);
	}

	public final MenuEntry findEntry (String id) {
		for (int i = 0; i < entries.size(); i++) {
			// Returns the first entry whose id equals the argument, or null when none does.
			if (((MenuEntry) entries.elementAt(i)).getId().equals(id)) {
				return (MenuEntry) entries.elementAt(i);
			}
		}
		return null;
	}

	public final Vector getEntries() {
		// Trims spare capacity and returns the live Vector, so changes made by the caller change
		// the model itself.
		entries.trimToSize();
		return entries;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle (String name) {
		title = name;
	}
}
