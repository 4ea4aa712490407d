/*
 * Breaks a header and a body string into TextSegment runs, each tagged with a line index, wrapping
 * words and emoticons to a width. Drawing walks those runs and places each line at lineHeight
 * steps, with the header in a colour picked by colorMode and the body in a colour the caller
 * passes in. Line numbers for drawing count header lines first, then body lines. Some constructors
 * cap the total number of lines, and the complete flag shows whether the wrapped text fitted.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.messenger.qq.im.ChatMessage;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out a header and a body text in lines that fit a given width,
 * with inline emoticons, and draws a range of those lines.
 * The body can be limited to a number of lines.
 */

public final class TextBlock {

    /**
     * Set by the constructors but not used by layout or drawing in this class.
     */
    public int padding = 0;
    /**
     * Wrap width passed to the layout; after an autoWidth layout with no header and one body line
     * it is instead the measured width of that line.
     */
    public int maxWidth = 0;
    /**
     * The larger of the font height and the requested line height; minLineHeight keeps the
     * requested value for setText.
     */
    public int lineHeight = 0;
    /**
     * headerLineCount plus bodyLineCount; both are the last segment's line index plus one, or 0
     * when empty.
     */
    public int totalLines = 0;
    public int headerLineCount = 0;
    public int bodyLineCount = 0;
    public int minLineHeight = 0;
    public Font font;
    public int colorMode = 0;
    // true when the whole text fitted into the line limit
    public boolean complete = false;
    private Vector headerLines;
    private Vector bodyLines;

    public TextBlock() {
        this.headerLines = new Vector();
        this.bodyLines = new Vector();
    }

    /**
     * Uses the padding argument as the wrap width and starts the body with an info icon 20 pixels
     * wide.
     */
    public TextBlock(String header, String body, Font boldFont, int padding, int lineHeight) {
        this.padding = 2;
        this.colorMode = 0;
        this.font = boldFont;
        this.layoutText(header, body, boldFont, padding, lineHeight);
    }

    /**
     * No line limit and no autoWidth; the header is drawn in the tertiary colour.
     */
    public TextBlock(String header, String body, Font boldFont, int padding, int lineHeight, ChatMessage scrollable) {
        this.colorMode = 2;
        this.padding = 4;
        this.font = boldFont;
        this.scrollable = scrollable;
        this.layoutTextLimited(header, body, boldFont, padding, lineHeight, -1, false);
    }

    /**
     * maxLines caps header plus body together, with -1 meaning no cap.
     */
    public TextBlock(String header, String body, Font boldFont, int padding, int lineHeight, int maxLines, int colorMode, boolean autoWidth) {
        this.colorMode = colorMode;
        this.padding = 0;
        this.font = boldFont;
        this.layoutTextLimited(header, body, boldFont, padding, lineHeight, maxLines, autoWidth);
    }

