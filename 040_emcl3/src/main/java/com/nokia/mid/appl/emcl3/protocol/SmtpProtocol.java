/*
 * Runs an SMTP client session over the socket kept in MimeUtil. connect opens the socket and reads
 * the greeting. authenticate sends EHLO or HELO and tries the advertised AUTH methods. sendMessage
 * issues MAIL FROM, one RCPT TO per address and DATA, then streams headers, body and attachments,
 * and disconnect sends QUIT and drops the streams. Every command goes through sendCommand, which
 * writes a CRLF-terminated line straight to the socket, flushes, and reads the reply into
 * MimeUtil.buffer; message content is queued instead through write, writeEncodedWord and
 * writeChunk into the shared SegmentOutputStream, with a MimeOutputStream layered on it for
 * transfer encoding 2. All state is static, so calls assume one session at a time and connect must
 * run first.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.Strings;
import com.nokia.mid.appl.emcl3.MimeUtil;
import com.nokia.mid.appl.emcl3.ConnectionParams;
import com.nokia.mid.appl.emcl3.StoredRecord;
import com.nokia.mid.appl.emcl3.Decoder;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.LimitException;
import com.nokia.mid.appl.emcl3.stream.MimeOutputStream;
import com.nokia.mid.appl.emcl3.stream.SegmentOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.pki.CertificateException;

/**
 * This class implements basic SMTP protocol functionality.
 */
public class SmtpProtocol {

    /**
     * Encoder layered on dataOutput; connect creates it only for transfer encoding 2, and
     * disconnect closes it and sets it to null.
     */
    private static MimeOutputStream mimeStream;
    /**
     * The shared MimeUtil.byteSink, pointed at the socket writer by connect; disconnect sets this
     * reference to null, so write and sendMessage need a connect first.
     */
    private static SegmentOutputStream dataOutput;
    /**
     * Opens every encoded header word; sendMessage sets it per message for transfer encoding 2
     * from the resolved charset, e.g. charset ISO-8859-1 gives the bytes of =?ISO-8859-1?B?.
     */
    public static byte[] encodedWordPrefix;
    /**
     * Line terminator that write and writeEncodedWord append when asked to terminate.
     */
    public static byte[] crlf = new byte[]{'\r','\n'};
    /**
     * connect creates it once and reuses it until disconnect stops and clears it; readResponse
     * hands reading to it instead of using MimeUtil.reader directly.
     */
    public static ReadWatchdog responseBuffer = null; // reads responses when the watchdog setting is on
    private static boolean sendingMessage;

    // connects to target server
    public static void connect(ConnectionParams cp) throws LimitException, CertificateException {
        StreamConnection connTest = null;
        try {
            connTest = MimeUtil.socket; // previous socket, closed below if it gets replaced
            // open connection for sending the message
            if (MimeUtil.socket!=null) {
                // a socket exists already, open again and retry once on failure
                try {
                    // Even when a socket exists, a new one is opened. On IOException the old one
                    // is closed and one more attempt is made after a 2.5 second pause; if that
                    // retry fails, the outer catch handles it.
                    MimeUtil.socket = MimeUtil.openSocket(cp,false);
                } catch (IOException ie) {
                    // connection lost, re-open new one
                    MimeUtil.socket.close();
                    MimeUtil.socket = null;
                    Thread.sleep(2500);
                    MimeUtil.socket = MimeUtil.openSocket(cp,false);
                } catch (Exception e) {
                    // close the socket and create a new one on retry
                    if (e instanceof CertificateException)
                        throw (CertificateException)e;
                    // Any failure other than a certificate error gets the same close, 2.5 second
                    // pause and single retry as an IOException does.
                    Thread.yield();
                    MimeUtil.socket.close();
                    MimeUtil.socket = null;
                    Thread.sleep(2500);
                    MimeUtil.socket = MimeUtil.openSocket(cp,false);
                }
            } else {
                MimeUtil.socket = MimeUtil.openSocket(cp,false);
            }
            // Marks the session as live. writeLine, readResponse and sendCommand clear this flag
            // whenever I/O fails, and checkConnection only probes while it is false.
            MimeUtil.connecting = true;
            // With cp.noDelay, the DELAY socket option is set to 0, so short command lines are not
            // held back for coalescing.
            if (cp.noDelay)
                MimeUtil.socket.setSocketOption(SocketConnection.DELAY,0);
            MimeUtil.writer = MimeUtil.socket.openDataOutputStream();
            // The shared byte sink is reused rather than created, retargeted at this socket's
            // output and set to flush automatically.
            dataOutput = MimeUtil.byteSink;
            dataOutput.target = MimeUtil.writer;
            dataOutput.autoFlush = true;
            // Only transfer encoding 2 gets an encoder; for any other value mimeStream keeps its
            // previous value and writeChunk writes nothing.
            switch (cp.transferEncoding) {
                case 2:
                    mimeStream = new MimeOutputStream(dataOutput);
                    break;
                default:
                    break;
            }
            MimeUtil.reader = MimeUtil.socket.openDataInputStream();
            // The watchdog reader is created only when the setting is on and none exists yet.
            if (EMCL3.instance.settings.useWatchdog && responseBuffer==null)
                responseBuffer = new ReadWatchdog();
            // A null command writes nothing, so this only reads the server greeting, all its
            // lines; a 4xx/5xx greeting becomes a connect failure.
            sendCommand(null,true);
        } catch (Exception e) {
            // Certificate errors pass through unchanged; every other failure, including a greeting
            // that starts with 4 or 5, becomes a LimitException carrying string 138.
            if (e instanceof CertificateException)
                throw (CertificateException)e;
            throw new LimitException(Strings.get(138));
        }
        finally {
                // Closes the socket that was current on entry when MimeUtil.socket now holds a
                // different object or null; close errors are ignored.
                if (connTest!=null && connTest!=MimeUtil.socket) {
                    try {
                        connTest.close();
                        connTest=null;
                    } catch (IOException ie) {}
                }
        }
    }

