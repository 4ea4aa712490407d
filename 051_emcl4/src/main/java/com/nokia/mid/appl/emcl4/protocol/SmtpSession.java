package com.nokia.mid.appl.emcl4.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.stream.Base64OutputStream;
import com.nokia.mid.appl.emcl4.stream.LineWriter;

/**
 * Encapsulates SMTP communication functions.
 * 
 */ 
public final class SmtpSession {
    /**
     * The shared response cache, used when the connection is secure.
     */
    public static ResponseCache sharedCache = null;
    private InputStream input;
    private OutputStream output;
    private byte[] buffer;
    private Base64OutputStream base64Out;
    private LineWriter lineOut;
    private TransferController progressListener;
    private boolean authenticated;
    private MailAccount settings;

    // progress values
    private int bytesSent;
    private int totalBytes;
    private boolean progressActive;
    public static byte[] CRLF = {13,10};
    
    public SmtpSession(MailAccount settings, InputStream in,
            OutputStream out, TransferController listener)
            throws IOException, ProtocolException {
        output = out;
        progressListener = listener;
        input = in;
        this.settings = settings;
        // Every server reply is cut to this size.
        buffer = new byte[SettingsStore.getSendingBufferSize()];
        // lineOut is handed the same array that server replies are read into.
        lineOut = new LineWriter(buffer);
        lineOut.output = output;
        lineOut.terminated = true;
        base64Out = new Base64OutputStream(lineOut);
        authenticated = false;

        // The cache is static and is created only by the first secure session. close releases it
        // and clears the field, so the next secure session builds a new one.
        if (listener.secure && sharedCache == null)
            sharedCache = new ResponseCache(in, out,
                    listener, buffer);
        // Reads the server greeting. Its reply code is not checked here.
        readResponse(false);
    }

    /**
     * Progress counts payload bytes from zero against this total.
     */
    public final void resetProgress(int newTotalBytes) {
        bytesSent = 0;
        totalBytes = newTotalBytes;
    }

