package com.nokia.mid.appl.chep;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The puzzle texts, read from "/lang.<microedition.locale>", or from "/lang.xx" when there is no
 * file for the phone's language. The file starts with one big-endian short per id (0 to 28), each
 * the absolute offset of that id's string, written as UTF (DataOutputStream.writeUTF).
 */
class StringTable {

    private StringTable() {
    }

    /**
     * Returns the text for id, or "X" when there is no language file and "E" when it cannot be
     * read.
     */
    static String get(int id) {
        InputStream is = StringTable.class.getResourceAsStream(
                "/lang." + System.getProperty("microedition.locale"));
        if (is == null) {
            is = StringTable.class.getResourceAsStream("/lang.xx");
        }
        if (is == null) {
            return "X";
        }
        DataInputStream in = new DataInputStream(is);
        try {
            in.skipBytes(id * 2);
            int offset = in.readShort();
            in.skipBytes(offset - id * 2 - 2);
            return in.readUTF();
        } catch (IOException e) {
            return "E";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
