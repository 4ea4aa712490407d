package com.nokia.mid.appl.sensor.util;

/**
 * Writes bytes as hexadecimal text, two lower-case digits a byte.
 */
public final class HexEncoder {

    private static final String DIGITS = "0123456789abcdef";

    public static String encode(byte[] data) {
        StringBuffer text = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            text.append(DIGITS.charAt((data[i] >> 4) & 0x0F)).append(DIGITS.charAt(data[i] & 0x0F));
        }
        return text.toString();
    }
}