    public final void greet(SocketConnection connection)
            throws IOException, ProtocolException {
        // Sent as the EHLO/HELO argument when the local address cannot be read. Otherwise the
        // address goes out as a bracketed literal.
        String hostAddress = "[EMCL4]";
        try {
            hostAddress = "[" + connection.getLocalAddress() + "]";
        } catch (IOException ignore) {
        }

        boolean useExtHello = true;
        boolean supportsCramMd5 = false;
        boolean supportsLogin = false;
        boolean supportsPlain = false;
        boolean supportsDigestMd5 = false;
        boolean supportsExtAuth = false;

        try {
            int responseLength = sendCommand("EHLO " + hostAddress, true);
            // if EHLO is rejected, fall back to HELO below
            supportsCramMd5 = AppUtils.indexOfIgnoreCase(buffer,
                    "CRAM-MD5", 0, responseLength) > -1 ? true : false;
            supportsLogin = AppUtils.indexOfIgnoreCase(buffer,
                    "LOGIN", 0, responseLength) > -1 ? true : false;
            supportsPlain = AppUtils.indexOfIgnoreCase(buffer,
                    "PLAIN", 0, responseLength) > -1 ? true : false;
            supportsDigestMd5 = AppUtils.indexOfIgnoreCase(buffer,
                    "DIGEST-MD5", 0, responseLength) > -1 ? true : false;
            supportsExtAuth = supportsCramMd5 || supportsLogin
                    || supportsPlain || supportsDigestMd5;
        } catch (ProtocolException err) {
            // A 4xx or 5xx reply to EHLO falls back to HELO here. Any other failure, such as an
            // IOException, is fatal with message 5.
            useExtHello = false;
            try {
                sendCommand("HELO " + hostAddress, false);
            } catch (ProtocolException helo_err) {
                throw new ProtocolException(4,
                        helo_err.message);
            }
        } catch (Exception err) {
            throw new ProtocolException(4,
                    Messages.get(5));
        }

        // Without EHLO, or without any advertised mechanism, no AUTH is tried, and reset only
        // checks that the sender is accepted.
        if (useExtHello == false || supportsExtAuth == false) {
            reset();
            return;
        }

        // Type 1 tries every advertised mechanism, DIGEST-MD5 first and PLAIN last, and stops at
        // the first success while collecting the failures. The other listed types force one
        // mechanism, and any failure is fatal with code 4.
        switch (settings.sendAuthType) {
        case 1:
            String errorMessages = "";

            if (authenticated == false && supportsDigestMd5) {
                try {
                    authDigestMd5(settings);
                } catch (ProtocolException err) {
                    errorMessages += err.message + "\n";
                }
            }
            if (authenticated == false && supportsCramMd5) {
                try {
                    authCramMd5(settings);
                } catch (ProtocolException err) {
                    errorMessages += err.message + "\n";
                }
            }
            if (authenticated == false && supportsLogin) {
                try {
                    authLogin(settings);
                } catch (ProtocolException err) {
                    errorMessages += err.message + "\n";
                }
            }
            if (authenticated == false && supportsPlain) {
                try {
                    authPlain(settings);
                } catch (ProtocolException err) {
                    errorMessages += err.message + "\n";
                }
            }
            // If no mechanism worked, reset probes whether the server accepts MAIL FROM without
            // authentication. The collected errors are thrown only if that probe fails too.
            if (authenticated == false) {
                try {
                    reset();
                } catch (ProtocolException err) {
                    errorMessages += err.message;
                    throw new ProtocolException(4,
                            errorMessages);
                }
            }
            break;

        case 15:
            try {
                authCramMd5(settings);
            } catch (ProtocolException err) {
                throw new ProtocolException(4,
                        err.message);
            }
            break;

        case 16:
            try {
                authDigestMd5(settings);
            } catch (ProtocolException err) {
                throw new ProtocolException(4,
                        err.message);
            }
            break;

        case 11:
            try {
                authPlain(settings);
            } catch (ProtocolException err) {
                throw new ProtocolException(4,
                        err.message);
            }
            break;

        case 10:
            try {
                authLogin(settings);
            } catch (ProtocolException err) {
                throw new ProtocolException(4,
                        err.message);
            }
            break;

        default:
            reset();
        }
    }

    private void authPlain(MailAccount settings) throws IOException,
            ProtocolException {
        // The leading NUL leaves the authorization identity empty. The user name and the secret
        // each follow a NUL.
        String plainAuth = "\000" + settings.sendAuthName + "\000"
                + settings.sendAuthSecret;
        plainAuth = SaslDigestMd5.base64Encode(plainAuth);
        sendCommand("AUTH PLAIN " + plainAuth, false);
        // Reached only after the server accepted the command, since a 4xx or 5xx reply throws
        // first.
        authenticated = true;
    }

    private void authLogin(MailAccount settings) throws IOException,
            ProtocolException {
        // The server's 334 prompts are not inspected; sendCommand only checks their reply class.
        sendCommand("AUTH LOGIN", false);
        sendCommand(SaslDigestMd5.base64Encode(settings.sendAuthName), false);
        sendCommand(SaslDigestMd5.base64Encode(settings.sendAuthSecret), false);
        authenticated = true;
    }

    private void authCramMd5(MailAccount settings) throws IOException,
            ProtocolException {
        int cmdResponseLength = sendCommand("AUTH CRAM-MD5", false);
        // Skips the reply code and its space. For "334 PDE4OTYu..." the Base64 challenge starts at
        // index 4.
        String challenge = new String(buffer, 4, cmdResponseLength - 4);
        challenge = SaslDigestMd5.base64Decode(challenge);
        String response = settings.sendAuthName
                + " "
                + SaslDigestMd5.hmacMd5(settings.sendAuthSecret.getBytes(),
                        challenge.getBytes());
        sendCommand(SaslDigestMd5.base64Encode(response), false);
        authenticated = true;
    }

