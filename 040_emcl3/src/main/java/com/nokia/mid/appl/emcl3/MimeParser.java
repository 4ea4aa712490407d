/*
 * Splits a raw MIME message held in the shared MimeUtil.buffer into its parts and turns each
 * part's headers and body into fields of StoredPage objects. parsePart reads one header block into
 * a StoredPage, decoding the subject and deriving the boundary, charset and priority.
 * parseChildPart walks multipart boundaries and embedded messages recursively, calling parsePart
 * for each child and adding each visited part to the static parts vector. decodeParts sets
 * currentPart, collects the parts, then decodes the text and attachment bodies in place, packs
 * them at the front of the buffer and fills the message's per-entry arrays. All state is static
 * and every offset is a position in MimeUtil.buffer, so calls must not interleave.
 */
package com.nokia.mid.appl.emcl3;

import java.util.Vector;

/*
 * Dissects multipart messages & finds headers listed in headerNames
 */ 
public class MimeParser {
    // Max length collected for the from: header
    private static int shortLimit = 1000;
    // Max length collected for the other headers
    private static int longLimit = 1500;
    // Supported headers
    private static String[] headerNames = new String[] {"from:", "to:", "reply-to:",
        "date:", "subject:", "content-type:", "cc:", "bcc:", "x-priority:", "importance:",
        "content-transfer-encoding:", "content-disposition:"};
    // Running number given to parsed parts
    public static int partCount = 0;
    // Header of the last header line, used for folded lines
    private static int headerType = 0;
    /**
     * Flat list of the StoredPage objects visited by parseChildPart, in visit order, with a parent
     * before its children; collectParts replaces it on each run and reset sets it to null.
     */
    private static Vector parts = new Vector();
    /**
     * Root message for the current decode; parseChildPart uses it as the top node when metaInfo is
     * false, so decodeParts assigns it before calling collectParts.
     */
    private static StoredPage currentPart;

    /**
     * Starts a new part list and walks the message's body range from readOffset to writeOffset;
     * the root node itself is taken from currentPart, not from the argument.
     */
    private static Vector collectParts(StoredPage message) {
        parts = new Vector();

        parseChildPart(null, message.readOffset, message.writeOffset, false);

        return parts;
    }

