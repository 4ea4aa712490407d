package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Encodes bytes as base64 into the underlying stream (the session's LineWriter). Up to two bytes
 * wait for their group between writes; finish(true) writes them with padding. With wrapLines set,
 * a CR LF follows every 76 characters.
 */
public final class Base64OutputStream extends OutputStream {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    public boolean wrapLines = true;
    private final OutputStream out;
    private final int[] pending = new int[3];
    private int pendingCount;
    private int lineLength;

    public Base64OutputStream(OutputStream out) {
        this.out = out;
    }

    /** Checks that the charset of the encoded text is known. */
    public void setCharset(String charset) throws UnsupportedEncodingException {
        "".getBytes(charset);
    }

    public void write(int b) throws IOException {
        pending[pendingCount++] = b & 0xff;
        if (pendingCount == 3) {
            writeGroup(3);
        }
    }

    public void write(byte[] b, int off, int len, boolean finish) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
        if (finish) {
            finish(true);
        }
    }

    public void encode(byte[] b, boolean finish) throws IOException {
        write(b, 0, b.length, finish);
    }

    /** With pad, writes the waiting bytes as a padded group; then flushes the stream. */
    public void finish(boolean pad) throws IOException {
        if (pad && pendingCount > 0) {
            writeGroup(pendingCount);
        }
        out.flush();
    }

    /** Drops waiting bytes and starts a new line count. */
    public void reset() {
        pendingCount = 0;
        lineLength = 0;
    }

    private void writeGroup(int n) throws IOException {
        int bits = pending[0] << 16 | (n > 1 ? pending[1] << 8 : 0) | (n > 2 ? pending[2] : 0);
        for (int i = 0; i < 4; i++) {
            out.write(i <= n ? ALPHABET[bits >> (18 - 6 * i) & 63] : '=');
        }
        pendingCount = 0;
        lineLength += 4;
        if (wrapLines && lineLength >= 76) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
    }
}
