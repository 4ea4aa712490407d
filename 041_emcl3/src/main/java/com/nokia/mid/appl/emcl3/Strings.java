/*
 * Serves the UI texts by numeric id: the whole table is read once, on first use, from the resource
 * for the phone's locale or the fallback resource, and format fills inserts into a text by token
 * replacement. get loads lazily under the class lock and caches whatever load returns, so an empty
 * table after a failed read stays for the rest of the run.
 */
package com.nokia.mid.appl.emcl3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The UI texts, read from "/lang.<locale>" or else "/lang.xx": a 2-byte offset per id, then the
 * texts as UTF strings. A text takes inserts at "%U" (one) or "%0U", "%1U"... (several).
 */
public final class Strings {

    public static String locale = System.getProperty("microedition.locale");

    private static String[] texts;

    static {
        // The property can be absent; "xx" then names the fallback resource directly.
        if (locale == null) {
            locale = "xx";
        }
    }

    private Strings() {
    }

    public static synchronized String get(int id) {
        if (texts == null) {
            texts = load();
        }
        // An id outside the table, or any id once loading failed, gives "" rather than an
        // exception.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static String format(int id, String[] inserts) {
        String value = get(id);
        for (int i = 0; i < inserts.length; i++) {
            // A single insert fills every "%U"; with several, insert i fills "%iU", so
            // {"3","Inbox"} puts "3" at "%0U" and "Inbox" at "%1U".
            value = replace(value, inserts.length == 1 ? "%U" : "%" + i + "U", inserts[i]);
        }
        return value;
    }

    private static String replace(String source, String token, String insert) {
        int pos;
        while ((pos = source.indexOf(token)) >= 0) {
            source = source.substring(0, pos) + insert + source.substring(pos + token.length());
        }
        return source;
    }

    private static String[] load() {
        InputStream is = Strings.class.getResourceAsStream("/lang." + locale);
        if (is == null) {
            is = Strings.class.getResourceAsStream("/lang.xx");
        }
        try {
            DataInputStream in = new DataInputStream(is);
            // The first 2-byte offset points just past the offset table, so it equals twice the
            // count: an offset of 6 means 3 texts, and the 4 remaining offset bytes are skipped.
            int count = in.readUnsignedShort() / 2;
            in.skipBytes(count * 2 - 2);
            String[] all = new String[count];
            for (int i = 0; i < count; i++) {
                all[i] = in.readUTF();
            }
            in.close();
            return all;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