    /**
     * Reads consecutive header lines from MimeUtil.buffer, starting at offset, into container
     * until a blank line or limit. It then sets the part's body start, links the part to its
     * parent through parentIndex and gives it the next partCount number. Fields are chosen by
     * headerNames index: from to title, to to author, reply-to to summary, date to date, subject
     * to text, content-type and content-disposition to version, cc to url, bcc to name, x-priority
     * to keywords, importance to comment, and transfer encoding to category. depth is the parent's
     * level, and scrollY stores it plus one; recursing is not read.
     */
    public static void parsePart(StoredPage container, int offset,
            int limit, int parentIndex, int depth, boolean recursing) {
        int index = 0;
        boolean last = false;
        int nl = 0;
        String value = "";
        int t = 0;
        int textStart = -1; // start of the subject value
        int textEnd = -1; // end of the subject line(s)

        // Each pass handles one physical line from index to nl; the update moves to the byte after
        // the line end, and last stops the loop after the line that precedes the blank line.
        for (index = offset; !last && index < limit;
                index = nl + 1) {
            // CRLF is new line
            t = MimeUtil.indexOfChar(MimeUtil.buffer, '\r', index, limit) + 1;
            nl = MimeUtil.indexOfChar(MimeUtil.buffer, '\n', index, limit);

            // When a CR comes before or at the LF, the line end becomes the byte after the CR,
            // which for CRLF is the LF itself; e.g. "To: a\r\n" at index 0 has CR at 5, so t=6, LF
            // at 6, and nl stays 6. When there is no LF, a lone CR ends the line one byte after
            // it.
            if ((t > 0) &&
                    ((nl <= 0) || (nl > 0 && nl >= t))) {
                nl = t;
            }
            // No terminator was found, so the line runs to limit.
            if (nl <= 0) {
                nl = limit;
            }

            // Handle split lines
            if (MimeUtil.matchesChar(' ', index) ||
                    MimeUtil.matchesChar('\t', index)) {
                // Add next part for the last header found
                value = (new String(MimeUtil.buffer, index,
                    nl - index)).trim();

                // Remove any trailing CRLF
                while (value.endsWith("\r") || value.endsWith("\n")) {
                    value = value.substring(0, value.length() - 1);
                }

                // A line starting with a space or tab continues the previous header, so the text
                // is appended to the field chosen by the static headerType. headerType keeps its
                // value between lines and between calls; -1, an unlisted header, matches no case
                // and the continuation is dropped. Limits are checked before appending, so a field
                // can exceed its limit by one piece.
                switch (headerType) {
                    case 0: // from:
                        if (container.title.length()<shortLimit) {
                            container.title = container.title +
                                value;
                        }
                        break;
                    case 1: // to:
                        // For to:, cc: and bcc:, reaching the limit sets a flag (isHeading,
                        // isItalic, isBookmarked) marking the header as cut; the other fields
                        // silently drop the rest.
                        if (container.author.length()<longLimit) {
                            container.author = container.author +
                                value;
                        } else
                            // Header was cut
                            container.isHeading = true;
                        break;
                    case 2: // reply-to:
                        if (container.summary.length()<longLimit) {
                            container.summary = container.summary +
                                value;
                        }
                        break;
                    case 3: // date:
                        if (container.date.length()<longLimit) {
                            container.date = container.date +
                                value;
                        }
                        break;
                    case 4: // subject:
                        if (container.text.length()<30) {// do not read too much, preview is only 30 bytes max
                            container.text = container.text + value;
                        }

                        // Moving textEnd to this continuation's end widens the raw byte range
                        // decoded below, so folded subject lines are decoded even once text itself
                        // stops growing.
                        textEnd = nl;
                        break;
                    case 5: // content-type:
                        //no break after deliberately
                    case 11: // content-disposition:
                        // Content-type and content-disposition continuations share version and are
                        // appended with no separator.
                        if (container.version.length()<longLimit) {
                            container.version = container.version + value;
                        }
                        break;
                    case 6:// cc:
                        if (container.url.length()<longLimit) {
                            container.url = container.url + value;
                        } else// Header was cut
                            container.isItalic = true;
                        break;
                    case 7:// bcc:
                        if (container.name.length()<longLimit) {
                            container.name = container.name + value;
                        } else// Header was cut
                            container.isBookmarked = true;
                        break;
                    case 8:// x-priority:
                        // The two priority headers have no length check on continuations.
                        container.keywords = container.keywords + value;
                        break;
                    case 9:// importance:
                        container.comment = container.comment + value;
                        break;
                    case 10:// content-transfer-encoding:
                        if (container.category.length()<longLimit) {
                            container.category = container.category +
                                value.toLowerCase().trim();
                        }
                        break;
                }
                value = null;
                System.gc();
            } else {
                value = new String(MimeUtil.buffer,
                    index, nl - index);

                // findHeaderType returns -1 for body lines, boundary lines and headers not in
                // headerNames; such lines are skipped, and any continuation that follows them is
                // dropped.
                headerType = findHeaderType(value);

                if (headerType > -1) {
                    value = headerValue(value,
                        headerType).trim();
                    // Remove any trailing CRLF
                    while (value.endsWith("\r") || value.endsWith("\n")) {
                        value = value.substring(0, value.length() - 1);
                    }

                    // The first occurrence of a header sets the field; a repeated header is
                    // appended directly with no separator, under the same length limits, except
                    // for version, keywords and comment below.
                    switch (headerType) {
                        case 0:// from:
                            if (container.title == null) {
                                container.title = value;
                            } else {
                                if (container.title.length()<shortLimit) {
                                    container.title = container.title +
                                        value;
                                }
                            }
                            break;
                        case 1:// to:
                            if (container.author == null) {
                                container.author = value;
                            } else if (container.author.length()<longLimit) {
                                container.author = container.author +
                                    value;
                            }
                            break;
                        case 2:// reply-to:
                            if (container.summary == null) {
                                container.summary = value;
                            } else if (container.summary.length()<longLimit) {
                                container.summary = container.summary +
                                    value;
                            }
                            break;
                        case 3:// date:
                            if (container.date == null) {
                                container.date = value;
                            } else {
                                if (container.date != null &&
                                        container.date.length()<longLimit) {
                                    container.date = container.date +
                                        value;
                                }
                            }
                            break;
                        // The raw subject range starts one byte after "subject:", normally the
                        // space, and runs to the line end; e.g. a subject line at index 100 gives
                        // textStart 109. A later subject line resets both ends to that line.
                        case 4:// subject:
                            if (container.text == null) {
                                container.text = value;
                            } else if (container.text.length()<longLimit) {
                                container.text = container.text +
                                    value;
                            }
                            // raw subject value follows the header name
                            textStart = index +
                                headerNames[headerType].length() + 1;
                            textEnd = nl;
                            break;
                        case 5:// content-type:
                            //no break after deliberately
                        case 11: // content-disposition:
                            // A second content-type or content-disposition value is joined with ";
                            // " so extractParam can see parameters from either; e.g. "text/plain"
                            // followed by "attachment; filename=a.txt" gives "text/plain;
                            // attachment; filename=a.txt".
                            if (container.version == null) {
                                container.version = value;
                            } else {
                                if (container.version.length()<longLimit) {
                                    if (container.version != null &&
                                            container.version.length() >
                                            0) // include content type separately wrt. charset
                                    {
                                        container.version = container.version +
                                            "; " + value;
                                    } else {
                                        container.version = value;
                                    }
                                }
                            }
                            break;
                        case 6:// cc:
                            if (container.url == null) {
                                container.url = value;
                            } else if (container.url.length()<longLimit) {
                                container.url = container.url +
                                    value;
                            }
                            break;
                        case 7:// bcc:
                            if (container.name == null) {
                                container.name = value;
                            } else if (container.name.length()<longLimit) {
                                container.name = container.name +
                                    value;
                            }
                            break;
                        case 8:// x-priority:
                            // The priority values are lowercased and replace any earlier value
                            // instead of being appended.
                            container.keywords = value.toLowerCase();
                            break;
                        case 9:// importance:
                            container.comment = value.toLowerCase();
                            break;
                        case 10:// content-transfer-encoding:
                            // Lowercasing and trimming let decodeParts compare category exactly
                            // with "base64" and "quoted-printable".
                            if (container.category == null) {
                                container.category = value.toLowerCase().
                                    trim();
                            } else if (container.category.length()<longLimit) {
                                container.category = container.category +
                                    value.toLowerCase().trim();
                            }
                            break;
                    }
                    value = null;
                    System.gc();
                }
            }

            /*
             * Stop unless the line ends with LF followed by another header line
             */
            if (nl + 1 >= limit ||
                    MimeUtil.buffer[nl] != '\n' ||
                    (MimeUtil.buffer[nl + 1] == '\n') ||
                    (MimeUtil.buffer[nl + 1] == '\r')) {
                // E.g. for "...\r\n\r\nBody", nl is the first LF and buffer[nl + 1] is CR, so this
                // is the last header line. A line that did not end in LF, such as one cut at
                // limit, also ends the block.
                last = true;
            }
        } // parse header

        // textBytes stays null when no subject line was seen; textEnd <= textStart covers a
        // subject with no value bytes.
        if (textStart < 0 || textEnd <= 0 || textEnd <= textStart) // empty text => must inspect in app level
        {
            container.textBytes = null;
        } else // decode subject text
        {
            // At first newlimit is the length of the raw subject; after compaction it becomes an
            // absolute end position in the buffer.
            int newlimit = textEnd - textStart;
            // Writing "?=" into the last two kept bytes closes a word cut in the middle; e.g. 2000
            // raw bytes become 1400 bytes ending in "?=".
            if (newlimit > 1400) { // cut and close the encoded word
                newlimit = 1400;
                MimeUtil.buffer[textStart + newlimit -
                    1] = '=';
                MimeUtil.buffer[textStart + newlimit -
                    2] = '?';
            }
            // Remove line breaks and raw tabs, which break encoded words
            int barrier = textStart;
            boolean keep = false;
            // Compacts in place: kept bytes are copied down to barrier, which ends at the absolute
            // end of the compacted subject. CR, LF and tab are removed, and spaces between words
            // are kept.
            for (int i = 0; i < newlimit; i++) {
                keep = true;
                int y = i + textStart;
                if ((MimeUtil.buffer[y] == '\n') ||
                        (MimeUtil.buffer[y] == '\r')) {
                    keep = false;
                }
                else if (MimeUtil.buffer[y] == '\t') {
                    keep = false;
                }
                if (keep) {
                    MimeUtil.buffer[barrier] =
                        MimeUtil.buffer[y];
                    barrier++;
                }
            }
            if (barrier < 1) {
                barrier = 1;
            }
            // From here on newlimit is the absolute end of the compacted subject, and every search
            // is bounded by it.
            newlimit = barrier;
            /* Join adjacent encoded words using the same marker */
            int newReadOffset = textStart;// scanning point
            int skippedBytes = 0;
            int foundMarkers = 0;
            // newReadOffset becomes -1 when an encoded word has no closing "?=", which ends the
            // scan.
            while (newReadOffset < newlimit &&
                    newReadOffset > -1) {
                // marker is the leading part of the next encoded word, as returned by
                // MimeUtil.extractEncodedWord; null ends the scan.
                String marker = MimeUtil.extractEncodedWord(
                    MimeUtil.buffer, newReadOffset,
                    newlimit);

                if (marker != null) { // valid marker
                    int startIndex = MimeUtil.indexOfString(
                        MimeUtil.buffer, marker,
                        newReadOffset, newlimit); // find marker start
                    int nextIndex = MimeUtil.indexOfString(
                        MimeUtil.buffer, "?=",
                        startIndex + marker.length(), newlimit); // find end
                    // Skipping the two bytes of "?=" puts nextIndex right after the word.
                    if (nextIndex > -1) { // valid end marker
                        nextIndex = nextIndex + 2;
                    }
                    newReadOffset = nextIndex;

                    /*
                     * Remove markers, which are directly next to each
                     * other, together with the preceding "?=".
                     */
                    while (nextIndex > -1 &&
                            MimeUtil.indexOfString(
                                MimeUtil.buffer, marker,
                                nextIndex, newlimit)
                            == nextIndex && nextIndex >= textStart &&
                            nextIndex <= newlimit) {
                        // Each pass removes the "?=" that closes the previous word and the
                        // repeated marker, merging the two payloads. E.g. with marker "=?utf-8?Q?"
                        // (10 bytes), "=?utf-8?Q?ab?==?utf-8?Q?cd?=" (28 bytes) becomes
                        // "=?utf-8?Q?abcd?=" (16 bytes): newlimit drops by 12, and nextIndex ends
                        // at 28 - 14 + 2 = 16, the end of the merged word.
                        int attachedMarkerIndex = MimeUtil.indexOfString(
                            MimeUtil.buffer, marker,
                            nextIndex, newlimit);
                        int endIndex =
                            MimeUtil.indexOfString(MimeUtil.buffer,
                            "?=", attachedMarkerIndex + marker.length(), newlimit);
                        int partEnd;
                        if (endIndex > -1) { // valid end marker
                            partEnd = endIndex + 2;
                        } else {
                            // An attached word with no closing "?=" is taken to run to the end of
                            // the subject.
                            partEnd = newlimit;
                        }
                        int newSize =
                            newlimit - (nextIndex +
                            marker.length());
                        System.arraycopy(MimeUtil.buffer,
                            nextIndex +
                            marker.length(),
                            MimeUtil.buffer,
                            nextIndex -
                            2, newSize);

                        newlimit = newlimit - (2 + marker.length());
                        newReadOffset = partEnd;
                        // end of the joined word after the shift
                        nextIndex = partEnd - (4 + marker.length()) + 2;
                    }
                } else {
                    // No further encoded word, so the scan ends.
                    newReadOffset = newlimit;
                } // no more markers
            } // no more markers

            // textBytes receives the compacted and joined subject bytes, which are decoded into
            // text further down.
            int newSize = newlimit - textStart;
            container.textBytes = new byte[newSize];
            System.arraycopy(MimeUtil.buffer, textStart,
                container.textBytes, 0, newSize);

        }

        // Here index is the byte after the last header line's LF; +2 skips the CRLF of the blank
        // line, so readOffset is the first body byte. E.g. with the last header LF at 40, the
        // blank line is at 41 and 42 and readOffset is 43.
        container.readOffset = index + 2;
        // Parameters come from the collected content-type and disposition value. For multipart,
        // the boundary value prefixed with "--" becomes rawTag, the form in which boundary lines
        // appear in the body; e.g. boundary="xyz" gives "--xyz".
        if (container.version != null) {
            // Get MIME boundary code for multipart messages
            if (container.version.toLowerCase().trim().indexOf(
                    "multipart/") != -1) {
                // Try to get mime boundary code string
                String tag = extractParam("boundary=",
                    container.version);
                if (tag != null) {
                    container.rawTag = "--" + tag;
                }							// Leave nulled otherwise, some parts use parent tag
            }
            // get charset param
            String cs = extractParam("charset=",
                container.version);
            if (cs != null) {
                container.encoding = cs;
            }
            // Look for attachment names
            cs = extractParam("name=", container.version);
            // Any name= substring, including one inside filename=, marks the part as carrying an
            // attachment label.
            if (cs != null) {
                container.hasLabels = true;
            }
        }
        // bytesRead holds the parent's part number, or -1 for none; pendingRecord holds this
        // part's number and scrollY its depth, and parseChildPart reads all three. writeOffset =
        // limit is provisional; parseChildPart narrows it to the next boundary.
        container.bytesRead = parentIndex;
        container.pendingRecord = partCount;

        container.scrollY = depth + 1;
        partCount++;
        container.writeOffset = limit;
        // When both a subject string and raw bytes exist, the subject is decoded again from the
        // bytes, replacing the accumulated string, and cut to at most 30 characters for the
        // preview.
        if (container.text != null && container.text.length() > 0 &&
                container.textBytes != null) {
            container.text = MimeUtil.decodeWords(
                container.textBytes, 0, container.textBytes.length -
                1, null, null);
            int length = container.text.length();
            if (length > 30) {
                length = 30;
            }
            container.text = container.text.substring(0, length);
        }
        // The from, to, reply-to, cc and bcc values are passed through stripAngleBrackets when
        // they are not empty.
        if (container.title != null && container.title.length() > 0) {
            container.title = MimeUtil.stripAngleBrackets(
                container.title, true);
        }
        if (container.author != null && container.author.length() > 0) {
            container.author = MimeUtil.stripAngleBrackets(
                container.author, true);
        }
        if (container.summary != null &&
                container.summary.length() > 0) {
            container.summary = MimeUtil.stripAngleBrackets(
                container.summary, true);
        }
        if (container.url != null && container.url.length() > 0) {
            container.url = MimeUtil.stripAngleBrackets(
                container.url, true);
        }
        if (container.name != null && container.name.length() > 0) {
            container.name = MimeUtil.stripAngleBrackets(
                container.name, true);
        }

        // The priority is normalized to "0", "1" or "5". x-priority is checked first by digit: a
        // value containing 1 or 2 gives "1", and one containing 4 or 5 gives "5". Only without
        // x-priority is importance used: "high" gives "1" and "low" gives "5". E.g. "3 (normal)"
        // stays "0". The result replaces keywords.
        String priority = "0";


        if (container.keywords != null) {// x-priority value
            if (container.keywords.indexOf("1") != -1 ||
                    container.keywords.indexOf("2") != -1) {
                priority = "1";
            } else if (container.keywords.indexOf("4") != -1 ||
                    container.keywords.indexOf("5") != -1) {
                priority = "5";
            }
        } else if (container.comment != null) { // importance value
            if (container.comment.toLowerCase().indexOf("high") !=
                    -1) {
                priority = "1";
            } else if (container.comment.toLowerCase().indexOf("low") !=
                    -1) {
                priority = "5";
            }
        }
        container.keywords = priority;
        // priority now "0" "5" or "1"
    }

