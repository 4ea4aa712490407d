/*
 * Speaks POP3 over the socket, reader and writer that UiFactory keeps in static fields. connect
 * opens or replaces the socket and reads the greeting, and login authenticates with APOP or
 * USER/PASS. The other query methods each send one command and read its reply into the byte
 * buffer. Every command goes through sendCommand, which writes a line with writeLine and reads the
 * reply: by polling in readResponse or, when the settings enable the watchdog, line by line
 * through ReadWatchdog. Setting UiFactory.active makes writeLine refuse unforced commands and
 * makes getListing stop with a LimitException.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.LimitException;
import com.nokia.mid.appl.emcl3.MimeParser;
import com.nokia.mid.appl.emcl3.StringTable;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.UiFactory;
import com.nokia.mid.appl.emcl3.ConnectionParams;
import com.nokia.mid.appl.emcl3.Decoder;

import java.io.IOException;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public class Pop3Client {
    /**
     * APOP timestamp from the greeting, angle brackets included; login puts it before the password
     * before hashing. Empty until connect finds one.
     */
    private String greeting;
    /**
     * Set true by connect when the greeting carries a <...> timestamp; login refuses APOP while it
     * is false.
     */
    private boolean apopSupported;
    /**
     * Created by connect when the settings use the watchdog; readWithWatchdog needs it, and
     * disconnect drops it.
     */
    ReadWatchdog watchdog;
    /**
     * Receive buffer given to the constructor; readResponse fills it from offset 0 and sendCommand
     * checks its first byte. disconnect sets it to null.
     */
    byte[] buffer;

    public Pop3Client(final byte[] buffer) {
        this.watchdog = null;
        this.greeting = "";
        this.apopSupported = false;
        this.buffer = buffer;
    }

    /**
     * Replaces any existing socket with one opened from connectionParams, then reads the server
     * greeting. If opening fails while an old socket exists, the old one is closed, the thread
     * waits 2.5 seconds and opening is tried once more. A CertificateException passes through
     * unchanged; any other failure becomes a LimitException with string 137. Returns true whenever
     * it does not throw.
     */
    public boolean connect(final ConnectionParams connectionParams) throws LimitException, CertificateException {
        SocketConnection previous = null;
        int length = 0;
        this.greeting = "";
        try {
            // Kept so the finally block can close the old socket once a new one has replaced it.
            previous = UiFactory.socket;
            if (UiFactory.socket != null) {
                try {
                    UiFactory.socket = UiFactory.openSocket(connectionParams, true);
                }
                catch (IOException e) {
                    // The assignment above failed, so UiFactory.socket still refers to the old
                    // socket here.
                    UiFactory.socket.close();
                    UiFactory.socket = null;
                    Thread.sleep(2500L);
                    UiFactory.socket = UiFactory.openSocket(connectionParams, true);
                }
                catch (Exception e) {
                    // Rethrown so the outer handler passes it on instead of a retry being
                    // attempted.
                    if (e instanceof CertificateException) {
                        throw e;
                    }
                    Thread.yield();
                    UiFactory.socket.close();
                    UiFactory.socket = null;
                    Thread.sleep(2500L);
                    UiFactory.socket = UiFactory.openSocket(connectionParams, true);
                }
            }
            else {
                UiFactory.socket = UiFactory.openSocket(connectionParams, true);
            }
            // While this is set, isAlive reports true without sending NOOP; readResponse,
            // writeLine and the watchdog clear it on an IOException.
            UiFactory.connecting = true;
            if (connectionParams.useWatchdog) {
                UiFactory.socket.setSocketOption((byte)0, 0);
            }
            UiFactory.writer = UiFactory.socket.openDataOutputStream();
            UiFactory.reader = UiFactory.socket.openDataInputStream();
            if (!connectionParams.useWatchdog) {
                length = this.readResponse(true);
            }
            else {
                if (this.watchdog == null) {
                    this.watchdog = new ReadWatchdog();
                }
                // The watchdog reads the greeting line from offset 0; readResponse above returns
                // once a chunk ends in a line feed.
                length = this.readWithWatchdog(0);
            }
            if (connectionParams.apop) {
                // the APOP timestamp is the <...> part of the greeting
                final int openIndex = UiFactory.indexOfChar(UiFactory.buffer, '<', 0, length);
                final int closeIndex = UiFactory.indexOfChar(UiFactory.buffer, '>', 0, length);
                // Example: for '+OK ready <123.456@host>' openIndex is 10 and closeIndex 23, so
                // the 14 characters '<123.456@host>' are kept. A missing bracket or a '>' before
                // the '<' leaves apopSupported as it was.
                if (openIndex > -1 && closeIndex > openIndex) {
                    this.greeting = new String(this.buffer, openIndex, closeIndex + 1 - openIndex);
                    this.apopSupported = true;
                }
            }
        }
        catch (Exception e) {
            if (e instanceof CertificateException) {
                throw (CertificateException)e;
            }
            throw new LimitException(StringTable.get(137));
        }
        finally {
            // close the socket that has been replaced
            if (previous != null && previous != UiFactory.socket) {
                try {
                    previous.close();
                }
                catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Probes the link with NOOP unless UiFactory.connecting is set, in which case it returns true
     * without sending anything. An error reply (LimitException) still shows the server answered,
     * so only other exceptions, such as an IOException from the stream, yield false.
     */
    public boolean isAlive() {
        boolean alive = true;
        if (!UiFactory.connecting) {
            try {
                this.sendCommand("NOOP", true, false);
                alive = true;
            }
            catch (Exception e) {
                if (e instanceof LimitException) {
                    alive = true;
                }
                else {
                    alive = false;
                }
            }
        }
        return alive;
    }

    /**
     * Reconnects first when isAlive reports the link dead, then authenticates. With APOP one
     * command carries the Decoder.digest of timestamp plus password; otherwise USER and PASS are
     * sent in that order. A LimitException from the password step becomes one with string 174 and
     * code 1 only when UiFactory.active is false; when it is set, the failure is not rethrown.
     */
    public void login(final ConnectionParams connectionParams) throws LimitException, IOException {
        if (!this.isAlive()) {
            // Held so it can be closed after connect has opened the new socket.
            final StreamConnection oldSocket = UiFactory.socket;
            this.connect(connectionParams);
            try {
                oldSocket.close();
            }
            catch (Exception e) {
            }
            UiFactory.connecting = true;
        }
        if (connectionParams.apop) {
            if (!this.apopSupported) {
                // Cleared so that a later isAlive probes the link again.
                UiFactory.connecting = false;
                throw new LimitException(StringTable.get(5));
            }
            // Timestamp first, then password: '<123.456@host>' with password 'secret' hashes
            // '<123.456@host>secret'.
            final String digest = Decoder.digest((String.valueOf(this.greeting) + connectionParams.password).getBytes());
            try {
                this.sendCommand("APOP " + connectionParams.user + " " + digest, true, false);
            }
            catch (LimitException e) {
                if (!UiFactory.active) {
                    UiFactory.connecting = false;
                    throw new LimitException(StringTable.get(174), 1);
                }
            }
        }
        else {
            // A rejected user name throws straight out of login, unlike a rejected password.
            this.sendCommand("USER " + connectionParams.user, true, false);
            try {
                this.sendCommand("PASS " + connectionParams.password, true, false);
            }
            catch (LimitException e) {
                if (!UiFactory.active) {
                    UiFactory.connecting = false;
                    throw new LimitException(StringTable.get(174), 1);
                }
            }
        }
    }

    /**
     * With sendQuit, first discards unread replies (polling mode only), then sends QUIT with force
     * so it is written even while UiFactory.active is set. Errors at each step are ignored so the
     * watchdog is still stopped. In every case the buffer and watchdog references are dropped.
     */
    public void disconnect(final boolean sendQuit) {
        if (sendQuit) {
            try {
                if (!EMCL3.instance.settings.useWatchdog) {
                    // Each readResponse call consumes pending bytes up to a line end, so stale
                    // replies are not left ahead of the QUIT reply.
                    while (UiFactory.reader.available() > 0) {
                        this.readResponse(false);
                    }
                }
            }
            catch (Exception e) {}
            finally {
                try {
                    this.sendCommand("QUIT", false, true);
                }
                catch (Exception e) {}
                finally {
                    if (EMCL3.instance.settings.useWatchdog && this.watchdog != null) {
                        this.watchdog.stop();
                    }
                }
            }
        }
        this.buffer = null;
        this.watchdog = null;
        System.gc();
    }

    /**
     * Sends STAT and returns the message count taken from the reply.
     */
    public int getMessageCount() throws IOException, LimitException {
        final int responseLength = this.sendCommand("STAT", false, false);
        // Example: in '+OK 12 3456' the next space after position 4 is at 6, so positions 4 and 5,
        // the digits '12', are passed to parseBufferInt.
        final int count = UiFactory.parseBufferInt(4, UiFactory.indexOfChar(this.buffer, ' ', 4, responseLength) - 1);
        return count;
    }

    /**
     * Returns the text after the first space of each LIST or UIDL reply line, keeping lines whose
     * zero-based index lies from 'from' up to but excluding 'to', at entries[index - from]. The
     * reply may exceed the buffer, so it is read in chunks; each chunk is parsed line by line, and
     * an incomplete trailing line is moved to the buffer start before more is read. Returns null
     * when from equals to; a 'to' below 'from' makes the array size negative and throws.
     */
    public String[] getListing(final int from, final int to, final boolean uidl) throws IOException, LimitException {
        final int count = to - from;
        if (count == 0) {
            return null;
        }
        final String[] entries = new String[count];
        int index = 0;
        String command;
        if (uidl) {
            command = "UIDL";
        }
        else {
            command = "LIST";
        }
        // The status line arrives first; further reads append after it at offset length.
        int length = this.sendCommand(command, false, false);
        boolean done = false;
        boolean firstChunk = true;
        int consumed = 0;
        while (!done) {
            // read until the buffer is full or the terminating "\r\n." has arrived
            while (true) {
                if (EMCL3.instance.settings.useWatchdog) {
                    // Watchdog mode appends exactly one line per call.
                    length = this.readWithWatchdog(length);
                }
                else {
                    int available = UiFactory.reader.available();
                    if (available > 0) {
                        // Clamp so the read never passes maxBufferSize: length 900, available 300
                        // and maximum 1024 read only 124 bytes.
                        if (length + available > UiFactory.maxBufferSize) {
                            available = UiFactory.maxBufferSize - length;
                        }
                        length += UiFactory.reader.read(this.buffer, length, available);
                        if (length >= UiFactory.maxBufferSize) {
                            break;
                        }
                    }
                }
                if (UiFactory.active) {
                    throw new LimitException(null);
                }
                // Only the last 5 bytes are searched: a complete reply ends in '\r\n.\r\n', whose
                // '\r\n.' starts at length - 5.
                if (length >= 5 && UiFactory.indexOfString(UiFactory.buffer, "\r\n.", length - 5, length - 1) > -1) {
                    done = true;
                    break;
                }
            }
            if (UiFactory.active) {
                throw new LimitException(null);
            }
            int position;
            if (firstChunk) {
                // skip the status line
                position = UiFactory.indexOfString(this.buffer, "\r\n", 0, length);
                firstChunk = false;
            }
            else {
                position = 0;
                // The moved rest now starts at offset 0, so consumed counts from there again.
                consumed = 0;
            }
            int lineEnd = position;
            while (true) {
                final int space = UiFactory.indexOfChar(this.buffer, ' ', position, length);
                if (space > -1) {
                    // The '\r' is searched after the space, so the value runs to the end of its
                    // line.
                    lineEnd = UiFactory.indexOfChar(this.buffer, '\r', space, length);
                }
                if (space > -1 && lineEnd > -1) {
                    if (index >= from && index < to) {
                        // Example: with from 2, the third line '3 1200' (index 2) stores '1200' in
                        // entries[0].
                        entries[index - from] = new String(this.buffer, space + 1, lineEnd - space - 1);
                    }
                    ++index;
                    // position stays on the '\r', so the next space search passes the CR LF and
                    // finds the space of the following line.
                    position = lineEnd;
                    consumed = lineEnd;
                    // position + 2 is the first byte after this line's CR LF; a '.' there (byte
                    // 46) is the terminating line, which ends the listing once the end marker has
                    // been read.
                    if (!done || this.buffer[position + 2] != 46) {
                        if (UiFactory.active) {
                            throw new LimitException(null);
                        }
                        continue;
                    }
                }
                else {
                    // move the unparsed rest to the start of the buffer
                    length -= consumed;
                    // Example: length 1000 and consumed 980 move the 20 unparsed bytes to offsets
                    // 0 to 19, and the next read appends after them.
                    if (length > 0) {
                        System.arraycopy(this.buffer, consumed, this.buffer, 0, length);
                    }
                }
                if (UiFactory.active) {
                    throw new LimitException(null);
                }
                break;
            }
        }
        System.gc();
        return entries;
    }

    /**
     * Sends TOP with 0 body lines so only the header block comes back, then parses it into a new
     * StoredPage. In polling mode reading stops when the buffer fills; the rest of the headers is
     * then read and thrown away so the stream ends at the reply's end marker.
     */
    public StoredPage getHeaders(final int messageNumber) throws IOException, LimitException {
        int length = this.sendCommand("TOP " + messageNumber + " " + 0, false, false);
        boolean bufferFull = false;
        // Ends when '\r\n.\r\n' appears in the last 6 bytes or, in polling mode only, when the
        // buffer is full; lengths of 6 or less are not searched.
        while (!bufferFull && (length <= 6 || UiFactory.indexOfString(UiFactory.buffer, "\r\n.\r\n", length - 6, length) <= -1)) {
            if (EMCL3.instance.settings.useWatchdog) {
                length = this.readWithWatchdog(length);
            }
            else {
                int available;
                if ((available = UiFactory.reader.available()) <= 0) {
                    // Nothing available yet: poll again, without any time limit.
                    continue;
                }
                if (length + available > UiFactory.maxBufferSize) {
                    available = UiFactory.maxBufferSize - length;
                }
                UiFactory.reader.readFully(this.buffer, length, available);
                length += available;
                if (length < UiFactory.maxBufferSize) {
                    continue;
                }
                bufferFull = true;
            }
        }
        // Parsing starts at the CR LF that ends the status line.
        final int headerStart = UiFactory.indexOfString(UiFactory.buffer, "\r\n", 0, length);
        final StoredPage storedPage = new StoredPage(false);
        MimeParser.parsePart(storedPage, headerStart, length, -1, 1, true);
        MimeParser.reset();
        // The drain loop below reuses this.buffer from offset 0, so parsing has to come first.
        if (length >= UiFactory.maxBufferSize) {
            // the headers did not fit: read and drop the rest of the response
            int drained = length;
            // The last 4 bytes of a read are kept before the next one, so an end marker split
            // between two reads is still found.
            final int kept = 4;
            // Example: if one read ends in '\r\n.\r' and the next begins with '\n', the carried
            // bytes plus the new one complete the marker.
            System.arraycopy(this.buffer, length - kept, this.buffer, 0, kept);
            while (true) {
                if (EMCL3.instance.settings.useWatchdog) {
                    final int lineLength = this.readWithWatchdog(0);
                    // The watchdog reads one line; the lone "." line ends the message.
                    if (UiFactory.indexOfString(UiFactory.buffer, ".\r\n", 0, lineLength - 1) == 0) {
                        break;
                    }
                    drained = lineLength;
                }
                else {
                    int available = UiFactory.reader.available();
                    if (available <= 0) {
                        continue;
                    }
                    // The first kept bytes of the buffer are reserved for the carried tail.
                    if (available > UiFactory.maxBufferSize - kept) {
                        available = UiFactory.maxBufferSize - kept;
                    }
                    UiFactory.reader.readFully(this.buffer, kept, available);
                    available += kept;
                    if (UiFactory.indexOfString(UiFactory.buffer, "\r\n.\r\n", 0, available - 1) > -1) {
                        break;
                    }
                    System.arraycopy(this.buffer, available - kept, this.buffer, 0, kept);
                    drained += available - kept;
                }
            }
        }
        // Bytes still pending in polling mode are dropped so they are not read as the next reply.
        if (UiFactory.reader.available() > 0 && !EMCL3.instance.settings.useWatchdog) {
            UiFactory.reader.skip(UiFactory.reader.available());
            return storedPage;
        }
        return storedPage;
    }

    /**
     * Sends RETR and reads the message into the buffer until the end marker arrives or the buffer
     * reaches maxBufferSize. If the message does not fit, the rest is read into a 500-byte scratch
     * array and thrown away, and only what fit is parsed. The page's writeOffset ends up at the
     * end marker's index, or -1 when the message was cut off.
     */
    public StoredPage retrieveMessage(final int messageNumber, final int maxSize) throws IOException, LimitException {
        int length = this.sendCommand("RETR " + messageNumber, false, false);
        int endIndex = -1;
        // endIndex is assigned inside the condition, so it stays -1 when the loop ends on a full
        // buffer.
        while (length != UiFactory.maxBufferSize && (length <= 6 || (endIndex = UiFactory.indexOfString(UiFactory.buffer, "\r\n.\r\n", length - 6, length)) <= -1)) {
            if (EMCL3.instance.settings.useWatchdog) {
                length = this.readWithWatchdog(length);
            }
            else {
                int available;
                if ((available = UiFactory.reader.available()) <= 0) {
                    continue;
                }
                if (length + available > UiFactory.maxBufferSize) {
                    available = UiFactory.maxBufferSize - length;
                }
                UiFactory.reader.readFully(this.buffer, length, available);
                length += available;
            }
        }
        System.gc();
        final StoredPage storedPage = new StoredPage(false);
        final int headerStart = UiFactory.indexOfString(UiFactory.buffer, "\r\n", 0, length);
        if (endIndex < 0) {
            // the message is larger than the buffer: discard the rest of it
            final byte[] discard = new byte[500];
            // Number of tail bytes carried to the start of discard, at most 4, so a marker split
            // across two reads is still found.
            int kept = 0;
            boolean terminatorSeen = false;
            while (true) {
                if (EMCL3.instance.settings.useWatchdog) {
                    final int lineLength = this.readWithWatchdog(0);
                    if (terminatorSeen) {
                        break;
                    }
                    // The watchdog reads one line; the lone "." line ends the message.
                    if (UiFactory.indexOfString(UiFactory.buffer, ".\r\n", 0, lineLength - 1) != 0) {
                        continue;
                    }
                    break;
                }
                else {
                    int available = UiFactory.reader.available();
                    if (available <= 0) {
                        // Once the marker has been seen, the loop ends as soon as nothing more is
                        // pending.
                        if (!terminatorSeen) {
                            continue;
                        }
                        break;
                    }
                    else {
                        // Example: with kept 4, one read takes at most 496 bytes.
                        if (available > discard.length - kept) {
                            available = discard.length - kept;
                        }
                        final int total = kept + UiFactory.reader.read(discard, kept, available);
                        // After the marker, one further read takes whatever arrived with it, then
                        // the loop ends.
                        if (terminatorSeen) {
                            break;
                        }
                        if (UiFactory.indexOfString(discard, "\r\n.\r\n", 0, total - 1) < 0) {
                            // Example: a read that leaves total 300 with no marker carries bytes
                            // 296 to 299 to positions 0 to 3.
                            kept = total < 4 ? total : 4;
                            System.arraycopy(discard, total - kept, discard, 0, kept);
                            continue;
                        }
                        terminatorSeen = true;
                    }
                }
            }
        }
        MimeParser.parsePart(storedPage, headerStart, length, -1, 1, true);
        MimeParser.detectAttachment(storedPage, storedPage.readOffset, storedPage.writeOffset);
        MimeParser.reset();
        // Replaces any value parsing left; -1 marks a message that did not fit in the buffer.
        storedPage.writeOffset = endIndex;
        return storedPage;
    }

    /**
     * Sends DELE for the message and returns the reply length; an error reply throws from
     * sendCommand.
     */
    public int deleteMessage(final int messageNumber) throws IOException, LimitException {
        return this.sendCommand("DELE " + messageNumber, false, false);
    }

    /**
     * Polls the reader until a chunk of input ends with a line feed, copying everything into
     * this.buffer from offset 0, and returns the byte count. Several lines come back together if
     * they arrive in one chunk. Gives up with a LimitException after 60 seconds or when the buffer
     * fills before a line feed. An IOException also clears UiFactory.connecting.
     */
    public int readResponse(final boolean withTimeout) throws IOException, LimitException {
        byte last = 0;
        int length = 0;
        final long startTime = System.currentTimeMillis();
        try {
            do {
                if (System.currentTimeMillis() - startTime > 60000L) {
                    throw new LimitException(null);
                }
                int available = UiFactory.reader.available();
                if (available > 0) {
                    if (length + available > this.buffer.length) {
                        available = this.buffer.length - length;
                    }
                    if (available <= 0) {
                        throw new LimitException(null);
                    }
                    UiFactory.reader.readFully(this.buffer, length, available);
                    length += available;
                    // Only the final byte of each chunk is checked, so a line feed inside a chunk
                    // does not end the loop.
                    last = this.buffer[length - 1];
                }
            } while (last != 10);
            return length;
        }
        catch (IOException e) {
            UiFactory.connecting = false;
            throw e;
        }
    }

    /**
     * Appends one line into the buffer at offset and returns the new end position; needs the
     * watchdog created by connect.
     */
    public int readWithWatchdog(final int offset) throws IOException {
        return this.watchdog.readLine(offset);
    }

    /**
     * Writes command, or only reads the next reply when command is null, and returns the length of
     * the reply read from offset 0. A reply longer than one byte whose first byte is not '+' (byte
     * 43), such as '-ERR', throws a LimitException with string 137.
     */
    public int sendCommand(final String command, final boolean withTimeout, final boolean force) throws IOException, LimitException {
        if (command != null) {
            this.writeLine(command, force);
        }
        int length;
        if (EMCL3.instance.settings.useWatchdog) {
            length = this.readWithWatchdog(0);
        }
        else {
            length = this.readResponse(withTimeout);
        }
        // a reply not starting with '+' is an error
        if (length > 1 && this.buffer[0] != 43) {
            throw new LimitException(StringTable.get(137));
        }
        return length;
    }

    /**
     * Sends line plus CR LF through UiFactory.writer in the platform default encoding. While
     * UiFactory.active is set, only forced lines are written and others throw an IOException. Any
     * IOException clears UiFactory.connecting before it propagates.
     */
    public void writeLine(String line, final boolean force) throws IOException, LimitException {
        try {
            if (!UiFactory.active || force) {
                line = String.valueOf(line) + "\r\n";
                UiFactory.writer.write(line.getBytes());
            }
            else {
                throw new IOException((String)null);
            }
        }
        catch (IOException e) {
            UiFactory.connecting = false;
            throw e;
        }
    }
}
