package com.nokia.mid.appl.mupe.xml;

/**
 * One attribute value. Types: 0 text, 2 Int, 7 a Vector of XmlParams joined, 9 a reference
 * $(ref), 10 and up a reference to a dynamic attribute (Defaults.dynamicRefs[type - 10]).
 */
public class XmlParam {
    public Object value;
    public int type;
    public String ref;

    public XmlParam(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    public String toString() {
        return value == null ? "" : value.toString();
    }
}
