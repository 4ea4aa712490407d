package com.nokia.mid.appl.cnv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Localized messages for application
 */
public class Messages {

    /**
     * Singleton instance
     */
    private static Messages instance = null;

    /**
     * Internal message stream
     */
    private static DataInputStream stream = null;

    /**
     * Device's current locale
     */
    public final static String locale = System.getProperty("microedition.locale");

    /**
     * Private, singleton constructor
     */
    private Messages() {
    }

    /**
     * Replaces all occurences of pattern in a source string
     * 
     * @param src
     *            Source string
     * @param pattern
     *            Pattern to replace
     * @param substitute
     *            New pattern
     * @return Substitute string
     */
    public static String replaceAll(String src, String pattern,
            String substitute) {
        int i;
        // Replaces one occurrence per pass and rescans from the start until none is left; e.g.
        // ("a%Ub", "%U", "7") gives "a7b".
        do {
            i = src.indexOf(pattern);
            if (i >= 0) {
                src = new StringBuffer().append(src.substring(0, i)).append(
                        substitute).append(
                        src.substring(i + pattern.length())).toString();
            }
        } while (i >= 0);
        return src;
    }

    /**
     * Gets message by its index
     * 
     * @param index
     *            Index
     * @return Message of specified index
     */
    public synchronized static String getString(int index) {
        return getFormatted(index, null);
    }

    /**
     * Gets message by its index and replaces tokens
     * 
     * @param index
     *            Index
     * @param args
     *            Array of strings to replace tokens
     * @return Formatted output
     */
    public static synchronized String getFormatted(int index, String args[]) {
        try {
            if (instance == null) {
                instance = new Messages();
            }
            if (stream == null) {
                InputStream in = instance.getClass().getResourceAsStream("/lang." + locale);
                if (in == null) {
                    in = instance.getClass().getResourceAsStream("/lang.xx");
                }
                if (in == null) {
                    return "X";
                }
                stream = new DataInputStream(in);
                // The mark at byte 0 lets reset return to the offset table after each lookup.
                // Reading more than 512 bytes past it may make reset fail.
                stream.mark(512);
            }
            // The file starts with a table of 2-byte offsets counted from byte 0. For index 3:
            // skip 6 bytes, read the offset, then skip offset - 8 more bytes to reach the UTF
            // string.
            stream.skipBytes(index * 2);
            short offset = stream.readShort();
            stream.skipBytes(offset - index * 2 - 2);
            String msg = stream.readUTF();
            // Without a usable reset the stream is dropped, so the next call reopens the resource
            // from the start.
            if (!stream.markSupported()) {
                stream.close();
                stream = null;
            } else {
                try {
                    stream.reset();
                } catch (IOException ioe) {
                    stream.close();
                    stream = null;
                }
            }
            if (args != null) {
                // A single argument fills %U; several arguments fill %0U, %1U and so on by
                // position.
                if (args.length == 1) {
                    msg = replaceAll(msg, "%U", args[0]);
                } else {
                    for (int i = 0; i < args.length; i++) {
                        msg = replaceAll(msg, "%" + i + "U", args[i]);
                    }
                }
            }
            return msg;
        } catch (IOException ioe) {
            {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                stream = null;
                return "E";
            }
        }
    }
}
