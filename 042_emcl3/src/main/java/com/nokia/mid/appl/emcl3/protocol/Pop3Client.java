/*
 * Speaks POP3 over the socket, streams and flags that ConnectionHolder holds as static state.
 * connect opens the socket and reads the greeting, and login authenticates. The STAT, LIST/UIDL,
 * TOP, RETR and DELE methods send their command and read the reply into the byte buffer the caller
 * supplies. Without SSL, replies are polled from the input stream using available(). With SSL,
 * every read goes line by line through a ReadWatchdog, which closes a stream that stalls. Every
 * command passes through sendCommand, which treats any reply not starting with '+' as an error.
 * connect must run before the other commands, and disconnect releases the buffer and the watchdog.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.CachedPage;
import com.nokia.mid.appl.emcl3.ConnectionHolder;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.EmailSettings;
import com.nokia.mid.appl.emcl3.ErrorMessages;
import com.nokia.mid.appl.emcl3.MimeParser;
import com.nokia.mid.appl.emcl3.TransferDecoder;

import java.io.IOException;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public final class Pop3Client {
    /**
     * Created on the first SSL connect and kept for later connects. readChunk uses it for every
     * SSL read, and disconnect stops it and drops it.
     */
    ReadWatchdog reader;

    /**
     * Reply buffer supplied by the caller. The plain-socket reads fill it, and its length bounds
     * readResponse.
     */
    byte[] buffer;

    /**
     * Set only when authentication is required and the greeting holds a <...> timestamp. login
     * then uses APOP instead of USER/PASS.
     */
    private boolean apopSupported;

    /**
     * The greeting's timestamp, including the angle brackets. It is reset to empty on every
     * connect.
     */
    private String timestamp;

    public Pop3Client(byte[] b) {
        reader = null;
        timestamp = "";
        apopSupported = false;
        buffer = b;
    }

    /**
     * Opens a new socket, replacing any existing one, then reads the greeting and records an APOP
     * timestamp. If reopening fails with any error other than a certificate error, the old socket
     * is closed and the method waits 2.5 seconds before one more attempt. Certificate errors pass
     * through unchanged. Every other failure becomes an AlertException carrying message 137.
     */
    public final boolean connect(EmailSettings emailsettings)
            throws AlertException, CertificateException {
        int errorId = 137;
        boolean flag = true;
        SocketConnection socketconnection = null;
        timestamp = "";
        try {

            // the previous socket is closed in finally once it has been replaced
            socketconnection = ConnectionHolder.socket;
            if (ConnectionHolder.socket == null) {
                ConnectionHolder.socket = ConnectionHolder.openConnection(
                        emailsettings, true);
            } else {
                try {
                    ConnectionHolder.socket = ConnectionHolder.openConnection(emailsettings, true);
                } catch (IOException ioexception) {
                    // The assignment failed, so ConnectionHolder.socket still refers to the
                    // previous socket. It is closed here before the single retry.
                    ConnectionHolder.socket.close();
                    ConnectionHolder.socket = null;
                    Thread.sleep(2500L);
                    ConnectionHolder.socket = ConnectionHolder.openConnection(emailsettings, true);
                } catch (Exception exception) {
                    // Certificate failures are rethrown rather than retried.
                    if (exception instanceof CertificateException) {
                        throw (CertificateException) exception;
                    }
                    Thread.yield();
                    ConnectionHolder.socket.close();
                    ConnectionHolder.socket = null;
                    Thread.sleep(2500L);
                    ConnectionHolder.socket = ConnectionHolder.openConnection(emailsettings, true);
                }
            }

            ConnectionHolder.connected = true;
            int length;
            if (emailsettings.useSsl) {
                // Option 0 is SocketConnection.DELAY; setting it to 0 turns off send delaying on
                // the SSL socket.
                ConnectionHolder.socket.setSocketOption((byte) 0, 0);
            }
            ConnectionHolder.output = ConnectionHolder.socket.openDataOutputStream();
            ConnectionHolder.input = ConnectionHolder.socket.openDataInputStream();
            if (!emailsettings.useSsl) {
                // A plain socket reads the greeting by polling. SSL reads one line through the
                // watchdog, which is created only once.
                length = readResponse(flag);
            } else {
                if (reader == null) {
                    reader = new ReadWatchdog();
                }
                length = readChunk(0);
            }
            if (emailsettings.receiveAuthRequired) {
                // APOP timestamp from the greeting, e.g. <1234.5678@host>
                int start = ConnectionHolder.indexOf(ConnectionHolder.buffer, '<', 0, length);
                int end = ConnectionHolder.indexOf(ConnectionHolder.buffer, '>', 0, length);
                // Both brackets must be present and in that order. For example, start 4 and end 20
                // yield the 17 bytes from '<' to '>' inclusive.
                if (start > -1 && end > start) {
                    timestamp = new String(buffer, start, (end + 1) - start);
                    apopSupported = true;
                }
            }
            flag = true;
        } catch (Exception exception) {   
            if (exception instanceof CertificateException) {
                throw (CertificateException) exception;
            } 
            throw new AlertException(ErrorMessages.get(errorId));
            
        } finally {
            // The previous socket is closed only if a new one replaced it. This also runs when
            // opening failed, so a replaced socket is not left open.
            if (socketconnection != null && socketconnection != ConnectionHolder.socket) {
                try {
                    socketconnection.close();
                } catch (IOException e) {
                }
            }
        }

        return flag;
    }

    /**
     * Returns true when ConnectionHolder.connected is set, without touching the network. Otherwise
     * it sends NOOP. A '+' reply gives true, and so does an AlertException, such as an error reply
     * or the 60-second read timeout. Only other exceptions give false, such as an IOException from
     * a dead or cancelled stream.
     */
    public final boolean checkConnection() {
        boolean flag = true;
        if (!ConnectionHolder.connected) {
            try {
                sendCommand("NOOP", true, false);
                flag = true;
            } catch (Exception exception) {
                flag = exception instanceof AlertException;
            }
        }

        return flag;
    }

    /**
     * Reconnects first if checkConnection reports the link is down, then authenticates. When
     * authentication is required, APOP is the only method tried; without a greeting timestamp the
     * method fails with message 5. Otherwise USER and then PASS are sent. A rejected APOP or PASS
     * clears connected and throws message 174 with argument 1. If the user cancelled, the method
     * returns quietly instead.
     */
    public final void login(EmailSettings emailsettings)
            throws AlertException, IOException {
        String s = "";
        int errorId = 5;
        if (!checkConnection()) {
            // The old socket is kept so it can be closed once connect has opened its replacement.
            // Errors from that close are ignored.
            StreamConnection streamconnection = ConnectionHolder.socket;
            connect(emailsettings);
            try {
                streamconnection.close();
            } catch (Exception exception) {
            }

            ConnectionHolder.connected = true;
        }
        if (emailsettings.receiveAuthRequired) {
            if (apopSupported) {
                // For example, timestamp "<1.2@h>" and password "pw" give "<1.2@h>pw" as the input
                // to TransferDecoder.digest.
                s = timestamp + emailsettings.receivePassword;
                s = TransferDecoder.digest(s.getBytes());
                try {
                    s = "APOP " + emailsettings.receiveUser + " " + s;
                    sendCommand(s, true, false);
                    return;
                } catch (AlertException alertexception) {
                    if (!ConnectionHolder.cancelled) {
                        ConnectionHolder.connected = false;
                        throw new AlertException(ErrorMessages.get(174), 1);
                    }
                    return;
                }
            }
            ConnectionHolder.connected = false;
            throw new AlertException(ErrorMessages.get(errorId));

        }

        s = "USER " + emailsettings.receiveUser;
        // A rejected USER propagates the AlertException from sendCommand directly, unlike the PASS
        // handling below.
        sendCommand(s, true, false);
        try {
            s = "PASS " + emailsettings.receivePassword;
            sendCommand(s, true, false);
            return;
        } catch (AlertException alertexception) {
            if (!ConnectionHolder.cancelled) {
                ConnectionHolder.connected = false;
                throw new AlertException(ErrorMessages.get(174), 1);
            }
            return;
        }

    }

    /**
     * With flag set, first drains any plain-socket data that is waiting. It then sends QUIT,
     * ignoring any failure; force lets QUIT go out even after cancellation. Under SSL it stops the
     * watchdog. In every case it drops the buffer and the watchdog reference.
     */
    public final void disconnect(boolean flag) {


        if (flag) {
            try {

                // drain pending responses before sending QUIT
                if (!EMCL3.app.settings.useSsl) {
                    while (ConnectionHolder.input.available() > 0) {
                        // Each pass reads until the received data ends with a line feed, so
                        // leftover replies are consumed before QUIT's reply is read.
                        readResponse(false);
                    }
                }
            } catch (Exception e) {
                // ignored, QUIT is still sent
            } finally {
                try {
                    sendCommand("QUIT", false, true);
                } catch (Exception e) {
                } finally {
                    if (EMCL3.app.settings.useSsl) {
                        if (reader != null) {
                            reader.stop();
                        }
                    }
                }
            }
        }

        buffer = null;
        reader = null;
        System.gc();

    }

    /**
     * The STAT reply has the form "+OK n size". The count is parsed from offset 4 up to the byte
     * before the next space. For example, "+OK 12 3456" passes the range 4 to 5 to parseNumber,
     * which is "12".
     */
    public final int getMessageCount() throws IOException, AlertException {
        int count = 0;
        int offset = 4;
        int length = sendCommand("STAT", false, false);
        count = ConnectionHolder.parseNumber(offset, ConnectionHolder.indexOf(buffer, ' ', 4, length) - 1);
        return count;
    }

    /**
     * Sends UIDL or LIST and returns the text after the first space on each listing line whose
     * zero-based index lies in [from, to). For example, from 2 and to 5 fill three entries from
     * the third, fourth and fifth lines. Returns null when from equals to. The reply is parsed in
     * batches, and an incomplete last line is moved to the front of the buffer before more data is
     * appended.
     */
    public final String[] listMessages(int from, int to, boolean useUidl)
            throws IOException, AlertException {
        int total = to - from;
        int recv_limit = 56320;
        if (total == 0) {
            return null;
        }
        String entries[] = new String[total];
        int index = 0;
        String s;
        if (useUidl) {
            s = "UIDL";
        } else {
            s = "LIST";
        }
        boolean firstChunk = true;
        int received = sendCommand(s, false, false);
        int done = 0;
        int consumed = 0;
        int pos = 0;

        while (done == 0) {
            do {
                if (EMCL3.app.settings.useSsl) {
                    received = readChunk(received);
                } else {
                    int available = ConnectionHolder.input.available();
                    if (available > 0) {
                        // Caps the read so received never exceeds 56320. Reaching the cap ends the
                        // batch so it can be parsed and compacted.
                        if ((received + available) > recv_limit) {
                            available = recv_limit - received;
                        }
                        received += ConnectionHolder.input.read(buffer, received, available);
                        if (received >= recv_limit) {
                            break;
                        }
                    }
                }
                if (ConnectionHolder.cancelled) {
                    throw new AlertException(null);
                }
                // The closing ".\r\n" line puts "\r\n." into the last five bytes, so only those
                // bytes are searched.
                if (received >= 5 && ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n.", received - 5, received - 1) > -1) {
                    done = 1;
                    break;
                }
            } while (true);

            if (ConnectionHolder.cancelled) {
                throw new AlertException(null);
            }
            if (firstChunk) {
                // skip the status line
                pos = ConnectionHolder.indexOf(buffer, "\r\n", 0, received);
                firstChunk = false;
            } else {
                pos = 0;
                consumed = 0;
            }
            int lineEnd = pos;
            while (true) {
                // A line is recognised by a space followed by a carriage return, and the entry is
                // the text between them. For example, "3 abc\r\n" yields "abc".
                int space = ConnectionHolder.indexOf(buffer, ' ', pos, received);
                if (space > -1) {
                    lineEnd = ConnectionHolder.indexOf(buffer, '\r', space, received);
                }
                if (space > -1 && lineEnd > -1) {
                    if (index >= from && index < to) {
                        entries[index - from] = new String(buffer, space + 1, lineEnd - space - 1);
                    }
                    index++;
                    pos = lineEnd;
                    consumed = lineEnd;
                    // stop at the terminating "." line
                    if (done == 0 || buffer[pos + 2] != 46) {
                        if (ConnectionHolder.cancelled) {
                            throw new AlertException(null);
                        }
                        continue;
                    }
                } else {
                    // No complete line remains. The unparsed tail after the last consumed line
                    // becomes the new received count.
                    received -= consumed;
                    if (received > 0) {
                        // keep the unparsed rest at the start of the buffer
                        System.arraycopy(buffer, consumed, buffer, 0, received);
                    }
                }
                if (ConnectionHolder.cancelled) {
                    throw new AlertException(null);
                }
                break;
            }
        }

        System.gc();
        return entries;
    }

    /**
     * Sends "TOP n 0" and reads until the reply ends with the "\r\n.\r\n" terminator, or until a
     * plain-socket read fills the buffer to 56320 bytes. It then parses the header block after the
     * status line into a new CachedPage. If the cap was hit, the rest of the reply is read and
     * discarded up to the terminator. Any plain-socket bytes still waiting are then skipped, so
     * the next command starts on a fresh reply.
     */
    public final CachedPage getHeaders(int number) throws IOException, AlertException {
        int received = sendCommand("TOP " + number + " 0", false, false);
        int available = 0;
        // Only the last six bytes are searched, because the five-byte terminator must lie there
        // once the reply is complete.
        for (boolean full = false; !full && (received <= 6 || ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n.\r\n", received - 6, received) <= -1);) {
            if (EMCL3.app.settings.useSsl) {
                received = readChunk(received);
            } else {
                available = ConnectionHolder.input.available();
                if (available > 0) {
                    if (received + available > 56320) {
                        available = 56320 - received;
                    }
                    ConnectionHolder.input.readFully(buffer, received, available);
                    received += available;
                    if (received >= 56320) {
                        full = true;
                    }
                }
            }
        }
        int headerStart = ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n", 0, received);
        CachedPage cachedpage = new CachedPage(false);
        MimeParser.parseHeaders(cachedpage, headerStart, received, -1, 1);
        MimeParser.reset();
        if (received >= 56320) {
            // buffer was full: discard the rest of the response; the last 4 bytes of a read are
            // kept before the next one, so an end marker split between two reads is still found
            int kept = 4;
            System.arraycopy(buffer, received - kept, buffer, 0, kept);
            do {
                if (EMCL3.app.settings.useSsl) {
                    // readChunk reads one line into the buffer; the lone "." line ends the message
                    int length = readChunk(0);
                    if (ConnectionHolder.indexOf(ConnectionHolder.buffer, ".\r\n", 0, length - 1) == 0) {
                        break;
                    }
                } else {
                    int event = ConnectionHolder.input.available();
                    if (event > 0) {
                        // Leaves room for the four kept bytes, so a read never runs past 56320.
                        if (event > 56320 - kept) {
                            event = 56320 - kept;
                        }
                        ConnectionHolder.input.readFully(buffer, kept, event);
                        event += kept;
                        if (ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n.\r\n", 0, event - 1) > -1) {
                            break;
                        }
                        System.arraycopy(buffer, event - kept, buffer, 0, kept);
                    }
                }
            } while (true);
        }
        if (ConnectionHolder.input.available() > 0) {
            if (!EMCL3.app.settings.useSsl) {
                ConnectionHolder.input.skip(ConnectionHolder.input.available());
            }
        }

        return cachedpage;
    }

    /**
     * Sends "RETR n" and reads the reply into the buffer until the terminator is found or exactly
     * 56320 bytes are held. It then parses the headers into a CachedPage and checks for a name
     * parameter. writeOffset is set to the index of the terminator, or to -1 when the message did
     * not fit. In that case the rest of the reply is read into a 500-byte scratch array and thrown
     * away.
     */
    public final CachedPage retrieveMessage(int number, int ignored)
            throws IOException, AlertException {
        int received = sendCommand("RETR " + number, false, false);
        boolean found = false;
        int recv_limit = 56320;
        int end = -1;
        // end records where the terminator was found. It stays -1 if the loop stops because the
        // buffer filled.
        for (; received != 56320 && (received <= 6 || (end = ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n.\r\n", received - 6, received)) <= -1);) {
            if (EMCL3.app.settings.useSsl) {
                received = readChunk(received);
            } else {
                int available = ConnectionHolder.input.available();
                if (available > 0) {
                    if (received + available > recv_limit) {
                        available = recv_limit - received;
                    }
                    ConnectionHolder.input.readFully(buffer, received, available);
                    received += available;
                }
            }
        }

        System.gc();
        CachedPage cachedpage = new CachedPage(false);
        int headerStart = ConnectionHolder.indexOf(ConnectionHolder.buffer, "\r\n", 0, received);
        if (end < 0) {
            // message did not fit: read and discard the rest up to the terminator
            found = false;
            byte data[] = new byte[500];
            // The last 4 bytes of a read are kept before the next one, so an end marker split
            // between two reads is still found.
            int kept = 0;
            do {
                if (EMCL3.app.settings.useSsl) {
                    // readChunk reads one line into the buffer; the lone "." line ends the message
                    int count = readChunk(0);
                    if (found || ConnectionHolder.indexOf(ConnectionHolder.buffer, ".\r\n", 0, count - 1) == 0) {
                        break;
                    }
                } else {
                    int count = ConnectionHolder.input.available();
                    if (count > 0) {
                        if (count > data.length - kept) {
                            count = data.length - kept;
                        }
                        count = kept + ConnectionHolder.input.read(data, kept, count);

                        // After the terminator has been seen, the loop ends on its next pass. If
                        // more bytes are already waiting, one more batch is read and discarded
                        // first.
                        if (found) {
                            break;
                        }
                        if (ConnectionHolder.indexOf(data, "\r\n.\r\n", 0, count - 1) > -1) {
                            found = true;
                        } else {
                            // For example, a full 500-byte batch moves bytes 496 to 499 to the
                            // front of data for the next search.
                            kept = count < 4 ? count : 4;
                            System.arraycopy(data, count - kept, data, 0, kept);
                        }
                    } else if (found) {
                        break;
                    }
                }
            } while (true);
        }
        MimeParser.parseHeaders(cachedpage, headerStart, received, -1, 1);
        MimeParser.checkNameParameter(cachedpage, cachedpage.readOffset, cachedpage.writeOffset);

        MimeParser.reset();
        cachedpage.writeOffset = end;
        return cachedpage;
    }

    /**
     * Returns the reply length. A reply that does not start with '+' raises AlertException inside
     * sendCommand.
     */
    public final int deleteMessage(int number) throws IOException, AlertException {
        String s = "DELE " + number;
        return sendCommand(s, false, false);
    }

    /**
     * Polls the plain input stream and appends whatever is available to buffer from offset 0. It
     * stops at the first read whose last byte is a line feed (10) and returns the total length. It
     * throws AlertException after 60 seconds, and IOException when the buffer fills before a line
     * feed arrives. Any IOException also clears connected.
     */
    private int readResponse(boolean timeout) throws IOException, AlertException {
        byte last = 0;
        int length = 0;
        int available = 0;
        long starttime = System.currentTimeMillis();
        try {

            // read until the received data ends with a line feed
            do {
                if (System.currentTimeMillis() - starttime > 60000L) {
                    throw new AlertException(null);
                }
                available = ConnectionHolder.input.available();
                if (available > 0) {
                    // With the buffer full, available would be clipped to zero and the loop could
                    // never reach a line feed, so this is reported as an IOException.
                    if (length >= buffer.length) {
                        throw new IOException((String) null);
                    }
                    if (available > buffer.length - length) {
                        available = buffer.length - length;
                    }
                    ConnectionHolder.input.readFully(buffer, length, available);
                    length += available;
                    last = buffer[length - 1];
                }
            } while (last != 10);
        } catch (IOException ioexception) {
            ConnectionHolder.connected = false;
            throw ioexception;
        }

        return length;
    }

    /**
     * Reads one line through the watchdog into ConnectionHolder.buffer, starting at offset, and
     * returns the new end offset.
     */
    private int readChunk(int offset) throws IOException {
        offset = reader.readLine(offset);
        return offset;
    }

    /**
     * Writes the command unless it is null, then reads one reply. With SSL the reply is a single
     * line read through the watchdog; without SSL it is read until a line feed. force lets the
     * write go out after cancellation.
     */
    private int sendCommand(String command, boolean timeout, boolean force)
            throws IOException, AlertException {
        int length = 0;
        if (command != null) {
            writeLine(command, force);
        }

        if (EMCL3.app.settings.useSsl) {
            length = readChunk(0);
        } else {
            length = readResponse(timeout);
        }
        if (length > 1) {
            // anything but "+OK" is an error
            if (buffer[0] != 43) {
                throw new AlertException(ErrorMessages.get(137));
            }
        }
        return length;
    }

    /**
     * Appends CRLF and writes the bytes in the platform default encoding. A cancelled session
     * refuses the write unless force is set. Any write failure clears connected before the
     * exception is rethrown.
     */
    private static void writeLine(String line, boolean force)
            throws IOException, AlertException {
        try {
            if (ConnectionHolder.cancelled && !force) {
                throw new IOException((String) null);
            }
            line += "\r\n";
            ConnectionHolder.output.write(line.getBytes());
            

        } catch (IOException ioexception) {
            ConnectionHolder.connected = false;
            throw ioexception;
        }
    }
}
