package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Bidirectional Unicode algorithm for rendering
 * lines for a bounded rectangle.
 * <br>
 * <br>This is not a particularly optimized implementation
 * but it buffers its layout result until the font or the
 * width changes.
 */
public final class BidiTextLines implements Enumeration {

    /**
     * List of lines, i.e. StringBuffers
     */
    private Vector lines = null;

    /**
     * Source string for lines
     */
    private final String text;

    /**
     * Incoming direction of text
     */
    private final byte direction;

    /**
     * Font object for rendering
     */
    private Font font = Font.getDefaultFont();

    /**
     * Visual orientation and ordering of text flows left to right
     */
    public static final byte LEFT_TO_RIGHT = 0x0000;

    /**
     * Visual orientation and ordering of text flows
     * right to left
     */
    public static final byte RIGHT_TO_LEFT = 0x0001;

    /**
     * Characters after which a line may be broken.
     */
    private static final char[] breakChars = {
        (char)0x0020, /* white space */
        (char)0x200B, /* zero-width breaking point */
        (char)0x0023,
        (char)0x0025,
        (char)0x0026,
        (char)0x2010,
        (char)0x002D, /* hyphen */
        (char)0x003D, /* equals */
        (char)0x0009  /* tab */
    };

    /**
     * Characters that force a line break.
     */
    private static final char[] newlineChars = {
        (char)0x2028, /* line separator */
        (char)0x2029, /* paragraph separator */
        (char)0x000A, /* Line feed */
        (char)0x000D, /* carriage return */
        (char)0x000C /* form feed */
    };

    /**
     * Current line number
     */
    private int index = -1;

    /**
     * Specifies whether the internal state needs to be reset
     * prior to returning it to the client.
     */
    private boolean dirty = true;

    /**
     * Cache width parameter
     */
    private int lastWidth = 0;

    /**
     * Lock object
     */
    private final Object[] lock = new Object[0];

    /**
     * Bidirectional stack
     */
    private BidiStack bidiStack;

    /**
     * Constructs a new wrapping object around the given text and
     * default installed font.
     * @param aText contents
     * @param preferredDirection
     */
    public BidiTextLines(String aText, byte preferredDirection) {
        super();

        text = aText;

        // The direction comes from the first strong character of the text. When there is none
        // (-1), the preferred direction is used.
        byte d = BidiUtil.firstDirection(text);
        if (d != -1) {
            direction = d;
        }
        else {
            direction = preferredDirection;
        }
    }

    /** Specify a font to use.
     * @param newfont the font to use.
     */
    public final void setFont(Font newfont) {
        synchronized (lock) {

            font = newfont;
            // Marking the layout dirty forces a re-wrap on the next layout() call, even at the
            // same width.
            dirty = true;
        }
    }

    /**
     * Inserts text marks into source buffer under an index
     * @param trigger
     * @param source
     * @param idx
     * @return changed source buffer;
     */
    private StringBuffer insertMark(byte trigger, StringBuffer source, int idx) {

        if (trigger == LEFT_TO_RIGHT) {

            // 0x200E is the left-to-right mark and 0x200F the right-to-left mark. Any other
            // trigger, including -1, inserts nothing.
            source.insert(idx, (char)0x200E);
        }
        else if (trigger == RIGHT_TO_LEFT) {

            source.insert(idx, (char)0x200F);
        }
        return source;
    }

    /**
     * Appends text marks
     * @param trigger
     * @param source
     * @return changed source buffer;
     */
    private StringBuffer appendMark(byte trigger, StringBuffer source) {

        if (trigger == LEFT_TO_RIGHT) {

            source.append((char)0x200E);
        }
        else if (trigger == RIGHT_TO_LEFT) {

            source.append((char)0x200F);
        }
        return source;
    }

