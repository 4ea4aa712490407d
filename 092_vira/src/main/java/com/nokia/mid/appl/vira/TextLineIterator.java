package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Split raw text to individual lines suitable to be presented at given
 * area with given font. Line iterator supports switchable line
 * directionality and directionality markers. This string line iterator
 * will assign bidirectional markers to lines that should flow in LTR.
 * direction and RTL marker to lines that should flow from RTL. Note
 * that: All line break characters are removed.
 */

public final class TextLineIterator implements Enumeration {

    /**
     * Object lock which is used to protect from multithreaded access
     */
    private final Object[] lock = new Object[0];

    private Vector lines;
    private final String text;
    private final byte direction;
    private Font font = Font.getDefaultFont();
    /**
     * A line may be broken just after any of these characters.
     */
    private static final  char[] spaceChars = new char[] {' ', 0x200B, (char)35, (char)37, (char)38, (char)0x2010, (char)45, (char)61, '\t'};
    /**
     * These always end a line and are removed from the output.
     */
    private static final  char[] lineBreakChars = new char[]  { (char) 0x2028, (char) 0x2029, (char) 0x000A, (char) 0x000D, (char) 0x000C };
    /**
     * -1 means no line has been read yet; nextElement increments before reading.
     */
    private int index = -1;
    private boolean dirty = true; //Dynamic text
    private int lastWidth = 0;

    private BidiStack bidiStack;

    /**
     * Construct and initialize line iterator with the default font and
     * base direction.
     * @param contentForBaseDirectionDetection content in which base language will be detected
     * @param defaultDir Default direction if local direction can't be detected
     */
    public TextLineIterator(String contentForBaseDirectionDetection, byte defaultDir) {
	this.text = contentForBaseDirectionDetection;
	// -1 from detection means no direction was found, and defaultDir is used instead.
	byte locale = BidiUtil.getStartDirection(this.text);
	byte textBaseDirection = locale != -1 ? locale : defaultDir;
	// The direction field is set during construction of line
	// iterator and thus shouldn't be changed during lifespan of this
	// object.
	this.direction = textBaseDirection;
    }

    /**
     * Layout (try to break) contained text into multiple rows. Number of rows depend
     * on width of target canvas area and font selected for this iterator.
     * @param availableWidth Width of area where text is expected to fit
     */    
    public final void layout(int availableWidth) {
	// as long as line break method changes things around ruin object state, we need locking
	synchronized(lock) {
	    // Lines are rebuilt when dirty or when the width differs from the last one. Dirty is then
	    // cleared until setFont marks it again.
	    if (dirty || availableWidth != lastWidth) {
		lastWidth = availableWidth;
		bidiStack = null;
		lines = splitLines(availableWidth, text, font);
		StringBuffer push = null;
		// -------------------
		// Assign unicode directional markers
		// around separated lines to ensure right render.
		byte base = BidiUtil.getStartDirection(text);
		for (int i = 0; i < lines.size(); i++) {
		    StringBuffer line = (StringBuffer) lines.elementAt(i);
		    // -------------------
		    // Start this line with the direction the previous line ends in
		    StringBuffer newLine = line;
		    // Markers 0 and 1 become LRM (U+200E) and RLM (U+200F); any other value adds nothing.
		    if (i > 0) {
			StringBuffer previousLine = (StringBuffer) lines.elementAt(i - 1);
			byte marker = directionOfEnd(previousLine);
			// insertMark edits the buffer in place, so the Vector element itself changes. The
			// previous line read here already carries the markers added to it.
			newLine = insertMark(marker, line);
		    }
		    // If next row exists, end this line with the direction the next one starts in
		    if (i < lines.size() - 1) {
			StringBuffer next = (StringBuffer) lines.elementAt(i + 1);
			byte marker = directionOf(next);
			newLine = appendMark(marker, newLine);
		    }
		    // Insert bidi markers to any new line
		    processBidi(newLine);
		    // This is inserted last, so the base-direction mark becomes the very first character,
		    // ahead of the reopened embeddings. The return value is not needed because the edit is
		    // in place.
		    insertMark(base, newLine);
		}
		dirty = false;
	    }
	}
    }

