package com.nokia.mid.appl.emcl2.stream;

import com.nokia.mid.appl.emcl2.MailUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that collects written bytes in the shared buffer and
 * writes them out in chunks of 1460 bytes.
 * <p>
 * Write and flush failures set {@link com.nokia.mid.appl.emcl2.MailUtil#connected} to false.
 */
public class ChunkedOutputStream extends OutputStream {

    /** Buffer fill level at which {@link #write(int)} flushes. */
    private final int CHUNK_SIZE = 1460;

    /** Number of bytes currently in the buffer. */
    private int count;

    /** Underlying output stream. */
    public OutputStream output;

    /** When true, buffered bytes are written to {@link #output} on flush and when the buffer reaches chunk size. */
    public boolean autoFlush;

    public ChunkedOutputStream() {
        count = 0;
    }

    /**
     * Writes one byte into the buffer; flushes when the chunk threshold is reached.
     *
     * @param b byte value
     * @throws IOException if the flush fails (connection marked dead)
     */
    public void write(int b) throws IOException {
        try {
            // Bytes go into the shared MailUtil buffer at the current fill level. With autoFlush
            // off nothing drains it, so count keeps rising.
            MailUtil.buffer[count] = (byte) b;
            count++;
            if (autoFlush && count >= CHUNK_SIZE) {
                flush();
            }
        } catch (IOException e) {
            MailUtil.connected = false;
            // The connection flag is cleared first, and only the message is kept in the rethrown
            // exception.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes buffered bytes to the underlying stream. No-op when the buffer is empty
     * or {@link #autoFlush} is false.
     *
     * @throws IOException on write failure (marks connection dead)
     */
    public void flush() throws IOException {
        try {
            if (autoFlush && count > 0) {
                output.write(MailUtil.buffer, 0, count);
                // Reset only after a successful write, so a failed write leaves the bytes counted.
                count = 0;
            }
        } catch (IOException e) {
            MailUtil.connected = false;
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Copies without checking the chunk threshold or autoFlush, so bytes stay buffered until
     * flush() is called.
     */
    public void write(byte[] b) {
        System.arraycopy(b, 0, MailUtil.buffer, count, b.length);
        count += b.length;
    }

    public void write(byte[] b, int off, int len) {
        System.arraycopy(b, off, MailUtil.buffer, count, len);
        count += len;
    }

    /** Discards buffered bytes without writing them. */
    public void reset() {
        count = 0;
    }

    /**
     * Returns the number of bytes currently in the buffer.
     *
     * @return byte count
     */
    public int getCount() {
        return count;
    }
}
