package com.nokia.mid.appl.emcl3;

import java.util.Vector;

public final class MimeDecoder
{
    private static int         shortLimit   = 1000;

    private static int         longLimit    = 1500;

    private static String[]    headerNames  =
    { 
	"from:"
	, "to:"
	, "reply-to:"
	, "date:"
	, "subject:"
	, "content-type:"
	, "cc:"
	, "bcc:"
	, "x-priority:" 
	, "importance:"
	, "content-transfer-encoding:"
	, "content-disposition:"
    };

    public static int          partCount    = 0;

    private static int         headerIndex  = 0;

    private static Vector      parts        = new Vector();

    private static StoredPage  currentMessage;

    /**
     * Breaks out the message header and content parts.
     * 
     * @param message
     *            The owner message being parsed.
     * @return A vector of message content parts.
     */
    private static Vector parseParts(StoredPage message)
    {
	parts = new Vector();
	
	parsePart(null, message.bufferStart, message.bufferEnd, false);

	return parts;
    }

    /**
     * Breaks out and parses the message headers.
     * 
     * @param part
     *            The current content part.
     * @param start
     *            The starting index in the message buffer to begin from.
     * @param end
     *            The ending index in the message buffer to end at.
     * @param charPosition
     *            The segment index of the parent part, or -1.
     * @param scrollOffset
     *            The nesting depth of the parent part.
     * @param branch
     *            Specifies if an embedded part or normal part is being parsed.
     */
    public static final void parseHeaders(StoredPage part, int start, int end, int charPosition, int scrollOffset, boolean branch)
    {
	boolean headersDone = false;

	int newLineIndex = 0;

	int lineStart = start;

	int lineFeed = 0;

	int subjectEnd = -1;

	int subjectStart = -1;
	
	while ((!headersDone) && (lineStart < end))
	{
	    newLineIndex = MailUtils.indexOfChar(MailUtils.dataBuffer, '\r', lineStart, end) + 1;

	    lineFeed = MailUtils.indexOfChar(MailUtils.dataBuffer, '\n', lineStart, end);
	    
	    if ((newLineIndex <= 0) || ((lineFeed > 0) && (lineFeed < newLineIndex)))
	    {
		newLineIndex = lineFeed;
	    }

	    if (newLineIndex <= 0)
	    {
		newLineIndex = end;
	    }

	    int charCount = newLineIndex - lineStart;
	    
	    if ((MailUtils.charMatchesAt(' ', lineStart) != true) 
		    && (MailUtils.charMatchesAt('\t', lineStart) != true)) 
	    {
		String text = new String(MailUtils.dataBuffer, lineStart, charCount);

		headerIndex = findHeaderIndex(text);
			
		if (headerIndex > -1)
		{
		    text = stripHeaderName(text, headerIndex);
		    text = text.trim();
		    
		    while (text.endsWith("\r") || text.endsWith("\n"))
		    {
			text = text.substring(0, text.length() - 1);
		    }

		    switch (headerIndex)
		    {
		    case 0: // "From:"
			if (part.title == null)
			{
			    part.title = text;
			}
			else if (part.title.length() < shortLimit)
			{
			    // Concatenate string if it's not too long.
			    part.title = part.title + text;
			}
			break;
		    case 1: // "To:"
			if (part.subtitle == null)
			{
			    part.subtitle = text;
			}
			else if (part.subtitle.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.subtitle = part.subtitle + text;
			}
			break;
		    case 2: // "Reply-to:"
			if (part.category == null)
			{
			    part.category = text;
			}
			else if (part.category.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.category = part.category + text;
			}
			break;
		    case 3: // "Date:"
			if (part.date == null)
			{
			    part.date = text;
			}
			else if (part.date.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.date = part.date + text;
			}
			break;
		    case 4: // "Subject:"
			if (part.content == null)
			{
			    part.content = text;
			}
			else if (part.content.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.content = part.content + text;
			}
			// Save the location of the beginning of the subject
			// line.
			subjectStart = lineStart
				+ headerNames[headerIndex].length() + 1;
			subjectEnd = newLineIndex;
			break;
		    case 5: // "Content-type:"
		    case 11: // "Content-Disposition:"
			if (part.origin == null)
			{
			    part.origin = text;
			}
			else if (part.origin.length() < longLimit)
			{
			    if ((part.origin != null)
				    && (part.origin.length() > 0))
			    {
				// Concatenate string if it's not too long.
				part.origin = part.origin + "; "
					+ text;
			    }
			    else
			    {
				part.origin = text;
			    }
			}
			break;
		    case 6: // "CC:"
			if (part.author == null)
			{
			    part.author = text;
			}
			else if (part.author.length() < longLimit)
			{
			    part.author = part.author + text;
			}
			break;
		    case 7: // "BCC:"
			if (part.copyright == null)
			{
			    part.copyright = text;
			}
			else if (part.copyright.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.copyright = part.copyright + text;
			}
			break;
		    case 8: // "X-Priority:"
			part.sourceUrl = text.toLowerCase();
			break;
		    case 9: // "Importance:"
			part.label = text.toLowerCase();
			break;
		    case 10: // "Content-Transfer-Encoding:"
			if (part.path == null)
			{
			    part.path = text.toLowerCase().trim();
			}
			else if (part.path.length() < longLimit)
			{
			    // Concatenate string if it's not too long.
			    part.path = part.path + text.toLowerCase().trim();
			}
			break;
		    default:
			break;
		    }
		    
		    System.gc();
		}
	    }
	    else
	    {	
		// Folded continuation of the previous header line.
		String text = new String(MailUtils.dataBuffer, lineStart, charCount);

		text = text.trim();
		
		while (text.endsWith("\r") || text.endsWith("\n"))
		{
		    text = text.substring(0, text.length() - 1);
		}
		
		switch (headerIndex)
		{
		case 0:
		    if (part.title.length() < shortLimit)
		    {
			part.title = part.title + text;
		    }
		    break;
		case 1:
		    if (part.subtitle.length() < longLimit)
		    {
			part.subtitle = part.subtitle + text;
			break;
		    }
		    part.hidden = true;
		    break;
		case 2:
		    if (part.category.length() < longLimit)
		    {
			part.category = part.category + text;
		    }
		    break;
		case 3:
		    if (part.date.length() < longLimit)
		    {
			part.date = part.date + text;
		    }
		    break;
		case 4:
		    if (part.content.length() < 30)
		    {
			part.content = part.content + text;
		    }
		    subjectEnd = newLineIndex;
		    break;
		case 5:
		case 11:
		    if (part.origin.length() < longLimit)
		    {
			part.origin = part.origin + text;
		    }
		    break;
		case 6:
		    if (part.author.length() < longLimit)
		    {
			part.author = part.author + text;
			break;
		    }
		    part.secured = true;
		    break;
		case 7:
		    if (part.copyright.length() < longLimit)
		    {
			part.copyright = part.copyright + text;
			break;
		    }
		    part.starred = true;
		    break;
		case 8:
		    part.sourceUrl = part.sourceUrl + text;
		    break;
		case 9:
		    part.label = part.label + text;
		    break;
		case 10:
		    if (part.path.length() < longLimit)
		    {
			part.path = part.path + text.toLowerCase().trim();
		    }
		    break;
		default:
		    break;
		}
		
		System.gc();
	    }

	    if ((newLineIndex < end) && (MailUtils.dataBuffer[newLineIndex] == '\n'))
	    {
		// Check for two line feeds in a row, meaning a header had no
		// empty line below it.

		if ((newLineIndex + 1 >= end)
			|| (MailUtils.dataBuffer[newLineIndex + 1] == '\n')
			|| (MailUtils.dataBuffer[newLineIndex + 1] == '\r'))
		{
		    headersDone = true;
		}
	    }
	    else
	    {
		headersDone = true;
	    }
	    lineStart = newLineIndex + 1;
	} // End read headers loop
	
	if ((subjectEnd <= 0) && (subjectEnd <= subjectStart))
	{
	    part.encodedBody = null;
	}
	else
	{
	    // Strip out any invalid characters for decoding.
	    int length = (subjectEnd - subjectStart);

	    if (length > 1400)
	    {
		length = 1400;

                MailUtils.dataBuffer[(subjectStart + 1400) - 1] = 61;
                MailUtils.dataBuffer[(subjectStart + 1400) - 2] = 63;
	    }

	    int writeOffset = subjectStart;

	    for (int readOffset = 0; readOffset < length; readOffset++)
	    {
                byte tempByte = MailUtils.dataBuffer[readOffset + subjectStart];
		
		if ((tempByte != '\n') && (tempByte != '\r') && (tempByte != '\t'))
		{
                    MailUtils.dataBuffer[writeOffset++] = tempByte;
		}
	    }

	    if (writeOffset < 1)
	    {
		writeOffset = 1;
	    }

	    int subjectLimit = writeOffset;	    
	    
	    // Join adjacent encoded words that use the same prefix.
	    int position = subjectStart;

	    while ((position < subjectLimit) && (position > -1))
	    { 
		String converter = MailUtils.extractEncodedWord(MailUtils.dataBuffer, position, subjectLimit);
		
		if (converter != null)
		{
		    int wordStart = MailUtils.indexOfString(MailUtils.dataBuffer, converter, position, subjectLimit);
		    int previousEnd = MailUtils.indexOfString(MailUtils.dataBuffer, "?=", wordStart + converter.length(), subjectLimit);
		    
		    if (previousEnd > -1)
		    {
			previousEnd += 2;
		    }

		    position = previousEnd;

		    while ((previousEnd > -1)
			    && (MailUtils.indexOfString(MailUtils.dataBuffer, 
				    converter, previousEnd, subjectLimit) >= previousEnd)
			    && (previousEnd >= subjectStart)
			    && (previousEnd <= subjectLimit))
		    {
			int nextStart = MailUtils.indexOfString(MailUtils.dataBuffer, converter, previousEnd, subjectLimit);

			int gapStart = previousEnd;

			int wordEnd = MailUtils.indexOfString(MailUtils.dataBuffer, 
				"?=", nextStart
					+ converter.length(), subjectLimit);

			if (wordEnd > -1)
			{
			    wordEnd += 2;
			}
			else
			{
			    wordEnd = subjectLimit;
			}

			int writeable = subjectLimit
				- (gapStart + converter.length());

			if ((writeable < 0) || (gapStart - 2 < subjectStart)
				|| (gapStart + converter.length() + 1 + writeable > MailUtils.dataBuffer.length))
			{
			    break;
			}

			System.arraycopy(MailUtils.dataBuffer, gapStart
				+ converter.length() + 1,
                                MailUtils.dataBuffer, gapStart - 2, writeable);
			subjectLimit -= 2 + converter.length();
			position = wordEnd - 1;

			previousEnd = wordEnd - (4 + converter.length()) + 2 - 1;
		    }
		}
		else
		{
		    position = subjectLimit;
		}
	    }

	    int bodyLength = subjectLimit - subjectStart;

	    part.encodedBody = new byte[bodyLength];

	    System.arraycopy(MailUtils.dataBuffer, subjectStart, part.encodedBody, 0, bodyLength);
	}

	// Body starts after the blank line ending the headers.
	part.bufferStart = lineStart + 2;
	
	if (part.origin != null)
	{
	    String mimeType = part.origin.toLowerCase().trim();
		    
	    if (mimeType.indexOf("multipart/") != -1)
	    {
		String boundary = getParamValue("boundary=", part.origin);
		
		if (boundary != null)
		{
		    part.summary = "--" + boundary; 
		}
	    }
	    
	    String charset = getParamValue("charset=", part.origin);
	    
	    if (charset != null)
	    {
		part.charset = charset;
	    }
	    
	    String name = getParamValue("name=", part.origin);
	    
	    if (name != null)
	    {
		part.hasSegmentNames = true;
	    }
	}
	
	part.charPosition = charPosition;
	part.segmentIndex = partCount;
	part.scrollOffset = scrollOffset + 1;
	partCount++;

	part.bufferEnd = end;

	if ((part.content != null) && (part.content.length() > 0))
	{
	    part.content = MailUtils.decodeTextPart(part.encodedBody, 0, part.encodedBody.length - 1, null, null);
	    
	    int length = part.content.length();
	    
	    if (length > 30)
	    {
		length = 30;
	    }
	    
	    part.content = part.content.substring(0, length);
	}
	
	if ((part.title != null) && (part.title.length() > 0))
	{
	    part.title = MailUtils.stripAngleBrackets(part.title, true);
	}
	if ((part.subtitle != null) && (part.subtitle.length() > 0))
	{
	    part.subtitle = MailUtils.stripAngleBrackets(part.subtitle, true);
	}
	if ((part.category != null) && (part.category.length() > 0))
	{
	    part.category = MailUtils.stripAngleBrackets(part.category, true);
	}
	if ((part.author != null) && (part.author.length() > 0))
	{
	    part.author = MailUtils.stripAngleBrackets(part.author, true);
	}
	if ((part.copyright != null) && (part.copyright.length() > 0))
	{
	    part.copyright = MailUtils.stripAngleBrackets(part.copyright, true);
	}
	
	String priority = "0";
	
	if (part.sourceUrl != null)
        {
	    priority =
		(
		 (part.sourceUrl.indexOf("1") != -1) || 
		 (part.sourceUrl.indexOf("2") != -1)) 
		? "1" 			: 
		    
		(
		 (part.sourceUrl.indexOf("4") != -1) || 
		 (part.sourceUrl.indexOf("5") != -1))
		 ? "5" : "0"; 
	}
	else if (part.label != null)
	{
	    if (part.label.toLowerCase().indexOf("high") != -1)
	    {
		priority = "1";
	    }
	    else if (part.label.toLowerCase().indexOf("low") != -1)
	    {
		priority = "5";
	    }
	}
	    
	part.sourceUrl = priority;
    }

