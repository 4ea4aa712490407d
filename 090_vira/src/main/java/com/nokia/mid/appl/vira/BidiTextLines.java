/*
 * Splits a logical string into width-limited lines and prepares each line for bidirectional
 * display. setWidth drives the work: splitLines breaks the text by measured font width and by
 * explicit break characters. Each line then gets direction marks taken from its neighbours and
 * passes through applyBidi, which uses a shared BidiStack to carry open embedding and override
 * controls into the next line. The prepared lines are read through the Enumeration methods, and
 * reset rewinds the cursor. setFont only marks the lines stale, so the next setWidth rebuilds
 * them.
 */
package com.nokia.mid.appl.vira;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Manages a logical text string while providing methods to retrieve it as visual text lines subject to the current
 * width, font and direction.
 */
public class BidiTextLines implements Enumeration {
    /**
     * Characters after which a line may wrap; splitLines remembers the last one it has seen.
     */
    private final static char[] whitespaceChars = new char[] {
        0x0020, 0x200B, 0x0023, 0x0025, 0x0026, 0x2010, 0x002D, 0x003D, 0x0009,
    }; // space, zero width space, #, %, &, hyphen, -, =, tab characters
    /**
     * Characters that always end a line; the character itself is left out of every line.
     */
    private final static char[] breakChars = new char[] {
        0x2028, 0x2029, '\n', '\r', '\f'
    }; // line separator, paragraph separator, line feed, carriage return, form feed
    /**
     * Guards the width, font, dirty flag and cursor across setWidth, setFont and reset.
     */
    private final Object[] lock = new Object[0];
    private Font font = Font.getDefaultFont();
    private BidiStack bidiStack;
    /* Vector of StringBuffer */
    private Vector lines;
    private final String text;
    private final byte direction;
    /**
     * Index of the last line returned; -1 means nothing has been read yet.
     */
    private int currentIndex = -1;
    /**
     * True until the first setWidth and again after setFont, forcing a rebuild even when the width
     * is unchanged.
     */
    private boolean dirty = true;
    private int width = 0;

    public BidiTextLines(String text, byte direction) {
        this.text = text;
        // A direction found in the text wins over the argument; -1 means none was detected.
        byte detected = TextDirection.firstDirection(this.text);
        if (detected != -1) this.direction = detected;
        else this.direction = direction;
    }

    public void setWidth(int width) {
        synchronized (lock) {
            if (dirty || width != this.width) {
                this.width = width;
                // Cleared so controls left open at the end of an earlier layout are not reopened
                // in the new one.
                bidiStack = null;
                lines = splitLines(width, text, font);
                Object state = null;

                byte d = TextDirection.firstDirection(text);
                for (int i = 0; i < lines.size(); i++) {
                    StringBuffer buf = (StringBuffer) lines.elementAt(i);

                    if (i > 0) {
                        // The previous line has already been processed, so its direction is read
                        // from its marked text, while the next line is still raw.
                        byte lastDir = getLastDirection((StringBuffer) lines.elementAt(i - 1));
                        buf = insertMark(lastDir, buf, 0);
                    }
                    if (i < lines.size() - 1) {
                        byte firstDir = getFirstDirection((StringBuffer) lines.elementAt(i + 1));
                        buf = appendMark(firstDir, buf);
                    }

                    // Runs after the neighbour marks, so reopened controls are inserted ahead of
                    // the leading mark.
                    applyBidi(buf);
                    // Puts the direction of the whole text at the very front, ahead of any
                    // reopened controls; the return value is the same buffer, so ignoring it loses
                    // nothing.
                    insertMark(d, buf, 0);
                }

                dirty = false;
            }
        }
    }

    /**
     * Inserts the left-to-right mark for direction 0 or the right-to-left mark for 1; any other
     * value, such as -1, leaves buf unchanged.
     */
    private StringBuffer insertMark(byte direction, StringBuffer buf, int pos) {
        if (direction == 0) {
            buf.insert(pos, (char) 0x200e);
        }
        else if (direction == 1) {
            buf.insert(pos, (char) 0x200f);
        }
        return buf;
    }

    /**
     * Same mapping as insertMark, but adds the mark at the end.
     */
    private StringBuffer appendMark(byte direction, StringBuffer buf) {
        if (direction == 0) {
            buf.append((char) 0x200e);
        }
        else if (direction == 1) {
            buf.append((char) 0x200f);
        }
        return buf;
    }