    /**
     * Walks the text as words, single non-alphanumeric characters, emoticon markers and newlines,
     * and appends segments to target. x is the used width of the current line and width the width
     * collected in current, which is flushed as one text segment when a line ends. Each new line
     * checks maxLines, and a return from a cap leaves complete false.
     */
    private Vector wrapText(Vector target, String text, Font font, int maxWidth, int lineHeight, int maxLines) {
        StringBuffer current;
        char[] chars;
        int len;
        int ch;
        int offset;
        int x;
        int y;
        int width;
        chars = EmoticonPicker.decodeExtraEmoticons(text).toCharArray();
        len = chars.length;
        ch = 0;
        offset = 0;
        x = 0;
        y = 0;
        width = 0;

        // When appending to existing segments, layout resumes on the last segment's line, with x
        // set to the total width of the segments already on that line.
        if(target == null || target.size() == 0) {
            target = new Vector();
        } else {
            TextSegment lastItem = (TextSegment)target.lastElement();
            y = lastItem.line;

            for(int i = target.size() - 1; i >= 0; i--) {
                TextSegment item = (TextSegment)target.elementAt(i);

                if(item.line != y) {
                    break;
                }

                x += item.width;
            }
        }
        
        current = new StringBuffer();
        while(offset < len) {
            ch = chars[offset];
            if(ch == 20) {
                if(current.length() > 0) {
                    target.addElement(new TextSegment(this, current.toString(), y, width, font));
                    width = 0;
                    current = new StringBuffer();
                }

                // emoticon: marker followed by its code, lineHeight is used as its width
                if(x + lineHeight < maxWidth) {
                    target.addElement(new TextSegment(this, chars[offset+1], y, lineHeight));

                    x += lineHeight;
                    offset+=2;
                    continue;
                }

                // The emoticon does not fit: the line moves down without advancing offset, so the
                // same marker is tried again at x 0. For example, with maxWidth 100, x 85 and
                // lineHeight 16, 101 is not below 100, so it wraps.
                x = 0;
                y++;

                if(maxLines != -1 && y >= maxLines) {
                    this.complete = false;
                    return target;
                }
                continue;
            }

            // A newline ends the current line and is consumed; it adds no segment of its own.
            if(chars[offset] == '\n') {
                if(current.length() > 0) {
                    target.addElement(new TextSegment(this, current.toString(), y, width, font));
                    width = 0;
                    current = new StringBuffer();
                }

                x = 0;
                y++;

                offset++;

                if(maxLines != -1 && y >= maxLines) {
                    this.complete = false;
                    return target;
                }
                continue;
            }

            String word = readWord(chars, offset);
            int wordWidth = font.stringWidth(word);

            // Fits only when strictly below maxWidth, so a word that ends exactly at the edge
            // moves to the next line.
            if(x + wordWidth < maxWidth) {
                current.append(word);
                x += wordWidth;
                width += wordWidth;
                offset += word.length();

            } else {
                // The word does not fit: the collected text is flushed and the same word is tried
                // again at the start of the next line.
                target.addElement(new TextSegment(this, current.toString(), y, width, font));

                y++;
                x = 0;
                width = 0;

                current = new StringBuffer();

                if(maxLines != -1 && y >= maxLines) {
                    this.complete = false;
                    return target;
                }

                // A word wider than a whole line is split; every piece but the last becomes its
                // own full-width line, and offset moves past those pieces, so the remainder is
                // read as a word on the next pass.
                if(wordWidth >= maxWidth) {
                    Vector split = GraphicsUtil.wrapText(word, font, maxWidth);

                    for(int i = 0; i < split.size()-1; i++) {
                        char[] line = (char[])split.elementAt(i);

                        target.addElement(new TextSegment(this, new String(line), y, maxWidth, font));

                        y++;
                        offset += line.length;

                        if(maxLines != -1 && y >= maxLines) {
                            this.complete = false;
                            return target;
                        }
                    }
                }
            }
        }

        // The text left after the last break is flushed as the final segment.
        if(current.length() != 0) {
            target.addElement(new TextSegment(this, current.toString(), y, width, font));
        }

        this.complete = true;

        return target;
    }

