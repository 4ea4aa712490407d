package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.MailUtils;
import com.nokia.mid.appl.emcl3.Md5Codec;
import com.nokia.mid.appl.emcl3.ProtocolException;
import com.nokia.mid.appl.emcl3.RecordEntry;
import com.nokia.mid.appl.emcl3.Strings;
import com.nokia.mid.appl.emcl3.AccountSettings;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.stream.Base64Encoder;
import com.nokia.mid.appl.emcl3.stream.SegmentedOutputStream;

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
 *   Low level SMTP protocol related stuff.
 */
public final class SmtpProtocol
{

    private static SegmentedOutputStream socketWriter;

    public static byte[] encodedWordPrefix;
    
    //Message needs to end with CR+LF. There needs to in message also one email address/line in...
    //...RCPT TO: email-address...
    private static Base64Encoder base64Encoder;
    public static byte[] crlf = new byte[]{13, 10};

    public static TimeoutReader pipeline = null;

    /**
     *   Connects to the SMTP server.
     */

    public final static void connect( AccountSettings account ) throws ProtocolException, CertificateException
    {
        // Start connection...
        StreamConnection connection = null;

        try
        {
            // check if we have reconnectable connection...
            connection = MailUtils.socketConnection;

            if( connection != null )
            {
                try
                {
                    MailUtils.socketConnection = MailUtils.openConnection( account, false );
                }
                catch(IOException e)
                {
                    // retry one time...
                    MailUtils.socketConnection.close();
                    MailUtils.socketConnection = null;

                    Thread.sleep(2500);

                    MailUtils.socketConnection = MailUtils.openConnection(account, false);
                }
                catch(Exception e)
                {
                    // check for certificate exeption...
                    if( e instanceof CertificateException )
                    {
                        throw (CertificateException)e;
                    }

                    // retry one time...
                    Thread.yield();
                    MailUtils.socketConnection.close();
                    MailUtils.socketConnection = null;

                    Thread.sleep(2500);

                    MailUtils.socketConnection = MailUtils.openConnection(account, false);
                }
            }
            else
            {
                MailUtils.socketConnection = MailUtils.openConnection( account, false );
            }

            // initialize input and output streams...

            MailUtils.connecting = true;
            // Setting No Delay option, this effects directly to sending speed...
            if (account.noDelay)
                MailUtils.socketConnection.setSocketOption(SocketConnection.DELAY, 0);

            MailUtils.outputStream = MailUtils.socketConnection.openDataOutputStream();

            // build suitable writers and encoders...

            socketWriter = MailUtils.responseStream;
            socketWriter.out = MailUtils.outputStream;
            socketWriter.autoFlush = true;

            switch (account.storeKind)
            {
                case 2: // base64

                    base64Encoder = new Base64Encoder(socketWriter);

                    break;
            }

            MailUtils.inputStream = MailUtils.socketConnection.openDataInputStream();

            if (EMCL3.app.settings.pipelined && pipeline == null)
            {
                pipeline = new TimeoutReader();
            }

            // Read server greeting...
            sendCommand( null, true );
        }
        catch( Exception e )
        {
            // check for certificate exeption...
            if( e instanceof CertificateException )
            {
                throw (CertificateException)e;
            }

            // something bad happened...
            throw new ProtocolException( Strings.get( 138 ) );
        }
        finally
        {
            // close the original connection if another connection has been opened...
            if( connection != null && connection != MailUtils.socketConnection )
            {
                try { connection.close(); } catch( IOException e ){}
            }
        }
    }

    /**
     *   Checks if connection is open.
     *   @return True if connection is still ok.
     */

    public final static boolean checkConnection()
    {
        boolean successful = true;

        // check only if we're not starting up...
        if( !MailUtils.connecting )
        {
            try
            {
                // try the connection with a newline...
                sendCommand( "\n", false );
            }
            catch( Exception e )
            {
                // check for proper local errors...
                if( e instanceof ProtocolException )
                {
                    successful = true;
                }
                else
                {
                    successful = false;
                }
            }
        }

        return successful;
    }