    /**
     * Re-opens the embeddings still open from previous lines, tracks the embeddings opened and closed in this line
     * and closes all open ones at the end of the line.
     */
    private void applyBidi(StringBuffer buf) {
        // start is how many controls were still open after the previous line; they are reinserted
        // at the front and skipped by the scan below.
        int start = bidiStack == null ? 0 : BidiStack.getSize(bidiStack);
        int exceptionsPopped = 0;
        int exceptionsPushed = 0;
        if (bidiStack != null) {
            for (int r = 0; r < BidiStack.getSize(bidiStack); r++) {
                buf.insert(r, BidiStack.getChars(bidiStack)[r]);
            }
        }
        for (int i = start; i < buf.length(); i++) {
            char c = buf.charAt(i);
            // The four opening controls are pushed; a closing PDF pops only when a stack exists,
            // so a PDF before any opener is not counted.
            if (c != 0x202a && c != 0x202b && c != 0x202d && c != 0x202e) {
                if (c == 0x202c && bidiStack != null) {
                    bidiStack.pop();
                    exceptionsPopped++;
                }
            }
            else {
                if (bidiStack == null) bidiStack = new BidiStack();
                bidiStack.push(c);
                exceptionsPushed++;
            }
        }
        // Closes every control still open, both reopened ones and this line's net openings.
        // Example: one reopened, two pushed and one popped gives 1 - 1 + 2 = 2 PDFs appended.
        buf.ensureCapacity(buf.length() + start - exceptionsPopped + exceptionsPushed);
        for (int i = 0; i < start - exceptionsPopped + exceptionsPushed; i++) {
            buf.append((char) 0x202c);
        }
    }

    private static byte getFirstDirection(StringBuffer buf) {
        return TextDirection.firstDirection(buf.toString());
    }

    private static byte getLastDirection(StringBuffer buf) {
        return TextDirection.lastDirection(buf.toString());
    }

    public String getText() {
        return text;
    }

    public int getLineCount() {
        return lines != null ? lines.size() : 0;
    }

    /**
     * Scans from the buffer's front, measuring each growing prefix. After a line is taken, the
     * remaining text becomes the new front and t is reset to -1, so the loop increment restarts
     * the scan at 0.
     */
    static private Vector splitLines(int width, String text, Font font) {
        Vector lines = new Vector();
        int breakPos = -1;
        StringBuffer buf = new StringBuffer(text);
        for (int t = 0; t < buf.length(); t++) {
            char c = buf.charAt(t);
            if (containsChar(whitespaceChars, c)) {
                // Recorded before the break test, so only the most recent wrap point is kept.
                breakPos = t;
            }
            if (containsChar(breakChars, c)) {
                // The line ends just before the break character, and deleteCharAt then removes
                // that character.
                lines.addElement(takeLine(buf, t));
                buf.deleteCharAt(0);
                breakPos = -1;
                t = -1;
            }
            else {
                char[] chars = new char[t + 1];
                buf.getChars(0, t + 1, chars, 0);
                // Measures the prefix up to and including t; a width of 0 or less makes every
                // non-break character its own line.
                if (font.charsWidth(chars, 0, chars.length) >= width) {
                    if (breakPos != -1) {
                        // Wraps after the last whitespace, so it stays at the end of this line:
                        // with "ab cd" reaching the width at 'c', the line is "ab " and "cd"
                        // remains.
                        lines.addElement(takeLine(buf, breakPos + 1));
                        breakPos = -1;
                        t = -1;
                    }
                    else {
                        // No wrap point was seen, so the cut comes after the character that
                        // reached the width, and that character stays in this line.
                        lines.addElement(takeLine(buf, t + 1));
                        breakPos = -1;
                        t = -1;
                    }
                }
            }
        }
        // Whatever remains becomes the last line; empty text gives no lines at all.
        if (buf.length() > 0) {
            lines.addElement(buf);
        }
        lines.trimToSize();
        return lines;
    }

    /**
     * Moves the first pos characters of buf into a new buffer, shortening buf in place.
     */
    static private StringBuffer takeLine(StringBuffer buf, int pos) {
        char[] chars = new char[pos];
        buf.getChars(0, pos, chars, 0);
        buf.delete(0, pos);
        StringBuffer line = new StringBuffer(chars.length);
        line.append(chars);
        return line;
    }

    static private boolean containsChar(char[] array, char c) {
        boolean match = false;
        for (int i = 0; i < array.length; i++) {
            if (c == array[i]) {
                match = true;
                break;
            }
        }
        return match;
    }

    public boolean hasMoreElements() {
        // False before the first setWidth, because lines is still null.
        return lines != null && currentIndex + 1 < lines.size();
    }

    /**
     * Call only when hasMoreElements is true; nextElement returns null once the lines run out.
     */
    public String nextLine() {
        return ((StringBuffer) nextElement()).toString();
    }

    public Object nextElement() {
        Object o = null;
        if (hasMoreElements()) {
            currentIndex++;
            o = lines.elementAt(currentIndex);
        }
        return o;
    }

    public int getDirection() {
        return direction;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        synchronized (lock) {
            font = f;
            dirty = true;
        }
    }

    /**
     * Width of the whole unsplit text in the current font, independent of the set width.
     */
    public int getTextWidth() {
        return font.stringWidth(text);
    }

    /**
     * Rewinds the cursor only; the prepared lines are kept.
     */
    public void reset() {
        synchronized (lock) {
            currentIndex = -1;
        }
    }

    /**
     * Checks the original text, not the split lines, for any break character.
     */
    public boolean hasLineBreak() {
        boolean match = false;
        for (int i = 0; i < text.length(); i++) {
            if (containsChar(breakChars, text.charAt(i))) {
                match = true;
                break;
            }
        }
        return match;
    }

}
