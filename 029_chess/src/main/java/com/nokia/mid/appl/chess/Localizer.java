/*
 * Looks up localized strings by numeric id in a resource file picked by the device's
 * microedition.locale, falling back to /lang.xx, and fills in %U-style placeholders. One shared
 * DataInputStream is opened on first use and rewound with mark/reset after each lookup, so later
 * calls reuse it. If reset fails or marking is unsupported, the stream is closed and the next call
 * opens it again. Both getString overloads are synchronized because they share this stream.
 */
package com.nokia.mid.appl.chess;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Localizer {
    private static Localizer instance = null;
    private static DataInputStream stream = null;
    public static final String locale = System.getProperty("microedition.locale");

    private Localizer() {
    }

    public static String replaceAll(String text, String target, String replacement) {
        int index;
        do {
            index = text.indexOf(target);
            if (index >= 0) {
                text = new StringBuffer().append(text.substring(0, index))
                        .append(replacement).append(text
                                .substring(index + target.length())).toString();
            }
        } while (index >= 0);

        return text;
    }

    public static synchronized String getString(int id) {
        return getString(id, null);
    }

    public static synchronized String getString(int id, String[] args) {
        try {
            if (instance == null) {
                instance = new Localizer();
            }

            if (stream == null) {
                InputStream input = instance.getClass()
                        .getResourceAsStream(new StringBuffer()
                                .append("/lang.").append(locale).toString());
                if (input == null) {
                    input = instance.getClass().getResourceAsStream("/lang.xx");
                }

                if (input == null) {
                    // Neither resource exists, so "X" is returned and stream stays null; the next
                    // call tries to open the file again.
                    return "X";
                }

                stream = new DataInputStream(input);
                stream.mark(512);
            }

            // the file starts with a table of offsets, one short per string
            stream.skipBytes(id * 2);
            short offset = stream.readShort();
            // After skipping id*2 bytes and reading the 2-byte entry, the stream sits at id*2+2,
            // so this skip lands on the absolute offset; e.g. id 3 with offset 100: skip 6, read
            // 2, skip 92, land at 100.
            stream.skipBytes(offset - id * 2 - 2);
            String text = stream.readUTF();
            if (stream.markSupported()) {
                try {
                    stream.reset();
                } catch (IOException e) {
                    stream.close();
                    stream = null;
                }
            } else {
                stream.close();
                stream = null;
            }

            // A single argument replaces "%U"; two or more replace "%0U", "%1U" and so on by
            // position.
            if (args != null) {
                int i;
                if (args.length == 1) {
                    text = replaceAll(text, "%U", args[0]);
                } else {
                    for (i = 0; i < args.length; ++i) {
                        text = replaceAll(text,
                                new StringBuffer()
                                .append("%").append(i).append("U").toString(),
                                args[i]);
                    }
                }
            }

            return text;
        } catch (IOException e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            stream = null;
            return "E";
        }
    }
}