    /**
     *   Sends the HELO and authenticates the user if needed.
     *   Uses depending on the account the "CRAM-MD5", "LOGIN" or "PLAIN" authentications...
     *   @param account Account containing needed information.
     */

    public final static void authenticate( AccountSettings account ) throws ProtocolException, IOException
    {
        String hostname = "[EMCL3]";

        // Getting local ip address for ESMTP...
        try
        {    hostname = "["+MailUtils.socketConnection.getLocalAddress()+"]";    }
        catch( IOException e )
        {    }

        // challenge decoded...
        String cd;

        boolean esmtp		= true;
        boolean authSupported = false;
        boolean CRAM_MD5    = false;
        boolean LOGIN		= false;
        boolean PLAIN       = false;

        int length;


        // try sending EHLO before HELO...
        try
        {
            // Send ESMTP...

            length = sendCommand( "EHLO "+hostname, true );

            // check what authentication methods are supported...

            CRAM_MD5 = MailUtils.indexOfIgnoreCase( "CRAM-MD5", 0, length ) > -1;

            LOGIN = MailUtils.indexOfIgnoreCase( "LOGIN", 0, length ) > -1;

            PLAIN = MailUtils.indexOfIgnoreCase("PLAIN",0,length) > -1;

            // check if authentication is supported...
            authSupported = CRAM_MD5 || LOGIN || PLAIN;
        }
        catch( ProtocolException e )
        {
            // some SMTP server didnt support ESMTP...

            // Send HELO...

            esmtp = false;

            try
            {
                sendCommand( "HELO "+hostname, false );
            }
            catch(Exception ie)
            {
                // Connection not available. Check your Internet connection!
                throw new ProtocolException(Strings.get(138));
            }
        }
        catch(Exception e)
        {
            // Connection not available. Check your Internet connection!
            throw new ProtocolException(Strings.get(138));

        }

        if( account.sendAuth && esmtp && authSupported )
        {
            // user password authentication needed...

            if( CRAM_MD5 )
            {
                try
                {
                    // Send AUTH CRAM-MD5...

                    length = sendCommand( "AUTH CRAM-MD5", false );

                    // get the challenge string...

                    String s = new String( MailUtils.dataBuffer, 4, length-4 );

                    cd = Md5Codec.base64DecodeString(s);

                    // Send username space digest...

                    s = account.sendUser+" "+Md5Codec.hmacHex(account.sendPassword.getBytes(), cd.getBytes());

                    sendCommand( Md5Codec.base64EncodeString(s), false );

                    return;
                }
                catch( Exception e )
                {
                    // try the next method...
                }
            }

            if( LOGIN )
            {
                try
                {
                    // Send AUTH LOGIN...

                    sendCommand( "AUTH LOGIN", false );

                    // Send username...

                    sendCommand( Md5Codec.base64EncodeString(account.sendUser), false );

                    // Send password...

                    sendCommand( Md5Codec.base64EncodeString(account.sendPassword), false );

                    return;
                }
                catch( Exception e )
                {
                    // try the next method...
                }

            }

            if (PLAIN)
            {
                try {
                    String data = "\u0000"+account.sendUser+"\u0000"+account.sendPassword;
                    String encData = Md5Codec.base64EncodeString(data);

                    sendCommand("AUTH PLAIN "+encData, false);
                    return;
                }
                catch(Exception e)
                {
                    //ignored...
                }
            }

            if (!MailUtils.allowAuthFailure)
            {
                throw new ProtocolException(
                        Strings.get(174), 1);
            }
        }
        else if( esmtp && authSupported && !account.sendAuth )
        {
            // do a simple fake mail transaction to see if current account is relaying mail...

            boolean relaying = false;

            // Send MAIL FROM:<address>...

            try
            {
                sendCommand( "MAIL FROM:<"+account.address+">", false );
            }
            catch( ProtocolException e )
            {
                // check if there was a fatal relay error...
                relaying = true;

                // Send RSET...
                try{    sendCommand( "RSET", false );    }
                catch( Exception ie ){}
            }
            catch( Throwable e )
            {
                // reset the transaction anyway...

                // Send RSET...

                try{    sendCommand( "RSET", false );    }
                catch( Exception ie ){}

                throw e;
            }

            if( !relaying )
            {
                // reset the test transaction...

                // Send RSET...
                try{    sendCommand( "RSET", false );    }
                catch( Exception ie ){}
            }


            // don't allow relay...

            if( relaying )
            {
                throw new ProtocolException(Strings.get(9));
            }
        }
        else if( !esmtp && account.sendAuth || esmtp && account.sendAuth && !authSupported )
        {
            // not supported...

            throw new ProtocolException(Strings.get(10));
        }
    }

