/*
 * Splits a raw MIME message held in the shared MailUtil.buffer into a tree of parts and decodes
 * its readable text in place. decodeMessage sets currentPart and calls collectParts, which walks
 * the tree through addPart. For each nested part, addPart parses the headers with parseHeaders,
 * finds the part's end from the parent's boundary, appends the part to the static parts Vector in
 * pre-order, and recurses into multiparts and embedded messages below depth 5. The root Document
 * must already carry writeStart, contentLength, typeCode and note, as parseHeaders sets them. All
 * state is static, including messageCount and fileNames, so one message is handled at a time and
 * reset clears the per-message fields.
 */
package com.nokia.mid.appl.emcl2;

import java.util.Vector;

/**
 * Extracts readable data from MIME-encoded e-mail
 */
public class MimeParser {

    /**
     * Cap for from: continuation lines; the length is checked before each append, so one line can
     * push the value past 1000 chars.
     */
    private static int maxLongValueLength = 1000;
    /**
     * Cap for to:, cc: and bcc: continuations; past it the line is dropped and a flag is set on
     * the Document instead.
     */
    private static int maxShortValueLength = 500;
    /**
     * Lower-case header names with their colons; the position of each name is the case number in
     * both switches of parseHeaders, so reordering entries changes which Document field gets each
     * header.
     */
    private static String[] headerNames = {
        "from:", "to:", "reply-to:", "date:", "subject:",
        "content-type:", "cc:", "bcc:", "x-priority:","importance:","content-transfer-encoding:"
    };
    /**
     * Counter handed out as segmentIndex to every part parsed or added; children store their
     * parent's value in charOffset. reset does not clear it.
     */
    public static int messageCount = 0;
    /**
     * Index into headerNames of the last field line seen, or -1; it is kept across lines so that a
     * continuation appends to that field, and the continuations of an unknown field are dropped.
     */
    private static int currentHeader = 0;
    /**
     * Parts of the current message in pre-order, parent before children; rebuilt by collectParts.
     */
    private static Vector parts = new Vector();
    /**
     * Root Document, set by decodeMessage and read by addPart for the unparsed top level.
     */
    private static Document currentPart;
    /**
     * Names from the name= parameters of all parsed parts, after a heading string from
     * LangStrings; null until the first name is found.
     */
    public static StringBuffer fileNames = null;

    /**
     * Collects the message and all parts nested within it
     * @return Vector of Documents, one for each part found
     */
    private static Vector collectParts(Document inMail) {
        // A fresh Vector per call, so parts of an earlier message are not mixed in.
        parts = new Vector();
        // The root is added without reparsing; addPart takes it from currentPart rather than
        // inMail, so currentPart must already hold this message.
        addPart(null, inMail.writeStart, inMail.contentLength, false);
        return parts;
    }