    /**
     * Parse a content part.
     */
    private static void parsePart(StoredPage last, int start, int end, boolean branch)
    {
	// The part to record
	StoredPage part = null;
	
	if (branch)
	{
	    int charPosition = -1;

	    int scrollOffset = -1;

	    if (last != null)
	    {
		charPosition = last.segmentIndex;
		scrollOffset = last.scrollOffset;
	    }
	    
	    part = new StoredPage(false);

	    parseHeaders(part, start, end, charPosition, scrollOffset, false);
	}
	else
	{
	    part = currentMessage;

	    if (last != null)
	    {
		part.charPosition = last.segmentIndex;
	    }
	    else
	    {
		part.charPosition = -1;
	    }
	    
	    part.segmentIndex = partCount;
	    part.scrollOffset = 1;
	    partCount++;
	    
	    part.charset = part.origin != null ? getParamValue("charset=", part.origin) : null;
	}

	parts.addElement(part);
	
	// multipart parts
	if ((part.origin != null) 
		&& (part.origin.toLowerCase().trim().indexOf("multipart/") != -1))
	{
	    if (part.summary != null)
	    {
		int nextBoundary = part.bufferStart;
		int endPosition = part.bufferStart;
		int scanCount = part.bufferStart;
				
		while ((scanCount < end) 
			    && ((nextBoundary = MailUtils.indexOfString(MailUtils.dataBuffer, 
				    part.summary, nextBoundary, end)) >= 0))
		{
		    endPosition = MailUtils.indexOfString(MailUtils.dataBuffer, part.summary, 
			    nextBoundary + 1, end);

		    if ((endPosition < 0) && (part.charPosition != -1))
		    {
			endPosition = nextBoundary;
		    }
		    else if ((endPosition < 0) && (part.charPosition == -1))
		    {
			endPosition = end;
		    }
		    
		    part.bufferEnd = endPosition;
		    
		    if (part.scrollOffset <= 4)
		    {
			parsePart(part, nextBoundary, end, true);
		    }
		    
		    nextBoundary++;
		    scanCount++;
		}
	    }
	}
	else
	{
	    // Set the end of the part.
	    if (part.charPosition != -1)
	    {
		int boundary = -1;
		
		if ((last.summary != null) && (last.summary.length() > 0))
		{
		    boundary = MailUtils.indexOfString(MailUtils.dataBuffer, last.summary,
			    part.bufferStart, end);
		}
			    
		if (boundary < 0)
		{
		    boundary = last.bufferEnd;
		}
		
		part.bufferEnd = boundary;
	    }
	    else
	    {
		part.bufferEnd = end;
	    }
	    
	    // message/rfc822 parts
	    if ((part.origin != null) 
		    && (part.origin.toLowerCase().trim().indexOf("message/") != -1)
		    && (part.scrollOffset <= 4))
	    {	    
		Thread.yield();
		parsePart(part, part.bufferStart, end, true);
	    }
	}   
    }

