/*
 * Reads server replies byte by byte from an input stream into a caller-supplied buffer, returning
 * the position after the last stored byte. Around each blocking read, lastActivity holds the time
 * the read began, and -200 otherwise. A watchdog thread started by the constructor checks this
 * stamp and, after more than a minute in one read, drops the input stream. Each read method sets
 * running false as it exits, which also ends the watchdog loop.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.AppUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResponseCache implements Runnable {
    /**
     * -200 means no read is in progress; the watchdog ignores any value not above it.
     */
    long lastActivity = -200;
    Thread thread = null;
    volatile boolean running;
    public boolean endFound = false;
    private InputStream input;
    byte[] buffer = null;
    private TransferController handler;

    public ResponseCache(InputStream source, OutputStream sink, TransferController listener, byte[] buffer) throws IOException, ProtocolException {
        this.input = source;
        this.handler = listener;
        this.buffer = buffer;
        if (this.thread == null) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    // Watchdog: drops the input stream when a single read blocks for more than a minute.
    public final void run() {
        // Polls without pausing; the stamp is tested again under the lock so that a read which
        // just ended and reset it to -200 is not taken for a stalled one.
        do {
            if (lastActivity > -200) {
                synchronized (this) {
                    if (System.currentTimeMillis() - lastActivity > (long) (1000 * 60) && lastActivity > -200) {
                        // With input gone, readData's loops stop at their input != null test, and
                        // any later input.read() call fails with a NullPointerException.
                        input = null;
                        running = false;
                    }
                }
            }
        } while (running);
    }

    /**
     * The arguments choose the mode: a terminator reads until its bytes appear; a positive
     * expectedLength reads that many bytes (from pos 0 with expectedLength 5, it returns 5);
     * otherwise one line is read without its CR and LF.
     */
    public final int readUntil(int pos, int expectedLength, String terminator) throws IOException {
        int ch = 0;
        boolean done = false;
        int count = 0;
        int limit = pos + expectedLength;
        int maxLength = expectedLength;
        try {
            lastActivity = -200;
            if (terminator != null) {
                do {
                    if (pos >= buffer.length) {
                        break;
                    }
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    ch = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                    // On end of stream, -1 is stored as byte 0xFF and still counted in pos.
                    buffer[pos++] = (byte) ch;
                    done = this.
                            isReadComplete(expectedLength, ch, pos, limit, maxLength, terminator);
                    if (ch < 0)
                        done = true;
                } while (!done);
            } else if (expectedLength > 0) {
                do {
                    if (pos >= buffer.length) {
                        break;
                    }
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    ch = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                    buffer[pos++] = (byte) ch;
                    count++;
                    if (count == expectedLength)
                        done = true;
                    // Stops one byte short of the buffer size, e.g. 99 bytes for a 100-byte buffer
                    // starting at pos 0.
                    if (count == (buffer.length - 1)) {
                        break;
                    }
                } while (!done);

            } else {
                do {
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    ch = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                    // Once the buffer is full, bytes are still read but dropped until the line
                    // ends.
                    if (ch != 13 && ch != 10 && pos < buffer.length) {
                        buffer[pos++] = (byte) ch;
                    }
                    // With no terminator and no positive length, isReadComplete finishes on LF;
                    // end of stream is caught by the next check.
                    done = this.
                            isReadComplete(expectedLength, ch, pos, limit, maxLength, terminator);
                    if (ch < 0)
                        done = true;
                } while (!done);
            }
            running = false;
            return pos;
        } catch (IOException ioe) {
            // After an I/O failure the stream is dropped, so later reads on this object fail too.
            input = null;
            running = false;
            throw ioe;
        } finally {
            // Whatever the outcome, running ends false, which lets the watchdog thread exit.
            running = false;
        }
    }

    /**
     * In multipart mode, reads until the buffer holds CRLF.CRLF, the stream ends, input is
     * dropped, or buffer.length - 1 is reached; otherwise reads one line including its LF.
     */
    public final int readData(int pos, boolean isMultipart) throws IOException {
        int ch;
        endFound = false;
        try {
            lastActivity = -200;
            if (isMultipart) {
                do {
                    if (pos >= buffer.length) {
                        break;
                    }
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    ch = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                    buffer[pos++] = (byte) ch;
                    if (ch == 10) {
                        // Searched only after each LF, from index 0 up to pos, so endFound tells
                        // the caller whether the terminator was seen.
                        endFound = AppUtils.indexOfString(buffer, "\r\n." +
                                "\r\n", 0, pos) > -1;
                        if (endFound) {
                            break;
                        }
                    }
                } while (pos < (buffer.length - 1) && ch > -1 && input != null);
            } else {
                do {
                    if (pos >= buffer.length) {
                        break;
                    }
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    ch = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                    buffer[pos++] = (byte) ch;
                } while (ch > -1 && input != null && ch != 10);
            }
            running = false;
        } catch (IOException ioe) {
            input = null;
            running = false;
            throw ioe;
        } finally {
            running = false;
        }
        return pos;
    }

    /**
     * Without response text, reads one line and stores no CR, LF or end-of-stream value; with it,
     * keeps reading lines as described below.
     */
    public final int readResponse(int pos, boolean hasResponseText) throws ProtocolException,
            IOException {
        boolean end;
        int read = 0, spaceCount = 0, currentChar = 0;

        try {
            lastActivity = -200;

            if (!hasResponseText) {
                do {
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    currentChar = input.read();
                    synchronized (this) {
                        lastActivity = -200;
                        if (currentChar == -1) {
                            end = true;
                        } else {
                            end = false;
                        }
                    }
                    if (currentChar != 13 && currentChar != 10 && currentChar != -1
                            && pos < buffer.length) {
                        buffer[pos++] = (byte) currentChar;
                    }
                } while (currentChar != 10 && !end);
            } else {
                if (hasResponseText) {
                    do {
                        // A LF read on the previous pass starts a new line, so the count of the
                        // line's bytes restarts.
                        if (read == 10) {
                            spaceCount = 0;
                        }
                        if (pos >= buffer.length) {
                            break;
                        }
                        synchronized (this) {
                            lastActivity = System.currentTimeMillis();
                        }
                        read = input.read();
                        synchronized (this) {
                            lastActivity = -200;
                        }
                        buffer[pos++] = (byte) read;
                        if (spaceCount > -1) {
                            spaceCount++;
                        }
                        // After a line's fourth byte, currentChar points at its fifth: for "1234
                        // x" at index 0 it becomes 4, that slot then holds the space, and the LF
                        // ends the loop. Lines shorter than four bytes keep the earlier
                        // currentChar.
                        if (spaceCount == 4) {
                            currentChar = pos;
                        }
                    } while (pos < buffer.length && (buffer[currentChar] != ' ' || read != 10));
                }
            }
            running = false;
        } catch (IOException ioe) {
            input = null;
            running = false;
            throw ioe;
        } finally {
            running = false;
        }
        return pos;
    }

    /**
     * readUntil passes expectedLength as totalRead and maxLength as start, so in that call both
     * hold the same value.
     */
    private boolean isReadComplete(int totalRead, int lastChar, int pos,
            int limit, int start, String terminator) {
        boolean isComplete = false;
        if (terminator != null) { // Read until terminator
            if (lastChar > 0) {
                // The search starts no earlier than pos - 1024, e.g. at 1976 for pos 3000. A
                // lastChar of 0 or -1 skips the search.
                int startIndex = Math.max(Math.max(0, lastChar - limit), pos - 1024);
                isComplete = AppUtils.indexOfBytes(this.buffer, terminator.getBytes(),
                        startIndex, pos, true) != -1;
            }
        } else {
            // From readUntil this branch runs only in line mode, where expectedLength is not
            // positive, so there completion is a LF.
            if (totalRead > 0) { // Read only max allowed characters
                isComplete = pos >= limit;
                if (!isComplete) {
                    isComplete = (lastChar <= -1 || start <= 0);
                }
            } else {
                isComplete = lastChar == 10; // Read until EOL
            }
        }
        return isComplete;
    }

    /**
     * Only clears the flag and the reference; a read already blocked in input.read() keeps
     * waiting.
     */
    public final void stop() {
        this.running = false;
        this.thread = null;
    }
}