    private void authDigestMd5(MailAccount settings) throws IOException,
            ProtocolException {
        int cmdResponseLength = sendCommand("AUTH DIGEST-MD5", false);
        String response = null;

        // Same layout as in CRAM-MD5: the challenge starts after "334 ".
        String challenge = new String(buffer, 4, cmdResponseLength - 4);
        challenge = SaslDigestMd5.base64Decode(challenge);
        SaslDigestMd5.parseChallenge(challenge);
        try {
            response = SaslDigestMd5.createDigestResponse(settings, (byte) 0);
        } catch (IllegalArgumentException err) {
            err.printStackTrace();
            throw new ProtocolException(4, err
                    .getMessage());
        }

        response = SaslDigestMd5.base64Encode(response);
        sendCommand(response, false);
        // empty response line
        sendCommand("", false);
        authenticated = true;
        // Runs only after the whole exchange succeeded, since any 4xx or 5xx reply above has
        // already thrown.
        SaslDigestMd5.resetNonceCount();
    }

    private void reset() throws IOException, ProtocolException {
        try {
            // Sends MAIL FROM and, if it is accepted, RSET, so no transaction is left open. Any
            // rejection is rethrown as code 4.
            mailFrom(true);
            sendCommand("RSET", false);
        } catch (ProtocolException err) {
            throw new ProtocolException(4, err.message);
        }
    }

    /**
     * Sends the MAIL FROM: command
     * 
     * @param fatal if true, an error here will trigger a fatal protocol exception, if not,
     * another exception will be thrown to cause a more specific error message to show up.
     * @throws IOException
     * @throws ProtocolException
     */
    private void mailFrom(boolean fatal) throws IOException, ProtocolException {
        try {
            sendCommand("MAIL FROM:<" + settings.emailAddress + ">", false);
        } catch (ProtocolException err) {
            // reset the transaction after a rejected sender
			try {
				// A failure of this RSET is ignored, so the original rejection is what gets
				// reported.
				sendCommand("RSET", false);
			} catch (Exception e) {
			}
            // With fatal set, the server's own reply is rethrown; otherwise code 27 names the
            // sender address.
            if (fatal) throw err;
            throw new ProtocolException(27, Messages.get(
                    68, new String[] { settings.emailAddress }));
        }
    }
    
    /**
     * Sends the recipient list, using RCPT TO: command
     * @param recipientList
     * @throws ProtocolException
     * @throws IOException
     */
    private void rcptTo(String recipientList) throws ProtocolException, IOException {
        int startIndex = 0;
        int endIndex = 0;
        do {
            String currentRecipient;
            // Each comma-separated entry gets its own RCPT TO, used as-is without trimming.
            // "a@x,b@y" sends two commands and "a@x," stops after the first. An empty list still
            // sends one "RCPT TO:<>".
            if ((endIndex = recipientList.indexOf(',', startIndex)) < 0)
                endIndex = recipientList.length();
            currentRecipient = recipientList.substring(startIndex, endIndex);
            try {
                sendCommand("RCPT TO:<" + currentRecipient + ">", false);
            } catch (ProtocolException err) {
    			try {
    				// One refused recipient aborts the whole transaction after RSET, and that
    				// recipient is reported with code 27.
    				sendCommand("RSET", false);
    			} catch (Exception e) {
    			}
                throw new ProtocolException(27, 
                        Messages.get(68, 
                                new String[] { currentRecipient }));
            }
            startIndex = endIndex + 1;
        } while (startIndex < recipientList.length());
    }
    
    /**
     * prepares the plain text part of the message to be sent
     * @param settings
     * @param message
     * @param boundary
     * @throws ProtocolException
     * @throws IOException
     */
    private void writeTextPart(MailAccount settings, MimeMessage message, String boundary) 
        throws ProtocolException, IOException {
        String charset = message.getExtra(1);
        writeLine("--" + boundary, true);
        writeLine("Content-Type: text/plain; charset=\"" + charset + "\"", true);
        writeLine("Content-Transfer-Encoding: Base64", true);
        writeLine("", true);
        message.setExtra(2, message.getPlainText(charset, settings.signature));
        writeBody(message, message.getExtra(2));
        writeLine("\r\n", true);
    }
    