    /**
     * Parses header fields into Document attributes
     * @param mail Document to receive attribute values
     * @param hdrlIn Position of first character in header
     * @param hdrLen Position immediately after final character of the part
     * @param parentIndex Segment index of the parent part, or -1
     * @param j Nesting depth of the parent part
     * @param isMultiPart Whether the collected file names are stored on this part
     */
    public static void parseHeaders(Document mail, int hdrlIn, int hdrLen,int parentIndex,int j,boolean isMultiPart) {
        String hText;
        int k = hdrlIn, kMax,lineFeed;
        boolean wasHeader = false, multiLine = false;
        // Stays -1 unless a subject line is found; it then marks the end of the raw subject bytes.
        int hdrlEnd = -1;
        int r=0, startOfTextBody =-1;
        // Each pass handles one physical line starting at k; k then moves to the byte after that
        // line's LF.
        while (!wasHeader && k < hdrLen) {       // Parse complete header section
			// Set kMax to match end of header line
			kMax = MailUtil.indexOfChar(MailUtil.buffer, (char) 13, k, hdrLen) + 1; // End of line
			// kMax ends at the line's LF: for CRLF text the CR index plus one is the LF, and for
			// bare LF text the earlier LF wins; with neither found, the line runs to hdrLen.
			lineFeed = MailUtil.indexOfChar(MailUtil.buffer, (char) 10, k, hdrLen);      // In case no 13
			if (kMax < 0 || (lineFeed > 0 && lineFeed < kMax)) {
                kMax = lineFeed;
            }
			if (kMax <= 0) {
                kMax = hdrLen;
            }
			// A space or tab at the start of the line marks a folded continuation of the previous
			// field.
			if (MailUtil.matchesCharAt((char) 32, k)
					|| MailUtil.matchesCharAt((char) 9, k)) {
				// this is a continuation line
				hText = new String(MailUtil.buffer, k, kMax - k);
				multiLine = true;
				hText = hText.trim();
				while (hText.endsWith("\r") || hText.endsWith("\n")) {
                    hText = hText.substring(0, hText.length() - 1);
                }
			} else {
				// this is a new field
				hText = new String(MailUtil.buffer, k, kMax - k);
				multiLine = false;
                currentHeader = headerIndex(hText);
                // Header names match case-insensitively by prefix; a matched line keeps only the
                // value after the colon.
                if (currentHeader > -1) {
                    hText = stripHeaderName(hText, currentHeader);
				hText = hText.trim();
				while (hText.endsWith("\r") || hText.endsWith("\n")) {
                    hText = hText.substring(0, hText.length() - 1);
                }
			} else {
                    // Sending an unknown field to the second switch drops it there, because
                    // currentHeader is -1 and the default case does nothing.
                    multiLine = true; // this line is not relevant
                }
            }
            if (!multiLine) {
                switch (currentHeader) {
					case 0: //from
						mail.from = hText;
                        break;
					case 1: // to
						mail.to = hText;
                        break;
					case 2: //reply-to
						mail.replyTo = hText;
                        break;
					case 3: // date
						mail.date = hText;
                        break;
					// The text field holds the subject. startOfTextBody skips the 8 bytes of
					// "subject:" plus one more byte, usually the space; for a line at k=100 the
					// raw value starts at 109 and runs to the LF at kMax.
					case 4: // subject, body
						mail.text = hText;
						startOfTextBody = k+headerNames[currentHeader].length()+1;
						hdrlEnd = kMax;

                        break;
					case 5: // content type
						mail.contentType = hText;
                        break;
					case 6: // ccs
						mail.cc = hText;
                        break;
					case 7: // bccs
						mail.bcc = hText;
                        break;
					case 8: // x-priority
						mail.priority = hText.toLowerCase();
                        break;
                    case 9: // importance
						mail.importance = hText.toLowerCase();
                        break;
                    case 10: // content-transfer-encoding
						mail.transferEncoding = hText.toLowerCase();
                        break;
                }
            } else {
				// Continuations are trimmed and then concatenated, so folded pieces join with no
				// space between them.
				switch (currentHeader) {
					case 0: //from
						if (mail.from.length() < maxLongValueLength) {
							mail.from += (hText);
                        }
                        break;
					case 1: // to
						if (mail.to.length() < maxShortValueLength) {
							mail.to += (hText);
                        } else {
                            // Past the cap, the line is dropped and readOnly is set on the part.
                            mail.readOnly = true;
                        }
                        break;
					case 2: //reply-to
						mail.replyTo += (hText);
                        break;
					case 3: // date
						mail.date += (hText);
                        break;
					case 4: // subject, body
						if (mail.text.length() < 30) {
                            mail.text += (hText);
                        }
						// hdrlEnd follows every subject continuation, even after the text stops
						// growing at 30 chars, so the raw bytes cover the whole folded subject.
						hdrlEnd = kMax;
                        break;
					case 5: // content type
						mail.contentType += (hText);
                        break;
					case 6: // ccs
						if (mail.cc.length() < maxShortValueLength) {
                            mail.cc += (hText);
                        } else {
                            mail.hidden = true;
                        }
                        break;
					case 7: // bccs
						if (mail.bcc.length() < maxShortValueLength) {
                            mail.bcc += (hText);
                        } else {
                            mail.locked = true;
                        }
                        break;
					case 8: // x-priority
						mail.priority += (hText);
                        break;
                    case 9: // importance
						mail.importance += (hText);
                        break;
                    case 10: // content-transfer-encoding
						mail.transferEncoding += (hText.toLowerCase().trim());
                        break;
                    default: break;
                }
            }
            // the header section ends where no further header line follows
            if (kMax + 1 >= hdrLen
					|| MailUtil.buffer[kMax] != 10
					|| MailUtil.buffer[kMax + 1] == 10
					|| MailUtil.buffer[kMax + 1] == 13) {
                wasHeader = true;
            }
            // After the last header line, k is the start of the blank line.
            k = kMax + 1;
        }
        // Taken once a subject line was seen, since that sets hdrlEnd to a positive kMax.
        if (hdrlEnd > 0 || hdrlEnd > startOfTextBody) {
			//Body of subject or text decoding
            int bodyLen = hdrlEnd - startOfTextBody;
            // A subject over 1400 raw bytes is cut, and its last two bytes become "?=" so that an
            // encoded word cut open is closed again before decoding.
            if (bodyLen > 1400) {
                bodyLen = 1400;
                MailUtil.buffer[startOfTextBody+bodyLen-1] = '=';
                MailUtil.buffer[startOfTextBody+bodyLen-2] = '?';
            }
            int writeStart = startOfTextBody;
            // Compacts the subject in place, dropping CR, LF and tab so folded encoded words sit
            // next to each other; writeStart never passes the read index, so no unread byte is
            // overwritten.
            for (int ii=0; ii < bodyLen;ii++) {
                byte currentChar = MailUtil.buffer[ii+startOfTextBody];
                if (currentChar != 10
					&& currentChar != 13
					&& currentChar != 9) {
                    MailUtil.buffer[writeStart++] = currentChar;
                }
            }
            if (writeStart < 1) {
                writeStart = 1;
            }
            // From here hdrlEnd is the end of the compacted subject.
            hdrlEnd = writeStart;
            int scanPos = startOfTextBody;
			//Merge adjacent encoded words with the same encoding
            int wordStart, previousEnd = 0, nextStart = 0;
            String eStart;
            // Each pass finds the next encoded-word prefix eStart and the "?=" closing that word;
            // the loop ends when no prefix is found (scanPos becomes hdrlEnd) or no close is found
            // (-1).
            while (scanPos < hdrlEnd && scanPos > -1) {
                eStart = MailUtil.extractEncodedWord(MailUtil.buffer, scanPos, hdrlEnd);
                if (eStart != null) {
                    wordStart = MailUtil.indexOfString(
                        MailUtil.buffer,
                        eStart,
						scanPos,
						hdrlEnd);
                    previousEnd = MailUtil.indexOfString(
                        MailUtil.buffer,
						"?=",
						wordStart + eStart.length(),
						hdrlEnd);
			        if (previousEnd > -1) {
                        previousEnd += 2;
                    }
                    scanPos = previousEnd;
					// While the next word starts right at the previous close with the same eStart,
					// the shift deletes that "?=" and the repeated eStart; for a 10-byte eStart,
					// eStart+"a?="+eStart+"b?=" becomes eStart+"ab?=" and hdrlEnd falls by 12.
					while (previousEnd > -1 //found at least one encoding
                        && MailUtil.indexOfString(MailUtil.buffer, eStart, previousEnd,
						hdrlEnd) == previousEnd //plus at least one more, adjacent
						&& previousEnd >= startOfTextBody && previousEnd <= hdrlEnd) {
						nextStart = MailUtil.indexOfString(MailUtil.buffer, eStart, previousEnd, hdrlEnd);
                        previousEnd = MailUtil.indexOfString(
                            MailUtil.buffer,
							"?=",
							nextStart + eStart.length(),
							hdrlEnd);
                        if (previousEnd > -1) {
                            previousEnd = previousEnd + 2;
                        } else {
                            // With no closing "?=", the merged word runs to the end of the
                            // subject.
                            previousEnd = hdrlEnd;
                        }
						System.arraycopy(
                            MailUtil.buffer,
							nextStart + eStart.length(),
							MailUtil.buffer,
							nextStart - 2,
							hdrlEnd - (nextStart + eStart.length()));
						hdrlEnd = hdrlEnd - (2 + eStart.length());
						scanPos = previousEnd;
						// Moves back by the 2+eStart.length() bytes just deleted, so previousEnd
						// again marks the end of the merged word for the next adjacency test.
						previousEnd = previousEnd - (4 + eStart.length()) + 2;
                    }
				}
				else
				scanPos =hdrlEnd;
            }
            // Copies the cleaned raw subject into textBytes, which is decoded further below.
            r = hdrlEnd - startOfTextBody;
            mail.textBytes = new byte[r];
            System.arraycopy(MailUtil.buffer,startOfTextBody,mail.textBytes,0,r);
        } else {
            mail.textBytes = null;
        }
		// For CRLF text, k+2 steps over the blank line's CR and LF to the first body byte.
		mail.writeStart = k+2;

		// Case-insensitive mapping to typeCode: 0 text/plain, 3 text/html, 4 other text, 1
		// multipart/mixed, 5 multipart/alternative, 6 other multipart, 2 message/rfc822, 7 other
		// message, -1 anything else, and 8 when no Content-Type was seen. addPart and
		// decodeMessage branch on these codes.
		if (mail.contentType != null) {

			if (mail.contentType.toLowerCase().startsWith("text/plain")) {
                mail.typeCode = 0;
			} else if (mail.contentType.toLowerCase().startsWith("text/html")) {
                mail.typeCode = 3;
			} else if (mail.contentType.toLowerCase().startsWith("text/")) {
                mail.typeCode = 4;
			} else if (mail.contentType.toLowerCase().startsWith("multipart/")) {
				if (mail.contentType.toLowerCase().startsWith("multipart/mixed")) {
                    mail.typeCode = 1;
				} else {
					if (mail.contentType.toLowerCase().startsWith("multipart/alternative")) {
                        mail.typeCode = 5;
                    }
                    else {
                        mail.typeCode = 6;
                    }
                }
				String bRef = getParameter("boundary=", mail.contentType);
				if (bRef != null) {
                    // The boundary is stored with its "--" prefix, so addPart can search for
                    // delimiter lines directly; boundary=abc gives "--abc".
                    mail.note = new StringBuffer().append("--").append(bRef).toString();
                }
			} else if (mail.contentType.toLowerCase().startsWith("message/rfc822")) {
                mail.typeCode = 2;
			} else if (mail.contentType.toLowerCase().startsWith("message/")) {
                mail.typeCode = 7;
			} else {
                mail.typeCode = -1; // unhandled - ignore
            }
			String csStr = getParameter("charset=", mail.contentType);
			if (csStr != null) {
                mail.encoding = csStr;
			}
			String nStr = getParameter("name=", mail.contentType);
			if (nStr != null) {
				//decode if possible
                byte[] b = nStr.getBytes();
				nStr = MailUtil.decodeHeader(b, 0, b.length - 1, null, null);
				if (fileNames == null) {
					fileNames = new StringBuffer();
					fileNames.append(LangStrings.getString(8));
                }
                // The 400-char limit is checked before appending, so the list can go past it by
                // one name.
                if (fileNames.length() < 400) {
                    fileNames.append(" ").append(nStr);
                }
                // Only callers passing isMultiPart get the running list on the part; addPart
                // always passes false.
                if (isMultiPart && fileNames != null) {
                    mail.name = fileNames.toString();
                }
            }
        } else {
			//if no content type, assume plain text
            mail.typeCode = 8;
        }
		// charOffset is the parent's segmentIndex (-1 for none), and segmentOffset is the nesting
		// depth, one more than the parent's; addPart stops recursing at depth 5.
		mail.charOffset = parentIndex;
		mail.segmentIndex = messageCount;
		mail.segmentOffset = j + 1;
		messageCount++;
		// Provisional; addPart replaces it with the part's end found from the boundaries.
		mail.contentLength = hdrLen;

        // Replaces the raw subject with its decoded form, cut to 30 chars.
        if (mail.text !=null && mail.text.length() > 0) {

            mail.text = MailUtil.decodeHeader(
                mail.textBytes,
                    0,
				mail.textBytes.length - 1,
					null,
					null);
            int count = mail.text.length();
            if (count > 30) {
                count = 30;
            }
            mail.text = mail.text.substring(0, count);
        }
		if (mail.from != null && mail.from.length() > 0) {
            mail.from = MailUtil.extractAddresses(mail.from, true);
        }
		if (mail.to != null && mail.to.length() > 0) {
            mail.to = MailUtil.extractAddresses(mail.to,true);
        }
		if (mail.replyTo != null && mail.replyTo.length() > 0) {
            mail.replyTo = MailUtil.extractAddresses(
                mail.replyTo,
                    true);
        }
		if (mail.cc != null && mail.cc.length() > 0) {
            mail.cc = MailUtil.extractAddresses(
                mail.cc,
                    true);
        }
		if (mail.bcc != null && mail.bcc.length() > 0) {
            mail.bcc = MailUtil.extractAddresses(mail.bcc,true);
        }

        // priority becomes a flag. It is "1" when X-Priority contains 1 or 2, or, only when
        // X-Priority is absent, when Importance contains "high"; otherwise it is "0". For example,
        // X-Priority 3 gives "0" even with Importance high.
        String msgMarked = "0";
        if (mail.priority != null) {
            if (mail.priority.indexOf("1") != -1
                || mail.priority.indexOf("2") != -1) {
                msgMarked = "1";
            }
        } else {
            if (mail.importance !=null && mail.importance.toLowerCase().indexOf("high") != -1) {
                msgMarked = "1";
            }
        }
        mail.priority = msgMarked;

    }

