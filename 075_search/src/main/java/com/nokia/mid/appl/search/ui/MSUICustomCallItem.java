package com.nokia.mid.appl.search.ui;

import javax.microedition.lcdui.Displayable;

public class MSUICustomCallItem extends MSUICustomLinkItem {

	/**
	 * Constructor for the call item.
	 *
	 * @param label
	 * @param text text to display
	 * @param component parent component
	 * @param displayable parent displayable
	 */
	public MSUICustomCallItem(String label, final String text,
			final MSUIComponent component, final Displayable displayable) {
		// Type 0 with the default link type TYPE_NONE keeps the item focusable.
		super(label, text, 0, component, displayable);
		// This caps wrapping at 10 rows and marks the cached lines stale.
		setMaxRows(10);
	}
}