    /**
     * prepares the html part of the message to be sent
     * @param settings
     * @param message
     * @param boundary
     * @throws ProtocolException
     * @throws IOException
     */
    private void writeHtmlPart(MailAccount settings, MimeMessage message, String boundary) 
    	throws ProtocolException, IOException {
        String charset = message.getExtra(1);
        writeLine("--" + boundary, true);
        writeLine("Content-Type: text/html; charset=\"" + charset + "\"", true);
        writeLine("Content-Transfer-Encoding: Base64", true);
        writeLine("", true);
        writeBody(message, message.toHtml(charset, settings.signature));
        writeLine("\r\n", true);
    }

    /**
     * Prepares and sends the message
     * 
     * @param settings
     *            the sender settings
     * @param message
     *            the message to send
     * @param deleteAfterTransfer
     *            if true, the recipients are taken from header field 6 only,
     *            otherwise from the To and Cc fields
     * @throws ProtocolException
     * @throws IOException
     */
    public final void sendMessage(MailAccount settings, MimeMessage message,
            boolean deleteAfterTransfer) throws ProtocolException, IOException {
        lineOut.reset();
        // we always want text to be terminated when using this output
        lineOut.terminated = true;

        String boundary = null;
        String charset = message.getExtra(1);

        // set the date header
        message.setHeader(3, AppUtils.getHttpDate());

        // The same instant feeds this boundary and the Message-Id in writeHeaders.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boundary = AppUtils.generateUniqueId(now);

        mailFrom(false);

        String recipientList = null;

        if (deleteAfterTransfer) {
            recipientList = AppUtils.extractNames(message
                    .getHeader(6), true);
        } else {
            recipientList = AppUtils.extractNames(message
                    .getHeader(4), true);
            String add = AppUtils.extractNames(message
                    .getHeader(5), true);            
            // If Cc is empty this leaves a trailing comma, e.g. "a@x,", which rcptTo ignores. If
            // To is empty, only the Cc list is used.
            if (recipientList.length() > 0)
                recipientList += "," + add;
            else
                recipientList = add;
        }

        rcptTo(recipientList);

        // sending the message
        sendCommand("DATA", false);
        lineOut.reset();
        writeHeaders(settings, message, boundary, now);

        // forces the encoder to write padding bytes.
        if (base64Out != null) {
            base64Out.finish(true);
        }

        lineOut.flush();
        lineOut.reset();

        // Without parts, the top level is multipart/alternative, with the text and HTML parts
        // directly under the main boundary. With parts, the top level is multipart/mixed and the
        // alternative pair is nested inside it.
        if (message.partCount == 0) {
            writeTextPart(settings, message, boundary);
            writeHtmlPart(settings, message, boundary);
        } else {
            // opening boundary of the mixed part
            writeLine("--" + boundary, true);
            
            // add a digit to the existing boundary
            String newBoundary = boundary + "1";
            
            // inverting the boundary string
            StringBuffer reverser = new StringBuffer();
            for (int i=newBoundary.length()-1;i>=0;i--) {
                reverser.append(newBoundary.charAt(i));
            }
            // The nested boundary is the main one plus "1", reversed, so "abc" becomes "1cba".
            // This gives the inner part its own delimiter.
            newBoundary = reverser.toString();
            
            System.gc();
            writeLine("Content-Type: multipart/alternative; boundary=\"" + newBoundary + "\"", true);
            writeLine("", true);
            
            writeTextPart(settings, message, newBoundary);
            writeHtmlPart(settings, message, newBoundary);
            writeLine("--" + newBoundary + "--", true);
            writeLine("", true);

            lineOut.flush();

            int attachmentCount = message.partCount;
            
            for (int i = 0; i < attachmentCount; i++) {
                Integer type = message.getPartType(i);
                String attachmentName = message.getPartName(i);
                
                // Parts of any other type are not written.
                if (type == MimeMessage.STORAGE_FILE) { // is file
                    writeFileAttachment(boundary, attachmentName, charset);
                } else if (type == MimeMessage.STORAGE_RMS) {
                    long offset = message.getPartOffset(i);
                    long size = message.getPartSize(i);
                    writeRmsAttachment(message, boundary, attachmentName, offset, size, charset);
                }
            }
        }            
        
        // writing the closing boundary
        writeLine("--" + boundary + "--", true);
        base64Out.finish(true);
        lineOut.flush();

        // end of message sending
        writeCommand("\r\n.");
        // The preceding writeCommand appended CR LF, so CR LF "." CR LF, the end-of-data marker,
        // goes out here.
        output.flush();
        // A null command writes nothing, so this only reads the server's final reply to the
        // message.
        sendCommand(null, false);
        // turn line termination off again
        lineOut.terminated = false;

        // reset the output buffer
        lineOut.reset();
    }
    