    private static StringBuffer insertMark(byte marker, StringBuffer line) {
	if (marker == 0) {
	    // insert at start of line
	    return line.insert(0, '\u200e');
	} else if (marker == 1) {
	    return line.insert(0, '\u200f');
	}
	return line;
    }

    private static StringBuffer appendMark(byte marker, StringBuffer line) {
	if (marker == 0) {
	    // append at end of line
	    return line.append('\u200e');
	} else if (marker == 1) {
	    return line.append('\u200f');
	}
	return line;
    }
    /**
     * Process bidirectional embedding and override markers: re-open the
     * ones still open from earlier lines and close all open ones at line end
     * @param line line to adapt
     */
    private void processBidi(StringBuffer line) {
	int pushed = 0;
	int popped = 0;
	// Embeddings still open from earlier lines are reinserted at the start. The scan then skips
	// them so they are not pushed twice.
	int prefillDepth = bidiStack == null ? 0 : bidiStack.getDepth();
	if (bidiStack != null) {
	    for (int i = 0; i < bidiStack.getDepth(); i++) {
		line.insert(i, bidiStack.getStack()[i]);
	    }
	}
	for (int i = prefillDepth; i < line.length(); i++) {
	    char sign = line.charAt(i);
	    // These are LRE, RLE, LRO and RLO; U+202C (PDF) closes one.
	    if (sign == '\u202a' || sign == '\u202b' || sign == '\u202d' || sign == '\u202e') {
		if (bidiStack == null) {
		    bidiStack = new BidiStack();
		}
		bidiStack.push(sign);
		pushed++;
	    } else if (sign == '\u202c' && bidiStack != null) {
		bidiStack.pop();
		popped++;
	    }
	}
	line.ensureCapacity(line.length() + prefillDepth - popped + pushed);
	// One PDF is appended per open embedding. With one carried in, one pushed and one popped, 1 +
	// 1 - 1 = 1 PDF is added.
	for (int i = 0; i < prefillDepth - popped + pushed; i++) {
	    line.append('\u202c');
	}
    }

    /** 
     * Read directionality of given string buffer
     * @param aLine string buffer to be processed (expect single line content)
     * @return directionality (-1 = unknown, 0 = LTR, 1 = RTL)
     */
    private static byte directionOf(StringBuffer aLine) {
	return BidiUtil.getStartDirection(aLine.toString());
    }
    
    private static byte directionOfEnd(StringBuffer line) {
	return BidiUtil.getEndDirection(line.toString());
    }

   /**
     * Get text represented by this iterator
     * @return text of this Iterator
     */
    public final String getText() {
	return this.text;
    }

    /**
     * Get total number of rows this string line iterator have
     * @return Number of rows in text of this line iterator after layout method has treated content
     */
    public final int getLineCount() {
	if (this.lines != null) {
	    return this.lines.size();
	}
	return 0;
    }