    /**
     * Tracks bidi marks for redundant line wrap cases
     * @param source
     */
    private void trackBidi(StringBuffer source) {

        int i = 0;
        // head is the number of embeddings still open from earlier lines. The stack persists
        // between lines, so an embedding opened on one line is reopened on the next.
        int head = (bidiStack == null) ? 0 : BidiStack.depth(bidiStack);
        int popCount = 0;
        int pushCount = 0;

        // first reissue any stragglers at the beginning
        // of the line
        if (bidiStack != null) {

            // The open embeddings are re-inserted at the start of this line. The scan below begins
            // after them so they are not pushed twice.
            for (i=0;i<BidiStack.depth(bidiStack);++i) {

                source.insert(i,
                    BidiStack.chars(bidiStack)[i]
                );
            }
        }
        // look for any pops and pushes in the entire buffer
        for (i=head;i<source.length();++i) {

            final char at = source.charAt(i);
            // These are LRE, RLE, LRO and RLO, each of which opens one embedding level. 0x202C
            // (PDF) closes one level.
            if (at == /*push_ltr*/(char)0x202A ||
                at == /*push_rtl*/(char)0x202B ||
                at == /*push_ltr_override*/(char)0x202D ||
                at == /*push_rtl_override*/(char)0x202E) {

                if (bidiStack == null) {
                    bidiStack = new BidiStack();
                }
                bidiStack.push(at);
                pushCount+=1;
            }
            else if (at == /*pop*/(char)0x202C &&
                bidiStack != null) {

                bidiStack.pop();
                popCount+=1;
            }
        }

        // then pop them all
        source.ensureCapacity(
            source.length()+head-popCount+pushCount);

        // Every embedding that is still open gets a closing PDF, so no line leaves an embedding
        // open. For example, head=1 with one push and one pop appends 1 PDF.
        for (i=0;i<(head-popCount)+pushCount;++i) {

            source.append((char)0x202C);
        }
    }

    /**
     * Returns the direction of a string
     * @param line
     * @return LEFT_TO_RIGHT | RIGHT_TO_LEFT
     */
    private static byte directionOf(StringBuffer line) {

        return BidiUtil.firstDirection(line.toString());
    }

    /**
     * Returns the direction of a string
     * @param line
     * @return LEFT_TO_RIGHT | RIGHT_TO_LEFT
     */
    private static byte lastDirection(StringBuffer line) {

        return BidiUtil.lastDirection(line.toString());
    }

    /**
     * Returns the original string
     * @return source string
     */
    public final String getText() {
        return text;
    }

    /**
     * Returns the number of lines after laying out this item.
     * @return linesin buffer
     */
    public final int getLineCount() {
        if (lines != null) {
            return lines.size();
        }
        return 0;
    }

    /**
     * Does the line-breaking.
     * <br>Works best with StringBuffer source type.
     * @param pixelWidth available
     * @param font to use
     * @param source to use
     * @return vector of string buffers
     */
    private static Vector wrapLines(int pixelWidth, String source, Font font) {
        Vector linesL = new Vector();
        StringBuffer sb = new StringBuffer(source);
        int lastBreakCharIndex = -1;
        for (int i = 0;
            i < sb.length(); ++i) {

            // Each character is measured together with all the characters before it on the current
            // line. Breaking happens once that width reaches pixelWidth.
            final char c = sb.charAt(i);

            // do we have a break?
            if (containsChar(breakChars, c)) {
                lastBreakCharIndex = i;
            }

            // do we have a newline marker?
            if (containsChar(newlineChars, c)) {

                // The text before a forced break becomes a line and the break character is
                // dropped. Setting i to -1 restarts the scan at 0. A CR LF pair therefore yields
                // an extra empty line.
                StringBuffer substr = splitPrefix(sb, i);
                linesL.addElement(substr);

                sb.deleteCharAt(0);
                lastBreakCharIndex = -1;
                i = -1;
                continue;
            }

            final char[] subarray = new char[i + 1];
            sb.getChars(0, i + 1, subarray, 0);

            // time to wrap if there is an available
            // break point for wrapping
            if (font.charsWidth(subarray, 0, subarray.length) >= pixelWidth) {
                if (lastBreakCharIndex != -1) {

                    // if we have a break-point, use that
                    StringBuffer firstHalf = splitPrefix(sb, lastBreakCharIndex + 1);
                    linesL.addElement(firstHalf);
                    lastBreakCharIndex = -1;
                    i = -1;
                } else if (i > 0) {

                    // if we got here, there is no breaking point,
                    // we just go brutal and wrap to the maximum character
                    StringBuffer firstHalf = splitPrefix(sb, i);
                    linesL.addElement(firstHalf);
                    lastBreakCharIndex = -1;
                    i = -1;
                } else {

                    // bail out, i == 0 and we have no break point,
                    // not much we can get out of this;
                    // the rest stays together as the last line
                    break;
                }
            }
        }
        // any remaining good bits should come after the line break insertion
        if (sb.length() > 0) {
            // Whatever remains becomes the last line. A trailing forced break adds no empty last
            // line.
            linesL.addElement(sb);
        }
        linesL.trimToSize();

        return linesL;
    }

