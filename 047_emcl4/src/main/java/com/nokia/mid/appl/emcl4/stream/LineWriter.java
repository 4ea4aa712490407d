/*
 * Collects bytes in a caller-given buffer and passes them to output on flush, in chunks of at most
 * 1460 bytes, with output flushed after each chunk. The array writes only append. The single-byte
 * write flushes by itself once 1460 bytes wait, but only while terminated is set.
 */
package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.OutputStream;

public final class LineWriter
        extends OutputStream {

    private byte[] buf;
    private int count;
    public OutputStream output;
    public boolean terminated;

    public LineWriter(byte[] buffer) {
        buf = buffer;
        count = 0;
    }

    private void writeChunk(int aLength) throws IOException {
        try {
            // With terminated off, the chunk is dropped from the buffer without being written.
            if (terminated) {
                output.write(buf, 0, aLength);
                output.flush();
            }
            // Moves the unsent rest to the front, so the next chunk again starts at index 0.
            System.arraycopy(buf, aLength, buf, 0, count - aLength);
            count -= aLength;
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public final void flush() throws IOException {
        if (count > 0) {
            // Example: 3000 waiting bytes go out as 1460, 1460, then 80.
            while (count > 1460) {
                writeChunk(1460);
            }
            writeChunk(count);
        }
    }

    public final void write(byte b[]) {
        System.arraycopy(b, 0, buf, count, b.length);
        count += b.length;
    }

    public final void write(byte b[], int off, int len) {
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public final void write(int b) throws IOException {
        try {
            buf[count] = (byte) b;
            count++;

            if (terminated && count >= 1460) {
                flush();
            }
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Drops waiting bytes without writing them.
     */
    public final void reset() {
        count = 0;
    }
}
