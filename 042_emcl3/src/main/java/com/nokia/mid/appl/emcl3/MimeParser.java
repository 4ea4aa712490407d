/*
 * Parses the MIME headers of a message held in the shared byte buffer ConnectionHolder.data into
 * CachedPage fields, then splits the message into a flat list of parts and builds a table of
 * decoded entries on the root page. extractTextParts drives the work. It stores the root page and
 * calls collectParts, and addPart then walks multipart boundaries and encapsulated messages
 * recursively, calling parseHeaders for each nested part. The chosen bodies are dot-unstuffed,
 * transfer-decoded and packed one after another at the front of the buffer. All state lives in
 * static fields (part list, root page, running part counter, last header type), so one parse must
 * finish before the next starts. The root page's contentId and origin must already be set, because
 * addPart reads them rather than parsing them.
 */
package com.nokia.mid.appl.emcl3;

import java.util.Vector;

public final class MimeParser
{
    /**
     * Length cap for the from value. It is checked before each append, so the final string can
     * exceed it by one appended piece.
     */
    private static int maxFromLength                  = 1000;
    /**
     * Length cap shared by the other address, date, type and encoding fields, checked before
     * appending just like maxFromLength.
     */
    private static int maxFieldLength                 = 1500;

    /**
     * The index of each name is the headerType code used by both switches in parseHeaders, so the
     * order must stay in step with those cases. Names keep their colon so "to:" cannot match a
     * header that merely starts with "to".
     */
    private static String headerNames[] = 
    {
        "from:", "to:", "reply-to:", "date:", "subject:", 
        "content-type:", "cc:", "bcc:", "x-priority:", "importance:", 
        "content-transfer-encoding:", "content-disposition:"
    };
    
    /**
     * Running sequence number handed to each part as its currentPage. It is incremented once per
     * part in parseHeaders and in the root branch of addPart, and reset() leaves it unchanged.
     */
    public static int partCount = 0;
    /**
     * Type of the most recent header line, or -1 when unknown. It persists between lines so a
     * folded continuation line can be appended to the field it belongs to.
     */
    private static int headerType = 0;
    
    
    /**
     * Flat list of parts in discovery order, root first, filled by addPart and read by
     * extractTextParts.
     */
    private static Vector parts = new Vector();
    /**
     * Root page set by extractTextParts. addPart uses it as-is instead of parsing headers when
     * called without checkForMultiparts.
     */
    private static CachedPage rootPart;

    /**
     * Starts a fresh part list and seeds it with the root part, whose readOffset and writeOffset
     * bound the whole scan. rootPart must be set before this call, because addPart takes the page
     * from that field rather than from the argument.
     */
    private static Vector collectParts(CachedPage part)
    {
        // Replacing the vector, rather than clearing it, also makes the list usable again after
        // reset() has set it to null.
        parts = new Vector();

        // the first part is the root part
        addPart(null, part.readOffset, part.writeOffset, false);

        return(parts);
    }

