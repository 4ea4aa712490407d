/*
 * Speaks the client side of POP3 over a plain or TLS socket whose connection and streams live in
 * ConnectionState's static fields. connect opens the socket and reads the greeting, keeping the
 * angle-bracket token when APOP is on, and login then authenticates with APOP or USER/PASS. Every
 * command goes through sendCommand, which writes one CRLF-terminated line and reads the reply.
 * Plain replies are read by polling available() into buffer, and secure replies are read through a
 * fresh ResponseReader line read. The multi-line commands LIST/UIDL, TOP and RETR keep reading
 * until the terminator or the 56320-byte limit, then hand the bytes to MessageParser.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.ConnectionSettings;
import com.nokia.mid.appl.emcl3.ConnectionState;
import com.nokia.mid.appl.emcl3.DigestUtil;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.FileState;
import com.nokia.mid.appl.emcl3.MessageParser;
import com.nokia.mid.appl.emcl3.Messages;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public class Pop3Protocol {
    /**
     * APOP timestamp token from the greeting, brackets included, or empty. login prefixes it to
     * the password before digesting, so connect must run first.
     */
    private String greeting = "";
    ResponseReader reader = null;
    /**
     * Caller-supplied reply array, stored without copying. readResponse bounds its reads by its
     * length, and disconnect drops the reference.
     */
    byte[] buffer;

    public Pop3Protocol(byte[] b) {
        buffer = b;
    }

    /**
     * Reuses nothing: a new connection is always opened. When one already exists and the open
     * fails, the current one is closed and one more attempt follows after 2.5 s. Any failure,
     * including a failed retry, surfaces as AlertException with message 129. A normal return is
     * always true.
     */
    public boolean connect(ConnectionSettings cSettings) throws AlertException {
        SocketConnection c = null;
        int res = 0;
        greeting = "";
        try {
            // The previous connection is kept here so the finally block can close it once a new
            // one has replaced it.
            c = ConnectionState.connection;
            if (ConnectionState.connection == null)
                if (cSettings.secure) {
                    ConnectionState.connection = (SecureConnection) Connector.open("ssl://" + cSettings.host + ":" + cSettings.port);
                } else {
                    ConnectionState.connection = (SocketConnection) Connector.open("socket://" + cSettings.host + ":" + cSettings.port);
                }
            else {
                try {
                    if (cSettings.secure) {
                        ConnectionState.connection = (SecureConnection) Connector.open("ssl://" + cSettings.host + ":" + cSettings.port);
                    } else {
                        ConnectionState.connection = (SocketConnection) Connector.open("socket://" + cSettings.host + ":" + cSettings.port);
                    }
                } catch (CertificateException e) {
                    throw new AlertException(Messages.get(129));
                } catch (IOException ioe) {
                    // Closes the stale connection and waits 2500 ms before a single retry. If the
                    // retry throws, that goes to the outer catch blocks.
                    ConnectionState.connection.close();
                    ConnectionState.connection = null;
                    Thread.sleep(2500);
                    if (cSettings.secure) {
                        ConnectionState.connection = (SecureConnection) Connector.open("ssl://" + cSettings.host + ":" + cSettings.port);
                    } else {
                        ConnectionState.connection = (SocketConnection) Connector.open("socket://" + cSettings.host + ":" + cSettings.port);
                    }
                } catch (Exception e) {
                    Thread.yield();
                    ConnectionState.connection.close();
                    ConnectionState.connection = null;
                    Thread.sleep(2500);
                    if (cSettings.secure) {
                        ConnectionState.connection = (SecureConnection) Connector.open("ssl://" + cSettings.host + ":" + cSettings.port);
                    } else {
                        ConnectionState.connection = (SocketConnection) Connector.open("socket://" + cSettings.host + ":" + cSettings.port);
                    }
                }
            }
            // Marked open before the greeting is read. A greeting read failure still leaves this
            // true, though the caller gets an AlertException.
            ConnectionState.isOpen = true;
            if (cSettings.secure) {
                // Only secure connections get DELAY 0. Their greeting is read into receiveBuffer
                // from offset 0 by ResponseReader, while plain greetings go into buffer through
                // readResponse.
                ConnectionState.connection.setSocketOption(SocketConnection.DELAY, 0);
                ConnectionState.output = ConnectionState.connection.openDataOutputStream();
                ConnectionState.input = ConnectionState.connection.openDataInputStream();
                res = readWithReader(0);
            } else {
                ConnectionState.output = ConnectionState.connection.openDataOutputStream();
                ConnectionState.input = ConnectionState.connection.openDataInputStream();
                res = readResponse(true);
            }
            if (cSettings.apop) {
                // The token spans '<' through '>' inclusive. With '<' at 10 and '>' at 21 the
                // copied length is 21 + 1 - 10 = 12 bytes.
                int start = ConnectionState.indexOf(ConnectionState.receiveBuffer, '<', 0, res);
                int end = ConnectionState.indexOf(ConnectionState.receiveBuffer, '>', 0, res);
                greeting = new String(buffer, start, (end + 1) - start);
            }
        } catch (CertificateException ce) {
            throw new AlertException(Messages.get(129));
        } catch (Exception e) {
            throw new AlertException(Messages.get(129));
        } finally {
            try {
                // Closes the old connection only when a different one replaced it. Close errors
                // are ignored because the new connection is already in place.
                if (c != null && c != ConnectionState.connection) {
                    c.close();
                }
            } catch (IOException ioe) {
            }
        }
        return true;
    }

    public void login(ConnectionSettings cSettings) throws AlertException, IOException {
        // When the open check fails, login reconnects first. The old connection is kept in disc so
        // it can be closed after connect replaces it, and its close errors are ignored.
        if (!ConnectionState.isOpen(ConnectionState.connection, ConnectionState.input, ConnectionState.output, 1)) {
            StreamConnection disc = ConnectionState.connection;
            connect(cSettings);
            try {
                disc.close();
            } catch (Exception exception) {
            }
            ConnectionState.isOpen = true;
        }
        if (cSettings.apop) {
            // The digest input is the greeting token followed by the password, converted with the
            // platform default encoding.
            String digest = DigestUtil.digest(new StringBuffer().append(greeting).append(cSettings.password).toString().getBytes());
            try {
                sendCommand(new StringBuffer().append("APOP ").append(cSettings.user).append(" ").append(digest).toString(), true, false);
            } catch (AlertException ignore) {
                // A rejected APOP marks the connection closed and raises message 166. After an
                // abort the rejection is swallowed and login simply returns.
                if (!ConnectionState.aborted) {
                    ConnectionState.isOpen = false;
                    throw new AlertException(Messages.get(166), 1);
                }
            }
        } else {
            // A USER rejection is not caught here, so sendCommand's AlertException propagates
            // unchanged. Only a PASS rejection is mapped to message 166.
            sendCommand(new StringBuffer().append("USER ").append(cSettings.user).toString(), true, false);
            try {
                sendCommand(new StringBuffer().append("PASS ").append(cSettings.password).toString(), true, false);
            } catch (AlertException ignore) {
                if (!ConnectionState.aborted) {
                    ConnectionState.isOpen = false;
                    throw new AlertException(Messages.get(166), 1);
                }
            }
        }
    }

    /**
     * With b true, pending plain-socket bytes are drained line by line before QUIT is sent.
     * force=true lets writeLine send QUIT even after an abort. Errors are ignored, and buffer is
     * always released.
     */
    public void disconnect(boolean b) {
        if (b) {
            try {
                if (!EMCL3.app.settings.secure) {
                    while (ConnectionState.input.available() > 0) readResponse(false);
                }
            } catch (Exception e) {
            } finally {
                try {
                    sendCommand("QUIT", false, true);
                } catch (Exception qe) {
                }
            }
        }

        buffer = null;
        System.gc();
    }

    public int getMessageCount() throws IOException, AlertException {
        int count = -1;
        // The STAT reply has the form "+OK count size". For "+OK 3 1200\r\n" the space searched
        // from index 4 is at 5, so digits 4 to 4 are parsed.
        int res = sendCommand("STAT", false, false);
        int counterPos = ConnectionState.indexOf(buffer, ' ', 4, res);
        count = ConnectionState.parseNumber(4, counterPos - 1);
        return count;
    }


    /**
     * Sends LIST, or UIDL when export is set, and takes the text after the first space up to '\r'
     * on each listing line. Only lines with ordinal i in [from, to) are kept, at ret[i - from].
     * Returns null when from equals to.
     */
    public String[] listEntries(int from, int to, boolean export) throws IOException, AlertException {
        int count = to - from;
        if (count == 0) return null;
        String[] ret = new String[count];
        int i = 0;
        String c = "LIST";
        if (export) {
            c = "UIDL";
        }
        // res is the length of the status reply already in the array. Later reads append after it.
        int res = sendCommand(c, false, false);
        boolean end = false;
        int split = 0;
        int begin = 0;
        // false until the status line of the first chunk has been skipped
        boolean done = false;
        while (!end) {
            // Reads until the last bytes hold "\r\n." or, on plain sockets, until 56320 bytes are
            // buffered. The secure path appends one line per pass at offset res.
            while (true) {
                if (EMCL3.app.settings.secure) {
                    res = readWithReader(res);
                } else {
                    int availLen = ConnectionState.input.available();
                    if (availLen > 0) {
                        // With 56000 bytes buffered and 500 available, only 320 are read, so res
                        // never passes 56320.
                        if (res + availLen > 56320) {
                            // avoid byte buffer overflow
                            availLen = 56320 - res;
                        }
                        res += ConnectionState.input.read(buffer, res, availLen);
                        if (res >= 56320) break;
                    }
                }
                if (ConnectionState.aborted) throw new AlertException(null);
                if (res >= 5) {
                    // Checks receiveBuffer from res - 5 to res - 1 for "\r\n.". This catches the
                    // terminator line right after the last entry's CRLF.
                    if (ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.", res - 5, res - 1) > -1) {
                        end = true;
                        break;
                    }
                }
            }
            if (ConnectionState.aborted) throw new AlertException(null);

            // In the first chunk, parsing starts at the CRLF that ends the "+OK" line, so the
            // status line is never taken as an entry. Later chunks start at 0 because the partial
            // line left over was moved to the front.
            if (done) {
                begin = 0;
                split = 0;
            } else {
                begin = ConnectionState.indexOf(buffer, "\r\n", 0, res);
                done = true;
            }

            // Each pass finds a space after begin, then '\r' after it. For "\r\n1 abc\r\n" with
            // begin at the first CR, the entry is "abc".
            int end2 = begin;
            while (true) {
                int begin2 = ConnectionState.indexOf(buffer, ' ', begin, res);
                if (begin2 > -1) {
                    end2 = ConnectionState.indexOf(buffer, '\r', begin2, res);
                }

                if (begin2 > -1 && end2 > -1) {
                    if (i >= from && i < to) {
                        ret[i - from] = new String(buffer, begin2 + 1, end2 - begin2 - 1);
                    }
                    i++;
                    // begin and split both move to the CR ending this line, so the next search
                    // starts on the following line.
                    begin = end2;
                    split = end2;
                    if (end) {
                        // In the final chunk, a '.' two bytes after that CR is the terminator
                        // line, and parsing stops.
                        if (buffer[begin + 2] == '.') {
                            break;
                        }
                    }
                } else {
                    // keep the incomplete line for the next chunk
                    res -= split;
                    if (res > 0) {
                        System.arraycopy(buffer, split, buffer, 0, res);
                    }
                    break;
                }
                if (ConnectionState.aborted) throw new AlertException(null);
            }

            if (ConnectionState.aborted) throw new AlertException(null);
        }
        System.gc();
        return ret;
    }

    /* retrieves only the headers of a specific message */
    public FileState retrieveTop(int fileNum) throws IOException, AlertException {
        // Sends "TOP n 0" to request headers with no body lines. Reading stops on "\r\n.\r\n"
        // within the last six bytes, or at 56320 bytes on plain sockets.
        int res = sendCommand(new StringBuffer().append("TOP ").append(fileNum).append(" 0").toString(), false, false);
        boolean finished = false;
        while (!finished) {
            if (res > 6) {
                if (ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.\r\n", res - 6, res) > -1) {
                    finished = true;
                    break;
                }
            }
            if (EMCL3.app.settings.secure) {
                res = readWithReader(res);
            } else {
                int availLen;
                if ((availLen = ConnectionState.input.available()) > 0) {
                    if (res + availLen > 56320) {
                        // avoid byte buffer overflow
                        availLen = 56320 - res;
                    }
                    // readFully takes exactly the availLen bytes just reported as available, so
                    // res grows by that amount.
                    ConnectionState.input.readFully(buffer, res, availLen);
                    res += availLen;
                    if (res >= 56320) finished = true;
                }
            }
        }

        // Parsing starts at the CRLF ending the status line, so the "+OK" text is not parsed as a
        // header.
        int i = ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n", 0, res);
        FileState sf = new FileState(false);

        MessageParser.parse(sf, i, res, -1, 1, true);   // parse received header list
        MessageParser.finish();

        // buffer was full: discard the rest of the response
        if (res >= 56320) {
            // kept is how many trailing bytes carry over between reads. Keeping the last 4 means a
            // terminator split as "\r\n." then "\r\n" across two reads still matches.
            int kept = 0;
            while (true) {
                if (EMCL3.app.settings.secure) {
                    res = readWithReader(kept);
                    if (ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.\r\n", 0, res) > -1)
                        break;
                    kept = Math.min(4, res);
                    System.arraycopy(ConnectionState.receiveBuffer, res - kept, ConnectionState.receiveBuffer, 0, kept);
                } else {
                    int availLen;
                    if ((availLen = ConnectionState.input.available()) > 0) {
                        if (availLen > 56320 - kept) {
                            // avoid byte buffer overflow
                            availLen = 56320 - kept;
                        }
                        ConnectionState.input.readFully(buffer, kept, availLen);
                        int end = kept + availLen;
                        // On plain sockets only the last 50 bytes of the new chunk, plus the kept
                        // bytes, are searched for the terminator.
                        if (ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.\r\n", Math.max(0, end - 50), end) > -1)
                            break;
                        res += availLen;
                        kept = Math.min(4, end);
                        System.arraycopy(buffer, end - kept, buffer, 0, kept);
                    }
                }
            }
        }

        // Bytes still waiting on a plain socket are skipped so they are not read as the next
        // command's reply.
        if (ConnectionState.input.available() > 0 && !EMCL3.app.settings.secure) ConnectionState.input.skip(ConnectionState.input.available());
        return sf;
    }

    public FileState retrieveMessage(int fileNum, int record) throws IOException, AlertException {
        int indexOfDot = -1;
        // Reading stops at the terminator or when exactly 56320 bytes are held. The cap below
        // keeps res from going past that, so the equality test is enough.
        int res = sendCommand(new StringBuffer().append("RETR ").append(fileNum).toString(), false, false);
        boolean finished = false;
        while (!finished) {
            if (res == 56320) break;
            if (res > 6) {
                indexOfDot = ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.\r\n", res - 6, res);
                if (indexOfDot > -1) {
                    break;
                }
            }
            if (EMCL3.app.settings.secure) {
                res = readWithReader(res);
            } else {
                int availLen;
                if ((availLen = ConnectionState.input.available()) > 0) {
                    if (res + availLen > 56320) {
                        // avoid byte buffer overflow
                        availLen = 56320 - res;
                    }
                    ConnectionState.input.readFully(buffer, res, availLen);
                    res += availLen;
                }
            }
        }

        System.gc();

        FileState sf = new FileState(false);

        // The header parse starts at the CRLF after the status line, as in retrieveTop.
        int i = ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n", 0, res);

        // message did not fit: discard the rest of the response
        if (indexOfDot < 0) {
            byte[] b = new byte[500];
            boolean done = false;
            int kept = 0;
            while (true) {
                if (EMCL3.app.settings.secure) {
                    // The secure path stops on the pass after the line holding the terminator was
                    // read.
                    if (done) break;
                    int read = readWithReader(kept);
                    if (ConnectionState.indexOf(ConnectionState.receiveBuffer, "\r\n.\r\n", 0, read) > -1) done = true;
                    kept = Math.min(4, read);
                    System.arraycopy(ConnectionState.receiveBuffer, read - kept, ConnectionState.receiveBuffer, 0, kept);
                } else {
                    int availLen;
                    if ((availLen = ConnectionState.input.available()) > 0) {
                        if (availLen > b.length - kept) {
                            // avoid byte buffer overflow
                            availLen = b.length - kept;
                        }
                        int len = kept + ConnectionState.input.read(b, kept, availLen);
                        // Once done is set, the plain loop ends on the next pass: after reading
                        // one more chunk if bytes are waiting, or at once if none are.
                        if (done) break;
                        if (ConnectionState.indexOf(b, "\r\n.\r\n", 0, len) > -1) done = true;
                        kept = Math.min(4, len);
                        System.arraycopy(b, len - kept, b, 0, kept);
                    } else {
                        if (done) break;
                    }
                }
            }
        }

        MessageParser.parse(sf, i, res, -1, 1, true);   // parse received header list
        MessageParser.parse(sf, sf.bodyStart, sf.bodyEnd);
        MessageParser.finish();

        // bodyEnd is set after parsing to the terminator's offset, or to -1 when the message did
        // not fit.
        sf.bodyEnd = indexOfDot;

        return sf;
    }

    public int deleteMessage(int fileNum) throws IOException, AlertException {
        // Returns the reply length. A reply not starting with '+' throws inside sendCommand.
        return sendCommand(new StringBuffer().append("DELE ").append(fileNum).toString(), false, false);
    }

    /**
     * Polls available() and appends into buffer from offset 0 until the last byte of the latest
     * chunk is '\n'. It gives up with AlertException(null) after 60000 ms.
     */
    public int readResponse(boolean yield) throws IOException, AlertException {
        byte lastChar = 0;
        int len = 0;
        long start = System.currentTimeMillis();
        try {
            do {
                if ((System.currentTimeMillis() - start) > 60000) throw new AlertException(null);
                int availLen = ConnectionState.input.available();
                if (availLen > 0) {
                    if (availLen > buffer.length - len) {
                        // A full buffer with no line end yet cannot take more bytes, so the read
                        // fails instead of looping.
                        if (len >= buffer.length) throw new IOException((String) null);
                        availLen = buffer.length - len;
                    }
                    ConnectionState.input.readFully(buffer, len, availLen);
                    len += availLen;
                    lastChar = buffer[len - 1];
                }
            } while (lastChar != '\n');
        } catch (IOException ioe) {
            // Any read failure marks the connection closed and is rethrown with the same message.
            ConnectionState.isOpen = false;
            throw new IOException(ioe.getMessage());
        }
        return len;
    }

    /**
     * Appends one line to receiveBuffer at offset res and returns the new end offset. The reader
     * field is set only while that read runs.
     */
    public int readWithReader(int res) throws AlertException {
        int i = 0;
        reader = new ResponseReader();
        try {
            i = reader.readLineInto(res);
        } finally {
            reader = null;
        }
        return i;
    }


    /**
     * A null s only reads a reply. Any reply whose first byte in buffer is not '+', or that is
     * empty, becomes AlertException 129.
     */
    public int sendCommand(String s, boolean yield, boolean force) throws IOException, AlertException {
        int res = 0;
        if (s != null) writeLine(s, force);
        if (EMCL3.app.settings.secure) {
            res = readWithReader(0);
        } else {
            res = readResponse(yield);
        }
        if (res < 1 || buffer[0] != '+') throw new AlertException(Messages.get(129));
        return res;
    }

    /**
     * After an abort, the write is refused unless ignore is true. Each line gets CRLF appended,
     * and a write failure marks the connection closed.
     */
    public void writeLine(String s, boolean ignore) throws IOException, AlertException {
        try {
            if (ConnectionState.aborted) {
                if (!ignore) throw new IOException((String) null);
            }
            s += "\r\n";
            ConnectionState.output.write(s.getBytes());
        } catch (IOException ioe) {
            ConnectionState.isOpen = false;
            throw new IOException(ioe.getMessage());
        }
    }
}
