package com.nokia.mid.appl.background;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the localized texts from the resource "/lang." plus the phone locale, falling back to
 * "/lang.xx": a table of one 2-byte offset per text id (from the start of the file), then each
 * text in writeUTF form. Returns "X" when there is no language file and "E" when reading fails.
 * Texts take parameters: one value replaces "%U", several replace "%0U", "%1U" and so on.
 * The callers use several names for the same lookup; each is one line here.
 */
public class Messages {

    private static Messages instance = null;
    private static DataInputStream stream = null;

    /**
     * A null property gives "/lang.null", which falls back to "/lang.xx".
     */
    public static String phoneLang = System.getProperty("microedition.locale");

    private Messages() { }

    public static String get(int id) { return getText(id, null); }

    public static String getString(int id) { return getText(id, null); }

    public static String getMessage(int id) { return getText(id, null); }

    public static String getText(int id) { return getText(id, null); }

    public static String getMessage(int id, String[] values) { return getText(id, values); }

    public static String format(int id, String[] values) { return getText(id, values); }

    public static String getFormattedText(int id, String[] values) { return getText(id, values); }

    /**
     * Replaces every occurrence of from with to.
     */
    static String replace(String input, String from, String to) {
        int idx = 0;
        while ((idx = input.indexOf(from, idx)) >= 0) {
            input = input.substring(0, idx) + to + input.substring(idx + from.length());
            idx += to.length();
        }
        return input;
    }

    /**
     * Fetches the text by id and replaces its tags with the values (none if null).
     */
    public static synchronized String getText(int id, String[] values) {
        String ret;
        try {
            if (instance == null) instance = new Messages();
            if (stream == null) {
                InputStream is = instance.getClass().getResourceAsStream("/lang." + phoneLang);
                if (is == null) {
                    is = instance.getClass().getResourceAsStream("/lang.xx");
                    if (is == null) return "X";
                }
                stream = new DataInputStream(is);
                // reset() returns here, to byte 0, for the next lookup.
                stream.mark(512);
            }
            stream.skipBytes(id * 2);
            int offset = stream.readUnsignedShort();
            stream.skipBytes(offset - id * 2 - 2);
            ret = stream.readUTF();
            if (!stream.markSupported()) {
                stream.close();
                stream = null;
            } else {
                try {
                    stream.reset();
                } catch (IOException e) {
                    stream.close();
                    stream = null;
                }
            }
            if (values != null) {
                if (values.length == 1) {
                    ret = replace(ret, "%U", values[0]);
                } else {
                    for (int i = 0; i < values.length; i++) {
                        ret = replace(ret, "%" + i + "U", values[i]);
                    }
                }
            }
        } catch (IOException e) {
            // The next call reopens the file.
            stream = null;
            return "E";
        }
        return ret;
    }
}