    /**
     * Adds one part to parts, sets its contentLength and recurses into its children. With parseIt
     * false the part is the already parsed root currentPart. Otherwise a new Document is parsed
     * from hdrlIn, which for a multipart child is the delimiter line itself; parseHeaders skips
     * that line as an unknown field. hdrlEnd is the end of the search range.
     */
    private static void addPart(
        Document parent,
        int hdrlIn,
        int hdrlEnd,
		boolean parseIt) {
        Object hdrl = null;
        int m = -1, m2 = -1;
        Document thisPart = null;

        if (parseIt) { //nested part: parse its own headers
            if (parent != null) {
                m = parent.segmentIndex;
			m2 = parent.segmentOffset;
            }
            thisPart = new Document(false);
			parseHeaders(thisPart, hdrlIn, hdrlEnd, m, m2,false);
        } else {
            thisPart = currentPart;
            if (parent != null) {
                thisPart.charOffset = parent.segmentIndex;
            }
            else {
                thisPart.charOffset = -1;
            }
			// The root takes the next segmentIndex and depth 1.
			thisPart.segmentIndex = messageCount;
			thisPart.segmentOffset = 1;
			messageCount++;
			if (thisPart.contentType != null) {
				thisPart.encoding = getParameter("charset=", thisPart.contentType);
			}
		}


		int startSearch = 0, endSearch = 0;
		// Added before its children, so parts keeps document pre-order.
		parts.addElement(thisPart);
		// Leaf types (plain, HTML, other text, unknown, untyped) go to the final branch; only
		// multipart and message types get children.
		if (thisPart.typeCode != 0
                && thisPart.typeCode != 3
                && thisPart.typeCode != 4
                && thisPart.typeCode != -1
			&& thisPart.typeCode != 8) {
            if (thisPart.typeCode != 2 && thisPart.typeCode != 7) {
                if (thisPart.typeCode == 1
                    || thisPart.typeCode == 5
                    || thisPart.typeCode == 6) {
				if (thisPart.note != null) {
					// Each pass finds the next delimiter from startSearch, parses a child starting
					// at it, then searches again one byte further on; the for bound only limits
					// the number of passes, and the break ends the loop.
					startSearch = thisPart.writeStart;
                    endSearch = hdrlEnd;

					for (int l = thisPart.writeStart; l < hdrlEnd; l++) {
						//extract parts
						startSearch
                            = MailUtil.indexOfString(
                                MailUtil.buffer,
                                thisPart.note,
								startSearch,
									hdrlEnd);
                        if (startSearch < 0) {
                            break;
                        }
                        endSearch = MailUtil.indexOfString(
                            MailUtil.buffer,
                            thisPart.note,
							startSearch + 1,
									hdrlEnd);
                        // With no later delimiter, a nested multipart uses the position of the
                        // last delimiter found, and the root runs to hdrlEnd.
                        if (endSearch < 0) {
                            if (thisPart.charOffset != -1) {
                                endSearch = startSearch;
                            } else {
                                endSearch = hdrlEnd;
                            }
                        }
                        // Overwritten on every pass, so the value from the last delimiter found is
                        // kept.
                        thisPart.contentLength = endSearch;
					// Children are parsed only while this part's depth is below 5.
					if(thisPart.segmentOffset<5)
						addPart(thisPart,startSearch, hdrlEnd, true);
                        startSearch = startSearch + 1;
                    }
                } else {

                    // A multipart without a boundary is sized like a leaf.
                    if (thisPart.charOffset != -1) { //not root, add boundary by default
                        if (parent.note != null) {
                            endSearch
                                = MailUtil.indexOfString(
                                    MailUtil.buffer,
                                    parent.note,
									thisPart.writeStart,
											hdrlEnd);
                        } else {
                            endSearch = -1;
                        }
                        if (endSearch < 0) {
                            endSearch = parent.contentLength;
                        }
                        thisPart.contentLength = endSearch;
                    } else {
                        thisPart.contentLength = hdrlEnd;
                    }
                }
            }
            } else {
			// A message part ends at the parent's next delimiter after its body start, or at the
			// parent's end; then the embedded message's headers are parsed as a child, starting
			// from that body start.
			if (thisPart.charOffset != -1) {
				if (parent.note != null) {
					endSearch = MailUtil.indexOfString(MailUtil.buffer, parent.note, thisPart.writeStart, hdrlEnd);
				} else {
                    endSearch = -1;
                }
                if (endSearch < 0) {
                    endSearch = parent.contentLength;
                }
                thisPart.contentLength = endSearch;
            } else {
                    thisPart.contentLength = hdrlEnd;
                }
		if(thisPart.segmentOffset<5) {
			// Gives other threads a chance to run before the nested message is parsed.
			Thread.yield();
                addPart(thisPart, thisPart.writeStart, hdrlEnd, true);
		}
            }
        } else {

            // A leaf ends at the first parent delimiter after its body start, or at the parent's
            // contentLength when none follows; for example, a body at 200 with "--abc" at 350
            // gives 350. A root leaf runs to hdrlEnd.
            if (thisPart.charOffset != -1) {
                if (parent.note != null) {
                    endSearch
                        = MailUtil.indexOfString(
                            MailUtil.buffer,
                            parent.note,
                            thisPart.writeStart,
							hdrlEnd);

                } else {
                    endSearch = -1;
                }
                if (endSearch < 0) {
                    endSearch = parent.contentLength;
                }
                thisPart.contentLength = endSearch;
            }
            else {
                thisPart.contentLength = hdrlEnd;
            }
        }
    }

