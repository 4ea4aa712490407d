/*
 * Scans a string from its start or its end and returns the first strong direction it finds.
 * Characters that are neither in the right-to-left ranges nor letters are skipped.
 */
package com.nokia.mid.appl.vira;

/**
 * Text direction of a string from its strong characters: -1 unknown, 0 left to right, 1 right to
 * left (Hebrew and Arabic letters).
 */
final class BidiUtil {

    private BidiUtil() {
    }

    static byte getStartDirection(String text) {
        // Null or empty text gives -1, and so does text with no strong character. For "123 abc"
        // the digits and space are skipped and 'a' gives 0.
        for (int i = 0; text != null && i < text.length(); i++) {
            byte d = direction(text.charAt(i));
            if (d != -1) {
                return d;
            }
        }
        return -1;
    }

    static byte getEndDirection(String text) {
        for (int i = text == null ? -1 : text.length() - 1; i >= 0; i--) {
            byte d = direction(text.charAt(i));
            if (d != -1) {
                return d;
            }
        }
        return -1;
    }

    private static byte direction(char c) {
        // The right-to-left ranges are tested first, so a character in them gives 1 even if it
        // would also count as a letter.
        if ((c >= 0x0590 && c <= 0x08ff) || (c >= 0xfb1d && c <= 0xfdff) || (c >= 0xfe70 && c <= 0xfeff)) {
            return 1;
        }
        if (Character.isUpperCase(c) || Character.isLowerCase(c) || (c >= 0x00c0 && c < 0x0590)) {
            return 0;
        }
        return -1;
    }
}
