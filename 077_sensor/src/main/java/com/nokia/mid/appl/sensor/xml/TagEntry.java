/*
 * Mutable holder pairing an int code with a text and a Vector of items; it has no behaviour.
 */
package com.nokia.mid.appl.sensor.xml;

import java.util.Vector;

public final class TagEntry {

    public int code;
    public String text;
    public Vector items;

    public TagEntry(int code, String text, Vector items) {
        this.code = code;
        this.text = text;
        this.items = items;
    }
}
