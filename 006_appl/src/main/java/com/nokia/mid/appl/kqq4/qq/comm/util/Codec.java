package com.nokia.mid.appl.kqq4.qq.comm.util;

/**
 * The session cipher of the IM protocol: each body byte is XORed with the 16-byte session key
 * (cycled) and a running position byte. The client and the local server use the same one.
 */
public final class Codec {
    public byte[] encrypt(byte[] body, byte[] key) {
        return transform(body, 0, body.length, key);
    }

    public byte[] decrypt(byte[] data, int offset, int length, byte[] key) {
        return transform(data, offset, length, key);
    }

    private static byte[] transform(byte[] data, int offset, int length, byte[] key) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            byte k = key == null || key.length == 0 ? 0 : key[i % key.length];
            out[i] = (byte) (data[offset + i] ^ k ^ i);
        }
        return out;
    }
}