    /**
     * Returns the top n characters as a new string buffer
     * by removing them from the source
     * @param source buffer
     * @param numChars
     * @return new buff
     */
    private static StringBuffer splitPrefix(StringBuffer source, int numChars) {

        char[] firstHalfChars = new char[numChars];
        source.getChars(0, numChars, firstHalfChars, 0);
        source.delete(0, firstHalfChars.length);

        StringBuffer out = new StringBuffer(firstHalfChars.length);
        out.append(firstHalfChars);
        return out;
    }

    /**
     * Is the character in a list of
     * characters. Used for fast-lookup.
     * @param list
     * @param c
     * @return true/false
     */
    private static boolean containsChar(char[] list, char c) {

        boolean findResult;
        findResult = false;
        for (int j = 0; j < list.length; ++j) {
            if (c == list[j]) {
                findResult = true;
                break;
            }
        }
        return findResult;
    }

    /**
     * Returns a new layout of this line
     * for the given width parameter.
     * @param w max. width
     */
    public final void layout(final int w) {
        synchronized (lock) {

            if (dirty || (w != lastWidth)) {

                lastWidth = w;
                bidiStack = null;
                lines = wrapLines(w, text, font);

                // d comes from the whole text. When it is -1, the leading mark inserted below adds
                // nothing.
                byte d = BidiUtil.firstDirection(text);

                // adjust safety bounds
                for (int i = 0; i < lines.size(); ++i) {

                    StringBuffer line = (StringBuffer)lines.elementAt(i);

                    // add leading and trailing marks
                    if (i > 0) {

                        // The mark between lines follows the last strong direction of the previous
                        // line and the first strong direction of the next line.
                        line = insertMark(lastDirection(
                            (StringBuffer)lines.elementAt(i-1)), line, 0);
                    }
                    if (i < (lines.size()-1)) {

                        line = appendMark(directionOf(
                            (StringBuffer)lines.elementAt(i+1)), line);
                    }
                    // preserve any safe markers over line breaks
                    trackBidi(line);

                    // if there should be a leading marker
                    // add to mirror
                    insertMark(d, line, 0);
                }

                dirty = false;
            }
        }
    }

    /**
     * Returns the direction, either left-to-right or
     * right-to-left.
     * @return ordering value
     */
    public final int getDirection() {

        return direction;
    }

    /**
     * Returns the font object used to layout this item.
     * @return non-null font or null if not defined
     */
    public final Font getFont() {

        return font;
    }

    /**
     * Returns the approximate maximum pixel width that is
     * required to render this item horizontally.
     * @return >= 0 if known
     */
    public final int getWidth() {

        // This is the width of the whole unwrapped text in the current font, not the width of any
        // laid-out line.
        return font.stringWidth(text);
    }

    /**
     * Starts over brining reader to a mark position.
     */
    public final void rewind() {
        synchronized (lock) {

            // After a rewind, the next nextElement() returns line 0.
            index = -1;
        }
    }

    /**
     * Returns true if this layout contains line/paragraph/page
     * breaks.
     * @return breaks present
     */
    public final boolean hasLineBreak() {

        // Only the newline characters count as breaks. Ordinary break points such as spaces do
        // not.
        boolean isL = false;
        for (int i=0;i<(text.length());++i) {
            if (containsChar(newlineChars, text.charAt(i))) {
                isL = true;
                break;
            }
        }
        return isL;
    }

    /**
     * Tells whether another line is available
     * @return has ele.
     */
    public final boolean hasMoreElements() {
        if (lines != null &&
            (index+1) < lines.size()) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the next string in the line buffer
     * @return line
     */
    public final String nextLine() {
        // Call this only while hasMoreElements() is true, because nextElement() returns null past
        // the end.
        StringBuffer f = (StringBuffer)nextElement();
        return f.toString();
    }

    /**
     * @see java.util.Enumeration#nextElement
     */
    public final Object nextElement() {

        Object result = null;
        if (hasMoreElements()) {

            ++index;
            result = (Object)lines.elementAt(index);
        }
        return result;
    }
}
