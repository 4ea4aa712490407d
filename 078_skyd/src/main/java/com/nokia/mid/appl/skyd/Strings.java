package com.nokia.mid.appl.skyd;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Texts of the game, looked up by id in "/lang." plus the phone locale, else in "/lang.xx". The
 * file starts with one 2-byte offset per id, counted from the file start; each offset points at a
 * UTF string. One argument fills %U, several fill %0U, %1U and so on.
 */
public class Strings {

    public static final String locale = System.getProperty("microedition.locale");

    private Strings() {
    }

    public static String get(int id) {
        return get(id, null);
    }

    public static synchronized String get(int id, String[] args) {
        String text;
        try {
            InputStream in = Strings.class.getResourceAsStream("/lang." + locale);
            if (in == null) {
                in = Strings.class.getResourceAsStream("/lang.xx");
            }
            DataInputStream data = new DataInputStream(in);
            data.skipBytes(id * 2);
            data.skipBytes(data.readUnsignedShort() - id * 2 - 2);
            text = data.readUTF();
            data.close();
        } catch (Exception e) {
            return "";
        }
        if (args != null) {
            if (args.length == 1) {
                text = replace(text, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    text = replace(text, "%" + i + "U", args[i]);
                }
            }
        }
        return text;
    }

    private static String replace(String text, String key, String value) {
        int at = text.indexOf(key);
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + key.length());
    }
}