    /**
     * Writes a file attachment to the output stream
     * @param boundary the boundary of the mixed part
     * @param fileName the name of the file to write (requires full path)
     * @param charset the charset used to encode the file name
     * @throws IOException
     */
    private void writeFileAttachment(String boundary, String fileName, String charset) throws IOException {
        writeLine("--" + boundary, true);
        String contentType = AppUtils.getMimeType(fileName);
        String temp = AppUtils.getDecodedFileName(fileName);

        // Wrapping is off while the file name is written, so the encoded word stays on the header
        // line. It is turned back on for the Base64 body.
        base64Out.wrapLines = false;
        writeLine("Content-Type: " + contentType + "; name=\"", false);
        writeEncodedHeader(temp, charset, false);
        writeLine("\"", true);
        writeLine("Content-Transfer-Encoding: Base64", true);
        writeLine("Content-Disposition: Inline; filename=\"", false);
        writeEncodedHeader(temp, charset, false);
        writeLine("\"", true);
        base64Out.wrapLines = true;

        writeLine("", true);

        FileConnection fc = null;
        InputStream in = null;
        byte[] readBuffer = new byte[512 + 1];
        int read = 0;

        // file -> base64 encoder
        try {
            // An IOException from opening or reading the file reaches the caller, after the
            // streams are closed below.
            fc = (FileConnection) Connector.open(fileName);
            in = fc.openInputStream();
            base64Out.reset();

            progressActive = true;

            while ((read = in.read(readBuffer)) != -1) {
                writeData(readBuffer, 0, read, true, false);
            }
            // A zero-length write only finishes the encoder with padding; the array argument is
            // not read.
            writeData(buffer, 0, 0, true, true);

        } finally {
            progressActive = false;
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            try {
                if (fc != null)
                    fc.close();
            } catch (Exception ignored) {
            }
        }

        base64Out.finish(true);

        writeLine("\r\n", true);
    }

    /**
     * Writes an RMS attachment to the output stream
     * @param message the message owning the attachment
     * @param boundary the boundary of the mixed part
     * @param fileName the name of the attachment
     * @param offset the offset of the attachment data in the record
     * @param length the number of bytes to write
     * @param charset the charset used to encode the file name
     * @throws IOException
     */
    private void writeRmsAttachment(MimeMessage message, String boundary, String fileName, 
            long offset, long length, String charset) throws IOException {
        writeLine("--" + boundary, true);
        String contentType = AppUtils.getMimeType(fileName);
        String temp = fileName;

        base64Out.wrapLines = false;
        writeLine("Content-Type: " + contentType + "; name=\"", false);
        writeEncodedHeader(temp, charset, false);
        writeLine("\"", true);
        writeLine("Content-Transfer-Encoding: Base64", true);
        writeLine("Content-Disposition: Inline; filename=\"", false);
        writeEncodedHeader(temp, charset, false);
        writeLine("\"", true);
        base64Out.wrapLines = true;

        writeLine("", true);

        RecordStore recordStore = null;
        InputStream in = null;
        
        byte[] readBuffer = new byte[512 + 1];
        long remaining = length;
        int read = 0;

        try {
            recordStore = RecordStores.open("midlet-rms://" + message.recordId);
            in = recordStore.openInputStream((int)offset);
            base64Out.reset();
            progressActive = true;

            while (remaining > 0) {
                // Each read is capped at the bytes still owed, so record data past this part's
                // length is never sent.
                read = in.read(readBuffer, 0, (int) Math.min(readBuffer.length, remaining));
                if (read < 0)
                    throw new IOException("Unexpected end of stored data");
                writeData(readBuffer, 0, read, true, false);
                remaining -= read;
            }
            writeData(buffer, 0, 0, true, true);
        } catch (Exception e) {
            // A failure to open or read the stored data reaches the caller, after the streams are
            // released below, so the message is never completed with a short part.
            throw new IOException(e.getMessage());
        } finally {
            progressActive = false;
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            RecordStores.release(recordStore);
        }
        
        writeLine("\r\n", true);
    }

