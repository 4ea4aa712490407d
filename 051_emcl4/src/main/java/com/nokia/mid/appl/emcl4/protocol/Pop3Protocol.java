package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.data.MailAccount;
import com.nokia.mid.appl.emcl4.data.MimeMessage;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Implements the POP3 protocol. Supported AUTH types are: PLAIN, LOGIN,
 * DIGEST-MD5, CRAM-MD5, APOP and USER/PASS.
 * <p>
 * All text-based commands are responded with a status line starting with either
 * '+' for success or '-' for error. If the correct response is not received, a
 * ProtocolException is thrown. An IOException in this class represents a
 * communication error or timeout.
 */
public final class Pop3Protocol {

    /**
     * Reads data if the secure connection is active.
     */
    ResponseCache secureChannel = null;
    private int bytesReceived;
    private OutputStream output;
    private InputStream input;
    private byte[] buffer;
    /**
     * Transfer state: secure flag, cancel flags and progress gauge.
     */
    private TransferController settings;
    /**
     * APOP timestamp found in the server greeting. If one was found,
     * <code>apopEnabled</code> will be set to <code>true</code>.
     */
    private String greeting = "";
    /**
     * Number of messages in the mailbox as reported by STAT.
     */
    private int messageCount;
    /**
     * The last bytes received, used to detect the end of a multi-line response.
     */
    private byte[] tailBuffer;
    /**
     * Set to true when a single line response was read completely.
     */
    private boolean lastChunkSeen;
    /**
     * Expected size of the current download, used for the progress gauge.
     */
    private int timeoutMillis;
    /**
     * To make sure we don't check for capabilities again.
     */
    private boolean capabilitiesRead;
    /**
     * If the server capabilities shows support for different auth schemes.
     */
    boolean plainAuthSupported,
            loginAuthSupported, cramMd5Supported, digestMd5Supported;
    /**
     * Information about the current account needed for authentication and
     * transmission issues.
     */
    private MailAccount account;
    /**
     * If the APOP authentication scheme is supported.
     */
    private boolean apopEnabled;

    /**
     * Constructor that also reads the POP3 greeting and looks for an APOP
     * timestamp in it.
     *
     * @param a                 An MailAccount object.
     * @param i                 Input stream.
     * @param o                 Output stream.
     * @param config            Connection parameters, object reference.
     * @throws IOException       If the connection was closed.
     * @throws ProtocolException Any given protocol violation.
     */
    public Pop3Protocol(MailAccount a, InputStream i, OutputStream o,
            TransferController config)
            throws IOException, ProtocolException {

        greeting = "";
        apopEnabled = false;
        lastChunkSeen = false;
        timeoutMillis = 0;
        messageCount = -1;
        bytesReceived = 0;
        tailBuffer = new byte[6];

        plainAuthSupported = false;
        loginAuthSupported = false;
        cramMd5Supported = false;
        digestMd5Supported = false;
        capabilitiesRead = false;
        input = i;
        output = o;
        settings = config;
        account = a;

        buffer = new byte[SettingsStore.retrieveBufferSize];
        if (settings.secure && secureChannel == null) {
            secureChannel = new ResponseCache(i, o, config, buffer);
        }

        // read server greeting
        int bytesRead = readAvailable(false);

        if (bytesRead > 1 && buffer[0] != '+') {
            // server error or wrong protocol
            throw new ProtocolException(37, new String(buffer, 5,
                    bytesRead - 5));
        }

        int greetingStart = AppUtils.indexOfChar(buffer, '<', 0, bytesRead);
        int greetingEnd = AppUtils.indexOfChar(buffer, '>', 0, bytesRead);

        if (greetingStart > -1 && greetingEnd > greetingStart) {
            greeting = new String(buffer, greetingStart, greetingEnd
                    + 1 - greetingStart);
            apopEnabled = true;
        }
    }