    // checks whether the connection is still alive
    public static boolean checkConnection() {
        boolean ok = true;
        // A probe is sent only when the connecting flag is false; while a session is marked live,
        // the method returns true without touching the socket.
        if (!MimeUtil.connecting) {
            try {
                // Sends a bare newline, written as LF CR LF, and reads one reply line. A
                // LimitException means the server answered, so the link counts as alive; any other
                // exception means it is gone.
                sendCommand("\n",false);
            } catch (Exception e) {
                if (e instanceof LimitException)
                    ok = true;
                else
                    ok = false;
            }
        }
        return ok;
    }

    // greets & authenticates to target server
    public static void authenticate(ConnectionParams cp) throws LimitException, IOException {
        // connect string
        String hello = "[EMCL3]";
        try {hello = "["+MimeUtil.socket.getLocalAddress()+"]";}
        catch (IOException e) {}
        // do ehlo
        boolean extensions = true;
        boolean useHello = true;
        boolean useCramMd5 = false;
        boolean useLogin = false;
        boolean usePlain = false;
        boolean found = false;
        boolean retry = true;
        try {
            // see if ehlo works
            int count = sendCommand("EHLO "+hello,true);
            // The EHLO reply is read across all its lines, and count is the number of bytes stored
            // in MimeUtil.buffer. Each mechanism flag comes from a case-insensitive search of that
            // reply for the mechanism's name.
            useCramMd5 = MimeUtil.indexOfIgnoreCase("CRAM-MD5",0,count)>-1;
            useLogin = MimeUtil.indexOfIgnoreCase("LOGIN",0,count)>-1;
            usePlain = MimeUtil.indexOfIgnoreCase("PLAIN",0,count)>-1;
            found = useCramMd5 || useLogin || usePlain;
        } catch (LimitException le) {
            // EHLO fails to work, there is no extensions
            extensions=false;
            // A 4xx/5xx answer to EHLO falls back to HELO, which leaves extensions false and rules
            // out authentication. An I/O error on EHLO, or any failure of HELO, aborts with string
            // 138.
            try {sendCommand("HELO "+hello, false);}
            catch (Exception e) {retry = false; throw new LimitException(Strings.get(138));}
        } catch (Exception e) {
            retry = false;
            throw new LimitException(Strings.get(138));
        }
        
        // do SMTP Authentication if needed
        if (cp.authRequired && extensions && found) {
            // try CRAM-MD5 authentication
            if (useCramMd5) {
                // Mechanisms are tried in order: CRAM-MD5, then LOGIN, then PLAIN. Any exception
                // from one, including a rejection, moves on to the next, and the first success
                // returns at once.
                try {
                    int count = sendCommand("AUTH CRAM-MD5", false);
                    // The challenge is the reply text after its first four bytes (code and space),
                    // Base64-decoded; e.g. a 40-byte reply gives a 36-byte encoded challenge
                    // starting at index 4.
                    String challenge = Decoder.decodeBase64(new String(MimeUtil.buffer,4,count-4));
                    // The answer is the Base64 of the user name, a space and Decoder.digest
                    // computed from the password bytes and the decoded challenge.
                    String hash = Decoder.digest(cp.password.getBytes(), challenge.getBytes());
                    sendCommand(Decoder.encodeBase64(cp.userName+" "+hash), false);
                    return;
                } catch (Exception e) {}
            }
            // try login authentication
            if (useLogin) {
                try {
                    // LOGIN sends the user name and then the password as separate Base64 lines,
                    // each answering a server prompt; a rejection at any step skips to PLAIN.
                    sendCommand("AUTH LOGIN", false);
                    sendCommand(Decoder.encodeBase64(cp.userName), false);
                    sendCommand(Decoder.encodeBase64(cp.password), false);
                    return;
                } catch (Exception e) {}
            }
            // try plain authentication
            if (usePlain) {
                try {
                    // PLAIN packs an empty first field, the user name and the password, separated
                    // by NUL characters, into one Base64 argument.
                    String userData = "\0"+cp.userName+"\0"+cp.password;
                    String encodedData = Decoder.encodeBase64(userData);
                    sendCommand("AUTH PLAIN "+encodedData, false);
                    return;
                } catch (Exception e) {}
            }
            
            // Reached only when every advertised mechanism failed. The error is raised only while
            // MimeUtil.active is false; otherwise the method returns without authenticating.
            if (!MimeUtil.active)
                throw new LimitException(Strings.get(174),1);
        } else if (extensions && found && !cp.authRequired) {
            // check whether sender address is valid
            boolean cancelled=false;
            try {
                // Without required authentication, a MAIL FROM probe checks that the sender is
                // accepted. RSET is always sent afterwards to cancel that transaction, and a
                // rejection becomes string 9.
                sendCommand("MAIL FROM:<"+cp.senderAddress+">", false);
            } catch (LimitException le) {
                cancelled = true;
            } finally {
                try {sendCommand("RSET", false);}
                catch (Exception e) {}
            }
            if (cancelled) throw new LimitException(Strings.get(9));
        } else if ((!extensions && cp.authRequired) || (extensions && cp.authRequired && !found)) {
            // Authentication is required but cannot be attempted, because EHLO failed or listed no
            // supported mechanism. In the remaining case, HELO with no authentication required,
            // the method returns without further commands.
            throw new LimitException(Strings.get(10));
        }
    }