    /**
     * Adds one part to parts, then descends into its children. With metaInfo true, a new
     * StoredPage is parsed at offset as a child of pending; with metaInfo false, the
     * already-parsed currentPart becomes the root at depth 1. A multipart part recurses once for
     * each boundary occurrence, and a message/ part recurses into the embedded header at its body
     * start. Only parts at depth 4 or less recurse, so this walk never goes deeper than 5.
     */
    private static void parseChildPart(StoredPage pending,
            int offset, int limit, boolean metaInfo) {
        StoredPage parts2 = null;
        if (metaInfo) { // Recursion from within content, just an offset
            int parentIndex = -1;
            int depth = -1;
            // With no pending parent, the child gets parent -1 and depth 0, since parsePart adds
            // one to -1.
            if (pending != null) {
                parentIndex = pending.pendingRecord;
                depth = pending.scrollY;
            }
            parts2 = new StoredPage(false);
            parsePart(parts2, offset, limit, parentIndex, depth, false);
            // sets readOffset and writeOffset, bytesRead to parent
        } else {// Top-level part struct already in currentPart
            parts2 = currentPart;
            if (pending != null) { // link to parent
                parts2.bytesRead = pending.pendingRecord;
            } else {
                parts2.bytesRead = -1;
            }
            parts2.pendingRecord = partCount;
            parts2.scrollY = 1;
            partCount++;
            // The root's encoding is taken again from its version, and becomes null when there is
            // no version or no charset parameter.
            parts2.encoding = parts2.version != null ? extractParam("charset=", parts2.version) : null;
        }
        // Collect all found pages
        parts.addElement(parts2);

        // Decide next step based on type of part
        if (parts2.version != null && parts2.version.toLowerCase().trim().indexOf("multipart/") != -1) {
            // A multipart part without a boundary parameter adds no children.
            if (parts2.rawTag != null) {
                int boundaryIndex = parts2.readOffset;
                int newLimit = limit;

                // The counter i only bounds the iterations. The scan position is boundaryIndex,
                // which moves one byte past each boundary found, and the loop ends through the
                // return once no further boundary exists.
                for (int i = parts2.readOffset; i < limit; i++)
                {
                    boundaryIndex = MimeUtil.indexOfString(MimeUtil.buffer, parts2.rawTag, boundaryIndex, limit); // find next part boundary
                    if (boundaryIndex < 0) { // no more parts
                        return;
                    }

                    // The next boundary, searched from one byte after the current one, marks where
                    // the current child ends.
                    int nextBoundaryIndex = MimeUtil.indexOfString(MimeUtil.buffer, parts2.rawTag, boundaryIndex + 1, limit);
                    if (nextBoundaryIndex < 0) { // no more parts
                        if (parts2.bytesRead != -1) { // inline child, end is already in parent
                            nextBoundaryIndex = boundaryIndex;
                        } else { // no more boundaries. fail gracefully for partial message
                            nextBoundaryIndex = limit;
                        }

                    }

                    // writeOffset is rewritten on each pass and keeps the end found for the latest
                    // boundary.
                    parts2.writeOffset = nextBoundaryIndex;
                    if (parts2.scrollY <= 4) { // limit recursion to avoid possible overflow with corrupted messages

                        // The child is parsed from the boundary line itself. That line matches no
                        // header name and is followed by a header line rather than a blank line,
                        // so parsePart passes over it and reads the child headers after it. The
                        // child finds its own end through the parent's rawTag.
                        parseChildPart(parts2, boundaryIndex, limit, true);

                    }
                    boundaryIndex = boundaryIndex + 1; // loop to process next part after child processing done
                }
            }
        } else {//no multipart
            // Limit current part to next boundary
            if (parts2.bytesRead != -1) {
                int boundaryIndex = -1;
                if (pending.rawTag != null && pending.rawTag.length() > 0) {
                    boundaryIndex = MimeUtil.indexOfString(MimeUtil.buffer, pending.rawTag, parts2.readOffset, limit); // find next part boundary
                }
                if (boundaryIndex < 0) { // use the end of the parent
                    boundaryIndex = pending.writeOffset;
                }
                parts2.writeOffset = boundaryIndex;
            } else {
                parts2.writeOffset = limit;
            }
            // For an embedded message, parsing restarts at the body start, so the inner message's
            // headers become a child part.
            if (parts2.version != null && parts2.version.toLowerCase().trim().indexOf(
                    "message/") != -1 && parts2.scrollY <= 4) {
                Thread.yield();
                parseChildPart(parts2, parts2.readOffset, limit, true);

            }
        }
    }