    /**
     * break lines if they are too wide to be displayed in available space
     */
    private static Vector splitLines(int width, String text, Font font) {
	Vector lineList = new Vector();
	// wordStart is the index of the last break character seen in the current line, or -1 if there
	// is none.
	int wordStart = -1;	
	StringBuffer remainder = new StringBuffer(text);
	// -------------------
	// split words
	for (int i = 0; i < remainder.length(); i++) {
	    // -------------------
	    // Determine: scan for spaces and line breaks
	    char current = remainder.charAt(i);

	    if (containsChar(spaceChars, current)) {
		wordStart = i;
	    }
	    // A "\r\n" pair yields an extra empty line, because the LF is found at index 0 after the
	    // CR is removed.
	    if (containsChar(lineBreakChars, current)) {
		// Slice from here to next
		// Note: this will make sure that charAt(0) doesn't return line break
		StringBuffer segment = cutPrefix(remainder, i);
		lineList.addElement(segment);
		// Remove line separator char
		remainder.deleteCharAt(0);
		// Scanning restarts at index 0 of the shortened remainder.
		i = -1;
		wordStart = -1;
	    } else {
		// if character width > max width, bump it to next line
		char[] word = new char[i + 1];
		remainder.getChars(0, i + 1, word, 0);
		// This measures the whole prefix up to and including i, not just the current word.
		int wordWidth = font.charsWidth(word, 0, word.length);
		if (wordWidth >= width) {
		    // Slice until word separator or current
		    int cutIndex = i > 0 ? i : 1;
		    // With a separator at index 2, the cut is at 3, so the separator stays on the emitted
		    // line.
		    if (wordStart != -1) {
			// Include right most word separator character
			cutIndex = wordStart + 1;
		    }
		    StringBuffer segment = cutPrefix(remainder, cutIndex);
		    lineList.addElement(segment);
		    i = -1;
		    wordStart = -1;
		}
	    }
	}
	// Empty text produces no lines at all.
	if (remainder.length() > 0) {
	    // Add last line
	    lineList.addElement(remainder);
	}
	lineList.trimToSize();
	return lineList;
    }

    private static StringBuffer cutPrefix(StringBuffer remainder, int end) {
	char[] word;
	word = new char[end];
	remainder.getChars(0, end, word, 0);
	// The actual cut
	remainder.delete(0, end);
	// New buffer for the cut line
	StringBuffer wordBuf = new StringBuffer(word.length);
	wordBuf.append(word);
	return wordBuf;
    }

    private static boolean containsChar(char[] chars, char c) {
	boolean found = false;
	for (int i = 0; i < chars.length; i++) {
	    if (c == chars[i]) {
		found = true;
		break;
	    }
	}
	return found;
    }

    /**     
     * Return whether there are more rows
     * @return false if there are no more rows in this text
     */
    public final boolean hasMoreElements() {
	// This is always false before the first layout, because lines is still null.
	if (this.lines != null && index + 1 < this.lines.size()) {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Return next row as text
     * @return next row
     */
    public final String nextLine() {
	// Only call this after hasMoreElements returns true; nextElement returns null at the end.
	StringBuffer line = (StringBuffer) nextElement();
	return line.toString();
    }
    
    /**
     * Return next object to enumerate
     * @return StringBuffer of next row or null if there are no more rows
     */
    public final Object nextElement() {
	Object firstLine = null;
	if (hasMoreElements()) {
	    index++;
	    firstLine = this.lines.elementAt(index);
	}
	Object oldReference = firstLine;
	firstLine = null;
	return oldReference;
    }

    /**
     * Get base direction of text
     * @return base language direction (0 = LTR, 1 = RTL)
     */
    public final int getBaseDirection() {
	return direction;
    }

    /**
     * Get currently assigned font for this text line iterator
     * @return font used for this line iterator
     */
    public final Font getFont() {
	return font;
    }

    /**
     * Assign font for this text line iterator and mark the layout dirty.
     * @param newFont newly assigned font
     */
    public final void setFont(Font newFont) {
	synchronized(lock) {
	    this.font = newFont;
	    dirty = true;
	}
    }

    /** 
     * Get width of string in current font
     * @return pixel width of text
     */
    public final int getTextWidth() {
	// This measures the raw text on one line, without wrapping or markers.
	return this.font.stringWidth(text);
    }

    /**
     * Reset line iterator to first row.
     */
    public final void reset() {
	synchronized(lock) {
	    // Only the read position is reset; the layout is kept.
	    index = -1;
	}
    }

    /**
     * Are there any line breaks in this text?
     * @return true if line breaking character found
     */
    public final boolean hasLineBreak() {
	boolean lineBreakFound = false;
	for (int i = 0; i < text.length(); i++) {
	    if (containsChar(lineBreakChars, text.charAt(i))) {
		lineBreakFound = true;
		break;
	    }
	}
	return lineBreakFound;
    }
}