    /**
     *   Disconnects the connection to the SMTP server...
     */

    public final static void disconnect()
    {
        try
        {
            // close the data stream writer...
            if( socketWriter != null )
            {
				socketWriter.autoFlush = false;
                socketWriter = null;
            }

            if (MailUtils.outputStream != null)
            {
                try    {    sendCommand( "QUIT", false );    }
                catch(Exception e)  {   /* Ignore this */}
            }

            if (base64Encoder != null)
            {
                try {    base64Encoder.close(); }
                catch(Exception e){/*ignore*/}
                finally
                {
                    base64Encoder = null;
                }
            }

            if (EMCL3.app.settings.pipelined && pipeline != null)
            {
                pipeline.stop();
                pipeline = null;
            }
            System.gc();
        }
        catch( Exception e )
        {
            // do nothing...
        }
    }

    /**
     *   Send the message...
     *
     *   @param account The account used for sending the message.
     *   @param page The stored page headers...
     *   @param entry The header of the message...
     *   @param bccToSelf True if bcc to self...
     */

    public final static void sendMessage( AccountSettings account, StoredPage page, RecordEntry entry, boolean bccToSelf ) throws ProtocolException, IOException
    {
        // check if there is attachments...
        String attachments[] = page.getAttachmentUrls(127 );

        boolean attachmentsExist = attachments != null && attachments.length > 0;

        // reset the data writer...
        socketWriter.reset();
        socketWriter.autoFlush = true;
        // create a boundary for possible multipart...
        String boundary = null;

        Calendar calendar = Calendar.getInstance( TimeZone.getDefault() );

        // update date settings...
        page.date = MailUtils.formatRfcDate( calendar, TimeZone.getDefault() );

        // resolve the charset to use...
        final String charset = MailUtils.resolveCharset( page.charset );

        // build the boundary...
        if( attachmentsExist )
        {
            boundary = MailUtils.buildUniqueId( calendar );
        }
        final String charset_ = charset;
        switch (account.storeKind)
        {
            case 2: // base64
                encodedWordPrefix = new StringBuffer().append("=?").append(charset_).append("?B?").
                        toString().getBytes();
                break;
        }
        try
        {
            // Send MAIL FROM:<email>...
            sendCommand( "MAIL FROM:<"+account.address+">", false );
            // remember the sender address...
            page.title = account.address;
        }
        catch( ProtocolException e )
        {
            // try to do a reset...
            try
            {
                sendCommand( "RSET", false );
            }
            catch( Exception ie ){}

            throw new ProtocolException(Strings.format(177, new String[]{MailUtils.stripAngleBrackets(account.address, true)}),
                                            AlertType.INFO, 3000);
        }

        page.subtitle = MailUtils.stripAngleBrackets( page.subtitle, false );
        page.author = MailUtils.stripAngleBrackets( page.author, false );
        page.copyright = MailUtils.stripAngleBrackets( page.copyright, false );

        String multiline;

        if( bccToSelf && page.copyright.length() > 0 )
        {
            multiline = page.copyright;
        }
        else if( page.subtitle.length() > 0 )
        {
            multiline = page.subtitle+","+page.author;
        }
        else
        {
            multiline = page.author;
        }

        // Send all RCPT TO:...

        int start = 0;
        int at;

        do
        {
            if( (at = multiline.indexOf(',', start)) < 0 )
            {
                at = multiline.length();
            }
            try
            {
                sendCommand( "RCPT TO:"+multiline.substring(start, at), false );
            }
            catch(ProtocolException pe)
            {
                try
                {
                    sendCommand( "RSET", false );
                }
                catch(Exception e) {
                    // do nothing..
                }

                throw new ProtocolException(Strings.format(177,
                                                        new String[]{MailUtils.stripAngleBrackets(multiline.substring(start, at), true)}),
                                                AlertType.INFO, 3000);

            }
        }
        while ((start = at + 1) < multiline.length());

        // Send DATA...

        sendCommand( "DATA", false );

        socketWriter.reset();

        writeHeaders( account, page, entry, boundary, calendar, charset );

        // send the body and attachments...

        // clean up all temporary memory for optimized execution...

        System.gc();

        // reset stored info...

        page.segmentIndex = page.scrollOffset = page.charPosition = 0;


        // do we need to send attachments...

        if( attachmentsExist )
        {
            attachments = page.getAttachmentUrls(127 );

            int length_ = (attachments != null) ? attachments.length : 0;

            // send body (always the body inside a multipart, even if empty)...

            // send also the attachments...

            boolean opened = false;

            for( int current = -1; current < length_; current++ )
            {
                writeString( "", true );

                if( current == -1 )
                {
                    try
                    {
                        // send the boundary...

                        writeString( "--"+boundary, true );
                        writeString("Content-Type: text/plain;" + "\r\n" + "\tcharset=\"" +
                                       charset + "\"", true);
                        writeString("Content-transfer-encoding: " +
                                       AccountSettings.ENCODINGS[account.storeKind], true);

                        writeString( "", true );

                        writeTextBody(account, page, charset);
                    }
                    catch( Exception e )
                    {
                        // the message cannot be sent without its body...
                        throw new ProtocolException(Strings.get(138));
                    }
                }
                else if (EMCL3.fileConnectionSupported)
                {
                    // get the filename...

                    if( !opened )
                    {
                        try
                        {
                            // open the record containing the page...

                            page.readAttachments(StoredPage.dataOffset );

                            opened = true;
                        }
                        catch( Exception e )
                        {
                            // do nothing...
                        }
                    }

                    String location = attachments[current];

                    String title = MailUtils.extractFileName( location );

                    String attachmentCharset = null;
                    InputStream stream_ = null;
                    FileConnection fileConnection = null;

                    // copy the data...

                    try
                    {
                        if( MailUtils.isRmsUrl( location ) ) // file in RMS...
                        {
                            // get the real index...

                            int index = MailUtils.parseRmsIndex( location );

                            // build the buffer containing the needed data...

                            int offset = 0;

                            // check for previous text elements...

                            int textElement = page.getLastTextPart();

                            // check if a previous text field exists...

                            if( textElement >= 0 && textElement < index )
                            {
                                offset = page.segmentEnds[ textElement ];
                            }

                            // get to correct position...

                            if( index > 0 )
                            {
                                offset = page.segmentEnds[index-1] - offset;
                            }
                            else
                            {
                                offset = 0;
                            }

                            // read the lenght to sent...

                            int actualLength;

                            if( index > 0 )
                            {
                                actualLength = page.segmentEnds[index] - page.segmentEnds[index-1];
                            }
                            else
                            {
                                actualLength = page.segmentEnds[index];
                            }

                            // build a new buffer...

                            stream_ = new ByteArrayInputStream( MailUtils.dataBuffer, StoredPage.dataOffset+offset, actualLength );

                            attachmentCharset = page.segmentTypes[index];

                        }
                        else if (EMCL3.fileConnectionSupported)
                        {
                            try
                            {
                                // Open input stream from url...

                                fileConnection = (FileConnection)Connector.open( location );
                                if( fileConnection.canRead() )
                                {
                                    fileConnection.setReadable( true );
                                    fileConnection.isDirectory();
                                    fileConnection.exists();
                                    stream_ = fileConnection.openInputStream();

                                }
                                attachmentCharset = MailUtils.getMimeType(location );

                            }
                            catch( IOException e )
                            {
                            }
                            // an attachment that cannot be read fails the sending
                            if( stream_ == null )
                                throw new IOException();
                        }
                        if( stream_ != null)
                        {
                            // send the boundary...

                            writeString( "--"+boundary, true );

                            // send the content type...

                            writeString("Content-Type: "+attachmentCharset+";"+"\r\n"+"\tname=\"", false);

                            writeEncodedWord(title, charset, false, account.storeKind);

                            writeString("\"", true);
                            writeString("Content-transfer-encoding: " +
                                        AccountSettings.ENCODINGS[account.storeKind], true);

                            writeString( "", true );


                            final int encodedLength = 513;

                            byte[] encoded = new byte[encodedLength];

                            int read;

                            if (account.storeKind == 2)
                            {
                                base64Encoder.start();
                            }

                            // write the bytes with base64 encoding...

                            while ((read = stream_.read(encoded)) != -1)
                            {
                                writeEncoded(encoded, 0, read, true,false,account.storeKind);
                            }

                            // flush the prepared data to stream...

                            writeEncoded(encoded, 0, 0, true, true,account.storeKind);

                        }
                    }
                    catch( Exception e )
                    {
                        // give up...

                        throw new ProtocolException(Strings.get(138));
                    }
                    finally
                    {
                        // close the input stream...

                        if (EMCL3.fileConnectionSupported)
                        {
                            try { stream_.close(); } catch( Exception e ){}
                            try { fileConnection.close(); } catch( Exception e ){}
                        }
                    }
                }

                writeString( "", true );
            }

            writeString( "", true );
            writeString( "--"+boundary+"--", true );
        }
        else
        {
            // send the body (no multipart)...
            try
            {
                writeTextBody(account, page, charset);
            }
            catch( Exception e )
            {
                // the message cannot be sent without its body...
                throw new ProtocolException(Strings.get(138));
            }
        }

        // write terminator...
        if (base64Encoder != null)
        {
            base64Encoder.finish(true);
        }
        socketWriter.flush();
        // send final dot...
        writeLine("\r\n.");

        // flush the data to server...

        MailUtils.outputStream.flush();

        // get response...

        sendCommand( null, false );


        // free memory...
		socketWriter.autoFlush = false;
		socketWriter.reset();
    }

