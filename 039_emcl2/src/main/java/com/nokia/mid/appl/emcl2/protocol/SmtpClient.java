package com.nokia.mid.appl.emcl2.protocol;

import com.nokia.mid.appl.emcl2.MailUtil;
import com.nokia.mid.appl.emcl2.Document;
import com.nokia.mid.appl.emcl2.SyncForm;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Handles composing and sending emails through SMTP.
 */
public class SmtpClient {
    
    public static byte[] crlf = {'\r', '\n'};
    public static byte[] encodedWordPrefix;
    private static com.nokia.mid.appl.emcl2.stream.QuotedPrintableEncoder encoder;
    private static com.nokia.mid.appl.emcl2.stream.ChunkedOutputStream output;
    private static boolean sending;
    public static SyncForm listener;
    
    // constructor
    
    public SmtpClient() {
    }
    
    /**
     * Opens the connection with the SMTP server.  Authentication is attempted
     * if enabled in the given settings.
     *  
     * @param	 form the SyncForm object monitoring the connection
     * @param 	 ms the settings in use
     * @throws   AppException if anything goes wrong.
     */
    public static void open(SyncForm form, com.nokia.mid.appl.emcl2.MailSettings ms)
    throws com.nokia.mid.appl.emcl2.AppException {
        listener = form;
        javax.microedition.io.StreamConnection s = null;
        try {
            s = MailUtil.connection;
            if (MailUtil.connection != null) {
                try {
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + ms.sendHost + ":" + ms.sendPort);
                }
                catch (java.io.IOException ioe) {
                    // close the old connection and retry once after a pause
                    MailUtil.connection.close();
                    MailUtil.connection = null;
                    Thread.sleep(2500);
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + ms.sendHost + ":" + ms.sendPort);
                }
                catch (Exception ex) {
                    Thread.yield();
                    MailUtil.connection.close();
                    MailUtil.connection = null;
                    Thread.sleep(2500);
                    MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + ms.sendHost + ":" + ms.sendPort);
                }
            }
            else {
                MailUtil.connection = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + ms.sendHost + ":" + ms.sendPort);
            }
            MailUtil.connected = true;
            MailUtil.netOut = MailUtil.connection.openDataOutputStream();
            output = MailUtil.bufferStream;
            output.output = MailUtil.netOut;
            output.autoFlush = true;
            encoder = new com.nokia.mid.appl.emcl2.stream.QuotedPrintableEncoder(output);
            MailUtil.netIn = MailUtil.connection.openDataInputStream();
            sendCommand(null);
        }
        catch (Exception e) {
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
        }
        finally {
            if (s != null && s != MailUtil.connection) {
                try {
                    s.close();
                } catch (IOException e) {
                }
                s = null;
            }
        }

        if (ms.sendAuth) {
            int length;
            try {
                length = sendCommand("EHLO EMCL2");
            } catch (Exception e) {
                throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
            }
            boolean md5 = (MailUtil.indexOfIgnoreCase("CRAM-MD5", 0, length) > -1);
            boolean lgn = (MailUtil.indexOfIgnoreCase("LOGIN", 0, length) > -1);
            boolean plain = (MailUtil.indexOfIgnoreCase("PLAIN", 0, length) > -1);

            if (md5) {
                try {
					length = sendCommand("AUTH CRAM-MD5");
                    String chk = com.nokia.mid.appl.emcl2.TransferDecoder.decodeBase64((new String(MailUtil.buffer, 4, length - 4)));
					String cramString = ms.sendUserName + " " + com.nokia.mid.appl.emcl2.TransferDecoder.hmacMd5(ms.sendPassword.getBytes(), chk.getBytes());
					cramString = com.nokia.mid.appl.emcl2.TransferDecoder.encodeBase64(cramString);
					sendCommand(cramString);
					return;
                }
                catch (Exception e) {}
			}
			if (lgn) {
                try {
					sendCommand("AUTH LOGIN");
					sendCommand(com.nokia.mid.appl.emcl2.TransferDecoder.encodeBase64(ms.sendUserName));
					sendCommand(com.nokia.mid.appl.emcl2.TransferDecoder.encodeBase64(ms.sendPassword));
					return;
                }
                catch (Exception e) {}
			}
			if (plain) {
                try {
					String plainString = com.nokia.mid.appl.emcl2.TransferDecoder.encodeBase64("\u0000" + ms.sendUserName + "\u0000" + ms.sendPassword + "\u0000");
					sendCommand("AUTH PLAIN " + plainString);
					return;
                }
                catch (Exception e) {}
			}
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
        }
        else {
            try {
                sendCommand("HELO EMCL2");
            }
            catch (Exception e) {
                throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
            }
        }
    }
    
    public static void close() {
        try {
            if (output != null) {
                output.autoFlush = false;
                output = null;
            }
            if (MailUtil.netOut != null) {
                try {
                    sendCommand("QUIT");
                }
                catch (Exception e) {}
            }
            if (encoder != null) {
                try {
                    encoder.close();
                }
                catch (Exception e) {}
                encoder = null;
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
            System.gc();
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Sends a message with MAIL FROM, RCPT TO and DATA.
     * 
     * @param	 ms the settings in use
     * @param	 doc the message document record to send
     * @param 	 entry the index entry for the message document
     * @param 	 toCc send only to the addresses in doc.bcc when there are any
     * @throws   AppException if anything goes wrong.
     * @throws   IOException if anything goes wrong.
     */
    public static void sendMessage(com.nokia.mid.appl.emcl2.MailSettings ms, com.nokia.mid.appl.emcl2.Document doc, com.nokia.mid.appl.emcl2.IndexEntry entry, boolean toCc) 
    throws com.nokia.mid.appl.emcl2.AppException, IOException {
        sending = true;
        try {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(gmt);
        doc.date = formatDate(cal, gmt);
        
        if (doc.encoding == null) {
            encodedWordPrefix = "=?UTF-8?Q?".getBytes();
        }
        else {
            encodedWordPrefix = ("=?" + doc.encoding + "?Q?").getBytes();
        }
        try {
            sendCommand("MAIL FROM:<" + ms.fromAddress + ">");
            doc.from = ms.fromAddress;
        }
        catch (com.nokia.mid.appl.emcl2.AppException e) {
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
        }
        
        doc.to = MailUtil.extractAddresses(doc.to, false);
        doc.cc = MailUtil.extractAddresses(doc.cc, false);
        doc.bcc = MailUtil.extractAddresses(doc.bcc, false);
        String allRcpts = null;
        if (toCc && doc.bcc.length() > 0) {
            allRcpts = doc.bcc;
        }
        else {
            if (doc.to.length() > 0) {
                allRcpts = doc.to + "," + doc.cc;
            }
            else {
                allRcpts = doc.cc;
            }
       }

        // one RCPT TO command per comma separated address
        int start = 0;
        do {
            int commaidx = allRcpts.indexOf(',', start);
            if (commaidx < 0) commaidx = allRcpts.length();

            try {
                sendCommand("RCPT TO:" + allRcpts.substring(start, commaidx));
            }
            catch (com.nokia.mid.appl.emcl2.AppException e) {
                throw new com.nokia.mid.appl.emcl2.AppException(e, com.nokia.mid.appl.emcl2.LangStrings.getString(95));
            }
            start = commaidx + 1;
        } while (start < allRcpts.length());

        if (listener.aborted) {
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(100));
        }
        
        sendCommand("DATA");
        
        output.reset();
        
        if (ms.personalName.length() > 0) {
            writeHeader("From: \"", false);
            writeEncodedHeader(ms.personalName, doc.encoding, false);
            writeHeader("\" <" + ms.fromAddress + ">", true);
        }
        else {
            writeHeader("From: <" + ms.fromAddress + ">", true);
        }
        
        writeHeader("To: " + doc.to, true);
        if (doc.cc != null && doc.cc.length() > 0) {
            writeHeader("Cc: " + doc.cc, true);
        }
        if (doc.textBytes != null) {
            try {
                writeHeader("Subject: ", false);
                String str = MailUtil.decodeHeader(doc.textBytes, 0, doc.textBytes.length - 1, null, doc.encoding);
                writeEncodedHeader(str, doc.encoding, true);
            }
            catch (Exception e) {
                writeHeader("", true);
            }
        }
        else {
            writeHeader("Subject: ", true);
        }
        if (ms.replyTo != null && ms.replyTo.length() > 0) {
            writeHeader("Reply-To: <" + ms.replyTo + ">", true);
        }
        if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(100) + " " + listener.aborted);
        
        writeHeader("Date: " + doc.date, true);
        writeHeader("Message-Id:<" + String.valueOf(cal.getTime().getTime()) + "@" + ms.fromAddress.replace('@', '_') + ">", true);
        writeHeader("Mime-Version: 1.0", true);
        writeHeader("Content-Type: text/plain;" + "\r\n\tcharset=\"" + doc.encoding + "\"", true);
        writeHeader("Content-Transfer-Encoding: quoted-printable", true);
        writeHeader("X-Mailer: EMCL2 v" + com.nokia.mid.appl.emcl2.EMCL2.version, true);
        writeHeader("", true);
        
        if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(100));
        
        System.gc();
        doc.segmentIndex = 0;
        doc.segmentOffset = 0;
        doc.charOffset = 0;
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(MailUtil.buffer, Document.recordOffset, (doc.segmentLengths[doc.segmentIndex] - doc.segmentOffset));
        java.io.InputStreamReader reader;
        try {
            reader = new java.io.InputStreamReader(bais, doc.encoding);
        }
        catch (Exception e) {
            try {
                reader = new java.io.InputStreamReader(bais, MailUtil.fallbackCharset);
            }
            catch (Exception e2) {
                reader = new java.io.InputStreamReader(bais, MailUtil.defaultCharset);
            }
        }
        
        char[] cbuf = new char[512];
        try {
            int inc = 0;
            while ((inc = reader.read(cbuf)) > 0) {
                encoder.encode(new String(cbuf, 0, inc).getBytes(doc.encoding), false);
            }
        }
        catch (Exception e) {
            throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
        }
        finally {
            reader.close();
            bais.close();
            reader = null;
            bais = null;
            System.gc();
        }
        
        if (ms.hasSignature && ms.signature != null && ms.signature.length() > 0) {
            output.flush();
            output.write(crlf);
            output.write(crlf);
            encoder.encode(ms.signature.getBytes(doc.encoding), false);
        }        
        
        // end data
        if (listener.aborted) throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(100));

        output.flush();
        sending = false;
        writeCommand("\r\n.", false);
        MailUtil.netOut.flush();
        sendCommand(null);
        }
        finally {
            sending = false;
        }
    }
    
    public static void writeLine(String s) throws IOException {
        writeCommand(s, true);
    }
    
    public static void writeCommand(String s, boolean addcrlf) throws IOException {
        try {
            if (s != null) {
                // CRLF is always appended
                String x = s + "\r\n";
                MailUtil.netOut.write(x.getBytes());
            }
        }
        catch (IOException e) {
            MailUtil.connected = false;
            throw new IOException(e.getMessage());
        }
    }
    
    public static void writeHeader(String s, boolean addcrlf) {
        if (s != null && s.length() > 0) {
            output.write(s.getBytes());
        }
        if (addcrlf) {
            output.write(crlf);
        }
    }
    
    public static void writeEncodedHeader(String s, String encoding, boolean addcrlf) {
        try {
            if (s != null && s.length() > 0) {
                byte[] b = s.getBytes(encoding);
                output.write(encodedWordPrefix);
                encoder.encode(b, true);
                output.write("?=".getBytes());
            }
        }
        catch (Exception e) {}
        if (addcrlf) {
            output.write(crlf);
        }
    }
    
    /**
     * Reads a response line into the shared buffer, without CR and LF,
     * and the further lines of a multi-line reply ("250-..." up to "250 ..."),
     * followed by whatever else is already available.  Gives up when no
     * complete line arrived within 60 seconds.
     * @return  the number of bytes stored
     * @throws IOException if anything goes wrong.
     * @throws AppException if anything goes wrong.
     */
    public static int readResponse() throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        try {
            int count = 0;
            int c = 0;
            int lineStart = 0;
            long start = System.currentTimeMillis();
            do {
                if (System.currentTimeMillis() - start > 60000L) {
                    throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
                }
                c = MailUtil.netIn.read();
                if (c == -1) {
                    if (count == 0) throw new IOException("Connection closed");
                    break;
                }
                if (c != '\r' && c != '\n' && count < MailUtil.buffer.length) {
                    MailUtil.buffer[count++] = (byte) c;
                }
                if (c == '\n' && count > lineStart + 3 && MailUtil.buffer[lineStart + 3] == '-') {
                    lineStart = count;
                    c = 0;
                }
            } while (c != '\n');
            if (MailUtil.netIn.available() > 0) {
                int len = MailUtil.netIn.available();
                int fit = Math.min(len, MailUtil.buffer.length - count);
                if (fit > 0) {
                    MailUtil.netIn.readFully(MailUtil.buffer, count, fit);
                    count += fit;
                }
                if (len > fit) {
                    MailUtil.netIn.skip(len - fit);
                }
            }
            return count;
        }
        catch (IOException e) {
            MailUtil.connected = false;
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Sends a command, then reads the response and fails on a
     * 4xx or 5xx reply.  Returns the length of the response.
     * @param cmd command to send, or null to only read a response
     * @throws IOException if anything goes wrong.
     * @throws AppException if anything goes wrong.
     */
    public static int sendCommand(String cmd) throws java.io.IOException, com.nokia.mid.appl.emcl2.AppException {
        writeLine(cmd);
        int response = readResponse();
        if (response > -1) {
            if (MailUtil.buffer[0] == '4' || MailUtil.buffer[0] == '5') {
                throw new com.nokia.mid.appl.emcl2.AppException(com.nokia.mid.appl.emcl2.LangStrings.getString(95));
            }
         }
        return response;
    }
    
    // properties

    public static boolean isSending() {
        return sending;
    }

    public static String formatDate(Calendar date, TimeZone tz) {
        String[] months = {
            "Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"
        };
        String[] days = {
            "Sun", "Mon", "Tue", "Wed",
            "Thu", "Fri", "Sat", "Sun"
        };

        StringBuffer str = new StringBuffer(50);
        str.append(days[date.get(Calendar.DAY_OF_WEEK) - 1]);
        str.append(", ");
        str.append(zeroPad(date.get(Calendar.DATE), 2));
        str.append(" ");
        str.append(months[date.get(Calendar.MONTH)]);
        str.append(" ");
        str.append(date.get(Calendar.YEAR));
        str.append(" ");
        str.append(zeroPad(date.get(Calendar.HOUR_OF_DAY), 2));
        str.append(":");
        str.append(zeroPad(date.get(Calendar.MINUTE), 2));
        str.append(":");
        str.append(zeroPad(date.get(Calendar.SECOND), 2));

        if (tz != null) {
            int millis = tz.getRawOffset();
            millis = millis / 1000;
            if (tz.useDaylightTime()) {
                millis += 3600;
            }
            if (millis >= 0) {
                str.append(" +");
            }
            else {
                str.append(" -");
                millis = -millis;
            }
            // Include hours and minutes.
            int i = millis / 3600;
            str.append(zeroPad(i, 2));
            i = (millis % 3600) / 60;
            str.append(zeroPad(i, 2));
        }
        return str.toString();
    }

    private static String zeroPad(int num, int len) {
        String out = Integer.toString(num);
        out = "0000".substring(out.length(), len) + out;
        return out;
    }

}
