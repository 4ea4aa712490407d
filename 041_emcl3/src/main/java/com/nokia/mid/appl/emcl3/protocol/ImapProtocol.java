/*
 * Speaks IMAP over the socket and streams held in MailUtils, keeping replies in a shared data
 * buffer that callers then search by offset. openConnection opens the socket and reads the
 * greeting, login authenticates and selects INBOX, and the fetch methods then ask for UIDs, sizes,
 * headers and message bodies. A message is loaded by fetchMessage: fetchHeaders parses the header
 * literal into a StoredPage, then fetchBodyStructure turns BODYSTRUCTURE into partInfo through
 * parseBodyStructure and parseContentType, requests the chosen parts in one FETCH and lets
 * fetchPartBody read, decode and place each literal in turn. Every read goes through readResponse,
 * which either polls the input stream itself or, with keepAlive set, hands the read to a
 * TimeoutReader. Commands are tagged A plus a counter, except the fixed tags B1 and AAA, and
 * sendLine refuses most of them once the user has cancelled.
 */
package com.nokia.mid.appl.emcl3.protocol;

import com.nokia.mid.appl.emcl3.AccountSettings;
import com.nokia.mid.appl.emcl3.EMCL3;
import com.nokia.mid.appl.emcl3.MailUtils;
import com.nokia.mid.appl.emcl3.Md5Codec;
import com.nokia.mid.appl.emcl3.MimeDecoder;
import com.nokia.mid.appl.emcl3.ProtocolException;
import com.nokia.mid.appl.emcl3.StoredPage;
import com.nokia.mid.appl.emcl3.Strings;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

/**
 * An instance keeps per-message parse state in fields, and two of its counters are static and so
 * shared by every instance; one message fetch must finish before the next starts.
 */
