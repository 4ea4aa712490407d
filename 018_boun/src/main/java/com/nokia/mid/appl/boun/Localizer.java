/*
 * Looks up a localized string by numeric key in a binary resource picked by the device locale,
 * then fills in placeholders. Each call opens the resource again, seeks through an offset table at
 * its start, reads one modified-UTF-8 string and closes the stream.
 */
package com.nokia.mid.appl.boun;

import java.io.DataInputStream;
import java.io.InputStream;

public class Localizer {

    private Localizer() {
    }

    private static String replaceFirst(String in, String what, String to) {
        int i = in.indexOf(what);
        if (i < 0)
            return in;
        else
            return (new StringBuffer()).append(in.substring(0, i)).append(to).append(in.substring(i + what.length())).toString();
    }

    public static synchronized String getString(int key) {
        return getFormattedString(key, null);
    }

    public static synchronized String getFormattedString(int key, String arr[]) {
        try {
            if (localizer == null)
                localizer = new Localizer();
            // If LOCALE is null, StringBuffer appends "null", so the name becomes "/lang.null" and
            // the lookup falls back to "/lang.xx" unless that resource exists.
            InputStream is = localizer.getClass().getResourceAsStream((new StringBuffer()).append("/lang.").append(LOCALE).toString());
            if (is == null)
                is = localizer.getClass().getResourceAsStream("/lang.xx");
            if (is == null)
                return "NoLang";
            DataInputStream dis = new DataInputStream(is);
            // The resource starts with one two-byte offset per key, and skipping key*2 reaches
            // this key's entry.
            dis.skipBytes(key * 2);
            // readShort returns the string's absolute offset and leaves the stream at key*2+2, so
            // that much is subtracted. For key 3 it skips 6, reads 50, is at 8, skips 42 and lands
            // on byte 50.
            dis.skipBytes(dis.readShort() - key * 2 - 2);
            String res = dis.readUTF();
            dis.close();
            // One argument replaces "%U". Several replace "%0U", "%1U" and so on, each only at its
            // first occurrence.
            if (arr != null)
                if (arr.length == 1)
                    res = replaceFirst(res, "%U", arr[0]);
                else
                    for (int i = 0; i < arr.length; i++)
                        res = replaceFirst(res, (new StringBuffer()).append("%").append(i).append("U").toString(), arr[i]);

            return res;
        }
        catch (Exception exception) { }
        return "Err";
    }

    public static final short TEXT_0 = 0;
    public static final short TEXT_1 = 1;
    public static final short TEXT_2 = 2;
    public static final short TEXT_3 = 3;
    public static final short TEXT_4 = 4;
    public static final short TEXT_5 = 5;
    public static final short TEXT_6 = 6;
    public static final short TEXT_7 = 7;
    public static final short TEXT_8 = 8;
    public static final short TEXT_9 = 9;
    public static final short TEXT_10 = 10;
    public static final short TEXT_11 = 11;
    public static final short TEXT_12 = 12;
    public static final short TEXT_13 = 13;
    public static final short TEXT_14 = 14;
    public static final short TEXT_15 = 15;
    public static final short TEXT_16 = 16;
    public static final short TEXT_17 = 17;
    public static final short TEXT_18 = 18;
    public static final short TEXT_19 = 19;
    public static final short TEXT_20 = 20;
    private static Localizer localizer = null;
    public static final String LOCALE = System.getProperty("microedition.locale");

}
