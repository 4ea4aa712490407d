package com.nokia.mid.appl.vira;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding: a form value (application/x-www-form-urlencoded), or literal text put into a URL
 * or message, which keeps the characters a URL may hold and escapes the others as UTF-8.
 */
public final class UrlEncoder {

    private static final String HEX = "0123456789ABCDEF";
    private static final String URL_CHARS = "-_.!~*'();/?:@&=+$,#%";

    private UrlEncoder() {
    }

    /**
     * Encodes a form value in the given character encoding (UTF-8 where the phone lacks it). Null
     * gives "".
     */
    public static String encode(String value, String encoding) {
        if (value == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            bytes = utf8(value);
        }
        return escape(bytes, "-_.*", true);
    }

    public static String encodeLiteral(String text) {
        return escape(utf8(text), URL_CHARS, false);
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    private static String escape(byte[] bytes, String kept, boolean form) {
        StringBuffer buf = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || (b < 128 && kept.indexOf(b) >= 0)) {
                buf.append((char) b);
            } else if (b == ' ' && form) {
                buf.append('+');
            } else {
                buf.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return buf.toString();
    }
}