public final class ImapProtocol
	{						   
	/**
	 * Created by openConnection only when keepAlive is on; readResponse then hands every read to
	 * it, and close stops it.
	 */
	TimeoutReader searchHelper = null;
	/**
	 * Set by fetchBodyStructure when a body text part would push the total past the size limit;
	 * the page then gets the notice from Strings.get(3) written into the buffer.
	 */
	private boolean truncated;
	/**
	 * Numbers found by searchUnseen, kept in the order they appear in the reply; fetchUids takes
	 * its expected count from its size.
	 */
	public Vector searchResults;
	/**
	 * Source of the A-prefixed command tags; each command takes the next value, and openConnection
	 * restarts it at zero.
	 */
	private int tagCounter;
	private int literalSize;
	/**
	 * Added to each part size before comparing with 56120 in fetchBodyStructure, so a body text
	 * part is requested only when it is below 51120 bytes.
	 */
	private int fetchLimit = 5000;
	/**
	 * Offset from which replies are searched for NIL; fetchBodyStructure moves it past the
	 * truncation notice it writes.
	 */
	private int nilPosition;
	/**
	 * Stays -1 until SELECT INBOX in login reports an EXISTS count.
	 */
	private int messageCount;
	/**
	 * Total of numbers seen by the last searchUnseen, including those beyond its cap.
	 */
	private int searchCount;
	/**
	 * Copied from AccountSettings.stateSaved; when true, fetchUids asks for the UIDs of unseen
	 * messages instead of a sequence range.
	 */
	private boolean uidMode;
	/**
	 * While true, sendLine still sends commands after MailUtils.cancelled is set, so a fetch in
	 * progress can finish.
	 */
	private boolean inFetch;
	/**
	 * Target of line-mode and raw reads in readResponse and of searchUnseen; close releases it.
	 */
	private byte[] buffer;
	/**
	 * Flat list of message parts, six strings each: media type, charset parameter, the sixth
	 * BODYSTRUCTURE field (used later as transfer encoding), file name, part number and size.
	 */
	private Vector partInfo;
	private int partFieldCount = 6;
	/**
	 * Scratch fields that parseContentType fills while it walks one part and clears before the
	 * next.
	 */
	public String mediaType = "";
	public String mediaSubtype = "";
	public String charset = "";
	public String fileName = "";
	public String contentParam = "";
	public String partId = "";
	public int partSize = 0;
	/**
	 * Counts text parts recorded for the current message; fetchBodyStructure reads it to decide on
	 * a placeholder and then resets it to zero.
	 */
	public static int textPartCount = 0;
	public String token = "";
	/**
	 * Moved by parseContentType on parentheses met inside unquoted tokens and on bare closing
	 * parentheses.
	 */
	public static int nestingDepth = 0;
	/**
	 * End offset of the last line read by fetchPartBody while looking for a literal marker.
	 */
	private int responseEnd;
	/**
	 * Offset in the data buffer where fetchPartBody reads or copies the next part literal.
	 */
	private int partOffset;
	private int decodedLength;
	/**
	 * Set when part 0 was stored as a non-text part, so part 1 is read after it instead of at
	 * offset zero.
	 */
	private boolean hasPendingPart;
	/**
	 * Set by fetchPartBody when a reply line carries no literal marker.
	 */
	public boolean eofReached = false;
	
	
	/**
	 * Keeps the given array for line-mode reads; no connection is opened here and the message
	 * count starts unknown.
	 */
	public ImapProtocol(byte[] buffer) 
		{
		this.buffer = buffer;
		this.messageCount = -1;
		this.tagCounter = 0;
		}

	
	/**
	 * Opens a fresh socket even when one exists, reads the greeting and returns
	 * MailUtils.connecting, which is true on success; failures other than certificate errors
	 * surface as ProtocolException 137.
	 */
	public final boolean openConnection(AccountSettings settings)
	    throws ProtocolException,CertificateException  
		{
		this.uidMode = settings.stateSaved;
		this.tagCounter = 0;
		SocketConnection previousConnection = null;
		try 
		    {
		    // Kept so the finally block can close it once a replacement is open.
		    previousConnection = MailUtils.socketConnection;
			if(MailUtils.socketConnection != null)
    			{
    			try 
    			    {
    				MailUtils.socketConnection = MailUtils.openConnection(settings, true);
    				}
        		catch(IOException ioe1) 
        		    {
        			// On an I/O failure the current socket is closed and one more attempt is made
        			// after 2.5 seconds; if that also fails the outer handler converts the error.
        			MailUtils.socketConnection.close();
        			MailUtils.socketConnection = null;
        			Thread.sleep(2500);
        			MailUtils.socketConnection = MailUtils.openConnection(settings, true);
        			}
    			catch (Exception e1) 
    			    {
    				// Certificate problems pass through unchanged so the caller can tell them
    				// apart; every other failure gets the same close, wait and retry.
    				if(e1 instanceof CertificateException) throw (CertificateException)e1;
    				Thread.yield();
    				MailUtils.socketConnection.close();
    				MailUtils.socketConnection = null;
    				Thread.sleep(2500);
    				MailUtils.socketConnection = MailUtils.openConnection(settings, true);
    				}
        		} 
    		else 
    			{
    			MailUtils.socketConnection = MailUtils.openConnection(settings, true);
    			}
			// Marks the session live; isConnected skips its NOOP probe while this is set.
			MailUtils.connecting = true;
			MailUtils.outputStream = MailUtils.socketConnection.openDataOutputStream();
			MailUtils.inputStream = MailUtils.socketConnection.openDataInputStream();
			if(EMCL3.app.settings.keepAlive && this.searchHelper == null) 
    			{
    			this.searchHelper = new TimeoutReader();
    			}
			// Reads the greeting line under the 60-second timeout; its content is not checked.
			readResponse(0,0,true,null);
			}
		catch(Exception e) 
			{
			// Everything else, including a timeout, becomes a ProtocolException with message 137.
			if(e instanceof CertificateException) throw (CertificateException)e;
			throw new ProtocolException(Strings.get(137));
			} 
		finally 
			{
			// Closes the old socket only when a new one replaced it, ignoring close errors.
			if(previousConnection != null && previousConnection != MailUtils.socketConnection) 
			    {
				try 
				    {
					previousConnection.close();
					}
				catch (IOException ioe1) 
				    {
					}
				}
			}
		return (MailUtils.connecting);
		}
	
	
	/**
	 * Returns true with no traffic while MailUtils.connecting is set; otherwise it sends NOOP,
	 * treating an error reply as proof the server still answers and any other exception as a lost
	 * connection.
	 */
	public final boolean isConnected() 
		{
		boolean connected = true;

		if(!MailUtils.connecting) 
			{
			try 
				{
				sendCommand(" NOOP",true);
				connected = true;
				} 
			catch (Exception e) 
				{
				if(e instanceof ProtocolException) 
					{
					connected = true;
					} 
				else 
					{
					connected = false;
					}
				}
			}
		return(connected);
		}
	
	
	public final void login(AccountSettings settings) throws IOException,ProtocolException 
		{
		int end1;
		int end2;
		// Reconnects first when needed and then closes the socket that was replaced, ignoring
		// close errors.
		if(!isConnected()) 
			{
			StreamConnection previousConnection = MailUtils.socketConnection;
			openConnection(settings);
			try 
				{
				previousConnection.close();
				}
			catch (Exception e1) 
				{
				}
			}
		try 
			{
			// Credentials are sent as quoted strings, with embedded quotes escaped by
			// MailUtils.escapeQuotes.
			sendCommand(" LOGIN "
				+"\""+MailUtils.escapeQuotes(settings.receiveUser)+"\""
				+" "+"\""+MailUtils.escapeQuotes(settings.receivePassword)+"\"",true);
			}
		catch (ProtocolException pe1) 
			{
			// A rejected login becomes ProtocolException code 1 unless the user cancelled, in
			// which case the SELECT below still runs.
			if(!MailUtils.cancelled) throw new ProtocolException(Strings.get(174),1);
			}
		// The number before EXISTS in the SELECT reply becomes the message count. With "* 42
		// EXISTS" at the start, EXISTS begins at 5, the space before it is at 4 and the previous
		// space at 1, so offsets 2 to 3 give 42. Without EXISTS the count stays as it was.
		end1 = MailUtils.indexOfIgnoreCase("EXISTS", 0, sendCommand(" SELECT INBOX",false));
		if(end1 > -1) 
			{
			end2 = MailUtils.lastIndexOfChar(' ', end1);
			if(end2 > -1) 
				{
				this.messageCount = MailUtils.parseBufferInt(MailUtils.lastIndexOfChar(' ',(end2 - 1)) + 1, end2 - 1);
				}
			}
		}


	/**
	 * With clean set it expunges, closes the mailbox and logs out, ignoring every error; in all
	 * cases it drops the buffer, helper and part list, so the instance cannot read line replies
	 * afterwards.
	 */
	public final void close(boolean clean) 
	    {
	    if(clean) 
	        {
			try 
				{
				expunge();
				} 
			catch (Exception e0) 
				{
				}
			try 
				{
				sendCommand(" CLOSE",false);
				} 
			catch (Exception e1) 
				{
				}
			try 
			    {
				sendCommand(" LOGOUT",false);
				}
			catch (Exception e2) 
				{
				}
			finally 
				{
				if(EMCL3.app.settings.keepAlive && this.searchHelper != null) 
					{
					this.searchHelper.stop();
					} 
				}
			}
		this.buffer = null;
		this.searchHelper = null;
		this.partInfo = null;
		System.gc();
		}
	
	
	/**
	 * Fills a new page from the header fetch and then the body structure fetch; partInfo exists
	 * only for the length of this call.
	 */
	public final StoredPage fetchMessage(String msgId,int msgSize, boolean uidMode) 
	    throws IOException,ProtocolException 
	    {
		StoredPage page = null;
		this.inFetch = true;
		this.partInfo = new Vector();
		this.hasPendingPart = false;
		page = new StoredPage(false);
		page = fetchHeaders(page, msgId, uidMode);
		// Set again because fetchHeaders clears it on return.
		this.inFetch = true;
		page = fetchBodyStructure(page, msgId, uidMode);
		this.partInfo = null;
		this.inFetch = false;
		System.gc();
		return(page);
		}

	
	/**
	 * Reads only the headers of the message whose sequence number is part into the given page,
	 * without UID addressing.
	 */
	public final StoredPage fetchPart(StoredPage page, int part) 
	   throws IOException,ProtocolException 
	   {
		String       partNumber;
		boolean      uidMode;
		partNumber = String.valueOf(part);
		uidMode = false;
		page = fetchHeaders(page, partNumber, uidMode);
		return(page);
	   }

	
	/**
	 * Sends a header-only FETCH, waits for the {n} marker, reads the n-byte literal into the data
	 * buffer at offset 0, parses it into p and then drains lines until the tagged OK.
	 */
	public final StoredPage fetchHeaders(StoredPage p, String msg, boolean uid) 
		throws IOException, ProtocolException 
		{
		String tag;
		int start1;
		int end1 = -1;                       
		this.inFetch = true;
		StringBuffer sb1 = new StringBuffer(100);
		// BODY.PEEK leaves the \Seen flag unchanged, and the partial range starting at byte 0 caps
		// the header block at 56120 bytes.
		sb1.append(" (BODY.PEEK[HEADER.FIELDS (FROM DATE SUBJECT TO REPLY-TO CONTENT-TYPE IMPORTANCE X-PRIORITY CC)]<0.");
		sb1.append(56120);
		sb1.append('>')
			.append(')');
		// The tag is kept so the tagged OK can be recognised after the literal has been read.
		tag = new StringBuffer().append("A").append(this.tagCounter++).toString();
		String prefix1 = new StringBuffer().append(tag).append(" OK").toString();
		String command1 = new StringBuffer().append(tag).append((uid) ? " UID FETCH " : " FETCH ").append(msg).append(sb1.toString()).toString();
		sendLine(command1);
		start1 = -1;
		end1 = -1;
		// Read until the literal size marker {n} (or NIL) has arrived
		while(end1 <= start1) 
			{
			int responseEnd1 = readResponse(0, 0, false, null);
			if(MailUtils.matchesAtIgnoreCase("-ERR", 0)) 
				{
				throw new ProtocolException(Strings.get(137));
				}
			start1 = MailUtils.indexOfChar(MailUtils.dataBuffer, '{', 0, responseEnd1);
			if(start1 > -1) 
				{
				end1 = MailUtils.indexOfChar(MailUtils.dataBuffer, '}', start1, responseEnd1);
				}
			// A NIL after nilPosition means no literal will follow; the sentinel values end the
			// loop.
			if(MailUtils.indexOfIgnoreCase("NIL",this.nilPosition, responseEnd1) > 0) 
				{
				end1 = -2;
				start1 = -3;
				}
			}
		// The digits between the braces give the literal size, e.g. {1234} yields 1234.
		this.literalSize = MailUtils.parseBufferInt(start1 + 1, end1 - 1);
		// Reads that many bytes into the data buffer from offset 0; the returned end offset
		// becomes the header length.
		this.literalSize = readResponse(0,this.literalSize,false, null);
		// Header fields are parsed from offset 0 up to that length into the page.
		MimeDecoder.parseHeaders(p,0,this.literalSize,-1,1,false);
		end1 = this.literalSize;
		// Consume the rest of the response up to the tagged OK
		while(MailUtils.indexOfIgnoreCase(prefix1, Math.max(0, end1 - 100), end1 + 100) == -1 &&
				(end1 = readResponse(0,0,false, null)) >= 0) 
			{
			}
		this.inFetch = false;
		return(p);
		}


	public final int getMessageCount() 
		{
		return(this.messageCount);
		}

	
	public final int getSearchCount() 
		{
		return(this.searchCount);
		}                        

	
	/**
	 * Returns the UIDs for a sequence range, or for the unseen messages in UID mode, as strings;
	 * null means nothing was asked for.
	 */
	public final String[] fetchUids(int start, int end, int maxQuerySize) 
		throws IOException, ProtocolException 
		{
			String requestText;
			int count = end - start;
			String[] uids = null;
			String prefix;
			// An empty sequence range returns null without sending anything.
			if(count == 0 && !this.uidMode) return(null);
			if(this.uidMode)
			{
				// In UID mode the sequence set is the comma list built by searchUnseen; null means
				// no unseen message.
				requestText = this.searchUnseen(maxQuerySize);
				if(requestText == null || requestText.length() < 0) return(null);
				requestText = "B1 FETCH " + requestText + " (UID)";
				count = this.searchResults.size();
			}
			else
				requestText = "B1 FETCH " + (start + 1) + ":" + end + " (UID)";
			// Outside UID mode, start 10 and end 15 send "B1 FETCH 11:15 (UID)" and expect five
			// values.
			sendLine(requestText);
			uids = null;
			// The fixed tag B1 is used here instead of the counter.
			prefix = "B1 OK";
			uids = readFieldValues(count, 0, prefix, "UID");
			return(uids);
	}

	
	/**
	 * Joins the UIDs with commas, so {"7","9"} becomes 7,9, and asks for their sizes by UID; a
	 * null array gives null.
	 */
	public final String[] fetchSizesByIds(String[] uids) throws IOException, ProtocolException 
		{
		if(uids != null)
			{
			String sets = "";
			for(int i = 0; i < uids.length; i++) 
				{
				if(sets.length() > 0) sets = sets+",";
				sets = sets+uids[i];
				}
			return(fetchSizeList(sets, uids.length, true));
			}
		return null;
		}
	
	
	/**
	 * Converts a zero-based range to one-based sequence numbers: start 0 and end 20 give 1:20 with
	 * 20 values, start 5 and end 20 give 6:20 with 15.
	 */
	public final String[] fetchSizeRange(int start, int end) 
	    throws IOException, ProtocolException 
		{
		int first = (start <= 0) ? 1 : start + 1;
		String sets = first+":"+end;
		return(fetchSizeList(sets, end - start, false));
		}
	

	/**
	 * A non-positive count returns null before a tag is taken or anything is sent.
	 */
	private String[] fetchSizeList(String sets, int count, boolean doUid1) 
	    throws IOException, ProtocolException 
		{
		if(count <= 0) return(null);
		int tagNumber;
		String         tag;
		String[]       sizes = null;
		tagNumber = this.tagCounter++;
		String prefix1;
		tag = new StringBuffer().append("A").append(tagNumber).toString();
		prefix1 = new StringBuffer().append(tag).append(" OK").toString();
		String command1 = new StringBuffer().append(tag).append((doUid1) ? " UID" : "").append(" FETCH ").append(sets).append(" (RFC822.SIZE)").toString();
		sendLine(command1);
		sizes = readFieldValues(count, 0, prefix1, "RFC822.SIZE");
		return(sizes);
		}

	
	/**
	 * Collects up to len1 values of field1 from the FETCH replies, reading until prefix arrives;
	 * slots with no matching reply stay null.
	 */
	private String[] readFieldValues(int len1, int start1, String prefix, String field1) 
		throws IOException, ProtocolException 
		{
		String[] results = new String[len1];
		int       index = start1;
		int       resultCount = 0;
		boolean    complete = false;
		while(!complete) 
			{
			int end1 = readResponse(index, 0,false, prefix);
			// The outer loop reads again when a read returned nothing or when index plus end1
			// equals 4999.
			complete = (index + end1) != 4999 && end1 > 0;
			while(index < end1 && resultCount < results.length) 
				{
				// A value begins one byte past the field name; when the name is missing, -1 plus
				// its length plus one fails the next test and stops the scan.
				int start2 = MailUtils.indexOfString(MailUtils.dataBuffer, field1, index, end1) + field1.length() + 1;
				if(start2 > index + field1.length()) 
					{
					int end2 = MailUtils.indexOfChar(MailUtils.dataBuffer, ' ', start2, end1); 
					int parenEnd = MailUtils.indexOfChar(MailUtils.dataBuffer, ')', start2, end1);
					// A value ends at the nearer of the next space or ')'. In "(UID 305)" no space
					// follows 305, so ')' ends it and the value is 305.
					if(parenEnd < end2 || (end2 < 0 && parenEnd > 0)) end2 = parenEnd;
					results[resultCount] = new String(MailUtils.dataBuffer, start2, end2 - start2); 
					// Moves past the value so the next search finds the following reply's field.
					index = end2 + results[resultCount].length(); 
					resultCount++;
					}
				else
					{
					break;
					}
				}
			}
		System.gc();
		return(results);
		}
	
	
	/**
	 * Reads one reply unit and returns the offset after the last byte stored. With len 0 it stores
	 * one line into the constructor's buffer without CR or LF; with len below 0 it stores one line
	 * with CR and LF kept; with len above 0 it stores exactly len bytes into MailUtils.dataBuffer;
	 * with ender set it stores chunks into MailUtils.dataBuffer until ender appears.
	 */
	public final int readResponse(int index, int len, boolean doTimeout,String ender1) 
		throws IOException, ProtocolException 
		{
		int lastRead = 0;
		boolean complete = false;
		int       index1 = index;
		int len1 = len;
		int end = len1 + index1;
		try 
			{
			long start1 = System.currentTimeMillis();
			do 
				{
				// Only callers passing doTimeout get the 60-second limit; the others keep polling
				// until data or an error arrives.
				if(doTimeout && System.currentTimeMillis() - start1 > 60000) 
					{
					throw new ProtocolException(Strings.get(137));
					}
				// Stops at offset 56320 whatever the mode, returning what was read so far.
				if(index1 >= 56320) break;
				// With keepAlive each read is done by the TimeoutReader in one call; setting
				// complete ends the loop in both branches.
				if(EMCL3.app.settings.keepAlive) 
					{
					if(ender1 != null) 
						{
						index1 = readViaSearchHelper(index1, -1, ender1);
						complete = true;
						break;
						}	
					else 
						{
						index1 = readViaSearchHelper(index1, len, ender1);
						complete = true;
						continue;
						}
					}
				// available() is used so the loop never blocks; with no data it yields and polls
				// again.
				int available = MailUtils.inputStream.available();
				if(available > 0) 
					{
					if(ender1 != null) 
						{
						int room = MailUtils.dataBuffer.length - index1;
						if(room <= 0) break;
						// Terminator mode takes whatever is available, up to the room left in the
						// data buffer.
						lastRead = MailUtils.inputStream.read(MailUtils.dataBuffer, index1, Math.min(available, room));
						index1 += lastRead;
						}
					else if(len > 0) 
						{
						int room = MailUtils.dataBuffer.length - index1;
						if(room <= 0) break;
						// Literal mode never reads beyond the bytes still owed, so the next reply
						// stays in the stream.
						int min = Math.min(Math.min(available, len1), room);
						lastRead = MailUtils.inputStream.read(MailUtils.dataBuffer, index1, min);
						len1 -= lastRead;
						if(lastRead <=  -1) break;
						index1 += lastRead;
						}
					else if (len == 0) 
						{
						// Line mode reads one byte at a time so it can stop right after LF.
						lastRead = MailUtils.inputStream.read();
						if(lastRead == -1) break;
						// Line mode drops CR and LF
						if(lastRead != '\r' && lastRead != '\n')
							{
							if(index1 >= buffer.length) break;
							buffer[index1++] = (byte)lastRead;
							}
						} 
					else if(len < 0) 
						{
						lastRead = MailUtils.inputStream.read();
						if(lastRead == -1) break;
						if(index1 >= buffer.length) break;
						buffer[index1++] = (byte)lastRead;
						}
					complete = isResponseComplete(len, lastRead, index1, end, len1, ender1);
					} 
				else 
					{
					Thread.yield();
					}
				} while(!complete);
			} 
		catch (IOException ioe1) 
			{
			// Any I/O failure marks the session as not connected before rethrowing.
			MailUtils.connecting = false;
			throw ioe1;
			}
		return(index1);
		}
	
	
	/**
	 * Delegates to the TimeoutReader; len1 of -1 is passed when reading up to a terminator.
	 */
	public final int readViaSearchHelper(int offset1, int len1, String ender1) 
		throws IOException 
		{
		int result;
		result = this.searchHelper.readUntilMatch(offset1, len1, ender1);
		return(result);
		}
	
	
	/**
	 * Terminator mode searches a window covering the last chunk plus the terminator length,
	 * limited to the last 1024 bytes: index1 3000, lastRead 200 and ender "A5 OK" give max(2795,
	 * 1976) = 2795, so a terminator split across two reads is still found. Literal mode ends at
	 * the end offset, when nothing is owed or when the stream ended; line modes end on LF.
	 */
	public final boolean isResponseComplete(int len, int lastRead, int index1, int end, int len1, String ender1) 
	    {
		boolean complete = false;
		if(ender1 != null) 
			{
			if(lastRead > 0) 
				{
				int start1 = Math.max(index1 - lastRead - ender1.length(), Math.max(0, index1 - 1024));
				complete = MailUtils.indexOfBytes(MailUtils.dataBuffer, ender1.getBytes(), start1, index1, true) != -1;
				}
			}
		else if(len > 0) 
			{
			complete = index1 >= end || lastRead <= -1 || len1 <= 0;
			}
		else 
			{
			complete = (char)lastRead == '\n';
			}
		return(complete);
		}

	
	/**
	 * Returns the number between the first '{' at or after s and the next '}', or 0 when no '{'
	 * lies in s..e; "{345}" gives 345, and non-digit content makes Integer.parseInt throw.
	 */
	public final int parseLiteralSize(int s, int e) 
		{
		int result = 0;
		int index2 = s;
		String len = "";
		while(index2 <= e)
			{
			if(MailUtils.dataBuffer[index2] != '{')
				{
				index2++;
				continue;
				}
			index2++;
			do
				{
				len +=  (char)MailUtils.dataBuffer[index2];
				index2++;
				}
			while(MailUtils.dataBuffer[index2] != '}');
			break;
			}
		if(len != "" && len.length() > 0) 
			{
			result = Integer.parseInt(len);
			}
		return(result);
		}

	
	/**
	 * Permanently removes messages flagged \Deleted; the reply is checked by sendCommand.
	 */
	public final void expunge() throws IOException,ProtocolException 
		{
		sendCommand(" EXPUNGE",false);
		}

	
	/**
	 * Changes flags on a UID set such as 7,9.
	 */
	public final void storeFlagsByUid(String set, byte val) throws IOException,ProtocolException 
		{
		storeFlagsCommand(val, set, true);
		}

	
	/**
	 * Changes flags on one message by sequence number.
	 */
	public final void storeFlags(int messageNumber, byte val) throws IOException,ProtocolException 
		{
		String set = String.valueOf(messageNumber);
		storeFlagsCommand(val, set, false);
		}
	
	
	/**
	 * Flag code 1 adds \Seen, 2 removes it and 3 adds \Deleted.
	 */
	private void storeFlagsCommand(byte flag, String set, boolean doUid1) 
		throws IOException,ProtocolException 
		{
		String command; 
		command = ((doUid1) ? " UID" : "")+" STORE "+set;
		switch(flag) 
		    {
			case 1:
				command = command + " +FLAGS (\\SEEN)";
				break;
			case 2:
				command = command + " -FLAGS (\\SEEN)";
				break;
			case 3:
				command = command + " +FLAGS (\\DELETED)";
				break;
			}
		sendCommand(command,false);
		}


	// Returns groups of four entries: start offset, end offset, part kind and part number
	private Vector parseBodyStructure(int offset, int len) 
		{
		// Holds the 1-based opening order of each open parenthesis; since groups are only removed
		// after the walk, order n locates its group at 4 times n minus 1.
		Vector openNodes;
		int nodeCount = 0;
		openNodes = new Vector();
		Vector entries;
		entries = new Vector();
		int k = offset;
		int j = 0;
		// partNumber counts siblings at the current level and prefix holds the dotted path of the
		// enclosing multipart or message parts.
		int partNumber = 0;
		String prefix = "";
		// Remembers whether the last typed node was a multipart or a message part, which changes
		// how the next parenthesis is read.
		int lastKind = -1;
		try 
		    {
		    do 
        		{
                if(MailUtils.dataBuffer[k] == 0x28) // opening parenthesis
                    {
                    j++;
                    nodeCount++;
                    openNodes.addElement(new Integer(nodeCount));
                    int startOffset = k + 1;
                    int kind = -1;
                    String ver = "0";
                    // A parenthesis starts a typed part when no '(' follows it and it sits at the
                    // start, right after a parenthesis, or after ") " following a message part;
                    // other parentheses, such as parameter lists, keep kind -1.
                    if((MailUtils.dataBuffer[k + 1] != 0x28) && ((MailUtils.dataBuffer[k - 1] == 0x28) || (MailUtils.dataBuffer[k - 1] == 0x29) || (k == offset) ||
                        ((lastKind == 3) && (MailUtils.dataBuffer[k - 2] == ')') && (MailUtils.dataBuffer[k -1] == ' ')))) 
                        {
                        // The first two space-separated tokens are read as type and subtype, with
                        // surrounding quotes removed.
                        int s = MailUtils.indexOfIgnoreCase(" ", k + 1, offset + len);
                        int e3 = MailUtils.indexOfIgnoreCase(" ",s + 1,offset + len);
                        String type1 = new String(MailUtils.dataBuffer,k + 1,s-k - 1);
                        String type2 = new String(MailUtils.dataBuffer,s + 1,e3 - s - 1);
                        if(type1.charAt(0) == '\"')
                            {
                            type1 = type1.substring(1,type1.length());
                            }
                        if(type1.charAt(type1.length() - 1) == '\"')
                            {
                            type1 = type1.substring(0,type1.length() - 1);
                            }
                        
                        if(type2.charAt(0) == '\"')
                            {
                            type2 = type2.substring(1,type2.length());
                            }
                        if(type2.charAt(type2.length() - 1) == '\"')
                            {
                            type2 = type2.substring(0,type2.length() - 1);
                            }
                        StringBuffer buf = new StringBuffer().append(type1).append("/").append(type2);
                        String type = buf.toString(); 
                        if(!(type.toLowerCase().indexOf("message/") == -1))
            		        {
            		        kind = 3;
            		        lastKind = 3;
            		        if(j > 1)
            		            {
            		            prefix = new StringBuffer().append(prefix).append(String.valueOf(++partNumber)).append(".").toString();
            		            partNumber = 0;
            		            ver = prefix.substring(0,(prefix.length() - 1));
            		            }
            		        else
            		            {
            			        ver = new StringBuffer().append(prefix).append(String.valueOf(partNumber)).toString();
            			        }
            		        }
                        else if(MailUtils.isKnownMimeType(type))
            		        {
            		        kind = 1;
            		        ver = new StringBuffer().append(prefix).append(String.valueOf(++partNumber)).toString();
                            }
                        }
            
                    // A '(' directly followed by '(' opens a multipart, numbered like a message
                    // part. For ((TEXT PLAIN ...)(TEXT HTML ...) ALTERNATIVE) the multipart gets 0
                    // and the leaves 1 and 2; a multipart nested as second child gets prefix 2.,
                    // so its leaves become 2.1 and 2.2.
                    if(MailUtils.dataBuffer[k + 1] == '(' && lastKind != 3 || (MailUtils.dataBuffer[k - 1] == '(' && ((MailUtils.dataBuffer[k + 1] == '(') && 
            	       (lastKind == 3)))) 
            	        {
            		    kind = 2;
            		    lastKind = 2;
            		    if(j > 1)
            		        {
            		        prefix = new StringBuffer().append(prefix).append(String.valueOf(++partNumber)).append(".").toString();
            		        partNumber = 0;
            		        ver = prefix.substring(0,(prefix.length() - 1));
            		        }
            		    else
            		        {
        			        ver = new StringBuffer().append(prefix).append(String.valueOf(partNumber)).toString();
        			        }
            		    }
                    entries.addElement(new Integer(startOffset));
                    entries.addElement(new Integer(-1));
                    entries.addElement(new Integer(kind));
                    entries.addElement(new String(ver));
                    }
                 else if(MailUtils.dataBuffer[k] == 0x29) // closing parenthesis
                    {
                    // Closes the innermost open node and records the offset of its ')'. Closing a
                    // multipart or message part restores partNumber from the last prefix component
                    // and trims it: prefix 2. gives partNumber 2 and an empty prefix.
                    j--;
                    int nodeNumber = ((Integer)openNodes.lastElement()).intValue();
                    int sc = 4 * (nodeNumber - 1);
                    entries.setElementAt(new Integer(k),sc + 1);
                    openNodes.removeElementAt(openNodes.size() - 1);
                    int nf = ((Integer)entries.elementAt(sc + 2)).intValue();
                    if((nf == 2 || nf == 3) && prefix != null &&
                        prefix.length() > 0 && prefix.charAt(prefix.length() - 1) == '.') 
                        {
                        int ds = prefix.lastIndexOf('.',(prefix.length() - 2)) + 1;
                        String df = prefix.substring(ds,(prefix.length() - 1));
                        try 
                            {
                            partNumber = Integer.parseInt(df);
                            } 
                        catch (Throwable t) 
                            {
                            partNumber = 0;
                            }
            					prefix = prefix.substring(0,ds);
            					if(lastKind == 3) lastKind = 2;
                        }
                     }
                    k++;
                   } while(k < len && openNodes.size() > 0);
               }
           catch(Throwable t) {}
           // After the walk, which any exception simply ends with the groups built so far, groups
           // whose kind stayed -1 are removed, stepping back four so the next group is not
           // skipped.
           for(int i = 0; i < entries.size(); i+= 4) 
    	        {
            	int kind = ((Integer)entries.elementAt(i + 2)).intValue();
            	if(kind != -1) continue;
       		    entries.removeElementAt(i + 3);
    		    entries.removeElementAt(i + 2);
    		    entries.removeElementAt(i + 1);
    		    entries.removeElementAt(i);
    		    i-= 4;
    	        }
    	return(entries);
		}

	
	/**
	 * Requests FLAGS and BODYSTRUCTURE, builds partInfo, then sends one FETCH for the body text
	 * and named parts and reads each literal into the page's segments before draining to the
	 * tagged reply.
	 */
	public final StoredPage fetchBodyStructure(StoredPage p, String msg, boolean uid1) 
		throws IOException, ProtocolException 
		{
		String tag = "";
		int end1 = 0;
		int end2;
		end2 = 0;
		int type1;
		// A body text part is requested only while fetchLimit plus its size stays below this
		// value.
		int sizeLimit = 56120;
		int limit1 = fetchLimit;
		StringBuffer sb1 = new StringBuffer(100);
		int flagsEnd;
		boolean downloadText1 = false;
		boolean textPart1 = false;
		this.truncated = false;
		StringBuffer htmlPart = new StringBuffer(20);
		String    s;
		if(uid1) 
			{
			s = new StringBuffer().append(" UID FETCH ").append(msg).append(" (FLAGS BODYSTRUCTURE)").toString();
			} 
		else 
			{
			s = new StringBuffer().append(" FETCH ").append(msg).append(" (FLAGS BODYSTRUCTURE)").toString();
			}
		// sendCommand leaves the BODYSTRUCTURE reply in the buffer and returns its end offset.
		end1 = sendCommand(s,false);
		int e1 = MailUtils.indexOfIgnoreCase("FLAGS ", 0, (end1 - 1));
		if(e1 > -1) 
			{
			flagsEnd = end1;
			if(end1 > 100) flagsEnd = 100;
			if (MailUtils.indexOfIgnoreCase("\\SEEN",0,flagsEnd) > -1) 
				{
				}
			}
		// Parsing starts just past "BODYSTRUCTURE " (14 characters); only kind-1 leaves reach
		// parseContentType, which appends their groups to partInfo.
		Vector structure = parseBodyStructure(MailUtils.indexOfIgnoreCase("BODYSTRUCTURE ", 0, (end1 - 1)) + 14,end1);
		for(int i = 0; i < structure.size(); i+= 4) 
			{
			type1 = ((Integer) structure.elementAt(i + 2)).intValue();
			if(type1 == 1)
				{
				parseContentType(p, ((Integer) structure.elementAt(i)).intValue(), ((Integer) structure.elementAt(i + 1)).intValue(), (String) structure.elementAt(i + 3));
				}
			}
		// When no text part was recorded, a placeholder text/plain group with part number -1 and
		// size 0 is put first, so segment 0 is text and is never requested.
		if(ImapProtocol.textPartCount == 0)
			{
			this.partInfo.insertElementAt("text/plain", 0);
			this.partInfo.insertElementAt("", 1);
			this.partInfo.insertElementAt(this.charset, 2);
			this.partInfo.insertElementAt("", 3);
			this.partInfo.insertElementAt(String.valueOf(-1), 4);
			this.partInfo.insertElementAt(String.valueOf(0), 5);			
			}
		// Reset here so the next message starts counting from zero.
		ImapProtocol.textPartCount = 0;
		tag = new StringBuffer().append("A").append(this.tagCounter++).toString();
		String prefix = new StringBuffer().append(tag).append(" OK").toString();
		String prefix2 = new StringBuffer().append(tag).append((uid1) ? " UID FETCH " : " FETCH ").append(msg).toString();
		sb1.append(prefix2);
		sb1.append(" (");
		// One page segment per six-slot group of partInfo.
		for(int i = 0; i < this.partInfo.size(); i+= this.partFieldCount) 
			{
			p.segmentCount++;
			}
		p.segmentCharsets = new String[p.segmentCount];                  
		p.segmentNames = new String[p.segmentCount];
		p.segmentEnds = new int[p.segmentCount];
		p.segmentTypes = new String[p.segmentCount];
		for(int i = 0; i < p.segmentCount; i++) 
			{
			int fieldBase = this.partFieldCount * i;
			int cp = fieldBase + 1;
			int ge = fieldBase;
			int np = fieldBase + 3;
			int pn = fieldBase + 4;
			int sz = fieldBase + 5;
			p.segmentCharsets[i] = (String) this.partInfo.elementAt(cp);
			p.segmentNames[i] = (String) this.partInfo.elementAt(np);                 
			String decodedName;
			// Names get a trailing space before decodeText, which is given the length minus one,
			// and are trimmed afterwards.
			if(p.segmentNames[i] != null && p.segmentNames[i].length() > 0) 
			    {
				byte[] nameBytes;
				nameBytes = new StringBuffer().append(p.segmentNames[i]).append(" ").toString().getBytes();
				if(nameBytes != null)
				{
				    decodedName = MailUtils.decodeText(nameBytes,0, nameBytes.length - 1, null, null, 128, true);
        			decodedName = decodedName.trim();
				    p.segmentNames[i] = decodedName;
				    decodedName = null;
				}
			    }
			p.segmentTypes[i] = (String)this.partInfo.elementAt(ge);
			partSize = Integer.parseInt((String)this.partInfo.elementAt(sz));
			String partNumber = (String)this.partInfo.elementAt(pn);
			// Only the first segment may be the body text: plain text is requested with BODY.PEEK,
			// HTML with BODY. A 40000-byte part gives 45000, below 56120, so it is requested; a
			// 60000-byte part marks the message truncated instead.
			if(i == 0) 
				{
				if(((String)this.partInfo.elementAt(ge)).toLowerCase().compareTo("text/plain") == 0 &&
				   !partNumber.equals("-1")) 
					{
					if(partSize >= 0) 
						{
						if((limit1 + partSize) < sizeLimit)
						    {
							downloadText1 = true;
							sb1.append("BODY.PEEK[");
							sb1.append(partNumber);
							sb1.append(']');
							}
						else if(downloadText1 == false)
						    {
							this.truncated = true;
							}
						}
					}
				else if(((String)this.partInfo.elementAt(ge)).toLowerCase().compareTo("text/html") == 0 && partSize > 0) 
					{
					if((limit1 + partSize) < sizeLimit) 
						{
						downloadText1 = true;
						htmlPart.append("BODY[");
						htmlPart.append(partNumber);
						htmlPart.append(']');
						}
					else if(downloadText1 == false)
					    {
						this.truncated = true;
						}
					}
				}
			// The held HTML item is appended after any plain text item, subject to the same size
			// test, and emptied so it is added once.
			if(htmlPart.length() > 0 && partSize > 0) 
				{
				if((limit1 + partSize) < sizeLimit) 
					{
					downloadText1 = true;
					sb1.append(htmlPart);
					htmlPart.delete(0,htmlPart.length());
					}
				else if(downloadText1 == false)
				    {
					this.truncated = true;
					}
				}
			// Any part with a part number, a positive size and a name is added as BODY[n], with a
			// space when something precedes it; unlike BODY.PEEK, this lets the server set \Seen.
			if(this.partInfo.elementAt(pn) != null &&
			   this.partInfo.elementAt(pn).toString().length() > 0 &&
			   this.partInfo.elementAt(sz) != null &&
			   (Integer.valueOf(this.partInfo.elementAt(sz).toString()).intValue() > 0) &&
			   this.partInfo.elementAt(np) != null &&
			   this.partInfo.elementAt(np).toString().length() > 0) 
				{
				if(downloadText1) 
					{
					sb1.append(" BODY[");
					} 
				else 
					{
					sb1.append("BODY[");
					downloadText1 = true;
					}
				sb1.append(this.partInfo.elementAt(pn));
				sb1.append("]");
				}
			}
		String fetchCommand = sb1.toString();
		sb1.append(')');
		// When no item was selected, no request is sent and no part body is read.
		if(downloadText1) 
			{
			sendLine(sb1.toString());
			end2 = 0;
			// Each segment consumes its literal in partInfo order; end2 keeps the end offset
			// returned by the last one.
			for(int i = 0; i < p.segmentCount; i++) 
				{
				end2 = fetchPartBody(p, i);
				}
			// A page with no segments still gets one empty segment in the default charset.
			if(p.segmentCount < 1) 
				{
				p.segmentCount = 1;
				p.segmentEnds = new int[1];
				p.segmentCharsets = new String[1];
				p.segmentCharsets[0] = MailUtils.defaultCharset;
				}
			if(this.truncated)
				{
				// The notice is written at nilPosition and the returned offset becomes the new
				// nilPosition.
				this.nilPosition = MailUtils.writeString(Strings.get(3),this.nilPosition,true);
				}
			for(int i = 0; i < p.segmentCount; i++) 
				{
				if(p.segmentTypes[i] != null &&
				   p.segmentTypes[i].toLowerCase().indexOf("text") != -1) 
				    {
					textPart1 = true;
					}
				}
			// Without any text part, prepend an empty plain text segment
			if(textPart1 == false) 
			    {
				// The arrays are rebuilt one longer, with the empty text segment at index 0 in the
				// fallback charset and the old segments shifted up by one.
				String[] tempCharsets = new String[p.segmentCount + 1];
				String[] tempNames = new String[p.segmentCount + 1];
				String[] tempTypes = new String[p.segmentCount + 1];
				int[] tempEnds = new int[p.segmentCount + 1];
				tempCharsets[0] = MailUtils.fallbackCharset;
				tempNames[0] = null;
				tempEnds[0] = 0;
				tempTypes[0] = "text/plain";
				int target = 1, sp = 0;
				while(sp < p.segmentCount) 
					{
					tempCharsets[target] = p.segmentCharsets[sp];
					tempNames[target] = p.segmentNames[sp];
					tempEnds[target] = p.segmentEnds[sp];
					tempTypes[target] = p.segmentTypes[sp];
					sp++;
					target++;
					}
				p.segmentCount += 1;
				p.segmentCharsets = tempCharsets;
				p.segmentEnds = tempEnds;
				p.segmentNames = tempNames;
				p.segmentTypes = tempTypes;
				}
			// Lines are then read until the command tag appears within 50 bytes of the last end
			// offset.
			int start1 = end2;
			while(MailUtils.indexOfIgnoreCase(tag, Math.max(start1,(end2 - 50)), end2 + 50) == -1 &&
					 (end2 = readResponse(start1,0,false, null)) >= 0) 
				{
				}
			}
		return(p);
		}
        

	/**
	 * Reads the literal for segment partIndex, decodes it in place when it is quoted-printable or
	 * base64, records the segment end in the page and returns the end offset of the bytes read.
	 */
	public final int fetchPartBody(StoredPage p, int partIndex) throws IOException, ProtocolException 
		{
		int literalStart;
		int plen;
		int literalEnd;
		literalStart = -1;
		literalEnd = -1;
		int partLen1 = 0;
		String          t = (String)this.partInfo.elementAt(partIndex * this.partFieldCount);
		String encoding = (String)this.partInfo.elementAt((partIndex * this.partFieldCount) + 2);
		String name = (String)this.partInfo.elementAt((partIndex * this.partFieldCount) + 3);
		partLen1 = Integer.parseInt((String)this.partInfo.elementAt((partIndex * this.partFieldCount) + 5));
		// A zero-size part, including the placeholder, reads nothing and resets partOffset.
		if(partLen1 == 0) 
		    {
			p.segmentEnds[partIndex] = 0;
			this.partOffset = 0;
			return(0);
			}
		int begin;
		// Segments 0 and 1 are read at offset 0 unless part 0 is pending, in which case reading
		// continues at partOffset; later segments always read at partOffset.
		if(partIndex <= 1 && this.hasPendingPart == false)
		    begin = 0;
		else begin = this.partOffset;
		int end2 = begin;
		// Raw lines are read until one carries a {n} marker; a line without one, or a NIL after
		// nilPosition, sets eofReached and stops.
		while(literalEnd <= literalStart) 
		    {
			this.responseEnd = readResponse(begin,-1, false, null);
			if(MailUtils.matchesAtIgnoreCase("-ERR", 0)) 
    			{
				throw new ProtocolException(Strings.get(137));
				}
			literalStart = MailUtils.indexOfChar(MailUtils.dataBuffer, '{', begin, this.responseEnd);
			if(literalStart > -1) 
			    {
				literalEnd = MailUtils.indexOfChar(MailUtils.dataBuffer, '}', literalStart, this.responseEnd);
	    		}
			if((literalStart == -1 || literalEnd == -1) && MailUtils.indexOfIgnoreCase("NIL", this.nilPosition, this.responseEnd) > 0) 
				{
				literalEnd = -2;
				literalStart = -3;
				}
			if(literalStart < 0 && literalEnd < 0) 
				{
				this.eofReached = true;
				break;
				}
			}
		// The literal size comes from the marker in the last line read.
		plen = parseLiteralSize(begin, this.responseEnd);
		if(plen > 0) 
			{
			end2 = readResponse(begin, plen, false, null);
			// Unnamed plain text is decoded from offset 0, its length becomes the segment end and
			// the page is saved at once; save errors are ignored.
			if(t.compareTo("text/plain") == 0 && name.length() < 2) 
				{
				decodedLength = plen;
				if(encoding != "" && encoding.toLowerCase().equals("quoted-printable"))
					{
					decodedLength = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, 0, decodedLength);
					}
				else if(encoding != "" && encoding.toLowerCase().equals("base64"))
					{
					decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, 0, decodedLength);
					}
				p.segmentEnds[partIndex] = decodedLength;
				try 
				    {
					StoredPage.savePage(p,null,1,true,true,-1L,false,null,true);
					}
				catch (Exception e6) 
					{
					}
				}
			else if(t.compareTo("text/html") == 0 && name.length() < 2) 
				{
				// Unnamed HTML is kept undecoded, its literal length becoming the segment end.
				p.segmentEnds[partIndex] = plen;
				try 
				    {
					StoredPage.savePage(p,null,1,true,true,-1L,false,null,true);
					}
				catch (Exception e6) 
					{
					}
				}
			else 
				{
				// Other parts are packed after the previous segment's bytes: the literal is moved
				// with System.arraycopy, decoded in place and its end stored relative to segment
				// 0's end.
				try 
				    {
					if((partIndex) > 1)
					    {
						int ds = p.segmentEnds[0];
						int df = p.segmentEnds[(partIndex - 1)] - ds;
						System.arraycopy(MailUtils.dataBuffer, this.partOffset, MailUtils.dataBuffer, df, plen);
						decodedLength = p.segmentEnds[(partIndex - 1)] - p.segmentEnds[0]+ plen;
						this.partOffset = decodedLength;
						if(encoding != "" && encoding.toLowerCase().equals("quoted-printable"))
						    {
							decodedLength = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, df - 0, decodedLength);
							}
						else if(encoding != "" && encoding.toLowerCase().equals("base64"))
						    {
							decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, df - 0, decodedLength);
							}
						p.segmentEnds[partIndex] = decodedLength + ds;
						}
					else if((partIndex) == 1)
					    {
						// When part 0 is pending, part 1's literal was read at partOffset and is
						// moved to just after segment 0, after which part 0 is no longer pending.
						if(this.hasPendingPart)
						    {
							int ds = p.segmentEnds[0];
							System.arraycopy(MailUtils.dataBuffer, this.partOffset, MailUtils.dataBuffer, ds, plen);
							decodedLength = this.partOffset + plen;
							this.partOffset = decodedLength;
							if(encoding != "" && encoding.toLowerCase().equals("quoted-printable"))
							    {
								decodedLength = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, ds - 0, decodedLength);
								}
							else if(encoding != "" && encoding.toLowerCase().equals("base64"))
							    {
								decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, ds - 0, decodedLength);
								}
							p.segmentEnds[partIndex] = decodedLength + ds;
							this.hasPendingPart = false;
							}
						else
						    {
							int ds = p.segmentEnds[0];
							int df = p.segmentEnds[(partIndex - 1)] - ds;
							this.partOffset = 0;
							System.arraycopy(MailUtils.dataBuffer, this.partOffset, MailUtils.dataBuffer, df - 0, plen);
							decodedLength = p.segmentEnds[(partIndex - 1)] - p.segmentEnds[0] + plen;
							this.partOffset = decodedLength;
							if(encoding != "" && encoding.toLowerCase().equals("quoted-printable"))
							    {
								decodedLength = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, df - 0, decodedLength);
								}
							else if(encoding != "" && encoding.toLowerCase().equals("base64"))
							    {
								decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, df - 0, decodedLength);
								}
							p.segmentEnds[partIndex] = decodedLength + ds;
							}
						}
					else if((partIndex) == 0)
					    {
						// For part 0 any encoding other than 7bit, 8bit, binary or
						// quoted-printable is treated as base64, and hasPendingPart tells part 1
						// to be read after it.
						decodedLength = plen;
						this.partOffset = plen;
						if(encoding != "" && encoding.toLowerCase().equals("quoted-printable"))
						    {
							decodedLength = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, 0, decodedLength);
							}
						else if(encoding != "" && encoding.toLowerCase().equals("base64"))
						    {
							decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, 0, decodedLength);
							}
						else if(encoding != "" && !encoding.toLowerCase().equals("7bit") &&
								!encoding.toLowerCase().equals("8bit") && !encoding.toLowerCase().equals("binary"))
						    {
							decodedLength = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, 0, decodedLength);
							}
						p.segmentEnds[partIndex] = decodedLength;
						this.hasPendingPart = true;
						}
					} 
				catch (Exception e) 
					{
					// Copy or decode failures surface as ProtocolException 137.
					throw new ProtocolException(Strings.get(137));
					}
				}
			} 
		else 
			{
			// With no literal bytes a later segment is empty, ending where the previous one did;
			// segment 0 ends at 0, and the page is saved if no literal marker was found.
			if(partIndex > 0) 
			    {
				p.segmentEnds[partIndex] = p.segmentEnds[partIndex - 1];
				} 
			else 
				{
				p.segmentEnds[partIndex] = 0;
				if(this.eofReached) 
				    {
					try 
					    {
						StoredPage.savePage(p,null,1,true,true,-1L,false,null,true);
						}
					catch (Exception e6) 
						{
						}
					}
				}
			}
		return(end2);
		}
	
	
	/**
	 * Sends one tagged command, collects reply lines until the tagged line, throws on BAD, NO or a
	 * malformed first line, and returns the end offset of everything collected.
	 */
	public final int sendCommand(String cmd, boolean doTimeout) 
		throws IOException,ProtocolException 
		{
		int end1 = 0;
		int end2 = 0;
		// Without keepAlive, pending input is drained line by line first so an old reply is not
		// matched to this tag.
		if(!EMCL3.app.settings.keepAlive) 
			{
			while(MailUtils.inputStream.available() > 0) 
				{
				readResponse(0,0,doTimeout,null);
				}
			}
		String tag = new StringBuffer().append("A").append(this.tagCounter++).toString();
		String index = new StringBuffer().append(tag).append(cmd).toString();
		sendLine(index);
		end2 = 0;
		boolean invalid = false;
		// Each line is stored after the previous one without CR or LF; end2 marks where the latest
		// line starts.
		end1 = readResponse(0,0,doTimeout,null);
		boolean firstPass = true;
		// Read lines until the tagged response; the first line must be untagged or tagged
		while(!MailUtils.matchesAt(tag, end2)) 
			{
			if(firstPass) 
				{
				// The first line must be tagged or start with '*'; anything else, such as a
				// continuation request, marks the reply invalid.
				if(!MailUtils.charMatchesAt('*', end2)) 
					    {
                        invalid = true;
					    break;
					    }
				firstPass = false;
    			}
			end2 = end1;
			end1 = readResponse(end2, 0, doTimeout,null);
			// Stops collecting at offset 56320.
			if(end2 >= 56320) break;
			}
		// The status word follows the tag and a space. With tag A3 and lines "* 5 EXISTS" then "A3
		// OK done", the tagged line starts at 10 and the status is checked at 13, finding OK.
		if(MailUtils.matchesAt("BAD ", end2 + tag.length() + 1) ||
		   MailUtils.matchesAt("NO ", end2 + tag.length() + 1) ||
		   invalid) 
		    {
			throw new ProtocolException(Strings.get(137));
			}
		return(end1);
		}
	
	
	/**
	 * Writes one command line terminated by CRLF to the shared output stream.
	 */
	public final void sendLine(String line) throws IOException,ProtocolException 
		{
		try 
			{
			// After cancellation only STORE, EXPUNGE, CLOSE and LOGOUT, or any command during a
			// fetch, may still be sent; others fail with a ProtocolException carrying no message.
			if(MailUtils.cancelled && !this.inFetch && line.indexOf("STORE") == -1 && line.indexOf("EXPUNGE") == -1 &&
			   line.indexOf("CLOSE") == -1 && line.indexOf("LOGOUT") == -1) 
			    {
				throw new ProtocolException(null);
				}
			String request = new StringBuffer().append(line).append("\r\n").toString();
			// getBytes encodes the line with the platform default charset.
			MailUtils.outputStream.write(request.getBytes());
			}
		catch(IOException ioe1) 
			{
			// A write failure marks the session as not connected and is rethrown with the same
			// message.
			MailUtils.connecting = false;
			throw new IOException(ioe1.getMessage());
			}
		}
	

	// Parses one non-multipart BODYSTRUCTURE entry and records its part in partInfo
	private void parseContentType(StoredPage p, int o, int l, String s) 
	    {
		// Clears the scratch fields so values from the previous part do not carry over.
		this.mediaType = "";
		this.mediaSubtype = "";
		this.charset = "";
		this.partId = ""; 
		this.fileName = "";
		this.contentParam = "";
		this.partSize = 0;
		int index1 = o;
		// index3 counts fields in BODYSTRUCTURE order: 1 type, 2 subtype, 3 parameter list, 6 the
		// value kept as charset and later used as transfer encoding, 7 size, and 10 triggers
		// recording.
		int index3 = 0;
		int depth = 0;
		String value = "";
		boolean key2 = false;
		Vector v = new Vector();
		int nestedStart = 0;
		boolean key = false;
		boolean escaped = false;
		int c1 = 0;
		int attachIndex = 0;
		String pfx = "ATT";
		boolean newPart = true;
		while(index1 <= l) 
			{
			switch(MailUtils.dataBuffer[index1]) 
				{
				case 32: 
					index1+= 1;
					break;
				// A quoted string runs until a quote followed by a space; a backslash right after
				// the opening quote is skipped.
				case 34:
				    if(MailUtils.dataBuffer[index1 + 1] == 92) 
				        {
				        index1+= 2;
				        escaped = true;
				        }
					while(++index1 <= l && 
					   (MailUtils.dataBuffer[index1] != 34 || MailUtils.dataBuffer[index1 + 1] != 32))
                        {
                        value = new StringBuffer().append(value).append((char)MailUtils.dataBuffer[index1]).toString();
					    }
					index1++;
					if(escaped)
					    {
					    index1++;
					    escaped = false;
					    }
					index3++;
					break;
				case 40:
					// Parameter list: collect its values into v
					do 
						{
						if(MailUtils.dataBuffer[index1] == '(')
						    {
							depth++;
							}
						// A value ends at a quote when quoted, otherwise at a space or, inside a
						// nested list, at ')'; key, c1 and nestedStart track lists nested inside
						// the parameter list.
						int delimiter = MailUtils.dataBuffer[index1 + 1] == '"' ? '"' : depth > 1 ? ')' : ' ';
						if(depth > 1 && key == false) 
						    {
                			delimiter = ')';
                			nestedStart = index1 + 1;
        					}
						if(key == true) 
    				        {
    				        c1++;
                			delimiter = '"';
    					    if(c1 > 2) 
    					        {
                    		    nestedStart = 0;
        					    }
        					}
						if(delimiter == '"') index1++;
						int valueStart;
						if(nestedStart > 0) 
						    {
						    valueStart = nestedStart;
						    if(c1 > 1) 
						        {
							    valueStart--;
						        key = false;
							    }
        					}
						else valueStart = index1;
						if(key) valueStart = index1 - 1;
						if(c1 > 1) valueStart = index1;
						do 
							{
							index1 = index1 + 1;
							} 
						while(MailUtils.dataBuffer[index1] != ')' && MailUtils.dataBuffer[index1] != '(' && MailUtils.dataBuffer[index1] != delimiter);
						int valueEnd = index1 + 1;
						if(delimiter == '"') index1 = index1 + 1;
						if(MailUtils.dataBuffer[valueStart] == '"') valueStart+= 1;
						if(MailUtils.dataBuffer[valueEnd - 1] == '"') valueEnd -= 1;
						// Each value is added to v without its surrounding quotes, so v holds
						// names followed by their values for findParam.
						v.addElement(new String(MailUtils.dataBuffer, valueStart, valueEnd - valueStart));
						if(MailUtils.dataBuffer[index1 + 1] == ')') 
						    {
							index1 = valueStart;
							nestedStart = 0;
							depth--;
							}
						if(MailUtils.dataBuffer[index1] == ')' && delimiter != ')') 
						    {
							depth--;
							} 
						else if(MailUtils.dataBuffer[index1] == ')' && delimiter == ')') 
						    {
							depth-= 2;
							} 
						else if(MailUtils.dataBuffer[index1] == ' ' && delimiter == '"' && MailUtils.dataBuffer[index1 + 1] == '(')
						    {
							index1++;
						    } 
						else if(delimiter == ')' && depth > 1) 
						    {
							key = true;
							}
						if(nestedStart > 0) index1 = nestedStart;
						} 
					while (MailUtils.dataBuffer[index1] != ')' && depth >= 1);
					index3++;
				break;
				// A bare ')' ends a list without counting as a field.
				case 41: 
					index1+= 1;
					nestingDepth--;
				break;
				default: 
				    // Unquoted tokens such as NIL or a number run to the next space, stopping
				    // early at a parenthesis or quote.
				    while(index1 <= l && MailUtils.dataBuffer[index1] != ' ')
    				    {
					    if (MailUtils.dataBuffer[index1] == '(') 
					        {
						    nestingDepth++;
						    break;
						    }
					    if (MailUtils.dataBuffer[index1] == ')') 
					        {
						    nestingDepth--;
						    break;
						    }
					    if (MailUtils.dataBuffer[index1] == '"') break;
					    value = new StringBuffer().append(value).append((char)MailUtils.dataBuffer[index1]).toString();
					    index1++;
    				    }
				    index3++;
				}
			// Returns once the scan passes l, before the token just read is assigned to a field.
			if(index1 > l) return;
			// At the parameter list the charset and name parameters are looked up in v.
			if(index3 == 3)
			    {
				this.contentParam = findParam("charset", v);
				this.fileName = findParam("name", v);
				findParam("format", v);
				}
			// A name not found at the parameter list is looked up in v again at field 9.
			if(index3 == 9 && this.fileName == "") this.fileName = findParam("name", v);
			// A new part begins at field 1, so any earlier values are cleared once.
			if(index3 == 1 && newPart) 
    			{
    			this.mediaType = "";
    			this.mediaSubtype = "";
    			this.charset = "";
    			this.partId = ""; 
    			this.fileName = "";
    			this.contentParam = "";
    			this.partSize = 0;
    			newPart = false;
    			}
			if(index3 == 11) newPart = true;
			token = value;
			value = "";
			if(token != "") 
			    {
				if(index3 == 1 && this.mediaType == "") 
				    {
					this.mediaType = token;
					this.partId = s;
					token = ""; 
					} 
				if(index3 == 2 && this.mediaSubtype == "")
				    {
					this.mediaSubtype = token;
					token = ""; 
				    }
				if(index3 == 6 && this.mediaType != "" && this.mediaSubtype != "" && this.charset == "")
				    {
					this.charset = token;
					token = ""; 
				    }
				if(index3 == 7 && this.mediaType != "" && this.mediaSubtype != "" && this.charset != "")
				    {
					try    
					    {
						// A size that is not a number is stored as 0.
						this.partSize = Integer.valueOf(token);
						} 
					catch(NumberFormatException nfe) 
					    {
						this.partSize = 0;
						}
					key2 = true;
					token = ""; 
				    }
                }
			// At field 10, once a size has been seen, the part is recorded in one of three ways.
			if(index3 == 10 && this.mediaType != "" && this.mediaSubtype != "" && key2) 
			    {
				// A part with a field-6 value, a name and nonzero size is recorded as a named
				// attachment; if it is plain text and partInfo is still empty, a placeholder text
				// group with part number -1 is put before it so it is not taken as the body.
				if(this.charset != "" && this.fileName != "" && this.partSize != 0) 
				    {
					p.hasSegmentNames = true;
					this.mediaType = new StringBuffer().append(this.mediaType).append('/').append(this.mediaSubtype).toString().toLowerCase();
					if(this.mediaType.toLowerCase().equals("text/plain") && this.fileName.length() > 0 && this.partInfo.size() == 0)
						{
						this.partInfo.addElement("text/plain");
						this.partInfo.addElement("");
						this.partInfo.addElement("UTF-8");
						this.partInfo.addElement("");
						this.partInfo.addElement(String.valueOf(-1));
						this.partInfo.addElement(String.valueOf(0));
						}
					this.partInfo.addElement(this.mediaType);
					this.partInfo.addElement("");
					this.partInfo.addElement(this.charset);
					this.partInfo.addElement(this.fileName);
					this.partInfo.addElement(String.valueOf(this.partId));
					this.partInfo.addElement(String.valueOf(this.partSize));
					this.mediaType = "";
    				this.mediaSubtype = "";
    				this.charset = "";
    				this.partId = "";
    				this.fileName = "";
    				this.contentParam = "";
    				this.partSize = 0;
    				} 
				else if(this.mediaType.toLowerCase().equals("boundary")) 
				    {
					// A type of boundary is discarded without recording.
					this.mediaType = new StringBuffer().append(this.mediaType).append('/').append(this.mediaSubtype).toString().toLowerCase();
					this.mediaType = "";
					this.mediaSubtype = "";
					this.charset = "";
					this.charset = "";
					}
				else if(this.charset != "" && this.partSize >= 0 && ImapProtocol.textPartCount < 1) 
				    {
					// While no text part exists yet, text/plain or text/html become the body text,
					// and other types become unnamed attachments named ATT, a counter starting at
					// 0 for each call, and the extension from MailUtils.getExtension; once a text
					// part exists, parts without a name are not recorded.
					this.mediaType = new StringBuffer().append(this.mediaType).append('/').append(this.mediaSubtype).toString().toLowerCase();
					if(this.mediaType.compareTo("text/html") == 0 || this.mediaType.compareTo("text/plain") == 0) 
					    {
						this.partInfo.addElement(this.mediaType);
						this.partInfo.addElement(this.contentParam);
						this.partInfo.addElement(this.charset);
						this.partInfo.addElement("");
						this.partInfo.addElement(String.valueOf(this.partId));
						this.partInfo.addElement(String.valueOf(this.partSize));
						ImapProtocol.textPartCount++;
						} 
					else 
					    {
						this.fileName = new StringBuffer().append(pfx).append(attachIndex).append(MailUtils.getExtension(this.mediaType)).toString();
						this.partInfo.addElement(this.mediaType);
						this.partInfo.addElement(this.contentParam);
						this.partInfo.addElement(this.charset);
						this.partInfo.addElement(this.fileName);
						this.partInfo.addElement(String.valueOf(this.partId));
						this.partInfo.addElement(String.valueOf(this.partSize));
						attachIndex++;
						}
					}
				}
			}
		}


	/**
	 * Each element of v is tested for case-insensitive containment of param, so name also matches
	 * FILENAME; the element after the last match is returned, or an empty string.
	 * ["CHARSET","UTF-8","NAME","a.txt"] with name gives a.txt.
	 */
	public final String findParam(String param, Vector v) 
		{
		String result = "";
		for(int i = 0; i + 1 < v.size();i++) 
			{
			if(((String) v.elementAt(i)).toLowerCase().indexOf(param.toLowerCase()) > -1) result = (String) v.elementAt(++i);
			}
		return(result);
		}
	

	/**
	 * Runs SEARCH UNSEEN and returns a comma-separated list of at most maxUids1 numbers taken from
	 * the end of the reply, or null when there are none; searchResults gets the same numbers and
	 * searchCount the total.
	 */
	public final String searchUnseen(int maxUids1) 
		throws IOException,ProtocolException 
		{
		int i = 0;
		int k = 0;
		boolean stop = false;
		final int tagLength = 6;
		this.searchResults = new Vector();
		this.searchCount = 0;
		// The fixed tag AAA is used here instead of the counter.
		sendLine("AAA SEARCH UNSEEN");
		while(true) 
			{
			int len = MailUtils.inputStream.available();
			if(len > 0) 
				{
				// Reading stops once 56320 bytes are buffered.
				if(i + len > 56320) 
					{
					len = 56320 - i;
					stop = true;
					}
				MailUtils.inputStream.readFully(this.buffer, i, len);
				i+= len;
				}
			else Thread.yield();
			// The status search covers the newly read bytes plus six before them, so a tag split
			// across reads is still found.
			k = i - len - tagLength;
			if (k < 0) k = 0;
			if(stop) break;
			int start1;
			if((start1 = MailUtils.indexOfIgnoreCase("AAA OK", k, i)) > -1) 
			    {
				i = start1;
				break;
				}
			if(MailUtils.indexOfIgnoreCase("AAA NO", k, i) > -1 || MailUtils.indexOfIgnoreCase("AAA BAD", Math.max(0, k - 1), i) > -1)
				{
				throw new ProtocolException(Strings.get(137));
				}
			}
		// Join continuation "* SEARCH" lines into one list
		int index = 1;
		while(index > 0) 
		    {
			// Each later "* SEARCH" line is joined to the previous one by removing its preceding
			// CR LF and the eight-character header, ten bytes in all; searching from 1 keeps the
			// first header.
			index = MailUtils.indexOfIgnoreCase("* SEARCH", index, i) - 2;
			if (index > 0)
			    {
				System.arraycopy(MailUtils.dataBuffer, index + 10, MailUtils.dataBuffer, index, i -(index + 10));
				i -= 10;
			    }
			}
		// i now points at the byte before the tagged OK line.
		i-= 1;
		int p = 0;
		int m = 0;
		int n = 0;
		int b = -1;
		int c = 0;
		int e2 = 0;
		int e1 = 0;
		int start1;
		if((start1 = MailUtils.indexOfIgnoreCase("* SEARCH", 0, i)) < 0) 
			{
			return(null);
			}
		// start1 moves into the header so the backward scan stops before reaching it.
		start1+= 6;
		// Scan the numbers backwards, separating them with commas
		while (i > start1) 
			{
			// State 0 skips back to the last digit of a number, state 1 walks to the byte before
			// its first digit and turns that byte into a comma, state 2 records the number. With
			// "* SEARCH 3 8 12" and a cap of 2, 12 and 8 are stored, 3 is only counted, and the
			// result is "8,12".
			switch(p) 
				{
				case 0:
					if(this.buffer[i] >= '0' && this.buffer[i] <= '9') 
						{
						m = i + 1;
						p = 1;
						if(b == -1) 
    						{
							b = m;
							}
						}
					i--;
				continue;

				case 1:
					if((this.buffer[i] < '0') || (this.buffer[i] > '9')) 
						{
						n = i + 1;
						this.buffer[i] = ',';
						p = 2;
						}
					i--;
				continue;

				case 2:
					p = 0;
					this.searchCount++;
					// Numbers beyond the cap, which lie nearer the start of the reply, are counted
					// but not stored; inserting at 0 keeps the stored ones in reply order.
					if(this.searchCount <= maxUids1) {
						this.searchResults.insertElementAt(new Integer(MailUtils.parseBufferInt(n, m)), 0);
						e1 = b;
						e2 = n;
						c++;
						}
					break;

				}
			}
		if(c > 0)
			return(new String(this.buffer, e2, e1 - e2));
		else
			return(null);
		}
	}
