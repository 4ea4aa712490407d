package com.nokia.mid.appl.mupe.xml;

/**
 * Base64 decoding for the "&u16;" text of the XML wire format: each decoded byte is one char
 * (0..255) of the returned buffer.
 */
public class Base64Codec {
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static StringBuffer decode(String text) {
        StringBuffer out = new StringBuffer();
        int bits = 0, count = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.append((char) ((bits >> count) & 0xff));
            }
        }
        return out;
    }
}