    /**
     * Write headers for outgoing message
     *
     * @param account Account
     * @param page Message
     * @param entry Message entry
     * @param boundary MIME boundary
     * @param calendar Current date and time
     * @param charset Message charset
     */
    private static void writeHeaders(AccountSettings account, StoredPage page, RecordEntry entry, String boundary, Calendar calendar, String charset)
    {
		final String charset_ = charset;
		if (account.displayName.length() > 0)
        {
            writeString("From: \"", false);
            writeEncodedWord(account.displayName, charset_, false, account.storeKind);
            writeString("\" <" + account.address + ">", true);
        }
		else
		{
			writeString("From: <" + account.address + ">", true);
		}
		writeString("To: " + page.subtitle, true);
		if(page.author != null && page.author.length() > 0)
		    writeString("Cc: " + page.author, true);
		if (page.encodedBody != null)
        {
            try
            {
                writeString("Subject: ",  false);
                page.content = MailUtils.decodeTextPart( page.encodedBody, 0, page.encodedBody.length-1, null, page.charset );
                writeEncodedWord(page.content, charset, false, account.storeKind);
                writeString("", true);
            }
            catch(Exception e)
            {
                writeString("", true); //Header Subject not important
            }
		}
		else
		{
		    writeString("Subject: ", true);
		}
		if(account.replyTo != null && account.replyTo.length() > 0)
		    writeString("Reply-To: <" + account.replyTo + ">", true);
		writeString("Date: " + page.date, true);
        writeString("Message-Id:<" + String.valueOf(calendar.getTime().getTime()) + "@" + account.address.replace('@', '_') + ">", true);

		writeString("Mime-Version: 1.0", true);
		// write extra headers (NB: No From,To and Subject, as they are always sent first)...
		if( boundary != null && boundary.length() > 0 )
		{
			writeString("Content-Type: multipart/mixed;" + "\r\n" + "\tboundary=\"" + boundary + "\"", true);
		}
		else
		{
			writeString("Content-Type: text/plain;" + "\r\n" + "\tcharset=\"" +
                        charset + "\"", true);
			writeString("Content-Transfer-Encoding: " +
                        AccountSettings.ENCODINGS[account.storeKind], true);
		}

		// Set message priority (high, low or neutral)...
		if(entry.hasFlag(8192))
		{
		    writeString("Importance: High", true);
			writeString("X-Priority: 1 (Highest)", true);
		}
		else if(entry.hasFlag(2048))
		{
            writeString("Importance: Low", true);
			writeString("X-Priority: 5 (Lowest)", true);
		}
		else
		    writeString("X-Priority: 3", true);

		writeString("X-Mailer: EMCL3 v" + EMCL3.version, true);

		// send the empty line...
		writeString("", true);

		if( boundary != null && boundary.length() > 0 )
		{
			writeString("This is a multi-part message in MIME format.", true);
		}
    }

