/*
 * Reads bytes one at a time from ConnectionHolder.input into ConnectionHolder.buffer while a
 * background thread watches for stalls. Before each blocking read, the reader stores the current
 * time in lastReadTime, and afterwards it resets the field to the sentinel -200. The thread,
 * started by the constructor, closes and nulls the input stream once a single read has been
 * pending for more than 60 seconds. Every read method clears running on exit. An IOException in
 * any of them clears connected and drops both shared streams.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.ConnectionHolder;

import java.io.IOException;

public final class ReadWatchdog
        implements Runnable {
    /**
     * Start time of the read in progress, or -200 when no read is pending. It is volatile and is
     * written under the object's lock so the watch thread sees it.
     */
    volatile long lastReadTime;
    /**
     * Keeps the watch loop going. It is set true when the thread starts and cleared by stop, by
     * the thread after a timeout, and at the end of every read method.
     */
    volatile boolean running;
    Thread thread;

    /**
     * thread is always null at the check, so each instance starts exactly one watch thread as soon
     * as it is built.
     */
    public ReadWatchdog() {
        lastReadTime = -200L;
        thread = null;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // drops the input stream when a single read blocks for more than a minute
    public final void run() {
        running = true;
        do {
            // The first check runs without the lock to stay cheap while idle. The condition is
            // tested again inside the lock, so a read that has just finished is not taken for a
            // stall.
            if (lastReadTime > -200L) {
                synchronized (this) {
                    if (System.currentTimeMillis() - lastReadTime > 60000L && lastReadTime > -200L) {
                        ConnectionHolder.pause(10);
                        try {
                            ConnectionHolder.input.close();
                        } catch (Exception e) {
                        }
                        ConnectionHolder.input = null;
                        running = false;
                        ConnectionHolder.pause(50);
                    }
                }
            }
        } while (running);
    }

    /**
     * Reads single bytes into ConnectionHolder.buffer from offset and returns the end offset. With
     * a terminator, it stops once the terminator appears among the recent bytes or at end of
     * stream, and it stores the -1 as a byte too. With a positive length, it stops after length
     * bytes or at end of stream. Otherwise it reads one line and drops CR and LF bytes.
     */
    public final int readUntil(int offset,
                               int length,
                               String terminator)
            throws IOException {
        int pos = offset;
        int count = 0;
        int expected = length;
        int end = offset + length;
        boolean done = false;
        try {
            lastReadTime = -200L;
            if (terminator != null) {
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    int read = ConnectionHolder.input.read();
                    synchronized (this) {
                        lastReadTime = -200L;
                    }
                    ConnectionHolder.buffer[pos] = (byte) read;
                    pos++;
                    done = isTerminated(length, read, pos, end, expected, terminator);
                    if (read < 0) {
                        done = true;
                    }
                } while (!done);

            } else if (length > 0) {
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    int read = ConnectionHolder.input.read();
                    synchronized (this) {
                        lastReadTime = -200L;
                    }
                    if (read < 0) {
                        break;
                    }
                    ConnectionHolder.buffer[pos] = (byte) read;
                    count++;
                    pos++;
                    if (count == length) {
                        done = true;
                    }
                } while (!done);
            } else {
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    int read = ConnectionHolder.input.read();
                    synchronized (this) {
                        lastReadTime = -200L;

                    }
                    if (read < 0) {
                        break;
                    }
                    if (read != 13 && read != 10) {
                        ConnectionHolder.buffer[pos] = (byte) read;
                        pos++;
                    }
                    done = isTerminated(length, read, pos, end, expected, terminator);
                } while (!done);
            }
            running = false;
        } catch (IOException ioexception) {
            ConnectionHolder.connected = false;
            ConnectionHolder.input = null;
            ConnectionHolder.output = null;
            running = false;
            throw ioexception;
        } finally {
            running = false;
        }
        return pos;
    }

    /**
     * Reads one line, including its line feed, into ConnectionHolder.buffer from offset and
     * returns the offset just past it. For example, offset 0 and "+OK\r\n" return 5. It also stops
     * at end of stream, storing the -1 as a byte, or when the watch thread has nulled the input.
     * Writing past the end of the buffer raises IOException.
     */
    public final int readLine(int offset)
            throws IOException {
        int pos = offset;
        int read;
        try {
            lastReadTime = -200L;
            do {
                synchronized (this) {
                    lastReadTime = System.currentTimeMillis();
                }
                read = ConnectionHolder.input.read();
                synchronized (this) {
                    lastReadTime = -200L;
                }
                if (pos >= ConnectionHolder.buffer.length) {
                    throw new IOException((String) null);
                }
                ConnectionHolder.buffer[pos] = (byte) read;
                pos++;
            } while (read > -1 && ConnectionHolder.input != null && read != 10);
            running = false;
        } catch (IOException ioexception) {
            ConnectionHolder.connected = false;
            ConnectionHolder.input = null;
            ConnectionHolder.output = null;
            running = false;
            throw ioexception;
        } finally {
            running = false;
        }
        return pos;
    }

    /**
     * Without multiline, reads one line, drops CR and LF, and returns the offset past the last
     * byte kept. With multiline, every byte is kept. For example, "250 OK\r\n" ends the read,
     * while "250-X\r\n" lets it continue to the next line.
     */
    public final int readMultiline(int offset,
                                   boolean multiline)
            throws AlertException, IOException {
        int pos = offset;
        int read = 0;
        int column = 0;
        int marker = 0;
        try {
            lastReadTime = -200L;
            if (!multiline) {
                boolean eof;
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    read = ConnectionHolder.input.read();
                    synchronized (this) {
                        lastReadTime = -200L;
                        eof = read == -1;
                    }
                    if (read != 13 && read != 10 && read != -1) {
                        ConnectionHolder.buffer[pos] = (byte) read;
                        pos++;
                    }
                } while (read != 10 && !eof);
            } else if (multiline) {
                // ends on a line feed once the fourth byte of a line is a space
                do {
                    // column restarts at each new line, so marker moves to the fourth byte of
                    // every line. A line shorter than four bytes leaves marker where the previous
                    // line set it.
                    if (read == 10) {
                        column = 0;
                    }
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    read = ConnectionHolder.input.read();
                    synchronized (this) {
                        lastReadTime = -200L;
                    }
                    if (read < 0) {
                        break;
                    }
                    ConnectionHolder.buffer[pos] = (byte) read;
                    if (column > -1) {
                        column++;
                    }
                    if (column == 4) {
                        marker = pos;
                    }
                    pos++;
                } while (ConnectionHolder.buffer[marker] != 32 || read != 10);

            }
            running = false;
        } catch (IOException ioexception) {
            ConnectionHolder.connected = false;
            ConnectionHolder.input = null;
            ConnectionHolder.output = null;
            running = false;
            throw ioexception;
        } finally {
            running = false;
        }
        return pos;
    }

    /**
     * Clears running, which ends the watch loop at its next check, and drops the thread reference.
     */
    public final void stop() {
        running = false;
        thread = null;
    }

    /**
     * With a terminator, searches for it between from and pos only for positive bytes. from is the
     * largest of end-expected, read-end and pos-1024. Because end is offset plus length and
     * expected equals length, end-expected is the start offset. The search therefore never reaches
     * back past the read's start or more than 1024 bytes. For example, offset 100 and pos 1500
     * search from 476. With a positive length, the read ends at end of stream or when pos reaches
     * end. Otherwise it ends at a line feed.
     */
    private static boolean isTerminated(int length,
                                        int read,
                                        int pos,
                                        int end,
                                        int expected,
                                        String terminator) {
        boolean flag = false;
        if (terminator != null) {
            if (read > 0) {
                int from = Math.max(Math.max(end - expected, read - end), pos - 1024);
                if (ConnectionHolder.indexOf(ConnectionHolder.buffer, terminator.getBytes(), from, pos, true) != -1) {
                    flag = true;
                }
            }
        } else if (length > 0) {
            if (pos >= end || read <= -1 || expected <= 0) {
                flag = true;
            }
        } else if (read == 10) {
            flag = true;
        }
        return flag;
    }
}
