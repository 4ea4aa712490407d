/*
 * Holds three name-keyed tables of parsed styles, fallback styles and palette entries, filled by
 * the put methods and read by the get methods.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

/**
 * Storage for parsed style definitions and color palette.
 */
public class ThemeRegistry {
    private Hashtable styles;
    private Hashtable fallbackStyles;
    private Hashtable palettes;

    public ThemeRegistry() {
        this.styles = new Hashtable();
        this.fallbackStyles = new Hashtable();
        this.palettes = new Hashtable();
    }

    /**
     * An unknown or null name gets a new empty Item2 on each call, so changes made to it are not
     * stored.
     */
    public Item2 getStyle(String name) {
        Item2 style = null;
        if (name != null && this.styles.containsKey(name)) {
            style = (Item2) this.styles.get(name);
        }
        else {
            style = new Item2(null);
        }
        return style;
    }

    /**
     * Like getStyle, but the default is marked transparent, so regions using it paint no fill.
     */
    public Item2 getFallbackStyle(String name) {
        Item2 style = null;
        if (name != null && this.fallbackStyles.containsKey(name)) {
            style = (Item2) this.fallbackStyles.get(name);
        }
        else {
            style = new Item2(null);
            style.setTransparent(true);
        }
        return style;
    }

    /**
     * A missing palette yields a new StyledLabel(0, null) on each call.
     */
    public StyledLabel getPalette(String name) {
        StyledLabel label = null;
        if (name != null && this.palettes.containsKey(name)) {
            label = (StyledLabel) this.palettes.get(name);
        }
        else {
            label = new StyledLabel(0, null);
        }
        return label;
    }

    /**
     * Keyed by getName; an entry with the same name is replaced, and a null name makes Hashtable
     * throw NullPointerException.
     */
    void putStyle(Item2 região) {
        this.styles.put(região.getName(), região);
    }

    void putFallbackStyle(Item2 região) {
        this.fallbackStyles.put(região.getName(), região);
    }

    void putPalette(StyledLabel stringToken) {
        this.palettes.put(stringToken.getName(), stringToken);
    }
}
