package com.nokia.mid.appl.emcl2.protocol;

import com.nokia.mid.appl.emcl2.MailUtil;
import com.nokia.mid.appl.emcl2.MimeParser;
import com.nokia.mid.appl.emcl2.Document;
import com.nokia.mid.appl.emcl2.SyncForm;

import java.io.IOException;

/**
 * Handles receiving mail from a POP3 server.
 */
public class Pop3Client {
    
    SyncForm listener;
    byte[] buffer;
    
    // constructor

    public Pop3Client(SyncForm form, byte[] buf) {
        listener = form;
        buffer = buf;
    }

    // protocol commands
    
    /**
     * Opens TCP connection to POP3 host and logs in with APOP or with USER and PASS.
     * 
     * @param settings A MailSettings object containing settings to use for this connection.
     * @throws AppException if anything goes wrong.
     */
    public boolean login(com.nokia.mid.appl.emcl2.MailSettings settings)
    throws com.nokia.mid.appl.emcl2.AppException {
        javax.microedition.io.StreamConnection s = null;
        try {
            s = MailUtil.connection;
            if (MailUtil.connection != null) {
                try {
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + settings.host + ":" + settings.port);
                }
                catch (java.io.IOException ioe) {
                    // close the old connection and retry once after a pause
                    MailUtil.connection.close();
                    MailUtil.connection = null;
                    Thread.sleep(2500);
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + settings.host + ":" + settings.port);
                }
                catch (Exception ex) {
                    Thread.yield();
                    MailUtil.connection.close();
                    MailUtil.connection = null;
                    Thread.sleep(2500);
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + settings.host + ":" + settings.port);
                }
            }
            else {
                MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + settings.host + ":" + settings.port);
            }
            MailUtil.connected = true;
            MailUtil.netOut = MailUtil.connection.openDataOutputStream();
            MailUtil.netIn = MailUtil.connection.openDataInputStream();
            int length = readLine(true);
            if (settings.authEnabled) {
                // APOP
                int timestampStart = MailUtil.indexOfChar(MailUtil.buffer, '<', 0, length);
                int timestampEnd = MailUtil.indexOfChar(MailUtil.buffer, '>', 0, length);
                String hash = new String(buffer, timestampStart, timestampEnd + 1 - timestampStart) + settings.password;
                hash = com.nokia.mid.appl.emcl2.TransferDecoder.md5Hex(hash.getBytes());
                sendCommand("APOP " + settings.userName + " " + hash, true);
            }
            else {
                // USER
                sendCommand("USER " + settings.userName, true);
                sendCommand("PASS " + settings.password, true);
            }
        }
        catch (Exception e) {
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(94));
        }
        finally {
            if (s != null && s != MailUtil.connection) {
                try {s.close();} catch (IOException e) {}
                s = null;
            }
        }
        return true;
    }
    
    /**
     * Optionally sends QUIT, then closes the input and output streams
     * and releases the listener and buffer.
     *
     * @param sendQUIT whether to send QUIT first
     */
    public void disconnect(boolean sendQUIT) {
        if (sendQUIT) {
            try {
                sendCommand("QUIT", false);
            }
            catch (Exception x) {}
        }
        if (MailUtil.netOut != null) {
            try {
                MailUtil.netOut.close();
            }
            catch (Exception e) {}
            MailUtil.netOut = null;
        }
        if (MailUtil.netIn != null) {
            try {
                MailUtil.netIn.close();
            }
            catch (Exception e) {}
            MailUtil.netIn = null;
        }
        listener = null;
        buffer = null;
        System.gc();
    }
    
    /**
    * Fetches the total number of messages in the maildrop.
    * @throws AppException if anything goes wrong.
    * @throws IOException if anything goes wrong.
    */
    public int getMessageCount() throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        int st = 4;
        int length = sendCommand("STAT", false);
        int end = MailUtil.indexOfChar(MailUtil.buffer, ' ', st, length) - 1;
        return MailUtil.parseIntRange(st, end);
    }
    
    /**
     * Lists the maildrop with UIDL or LIST and returns the value after the
     * message number for the entries from fromIndex up to toIndex.
     * @throws AppException if anything goes wrong.
     * @throws IOException if anything goes wrong.
     */
    public String[] listMessages(int fromIndex, int toIndex, boolean uidl) 
    throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        int inc = toIndex - fromIndex;
        if (inc == 0) return null;
        String[] ids = new String[inc];
        int currentIndex = 0;

        int length = sendCommand((uidl) ? "UIDL" : "LIST", false);
        int st = 0;
        int end = 0;
        int last = 0;
        int pos = 0;
        boolean eom = false;
        boolean first = true;
        while (!eom) {
            int count = 0;
            while (true){
                if ((count = MailUtil.netIn.available()) > 0) {   
                    if (length + count > 27000) {
                        count = 27000 - length;
                    }
                    MailUtil.netIn.readFully(buffer, length, count);
                    length += count;
                    if (length == 27000) break;
                }
                if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
                if (length < 5) continue;
                if (MailUtil.indexOfString(MailUtil.buffer, "\r\n.", length - 5, length - 1) > -1) {
                    eom = true;
                    break;
                }
            }
            if (first) {
                st = MailUtil.indexOfString(MailUtil.buffer, "\r\n", 0, length);
                if (eom) length -= 2;
                first = false;
            }
            else {
                st = 0;
                last = 0;
            }
            while (true) {
                pos = MailUtil.indexOfChar(MailUtil.buffer, ' ', st, length);
                if (pos > -1) {
                    end = MailUtil.indexOfChar(MailUtil.buffer, '\r', pos, length);
                }
                if (pos > -1 && end > -1) {
                    if (currentIndex >= fromIndex && currentIndex < toIndex) { 
                        ids[currentIndex - fromIndex] = new String(buffer, pos + 1, end - (pos + 1));
                    }
                    currentIndex++;
                    st = end;
                    last = end;
                    if (uidl) {
                        listener.updateProgress(-1, currentIndex, null, null);
                    }
                    if (eom && buffer[st + 2] == '.') {
                        break;
                    }
                    else {
                        if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
                    }
                }
                else {
                    // keep the unparsed rest at the start of the buffer
                    length = length - last;
                    if (length > 0) {
                        System.arraycopy(buffer, last, buffer, 0, length);
                    }
                    break;
                }
            }
        }
        System.gc();
        return ids;
    }
    
    /**
     * Cretates a Document record with details from the message header.  The MIME
     * parser class handles details such as decoding headers and finding the next body part.
     *
     * @param  messageNumber message to retrieve headers from
     */
    public Document retrieveHeaders(int messageNumber) throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        int length = sendCommand("TOP " + messageNumber + " 0", false);
        boolean eof = false;
        while (!eof && (length <= 6 || MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", length - 6, length) <= -1)) {
            int count;
            if ((count = MailUtil.netIn.available()) > 0) {   
                if (length + count > 27000) {
                    count = 27000 - length;
                }
                MailUtil.netIn.readFully(buffer, length, count);
                length += count;
                if (length >= 27000) eof = true;
            }
            if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
        }
        int st = MailUtil.indexOfString(MailUtil.buffer, "\r\n", 0, length);
        Document doc = new Document(false);
        MimeParser.parseHeaders(doc, st, length, -1, 1, true);
        MimeParser.reset();
        // a full buffer means the response goes on: read and discard the rest
        if (length >= 27000) {                 
            int total = length;
            // keep the last bytes of the previous read so a split terminator is found
            System.arraycopy(buffer, length - 4, buffer, 0, 4);
            while (true) {
                int count = MailUtil.netIn.available();
                if (count > 0) {
                    if (count > 27000 - 4) count = 27000 - 4;
                    MailUtil.netIn.readFully(buffer, 4, count);
                    if (MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", Math.max(0, count + 4 - 50), count + 4) > -1) break;
                    total += count;
                    listener.updateProgress(-1, -1, null, Integer.toString(total));
                    System.arraycopy(buffer, count, buffer, 0, 4);
                }
                if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
            }
        }
        int rest = MailUtil.netIn.available();
        if (rest > 0) {
            MailUtil.netIn.skip(MailUtil.netIn.available());   
        }
        return doc;
    }

    /**
     * Retrieves a message and parses its headers.  The MIME parser class
     * handles details such as decoding headers and finding the next body part.
     *
     * @param  messageNumber message to retrieve
     * @param  slot not used here
     */
    public Document retrieveMessage(int messageNumber, int slot) 
    throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        
        int length = sendCommand("RETR " + messageNumber, false);
        int eom = -1;
        // fill buffer with start of message
        while (length != 27000 && (length <= 6 || (eom = MailUtil.indexOfString(MailUtil.buffer, "\r\n.\r\n", length - 6, length)) <= -1)) {
            int count;
            if ((count = MailUtil.netIn.available()) > 0) {   
                if (length + count > 27000) {
                    count = 27000 - length;
                }
                MailUtil.netIn.readFully(buffer, length, count);
                length += count;
            }
            if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
        }
        System.gc();

        Document doc = new Document(false);
        int st = MailUtil.indexOfString(MailUtil.buffer, "\r\n", 0, length);
        if (eom < 0) {
            // discard the rest of the message
            byte[] b = new byte[500];
            boolean f = false;
            int c;
            // keep the last bytes of the previous read so a split terminator is found
            System.arraycopy(buffer, length - 4, b, 0, 4);
            while (true) {
                if ((c = MailUtil.netIn.available()) > 0) {
                    if (c > b.length - 4) c = b.length - 4;
                    MailUtil.netIn.readFully(b, 4, c);
                    if (f) break;
                    if (MailUtil.indexOfString(b, "\r\n.\r\n", 0, c + 4) > -1) {
                        f = true;
                    }
                    System.arraycopy(b, c, b, 0, 4);
                } 
                else if (f) {
                    break;
                }
                if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
            }
        }
        MimeParser.parseHeaders(doc, st, length, -1, 1, true);
        MimeParser.reset();
        doc.contentLength = eom;
        return doc;
    }

    public int readLine(boolean useTimeout) throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        byte prev = 0;
        int count = 0;
        int index = 0;
        long start = System.currentTimeMillis();
        try {
            do {
                if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
                if (useTimeout && System.currentTimeMillis() - start > 60000L) {
                    throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(94));
                }
                count = MailUtil.netIn.available();
                if (count > buffer.length - index) {
                    count = buffer.length - index;
                }
                if (count > 0) {
                    MailUtil.netIn.readFully(buffer, index, count);
                    index += count;
                    prev = buffer[index - 1];
                }
            } while (prev != '\n' && index < buffer.length);
            return index;
        }
        catch (IOException e) {
            MailUtil.connected = false;
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Sends a command and waits for response.
     * @throws AppException if anything goes wrong.
     * @throws IOException if anything goes wrong.
     */
    public int sendCommand(String msg, boolean useTimeout) throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        if (msg != null) {
            writeLine(msg);
        }
        int response = readLine(useTimeout);
        if (response > 1) {
            if (buffer[0] != '+') {
                throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(94));
            }
         }
        return response;
    }
    
    /**
     * Write the command line to the output stream with \r\n appended.
     * @param  s command
     * @throws IOException if anything goes wrong.
     */
    public void writeLine(String s) throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        try {
            if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(99));
            String x = s + "\r\n";
            MailUtil.netOut.write(x.getBytes());
        }
        catch (IOException e) {
            MailUtil.connected = false;
            throw new IOException(e.getMessage());
        }
    }

}
