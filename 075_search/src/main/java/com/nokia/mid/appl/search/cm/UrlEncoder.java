package com.nokia.mid.appl.search.cm;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding of query values: letters, digits and "-_.*" stay, a space becomes "+", every other
 * byte of the text's encoding becomes "%XX".
 */
public class UrlEncoder {

    /** Encodes the text's UTF-8 bytes. */
    public static String encode(String s) {
        return encode(s, "UTF-8");
    }

    /** Encodes the text's ISO-8859-1 bytes, for plugins whose encoding is ISO-8859-1. */
    public static String encode_eniro(String s) {
        return encode(s, "ISO-8859-1");
    }

    private static String encode(String s, String charset) {
        if (s == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
