package com.nokia.mid.appl.kqq4.qq.comm.util;

/** The password's bytes for the login packet: UTF-8. */
public final class Charset {
    private Charset() {
    }

    public static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