    /**
     * Decodes the bodies of the collected parts and records in message one entry for each text
     * part or named part, holding its charset, label, content type and end offset. Bodies are
     * decoded in place and copied one after another to the start of MimeUtil.buffer, so entry k
     * spans from the previous entry's offset (or 0) up to offsets[k]. When rs has flag 262144,
     * nothing is decoded and one plain-text entry ending at the message's writeOffset is recorded.
     */
    public static void decodeParts(StoredPage message, RecordSettings rs) {
        currentPart = message;
        collectParts(currentPart);
        int size = 1;
        int entryCount = 0;
        int l = parts.size();
        int textCount = 0;
        int[] afterOffsets = null;
        String[] charsets = null;
        String[] types = null;
        String[] names = null;
        boolean[] isText = null;
        // l is at least 1, because parseChildPart adds its part to parts before any return.
        if (l > 0) {
            size = l;
            afterOffsets = new int[size];
            charsets = new String[size];
            types = new String[size];
            names = new String[size];
            isText = new boolean[size];
            for (int i = 0; i < size; i++) {
                isText[i] = false;
            }
        }

        int labelCount = 0;
        String labelPrefix = "ATT";

        int prettyMessageOffset = 0; // write position of decoded content

        if (!rs.hasFlag(262144)) {
            // Text parts are processed first
            String[] extractTypes = {"text/plain", "text/html", ""};
            // There are three passes: text/plain, text/html, then "", which every type contains,
            // so the last pass takes every remaining part. A part's version is nulled once it is
            // taken, so later passes skip it. Parts are appended in the order taken, which fixes
            // their order in the buffer and in the message arrays.
            for (int j = 0; j < extractTypes.length; j++) {
                boolean textFound = false;
                for (int i = 0; i < l; i++) {
                    StoredPage pending = (StoredPage) parts.elementAt(i);

                    try {
                        // Embedded-message wrappers, parts with an empty body and, in the next
                        // check, multipart containers are skipped; their content is reached
                        // through their children.
                        if (pending.version != null && pending.version.indexOf(
                                "message/rfc822") == -1 && pending.writeOffset >
                                pending.readOffset) {
                            if (pending.version != null && pending.version.indexOf(
                                    "multipart/") == -1) {
                                // Get mime type, clean up the header first
                                int lNew = pending.version.length();
                                // The type is the version text before the first ';'; e.g.
                                // "text/plain; charset=utf-8" gives "text/plain".
                                if (pending.version.indexOf(';', 0) != -1) {
                                    lNew = pending.version.indexOf(';', 0);
                                }
                                types[entryCount] = pending.version.substring(
                                    0, lNew).trim();
                                if (types[entryCount].trim().toLowerCase().indexOf(
                                        extractTypes[j]) != -1) {
                                    int newLimit = pending.writeOffset;
                                    // Every encoding except base64 is dot-unstuffed first;
                                    // unstuffDots returns the shortened end, which the decoders
                                    // take as their limit.
                                    if (pending.category == null ||
                                            (!pending.category.equals("base64"))) { // Bytes from message may need unstuffing
                                        newLimit = unstuffDots(
                                            pending.readOffset, pending.writeOffset);
                                    }
                                    if (pending.category != null &&
                                            pending.category.equals("quoted-printable")) {
                                        // Both decoders work in place from readOffset and return
                                        // the new end of the decoded bytes.
                                        newLimit = Decoder.decodeQuotedPrintable(
                                            MimeUtil.buffer,
                                            pending.readOffset, newLimit);
                                    }
                                    else if (pending.category != null &&
                                            pending.category.equals("base64")) {
                                        newLimit = Decoder.decodeBase64(
                                            MimeUtil.buffer,
                                            pending.readOffset, newLimit);
                                    }
                                    // Move decoded content to the write position
                                    System.arraycopy(MimeUtil.buffer,
                                        pending.readOffset, MimeUtil.buffer,
                                        prettyMessageOffset,
                                        newLimit - pending.readOffset);
                                    // prettyMessageOffset advances by the decoded length; e.g.
                                    // parts decoding to 500 and then 200 bytes get afterOffsets
                                    // 500 and 700.
                                    prettyMessageOffset = prettyMessageOffset +
                                        newLimit -
                                        pending.readOffset;

                                    charsets[entryCount] = pending.encoding; // may be null if header still missing

                                    afterOffsets[entryCount] = prettyMessageOffset;

                                    names[entryCount] = extractParam(
                                        "name=", pending.version);

                                    // A part counts as text only if its type contains "text/" and
                                    // it has no name, so a named text part is treated as an
                                    // attachment.
                                    if (types[entryCount] != null) {
                                        isText[entryCount] = types[entryCount].indexOf(
                                            "text/") != -1 && (names[entryCount] ==
                                            null || names[entryCount].length() <=
                                            0);
                                    } else {
                                        isText[entryCount] = false;
                                    }
                                    // Create names for known types not having names
                                    if (!isText[entryCount] &&
                                            names[entryCount] == null) {
                                        // Unnamed non-text parts of a type MimeUtil recognizes are
                                        // named "ATT" plus a counter plus an extension, e.g. ATT0
                                        // then ATT1. Unnamed parts of other types keep no name and
                                        // are dropped from the final lists.
                                        if (MimeUtil.isKnownType(
                                                types[entryCount])) {

                                            names[entryCount] = labelPrefix +
                                                labelCount +
                                                MimeUtil.getExtension(
                                                types[entryCount]);
                                            labelCount++;
                                        }
                                    }

                                    if (isText[entryCount]) {
                                        textFound = true;
                                        textCount++;
                                    }

                                    // Nulling version keeps later passes from taking this part
                                    // again.
                                    pending.version = null;
                                    entryCount++;
                                } else {
                                    // The slot is cleared because the next matching part will
                                    // write to the same index.
                                    types[entryCount] = null; // mark empty for next loop
                                }
                            }
                        }
                    } catch (Exception ex) {}
                } // copy text and attachments
                // Skip html if plain text was found
                if (j == 0 && textFound) {
                    // After a plain-text part, this increment plus the loop's increment gives j =
                    // 2, so the html pass is skipped. The remaining parts, html included, are then
                    // taken in list order by the catch-all pass.
                    j++;
                }
            }
            // Fake single part to make sure there is always at least one text part
            if (textCount == 0) {
                // When no text entry was produced, a plain-text entry is put at index 0 and the
                // existing entries are shifted up by one.
                int array2l = size + 1;
                String[] charsets2 = new String[array2l];
                String[] names2 = new String[array2l];
                String[] types2 = new String[array2l];
                int[] afterOffsets2 = new int[array2l];
                boolean[] isText2 = new boolean[array2l];

                charsets2[0] = MimeUtil.systemCharset;
                names2[0] = null;
                // When the only part has no type, the inserted entry spans the buffer from 0 to
                // currentPart.writeOffset. Otherwise it ends at 0, which makes it empty.
                if ((size == 1) &&
                        (types[0] == null ||
                        (types[0] != null && types[0].length() <= 0))) {
                    afterOffsets2[0] = currentPart.writeOffset;
                } else {
                    afterOffsets2[0] = 0;
                }

                types2[0] = "text/plain";
                isText2[0] = true;
                /*
                 * Move all down one step
                 */
                for (int i = 0; i < size; i++) {
                    int k = i + 1;
                    charsets2[k] = charsets[i];
                    names2[k] = names[i];
                    afterOffsets2[k] = afterOffsets[i];
                    types2[k] = types[i];
                    isText2[k] = isText[i];

                }

                charsets = charsets2;
                names = names2;
                afterOffsets = afterOffsets2;
                types = types2;
                isText = isText2;
                // The inserted entry is counted here.
                entryCount++;
            }
        } else {
            System.gc();
            charsets = new String[1];
            names = new String[1];
            afterOffsets = new int[1];
            types = new String[1];
            isText = new boolean[1];
            charsets[0] = MimeUtil.systemCharset;
            names[0] = null;
            afterOffsets[0] = message.writeOffset;
            types[0] = "text/plain";
            isText[0] = true;
            entryCount = 1;
        }

        // An entry counts only if it has a non-empty type and is text or has a non-empty name. The
        // copy loop below applies the same test, so the arrays are sized exactly.
        int count = 0;
        // Count real elements
        for (int i = 0; i < entryCount; i++) {
            if (types[i] != null && types[i].length() > 0) {
                if ((!isText[i] && names[i] != null && names[i].length() > 0) ||
                        isText[i]) {
                    count++;
                }
            }
        }

        // The message arrays are parallel: one index gives an entry's charset, label, type and end
        // offset.
        message.entryCount = count;
        message.charsets = new String[count];
        message.labels = new String[count];
        message.contentTypes = new String[count];
        message.offsets = new int[count];


        count = 0; // reuse this
        for (int i = 0; i < entryCount; i++) {
            if (count >= message.entryCount) {
                break; // done
            }
            if (types[i] != null && types[i].length() > 0) {
                if ((!isText[i] && names[i] != null && names[i].length() > 0) ||
                        isText[i]) {

                    // A missing charset is stored as an empty string.
                    message.charsets[count] = charsets[i] != null ? charsets[i] : "";
                    message.offsets[count] = afterOffsets[i];
                    message.contentTypes[count] = types[i];
                    message.labels[count] = names[i];
                    // Decode encoded words in attachment names
                    if (message.labels[count] != null &&
                            message.labels[count].length() > 0) {
                        try {
                            message.hasLabels = true;
                            // The label gets a space appended and is passed as bytes with end
                            // index length - 1, the same end convention as the subject decode. If
                            // decoding throws, the undecoded name already stored is kept.
                            String s3 = message.labels[count] + " ";
                            byte[] temp2 = s3.getBytes();
                            if (temp2 != null) {
                                message.labels[count] =
                                    MimeUtil.decodeWords(temp2, 0, temp2.length -
                                    1, null, null, 128, true).trim();

                            }
                            temp2 = null;
                        } catch (Exception ex) {
                        }

                    }
                    count++;
                }
            }
        }
    }