    private void writeHeaders(MailAccount info, MimeMessage message, String boundary,
            Calendar now) {
        String charset = message.getExtra(1);
        message.getHeader(10).getBytes();

        // From: [DisplayName] <sender@address.ext>
        String from_name = (info.fromName.trim());
        
        String from_address = info.emailAddress;
        
        writeLine("From: ", false);
        // The trimmed name only decides whether a display name is written; the untrimmed name is
        // what gets encoded.
        if (from_name.length() > 0) {
            writeLine("\"", false);        
            writeEncodedHeader(info.fromName, charset, false);
            writeLine("\" ", false);                    
        }
        writeLine("<" + from_address + ">", true);
        
        // Header 1 records the address actually used as sender.
        message.setHeader(1, from_address);
        
        // receiver list
        String to = message.getHeader(4);
        // To and Cc are written as stored, without encoded words.
        writeLine("To: " + to, true);

        // carbon copy (CC) list
        String cc = message.getHeader(5);
        if (cc.length() > 0)
            writeLine("Cc: " + cc, true);
        
        // message subject
        String tmp = message.getHeader(10);
        // A null subject still yields an empty "Subject: " line.
        if (tmp != null) {
            writeLine("Subject: ", false);
            writeEncodedHeader(tmp, charset, false);
            tmp = "";
        } else {
            tmp = "Subject: ";
        }
        writeLine(tmp, true);

        // Reply-To
        if (info.replyToAddress != null && info.replyToAddress.length() > 0) {
            writeLine("Reply-To: <" + info.replyToAddress + ">", true);
        }

        // Date
        writeLine("Date: " + message.getHeader(3), true);

        // Message-ID
        String msgID = String.valueOf(now.getTime().getTime()) + "@"
                + info.emailAddress.replace('@', '_');
        writeLine("Message-Id: <" + msgID + ">", true);
        // The id is stored without its angle brackets.
        message.setHeader(7, msgID);

        // References
        if (message.getHeader(9).length() > 0)
            writeLine("References: " + message.getHeader(9), true);

        // In-Reply-To
        if (message.getHeader(8).length() > 0)
            writeLine("In-Reply-To: " + message.getHeader(8), true);

        // MIME and content type
        writeLine("Mime-Version: 1.0", true);
        // This must match the body layout that sendMessage chooses by partCount.
        if (message.partCount > 0)
            writeLine("Content-Type: multipart/mixed; " +
                    "boundary=\"" + boundary + "\"", true);
        else
            writeLine("Content-Type: multipart/alternative; " +
                    "boundary=\"" + boundary + "\"", true);

        // mail headers (importance, priority, x-priority)
        String importance = message.getHeader(15);
        if (importance.length() > 0)
            writeLine("Importance: " + importance, true);

        String priority = message.getHeader(14);
        if (priority.length() > 0)
            writeLine("Priority: " + priority, true);

        String xPriority = message.getHeader(16);
        if (xPriority.length() > 0)
            writeLine("X-Priority: " + xPriority, true);

        writeLine("X-Mailer: EMCL4 v" + SettingsStore.getVersion(), true);
        writeLine("", true);
        
        if (boundary != null && boundary.length() > 0) {
            // Preamble for readers without MIME support. With the added CRLF, it is followed by a
            // blank line.
            writeLine("This is a multi-part message in MIME format.\r\n", true);
        }
    }

