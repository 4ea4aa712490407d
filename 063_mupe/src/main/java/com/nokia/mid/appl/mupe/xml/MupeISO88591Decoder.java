package com.nokia.mid.appl.mupe.xml;

/**
 * Decodes text whose chars are the bytes of UTF-8 (as read from an ISO-8859-1 stream) back to
 * Unicode; text that is no valid UTF-8 is returned as it is.
 */
public class MupeISO88591Decoder {
    public String decode(String text) {
        byte[] b = new byte[text.length()];
        for (int i = 0; i < b.length; i++) {
            char c = text.charAt(i);
            if (c > 0xff) {
                return text;
            }
            b[i] = (byte) c;
        }
        try {
            String s = new String(b, "UTF-8");
            byte[] r = s.getBytes("UTF-8");
            if (r.length != b.length) {
                return text;
            }
            for (int i = 0; i < r.length; i++) {
                if (r[i] != b[i]) {
                    return text;
                }
            }
            return s;
        } catch (java.io.UnsupportedEncodingException e) {
            return text;
        }
    }
}
