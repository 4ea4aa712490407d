/*
 * Runs the client side of a POP3 session over one socket kept in the static MailUtil fields
 * socket, socketIn and socketOut, with each reply read into the byte buffer passed to the
 * constructor. connect opens a plain or SSL link and reads the greeting, and login authenticates
 * with APOP or USER/PASS using the stamp connect kept. The query methods then send STAT,
 * LIST/UIDL, TOP, RETR or DELE through sendCommand, which writes a CRLF-ended line and reads a
 * reply that must begin with '+'. Most loops throw AppException once MailUtil.initialized is set.
 * MailUtil.closing goes true on connect and false on an I/O failure, and disconnect ends the
 * session and drops the buffer.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.PageRecord;
import com.nokia.mid.appl.emcl3.AppException;
import com.nokia.mid.appl.emcl3.BodyWriter;
import com.nokia.mid.appl.emcl3.Messages;
import com.nokia.mid.appl.emcl3.MailUtil;
import com.nokia.mid.appl.emcl3.MailSettings;
import com.nokia.mid.appl.emcl3.Codec;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public class ConnectionProtocol {
	
    /**
     * Receives every reply; readResponse is bounded by its length, while listEntries, retrieveTop
     * and retrieveMessage assume it holds at least 56320 bytes.
     */
    byte[] buffer;
    /**
     * Angle-bracket stamp from the last greeting, fed into the APOP digest by login; empty when
     * the greeting had none or authentication is not required.
     */
    private String greetingStamp;
    
    public ConnectionProtocol(byte[] buffer) {
        this.greetingStamp = "";
        this.buffer = buffer;
    }
    
    public boolean connect(final MailSettings mailSettings) throws AppException {
        SocketConnection socketConnection = null;
        int length = 0;
        this.greetingStamp = "";
        try {
            // Remembers the current socket so the finally block can close it once a new one has
            // replaced it.
            socketConnection = MailUtil.socket;
            try {
                // With a socket already present a new connection is still opened; if that open
                // fails, the old socket is closed, the thread waits 2.5 s and one more open is
                // tried, and a second failure ends up as AppException with message 128.
                if (MailUtil.socket != null) {
                    try {
                        if (mailSettings.useSsl) {
                            MailUtil.socket = (SecureConnection)Connector.open("ssl://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        } else {
                            MailUtil.socket = (SocketConnection)Connector.open("socket://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        }
                    }
                    catch (CertificateException e) {
                        throw new AppException(Messages.get(128));
                    }
                    catch (IOException e) {
                        // The failed open assigned nothing, so this closes the previous socket
                        // before the retry.
                        MailUtil.socket.close();
                        MailUtil.socket = null;
                        Thread.sleep(2500L);
                        if (mailSettings.useSsl) {
                            MailUtil.socket = (SecureConnection)Connector.open("ssl://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        } else {
                            MailUtil.socket = (SocketConnection)Connector.open("socket://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        }
                    }
                    catch (Exception e) {
                        Thread.yield();
                        MailUtil.socket.close();
                        MailUtil.socket = null;
                        Thread.sleep(2500L);
                        if (mailSettings.useSsl) {
                            MailUtil.socket = (SecureConnection)Connector.open("ssl://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        } else {
                            MailUtil.socket = (SocketConnection)Connector.open("socket://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                        }
                    }
                }
                else if (mailSettings.useSsl) {
                    MailUtil.socket = (SecureConnection)Connector.open("ssl://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                } else {
                    MailUtil.socket = (SocketConnection)Connector.open("socket://" + mailSettings.receiveHost + ":" + mailSettings.receivePort);
                }
                // Marks the session as connected; readResponse and writeLine set this back to
                // false on an I/O error.
                MailUtil.closing = true;
                MailUtil.socketOut = MailUtil.socket.openDataOutputStream();
                MailUtil.socketIn = MailUtil.socket.openDataInputStream();
                // Reads the server greeting up to its first LF.
                length = readResponse(true);
                if (mailSettings.receiveAuthRequired) {
                    // keep the "<...>" stamp of the server greeting for APOP
                    final int indexOfChar = MailUtil.indexOfChar(MailUtil.buffer, '<', 0, length);
                    final int indexOfChar2 = MailUtil.indexOfChar(MailUtil.buffer, '>', 0, length);
                    // The stamp is taken only when '>' follows '<'; for a greeting "+OK ready
                    // <12.34@host>\r\n" it becomes "<12.34@host>", including both brackets.
                    if (indexOfChar > -1 && indexOfChar2 > indexOfChar) {
                        this.greetingStamp = new String(this.buffer, indexOfChar, indexOfChar2 + 1 - indexOfChar);
                    }
                }
            }
            catch (CertificateException e) {
                // Every failure while opening or greeting, including a second failed retry,
                // reaches the caller as the same AppException with message 128.
                throw new AppException(Messages.get(128));
            }
            catch (Exception e) {
                throw new AppException(Messages.get(128));
            }
        }
        finally {
            // Closes the earlier socket only when connect replaced it, and ignores errors from
            // that close.
            if (socketConnection != null && socketConnection != MailUtil.socket) {
                try {
                    socketConnection.close();
                }
                catch (IOException e) {
                }
            }
        }
        // Returns true on every path that does not throw.
        return true;
    }
    
    public void login(final MailSettings mailSettings) throws AppException, IOException {
        // Reconnects only when MailUtil.probeConnection reports the current link as unusable; the
        // old socket reference is kept so it can be closed after connect installs the new one.
        if (!MailUtil.probeConnection(MailUtil.socket, MailUtil.socketIn, MailUtil.socketOut, 1)) {
            final StreamConnection socket = MailUtil.socket;
            this.connect(mailSettings);
            try {
                socket.close();
            }
            catch (Exception e) {
            }
            MailUtil.closing = true;
        }
        if (mailSettings.receiveAuthRequired) {
            // APOP digest is Codec.digest over the bytes of greeting stamp followed by password,
            // so connect must have run first to set the stamp.
            final String digest = Codec.digest(new StringBuffer().append(this.greetingStamp).append(mailSettings.receivePassword).toString().getBytes());
            try {
                this.sendCommand("APOP " + mailSettings.receiveUser + " " + digest, true, false);
            }
            catch (AppException e) {
                if (!MailUtil.initialized) {
                    MailUtil.closing = false;
                    throw new AppException(Messages.get(165), 1);
                }
            }
        }
        else {
            // A rejected USER reply is not caught here, so it leaves as the AppException thrown by
            // sendCommand.
            this.sendCommand("USER " + mailSettings.receiveUser, true, false);
            try {
                this.sendCommand("PASS " + mailSettings.receivePassword, true, false);
            }
            catch (AppException e) {
                if (!MailUtil.initialized) {
                    MailUtil.closing = false;
                    throw new AppException(Messages.get(165), 1);
                }
            }
        }
    }
    
    /**
     * When sendQuit is set, replies still waiting on the socket are read and discarded, then QUIT
     * is sent with ignoreCancel true so MailUtil.initialized cannot block it; every error is
     * ignored.
     */
    public void disconnect(final boolean sendQuit) {
        if (sendQuit) {
            try {
                while (MailUtil.socketIn.available() > 0) {
                    this.readResponse(false);
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    this.sendCommand("QUIT", false, true);
                }
                catch (Exception e) {}
            }
        }
        // After this the object has no reply buffer, so no further command can be read.
        this.buffer = null;
        System.gc();
    }
    
    public int getMessageCount() throws IOException, AppException {
        int count = -1;
        // For a reply "+OK 12 3456" the space searched from index 4 is at index 6, so the digits
        // at 4..5 give the count 12.
        int length = this.sendCommand("STAT", false, false);
        final int indexOfChar = MailUtil.indexOfChar(this.buffer, ' ', 4, length);
        return MailUtil.parseIntInBuffer(4, indexOfChar - 1);
    }
    
    /**
     * Keeps the text after the first space of listing entries from through to-1, counted from 0,
     * so LIST "1 1234" yields "1234" and UIDL "1 abc" yields "abc"; returns null when from equals
     * to.
     */
    public String[] listEntries(final int from, final int to, final boolean useUidl) throws IOException, AppException {
        final int count = to - from;
        if (count == 0) {
            return null;
        }
        final String[] entries = new String[count];
        int entryIndex = 0;
        final String command;
        if (useUidl) {
            command = "UIDL";
        }
        else {
            command = "LIST";
        }
        int length = this.sendCommand(command, false, false);
        boolean done = false;
        boolean firstBlock = true;
        int consumed = 0;
        while (!done) {
            // Polls until the buffer reaches 56320 bytes or its last five bytes hold "\r\n.", the
            // end of a multi-line reply.
            while (true) {
                final int available = MailUtil.socketIn.available();
                if (available > 0) {
                    int toRead = available;
                    if (length + toRead > 56320) {
                        toRead = 56320 - length;
                    }
                    length += MailUtil.socketIn.read(this.buffer, length, toRead);
                    if (length >= 56320) {
                        break;
                    }
                }
                if (MailUtil.initialized) {
                    throw new AppException(null);
                }
                if (length >= 5 && MailUtil.indexOfString(MailUtil.buffer, "\r\n.", length - 5, length - 1) > -1) {
                    done = true;
                    break;
                }
            }
            if (MailUtil.initialized) {
                throw new AppException(null);
            }
            int position;
            // Only the first block contains the status line, so parsing starts at its CRLF; later
            // blocks begin with the bytes moved down from the previous pass.
            if (firstBlock) {
                // entries start after the status line
                position = MailUtil.indexOfString(this.buffer, "\r\n", 0, length);
                firstBlock = false;
            }
            else {
                position = 0;
                consumed = 0;
            }
            int lineEnd = position;
            while (true) {
                final int indexOfChar = MailUtil.indexOfChar(this.buffer, ' ', position, length);
                if (indexOfChar > -1) {
                    lineEnd = MailUtil.indexOfChar(this.buffer, '\r', indexOfChar, length);
                }
                // Entries outside the requested range still advance entryIndex so numbering stays
                // aligned with the listing order.
                if (indexOfChar > -1 && lineEnd > -1) {
                    if (entryIndex >= from && entryIndex < to) {
                        entries[entryIndex - from] = new String(this.buffer, indexOfChar + 1, lineEnd - indexOfChar - 1);
                    }
                    ++entryIndex;
                    position = lineEnd;
                    consumed = lineEnd;
                    // After a complete line, position is at its '\r', so position + 2 is the first
                    // byte of the next line; parsing stops only when the whole reply is in and
                    // that byte is the closing '.'.
                    if (!done || this.buffer[position + 2] != '.') {
                        if (MailUtil.initialized) {
                            throw new AppException(null);
                        }
                        continue;
                    }
                }
                else {
                    // move the unparsed rest to the start of the buffer
                    length -= consumed;
                    // A line cut at the buffer end is shifted to the front so the next read
                    // completes it, with length reduced by the bytes already parsed.
                    if (length > 0) {
                        System.arraycopy(this.buffer, consumed, this.buffer, 0, length);
                    }
                }
                if (MailUtil.initialized) {
                    throw new AppException(null);
                }
                break;
            }
        }
        System.gc();
        return entries;
    }
    
    public PageRecord retrieveTop(final int value) throws IOException, AppException {
        // TOP with 0 body lines fetches only the headers of the given message.
        int length = this.sendCommand("TOP " + value + " 0", false, false);
        boolean full = false;
        // Reads until "\r\n.\r\n" appears in the last six bytes or the buffer fills at 56320
        // bytes; reads block on readFully only for bytes already reported available.
        while (!full && (length <= 6 || MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", length - 6, length) <= -1)) {
            final int available = MailUtil.socketIn.available();
            if (available > 0) {
                int toRead = available;
                if (length + toRead > 56320) {
                    toRead = 56320 - length;
                }
                MailUtil.socketIn.readFully(this.buffer, length, toRead);
                length += toRead;
                if (length >= 56320) {
                    full = true;
                }
            }
        }
        final int indexOfString = MailUtil.indexOfString(MailUtil.buffer, "\r\n", 0, length);
        final PageRecord pageRecord = new PageRecord(false);
        // Header parsing starts at the CRLF ending the status line and stops at the received
        // length.
        BodyWriter.parse(pageRecord, indexOfString, length, -1, 1, true);
        BodyWriter.release();
        if (length >= 56320) {
            // buffer was full: read and drop the rest of the reply
            int total = length;
            // the last bytes of the full buffer are kept, as the end marker may start there
            int kept = 4;
            // Copies the last four bytes to the front so a terminator split across reads can still
            // be matched.
            System.arraycopy(this.buffer, length - kept, this.buffer, 0, kept);
            while (true) {
                final int available = MailUtil.socketIn.available();
                if (available > 0) {
                    int toRead = available;
                    if (toRead > 56320 - kept) {
                        toRead = 56320 - kept;
                    }
                    MailUtil.socketIn.readFully(this.buffer, kept, toRead);
                    final int end = kept + toRead;
                    // Only the last 50 bytes of each chunk are searched, which is enough to cover
                    // the kept tail plus the five-byte marker.
                    if (MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", Math.max(0, end - 50), end) > -1) {
                        break;
                    }
                    kept = Math.min(4, end);
                    System.arraycopy(this.buffer, end - kept, this.buffer, 0, kept);
                    total += toRead;
                }
            }
        }
        // Leftover bytes are skipped so they are not read as the reply to the next command.
        if (MailUtil.socketIn.available() > 0) {
            MailUtil.socketIn.skip(MailUtil.socketIn.available());
        }
        return pageRecord;
    }
    
    public PageRecord retrieveMessage(final int messageNumber, final int reserved) throws IOException, AppException {
        int length = this.sendCommand("RETR " + messageNumber, false, false);
        int terminator = -1;
        // Stops when the buffer holds exactly 56320 bytes or the terminator lies in the last six
        // bytes; terminator keeps its offset, or -1 when the buffer filled first.
        while (length != 56320 && (length <= 6 || (terminator = MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", length - 6, length)) <= -1)) {
            final int available = MailUtil.socketIn.available();
            if (available > 0) {
                int toRead = available;
                if (length + toRead > 56320) {
                    toRead = 56320 - length;
                }
                MailUtil.socketIn.readFully(this.buffer, length, toRead);
                length += toRead;
            }
        }
        System.gc();
        final PageRecord pageRecord = new PageRecord(false);
        final int indexOfString = MailUtil.indexOfString(MailUtil.buffer, "\r\n", 0, length);
        if (terminator < 0) {
            // message did not fit: drain the rest of the reply
            final byte[] scratch = new byte[500];
            boolean endSeen = false;
            // the last bytes of the full buffer are kept, as the end marker may start there
            int kept = 4;
            System.arraycopy(this.buffer, length - kept, scratch, 0, kept);
            while (true) {
                int available = MailUtil.socketIn.available();
                if (available > 0) {
                    if (available > scratch.length - kept) {
                        available = scratch.length - kept;
                    }
                    MailUtil.socketIn.readFully(scratch, kept, available);
                    // After the marker is seen, the loop ends with the next read or as soon as no
                    // bytes are available.
                    if (endSeen) {
                        break;
                    }
                    final int end = kept + available;
                    if (MailUtil.indexOfString(scratch, "\r\n.\r\n", 0, end) > -1) {
                        endSeen = true;
                    }
                    kept = Math.min(4, end);
                    System.arraycopy(scratch, end - kept, scratch, 0, kept);
                }
                else if (endSeen) {
                    break;
                }
            }
        }
        BodyWriter.parse(pageRecord, indexOfString, length, -1, 1, true);
        // Body parsing uses the text range set by the header parse in pageRecord.
        BodyWriter.parseBody(pageRecord, pageRecord.textStart, pageRecord.textEnd);
        BodyWriter.release();
        // textEnd becomes the offset of the terminator, or -1 when the message did not fit.
        pageRecord.textEnd = terminator;
        return pageRecord;
    }
    
    public int deleteMessage(final int messageNumber) throws IOException, AppException {
        // Returns the length of the DELE reply; a "-ERR" answer already throws inside sendCommand.
        return this.sendCommand("DELE " + messageNumber, false, false);
    }
    
    public int readResponse(final boolean withTimeout) throws IOException, AppException {
        byte lastByte = 0;
        int length = 0;
        final long startTime = System.currentTimeMillis();
        try {
        	// Polls until the last byte read is LF, the buffer is full or 60 seconds have passed,
        	// the last case throwing AppException; the result is the number of bytes stored from
        	// offset 0.
        	do {
                if (System.currentTimeMillis() - startTime > 60000L) {
                    throw new AppException(null);
                }
                final int available = MailUtil.socketIn.available();
                if (available > 0) {
                    final int toRead = Math.min(available, this.buffer.length - length);
                    if (toRead <= 0) {
                        break;
                    }
                    MailUtil.socketIn.readFully(this.buffer, length, toRead);
                    length += toRead;
                    lastByte = this.buffer[length - 1];
                    if (length >= this.buffer.length) {
                        break;
                    }
                }
			} while (lastByte != 10);
            return length;
        }
        catch (IOException cause) {
            // An I/O failure marks the session as not connected before being rethrown as a new
            // IOException with the same message.
            MailUtil.closing = false;
            throw new IOException(cause.getMessage());
        }
    }
    
    public int sendCommand(final String command, final boolean withTimeout, final boolean ignoreCancel) throws IOException, AppException {
        if (command != null) {
            this.writeLine(command, ignoreCancel);
        }
        final int response = this.readResponse(withTimeout);
        // a reply must start with '+'
        if (response > 1 && this.buffer[0] != 43) {
            throw new AppException(Messages.get(128));
        }
        return response;
    }
    
    public void writeLine(final String line, final boolean ignoreCancel) throws IOException, AppException {
        try {
            // Once MailUtil.initialized is set, only ignoreCancel lets a line out; the thrown
            // IOException is caught below, so closing is reset as for a real write error.
            if (MailUtil.initialized && !ignoreCancel) {
                throw new IOException((String)null);
            }
            final String string = line + "\r\n";
            MailUtil.socketOut.write(string.getBytes());
        }
        catch (IOException cause) {
            MailUtil.closing = false;
            throw new IOException(cause.getMessage());
        }
    }
}
