/*
 * Talks IMAP to a mail server over the connection and streams held in MailUtil, sending tagged
 * commands ("A" plus a running counter, or the fixed tags "B1" and "AAA") and reading replies into
 * MailUtil.buffer and the buffer passed to the constructor. A session runs connect, then login
 * (LOGIN and SELECT INBOX, keeping the EXISTS count), then UID, size and search queries, then
 * fetchBody per message, and finally close. fetchBody reads the header fields and then fetches
 * BODYSTRUCTURE, which parseBodyStructure splits into numbered sections and parseParts turns into
 * six entries per wanted part in bodyParts. One FETCH then asks for the chosen sections, and
 * fetchPart reads each literal, moves and decodes it in the buffer, and records end offsets in the
 * PageRecord.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AppException;
import com.nokia.mid.appl.emcl3.BodyWriter;
import com.nokia.mid.appl.emcl3.Codec;
import com.nokia.mid.appl.emcl3.FileItem;
import com.nokia.mid.appl.emcl3.MailSettings;
import com.nokia.mid.appl.emcl3.MailUtil;
import com.nokia.mid.appl.emcl3.Messages;
import com.nokia.mid.appl.emcl3.PageRecord;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public class ImapClient {
	/**
	 * Byte buffer supplied by the constructor; searchUnseen reads SEARCH replies into it and
	 * readResponse stores line-by-line input in it, while the other reads go to MailUtil.buffer.
	 * close sets it to null.
	 */
	private byte[] buffer;
	/**
	 * tagCounter supplies the number after "A" in each tag and is reset to 0 by connect;
	 * messageCount stays -1 until login parses an EXISTS reply; sizeLimit is added to a text
	 * part's size before comparing with 56120 in fetchBodyStructure, so with 5000 only parts under
	 * 51120 bytes are fetched as body text.
	 */
	private int scanOffset, tagCounter, literalSize, messageCount, searchCount, sizeLimit = 5000;
	/**
	 * uidMode comes from settings.retrieveAll at connect and makes fetchUids list unseen messages
	 * by SEARCH instead of by an index range; truncated records that the first text part was too
	 * large to fetch.
	 */
	private boolean truncated, uidMode;
	/**
	 * Filled by searchUnseen with Integer message numbers in the order the server listed them,
	 * because the backward scan inserts each one at index 0.
	 */
	public Vector uids;
	/**
	 * Flat list built by parseParts with FIELDS_PER_BODY entries per part, in this order:
	 * lowercase type/subtype, charset, transfer encoding, file name, section number and size as a
	 * decimal string. It exists only while fetchBody runs; fetchBodyStructure and fetchPart need
	 * it non-null.
	 */
	private Vector bodyParts;
	// Number of vector entries describing one body part.
	private int FIELDS_PER_BODY = 6;
	/**
	 * These public fields are the working state of parseParts: they gather one part's fields
	 * across tokens and are reset once the part is added to bodyParts, so anything not reset stays
	 * set for the next call.
	 */
	public String partType = "";
	public String partSubtype = "";
	public String partId = "";
	public String partDescription = "";
	public String contentId = "";
	public String partLanguage = "";
	public String partName = "";
	public boolean partInline = false;
	public boolean complete = false;
	public String charset = "";
	public String sectionNumber = "";
	public int partSize = 0;
	public String format = "";
	/**
	 * rawFetchCount caps at one the number of parts without a file name that parseParts records;
	 * fetchBodyStructure sets it back to 0 after parsing each message.
	 */
	public static int bodyFetchCount = 0;
	public static int rawFetchCount = 0;
	public String partLocation = "";
	public String currentPart = "";
	public static int nestingLevel = 0;
	/**
	 * responseEnd is the end of the last line fetchPart read, endPos the offset fetchPart reads or
	 * copies the next part from, and decodedEnd the end reached after in-place decoding.
	 */
	private int responseEnd;
	private int endPos;
	private int decodedEnd;
	private int idleCount = 0;
	private boolean busy = false;
	/**
	 * Set when part 0 is a non-text part, so part 1 is read after part 0's raw bytes at endPos
	 * instead of at offset 0, then moved down next to part 0's decoded data.
	 */
	private boolean firstPartPending;

	public ImapClient(byte[] buffer) {
		this.buffer = buffer;
		// -1 marks that no EXISTS count has been read yet; login sets it.
		messageCount = -1;
		tagCounter = 0;
	}

	/**
	 * Opens a TCP or SSL connection to the receive host and port with Connector, stores it and its
	 * streams in MailUtil, and reads the server greeting. When a connection is already held and
	 * opening the new one fails, the old one is closed, the code waits 2.5 seconds and retries
	 * once. Every failure, certificate errors included, surfaces as AppException with
	 * Messages.get(128). On a normal return MailUtil.closing is true, so the result is true.
	 */
	public boolean connect(MailSettings settings) throws AppException {
		SocketConnection socket = null;
		uidMode = settings.retrieveAll;
		tagCounter = 0;
		try {
			// Keeps the previous connection so the finally block can close it once MailUtil.socket
			// points to a new one.
			socket = MailUtil.socket;
			if (MailUtil.socket != null) {
				try {
					if (settings.useSsl) {
						MailUtil.socket = (SecureConnection)Connector.open("ssl://" + settings.receiveHost + ':'
								+ settings.receivePort);
					} else {
						MailUtil.socket = (SocketConnection)Connector.open("socket://" + settings.receiveHost + ':'
								+ settings.receivePort);
					}
				} catch (CertificateException e) {
					throw new AppException(Messages.get(128));
				} catch (IOException e) {
					// The failed open left MailUtil.socket holding the old connection, so it is
					// closed and cleared here before the single retry.
					MailUtil.socket.close();
					MailUtil.socket = null;
					Thread.sleep(2500);
					if (settings.useSsl) {
						MailUtil.socket = (SecureConnection)Connector.open("ssl://" + settings.receiveHost + ':'
								+ settings.receivePort);
					} else {
						MailUtil.socket = (SocketConnection)Connector.open("socket://" + settings.receiveHost + ':'
								+ settings.receivePort);
					}
				} catch (Exception e) {
					Thread.yield();
					MailUtil.socket.close();
					MailUtil.socket = null;
					Thread.sleep(2500);
					if (settings.useSsl) {
						MailUtil.socket = (SecureConnection)Connector.open("ssl://" + settings.receiveHost + ':'
								+ settings.receivePort);
					} else {
						MailUtil.socket = (SocketConnection)Connector.open("socket://" + settings.receiveHost + ':'
								+ settings.receivePort);
					}
				}
			} else {
				if (settings.useSsl) {
					MailUtil.socket = (SecureConnection)Connector.open("ssl://" + settings.receiveHost + ':'
							+ settings.receivePort);
				} else {
					MailUtil.socket = (SocketConnection)Connector.open("socket://" + settings.receiveHost + ':'
							+ settings.receivePort);
				}
			}
			// Set before the greeting is read; readResponse and sendLine clear it on an
			// IOException.
			MailUtil.closing = true;
			MailUtil.socketOut = MailUtil.socket.openDataOutputStream();
			MailUtil.socketIn = MailUtil.socket.openDataInputStream();
			// Line mode with needChecking true: reads the greeting up to its LF and gives up with
			// AppException after 60 seconds.
			readResponse(0, 0, true, null);
		} catch (CertificateException e) {
			throw new AppException(Messages.get(128));
		} catch (Exception e) {
			throw new AppException(Messages.get(128));
		} finally {
			if (socket != null) {
				// The old connection is closed only when a different object has replaced it in
				// MailUtil.socket.
				if (socket != MailUtil.socket) {
					try {
						socket.close();
						socket = null;
					} catch (IOException e) {
					}
				}
			}
		}
		return MailUtil.closing;
	}

	/** Log in to the IMAP server. */
	public void login(MailSettings settings) throws IOException, AppException {
		// Reconnects first when probeConnection reports the current connection unusable, then
		// closes the old one. A failing LOGIN raises AppException with Messages.get(165) and code
		// 1 only while MailUtil.initialized is false; otherwise the failure is ignored and SELECT
		// INBOX still runs.
		if (!MailUtil.probeConnection(MailUtil.socket, MailUtil.socketIn, MailUtil.socketOut, 1)) {
			StreamConnection oldConnection = MailUtil.socket;
			connect(settings);
			try {
				oldConnection.close();
				oldConnection = null;
			} catch (Exception e) {
			}
		}
		try {
			sendCommand(" LOGIN \"" + MailUtil.escapeQuotes(settings.receiveUser) + "\"" + " \""
					+ MailUtil.escapeQuotes(settings.receivePassword) + '\"', true);
		} catch (AppException e) {
			if (!MailUtil.initialized)
				throw new AppException(Messages.get(165), 1);
		}
		int startAt = sendCommand(" SELECT INBOX", false);
		// sendCommand returned the end offset of the whole SELECT reply, so EXISTS is searched
		// only inside that reply. The count is the text between the two spaces before it: in "* 23
		// EXISTS", countAt is the space before EXISTS and "23" lies between the previous space and
		// countAt.
		int exists = MailUtil.indexOfIgnoreCase("EXISTS", 0, startAt);
		if (exists > -1) {
			int countAt = MailUtil.lastIndexOfChar(' ', exists);
			if (countAt > -1) {
				messageCount = MailUtil.parseIntInBuffer(MailUtil.lastIndexOfChar(' ', countAt - 1) + 1, countAt - 1);
			}
		}
	}

	/** Close the IMAP session */
	public void close(boolean closeConn) {
		// With closeConn, EXPUNGE, CLOSE and LOGOUT are each tried in that order with their errors
		// ignored, so a failure in one does not stop the next. Either way the buffers are
		// released.
		if (closeConn) {
			try {
				expunge();
			} catch (Exception e) {
			}
			try {
				sendCommand(" CLOSE", false);
			} catch (Exception e) {
			}
			try {
				sendCommand(" LOGOUT", false);
			} catch (Exception e) {
			}
		}
		buffer = null;
		bodyParts = null;
		System.gc();
	}

	/** Fetch a message body */
	public PageRecord fetchBody(String number, int currPage, boolean fetchUid) throws IOException, AppException {
		// Creates bodyParts, which fetchBodyStructure and fetchPart read, resets firstPartPending
		// for the new message, writes the header fields and then the body parts into the record,
		// and drops bodyParts again.
		bodyParts = new Vector();
		PageRecord pr = new PageRecord(false);
		firstPartPending = false;
		fetchHeaderFields(pr, number, fetchUid);
		fetchBodyStructure(pr, number, fetchUid);
		bodyParts = null;
		System.gc();
		return pr;
	}

	/** Fetch message headers */
	public PageRecord fetchHeaders(PageRecord pRecord, int i) throws IOException, AppException {
		return fetchHeaderFields(pRecord, String.valueOf(i), false);
	}

	/** Fetch specific message headers */
	public PageRecord fetchHeaderFields(PageRecord pRecord, String messageNum, boolean uid) throws IOException,
			AppException {
		// Sends a FETCH for selected header fields, reads the literal holding them into the start
		// of the buffer, hands it to BodyWriter, then discards the rest of the reply up to the
		// tagged OK.
		StringBuffer command = new StringBuffer(100);
		// BODY.PEEK fetches the listed header fields without setting the \Seen flag, and the
		// <0.56120> suffix limits the reply to its first 56120 bytes.
		command.append(" (BODY.PEEK[HEADER.FIELDS (FROM DATE SUBJECT TO REPLY-TO CONTENT-TYPE IMPORTANCE X-PRIORITY CC"
				+ ")]<0.");
		command.append(56120);
		command.append('>');
		command.append(')');
		String cmdNum = new StringBuffer().append("A").append(tagCounter++).toString();
		String endCmd = new StringBuffer().append(cmdNum).append(" OK").toString();
		String fetchCmd = uid ? " UID FETCH " : " FETCH ";
		sendLine(cmdNum + fetchCmd + messageNum + command);
		int pos = -1, i = -1;
		// Reads reply lines until one carries a literal marker such as {1234}: the loop ends once
		// a '}' is found after the '{'. A line with NIL after scanOffset ends the loop through the
		// sentinel values -3 and -2, and a line starting with -ERR raises AppException.
		while (i <= pos) {
			int n = readResponse(0, 0, false, null);
			if (MailUtil.matchesAtIgnoreCase("-ERR", 0))
				throw new AppException(Messages.get(128));
			pos = MailUtil.indexOfChar(MailUtil.buffer, '{', 0, n);
			if (pos > -1) {
				i = MailUtil.indexOfChar(MailUtil.buffer, '}', pos, n);
			}
			if (MailUtil.indexOfIgnoreCase("NIL", scanOffset, n) > 0) {
				i = -2;
				pos = -3;
			}
		}
		// The digits between the braces, pos + 1 to i - 1, give the literal length.
		literalSize = MailUtil.parseIntInBuffer(pos + 1, i - 1);
		// Literal mode reads exactly literalSize bytes from offset 0; the returned end offset
		// becomes the length handed to BodyWriter.
		literalSize = readResponse(0, literalSize, false, null);
		BodyWriter.write(pRecord, 0, literalSize, -1, 1, false);
		int len = literalSize;
		int length = -1, limit = 100;
		// Reads lines until "A<tag> OK" shows up within 100 bytes either side of the last end
		// offset; a negative length also stops the loop.
		while (MailUtil.indexOfIgnoreCase(endCmd, Math.max(0, len - limit), len + limit) == -1) {
			len = readResponse(0, 0, false, null);
			if (len < 0)
				break;
		}
		return pRecord;
	}

	/** Get the number of messages. */
	public int getMessageCount() {
		return messageCount;
	}

	/** Get the number of messages that matched the last search (UIDMODE). */
	public int getSearchCount() {
		return searchCount;
	}

	/** Fetch the UIDs of new IMAP messages. */
	public String[] fetchUids(int startIndex, int currentIndex, int size) throws IOException, AppException {
		// Lists UIDs of new messages. Without uidMode it fetches the sequence range after
		// startIndex: startIndex 10 and currentIndex 13 give "B1 FETCH 11:13 (UID)" and three
		// results, and equal indices give null. With uidMode it fetches the numbers returned by
		// searchUnseen, at most size of them, and expects uids.size() results. Values are taken
		// after "UID" until the fixed tag's "B1 OK".
		int n = currentIndex - startIndex;
		if (n == 0 && !uidMode)
			return null;
		String command;
		if (uidMode) {
			String nums = searchUnseen(size);
			if (nums == null || nums.length() < 0)
				return null;
			command = "B1 FETCH " + nums + " (UID)";
			n = uids.size();
		} else {
			command = "B1 FETCH " + (startIndex + 1) + ":" + currentIndex + " (UID)";
		}
		sendLine(command);
		String[] res = new String[n];
		return readListResponse(n, 0, "B1 OK", "UID");
	}

	/** Fetch message sizes of specific messages specified by UIDs. */
	public String[] fetchSizes(String[] uids) throws IOException, AppException {
		// Joins the UIDs with commas, so {"5", "9"} becomes "5,9", and asks for RFC822.SIZE of
		// each with UID FETCH; null input gives null.
		if (uids != null) {
			String uidRange = "";
			for (int x = 0; x < uids.length; x++) {
				if (uidRange.length() > 0)
					uidRange += ",";
				uidRange += uids[x];
			}
			return requestSizes(uidRange, uids.length, true);
		}
		return null;
	}

	/** Fetch message sizes of messages specified by index numbers. */
	public String[] fetchSizeRange(int mnum, int count) throws IOException, AppException {
		// count is the last sequence number, not a length: mnum 3 and count 4 send "3:4" and
		// expect two sizes, and mnum 0 is raised to 1 so "1:4" expects four.
		int first = mnum;
		if (first <= 0)
			first = 1;
		String str = first + ":" + count;
		return requestSizes(str, count - first + 1, false);
	}

	/** Request message sizes for a UID list or an index range. */
	private String[] requestSizes(String str, int size, boolean uid) throws IOException, AppException {
		// Returns null before a tag is used when size is not positive; otherwise the reply is read
		// up to "A<tag> OK" and parsed for RFC822.SIZE values.
		if (size <= 0)
			return null;
		int tag = tagCounter++;
		String reply = null;
		String cmdNum = new StringBuffer().append("A").append(tag).toString();
		String endCmd = new StringBuffer().append(cmdNum).append(" OK").toString();
		sendLine(cmdNum + (uid ? " UID" : "") + " FETCH " + str + " (RFC822.SIZE)");
		return readListResponse(size, 0, endCmd, "RFC822.SIZE");
	}

	private String[] readListResponse(int max, int position, String endCmd, String key) throws IOException, AppException {
		// Reads a tagged reply in bulk and collects, for each occurrence of key, the value after
		// it up to the nearer of the next space or ')': "(UID 42)" gives "42" and "RFC822.SIZE
		// 1234)" gives "1234". At most max values are stored; slots beyond the values found stay
		// null.
		String[] result = new String[max];
		int pos = position, i = 0;
		boolean end = false;
		String str = null;
		while (end == false) {
			int n = readResponse(pos, 0, false, endCmd);
			end = ((n + pos != 4999 && n > 0) ? true : false);
			while (pos < n && i < result.length) {
				int searchPos = MailUtil.indexOfString(MailUtil.buffer, key, pos, n);
				if (searchPos < 0)
					break;
				int nextPos = searchPos + key.length() + 1;
				if (nextPos > pos + key.length()) {
					int nextSpacePos = MailUtil.indexOfChar(MailUtil.buffer, ' ', nextPos, n);
					int nextParPos = MailUtil.indexOfChar(MailUtil.buffer, ')', nextPos, n);
					// Takes whichever of ')' and ' ' comes first, and ')' when no space is left,
					// so the last value in a parenthesised list stops at its closing bracket.
					nextSpacePos = ((nextParPos < nextSpacePos || (nextSpacePos < 0 && nextParPos > 0)) ? nextParPos
							: nextSpacePos);
					str = new String(MailUtil.buffer, nextPos, nextSpacePos - nextPos);
					result[i] = str;
					pos = nextSpacePos + str.length();
					i++;
				}
			}
		}
		System.gc();
		return result;
	}

	public int readResponse(int startPos, int termPos, boolean needChecking, String endCmd) throws IOException,
			AppException {
		// Reads from the socket into the buffer from startPos and returns the end offset reached.
		// With endCmd it reads whatever is available until endCmd appears in the newly read bytes;
		// with termPos above zero it reads exactly termPos bytes, as for an IMAP literal;
		// otherwise it reads one line byte by byte. It polls available() and yields while nothing
		// waits, stops at offset 56320, and with needChecking throws AppException after 60
		// seconds. Example: startPos 100 and termPos 50 give maxBytes 150.
		int n = startPos, i = 0, termPosToUse = termPos, maxBytes = startPos + termPos;
		int readDelay = 0;
		try {
			long beginTime = System.currentTimeMillis();
			boolean endReached;
			do {
				endReached = false;
				if (needChecking && (System.currentTimeMillis() - beginTime > 60000))
					throw new AppException(Messages.get(128));
				if (n >= 56320)
					break;
				int available = MailUtil.socketIn.available();
				int phase = 0;
				if (available > 0) {
					int c;
					if (endCmd != null) {
						c = MailUtil.socketIn.read(MailUtil.buffer, n, Math.min(available, MailUtil.buffer.length - n));
						n += c;
					} else if (termPos > 0) {
						int toRead = Math.min(Math.min(available, termPosToUse), MailUtil.buffer.length - n);
						c = MailUtil.socketIn.read(MailUtil.buffer, n, toRead);
						termPosToUse -= c;
						if (c <= -1)
							break;
						n += c;
					} else {
						c = MailUtil.socketIn.read();
						if (c == -1)
							break;
						// CR and LF are not stored, so a line ends without its terminator; the LF
						// still ends the read through isResponseComplete.
						if (c == '\r' || c == '\n') {
						} else {
							buffer[n] = (byte)c;
							n++;
						}
					}
					endReached = isResponseComplete(termPos, c, n, maxBytes, termPosToUse, endCmd);
				} else {
					Thread.yield();
				}
			} while (!endReached);
			idleCount = 0;
		} catch (IOException e) {
			// Clears MailUtil.closing before rethrowing the error as a new IOException with the
			// same message.
			MailUtil.closing = false;
			throw new IOException(e.getMessage());
		}
		return n;
	}

	/** Checks whether the complete IMAP response has been received. */
	public boolean isResponseComplete(int termPos, int c, int n, int maxBytes, int termPosToUse, String endCmd) {
		// In endCmd mode it searches for endCmd only in the bytes added by the last read, or in
		// the last 1024 bytes when that read was larger: with n 3000 and c 200 the search covers
		// 2800 to 3000. In literal mode it is done when maxBytes is reached, the stream ended or
		// no bytes are still owed; in line mode when the byte just read is LF.
		boolean endReached = false;
		if (endCmd != null) {
			if (c > 0) {
				int minPos = Math.max(n - c, Math.max(0, n - 1024));
				int found = MailUtil.indexOfBytes(MailUtil.buffer, endCmd.getBytes(), minPos, n, true);
				endReached = (found != -1);
			}
		} else if (termPos > 0) {
			endReached = (n >= maxBytes || c <= -1 || termPosToUse <= 0);
		} else {
			endReached = (c == '\n');
		}
		return endReached;
	}

	/** Parses the number in {} braces. */
	public int parseLiteralLength(int startPos, int endPos) {
		// Returns the number between the first '{' at or after startPos and the following '}',
		// such as 342 for "BODY[1] {342}", or 0 when no '{' lies up to endPos.
		int n = 0, i = startPos;
		String num = "";
		while (i <= endPos) {
			if (MailUtil.buffer[i] == '{') {
				do {
					i++;
					num += (char)MailUtil.buffer[i];
				} while (MailUtil.buffer[i + 1] != '}');
				break;
			} else {
				i++;
			}
		}
		if (num == "" || num.length() <= 0)
			n = 0;
		else
			n = Integer.parseInt(num);
		return n;
	}

	/** Expunge (delete all messages flagged as deleted) */
	public void expunge() throws IOException, AppException {
		sendCommand(" EXPUNGE", false);
	}

	/** Store message flags. */
	public void storeFlags(String uIds, byte flag) throws IOException, AppException {
		storeFlagsCommand(flag, uIds, true);
	}

	/** Store message flags */
	public void storeFlagsById(int messageId, byte flag) throws IOException, AppException {
		storeFlagsCommand(flag, String.valueOf(messageId), false);
	}

	private void storeFlagsCommand(byte flag, String uid, boolean uidMode) throws IOException, AppException {
		// Builds "[UID] STORE <set>" and adds a flag change: 1 adds \SEEN, 2 removes it and 3 adds
		// \DELETED, which an EXPUNGE then removes on the server.
		String command = (uidMode ? " UID" : "") + " STORE " + uid;
		switch (flag) {
		case 1:
			command += " +FLAGS (\\SEEN)";
			break;
		case 2:
			command += " -FLAGS (\\SEEN)";
			break;
		case 3:
			command += " +FLAGS (\\DELETED)";
			break;
		default:
			break;
		}
		sendCommand(command, false);
	}

	/** Parse BODYSTRUCTURE. */
	private Vector parseBodyStructure(int startPos, int maxLength) {
		// Walks the BODYSTRUCTURE text from startPos and returns four entries per group: start
		// offset after '(', offset of the matching ')', type (PART 1, MULTIPART 2, MESSAGE 3) and
		// IMAP section number. A leaf counts as PART only when FileItem.isKnownType accepts its
		// type; groups left UNKNOWN, such as parameter lists, are dropped at the end. For (("TEXT"
		// "PLAIN" ...)("IMAGE" "JPEG" ...) "MIXED"), the outer group is MULTIPART section "0" and
		// the leaves get "1" and "2" when their types are known.
		Vector stack = new Vector();
		int body = 0;
		Vector bodySections = new Vector();
		int pos = startPos, level = 0;
		final int UNKNOWN = -1, PART = 1, MULTIPART = 2, MESSAGE = 3;
		int newCount = 0;
		String section = "";
		int prevLineType = UNKNOWN;
		try {
			while (true) {
				if (MailUtil.buffer[pos] == '(') {
					level++;
					// stack holds the 1-based ordinal of each open group so its ')' can find the
					// group's entry.
					stack.addElement(new Integer(++body));
					int type = UNKNOWN, startIndex = pos + 1, endIndex = -1;
					String parsedSection = "0";
					// A leaf part: read its MIME type.
					if (MailUtil.buffer[pos + 1] != '('
							&& (MailUtil.buffer[pos - 1] == '(' || MailUtil.buffer[pos - 1] == ')' || pos == startPos || (prevLineType == MESSAGE
									&& MailUtil.buffer[pos - 2] == ')' && MailUtil.buffer[pos - 1] == ' '))) {
						// A group opens a leaf when its first byte is not '(' and it starts the
						// text, follows another bracket, or directly follows a closed message
						// part.
						int spacePos = MailUtil.indexOfIgnoreCase(" ", pos + 1, startPos + maxLength);
						int spacePos2 = MailUtil.indexOfIgnoreCase(" ", spacePos + 1, startPos + maxLength);
						String mainType = new String(MailUtil.buffer, pos + 1, spacePos - pos - 1);
						String subType = new String(MailUtil.buffer, spacePos + 1, spacePos2 - spacePos - 1);
						if (mainType.charAt(0) == '\"')
							mainType = mainType.substring(1, mainType.length());
						if (mainType.charAt(mainType.length() - 1) == '\"')
							mainType = mainType.substring(0, mainType.length() - 1);
						if (subType.charAt(0) == '\"')
							subType = subType.substring(1, subType.length());
						if (subType.charAt(subType.length() - 1) == '\"')
							subType = subType.substring(0, subType.length() - 1);
						String mimeType = mainType + "/" + subType;
						if (mimeType.toLowerCase().indexOf("message/") != -1) {
							type = MESSAGE;
							prevLineType = MESSAGE;
							// A nested message opens a section level: with section "" and newCount
							// 1 it becomes "2." with its own number "2", and its children then
							// count from 1 as "2.1", "2.2". At the top level it takes section plus
							// the current count.
							if (level > 1) {
								// nested: open a new section level.
								section += String.valueOf(++newCount) + ".";
								newCount = 0;
								parsedSection = section.substring(0, section.length() - 1);
							} else {
								parsedSection = section + String.valueOf(newCount);
							}
						} else if (FileItem.isKnownType(mimeType)) {
							type = PART;
							parsedSection = section + String.valueOf(++newCount);
						}
					}
					// The following test determines whether the parsed element is a multipart.
					if ((MailUtil.buffer[pos + 1] == '(' && prevLineType != MESSAGE)
							|| (MailUtil.buffer[pos - 1] == '(' && MailUtil.buffer[pos + 1] == '(' && prevLineType == MESSAGE)) {
						type = MULTIPART;
						prevLineType = MULTIPART;
						// Multiparts number the same way as nested messages above; the outermost
						// one gets "0".
						if (level > 1) {
							// nested: open a new section level.
							section += String.valueOf(++newCount) + ".";
							newCount = 0;
							parsedSection = section.substring(0, section.length() - 1);
						} else {
							parsedSection = section + String.valueOf(newCount);
						}
					}
					bodySections.addElement(new Integer(startIndex));
					bodySections.addElement(new Integer(endIndex));
					bodySections.addElement(new Integer(type));
					bodySections.addElement(new String(parsedSection));
				} else if (MailUtil.buffer[pos] == ')') {
					level -= 1;
					int popped = ((Integer)stack.lastElement()).intValue();
					// Entries are four wide, so ordinal k starts at index (k - 1) * 4; for the
					// third group base is 8 and its end offset goes to index 9.
					int base = (popped - 1) << 2;
					bodySections.setElementAt(new Integer(pos), base + 1);
					stack.removeElementAt(stack.size() - 1);
					int type1 = ((Integer)bodySections.elementAt(base + 2)).intValue();
					// Closing a multipart or message leaves its level: from section "2." newCount
					// becomes 2 again and section returns to "", so the next sibling is "3".
					if (type1 == MULTIPART || type1 == MESSAGE) {
						if (section != null && section.length() > 0) {
							if (section.charAt(section.length() - 1) == '.') {
								int dotLastPos = section.lastIndexOf('.', section.length() - 2);
								String lastSection = section.substring(dotLastPos + 1, section.length() - 1);
								try {
									newCount = Integer.parseInt(lastSection);
								} catch (Throwable t) {
									newCount = 0;
								}
								section = section.substring(0, dotLastPos + 1);
								if (prevLineType == MESSAGE) {
									prevLineType = MULTIPART;
								}
							}
						}
					}
				}
				pos++;
				// Parsing stops once the outermost group closes or the byte limit is reached; any
				// exception, such as running past the buffer, ends it silently with the entries
				// gathered so far.
				if (pos < startPos + maxLength && stack.size() > 0) {
					continue;
				}
				break;
			}
		} catch (Throwable t) {
		}
		// remove all entries of unknown type.
		for (int i = 0; i < bodySections.size(); i += 4) {
			// Removing from i + 3 down to i keeps the lower indices valid, and i -= 4 re-examines
			// the group that moves into slot i.
			if (((Integer)bodySections.elementAt(i + 2)).intValue() == UNKNOWN) {
				bodySections.removeElementAt(i + 3);
				bodySections.removeElementAt(i + 2);
				bodySections.removeElementAt(i + 1);
				bodySections.removeElementAt(i);
				i -= 4;
			}
		}
		return bodySections;
	}

	/** Fetch the body structure and the body parts. */
	public PageRecord fetchBodyStructure(PageRecord pageRecord, String uids, boolean uidMode) throws IOException,
			AppException {
		// Fetches FLAGS and BODYSTRUCTURE, fills bodyParts through parseParts for each PART
		// section, then sends one FETCH for the sections to load and reads them with fetchPart in
		// order. Afterwards it makes sure at least one part entry exists, appends a notice when
		// the text was too large, puts a text/plain entry first if no part is text, and drains the
		// reply up to the tag.
		int currentAllocOffset = 0, pos = 0;
		final int inlineLimit = 56120;
		int limit = sizeLimit;
		StringBuffer command = new StringBuffer(100);
		boolean textFetched = false;
		boolean bodyFetched = true;
		boolean fetchText = false;
		truncated = false;
		String cmdNum = "0";
		StringBuffer reFetch = new StringBuffer(20);
		String fetchCmd;
		String got = "";
		if (uidMode) {
			fetchCmd = " UID FETCH " + uids + " (FLAGS BODYSTRUCTURE)";
		} else {
			fetchCmd = " FETCH " + uids + " (FLAGS BODYSTRUCTURE)";
		}
		int n = sendCommand(fetchCmd, false);
		if (MailUtil.indexOfIgnoreCase("FLAGS ", 0, n - 1) > -1) {
			int length = n;
			if (length > 100) // Limit flag scanning to first 100 bytes.
				length = 100;
			boolean unread;
			if (MailUtil.indexOfIgnoreCase("\\SEEN", 0, length) > -1)
				unread = false;
			else
				unread = true;
		}
		final String strBodyStruct = "BODYSTRUCTURE ";
		// Parsing starts just after "BODYSTRUCTURE "; the bound passed is the reply end offset
		// from sendCommand.
		int bodyStructPos = MailUtil.indexOfIgnoreCase(strBodyStruct, 0, n - 1) + strBodyStruct.length();
		Vector bodyPartsOffsets = parseBodyStructure(bodyStructPos, n);
		for (int x = 0; x < bodyPartsOffsets.size(); x += 4) {
			if (((Integer)bodyPartsOffsets.elementAt(x + 2)).intValue() == 1) {
				parseParts(pageRecord, ((Integer)bodyPartsOffsets.elementAt(x)).intValue(), ((Integer)bodyPartsOffsets
						.elementAt(x + 1)).intValue(), (String)bodyPartsOffsets.elementAt(x + 3));
			}
		}
		bodyFetchCount = 0;
		rawFetchCount = 0;

		String cmdId = new StringBuffer().append("A").append(tagCounter++).toString();
		String endCmd = new StringBuffer().append(cmdId).append(" OK").toString();
		String fetchCmd2 = (uidMode ? " UID FETCH " : " FETCH ");
		command.append(cmdId + fetchCmd2 + uids);
		command.append(" (");
		// One part per FIELDS_PER_BODY entries, added to the record's existing partCount.
		for (int x = 0; x < bodyParts.size(); x += FIELDS_PER_BODY) {
			pageRecord.partCount++;
		}
		pageRecord.partCharsets = new String[pageRecord.partCount];
		pageRecord.partNames = new String[pageRecord.partCount];
		pageRecord.partEnds = new int[pageRecord.partCount];
		pageRecord.partTypes = new String[pageRecord.partCount];
		for (int i = 0; i < pageRecord.partCount; i++) {
			int typePos = i * FIELDS_PER_BODY;
			int charsetPos = i * FIELDS_PER_BODY + 1;
			int formatPos = i * FIELDS_PER_BODY + 2;
			int namePos = i * FIELDS_PER_BODY + 3;
			int sectionPos = i * FIELDS_PER_BODY + 4;
			int sectionLengthPos = i * FIELDS_PER_BODY + 5;
			pageRecord.partCharsets[i] = (String)bodyParts.elementAt(charsetPos);
			pageRecord.partNames[i] = (String)bodyParts.elementAt(namePos);
			pageRecord.partTypes[i] = (String)bodyParts.elementAt(typePos);
			partSize = Integer.parseInt((String)bodyParts.elementAt(sectionLengthPos));
			String partSec = (String)bodyParts.elementAt(sectionPos);
			// Only the first part may be fetched as body text. text/plain is added as
			// BODY.PEEK[section]; text/html is queued in reFetch as BODY[section] and appended
			// just below. Either is fetched only when sizeLimit plus its size is under 56120; with
			// 5000 a 60000-byte part is left out and truncated is set.
			if (i == 0) {
				if (((String)bodyParts.elementAt(typePos)).toLowerCase().compareTo("text/plain") == 0) {
					if (partSize >= 0) {
						if (limit + partSize < inlineLimit) {
							fetchText = true;
							command.append("BODY.PEEK[");
							command.append(partSec);
							command.append(']');
						} else {
							if (!fetchText)
								truncated = true;
						}
					}
				} else if (((String)bodyParts.elementAt(typePos)).toLowerCase().compareTo("text/html") == 0) {
					if (partSize > 0) {
						if (limit + partSize < inlineLimit) {
							fetchText = true;
							reFetch.append("BODY[");
							reFetch.append(partSec);
							reFetch.append(']');
						} else {
							if (!fetchText)
								truncated = true;
						}
					}
				}
			}
			if (reFetch.length() > 0 && partSize > 0) {
				if (limit + partSize < inlineLimit) {
					fetchText = true;
					command.append(reFetch);
					reFetch.delete(0, reFetch.length());
				} else {
					if (!fetchText)
						truncated = true;
				}
			}
			// Any part with a section, a positive size and a file name is also requested as
			// BODY[section], with a leading space when the list is not empty, giving for example
			// "A7 FETCH 12 (BODY.PEEK[1] BODY[2])".
			if (bodyParts.elementAt(sectionPos) != null && bodyParts.elementAt(sectionPos).toString().length() > 0
					&& bodyParts.elementAt(sectionLengthPos) != null
					&& Integer.valueOf(bodyParts.elementAt(sectionLengthPos).toString()).intValue() > 0
					&& bodyParts.elementAt(namePos) != null && bodyParts.elementAt(namePos).toString().length() > 0) {
				if (fetchText) {
					command.append(" BODY[");
				} else {
					command.append("BODY[");
					fetchText = true;
				}
				command.append(bodyParts.elementAt(sectionPos));
				command.append("]");
			}
		}
		got = command.toString();
		command.append(')');
		sendLine(command.toString());
		int partFetch = 0;

		// Reads the parts in the order they were requested; the last call's end offset is where
		// the final drain starts.
		for (int i = 0; i < pageRecord.partCount; i++) {
			partFetch = fetchPart(pageRecord, i);
		}
		// With no parsed part, one entry using MailUtil.defaultCharset is created so part 0 can
		// still be indexed.
		if (pageRecord.partCount < 1) {
			pageRecord.partCount = 1;
			pageRecord.partEnds = new int[1];
			pageRecord.partCharsets = new String[1];
			pageRecord.partNames = new String[1];
			pageRecord.partTypes = new String[1];
			pageRecord.partCharsets[0] = MailUtil.defaultCharset;
		}
		if (truncated) {
			// The notice from Messages.get(3) is written at scanOffset, which then moves to the
			// end offset MailUtil.writeString returns.
			scanOffset = MailUtil.writeString(Messages.get(3), scanOffset, true);
		}
		// Check for a text part.
		for (int x = 0; x < pageRecord.partCount; x++) {
			if (pageRecord.partTypes[x] != null && pageRecord.partTypes[x].toLowerCase().indexOf("text") != -1) {
				textFetched = true;
			}
		}
		// If no part type contains "text", a text/plain entry with end 0 and
		// MailUtil.defaultEncoding is inserted at index 0 and every existing entry shifts up by
		// one.
		if (!textFetched) {
			// Insert a default text/plain part.
			String[] newPartCharsets = new String[pageRecord.partCount + 1];
			String[] newPartNames = new String[pageRecord.partCount + 1];
			String[] newPartTypes = new String[pageRecord.partCount + 1];
			int newEnd[] = new int[pageRecord.partCount + 1];
			newPartCharsets[0] = MailUtil.defaultEncoding;
			newPartNames[0] = null;
			newEnd[0] = 0;
			newPartTypes[0] = "text/plain";
			for (int x = 0, y = 1; x < pageRecord.partCount; x++, y++) {
				newPartCharsets[y] = pageRecord.partCharsets[x];
				newPartNames[y] = pageRecord.partNames[x];
				newEnd[y] = pageRecord.partEnds[x];
				newPartTypes[y] = pageRecord.partTypes[x];
			}
			pageRecord.partCount++;
			pageRecord.partCharsets = newPartCharsets;
			pageRecord.partEnds = newEnd;
			pageRecord.partNames = newPartNames;
			pageRecord.partTypes = newPartTypes;
		}
		int len = partFetch;
		int minPos = -1, limitlen = 50;
		// Read until the tagged response has arrived.
		while (MailUtil.indexOfIgnoreCase(cmdId, Math.max(partFetch, len - limitlen), len + limitlen) == -1) {
			len = readResponse(partFetch, 0, false, null);
			if (len < 0)
				break;
		}
		return pageRecord;
	}

	/**
	 * Reads the literal for part i of the combined FETCH reply, places its decoded bytes in the
	 * buffer and stores its end offset in partEnds. Zero-size parts record 0 and read nothing. The
	 * return value is the offset where the literal read ended, or partStart when there was no
	 * literal.
	 */
	public int fetchPart(PageRecord pageRecord, int i) throws IOException, AppException {
		int termPos = -1;
		int n = -1, literalLength = -1;
		int partStart = 0, size = 0;
		int partFetch = 0;
		String partType = (String)bodyParts.elementAt(i * FIELDS_PER_BODY);
		String encType = (String)bodyParts.elementAt(i * FIELDS_PER_BODY + 2);
		String fileName = (String)bodyParts.elementAt(i * FIELDS_PER_BODY + 3);
		size = Integer.parseInt((String)bodyParts.elementAt(i * FIELDS_PER_BODY + 5));
		if (size == 0) {
			pageRecord.partEnds[i] = 0;
			endPos = 0;
			return partFetch;
		}

		// handle the first fetched parts differently
		if (i <= 1 && !firstPartPending) {
			partStart = 0;
		} else {
			partStart = endPos;
		}
		partFetch = partStart;

		// Reads lines until one carries {n}; a -ERR line raises AppException and a NIL after
		// scanOffset ends the loop through the sentinel values.
		while (termPos <= n) {
			responseEnd = readResponse(partStart, 0, false, null);
			if (MailUtil.matchesAtIgnoreCase("-ERR", 0))
				throw new AppException(Messages.get(128));
			n = MailUtil.indexOfChar(MailUtil.buffer, '{', 0, responseEnd);
			if (n > -1) {
				termPos = MailUtil.indexOfChar(MailUtil.buffer, '}', n, responseEnd);
			}
			if (MailUtil.indexOfIgnoreCase("NIL", scanOffset, responseEnd) > 0) {
				n = -3;
				termPos = -2;
			}
		}
		literalLength = parseLiteralLength(partStart, responseEnd);
		// The literal is cut to what fits between partStart and the end of MailUtil.buffer.
		if (literalLength > MailUtil.buffer.length - partStart) {
			literalLength = MailUtil.buffer.length - partStart;
		}
		if (literalLength > 0) {
			if (literalLength > 0) {
				partFetch = readResponse(partStart, literalLength, false, null);
			}
			// A text/plain part without a file name (name shorter than two characters) is decoded
			// in place from offset 0 when its encoding is quoted-printable or base64, and the
			// record is saved through PageRecord.saveTo with errors ignored.
			if (partType.compareTo("text/plain") == 0 && fileName.length() < 2) {
				// No attachment, original is text/plain.
				decodedEnd = literalLength;
				if (encType != "") {
					if (encType.toLowerCase().equals("quoted-printable"))
						decodedEnd = Codec.decodeQuotedPrintable(MailUtil.buffer, 0, decodedEnd);
					else if (encType.toLowerCase().equals("base64"))
						decodedEnd = Codec.decodeBase64(MailUtil.buffer, 0, decodedEnd);
				}
				pageRecord.partEnds[i] = decodedEnd;

				try {
					PageRecord.saveTo(pageRecord, null, 1, true, true, -1L, false, null);
				} catch (Exception ex) {
					;
				}
			} else if (partType.compareTo("text/html") == 0 && fileName.length() < 2) {
				// no attachment, original is text/html.
				pageRecord.partEnds[i] = literalLength;
				try {
					PageRecord.saveTo(pageRecord, null, 1, true, true, -1L, false, null);
				} catch (Exception ex) {
					;
				}
			} else {
				try {
					// Later non-text parts are moved from endPos to just after the previous part's
					// data, measured from partEnds[0]: with partEnds[0] 100 and partEnds[1] 250,
					// part 2 is copied to offset 150, decoded there, and its end is stored plus
					// 100.
					if (i > 1) {
						int start = pageRecord.partEnds[0];
						int startpos = pageRecord.partEnds[i - 1] - start;
						System.arraycopy(MailUtil.buffer, endPos, MailUtil.buffer, startpos, literalLength);
						decodedEnd = pageRecord.partEnds[i - 1] - pageRecord.partEnds[0] + literalLength;
						endPos = decodedEnd;

						if (encType != "") {
							if (encType.toLowerCase().equals("quoted-printable"))
								decodedEnd = Codec.decodeQuotedPrintable(MailUtil.buffer, startpos, decodedEnd);
							else if (encType.toLowerCase().equals("base64"))
								decodedEnd = Codec.decodeBase64(MailUtil.buffer, startpos, decodedEnd);
						}
						pageRecord.partEnds[i] = decodedEnd + start;
					} else if (i == 1) {
						// When part 0 was a non-text part, part 1 was read after part 0's raw
						// bytes; it is copied down to offset partEnds[0], right after part 0's
						// decoded data, decoded there, and firstPartPending is cleared.
						if (firstPartPending) {
							int limit = pageRecord.partEnds[0];
							System.arraycopy(MailUtil.buffer, endPos, MailUtil.buffer, limit, literalLength);
							decodedEnd = endPos + literalLength;
							endPos = decodedEnd;
							if (encType != "") {
								if (encType.toLowerCase().equals("quoted-printable"))
									decodedEnd = Codec.decodeQuotedPrintable(MailUtil.buffer, limit, decodedEnd);
								else if (encType.toLowerCase().equals("base64"))
									decodedEnd = Codec.decodeBase64(MailUtil.buffer, limit, decodedEnd);
							}
							pageRecord.partEnds[i] = decodedEnd + limit;
							firstPartPending = false;
						} else {
							int start1 = pageRecord.partEnds[0];
							int start2 = pageRecord.partEnds[i - 1] - start1;
							endPos = 0;
							System.arraycopy(MailUtil.buffer, endPos, MailUtil.buffer, start2, literalLength);
							decodedEnd = pageRecord.partEnds[i - 1] - pageRecord.partEnds[0] + literalLength;
							endPos = decodedEnd;

							if (encType != "") {
								if (encType.toLowerCase().equals("quoted-printable"))
									decodedEnd = Codec.decodeQuotedPrintable(MailUtil.buffer, start2, decodedEnd);
								else if (encType.toLowerCase().equals("base64"))
									decodedEnd = Codec.decodeBase64(MailUtil.buffer, start2, decodedEnd);
							}
							pageRecord.partEnds[i] = decodedEnd + start1;
						}
					} else if (i == 0) {
						// Part 0 as a non-text part is decoded in place at offset 0; endPos keeps
						// its raw length so part 1 is read after it, and firstPartPending is set.
						decodedEnd = literalLength;
						endPos = literalLength;
						if (encType != "") {
							if (encType.toLowerCase().equals("quoted-printable")) {
								decodedEnd = Codec.decodeQuotedPrintable(MailUtil.buffer, 0, decodedEnd);
							} else if (encType.toLowerCase().equals("base64")) {
								decodedEnd = Codec.decodeBase64(MailUtil.buffer, 0, decodedEnd);
							} else {
								decodedEnd = literalLength;
							}
						}

						pageRecord.partEnds[i] = decodedEnd;
						firstPartPending = true;
					}
				} catch (Exception e) {
					throw new AppException(Messages.get(128));
				}
			}
		} else {
			// An empty literal gives the part zero length: its end equals the previous part's end,
			// or 0 for part 0.
			if (i > 0) {
				pageRecord.partEnds[i] = pageRecord.partEnds[i - 1];
			} else {
				pageRecord.partEnds[i] = 0;
			}
		}
		return partFetch;
	}

	/**
	 * Sends one tagged command and returns the end offset of its whole reply. Pending input is
	 * drained first so it is not taken for the reply. Lines are appended one after another until
	 * one starts with the tag; a first line that is neither tagged nor untagged ('*'), or a BAD or
	 * NO status after the tag, raises AppException. For tag "A3" the status is checked 3 bytes
	 * past the start of the tagged line.
	 */
	public int sendCommand(String text, boolean needChecking) throws IOException, AppException {
		while (MailUtil.socketIn.available() > 0) {
			readResponse(0, 0, needChecking, null);
		}
		String cmdNum = new StringBuffer().append("A").append(tagCounter++).toString();
		sendLine(cmdNum + text);
		int pos = 0;
		int n = readResponse(pos, 0, needChecking, null);
		boolean isOk = false;
		int firstLine = 1;
		while (!MailUtil.matchesAt(cmdNum, pos)) {
			if (firstLine != 0) {
				if (!MailUtil.matchesCharAt('*', pos)) {
					isOk = true;
					break;
				}
				firstLine = 0;
			}
			pos = n;
			n = readResponse(pos, 0, needChecking, null);
			// Stops collecting once the reply reaches offset 56320.
			if (pos >= 56320)
				break;
		}
		if (MailUtil.matchesAt("BAD ", pos + cmdNum.length() + 1) || MailUtil.matchesAt("NO ", pos + cmdNum.length() + 1) || isOk)
			throw new AppException(Messages.get(128));
		return n;
	}

	/**
	 * Writes text plus CRLF in the platform's default encoding. While MailUtil.initialized is set,
	 * only lines containing EXPUNGE, CLOSE or LOGOUT are written and any other raises AppException
	 * with no message. An IOException clears MailUtil.closing and is rethrown.
	 */
	public void sendLine(String text) throws IOException, AppException {
		try {
			if (MailUtil.initialized
					&& (text.indexOf("EXPUNGE") == -1 && text.indexOf("CLOSE") == -1 && text.indexOf("LOGOUT") == -1))
				throw new AppException(null);
			text += "\r\n";
			MailUtil.socketOut.write(text.getBytes());
		} catch (IOException e) {
			MailUtil.closing = false;
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Tokenises one leaf group of BODYSTRUCTURE and counts its items in IMAP order: 1 type, 2
	 * subtype, 3 parameter list, 6 transfer encoding (kept in contentId) and 7 size in bytes.
	 * After item 3 the charset, name and format parameters are read from params; after item 7 the
	 * part may be added to bodyParts. For ("TEXT" "PLAIN" ("CHARSET" "UTF-8") NIL NIL "BASE64"
	 * 1234) the items are TEXT, PLAIN, the list, NIL, NIL, BASE64 and 1234.
	 */
	private void parseParts(PageRecord pageRecord, int startPos, int endPos, String bodySection) {
		final int BRACKET_L = '(';
		final int BRACKET_R = ')';
		final int QUOTE = '\"';
		final int SPACE = ' ';
		final int LOOK_FOR_END = 1;
		final int LOOK_FOR_NEXT = 2;
		int length = startPos, state = LOOK_FOR_END, itemCount = 0, bracketDepth = 0;
		String part = "";
		boolean finished = false;
		Vector params = new Vector();
		int type = 0;
		int replaceSpacesWith = 0, restoreAt = 0;
		boolean nestedBracket = false;
		boolean specify = false;
		int maxParam = 0;
		// Each pass reads one token: spaces are skipped, a '(' group is consumed as one item, a
		// quoted string adds its text, and any other run of bytes up to a space, bracket or quote,
		// such as NIL or a number, is one item.
		while (length <= endPos) {
			switch (MailUtil.buffer[length]) {
			case SPACE:
				length++;
				break;
			case BRACKET_L:
				// Each pass of this loop copies one substring of the bracketed list into params,
				// ending it at the next bracket or at replaceSpacesWith (a quote for quoted
				// values); bracketDepth follows the nesting so the whole list counts as a single
				// item.
				do {
					if (MailUtil.buffer[length] == BRACKET_L)
						bracketDepth++;
					replaceSpacesWith = (MailUtil.buffer[length + 1] == QUOTE ? QUOTE
							: (bracketDepth > 1 ? BRACKET_R : SPACE));
					if (bracketDepth > 1 && !nestedBracket) {
						replaceSpacesWith = BRACKET_R;
						restoreAt = length + 1;
					}
					if (nestedBracket) {
						maxParam++;
						replaceSpacesWith = QUOTE;
						restoreAt = 0;
					}
					if (replaceSpacesWith == QUOTE)
						length += 2; // skip quote.
					int start = (restoreAt > 0 ? restoreAt : length);
					if (restoreAt > 0) {
						if (maxParam > 1) {
							start--;
							nestedBracket = false;
						}
					}
					if (nestedBracket)
						start = length - 1;
					if (maxParam > 1)
						start = length;
					// get next relevant part
					do {
						length++;
					} while (MailUtil.buffer[length + 1] != BRACKET_R && MailUtil.buffer[length + 1] != BRACKET_L
							&& MailUtil.buffer[length + 1] != replaceSpacesWith);
					int end = length + 1;
					if (replaceSpacesWith == QUOTE)
						length += 2; // skip quote.
					params.addElement(new String(MailUtil.buffer, start, end - start));
					// track the bracket depth
					if (MailUtil.buffer[length] == BRACKET_R && replaceSpacesWith != BRACKET_R) {
						bracketDepth--;
					} else if (MailUtil.buffer[length] == BRACKET_R && replaceSpacesWith == BRACKET_R) {
						bracketDepth -= 2;
					} else if (MailUtil.buffer[length] == SPACE && replaceSpacesWith == QUOTE
							&& MailUtil.buffer[length + 1] == BRACKET_L) {
						length++;
					} else if (replaceSpacesWith == BRACKET_R && bracketDepth > 1) {
						nestedBracket = true;
					}
					if (restoreAt > 0) {
						length = restoreAt;
					}
				} while ((MailUtil.buffer[length] != BRACKET_R && bracketDepth >= 1));
				itemCount++;
				break;
			case BRACKET_R:
				length++;
				nestingLevel--;
				break;
			case QUOTE:
				if (state == LOOK_FOR_END) { // parse quoted values.
					if (MailUtil.buffer[length + 1] == '\\') {
						length += 2;
						specify = true;
					}
					while (++length <= endPos && MailUtil.buffer[length] != QUOTE) {
						part += (char)MailUtil.buffer[length];
					}
					if (specify) {
						length++;
						specify = false;
					}
					state = LOOK_FOR_NEXT;
					itemCount++;
				} else {
					state = LOOK_FOR_END;
					length++;
				}
				break;
			default:
				while (length <= endPos) {
					if (MailUtil.buffer[length] == ' ')
						break;
					if (MailUtil.buffer[length] == '(') {
						nestingLevel++;
						break;
					}
					if (MailUtil.buffer[length] == ')') {
						nestingLevel--;
						break;
					}
					if (MailUtil.buffer[length] == '\"')
						break;
					part += (char)MailUtil.buffer[length];
					length++;
				}
				itemCount++;
			}
			if (length > endPos)
				break;
			// The parameter list is item 3, so its values are looked up right after it.
			if (itemCount == 3) {
				charset = findParam("charset", params);
				partName = findParam("name", params);
				format = findParam("format", params);
			}
			currentPart = part;
			part = "";
			if (currentPart != "") {
				if (itemCount == 1) {
					if (partType == "") {
						partType = currentPart;
						sectionNumber = bodySection;
						currentPart = "";
					}
				}
				if (itemCount == 2) {
					if (partSubtype == "") {
						partSubtype = currentPart;
						currentPart = "";
					}
				}
				// Items 6 and 7 are taken only once type and subtype are known; item 7 sets
				// finished, which lets the part be stored below.
				if (itemCount == 6) {
					if (partType != "" && partSubtype != "") {
						if (contentId == "") {
							contentId = currentPart;
							currentPart = "";
						}
					}
				}
				if (itemCount == 7) {
					if (partType != "" && partType != "" && contentId != "") {
						partSize = Integer.valueOf(currentPart).intValue();
						currentPart = "";
						finished = true;
					}
				}
			}
			// form body parts array.
			if (partType != "" && partType != "") {
				// A part with an encoding, a file name and a nonzero size is stored as an
				// attachment with an empty charset and sets pageRecord.moreBodies. Otherwise a
				// part with type, subtype and encoding is stored with its charset and no file
				// name, but only while rawFetchCount is below 1, so at most one such part per
				// fetchBodyStructure call. Both paths reset the working fields.
				if (finished) {
					if (contentId != "" && partName != "" && partSize != 0) {
						pageRecord.moreBodies = true;
						partType = new StringBuffer().append(partType).append("/").append(partSubtype).toString()
								.toLowerCase();
						bodyParts.addElement(partType);
						bodyParts.addElement(""); // charset
						bodyParts.addElement(contentId); // encoding
						bodyParts.addElement(partName); // filename
						bodyParts.addElement(String.valueOf(sectionNumber));
						bodyParts.addElement(String.valueOf(partSize));
						// reset variables
						partType = "";
						partSubtype = "";
						contentId = "";
						sectionNumber = "";
						partName = "";
						charset = "";
						partSize = 0;
						complete = false;
						format = "";
					} else if (!partType.equals("") && !partSubtype.equals("") && contentId != "") {
						if (partSize >= 0 && rawFetchCount < 1) {
							partType = new StringBuffer().append(partType).append("/").append(partSubtype)
									.toString().toLowerCase();
							bodyParts.addElement(partType);
							bodyParts.addElement(charset); // charset
							bodyParts.addElement(contentId); // encoding
							bodyParts.addElement(""); // filename
							bodyParts.addElement(String.valueOf(sectionNumber));
							bodyParts.addElement(String.valueOf(partSize));
							rawFetchCount++;
						}
						// reset variables
						partType = "";
						partSubtype = "";
						charset = "";
						contentId = "";
						sectionNumber = "";
						partSize = 0;
						format = "";
					} else if ((partType.toLowerCase().equals("boundary"))) {
						partType = new StringBuffer().append(partType).append("/").append(partSubtype).toString()
								.toLowerCase();
						// reset variables
						partType = "";
						partSubtype = "";
						contentId = "";
					}
				}
			}
		}
	}

	/**
	 * Returns the element after the first entry whose text contains key, ignoring case, or "" when
	 * none matches. Being a substring test on every entry, "name" also matches "FILENAME";
	 * ["CHARSET", "UTF-8"] with "charset" gives "UTF-8".
	 */
	public String findParam(String key, Vector params) {
		String data = "";
		for (int i = 0; i + 1 < params.size(); i++) {
			String paramKey = (String)params.elementAt(i);
			if (paramKey.toLowerCase().indexOf(key.toLowerCase()) > -1) {
				data = (String)params.elementAt(i + 1);
				break;
			}
		}
		return data;
	}

	/**
	 * Sends SEARCH UNSEEN with the fixed tag "AAA", reads the raw reply into buffer, and turns the
	 * listed numbers into a comma-separated string while adding them to uids. Only the last size
	 * numbers of the reply are kept, but searchCount counts all. For "* SEARCH 3 7 12" with size 2
	 * the kept numbers are 7 and 12 and the result is "7,12"; with size 3 it is "3,7,12". Returns
	 * null if no "* SEARCH" line or no number is found.
	 */
	public String searchUnseen(int size) throws IOException, AppException {
		int pos = 0;
		String key = "AAA";
		String endCmd = "AAA OK";
		boolean bufferUnderflow = false;
		uids = new Vector();
		searchCount = 0;
		sendLine(key + " SEARCH UNSEEN");
		while (true) {
			int n = MailUtil.socketIn.available();
			if (n > 0) {
				// Reading stops at offset 56320; once that cap is hit the tag is no longer
				// searched for.
				if (pos + n > 56320) {
					n = 56320 - pos;
					bufferUnderflow = true;
				}
				MailUtil.socketIn.readFully(buffer, pos, n);
				pos += n;
			}
			// The tag is searched from a little before the newly read bytes, so one split across
			// two reads is still found.
			int len = pos - n - endCmd.length();
			if (len < 0)
				len = 0;
			if (bufferUnderflow)
				break;
			int sPos = MailUtil.indexOfIgnoreCase(endCmd, len, pos);
			if (sPos > -1) {
				pos = sPos;
				break;
			}
		}
		// pos now sits just before the tagged line, from where the numbers are scanned backwards.
		pos = pos - 1;
		int state = 0, last = 0, first = 0, firstFirst = -1;
		int length = 0, count = 0;
		length = MailUtil.indexOfIgnoreCase("* SEARCH", 0, pos);
		if (length < 0)
			return null;
		// stop lies inside the "SEARCH" keyword, so the space before the first number is still
		// processed.
		int stop = length + 6;
		int start = 0, end = 0;
		// Scan the numbers backwards, separating them with commas.
		while (pos > stop) {
			// State 0 skips non-digits, state 1 walks back through a number's digits and
			// overwrites the byte before it with ',', and state 2 records the number. The returned
			// text runs from the start of the earliest kept number to just after the reply's last
			// digit, so the commas written here separate the values.
			switch (state) {
			case 0:
				if (buffer[pos] >= '0' && buffer[pos] <= '9') {
					state = 1;
					first = pos + 1;
					if (firstFirst == -1)
						firstFirst = first;
				}
				pos--;
				break;
			case 1:
				if (!(buffer[pos] >= '0' && buffer[pos] <= '9')) {
					state = 2;
					last = pos + 1;
					buffer[pos] = ',';
				}
				pos--;
				break;
			case 2:
				state = 0;
				searchCount++;
				if (searchCount <= size) {
					uids.insertElementAt(new Integer(MailUtil.parseIntInBuffer(last, first)), 0);
					start = firstFirst;
					end = last;
					count++;
				}
				break;
			}
		}
		if (count > 0)
			return new String(buffer, end, start - end);
		return null;
	}
}
