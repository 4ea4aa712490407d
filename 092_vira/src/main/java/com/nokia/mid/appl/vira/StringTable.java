/*
 * Holds every user-visible text in one array indexed by fixed ids, hands them out by id and fills
 * placeholders by plain substitution. The ids are array positions, so adding or removing an entry
 * shifts every later id that callers use.
 */
package com.nokia.mid.appl.vira;

/**
 * The client's texts by id. Entry 42 tells the writing direction ("N" for right to left); a text
 * with arguments holds {0}, {1}, ... where they go.
 */
public final class StringTable {

    /**
     * The group comments give each block's first and last id, and callers pass these numbers
     * directly. For example, 55 is "Connection failed." and 68 is "Refresh". There are 72 entries
     * in all, ids 0 to 71.
     */
    private static final String[] TEXTS = {
        /* 0-5: help texts */
        "Listen to the radio with pages from your station.",
        "Use the volume keys to change the volume.",
        "Select Mute to turn the sound off and on.",
        "Links on a page open messages, calls and web pages.",
        "Options shows the menu.",
        "Exit closes the radio.",
        /* 6-15: instructions texts */
        "Radio with pages.", "Leave with Exit.", "Pages follow the station.", "Scroll the page.",
        "{0} changes the volume.", "{0} lists the options.", "{0} turns the sound off.",
        "{0} opens the menu.", "Pages may cost data.", "Pages need a connection.",
        /* 16-22 */
        "Connecting", "Loading", "New network", "Network", "Edit", "Volume keys", "{0}.{1} MHz",
        /* 23-30: help */
        "Help", "Help", "Radio", "Volume", "Mute", "Links", "Options", "Exit",
        /* 31 */
        "Visual radio is not available for this operator.",
        /* 32-41: instructions labels */
        "About", "Exit", "Pages", "Scrolling", "Volume", "Options", "Mute", "Menu", "Costs",
        "Connection",
        /* 42: writing direction */
        "Y",
        /* 43-51 */
        "Paused", "Little storage left. Continue?", "Unmute", "Sent", "Mute off", "Not enough storage.",
        "Storage", "Visual Radio", "Suspended",
        /* 52-60 */
        "Error", "Request failed. Retry?", "Waiting", "Connection failed.", "Service not available.",
        "Exit radio?", "Done", "Options", "...",
        /* 61-71 */
        "Mute", "Mute", "Options", "Fill in the field.", "Back", "Cancel", "Exit", "Refresh",
        "Instructions", "OK", "Select"
    };

    private StringTable() {
    }

    public static String get(int id) {
        // An id outside 0 to 71 throws ArrayIndexOutOfBoundsException; there is no fallback text.
        return TEXTS[id];
    }

    public static String getString(int id) {
        return get(id);
    }

    /**
     * The text with {i} replaced by args[i].
     */
    public static String format(int id, String[] args) {
        StringBuffer buf = new StringBuffer(get(id));
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            // Only the first occurrence of each {i} is replaced. A placeholder with no matching
            // argument stays in the text, and arguments beyond the placeholders are ignored. For
            // example, id 22 with {"98", "5"} gives "98.5 MHz".
            int at = buf.toString().indexOf(key);
            if (at >= 0) {
                buf.delete(at, at + key.length()).insert(at, args[i]);
            }
        }
        return buf.toString();
    }
}