    // sends QUIT & releases the output streams
    public static void disconnect() {
        // Each step is guarded so that a dead link cannot stop the rest of the cleanup; any
        // exception that escapes ends the method silently.
        try {
            if (dataOutput!=null) {
                // Auto-flush is switched off before the reference is dropped, because the sink
                // object is the shared MimeUtil.byteSink that the next connect reuses.
                dataOutput.autoFlush = false;
                dataOutput = null;
            }
            if (MimeUtil.writer!=null) {
                // QUIT is attempted only if a writer exists; its reply or failure is ignored.
                try {sendCommand("QUIT",false);} catch (Exception e) {}
            }
            if (mimeStream!=null) {
                try { mimeStream.close(); } catch (Exception e) {} // just to be sure that everything closes properly
                finally { mimeStream=null; }
            }
            // The watchdog is stopped only while the setting is on; if the setting was switched
            // off after connect, the instance is kept.
            if (EMCL3.instance.settings.useWatchdog && responseBuffer!=null) {
                responseBuffer.stop();
                responseBuffer = null;
            }
            System.gc();
        } catch (Exception ex) {}
    }

    // sends the page as a message, with its attachments if there are any
    public static void sendMessage(ConnectionParams cp,
                                    StoredPage sp,
                                    StoredRecord sr,
                                    boolean sendAsName) throws LimitException, IOException {
        // check if attachments are present
        String[] attachments = sp.listResources(127);
        // A null or empty resource list means a single-part text message with no boundary.
        boolean hasAttachments = attachments!=null && attachments.length>0;
        // write message data
        dataOutput.clear();
        dataOutput.autoFlush = true; // this must be reset when sending is finished
        sendingMessage = true;
        String boundary = null;
        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
        // The timestamp is taken and formatted in the device's default zone; the same instant
        // also feeds the boundary and the Message-Id.
        sp.date = MimeUtil.formatDate(currentTime,TimeZone.getDefault());
        // get the character set & boundary
        String encoding = MimeUtil.resolveCharset(sp.encoding);
        if (hasAttachments) {
            // A boundary is made only when attachments exist; writeHeaders treats a null boundary
            // as the signal for a plain text/plain message.
            boundary = MimeUtil.generateId(currentTime);
        }
        String charsetName = encoding;
        switch (cp.transferEncoding) {
            case 2:
                // The prefix is rebuilt for each message because the resolved charset can differ
                // from page to page.
                encodedWordPrefix = ("=?"+charsetName+"?B?").getBytes();
                break;
            default:
                break;
        }
        // set sender
        try {
            sendCommand("MAIL FROM:<"+cp.senderAddress+">", false);
            // remember the sender
            sp.title = cp.senderAddress;
        }
        catch (LimitException le) {
            // RSET cancels the half-open transaction before the sender error is raised, and its
            // own failure is ignored so the sender error still surfaces.
            try {sendCommand("RSET", false);}
            catch (Exception e) {}
            // the server rejected the sender
            throw new LimitException(Strings.get(177,new String[] {MimeUtil.stripAngleBrackets(cp.senderAddress,true)}),AlertType.INFO,3000); // mail was not sent, sender was not accepted
        }
        // The To, Cc and name fields are normalised before they are split into RCPT TO commands
        // and written as headers.
        sp.author = MimeUtil.stripAngleBrackets(sp.author,false);
        sp.url =    MimeUtil.stripAngleBrackets(sp.url,false);
        sp.name =   MimeUtil.stripAngleBrackets(sp.name,false);
        String recipients;
        // With sendAsName and a non-empty name, only the name field is used. Otherwise To and Cc
        // are joined when To is set, e.g. a@x and b@y give a@x,b@y, else only Cc is used.
        if (sendAsName && sp.name.length()>0) {
            recipients = sp.name;
        } else if (sp.author.length()>0) {
            recipients = sp.author+","+sp.url; // to both
        } else {
            recipients = sp.url;
        }

        /******************* ONE RCPT TO FOR EACH ADDRESS *********************/
        int index = 0;
        do {
            // Each pass takes the text up to the next comma or the end, e.g. a@x,b@y sends RCPT
            // TO:a@x and then RCPT TO:b@y. Addresses go out exactly as stored, with no brackets
            // added.
            int nextref = recipients.indexOf(',',index);
            if (nextref<0) nextref=recipients.length();
            try {sendCommand("RCPT TO:"+recipients.substring(index,nextref), false);}
            catch (LimitException le) {
                // Any refused recipient aborts the whole message after RSET, and the alert names
                // that address.
                try {sendCommand("RSET", false);}
                catch (Exception e) {}
                throw new LimitException(Strings.get(177,new String[] {MimeUtil.stripAngleBrackets(recipients.substring(index,nextref),true)}),AlertType.INFO,3000); // mail was not sent, couldn't add recipient
            }
            // Steps past the comma. After the last address, index becomes length+1 and the loop
            // stops; a trailing comma from an empty Cc also ends it without an extra RCPT TO.
            index = nextref+1;
        } while (index<recipients.length());
        // start writing message
        sendCommand("DATA",false);
        // output message headers
        dataOutput.clear();
        // The sink was cleared just before, so the headers are the first bytes sent after DATA is
        // accepted.
        writeHeaders(cp,sp,sr,boundary,currentTime,encoding);
        System.gc();

        /******************* MESSAGE DATA *******************/
        sp.pendingRecord = 0;
        sp.scrollY = 0;
        sp.bytesRead = 0;
        if (hasAttachments) {
            // get the attachment list and size
            attachments = sp.listResources(127);
            // The list is fetched again; a null result here means only the text part is written.
            int resourceCount = (attachments!=null) ? attachments.length : 0;
            boolean active = false;
            // write the text part & the attachments
            for (int i=-1; i<resourceCount; i++) {
                write("",true);
                if (i==-1) {
                    /******************* PLAIN TEXT PART OF THE MESSAGE *******************/
                    try {
                        // Each part opens with --boundary, its own headers and a blank line; any
                        // error in the text part aborts the message with string 138.
                        write("--"+boundary,true);
                        write("Content-Type: text/plain;\r\n\tcharset=\""+encoding+'\"',true);
                        write("Content-transfer-encoding: "+ConnectionParams.transferEncodingNames[cp.transferEncoding],true);
                        write("",true);
                        writeBody(cp,sp,encoding);
                    } catch (Exception e) {throw new LimitException(Strings.get(138));} // the message cannot go without its body
                } else if (EMCL3.hasFileConnection) {
                    // The page record is read with StoredPage.reserveSize once, before the first
                    // attachment. If that read fails, active stays false and the read is tried
                    // again for the next attachment.
                    if (!active) {
                        try {
                            sp.readRecord(StoredPage.reserveSize);
                            active = true;
                        } catch (Exception e) {}
                    }
                    String attachment = attachments[i];
                    String fileName = MimeUtil.getFileName(attachment);
                    String contentType = null;
                    FileConnection fc = null;
                    InputStream in = null;
                    /******************* ATTACHMENT PART OF THE MESSAGE *******************/
                    try {
                        // An attachment is either an RMS reference, sliced from MimeUtil.buffer,
                        // or a URL opened through FileConnection.
                        if (MimeUtil.isRmsUrl(attachment)) {
                            // resource in memo
                            int recordIndex = MimeUtil.parseRmsId(attachment);
                            int unusedSize=0;
                            int readMemo=StoredPage.reserveSize;
                            // offsets are counted from the start of the text, skip the text part
                            int recordFirstText = sp.findLastTextIndex();
                            int readStart = 0;
                            if (recordFirstText>=0 && recordFirstText<recordIndex)
                                readStart = sp.offsets[recordFirstText];
                            // start point & size
                            readMemo+= (recordIndex>0)?sp.offsets[recordIndex-1]-readStart:0;
                            // offsets holds cumulative end positions, so each resource spans from
                            // the previous entry to its own. E.g. offsets {100,250,400},
                            // recordIndex 2 and last text index 0 give readStart 100, start
                            // reserveSize+150 and length 150; recordIndex 0 starts at reserveSize
                            // and is offsets[0] long.
                            unusedSize = (recordIndex>0)?sp.offsets[recordIndex]-sp.offsets[recordIndex-1]:sp.offsets[recordIndex];
                            in = new ByteArrayInputStream(MimeUtil.buffer, readMemo, unusedSize);
                            // The stored content type for that record becomes the part's
                            // Content-Type.
                            contentType = sp.contentTypes[recordIndex];
                        } else if (EMCL3.hasFileConnection) {
                            // resource in file
                            fc = null;
                            try {
                                // An IOException while opening, or a file that cannot be read,
                                // leaves in null; this is turned into an IOException that aborts
                                // the message.
                                fc = (FileConnection)Connector.open(attachment);
                                if (fc.canRead()) {
                                    fc.setReadable(true);
                                    fc.isDirectory();
                                    fc.exists();
                                    in = fc.openInputStream();
                                }
                                contentType = MimeUtil.getMimeType(attachment);
                            } catch (IOException ioe) { }
                            if (in==null)
                                throw new IOException();
                        }
                        // Part headers carry the file name as an encoded word inside quotes, then
                        // the encoding name from transferEncodingNames indexed by
                        // cp.transferEncoding, then a blank line.
                        if (in!=null) {
                            // write MIME content header (resource)
                            write("--"+boundary,true);
                            write("Content-Type: "+contentType+";\r\n\tname=\"",false);
                            writeEncodedWord(fileName,encoding,false,cp.transferEncoding);
                            write("\"",true);
                            write("Content-transfer-encoding: "+ConnectionParams.transferEncodingNames[cp.transferEncoding],true);
                            write("",true);
                            // load content from stream to byte buffer & encode
                            byte[] encodeBuffer = new byte[513];
                            int offset=0;
                            int read;
                            if (cp.transferEncoding==2)
                                mimeStream.reset();
                            while ((read = in.read(encodeBuffer))!=-1) {
                                // Each block is written with append set and flushPart(false); only
                                // the closing call below passes true.
                                writeChunk(encodeBuffer, offset, read, true,false,cp.transferEncoding);
                            }
                            writeChunk(encodeBuffer, 0, 0, true,true,cp.transferEncoding); // finish current encoding
                        }
                    } catch (Exception e) {
                        // Any failure in an attachment aborts the whole message; the finally block
                        // still closes the stream and the file connection and ignores errors from
                        // either.
                        throw new LimitException(Strings.get(138));
                    } finally {
                        if (EMCL3.hasFileConnection) {
                            try { in.close(); } catch (Exception e) {}
                            try { fc.close(); }catch (Exception e) {}
                        }
                    }
                } // if resource is resolvable Link
                write("",true);
            } // for each link
            write("",true);
            // The closing delimiter --boundary-- comes after an empty line and ends the multipart
            // body.
            write("--"+boundary+"--",true);
        } else {
            // no attachments, put text on body
            try {
                // Without attachments, the body follows the headers directly, with no part headers
                // of its own.
                writeBody(cp,sp,encoding);
            } catch (Exception e) {throw new LimitException(Strings.get(138));} // the message cannot go without its body
        }
        // end the message with '.'
        if (mimeStream!=null)
            mimeStream.flushPart(true);
        // Pending encoder and sink bytes are pushed out before the end marker; writeLine writes to
        // the socket directly, so otherwise the dot line could overtake message content.
        dataOutput.flush();
        sendingMessage = false;
        // writeLine adds CRLF, so the bytes sent are CRLF . CRLF, the end-of-data mark; the
        // leading CRLF also ends an unterminated last line.
        writeLine("\r\n.");
        MimeUtil.writer.flush();
        // A null command sends nothing and only reads the server's verdict on the message. A 4xx
        // or 5xx reply throws a LimitException, which skips the reset below.
        sendCommand(null,false);
        // set output mode back to normal
        dataOutput.autoFlush = false;
        // Auto-flush off and an empty sink restore the state expected between commands.
        dataOutput.clear();
   }

