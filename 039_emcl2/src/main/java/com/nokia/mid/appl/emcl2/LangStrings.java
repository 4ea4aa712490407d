package com.nokia.mid.appl.emcl2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads UI strings from a resource of the form "/lang.<locale>" or "/lang.xx". It begins with a
 * table of 2-byte offsets, one per id, each pointing at a UTF string.
 */
public class LangStrings {

    private static LangStrings instance = null;

    private static DataInputStream stream = null;

    /**
     * May be null when the property is missing; the file name then becomes "/lang.null" and the
     * fallback file is used.
     */
    public static final String locale = System.getProperty(
            "microedition.locale");

    private LangStrings() {
    }

    /**
     * Replaces every occurrence, resuming the search after each inserted text. Example:
     * "a%Ub" with "%U" to "x" gives "axb".
     */
    public static String replaceAll(String source, String oldToken,
            String newToken) {
        int pos = -1;
        int from = 0;
        do {
            pos = source.indexOf(oldToken, from);
            if (pos >= 0) {
                source = source.substring(0, pos) + newToken
                        + source.substring(pos + oldToken.length());
                from = pos + newToken.length();
            }
        } while (pos >= 0);
        return source;
    }

    /**
     * Synchronized because all lookups share one static stream.
     */
    public static synchronized String getString(int index) {
        return getFormattedString(index, null);
    }

    /**
     * Returns a formatted text string available in the selected U.I. language.
     *
     * @return The text associated with the chosen message ID.
     */
    public static synchronized String getFormattedString(int id,
            String[] inserts) {
        String value = "";
        short offset;
        try {
            if (instance == null) {
                instance = new LangStrings();
            }
            if (stream == null) {
                //If the localized file exists in the classpath
                InputStream is = instance.getClass().getResourceAsStream(
                        "/lang." + locale);
                if (is == null) {
                    //Then fall back to the default file
                    is = instance.getClass().getResourceAsStream("/lang.xx");
                }
                // "X" is returned when neither resource exists.
                if (is == null) {
                    return "X";
                }
                stream = new DataInputStream(is);
                // After each read the stream is reset to this mark and starts again from the
                // offset table.
                stream.mark(512);
            }
            stream.skipBytes(id * 2);
            // Example for id 3: 6 bytes are skipped and the short at bytes 6-7 is read, leaving
            // the position at 8; skipping offset-8 more lands on the string's length prefix.
            offset = stream.readShort();
            //skipBytes stops at String length short
            stream.skipBytes((offset - id * 2 - 2));
            value = stream.readUTF();
            // If a reset is impossible, the stream is closed and reopened on the next call.
            if (!stream.markSupported()) {
                stream.close();
                stream = null;
            } else {
                try {
                    stream.reset();
                } catch (IOException rse) {
                    stream.close();
                    stream = null;
                }
            }
            // A single insert replaces "%U"; several replace "%0U", "%1U" and so on.
            if (inserts != null) {
                if (inserts.length == 1) {
                    value = replaceAll(value, "%U", inserts[0]);
                } else {
                    for (int i = 0; i < inserts.length; i++) {
                        value = replaceAll(value, "%" + i + "U", inserts[i]);
                    }
                }
            }
        } catch (IOException rse1) {
            // "E" is returned on a read error, and the next call reopens the stream.
            stream = null;
            value = "E";
        }
        return value;
    }
}