    //======================================================================
    public static void parseHeaders(CachedPage part, int offset, int limit,
                                    int charsRead, int position)
    {
        // Reads header lines from offset up to limit into the fields of part, appending folded
        // continuation lines. It then stores the subject's raw bytes, derives the boundary,
        // charset and name flags, and records position, parent and depth data. Finally it
        // normalizes the address fields and maps the priority headers to a code. The body is taken
        // to start two bytes after the line that ends the headers.
        byte d[] = ConnectionHolder.data;
        String mimeHeader = "";

        boolean breakIt = false;

        // end and start of the subject header in the buffer
        int tempEnd = -1;
        // Buffer index where the subject value starts, and -1 while no subject line has been seen.
        // tempEnd holds where that value ends, so folded subject lines extend the range.
        int dataStart = -1;
        
        // Each pass handles one line; breakIt is set once the line ending shows an empty line or
        // no further line.
        while (!breakIt && offset < limit)
        {
            // find the end of the line in order to support
            // the various line endings
            int end = ConnectionHolder.indexOf(d, '\r', offset, limit) + 1;

            int tmpEnd =  ConnectionHolder.indexOf(d, '\n', offset, limit);
            
            
            // A line ends at its line feed for both CRLF and LF endings. For "To: a\r\n" at offset
            // 0, the '\r' at 5 gives end 6, and the '\n' at 6 is not earlier, so end stays 6. For
            // "To: a\n" no '\r' exists, so end becomes 5.
            if (end <= 0 || tmpEnd > 0 && tmpEnd < end)
            {
                end = tmpEnd;
            }
            
            // if the end of line wasn't found use the limit
            end = end <= 0 ? limit : end;
            
            // a line beginning with a space or a tab continues
            // the previous header

            if (ConnectionHolder.isByteAt(' ', offset) ||
                ConnectionHolder.isByteAt('\t', offset))
            {
                
                // append the folded line to the current header value
                String tempValueString = new String(d, offset, end - offset);
                // trim already drops the trailing CR and any whitespace, so only the folded text
                // itself is appended.
                tempValueString = tempValueString.trim();

                while (tempValueString.endsWith("\r") ||
                    tempValueString.endsWith("\n"))
                {
                    tempValueString =
                    tempValueString.substring(0, tempValueString.length() - 1);
                }

                // headerType still holds the type of the preceding header line. When that header
                // was unrecognised (-1), no case matches and the continuation is dropped.
                switch (headerType)
                {
                    case 0: // from:

                        // The cap is tested before appending, so a long folded line may push title
                        // past maxFromLength once; further pieces are then ignored.
                        if (part.title.length() < maxFromLength)
                        {
                            part.title += tempValueString;
                        }
                        break;

                    case 1: // to:

                        if (part.heading.length() < maxFieldLength)
                        {
                            part.heading += tempValueString;
                        }
                        else
                            {
                            // Once the to value reaches its cap, further folded lines are dropped
                            // and pinned records the overflow. cc and bcc do the same with hidden
                            // and locked.
                            part.pinned = true;
                        }
                        break;

                    case 2: // reply-to:

                        if (part.footer.length() < maxFieldLength)
                        {
                            part.footer += tempValueString;
                        }
                        break;

                    case 3: // date:

                        if (part.link.length() < maxFieldLength)
                        {
                            part.link += tempValueString;
                        }
                        break;

                    case 4: // subject:

                        // Only the first 30 characters are kept as text, but tempEnd still moves
                        // to this line so the raw subject bytes cover every folded line.
                        if (part.text.length() < 30)
                        {
                            part.text += tempValueString;
                        }

                        // this variable will signal the position where the
                        // subject text ends in the buffer so that it can
                        // be translated to a readable string 
                        tempEnd = end;

                        break;

                    case 5: // content-type:
                    case 11: // content-disposition

                        if (part.contentId.length() < maxFieldLength)
                        {
                            part.contentId += tempValueString;
                        }
                        break;

                    case 6: // cc:

                        if (part.description.length() < maxFieldLength)
                        {
                            part.description += tempValueString;
                        }
                        else
                            {
                            part.hidden = true;
                        }
                        break;

                    case 7: // bcc:

                        if (part.summary.length() < maxFieldLength)
                        {
                            part.summary += tempValueString;
                        }
                        else
                            {
                            part.locked = true;
                        }
                        break;

                    case 8: // x-priority:

                        // Priority and importance continuations are appended without a length cap.
                        part.tag += tempValueString;
                        break;

                    case 9: // importance:

                        part.path += tempValueString;
                        break;

                    case 10: // content-transfer-encoding:

                        if (part.source.length() < maxFieldLength)
                        {
                            part.source += tempValueString.toLowerCase().trim();
                        }
                        break;
                }

                System.gc();

            }
            else // a new header line
            {
             
                // retrieve a string from the data array that will be
                // parsed for locating a header type
                mimeHeader = new String(d, offset, end - offset);

                // find the index of the header type
                headerType = findHeaderType(mimeHeader);
               
                
                // if the header type was not located, then we don't do anything
                // and we get to the next line
                if (headerType > -1)
                {
                    // parse the header and get the value string
                    String tempValueString = headerValue(mimeHeader, headerType);

                    // trim the string, and remove the end of line
                    // characters that might remain
                    tempValueString = tempValueString.trim();
                    while (tempValueString.endsWith("\r") ||
                           tempValueString.endsWith("\n"))
                    {
                        tempValueString = tempValueString.substring(0,
                            tempValueString.length() - 1);
                    }

                    // Each field takes the first value it sees. A repeated header of the same type
                    // is appended while the field is under its cap.
                    switch (headerType)
                    {
                        case 0: // from:

                            if (part.title == null)
                            {
                                part.title = tempValueString;
                            }
                            else if (part.title.length() < maxFromLength)
                            {
                                part.title += tempValueString;
                            }
                            break;

                        case 1: // to:

                            if (part.heading == null)
                            {
                                part.heading = tempValueString;
                            }
                            else if (part.heading.length() < maxFieldLength)
                            {
                                part.heading += tempValueString;
                            }
                            break;

                        case 2: // reply-to:

                            if (part.footer == null)
                            {
                                part.footer = tempValueString;
                            }
                            else
                            {
                                if (part.footer.length() < maxFieldLength)
                                {
                                    part.footer += tempValueString;
                                }
                            }
                            break;

                        case 3: // date:

                            if (part.link == null)
                            {
                                part.link = tempValueString;
                            }
                            else if (part.link != null &&
                                     part.link.length() < maxFieldLength)
                            {
                                part.link += tempValueString;
                            }
                            break;

                        case 4: // subject:

                            if (part.text == null)
                            {
                                part.text = tempValueString;
                            }
                            else if (part.text.length() < maxFieldLength)
                            {
                                part.text += tempValueString;
                            }

                            // Skips the header name and one more byte, normally the space after
                            // the colon. For "Subject: Hi" at offset 100, dataStart is 100 + 8 + 1
                            // = 109, the 'H'.
                            dataStart = offset + headerNames[headerType].length() + 1;
                            tempEnd = end;

                            break;

                        case 5: // content-type:
                        case 11: // content-disposition

                            // Content-Type and Content-Disposition share contentId, so
                            // getParameter can later find boundary, charset and name in either
                            // one.
                            if (part.contentId == null)
                            {
                                part.contentId = tempValueString;
                            }
                            else if (part.contentId.length() < maxFieldLength)
                            {
                                // if the string is empty it's assigned to this
                                // otherwise it's appended to the previous one
                                if (part.contentId != null &&
                                    part.contentId.length() > 0)
                                {
                                    // Joined with "; " so the added value reads as one more
                                    // parameter. For example, "text/plain; charset=x" becomes
                                    // "text/plain; charset=x; attachment; filename=a.txt".
                                    part.contentId += "; " + tempValueString;
                                }
                                else
                                    {
                                    part.contentId = tempValueString;
                                }
                            }
                            break;

                        case 6: // cc:

                            if (part.description == null)
                            {
                                part.description = tempValueString;
                            }
                            else if (part.description.length() < maxFieldLength)
                            {
                                part.description += tempValueString;
                            }
                            break;

                        case 7: // bcc:

                            if (part.summary == null)
                            {
                                part.summary = tempValueString;
                            }
                            else if (part.summary.length() < maxFieldLength)
                            {
                                part.summary += tempValueString;
                            }
                            break;

                        case 8: // x-priority:

                            // A repeated X-Priority or Importance line replaces the earlier value
                            // instead of appending.
                            part.tag = tempValueString.toLowerCase();
                            break;

                        case 9: // importance:

                            part.path = tempValueString.toLowerCase();
                            break;

                        case 10: // content-transfer-encoding:

                            if (part.source == null)
                            {
                                part.source = tempValueString.toLowerCase().trim();
                            }
                            else if (part.source.length() < maxFieldLength)
                            {
                                part.source += tempValueString.toLowerCase().trim();
                            }
                            break;
                    }

                    System.gc();
                }
          }

          // the headers end unless the line ends with a single line feed
          if (end + 1 >= d.length || d[end] != (byte)'\n' ||
              d[end + 1] == (byte)'\n' || d[end + 1] == (byte)'\r')
          {
              // The header block ends when the buffer runs out, when the byte at end is not a line
              // feed (no line end found), or when the byte after that line feed starts an empty
              // line.
              breakIt = true;
          }

          // Moves past the line feed. When a blank line stopped the loop, offset now points at its
          // first byte, which sets readOffset below.
          offset = end + 1;
        }

        
        // if a subject was found, keep its raw bytes without line breaks
        // and with adjacent encoded words joined
        if (dataStart > -1 && tempEnd > dataStart && tempEnd <= d.length)
        {
            // Number of raw subject bytes, from just after "subject:" to the end of its last line.
            int maxLength = tempEnd - dataStart;

            // limit the subject to 1400 bytes and terminate the encoded word
            if (maxLength > 1400)
            {
                maxLength = 1400;
                // When the subject is cut at 1400 bytes, its last two bytes are overwritten with
                // '?' and '=' so the kept text ends with an encoded word terminator.
                d[dataStart + 1400 - 1] = (byte)'=';
                d[dataStart + 1400 - 2] = (byte)'?';
            }
                        
            // remove line feeds, carriage returns and tabs in place
            int k = dataStart;

            // Compacts the subject in place. k is the write index and trails the read index, so
            // dropping CR, LF and tab bytes never overwrites unread data.
            for (int i = 0; i < maxLength; i++)
            {
                byte byte1 = d[i + dataStart];

                if (byte1 != (byte)'\n' && byte1 != (byte)'\r' &&
                    byte1 != ((byte)9) /*<TAB>*/)
                {
                    d[k++] = byte1;
                }
            }

            // From here maxLength is an absolute buffer index one past the last kept subject byte,
            // not a length, and the scan restarts at dataStart.
            k = k < 1 ? 1 : k;
            maxLength = k;
            k = dataStart;
            int tmpK = 0;
            int pos = 0;

            // look for encoded words in the string  
            while (k < maxLength && k > -1)
            {
                // Looks for the next encoded word token between k and maxLength. A null result
                // ends the scan through the else branch.
                String currentEncodedWord =
                    ConnectionHolder.findEncodingToken(d, k, maxLength);
                
                if (currentEncodedWord != null)
                {
                    // find the end of the encoded word as ?=
                    pos = ConnectionHolder.indexOf(d, currentEncodedWord, k, maxLength);
                    // pos becomes the index just past the "?=" that closes the word; the search
                    // for that terminator starts after the token.
                    pos = ConnectionHolder.indexOf(d, "?=", pos + currentEncodedWord.length(), maxLength);

                    if (pos > -1)
                    {
                        pos += 2;
                    }

                    k = pos;

                    // join the following encoded words of the same kind
                    while (pos > -1 &&
                           ConnectionHolder.indexOf(d, currentEncodedWord, pos, maxLength) >= pos &&
                           pos >= dataStart && pos <= maxLength)
                    {
                        // The loop keeps going while the same token occurs again at or after pos,
                        // so a run of words in one encoding is merged into a single encoded word.
                        int next = ConnectionHolder.indexOf(d, currentEncodedWord, pos, maxLength);
                        tmpK = pos;
                        int wordEnd = ConnectionHolder.indexOf(d, "?=", next + currentEncodedWord.length(), maxLength);
                        
                        wordEnd = (wordEnd > -1) ? (wordEnd + 2) : maxLength;
                        
                        int length = maxLength - (tmpK + currentEncodedWord.length());
                        // Moves the bytes from n + 1 past pos to two bytes before pos, where n is
                        // the token length. This drops the previous word's "?=", the byte at pos
                        // and the next n bytes, which hold the repeated token when exactly one
                        // separator byte lies between the words.
                        System.arraycopy(d, tmpK + currentEncodedWord.length() + 1, d, tmpK - 2, length);
                        
                        maxLength -= 2 + currentEncodedWord.length();
                        k = wordEnd - 1;
                        pos = wordEnd - (4 + currentEncodedWord.length()) + 2 - 1;
                    }
                }
                else
                {
                    // No further encoded word remains, so the scan stops.
                    k = maxLength;
                }
            }

            // Converts the absolute end index back into a length before copying the bytes out of
            // the shared buffer.
            maxLength = maxLength - dataStart;
            part.rawData = new byte[maxLength];
            System.arraycopy(d, dataStart, part.rawData, 0, maxLength);
        }
        else
        {
            
            // Without a subject, rawData is cleared so an earlier value does not feed the decoding
            // step below.
            part.rawData = null;
            
        }
        

        // With CRLF endings, the last header's '\n' sits at e and the blank line's '\r' at e + 1,
        // which stops the loop with offset e + 1. readOffset = e + 3 is then the first body byte
        // after the empty "\r\n".
        part.readOffset = offset + 2;
               
        
        if (part.contentId != null)
        {
            String lowerContentId = part.contentId.toLowerCase().trim();

            if (lowerContentId.indexOf("multipart/") != (-1))
            {
                // For a multipart type, origin becomes the delimiter line text. A boundary of abc
                // gives "--abc", which addPart searches for to split the body.
                String boundary = getParameter("boundary=", part.contentId);

                if (boundary != null)
                {
                    part.origin = "--" + boundary;
                }
            }

            String charset = getParameter("charset=", part.contentId);

            if (charset != null)
            {
                part.charset = charset;
            }

            String name = getParameter("name=", part.contentId);

            if (name != null)
            {
                // getParameter matches plain substrings, so a filename= parameter also sets this
                // flag.
                part.hasNamedEntries = true;
            }
        }

        // charsRead receives the parent's sequence number (-1 with no parent), currentPage this
        // part's own number, and position the parent's depth plus one.
        part.charsRead = charsRead;
        part.currentPage = partCount;
        part.position = position + 1;

        partCount++;

        // sets the end of the part
        part.writeOffset = limit;

        // Replaces the subject text with the decoded raw bytes, passing rawData.length - 1 as the
        // end argument, and keeps at most 30 characters. This only happens when a subject line set
        // dataStart.
        if (part.text != null && part.text.length() > 0 && part.rawData != null)
        {
            part.text = ConnectionHolder.decodeBytes(part.rawData, 0, part.rawData.length - 1, null, null);

            int maxLength = part.text.length();
            maxLength = (maxLength > 30) ? 30 : maxLength;

            part.text = part.text.substring(0, maxLength);
        }

        if (part.title != null && part.title.length() > 0)
        {
            // From, To, Reply-To, Cc and Bcc are normalized only when non-empty. Date, type and
            // encoding values stay as collected.
            part.title = ConnectionHolder.normalize(part.title, true);
        }

        if (part.heading != null && part.heading.length() > 0)
        {
            part.heading = ConnectionHolder.normalize(part.heading, true);

        }

        if (part.footer != null && part.footer.length() > 0)
        {
            part.footer = ConnectionHolder.normalize(part.footer, true);

        }

        if (part.description != null && part.description.length() > 0)
        {
            part.description = ConnectionHolder.normalize(part.description, true);
        }

        if (part.summary != null && part.summary.length() > 0)
        {
            part.summary = ConnectionHolder.normalize(part.summary, true);
        }

        // map the priority headers to "1" (high), "5" (low) or "0"
        String tag = "0";

        // X-Priority wins over Importance. A value containing 1 or 2 maps to "1" and one
        // containing 4 or 5 maps to "5". For example, "2 (high)" gives "1", while "3 (normal)"
        // gives "0".
        if (part.tag != null)
        {
            if (part.tag.indexOf("1") != (-1) || part.tag.indexOf("2") != (-1))
            {
                tag = "1";
            }
            else if (part.tag.indexOf("4") != (-1) ||
                     part.tag.indexOf("5") != (-1))
            {
                tag = "5";
            }
        }
        else if (part.path != null)
        {
            // Importance is used only when no X-Priority header was seen: a value containing
            // "high" gives "1" and one containing "low" gives "5".
            if (part.path.toLowerCase().indexOf("high") != (-1))
            {
                tag = "1";
            }
            else if (part.path.toLowerCase().indexOf("low") != (-1))
            {
                tag = "5";
            }
        }

        part.tag = tag;
        
        
    }