    private static boolean isAlphanumeric(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    /**
     * Returns a run of ASCII letters and digits starting at offset, or just the single character
     * there when it is not one of them; null when offset is out of range.
     */
    private static String readWord(char[] source, int offset) {
        if(offset >= 0 && offset <= source.length-1) {
            if(!isAlphanumeric(source[offset])) {
                return String.valueOf(source[offset]);
            }
        } else {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(source[offset]);

        for(int i = offset+1; i < source.length; i++) {
            char ch = source[i];

            if(!isAlphanumeric(ch)) {
                break;
            }

            buf.append(source[i]);
        }

        return buf.toString();
    }

    /**
     * Uncapped layout used by the two-line-height constructor; the header and the body are wrapped
     * to the same width.
     */
    private void layoutText(String header, String body, Font boldFont, int padding, int lineHeight) {
        this.lineHeight = boldFont.getHeight() > lineHeight ? boldFont.getHeight() : lineHeight;

        this.minLineHeight = lineHeight;
        this.headerLines = wrapText(null, header, boldFont, padding, lineHeight, -1);
        this.headerLineCount = this.headerLines.size() > 0 ? ((TextSegment)this.headerLines.lastElement()).line+1 : 0;

        TextSegment icon = new TextSegment(this, ResourceLoader.load("/info.png"), 0, 20);
        this.bodyLines = new Vector();
        this.bodyLines.addElement(icon);

        this.bodyLines = wrapText(this.bodyLines, body, boldFont, padding, lineHeight, -1);
        this.bodyLineCount = this.bodyLines.size() > 0 ? ((TextSegment)this.bodyLines.lastElement()).line+1 : 0;

        this.maxWidth = padding;
        this.totalLines = this.headerLineCount+this.bodyLineCount;
    }

    /**
     * Lays out the header without a cap, then gives the body whatever lines are left of maxLines.
     */
    private void layoutTextLimited(String header, String body, Font boldFont, int padding, int lineHeight, int maxLines, boolean autoWidth) {
        this.lineHeight = boldFont.getHeight() > lineHeight ? boldFont.getHeight() : lineHeight;

        this.minLineHeight = lineHeight;
        this.headerLines = wrapText(null, header, boldFont, padding, lineHeight, -1);
        this.headerLineCount = this.headerLines.size() > 0 ? ((TextSegment)this.headerLines.lastElement()).line+1 : 0;

        if(maxLines == -1) {
            this.bodyLines = wrapText(null, body, boldFont, padding, lineHeight, -1);

        } else {
            // For example, maxLines 3 with a two-line header leaves the body one line; a header of
            // 3 or more lines leaves the body empty.
            int maxBodyLines = maxLines-this.headerLineCount;

            if(maxBodyLines > 0) {
                this.bodyLines = wrapText(null, body, boldFont, padding, lineHeight, maxBodyLines);
            } else {
                this.bodyLines = new Vector();
            }
        }

        this.bodyLineCount = this.bodyLines.size() > 0 ? ((TextSegment)this.bodyLines.lastElement()).line+1 : 0;

        int width = padding;

        // A single body line with no header gets the summed width of its segments as maxWidth
        // instead of the wrap width.
        if(autoWidth && this.bodyLineCount <= 1 && this.headerLineCount == 0) {
            width = 0;

            for(int i = 0; i < this.bodyLines.size(); i++) {
                width += ((TextSegment)this.bodyLines.elementAt(i)).width;
            }
        }

        this.maxWidth = width;
        this.totalLines = this.headerLineCount+this.bodyLineCount;
    }

    /**
     * firstLine and lastLine are indices inside this vector. Segments are visited in order, so
     * those on lines before firstLine match neither branch and are skipped.
     */
    private void drawLines(Vector lines, int x, int y, int firstLine, int lastLine, Graphics g) {
        if(firstLine < 0 || lastLine < 0) {
            return;
        }

        int xOffset = 0;
        int curLine = firstLine;

        for(int i = 0; i < lines.size(); i++) {
            TextSegment item = (TextSegment)lines.elementAt(i);

            if(item.line == curLine) {
                item.paint(x+xOffset, y+((curLine-firstLine)*this.lineHeight), g);
                xOffset += item.width;

            } else if(item.line >= curLine) {
                curLine = item.line;
                xOffset = 0;

                if(curLine > lastLine) {
                    return;
                }

                item.paint(x+xOffset, y+((curLine-firstLine)*this.lineHeight), g);

                xOffset += item.width;
            }
        }
    }

    public final void draw(int x, int y, Graphics g) {
        drawRange(x, y, 0, this.totalLines-1, g);
    }

    public final void drawRange(int x, int y, int firstLine, int lastLine, Graphics g) {
        drawRangeColored(x, y, firstLine, lastLine, Colors.primary, g);
    }

    /**
     * firstLine and lastLine count header lines first, then body lines; a colorMode other than 0
     * to 2 keeps the Graphics colour already set.
     */
    public final void drawRangeColored(int x, int y, int firstLine, int lastLine, int lineColor, Graphics g) {
        // Render header
        if(firstLine < this.headerLineCount) {
            switch(colorMode) {
                case 0:
                    g.setColor(Colors.primary);
                    break;
                case 1:
                    g.setColor(Colors.secondary);
                    break;
                case 2:
                    g.setColor(Colors.tertiary);
                    break;
            }

            // Header only
            if(lastLine < this.headerLineCount) {
                drawLines(this.headerLines, x, y, firstLine, lastLine, g);

                return;
            }

            drawLines(this.headerLines, x, y, firstLine, this.headerLineCount-1, g);

            y += (this.headerLineCount-firstLine)*this.lineHeight;

            firstLine = 0;
            lastLine -= this.headerLineCount;

            g.setColor(lineColor);

            drawLines(this.bodyLines, x, y, firstLine, lastLine, g);
            return;
        }

        // Render body
        g.setColor(lineColor);
        // The range starts in the body, so it is shifted to body-line numbering.
        drawLines(this.bodyLines, x, y, firstLine-this.headerLineCount, lastLine-this.headerLineCount, g);
    }

    /**
     * Re-lays out with the current maxWidth as wrap width and the requested line height, without a
     * line cap or autoWidth.
     */
    public final void setText(String header, String body) {
        this.layoutTextLimited(header, body, this.font, this.maxWidth, this.minLineHeight, -1, false);
    }

    public final ClipState getCaretRect(int x, int y) {
        // Rectangle of the last laid-out line: with totalLines 3 and lineHeight 12 its top is y +
        // 24.
        return new ClipState(x, y+(this.lineHeight*this.totalLines)-this.lineHeight, this.maxWidth, this.lineHeight);
    }

    public ChatMessage scrollable = null;
}
