package com.nokia.mid.appl.vira;

/**
 * Consumer interface for processing bytes.
 */
public interface ByteConsumer {
    /**
     * Accepts a byte with its index.
     *
     * @param b the byte value
     * @param index the index of the byte
     */
    void accept(byte b, int index);
}
