/*
 * Lookup tables of text styles by name, filled by the style sheet parser through the
 * package-private put methods. The getters never return null: a missing or null name gives a fresh
 * placeholder object.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

public final class ResourceRegistry {
    private Hashtable entries;
    private Hashtable defaultEntries;
    private Hashtable styles;

    public ResourceRegistry() {
        this.entries = new Hashtable();
        this.defaultEntries = new Hashtable();
        this.styles = new Hashtable();
    }

    public final TextStyle2 getEntry(String name) {
        return name != null && this.entries.containsKey(name) ? (TextStyle2) this.entries.get(name) : new TextStyle2((String) null);
    }

    /**
     * The placeholder for an unknown default entry is marked selected, unlike the one getEntry
     * returns.
     */
    public final TextStyle2 getDefaultEntry(String name) {
        TextStyle2 entry;
        if (name == null || !this.defaultEntries.containsKey(name)) {
            (entry = new TextStyle2((String) null)).setSelected(true);
            return entry;
        } else {
            return (TextStyle2) this.defaultEntries.get(name);
        }
    }

    public final TextStyle getStyle(String name) {
        return name != null && this.styles.containsKey(name) ? (TextStyle) this.styles.get(name) : new TextStyle(0, (String) null);
    }

    /**
     * Keyed by the entry's own name, so a later entry with the same name replaces the earlier one;
     * a null name makes Hashtable.put throw.
     */
    final void putEntry(TextStyle2 entry) {
        this.entries.put(entry.getName(), entry);
    }

    final void putDefaultEntry(TextStyle2 entry) {
        this.defaultEntries.put(entry.getName(), entry);
    }

    final void putStyle(TextStyle style) {
        this.styles.put(style.getName(), style);
    }
}
