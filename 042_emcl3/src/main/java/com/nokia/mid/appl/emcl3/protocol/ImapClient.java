package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AlertException;
import com.nokia.mid.appl.emcl3.CachedPage;
import com.nokia.mid.appl.emcl3.ConnectionHolder;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.EmailSettings;
import com.nokia.mid.appl.emcl3.ErrorMessages;
import com.nokia.mid.appl.emcl3.MimeParser;
import com.nokia.mid.appl.emcl3.TransferDecoder;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public final class ImapClient
{

      // internal variables
	private byte[] buffer;
	private int tagCounter;
	private int i;
	private int messageCount;
	private int searchCount;
	private boolean retrieveAll;
	private boolean inFetch;
	public String mimeType = "";
	public String mimeSubtype = "";
	public String encoding = "";
	public String fileName = "";
	public String charset = "";
	public String sectionId = "";
	public int partSize = 0;
	private Vector bodyParts;
	private int maxSize = 5000;
	private int p_per_attachment;
	private int partEntries = 6;
	private boolean bodyTruncated;
	public Vector searchResults;
	public static int textParts = 0;
	public String token = "";
	public static int level = 0;
	private int partEnd;
	private int decodedLength;

	ReadWatchdog helper = null;
	public ImapClient (byte buf[]) {
		buffer = buf;
		messageCount = -1;
		tagCounter = 0;
	}


      /*****************************
      / CONNECT :
      / Connect to remote server,
      / open an IO stream.
      / RETURN : true if success.
      *****************************/
	public final boolean connect(EmailSettings accountSettings) throws AlertException, CertificateException {
		retrieveAll = accountSettings.retrieveAll;
		tagCounter = 0;
		SocketConnection sc = null;

		try {
			// remember the existing connection
			sc = ConnectionHolder.connection;

			// open connection
			if (ConnectionHolder.connection == null) {
				ConnectionHolder.connection = ConnectionHolder.openConnection(accountSettings, true);
			}
			else {
			try {
				ConnectionHolder.connection = ConnectionHolder.openConnection(accountSettings, true);
			}
			catch (IOException e) {
				// first attempt failed, try once more
				ConnectionHolder.connection.close();
				ConnectionHolder.connection = null;
				Thread.sleep(2500);
				// connect again
				ConnectionHolder.connection = ConnectionHolder.openConnection(accountSettings, true);
				}
			catch (Exception e) {
				// rethrow if cert exception
				if (e instanceof CertificateException)
					throw (CertificateException)e;

				// first attempt failed, try once more
				Thread.yield();
				ConnectionHolder.connection.close();
				ConnectionHolder.connection = null;
				Thread.sleep(2500);
				// connect again
				ConnectionHolder.connection = ConnectionHolder.openConnection(accountSettings, true);
				}
			}

			// success
			ConnectionHolder.connected = true;

			// open io streams
			ConnectionHolder.output = ConnectionHolder.connection.openDataOutputStream();
			ConnectionHolder.input =  ConnectionHolder.connection.openDataInputStream();

			if (EMCL3.app.settings.useSsl && helper == null) {
				helper = new ReadWatchdog();
			}


			// check for server greeting
			readResponse(0,0,true, null);
			}

		// connection error
		catch (Exception e) {
			// rethrow if cert exception
			if (e instanceof CertificateException)
				throw (CertificateException)e;

			// else alert the user
			throw new AlertException(ErrorMessages.get(137));
			}
		finally {
			if (sc != null) {
				if (sc != ConnectionHolder.connection) {
					// close the replaced connection
					try {
						sc.close();
						} catch (IOException e) {}
					}
			}
		}

		return ConnectionHolder.connected;
	}


      /*************************************
      / ISALIVE :
      / Send NOOP command to keep alive
      / If connection not open, return false
      / RETURN : true if NOOP succesful.
      *************************************/
	public final boolean isAlive() {

		if (ConnectionHolder.connected) {
			return true;
			}
		try {
			// send NOOP
			sendCommand("NOOP", true);
			return true;
			}
		catch (Exception e) {
			// return false if connection closed
			if (e instanceof AlertException)
				return true;
			else
				return false;
			}
	}


      /*************************************
      / LOGIN :
      / Log into remote server and select
      / the inbox. A failed login is only
      / tolerated in read-only mode.
      *************************************/
	public final void login(EmailSettings accountSettings) throws IOException, AlertException {
		// make sure connection is open
		if (!isAlive()) {
			StreamConnection sc = ConnectionHolder.connection;

			// connection dropped, reconnect
			connect(accountSettings);

			// close the old connection
			try {
				sc.close();
				} catch (Exception e) {}

		}

		// try login
		try {
			sendCommand(" LOGIN "
				+"\""+ConnectionHolder.quote(accountSettings.receiveUser) +"\""
				+" \""+ConnectionHolder.quote(accountSettings.receivePassword)+"\"", true);
			}
		// login failed, continue only in read-only mode
		catch (AlertException e) {
			if (!ConnectionHolder.readOnly) {
				throw new AlertException(ErrorMessages.get(174), 1);
			}
			}

		// get total number of emails
		int pos;
		int dataEnd = sendCommand(" SELECT INBOX", false);
		// check number of messages
      if ( (pos = ConnectionHolder.indexOf("EXISTS", 0, dataEnd))>-1 &&
			(pos = ConnectionHolder.indexOfChar(' ', pos)) > -1) {
			int pos2 = ConnectionHolder.indexOfChar(' ', pos-1);
			messageCount = ConnectionHolder.parseNumber(pos2+1, pos-1);
      }
	}


      /*************************************
      / LOGOUT :
      / Log out of remote server.
      /************************************/
	public final void logout(boolean expunge)
	{
		if (expunge) {
			// remove marked messages
			try { expunge(); } catch (Exception e) {};
			try { sendCommand(" CLOSE", false);
			} catch (Exception e) {};

			// log out of the server
			try {
				sendCommand(" LOGOUT", false);
			} catch (Exception e) {
				} finally {
					// stop helper thread
					if (EMCL3.app.settings.useSsl && helper != null) {
						helper.stop();
					}
				}
		}
		buffer = null;
		helper = null;
		bodyParts = null;
		System.gc();
	}


      /**********************************************************************
      / FETCH MESSAGE :
		/
      / Fetch remote message by message number, or by UID if
		/ retrieveAll is true. Headers and body parts are placed
		/ in a new CachedPage.
		/
      / RETURN : the page holding the message.
      **********************************************************************/
	public final CachedPage fetchMessage(String msgNo, boolean retrieveAll)
		throws IOException, AlertException
	{
		inFetch = true;
		// collects the body parts of the message
		bodyParts = new Vector();

		// new page. this is only used while retrieving.
		CachedPage remotePage = new CachedPage(false);
		nonBaseEncoding = false;

		// retrieve all headers that we are interested in
		fetchHeaderFields(remotePage, msgNo, retrieveAll);

		// parse body parts
		inFetch = true;
		fetchBodyParts(remotePage, msgNo, retrieveAll);
		bodyParts = null;
		inFetch = false;
		System.gc();

		return remotePage;
	}


      /*************************************************************
		/ FETCH HEADERS :
      / Fetch headers of a message by its remote message number.
		/ Results are placed in 'localPage'.
      / RETURN : the page passed in.
      *************************************************************/
	public final CachedPage fetchHeaders(CachedPage localPage, int msgNo)
		throws IOException, AlertException
	{
		return fetchHeaderFields(localPage, String.valueOf(msgNo), false);
	}


	public final CachedPage fetchHeaderFields(CachedPage localPage, String msgNo, boolean retrieveAll)
		throws IOException, AlertException
	{
		inFetch = true;
		int startIndex = -1, endIndex = -1;
		String command;
		StringBuffer fetchStr = new StringBuffer(100);

		// construct fetchStr
		// BODY.PEEK to avoid setting SEEN
		fetchStr.append(" (BODY.PEEK[HEADER.FIELDS"
			+" (FROM DATE SUBJECT TO REPLY-TO CONTENT-TYPE IMPORTANCE X-PRIORITY CC)]<0.");

		fetchStr.append(56120);

		fetchStr.append('>');
		fetchStr.append(')');

		// fetch response terminates at this
		String endOfFetch = new StringBuffer().append("A").append(tagCounter++).toString();
		command = endOfFetch + " OK";

		// prepare request string
		// BODY.PEEK causes the FETCH to not set the \Seen flag. By default
		// FETCH implies '\Seen' flag is set
		if (retrieveAll)
			writeLine(endOfFetch + " UID FETCH " + msgNo + fetchStr);
		else
			writeLine(endOfFetch + " FETCH " + msgNo + fetchStr);

		// read in start of response
		while(endIndex <= startIndex) {
			// start reading response into buffer
			int end = readResponse(0,0,false, null);

			// in case error
			if (ConnectionHolder.startsWithAt("-ERR", 0))
				throw new AlertException(ErrorMessages.get(137));

			// get start of the msg
			startIndex = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, '{', 0, end);
			if (startIndex>-1)
				endIndex = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, '}', startIndex, end);

			// handle nil fetch
			if (ConnectionHolder.indexOf("NIL", p_per_attachment, end)>0){
				startIndex = -3;
				endIndex = -2;
				}
			}

		// length of the header literal
		i = ConnectionHolder.parseNumber(startIndex+1, endIndex-1);

		// read in until length reached
		i = readResponse(0, i, false, null);

		// found, parse headers
		MimeParser.parseHeaders(localPage, 0, i, -1, 1);

		// read in until the tagged "OK" is found
		int begin = i;
		while (ConnectionHolder.indexOf(command, Math.max(0, begin-100), begin+100) == -1
				&& (begin = readResponse(0, 0, false, null)) >= 0) {
			}

		inFetch = false;
		return localPage;
	}


	//*************************************************************
	// FETCH UID RANGE :
	// Fetch the sizes of messages in a range of message numbers.
	// ARGUMENTS :
	//    last : the message number that will not be included
	//    latest : the message number that will be included
	// RETURN : array of sizes
	//***************************************************************
	public final String[] fetchUidRange(int last, int latest) throws IOException, AlertException {
		int previous = last <= 0 ? 1 : last;
		return fetchSizes(previous + ":" + latest, latest-previous+1, false);
	}


	//*************************************************************
	// FETCH UIDS :
	// Fetch a list of uids of remote messages from the server.
	// ARGUMENTS :
	//    last : the message number that will not be included
	//    latest : the message number that will be included
	//    prevHighest: maximum number of unseen messages to use
	// RETURN : array of uids
	//***************************************************************
	public final String[] fetchUids(int last, int latest, int prevHighest) throws IOException, AlertException {

		String[] uids = null;
		int sessionTotal = latest - last;

		// ArrayList of all the new uids
		String searchResult;
		String rangeString;

		// no new msgs
		if (sessionTotal == 0 && !retrieveAll) {
			return uids;
		}

		// write SEARCH to server to get list of newmsgs since session start
		if (retrieveAll) {
			// searchResult contains the msgNos of all unseen msgs
			if ( (searchResult = searchUnseen(prevHighest))==null)
				return null;

			if (searchResult.length() < 0)
				return null;

			// get uids for the unread msgs
			rangeString = "B1 FETCH "+searchResult+" (UID)";
			sessionTotal = searchResults.size();
		}
		else {
			// get unread msgs since session start msn + 1
			rangeString = "B1 FETCH "+((last + 1))+":"+latest+" (UID)";
		}

		writeLine(rangeString);

		return uids = readTaggedValues(sessionTotal, 0, "B1 OK", "UID");
	}


	public final String[] fetchUidList(String[] uids) throws IOException, AlertException {
		String idList = "";

		// create a string of all size fetch commands
		if (uids != null) {
			for (int i = 0; i < uids.length; i++) {
				if (idList.length() > 0)
					idList += ",";
				idList += uids[i];
				}

			// return available sizes on server for passed in uid list
			return fetchSizes(idList, uids.length, true);
			}

		return null;
	}


	//***************************************************************
	// FETCH SIZES :
	// Fetch the RFC822.SIZE of remote messages from the server.
	// ARGUMENTS :
	//		rangeString : message numbers or uids to fetch
	//		sessionTotal : number of expected results
	//		uid : true if rangeString holds uids
	// RETURN : array of sizes
	//***************************************************************
	private String[] fetchSizes(String rangeString, int sessionTotal, boolean uid) throws IOException, AlertException {
		// no fetch range defined/...
		if (sessionTotal <= 0) {
			return null;
		}
		String uid_sizes[] = null;

		int tag = tagCounter++;
		String endOfFetch = new StringBuffer().append("A").append(tag).toString();
		String endOfFetchOK = endOfFetch + " OK";

		// write request
		writeLine(endOfFetch + (uid ? " UID" : "") + " FETCH " + rangeString +" (RFC822.SIZE)");

		return uid_sizes = readTaggedValues(sessionTotal, 0, endOfFetchOK, "RFC822.SIZE");
	}


	private String[] readTaggedValues(int arraySize, int firstArrayIndex, String endOfFetchOK, String fieldType) throws IOException, AlertException {
	      // Create a result array to use for return
		// this is necessary since some messages might not have size info. this leaves
		// null holes in the array.
		String[] resultArray = new String[arraySize];

		int pos = firstArrayIndex;

		int begin;
		int end;
		int p = -1;
		boolean outOfData = false;
		int arrayIndex = 0;

		// fetch all values from the buffer
		// read in server data
		while (!outOfData) {
			end = readResponse(pos,0,false, endOfFetchOK);
			outOfData = (end+pos) != 4999 && end > 0;

			// find value in server data string
			while (pos < end && arrayIndex < resultArray.length) {
				begin = ConnectionHolder.indexOfBytes(ConnectionHolder.buffer, fieldType, pos, end);
				begin += fieldType.length()+1;
				if (begin > pos+fieldType.length()) {
					// value ends at a space or a closing bracket
					int valueEnd = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, ' ', begin, end);

					p = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, ')', begin, end);
               if (p < valueEnd || ( valueEnd < 0 && p >0 ) ){
                  valueEnd = p;
               }

					// extract value from server data
					resultArray[arrayIndex++] = new String(ConnectionHolder.buffer, begin, valueEnd-begin);

					// index on next value
					pos = valueEnd + resultArray[arrayIndex-1].length();
					}
				else {
					// no further values in the response
					break;
					}
				}
			}

		System.gc();
		return resultArray;
	}


      /**********************************************
	   / READ RESPONSE :
		/ Read response into the buffer.
		/ Method blocks until the response
		/ is detected as complete, or throws
		/ an error.
	   / RETURN : the end offset in the buffer.
	   **********************************************/
	private int readResponse(int begin, int length, boolean tightenLoops, String expectBackString) throws IOException, AlertException {
		// do a read
		int offset = begin;
		int respSize = length;

		try {
			int available;
			int bytesRead;
			boolean done = false;
			int limit = begin + length;

			long readTime = System.currentTimeMillis();

			// loop until response OK
		while (!done){
			done = false;

			// check for time-out
			if (tightenLoops) {
				if (System.currentTimeMillis() - readTime > 60000) {
					throw new AlertException(ErrorMessages.get(137));
				}
				}

			// check for buffer limit
			if (offset < 56320) {
				if (EMCL3.app.settings.useSsl) {
					offset = readResponseViaReader(offset, expectBackString != null ? -1 : length, expectBackString);
					done = true;
					}
				else {
					available = (ConnectionHolder.input.available());
					bytesRead = 0;

					if (available > 0) {
						// read until the expected string is found
						if (expectBackString != null) {
							// no limit to read
							bytesRead = ConnectionHolder.input.read(ConnectionHolder.buffer, offset, available);

							// index next read location in buffer
							offset += bytesRead;
							}

						// read set amount of data
						else {
							if (length > 0) {
								int room = ConnectionHolder.buffer.length - offset;
								if (room <= 0)
									return offset;

								bytesRead = ConnectionHolder.input.read(ConnectionHolder.buffer, offset,
									Math.min(Math.min(available, respSize), room));

								respSize -= bytesRead;

								// check for error
								if (bytesRead <= -1)
									return offset;

								// index next read location in buffer
								offset += bytesRead;
								}

							// read next byte (read to new-line)
							else if (length == 0) {
								bytesRead = ConnectionHolder.input.read();
								if (bytesRead == -1)
									return offset;

								// line breaks are not stored
								if (bytesRead != '\r' && bytesRead != '\n') {
									buffer[offset++] = (byte)bytesRead;
									}
								}

							// read until explicit -1
							else if (length < 0) {
								bytesRead = ConnectionHolder.input.read();
								if (bytesRead == -1)
									return offset;
								else
									buffer[offset++] = (byte)bytesRead;
								}
							}

							done = isResponseComplete(length, bytesRead, offset, limit, respSize, expectBackString);
					}

					// no data available, yield
					else {
						Thread.yield();
					}
				}
				}

			// out of buffer space
			else {
				return offset;
			}
			}
		}
		catch (IOException e) {
			ConnectionHolder.connected = false;
			throw e;
			}

		return offset;
	}


	private int readResponseViaReader(int offset, int length, String expectBackString) throws IOException {
		offset = helper.readUntil(offset, length, expectBackString);
		return offset;
	}


	private static boolean isResponseComplete(int length, int bytesRead, int offset, int limit, int respSize, String expectedLine) {
		boolean done = false;

		if (expectedLine != null) {
			if (bytesRead > 0) {
				// lookForLine
				int begin = offset - bytesRead - expectedLine.length();
				int confirmedLine = Math.max(begin, Math.max(0, offset-1024));

				// search for string
				int confirmedIndex = ConnectionHolder.indexOfBytes(ConnectionHolder.buffer, expectedLine.getBytes(), confirmedLine, offset, true);

				// line found, break
				if (confirmedIndex != -1)
					done = true;
					}
			}

		// read until all bytes read
		else if (length > 0) {
			// limit reached
			if (offset >= limit)
				done = true;

			// error occurred
			else if (bytesRead <= -1) {
				done = true;
				}

			else if (respSize <= 0)
				done = true;
			}

		// read until new-line found
		else {
			if (bytesRead == (byte) '\n') {
				done = true;
			}
		}

		return done;
	}


	//********************************************
	// parseLiteralLength:
	// Parse the literal length {n} found
	// between begin and end in the buffer.
	// return 0 if none found
	//********************************************
	private static int parseLiteralLength(int begin, int end) {

		int pos_start = begin;	// position in buffer
		String numeric = "";

		// get the NUMERIC
		while (pos_start <= end) {

			// skip until the first '{'
			if (ConnectionHolder.buffer[pos_start] != '{') {
				pos_start++;
				continue;
				}

			pos_start++;
			while (pos_start <= end && pos_start < ConnectionHolder.buffer.length
					&& ConnectionHolder.buffer[pos_start] != '}') {
				numeric = numeric +
				(char) ConnectionHolder.buffer[pos_start++];
				}
			break;
			}

		// parse the length of the message
		if (numeric != "" && numeric.length() > 0) {
			try {
				return Integer.parseInt(numeric.trim());
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		else
			return 0;
	}


	//*****************************************
	// EXPUNGE :
	// Remove all messages marked as deleted
	// on server.
	//*****************************************
	public final void expunge() throws IOException, AlertException {
		sendCommand(" EXPUNGE", false);
	}


	//********************************************
	// SET FLAGS :
	// Set the flags for a set of UIDS
	//********************************************
	public final void setFlags(String uids, byte newFlag) throws IOException, AlertException {
		sendFlagCommand(newFlag, uids, true);
	}


	//********************************************
	// SET FLAGS :
	// Set the flags for a message by its
	// message number
	//********************************************
	public final void setFlagsByNumber(int msgNo, byte newFlag) throws IOException, AlertException {
		sendFlagCommand(newFlag, String.valueOf(msgNo), false);
	}


	private void sendFlagCommand(byte newFlag, String uids, boolean uid) throws IOException, AlertException {
		String flagCmd = (uid ? " UID" : "") + " STORE "+uids;

		switch(newFlag) {
			case 1:
				flagCmd = flagCmd + " +FLAGS (\\SEEN)";
				break;

			case 2:
				flagCmd = flagCmd + " -FLAGS (\\SEEN)";
				break;

			case 3:
				flagCmd = flagCmd + " +FLAGS (\\DELETED)";
				break;

			default:
				break;
			}

		sendCommand(flagCmd, false);
	}


	//********************************************
	// PARSE BODYSTRUCTURE :
	// Returns entries of 4 elements each:
	// part start, part end, part kind
	// (1 attachment, 2 multipart, 3 message)
	// and section number.
	//********************************************
	private final static Vector parseBodyStructure(int sequence, int sequence_length) {
		Vector partStack = new Vector();
		int partCount = 0;
		Vector partNos = new Vector();
		int i = sequence;
		int depth = 0;
		int sub_v = 0;
		String lastPartNo = "";

		// kind of the last opened section
		int codedSectionParts = -1;

		try {
			do {

				// new part found
				if(ConnectionHolder.buffer[i] == '(') {
					depth++;
					partStack.addElement(new Integer(++partCount));
					int partStart = i + 1;
					int v = -1;
					String partNo = "0";

					// check for a part with a content type
					if (ConnectionHolder.buffer[i+1] != '(' && (ConnectionHolder.buffer[i-1] == '(' ||
						ConnectionHolder.buffer[i-1] == ')' || i == sequence ||
						(codedSectionParts == 3 && ConnectionHolder.buffer[i-2] == ')' && ConnectionHolder.buffer[i-1] == ' ')
						)) {

						// type and subtype are the first two tokens
						int ii = ConnectionHolder.indexOf(" ", i+1, sequence_length+sequence);
						int jj = ConnectionHolder.indexOf(" ", ii+1, sequence_length+sequence);

						String MCT = new String(ConnectionHolder.buffer, i+1, ii-i-1);
						String Subtyp = new String(ConnectionHolder.buffer, ii+1, jj-ii - 1);

						// remove leading '"'
						if (MCT.charAt(0) == '"')
							MCT = MCT.substring(1, MCT.length());

						// cut off last '"'
						if (MCT.charAt(MCT.length()-1) == '"')
							MCT = MCT.substring(0, MCT.length()-1);

						// remove leading '"'
						// cut off last '"'
						if (Subtyp.charAt(0) == '"') Subtyp = Subtyp.substring(1, Subtyp.length());
						if (Subtyp.charAt(Subtyp.length()-1) == '"')
						Subtyp = Subtyp.substring(0, Subtyp.length()-1);

						// determine content type
						String contentType = MCT + "/" + Subtyp;

						if (contentType.toLowerCase().indexOf("message/") != -1) {
							v = 3;
							codedSectionParts = 3;
							if (depth > 1) {
								lastPartNo = lastPartNo+String.valueOf(++sub_v)+".";
								sub_v = 0;
								partNo = lastPartNo.substring(0, lastPartNo.length()-1);
								}
							else
								partNo = lastPartNo + String.valueOf(sub_v);
            }
						// ATTACHMENTS
						else if (ConnectionHolder.isAttachmentType(contentType)) {
							v = 1;
							partNo = lastPartNo + String.valueOf(++sub_v);
							}
						}

					// opening of a nested section.
					if (ConnectionHolder.buffer[i+1] == '(' && codedSectionParts != 3 ||
						(ConnectionHolder.buffer[i-1] == '(' &&
						ConnectionHolder.buffer[i+1] == '(' && codedSectionParts == 3)) {
						v = 2;
						codedSectionParts = 2;
						if (depth > 1) {
							lastPartNo = lastPartNo+String.valueOf(++sub_v)+".";
							sub_v = 0;
							partNo = lastPartNo.substring(0, lastPartNo.length()-1);
              }
						else
							partNo = lastPartNo + String.valueOf(sub_v);
						}

					partNos.addElement(new Integer(partStart));
					partNos.addElement(new Integer(-1));
					partNos.addElement(new Integer(v));
					partNos.addElement(new String(partNo));
				}

				// end of a part
				else if(ConnectionHolder.buffer[i] == ')'){
					depth--;

					// entry of the part being closed
					int entry = (((Integer) partStack.lastElement()).intValue() - 1) * 4;
					partNos.setElementAt(new Integer(i), entry+1);
					partStack.removeElementAt(partStack.size()-1);

					// leaving a section: restore the parent section number
					int t = ((Integer) partNos.elementAt(entry+2)).intValue();

					if ((t == 2 || t == 3) && lastPartNo != null && lastPartNo.length() > 0
							&& lastPartNo.charAt(lastPartNo.length()-1) == '.') {
						int charIndex = lastPartNo.lastIndexOf('.', lastPartNo.length()-2) + 1;
						String secondLevelPart = lastPartNo.substring(charIndex, lastPartNo.length()-1);
						try {
						sub_v = Integer.parseInt(secondLevelPart);
						} catch (Throwable e) { sub_v = 0; }
						lastPartNo = lastPartNo.substring(0, charIndex);

						// reset to normal extracting
						if (codedSectionParts == 3)
							codedSectionParts = 2;
						}
				}
			}
			while (++i < sequence_length && partStack.size() > 0);
			}
		catch(Throwable e) {
		}

		// drop entries that are neither attachments nor sections
		for (int ii = 0;ii<partNos.size(); ii += 4) {
			if (((Integer) partNos.elementAt(ii+2)).intValue() == -1) {
				partNos.removeElementAt(ii+3);
				partNos.removeElementAt(ii+2);
				partNos.removeElementAt(ii+1);
				partNos.removeElementAt(ii);
				ii -= 4;
			}
		}

		return partNos;
	}


	private CachedPage fetchBodyParts(CachedPage remotePage, String msgNo, boolean retrieveAll)
		throws IOException, AlertException
	{
		boolean pText = false;
		bodyTruncated = false;
		int begin = 0;         // end of the fetched parts in buffer
		int maxBufferSize = 56120;
		int v = maxSize;

		StringBuffer cmdBuffer = new StringBuffer(100);
		StringBuffer flagsBuffer;
		Vector partNos;
		String command;

		boolean partFound = false;
		StringBuffer asParts = new StringBuffer(20);
		String endOfFetch;
		String endOfFetchOK;

		int index;

		if (retrieveAll) {
			flagsBuffer = new StringBuffer();
			command = " UID FETCH ";
			}
		else {
			flagsBuffer = new StringBuffer();
			command = " FETCH ";
			}

		int responseEnd = sendCommand(flagsBuffer.append(command).append(msgNo).append(" (FLAGS BODYSTRUCTURE)").toString(), false);

		// look for the seen flag at the start of the response
		if (ConnectionHolder.indexOf("FLAGS ", 0, responseEnd-1) >-1) {
			int flagsEnd = responseEnd;
			if (responseEnd > 100)
				flagsEnd = 100;
			ConnectionHolder.indexOf("\\SEEN", 0, flagsEnd);
		}

		// get the beginning of the BODYSTRUCTURE field
		// parse the Bodystructure
		index = ConnectionHolder.indexOf("BODYSTRUCTURE ",0, responseEnd-1);

		partNos = parseBodyStructure(index+14, responseEnd);

		// parse the headers of all attachment parts
		for (index = 0;index<partNos.size(); index += 4) {
			int type = ((Integer) partNos.elementAt(index+2)).intValue();

			if (type == 1) {
				parseMimeHeaders(remotePage, ((Integer)(partNos.elementAt(index))).intValue(),
					((Integer)(partNos.elementAt(index+1))).intValue(), (String)(partNos.elementAt(index+3)));
				}
		}

		// no text part found, add a plain text entry
		if (textParts == 0) {
			bodyParts.insertElementAt("text/plain", 0);
			bodyParts.insertElementAt("", 1);
			bodyParts.insertElementAt(encoding, 2);
			bodyParts.insertElementAt("", 3);
			bodyParts.insertElementAt(String.valueOf(-1), 4);
			bodyParts.insertElementAt(String.valueOf(0), 5);
			}

		textParts = 0;

		// fetch response terminates at this
		endOfFetch = new StringBuffer().append("A").append(tagCounter++).toString();
		endOfFetchOK = endOfFetch + " OK";

		// prepare request
		cmdBuffer.append(endOfFetch + command + msgNo);

		// set returned part
		cmdBuffer.append(" (");

		for (index = 0;index<bodyParts.size(); index += partEntries) {
			remotePage.entryCount++;

			}

		remotePage.contentTypes = new String[remotePage.entryCount];
		remotePage.rmsNames = new String[remotePage.entryCount];
		remotePage.offsets = new int[remotePage.entryCount];
		remotePage.mimeTypes = new String[remotePage.entryCount];

		// build the part list of the fetch command
		for (index = 0;index<remotePage.entryCount; index++) {
			int offset1 = partEntries*index;
			int offset2 = offset1 + 1;
			// 2 skipped as it is encoding
			int offset4 = offset1 + 3;
			int index_partNo = offset1 + 4;
			int partSize_index = offset1 + 5;
			remotePage.contentTypes[index] = (String) bodyParts.elementAt(offset2);
			remotePage.rmsNames[index] = (String) bodyParts.elementAt(offset4);

			// append a space since the conversion stops one byte before the end
			if (remotePage.rmsNames[index] != null && remotePage.rmsNames[index].length()>0) {
				byte[] name =
					new StringBuffer().append(remotePage.rmsNames[index]).append(" ").toString().getBytes();

				if (name != null) {
					remotePage.rmsNames[index] = ConnectionHolder.convert(name, 0, name.length-1, null, null, 128, true).trim();
					}
			}

			remotePage.mimeTypes[index] = (String) bodyParts.elementAt(offset1);
			partSize = Integer.parseInt( (String) bodyParts.elementAt(partSize_index));
			String partNo = (String) bodyParts.elementAt(index_partNo);

			if (index == 0) {

				// simple plain/text message, check size
				if ( ((String) bodyParts.elementAt(offset1)).toLowerCase().compareTo("text/plain") == 0 && !partNo.equals("-1")) {

					// only fetch if size is known AND less than max
					if (partSize >= 0 ) {
						if (v + partSize < maxBufferSize) {
							partFound = true;
							cmdBuffer.append("BODY.PEEK[");
							cmdBuffer.append(partNo);
							cmdBuffer.append(']');
							}
						else if (partFound == false) {
						// partial body is available
						bodyTruncated = true;
						}
					}
				}

				// html/text
				else if ( ((String) bodyParts.elementAt(offset1)).toLowerCase().compareTo("text/html") == 0
						&& partSize > 0) {

					if (v + partSize < maxBufferSize) {
						partFound = true;
						asParts.append("BODY[");
						asParts.append(partNo);
						asParts.append(']');
						}
					else if (partFound == false) {
						// partial body is available
						bodyTruncated = true;
						}
					}
				}

			if (asParts.length() > 0 && partSize > 0) {
        if (v + partSize < maxBufferSize) {
					partFound = true;
           // append to fetch stem
           cmdBuffer.append(asParts);

					// prep for reuse
					asParts.delete(0, asParts.length());
					}
            else if (partFound == false){
               // data truncated!
               bodyTruncated = true;
					}
				}

			// named part with a section number and size
			if (bodyParts.elementAt(index_partNo) != null
					&& bodyParts.elementAt(index_partNo).toString().length()>0

					&& bodyParts.elementAt(partSize_index) != null
					&& Integer.valueOf(bodyParts.elementAt(partSize_index).toString()).intValue()>0

					&& bodyParts.elementAt(offset4) != null
					&& bodyParts.elementAt(offset4).toString().length()>0) {

				if (partFound)
					cmdBuffer.append(" BODY[");
				else {
					cmdBuffer.append("BODY[");
					partFound = true;
					}

				cmdBuffer.append(bodyParts.elementAt(index_partNo));
				cmdBuffer.append("]");
				}
				}

		// close query
		cmdBuffer.toString();
		cmdBuffer.append(')');

		// request has been constructed
		if (partFound) {
			// write request to server
			writeLine(cmdBuffer.toString());

			for (index = 0;index<remotePage.entryCount; index++) {
				// get the requested part
				begin = fetchPart(remotePage, index);
			}

			// if page has no fetched entries
			if (remotePage.entryCount < 1) {
				remotePage.entryCount = 1;
				remotePage.offsets = new int[1];
				remotePage.contentTypes = new String[1];
				remotePage.contentTypes[0] = ConnectionHolder.defaultName;
			}

			// see if result was truncated
			if (bodyTruncated)
				p_per_attachment = ConnectionHolder.indexOf(ErrorMessages.get(3), p_per_attachment, true);

			// check for plain/text entries
			for (index = 0;index<remotePage.entryCount; index++) {
				if (remotePage.mimeTypes[index] != null &&
					remotePage.mimeTypes[index].toLowerCase().indexOf("text") != -1) {
					pText = true;
					}
				}

			if (pText == false) {
				String addedContentTypes[] = new String[remotePage.entryCount+1];
				String rmsNames[]  = new String[remotePage.entryCount+1];
				String addedMimeTypes[]  = new String[remotePage.entryCount+1];
				int offsetNumbers[]  = new int[remotePage.entryCount+1];

				// set new plain/text entry
				addedContentTypes[0] = ConnectionHolder.rootContentType;
				rmsNames[0] = null;
				offsetNumbers[0] = 0;
				addedMimeTypes[0] = "text/plain";

				// copy old entries
				int newCnt=1;
				for (index = 0;index<remotePage.entryCount; newCnt++, index++) {
					addedContentTypes[newCnt] = remotePage.contentTypes[index];
					rmsNames[newCnt] = remotePage.rmsNames[index];
					offsetNumbers[newCnt] = remotePage.offsets[index];
					addedMimeTypes[newCnt] = remotePage.mimeTypes[index];
					}

				// assign temp entries to new page
				remotePage.entryCount = remotePage.entryCount + 1;
				remotePage.contentTypes = addedContentTypes;
				remotePage.offsets = offsetNumbers;
				remotePage.rmsNames = rmsNames;
				remotePage.mimeTypes = addedMimeTypes;
			}

			// read in until the tagged response is found
			int searchWithin = 50;
			int startIndex = begin;
			while (ConnectionHolder.indexOf(endOfFetch, Math.max(begin, startIndex-searchWithin), startIndex+searchWithin) == -1
					&& (startIndex = readResponse(begin,0,false, null)) >= 0) {
				}
			}

			return remotePage;
		}


      /******************************************************************
		/ FETCH PART :
		/ Read one part of the fetch response into the buffer, decode
		/ it and set the offset of the entry in the page.
		/ Return the end of the data read.
		******************************************************************/
	private int fetchPart(CachedPage localCfPage, int index_partNo)
		throws IOException, AlertException
	{
		int literalOpenCurlBracket = -1;
		int literalCloseCurlBracket = -1;
		int begin = 0;
		int end;

		String contentType;
		String rmsName;
		String encoding;
		int partSize;

		contentType = (String) bodyParts.elementAt(index_partNo*partEntries+0);
		encoding = (String) bodyParts.elementAt(index_partNo*partEntries+2);
		rmsName = (String) bodyParts.elementAt(index_partNo*partEntries+3);

		partSize = Integer.parseInt( (String) bodyParts.elementAt(index_partNo*partEntries+5));

		// empty part
		if (partSize == 0) {
			localCfPage.offsets[index_partNo] = 0;
			retrieveCount = 0;
			return 0;
			}

		// adjust read home to current buffer position
		if (index_partNo > 1 || nonBaseEncoding) {
			begin = retrieveCount;
			}
		end = begin;

			// loop until the literal length is in buffer
			while(literalCloseCurlBracket <= literalOpenCurlBracket) {

				partEnd = readResponse(begin,-1,false, null);
				if (ConnectionHolder.startsWithAt("-ERR", 0))
					throw new AlertException(ErrorMessages.get(137));

				// get start of the msg
				literalOpenCurlBracket = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, '{', begin, partEnd);
				if (literalOpenCurlBracket>-1)
					literalCloseCurlBracket = ConnectionHolder.indexOfByte(ConnectionHolder.buffer, '}', literalOpenCurlBracket, partEnd);

				// handle nil part
				if ((literalOpenCurlBracket == -1 || literalCloseCurlBracket == -1)
						&& ConnectionHolder.indexOf("NIL", p_per_attachment, partEnd) >0) {
					literalCloseCurlBracket = -2;
					literalOpenCurlBracket = -3;
					}

				// no literal, end of response reached
				if (literalOpenCurlBracket < 0 && literalCloseCurlBracket < 0) {
					endReached = true;
					break;
					}
				}


		// get part size
		int size = parseLiteralLength(begin, partEnd);

		// the part cannot extend past the end of the buffer
		if (size > ConnectionHolder.buffer.length - begin)
			size = ConnectionHolder.buffer.length - begin;

		if (size  > 0) {
			//  read until exact length of streamed data
			end = readResponse(begin,size,false,null);

			// plain text body
			if (contentType.compareTo("text/plain") == 0 && rmsName.length()<2) {
				decodedLength = size;

				// check for different char encoding
				if (encoding != "" && encoding.toLowerCase().equals("quoted-printable")) {
					decodedLength = TransferDecoder.decodeQuotedPrintable(ConnectionHolder.buffer, 0, decodedLength);
					}
				else if (encoding != "" && encoding.toLowerCase().equals("base64")) {
					decodedLength = TransferDecoder.decodeBase64(ConnectionHolder.buffer, 0, decodedLength);
					}

				// update plain/text section offset,
				localCfPage.offsets[index_partNo] = decodedLength;

					// save data
					try {
					CachedPage.storePageFor(localCfPage, null, 1, true, -1L, false, null, true);
					} catch (Exception e) {}
				}

			// html body
			else if (contentType.compareTo("text/html") == 0 && rmsName.length()<2) {
				localCfPage.offsets[index_partNo] = size;

				// save data
				try {
					CachedPage.storePageFor(localCfPage, null, 1, true, -1L, false, null, true);
					} catch (Exception e) {}
			}

			// ATTACHMENT PARTS
			else {
				try {
				if (index_partNo > 1) {
					int startAt = localCfPage.offsets[0];

						// move the part right after the previous one
						int startFrom = localCfPage.offsets[index_partNo-1]-startAt;
						System.arraycopy(ConnectionHolder.buffer, retrieveCount, ConnectionHolder.buffer, startFrom, size);

						decodedLength = localCfPage.offsets[index_partNo-1] - localCfPage.offsets[0] + size;
						retrieveCount = decodedLength;

						// check for different char encoding
						if (encoding != "" && encoding.toLowerCase().equals("quoted-printable")) {
							decodedLength = TransferDecoder.decodeQuotedPrintable(ConnectionHolder.buffer, startFrom, decodedLength);
							}
						else if (encoding != "" && encoding.toLowerCase().equals("base64")) {
							decodedLength = TransferDecoder.decodeBase64(ConnectionHolder.buffer, startFrom, decodedLength);
							}

						localCfPage.offsets[index_partNo] = decodedLength+startAt;
					}

				else if (index_partNo == 1) {
					if (nonBaseEncoding) {
						int destLocation = localCfPage.offsets[0];

						// move the part after the first part
						System.arraycopy(ConnectionHolder.buffer, retrieveCount, ConnectionHolder.buffer, destLocation, size);

						decodedLength = retrieveCount + size;
						retrieveCount = decodedLength;

						// check for different char encoding
						if (encoding != "" && encoding.toLowerCase().equals("quoted-printable")) {
							decodedLength = TransferDecoder.decodeQuotedPrintable(ConnectionHolder.buffer, destLocation, decodedLength);
							}
						else if (encoding != "" && encoding.toLowerCase().equals("base64")) {
							decodedLength = TransferDecoder.decodeBase64(ConnectionHolder.buffer, destLocation, decodedLength);
							}

						localCfPage.offsets[index_partNo] = decodedLength + destLocation;

						// reset to normal
						nonBaseEncoding = false;
            }
					else {
					int destLocation = localCfPage.offsets[0];
					int startAt = localCfPage.offsets[index_partNo-1]-destLocation;
						retrieveCount = 0;

						System.arraycopy(ConnectionHolder.buffer, retrieveCount, ConnectionHolder.buffer, startAt, size);

            decodedLength = localCfPage.offsets[index_partNo-1]- localCfPage.offsets[0] + size;
						retrieveCount = decodedLength;

						// check for different char encoding
						if (encoding != "" && encoding.toLowerCase().equals("quoted-printable")) {
							decodedLength = TransferDecoder.decodeQuotedPrintable(ConnectionHolder.buffer, startAt, decodedLength);
            }
						else if (encoding != "" && encoding.toLowerCase().equals("base64")) {
							decodedLength = TransferDecoder.decodeBase64(ConnectionHolder.buffer, startAt, decodedLength);
            }

						localCfPage.offsets[index_partNo] = decodedLength + destLocation;
            }
          }

        else if (index_partNo == 0) {
					decodedLength = size;

					// set how much was read so that the next part
					// will start after it
					retrieveCount = size;

					if (encoding != "" && encoding.toLowerCase().equals("quoted-printable")) {
						decodedLength = TransferDecoder.decodeQuotedPrintable(ConnectionHolder.buffer, 0, decodedLength);
						}
					else if (encoding != "" && encoding.toLowerCase().equals("base64")) {
						decodedLength = TransferDecoder.decodeBase64(ConnectionHolder.buffer, 0, decodedLength);
            }

					localCfPage.offsets[index_partNo] = decodedLength;
					nonBaseEncoding = true;
				}
        }
        catch (Exception e) {
					throw new AlertException(ErrorMessages.get(137));
					}
        }
      }

		// no data for this part
		else {
			if (index_partNo > 0)
				localCfPage.offsets[index_partNo] = localCfPage.offsets[index_partNo-1];
			else {
				localCfPage.offsets[index_partNo] = 0;
				if (endReached) {
				// save data
				try {
					CachedPage.storePageFor(localCfPage, null, 1, true, -1L, false, null, true);
					} catch (Exception e) { }
				}
				}
		}

		return end;
	}


	//********************************************
	// SEND COMMAND :
	// Send simple command .
	// Return total size of buffer.
	//********************************************
	private int sendCommand(String Command, boolean tightenLoops)
		throws IOException, AlertException {

		int totalBytes = 0;
		int jj = 0;
		boolean err = false;
		boolean firstLine = true;

		// first flush all remaining bytes
		if (!EMCL3.app.settings.useSsl) {
			while (ConnectionHolder.input.available() > 0) {
				readResponse(0, 0, tightenLoops, null);
				}
			}

		int tag = tagCounter++;
		String client_id = new StringBuffer().append("A").append(tag).toString();

		// write request to output stream
		writeLine(client_id + Command);

		// read first line of the response
		totalBytes = readResponse(0,0,tightenLoops, null);

		// read lines until the tagged response is found
		while (!ConnectionHolder.matchesAt(client_id, jj)) {
			// the first line must be untagged
			if (firstLine) {
				if (!ConnectionHolder.isCharAt('*', jj)) {
					err = true;
					break;
					}
				firstLine = false;
				}
			jj = totalBytes;
			totalBytes = readResponse(jj,0,tightenLoops, null);

			// buffer full
			if (jj >= 56320)
				break;
			}

		if (!ConnectionHolder.matchesAt("BAD ", jj+client_id.length()+1) &&
				!ConnectionHolder.matchesAt("NO ", jj+client_id.length()+1) && !err) {
			return totalBytes;
			}
		else {
			throw new AlertException(ErrorMessages.get(137));
		}
	}


	//**********************************************
	// WRITE LINE :
	// Write one line (command) to the server,
	//**********************************************
	private void writeLine(String commandToWrite) throws IOException, AlertException {

		try {
			if (ConnectionHolder.readOnly && !inFetch) {
				if (commandToWrite.indexOf("STORE") == -1 &&
					commandToWrite.indexOf("EXPUNGE") == -1 &&
					commandToWrite.indexOf("CLOSE")  == -1 &&
					commandToWrite.indexOf("LOGOUT") == -1){
					throw new AlertException(null);
					}
				}

			// Writes a single line of commandToWrite to output
			String commandToSend = commandToWrite + '\r' + '\n';
			ConnectionHolder.output.write(commandToSend.getBytes());
			}

		catch (IOException e) {
			ConnectionHolder.connected = false;
			throw new IOException(e.getMessage());
			}
	}


	private void parseMimeHeaders(CachedPage localCfPage, int offset, int totalBytes, String partNo) {
		mimeType = "";
		mimeSubtype = "";
		encoding = "";
		sectionId = "";
		fileName = "";
		charset = "";
		partSize = 0;

		// token positions within a body part
		int HEADER_MCT    = 1;
		int HEADER_SUBTYP = 2;
		int HEADER_ENCODING = 6;
		int HEADER_SIZE = 7;

		// internal variables
		int pos = offset;
		int headerTokenCount = 0, paren_nikah=0;
		boolean namingForm=false;
		String headerToken = "";
		boolean sizeSet = false;
		Vector parameters = new Vector();
		int bracket = 0; // start of a nested parameter list
		boolean nested = false;
		int counter = 0;
		int attStarts = 0;
		String attachmentPrefix = "ATT";
		boolean flush = true;

		// loop until entire part parsed
		while (pos <= totalBytes) {

			switch(ConnectionHolder.buffer[pos]) {

				case ' ' :
					pos++;
					break;

				// quoted token
				case '"' :
					if(ConnectionHolder.buffer[pos+1] == '\\') {
						pos +=2;
						namingForm = true;
					}

					// index end of token
					while(++pos <= totalBytes &&
							(ConnectionHolder.buffer[pos] != '"' || ConnectionHolder.buffer[pos+1] != ' ')) {
						headerToken = headerToken + ( (char) ConnectionHolder.buffer[pos]);
						}

					// closing quote
					pos++;
					if(namingForm) {
						pos++;
						namingForm = false;
					}

					headerTokenCount ++;
					break;

				// PARAMETER LIST
				case '(' :
					do {
						if (ConnectionHolder.buffer[pos] == '(')
							paren_nikah++;

						// character that ends the parameter
						char terminator = ConnectionHolder.buffer[pos+1] == '"' ? '"' : paren_nikah > 1 ? ')' : ' ';

						if (paren_nikah > 1 && !nested) {
							terminator = ')';
							bracket = pos+1;
							}

						if (nested) {
							counter++;
							terminator = '"';
							if (counter > 2)
								bracket = 0;
							}

						// opening quote
						if (terminator == '"') {
							pos ++;
							}

						// start of the parameter
						int j;
						if (bracket > 0) {
							j = bracket;
							if (counter > 1) {
								j--;
								nested = false;
								}
							}
						else
							j = pos;

						if (nested)
							j = pos - 1;

						if (counter > 1)
							j = pos;

						do {
							pos++;
							}
						while (ConnectionHolder.buffer[pos] != ')' && ConnectionHolder.buffer[pos] != '('
								&& ConnectionHolder.buffer[pos] != terminator);

						int k = pos + 1;

						// closing quote
						if (terminator == '"') {
							pos ++;
							}

						// strip quotes
						if (ConnectionHolder.buffer[j] == '"') j++;
						if (ConnectionHolder.buffer[k-1] == '"') k--;
						parameters.addElement(new String(ConnectionHolder.buffer, j, k - j));

						if (ConnectionHolder.buffer[pos+1] == ')')
							{
							pos = j;
							bracket = 0;
							paren_nikah--;
							}

					if(ConnectionHolder.buffer[pos]==')' && terminator != ')')
						paren_nikah--;
					else if(ConnectionHolder.buffer[pos]==')' && terminator == ')')
						paren_nikah -= 2;
					else if ((ConnectionHolder.buffer[pos] == ' ') &&
							 (terminator == '"') &&
							(ConnectionHolder.buffer[pos+1] == '('))
						pos++;
					else if (terminator == ')' && paren_nikah > 1)
						nested = true;

						if (bracket > 0)
							pos = bracket;
						}
					while (ConnectionHolder.buffer[pos] != ')' && paren_nikah >= 1);

					headerTokenCount ++;
					break;

				case ')' :
					pos++;
					level--;
					break;

				default:
					// Normal Header
					while(pos<=totalBytes && ConnectionHolder.buffer[pos] != ' ' ) {

						if (ConnectionHolder.buffer[pos] ==  '(') {
							level++;
							break;
						}
						else if (ConnectionHolder.buffer[pos] == ')') {
							level--;
							break;
						}

						if (ConnectionHolder.buffer[pos] ==  '"') {
							break;
							}
						headerToken = headerToken + ( (char) ConnectionHolder.buffer[pos] );
						pos++;
						}

					headerTokenCount ++;
					break;
				}


			if(pos>totalBytes) return;

				// get charset and name
			if(headerTokenCount == 3) {
				charset = findHeaderValue("charset", parameters);
				fileName = findHeaderValue("name", parameters);
				findHeaderValue("format", parameters);
			}

			if (headerTokenCount == 9 && fileName == "") {
				fileName = findHeaderValue("name", parameters);
      }

			// start of a new part
			if (headerTokenCount == 1 && flush == true) {
				mimeType = "";
				mimeSubtype = "";
				encoding = "";
				sectionId = "";
				fileName = "";
				charset = "";
				partSize = 0;
				flush = false;
				}
			if (headerTokenCount== 11)
				flush = true;

			// temp save of header token
			token = headerToken;
			headerToken = "";

			if (token != "") {
				if(headerTokenCount == HEADER_MCT && mimeType == "") {
					mimeType = token;
					sectionId = partNo;
					token = "";
				}

				else if(headerTokenCount == HEADER_SUBTYP && mimeSubtype == "") {
					mimeSubtype = token;
					token = "";
				}

				else if(headerTokenCount == HEADER_ENCODING
					&& mimeType != "" && mimeSubtype != "" && encoding == "") {
					encoding = token;
					token = "";
				}

				else if(headerTokenCount == HEADER_SIZE &&
					mimeType != "" && mimeSubtype != "" &&
					encoding != "") {

					try {
						partSize = Integer.valueOf(token);
					}
					catch (NumberFormatException e) {
						partSize = 0;
					}
					sizeSet = true;
					token = "";
				}
			}

			// end of part
			if( (headerTokenCount == 10 &&
				mimeType != "" && mimeSubtype != "" &&
				sizeSet == true) ) {

				if (encoding != "" && fileName != "" &&	partSize != 0) {
					// named part, we have an attachment
					localCfPage.hasNamedEntries = true;
					mimeType = new StringBuffer().append(mimeType).append("/").append(mimeSubtype).toString().toLowerCase();
					if(mimeType.toLowerCase().equals("text/plain")
						&& fileName.length() > 0 && bodyParts.size() == 0) {
						bodyParts.addElement("text/plain");
						bodyParts.addElement("");
						bodyParts.addElement("UTF-8");
						bodyParts.addElement("");
						bodyParts.addElement(String.valueOf(-1));
						bodyParts.addElement(String.valueOf(0));
						}

					bodyParts.addElement(mimeType);
					bodyParts.addElement("");
					bodyParts.addElement(encoding);
					bodyParts.addElement(fileName);
					bodyParts.addElement(String.valueOf(sectionId));
					bodyParts.addElement(String.valueOf(partSize));


					// reset
					mimeType = "";
					mimeSubtype = "";
					encoding = "";
					sectionId = "";
					fileName = "";
					charset = "";
					partSize = 0;
					}

				else if (mimeType.toLowerCase().equals("boundary")){
					mimeType = new StringBuffer().append(mimeType).append("/").append(mimeSubtype).toString().toLowerCase();

					// reset
					mimeType = "";
					mimeSubtype = "";
					encoding = "";

					encoding = "";
					}

				// unnamed part
				else if(encoding != "" && partSize >= 0 && textParts < 1) {
					mimeType = new StringBuffer().append(mimeType).append("/").append(mimeSubtype).toString().toLowerCase();
					if ((mimeType.compareTo("text/html") != 0) && (mimeType.compareTo("text/plain") != 0) ) {
						fileName = new StringBuffer().append(attachmentPrefix)
						.append(attStarts)
						.append(ConnectionHolder.fileExtension(mimeType)).toString();
						bodyParts.addElement(mimeType);
						bodyParts.addElement(charset);
						bodyParts.addElement(encoding);
						bodyParts.addElement(fileName);
						bodyParts.addElement(String.valueOf(sectionId));
						bodyParts.addElement(String.valueOf(partSize));
						attStarts++;
						}
					else {
					bodyParts.addElement(mimeType);
					bodyParts.addElement(charset);
					bodyParts.addElement(encoding);
					bodyParts.addElement("");
					bodyParts.addElement(String.valueOf(sectionId));
					bodyParts.addElement(String.valueOf(partSize));
					textParts++;
						}
					}

				} // conditions for part end

			} // loop
	}


	private static String findHeaderValue(String header, Vector vector) {
		int index;
		String value = "";

		for (index = 0; index+1<vector.size(); index++) {
			// matches with headerToken
			if (((String)vector.elementAt(index)).toLowerCase().indexOf(header.toLowerCase()) > -1) {
				// next value is always the field
				value = (String)vector.elementAt(++index);
				}
			}
		return value;
		}


	//********************************************
	// SEARCH UNSEEN :
	// Search unseen messages. Stores up to defVal
	// message numbers in searchResults and
	// returns them as a comma separated list.
	//********************************************
	private String searchUnseen(int defVal)  throws IOException, AlertException
		{
		searchResults = new Vector();
		searchCount = 0;

		writeLine("AAA SEARCH UNSEEN");

		int offset = 0;
		int end;
		int bytesRead;
		boolean done = false;
		while (true) {
			// continue until the tagged response or the end of the buffer
			if ( (bytesRead = (ConnectionHolder.input.available())) > 0) {
				if (offset + bytesRead > 56320) {
					bytesRead = 56320 - offset;
					done = true;
					}

				// read in a big chunk
				ConnectionHolder.input.readFully(buffer, offset, bytesRead);
				offset += bytesRead;
				}

			// search the tag from a bit before the new data
			end = offset-bytesRead-6;
			if (end < 0) end = 0;
			if (done)
				break;
			int eof;
			if ( (eof = ConnectionHolder.indexOf("AAA OK", end, offset)) > -1) {
				// found end of returned data
				offset = eof;
				break;
				}
			}

		// join continued "* SEARCH" lines into a single list
		int J = 1;

		while (J > 0) {
			J = ConnectionHolder.indexOf("* SEARCH", J, offset) - 2;

			if (J > 0) {
				System.arraycopy(ConnectionHolder.buffer, J+10, ConnectionHolder.buffer, J, offset-(J+10));

				// subtract number of bytes removed
				offset = offset - 10;
				}
			}

		offset--;

		//  state #:   skipping  readingNumber  storingNumber
		int state = 0;
		int stopPos = 0;
		int startPos = 0;
		int firstEnd = -1;
		int count = 0;
		int pos, start = 0, seqend = 0;
		int ci;

		pos = ConnectionHolder.indexOf("* SEARCH", 0, offset);

		if (pos < 0)
			return null;

		pos = pos+6;

		// parse the numbers backwards
		while (offset > pos) {

			switch (state) {
				// look for the end of a number
				case 0:
					ci = buffer[offset];
					if ( (ci >= '0' && ci <= '9') ) {
							startPos = offset+1;
							state = 1;

							// end of the whole list
							if (firstEnd == -1) {
								firstEnd = startPos;
								}
						}
						offset--;
					break;

				// reading number
				case 1:
					ci = buffer[offset];
					if ( (ci < '0' || ci > '9') ) {
						stopPos = offset+1;

						// separator becomes a comma
						buffer[offset] = 44;
						state = 2;
						}
					offset--;
					break;

				// add number
				case 2:
				state = 0;

				searchCount++;

					if (searchCount <= defVal) {
						// list is LIFO
						searchResults.insertElementAt(new Integer(ConnectionHolder.parseNumber(stopPos, startPos)), 0);
						seqend = firstEnd;
						start = stopPos;
						count++;
						}
					break;

				default:
					break;
				} // switch
			} // loop

             if (count > 0) {
                return( new String(buffer, start, seqend-start));
            }
            else
               return null;
		}


	public final int getSearchCount() {
		return searchCount;
	   }

	public final int getMessageCount() {
		return messageCount;
	   }

	public boolean endReached = false;
	private boolean nonBaseEncoding;
	private int retrieveCount;
}
