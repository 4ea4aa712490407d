/*
 * Implements the client side of an IMAP session over a raw socket: it logs in, selects INBOX and
 * records the message count, lists message UIDs (by sequence range or from an UNSEEN search), and
 * downloads one message at a time into a shared byte buffer. Each command goes out through
 * writeLine with a tag, and replies are read line by line by readLine, which drops CR/LF and
 * stores bytes at a caller-chosen offset. A download runs fetchMessage, then parseBodyStructure,
 * buildHeaderFetch and fetchBody: the BODYSTRUCTURE text is split into part records, text parts
 * that fit a 26800-byte budget are chosen, and one FETCH brings the headers to the start of the
 * buffer and the decoded text from offset 5000 on. Fields such as bufferPos, partNames,
 * attachmentNames, truncated and htmlMode carry results between these steps, so they must run in
 * that order; disconnect clears the working fields, which ends use of the instance.
 */
package com.nokia.mid.appl.emcl2.protocol;

import com.nokia.mid.appl.emcl2.AppException;
import com.nokia.mid.appl.emcl2.Document;
import com.nokia.mid.appl.emcl2.LangStrings;
import com.nokia.mid.appl.emcl2.MailSettings;
import com.nokia.mid.appl.emcl2.MailUtil;
import com.nokia.mid.appl.emcl2.MimeParser;
import com.nokia.mid.appl.emcl2.SyncForm;
import com.nokia.mid.appl.emcl2.TransferDecoder;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ImapClient
{
  /**
   * Start of the body-text region in the buffer; header bytes are read to offset 0 and text parts
   * are written from here, so segment lengths and the returned Document's writeStart are measured
   * from this value.
   */
  private int baseOffset = 5000;
  /**
   * Number of messages reported by SELECT INBOX; stays -1 until connect finds an EXISTS line.
   */
  private int messageCount;
  /**
   * Total number of hits found by the last searchUnseen, including those beyond the requested
   * count.
   */
  private int searchCount;
  /**
   * Counter for the "A<n>" tags; connect resets it so each session starts at A0, while fetchUids
   * and searchUnseen use their own fixed tags.
   */
  private int tagCounter;
  /**
   * End of decoded body text after fetchBody; starts at baseOffset and grows as each part is
   * appended.
   */
  private int bufferPos;
  private int literalLength;
  private boolean useUid;
  private boolean htmlMode;
  /**
   * Working buffer for all reads; the read routines stop writing at offset 27000.
   */
  private byte[] buffer;
  /**
   * Attachment list built by buildHeaderFetch, beginning with a localized label and capped near
   * 400 characters.
   */
  private StringBuffer attachmentNames;
  /**
   * Upper-cased charset of each selected text part in fetch order; its size sets how many segments
   * fetchBody reports.
   */
  private Vector partNames;
  private int bodyStart;
  /**
   * Set by buildHeaderFetch when a text part was too large for the budget before any part was
   * accepted; fetchBody then appends a localized notice to the text.
   */
  public boolean truncated;
  private SyncForm listener;
  /**
   * Message numbers from UNSEEN searches, in ascending order because each is inserted at the front
   * while the result is scanned backwards.
   */
  public Vector uids;
     
  /**
   * The buffer must hold at least 27000 bytes, the highest offset the read routines write to.
   */
  public ImapClient(SyncForm listener, byte[] buffer)
  {
    this.listener = listener;
    this.buffer = buffer;
    messageCount = -1;
    tagCounter = 0;
    attachmentNames = new StringBuffer(100);
    partNames = new Vector();
    uids = new Vector();
  }    
  
  /**
   * Opens the socket, reads the greeting, logs in and selects INBOX. Any failure up to and
   * including LOGIN becomes a localized AppException, while errors from SELECT propagate
   * unchanged.
   */
  public boolean connect(MailSettings settings) throws IOException,AppException
  {
    // When set, fetchUids takes its message list from an UNSEEN search instead of a sequence
    // range.
    useUid = settings.retrieveAll;
    tagCounter = 0;
    StreamConnection con = null;
    try{
      // The current connection is kept so the finally block can close it once a new one has
      // replaced it.
      con = MailUtil.connection;
      // With an existing connection a new socket is opened; if that fails the old one is closed
      // first, and after 2.5 seconds the open is retried once, any further failure falling to the
      // outer catch.
      if (MailUtil.connection != null)
      {
        try
        {
          MailUtil.connection = (StreamConnection)Connector.open("socket://"+settings.host+":"+settings.port);    
        }
        catch (IOException e)
        {
          MailUtil.connection.close();
          MailUtil.connection = null;

          Thread.sleep(2500);
          MailUtil.connection = (StreamConnection)Connector.open("socket://"+settings.host+":"+settings.port);
        }
        catch (Exception generalException)
        {
          Thread.yield();    
          MailUtil.connection.close();
          MailUtil.connection = null;

          Thread.sleep(2500);
          MailUtil.connection = (StreamConnection)Connector.open("socket://"+settings.host+":"+settings.port);
        }
      } 
      else 
      {
        MailUtil.connection = (StreamConnection)Connector.open("socket://"+settings.host+":"+settings.port);    
      }
      
      MailUtil.connected = true;
      MailUtil.netOut = MailUtil.connection.openDataOutputStream();
      MailUtil.netIn = MailUtil.connection.openDataInputStream();
      // The greeting is read under the 60-second limit, so a silent server fails the connect
      // instead of blocking.
      readLine(0,true);            
      // User name and password are sent as quoted strings with inner quotes escaped; sendCommand
      // raises on NO or BAD, so a rejected login surfaces as the AppException below.
      sendCommand(" LOGIN "+"\""+MailUtil.escapeQuotes(settings.userName)+"\""+" \""+MailUtil.escapeQuotes(settings.password)+"\"",true);    
    }
    catch(Exception e)
    {
      throw new AppException(LangStrings.getString(94));            
    }
    finally
    {
      // The old connection is closed only when a new one took its place, and errors while closing
      // are ignored.
      if ((con != null) && (con != MailUtil.connection))
      {
        try
        {
          con.close();
        }
        catch (IOException e)
        {
        }
        con = null;
      }
    }
    // sendCommand joins all SELECT reply lines without separators and returns their end; the count
    // is the number between the space before "EXISTS" and the space before that, so "* 23 EXISTS"
    // gives 23.
    int p = MailUtil.indexOfIgnoreCase("EXISTS",0,sendCommand(" SELECT INBOX",false));
    if (p > -1)
    {
      p = MailUtil.lastIndexOfChar(' ',p);
      if (p > -1)
      {
        messageCount = MailUtil.parseIntRange(MailUtil.lastIndexOfChar(' ',p - 1) + 1,p - 1);            
      }
    }    
    return true;
  }
  
  /**
   * With sync true, CLOSE and LOGOUT are sent, each ignoring failure; then the streams are closed
   * and the working fields cleared. MailUtil.connection is left open for the next connect to
   * replace and close.
   */
  public void disconnect(boolean sync)
  {
    if (sync)
    {
      try
      {
        sendCommand(" CLOSE",false);            
      }
      catch (Exception e)
      {
      }
      try
      {
        sendCommand(" LOGOUT",false);            
      }
      catch (Exception e)
      {
      }
    }
    if (MailUtil.netOut != null)
    {
      try
      {
        MailUtil.netOut.close();    
      }
      catch (Exception e)
      {
      }
      MailUtil.netOut = null;      
    }
    if (MailUtil.netIn != null)
    {
      try
      {
        MailUtil.netIn.close();  
      }
      catch (Exception e)
      {
      }
      MailUtil.netIn = null;      
    }
    listener = null;
    buffer = null;
    attachmentNames = null;
    partNames = null;    
    System.gc();     
  }
  
  /**
   * Fetches the flags and structure of one message, then its headers and text through fetchBody,
   * and returns the header Document whose writeStart and contentLength bound the decoded text in
   * the buffer.
   */
  public Document fetchMessage(int messageId,int offset) throws IOException,AppException
  {
    boolean compress = true;
    int offset1 = sendCommand(" FETCH "+messageId+" (FLAGS BODYSTRUCTURE)",false);      
    // useCompression becomes false when "\SEEN" occurs within the first 100 bytes of the reply,
    // and true otherwise, including when no FLAGS item is found.
    int p = MailUtil.indexOfIgnoreCase("FLAGS ",0,offset1 - 1);
    if (p > -1)
    {
      int flagsEnd = offset1;
      if (flagsEnd > 100) 
        flagsEnd = 100;

      if (MailUtil.indexOfIgnoreCase("\\SEEN",0,flagsEnd) > -1)
      {
        compress = false;
      }
      else
        compress = true;
    }
    p = MailUtil.indexOfIgnoreCase("BODYSTRUCTURE ",0,offset1 - 1);
    Vector segments = new Vector();
    // Parsing starts just past "BODYSTRUCTURE " (14 characters), at the opening parenthesis, and
    // may run to the end of the reply.
    parseBodyStructure(p + 14,offset1,0,null,segments,false);
    // The FETCH argument is the message number followed by the item list from buildHeaderFetch,
    // for example "7 (BODY.PEEK[HEADER.FIELDS (...)]<0.26800> BODY.PEEK[1]<0.3100>)".
    Document doc = fetchBody(messageId + buildHeaderFetch(segments,offset1),segments);
    doc.writeStart = baseOffset;
    doc.contentLength = bufferPos;
    doc.useCompression = compress;
    return doc;
  }
  
  public int getMessageCount()
  {
    return messageCount;
  }
  
  public int getSearchCount()
  {
    return searchCount;
  }
  
  /**
   * Returns bufferPos, the end offset of the text decoded by the last fetchBody.
   */
  public int getPosition(int messageId) throws IOException,AppException
  {
    return bufferPos;
  }
  
  /**
   * Returns one UID string per untagged FETCH line, either for sequence numbers startPos+1 to
   * endPos or, when useUid is set, for the newest toMove unseen messages; null for an empty range
   * or when no unseen message is found. For example startPos 0 and endPos 10 sends "B1 FETCH 1:10
   * (UID)" and sizes the array to 10.
   */
  public String[] fetchUids(int startPos,int endPos,int toMove) throws IOException,AppException
  {
    int n = endPos - startPos;
    int lastIndex = -1;
    int pos;
    String[] Uids = null;
    String command = null;
    String uidToMove = null;
    if (n == 0) 
      return null;
    if (useUid)
    {
      uidToMove = searchUnseen(toMove);

      if (uidToMove == null)
        return null;

      command = "B1 FETCH " + uidToMove+" (UID)" ;

      // In the search path the array is sized by the uids vector that searchUnseen fills.
      n = uids.size();
    }
    else
    {
      command = "B1 FETCH " + (startPos+1) + ":" + endPos +" (UID)" ;
    }
    writeLine(command);

    Uids = new String[n];
    while ((pos = readLine(0,false)) > -1)
    {
      if (MailUtil.matchesAtIgnoreCase("B1 OK",0) == true) 
        break;
      if (MailUtil.matchesAtIgnoreCase("B1 NO",0) || MailUtil.matchesAtIgnoreCase("B1 BAD",0))
        throw new AppException(LangStrings.getString(94));

      lastIndex++;
      // The value runs from after "UID " to the later of the next space and the next ")", so "* 1
      // FETCH (UID 345)" yields "345"; when "UID" is missing, uidPos becomes 3 and that slot stays
      // null.
      int uidPos = MailUtil.indexOfString(MailUtil.buffer,"UID",0,pos);
      uidPos += 4;
      if (uidPos > 3)
      {
        int y = MailUtil.indexOfChar(MailUtil.buffer,' ',uidPos,pos);
        int uidEndIndex = MailUtil.indexOfChar(MailUtil.buffer,')',uidPos,pos);
        if (uidEndIndex > y)
          y = uidEndIndex;
        Uids[lastIndex] = new String(buffer,uidPos,y - uidPos);

      }
      // Progress reports the number of lines handled so far.
      listener.updateProgress(-1,lastIndex + 1,null,null);
    }
    System.gc();
    return Uids;
  }
  
  
  /**
   * Reads one line into the buffer from offset and returns the offset after its last stored byte;
   * CR and LF are not stored, so lines read back to back form one run without separators. It reads
   * only when available() reports bytes, checks the abort flag each pass, fails after 60 seconds
   * when isTimeCheck is set, and returns early at offset 27000 or end of stream.
   */
  public int readLine(int offset,boolean isTimeCheck) throws IOException,AppException
  {
    try
    {
      int b = 0;
      long time  = System.currentTimeMillis();
      
      do
      {
        if (listener.aborted)
          throw new AppException(LangStrings.getString(99));

        if (isTimeCheck && System.currentTimeMillis() - time > 60000L)
          throw new AppException(LangStrings.getString(94));
        
        if (offset == 27000) 
          return offset;

        // While no byte is waiting, b keeps its last value, so the loop keeps polling until an LF
        // arrives.
        if (MailUtil.netIn.available() > 0)
        {
          b = MailUtil.netIn.read();
          if (b == -1)
            return offset;

          switch (b)
          {
            case 10:
            case 13:
              break;//do nothing
            default:
            {
              buffer[offset] = (byte)b;
              offset++;            
            }
          }
        }
      } while (b != 10);
      return offset;
    }
    catch (IOException e)
    {
      // An IOException marks the session disconnected before it is rethrown.
      MailUtil.connected = false;
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Sends one tagged FETCH and reads its reply in request order: the header literal into offset 0,
   * each selected text part from baseOffset on, decoded in place, and then the tagged OK. Returns
   * a Document with the parsed headers, each part's charset and cumulative end offset, and the
   * attachment names.
   */
  public Document fetchBody(String command,Vector segments) throws IOException,AppException
  {
    String tag = "A"+tagCounter++;
    
    String EOT = tag+" OK";
    writeLine(tag+" FETCH "+command);
    int offset = 0;
    boolean foundCommand = false;
    int openBrace = -1;
    int closeBrace = -1;
    // Lines are read until one holds "{n}", the length announcing the header bytes; a line
    // containing NIL also ends the search.
    while (closeBrace <= openBrace)
    {
      offset = readLine(0,false);
      if (MailUtil.matchesAtIgnoreCase(tag+" NO",0) || MailUtil.matchesAtIgnoreCase(tag+" BAD",0))
        throw new AppException(LangStrings.getString(94));
      
      openBrace = MailUtil.indexOfChar(MailUtil.buffer,'{',0,offset);
      if (openBrace > -1)
        closeBrace = MailUtil.indexOfChar(MailUtil.buffer,'}',openBrace,offset);
        
      //check for the existence of nil in response    
      if (MailUtil.indexOfIgnoreCase("NIL",0,offset) > 0)
      {
        closeBrace = -2; //force an exit of loop 
        openBrace = -3;
      }
    }         
    // For "{123}" the digits between the braces give 123; a length outside 0 to buffer.length
    // aborts before any bytes are read.
    literalLength = MailUtil.parseIntRange(openBrace + 1,closeBrace - 1);
    if ((literalLength < 0) || (literalLength > buffer.length))
      throw new AppException(LangStrings.getString(94));
    MailUtil.netIn.readFully(buffer,0,literalLength);
    Document headers = new Document(true);
    MimeParser.parseHeaders(headers,0,literalLength,-1,1,false);
    // Body text is appended from baseOffset so it does not overlap the header bytes just parsed.
    bufferPos = baseOffset;
    headers.segmentCount = partNames.size();
    headers.segmentEncodings = new String [headers.segmentCount];
    for (int i=0; i<headers.segmentCount; i++)
    {
      headers.segmentEncodings[i] = (String)partNames.elementAt(i);
    }
    headers.segmentLengths = new int[headers.segmentCount];
    int segment = 0;
    int max = segments.size();
    for (int i=0; i<max; i++)
    {
      if (listener.aborted)
        throw new AppException(LangStrings.getString(99));

      Document doc = (Document)segments.elementAt(i);
      // Only parts chosen by buildHeaderFetch are read: plain text (typeCode 0) or, in the HTML
      // fallback, HTML (typeCode 3), in the order they were requested.
      if ((doc.typeCode == 0) || ((htmlMode == false) &&
      (doc.typeCode == 3)))
      {
        openBrace = -1;
        closeBrace = -1;
        while (closeBrace <= openBrace)
        {
          // Each reply line is staged at bufferPos and then overwritten by the literal, so no room
          // beyond bufferPos is used; a line containing the tagged OK means no further literal
          // follows.
          offset = readLine(bufferPos,false);
          openBrace = MailUtil.indexOfChar(MailUtil.buffer,'{',bufferPos,offset);
          if (openBrace > 0)
            closeBrace = MailUtil.indexOfChar(MailUtil.buffer,'}',openBrace,offset);
            
          //check for the existence of nil in response    
          if (MailUtil.indexOfIgnoreCase("NIL",bufferPos,offset) > 0)
          {
            closeBrace = -2; //force an exit of loop 
            openBrace = -3;
          }
            
          if (MailUtil.indexOfIgnoreCase(EOT,bufferPos,offset) > 0)
          {
            closeBrace = -2; //force an exit of loop 
            openBrace = -3;
            foundCommand = true;
          }
        }         
        int len = MailUtil.parseIntRange(openBrace + 1,closeBrace - 1);
        // The literal is kept only when its length equals the BODYSTRUCTURE size held in
        // doc.flags; the decoders return the new end, which becomes bufferPos, so the next part
        // follows directly.
        if (len == doc.flags)
        {
          MailUtil.netIn.readFully(buffer,bufferPos,doc.flags);
          bodyStart = bufferPos;
          //this assumes that quoted printable data will decode to shorter values
          if (doc.transferEncoding.equals("\"QUOTED-PRINTABLE\""))
            offset = TransferDecoder.decodeQuotedPrintable(buffer,bufferPos,bufferPos + doc.flags);
          else if (doc.transferEncoding.equals("\"BASE64\""))
            offset = TransferDecoder.decodeBase64(buffer,bufferPos,bufferPos + doc.flags);
          else 
            offset = bufferPos + doc.flags;
          
          bufferPos = offset;
        }
        else
        {
          // A literal of unexpected length is read in chunks no larger than the room below 27000
          // without advancing bufferPos, so its bytes are consumed but not kept.
          while (len > 0)
          {
            int readLen;
            if ((len + bufferPos) < 27000)
              readLen = len;
            else 
              readLen = 27000 - bufferPos;
            
            MailUtil.netIn.readFully(buffer,bufferPos,readLen);
            len -= readLen;
            }
        }
        // Ends are cumulative from baseOffset: parts decoding to 1200 and 800 bytes give 1200 and
        // 2000.
        headers.segmentLengths[segment] = bufferPos - baseOffset;
        segment++;
      }
    }
    
    // Reading continues until the tagged OK shows up in the new line or the 20 bytes before it.
    while (!foundCommand)
    {
      offset = readLine(bufferPos,false);
      // search the end of the line for the tagged completion
      int lengaPomba = bufferPos - 20;

      if (lengaPomba < 0 )
        lengaPomba = 0;
      
      if (MailUtil.indexOfString(MailUtil.buffer,EOT,lengaPomba,offset) >= 0 )
        break;
    }

    if (MailUtil.matchesAt("-ERR",0) == true)
      throw new AppException(LangStrings.getString(94));
    //invalid structure, use approx info
    if (headers.segmentCount < 1) 
    {
      headers.segmentCount = 1;
      headers.segmentLengths = new int[1];
      headers.segmentEncodings = new String[1];
      headers.segmentEncodings[0] = MailUtil.defaultCharset;
    }
    if (truncated)
      bufferPos = MailUtil.writeString(LangStrings.getString(5),bufferPos,true);
    
    if (attachmentNames.length() > 0)
      headers.name = attachmentNames.toString();
    
    // The last segment's end is reset to the final bufferPos so it also covers the truncation
    // notice.
    if (headers.segmentLengths.length > 0)
      headers.segmentLengths[headers.segmentLengths.length - 1] = bufferPos - baseOffset;
    
    // Bytes still waiting are skipped so they are not taken as part of the next command's reply.
    int count = MailUtil.netIn.available();
    if (count > 0)
      MailUtil.netIn.skip(count);
    return headers;
  }  
  
  /**
   * Sends a tagged command and reads reply lines back to back into the buffer until one starts
   * with the tag, returning the end offset of all text read. The first line must be either the
   * tagged line or start with "*", and a tagged BAD or NO raises an AppException; reading also
   * stops once lines reach offset 27000.
   */
  public int sendCommand(String command,boolean checkTime) throws IOException,AppException
  {
    String tag = "A"+tagCounter++;
    writeLine(tag+command);
    int lineStart = 0;
    int pos = readLine(lineStart,checkTime);
    //check whether the first request was valid
    boolean firstLine = true;
    boolean isBadResponse = false;
    while (MailUtil.matchesAt(tag,lineStart) == false)
    {
      if (firstLine)
      {
        firstLine = false;
        if (!MailUtil.matchesCharAt('*',lineStart))
        {
          isBadResponse = true;
          break; //invalid response break
        }
      }      
      lineStart = pos;
      pos = readLine(lineStart,checkTime);
      if (lineStart >= 27000)
        break;
    }
    // lineStart points at the tagged line, so the status begins one space past the tag; for "A3 NO
    // ..." it is checked from lineStart + 3.
    if ((MailUtil.matchesAt("BAD ",lineStart + tag.length() + 1) == true) || (MailUtil.matchesAt("NO ",lineStart + tag.length() + 1) == true) || (isBadResponse))
      throw new AppException(LangStrings.getString(94));
    
    return pos;
  }
  
  /**
   * Sends one line with CRLF appended, encoded in the platform default charset; a pending abort
   * stops it before any byte is written.
   */
  public void writeLine(String data) throws IOException,AppException
  {
    try
    {
      if (listener.aborted)
        throw new AppException(LangStrings.getString(99));

      data = data + "\r\n";
      byte[] t = data.getBytes();
      MailUtil.netOut.write(t);
      
    }
    catch (IOException e)
    {
      MailUtil.connected = false;
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Walks the BODYSTRUCTURE text from offset to writePos, adding a Document for each parenthesized
   * group with text set to its IMAP part number and writeStart/contentLength bounding its
   * contents; returns the offset of the ")" closing the current level. Children are added before
   * their parent because the recursion finishes first, and parsing stops once more than 30 records
   * exist.
   */
  public int parseBodyStructure(int offset,int writePos,int depth,String partId,Vector out,boolean isRfc822) 
  {
    int segments = 0;
    while (offset <= writePos)
    {
      //check for the end of the sub block
      if (MailUtil.buffer[offset] == ')')
        break;
      
      if (out.size() > 30)
        break;
      
      switch (MailUtil.buffer[offset])
      {
        case '"': //escaped text
        {
          // Quoted strings are skipped whole so parentheses inside them are not taken as groups.
          do
          {
            offset++;
          }
          while ((offset <= writePos) && (MailUtil.buffer[offset] != '"'));
          offset++;
          break;          
        }
        case '(': //subsection
        {
          segments++;
          String subPartId;
          String newPartId;
          // A message/rfc822 part gets no record itself: its group is measured, and the ninth
          // field inside it, which in IMAP is the enclosed message's body structure, is parsed one
          // level deeper.
          if (MailUtil.matchesAtIgnoreCase("\"message\" \"rfc822\"",offset + 1)) //special rfc822 handler
          {
            int[] structure = findElementRange(offset,writePos,1);
            offset = structure[1];
            subPartId = Integer.toString(segments);
            newPartId = subPartId;
            structure = findElementRange(structure[0] + 1,structure[1],10 - 1);
            parseBodyStructure(structure[0],structure[1],depth + 1,subPartId,out,true);
          }
          else
          {
            // At depth 0 and 1 a group takes its position number and deeper groups append ".n" to
            // the parent's, so a second child is "2" and its first child "2.1"; inside an rfc822
            // body the recursion keeps the parent number while the record gets parent.n.
            if (depth <= 1)
            {
              subPartId = Integer.toString(segments);
              newPartId = subPartId;
            }
            else
            {
              if (isRfc822)
              {
                subPartId = partId;
                newPartId = partId + "." + Integer.toString(segments);
              }
              else
              {
                subPartId = partId + "." + Integer.toString(segments);
                newPartId = subPartId;
              }
            }
            int start = offset + 1;
            //check for nested mime data
            offset = parseBodyStructure(++offset,writePos,depth + 1,subPartId,out,false);
            Document doc = new Document(true);
            doc.text = newPartId;
            doc.writeStart = start;
            doc.contentLength = offset;
            // Each record starts as typeCode 4, an attachment, until buildHeaderFetch picks it as
            // text.
            doc.typeCode = 4;
            out.addElement(doc);
            offset++;
          }
          break;
        }
        default:
        {
          offset++;
          break;
        }
      }
      if (offset > writePos)
        break;
    }
    return offset;
  }  
  
  /**
   * Returns {start, end} of the elements-th item (1-based) from offset, where an item is a quoted
   * string, a balanced parenthesized group or a bare token ending at a space or ")". End is just
   * past the item, so a quoted string includes its closing quote; when the item ends past len or
   * scanning runs off the array, {0,0} is returned.
   */
  public int[] findElementRange(int offset,int len,int elements )
  {
    int startOffset = offset;
    int found = 1;
    try
    {
      while (found <= elements )
      {
        switch (MailUtil.buffer[offset] )
        {
          case '"':  //string literal
          {
            while (MailUtil.buffer[++offset] != '"');
            found++;
            offset++;
            break;
          }
          case '(': //subsection
          {
            int bCount = 1;
            while (bCount > 0)
            {
              offset++;
              if (MailUtil.buffer[offset] == '(')
                bCount++;
              else if (MailUtil.buffer[offset]  == ')')
                bCount--;
            }
            found++;
            offset++;
            break;
          }
          default:
          {
            if (MailUtil.buffer[offset] != ' ') 
            {
              //number or NIL
              while ((MailUtil.buffer[++offset] != ' ') && (MailUtil.buffer[offset] != ')'));

              found++;
            }
            break;
          }
        }
        if (found > elements )
        {
          if (offset > len)
            throw new Exception();
          
          len = offset;
        }
        while ((MailUtil.buffer[offset] == ' ') && (MailUtil.buffer[offset] != ')'))
          offset++;

        // startOffset is taken after the spaces following the previous item, so it points at the
        // first character of the wanted item.
        if (found == elements )
          startOffset = offset;
      
      }
      return new int[] {startOffset,len};
    }
    catch (Exception e)
    {
      return new int[] {0,0};
    }
  }
  
  /**
   * Chooses which parts to download and builds the FETCH item list: header fields capped at 26800
   * bytes, then a BODY.PEEK for each TEXT/PLAIN part that still fits, or, if none was taken, each
   * TEXT/HTML part that fits. It also resets and fills partNames, truncated, htmlMode and
   * attachmentNames for fetchBody.
   */
  public String buildHeaderFetch(Vector segments,int searchLen)
  {
    truncated = false;
    htmlMode = true;
    int fetchBytes = 26800;
    attachmentNames.delete(0,attachmentNames.length());
    partNames.removeAllElements();
    int expectedFetch = baseOffset;
    boolean foundText = false;
    StringBuffer fetchCommand = new StringBuffer(100);
    fetchCommand.append(" (BODY.PEEK[HEADER.FIELDS (FROM DATE SUBJECT TO REPLY-TO CONTENT-TYPE IMPORTANCE X-PRIORITY CC)]<0.");
    fetchCommand.append(fetchBytes);
    fetchCommand.append('>');
    for (int i=0; i<segments.size(); i++)
    {      
      Document doc = (Document)segments.elementAt(i);
      if (MailUtil.matchesAtIgnoreCase("\"TEXT\" \"PLAIN\"",doc.writeStart))
      {
        // The seventh field of a basic IMAP part is its size in octets; doc.flags keeps it and
        // fetchBody compares it with the announced literal length.
        int[] loc = findElementRange(doc.writeStart,doc.contentLength,7);
        doc.flags = MailUtil.parseIntRange(loc[0],loc[1]);
        if (doc.flags > 0)
        {
          // The budget counts from baseOffset: at 5000, a 3000-byte part gives 8000 < 26800 and is
          // requested as "<0.3100>", 100 bytes beyond its size.
          if ((expectedFetch + doc.flags) < fetchBytes)
          {
            foundText  = true;
            partNames.addElement(getCharset(doc));
            //parse text encoding
            loc = findElementRange(doc.writeStart,doc.contentLength,6);
            // The sixth field is the transfer encoding, kept upper-cased with its quotes, the form
            // fetchBody compares against.
            doc.transferEncoding = new String(buffer,loc[0],loc[1] - loc[0]).toUpperCase();
            doc.typeCode = 0;
            fetchCommand.append(" BODY.PEEK[");
            fetchCommand.append(doc.text);
            fetchCommand.append(']');
            fetchCommand.append("<0.");
            fetchCommand.append(doc.flags + 100);
            fetchCommand.append('>');
            expectedFetch += doc.flags;
          }
          else
          {
            //check whether there was ever enough memory to read a single part
            if (foundText == false)
            {
              truncated = true;
            }
          }
        }
      }
      else 
      {
        doc.typeCode = 4; //flag as attachment
      }
    }
    // HTML parts are tried only when no plain part was taken; htmlMode false lets fetchBody read
    // parts with typeCode 3.
    if (foundText == false)
    {
      htmlMode = false;
      for (int i=0; i<segments.size(); i++)
      {      
        Document doc = (Document)segments.elementAt(i);
        if (MailUtil.matchesAtIgnoreCase("\"TEXT\" \"HTML\"",doc.writeStart))
        {
          int[] loc = findElementRange(doc.writeStart,doc.contentLength,7);
          doc.flags = MailUtil.parseIntRange(loc[0],loc[1]);
          if (doc.flags > 0)
          {
            if ((expectedFetch + doc.flags) < fetchBytes)
            {
              foundText  = true;
              partNames.addElement(getCharset(doc));
              //parse text encoding
              loc = findElementRange(doc.writeStart,doc.contentLength,6);
              doc.transferEncoding = new String(buffer,loc[0],loc[1] - loc[0]).toUpperCase();
              doc.typeCode = 3;
              fetchCommand.append(" BODY.PEEK[");
              fetchCommand.append(doc.text);
              fetchCommand.append("]");
              fetchCommand.append("<0.");
              fetchCommand.append(doc.flags + 100);
              fetchCommand.append('>');
              expectedFetch += doc.flags;
            }
            else
            {
              //check whether there was ever enough memory to read a single part
              if (foundText == false)
              {
                truncated = true;
              }
            }
          }
        }
      }
    }
    fetchCommand.append(')');
    int start= 0;
    int lastState = 0;
    //fetch any attachment names from the body listing
    String lastName = "";
    // Finds each "name\" " item, which also matches "filename\" " (isFilename looks four
    // characters back for "file"), and appends its value; lastState pairs a NAME with an adjacent
    // FILENAME (states 3 and 4), and the second value of a pair is skipped when equal to the
    // first.
    while ((start = MailUtil.indexOfIgnoreCase("name\" ",start,searchLen)) > -1)
    {
      if (attachmentNames.length() >= 400) //attachment list length limit reached
        break;

      //check if it's filename related marker
      boolean isFilename = (MailUtil.indexOfIgnoreCase("filename\" ",start - 4,start + 6) > 0);
      switch (lastState)
      {
        case 0:
        {
          if (isFilename)
            lastState = 2;
          else
            lastState = 1;
          
          break;
        }
        case 1:
        {
          if (isFilename)
            lastState = 4;
          break;
        }
        case 2:
        {
          if (isFilename == false)
            lastState = 3;
          break;
        }
      } 
      //mark this occurrence so the next search moves past it
      buffer[start + 1] = (byte)'C';
      // The second item from the match is the value that follows the parameter name.
      int[] loc = findElementRange(start,searchLen,2);
      if (attachmentNames.length() == 0)
        attachmentNames.append(LangStrings.getString(8));

      attachmentNames.append(" ");
      // Surrounding quotes are dropped from the range before decoding.
      if (buffer[loc[0]] == '"')
        loc[0]++;

      if (buffer[loc[1] - 1] == '"')
        loc[1] -= 2;

      String val = MailUtil.decodeHeader(buffer,loc[0],loc[1],null,null);
      if (lastState < 3)
        attachmentNames.append(val);
      else
      {
        if (lastName.equals(val) == false)
          attachmentNames.append(val);

        lastState = 0;
      }
      lastName = val;
    }
    return fetchCommand.toString();
  }
  
  /**
   * Returns the upper-cased charset from a part's third field, the parameter list: the value after
   * "charset" when the list has one, "NIL" when it has not, or the field itself, quotes stripped,
   * when it is not a list.
   */
  private String getCharset(Document doc)
  {
    int[] loc = findElementRange(doc.writeStart,doc.contentLength,3);
    String charset = null;
    if (buffer[loc[0]] == '(')
    {
      int charsetStart = MailUtil.indexOfIgnoreCase("charset",loc[0],loc[1]);
      if (charsetStart > -1)
      {
        // charsetStart + 8 steps past "charset" and its closing quote, so the next item is the
        // value; ("CHARSET" "UTF-8") yields UTF-8.
        loc = findElementRange(charsetStart + 8,loc[1],1);
        if (buffer[loc[0]] == '"')
        {
          charsetStart = loc[0] + 1;
          charset = new String(buffer,charsetStart,loc[1] - charsetStart - 1);
        }
        else
        {
          charset = new String(buffer,loc[0],loc[1] - loc[0]); //unquoted string
        }
      }
      else
      {
        charset = "NIL";
      }
    }
    else if (buffer[loc[0]] == '"')
      charset = new String(buffer,loc[0] + 1,loc[1] - loc[0] - 2);
    else
      charset = new String(buffer,loc[0],loc[1] - loc[0]);
    
    return charset.toUpperCase();
  }
  
  /**
   * Sends SEARCH UNSEEN, gathers the raw reply and adds the newest cnt message numbers to uids,
   * returning them as a comma-separated string for a FETCH, or null if none; searchCount receives
   * the total number of hits.
   */
  public String searchUnseen(int cnt) throws IOException,AppException
  {
    writeLine("AAA SEARCH UNSEEN");
    int pos = 0;
    boolean complete = false;
    for(;;)
    {
      if (listener.aborted)
        throw new AppException(LangStrings.getString(99));

      // Bytes are read as they arrive, CRLF included, until "AAA OK" appears near the end of what
      // was read or the buffer reaches 27000 bytes; NO or BAD raise an AppException.
      int count = MailUtil.netIn.available();
      if (count > 0)
      {
        //final read wants to go over buffer limit, so just read to buffer end
        if (pos + count > 27000)
        {
          count = 27000 - pos;
          complete = true;
        }
        MailUtil.netIn.readFully(buffer,pos,count);
        pos += count;
      }
      // The search window starts 6 bytes before the new chunk so a tag split across two reads is
      // still found.
      int lengaPreta = pos- count - 6;
      if (lengaPreta < 0)
        lengaPreta = 0;
      
      if (complete)
        break;
      
      int b = MailUtil.indexOfIgnoreCase("AAA OK",lengaPreta,pos);
      
      if ((MailUtil.indexOfIgnoreCase("AAA NO",lengaPreta,pos) > -1) || (MailUtil.indexOfIgnoreCase("AAA BAD",lengaPreta,pos) > -1))
        throw new AppException(LangStrings.getString(94));
      
      if (b > -1)
      {
        pos = b;
        break;
      }
    }
    pos--;
    int messageStart = 0;
    int messageEnd = 0;
    int returnStart = 0;
    int returnEnd = 0;
    int result = 0;
    int startValid = -1;
    int foundEntries = 0;
    // The backward scan stops at this offset, keeping it inside the result list after "* SEARCH".
    int offset = MailUtil.indexOfIgnoreCase("* SEARCH", 0, pos);
    if (offset < 0)
      return null;
    offset+= 6;
    // scan the result list backwards, newest message numbers first
    while (pos > offset)
    {
      // State 0 finds a number's last digit, state 1 its first digit and turns the separator
      // before it into ",", state 2 records it; for "* SEARCH 3 7 12" with cnt 2, uids gets 7 and
      // 12, searchCount becomes 3 and the result is "7,12".
      switch (result)
      {
        case 0:
        {
          if ((buffer[pos] >= '0') && (buffer[pos] <= '9'))
          {
            returnStart = pos + 1;
            result = 1;
            if (startValid  == -1)
            {
              startValid = returnStart;
            }
          }
          pos--;
          break;
        }
        case 1:
        {
          if ((buffer[pos] < '0') || (buffer[pos] > '9'))
          {
            returnEnd = pos + 1;
            buffer[pos] = ',';
            result = 2;
          }
          pos--;
          break;
        }
        case 2:
        {
          result = 0;
          foundEntries++;
          //keep only the newest cnt entries
          if (foundEntries <= cnt)
          {
            int val = MailUtil.parseIntRange(returnEnd,returnStart);
            uids.insertElementAt(new Integer(val),0);
            messageStart = startValid;
            messageEnd = returnEnd;
          }
          break;
        }
      }
    }
    searchCount = foundEntries;
    if (foundEntries > 0) 
    {
      // messageEnd is the first digit of the oldest kept number and messageStart is just past the
      // newest, so the substring spans exactly the kept entries with commas between.
      return new String(buffer,messageEnd,messageStart - messageEnd);
    }
    return null;
  }
}
