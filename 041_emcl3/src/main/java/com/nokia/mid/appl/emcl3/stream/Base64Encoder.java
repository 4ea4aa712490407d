package com.nokia.mid.appl.emcl3.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes base64-encoded to a stream: lines of 76 characters ended by CRLF, or one
 * unbroken line (an encoded word). Bytes that do not fill a group of three wait for the next
 * call until finish(true) pads them.
 */
public final class Base64Encoder {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private final OutputStream out;
    private final byte[] group = new byte[3];
    private int pending;
    private int lineLength;
    private boolean oneLine;

    public Base64Encoder(OutputStream out) {
        this.out = out;
    }

    /** Begins a new encoded part. */
    public void start() {
        pending = 0;
        lineLength = 0;
    }

    public void encode(byte[] data, boolean oneLine) throws IOException {
        encode(data, 0, data.length, oneLine);
    }

    public void encode(byte[] data, int offset, int length, boolean oneLine) throws IOException {
        this.oneLine = oneLine;
        for (int i = offset; i < offset + length; i++) {
            group[pending++] = data[i];
            if (pending == 3) {
                writeGroup();
            }
        }
    }

    /** Sends what is encoded; at the end of the data (last) the remaining bytes are padded. */
    public void finish(boolean last) throws IOException {
        if (last && pending > 0) {
            writeGroup();
        }
        if (last) {
            lineLength = 0;
        }
        out.flush();
    }

    public void close() throws IOException {
        pending = 0;
        out.flush();
    }

    private void writeGroup() throws IOException {
        if (!oneLine && lineLength >= 76) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
        int bits = (group[0] & 0xff) << 16 | (pending > 1 ? (group[1] & 0xff) << 8 : 0)
                | (pending > 2 ? group[2] & 0xff : 0);
        for (int i = 0; i < 4; i++) {
            out.write(i <= pending ? ALPHABET[bits >> (18 - 6 * i) & 63] : '=');
        }
        lineLength += 4;
        pending = 0;
    }
}
