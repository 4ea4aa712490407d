/*
 * Wraps a string that is stored as empty when set to null, so getText never returns null.
 */
package com.nokia.mid.appl.vira;

/**
 * Holds a text that is never null.
 */
public final class TextHolder {

    protected String text;

    public TextHolder(String text) {
        this(null, null, null, text);
    }

    /**
     * Key, section and namespace are not used; only the text is stored.
     */
    public TextHolder(String key, String section, String namespace, String text) {
        setText(text);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = (text != null) ? text : "";
    }
}
