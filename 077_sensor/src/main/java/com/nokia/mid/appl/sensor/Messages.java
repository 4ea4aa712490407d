/*
 * Loads the string table once and returns its entries by index, with placeholders filled from
 * arguments. texts reads the locale's file on first use, get guards the index, and format fills
 * the placeholders. The remaining methods are other names for get or format.
 */
package com.nokia.mid.appl.sensor;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The string table: /lang.<locale>, else /lang.xx; a count (short), then the strings (readUTF).
 * One argument fills %U, several fill %0U, %1U and so on.
 */
public class Messages {

    /**
     * Null until the first lookup and never null afterwards.
     */
    private static String[] texts;

    private static synchronized String[] texts() {
        if (texts == null) {
            // Set before reading, so a failed load leaves an empty table that is not loaded again,
            // and every get then returns "".
            texts = new String[0];
            try {
                InputStream in = Messages.class.getResourceAsStream("/lang." + System.getProperty("microedition.locale"));
                // Falls back to /lang.xx when the locale has no table; if neither exists, reading
                // the null stream throws and the table stays empty.
                if (in == null) {
                    in = Messages.class.getResourceAsStream("/lang.xx");
                }
                DataInputStream data = new DataInputStream(in);
                String[] read = new String[data.readShort()];
                for (int i = 0; i < read.length; i++) {
                    read[i] = data.readUTF();
                }
                data.close();
                texts = read;
            } catch (Exception e) {
            }
        }
        return texts;
    }

    public static String get(int id) {
        String[] all = texts();
        // Ids outside the table give "" rather than throwing.
        return id >= 0 && id < all.length ? all[id] : "";
    }

    public static String get(int id, String[] args) {
        return format(id, args);
    }

    public static String format(int id, String[] args) {
        String text = get(id);
        if (args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            // Example: "%0U of %1U" with {"3", "5"} gives "3 of 5"; with a single argument only %U
            // is looked for.
            String key = args.length == 1 ? "%U" : "%" + i + "U";
            int at = text.indexOf(key);
            // Only the first occurrence of each key is replaced, and a missing key leaves the text
            // as it is.
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    public static String getMessage(int id) {
        return get(id);
    }

    public static String getMessage(int id, String[] args) {
        return format(id, args);
    }

    public static String getProductSpecificString(int id) {
        return get(id);
    }

    public static String getText(int id) {
        return get(id);
    }

    public static String getString(int id) {
        return get(id);
    }

    public static String formatText(int id, String[] args) {
        return format(id, args);
    }

    public static String formatMessage(int id, String[] args) {
        return format(id, args);
    }
}
