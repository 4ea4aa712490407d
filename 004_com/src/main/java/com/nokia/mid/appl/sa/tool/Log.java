package com.nokia.mid.appl.sa.tool;

/**
 * The library's log. Errors go to System.err; notes (the trace of every message) go to System.out
 * only when the system property "sa.log" is set.
 */
public class Log {

    private static final boolean NOTES = System.getProperty("sa.log") != null;

    public static void note(String text) {
        if (NOTES) {
            System.out.println(text);
        }
    }

    public static void note(String text, Throwable t) {
        note(text + ": " + t);
    }

    public static void note(String where, String text) {
        note(where + ": " + text);
    }

    public static void note(String text, byte[] data, int length) {
        if (NOTES) {
            StringBuffer hex = new StringBuffer(text).append(':');
            for (int i = 0; i < length && i < data.length; i++) {
                hex.append(' ').append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
            }
            System.out.println(hex);
        }
    }

    public static void error(String text) {
        System.err.println(text);
    }

    public static void error(String text, Throwable t) {
        System.err.println(text + ": " + t);
    }

    public static void error(String text, int code) {
        System.err.println(text + ": " + code);
    }
}