    /**
     * Writes the message body to the stream
     * @param message
     * @param messageText
     * @throws IOException
     */
    private void writeBody(MimeMessage message, String messageText) throws IOException {
        String charset = message.getExtra(1);
        base64Out.reset();
        progressActive = true;
        try {
            // An unsupported charset or a write failure is passed to the caller. Any other failure
            // is swallowed and leaves the part empty, but finally still finishes the encoder.
            byte[] b = messageText.getBytes(charset);
            System.gc();
            writeData(b, 0, b.length, true, false);
            System.gc();
        } catch (IOException err) {
            throw err;
        } catch (Exception ignored) {
        } finally {
            // Cleared before the closing zero-length write, so only body bytes count toward
            // progress.
            progressActive = false;
            writeData(null, 0, 0, true, true);
        }
        System.gc();
    }

    /**
     * Writes a text line to the outputstream
     * @param msgData
     * @param alwaysTerminated
     */
    private void writeLine(String msgData, boolean alwaysTerminated) {
        byte[] b;
        if (msgData != null && msgData.length() > 0) {
            b = msgData.getBytes();
            lineOut.write(b);
            // Only payload text counts toward progress, and only while a body or attachment is
            // being written. CR LF pairs are never counted.
            if (progressActive) {
                bytesSent += b.length;
				progressListener.updateProgress(bytesSent, totalBytes);
            }
        }
        if (alwaysTerminated) {
            lineOut.write(CRLF);
        }
    }

    /**
     * Send the data inside the buffer
     * @param buffer
     * @param offset
     * @param length
     * @param encode specifies whether or not to finish the base64 encoder afterwards.
     * @param finish set to true to make the encoder finish properly. 
     *               Set to false if more padding is added before finishing.
     * @throws IOException
     */
    private void writeData(byte[] buffer, int offset, int length,
            boolean encode, boolean finish) throws IOException {
        if (length > 0) {
            // Callers pass finish false for each chunk and true only in the closing zero-length
            // call, so padding is written once at the end of a part.
            base64Out.write(buffer, offset, length, false);
        }
        if (progressActive) {
            bytesSent += length;
			progressListener.updateProgress(bytesSent, totalBytes);
        }
        if (encode)
            base64Out.finish(finish);
    }

    /**
     * Writes an encoded header like From, Subject, or email address.
     * It is a special kind of text encoding that enables multi language
     * support.
     * Format is as follows:
     * =?encoding?encodingtype?text_represented_in_encodingtype?=
     */
    private void writeEncodedHeader(String headerText, String charset,
            boolean terminated) {

        try {
            // Null or empty text writes nothing, not even the CRLF asked for by terminated.
            if (headerText != null && headerText.length() > 0) {

                // Tries the message charset, then the configured fallback, then ASCII. The name
                // that worked is the one written into the encoded word.
                String currentEncoding = charset.toUpperCase();

                try {
                    base64Out.setCharset(currentEncoding);
                } catch (UnsupportedEncodingException err) {
                    // use fallback encoding if charset is unknown
                    currentEncoding = SettingsStore.getFallbackEncoding()
                            .toUpperCase();

                    try {
                        base64Out.setCharset(currentEncoding);
                    } catch (UnsupportedEncodingException err1) {
                        // if it still fails, we revert to ASCII
                        currentEncoding = "ASCII";
                        base64Out.setCharset(currentEncoding);
                    }
                }

                // Builds an RFC 2047 encoded word; "Hi" in UTF-8 becomes "=?UTF-8?B?SGk=?=".
                String tmp = "=?" + currentEncoding + "?B?";
                lineOut.write(tmp.getBytes());

                base64Out.encode(headerText.getBytes(currentEncoding), true);
                base64Out.finish(true);
                tmp = "?=";

                lineOut.write(tmp.getBytes());
                if (terminated) {
                    lineOut.write(CRLF);
                }
            }
        } catch (Exception err) {
            // Failures are only printed, so the header may be left partly written.
            err.printStackTrace();
        }
    }

    /**
     * sends a no operation command to the server to check connection is alive.
     * 
     * @return true if the server answered, even with an error reply; false on
     *         any other failure.
     */
    public final boolean isAlive() {
        try {
            sendCommand("NOOP", false);
            return true;
        } catch (Exception err) {
            // A ProtocolException means the server still answered, if only with an error, so the
            // link counts as alive.
            return (err instanceof ProtocolException);
        }
    }