    /**
     * Runs through the parts array and assigns attachment segments based on
     * certain prioritized MIME types.
     * 
     * @param message
     *            The message's index record.
     */
    public static final void extractBodies(StoredPage message, RecordEntry indexer)
    {
	parts = parseParts(currentMessage = message);

	int destinationOffset = 0;
	int totalParts = parts.size();
	int readableCount = 1; // Size of the segment arrays.
	int total = 0; // Number of segments collected.
	int textCount = 0; // The number of nested text parts.
	int extensionIndex = 0;
	String filePrefix = "ATT";

	int[] segmentEndIndexes = null;
	String[] segmentCharsets = null;
	String[] segmentMimeTypes = null;
	String[] segmentNames = null;
	boolean[] isTextType = null;
	
	if (totalParts > 0)
	{
	    readableCount = totalParts;

	    segmentEndIndexes = new int[totalParts];
	    segmentCharsets = new String[readableCount];
	    segmentMimeTypes = new String[readableCount];
	    segmentNames = new String[readableCount];
	    isTextType = new boolean[readableCount];

	    for (int i = 0; i < readableCount; i++)
	    {
		isTextType[i] = false;
	    }
	}
	
	if (indexer.hasFlag(262144))
	{
	    System.gc();
	    
	    // Load vectors with minimal data.
	    segmentCharsets = new String[1];
	    segmentNames = new String[1];
	    segmentEndIndexes = new int[1];
	    segmentMimeTypes = new String[1];

	    isTextType = new boolean[1];
	    
	    segmentCharsets[0] = MailUtils.fallbackCharset;
	    segmentNames[0] = null;
	    
	    segmentEndIndexes[0] = message.bufferEnd;
	    
	    segmentMimeTypes[0] = "text/plain";	    	    
	    
	    isTextType[0] = true;
	    
	    total = 1;
	}
	else
	{
	    String[] types = new String[] {"text/plain", "text/html", ""};
	    
	    for (int i = 0; i < types.length; i++)
	    {
	    	boolean foundText = false;

	    	for (int j = 0; j < totalParts; j++)
	    	{
	    	    StoredPage part = (StoredPage) parts.elementAt(j);

	    	    try
	    	    {
	    		// Skip message/rfc822 and multipart containers.
	    		if ((part.origin != null) 
	    			&& (part.origin.indexOf("message/rfc822") == -1) 
	    			&& (part.bufferEnd > part.bufferStart)
	    			&& (part.origin != null) 
	    			&& (part.origin.indexOf("multipart/") == -1))
	    		{
			    segmentMimeTypes[total] = part.origin.substring(0, (part.origin
				    .indexOf(';', 0) != -1) ? part.origin.indexOf(';',
				    0) : part.origin.length()).trim();
			
	    		    if (segmentMimeTypes[total].trim().toLowerCase()
	    			    .indexOf(types[i]) != -1)
	    		    {
	    			int dot = part.bufferEnd;

	    			// Unstuff dots from the byte array first,
	    			// then send it to the decoder.
	    			if ((part.path == null)
	    				|| (part.path
	    					.equals("base64") != true))
	    			{
	    			    dot = unstuffDots(part.bufferStart,
	    				    part.bufferEnd);
	    			}

	    			if ((part.path != null)
	    				&& (part.path
	    					.equals("quoted-printable") == true))
	    			{
				    dot = Md5Codec.decodeQuotedPrintable(MailUtils.dataBuffer, part.bufferStart,
				    	    dot);
	    			}
	    			else if ((part.path != null)
	    				&& (part.path
	    					.equals("base64") == true))
	    			{
				    dot = Md5Codec.base64DecodeInPlace(MailUtils.dataBuffer, part.bufferStart,
				    	    dot);
	    			}
	    			
				System.arraycopy(MailUtils.dataBuffer, part.bufferStart,
					MailUtils.dataBuffer, destinationOffset,
					dot - part.bufferStart);

				destinationOffset += (dot - part.bufferStart);

				segmentCharsets[total] = part.charset;

				segmentEndIndexes[total] = destinationOffset;

				segmentNames[total] = getParamValue("name=", part.origin);
				
				isTextType[total] = 
					segmentMimeTypes[total] != null ? 
				        segmentMimeTypes[total].indexOf("text/") != -1 
				        && (segmentNames[total] == null || segmentNames[total].length() <= 0) : false;
				    
				// Use MIME types to name the attachment files for download. 
				if ((isTextType[total] == false) 
					&& (segmentNames[total] == null)
					&& MailUtils.isKnownMimeType(segmentMimeTypes[total]))
				{
				    segmentNames[total] = filePrefix + 
				    (extensionIndex) + 
				    (MailUtils.getExtension(segmentMimeTypes[total]));
				    
				    extensionIndex++;
				}
				
				if (isTextType[total] == true)
				{
				    foundText = true;
				    textCount++;
				}
					    			
				// So it won't be recaptured later.
				part.origin = null;
	    			    				
				total++;
	    		    }
	    		    else
	    		    {
	    			// Flag it for the next round
	    			segmentMimeTypes[total] = null;
	    		    }
	    		}
	    	    }
	    	    catch (Exception oops)
	    	    {
	    	    }
	    	} // End part loop

	    	// Skip text/html when plain text was found.
	    	if ((i == 0) && foundText)
	    	{
	    	    i++;
	    	}
	    } // End type loop
	    
	    if (textCount == 0)
	    {
	    	int size = readableCount + 1;
	    	
	    	String[] newCharsets = new String[size];
	    	String[] newNames = new String[size];
	    	String[] newTypes = new String[size];
	    	
	    	int[] newOffsets = new int[size];
	    	boolean[] newFlags = new boolean[size];
	    	
	    	newCharsets[0] = MailUtils.fallbackCharset;
	    	newNames[0] = null;
	    	
	    	if ((readableCount == 1)
	    		&& ((segmentMimeTypes[0] == null) 
	    		|| (segmentMimeTypes[0] != null && segmentMimeTypes[0].length() <= 0)))
	    	{
	    	    newOffsets[0] = message.bufferEnd;
	    	}
	    	else
	    	{
	    	    newOffsets[0] = 0;
	    	}
	    	
	    	newTypes[0] = "text/plain"; 
	    	
	    	newFlags[0] = true;
	    	
	    	for (int i = 0, j = 1; i < readableCount; i++)
	    	{
	    	    newCharsets[j] = segmentCharsets[i];
	    	    newNames[j] = segmentNames[i];
	    	    newOffsets[j] = segmentEndIndexes[i];
	    	    newTypes[j] = segmentMimeTypes[i];
	    	    newFlags[j] = isTextType[i];
	    	    
	    	    j++;
	    	}

	    	segmentCharsets = newCharsets;
	    	segmentNames = newNames;
	    	segmentEndIndexes = newOffsets;
	    	segmentMimeTypes = newTypes;
	    	isTextType = newFlags;
	    	
	    	total++;
	    }
	}
	   
	int totalBinary = 0;
	
	for (int i = 0; i < total; i++)
	{
	    if 
	    (
		(segmentMimeTypes[i] != null && segmentMimeTypes[i].length() > 0) &&
		(
			((isTextType[i] == false) && (segmentNames[i] != null && segmentNames[i].length() > 0)) ||
			(isTextType[i] == true)
		)
	    )
	    {
		totalBinary++;
	    }
	}

	message.segmentCount = totalBinary;
	message.segmentCharsets = new String[totalBinary];
	message.segmentNames = new String[totalBinary];
	message.segmentTypes = new String[totalBinary];
	message.segmentEnds = new int[totalBinary];

	// Copy the usable segments and decode their names if they're encoded.
	for (int j = 0, i = 0; (i < total) && (j < totalBinary); i++)
	{ 
	    if  // To cause ASCII segments to be considered content.
	    (
		(segmentMimeTypes[i] != null && segmentMimeTypes[i].length() > 0) &&
		(
			((isTextType[i] == false) && (segmentNames[i] != null && segmentNames[i].length() > 0)) ||
			(isTextType[i] == true)
		)
	    )
	    {	       
		message.segmentCharsets[j] = 
			(segmentCharsets[i] != null) ? 
			segmentCharsets[i] : "";

		message.segmentEnds[j] = segmentEndIndexes[i];

		message.segmentTypes[j] = segmentMimeTypes[i];
		
		message.segmentNames[j] = segmentNames[i];
		
		if (message.segmentNames[j] != null && message.segmentNames[j].length() > 0)
		{
		    try
		    {
			message.hasSegmentNames = true;

			byte[] name = (message.segmentNames[j] + " ").getBytes();
			
			if (name != null)
			{
			    message.segmentNames[j] = MailUtils.decodeText(name, 0, name.length - 1, 
				    null, null, 128, true).trim();
			}
		    }
		    catch (Exception oops)
		    {
		    }
		}   
		j++;
	    }
	}
    }