    private static void writeTextBody(AccountSettings account, StoredPage page, String charset) throws Exception 
    {
		final ByteArrayInputStream stream = new ByteArrayInputStream(MailUtils.dataBuffer,
                                                                     StoredPage.dataOffset,
                                                                     page.bufferEnd - page.bufferStart);
		final InputStreamReader reader = new InputStreamReader(stream, charset);
		final int bufferLength = 513;
		char[] encoded = new char[bufferLength];
		int read;

		// start the base64 encoder...
        if (account.storeKind == 2)
		{
            base64Encoder.start();
		}

		// write the read bytes with base64 encoding...
		while ((read = reader.read(encoded)) != -1)
		{
			byte[] bytes = new String(encoded, 0, read).getBytes(charset);
			writeEncoded(bytes, 0, bytes.length, true, false,account.storeKind);
		}

		try { reader.close(); } catch( Exception e ){}
		try { stream.close(); } catch( Exception e ){}

		System.gc();

		// Append the signature at the end of text body...
		if (account.signatureSet && account.signature != null && account.signature.length() > 0)
		{
			byte[] sigBytes = "\r\n".getBytes(charset);
			writeEncoded(sigBytes, 0, sigBytes.length, true, false,account.storeKind);
			sigBytes = account.signature.getBytes(charset);
			writeEncoded(sigBytes, 0, sigBytes.length, true, false,account.storeKind);
		}

        // flush the prepared data to stream...
        writeEncoded(null, 0, 0, true, true,account.storeKind);

        // update page charset...

        if( page.segmentCharsets != null ) page.segmentCharsets[0] = charset;
        else page.charset = charset;
    }


