package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AppException;
import com.nokia.mid.appl.emcl3.AttachmentUtil;
import com.nokia.mid.appl.emcl3.Codec;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.MailSettings;
import com.nokia.mid.appl.emcl3.MailUtil;
import com.nokia.mid.appl.emcl3.Messages;
import com.nokia.mid.appl.emcl3.PageRecord;
import com.nokia.mid.appl.emcl3.StoredEntry;
import com.nokia.mid.appl.emcl3.stream.OutputBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

// ─────────────────────────────────────────────────────────────────────────────
// SmtpProtocol
//
// Handles everything that talks to an SMTP server for sending.
//
// connect()            – open socket + read the server greeting
// authenticate()       – EHLO/HELO, negotiate auth method, send credentials
// disconnect()         – QUIT + release the encoders
// sendMessage()        – build and transmit one full MIME message
// writeHeaders()       – write To/From/Subject/Date/MIME-Version/etc.
// writeBody()          – encode and write the body text
// ─────────────────────────────────────────────────────────────────────────────
public class SmtpProtocol {

    // CRLF line terminator
    public static byte[] crlf = {13, 10};

    private static com.nokia.mid.appl.emcl3.stream.QuotedPrintableStream qpEncoder;
    private static com.nokia.mid.appl.emcl3.stream.Base64Stream          base64Encoder;

    // "=?charset?Q?" or "=?charset?B?" written before encoded header words
    public  static byte[] encodedWordPrefix;
    private static OutputBuffer smtpOutput;

    private static boolean        inMessageBody; // true while writing the message data

