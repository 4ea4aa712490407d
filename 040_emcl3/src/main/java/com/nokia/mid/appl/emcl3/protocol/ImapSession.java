/*
 * Runs an IMAP client conversation over the socket, streams and byte buffer held in MimeUtil, and
 * fills StoredPage objects with a message's headers and body parts. connect opens the socket and
 * reads the greeting, login sends LOGIN and SELECT INBOX, and the list, size and search methods
 * send FETCH or SEARCH and scan the replies in the buffer. fetchMessage requests the header fields
 * and then FLAGS BODYSTRUCTURE. parseBodyStructure and parsePartHeaders turn that structure into a
 * six-slot-per-part table in bodyParts, from which fetchBodyStructure builds one FETCH and
 * fetchPart reads each literal back. Every reply goes through readResponse and the methods share
 * one buffer, so calls must run one at a time on a connected session.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.ConnectionParams;
import com.nokia.mid.appl.emcl3.Decoder;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.LimitException;
import com.nokia.mid.appl.emcl3.MimeParser;
import com.nokia.mid.appl.emcl3.MimeUtil;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.Strings;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

/**
 * IMAP protocol implementation.
 */
public class ImapSession
{
	/**
	* Buffer for storing incoming messages.
	*/
	private byte[] readBuffer;
	/**
	 * End offset of the last line read by fetchPart while it waits for a part's {size} literal
	 * marker.
	 */
	private int lineEnd;
	
	/**
	* Offset of part data in the shared buffer while fetching body parts. */
	private int bodyOffset;
	
	/** Reader used instead of polling the stream when enabled in the settings. */
	ReadWatchdog helper = null;
	
	
	/**
	* Current tag number.
	* Each command has a tag, and it has to be incremented
	* for each command.
	*/
	private int tagCounter;

	/**
	* Length of the last decoded part data. */
	private int decodedLength;

	/**
	* Stores current list of message numbers from the search command. */
	public Vector searchResults;
	
	/**
	* When set, the message list is built from the unseen search results
	* and UIDs are used.
	*/
	private boolean uidMode;
	
	/**
	* Stores number of messages in the folder.
	*/
	private int messageCount;
	
	/**
	* Keeps count of how many messages were received from search.
	*/
	private int searchCount;
	/**
	 * Set by fetchBodyStructure when a part is left out for size before any part was added; it
	 * makes the truncation notice get appended to the page.
	 */
	private boolean truncated;
	
	/**
	* Start offset for NIL searches in the read buffer. */
	private int nilSearchPos;

	/**
	* Size reserved in the buffer when deciding whether a part fits.
	*/
	private int sizeLimit = 5000;

	/**
	* Set while a message fetch is running.
	*/
	private boolean commandInProgress;

	/**
	* Reset after each completed read.
	*/
	private int readCounter = 0;
	private boolean closed = false;
	/**
	 * True once fetchPart has read a non-text part at index 0, so part 1 is read after bodyOffset
	 * and copied next to it; fetchMessage clears it.
	 */
	private boolean bodyRead;
	/**
	 * Set by fetchPart when a line without literal braces ends its wait; an empty part 0 then
	 * saves the page anyway.
	 */
	public boolean endOfStream = false;
	
	/**
	* Constructor.
	*/
	public ImapSession(byte[] buffer) {
		// The caller's buffer is kept for the line-by-line reads; messageCount stays -1 until a
		// SELECT reply reports EXISTS.
		this.readBuffer = buffer;
		this.messageCount = -1;
		this.tagCounter = 0;
	}

	/**
	 * Tries to connect to IMAP server.
	 * 
	 * @return True if success.
	 * @throws LimitException
	 */
	public boolean connect(ConnectionParams settings) throws LimitException, CertificateException {
		// Copied per connection, so fetchMessageList follows the settings in force at the last
		// connect.
		uidMode = settings.useUids;
		// Tags restart at A0 on every new connection.
		tagCounter = 0;
		// Kept so the finally block can close the previous socket once a new one has replaced it.
		SocketConnection oldSocket = MimeUtil.socket;
		
		try {
			// With an existing socket, a failed reopen closes it, waits 2.5 seconds and tries
			// exactly once more; a second failure falls to the outer catch.
			if (MimeUtil.socket != null) {
				try {
					MimeUtil.socket = MimeUtil.openSocket(settings, true);
				}
				catch (IOException e) {
					MimeUtil.socket.close();
					MimeUtil.socket = null;
					Thread.sleep(2500);
					MimeUtil.socket = MimeUtil.openSocket(settings, true);
				}
				catch (Exception e) {
					// Certificate problems are passed on unchanged so the caller can tell them
					// apart from network errors; every other failure triggers the single retry.
					if (e instanceof CertificateException) {
						throw (CertificateException) e;
					} else {
						Thread.yield();
						MimeUtil.socket.close();
						MimeUtil.socket = null;
						Thread.sleep(2500);
						MimeUtil.socket = MimeUtil.openSocket(settings, true);
					}
				}
			} else {
				MimeUtil.socket = MimeUtil.openSocket(settings, true);
			}
		
			// Set before the greeting is read; readResponse and writeLine clear it on I/O errors,
			// and checkConnection probes the server only when it is false.
			MimeUtil.connecting = true;
			MimeUtil.writer = MimeUtil.socket.openDataOutputStream();
			MimeUtil.reader = MimeUtil.socket.openDataInputStream(); 
			
			// One ReadWatchdog is created per session and kept across reconnects until disconnect
			// drops it.
			if(EMCL3.instance.settings.useReadHelper && helper == null)
				helper = new ReadWatchdog();
			
			// Reads the server greeting as one line; connecting=true makes readResponse give up
			// after 60 seconds.
			readResponse(0, 0, true, null);
		}
		catch (Exception e) {
			// Any failure other than a certificate error, including the greeting timeout, is
			// reported as a LimitException with a message from Strings.
			if (e instanceof CertificateException) {
				throw (CertificateException) e;
			} else {
				throw new LimitException(Strings.get(137));
			}
		}
		finally {
			// The old socket is closed only when a new one replaced it, so a reused socket stays
			// open.
			if (oldSocket != null && oldSocket != MimeUtil.socket) {
				try {
					oldSocket.close();
					oldSocket = null;
				}
				catch (IOException ignore) {}
			}
		}
		return MimeUtil.connecting;
	}
	
