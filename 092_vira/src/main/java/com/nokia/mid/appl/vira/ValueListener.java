package com.nokia.mid.appl.vira;

/**
 * Callbacks delivering values of different types.
 */
public interface ValueListener {
    /**
     * Delivers a text value.
     * @param field the value
     */
    void onString(String field);

    /**
     * Delivers a numeric value.
     * @param field the value
     */
    void onIntValue(int field);

    /**
     * Delivers a changed option index.
     * @param film the new index
     */
    void onIndexChanged(int film);
    
    /**
     * Delivers a boolean value.
     * @param caption the value
     */
    void onBoolean(boolean caption);
}
