/*
 * Loads the text table on first use and caches it for the rest of the run. Get, getString and
 * format all read that cache. Any failure leaves an empty table, so lookups return empty strings
 * instead of throwing.
 */
package com.nokia.mid.appl.kqq4;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The application's texts, read once from /lang.&lt;microedition.locale&gt; or else /lang.xx: a
 * table of u2 offsets (from the file start, one per id), then the writeUTF strings. A text's
 * %0U, %1U, ... take the arguments of format.
 */
public final class StringTable {
    private static String[] texts;

    private StringTable() {
    }

    private static synchronized String[] texts() {
        if (texts == null) {
            // Set before loading, so a missing or broken file is not retried on each call.
            texts = new String[0];
            InputStream in = null;
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                in = StringTable.class.getResourceAsStream("/lang." + locale);
            }
            if (in == null) {
                in = StringTable.class.getResourceAsStream("/lang.xx");
            }
            if (in != null) {
                try {
                    DataInputStream data = new DataInputStream(in);
                    int first = data.readUnsignedShort();
                    // The first offset points just past the offset table, so half of it is the
                    // string count: an offset of 6 means three texts.
                    String[] read = new String[first / 2];
                    int position = 2;
                    // The remaining offsets are skipped, and the strings are then read in
                    // sequence, which relies on them being stored back to back.
                    for (int i = 1; i < read.length; i++) {
                        data.readUnsignedShort();
                        position += 2;
                    }
                    for (int i = 0; i < read.length; i++) {
                        read[i] = data.readUTF();
                    }
                    texts = read;
                    data.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return texts;
    }

    public static String get(int id) {
        String[] all = texts();
        // Any id outside the table, including every id while the table is empty, gives an empty
        // string.
        return id >= 0 && id < all.length ? all[id] : "";
    }

    public static String getString(int id) {
        return get(id);
    }

    public static String get(int id, String[] args) {
        return format(id, args);
    }

    public static String format(int id, String[] args) {
        String text = get(id);
        for (int i = 0; i < args.length; i++) {
            String mark = "%" + i + "U";
            int at;
            int from = 0;
            while ((at = text.indexOf(mark, from)) >= 0) {
                // A null argument is inserted as the text null.
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
                // Scanning resumes after the inserted text, so an argument containing its own mark
                // is not replaced again: %0U with argument %0U ends as %0U.
                from = at + String.valueOf(args[i]).length();
            }
        }
        return text;
    }
}
