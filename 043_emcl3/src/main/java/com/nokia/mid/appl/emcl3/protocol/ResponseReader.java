/*
 * Reads server replies byte by byte from ConnectionState.input into ConnectionState.receiveBuffer,
 * each read method returning the offset just past the last byte it stored. Each method starts a
 * watchdog thread running this object's run(). Before every blocking read it stamps lastActivity
 * with the current time, and afterwards it sets lastActivity to -200, which run() treats as idle.
 * When a single read has been pending more than 60 s, the watchdog closes and nulls the input
 * stream. Every read method clears running and watchdog in finally, so that thread exits.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.ConnectionState;
import com.nokia.mid.appl.emcl3.Messages;

public class ResponseReader implements Runnable {
    /**
     * Loop flag for the watchdog. The read methods clear it when they finish, and the watchdog
     * clears it after dropping the stream.
     */
    volatile boolean running;
    /**
     * Start time of the pending read, or -200 while no read is pending, so the timeout test skips
     * idle periods.
     */
    long lastActivity = 0;
    /**
     * The thread currently acting as watchdog. run() exits once this no longer names it, even if
     * it set running back to true after a read method had cleared it.
     */
    volatile Thread watchdog;

    // watchdog: drops the input stream when a read blocks for more than a minute
    public void run() {
        running = true;
        do {
            try {
                synchronized (this) {
                    // The condition fires only during a pending read that started more than 60000
                    // ms ago.
                    if (lastActivity > -200 && System.currentTimeMillis() - lastActivity > 60000) {
                        try {
                            Thread.sleep(10);
                            // After the stream is nulled, any later read on it throws
                            // NullPointerException, which the read methods turn into
                            // AlertException.
                            ConnectionState.input.close();
                            ConnectionState.input = null;
                        } catch (Exception e) {
                            // This exception is caught just below and ignored. The finally block
                            // still nulls the stream and stops the loop.
                            throw new AlertException(e.getMessage());
                        } finally {
                            ConnectionState.input = null;
                            running = false;
                        }
                    }
                }
            } catch (Exception iie) {
            }
            // Checks run every 50 ms, so a timeout is noticed within about that long after 60 s.
            ConnectionState.pause(50);
        } while (running && watchdog == Thread.currentThread());
    }

    /**
     * Tracks the position within the current line, resetting it after '\n', and notes the index of
     * each line's 4th byte. Reading stops at the '\n' of a line whose 4th byte is a space, so
     * "abc-x\r\n" continues and "abc x\r\n" ends it. End of stream raises message 129.
     */
    public int readUntilSpace(int res) throws AlertException {
        int i = res;
        int current = -1;
        int position = 0;
        int begin = 0;
        try {
            lastActivity = -200;
            (watchdog = new Thread(this)).start();
            Thread.yield();
            do {
                try {
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    if (current == '\n') position = 0;
                    current = ConnectionState.input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                } catch (Exception ignore) {
                    throw new AlertException(ignore.getMessage());
                }
                if (current < 0) throw new AlertException(Messages.get(129));
                ConnectionState.receiveBuffer[i] = (byte) current;
                if (position > -1) position++;

                if (position == 4) begin = i;

                i++;
                if (ConnectionState.receiveBuffer[begin] == ' ' && current == '\n') break;
            } while (true);
            running = false;
            return i;
        } catch (Exception ex) {
            throw new AlertException(ex.getMessage());

        } finally {
            running = false;
            watchdog = null;
        }
    }

    /**
     * Has three modes. With match set, it stores every byte until isTerminated finds match or the
     * stream ends. With count > 0, it reads exactly count bytes. Otherwise it reads to '\n',
     * dropping CR and LF. maxCount is the absolute offset res + count.
     */
    public int readUntilMatch(int res, int count, String match) throws AlertException {
        int i = res;
        int current = -1;
        int readCount = 0;
        int countMatch = count;
        int maxCount = res + count;
        boolean stop = false;
        try {
            lastActivity = -200;
            (watchdog = new Thread(this)).start();
            if (match != null) {
                do {
                    Thread.yield();
                    try {
                        synchronized (this) {
                            lastActivity = System.currentTimeMillis();
                        }
                        current = ConnectionState.input.read();
                        synchronized (this) {
                            lastActivity = -200;
                        }
                    } catch (Exception e) {
                        throw new AlertException(e.getMessage());
                    }
                    ConnectionState.receiveBuffer[i] = (byte) current;
                    i++;
                    stop = isTerminated(count, current, i, maxCount, countMatch, match);
                    if (current < 0) stop = true;
                } while (!stop);
            } else if (count > 0) {
                do {
                    Thread.yield();
                    try {
                        synchronized (this) {
                            lastActivity = System.currentTimeMillis();
                        }
                        current = ConnectionState.input.read();
                        synchronized (this) {
                            lastActivity = -200;
                        }
                    } catch (Exception e) {
                        throw new AlertException(e.getMessage());
                    }
                    if (current < 0) throw new AlertException(Messages.get(129));
                    ConnectionState.receiveBuffer[i] = (byte) current;
                    readCount++;
                    i++;
                    if (readCount == count) stop = true;
                } while (!stop);
            } else {
                do {
                    Thread.yield();
                    try {
                        synchronized (this) {
                            lastActivity = System.currentTimeMillis();
                        }
                        current = ConnectionState.input.read();
                        synchronized (this) {
                            lastActivity = -200;
                        }
                    } catch (Exception e) {
                        throw new AlertException(e.getMessage());
                    }
                    if (!(current == '\r' || current == '\n' || current < 0)) {
                        ConnectionState.receiveBuffer[i] = (byte) current;
                        i++;
                    }
                    stop = isTerminated(count, current, i, maxCount, countMatch, match);
                    if (current < 0) stop = true;
                } while (!stop);
            }
            running = false;
            return i;
        } catch (Exception ex) {
            throw new AlertException(ex.getMessage());
        } finally {
            running = false;
            watchdog = null;
        }

    }

    /**
     * Stores each byte, '\n' included, and stops after '\n' or when the watchdog has nulled the
     * stream. From res 0, the reply "+OK\r\n" returns 5. The -1 from end of stream is stored as a
     * byte before message 129 is raised.
     */
    public int readLineInto(int res) throws AlertException {
        int i = res;
        int current = -1;
        try {
            lastActivity = -200;
            (watchdog = new Thread(this)).start();
            do {
                Thread.yield();
                try {
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    current = ConnectionState.input.read();
                    synchronized (this) {
                        lastActivity = -200;
                    }
                } catch (Exception ignore) {
                    throw new AlertException(ignore.getMessage());
                }
                ConnectionState.receiveBuffer[i] = (byte) current;
                i++;
                if (current < 0) throw new AlertException(Messages.get(129));
            } while (!(current <= -1 || ConnectionState.input == null || current == '\n'));
            running = false;
            return i;
        } catch (Exception ex) {
            throw new AlertException(ex.getMessage());
        } finally {
            running = false;
            watchdog = null;
        }

    }

    /**
     * In match mode, the search starts no earlier than the caller's first offset, since maxCount -
     * countMatch equals it. It also starts no earlier than res - 1024, so at most the last 1024
     * bytes are scanned: res 5000 gives a start of at least 3976. In count mode, reading stops at
     * maxCount or at end of stream. Otherwise it stops at '\n'.
     */
    public boolean isTerminated(int count, int current, int res, int maxCount, int countMatch, String match) {
        boolean stop = false;
        if (match != null) {
            if (current > 0) {
                int start = Math.max(maxCount - countMatch, current - maxCount);
                start = Math.max(start, res - 1024);
                int pos = ConnectionState.indexOf(ConnectionState.receiveBuffer, match.getBytes(), start, res, true);
                if (pos != -1) {
                    stop = true;
                }
            }
        } else if (count > 0) {
            if (res >= maxCount || current <= -1 || countMatch <= 0) stop = true;
        } else {
            if (current == '\n') stop = true;
        }
        return stop;
    }
}
