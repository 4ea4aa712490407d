/*
 * Holds three id-keyed tables that are filled through the package-private register methods. Each
 * getter returns the registered entry, or a fresh default object for a null or unknown id, so
 * callers never receive null.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

public final class ContentRegistry {
	private Hashtable styles = new Hashtable();
	private Hashtable fallbackStyles = new Hashtable();
	private Hashtable descriptors = new Hashtable();

	public final ItemStyle getStyle (String id) {
		ItemStyle entry;
		if (id != null && styles.containsKey(id)) {
			entry = (ItemStyle) styles.get(id);
		} else {
			entry = new ItemStyle(null);
		}
		return entry;
	}

	public final ItemStyle getFallbackStyle (String id) {
		ItemStyle entry;
		if (id != null && fallbackStyles.containsKey(id)) {
			entry = (ItemStyle) fallbackStyles.get(id);
		} else {
			entry = new ItemStyle(null);
			// Fallback defaults differ from the plain style default only in being highlighted.
			entry.setHighlighted(true);
		}
		return entry;
	}

	public final ContentDescriptor getDescriptor (String id) {
		ContentDescriptor desc;
		if (id != null && descriptors.containsKey(id)) {
			desc = (ContentDescriptor) descriptors.get(id);
		} else {
			desc = new ContentDescriptor(0, null);
		}
		return desc;
	}

	final void registerStyle (ItemStyle entry) {
		// Keyed by the style's text, so a later style with the same text replaces the earlier one;
		// Hashtable rejects null keys, so the text must be set.
		styles.put(entry.getText(), entry);
	}

	final void registerFallbackStyle (ItemStyle entry) {
		fallbackStyles.put(entry.getText(), entry);
	}

	final void registerDescriptor (ContentDescriptor descriptor) {
		descriptors.put(descriptor.getId(), descriptor);
	}
}