    /**
     * Sets message.hasLabels according to whether a header with name= lies between offset and
     * limit. For each name= hit, the header's start is found from the ':' before the hit and the
     * LF before that, and its end is extended over folded lines. A hit is accepted only if the
     * header text starts with "content", contains name= and is not message/rfc822. If no hit is
     * accepted, name= in message.version is checked as a fallback.
     */
    public static void detectAttachment(StoredPage message,
            int offset, int limit) {
        int index = offset;
        int textIndex = -1;
        int limit1 = 0;
        // scrollX counts rejected message/rfc822 headers, and the scan stops after the fourth.
        int scrollX = 0; // number of embedded messages seen
        while ((index < limit) && (textIndex == -1) && scrollX < 4)
        {
            byte[] temp = "name=".getBytes();
            textIndex = MimeUtil.indexOfBytes(
                MimeUtil.buffer, temp, index, limit, true);

            if (textIndex > -1) {
                // The next search starts one byte after this hit, so a rejected hit is not found
                // again.
                index = textIndex + 1;
                int index2 = MimeUtil.lastIndexOfChar(':', textIndex);
                if (index2 > -1) {
                    int scrollY = MimeUtil.lastIndexOfChar( // find header start
                        '\n', index2);

                    /*
                     * Find the end of the header including folded lines
                     */
                    limit1 = scrollY + 1;
                    int startIndex = 0;
                    int t = 0;

                    boolean singlePart = false;
                    // Walks line by line with the same CR/LF line-end rule as parsePart. A
                    // following line that starts with a space or tab continues the header;
                    // otherwise singlePart ends the walk, leaving limit1 at the end of the
                    // header's last line.
                    for (index2 = scrollY + 1; !singlePart && index2 < limit;
                            index2 = limit1 + 1) {
                        t = MimeUtil.indexOfChar(MimeUtil.buffer, '\r',
                            index2, limit) + 1;
                        startIndex = MimeUtil.indexOfChar(
                            MimeUtil.buffer, '\n', index2, limit);
                        startIndex = startIndex +
                            1;
                        if ((t >= 0) &&
                                ((startIndex <= 0) ||
                                (startIndex > 0 && startIndex >= t))) {
                            startIndex = t;
                        }
                        if (startIndex <= 0) {
                            startIndex = limit;
                        }
                        limit1 = startIndex;

                        // a following line starting with whitespace continues the header
                        if (limit1 + 1 < limit &&
                                ((MimeUtil.buffer[limit1 + 1] == ' ') ||
                                (MimeUtil.buffer[limit1 + 1] == '\t'))) {

                            startIndex = limit1;
                        } else {
                            singlePart = true;

                        }
                    }

                    while (MimeUtil.buffer[scrollY] == 16 ||
                            MimeUtil.buffer[scrollY] == 19) {
                        scrollY = scrollY + 1;
                    }
                    String resultBuffer = new String(
                        MimeUtil.buffer, scrollY, limit1 - scrollY).trim().
                        toLowerCase();
                    // An embedded-message header is counted and then rejected below.
                    boolean partial = resultBuffer.indexOf("message/rfc822") > -1;
                    if (partial) {
                        scrollX = scrollX + 1;
                    }
                    // Sanity check
                    if (!resultBuffer.startsWith("content") ||
                            partial || resultBuffer.indexOf("name=") == -1) {
                        // A rejected hit, such as name= in body text on a line not starting with
                        // "content", resets textIndex so the loop searches on.
                        textIndex = -1;
                    }
                    resultBuffer = null;
                } else // missing info
                {
                    textIndex = -1; // not a real part
                }

            } else {
                index = limit; // Reached end of data to scan
            }


        }

        /*
         * Treat parts having name= in the content type as attachments
         * if no header was found above.
         */

        if ((textIndex == -1) && message.version != null &&
                (message.version.toLowerCase().indexOf("name=") != -1)) {
            // The fallback: a name= parameter in the part's own content type counts as an
            // attachment.
            textIndex = 0;
        }

        if (textIndex != -1) {
            message.hasLabels = true;
        } else {
            message.hasLabels = false;
        }
    }