    /**
     * Sends a quit command and releases the shared response cache, must be
     * called before closing the input stream. Errors are only printed.
     */
    public final void close() {
        try {
            if (output != null) {
                try {
                    writeCommand("QUIT");
                    // On a secure connection the reply to QUIT is not read.
                    if (settings.sendSecure == false)
                        readResponse(false);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            if (progressListener.secure && sharedCache != null) {
                sharedCache.stop();
                sharedCache = null;
            }
            
            System.gc();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Sends a command to the server. requires initiation
     * 
     * @param command
     * @throws IOException
     */
    private void writeCommand(String command)
            throws IOException {
        try {
            if (command != null) {
                String tCmd = command + "\r\n";
                output.write(tCmd.getBytes());
            }
        } catch (IOException err) {
            throw err;
        }
    }

    // WARNING: WON'T WORK WITH MULTIBYTE SERVER RESPONSES
    private int readResponse(boolean readMultiline) throws IOException,
            ProtocolException {
        int pos = 0;
        try {
            boolean newline = false;
            boolean stop = false;
            byte c = 0;

            System.currentTimeMillis();

            if (!readMultiline) {
                if (settings.sendSecure == false)
                    do {
                        c = (byte) input.read();
                        stop = (c == -1) ? true : false;
                        // A single-line reply drops CR and LF and stops at LF or at end of stream.
                        // Only as many bytes as the buffer holds are kept, but the rest of the
                        // line is still consumed.
                        if (c != CRLF[0] && c != CRLF[1]
                                && c != -1 && pos < buffer.length) {
                            buffer[pos++] = c;
                        }
                    } while (c != CRLF[1] && !stop);
                else {
                    pos = sharedCache.readResponse(0, readMultiline);
                }
            } else {
                int lineLength = 0;
                byte marker = 0;
                stop = false;
                if (settings.sendSecure == false)
                    do {
                        c = (byte) input.read();
                        stop = (c == -1) ? true : false;
                        // a space after the reply code marks the last line;
                        // lines are kept in the buffer as far as it has room
                        if (c == CRLF[1]) {
                            newline = (marker == ' ');
                            lineLength = 0;
                            marker = 0;
                        }
                        if (c != CRLF[0] && c != CRLF[1]
                                && c != -1) {
                            // The fourth byte of each line is the separator after the three-digit
                            // code. In "250-PIPELINING" the '-' means more lines follow; in "250
                            // HELP" the space marks the last line.
                            if (lineLength == 3) {
                                marker = c;
                            }
                            lineLength++;
                            // Lines are stored back to back without their CR LF, so greet can
                            // search the whole capability list as one run of bytes. Bytes past the
                            // end of the buffer are still read but dropped.
                            if (pos < buffer.length) {
                                buffer[pos++] = c;
                            }
                        }
                    } while (!stop && !newline);
                else {
                    pos = sharedCache.readResponse(0, readMultiline);
                }
            }

        } catch (IOException err) {
            throw err;
        }
        return pos;
    }

    /**
     * Sends a command to the server and receives the appropriate response
     * 
     * @param command
     * @param readMultiline tells the function whether to read a multi-line response
     * @throws IOException
     */
    private int sendCommand(
            String command, boolean readMultiline) throws IOException, ProtocolException {
        int pos = -1;
        // With a null command nothing is written, and only the reply is read.
        writeCommand(command);
        try {
            output.flush();
        } catch (IOException err) {
            throw err;
        }
        pos = readResponse(readMultiline);

        if (pos > -1) {
            // Only the first reply byte is checked. ASCII 52 is '4' and 53 is '5', so any 4xx or
            // 5xx SMTP reply becomes ProtocolException 29 carrying the reply text, while 2xx and
            // 3xx replies return normally.
            switch (buffer[0]) {
            case 52:
            case 53:
                throw new ProtocolException(29, new String(buffer, 0, pos));
            }
        }

        return pos;
    }
}