	/**
	 * Checks if server is still connected.
	 * 
	 * @return True if still connected.
	 */
	public boolean checkConnection() {
		// Only after an I/O error cleared connecting is a NOOP sent; a LimitException (a NO or BAD
		// reply, or a command blocked by writeLine) still counts as connected, any other exception
		// as dropped.
		if (!MimeUtil.connecting) {
			try {
				// connection may have dropped off
				sendCommand(" NOOP", true);
			} 
			catch (Exception e) {
				if (!(e instanceof LimitException)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Attempts to log-in to IMAP server.
	 * @param settings
	 * @throws IOException
	 * @throws LimitException
	 */
	public void login(ConnectionParams settings)
		throws IOException, LimitException {
		// A failed probe reconnects first and then closes the socket that was current before
		// connect.
		if (!checkConnection()) {
			StreamConnection oldSocket = MimeUtil.socket;
			connect(settings);
			
			try {
				oldSocket.close();
				oldSocket = null;
			} 
			catch (Exception ignore) {}
		}
		
		try {

		// Both credentials go out as IMAP quoted strings, with escapeQuotes applied to their
		// contents.
		sendCommand(
			" LOGIN \"" + MimeUtil.escapeQuotes(settings.username) + "\"" +
			" \"" + MimeUtil.escapeQuotes(settings.password) + "\"", true
		);
		
		} catch (LimitException e) {
			// A refused LOGIN is ignored while MimeUtil.active is set; otherwise it becomes a
			// LimitException with code 1.
			if(!MimeUtil.active)
				throw new LimitException(Strings.get(174), 1);
		}
		
		// need to get the number of messages here too
		int o = MimeUtil.indexOfIgnoreCase("EXISTS", 0,
			sendCommand(" SELECT INBOX", false));
		// Reads the count from the untagged EXISTS line, e.g. "* 12 EXISTS": e is the space before
		// EXISTS, the number runs from after the previous space up to e-1, giving 12.
		if (o > -1) {
			// find more accurate number of objects from message
			int e = MimeUtil.lastIndexOfChar(' ', o);
			
			if (e > -1) {
				messageCount = MimeUtil.parseBufferInt(MimeUtil.lastIndexOfChar(' ', e - 1) + 1, e - 1);
			}
		}
	}


	/**
	 * Logs user out and disconnects from server.
	 * @param logout expunge, close and log out before disconnecting
	 */
	public void disconnect(boolean logout) {
		// EXPUNGE, CLOSE and LOGOUT each have their own try, so one failure does not skip the
		// rest, and the helper is stopped after LOGOUT either way.
		if (logout) {
			try {
				expunge();
			}
			catch (Exception ignore) {}

			try {
				sendCommand(" CLOSE", false);
			}
			catch (Exception ignore) {}

			try {
				sendCommand(" LOGOUT", false);
			}
			catch (Exception ignore) {}
			finally {
				if(EMCL3.instance.settings.useReadHelper && helper != null) 
					helper.stop();
			}
		}
		// Drops the buffer, helper and part table; later line reads through readBuffer would fail,
		// so the session is not fit for further reads.
		readBuffer = null;
		helper = null;
		bodyParts = null;
		System.gc();
	}


	/**
	 * Scratch values for the part parsePartHeaders is walking; they are cleared when a new part
	 * starts and after each part is added to bodyParts.
	 */
	public String mediaType = "";
	public String mediaSubtype = "";
	public String boundary = "";
	public String disposition = "";
	public String charset = "";
	public String contentTransferEncoding = "";
	public String filename = "";
	public boolean multipart = false;
	public boolean payloadsEnded = false;
	public String charsetValue = "";
	public String sectionid = "";
	public int partSize = 0;
	public String writing_payloads = "";
	/**
	 * Static, so the values are shared by all sessions; fetchBodyStructure resets count and
	 * text_parts after each message.
	 */
	public static int count = 0;
	/**
	 * Counts text parts added by parsePartHeaders; only the first text part is taken, and zero
	 * makes fetchBodyStructure insert a placeholder entry.
	 */
	public static int text_parts = 0;
	public String tag = "";
	public String token = "";
	/**
	 * Adjusted by parsePartHeaders for bare tokens and closing brackets it meets; nothing in the
	 * code shown reads it back.
	 */
	public static int nesting = 0;
	/**
	 * Each bodyParts entry is six strings: type/subtype, charset parameter, transfer encoding,
	 * file name, section number and size in bytes.
	 */
	private int partFieldCount = 6;

	/**
	* Vector for storing body part information during
	* body fetching. */
	private Vector bodyParts;

	/**
	 * Fetches message headers and body parts from server.
	 */
	public StoredPage fetchMessage(String uid, int sizeLimit, boolean firstFetch)
		throws IOException, LimitException {
		// Keeps writeLine from blocking the FETCH commands while MimeUtil.active is set.
		commandInProgress = true;
		bodyParts = new Vector();
		StoredPage page = new StoredPage(false);
		bodyRead = false;
		
		fetchHeaders(page, uid, firstFetch);
		
		// Set again because fetchHeaders clears it on return.
		commandInProgress = true;
		fetchBodyStructure(page, uid, firstFetch);
		// The part table only lives for one message fetch.
		bodyParts = null;
		commandInProgress = false;
		System.gc();
		return page;
	}

	/**
	 * Fetches the headers of the message with the given sequence number.
	 * 
	 * @throws IOException
	 * @throws LimitException
	 */
	public StoredPage fetchBody(StoredPage page, int bodyLength)
		throws IOException, LimitException {
		// Sends a plain FETCH for the header fields, using bodyLength as the message identifier.
		return fetchHeaders(page, Integer.toString(bodyLength), false);
	}
	
	public StoredPage fetchHeaders(StoredPage page, String uid, boolean firstFetch)
		throws IOException, LimitException {
		// fetchMessage clears this again only after the body fetch has finished.
		commandInProgress = true;
		StringBuffer part = new StringBuffer(100);

		part.append(" (BODY.PEEK[HEADER.FIELDS (FROM DATE SUBJECT TO REPLY-TO CONTENT-TYPE IMPORTANCE X-PRIORITY CC)]<");
		part.append("0.");
		// Asks only for a prefix of the header fields, 200 bytes smaller than the buffer; with a
		// 5000-byte buffer the command ends "<0.4800>".
		part.append(MimeUtil.maxBufferSize - 200);
		part.append('>');
		part.append(')');

		// The tag is taken before writing so the matching "A<n> OK" can be waited for afterwards.
		String statusTag = "A" + tagCounter++;
		String end = statusTag + " OK";
		
		writeLine(statusTag + (firstFetch ? " UID FETCH " : " FETCH ") + uid + part.toString());
		
		int leftBrace = -1;
		int rightBrace = -1;
		
		// Reads one line at a time, each overwriting offset 0, until a line carries a {size}
		// literal marker; a NIL found after nilSearchPos ends the wait with negative marker
		// positions.
		while (rightBrace <= leftBrace) {
			// wait for response
			int newOffset = readResponse(0, 0, false, null);

			// check if response is -ERROR
			if (MimeUtil.matchesIgnoreCase("-ERR", 0)) throw new LimitException(Strings.get(137));

			// parse literal size from response
			leftBrace = MimeUtil.indexOfChar(MimeUtil.buffer, '{', 0, newOffset);
			if (leftBrace > -1) {
				rightBrace = MimeUtil.indexOfChar(MimeUtil.buffer, '}', leftBrace, newOffset);
			}
			if (MimeUtil.indexOfIgnoreCase("NIL", nilSearchPos, newOffset) > 0) {
				rightBrace = -2;
				leftBrace = -3;
			}
		}

		// read the header literal
		literalSize = MimeUtil.parseBufferInt(leftBrace + 1, rightBrace - 1);
		// The literal bytes are read to offset 0, over the line just parsed, and the returned end
		// offset becomes the header length.
		literalSize = readResponse(0, literalSize, false, null);

		// The header bytes are parsed into the page before the rest of the reply is read, since
		// the next reads reuse the buffer.
		MimeParser.parsePart(page, 0, literalSize, -1, 1, false);
		
		// wait for the tagged OK
		int o = literalSize;
		// Keeps reading lines until the tagged OK shows up within 100 bytes of the last end
		// offset.
		while (MimeUtil.indexOfIgnoreCase(end, Math.max(0, o - 100), o + 100) == -1) {
			o = readResponse(0, 0, false, null);
			if (o < 0) {
				break;
			}
		}	
		
		commandInProgress = false;
		
		return page;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
	
	public int getSearchCount() {
		return searchCount;
	}

	public String[] fetchMessageList(int offset, int lastnum, int sizeLimit)
		throws IOException, LimitException {
		String[] uids = null;
		
		// In sequence mode the range is offset+1 to lastnum, e.g. offset 10 and lastnum 25 fetch
		// 11:25, fifteen responses.
		int messagesToFetch = lastnum - offset;

		if (messagesToFetch != 0 || uidMode) {
			// UID mode lists only unseen messages: their sequence numbers come from SEARCH UNSEEN
			// and the expected count from searchResults.
			if (uidMode) {
				// find unseen messages first
				String sequence = searchUnseen(sizeLimit);
				// No unseen messages gives null, and no FETCH is sent.
				if (sequence == null || sequence.length() <0) return null;
				writeLine("B1 FETCH " + sequence + " (UID)");
				messagesToFetch = searchResults.size();
			} else {
				writeLine("B1 FETCH " + (offset + 1) + ":" + lastnum + " (UID)");
			}
			
			uids = new String[messagesToFetch];
			// The reply is scanned for "UID" values until the fixed tag B1 reports OK.
			uids = parseFetchResponses(messagesToFetch, 0, "B1 OK", "UID");
		}
		
		return uids;
	}
	
	public String[] fetchSizes(String[] uids)
		throws IOException, LimitException {
		String[] sizes = null;
		
		if (uids != null) {
			// Joins the UIDs into one set such as "101,102,105" so one UID FETCH returns every
			// size.
			String idSequence = "";
			for (int i = 0; i < uids.length; i++) {
				if (idSequence.length() > 0)
					idSequence += ",";
				idSequence += uids[i];
			}
			sizes = fetchSizeResponses(idSequence, uids.length, true);
		}
		
		return sizes;
	}
	
	public String[] fetchSizeRange(int begin, int end)
		throws IOException, LimitException {
		// begin is a count of messages already handled; 0 or less starts at 1, else begin+1, e.g.
		// begin 10 and end 25 give "11:25" with 15 expected sizes.
		int first = begin <= 0 ? 1 : begin + 1;
		return fetchSizeResponses(first + ":" + end, end - begin, false);
	}
	
	private String[] fetchSizeResponses(String range, int count, boolean uid)
		throws IOException, LimitException {
		// A count of zero or less sends nothing and returns null.
		if (count > 0) {
			int tagNumber = tagCounter++;
			String statusTag = "A" + tagNumber;
			String end = statusTag + " OK";
			writeLine(statusTag + (uid ? " UID" : "") + " FETCH " + range +
				" (RFC822.SIZE)");
			return parseFetchResponses(count, 0, end, "RFC822.SIZE");
		}
		
		return null;
	}
	
	private String[] parseFetchResponses(int responseCount, int offset,
		String end, String validator) throws IOException, LimitException {
		int offsetok;
		String[] sizes = new String[responseCount];
		int currentOffset = offset;
		int sizeIndex = 0;
		boolean done = false;
			while (!done) {
				// Reads in bulk until the tagged end string appears near the tail of the data
				// read.
				offsetok = readResponse(currentOffset, 0, false, end);

				done = (currentOffset + offsetok != 4999 &&
					offsetok > 0);

				int vindex, vend;
				// Each match yields one value: in "* 3 FETCH (UID 1042)" the value starts after
				// "UID " and ends at the next space or ')', whichever is first, giving "1042".
				while (currentOffset < offsetok && sizeIndex < sizes.length) {
					vindex = MimeUtil.indexOfString(MimeUtil.buffer, validator, currentOffset, offsetok);
					// Equivalent to vindex >= currentOffset, so a validator missing from the rest
					// of the data stops the inner scan.
					if (vindex +
						validator.length() + 1 > currentOffset + validator.length()) {
						vend = MimeUtil.indexOfChar(MimeUtil.buffer, ' ', vindex + validator.length() + 1,
							offsetok);
						int rb = MimeUtil.indexOfChar(MimeUtil.buffer, ')', vindex + validator.length() + 1,
							offsetok);
						// A closing bracket before the next space, or with no space after it, ends
						// the value.
						if (rb < vend || (vend < 0 && rb > 0)) vend = rb;
				
						// parse uids from IMAP response
						sizes[sizeIndex] = new String(MimeUtil.buffer, vindex + validator.length() + 1,
								vend - (vindex + validator.length() + 1));
						// Moves the scan past the value just taken so the next search finds the
						// following response.
						currentOffset = vend + sizes[sizeIndex].length();
						sizeIndex++;
					} else {
						break;
					}
				}
			}
		
		System.gc();
		return sizes;
	}

	
	public int readResponse(int offset, int len, boolean connecting, String parse)
		throws IOException, LimitException {
		
		try {
				// Bytes go to the buffer from offset onward and the exclusive end offset is
				// returned; len selects the mode: parse text given, a fixed byte count (len > 0),
				// a line without CR/LF (0) or a line keeping them (< 0).
				int newOffset = offset;
				boolean b = false;
				int remaining = len;
				int maxTotal = offset + len;
				long start = System.currentTimeMillis();
				
				do {
					b = false;
					
					// Only greeting reads have a time limit, 60 seconds; other reads wait for data
					// as long as it takes.
					if (connecting &&
						System.currentTimeMillis() - start > 60000) {
						throw new LimitException(Strings.get(137));
					}
					
					// Reading stops at the buffer end, even if the reply is not complete.
					if (newOffset >= MimeUtil.maxBufferSize) break;
					
					// With the helper enabled, a single readUntil call is treated as a complete
					// read.
					if(EMCL3.instance.settings.useReadHelper) {
						if (parse != null)
							newOffset = 
								readWithHelper(newOffset, -1, parse);
						else
							newOffset = 
								readWithHelper(newOffset, len, parse);
						b = true;
					} else {
						// wait for some data to be received
						int bytesAvailable = MimeUtil.reader.available();
						int stringSearchResult = 0;
		
						if (bytesAvailable > 0) {
							// read any fetched data
							if (parse != null) {
								stringSearchResult = MimeUtil.reader.read(MimeUtil.buffer,
									newOffset, Math.min(bytesAvailable, MimeUtil.maxBufferSize - newOffset));
								if (stringSearchResult <= -1) break;
								newOffset += stringSearchResult;
							} else if (len > 0) {
								stringSearchResult = MimeUtil.reader.read(MimeUtil.buffer, newOffset,
									Math.min(Math.min(bytesAvailable, remaining),
										MimeUtil.maxBufferSize - newOffset));
								remaining -= stringSearchResult;
								if (stringSearchResult <= -1) break;
								newOffset += stringSearchResult;
							} else if (len == 0) {
								// read response until line end
								stringSearchResult = MimeUtil.reader.read();
								// Line mode drops CR and LF, so lines read to consecutive offsets
								// sit back to back.
								if (stringSearchResult == -1) break;
								if (stringSearchResult != '\r' && stringSearchResult != '\n') {
									readBuffer[newOffset] = (byte) stringSearchResult;
									newOffset += 1;
								}
							} else if (len < 0) {
								// previous is always the 0 set at the top of this pass, so every
								// byte, CR and LF included, is stored.
								int previous = stringSearchResult;
								stringSearchResult = MimeUtil.reader.read();
								if (stringSearchResult == -1) break;
								if (previous != '}') {
									readBuffer[newOffset] = (byte) stringSearchResult;
									newOffset += 1;
								}
							}
							// Completion is checked only after a read that returned data.
							b = isResponseComplete(len, stringSearchResult,
								newOffset, maxTotal, remaining, parse);
						} else {
							// sleep a while if no data was
							// available
							Thread.yield();
						}
					}
				} while (!b);
			// readCounter is reset after every finished read.
			readCounter = 0;
			return newOffset;
		} catch (IOException e) {
			// Clears connecting so checkConnection sends a NOOP probe next time.
			MimeUtil.connecting = false;
			throw e;
		}
	}
	
	
	public int readWithHelper(int offset, int len, String parse) throws IOException {
		int offsetok = 0;
		
		// Passes the helper's result straight back as the new end offset.
		offsetok+= helper.readUntil(offset, len, parse);
		return offsetok;
	}

	public boolean isResponseComplete(int length, int stringSearchResult, int offset,
		int max, int total, String parse) {
		boolean complete = false;
		
		// Parse mode searches only the tail: from the start of the bytes just read, backed up by
		// the length of parse, but at most 1024 bytes back, so a tag split across two reads is
		// still found.
		if (parse != null) {
			if (stringSearchResult > 0) {
				// For example, offset 3000 after reading 200 bytes with "A5 OK" gives max(2795,
				// 1976) = 2795.
				int search = Math.max(offset - stringSearchResult - parse.length(),
					Math.max(0, offset - 1024));
				complete = MimeUtil.indexOfBytes(MimeUtil.buffer, parse.getBytes(), search, offset,
					true) != -1;
			}
		} else if (length > 0) {
			// Fixed-length mode ends at max (the start offset plus len), when read returns -1, or
			// when no bytes remain.
			complete = offset >= max || stringSearchResult <= -1 || total <= 0;
		} else {
			// Both line modes end at the LF byte.
			complete = stringSearchResult == '\n';
		}
		return complete;
	}
	

	/*
	 * Parses the number between the first braces found in the range.
	 */
	public int parseLiteralSize(int l, int r) {
		String size = "";
		
		// Skips to the first '{', collects characters up to '}' or r, and parses them, e.g.
		// "BODY[1] {523}" gives 523.
		while (l <= r) {
			if (MimeUtil.buffer[l] != '{') {
				l++;
				continue;
			}
			l++;
			do {
				size += (char) MimeUtil.buffer[l];
				l++;
			} while (l <= r && MimeUtil.buffer[l] != '}');
			
			l++;
			break;
		}
		
		// No brace in the range gives 0; non-digit text between the braces makes Integer.parseInt
		// throw NumberFormatException.
		return (size != "" && size.length() > 0) ? Integer.parseInt(size) : 0;
	}

	/**
	 * Runs IMAP expunge command.
	 * @throws IOException
	 * @throws LimitException
	 */
	public void expunge() throws IOException, LimitException {
		// Sent through sendCommand, so a NO or BAD reply raises a LimitException.
		sendCommand(" EXPUNGE", false);
	}

	/**
	 * Changes flags on IMAP server for the specified UID sequence.
	 * 
	 * @param sequenceOfAction
	 * @param flags
	 * @throws IOException
	 * @throws LimitException
	 */
	public void setFlags(String sequenceOfAction, byte flags)
		throws IOException, LimitException {
		buildStoreCommand(flags, sequenceOfAction, true);
	}

	/**
	 * Changes flags for the message with the given sequence
	 * number without using UIDs.
	 */
	public void setFlagsById(int id, byte flags)
		throws IOException, LimitException {
		buildStoreCommand(flags, Integer.toString(id), false);
	}

	private void buildStoreCommand(byte flags, String sequence, boolean uid) throws IOException, LimitException {
		// UID STORE takes a UID set; plain STORE takes a sequence number.
		String command = (uid ? " UID" : "") + " STORE " + sequence;
		
		// 1 adds \SEEN, 2 removes it, 3 adds \DELETED; other values add no flag list.
		switch (flags) {
			case 1:
				command += " +FLAGS (\\SEEN)";
				break;
			case 2:
				command += " -FLAGS (\\SEEN)";
				break;
			case 3:
				command += " +FLAGS (\\DELETED)";
				break;
		}
		
		sendCommand(command, false);
	}

	
	public String searchUnseen(int maxResults)
		throws IOException, LimitException {
		// Results are rebuilt on each call; searchCount counts every number seen, even beyond
		// maxResults.
		searchResults=new Vector();
		searchCount = 0;
		// Uses the fixed tag AAA, so the raw reply is scanned for "AAA OK", "AAA NO" or "AAA BAD".
		writeLine("AAA SEARCH UNSEEN");
		int offset = 0;
		int ro = 0;

		// Raw bytes are appended until the tagged reply appears or the buffer fills, which ends
		// the loop without an OK.
		while (true) {
			int readLen = MimeUtil.reader.available();
			
			if (readLen > 0) {
				// read any data immediately
				if (offset + readLen > MimeUtil.maxBufferSize) {
					// Reads only what fits in the buffer and marks it full.
					readLen = MimeUtil.maxBufferSize - offset;
					ro = 1;
				}
				MimeUtil.reader.readFully(readBuffer, offset, readLen);
				offset += readLen;
			} else {
				Thread.yield();
			}
			
			// The tag search starts just before the newly read bytes, so a tag split across two
			// reads is still matched.
			int t = offset - readLen - ("AAA OK").length();
			if (t < 0) t = 0;
			
			if (ro != 0) break;
			
			int okPos = MimeUtil.indexOfIgnoreCase("AAA OK", t, offset);
			// offset moves to the tag so the number list is taken from before it.
			if (okPos > -1) {
				offset = okPos;
				break;
			}
			// A NO or BAD reply to the search throws a LimitException.
			if (MimeUtil.indexOfIgnoreCase("AAA NO", t, offset) > -1 ||
				MimeUtil.indexOfIgnoreCase("AAA BAD", Math.max(0, t - 1), offset) > -1) {
				throw new LimitException(Strings.get(137));
			}
		}
		
		// find '* SEARCH' from response and remove it
		int t = 1;
		// Each later "* SEARCH" line is joined to the first by deleting 10 bytes: the preceding
		// CRLF and the marker; the loop ends when no further marker is found (-1 minus 2).
		while (t > 0) {
			t = MimeUtil.indexOfIgnoreCase("* SEARCH", t, offset) - 2;
			
			if (t > 0) {
				System.arraycopy(MimeUtil.buffer, t + 10,
					MimeUtil.buffer, t,
					offset - (t + 10));
				offset -= 10;
			}
		}
		// Steps back from the tag to the last byte of the list.
		offset--;
		
		int state = 0;
		int begin = 0;
		int end = 0;
		int lastEnd = -1;
		int found = 0;

		// The walk stops at b, inside the first marker, so the marker text is never taken for a
		// number.
		int b = MimeUtil.indexOfIgnoreCase("* SEARCH", 0, offset);
		if (b < 0) return null;
		b += 6;
		int resultEnd = 0;
		int resultStart = 0;
		
		// walk the number list backwards, replacing separators with commas
		while (offset > b) {
			// Walks backwards: state 0 finds the last digit of a number, state 1 its first digit
			// (turning the separator before it into ','), state 2 records it.
			switch (state) {
			case 0:
				if (readBuffer[offset] >= '0' &&
					readBuffer[offset] <= '9') {
					end = offset + 1;
					state = 1;
					if (lastEnd == -1) lastEnd = end;
				}
				offset-=1;
				break;
			
			case 1:
				if (readBuffer[offset] < '0' ||
					readBuffer[offset] > '9') {
					// For "* SEARCH 3 7 12" the spaces become commas, leaving ",3,7,12".
					begin = offset + 1;
					readBuffer[offset] = ',';
					state = 2;
				}
				offset-=1;
				break;
				
			case 2:
				state = 0;
				searchCount++;
				// Numbers are taken from the end of the list, so only the last maxResults are
				// kept; with maxResults 2 the list "3 7 12" keeps 7 and 12.
				if (searchCount <= maxResults) {
					searchResults.insertElementAt(new Integer(MimeUtil.parseBufferInt(begin, end)), 0); // add number to list
					resultEnd = lastEnd;
					resultStart = begin;
					found++;
				}
				break;
			}
		}

		// Returns the kept span as one comma list, "7,12" in that example, with searchResults in
		// ascending order, since each number is inserted at index 0.
		if (found > 0) {
			return new String(readBuffer, resultStart, resultEnd - resultStart);
		}
		
		return null;
	}

	/**
	 * Will send command to server and wait for
	 * response end.
	 * 
	 * @param command
	 * @return Offset of the end of the response in the buffer
	 * @throws IOException
	 * @throws LimitException
	 */
	public int sendCommand(String command, boolean connectingToServer)
		throws IOException, LimitException {
		// Without the helper, pending unsolicited lines are read and discarded first so they are
		// not taken as this command's reply.
		if (!EMCL3.instance.settings.useReadHelper)
			while (MimeUtil.reader.available() > 0)
			readResponse(0, 0, connectingToServer, null);
		
		// generate all commands with this function to get correct responses
		// even for servers that use tag numbers
		String statusTag = "A" + tagCounter++;
		// Every command here gets the next tag, so the tagged status line can be told apart from
		// untagged data.
		writeLine(statusTag + command);

		int lineStart = 0;
		// Each line is read in line mode at the end of the previous one, so all lines of the reply
		// lie back to back in the buffer.
		int offsetok = readResponse(lineStart, 0, connectingToServer, null);
		boolean otnotallowed = false;
		boolean b = true;
		
		// Stops at the line beginning with this command's tag, or at the buffer end.
		while (!MimeUtil.matchesAt(statusTag, lineStart)) {
			// line start only needed for first iteration
			if (b) {
				// A first line that is neither the tagged status nor an untagged "*" line counts
				// as a failure.
				if (!MimeUtil.matchesChar('*', lineStart)) {
					// server did not understand request
					otnotallowed = true;
					break;
				}
				b = false;
			}
			
			// The next line starts where the previous one ended, since line mode drops CR and LF.
			lineStart = offsetok;
			
			offsetok = readResponse(lineStart,
				0, connectingToServer, null);
			
			if (lineStart >= MimeUtil.maxBufferSize) break;
		}
	
		// Checks the word after "A<n> ", e.g. "A3 NO ..." throws a LimitException.
		if (MimeUtil.matchesAt("BAD ", lineStart + statusTag.length() + 1) || 
			MimeUtil.matchesAt("NO ", lineStart + statusTag.length() + 1) || otnotallowed) {
			throw new LimitException(Strings.get(137));
		}
		
		return offsetok;
	}

	public void writeLine(String line) throws IOException, LimitException {
		// While MimeUtil.active is set and no fetch is running, only STORE, EXPUNGE, CLOSE and
		// LOGOUT lines are sent; others throw a LimitException without a message.
		try {
			// while active, only fetch commands and state changes are sent
			if (MimeUtil.active&&!commandInProgress&&line.indexOf("STORE")==-1&&line.indexOf("EXPUNGE")==-1&&line.indexOf("CLOSE")==-1&&line.indexOf("LOGOUT")==-1) throw new LimitException(null);
			
			// IMAP command lines end with CRLF.
			line += "\r\n";
			MimeUtil.writer.write(line.getBytes());
		} catch (IOException e) {
			// Clears connecting so the next checkConnection probes the server.
			MimeUtil.connecting = false;
			throw new IOException(e.getMessage());
		}
	}
	
	/*Parse body structure to vector, four entries per section:
		1 - start of section
		2 - end of section
		3 - part type
		4 - section number
	*/
	private Vector parseBodyStructure(int from, int to) {
		// Sections come out as four entries each, in order of their opening brackets; the section
		// number is a string such as "1" or "2.1".
		final int ERROR = -1;
		final int TEXT = 1;
		final int MULTIPART = 2;
		final int MESSAGE = 3;

		// The stack holds the 1-based number of every open bracket, so the closing bracket can
		// find its entry at (number - 1) * 4.
		Vector stack = new Vector();
		int sectionCount = 0;
		Vector sections = new Vector();
		int p = from;
		int side = 0;
		int mBody = 0;
		String prefix = "";
		int last_type = ERROR;
		
		try {
			do {
				// For (("TEXT" "PLAIN" ...)("TEXT" "HTML" ...) "ALTERNATIVE") the outer bracket is
				// multipart "0" and the two leaves become sections "1" and "2".
				if (MimeUtil.buffer[p] == '(') {
					// start
					side++;
					stack.addElement(new Integer(++sectionCount));

					int start = p + 1;
					int end = -1;
					int type = ERROR;
					String section = "0";

					// A bracket opens a leaf when no '(' follows it and it comes after '(' or ')',
					// at the start, or after a closed message part and a space.
					if (MimeUtil.buffer[p + 1] != '(' && (MimeUtil.buffer[p - 1] == '(' || MimeUtil.buffer[p - 1] == ')' || p == from || (last_type == MESSAGE && MimeUtil.buffer[p - 2] == ')' && MimeUtil.buffer[p - 1] == ' '))) {
					
						int space = MimeUtil.indexOfIgnoreCase(" ",
							p + 1, from + to);
						int jCount = MimeUtil.indexOfIgnoreCase(" ",
							space + 1, from + to);
						String mimeType = new String(MimeUtil.buffer, p + 1,
							space - p - 1);
						String subType = new String(MimeUtil.buffer, space + 1,
							jCount - space - 1);
						// The first two tokens give type and subtype; surrounding quotes are
						// stripped before joining them with '/'.
						if (mimeType.charAt(0) == '\"')
							mimeType = mimeType.substring(1, mimeType.length());
						
						if (mimeType.charAt(mimeType.length() - 1) == '\"')
							mimeType = mimeType.substring(0, mimeType.length() - 1);
						
						if (subType.charAt(0) == '\"')
							subType = subType.substring(1, subType.length());
						
						if (subType.charAt(subType.length() - 1) == '\"')
							subType = subType.substring(0, subType.length() - 1);
						
						mimeType += "/" + subType;
						if (mimeType.toLowerCase().indexOf("message/") != -1) {
							type = MESSAGE;
							last_type = MESSAGE;
							if (side > 1) {
								prefix += ++mBody + ".";
								mBody = 0;
								section = prefix.substring(0, prefix.length() - 1);
							} else {
								section = prefix + mBody;
							}
						} else if (MimeUtil.isKnownType(mimeType)) {
							// Known types become TEXT with the next number at this level; other
							// leaves stay ERROR and are dropped at the end.
							type = TEXT;
							section = prefix + ++mBody;
						}
					}
					
					// A bracket directly followed by another bracket opens a multipart; inside a
					// message part this needs the bracket before it to be '(' as well.
					if ((MimeUtil.buffer[p + 1] == '(' && last_type != MESSAGE) || (MimeUtil.buffer[p - 1] == '(' && MimeUtil.buffer[p + 1] == '(' && last_type == MESSAGE)) {

						type = MULTIPART;
						last_type = type;
						if (side > 1) {
							prefix += ++mBody + ".";
							mBody = 0;
							section = prefix.substring(0, prefix.length() - 1);
						} else {
							section = prefix + mBody;
						}
					}
					
					// The end slot holds -1 until the matching ')' stores its position.
					sections.addElement(new Integer(start));
					sections.addElement(new Integer(end));
					sections.addElement(new Integer(type));
					sections.addElement(new String(section));
					
				} else if (MimeUtil.buffer[p] == ')') {

					// end
					side--;
					// Binds as ((number - 1) << 2), the index of the section's first slot, e.g.
					// section 3 gives 8.
					int t = ((Integer) stack.lastElement()).intValue() - 1 << 2;
					sections.setElementAt(new Integer(p), t + 1); // save end position of section
					stack.removeElementAt(stack.size() - 1); // remove from stack
					int mType = ((Integer) sections.
						elementAt(t + 2)).intValue();
					
					// Closing a multipart or message part drops its number from prefix and
					// restores mBody to it, e.g. "2.3." becomes "2." with mBody 3, so siblings
					// continue at 4.
					if ((mType == MULTIPART || mType == MESSAGE) && prefix != null && prefix.length() > 0 &&
						prefix.charAt(prefix.length() - 1) == '.') {
						int t0 = prefix.lastIndexOf('.',
							prefix.length() - 2) + 1;
						String mBodyString = prefix.substring(t0, prefix.length() - 1);
						try {
							mBody = Integer.parseInt(mBodyString);
						} catch (Throwable th) {
							mBody = 0;
						}
						prefix = prefix.substring(0, t0);
						if (last_type == MESSAGE) {
							last_type = MULTIPART;
						}
					}
				}
			} while (++p < to && stack.size() > 0);
		} catch (Throwable th) { 
		}
		
		// ERROR entries are removed four slots at a time; i steps back so the entry shifted into
		// place is checked too.
		for (int i = 0; i < sections.size(); i += 4) {
			if (((Integer) sections.elementAt(i + 2)).intValue() ==
				ERROR) {
				sections.removeElementAt(i + 3);
				sections.removeElementAt(i + 2);
				sections.removeElementAt(i + 1);
				sections.removeElementAt(i);
				i -= 4;
			}
		}
		
		return sections;
	}

	private int literalSize;
	
	public StoredPage fetchBodyStructure(StoredPage page, String uid, boolean firstFetch) throws IOException, LimitException {
		boolean hasText = false;
		int partsEnd = 0;
		// Byte budget for the body fetch; a part is requested only if the 5000 reserved bytes plus
		// its size stay below it, e.g. a 19800 budget takes a 14000-byte part but not a 15000-byte
		// one.
		int savedMessages = MimeUtil.maxBufferSize - 200;
		int sizeLimit = this.sizeLimit;
		StringBuffer commandTemplate = new StringBuffer(100);
		boolean pModified = false;
		truncated = false;
		StringBuffer command2 = new StringBuffer(20);
		
		String s1;
		
		// UID FETCH when called with a UID, plain FETCH with a sequence number.
		if (firstFetch) {
			s1 = " UID FETCH " + uid + " (FLAGS BODYSTRUCTURE)";
		} else {
			s1 = " FETCH " + uid + " (FLAGS BODYSTRUCTURE)";
		}
		
		int offset = sendCommand(s1, false);
		
		boolean flagsDone = false;
		if (MimeUtil.indexOfIgnoreCase("FLAGS ", 0, offset - 1) > -1) {
			int ante1=offset;
			if(ante1>100) ante1=100;
			if (MimeUtil.indexOfIgnoreCase("\\SEEN", 0, ante1) > -1) {
				flagsDone = false;
			} else {
				flagsDone = true;
			}
		}
		
		// The structure starts 14 bytes after "BODYSTRUCTURE ", past the keyword and its space.
		Vector sections = parseBodyStructure(MimeUtil.indexOfIgnoreCase("BODYSTRUCTURE ", 0, offset - 1) + 14, offset);
		
		// Only TEXT sections, type 1, are read for their fields; their entries are appended to
		// bodyParts.
		for (int i = 0; i < sections.size(); i += 4) {
			if (((Integer) sections.elementAt(i + 2)).intValue()==1) {
				parsePartHeaders(page, ((Integer) sections.elementAt(i)).intValue(), ((Integer) sections.elementAt(i + 1)).intValue(), (String)sections.elementAt(i+3));
			}
		}
		
		// Without a text part, a placeholder text/plain entry with section "-1" and size "0" goes
		// first, so fetchPart reads nothing for index 0.
		if (text_parts == 0) {
			bodyParts.insertElementAt("text/plain", 0);
			bodyParts.insertElementAt("", 1);
			bodyParts.insertElementAt(charset, 2);
			bodyParts.insertElementAt("", 3);
			bodyParts.insertElementAt(String.valueOf(-1), 4);
			bodyParts.insertElementAt(String.valueOf(0), 5);
		}
		// Clears the static counters so the next message starts from zero.
		count = 0;
		text_parts = 0;
			
		String statusTag = "A" + tagCounter++;
		
		String command = firstFetch ? " UID FETCH " : " FETCH ";
		commandTemplate.append(statusTag + command + uid);
		commandTemplate.append(" (");
		
		// One page entry per six-slot group in bodyParts.
		for (int i = 0; i < bodyParts.size(); i += partFieldCount) {
			page.entryCount++;
		}
		page.charsets = new String[page.entryCount];
		page.labels = new String[page.entryCount];
		page.offsets = new int[page.entryCount];
		page.contentTypes = new String[page.entryCount];
		
		for (int i = 0; i < page.entryCount; i++) {
			int typeIndex = partFieldCount * i;
			int charsetIndex = typeIndex + 1;
			int nameIndex = typeIndex + 3;
			int sectionIndex = typeIndex + 4;
			int sizeIndex = typeIndex + 5;
			
			page.charsets[i] = (String) bodyParts.elementAt(charsetIndex);
			page.labels[i] = (String) bodyParts.elementAt(nameIndex);
			// Labels are decoded as MIME encoded words; the added space is left out by passing
			// p2.length - 1 as the end.
			if (page.labels[i] != null && page.labels[i].length() > 0) {
				byte[] p2 = (page.labels[i] + " ").getBytes();
				if (p2 != null) {
					page.labels[i] = MimeUtil.decodeWords(p2, 0, p2.length - 1, null, null, 128, true).trim();
				}
			}
			page.contentTypes[i] = ((String)bodyParts.elementAt(typeIndex));
			partSize = Integer.parseInt((String)bodyParts.elementAt(sizeIndex));
			String sectionnumber = (String)bodyParts.elementAt(sectionIndex);

			// Only the first entry can be the text body: text/plain is requested with BODY.PEEK
			// and text/html with BODY.
			if (i == 0) {
				if ((((String) bodyParts.elementAt(typeIndex)).
					toLowerCase().compareTo("text/plain")) == 0 && !sectionnumber.equals("-1")) {
					if (partSize >= 0) {
						// A body that does not fit is left out; truncated is set only if no part
						// has been requested yet.
						if (sizeLimit + partSize < savedMessages) {
							pModified = true;
							commandTemplate.append("BODY.PEEK[");
							commandTemplate.append(sectionnumber);
							commandTemplate.append(']');
						} else {
							if (!pModified) truncated = true;
						}
					}
				} else if (((((String) bodyParts.
					elementAt(typeIndex)).
					toLowerCase().
						compareTo("text/html")) == 0) && (partSize > 0)) {
		
					if (sizeLimit + partSize < savedMessages) {
						pModified = true;
						command2.append("BODY[");
						command2.append(sectionnumber);
						command2.append(']');
					} else {
						if (!pModified) truncated = true;
					}
				}
			}
				
			// add a pending text/html section to the command if it fits
			if (command2.length() > 0) {
				// The pending text/html section is added in the same pass when it fits, and
				// cleared afterwards.
				if (partSize > 0) {
					if (sizeLimit + partSize < savedMessages) {
						pModified = true;
						commandTemplate.append(command2);
						command2.delete(0, command2.length());
					} else {
						if (!pModified) truncated = true;
					}
				}
			}
			// add named parts with a section number and a size to the command
			if (bodyParts.elementAt(sectionIndex) != null && bodyParts.elementAt(sectionIndex).toString().length() > 0) {
				if (bodyParts.elementAt(sizeIndex) != null && Integer.valueOf(bodyParts.elementAt(sizeIndex).toString()).intValue() > 0) {
					if (bodyParts.elementAt(nameIndex) != null && bodyParts.elementAt(nameIndex).toString().length() > 0) {
						// Every named part with a section and a positive size is added, with a
						// leading space once the list is not empty, e.g. "(BODY.PEEK[1] BODY[2])".
						if (pModified) {
							commandTemplate.append(" BODY[");
						} else {
							commandTemplate.append("BODY[");
							pModified = true;
						}
						commandTemplate.append(bodyParts.elementAt(sectionIndex));
						commandTemplate.append("]");
					}
				}
			}	
		}
		
		commandTemplate.append(')');
		
		// When no part was requested, nothing is sent and the page keeps only its headers.
		if (pModified) {

			writeLine(commandTemplate.toString()); 
		
			// Parts are read in the order they were requested; partsEnd keeps the end offset of
			// the last one.
			for (int i = 0; i < page.entryCount; i += 1) {
				partsEnd = fetchPart(page, i);
			}
			
			// With no entries, one empty entry with the default charset is created.
			if(page.entryCount < 1) { 
				page.entryCount = 1;
				page.offsets = new int[1];
				page.charsets = new String[1];
				page.charsets[0] = MimeUtil.defaultCharset;
			}
			
			// The truncation notice is written at nilSearchPos, which moves to the end of the
			// written text.
			if (truncated) {
				// append the truncation notice
				nilSearchPos = MimeUtil.writeString(Strings.get(3), nilSearchPos, true);
			}
			
			for (int i = 0; i < page.entryCount; i++) {
				if (page.contentTypes[i] != null && page.contentTypes[i].toLowerCase().indexOf("text") != -1) {
					hasText = true;
				}
			}
			
			// no text part: add a placeholder text/plain part first in the list
			if (!hasText) {
				// Without any text part, a text/plain entry with the fallback charset and offset 0
				// is put in front and the other entries move up one slot.
				int partCount = page.entryCount + 1;
				String[] charsets = new String[partCount];
				String[] labels = new String[partCount];
				String[] contentTypes = new String[partCount];
				int[] offsets = new int[partCount];
				charsets[0] = MimeUtil.fallbackCharset;
				labels[0] = null;
				offsets[0] = 0;
				contentTypes[0] = "text/plain";
				int dst = 1;
				int src = 0;
				while (src < page.entryCount) {
					charsets[dst] = page.charsets[src];
					labels[dst] = page.labels[src];
					offsets[dst] = page.offsets[src];
					contentTypes[dst] = page.contentTypes[src];
					src++;
					dst++;
				}
				page.entryCount = partCount;
				page.charsets = charsets;
				page.offsets = offsets;
				page.labels = labels;
				page.contentTypes = contentTypes;
			}

			// wait for the tagged response
			int defaultSearchWindow = 50;
			// Reads lines after partsEnd until the tag appears within 50 bytes of the last end
			// offset.
			int offsetOK = partsEnd;
			
			while (MimeUtil.indexOfIgnoreCase(
					statusTag,
					Math.max(partsEnd, offsetOK - defaultSearchWindow),
					offsetOK + defaultSearchWindow) == -1) {
				offsetOK = readResponse(partsEnd,
					0, false, null);
				if(offsetOK < 0) {
					break;
				}
			}
		} 
		return page;
	}
		

	public int fetchPart(StoredPage page, int currentPart)
		throws IOException, LimitException {
		int leftBrace = -1;
		int rightBrace = -1;
		
		// fetchPart reads the transfer encoding from slot 2 and, under the name section, slot 3,
		// which holds the file name.
		String partType = (String)bodyParts.elementAt(currentPart * partFieldCount);
		String transferEncoding = (String)bodyParts.elementAt(currentPart * partFieldCount + 2);
		String section = (String)bodyParts.elementAt(currentPart * partFieldCount + 3);
		
		// A size of "0" stores offset 0 and resets bodyOffset without reading anything.
		if (Integer.parseInt((String)bodyParts.elementAt(currentPart * partFieldCount + 5)) == 0) {
			page.offsets[currentPart] = 0;
			bodyOffset = 0;
			return 0;
		}
		
		int lFrom;
		// Parts 0 and 1 are read from offset 0 unless part 0 was a non-text part; later parts are
		// read after bodyOffset.
		if(currentPart <= 1 && bodyRead == false) lFrom = 0;
		else lFrom = bodyOffset;
		int newOffset = lFrom;
		
		// read until the literal size of the part is known
		while (rightBrace <= leftBrace) {
			// Reads lines with their CR and LF until one carries a {size} literal marker.
			lineEnd = readResponse(lFrom, -1, false, null);
	
			if (MimeUtil.matchesIgnoreCase("-ERR", 0)) {
				throw new LimitException(Strings.get(137));
			}
		
			leftBrace = MimeUtil.indexOfChar(MimeUtil.buffer, '{', lFrom, lineEnd);
			if (leftBrace > -1) {
				rightBrace = MimeUtil.indexOfChar(MimeUtil.buffer, '}', leftBrace, lineEnd);
			}
						
			// A line without braces that has NIL after nilSearchPos gives negative positions,
			// which ends the wait.
			if ((leftBrace == -1 || rightBrace == -1) && MimeUtil.indexOfIgnoreCase("NIL", nilSearchPos, lineEnd) > 0) {
				rightBrace = -2;
				leftBrace = -3;
			}
			// Without braces the reply is taken as ended: endOfStream is set and the length parsed
			// below is 0.
			if(leftBrace < 0 && rightBrace < 0){
				endOfStream = true;
				break;
			}
		}

		// Gets the literal size from the lines read since lFrom, e.g. "{523}" gives 523.
		int length = parseLiteralSize(lFrom, lineEnd);
		
		if(length > 0) {
			// The literal is read to lFrom, over the line that announced it.
			newOffset = readResponse(lFrom, length, false, null);

			// A text/plain or text/html part whose slot-3 value is shorter than two characters is
			// stored at offset 0 and the page is saved right away.
			if (partType.compareTo("text/plain") == 0 && (section.length() < 2)) {
				decodedLength = length;
				
				// Quoted-printable and base64 bodies are decoded in place; the decoded length
				// becomes the part's end offset.
				if (transferEncoding != "" &&
					transferEncoding.toLowerCase().
					equals("quoted-printable")) {
					decodedLength = Decoder.decodeQuotedPrintable(MimeUtil.buffer, 0, decodedLength);
				} else if (transferEncoding != "" &&
							transferEncoding.toLowerCase().
								equals("base64")) {
					decodedLength = Decoder.decodeBase64(MimeUtil.buffer, 0, decodedLength);
				}
				
				page.offsets[currentPart] = decodedLength;
				try {
					StoredPage.save(page, null, (byte) 1, true, true, -1L, false, null, true);
				} catch (Exception e) {
				}
			} else if (partType.compareTo("text/html") == 0 && (section.length() < 2)) {
				// The HTML body is stored undecoded; its end offset is the literal length.
				page.offsets[currentPart] = length;
				try {
					StoredPage.save(page, null, (byte) 1, true, true, -1L, false, null, true);
				} catch (Exception e) {
				}
			} else {
				// other parts are moved behind the previous part and decoded in place
				try{
					// Later parts are moved to just after the previous part and decoded there,
					// e.g. offsets 100 and 400 with a 50-byte part 2 give target 300 and, with no
					// encoding, offsets[2] = 450.
					if (currentPart > 1 ) {
						int firstOffset = page.offsets[0];
						int target = page.offsets[currentPart - 1] - firstOffset;
						System.arraycopy(MimeUtil.buffer, bodyOffset, MimeUtil.buffer, target, length);
						decodedLength = page.offsets[currentPart - 1] - page.offsets[0] + length;
						bodyOffset = decodedLength;
					
						if (transferEncoding != "" &&
							transferEncoding.toLowerCase().
							equals("quoted-printable")) {
							decodedLength = Decoder.decodeQuotedPrintable(MimeUtil.buffer, target, decodedLength);
						} else if (transferEncoding != "" &&
								transferEncoding.toLowerCase().
							equals("base64")) {
							decodedLength = Decoder.decodeBase64(MimeUtil.buffer, target, decodedLength);
						}
						page.offsets[currentPart] = decodedLength + firstOffset;
				
					} else if (currentPart == 1) {
						// After a non-text part 0, part 1 was read after bodyOffset; it is copied
						// to offsets[0] and bodyRead is cleared.
						if(bodyRead){
							int firstOffset = page.offsets[0];
							System.arraycopy(MimeUtil.buffer, bodyOffset, MimeUtil.buffer, firstOffset, length);
							decodedLength = bodyOffset + length;
							bodyOffset = decodedLength;
							if (transferEncoding != "" &&
								transferEncoding.toLowerCase().
								equals("quoted-printable")) {
								decodedLength = Decoder.decodeQuotedPrintable(MimeUtil.buffer, firstOffset, decodedLength);
							} else if (transferEncoding != "" &&
										transferEncoding.toLowerCase().
										equals("base64")) {
								decodedLength = Decoder.decodeBase64(MimeUtil.buffer, firstOffset, decodedLength);
							}
							page.offsets[currentPart] = decodedLength + firstOffset;
							bodyRead=false;
						}else{
							// Otherwise part 1 was read at offset 0 and is copied to the end of
							// part 0.
							int firstOffset = page.offsets[0];
							int target = page.offsets[currentPart - 1] - firstOffset;
							bodyOffset = 0;
							System.arraycopy(MimeUtil.buffer, bodyOffset, MimeUtil.buffer, target, length);
							decodedLength = page.offsets[currentPart - 1] - page.offsets[0] + length;
							bodyOffset = decodedLength;
							if (transferEncoding != "" &&
								transferEncoding.toLowerCase().
								equals("quoted-printable")) {
								decodedLength = Decoder.decodeQuotedPrintable(MimeUtil.buffer, target, decodedLength);
							} else if (transferEncoding != "" &&
										transferEncoding.toLowerCase().
										equals("base64")) {
								decodedLength = Decoder.decodeBase64(MimeUtil.buffer, target, decodedLength);
							}
							page.offsets[currentPart] = decodedLength + firstOffset;
						}
					} else if (currentPart==0) {
						// A non-text part 0 stays at offset 0; bodyOffset marks where the next
						// part will be read.
						decodedLength = length;
						bodyOffset = length;
						if (transferEncoding != "" &&
							transferEncoding.toLowerCase().
							equals("quoted-printable")) {
							decodedLength = Decoder.decodeQuotedPrintable(MimeUtil.buffer, 0, decodedLength);
						} else if (transferEncoding != "" &&
									transferEncoding.toLowerCase().
									  equals("base64")) {
							decodedLength = Decoder.decodeBase64(MimeUtil.buffer, 0, decodedLength);
						} else if (transferEncoding != "" &&
									!transferEncoding.toLowerCase().equals("7bit") &&
									!transferEncoding.toLowerCase().equals("8bit") &&
									!transferEncoding.toLowerCase().equals("binary")) {
							// Encodings other than 7bit, 8bit, binary and quoted-printable are
							// decoded as base64.
							decodedLength = Decoder.decodeBase64(MimeUtil.buffer, 0, decodedLength);
						}
					
						page.offsets[currentPart] = decodedLength;
						bodyRead=true;
					}
				}catch(Exception e){
					throw new LimitException(Strings.get(137));
				}
			}
		} else if(currentPart>0){
			// An empty part ends where the previous one ended, so offsets keep increasing.
			page.offsets[currentPart] = page.offsets[currentPart-1];
		}else{
			// An empty part 0 ends at 0; if the reply ended, the page is saved as it is.
			page.offsets[currentPart]=0;
			if (endOfStream) {
				try {
					StoredPage.save(page, null, (byte) 1, true, true, -1L, false, null, true);
				} catch (Exception e) {
				}
			}
		}
		return newOffset;
	}

	
	
	private void parsePartHeaders(StoredPage page, int start, int end, String section)
	{
		// reset the values
		mediaType="";
		mediaSubtype="";
		charset="";
		sectionid="";
		filename="";
		charsetValue="";
		partSize=0;
		payloadsEnded=false;
		writing_payloads="";
		int i = start;
		int fieldIndex = 0;
		int lk = 0;
		String word = "";
		boolean sizeRead = false;
		Vector data = new Vector();
		int ante = 0;
		int faulty = 0;
		boolean escaped = false;
		int quoteCount = 0;
		int attachmentCount = 0;
		String escaped_filename = "ATT";
		boolean flag = true;
		
		// Walks one part's fields; fieldIndex counts them: 1 type, 2 subtype, 3 the bracketed
		// parameter list, 6 the transfer encoding (kept in charset), 7 the size.
		while (i <= end) {
			switch (MimeUtil.buffer[i]) {
					
				case ' ':
					i++;
					break;
	
				// A quoted field runs to a quote followed by a space; a backslash right after the
				// opening quote is stepped over.
				case '\"':
					// jump over an escaped quote
					if(MimeUtil.buffer[i + 1] == '\\'){
						i+=2;
						escaped = true;
					} 
					while (++i <= end && (MimeUtil.buffer[i] != '\"' || MimeUtil.buffer[i + 1] != ' ')) {
						word += (char) MimeUtil.buffer[i];
					}
					i += 1;
					if (escaped) {
						i += 1;
						escaped = false;
					}
					fieldIndex++;
					break;
					
				case '(': 
				// data between braces needs to be handled separately
				do {
					// Bracketed lists are split into words stored in data, so parameters lie in
					// name/value order; lk tracks bracket depth.
					if (MimeUtil.buffer[i] == '(') lk+=1;
					int c = MimeUtil.buffer[i + 1] == '\"' ? '\"' : lk > 1 ? ')' : ' ';
					
					if (lk > 1 && faulty == 0) {
						c = ')';
						ante = i + 1;
					}
					
					if (faulty != 0) {
						quoteCount++;
						c = '\"';
						if (quoteCount > 2) ante = 0;
					}
					
					if (c == '\"') i += 1;
					int offset;
					if (ante > 0) {
						offset = ante;
						if (quoteCount > 1) {
							offset -= 1;
							faulty = 0;
						} 
					} else {
						offset = i;
					}
					
					if (faulty != 0) offset = i - 1;
					if (quoteCount > 1) offset = i;

					do {          
						i += 1;
					} while (MimeUtil.buffer[i] != ')' && MimeUtil.buffer[i] != '(' && MimeUtil.buffer[i] != c);
					
					int wordEnd = i + 1;
					if (c == '\"') {
						i += 1;
					}
					
					if(MimeUtil.buffer[offset] == '\"') offset+=1;
					if(MimeUtil.buffer[wordEnd - 1] == '\"') wordEnd-=1;
					
					// Quotes at either end of a word are dropped before it is stored.
					data.addElement(new String(MimeUtil.buffer, offset, wordEnd - offset));
				
					if (MimeUtil.buffer[i + 1] == ')') {
						i = offset;
						ante = 0;
						lk -= 1;
					}
			
					if (MimeUtil.buffer[i] == ')' && c != ')') {
						lk -= 1;
					} else if (MimeUtil.buffer[i] == ')' && c == ')') {
						lk -= 2;
					} else if (MimeUtil.buffer[i] == ' ' && c == '\"' &&
							MimeUtil.buffer[i + 1] == '(') {
						i += 1;
					} else if (c == ')' && lk > 1) {
						faulty = 1;
					}
			
					if (ante > 0) i = ante;
				
				} while (MimeUtil.buffer[i] != ')' && lk >= 1);
				// A whole bracketed list counts as one field.
				fieldIndex++;
				break;
				
				case ')':
					i += 1; 
					nesting -= 1;
					break;

				/* element that is not in braces;
				 * it ends when reaching space or brace.
				 */
				default:
					// A bare token such as NIL or a number runs to a space, bracket or quote.
					for (; i <= end && MimeUtil.buffer[i] != ' '; i++) {
						if (MimeUtil.buffer[i] == '(') {
							nesting += 1;
							break;
						}
						if (MimeUtil.buffer[i] == ')') {
							nesting -= 1;
							break;
						}
						if (MimeUtil.buffer[i] == '\"') break;
						word += ((char) MimeUtil.buffer[i]);
					}
					fieldIndex++;
					break;
			}
		
			if (i > end) break;
			
			// After the parameter list, charset, name and format values are looked up in data.
			if (fieldIndex == 3) {
				charsetValue = findParam("charset", data);
				filename = findParam("name", data);
				writing_payloads = findParam("format", data);
			}
		
			if (fieldIndex == 9 && filename != "") {
				filename = findParam("name", data);
			}
		
			// The part values are cleared once, on the first type field; field 11 allows the next
			// clearing.
			if (fieldIndex == 1 && flag) {
				mediaType = "";
				mediaSubtype = "";
				charset = "";
				sectionid = "";
				filename = "";
				charsetValue = "";
				partSize = 0;
				payloadsEnded = false;
				writing_payloads = "";
				flag = false;
			}
		
			if (fieldIndex == 11) {
				flag = true;
			}
			
			// Each field value is assigned to at most one slot, by its position.
			token = word;
			word = "";
			if (token != "") {
				if (fieldIndex == 1 && mediaType == "") {
					mediaType = token;
					sectionid = section;
					token = "";
				}
					
				if (fieldIndex == 2 && mediaSubtype == "") {
					mediaSubtype = token;
					token = "";
				}
						
				// For ("TEXT" "PLAIN" ("CHARSET" "UTF-8") NIL NIL "BASE64" 1234 ...) this gives
				// type TEXT, subtype PLAIN, encoding BASE64 and, at field 7, size 1234.
				if ((fieldIndex == 6) && (mediaType != "") && (mediaSubtype != "") && charset == "") {
					charset = token;
					token = "";
				}

				if ((fieldIndex == 7) && (mediaType != "") && (mediaSubtype != "") && charset != "") {
					try {
						partSize = Integer.valueOf(token).intValue();
					} catch (NumberFormatException e) {
						partSize = 0;
					}
					sizeRead = true;
					token = "";
				}
			}
					
			// Entries are added at field 10, after the type, subtype and size are known.
			if (fieldIndex == 10 && mediaType != "" && mediaSubtype != "" && sizeRead)
			{
				// A named part with an encoding and a nonzero size is an attachment; when it is
				// the first entry and text/plain, a placeholder text/plain entry with size 0 is
				// added in front.
				if(charset != "" && filename != "" && partSize!=0){
					page.hasAttachment = true;
					mediaType = (mediaType + "/" + mediaSubtype).toLowerCase();
					if (mediaType.toLowerCase().equals("text/plain") && filename.length()>0&&bodyParts.size() == 0) {
						bodyParts.addElement("text/plain");
						bodyParts.addElement("");
						bodyParts.addElement("UTF-8");
						bodyParts.addElement("");
						bodyParts.addElement(String.valueOf(-1));
						bodyParts.addElement(String.valueOf(0));
					}
					
					bodyParts.addElement(mediaType);
					bodyParts.addElement("");
					bodyParts.addElement(charset);	
					bodyParts.addElement(filename);
					bodyParts.addElement(String.valueOf(sectionid));
					bodyParts.addElement(String.valueOf(partSize));
					
					mediaType = "";
					mediaSubtype = "";
					charset = "";
					sectionid = "";
					filename = "";
					charsetValue = "";
					partSize = 0;
					payloadsEnded = false;
					writing_payloads = "";
					continue;
				}
				// A "boundary" type is dropped and its values cleared.
				if (mediaType.toLowerCase().equals("boundary")) {
					mediaType = (mediaType + "/" + mediaSubtype).toLowerCase();
					mediaType = "";
					mediaSubtype = "";
					charset = "";
					charset = "";
					continue;
				}
				// Only the first text part of the message is added; any other type found here gets
				// a name such as "ATT0" plus MimeUtil's extension for the type.
				if (charset != "" && partSize >= 0 && text_parts<1) {
					mediaType = (mediaType + "/" + mediaSubtype).toLowerCase();
					if (mediaType.compareTo("text/html") != 0 && mediaType.compareTo("text/plain") != 0) {
						filename = escaped_filename + attachmentCount + MimeUtil.getExtension(mediaType);
						bodyParts.addElement(mediaType);
						bodyParts.addElement(charsetValue);
						bodyParts.addElement(charset);
						bodyParts.addElement(filename);
						bodyParts.addElement(String.valueOf(sectionid));
						bodyParts.addElement(String.valueOf(partSize));
						attachmentCount++;
						continue;
					}
					// The text body entry keeps an empty name, which fetchPart treats as the
					// message body.
					bodyParts.addElement(mediaType);
					bodyParts.addElement(charsetValue);
					bodyParts.addElement(charset);
					bodyParts.addElement("");
					bodyParts.addElement(String.valueOf(sectionid));
					bodyParts.addElement(String.valueOf(partSize));
					text_parts++;
				}
			}
		}
	}	

	public String findParam(String e, Vector param) {
		String found = "";
		// Reads data as name/value pairs; a name containing e in any case takes the next element,
		// and the last match wins, e.g. "name" also matches "FILENAME".
		for (int i = 0; i + 1 < param.size(); i++) {
			if (((String) param.elementAt(i)).toLowerCase().indexOf(e.toLowerCase()) > -1) {
				found = (String) param.elementAt(++i);
			}
		}
		return found;
	}
}
