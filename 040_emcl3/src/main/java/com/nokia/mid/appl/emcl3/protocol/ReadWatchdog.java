/*
 * Reads input byte by byte from UiFactory.reader into UiFactory.buffer while a background thread
 * checks that no single read blocks too long. Before each read the read methods store the current
 * time in lastReadTime, and they reset it to -200 afterwards. run compares that time with the
 * clock and, after 60 seconds, closes and clears the reader. The constructor starts the thread,
 * which loops while running is true; each read method sets running to false when it returns or
 * fails, and stop does the same. On an IOException the read methods clear UiFactory.connecting,
 * reader and writer.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.UiFactory;

import java.io.IOException;

public class ReadWatchdog implements Runnable {
    /**
     * -200 means no read in progress; otherwise the time the current blocking read began. Volatile
     * so the monitor thread sees each update.
     */
    volatile long lastReadTime;
    Thread thread;
    /**
     * Set false before each read and true when a read method returns or throws.
     */
    boolean inRead;
    /**
     * Loop flag for run; cleared by stop, by run itself after a timeout, and by each read method
     * when it finishes.
     */
    volatile boolean running;

    public ReadWatchdog() {
        // Starts idle so the monitor does nothing until a read begins.
        this.lastReadTime = -200L;
        this.thread = null;
        if (this.thread == null) {
            this.running = true;
            (this.thread = new Thread((Runnable)this)).start();
        }
    }

    /**
     * Spins without sleeping while running is true. The time is checked again inside the lock
     * because a read may finish between the outer check and entering it; the reader is closed only
     * if a read is still in progress.
     */
    public void run() {
        // drop the reader when a single read blocks for more than a minute
        while (this.running) {
            if (this.lastReadTime > -200L) {
                synchronized (this) {
                    if (System.currentTimeMillis() - this.lastReadTime > 60000L && this.lastReadTime > -200L) {
                        UiFactory.sleep(10);
                        try {
                            UiFactory.reader.close();
                        } catch (Exception e) {
                        }
                        // Clearing the reader also ends readLine's loop at its next check.
                        UiFactory.reader = null;
                        this.running = false;
                        UiFactory.sleep(50);
                    }
                }
            }
        }
    }

    /**
     * Reads into UiFactory.buffer from offset in one of three modes and returns the position after
     * the last stored byte. With a terminator it reads until isEndOfResponse finds the terminator
     * among the recent bytes or the stream ends. With count > 0 it reads count bytes unless the
     * stream ends first. Otherwise it reads one line, storing neither CR nor LF.
     */
    public int readUntil(final int offset, final int count, final String terminator) throws IOException {
        int position = offset;
        int readCount = 0;
        boolean done = false;
        final int remaining = count;
        final int end = offset + count;
        boolean found = false;
        try {
            this.lastReadTime = -200L;
            if (terminator != null) {
                do {
                    this.inRead = false;
                    synchronized (this) {
                        this.lastReadTime = System.currentTimeMillis();
                    }
                    final int value = UiFactory.reader.read();
                    synchronized (this) {
                        this.lastReadTime = -200L;
                    }
                    // A full buffer becomes an IOException, which the catch below turns into
                    // cleared streams.
                    if (position >= UiFactory.buffer.length) {
                        throw new IOException((String)null);
                    }
                    UiFactory.buffer[position] = (byte)value;
                    ++position;
                    found = this.isEndOfResponse(count, value, position, end, remaining, terminator);
                    // End of stream ends the loop as well.
                    if (value < 0) {
                        found = true;
                    }
                } while (!found);
            }
            else if (count > 0) {
                do {
                    this.inRead = false;
                    synchronized (this) {
                        this.lastReadTime = System.currentTimeMillis();
                    }
                    final int value = UiFactory.reader.read();
                    synchronized (this) {
                        this.lastReadTime = -200L;
                    }
                    if (value < 0) {
                        break;
                    }
                    UiFactory.buffer[position] = (byte)value;
                    ++readCount;
                    ++position;
                    if (readCount == count) {
                        done = true;
                    }
                } while (!done);
            }
            else {
                int value;
                do {
                    this.inRead = false;
                    synchronized (this) {
                        this.lastReadTime = System.currentTimeMillis();
                    }
                    value = UiFactory.reader.read();
                    synchronized (this) {
                        this.lastReadTime = -200L;
                    }
                    // CR and LF are not stored, so the line text lies between offset and the
                    // returned position.
                    if (value != 13 && value != 10 && value != -1) {
                        UiFactory.buffer[position] = (byte)value;
                        ++position;
                    }
                } while (value > -1 && !this.isEndOfResponse(count, value, position, end, remaining, terminator));
            }
            this.inRead = true;
            this.running = false;
            return position;
        }
        catch (IOException e) {
            UiFactory.connecting = false;
            UiFactory.reader = null;
            UiFactory.writer = null;
            this.inRead = true;
            this.running = false;
            throw e;
        }
        finally {
            this.inRead = true;
            this.running = false;
        }
    }

    /**
     * Reads one line into UiFactory.buffer starting at offset, keeping its CR and LF, and returns
     * the position after the line feed: offset 10 and '+OK\r\n' give 15. Pop3Client reads every
     * watchdog-mode reply through this, passing its current length to append lines. The loop also
     * stops at end of stream or once the monitor thread has cleared the reader; a full buffer
     * throws an IOException.
     */
    public int readLine(final int offset) throws IOException {
        int position = offset;
        try {
            this.lastReadTime = -200L;
            int value;
            do {
                this.inRead = false;
                synchronized (this) {
                    this.lastReadTime = System.currentTimeMillis();
                }
                value = UiFactory.reader.read();
                synchronized (this) {
                    this.lastReadTime = -200L;
                }
                if (position >= UiFactory.buffer.length) {
                    throw new IOException((String)null);
                }
                UiFactory.buffer[position] = (byte)value;
                ++position;
            } while (value > -1 && UiFactory.reader != null && value != 10);
            this.inRead = true;
            this.running = false;
            return position;
        }
        catch (IOException e) {
            UiFactory.connecting = false;
            UiFactory.reader = null;
            UiFactory.writer = null;
            this.running = false;
            throw e;
        }
        finally {
            this.inRead = true;
            this.running = false;
        }
    }

    /**
     * Reads a reply into UiFactory.buffer from offset and returns the end position. Single-line
     * mode drops CR and LF and stops at a line feed or end of stream. Multi-line mode keeps every
     * byte and stops at the line feed of a line whose fourth character is a space.
     */
    public int readResponseLine(final int offset, final boolean multiLine) throws IOException {
        int position = offset;
        int value = 0;
        int column = 0;
        int markPosition = 0;
        try {
            this.lastReadTime = -200L;
            if (!multiLine) {
                int read;
                boolean endOfStream;
                do {
                    this.inRead = false;
                    synchronized (this) {
                        this.lastReadTime = System.currentTimeMillis();
                    }
                    read = UiFactory.reader.read();
                    synchronized (this) {
                        this.lastReadTime = -200L;
                        endOfStream = (read == -1);
                    }
                    if (read != 13 && read != 10 && read != -1) {
                        UiFactory.buffer[position] = (byte)read;
                        ++position;
                    }
                } while (read != 10 && !endOfStream);
            }
            else if (multiLine) {
                // the reply ends with a line whose fourth character is a space
                do {
                    this.inRead = false;
                    // A line feed stored on the previous pass starts a new line, so the column
                    // count restarts.
                    if (value == 10) {
                        column = 0;
                    }
                    synchronized (this) {
                        this.lastReadTime = System.currentTimeMillis();
                    }
                    value = UiFactory.reader.read();
                    synchronized (this) {
                        this.lastReadTime = -200L;
                    }
                    if (value < 0) {
                        break;
                    }
                    UiFactory.buffer[position] = (byte)value;
                    if (column > -1) {
                        ++column;
                    }
                    // Example: for '250-a\r\n250 b\r\n' the fourth characters are '-' and then '
                    // ', so only the second line feed ends the loop.
                    if (column == 4) {
                        markPosition = position;
                    }
                    ++position;
                } while (UiFactory.buffer[markPosition] != 32 || value != 10);
            }
            this.inRead = true;
            this.running = false;
        }
        catch (IOException e) {
            UiFactory.connecting = false;
            UiFactory.reader = null;
            UiFactory.writer = null;
            this.inRead = true;
            this.running = false;
            throw e;
        }
        finally {
            this.running = false;
            this.inRead = true;
        }
        return position;
    }

    /**
     * Decides for readUntil whether reading stops, in the same three modes. With a terminator, the
     * terminator's bytes are searched between searchStart and position. In count mode it stops at
     * end, at end of stream or when no count remains; in line mode it stops at a line feed.
     */
    public boolean isEndOfResponse(final int count, final int value, final int position, final int end, final int remaining, final String terminator) {
        boolean result = false;
        if (terminator != null) {
            // A zero byte or end of stream never matches here; readUntil handles end of stream
            // itself.
            if (value > 0) {
                // Limits the search to at most the last 1024 bytes: end 0, remaining 0, value 10
                // and position 2000 give max(max(0, 10), 976) = 976.
                final int searchStart = Math.max(Math.max(end - remaining, value - end), position - 1024);
                if (UiFactory.indexOfBytes(UiFactory.buffer, terminator.getBytes(), searchStart, position, true) != -1) {
                    result = true;
                }
            }
        }
        else if (count > 0) {
            if (position >= end || value <= -1 || remaining <= 0) {
                result = true;
            }
        }
        else if (value == 10) {
            result = true;
        }
        return result;
    }

    /**
     * Ends the run loop at its next check and drops the thread reference; the thread is not
     * interrupted.
     */
    public void stop() {
        this.running = false;
        this.thread = null;
    }
}