    /**
     * Writes the header block into dataOutput, ending with the blank line before the body. The
     * sender's display name and the Subject go out as encoded words, and addresses are written
     * verbatim. A non-empty boundary selects multipart/mixed plus a preamble line; otherwise
     * text/plain with charset and transfer encoding headers. Record flag 8192 gives high
     * importance, else flag 2048 low, else X-Priority 3.
     */
    private static void writeHeaders(ConnectionParams cp, StoredPage sp, StoredRecord sr, String boundary, Calendar currentTime, String charsetName) {
        // from
        if (cp.senderName.length()>0) {
            write("From: \"",false);
            writeEncodedWord(cp.senderName,charsetName,false,cp.transferEncoding);
            // sender name
            write("\" <"+cp.senderAddress+'>',true);
        } else {
            // without sender name
            write("From: <"+cp.senderAddress+'>',true);
        }

        // to
        write("To: "+sp.author,true);
        // carbon copy
        if (sp.url!=null && sp.url.length()>0) {
            write("Cc: "+sp.url,true);
        }
        // write subject
        if (sp.textBytes!=null) {
            try {
                write("Subject: ",false);
                // The subject is decoded from sp.textBytes using the page's own encoding and then
                // written in the outgoing charset. If decoding fails, the line is still
                // terminated, leaving an empty Subject.
                sp.text = MimeUtil.decodeWords(sp.textBytes,0,sp.textBytes.length-1,null,sp.encoding);
                writeEncodedWord(sp.text,charsetName,false,cp.transferEncoding);
                write("",true);
            } catch (Exception e) {
                write("",true);
            }
        } else {
            write("Subject: ",true);
        }
        // reply to
        if (cp.replyTo!=null && cp.replyTo.length()>0) {
            write("Reply-To: <"+cp.replyTo+'>',true);
        }
        // write date
        write("Date: "+sp.date,true);
        // unique ID
        write("Message-Id:<"+String.valueOf(currentTime.getTime().getTime())+'@'+cp.senderAddress.replace('@', '_')+'>',true);
        write("Mime-Version: 1.0",true);
        // content type
        if (boundary!=null && boundary.length()>0) {
            write("Content-Type: multipart/mixed;\r\n\tboundary=\""+boundary+'\"',true);
        } else {
            write("Content-Type: text/plain;\r\n\tcharset=\""+charsetName+'\"',true);
            write("Content-Transfer-Encoding: "+ConnectionParams.transferEncodingNames[cp.transferEncoding],true);
        }
        // priority
        if (sr.hasFlag(8192)) {
            write("Importance: High",true);
            write("X-Priority: 1 (Highest)",true);
        } else if (sr.hasFlag(2048)) {
            write("Importance: Low",true);
            write("X-Priority: 5 (Lowest)",true);
        } else {
            write("X-Priority: 3",true);
        }
        // MIDlet version
        write("X-Mailer: EMCL3 v"+EMCL3.midletVersion, true);
        // end of headers
        write("",true);
        // preamble of a multipart message
        if (boundary!=null && boundary.length()>0) {
            write("This is a multi-part message in MIME format.", true);
        }

    }