    /**
     *   Writes string directly to the output stream and appends "\r\n" to it.
     *   @param s The String to write...
     */

    public final static void writeLine( String s ) throws IOException
    {
        try
        {
            if( s != null )
            {
                s += "\r\n";
                MailUtils.outputStream.write( s.getBytes() );
            }
        }
        catch( IOException e )
        {
            MailUtils.connecting = false;
            throw new IOException(Strings.get(138));
        }
    }

	public final static void writeString( String s, boolean newline )
	{
		if( s != null && s.length() > 0 )
		{
			socketWriter.write(s.getBytes());
		}
		if (newline) socketWriter.write(crlf);
	}

    /**
     *   Encodes data with the given transfer encoding and writes it to the stream.
     *   @param data The data to write...
     */

    public final static void writeEncoded( byte data[],
                                           int offset, int readLength,
                                           boolean dataComplete, boolean finish,
                                           byte encoding) throws IOException
    {
        switch (encoding)
        {
            case 2: // base64
                if (readLength > 0)
                {
                    base64Encoder.encode(data, offset, readLength, false);

                }

                if (dataComplete)
                {
                    base64Encoder.finish(finish);
                }
                break;
        }
    }

	public final static void writeEncodedWord(String s, String charset, boolean newline, byte encoding)
	{
		try
		{
			if( s != null && s.length() > 0 )
			{
				socketWriter.write(encodedWordPrefix);
				
				switch (encoding)
				{
					case 2: // base64
						base64Encoder.encode(s.getBytes(charset), true);
						base64Encoder.finish(true);
						break;
				}
				
				socketWriter.write("?=".getBytes());
				if (newline) socketWriter.write(crlf);
			}
		}
		catch(Exception e){}
	}

