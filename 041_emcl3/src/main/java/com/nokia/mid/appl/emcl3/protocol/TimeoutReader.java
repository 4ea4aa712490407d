/*
 * Reads bytes one at a time from MailUtils.inputStream into MailUtils.dataBuffer, while a watchdog
 * thread started by the constructor watches each blocking read. Before each read, lastReadTime is
 * set to the current time, and afterwards back to the idle value -200. If a read stays blocked for
 * more than 60 s, the watchdog closes and nulls the stream, so the read ends. Every read method
 * returns the index just past the last stored byte and clears running on exit. On an IOException
 * it also nulls both MailUtils streams and clears connecting before rethrowing.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.MailUtils;

import java.io.IOException;

public final class TimeoutReader implements Runnable {

    /**
     * -200 means no read is in progress; any other value is the start time of the current blocking
     * read. It is volatile so the watchdog sees each change.
     */
    volatile long lastReadTime = -200;

    Thread watchdog = null;

    /**
     * The watchdog loop continues only while this is true.
     */
    volatile boolean running;

    public TimeoutReader() {
        if (watchdog == null) {
            running = true;
            watchdog = new Thread(this);
            watchdog.start();
        }
    }

    /**
     * The watchdog spins without sleeping and rechecks the time under the lock. A read that has
     * just reset lastReadTime to -200 therefore cannot have its stream closed.
     */
    public final void run() {
        while (true) {
            if (lastReadTime > -200) {
                synchronized (this) {
                    if (System.currentTimeMillis() - lastReadTime > 60000L
                            && lastReadTime > -200) {
                        MailUtils.sleepMillis(10);
                        try {
                            MailUtils.inputStream.close();
                        } catch (Exception e) {
                        }
                        MailUtils.inputStream = null;
                        running = false;
                        MailUtils.sleepMillis(50);
                    }
                }
            }
            if (!running) {
                break;
            }
        }
    }

    /**
     * Has three modes. With matchString, it reads until that string appears near the end of the
     * data or the stream ends, and the end-of-stream value -1 is stored and counted as a byte.
     * With expectedLength above 0, it reads exactly that many bytes or stops at the end of the
     * stream. Otherwise it reads one line and drops CR and LF.
     */
    public final int readUntilMatch(int initialPos, int expectedLength, String matchString)
            throws IOException {
        int responseEnd = initialPos;
        int i = 0x00;
        int j = 0x00;
        int size = expectedLength;
        int maxLength = initialPos + expectedLength;

        try {
            lastReadTime = -200;
            boolean end;
            if (matchString != null) {
                end = false;
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    i = MailUtils.inputStream.read();
                    synchronized (this) {
                        lastReadTime = -200;
                    }
                    storeByte(responseEnd, i);
                    responseEnd++;
                    end = matchesTerminator(expectedLength, i, responseEnd, maxLength, size, matchString);
                } while (!end && i >= 0);
            } else if (expectedLength > 0) {
                end = false;
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    i = MailUtils.inputStream.read();
                    synchronized (this) {
                        lastReadTime = -200;
                    }
                    if (i < 0) {
                        break;
                    }
                    storeByte(responseEnd, i);
                    j++;
                    responseEnd++;
                    if (j == expectedLength) {
                        end = true;
                    }
                } while (!end);
            } else { // Single line
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    i = MailUtils.inputStream.read();
                    synchronized (this) {
                        lastReadTime = -200;
                    }
                    if (i != 13 && i != (byte) 10 && i != -1) {
                        storeByte(responseEnd, i);
                        responseEnd++;
                    }
                    end = matchesTerminator(expectedLength, i, responseEnd, maxLength, size, matchString);
                } while (!end && i >= 0);
            }
            running = false;
        } catch (IOException ex) {
            MailUtils.connecting = false;
            MailUtils.inputStream = null;
            MailUtils.outputStream = null;
            running = false;
            throw ex;
        } finally {
            running = false;
        }
        return responseEnd;
    }

    /**
     * Stores every byte, including CR, LF and the -1 at end of stream. It stops after LF, at end
     * of stream, or once the watchdog has nulled the stream, and returns the index just past the
     * last byte.
     */
    public final int readLine(int initialPos) throws IOException {
        int i = 0;
        int responseEnd = initialPos;
        try {
            lastReadTime = -200;
            do {
                synchronized (this) {
                    lastReadTime = System.currentTimeMillis();
                }
                i = MailUtils.inputStream.read();
                synchronized (this) {
                    lastReadTime = -200;
                }
                storeByte(responseEnd, i);
                responseEnd++;
            } while (i > -1 && MailUtils.inputStream != null && i != 10);

            running = false;
        } catch (IOException ex) {
            MailUtils.connecting = false;
            MailUtils.inputStream = null;
            MailUtils.outputStream = null;
            running = false;
            throw ex;
        } finally {
            running = false;
        }
        return responseEnd;
    }

    /**
     * Without ignoreSpaces, reads one line and drops CR and LF. With ignoreSpaces, it keeps all
     * bytes and counts them from each line start; pos marks the fourth byte of the line. Reading
     * stops at the LF of a line whose fourth byte is a space. For "250-A\r\n250 B\r\n" it stops
     * after the second line.
     */
    public final int readMultiline(int initialPos, boolean ignoreSpaces)
            throws IOException {
        int i = 0;
        int responseEnd = initialPos;
        boolean end = false;
        int carry = 0;
        int hasResponse = 0;
        int pos = 0;
        try {
            lastReadTime = -200;
            if (!ignoreSpaces) {
                do {
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    i = MailUtils.inputStream.read();
                    synchronized (this) {
                        lastReadTime = -200;
                        if (i == -1) {
                            end = true;
                        }
                    }
                    if (i != 13 && i != 10 && i != -1) {
                        storeByte(responseEnd, i);
                        responseEnd++;
                    }
                } while (i != 10 && !end);
            } else if (ignoreSpaces) {
                while (true) {
                    if (carry == 10) {
                        hasResponse = 0;
                    }
                    synchronized (this) {
                        lastReadTime = System.currentTimeMillis();
                    }
                    i = MailUtils.inputStream.read();
                    synchronized (this) {
                        lastReadTime = -200;
                    }
                    storeByte(responseEnd, i);
                    if (hasResponse > -1) {
                        hasResponse++;
                    }
                    if (hasResponse == 0x04) {
                        pos = responseEnd;
                    }
                    responseEnd++;

                    if (MailUtils.dataBuffer[pos] == 32 && i == (byte) 10) {
                        break;
                    }

                    carry = i;
                }

            }
            running = false;
        } catch (IOException ex) {
            MailUtils.connecting = false;
            MailUtils.inputStream = null;
            MailUtils.outputStream = null;
            running = false;
            throw ex;
        } finally {
            running = false;
        }
        return responseEnd;
    }

    public final boolean matchesTerminator(int expectedLength, int i, int responseEnd, int maxLength, int size,
            String matchString) {
        boolean matches = false;
        if (matchString != null) {
            if (i > 0) {
                // The search window starts at the largest of maxLength - size (that is,
                // initialPos), i - maxLength and responseEnd - 1024. For example, initialPos 0,
                // expectedLength 4096, i 10 and responseEnd 3000 give max(0, -4086, 1976) = 1976.
                int start = Math.max(Math.max(maxLength - size, i - maxLength), responseEnd - 1024);
                matches = MailUtils.indexOfBytes(MailUtils.dataBuffer, matchString.getBytes(),
                        start, responseEnd, true) != -1;
            }
        } else if (expectedLength > 0) {
            // In length mode the read ends at maxLength, at end of stream, or when size is not
            // positive.
            matches = responseEnd >= maxLength || i <= -1 || size <= 0;
        } else {
            matches = i == 0x0A;
        }
        return matches;
    }

    /**
     * An out-of-range position becomes an IOException, which triggers the callers' stream cleanup.
     * The value is truncated to a byte, so -1 is stored as 0xFF.
     */
    private void storeByte(int pos, int value) throws IOException {
        if (pos < 0 || pos >= MailUtils.dataBuffer.length) {
            throw new IOException();
        }
        MailUtils.dataBuffer[pos] = (byte) value;
    }

    /**
     * The watchdog loop ends at its next check; the thread is not interrupted, only its reference
     * is dropped.
     */
    public final void stop() {
        running = false;
        watchdog = null;
    }
}