    /**
     * Streams the page text to the encoder. The bytes in MimeUtil.buffer starting at
     * StoredPage.reserveSize are read as characters in the given charset and re-encoded in blocks
     * of up to 513 chars, so each chunk holds whole characters rather than a raw byte slice. An
     * optional footer follows, a final flush ends the part, and the charset used is recorded on
     * the page.
     */
    private static void writeBody(ConnectionParams cp, StoredPage sp, String encoding) throws Exception {
        // The slice length is textBytesEnd minus readOffset, e.g. 900 and 100 give 800 bytes
        // starting at reserveSize.
        ByteArrayInputStream bais = new ByteArrayInputStream(MimeUtil.buffer,StoredPage.reserveSize,sp.textBytesEnd - sp.readOffset);
        InputStreamReader reader = new InputStreamReader(bais,encoding);
        if (cp.transferEncoding==2)
            mimeStream.reset();
        char[] encodeBuffer = new char[513];
        if (reader!=null) {
            int read;
            while ((read = reader.read(encodeBuffer))!=-1) {
                String encodedString = new String(encodeBuffer,0,read);
                byte[] encodedBytes = encodedString.getBytes(encoding);
                writeChunk(encodedBytes, 0,encodedBytes.length, true, false,cp.transferEncoding);
            }
        }
        try { reader.close(); } catch (Exception e) {}
        try { bais.close(); } catch (Exception ex) {}
        reader=null;
        bais=null;
        System.gc();
        // The footer is written only when it is enabled and non-empty, after a CRLF and in the
        // body's charset.
        if (cp.hasFooter && cp.footer!=null && cp.footer.length()>0) {
            byte[] encodedBytes = "\r\n".getBytes(encoding);
            writeChunk(encodedBytes, 0, encodedBytes.length, true, false,cp.transferEncoding);
            encodedBytes = cp.footer.getBytes(encoding);
            writeChunk(encodedBytes, 0, encodedBytes.length, true, false,cp.transferEncoding);
        }
        writeChunk(null, 0,0, true, true,cp.transferEncoding); // flush current encoding, end part
        if (sp.charsets!=null) // use charsets field if it has been allocated
            sp.charsets[0] = encoding;
        else
            sp.encoding = encoding;
        return;
    }