    // ─────────────────────────────────────────────────────────────────────────
    // connect
    //
    // 1. Open a socket connection (plain or TLS) to sendHost:sendPort.
    // 2. Open socketOut and attach smtpOutput to it.
    // 3. Read the server's greeting.
    // ─────────────────────────────────────────────────────────────────────────
    public static void connect(MailSettings settings) throws AppException {

        // toClose holds the previous socket (if any) so we can close it at the end.
        StreamConnection toClose = null;

        try {
            // toClose keeps the previous socket so finally can close it once a new one has
            // replaced it.
            toClose = MailUtil.socket;

            // If an earlier socket exists, a failed open is retried once after 2.5 seconds. Any
            // other exception also yields first.
            if (MailUtil.socket != null) {
                // --- Retry logic when a previous socket was detected ---
                try {
                    if (settings.useSsl)
                        MailUtil.socket = (SecureConnection) Connector.open(
                            "ssl://" + settings.sendHost + ":" + settings.sendPort);
                    else
                        MailUtil.socket = (SocketConnection) Connector.open(
                            "socket://" + settings.sendHost + ":" + settings.sendPort);
                }
                catch (IOException e) {
                    // Wait a while and try again
                    MailUtil.socket.close();
                    MailUtil.socket = null;

                    Thread.sleep(2500L);

                    if (settings.useSsl)
                        MailUtil.socket = (SecureConnection) Connector.open(
                            "ssl://" + settings.sendHost + ":" + settings.sendPort);
                    else
                        MailUtil.socket = (SocketConnection) Connector.open(
                            "socket://" + settings.sendHost + ":" + settings.sendPort);
                }
                catch (Exception e) {
                    // Just try again
                    Thread.yield();
                    MailUtil.socket.close();
                    MailUtil.socket = null;

                    Thread.sleep(2500L);

                    if (settings.useSsl)
                        MailUtil.socket = (SecureConnection) Connector.open(
                            "ssl://" + settings.sendHost + ":" + settings.sendPort);
                    else
                        MailUtil.socket = (SocketConnection) Connector.open(
                            "socket://" + settings.sendHost + ":" + settings.sendPort);
                }
            }
            else {
                // --- Normal single-attempt connect ---
                if (settings.useSsl)
                    MailUtil.socket = (SecureConnection) Connector.open(
                        "ssl://" + settings.sendHost + ":" + settings.sendPort);
                else
                    MailUtil.socket = (SocketConnection) Connector.open(
                        "socket://" + settings.sendHost + ":" + settings.sendPort);
            }

            // closing is set true once the socket is open. writeLine and readResponse set it false
            // on an I/O failure.
            MailUtil.closing = true; // connection is up

            // Get the data output stream for writing commands to the server
            MailUtil.socketOut = MailUtil.socket.openDataOutputStream();

            // Attach smtpOutput to socketOut and enable it.
            smtpOutput = MailUtil.bufferStream;
            // Everything written by writePart and the encoders goes through this shared buffer,
            // whose target is the socket's output stream.
            smtpOutput.target  = MailUtil.socketOut;
            smtpOutput.enabled = true;

            // Set up the streaming encoder for the configured transfer encoding
            // (1 = quoted-printable, 2 = base64), writing into smtpOutput.
            switch (settings.recordVersion) {
                // Only the encoder for the configured encoding is created. The other static
                // encoder keeps its earlier value until disconnect clears it.
                case 1:
                    qpEncoder = new com.nokia.mid.appl.emcl3.stream.QuotedPrintableStream(smtpOutput);
                    break;

                case 2:
                    base64Encoder = new com.nokia.mid.appl.emcl3.stream.Base64Stream(smtpOutput);
                    break;

                default:
                    break;
            }

            // Get the data input stream for reading the server's replies
            MailUtil.socketIn = MailUtil.socket.openDataInputStream();

            // null = just read the server greeting, all of its lines
            sendCommand(null, true);
        }
        catch (Exception e) {
            // Every failure, including an error reply to the greeting, is reported as message 129.
            throw new AppException(Messages.getMessage(129));
        }
        finally {
            // Close the previous socket that was replaced
            if (toClose != null && toClose != MailUtil.socket) {
                // The old socket is closed only if a different one now sits in MailUtil.socket.
                try {
                    toClose.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // authenticate
    //
    // Sends EHLO (or falls back to HELO) and tries the SMTP authentication
    // mechanisms the server offers, in order: CRAM-MD5, LOGIN, PLAIN.
    // Without authentication configured, a MAIL FROM/RSET probe checks that
    // the server accepts the sender.
    // ─────────────────────────────────────────────────────────────────────────
    public static void authenticate(MailSettings settings)
        throws AppException, IOException
    {
        // Determine the hostname to present to the server
        String hostname = "[EMCL3]";

        try {
            // The local address is wrapped in brackets as an SMTP address literal. If it can't be
            // read, "[EMCL3]" is kept.
            hostname = "[" + MailUtil.socket.getLocalAddress() + "]";
        }
        catch (IOException ignored) {
        }

        // Track whether EHLO worked and which auth methods the server offers
        boolean useEhlo  = true;
        boolean supportAuth  = false;
        boolean cramMd5 = false;
        boolean login   = false;
        boolean plain   = false;

        try {
            // Try EHLO first (ESMTP, supports service extensions)
            int len = sendCommand("EHLO " + hostname, true);

            // Scan the multiline response for supported auth methods
            cramMd5 = MailUtil.indexOfIgnoreCase("CRAM-MD5", 0, len) > -1;
            login = MailUtil.indexOfIgnoreCase("LOGIN",  0, len) > -1;
            plain = MailUtil.indexOfIgnoreCase("PLAIN",  0, len) > -1;

            // Auth is possible only if at least one of the methods is supported
            supportAuth = cramMd5 || login || plain;
        }
        catch (AppException e) {
            // EHLO rejected — fall back to plain HELO, no auth possible
            useEhlo = false;

            try {
                // When EHLO fails the session continues with HELO. useEhlo stays false, so no AUTH
                // is attempted.
                sendCommand("HELO " + hostname, false);
            }
            catch (Exception e2) {
                throw new AppException(Messages.getMessage(129));
            }
        }
        catch (Exception e) {
            throw new AppException(Messages.getMessage(129));
        }

        if (settings.sendAuthRequired && useEhlo && supportAuth) {

            // --- CRAM-MD5 ---
            // Challenge-response — server sends a challenge; client answers with a digest
            if (cramMd5) {
                try {
                    // Server responds with: 334 <base64-encoded-challenge>
                    int len = sendCommand("AUTH CRAM-MD5", false);

                    // With asMultiline false the buffer holds only the first line, without CR/LF.
                    // Offset 4 skips "334 " and len - 4 is the length of the base64 challenge.
                    String challenge = Codec.decode(
                        new String(MailUtil.buffer, 4, len - 4));

                    // Digest of the challenge keyed on the password
                    String response = settings.sendUser + " "
                        + Codec.digest(
                            settings.sendPassword.getBytes(),
                            challenge.getBytes());

                    sendCommand(Codec.encode(response), false);
                    // Reaching this line means the reply to the digest did not start with 4 or 5.
                    return; // auth succeeded
                }
                catch (Exception e) {
                    // CRAM-MD5 failed — fall through to try LOGIN
                }
            }

            // --- LOGIN ---
            // Two-step: send username, then password, both base64-encoded
            if (login) {
                try {
                    // LOGIN takes three exchanges. Any reply starting with 4 or 5 at any step
                    // abandons LOGIN and moves on to PLAIN.
                    sendCommand("AUTH LOGIN", false);
                    sendCommand(Codec.encode(settings.sendUser),     false);
                    sendCommand(Codec.encode(settings.sendPassword), false);
                    return; // auth succeeded
                }
                catch (Exception e) {
                    // LOGIN failed — fall through to try PLAIN
                }
            }

            // --- PLAIN ---
            if (plain) {
                try {
                    // Format: \0username\0password, base64-encoded
                    String token = Codec.encode(
                        "\0" + settings.sendUser + "\0" + settings.sendPassword);
                    // PLAIN sends the credentials in the AUTH line itself, so there is no 334
                    // round-trip as with LOGIN.
                    sendCommand("AUTH PLAIN " + token, false);
                    return; // auth succeeded
                }
                catch (Exception e) {
                    // PLAIN failed — fall through to error
                }
            }

            // No auth method succeeded — tell the user
            if (!MailUtil.initialized)
                throw new AppException(Messages.getMessage(165), 1);

        }
        // No auth configured but EHLO worked — check the sender with MAIL FROM
        else if (useEhlo && supportAuth && !settings.sendAuthRequired) {
            // The probe opens a transaction with MAIL FROM. RSET runs in finally so the
            // transaction is cleared whether or not the sender was accepted, since sendMessage
            // later issues its own MAIL FROM.
            boolean ok = true;
            try {
                sendCommand("MAIL FROM:<" + settings.fromAddress + ">", false);
            }
            catch (AppException e) {
                ok = false;
            }
            finally {
                try {
                    sendCommand("RSET", false);
                }
                catch (Exception ignored) {
                }
            }

            if (!ok)
                throw new AppException(Messages.getMessage(129));
        }

        // Auth is required but the server can't do it
        else if ((!useEhlo && settings.sendAuthRequired)
                || (useEhlo && settings.sendAuthRequired && !supportAuth)) {
            throw new AppException(Messages.getMessage(129));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // disconnect
    //
    // Disables smtpOutput, sends QUIT to the server, closes the streaming
    // encoders (base64, qp), nulls out the references and runs GC.
    // ─────────────────────────────────────────────────────────────────────────
    public static void disconnect() {
        try{
                // smtpOutput is disabled first. QUIT still goes out because writeLine writes
                // straight to socketOut.
                if (smtpOutput != null) {
                    // Stop the output buffer, then release the reference.
                    smtpOutput.enabled = false;
                    smtpOutput         = null;
                }

                if (MailUtil.socketOut != null) {
                    try {
                        // QUIT's reply is read but any error is ignored, so disconnect never
                        // throws.
                        sendCommand("QUIT", false);
                    }
                        catch (Exception e) {
                        }
                }

                // Close streaming encoders
                if (base64Encoder != null) {
                    try {
                        base64Encoder.close();
                    }
                        catch(Exception e) {
                    }
                    
                    finally {
                                // The reference is cleared even if close fails, so the next
                                // connect creates a fresh encoder.
                                base64Encoder = null;
                    }
                }

                if (qpEncoder != null) {
                    try {
                        qpEncoder.close();
                    }
                        catch (Exception e) {
                                }
                    finally{
                                qpEncoder = null;
                            }
                }

                System.gc();
        }
        catch (Exception e) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // sendMessage
    //
    // Builds and transmits one complete MIME message: MAIL FROM, RCPT TO for
    // every recipient, DATA, headers, body (multipart when the record has
    // attachments) and the terminating ".".
    // ─────────────────────────────────────────────────────────────────────────
    public static void sendMessage(
        MailSettings settings,
        PageRecord   current,
        StoredEntry  listEntry,
        boolean      multiple)
        throws AppException, IOException
    {
        // Attachments decide whether the message is sent as multipart
        String[] parts    = current.getPartUrls(127);
        boolean  hasFiles = (parts != null && parts.length > 0);

        // Start with an empty, enabled output buffer
        smtpOutput.clear();
        smtpOutput.enabled = true;

        inMessageBody = true;

        String boundary = null;

        // GMT timestamp, stored formatted in the record's contact field
        Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The Calendar is in GMT and the text is labelled GMT. This string is later written as the
        // Date header.
        current.contact = MailUtil.formatDate(calNow, TimeZone.getTimeZone("GMT"));

        // Resolve the charset name to use for this message
        final String charset         = MailUtil.validCharset(current.charset);

        // The boundary is derived from the same timestamp. A null boundary tells writeHeaders to
        // write a single-part text/plain header.
        if (hasFiles)
            boundary = MailUtil.createMessageId(calNow);

        // Build encodedWordPrefix: "=?charset?Q?" or "=?charset?B?"
        switch (settings.recordVersion) {
            // encodedWordPrefix must be built before writeHeaders, because writeEncodedWord writes
            // it. For any other encoding value it keeps whatever it held before.
            case 1:
                encodedWordPrefix = (
                    new StringBuffer().append("=?").append(charset).append("?Q?").toString()
                    ).getBytes();
                break;

            case 2:
                encodedWordPrefix = (
                    new StringBuffer().append("=?").append(charset).append("?B?").toString()
                    ).getBytes();
                break;

            default:
                // no encoding, prefix not needed
                break;
        }

        // ── SMTP envelope: MAIL FROM ─────────────────────────────────────────

        try {
            sendCommand("MAIL FROM:<" + settings.fromAddress + ">", false);
            // The record's title is overwritten with the sender only after the server has accepted
            // MAIL FROM.
            current.title = settings.fromAddress; // store sender in the record
        }
        catch (AppException e) {
            // RSET clears the half-opened transaction so the connection can be reused. Its own
            // failure is ignored so that the rejected-sender error is the one reported.
            try{
                sendCommand("RSET", false);
            }
                catch (Exception ignored) {
            }

            throw new AppException(
                Messages.getMessage(168,
                    new String[] { MailUtil.stripAngleBrackets(settings.fromAddress, true) }),
                AlertType.INFO, 3000);
        }

        // Normalize the address fields
        current.author      = MailUtil.stripAngleBrackets(current.author,      false);
        current.keywords    = MailUtil.stripAngleBrackets(current.keywords,    false);
        current.description = MailUtil.stripAngleBrackets(current.description, false);

        // ── SMTP envelope: RCPT TO ───────────────────────────────────────────
        // Choose recipient field:
        //   multiple + description present → description
        //   author present                 → author + keywords (To + Cc)
        //   otherwise                      → keywords only
        String recipients;

        if (multiple && current.description.length() > 0) {
            recipients  = current.description;
        }
        else if (current.author.length() > 0) {
            // A comma is always appended here, even when keywords is empty. For "a@x,", the loop
            // stops after "a@x" because start then equals the length.
            recipients  = current.author + "," + current.keywords;
        }
        else {
            recipients  = current.keywords;
        }

        // Walk the comma-separated recipients.
        int start = 0;
        // Each comma-separated entry gets its own RCPT TO. For "a@x,b@y" the commands are RCPT
        // TO:a@x and RCPT TO:b@y. An empty list still makes one pass with nothing after the colon.
        do {
            int end = recipients.indexOf(',', start);

            // if no comma is found, this is the last element
            if (end < 0)
                end = recipients.length();

            try {
                sendCommand("RCPT TO:" + recipients.substring(start, end), false);
            }
            catch (AppException e) {
                // Same as for MAIL FROM: one refused recipient resets the transaction and aborts
                // the whole message, naming that recipient.
                try{
                    sendCommand("RSET", false);
                }
                catch (Exception ignored) {
                }

                throw new AppException(
                    Messages.getMessage(168,
                        new String[] {
                            MailUtil.stripAngleBrackets(recipients.substring(start, end), true)
                        }),
                    AlertType.INFO, 3000);
            }

            // Skipping the comma: once start reaches the length, the last entry has been sent.
            start = end + 1; // move past the comma for the next iteration
        } while (start < recipients.length());

        // ── SMTP: DATA ───────────────────────────────────────────────────────
        sendCommand("DATA", false);

        // Ensure smtpOutput is empty before we start writing headers.
        smtpOutput.clear();

        // ── Write headers + body ─────────────────────────────────────────────
        writeHeaders(settings, current, listEntry, boundary, calNow, charset);

        System.gc(); // free memory before the body encoding step

        // Reset the record's read state before writing the body
        current.currentIndex  = 0;
        current.pendingFlags = 0;
        current.readOffset = 0;

        // ── Optional MIME multipart for attachments ───────────────────────────
        // With attachments, send multipart MIME with the body text as the first part.
        // Otherwise send the body text directly in the DATA block.
        if (hasFiles) {
            final String[] attachments  = current.getPartUrls(127);
            final int      noOfFiles    = (attachments != null) ? attachments.length : 0;

            boolean partLoaded = false;

            // The loop starts at -1, so it runs once more than there are files. The first pass
            // writes the body text part and later passes write one attachment each; with 2 files
            // the passes are -1, 0 and 1.
            for (int i = -1; i < noOfFiles; i++) {
                // Each pass begins and ends with an empty CRLF line, so every boundary line starts
                // on its own line.
                writePart("", true);

                if (i == -1) {
                    // Part -1 is always the body text part.
                    try {
                        writePart("--"+boundary, true);
                        writePart("Content-Type: text/plain;\r\n\tcharset=\"" + charset + "\"", true);
                        writePart("Content-transfer-encoding: " + MailSettings.transferEncodings[settings.recordVersion], true);
                        writePart("",true);

                        // The message cannot be sent without its body part.
                        writeBody(settings, current, charset);
                    }
                    catch (Exception e) {
                        throw new AppException(Messages.getMessage(129));
                    }
                }
                else if (EMCL3.fileAccessEnabled) {
                    // loadPart runs at most once, on the first attachment pass. Its failure is
                    // ignored, and stored parts are then read from whatever the buffer holds.
                    if (!partLoaded) {
                        try {
                            current.loadPart(PageRecord.reservedSize);

                            partLoaded = true;
                        }
                        catch (Exception e) {
                        }
                    }
                    
                    final String filePath  = attachments[i];
                    final String fileName  = AttachmentUtil.getFileName(filePath);
                    String partType  = null;

                    FileConnection fileConnection = null;         
                    InputStream inputStream     = null;
                    try {
                        if (AttachmentUtil.isStoredPart(filePath)) {
                            // The part is stored in the record: read it from the buffer
                            final int    partIndex      = AttachmentUtil.getPartIndex(filePath);
                            
                            final int    lastTextIndex  = current.findLastTextIndex();
                            int          partStart      = 0;
                            // Offsets of stored parts that come after the last text part are
                            // measured from that text part's end. This matches how loadPart places
                            // them after reservedSize.
                            if (lastTextIndex >= 0 && lastTextIndex <partIndex)
                                partStart = current.partEnds[lastTextIndex];

                            // offset of this part, relative to partStart
                            int offStart=0;
                            if(partIndex>0){
                                offStart=current.partEnds[partIndex-1]-partStart;
                            }
                            
                            // size of this part
                            int csize       =(partIndex> 0) ? current.partEnds[partIndex]-current.partEnds[partIndex-1] : current.partEnds[partIndex];
                            
                            inputStream = new ByteArrayInputStream(
                                MailUtil.buffer, offStart+PageRecord.reservedSize, csize
                            );
                            partType = current.partTypes[partIndex];
                        }
                        else{
                            if (EMCL3.fileAccessEnabled) {
                                fileConnection = (FileConnection) Connector.open(filePath);
                                if (((FileConnection) fileConnection).canRead()) {
                                    ((FileConnection) fileConnection).setReadable(true);
                                    ((FileConnection) fileConnection).isDirectory();
                                    ((FileConnection) fileConnection).exists();
                                    inputStream = ((FileConnection) fileConnection).openInputStream();
                                }
                                partType = AttachmentUtil.getContentType(filePath);
                            }
                        }
                        
                        // A file that can't be read leaves inputStream null. That attachment is
                        // then left out entirely, with no part headers.
                        if (inputStream != null) {
                            writePart("--"+boundary, true);
                            writePart("Content-Type: " + partType +
                                        ";\r\n\tname=\"" + fileName + "\"", true);
                            writePart("Content-transfer-encoding: " +
                                MailSettings.transferEncodings[settings.recordVersion], true);
                            writePart("",true);
                            
                            // Stream-encode the attachment in chunks.

                            final byte[] buffer   = new byte[513];
                            // The Base64 encoder is reset before each attachment so nothing from
                            // the previous part's tail is carried over.
                            int size = 0;

                            // Reset the Base64 encoder for this new part
                            if (settings.recordVersion == 2)
                                base64Encoder.reset();

                            // Each chunk of up to 513 bytes is encoded and flushed. A final
                            // zero-length call with last set then ends the encoding for the part.
                            while ((size = ((InputStream) inputStream).read(buffer)) != -1) {
                                encodeChunk(buffer, 0, size, true, false, settings.recordVersion);
                            }

                            // Finish the encoder for this part
                            encodeChunk(buffer, 0, 0, true, true, settings.recordVersion);
                        }
                    }
                        
                    catch (Exception e) {
                        // Any failure while sending one attachment aborts the whole message.
                        throw new AppException(Messages.getMessage(129));
                    }
                    finally {
                        // The nested finally closes the file connection even when closing the
                        // stream throws. A null stream or connection ends up in the ignored catch.
                        if (EMCL3.fileAccessEnabled) {
                            try {
                                try {
                                    inputStream.close();
                                    inputStream = null;
                                }
                                catch(Exception e) {
                                }
                                finally{
                                    inputStream = null;
                                }
                            }
                            finally {
                                try {
                                    ((FileConnection) fileConnection).close();
                                    fileConnection = null;
                                }
                                catch(Exception e) {
                                }
                                finally {
                                    fileConnection = null;
                                }
                            }
                        }
                    }
                }
                
                writePart("", true);
            }
            writePart("", true);
            // The trailing "--" marks the closing delimiter of the multipart body.
            writePart("--"+boundary+"--",true);

        }
        else {
            // No attachments: write the body text directly without MIME multipart.
            try {
            writeBody(settings,current,charset);
            }
            catch (Exception ex) {
                throw new AppException(Messages.getMessage(129));
            }
        }

        if (base64Encoder != null)
            base64Encoder.finish(true);

        // ── Terminate DATA with "." ────────────────────────────────────────
        // Flush everything buffered in smtpOutput, then send the SMTP
        // end-of-data marker.
        smtpOutput.flush();
        inMessageBody = false;
        // writeLine adds CRLF, so the end-of-data marker on the wire is CRLF "." CRLF. It goes
        // straight to socketOut, so smtpOutput must be flushed first or the dot would arrive
        // before the buffered message data.
        writeLine("\r\n.", false);
        MailUtil.socketOut.flush();

        // Read the server's response to the message data.
        sendCommand(null /* no command, just read */, false);
        // The buffer is disabled only after the server's reply to the data has been read.
        smtpOutput.enabled = false;
        smtpOutput.clear();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // writeHeaders
    //
    // Writes the message headers into smtpOutput:
    //   From, To, Cc, Subject, Reply-To, Date, Message-Id,
    //   MIME-Version, Content-Type / Content-Transfer-Encoding,
    //   Importance / X-Priority, X-Mailer.
    // ─────────────────────────────────────────────────────────────────────────
    private static void writeHeaders(
        MailSettings settings,
        PageRecord   current,
        StoredEntry  listEntry,
        String       boundary,
        Calendar     calNow,
        String       charset)
    {
        // ── From: ────────────────────────────────────────────────────────────
        // If a display name is configured, write it as an RFC 2047 encoded-word
        if (settings.fromName.length() > 0) {
            // The display name is written as an encoded-word inside quotes, followed by the
            // address in angle brackets.
            writePart("From: \"", false);
            writeEncodedWord(settings.fromName, charset, false, settings.recordVersion);
            writePart("\" <" + settings.fromAddress + ">", true);
        }
        else {
            writePart("From: <" + settings.fromAddress + ">", true);
        }

        // ── To: ──────────────────────────────────────────────────────────────
        writePart("To: " + current.author, true);

        // ── Cc: ──────────────────────────────────────────────────────────────
        // Only include Cc if there are Cc recipients
        if (current.keywords != null && current.keywords.length() > 0)
            writePart("Cc: " + current.keywords, true);

        // ── Subject: ─────────────────────────────────────────────────────────
        if (current.bodyBytes != null) {
            try {
                // Subject text is written without a line end, so the encoded-word follows on the
                // same header line.
                writePart("Subject: ", false);

                // Decode the stored bytes (without the last byte) by the record's
                // charset, then write them as an RFC 2047 encoded-word.
                current.bodyText = MailUtil.decodeText(
                    current.bodyBytes, 0, current.bodyBytes.length - 1, null, current.charset);

                writeEncodedWord(current.bodyText, charset, false, settings.recordVersion);
                writePart("", true); // finalize the Subject header line
            }
            catch (Exception e) {
                // The line is still ended on failure so the following headers stay on their own
                // lines.
                writePart("", true);
            }
        }
        else {
            // No subject stored: write an empty Subject header
            writePart("Subject: ", true);
        }

        // ── Reply-To: ────────────────────────────────────────────────────────
        if (settings.replyTo != null && settings.replyTo.length() > 0)
            writePart("Reply-To: <" + settings.replyTo + ">", true);

        // ── Date: ────────────────────────────────────────────────────
        writePart("Date: " + current.contact, true);

        // ── Message-Id: ──────────────────────────────────────────────────────
        // Epoch millis + "@" + from-address with '@' replaced by '_'.
        writePart("Message-Id:<" + String.valueOf(calNow.getTime().getTime()) +
            "@" + settings.fromAddress.replace('@', '_') + ">", true);

        // ── MIME-Version: 1.0 ────────────────────────────────────────────────
        writePart("Mime-Version: 1.0", true);
        
        // ── Content-Type / Content-Transfer-Encoding ─────────────────────────
        // Two cases:
        //   boundary non-empty → multipart/mixed with a MIME boundary string
        //   boundary null/empty → single-part body with explicit encoding header
        if (boundary != null && boundary.length() > 0) {
            writePart("Content-Type: multipart/mixed;\r\n\tboundary=\"" +
                boundary + "\"", true);
        }
        else {
            writePart("Content-Type: text/plain;\r\n\tcharset=\"" + charset + "\"", true);

            writePart(
                "Content-Transfer-Encoding: " +
                    MailSettings.transferEncodings[settings.recordVersion],
                true);
        }

        // ── X-Priority / Importance ──────────────────────────────────────────
        if (listEntry.hasFlags(8192)) {
            // If both flags are set, High wins because 8192 is checked first.
            writePart("Importance: High", true);
            writePart("X-Priority: 1 (Highest)", true); 
        }
        else if (listEntry.hasFlags(2048)) {
            writePart("Importance: Low", true);
            writePart("X-Priority: 5 (Lowest)", true);
        }
        else {
            writePart("X-Priority: 3", true);
        }

        // ── X-Mailer ─────────────────────────────────────────────────────────
        writePart("X-Mailer: EMCL3 v" + EMCL3.version, true);
        // The empty line ends the header block; everything after it is body.
        writePart("",true);
        
        if (boundary != null && boundary.length() > 0) {
            // This preamble is ignored by MIME readers and shown only by clients that don't
            // understand multipart.
            writePart("This is a multi-part message in MIME format.", true);
        }

    }

    // ─────────────────────────────────────────────────────────────────────────
    // writeBody
    //
    // Reads the body text from the shared buffer, decodes it with the given
    // charset and passes it through the configured encoder (QP or Base64)
    // into smtpOutput.
    //
    // The signature is appended after the body text with a CRLF separator.
    // The final encodeChunk(null,0,0,true,true,…) call finishes the encoder.
    // The charset used is stored back in the record.
    // ─────────────────────────────────────────────────────────────────────────
    private static void writeBody(
        MailSettings settings,
        PageRecord   current,
        String       charset) 
            throws Exception
    {

        // The body text is read from MailUtil.buffer starting at reservedSize, with length textEnd
        // - textStart.
        ByteArrayInputStream byteIn =  new ByteArrayInputStream(
            MailUtil.buffer, PageRecord.reservedSize, current.textEnd-current.textStart);
            InputStreamReader iReader = new InputStreamReader(byteIn, charset);

            // Reset Base64 encoder before processing a new part
            if (settings.recordVersion == 2)
            base64Encoder.reset();

            char chunk[] = new char[513];

            int size = 0;

            if (iReader!=null){

                while((size = iReader.read(chunk)) != -1) {
                    String sizedChunk = new String(chunk,0,size);

                    // Each decoded chunk is encoded back into bytes of the same charset before the
                    // transfer encoder sees it.
                    final byte[] msgBody = sizedChunk.getBytes(charset);
                    encodeChunk  (msgBody, 0, msgBody.length, true, false, settings.recordVersion);
                }
            }

            try {
                iReader.close();
            }
            catch(Exception e) {
            }

            try {
                byteIn.close();
            }
            catch(Exception e) {
            }
        System.gc();

        // Optional email signature, only when setting is enabled
        if (settings.hasSignature && settings.signature != null
                                  && settings.signature.length() > 0) {
            // Line break between body and signature
            final byte[] crlf = "\r\n".getBytes(charset);
            // The CRLF is encoded together with the body, so in the output it lands inside the
            // encoded text.
            encodeChunk(crlf, 0, crlf.length, true, false, settings.recordVersion);

            final byte[] sign = settings.signature.getBytes(charset);
            encodeChunk(sign, 0, sign.length, true, false, settings.recordVersion);
        }

        // Finish the encoder so any remaining bytes are written out
        encodeChunk(null, 0, 0, true, true, settings.recordVersion);
        // The charset actually used is stored in partCharsets[0] when the record has part
        // charsets, otherwise in the record's charset.
        if (current.partCharsets != null)
            current.partCharsets[0] = charset;
        else
            current.charset = charset;
    }

    // ==================================================================
    // High-level write API

    // Writes a plain text line + CRLF directly to socketOut.
    public static void writeLine(String text) throws IOException {
        writeLine(text, true);
    }

    // Writes a text line + CRLF directly to socketOut; the eol flag is not used.
    public static void writeLine(String text, boolean eol) throws IOException {
        try {
            if (text!=null){
                text += "\r\n";
                MailUtil.socketOut.write(text.getBytes());
            }

        }
        catch (IOException e) {
            // On a write failure the connection is marked not up, and the error is rethrown with
            // message 129.
            MailUtil.closing = false;
            throw new IOException(Messages.getMessage(129));
        }
    }

    // Writes a string into smtpOutput.
    // The eol flag appends a CRLF after the string.
    public static void writePart(String text, boolean eol) {
        // Only write when there is something to write
        if (text != null && text.length() > 0)
            smtpOutput.write(text.getBytes());

        // Append CRLF when requested
        if (eol)
            smtpOutput.write(crlf);
    }

    // Encodes a raw byte chunk through the streaming encoder for the given
    // transfer encoding (1 = quoted-printable, 2 = base64) into smtpOutput.
    public static void encodeChunk(byte[] chunk, int chunksize, int splus, boolean flush, boolean last, byte transfEnc)
        throws java.io.IOException
    {
        switch(transfEnc){

            case 1:
                if(splus > 0) {
                    // the QP encoder takes whole arrays, so pass only the given bytes
                    byte[] data = chunk;
                    // chunksize is used as the start offset and splus as the byte count. A copy is
                    // made only for a sub-range; for example, offset 0 and count 200 out of a
                    // 513-byte array copies 200 bytes.
                    if (chunksize != 0 || splus != chunk.length) {
                        data = new byte[splus];
                        System.arraycopy(chunk, chunksize, data, 0, splus);
                    }
                    qpEncoder.write(data, false);
                }
                if(flush)
                qpEncoder.flush();
            break;

            case 2:
                if (splus>0)
                base64Encoder.write(chunk, chunksize, splus, false);

                // finish is called after every chunk that is flushed. The last flag marks the end
                // of the part.
                if (flush)
                base64Encoder.finish(last);
            break;

            default:
            break;
        }
    }
    
    // Writes a string as an RFC 2047 encoded-word into smtpOutput.
    // If newLine is true, appends a CRLF after the encoded word.
    public static void writeEncodedWord(String text, String charset, boolean newLine, byte transfEnc) {
        
        try {
            if (text != null && text.length() > 0) {
                // The prefix comes from the most recent sendMessage, so the charset named in it is
                // that message's resolved charset.
                smtpOutput.write(encodedWordPrefix);

                switch (transfEnc){

                    case 1:
                        qpEncoder.write(text.getBytes(charset), true);
                        qpEncoder.flush();
                    break;

                    case 2:
                        base64Encoder.write(text.getBytes(charset), true);
                        base64Encoder.finish(true);
                    break;

                    default:
                    break;
                }

                // "?=" closes the encoded-word. An exception before this point is swallowed, which
                // can leave a word half written.
                smtpOutput.write("?=".getBytes());

                if (newLine)
                    smtpOutput.write(crlf);
            }
        }
        catch (Exception e) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // readResponse
    //
    // Reads one server response line from socketIn into buffer (without CR/LF).
    //
    // If asMultiline is true and the first line continues ("xyz-"), the remaining response data is read as well,
    // until the data read ends with a line feed, so the caller can inspect the
    // full response for EHLO capabilities.

    public static int readResponse(boolean asMultiline) throws IOException, AppException {
        try {
            byte lastChar         = 0;
            int  len           = 0;
            int  dataAvailable  = 0;
            // The 60 second limit is checked between reads. A read that blocks is
            // not cut short by it.
            final long responseStartTime = System.currentTimeMillis();

            // First line: read until LF or end of stream
            while(true) {
                // server did not respond within 60 seconds
                if ((System.currentTimeMillis()-responseStartTime) > 60000) {
                    throw new AppException(Messages.getMessage(129));
                }

                // Bytes are read one at a time so the loop stops exactly at LF without consuming
                // any of the next reply.
                byte testByte = (byte) MailUtil.socketIn.read();
                boolean endOfStream = (testByte == -1);

                // CR and LF are dropped from the first line. Bytes beyond buffer.length are read
                // but discarded, so len never exceeds the buffer size.
                if (testByte != 13 && testByte != 10 && testByte != -1
                        && len < MailUtil.buffer.length) {
                    MailUtil.buffer[len] = testByte;
                    len++;
                }

                if (testByte == 10 || endOfStream)
                    break;
            }

            // Additional data for multi-line responses (CR/LF are kept here)
            if (asMultiline && len > 3 && MailUtil.buffer[3] == '-') {
                // The multi-line part is complete only when a chunk read ends in LF. A chunk that
                // ends mid-line keeps the loop polling available().
                while(lastChar != 10) {
                    if ((System.currentTimeMillis()-responseStartTime) > 60000) {
                        throw new AppException(Messages.getMessage(129));
                    }
                    dataAvailable  = MailUtil.socketIn.available();
                    if (dataAvailable > 0) {
                        // When the buffer is full, the rest of the reply is read one byte at a
                        // time and dropped until LF.
                        int room = MailUtil.buffer.length - len;
                        if (room > 0) {
                            int n = MailUtil.socketIn.read(MailUtil.buffer, len, Math.min(dataAvailable, room));
                            if (n > 0) {
                                len += n;
                                lastChar = MailUtil.buffer[len - 1];
                            }
                        }
                        else {
                            // buffer is full: skip the rest of the response
                            lastChar = (byte) MailUtil.socketIn.read();
                        }
                    }
                }
            }
            // len is the number of bytes stored in buffer. In multi-line mode it includes the
            // CR/LF bytes of the later lines.
            return len;
        }
        catch (IOException ex) {
            // Communication with the server has unexpectedly stopped.
            MailUtil.closing = false;
            throw new IOException(Messages.getMessage(129));
        }
    }

    // Writes a command line to the server, then reads the server's reply.
    // Throws AppException if the response code is 4xx or 5xx (SMTP error class).
    public static int sendCommand(String cmd, boolean asMultiline)
        throws IOException, AppException
    {
        // writeLine skips a null text. A null command therefore only reads a reply; this is used
        // for the greeting and the end-of-data reply.
        writeLine(cmd);

        // Only the first byte of the reply is checked. 2xx and 3xx replies, such as 334 during
        // AUTH and 354 after DATA, pass without error.
        final int len = readResponse(asMultiline);

        // An empty reply means the server closed the connection.
        if (len < 1) {
            MailUtil.closing = false;
            throw new IOException(Messages.getMessage(129));
        }

        // '4' = 0x34 = transient failure, '5' = 0x35 = permanent failure.
        if (len > -1 && (MailUtil.buffer[0] == '4' || MailUtil.buffer[0] == '5'))
            throw new AppException(Messages.getMessage(129));

        return len;
    }
}
