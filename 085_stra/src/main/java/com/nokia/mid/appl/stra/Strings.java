/*
 * Reads localized strings from a resource named lang.<locale>, falling back to lang.xx, and fills
 * parameters into them. The resource begins with a table of 2-byte offsets, one per key, each
 * giving the byte position of a UTF string from the start of the file. One DataInputStream is kept
 * open and marked at its start so each lookup can reset to it. When reset is unavailable the
 * stream is closed, and the next call reopens it. Lookups are synchronized because they share the
 * stream position. A missing file yields "X" and a read error yields "E".
 */
package com.nokia.mid.appl.stra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads strings that are stored in the resource file.
 */
public class Strings {
    private static Strings _instance = null;
    private static DataInputStream _in = null;
    public static final String locale = System.getProperty("microedition.locale");

    private Strings() {
    }

    public static String replaceAll(String inString, String searchFor, String replaceWith) {
        int idx;
        String temp = inString;
        // Rescans from the start after each replacement until no occurrence is left.
        do {
            idx = temp.indexOf(searchFor);
            if (idx >= 0) {
                temp = temp.substring(0, idx) + replaceWith + temp.substring(idx + searchFor.length());
            }
        } while (idx >= 0);
        return temp;
    }

    public static synchronized String getString(int strKey) {
        return getString(strKey, null);
    }

    public static synchronized String getString(int strKey, String[] params) {
        try {
            String value = "";

            if (_instance == null) {
                _instance = new Strings();
            }

            if (_in == null) {
                InputStream is = _instance.getClass().getResourceAsStream("/lang." + locale);
                if (is == null) {// fall back to the default language file
                    is = _instance.getClass().getResourceAsStream("/lang.xx");
                }
                if (is == null) {
                    return "X";
                }
                _in = new DataInputStream(is);

                // A read limit of 512 bytes means a lookup that reads further may be unable to
                // reset. In that case the stream is closed below and reopened on the next call.
                _in.mark(512);
            }

            // The file starts with a table of string offsets
            _in.skipBytes(strKey * 2); // 2 == sizeof(short)

            short size = _in.readShort();
            _in.skipBytes(size - strKey * 2 - 2);

            value = _in.readUTF();

            if (!_in.markSupported()) {
                _in.close();
                _in = null;
            } else {
                try {
                    _in.reset();
                } catch (IOException e) {
                    _in.close();
                    _in = null;
                }
            }

            // A single parameter replaces every %U. Several parameters replace %0U, %1U and so on
            // by position, so {"a","b"} turns "%0U-%1U" into "a-b".
            if (params != null) {
                if (params.length == 1) {
                    value = replaceAll(value, "%U", params[0]);
                } else {
                    for (int i = 0; i < params.length; i++) {
                        String idx = String.valueOf(i);
                        value = replaceAll(value, "%" + idx + "U", params[i]);
                    }
                }
            }

            return value;
        } catch (IOException e) {
            if (_in != null) {
                try {
                    _in.close();
                } catch (IOException ignored) {
                }
            }
            _in = null;
            return "E";
        }
    }
}