    /**
     * Parses the capabilities list.
     */
    private boolean readCapabilities() {

        if (capabilitiesRead == false) {
            // resets tailBuffer
            resetBuffer();
            int bytesReceived = 0;
            try {
                bytesReceived = sendCommand("CAPA", false, true);
            } catch (IOException ioe) {
                return false;
            } catch (ProtocolException pe) {
                return false;
            }

            int imapSupported = AppUtils.indexOfString(buffer, "IMAP4", 0,
                    bytesReceived);
            if (imapSupported > -1) {
                int off = AppUtils.indexOfIgnoreCase(buffer, "AUTH=LOGIN",
                        0, bytesReceived);
                loginAuthSupported = off > -1;

                off = AppUtils.indexOfIgnoreCase(buffer, "AUTH=PLAIN", 0,
                        bytesReceived);
                plainAuthSupported = off > -1;

                off = AppUtils.indexOfIgnoreCase(buffer, "AUTH=CRAM-MD5", 0,
                        bytesReceived);
                cramMd5Supported = off > -1;

                off = AppUtils.indexOfIgnoreCase(buffer, "AUTH=DIGEST-MD5", 0,
                        bytesReceived);
                digestMd5Supported = off > -1;

            } else {

                int saslOffset = AppUtils.indexOfString(buffer, "SASL ", 0,
                        bytesReceived);

                if (saslOffset > -1) {
                    saslOffset += 5;

                    //Get the Line till next
                    int lineDelim2 = AppUtils.indexOfChar(buffer, '\r', saslOffset,
                            bytesReceived);
                    int lineDelim1 = Math.max(lineDelim2, saslOffset);

                    int lineDelim = Math.min(AppUtils.indexOfChar(buffer, '\n', saslOffset,
                            bytesReceived), lineDelim1);

                    String tmp = new String(buffer, saslOffset, lineDelim-
                            saslOffset);

                    tmp = tmp.toUpperCase();
                    plainAuthSupported = tmp.indexOf("PLAIN") > -1;
                    loginAuthSupported = tmp.indexOf("LOGIN") > -1;
                    cramMd5Supported = tmp.indexOf("CRAM-MD5") > -1;
                    digestMd5Supported = tmp.indexOf("DIGEST-MD5") > -1;
                }

            }
            capabilitiesRead = true;
        }
        if( cramMd5Supported || loginAuthSupported || plainAuthSupported ||
            digestMd5Supported ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always starts with resetting the message count.
     * Authenticates with either PASS, DIGEST-MD5, CRAM-MD5, APOP, AUTH LOGIN or
     * AUTH PLAIN. CAPA discovers if PLAIN, LOGIN, CRAM-MD5 or DIGEST-MD5 is
     * supported.
     *
     * @param a                 An MailAccount object.
     * @throws IOException if the connection failed
     * @throws ProtocolException See <code>com.nokia.mid.appl.emcl4.protocol.ProtocolException</code>
     */
    public final void login( MailAccount a ) throws IOException, ProtocolException {

        messageCount = -1;
        account = a;

        // auth type 0: plain USER/PASS
        if( account.receiveAuthType == 0 ) {
            loginUserPass( account );
        // auth type 1: best mechanism the server offers
        } else if( account.receiveAuthType == 1 ) {
            if( readCapabilities() == false ) {
                loginUserPass( account );
                return;
            }

            boolean loginSuccessful = false;
            if (digestMd5Supported) {
                try {
                    loginDigestMd5(account);
                    loginSuccessful = true;
                } catch (ProtocolException pe) {
                    // try the next mechanism
                    loginSuccessful = false;
                }
            }
            if (cramMd5Supported && loginSuccessful == false) {
                try {
                    loginCramMd5(account);
                    loginSuccessful = true;
                } catch (ProtocolException pe) {
                    // try the next mechanism
                    loginSuccessful = false;
                }
            }
            if (loginAuthSupported && loginSuccessful == false) {
                try {
                    loginAuthLogin(account);
                    loginSuccessful = true;
                } catch (ProtocolException pe) {
                    // try the next mechanism
                    loginSuccessful = false;
                }
            }
            if (plainAuthSupported && loginSuccessful == false) {
                try {
                    loginAuthPlain(account);
                    loginSuccessful = true;
                } catch (ProtocolException pe) {
                    // try the next mechanism
                    loginSuccessful = false;
                }
            }
            if( apopEnabled && loginSuccessful == false ) {
                try {
                    loginApop(account);
                    loginSuccessful = true;
                } catch (ProtocolException pe) {
                    // try the next mechanism
                    loginSuccessful = false;
                }
            }
            if( loginSuccessful == false ) {
                loginUserPass(account);
            }
        } else if( account.receiveAuthType == 16 ) {
            try {
                loginDigestMd5( account );
            } catch (ProtocolException pe) {
                pe.code = 4;
                throw pe;
            }
        } else if( account.receiveAuthType == 15 ) {
            try {
                loginCramMd5( account );
            } catch (ProtocolException pe) {
                pe.code = 4;
                throw pe;
            }
        } else if( account.receiveAuthType == 10 ) {
            try {
                loginAuthLogin(account);
            } catch (ProtocolException pe) {
                pe.code = 4;
                throw pe;
            }
        } else if( account.receiveAuthType == 11 ) {
            try {
                loginAuthPlain(account);
            } catch (ProtocolException pe) {
                pe.code = 4;
                throw pe;
            }
        } else if( account.receiveAuthType == 13 ) {
            try {
                loginApop(account);
            } catch (ProtocolException pe) {
                pe.code = 4;
                throw pe;
            }
        }
    }

    /**
     * Log in using USER and PASS.
     * @throws IOException if connection is closed
     * @throws ProtocolException if server doesn't acknowledge
     *
     */
    private void loginUserPass(MailAccount a)
            throws IOException, ProtocolException {

        sendCommand("USER " + a.receiveAuthName, false, false);
        sendCommand("PASS " + a.receiveAuthSecret, false, false);
    }

    /**
     * Authenticates according to the PLAIN SASL mechanism, Base64 encoding of
     * NUL user NUL password NUL.
     *
     * @param a  Account object to authenticate for.
     * @throws IOException if the connection failed.
     * @throws ProtocolException if the authentication was refused.
     *
     */
    private void loginAuthPlain(MailAccount a)
            throws IOException, ProtocolException {

        String authStr = "\0" + a.receiveAuthName +
                "\0" + a.receiveAuthSecret + "\0";

        authStr = SaslDigestMd5.base64Encode(authStr);

        sendCommand("AUTH PLAIN", false, false);
        sendCommand(authStr, false, false);
    }

    /**
     * Log in using AUTH LOGIN.
     *
     * @param a Mail account settings.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if authentication failed.
     *
     */
    private void loginAuthLogin(MailAccount a)
            throws IOException, ProtocolException {
        sendCommand("AUTH LOGIN", false, false);
        sendCommand(SaslDigestMd5.base64Encode(a.receiveAuthName), false, false);
        sendCommand(SaslDigestMd5.base64Encode(a.receiveAuthSecret), false,
                false);
    }

    /**
     * Authenticates according to the DIGEST-MD5 SASL mechanism.
     *
     * @param a Mail account settings.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if authentication failed.
     *
     */
    private void loginDigestMd5(MailAccount a)
            throws IOException, ProtocolException {

        int bytesRead;
        String decoded;

        bytesRead = sendCommand("AUTH DIGEST-MD5", false, false);
        decoded = new String(buffer, 2, bytesRead - 2);

        decoded = SaslDigestMd5.base64Decode(decoded);

        SaslDigestMd5.parseChallenge(decoded);

        //Invoke command with the encoded response
        bytesRead = sendCommand(SaslDigestMd5.base64Encode(
                SaslDigestMd5.createDigestResponse(a, (byte) 1)), false, false);
        //Response is not a challenge but a keyword
        bytesRead = sendCommand("", false, false);
        if (AppUtils.indexOfIgnoreCase(buffer, "BAD", 0, bytesRead) > -1) {
            throw new ProtocolException( 4,
                    new String(buffer, 0, bytesRead));
        }
        SaslDigestMd5.resetNonceCount();
    }

    /**
     * Authenticates according to the CRAM-MD5 SASL mechanism.
     *
     * @param a Mail account settings.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if authentication failed.
     *
     */
    private void loginCramMd5(MailAccount a)
            throws IOException, ProtocolException {

        int bytesRead;
        String decoded;

        bytesRead = sendCommand("AUTH CRAM-MD5", false, false);
        decoded = new String(buffer, 2, bytesRead - 4);

        decoded = SaslDigestMd5.base64Decode(decoded);
        decoded = a.receiveAuthName + " " + SaslDigestMd5.hmacMd5(
                a.receiveAuthSecret.getBytes(), decoded.getBytes());
        decoded = SaslDigestMd5.base64Encode(decoded);

        bytesRead = sendCommand(decoded, false, false);
        //Check the server response to know if we where refused or we passed.
        if (AppUtils.indexOfIgnoreCase(buffer, "BAD", 0, bytesRead) > -1) {
            throw new ProtocolException(4,
                    new String(buffer, 0, bytesRead));
        }

        SaslDigestMd5.resetNonceCount();
    }

    /**
     * Log in using APOP. Command: <code>APOP user
     * md5_of_timestamp_and_password</code>
     *
     * @param a Mail account settings.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if authentication failed.
     *
     */
    private void loginApop(MailAccount a)
            throws IOException, ProtocolException {
        String pwMd5;

        pwMd5 = SaslDigestMd5.md5Hex((greeting + a.receiveAuthSecret).getBytes());
        sendCommand("APOP " + a.receiveAuthName + " " + pwMd5, false, false);
    }

    /**
     * Sends STAT to the POP3 server.
     *
     * @throws ProtocolException The server sends an error response.
     * @throws IOException A communication error has occurred.
     * @return number of messages in total.
     */
    public final int getMessageCount() throws IOException, ProtocolException {

        //send data command
        int bytesRead = sendCommand("STAT", false, false);
        int offset = AppUtils.indexOfChar(buffer, ' ', 4, bytesRead);

        messageCount = AppUtils.parseDigits(buffer, 4, offset - 1);
        return messageCount;
    }

    /**
     * Requests a list of all email UIDLs (unique identifiers) on the server. The
     * caller of this method supplies an array to save those UIDLs to, and the
     * corresponding email number. To save memory, the maximum is set to
     * <code>arraySize</code>. All items in <code>uidlsToRetrieve</code> are
     * UIDLs of the mails that need to be retrieved from the server.
     *
     * @param arraySize          The dimension of the arrays that we store the data in
     * @param uidlsRetr          Kept UIDLs, paired with their stored data
     * @param uidlsToRetrieve    UIDLs to retrieve
     * @param messageNumbersToRetrieve        Mail nbrs for dload
     * @param getAll        Looks up the numbers of all UIDLs in <code>uidlsToRetrieve</code> if true
     * @return number of messages found.
     * @throws IOException      Communication error
     * @throws ProtocolException The server sends an error response
     */
    public final int uidl(int arraySize, Vector uidlsRetr,//old mails
            String[] uidlsToRetrieve, // new mails
            int[] messageNumbersToRetrieve, boolean getAll)
            throws IOException, ProtocolException {

        Vector tempSave = null;

        int nbrOfMessagesFound = 0;
        if (getAll == false) {
            tempSave = new Vector();
        }

        //Return multiline responce
        sendCommand("UIDL", false, false);

        //resets tailBuffer
        resetBuffer();

        int uidlOffset = -1;
        int dispOffset = -1;

        boolean endReached = false;
        int lineStartIndex = 0;
        int NewLineOffset;
        int responseEnd;

        String lineRemainder = "";
        String tempLine, tempUidl, tempDispNbr;

        do {
            responseEnd = readAvailable(true);
            lineStartIndex = 0;
            while (endReached == false) {
                if (lineStartIndex >= responseEnd ||
                        this.settings.cancelRequested) {
                    break;
                }

                NewLineOffset = AppUtils.indexOfChar(buffer, '\n', lineStartIndex,
                        responseEnd);

                if (NewLineOffset > -1) {
                    tempLine = AppUtils.bytesToStringWithPrefix(buffer, lineStartIndex,
                            NewLineOffset, lineRemainder);
                    lineRemainder = null;
                    //Index will be just after the linebreak
                    lineStartIndex = NewLineOffset + 1;

                    //remove whitespaces
                    tempLine = tempLine.trim();

                    // get first whitespace
                    dispOffset = tempLine.indexOf(' ');
                    if (dispOffset > -1) {
                        tempDispNbr = tempLine.substring(0, dispOffset);
                        tempDispNbr = tempDispNbr.trim();
                        tempUidl = tempLine.substring(dispOffset + 1, tempLine.length());
                        tempUidl = tempUidl.trim();

                        if (getAll == false) {
                            //Check if it is comming from th kept list
                            uidlOffset = uidlsRetr.indexOf(tempUidl);
                            while (uidlOffset >= 0 && uidlOffset % 2 > 0) {
                                uidlOffset = uidlsRetr.indexOf(tempUidl, uidlOffset + 1);
                            }

                            if (uidlOffset < 0) {
                                // uidl is a new one for which we want to find its number

                                for (int i = (uidlsToRetrieve.length) - 1; i > 0; i--) {
                                    uidlsToRetrieve[i] = uidlsToRetrieve[i - 1];
                                    messageNumbersToRetrieve[i] =
                                            messageNumbersToRetrieve[i - 1];
                                }
                                uidlsToRetrieve[0] = tempUidl;
                                messageNumbersToRetrieve[0] = AppUtils.parseIntOrDefault(tempDispNbr, -1);
                                nbrOfMessagesFound = Math.min(nbrOfMessagesFound + 1, arraySize);
                            } else {
                                tempSave.addElement(uidlsRetr.elementAt(uidlOffset));
                                tempSave.addElement(uidlsRetr.elementAt(uidlOffset + 1));
                                uidlsRetr.removeElementAt(uidlOffset);
                                uidlsRetr.removeElementAt(uidlOffset);
                                System.gc();
                            }
                        } else {
                            //looking for all numbers, not just new ones
                            uidlOffset = AppUtils.indexOfStringInArray(tempUidl, uidlsToRetrieve);
                            if (uidlOffset > -1) {
                                messageNumbersToRetrieve[uidlOffset] = AppUtils.parseIntOrDefault(tempDispNbr, -1);
                                nbrOfMessagesFound++;
                            }
                            endReached = (nbrOfMessagesFound >= arraySize);
                        }
                        System.gc();
                    }
                } else {
                    // add remainder of tempLine to lineRemainder
                    lineRemainder = AppUtils.bytesToStringWithPrefix(buffer, lineStartIndex,
                            responseEnd, lineRemainder);
                    lineStartIndex += responseEnd - lineStartIndex;
                }
            }
        } while (isResponseComplete(buffer) == false && this.settings.cancelRequested == false);

        // Repopulate the original kept list with old uidls
        if (getAll == false && tempSave != null) {
            uidlsRetr.removeAllElements();
            int mails = tempSave.size();

            for (int i = 0; i < mails; i++) {
                uidlsRetr.addElement(tempSave.elementAt(i));
            }
            System.gc();
        }
        return nbrOfMessagesFound;
    }

    /**
     * Sends a "LIST" command to the POP3 server, and saves the sizes of the
     * messages the caller would like to retrieve in an array given as a
     * parameter. "messageNumbersToRetrieve" contains all the message numbers to
     * retrieve. "sizesOfMail" is the array to save the found sizes.
     *
     * @param numberToRecieve        Mails to save size for
     * @param messageNumbersToRetrieve        Message numbers to retrieve
     * @param sizesOfMail        To store the sizes
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if the server sends an error response.
     */
    public final void list(int numberToRecieve,
            int[] messageNumbersToRetrieve, int[] sizesOfMail)
            throws IOException, ProtocolException {

        int crIndex;
        int newLineOffset;
        int bytesRead;
        int lineStartIndex;
        String lineRemainder = "";
        String tempLine;
        int msgNbr, tempSpace, sizeIndex;
        String tempSize;
        int msgFound = 0;

        sendCommand("LIST", false, false);
        //resets tailBuffer
        resetBuffer();

        //check if more than one recieve fills the buffer
        do {
            bytesRead = readAvailable(true);
            crIndex = 0;
            lineStartIndex = 0;

            while ((crIndex < bytesRead) && (msgFound < numberToRecieve) &&
                    this.settings.cancelRequested == false) {
                newLineOffset = AppUtils.indexOfChar(buffer, '\n', crIndex, bytesRead);
                if (newLineOffset > -1) {
                    tempLine = AppUtils.bytesToStringWithPrefix(buffer, lineStartIndex,
                            newLineOffset, lineRemainder);

                    lineRemainder = null;
                    crIndex = newLineOffset + 1;
                    tempLine = tempLine.trim();
                    tempSpace = tempLine.indexOf(' ');
                    if (tempSpace > -1) {
                        msgNbr = AppUtils.parseIntOrDefault(tempLine.substring(0, tempSpace).trim(), -1);
                        tempSize = tempLine.substring(tempSpace + 1, tempLine.length()).trim();
                        sizeIndex = AppUtils.indexOfInt(msgNbr, messageNumbersToRetrieve);
                        if (sizeIndex > -1) {
                            sizesOfMail[sizeIndex] = AppUtils.parseIntOrDefault(tempSize, -1);
                            msgFound++;
                        }
                        System.gc();
                    }
                } else {
                    lineRemainder = AppUtils.bytesToStringWithPrefix(buffer, lineStartIndex,
                            bytesRead, lineRemainder);
                    crIndex += bytesRead - lineStartIndex;
                }
                lineStartIndex = crIndex;
            }
        } while ((isResponseComplete(buffer) == false) //quit if cancelled
                && (this.settings.cancelRequested == false));

    }

    /**
     * Sends a DELE command to the POP3-Server, to delete a specified message.
     *
     * @param numberToDelete        Position to delete at.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if the server sends an error response.
     * @return The number of bytes returned in the response.
     */
    public final int delete(int numberToDelete)
            throws IOException, ProtocolException {
        return sendCommand("DELE " + numberToDelete, false, false);
    }

    private void resetBuffer() {
        bytesReceived = 0;
        for (int i = 0; i < tailBuffer.length; i++) {
            tailBuffer[i] = -1;
        }
    }

    /**
     * Retrieves the mail which number is given as parameter.
     *
     * @param emailToAdd        The message that receives the downloaded data.
     * @param emailNumberToDownload        The mail to download.
     * @param msgSize        Size of message.
     * @throws IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if the server sends an error response.
     * @throws StorageException   if unable to store the data.
     *
     */
    public final void retrieve(MimeMessage emailToAdd,
            int emailNumberToDownload, int msgSize)
            throws IOException, ProtocolException, StorageException {
        boolean endReached = false;
        int dataRead = 0;
        this.timeoutMillis = msgSize;

        sendCommand("RETR " + emailNumberToDownload, false, false);
        //resets tailBuffer
        resetBuffer();

        if (account.receiveSsl) {
            do {
                // the secure channel reports the end of the response itself
                dataRead = readData(0, true);
                emailToAdd.feed(buffer, 0, dataRead, true, true);
                endReached = this.secureChannel.endFound;
            } while (!endReached);
        } else {
            do {
                // read up to the terminator or a full buffer
                dataRead = readResponse(true);
                if (isResponseComplete(tailBuffer)) {
                    // drop the trailing '.' and CRLF
                    dataRead -= 3;
                }
                emailToAdd.feed(buffer, 0, dataRead, true, true);
            } while (!isResponseComplete(tailBuffer));
        }
    }

    /**
     * Gets only the header of a message using <code>TOP n 0</code>.
     *
     * @param message        The message that receives the header data.
     * @param messageNumber  The number of the message on the server.
     * @throws StorageException if unable to store the data.
     * @throws com.nokia.mid.appl.emcl4.protocol.ProtocolException if the server sends an error response.
     * @throws IOException if unable to connect or network to mail server is slow
     */
    public final void top( MimeMessage message,
                           int messageNumber )
            throws IOException, ProtocolException, StorageException {

        sendCommand( "TOP " + messageNumber + " " + 0, false, false );

        bytesReceived = 0;
        this.timeoutMillis = 10000;

        // resets tailBuffer
        resetBuffer();

        if( account.receiveSsl ) {
            do {
                int dataRead = readData(0, true);
                message.feed(buffer, 0, dataRead, true, false);
            } while (!secureChannel.endFound);
        } else {
            do {
                int bytesAvailable = readResponse( true );
                if( isResponseComplete( tailBuffer ) ) {
                    bytesAvailable -= 3;
                }

                message.feed( buffer, 0, bytesAvailable, true, false );

            } while( !isResponseComplete( tailBuffer ) );
        }

        settings.updateProgress( this.timeoutMillis, this.timeoutMillis );
    }

    /**
     * Closes the session. If <code>sendQuit</code> is set, pending input is
     * drained on a plain connection and QUIT is sent. The buffer is released.
     */
    public final void close( boolean sendQuit ) {

        if( sendQuit ) {
            try {
                if( settings.secure == false ) {
                    while( input.available() > 0 ) {
                        readResponse( false );
                    }
                }
            } catch( Exception e ) {
                // ignored, QUIT is still sent
            } finally {
                try {
                    sendCommand( "QUIT", true, false );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        buffer = null;
        System.gc();
    }




    /**
     * Read incoming data into <code>buffer</code> starting at position 0.
     *
     * @param chunkSplit        If true, reads until the response terminator or a
     *                          full buffer and keeps the end in <code>tailBuffer</code>;
     *                          if false, reads a single line byte by byte.
     * @return     The number of bytes in <code>buffer</code>.
     * @throws IOException if unable to connect or the response timed out
     * @throws ProtocolException  on protocol errors.
     */
    private int readResponse(boolean chunkSplit)
            throws ProtocolException, IOException {
        int numBytes = 0;
        byte lastRead = 0;
        int bytesInBuffer = 0;

        lastChunkSeen = false;

        long responseStart = 0;
        int bytesAvailable = 0;

        responseStart = System.currentTimeMillis();

        if (chunkSplit) {
            try {
                do {
                    bytesAvailable = this.input.available();
                    if (bytesAvailable > 0) {
                        responseStart = System.currentTimeMillis();
                        numBytes = Math.min(this.buffer.length - bytesInBuffer, bytesAvailable);
                        numBytes = input.read(buffer, bytesInBuffer, numBytes);
                        bytesInBuffer += numBytes;
                        bytesReceived += numBytes;
                        if (numBytes > tailBuffer.length) {
                            System.arraycopy(buffer, bytesInBuffer - tailBuffer.length, tailBuffer, 0, tailBuffer.length);
                        } else {
                            System.arraycopy(tailBuffer, numBytes, tailBuffer, 0, tailBuffer.length - numBytes);
                            System.arraycopy(buffer, bytesInBuffer - numBytes, tailBuffer, tailBuffer.length - numBytes, numBytes);
                        }
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    // Time out
                    if (System.currentTimeMillis() - responseStart > 20000) {
                        throw new IOException("Response timeout: 20000" +
                                " miliseconds");
                    }
                    settings.updateProgress(this.bytesReceived, this.timeoutMillis);
                } while (!isResponseComplete(tailBuffer) && (bytesInBuffer <= (buffer.length - 1)));
                return bytesInBuffer;
            } catch (IOException ioe) {
                throw ioe;
            }
        } else {
            try {
                do {
                    bytesAvailable = this.input.available();
                    if (bytesAvailable > 0) {
                        responseStart = System.currentTimeMillis();
                        buffer[bytesInBuffer] = (byte) input.read();
                        ++bytesInBuffer;
                        lastRead = buffer[bytesInBuffer - 1];
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    // Time out
                    if (System.currentTimeMillis() - responseStart > 20000) {
                        throw new IOException("Response timeout: 20000" +
                                " miliseconds");
                    }

                } while (lastRead != '\n');
                lastChunkSeen = true;
                return bytesInBuffer;
            } catch (IOException ioe) {
                throw ioe;
            }

        }
    }

    /**
     * Checks if the response is completed.
     *
     * @param b  The bytes to search for the "CRLF.CRLF" terminator.
     * @return true if the terminator was found or a single line was read.
     */
    private boolean isResponseComplete(byte b[]) {
        int end = AppUtils.indexOfString(b, "\r\n.\r\n", 0, b.length - 1);
        if (end > -1 || lastChunkSeen) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Simply sends a string.
     *
     * @param command            String to send
     * @param bypassClosedCheck        If true, sends even if the transport was closed
     * @throws IOException if transport is closed
     */
    private void sendLine(String command, boolean bypassClosedCheck)
            throws IOException {
        try {
            // refuse to send once the connection was closed
            if (settings.cancelled && !bypassClosedCheck) {
                throw new IOException((String) null);
            }
            //end with CRLF
            String line = command + "\r\n";

            output.write(line.getBytes());
        } catch (IOException ioe) {
            throw ioe;
        }
    }

   /**
     * Read from the current connection appropriately. If this is an SSL connection
     * then the secure channel is used. Else the standard input stream is read
     * as data becomes available.
     * 
     * @param handleError
     * @return number of bytes read from the stream
     */
    private int readAvailable( boolean handleError )
            throws ProtocolException, IOException {
        int dataRead = 0;
        if( account.receiveSsl ) {
            dataRead = readData( dataRead, handleError );
        } else {
            dataRead = readResponse( handleError );
        }
        return dataRead;
    }

    /**
     * Sends a POP3 command and reads and checks the server response.
     *
     * @param command        Command to send
     * @param bypassClosedCheck        If true, sends even if the transport was closed and reads no response
     * @param ignoreErrMsg        If true, a response not starting with '+' is accepted
     * @throws  IOException if unable to connect or network to mail server is slow
     * @throws ProtocolException  if the server sends an error response.
     * @return The number of bytes returned in the response.
     */
    private int sendCommand(String command, boolean bypassClosedCheck,
            boolean ignoreErrMsg)
            throws IOException, ProtocolException {
        int dataRead = 0;
        if (command != null) {
            sendLine(command, bypassClosedCheck);
        }

        if (bypassClosedCheck == false) {
            dataRead = readAvailable(ignoreErrMsg);
            if (ignoreErrMsg == false && dataRead > 1 && buffer[0] != '+') {
                // server error or wrong protocol
                throw new ProtocolException(37, new String(buffer, 5, dataRead - 5));
            }
        }
        return dataRead;
    }

    /**
     * Checks if the connection still is up by sending a NOOP without reading
     * the reply.
     *
     * @return true if the NOOP was sent or a ProtocolException occurred, false otherwise
     */
    public final boolean ping() {
        try {
            //all ok:
            sendCommand("NOOP", true, false);
            return true;
        } catch (Exception e) {
            return (e instanceof ProtocolException);
        }
    }

    private int readData(int dataRead, boolean handleError) throws IOException {
        dataRead = secureChannel.readData(dataRead, handleError);
        return dataRead;
    }
}
