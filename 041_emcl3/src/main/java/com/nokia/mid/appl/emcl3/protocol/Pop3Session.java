/*
 * Runs a POP3 client session over the socket and streams shared through MailUtils. connect opens
 * or reopens the socket, reads the greeting and keeps any APOP timestamp; login then authenticates
 * with APOP or USER/PASS; the other methods issue STAT, LIST/UIDL, TOP, RETR, DELE and QUIT. Every
 * command goes through sendCommand, which writes one CRLF-terminated line and reads the reply. The
 * reply is read either by polling available() into buffer or, when settings.threadedRead is set,
 * through a TimeoutReader whose watchdog thread closes a stalled stream. A reply counts as a
 * failure unless its first byte is '+', and multi-line replies are read until the "\r\n.\r\n"
 * terminator, capped at 56320 bytes. disconnect nulls buffer and reader, so no command can follow
 * it.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.Md5Codec;
import com.nokia.mid.appl.emcl3.Strings;
import com.nokia.mid.appl.emcl3.MimeDecoder;
import com.nokia.mid.appl.emcl3.AccountSettings;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.MailUtils;
import com.nokia.mid.appl.emcl3.ProtocolException;

import java.io.IOException;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public final class Pop3Session {

    /**
     * Reply bytes, always filled from index 0; its length bounds readResponse, while the
     * multi-line readers cap themselves at 56320 bytes.
     */
    byte[] buffer;

    /**
     * Created lazily in connect on the first threaded connection; readLine fails if it is still
     * null.
     */
    TimeoutReader reader = null;

    /**
     * The "<...>" token from the server greeting, brackets included; reset to empty at the start
     * of each connect.
     */
    private String timestamp = "";

    /**
     * Set once a greeting carried a "<...>" token while receiveAuth was on; login then uses APOP.
     */
    private boolean apopEnabled = false;

    public Pop3Session(byte[] data) {
        this.buffer = data;
    }

    /**
     * Always returns true; every failure arrives as an exception. If a socket already exists, a
     * new one is opened; if that fails, the current socket is closed and a single retry follows
     * after 2.5 s. A CertificateException passes through unchanged, and any other error becomes
     * ProtocolException(Strings.get(137)).
     */
    public final boolean connect(AccountSettings settings)
            throws ProtocolException,
            CertificateException {
        boolean connected = true;
        SocketConnection oldConn;
        timestamp = "";
        int start;
        int end;
        oldConn = null;
        try {
            // The previous socket is remembered so the finally block can close it once it has been
            // replaced.
            oldConn = MailUtils.socketConnection;
            if (MailUtils.socketConnection != null) {
                try {
                    MailUtils.socketConnection = MailUtils.openConnection(
                            settings,
                            true);
                } catch (IOException e) {
                    MailUtils.socketConnection.close();
                    MailUtils.socketConnection = null;
                    Thread.sleep(2500);
                    MailUtils.socketConnection = MailUtils.openConnection(
                            settings, true);
                } catch (Exception e) {
                    // Certificate errors are rethrown rather than retried, so the caller can
                    // report them separately.
                    if (e instanceof CertificateException) {
                        throw e;
                    }
                    Thread.yield();
                    MailUtils.socketConnection.close();
                    MailUtils.socketConnection = null;
                    Thread.sleep(2500);
                    MailUtils.socketConnection = MailUtils.openConnection(
                            settings, true);
                }
            } else {
                MailUtils.socketConnection = MailUtils.openConnection(settings,
                        true);
            }
            // While connecting is true, ping skips its NOOP and reports the link as alive.
            MailUtils.connecting = true;
            if (settings.threadedRead) {
                // Option 0 is SocketConnection.DELAY; a value of 0 turns off the small-packet send
                // delay.
                MailUtils.socketConnection.setSocketOption(
                        (byte) 0, 0x00);
            }

            MailUtils.outputStream = MailUtils.socketConnection
                    .openDataOutputStream();
            MailUtils.inputStream = MailUtils.socketConnection
                    .openDataInputStream();

            int responseEnd;
            if (!settings.threadedRead) {
                responseEnd = readResponse(true);
            } else {
                if (reader == null) {
                    reader = new TimeoutReader();
                }
                // In threaded mode the greeting is read as exactly one line into
                // MailUtils.dataBuffer.
                responseEnd = readLine(0x00);
            }
            if (settings.receiveAuth) {
                start = MailUtils.indexOfChar(MailUtils.dataBuffer, '<',
                        0x00, responseEnd);
                end = MailUtils.indexOfChar(MailUtils.dataBuffer, '>',
                        0x00, responseEnd);
                // A greeting such as "+OK ready <123.456@host>" gives start at '<' and end at '>',
                // so timestamp becomes "<123.456@host>". A '>' found before the '<' leaves APOP
                // off.
                if (start > -1 && end > start) {
                    timestamp = new String(buffer, start, end + 1 - start);
                    apopEnabled = true;
                }
            }
        } catch (Exception e) {
            if (e instanceof CertificateException) {
                throw (CertificateException) e;
            }
            // Any other failure, including a failed retry, is reported with the same generic
            // message.
            throw new ProtocolException(Strings.get(137));
        } finally {
            // The old socket is closed only when a new one actually replaced it; errors while
            // closing are ignored.
            if (oldConn != null && oldConn != MailUtils.socketConnection) {
                try {
                    oldConn.close();
                } catch (IOException ioe) {
                }
            }
        }
        return connected;
    }

    /**
     * Any ProtocolException, whether a "-ERR" reply or readResponse's 60 s timeout, still counts
     * as alive. Only other exceptions, such as an IOException from a refused write, make it return
     * false.
     */
    public final boolean ping() {
        boolean ping = true;
        if (!MailUtils.connecting) {
            try {
                sendCommand("NOOP", true, false);
                ping = true;
            } catch (Exception e) {
                if (e instanceof ProtocolException) {
                    ping = true;
                } else {
                    ping = false;
                }
            }
        }
        return ping;
    }

    /**
     * A failed ping triggers a full reconnect before authentication. When the server rejects the
     * password or APOP digest, the error becomes ProtocolException(Strings.get(174), 1), unless
     * the user has cancelled. In that case the error is swallowed and login returns normally. A
     * rejected USER line propagates as the plain ProtocolException from sendCommand.
     */
    public final void login(AccountSettings settings)
            throws ProtocolException,
            IOException {
        if (!ping()) {
            StreamConnection oldConnection = MailUtils.socketConnection;
            connect(settings);
            try {
                oldConnection.close();
            } catch (Exception e) {
            }
            MailUtils.connecting = true;
        }
        if (settings.receiveAuth) {
            if (apopEnabled) {
                // The APOP digest is the MD5 hex of the greeting timestamp followed by the
                // password, brackets included.
                final String hash = Md5Codec.md5Hex((timestamp + settings.receivePassword)
                        .getBytes());
                try {
                    sendCommand("APOP " + settings.receiveUser + " " + hash, true, false);
                } catch (ProtocolException e) {
                    if (!MailUtils.cancelled) {
                        MailUtils.connecting = false;
                        throw new ProtocolException(Strings.get(174), 1);
                    }
                }
            } else {
                // receiveAuth is on but the greeting had no timestamp, so APOP cannot be used and
                // login fails outright.
                MailUtils.connecting = false;
                throw new ProtocolException(Strings.get(5));
            }
        } else {
            sendCommand("USER " + settings.receiveUser, true, false);
            try {
                sendCommand("PASS " + settings.receivePassword, true, false);
            } catch (ProtocolException ex) {
                if (!MailUtils.cancelled) {
                    MailUtils.connecting = false;
                    throw new ProtocolException(Strings.get(174), 1);
                }
            }
        }
    }

    /**
     * With logout set, any pending replies are drained in single-threaded mode and QUIT is then
     * sent with force, so it goes out even after a cancel. All errors are ignored. buffer and
     * reader are dropped whether or not logout is set.
     */
    public final void disconnect(boolean logout) {
        if (logout) {
            try {
                if (!EMCL3.app.settings.threadedRead) {
                    while (MailUtils.inputStream.available() > 0) {
                        readResponse(false);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    sendCommand("QUIT", false, true);
                } catch (Exception e) {
                } finally {
                    if (EMCL3.app.settings.threadedRead && reader != null) {
                        reader.stop();
                    }
                }
            }
        }
        buffer = null;
        reader = null;
        System.gc();
    }

    /**
     * For a reply "+OK 5 1200\r\n", the space search starts at index 4, just past "+OK ", and
     * finds index 5. The number is then parsed from index 4 up to that space, giving 5.
     */
    public final int getMessageCount() throws IOException, ProtocolException {
        int responselen = sendCommand("STAT", false, false);

        int count = MailUtils.indexOfChar(buffer, ' ', 0x04, responselen);
        count = MailUtils.parseBufferInt(4, count - 1);
        return count;
    }

    /**
     * Returns entries first to last-1, counted from 0 in reply order. Each entry is the text after
     * the first space of its line: the size for LIST, the unique id for UIDL. Returns null when
     * first equals last. In single-threaded mode a full 56320-byte buffer is parsed, and its
     * unparsed tail is moved to the front before more is read.
     */
    public final String[] getListing(int first, int last, boolean uidl)
            throws IOException,
            ProtocolException {
        int number = last - first;
        if (number == 0) {
            return null;
        } else {
            String[] listing = new String[number];
            int index = 0;
            String command;
            if (uidl) {
                command = "UIDL";
            } else {
                command = "LIST";
            }
            int responseEnd = sendCommand(command, false, false);
            boolean end = false;
            boolean firstRead = true;
            int offset;
            int positionEnd = 0x00;
            for (int i; !end;) {
                do {
                    if (EMCL3.app.settings.threadedRead) {
                        responseEnd = readLine(responseEnd);
                    } else { // Single-threaded
                        if ((i = MailUtils.inputStream.available()) > 0) {
                            if (responseEnd + i > 56320) {
                                i = 56320 - responseEnd;
                            }
                            responseEnd += MailUtils.inputStream.read(buffer,
                                    responseEnd, i);
                            if (responseEnd >= 56320) {
                                break;
                            }
                        }
                    }
                    if (MailUtils.cancelled) {
                        throw new ProtocolException(null);
                    }
                    // Reading pauses for parsing once "\r\n." shows up within the last five bytes,
                    // which is where the final ".\r\n" lands.
                    if (responseEnd >= 5 && MailUtils.indexOfString(MailUtils.dataBuffer, "\r\n.", responseEnd - 0x05, responseEnd - 0x01) > -1) {
                        end = true;
                        break;
                    }
                } while (true);
                if (MailUtils.cancelled) {
                    throw new ProtocolException(null);
                }
                // The first chunk starts with the "+OK" status line, so parsing begins at its
                // CRLF. Later chunks start with the tail that was moved to index 0.
                if (firstRead) {
                    offset = MailUtils.indexOfString(buffer, "\r\n", 0x00, responseEnd);
                    firstRead = false;
                } else {
                    offset = 0x00;
                    positionEnd = 0x00;
                }
                int lineEnd = offset;
                int spacePosition;
                while (true) {
                    // For a line "3 1200\r\n", spacePosition is at the space and lineEnd at '\r',
                    // so the entry is "1200".
                    if ((spacePosition = MailUtils.indexOfChar(buffer, ' ', offset, responseEnd)) > -1) {
                        lineEnd = MailUtils.indexOfChar(buffer, '\r', spacePosition, responseEnd);
                    }
                    if (spacePosition > -1 && lineEnd > -1) {
                        if (index >= first && index < last) {
                            listing[index - first] = new String(buffer, spacePosition + 1, lineEnd - spacePosition
                                    - 1);
                        }
                        ++index;
                        offset = lineEnd;
                        positionEnd = lineEnd;
                        // offset sits on a line's '\r', so offset+2 is the first byte of the next
                        // line. A '.' (46) there ends parsing, but only once the terminator has
                        // been seen.
                        if (!end || buffer[offset + 2] != 46) {
                            if (MailUtils.cancelled) {
                                throw new ProtocolException(null);
                            }
                            continue;
                        }
                    } else if ((responseEnd -= positionEnd) > 0) {
                        // Move the unparsed rest to the start of the buffer
                        System.arraycopy(buffer, positionEnd, buffer, 0x00, responseEnd);
                    }
                    if (MailUtils.cancelled) {
                        throw new ProtocolException(null);
                    }
                    break;
                }
            }
            System.gc();
            return listing;
        }
    }

    /**
     * "TOP id 0" asks for the headers and no body lines. The headers are parsed from the end of
     * the status line to the end of what was read. If the 56320-byte cap was hit, the rest of the
     * reply is read and discarded until its terminator, so it cannot mix with the next command's
     * reply.
     */
    public final StoredPage getHeader(int id) throws IOException,
            ProtocolException {
        int responseEnd = sendCommand("TOP " + id + " 0", false, false);
        int i;
        for (boolean end = false; !end;) {
            // The terminator is searched only within the last six bytes read, which is where it
            // must lie once it has arrived.
            if (responseEnd > 6
                    && MailUtils.indexOfString(MailUtils.dataBuffer,
                    "\r\n.\r\n", responseEnd - 6, responseEnd) > -1) {
                break;
            }
            if (EMCL3.app.settings.threadedRead) {
                responseEnd = readLine(responseEnd);
            } else { // Single-threaded
                if ((i = MailUtils.inputStream.available()) > 0) {
                    if (responseEnd + i > 56320) {
                        i = 56320 - responseEnd;
                    }
                    MailUtils.inputStream.readFully(buffer, responseEnd, i);
                    responseEnd += i;
                    if (responseEnd >= 56320) {
                        end = true;
                    }
                }
            }
        }

        // posEnd is the CRLF of the status line, where the header block begins.
        final int posEnd = MailUtils.indexOfString(MailUtils.dataBuffer, "\r\n", 0x00, responseEnd);
        final StoredPage page = new StoredPage(false);

        MimeDecoder.parseHeaders(page, posEnd, responseEnd, -1, 1, true);
        MimeDecoder.clear();

        if (responseEnd >= 56320) {
            // The last 4 bytes of a read are kept before the next one, so an end marker split
            // between two reads is still found.
            int kept = 4;
            System.arraycopy(buffer, responseEnd - kept, buffer, 0x00, kept);
            while (true) {
                if (EMCL3.app.settings.threadedRead) {
                    // readLine reads one line into dataBuffer; the lone "." line ends the message.
                    responseEnd = readLine(0x00);
                    if (MailUtils.indexOfString(MailUtils.dataBuffer, ".\r\n", 0x00, responseEnd - 0x01) == 0) {
                        break;
                    }
                } else {
                    if ((i = MailUtils.inputStream.available()) > 0) {
                        if (i > 56320 - kept) {
                            i = 56320 - kept;
                        }
                        MailUtils.inputStream.readFully(buffer, kept, i);
                        i += kept;
                        if (MailUtils.indexOfString(MailUtils.dataBuffer, "\r\n.\r\n", 0x00, i - 0x01) > -1) {
                            break;
                        }
                        System.arraycopy(buffer, i - kept, buffer, 0x00, kept);
                    }
                }
            }
        }
        // Single-threaded mode skips any bytes still waiting, so the next command reads a fresh
        // reply.
        if (MailUtils.inputStream.available() > 0 && !EMCL3.app.settings.threadedRead) {
            MailUtils.inputStream.skip(MailUtils.inputStream.available());
        }
        return page;
    }

    /**
     * end2 keeps the position of the "\r\n.\r\n" terminator, or stays -1 when the message stopped
     * at exactly 56320 bytes. A truncated message is drained through a 500-byte scratch array
     * before its headers are parsed. page.bufferEnd is set to end2 last, overriding what
     * parseHeaders set, so a truncated page ends up with bufferEnd -1.
     */
    public final StoredPage retrieveMessage(int id, int limit)
            throws IOException,
            ProtocolException {
        int responseEnd = sendCommand("RETR " + id, false, false);

        int end2 = -0x01;
        int i;
        // Stops when exactly 56320 bytes are buffered or when the last six bytes hold the
        // terminator; in the second case end2 receives its index.
        while (responseEnd != 56320
                && (responseEnd <= 6 || (end2 = MailUtils.indexOfString(
                MailUtils.dataBuffer, "\r\n.\r\n", responseEnd - 6,
                responseEnd)) <= -1)) {
            if (EMCL3.app.settings.threadedRead) {
                responseEnd = readLine(responseEnd);
            } else {
                if ((i = MailUtils.inputStream.available()) > 0) {
                    if (responseEnd + i > 56320) {
                        i = 56320 - responseEnd;
                    }
                    MailUtils.inputStream.readFully(buffer, responseEnd, i);
                    responseEnd += i;
                }
            }
        }
        System.gc();
        final StoredPage page = new StoredPage(false);
        final int posEnd = MailUtils.indexOfString(MailUtils.dataBuffer,
                "\r\n", 0x00, responseEnd);
        if (end2 < 0) {
            // Drain the rest of the message that did not fit into the buffer
            final byte[] endBuf = new byte[500];
            // The last 4 bytes of a read are kept before the next one, so an end marker split
            // between two reads is still found.
            int kept = 0;
            boolean finished = false;
            while (true) {
                if (!EMCL3.app.settings.threadedRead) {
                    if ((i = MailUtils.inputStream.available()) > 0) {
                        if (i > endBuf.length - kept) {
                            i = endBuf.length - kept;
                        }
                        i = kept + MailUtils.inputStream.read(endBuf, kept, i);
                        // After the terminator has been found, one more burst of available bytes
                        // is read and discarded, or reading ends when none are waiting.
                        if (finished) {
                            break;
                        }
                        if (MailUtils.indexOfString(endBuf, "\r\n.\r\n", 0x00, i - 0x01) > -1) {
                            finished = true;
                        } else {
                            kept = i < 4 ? i : 4;
                            System.arraycopy(endBuf, i - kept, endBuf, 0x00, kept);
                        }
                    } else if (finished) {
                        break;
                    }
                } else {
                    // readLine reads one line into dataBuffer; the lone "." line ends the message.
                    int lineEnd = readLine(0x00);
                    // In threaded mode lines are read at index 0 until one is just ".".
                    if (finished || MailUtils.indexOfString(MailUtils.dataBuffer, ".\r\n", 0x00, lineEnd - 0x01) == 0) {
                        break;
                    }
                }
            }
        }
        MimeDecoder.parseHeaders(page, posEnd, responseEnd, -1, 1, true);
        MimeDecoder.detectName(page, page.bufferStart, page.bufferEnd);
        MimeDecoder.clear();

        page.bufferEnd = end2;
        return page;
    }

    /**
     * Returns the reply length; a "-ERR" reply throws through sendCommand.
     */
    public final int deleteMessage(int id) throws IOException, ProtocolException {
        return sendCommand("DELE " + id, false, false);
    }

    /**
     * Polls available() until a chunk ends in LF (10) or buffer is full, and returns the number of
     * bytes read from index 0. It gives up with ProtocolException(null) after 60 s. Only the last
     * byte of each chunk is checked, so lines that arrive in one chunk are read together.
     */
    public final int readResponse(boolean readTimeout) throws IOException,
            ProtocolException {
        byte b = (byte) 0;
        int read = 0;
        int i = 0;
        final long startTime = System.currentTimeMillis();
        try {
            do {
                if (System.currentTimeMillis() - startTime > 60000L) {
                    throw new ProtocolException(null);
                }
                if ((i = MailUtils.inputStream.available()) > 0) {
                    if (i > buffer.length - read) {
                        i = buffer.length - read;
                    }
                    MailUtils.inputStream.readFully(buffer, read, i);
                    read += i;
                    b = buffer[read - 1];
                    if (read >= buffer.length) {
                        break;
                    }
                }
            } while (b != (byte) 10);
        } catch (IOException e) {
            // A broken stream clears connecting, so the next ping really tests the link.
            MailUtils.connecting = false;
            throw e;
        }
        return read;
    }

    /**
     * Requires reader to exist, which connect ensures only in threaded mode.
     */
    public final int readLine(int pos) throws IOException {
        int i = 0;
        i = reader.readLine(pos);
        return i;
    }

    /**
     * A null command only reads a reply. Replies of 0 or 1 bytes pass without the '+' (43) check.
     * connection is handed to readResponse, and closing is passed as writeLine's force flag.
     */
    public final int sendCommand(String command, boolean connection,
            boolean closing)
            throws IOException,
            ProtocolException {
        int responseEnd = 0x00;
        if (command != null) {
            writeLine(command, closing);
        }
        if (EMCL3.app.settings.threadedRead) {
            responseEnd = readLine(0x00);
        } else {
            responseEnd = readResponse(connection);
        }
        if (responseEnd > 1 && buffer[0] != 43) {
            throw new ProtocolException(Strings.get(137));
        }
        return responseEnd;
    }

    /**
     * Adds CRLF and writes the line using the platform default charset. After a cancel, the write
     * is refused with an IOException unless force is set. Any write failure clears connecting.
     */
    public final void writeLine(String line, boolean force) throws IOException,
            ProtocolException {
        try {
            if (!MailUtils.cancelled || force) {
                line = line + "\r\n";
                MailUtils.outputStream.write(line.getBytes());
            } else {
                throw new IOException((String) null);
            }
        } catch (IOException e) {
            MailUtils.connecting = false;
            throw e;
        }
    }
}