    public static final void detectName(StoredPage part, int start, int end)
    {
	int start2 = start;
	int result = -1;
	int count = 0;
	
	// Scan for content disposition and type headers. If name is found
	// then proceed with the segment decoding.
	while ((start2 < end) && (result == -1) && (count < 4))
	{
	    result = MailUtils.indexOfBytes(MailUtils.dataBuffer, "name=".getBytes(), 
		    start2, end, true);

	    if (result > -1)
	    { 
		// Set the position to resume search from if the result is not
	        // real.
		start2 = result + 1;

		// Scan backwards to the header's colon.
		int colonIndex = MailUtils.lastIndexOfChar(':', result);

		if (colonIndex > -1)
		{
		    int lineBegin = MailUtils.lastIndexOfChar('\n', colonIndex);

		    int lineStart = lineBegin + 1;

		    boolean foundEnd = false;

		    int lineEnd = lineBegin + 1;

		    // Scan forward over folded lines to the end of this header.
		    while (!foundEnd && (lineStart < end))
		    {
			lineEnd = MailUtils.indexOfChar(MailUtils.dataBuffer, '\r', 
				lineStart, end) + 1;

			int lineFeed = MailUtils.indexOfChar(MailUtils.dataBuffer, '\n', 
				lineStart, end) + 1;

			if ((lineEnd < 0) || ((lineFeed > 0) && (lineFeed < lineEnd)))
			{
			    lineEnd = lineFeed;
			}

			if (lineEnd <= 0)
			{
			    lineEnd = end;
			}

			// Check for imminent tab or space at the start of the
			// next line.
			if ((lineEnd + 1 >= end)
				|| ((MailUtils.dataBuffer[lineEnd + 1] != 32)
				&& (MailUtils.dataBuffer[lineEnd + 1] != 9)))
			{
			    foundEnd = true;
			}

			lineStart = lineEnd + 1;
		    }

		    if (lineBegin < 0)
		    {
			lineBegin = 0;
		    }

		    if (lineEnd > end)
		    {
			lineEnd = end;
		    }

		    // Skip leading control bytes.
		    while ((lineBegin < lineEnd)
			    && ((MailUtils.dataBuffer[lineBegin] == 16)
			    || (MailUtils.dataBuffer[lineBegin] == 19)))
		    {
			lineBegin++;
		    }

		    String line = new String(MailUtils.dataBuffer, lineBegin,
			    lineEnd - lineBegin);

		    // Trim it so we can properly evaluate the line's start.
		    line = line.trim();

		    line = line.toLowerCase();

		    // Filter out undesired results.
		    boolean isEmbedded = line.indexOf("message/rfc822") > -1;

		    if (isEmbedded)
		    {
			count++;
		    }

		    if (!line.startsWith("content")
			    || isEmbedded
			    || ((line.indexOf("name=") == -1) ? true : false))
		    {
			result = -1;
		    }
		}
		else
		{
		    result = -1;
		}
	    }
	    else
	    {
		// Push it all the way if there are no more chances.
		start2 = end;
	    }
	}
	
	if ((result == -1) && (part.origin != null)
		&& (part.origin.toLowerCase().indexOf("name=") != -1))
	{
	    result = 0;
	}
	
	part.hasSegmentNames = (result != -1) ? true : false;
    }