    /**
     * Sends one command line straight to the socket writer with CRLF appended, bypassing
     * dataOutput and the encoder; the bytes use the platform default charset. A null line writes
     * nothing, which lets sendCommand read a reply without sending anything. A write error clears
     * MimeUtil.connecting and is rethrown as an IOException carrying string 138.
     */
    public static void writeLine(String line) throws IOException {
        try {
            if (line!=null) {
               line+="\r\n";
               MimeUtil.writer.write(line.getBytes());
            }
        } catch (IOException e) { MimeUtil.connecting=false; throw new IOException(Strings.get(138)); }
    }
    
    /**
     * Queues text into dataOutput in the platform default charset, then CRLF if terminate is set;
     * write("", true) emits just a line break, used for blank lines in headers and between parts.
     */
    public static void write(String line, boolean terminate) {
        if (line!=null && line.length()>0)
            dataOutput.write(line.getBytes());
        if (terminate)
            dataOutput.write(crlf);
    }

    /**
     * Feeds bytes to the encoder only for transfer encoding 2; for any other value the call writes
     * nothing. With append set, flushPart(flush) follows the write, so a call with length 0 and
     * flush true just finishes the pending encoding at the end of a part.
     */
    public static void writeChunk(byte[] buffer, int offset, int length, boolean append, boolean flush, byte transferEncoding) throws IOException {
        switch (transferEncoding){
            case 2:
                if (length>0)
                    mimeStream.write(buffer,offset,length,false);
                if (append)
                    mimeStream.flushPart(flush);
                break;
            default:
                break;
        }
    }