    /**
     * Returns the index of the first header name that the lowercased line starts with, or -1.
     * These indexes are the case numbers in parsePart's switches, so adding or reordering names
     * changes the mapping; e.g. "Subject: hi" gives 4 and "CC: x" gives 6.
     */
    private static int findHeaderType(String input) {
        for (int i = 0; i < headerNames.length; i++) {
            if ((input.toLowerCase()).startsWith(headerNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private static String headerValue(String line, int headerType_P) {
        // Remove tag, e.g., From:, and leave value only
        if (line != null) {
            // Cuts exactly the header name, colon included, and callers trim the rest; e.g.
            // "Subject: hi" becomes " hi".
            line = line.substring(headerNames[headerType_P].length());
            return line;
        } else {
            return line;
        }
    }

    /**
     * Removes the dot that follows each CRLF in the range, plus a dot at buffer position 0 when
     * start is 0. Later bytes are shifted left in place, and the reduced end is returned. E.g.
     * "a\r\n..b" with limit 6 becomes "a\r\n.b" with 5 returned.
     */
    private static int unstuffDots(int start, int limit) {
        // Remove dot from beginning of data, if start=0
        if (start == 0 && MimeUtil.buffer[0] == '.') { // remove first dot in place
            limit--;
            System.arraycopy(MimeUtil.buffer,
                1, MimeUtil.buffer, 0, limit - start);
        }
        int index = MimeUtil.indexOfString(MimeUtil.buffer, "\r\n.", start, limit);

        // Remove all other dots preceded by \r\n
        while (index > -1) {
            limit--;
            int newReadOffset = index;
            newReadOffset = newReadOffset + 3; // CR LF and .
            // limit was already decremented, so limit + 1 is the old end, and toShift covers every
            // byte after the removed dot.
            int toShift = limit + 1 - newReadOffset;
            if (newReadOffset <= limit) {
                System.arraycopy(MimeUtil.buffer,
                    newReadOffset, MimeUtil.buffer,
                    newReadOffset - 1, toShift);
            }
            // The search resumes after the removed dot's position, so a dot that moved into that
            // place is kept; this is why "\r\n..x" keeps one dot.
            index = MimeUtil.indexOfString(MimeUtil.buffer, "\r\n.", newReadOffset, limit);
        }
        return limit;
    }

    /**
     * Finds paramName case-insensitively and takes the value up to the next ';' or the end,
     * trimmed and with surrounding double quotes removed; returns null when the name is absent.
     * E.g. "boundary=" in "multipart/mixed; Boundary=\"b1\"" gives b1. The search is a substring
     * match, so "name=" also matches inside "filename=", and the first occurrence wins.
     */
    private static String extractParam(String paramName, String fullHeader) {
        String value = null;
        int index = fullHeader.toLowerCase().indexOf(paramName), index2;
        if (index != -1) {
            index += paramName.length();
            index2 = fullHeader.indexOf(';', index);
            if (index2 == -1) {
                index2 = fullHeader.length();
            }
            value = fullHeader.substring(index, index2).trim();

            // remove quotes from parameters if present
            index2 = value.length();
            if (index2 > 1 &&
                    value.charAt(0) == '"' &&
                    value.charAt(index2 - 1) == '"') {
                value = value.substring(1, index2 - 1);
            }
        }
        return value;
    }

    /**
     * Drops the part list and the root; partCount and headerType keep their values. A later
     * decodeParts still works, because collectParts allocates a new vector.
     */
    public static void reset() {
        parts = null;
        currentPart = null;
    }
}
