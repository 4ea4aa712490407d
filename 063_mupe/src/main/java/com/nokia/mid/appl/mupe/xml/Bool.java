package com.nokia.mid.appl.mupe.xml;

/**
 * A mutable boolean held in an XmlParam, changed in place so holders of the param see it.
 */
public class Bool {
    public boolean value;

    public Bool(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
