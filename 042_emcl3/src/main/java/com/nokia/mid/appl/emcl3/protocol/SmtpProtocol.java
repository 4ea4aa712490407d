package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.ConnectionHolder;
import com.nokia.mid.appl.emcl3.CachedPage;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.EmailSettings;
import com.nokia.mid.appl.emcl3.ErrorMessages;
import com.nokia.mid.appl.emcl3.RecordEntry;
import com.nokia.mid.appl.emcl3.TransferDecoder;
import com.nokia.mid.appl.emcl3.stream.BufferedMailOutput;
import com.nokia.mid.appl.emcl3.stream.EncodingStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.pki.CertificateException;

public final class SmtpProtocol {
	/** Carriage return, line feed. */
	public static byte[] crlf = { 13, 10 };
	/** Buffered output stream. */
	private static BufferedMailOutput out;
	/** Base64 encoding stream. */
	private static EncodingStream isoOut;
	/** Encoded word prefix. */
	public static byte[] isoPrefix;
	/**
	 * Opens a connection to the outgoing email server and reads its greeting.
	 * @param ns mail server settings.
	 */
	public static void connect(EmailSettings ns)
			throws AlertException, CertificateException {
		StreamConnection tcp = null;
		try {
			tcp = ConnectionHolder.connection;
			// attempt to open a connection
			open: {
				if (ConnectionHolder.connection != null) {
					try {
						ConnectionHolder.connection = ConnectionHolder.openConnection(ns, false);
						break open;
					} catch (IOException e) {
						ConnectionHolder.connection.close();
						ConnectionHolder.connection = null;
						// wait before retrying
						Thread.sleep(2500L);
					} catch (Exception e) {
						if (e instanceof CertificateException)
							throw (CertificateException) e;
						// let other threads run
						Thread.yield();
						// close the previous connection
						ConnectionHolder.connection.close();
						ConnectionHolder.connection = null;
						// wait before retrying
						Thread.sleep(2500L);
					}
				}
				ConnectionHolder.connection = ConnectionHolder.openConnection(ns, false);
			}
			ConnectionHolder.connected = true;
			// socket option 0 set to 0
			if (ns.useSsl) ConnectionHolder.connection.setSocketOption(
					(byte) 0, 0);
			ConnectionHolder.output = ConnectionHolder.connection.openDataOutputStream();
			out = ConnectionHolder.mailOutput;
			out.target = ConnectionHolder.output;
			out.active = true;
			// setup stream only if base64 encoding
			switch (ns.transferEncoding) {
				// none
				case 1:
					break;
				// base64
				case 2:
					isoOut = new EncodingStream(out);
			}
			ConnectionHolder.input = ConnectionHolder.connection.openDataInputStream();
			// software handled socket?
			if (EMCL3.instance.config.useReadWatchdog && watchdog == null)
				watchdog = new ReadWatchdog();
			command(null, true);
		} catch (Exception ex) {
			if (ex instanceof CertificateException)
				throw (CertificateException) ex;
			throw new AlertException(ErrorMessages.get(138));
		} finally {
			if (tcp != null && tcp != ConnectionHolder.connection) try {
				tcp.close();
			} catch (IOException io) {
			}
		}
	}
	/**
	 * Checks whether the current connection is still active.
	 * @return true if still alive.
	 */
	public static boolean isConnected() {
		boolean result = true;
		if (!ConnectionHolder.connected) {
			try {
				command("\n", false);
			} catch (Exception ex) {
				result = ex instanceof AlertException;
			}
		}
		return result;
	}
	/**
	 * Greets the outgoing email server and authenticates if required, trying
	 * CRAM-MD5, LOGIN and PLAIN in turn.
	 * @param ns mail server settings.
	 */
	public static void authenticate(EmailSettings ns)
			throws AlertException, IOException {
		String domain;
		boolean supportsEsmtp = true;
		boolean challengeResponse = false;
		boolean loginSupported = false;
		boolean plainSupported = false;
		boolean authSupported = false;
		boolean mailBombed = false;
		try {
			// tell the server who's talking
			domain = "[" + ConnectionHolder.connection.getLocalAddress() + "]";
		} catch (IOException i) {
			domain = "[EMCL3]";
		}
		try {
			// tell the server who's talking
			int length = command("EHLO " + domain, true);
			// find out which authentication schemes are offered
			challengeResponse =
					ConnectionHolder.findInBuffer("CRAM-MD5", 0, length) > -1;
			loginSupported =
					ConnectionHolder.findInBuffer("LOGIN", 0, length) > -1;
			plainSupported =
					ConnectionHolder.findInBuffer("PLAIN", 0, length) > -1;
			authSupported = challengeResponse || loginSupported
					|| plainSupported;
		} catch (AlertException e) {
			supportsEsmtp = false;
			// try simple SMTP
			try {
				command("HELO " + domain, false);
			} catch (Exception ex) {
				throw new AlertException(
						ErrorMessages.get(138));
			}
		} catch (Exception ex) {
			throw new AlertException(ErrorMessages.get(138));
		}
		/*
		* ESMTP?
		* SMTP-AUTH?
		*/
		if (supportsEsmtp && authSupported && ns.sendAuthRequired) {
			// try CRAM-MD5 authentication first
			if (challengeResponse) try {
				/*
				* If CRAM-MD5 fails, fallback to other available
				* authentication schemes.
				*/
				int length = command("AUTH CRAM-MD5", false);
				String sevenbit = new String(ConnectionHolder.buffer, 4, length - 4);
				String challenge = TransferDecoder.decodeBase64(sevenbit);
				sevenbit =
						TransferDecoder.encodeBase64(ns.sendUser + " " +
						TransferDecoder.digest(
						ns.sendPassword.getBytes(), challenge.getBytes()));
				command(sevenbit, false);
				// authenticated ok
				return;
			} catch (Exception npe) {
				// fall back to the next scheme
			}
			// try plain server login otherwise
			if (loginSupported) try {
				// uses BASE64 plain text
				command("AUTH LOGIN", false);
				command(TransferDecoder.encodeBase64(ns.sendUser), false);
				command(TransferDecoder.encodeBase64(ns.sendPassword), false);
				// authenticated ok
				return;
			} catch (Exception npe) {
				// fall back to the next scheme
			}
			if (plainSupported) try {
				String sevenbit =
						TransferDecoder.encodeBase64("\u0000" + ns.sendUser +
						"\u0000" + ns.sendPassword);
				command("AUTH PLAIN " + sevenbit, false);
				// authenticated ok
				return;
			} catch (Exception npe) {
				// no scheme left
			}
			// may attempt unauthenticated sending
			if (!ConnectionHolder.ignoreAuthFailure) throw new AlertException(
					ErrorMessages.get(174), 1);
		} else if (supportsEsmtp && authSupported && !ns.sendAuthRequired) {
			/*
			* Authentication is offered but not enabled, check whether the
			* server accepts the sender without it.
			*/
			try {
				command("MAIL FROM:<" + ns.emailAddress + '>', false);
			} catch (AlertException mailbomber) {
				// on error, attempt to reset server state
				try {
					mailBombed = true;
					command("RSET", false);
				} catch (Exception rset) {
				}
			} catch (Throwable tt) {
				try {
					// on error, attempt to reset server state
					command("RSET", false);
				} catch (Exception rset) {
				}
				throw tt;
			}
			if (mailBombed) {
				throw new AlertException(ErrorMessages.get(9));
			}
			/*
			* reset allows for further email commands
			* using same connection
			*/
			try {
				command("RSET", false);
			} catch (Exception rset) {
			}
		} else if ((!supportsEsmtp || supportsEsmtp && !authSupported) &&
				ns.sendAuthRequired)
			throw new AlertException(ErrorMessages.get(10));
	}
	/**
	 * Disconnects an email server.
	 */
	public static void disconnect() {
		try {
			// deactivate the buffered output
			if (out != null) {
				out.active = false;
				out = null;
			}
			// if output stream is open, may send QUIT command
			if (ConnectionHolder.output != null) {
				try {
					// issue QUIT command
					command("QUIT", false);
				} catch (Exception ignoreThis) {
				}
			}
			if (isoOut != null) {
				try {
					isoOut.release();
				} catch (Exception ignoreIt) {
				} finally {
					isoOut = null;
				}
			}
			// while disconnecting, kill read watchdog if it was started
			if (EMCL3.instance.config.useReadWatchdog && watchdog != null) {
				watchdog.stop();
				watchdog = null;
			}
			// free memory
			System.gc();
		} catch (Exception disco) {
		}
	}
	/**
	 * Sends a CachedPage e-mail object.
	 */
	public static void send(EmailSettings ns, CachedPage mail, RecordEntry entry,
			boolean bcc)
			throws AlertException, IOException {
		Calendar calendar;
		String[] abc;
		String boundary;
		String charSet;
		int abcPos;
		/*
		* The first step in the command phase is that the
		* client system sends an SMTP MAIL command to the
		* server. The MAIL command gives the reverse path
		* which can be used to report errors.
		*/
		String msgId;
		boolean multipart = (abc = mail.getLinks(127)) != null &&
				abc.length > 0;
		out.commit();
		out.active = true;
		boundary = null;
		calendar = Calendar.getInstance(TimeZone.getDefault());
		mail.link = ConnectionHolder.formatDate(calendar,
				TimeZone.getDefault());
		charSet = ConnectionHolder.encodeCharset(mail.charset);
		// multipart delimiter
		if (multipart) boundary = ConnectionHolder.createBoundary(calendar);
		switch (ns.transferEncoding) {
			case 1:
				break;
			// base64 encoded word prefix
			case 2:
				isoPrefix = ("=?" + charSet + "?B?").getBytes();
		}
		// lodge the mail from who address first
		try {
			command("MAIL FROM:<" + ns.emailAddress + '>', false);
			// remember the sender
			mail.title = ns.emailAddress;
		} catch (AlertException mailbombed) {
			try {
				// reset server state before next command (if any) or server dc
				command("RSET", false);
			} catch (Exception rset) {
			}
			throw new AlertException(
					ErrorMessages.format(177,
					new String[] { ConnectionHolder.encodeAddressList(ns.emailAddress, true) }),
					AlertType.INFO,
					3000);
		}
		mail.heading =
				ConnectionHolder.encodeAddressList(mail.heading, false);
		mail.description =
				ConnectionHolder.encodeAddressList(mail.description, false);
		mail.summary =
				ConnectionHolder.encodeAddressList(mail.summary, false);
		/*
		* When sending the BCC copy, only the BCC recipients are used.
		*/
		msgId = bcc && mail.summary.length() > 0 ?
				mail.summary :
				mail.heading.length() > 0 ?
				mail.heading + ',' + mail.description :
				mail.description;
		abcPos = 0;
		// one RCPT command per recipient
		do {
			/*
			* The second step in the command phase is that one or more SMTP
			* RCPT commands are sent that give the forward-path(s) for the
			* message.
			*/
			int abcEnd = msgId.indexOf(',', abcPos);
			abcEnd = abcEnd < 0 ? msgId.length() : abcEnd;
			try {
				command(
						"RCPT TO:" + msgId.substring(abcPos, abcEnd),
						false);
			} catch (AlertException mailbombed) {
				try {
					// reset server state before next command (if any) or server dc
					command("RSET", false);
				} catch (Exception rset) {
				}
				throw new AlertException(
						ErrorMessages.format(177,
						new String[] { ConnectionHolder.encodeAddressList(
						msgId.substring(abcPos, abcEnd), true) }),
						AlertType.INFO,
						3000);
			}
			abcPos = abcEnd + 1;
		} while (abcPos < msgId.length());
		/*
		* The third step in the command phase is that the SMTP DATA command
		* is sent.
		*/
		command("DATA", false);
		out.commit();
		writeHeaders(ns, mail, entry, boundary, calendar, charSet);
		// free memory
		System.gc();
		/*
		* The final step in sending mail is to send the text
		* from the DATA command. To terminate, a line containing
		* "." is sent.
		*/
		/*
		* Write email msg, first body and then the files/images
		* -1 == body, 0 == first attachment, 1 == second attachment,... etc
		*/
		mail.currentPage = 0;
		mail.position = 0;
		mail.charsRead = 0;
		if (multipart) {
			String[] rraa;
			boolean dataLoaded = false;
			String file;
			int kk = (rraa = mail.getLinks(127)) != null ?
					rraa.length : 0;
			for (int i = -1; i < kk; i++) {
				write("", true);
				if (i == -1) {
					try {
						/* top entry, prepare to write body */
						write("--" + boundary, true);
						write("Content-Type: text/plain;" + "\r\n\t" +
								"charset=\"" + charSet + "\"", true);
						write("Content-transfer-encoding: "
								+ EmailSettings.transferEncodings[ns.transferEncoding], true);
						write("", true);
						writeBody(ns, mail, charSet);
					} catch (Exception netw) {
						// the message cannot be sent without its body
						throw new AlertException(ErrorMessages.get(138));
					}
				} else if (EMCL3.fileApiSupported) {
					// file connection API available
					if (!dataLoaded) try {
						// load the message data only once
						mail.readRecord(CachedPage.dataOffset);
						dataLoaded = true;
					} catch (Exception ex) {
						// continue nevertheless
					}
					// write up attachment 1 or 2 or 3 or 4...
					file = rraa[i];
					String alias = ConnectionHolder.toDisplayName(file);
					String mimeType = null;
					InputStream input = null;
					FileConnection files = null;
					try {
						// get stream first to see if possible
						if (ConnectionHolder.isStoredLocally(file)) {
							// keep track of chunks lengths and offsets
							int nXt = ConnectionHolder.findAttachmentIndex(file);
							int off = mail.getLastOffset();
							/* offset origin real position (forward) */
							int from = 0;
							if (off >= 0 && off < nXt)
								from = mail.offsets[off];
							/* position of the chunk relative to the origin */
							int pos = nXt > 0 ? mail.offsets[nXt - 1] - from : 0;
							int len = nXt > 0 ?
									mail.offsets[nXt] - mail.offsets[nXt - 1] :
									mail.offsets[nXt];
							int size = pos + CachedPage.dataOffset;
							input = new ByteArrayInputStream(
									ConnectionHolder.buffer, size, len);
							mimeType = mail.mimeTypes[nXt];
						} else if (EMCL3.fileApiSupported) try {
							files = (FileConnection) Connector.open(file);
							if (files.canRead()) {
								files.setReadable(true);
								files.isDirectory();
								files.exists();
								input = files.openInputStream();
							}
							mimeType = ConnectionHolder.getMimeType(file);
						} catch (IOException scardephperd) {
						}
						// an attachment that cannot be read fails the sending
						if (input == null) throw new IOException();
						if (input != null) {
							// send Content-Type etc.
							write("--" + boundary, true);
							write("Content-Type: " + mimeType + ';' + "\r\n\t" +
									"name=\"", false);
							writeEncodedWord(alias, charSet, false,
									ns.transferEncoding);
							write("\"", true);
							write("Content-transfer-encoding: "
									+ EmailSettings.transferEncodings[ns.transferEncoding], true);
							write("", true);
							/* BASE64 or 8BIT */
							byte[] bytes = new byte[513];
							int bytesRead;
							if (ns.transferEncoding == 2) isoOut.begin();
							// read data, encode & send
							while ((bytesRead = input.read(bytes)) != -1) {
								encodeChunk(bytes, 0, bytesRead, true, false,
										ns.transferEncoding);
							}
							/* flush BASE64 */
							encodeChunk(bytes, 0, 0, true, true,
									ns.transferEncoding);
						}
					} catch (Exception ex) {
						throw new AlertException(
								ErrorMessages.get(138));
					} finally {
						if (EMCL3.fileApiSupported) {
							try {
								input.close();
							} catch (Exception npe) {
							}
							try {
								files.close();
							} catch (Exception npe) {
							}
						}
					}
				}
				/*
				* delimiter for end of this block, start next
				* block first CRLF was added earlier
				*/
				write("", true);
			}
			/* write end boundary delimiter */
			write("", true);
			write("--" + boundary + "--", true);
		} else {
			try {
				// write body as a simple email
				writeBody(ns, mail, charSet);
			} catch (Exception netw) {
				// the message cannot be sent without its body
				throw new AlertException(ErrorMessages.get(138));
			}
		}
		// end the email transmission
		if (isoOut != null)
		// if using BASE64 encoding, flush any remaining bytes
		isoOut.finishChunk(true);
		out.flush();
		writeLine("\r\n.");
		ConnectionHolder.output.flush();
		command(null, false);
		out.active = false;
		out.commit();
	}
	/**
	 * Writes headers for an outgoing email message.
	 */
	private static void writeHeaders(EmailSettings email, CachedPage mail,
			RecordEntry entry, String boundary, Calendar calendar, String charSet) {
		String txt;
		if (email.fromName.length() > 0) {
			write("From: \"", false);
			writeEncodedWord(email.fromName, charSet, false,
					email.transferEncoding);
			txt = "\" <" + email.emailAddress + '>';
		} else txt = "From: <" + email.emailAddress + '>';
		write(txt, true);
		// SMTP command does not include To: field, so it must be added
		write("To: " + mail.heading, true);
		// SMTP command does not include CC: field, so it must be added
		if (mail.description != null && mail.description.length() > 0) write("Cc: " +
				mail.description, true);
		// if possible, add a subject, encoded if necessary
		if (mail.rawData != null) try {
			write("Subject: ", false);
			mail.text =
					ConnectionHolder.decodeText(mail.rawData,
					0, mail.rawData.length - 1, null, mail.charset);
			writeEncodedWord(mail.text, charSet, false,
					email.transferEncoding);
			write("", true);
		} catch (Exception ex) {
			write("", true);
		} else write("Subject: ", true);
		if (email.replyToAddress != null && email.replyToAddress.length() > 0)
			write("Reply-To: <" + email.replyToAddress + '>', true);
		write("Date: " + mail.link, true);
		// A unique message ID is created for the Message-Id field
		write("Message-Id:<" +
				String.valueOf(
				calendar.getTime().getTime()) + '@' +
				email.emailAddress.replace('@', '_') + '>', true);
		// Mime-version is optional yet needed for carrying non-USASCII text chars
		write("Mime-Version: 1.0", true);
		if (boundary != null && boundary.length() > 0)
			// will send 1st part msg + attached data files/images
			write("Content-Type: multipart/mixed;" + "\r\n\t" +
					"boundary=\"" + boundary + '\"', true);
		else // single-part (single mime)
		{
			write("Content-Type: text/plain;" + "\r\n\t" + "charset=\"" +
					charSet + "\"", true);
			write("Content-Transfer-Encoding: " +
					EmailSettings.transferEncodings[email.transferEncoding], true);
		}
		if (entry.hasFlags(8192)) {
			write("Importance: High", true);
			txt = "X-Priority: 1 (Highest)";
		} else if (entry.hasFlags(2048)) {
			write("Importance: Low", true);
			txt = "X-Priority: 5 (Lowest)";
		} else txt = "X-Priority: 3";
		write(txt, true);
		write("X-Mailer: EMCL3 v" + EMCL3.version, true);
		// empty line ends the headers
		write("", true);
		if (boundary != null && boundary.length() > 0) write(
				"This is a multi-part message in MIME format.", true);
	}
	/**
	 * Writes a body part for an outgoing email message.
	 */
	private static void writeBody(EmailSettings email, CachedPage mail,
			String charset)
			throws Exception {
		ByteArrayInputStream byteIn =
				new ByteArrayInputStream(ConnectionHolder.buffer,
				CachedPage.dataOffset,
				mail.writeOffset - mail.readOffset);
		InputStreamReader in = new InputStreamReader(byteIn, charset);
		if (email.transferEncoding == 2)
			// if using BASE64 encoding, init encoding stream
			isoOut.begin();
		char[] bytes = new char[513];
		int bytesRead;
		// read data, encode & send
		while ((bytesRead = in.read(bytes)) != -1) {
			byte[] encoded = new String(bytes, 0, bytesRead).getBytes(charset);
			encodeChunk(encoded, 0, encoded.length, true, false,
					email.transferEncoding);
		}
		try {
			in.close();
		} catch (Exception npee) {
		}
		try {
			byteIn.close();
		} catch (Exception npee) {
		}
		// free memory
		System.gc();
		// Append signature
		if (email.hasSignature && email.signature != null &&
				email.signature.length() > 0) {
			byte[] newLine = "\r\n".getBytes(charset);
			encodeChunk(newLine, 0, newLine.length, true, false,
					email.transferEncoding);
			byte[] signature = email.signature.getBytes(charset);
			encodeChunk(signature, 0, signature.length,
					true, false, email.transferEncoding);
		}
		/* finish BASE64 */
		encodeChunk(null, 0, 0, true, true, email.transferEncoding);
		// remember the charset used for the body
		if (mail.contentTypes != null)
			mail.contentTypes[0] = charset;
		else
			mail.charset = charset;
	}
	/**
	 * Writes a line of text directly to the connection.
	 */
	private static void writeLine(String line)
			throws IOException {
		try {
			if (line != null) {
				String sevenbit = line + '\r' + '\n';
				ConnectionHolder.output.write(sevenbit.getBytes());
			}
		} catch (IOException ex) {
			ConnectionHolder.connected = false;
			throw new IOException(ErrorMessages.get(138));
		}
	}
	/**
	 * Buffers line of text.
	 */
	private static void write(String line, boolean crlf) {
		if (line != null && line.length() > 0)
			out.write(line.getBytes());
		if (crlf) out.write(SmtpProtocol.crlf);
	}
	/**
	 * If enabled, encodes data and completes the current encoded chunk.
	 */
	private static void encodeChunk(byte[] bytes, int offset, int length,
			boolean newLine, boolean flush, byte scheme) throws IOException {
		switch (scheme) {
			case 2:
				if (length > 0)
					isoOut.encode(bytes, offset, length, false);
				// complete base64 chunk
				if (newLine) isoOut.finishChunk(flush);
				break;
			default:
				if (length > 0) {
					byte[] chunk = new byte[length];
					System.arraycopy(bytes, offset, chunk, 0, length);
					out.write(chunk);
				}
				break;
		}
	}
	/**
	 * Writes string as an encoded word.
	 */
	private static void writeEncodedWord(String line, String charSet,
			boolean newLine, byte scheme) {
		try {
			if (line != null && line.length() > 0) {
				switch (scheme) {
					case 2:
						out.write(isoPrefix);
						isoOut.encodeWord(line.getBytes(charSet), true);
						isoOut.finishChunk(true);
						out.write("?=".getBytes());
						break;
					default:
						out.write(line.getBytes(charSet));
						break;
				}
				if (newLine) out.write(crlf);
			}
		} catch (Exception upe) {
			// unsupported encoding, nothing more is written
		}
	}
	/**
	 * Reads a single or multi-line server reply into the buffer.
	 * Returns the reply length.
	 */
	private static int readResponse(boolean multiline) throws IOException,
			AlertException {
		try {
			int pos = 0;
			boolean eRead;
			byte read;
			long starttime = System.currentTimeMillis();
			/*
			* Receive data until CR LF. In multi-line replies the last line
			* has a space after the three digit code.
			* Error codes/messages return 4xx or 5xx.
			*/
			if (multiline) {
				if (!EMCL3.instance.config.useReadWatchdog) {
					boolean lastLine = false;
					int lineLength = 0;
					byte separator = 0;
					do {
						read = (byte) ConnectionHolder.input.read();
						eRead = read == -1;
						if (read == '\n') {
							lastLine = lineLength == 3
									|| (lineLength > 3 && separator == ' ');
							lineLength = 0;
							separator = 0;
						}
						if (read != '\r' && read != '\n' && read != -1) {
							if (lineLength == 3) separator = read;
							lineLength++;
							if (pos < ConnectionHolder.buffer.length) {
								ConnectionHolder.buffer[pos] = read;
								pos++;
							}
						}
					} while (!eRead && !lastLine);
					return pos;
				}
				pos = watchdog.readMultiline(0, multiline);
			} // each line a reply, end when single line reply received
			else {
				if (!EMCL3.instance.config.useReadWatchdog) {
					if (System.currentTimeMillis() - starttime > 60000L)
						throw new AlertException(
								ErrorMessages.get(138));
					do {
						read = (byte) ConnectionHolder.input.read();
						eRead = read == -1;
						if (read != '\r' && read != '\n' && read != -1
								&& pos < ConnectionHolder.buffer.length) {
							ConnectionHolder.buffer[pos] = read;
							pos++;
						}
					} while (read != '\n' && !eRead);
					return pos;
				}
				if (System.currentTimeMillis() - starttime > 60000L)
					throw new AlertException(
							ErrorMessages.get(138));
				pos = watchdog.readMultiline(0, multiline);
			}
			return pos;
		} catch (IOException ex) {
			ConnectionHolder.connected = false;
			throw new IOException(ErrorMessages.get(138));
		}
	}
	/**
	 * Sends a command line and reads the reply, failing on 4xx and 5xx replies.
	 */
	private static int command(String cmd, boolean multiline)
			throws IOException, AlertException {
		int read;
		// null only reads the reply
		writeLine(cmd);
		try {
			ConnectionHolder.output.flush();
		} catch (IOException ex) {
			ConnectionHolder.connected = false;
			throw new IOException(ErrorMessages.get(138));
		}
		if ((read = readResponse(multiline)) < 1) {
			ConnectionHolder.connected = false;
			throw new IOException(ErrorMessages.get(138));
		}
		switch (ConnectionHolder.buffer[0]) {
				case '4':
				case '5':
					// error reply from the server
					throw new AlertException(
							ErrorMessages.get(138));
			}
		return read;
	}

	/**
	 * Software handled socket watchdog.
	 */
	public static ReadWatchdog watchdog = null;
}
