/*
 * Packs and unpacks the protocol's big-endian integers, raw byte ranges and two-byte-per-character
 * strings inside caller-supplied arrays, and formats an IPv4 address and a port for display. It
 * holds no state. Reads mask every byte with 0xff so signs never leak in, and writes keep only the
 * low bits. Text goes out through encodeString and comes back through decodeString, with decode
 * adding one hex step in front.
 */
package com.nokia.mid.appl.kqq4.qq.util;

/**
 * Big-endian reads and writes of the protocol's fields; strings are UTF-16BE (2 bytes a
 * character).
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static short readShort(byte[] data, int offset) {
        // Worked example: bytes 0xC3 0x50 give 0xC350, which the cast to short turns into -15536,
        // so callers mask with 0xffff when they need it unsigned.
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static long readInt(byte[] data, int offset) {
        // The first byte is widened to long before its shift so a top bit of 1 stays positive: FF
        // FF FF FF reads as 4294967295, not -1.
        return ((long) (data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Only the low 32 bits of value are written; anything above is dropped.
     */
    public static void writeInt(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void putUint32(byte[] data, int offset, long value) {
        writeInt(data, offset, value);
    }

    /** Copies length bytes of source to target at offset. */
    public static void writeBytes(byte[] target, int offset, byte[] source, int length) {
        System.arraycopy(source, 0, target, offset, length);
    }

    public static void putBytes(byte[] target, int offset, byte[] source, int length) {
        System.arraycopy(source, 0, target, offset, length);
    }

    /** Copies length bytes of source from offset into target. */
    public static void readBytes(byte[] source, int offset, byte[] target, int length) {
        System.arraycopy(source, offset, target, 0, length);
    }

    public static void copyBytes(byte[] target, int targetOffset, byte[] source, int sourceOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * Returns false when either array is null or shorter than length; with length 0 and two
     * non-null arrays it returns true.
     */
    public static boolean matches(byte[] a, byte[] b, int length) {
        if (a == null || b == null || a.length < length || b.length < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] encodeString(String text) {
        // Each char becomes two bytes, high byte first: "A" gives 00 41. A null text throws.
        byte[] data = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            data[2 * i] = (byte) (c >> 8);
            data[2 * i + 1] = (byte) c;
        }
        return data;
    }

    public static String decodeString(byte[] data) {
        StringBuffer text = new StringBuffer(data.length / 2);
        // The i + 1 bound drops a trailing odd byte instead of reading past the end.
        for (int i = 0; i + 1 < data.length; i += 2) {
            text.append((char) (((data[i] & 0xff) << 8) | (data[i + 1] & 0xff)));
        }
        return text.toString();
    }

    /** A text kept as hex digits of its UTF-16 bytes (as written by encodeString), back to text. */
    public static String decode(String hex) {
        // An odd-length hex string loses its last digit; a non-hex pair throws
        // NumberFormatException. Example: "0041" gives bytes 00 41, then "A".
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return decodeString(data);
    }

    public static String ipToString(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    public static String portToString(byte[] port) {
        // Example: bytes 0xC3 0x50 read as -15536, and the mask yields "50000".
        return String.valueOf(readShort(port, 0) & 0xffff);
    }
}
