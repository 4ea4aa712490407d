package com.nokia.mid.appl.coin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application's texts, read from /lang.&lt;microedition.locale&gt; or, where the phone's
 * locale has none, /lang.xx: a table of big-endian 2-byte offsets (entry i is the offset of text
 * i from the file's start), then the texts as UTF strings. A single argument fills %U; several
 * fill %0U, %1U and so on by position.
 */
public class Resources {

    private static String[] texts;

    private Resources() {
    }

    public static String getString(int id) {
        return getString(id, null);
    }

    public static synchronized String getString(int id, String[] args) {
        if (texts == null) {
            texts = load();
        }
        String s = (id >= 0 && id < texts.length) ? texts[id] : "";
        if (args != null) {
            if (args.length == 1) {
                s = replacePlaceholder(s, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    s = replacePlaceholder(s, "%" + i + "U", args[i]);
                }
            }
        }
        return s;
    }

    public static String getFormattedString(int id, String[] args) {
        return getString(id, args);
    }

    /**
     * Replaces the first occurrence of token in s by value.
     */
    public static String replacePlaceholder(String s, String token, String value) {
        int i = s.indexOf(token);
        if (i < 0) {
            return s;
        }
        return s.substring(0, i) + value + s.substring(i + token.length());
    }

    private static String[] load() {
        InputStream in = Resources.class.getResourceAsStream("/lang." + System.getProperty("microedition.locale"));
        if (in == null) {
            in = Resources.class.getResourceAsStream("/lang.xx");
        }
        if (in == null) {
            return new String[0];
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort() / 2;
            // The first offset is where the table ends, so it also tells how many texts there are.
            String[] result = new String[count];
            data.skipBytes(count * 2 - 2);
            for (int i = 0; i < count; i++) {
                result[i] = data.readUTF();
            }
            data.close();
            return result;
        } catch (IOException e) {
            return new String[0];
        }
    }
}
