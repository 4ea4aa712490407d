/*
 * Looks up localized strings by index in the resource "/lang." plus the microedition.locale
 * property, falling back to "/lang.xx", and fills in placeholders. Each call reopens and rereads
 * the resource. get, format and formatText are aliases of getText and getFormattedText. A missing
 * resource gives "NoLang", and any read failure gives "Err".
 */
package com.nokia.mid.appl.disco;

import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {

    private static TextResources instance = null;
    public static final String locale = System.getProperty("microedition.locale");

    private TextResources() {
    }

    /**
     * Replaces only the first occurrence of the placeholder; the string is returned unchanged when
     * the placeholder is absent.
     */
    private static String replaceFirst(String from, String to, String dest) {
        int idx = from.indexOf(to);
        if (idx >= 0) {
            return from.substring(0, idx) + dest + from.substring(idx + to.length());
        } else {
            return from;
        }
    }

    public static synchronized String getText(int i) {
        return getFormattedText(i, null);
    }

    public static String get(int i) {
        return getText(i);
    }

    public static String format(int i, String strings[]) {
        return getFormattedText(i, strings);
    }

    public static String formatText(int i, String strings[]) {
        return getFormattedText(i, strings);
    }

    public static synchronized String getFormattedText(int i, String strings[]) {

        try {
            if (instance == null) {
                instance = new TextResources();
            }
            InputStream resource = instance.getClass().getResourceAsStream("/lang." + locale);

            if (resource == null) {
                resource = instance.getClass().getResourceAsStream("/lang.xx");
            }
            if (resource == null) {
                return "NoLang";
            }

            DataInputStream dddis = new DataInputStream(resource);

            // The file starts with a table of string offsets, two bytes per entry.
            dddis.skipBytes(i * 2);
            // Entry i is an absolute offset. After i*2+2 bytes have been read, this skip lands on
            // the string. For example, entry 3 with offset 200 skips 192 more bytes, and readUTF
            // then reads a length-prefixed modified UTF-8 string.
            dddis.skipBytes(dddis.readShort() - i * 2 - 2);
            String result = dddis.readUTF();
            dddis.close();
            if (strings != null)

            {
                // A single argument fills the first %U. Several arguments fill %0U, %1U and so on,
                // the first occurrence of each.
                if (strings.length == 1) {
                    result = replaceFirst(result, "%U", strings[0]);

                } else {

                    for (int s = 0; s < strings.length; s++) {
                        result = replaceFirst(result, "%" + s + "U", strings[s]);

                    }

                }
            }
            return result;
        } catch (Exception e) {
            return "Err";
        }
    }

}