    /**
     * Looks up and returns the index for the found header. If none is found
     * -1 is returned.
     */
    private static int findHeaderIndex(String text)
    {
	for (int i = 0; i < headerNames.length; i++)
        { 
	    if (text.toLowerCase().startsWith(headerNames[i]))
	    {
                return i;
	    }
	}
	return -1;
    }

    /**
     * Strips the preceding header name from the header value.
     */
    private static String stripHeaderName(String value, int index)
    {
	return (value != null) ? value.substring(headerNames[index].length()) : value;
    }

    /**
     * Evaluates a section of the message buffer for dots preceding the line
     * start and removes them, shrinking out the entire buffer in the process.
     * This method is not invoked for base64 coded data.
     * 
     * @param start
     *            The starting position to begin checking at.
     * @param end
     *            The ending position to stop at.
     * @return The new end position. All entries from newly set end position to
     *         the original end position are erroneous.
     */
    private static int unstuffDots(int start, int end)
    {
	int lineStart = 0;

	int lineEnd = start;
	
	// Unstuff events that begin at buffer head.
        if (start == 0 && MailUtils.dataBuffer[0] == '.')
	{
	    end--;
            System.arraycopy(MailUtils.dataBuffer, 1, MailUtils.dataBuffer, 0, end - start);
	}

	while ((lineEnd = MailUtils.indexOfString(MailUtils.dataBuffer, "\r\n.", lineEnd,
		end)) > -1)
	{
            end--;

	    lineStart = lineEnd + 3;

	    if (lineStart <= end)
	    {
                System.arraycopy(MailUtils.dataBuffer, lineStart, MailUtils.dataBuffer,
		    lineStart - 1, end + 1 - lineStart);
	    }

	    lineEnd = lineStart;
	}
	
	return end;
    }
    
    private static String getParamValue(String match, String content)
    {
        String value = null;

        int index = content.toLowerCase().indexOf(match);
	
	if (index != -1)
	{
	    index += match.length();
	    
	    value = content.substring(index, (content.indexOf(';',index) != -1) ? 
		    content.indexOf(';', index) : content.length()).trim();
	    
	    int length = value.length();
	    
	    if (length > 1 && value.charAt(0) == '"' && value.charAt(length - 1) == '"')
	    {
		value = value.substring(1, length - 1);
	    }
	}
	
	return value;
    }
    
    /**
     * Frees up references used during processing.
     */
    public static final void clear()
    {
	parts = null;
	currentMessage = null;
    }
}