    /**
     * Adds one part to parts and recurses into its children. limit is the start offset of the part
     * and end bounds every search. With checkForMultiparts the headers are parsed from limit into
     * a new page; without it the already prepared root page is used.
     */
    private static void addPart(CachedPage currentPart,
                                int limit, int end, boolean checkForMultiparts)
    {
        CachedPage p = null;
        
        // Nested parts take their parent's sequence number and depth, which parseHeaders turns
        // into charsRead and position + 1.
        if (checkForMultiparts)
        {
            // attempt to parse encapsulated headers
            int tempCharsRead = -1;
            int tempCurrentPage = -1;

            if (currentPart != null)
            {
                tempCharsRead = currentPart.currentPage;
                tempCurrentPage = currentPart.position;
            }

            p = new CachedPage(false);
            parseHeaders(p, limit, end, tempCharsRead, tempCurrentPage);
            
        }
        else
        {            
            // Root path: no headers are parsed here. The root takes its number from partCount,
            // depth 1, and its charset from contentId when one is present.
            p = rootPart;
            
            if (currentPart != null)
            {
                p.charsRead = currentPart.currentPage;
            }
            else
            {
                p.charsRead = -1;
            }
            
            p.currentPage = partCount;
            p.position = 1;
            partCount++;

            p.charset = p.contentId != null ? getParameter("charset=", p.contentId) : p.charset;
                      
        }

        // The part is listed before its children, so parts holds a depth-first, parent-first
        // order.
        parts.addElement(p);

        // multipart types
        if (p.contentId != null && 
            p.contentId.toLowerCase().trim().indexOf("multipart/") != (-1))
        {
            // Without an origin (no boundary parameter), a multipart part adds no children.
            if (p.origin != null)
            {
                // move end of part to top of next origin
                int index = p.readOffset;
                int startScan = p.readOffset;

                // recursively add all parts
                for (int i = startScan; i < end; i++, index++)
                {
                    // Each pass finds the next delimiter. index then advances by one so the
                    // following search moves past it, and i caps the number of passes at the span
                    // being scanned.
                    index =
                        ConnectionHolder.indexOf(ConnectionHolder.data, p.origin, index, end);

                    // check if a part was located
                    if (index < 0)
                    {
                        break;
                    }
                    else
                    {
                        // find the beginning of the next part
                        int index2 = ConnectionHolder.indexOf(ConnectionHolder.data, p.origin, (index + 1), end);

                        // this allows to add the searched part
                        if (index2 < 0)
                        {
                            // At the last delimiter, a nested part ends at that delimiter, while
                            // the root extends to end.
                            index2 = p.charsRead != -1 ? index : end;
                        }

                        // limit the writeOffset to the start of the next multipart

                        p.writeOffset = index2;

                        // recurse only up to the fourth nesting level
                        if (p.position <= 4)
                        {
                            // The child parses headers starting at the delimiter line itself; that
                            // line is not a known header, so it is skipped. Recursion stops below
                            // depth 4, so child positions reach at most 5.
                            addPart(p, index, end, true);
                        }
                    }
                }
            }
        }
        else
        {
            // A child body ends at the parent's next delimiter after its own headers, or at the
            // parent's writeOffset (set just before recursing) when no delimiter follows.
            if (p.charsRead != -1)
            {
                // not root part 
                // move end of part to top of next origin
                int index = -1;

                if (currentPart.origin != null && 
                    currentPart.origin.length() > 0)
                {
                    index =
                    ConnectionHolder.indexOf(ConnectionHolder.data, currentPart.origin,
                                            p.readOffset, end);

                }

                if (index < 0)
                {
                    index = (currentPart.writeOffset);
                }

                // set writeOffset to any found multipart start
                p.writeOffset = index;
            }
            else
            {
                // root part 
                p.writeOffset = end;
            }

            // encapsulated message types
            if (p.contentId != null &&
                p.contentId.toLowerCase().trim().indexOf("message/") != (-1) &&
                p.position <= 4)
            {
                // give system some CPU time
                Thread.yield();

                // An encapsulated message/ part has its inner headers parsed from its body start,
                // within the same depth limit.
                addPart(p, p.readOffset, end, true);

            }
        }
    }