    /**
     *   Reads the response from socket connection and returns response lenght.
     *   All \r and \n are ignored...
     *   @param multiline True if multiline response, false if single line.
     *   @return The response length...
     */

    public final static int readResponse( boolean multiline ) throws IOException, ProtocolException
    {
        try
        {
            byte temp = 0;

            int location = 0;

            boolean endLineNumber = false;

            int endOfLine = 0;

            // position within the current line and the character following the reply code...
            int column = 0;

            byte separator = 0;

            long startTime = System.currentTimeMillis();

            if( multiline ) // receive multiple lines...
            {
                if (!EMCL3.app.settings.pipelined)
                {

                    // read until the last line or end of stream...

                    do
                    {
                        // read the next char...

                        temp = (byte) MailUtils.inputStream.read();

                        if( temp == -1 ) endLineNumber = true;

                        if( temp == '\n' )
                        {
                            if( separator == ' ' )
                            {
                                // this might be end of line number...

                                endLineNumber = true;
                            }

                            endOfLine = location;
                            column = 0;
                            separator = 0;
                        }

                        // process the character...

                        if( temp != '\r' && temp != '\n' && temp != -1 )
                        {
                            if( column++ == 3 )
                            {
                                separator = temp;
                            }

                            if( location < MailUtils.dataBuffer.length )
                            {
                                MailUtils.dataBuffer[location++] = temp;
                            }
                        }
                    }
                    while( !endLineNumber );
                }
                else
                {
                    location = SmtpProtocol.pipeline.readMultiline(location, multiline);
                }
            }
            else // read untill newline...
            {

                if (!EMCL3.app.settings.pipelined)
                {
                    if ((System.currentTimeMillis() - startTime) > 60000)
                    {
                        throw new ProtocolException(Strings.get(138));
                    }

                    do
                    {
                        temp = (byte) MailUtils.inputStream.read();

                        if( temp == -1 ) endLineNumber = true;

                        if( temp != '\r' && temp != '\n' && temp != -1 && location < MailUtils.dataBuffer.length )
                        {
                            MailUtils.dataBuffer[ location++ ] = temp;
                        }
                    }
                    while( temp != '\n' && !endLineNumber );
                }
                else
                {
                    if ((System.currentTimeMillis() - startTime) > 60000)
                    {
                        throw new ProtocolException(Strings.get(138));
                    }

                    location = SmtpProtocol.pipeline.readMultiline(location, multiline);
                }
            }

            return location;
	}
	catch( IOException e )
	{
	    MailUtils.connecting = false;
	    throw new IOException(Strings.get(138));
	}
    }

    /**
     *   Send the command and wait for it to be parsed...
     *   @param request The request to send to server...
     *
     *   @exception ProtocolException Thrown if protocol error or bad response to be presented to user...
     */

    public final static int sendCommand( String request, boolean multiline ) throws IOException, ProtocolException
    {
        int length = 0;

        // write the request line...
        writeLine( request );
        try
        {

            // flush the output queue...
            MailUtils.outputStream.flush();
        }
        catch( IOException e )
        {
            MailUtils.connecting = false;

            throw new IOException(Strings.get(138));
        }
        // get the response code...

        length = readResponse( multiline );

        // no reply at all means the server closed the connection...
        if( length < 1 )
        {
            MailUtils.connecting = false;

            throw new IOException(Strings.get(138));
        }

        // check the returned result...

        if( length > -1 && ( MailUtils.dataBuffer[ 0 ] == '4' || MailUtils.dataBuffer[ 0 ] == '5' ) )
        {
            // 4xx and 5xx replies are errors...
            throw new ProtocolException(Strings.get(138));
        }

        return length;
    }

}
