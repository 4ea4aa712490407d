package com.nokia.mid.appl.fit2;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The application's texts, read once from /lang.<microedition.locale> or, when the phone's
 * language has no file, from /lang.xx: a table of big-endian shorts (the offset of text i),
 * then the texts as readUTF strings. A text's %U (or %0U, %1U, ...) takes the format arguments.
 */
public class Strings {
    private static String[] texts;

    public static synchronized String get(int id) {
        if (texts == null) {
            texts = load();
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static String format(int id, String[] args) {
        String text = get(id);
        for (int i = 0; args != null && i < args.length; i++) {
            String arg = args[i] == null ? "" : args[i];
            String key = "%" + i + "U";
            int at = text.indexOf(key);
            if (at < 0) {
                key = "%U";
                at = text.indexOf(key);
            }
            if (at >= 0) {
                text = text.substring(0, at) + arg + text.substring(at + key.length());
            }
        }
        return text;
    }

    private static String[] load() {
        try {
            InputStream in = Strings.class.getResourceAsStream("/lang." + System.getProperty("microedition.locale"));
            if (in == null) {
                in = Strings.class.getResourceAsStream("/lang.xx");
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort() / 2;
            data.skipBytes(2 * count - 2);
            String[] result = new String[count];
            for (int i = 0; i < count; i++) {
                result[i] = data.readUTF();
            }
            data.close();
            return result;
        } catch (Exception e) {
            System.err.println("Strings: " + e);
            return new String[0];
        }
    }
}