    /**
     * Builds the entry table of the root page. The part list is built first. Then, in up to three
     * passes, matching parts are decoded and packed contiguously at the start of
     * ConnectionHolder.data. A default text entry is added when no text was found. Finally, the
     * kept entries are copied into the root page's parallel arrays.
     */
    public static void extractTextParts(CachedPage part, RecordEntry entry)
    {
        // Must be set before collectParts, because addPart reads this field for the root.
        rootPart = part;
        //  build the vector of parts
        collectParts(rootPart);
               
        int k = 0;
        int size = parts.size();

        // collectParts always adds the root, so size is at least 1 here and the arrays below are
        // always allocated.
        int textParts = 1;

        if (size > 0)
        {
            textParts = size;
        }

        String[] parameters = null;
        String[] hash = null;
        String[] names = null;
        int[] offsets = null;
        boolean[] isText = null;
        boolean hasText = false;

        int writeOffset = 0;
        int current = 0;
        int textCount = 0;
        String replacementName = "ATT";

        if (size > 0)
        {
            parameters = new String[textParts];
            hash = new String[textParts];
            names = new String[textParts];
            offsets = new int[textParts];
            isText = new boolean[textParts];

            for (int i = 0; i < isText.length; ++i)
            {
                isText[i] = false;
            }
        }
        // When this flag is set, parsing of parts is skipped and the root gets a single default
        // text entry.
        boolean defaultText = entry.hasFlags(262144);
        
        if (!defaultText)
        {     
            // the first pass takes text/plain parts, the second one text/html
            // parts unless plain text was found, the last one all other parts
            String[] textTypes = {"text/plain", "text/html", ""};
            
            // The empty type in the last pass matches every part, because indexOf("") is 0. Parts
            // taken in an earlier pass have contentId cleared and are skipped.
            for (int x = 0; x < textTypes.length; ++x)
            {            
                hasText = false;
                
                // Extract Text Parts
                for (int i = 0; i < size; i++)
                {
                    CachedPage tPart = (CachedPage)parts.elementAt(i);
                    
                    try
                    {
                        // A part qualifies when it has a type, is neither message/rfc822 nor
                        // multipart, and has a non-empty body range.
                        if (tPart.contentId != null && tPart.contentId.indexOf("message/rfc822") ==  (-1) &&
                            tPart.writeOffset > tPart.readOffset &&
                            tPart.contentId != null &&
                            tPart.contentId.indexOf("multipart/") == (-1))
                        {
                            // hash holds the bare media type before the first ';'. For example,
                            // "text/plain; charset=x" gives "text/plain".
                            hash[current] = tPart.contentId.substring(0,
                                            tPart.contentId.indexOf(';', 0) != (-1) ? 
                                            tPart.contentId.indexOf(';', 0) : tPart.contentId.length()).trim();
                            
                            // only take parts of the type of this pass
                            if (hash[current].trim().toLowerCase().indexOf(textTypes[x]) != (-1))
                            {
                                int max = tPart.writeOffset;
                                
                                // unstuff end of part
                                if (tPart.source == null || !tPart.source.equals("base64"))
                                {
                                    // Dot unstuffing runs on every non-base64 body, and its result
                                    // shortens the range that the decoders see.
                                    max = unstuffDots(tPart.readOffset, tPart.writeOffset);
                                    
                                }
                                
                                if (tPart.source != null &&
                                    tPart.source.equals("quoted-printable"))
                                {
                                    // Both decoders work in place from readOffset and return the
                                    // new end index, so max - readOffset is the decoded length.
                                    max =
                                    TransferDecoder.decodeQuotedPrintable(
                                    ConnectionHolder.data, tPart.readOffset, max);
                                }
                                else if (tPart.source != null &&
                                         tPart.source.equals("base64"))
                                {
                                    max = TransferDecoder.decodeBase64(ConnectionHolder.data,
                                                                       tPart.readOffset, max);
                                }
                                
                                // Decoded bodies are packed one after another from the buffer
                                // start. writeOffset never passes the current part's readOffset,
                                // and arraycopy tolerates the overlap.
                                System.arraycopy(ConnectionHolder.data, tPart.readOffset, ConnectionHolder.data,
                                                 writeOffset, max - tPart.readOffset);
                                
                                writeOffset += max - tPart.readOffset;
                                
                                parameters[current] = tPart.charset;
                                // offsets records where each entry ends in the packed buffer, so
                                // entry i spans from the previous offset to offsets[i].
                                offsets[current] = writeOffset;
                                names[current] =
                                getParameter("name=", tPart.contentId);
                                // Only text/ types without a name parameter count as text; a named
                                // text part is treated as an attachment.
                                isText[current] = hash[current] != null ?
                                                        hash[current].indexOf("text/") != (-1) &&
                                                        (names[current] == null || names[current].length() <= 0) :
                                                        false; 
                                if (!isText[current] && names[current] == null &&
                                    ConnectionHolder.hasExtension(hash[current]))
                                {
                                    // Unnamed non-text parts with a known extension get a
                                    // generated name. With k at 0 and an extension of ".jpg", the
                                    // name is "ATT0.jpg"; k counts only generated names.
                                    names[current] = replacementName + (k++) +
                                                     ConnectionHolder.extensionFor(hash[current]);
                                }
                                
                                
                                if (isText[current])
                                {
                                    hasText = true;
                                    textCount++;
                                }
                                
                                // mark the part as taken so later passes skip it
                                tPart.contentId = null;
                                current++;
                            }
                            else
                            {
                                // The slot is cleared so the next qualifying part reuses it at the
                                // same current index.
                                hash[current] = null;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                // When plain text was found, the extra increment skips the text/html pass and goes
                // straight to the pass that takes every remaining part.
                if (x == 0 && hasText)
                {
                    x++;
                }
            }

                    
            // No text part was found, so a text/plain entry with the default name as its charset
            // is put in slot 0 and every other slot moves up by one.
            if (textCount == 0)
            {
                // no text part found: add a default text entry in front
                String[] newParameters = new String[textParts + 1];
                String[] newNames = new String[newParameters.length];
                String[] newHash = new String[newParameters.length];
                int[] newOffsets = new int[newParameters.length];
                boolean[] newIsText = new boolean[newParameters.length];

                newParameters[0] = ConnectionHolder.defaultName;
                newNames[0] = null;
                // The default entry's end offset is the root's writeOffset when the single slot
                // holds no type, and 0 otherwise.
                newOffsets[0] = textParts == 1 &&
                                (hash[0] == null || hash[0] != null &&
                                 hash[0].length() <= 0) ? part.writeOffset : 0;
                newHash[0] = "text/plain";
                newIsText[0] = true;

                
                
                // Copies all textParts slots, including unused ones, so the arrays keep the same
                // layout one index higher.
                for (int i = 0, j = 1; i < textParts; i++, j++)
                {
                    newParameters[j] = parameters[i];

                    newNames[j] = names[i];
                    newOffsets[j] = offsets[i];
                    
                    newHash[j] = hash[i];
                    newIsText[j] = isText[i];
                    
                }

                parameters = newParameters;
                offsets = newOffsets;
                names = newNames;
                hash = newHash;
                isText = newIsText;
                // Accounts for the prepended entry so the later loops include it.
                current++;
            }
               
        } else {
            // Single-entry table: the default-named text/plain entry ends at the root's
            // writeOffset.
            System.gc();
            parameters = new String[1];
            names = new String[1];
            offsets = new int[1];
            hash = new String[1];
            isText = new boolean[1];
            
            
            parameters[0] = ConnectionHolder.defaultName;
            names[0] = null;
            offsets[0] = part.writeOffset;
            hash[0] = "text/plain";
            isText[0] = true;
            current = 1;
        }
        
        // An entry is kept when it has a media type and is either text or carries a non-empty
        // name. The same test below fills exactly entryCount slots.
        int entryCount = 0;
        for (int i = 0; i < current; i++)
        {
            if (hash[i] != null && 
                hash[i].length() > 0 &&
                ((!isText[i] && names[i] != null && names[i].length() > 0) ||
                 isText[i]))
            {
                entryCount++;
            }
        }
                
        part.entryCount = entryCount;
        part.contentTypes = new String[entryCount];
        part.rmsNames = new String[entryCount];
        part.mimeTypes = new String[entryCount];
        part.offsets = new int[entryCount];
                
        for (int i = 0, j = 0; i < current && j < entryCount; i++)
        {
            // skip empty entries and non-text parts without a name
            if (hash[i] != null && 
                hash[i].length() > 0 &&
                ((!isText[i] && names[i] != null && names[i].length() > 0) ||
                 isText[i]))
            {
                
                // contentTypes receives the charset (empty when none), while mimeTypes receives
                // the media type.
                part.contentTypes[j] = parameters[i] != null ? parameters[i] : "";
                
                part.offsets[j] = offsets[i];
                
                part.mimeTypes[j] = hash[i];
                
                part.rmsNames[j] = names[i];
                
                if (part.rmsNames[j] != null && part.rmsNames[j].length() > 0)
                {
                    try
                    {
                        
                        part.hasNamedEntries = true;
                        
                        // add a dummy character
                        byte[] decodedSegment = (part.rmsNames[j] + " ").getBytes();

                        if (decodedSegment != null)
                        {
                            // A space is appended before decoding and one less than the byte
                            // length is passed as the end argument, the same convention used for
                            // the subject. A decoding failure leaves the raw name in place.
                            part.rmsNames[j] = ConnectionHolder.decodeBytes(decodedSegment, 0,
                                                                     decodedSegment.length - 1,
                                                                     null, null, 128, true).trim();
                        }
                    }
                    catch (Exception decodingException)
                    {
                        
                    }
                }
                

                j++;
            }
        }
    }

    /**
     * Sets part.hasNamedEntries from whether a Content header with a name= parameter occurs in
     * data between index and end. When none is found, it falls back to part.contentId. The scan
     * stops after it has seen message/rfc822 in four candidate lines.
     */
    public static void checkNameParameter(CachedPage part, int index, int end)
    {
        int offset = index;
        byte[] header = "name=".getBytes();
        
        int position = -1;
        int count = 0;
        
        while (offset < end && position == (-1) && count < 4)
        {
            // Finds the next name= occurrence. A rejected candidate resets position to -1, and the
            // scan resumes one byte after it.
            position = ConnectionHolder.indexOf(ConnectionHolder.data, header, offset, end, true);
            
            if (position > -1)
            {
                offset = position + 1;

                // From the match it takes the next ':' and then the line feed after that colon as
                // the start of the header line to examine.
                int open = ConnectionHolder.indexOf(':', position);
                
                if (open > -1)
                {
                    int lineStart = ConnectionHolder.indexOf('\n', open);
                    index = lineStart + 1;
                    int lineEnd = lineStart + 1;
                    
                    boolean breakIt = false;
                    
                    // find the end of the header including folded lines
                    while (!breakIt && index < end)
                    {
                        // Same line-end rule as parseHeaders, except that both indices are taken
                        // one past the found byte.
                        lineEnd = (ConnectionHolder.indexOf(ConnectionHolder.data, '\r', index, end) + 1);
                        int tmpIndex = ConnectionHolder.indexOf(ConnectionHolder.data, '\n', index, end) + 1;

                        if (lineEnd < 0 || (tmpIndex > 0 && tmpIndex < lineEnd))
                        {
                            lineEnd = tmpIndex;
                        }
                        
                        lineEnd = lineEnd > 0 ? lineEnd : end;
                        
                        // A line whose next byte after the end is a space or tab is folded, so
                        // lineEnd keeps extending until an unfolded line ends the header.
                        if (lineEnd + 1 >= ConnectionHolder.data.length ||
                            ConnectionHolder.data[lineEnd + 1] != ' ' &&
                            ConnectionHolder.data[lineEnd + 1] != '\t')
                        {
                            breakIt = true;
                        }
                        
                        index = lineEnd + 1;
                    }
                
                    index = lineStart;
                    
                    // Leading bytes equal to 16 or 19 are skipped before the header text is read.
                    while (ConnectionHolder.data[index] == 16 || ConnectionHolder.data[index] == 19)
                    {
                        index++;
                    }
                    
                    String header2 = new String(ConnectionHolder.data, index, (lineEnd - index)).trim();                    
 
                    header2 = header2.toLowerCase();

                    // Names inside an encapsulated message do not count, and each such line moves
                    // the loop toward its four-line limit.
                    boolean segment = header2.indexOf("message/rfc822") > (-1);
                    
                    if (segment)
                    {
                        ++count;
                    }
                                                                    
                    // Only a Content header line that itself contains name= is accepted; otherwise
                    // the search goes on.
                    if (!header2.startsWith("content") || segment ||
                        header2.indexOf("name=") == (-1))
                    {
                        position = -1;
                    }
                }
                else
                {
                    position = -1;
                }
            }
            else
            {
                offset = end;
            }
        }
                
        // Also true when the part's own collected Content-Type or Content-Disposition carries
        // name=.
        if (position == (-1) && part.contentId != null &&
            part.contentId.toLowerCase().indexOf("name=") != (-1))
        {
            position = 0;
        }

        part.hasNamedEntries = position != (-1);

    }
    
    //======================================================================

    private static int findHeaderType(String mimeHeader)
    {
        // returns the index of the header in headerNames, or -1
        for (int i = 0; i < headerNames.length; i++)
        {
            // Case-insensitive prefix test; the first name in headerNames that matches decides the
            // type.
            if (mimeHeader.toLowerCase().startsWith(headerNames[i]))
            {
                return (i);

            }
        }

        return (-1);
    }

    private static String headerValue(String s, int type)
    {
        // Returns the text after the header name and colon, untrimmed. The caller trims it.
        return (s != null) ? s.substring(headerNames[type].length()) : s;

    }



    /**
     *  Remove extra stuffing characters that are located and eliminate them
     *  Stuffing characters are a dot at the beginning of a line
     */

    private static int unstuffDots(int readOffset, int writeOffset)
    {
        // check for stuffing characters
        if (readOffset == 0 && ConnectionHolder.data[0] == 46)
        {
            // A dot as the very first byte of the buffer is dropped by shifting the range left by
            // one.
            writeOffset = writeOffset - 1;
            System.arraycopy(ConnectionHolder.data, 1, ConnectionHolder.data, 0, writeOffset - readOffset);
        }

        // Each "\r\n." marks a stuffed dot at the start of a line.
        int index = ConnectionHolder.indexOf(ConnectionHolder.data, "\r\n.",
                                            readOffset, writeOffset);
        int max = writeOffset;
        int offset = readOffset;
        
        while (index > (-1))
        {
            // decrement max write to negate stuffing character
            max--;

            // add to beginning of line and skip past stuffing character
            index += 3;

            // move trailing data back by length of stuffing character
            if (index <= max)
            {
                // Shifts everything after the dot left by one byte. For "a\r\n..b", this gives
                // "a\r\n.b". The next search starts past the remaining dot, so it is kept.
                System.arraycopy(ConnectionHolder.data, index, ConnectionHolder.data, index - 1,
                                 max - index + 1);
                
            }

            offset = index;

            index = ConnectionHolder.indexOf(ConnectionHolder.data, "\r\n.", offset, max);
            
        }

        // New end index of the range: writeOffset minus the number of dots removed.
        return (max);
    }


    
    /**
     * Returns the value of a parameter such as "boundary=" from a header string, or null when
     * absent. The name is matched case-insensitively by lowering temp, so search must be
     * lowercase.
     */
    private static String getParameter(String search, String temp)
    {
        String returnString = null;
        int mark = -1;
        int indexOf = temp.toLowerCase().indexOf(search);

        if (indexOf != (-1))
        {
            mark = indexOf + search.length();

            int limit = temp.indexOf(';', mark);

            limit = limit != (-1) ? limit : temp.length();
            // The value runs to the next ';' or to the end of the string. For example,
            // 'multipart/mixed; boundary="abc"' gives "abc" after trimming and unquoting.
            returnString = temp.substring(mark, limit);
            returnString = (returnString).trim();

            int length = returnString.length();
                       
            // Quotes are removed only when both ends carry one and the value is at least two
            // characters long.
            if (length > 1 && returnString.charAt(0) == '"' &&
                returnString.charAt(length - 1) == '"')
            {
                returnString = returnString.substring(1, length - 1);

            }
        }

        return (returnString);
    }
    

    public static void reset()
    {
        // Releases the part list and root page; collectParts creates a new list on the next run.
        parts = null;
        rootPart = null;
    }
}