    /**
     * Splits the message into parts and moves the readable text parts,
     * decoded, to the start of the buffer
     */
    public static void decodeMessage(Document wholeMessage) {
        // Must be set before collectParts, which reads it through addPart.
        currentPart = wholeMessage;
        collectParts(currentPart);
        int len = parts.size();
        int count = 1;
        int[] cp = null;
        String[] enc = null;
        boolean[] cpWrote = null;
        // With no parts, a single empty segment is reported.
        if (len <= 0) { //create as plain text fragment of 0 length
            wholeMessage.segmentCount = 1;
            wholeMessage.segmentEncodings = new String[1];
            wholeMessage.segmentLengths = new int[1];
        } else {
            count = len;
            cp = new int[count];
            enc = new String[count];
            cpWrote = new boolean[count];
            for (int i = 0; i < count; i++) {
                cpWrote[i] = false;
            }
        }
        Document currentDoc;
        boolean wrote = false;
        int k = 0;
        for (int i = 0; i < len; i++) {
            currentDoc = (Document) parts.elementAt(i);
            // First choice: every text/plain part with a body is decoded and appended, in order,
            // at write position k.
            if (currentDoc.contentType != null && currentDoc.typeCode == 0) {
                try {
                    if (currentDoc.contentLength > currentDoc.writeStart) {
                        int contentEnd = currentDoc.contentLength;
                        // Dot-stuffing removal runs before transfer decoding and is skipped for
                        // base64.
                        if (currentDoc.transferEncoding == null || !currentDoc.transferEncoding.equals("base64")) {
                            contentEnd = removeDotStuffing(
                                currentDoc.writeStart,
                                currentDoc.contentLength);
                        }
                        if (currentDoc.transferEncoding != null
                            && currentDoc.transferEncoding.equals("quoted-printable")) {
                            // The decoders work on the buffer range and return the new end used
                            // for the copy below.
                            contentEnd = TransferDecoder.decodeQuotedPrintable(MailUtil.buffer,
							    currentDoc.writeStart, contentEnd);
                        } else if (currentDoc.transferEncoding != null
                            && currentDoc.transferEncoding.equals("base64")) {
                            contentEnd = TransferDecoder.decodeBase64(MailUtil.buffer,
							    currentDoc.writeStart, contentEnd);
                        }
                        // System.arraycopy handles overlapping ranges as if through a temporary
                        // copy, so moving the text left within the same buffer is sound.
                        System.arraycopy(MailUtil.buffer,
                            currentDoc.writeStart, MailUtil.buffer,
			    k, contentEnd - currentDoc.writeStart);
                        k = k + contentEnd - currentDoc.writeStart;
                        wrote = true;
                        enc[i] = currentDoc.encoding;
                        // cp holds the running end offset, not the part's own length: parts of 100
                        // and 50 decoded bytes give segmentLengths 100 and 150.
                        cp[i] = k;
                        cpWrote[i] = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Once any plain part was written, only those parts form the segments, and the fallback
        // below is skipped.
        if (wrote) {
            int t = 0;
            for (int i = 0; i < count; i++) {
                if (cpWrote[i]) {
                    t++;
                }
            }
            if (t == 0) {
                t = 1;
            }
            wholeMessage.segmentCount = t;
            wholeMessage.segmentEncodings = new String[t];
            wholeMessage.segmentLengths = new int[t];
            t = 0;
            for (int i = 0; i < count; i++) {
                if (cpWrote[i]) {
                    wholeMessage.segmentEncodings[t] = enc[i];
                    wholeMessage.segmentLengths[t] = cp[i];
                    t++;
                }
            }
            if (fileNames != null) {
                wholeMessage.name = fileNames.toString();
            }
            return;
        }
        // Fallback when no plain part was written: raw copies, without dot-stuffing removal or
        // transfer decoding, each dropping the part's last byte.
        k = 0;
        boolean hfound = false;
        boolean pfound = false;
        try {
            for (int i = 0; i < len; i++) {
                currentDoc = (Document) parts.elementAt(i);
                // HTML parts are tried first.
                if (currentDoc.typeCode == 3
                    && currentDoc.contentLength > currentDoc.writeStart) {
                    System.arraycopy(MailUtil.buffer,
                        currentDoc.writeStart, MailUtil.buffer,
							k, currentDoc.contentLength - currentDoc.writeStart - 1);
                    k = k + currentDoc.contentLength - currentDoc.writeStart-1;
                    enc[i] = currentDoc.encoding;
                    cp[i] = k;
                    cpWrote[i] = true;
                    hfound = true;
                }
            }
            // Other text types are copied only when no HTML part was.
            if (!hfound) {
                for (int i = 0; i < len; i++) {
                currentDoc = (Document) parts.elementAt(i);
                    if (currentDoc.typeCode == 4
                        && currentDoc.contentLength > currentDoc.writeStart) {
                    System.arraycopy(MailUtil.buffer,
                            currentDoc.writeStart, MailUtil.buffer,
							    k, currentDoc.contentLength - currentDoc.writeStart - 1);
                    k = k + currentDoc.contentLength - currentDoc.writeStart - 1;
                    enc[i] = currentDoc.encoding;
                    cp[i] = k;
                    cpWrote[i] = true;
                    pfound = true;
                    }
                }
            }
            // Untyped parts are copied whenever the other-text pass copied nothing, including when
            // that pass was skipped because HTML was found.
            if (!pfound) {
                for (int i = 0; i < len; i++) {
                    currentDoc = (Document) parts.elementAt(i);
                    if (currentDoc.typeCode == 8
                        && currentDoc.contentLength > currentDoc.writeStart) {
                    System.arraycopy(MailUtil.buffer,
                            currentDoc.writeStart, MailUtil.buffer,
							    k, currentDoc.contentLength - currentDoc.writeStart - 1);
                    k = k + currentDoc.contentLength - currentDoc.writeStart - 1;
                    enc[i] = currentDoc.encoding;
                    cp[i] = k;
                    cpWrote[i] = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        int t = 0;
        for (int i = 0; i < count; i++) {
            if (cpWrote[i]) {
                t++;
            }
        }
        // When nothing was copied, one segment with a null charset and end offset 0 is reported.
        if (t == 0) {
            t = 1;
        }
        wholeMessage.segmentCount = t;
        wholeMessage.segmentEncodings = new String[t];
        wholeMessage.segmentLengths = new int[t];
        t = 0;
        for (int i = 0; i < count; i++) {
            if (cpWrote[i]) {
                wholeMessage.segmentEncodings[t] = enc[i];
                wholeMessage.segmentLengths[t] = cp[i];
                t++;
                wrote = true;
            }
        }
        if (fileNames != null) {
            wholeMessage.name = fileNames.toString();
        }
    }

    /**
     * Case-insensitive prefix test on the whole line, first match wins; a "reply-to:" line does
     * not match "to:" because only the line start is compared.
     */
    private static int headerIndex(String hStub) {
        for (int i = 0; i < headerNames.length; i++) {
            if (hStub.toLowerCase().startsWith(headerNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the matched name's length is used, so the case of the name in the line does not matter.
     */
    private static String stripHeaderName(String hText, int headerID) {
        if (hText != null) {
            return hText.substring(headerNames[headerID].length());
        }
        else {
            return hText;
        }
    }

    /**
     * Undoes dot-stuffing in place in the range from hdrlIn to hdrlEnd and returns the new end:
     * "\r\n..x" becomes "\r\n.x" and the end falls by 1. A leading dot is removed only when the
     * range starts at buffer position 0.
     */
    private static int removeDotStuffing(int hdrlIn, int hdrlEnd) {
        int p;
        if (hdrlIn == 0 && MailUtil.buffer[0] == '.') {
            System.arraycopy(MailUtil.buffer, 1,
	            MailUtil.buffer, 0, hdrlEnd - 1 - hdrlIn);
		hdrlEnd = hdrlEnd - 1;
        }
		p = MailUtil.indexOfString(MailUtil.buffer, "\r\n.", hdrlIn, hdrlEnd);
        while (p > -1) {
	    hdrlEnd = hdrlEnd - 1;
	    // p+3 is the byte after the dot; everything from there moves one byte left, over the dot.
	    p = p + 3;
	    if (p < hdrlEnd) {
                System.arraycopy(MailUtil.buffer, p,
	            MailUtil.buffer, p - 1, hdrlEnd - p);
	    }
	    p = MailUtil.indexOfString(MailUtil.buffer, "\r\n.",
			    p, hdrlEnd);
        }
        return hdrlEnd;
    }

    /**
     * Returns the text after paramName up to the next ';' or the end, trimmed and stripped of one
     * pair of quotes, or null; 'multipart/mixed; boundary="abc"; x=1' gives abc. Only source is
     * lower-cased, so paramName must be lower case; the first occurrence anywhere counts.
     */
    private static String getParameter(String paramName, String source) {
        String s = null;
        int i = source.toLowerCase().indexOf(paramName);
        if (i != -1) {
            // Returns on the first pass.
            while (i != -1 && i < source.length()) {
                int k = i + paramName.length();
                int m = source.indexOf(';', k);
                s = source.substring(k, m != -1 ? m : source.length())
                    .trim();
                if (s.length() > 1
                    && s.charAt(0) == '"'
                    && s.charAt(s.length() - 1) == '"') {
                    s = s.substring(1, s.length() - 1);
                }
                return s;
            }
        }
        return s;
    }

    /**
     * Resets static variables, including the collected file names.
     */
    public static void reset() {
        // Clears per-message state so one message's file names do not carry into the next;
        // messageCount is left as it is, and parts stays null until collectParts runs again.
        fileNames = null;
        parts = null;
        currentPart = null;
    }
}