     /**
      * Writes a MIME encoded word: encodedWordPrefix, then the text converted to charSet and
      * passed through mimeStream.writeEncoded, then ?=. Null or empty input writes nothing, and
      * any exception is swallowed, so a header can lose its text but the message still goes out.
      */
     public static void writeEncodedWord(String encodedWord, String charSet, boolean terminate, byte transferEncoding) {
        try {
            if (encodedWord!=null && encodedWord.length()>0) {
                byte[] encoded;
                dataOutput.write(encodedWordPrefix);
                switch (transferEncoding) {
                    case 2:
                        encoded = encodedWord.getBytes(charSet);
                        mimeStream.writeEncoded(encoded,true);
                        mimeStream.flushPart(true);
                        break;
                    default:
                        break;
                }
                dataOutput.write("?=".getBytes());
                if (terminate)
                    dataOutput.write(crlf);
            }
        } catch (Exception e) {} // no problem, we just lose some text on header
    }
    
    /**
     * Reads one server reply into MimeUtil.buffer without its CR and LF bytes and returns how many
     * bytes were stored. Bytes beyond the buffer's capacity are read but dropped. With the
     * watchdog setting on, responseBuffer.readResponseLine does the reading instead.
     */
    public static int readResponse(boolean multiline) throws IOException,LimitException {
        try {
            byte b;
            int loops = 0;
            boolean eos = false;
            int count=0;
            long time = System.currentTimeMillis();
            // Single-line mode stops at the first LF or at end of stream; e.g. 250 OK followed by
            // CRLF stores the six bytes 250 OK and returns 6.
            if (!multiline) {
                if (!EMCL3.instance.settings.useWatchdog) {
                    if (System.currentTimeMillis()-time>60000L)
                        throw new LimitException(Strings.get(138));
                    do {
                      b = (byte)MimeUtil.reader.read();
                      eos = (b==-1);
                      if (b!='\r' && b!='\n' && b!=-1 && count<MimeUtil.buffer.length){
                         MimeUtil.buffer[count++]=b;
                      }
                   } while (b!='\n' && !eos);
                } else {
                    if (System.currentTimeMillis()-time>60000L)
                        throw new LimitException(Strings.get(138));
                    count = responseBuffer.readResponseLine(count,multiline);
                }
            } else {
                if (!EMCL3.instance.settings.useWatchdog) {
                    // Multiline mode watches each line's fourth byte. 250-SIZE has a dash there
                    // and continues, while 250 OK has a space (32) and ends the reply when its LF
                    // arrives; so 250-host, 250-AUTH LOGIN, 250 OK are read as one reply.
                    int endline = 0;
                    int linePos = 0;
                    int fourth = 0;
                    do {
                      b = (byte)MimeUtil.reader.read();
                      eos = (b==-1);
                      // multiline response sequence ends when character 4 on any line is whitespace
                      if (b=='\n') {
                        endline = (fourth==32)? 1 : 0;
                        linePos = 0;
                        fourth = 0;
                      }
                      // line end characters are not buffered
                      if (b!='\r' && b!='\n' && b!=-1){
                        // linePos counts the non-terminator bytes of the current line, so position
                        // 3 is the byte right after a three-digit code.
                        if (linePos==3)
                          fourth = b;
                        linePos++;
                        // Lines are stored back to back with no separator, which is why
                        // authenticate searches the whole count for mechanism names.
                        if (count<MimeUtil.buffer.length)
                          MimeUtil.buffer[count++]=b;
                      }
                    } while (!eos && endline==0);
                } else {
                    count = responseBuffer.readResponseLine(count,multiline);
                }
            }
            return count;
        } catch (IOException e) { MimeUtil.connecting=false; throw new IOException(Strings.get(138)); }
    }

    /**
     * Sends cmd (nothing for null), flushes, reads the reply and returns the stored byte count. An
     * empty reply clears MimeUtil.connecting and throws an IOException. A reply whose first byte
     * is 52 or 53, the ASCII digits 4 and 5, throws a LimitException, so callers can tell SMTP
     * rejections from link failures; any other reply is accepted.
     */
    public static int sendCommand(String cmd, boolean multiline) throws IOException, LimitException {
        writeLine(cmd);
        try { MimeUtil.writer.flush(); } catch (IOException e) { MimeUtil.connecting=false; throw new IOException(Strings.get(138)); }
        int count = readResponse(multiline);
        // No reply at all means the server closed the connection.
        if (count<1) { MimeUtil.connecting=false; throw new IOException(Strings.get(138)); }
        if (count>-1 && (MimeUtil.buffer[0]==52 || MimeUtil.buffer[0]==53)) throw new LimitException(Strings.get(138));
        return count;
    }

}
