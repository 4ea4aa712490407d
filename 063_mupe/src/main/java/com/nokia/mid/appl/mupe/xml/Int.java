package com.nokia.mid.appl.mupe.xml;

/**
 * A mutable int held in an XmlParam of type 2, changed in place so holders of the param see it.
 */
public class Int {
    public int value;

    public Int(int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
