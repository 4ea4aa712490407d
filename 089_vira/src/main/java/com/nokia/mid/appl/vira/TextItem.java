package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A styled piece of text that is laid out into lines and painted
 * by a <code>TextPanel</code>, either wrapped, as a ticker or as
 * a vertically scrolling box.
 */
public final class TextItem {
    
    /**
     * Layout of text
     */
    private BidiTextLines text = null;
    
    /**
     * Rendering mode
     */
    private int mode;
    
    /**
     * Rendering color
     */
    private int color = 0;
    
    /**
     * Style tag of the line style
     */
    private String styleName = null;
    
    /**
     * Anchoring type for rendering logic
     */
    private int alignment = -1;
    
    /**
     * Suffix appended to truncated lines
     */
    private String ellipsis = Strings.lookup(60);
    
    /**
     * Scanning mode for scrollable items
     */
    public static final int MODE_FITS           = 0;
    
    /**
     * Scanning mode for scrollable items
     */
    public static final int MODE_TICKER         = 1;
    
    /**
     * Scanning mode for scrollable items
     */
    public static final int MODE_BOX_SCROLL     = 2;
    
    /**
     * Direction of right-to-left text and its scrolling
     */
    public static final int RIGHT_TO_LEFT       = 1;
    
    /**
     * Scrolling direction of left-to-right text
     */
    public static final int LEFT_TO_RIGHT       = -1;
    
    /**
     * Constructs a text item with a style
     * @param t text
     * @param l layout flag
     * @param s style
     */
    public TextItem(String t, int l, String s) {
        super();
        
        // A new item starts in MODE_FITS until a panel sets its mode.
        mode = 0;
        styleName = s;
        text = createText(t);
    }
    
    /**
     * Factory method
     * @param t text content
     * @return layout
     */
    private BidiTextLines createText(String t) {
        // The preferred direction depends on whether Strings.lookup(42) equals "N", ignoring case.
        // The text's own first strong character still takes precedence inside BidiTextLines.
        BidiTextLines n = new BidiTextLines( t,
            ((Strings.lookup(42)).
                equalsIgnoreCase("N")) ?
                    BidiTextLines.
                        RIGHT_TO_LEFT : BidiTextLines.
                            LEFT_TO_RIGHT);
        return n;
    }
    
    /**
     * Sets the alignment for this scroller
     * @param align anchor value
     */
    public final void setAlignment(int align) {
        
        alignment = align;
    }
    
    /**
     * Tests whether this item needs scrolling in a rectangle
     * of the specified size
     * @param width max.
     * @param height max. or min. depending on the item
     * @return true if the item should scroll in the given area
     */
    public final boolean fitsIn(int width, int height) {
        
        // The result is true when the item needs scrolling. It is false when a single line is
        // taller than height. It is also false when the text has no forced break and is narrower
        // than a non-zero width. Finally, it is false when the wrapped text is shorter than
        // height.
        boolean r = true;
        Font font = null;
        int h = (font = text.getFont()).getHeight();
        if (h > height) {
            r = false;
        }
        if (r && text.hasLineBreak()) {
            // ok by default i guess
        }
        else if (r &&
                    getWidth() < width &&
                    width != 0) {
            
            r = false;
        }
        // measureHeight() lays the text out at this width as a side effect.
        if (r && measureHeight(width, false) < height) {
            r = false;
        }
        return r;
    }
    
    /**
     * Chooses a mode constant that fits best to the display
     * area given.
     * @param w
     * @param h
     * @return MODE_TICKER or MODE_BOXSCROLL
     */
    public final int chooseMode(int w, int h) {
        
        // Text with forced line breaks, or an area taller than two lines, uses box scroll.
        // Anything else uses the ticker. For example, with a 12px font, h=30 gives box scroll and
        // h=24 gives the ticker.
        if (text.hasLineBreak()) {
            return MODE_BOX_SCROLL;
        }
        if (h > (text.getFont().getHeight()*2)) {
            return MODE_BOX_SCROLL;
        }
        else {
            return MODE_TICKER;
        }
    }
    
    /**
     * @return text
     */
    public final String getText() {
        return text.getText();
    }
    
    /**
     * Paints the text item with the owning components coordinates.
     * @param x starting offset
     * @param y  starting offset
     * @param w for bidi
     * @param h for bidi
     * @param g canvas
     * @param linesAhead number of items left to paint, including this one
     * @param dumpText ignore restrictions, i.e. window
     * @param scroll to use
     * parameters and dump all text
     * @return number of vertical pixels to next free y-coordinate,
     * or -1 if the text did not fit.
     */
    public final int paint(final int x, final int y,
        final int w, final int h, final Graphics g,
        final int linesAhead, final boolean dumpText,
        final OffsetPoint scroll) {
        
        int n = 0;
        final Font font;
        final int height;
        int wh = y+h;
        
        // If even one line is too tall, painting is abandoned with -1, except in box scroll, where
        // drawing goes ahead.
        if ((height = (font =
            text.getFont()).getHeight()) > h) {
            
            // abort painting immediately as even
            // a single line does not fit this area
            if (mode != MODE_BOX_SCROLL) {
                
                return -1;
            }
        }
        g.setColor(color);
        g.setFont(font);
        
        // The ticker draws the whole unwrapped text on one line. The panel's translation supplies
        // the horizontal movement.
        if (mode == MODE_TICKER && dumpText) {
            
            try {
                drawAligned(g, text.getText(), alignment, x, y, w);
            }
            catch (Exception e) {
            }
        }
        else {
            
            // Layout is redone only when the width or font changed. rewind() must come before
            // reading lines so that reading starts at the first line.
            text.layout(w);
            String s = null;
            
            text.rewind();
            int offset = y;
            
            while (text.hasMoreElements()) {
                
                s = text.nextLine();
                
                // When at most one more line fits and more lines or later items remain, this line
                // is cut and ends with the ellipsis.
                if (dumpText == false &&
                    needsWrap(font, offset,
                        wh, linesAhead,
                        text.hasMoreElements())) {
                    
                    // no room for a further line, end with an ellipsis
                    s = truncateWithEllipsis(s, font, w);
                }
                // Scroll-aware painting draws only the lines that overlap the window from |scroll
                // y| to |scroll y| + wh, measured in untranslated coordinates.
                if (dumpText) {
                    
                    // if we are within bounds or window of text, paint
                    // else continue
                    if (offset+height > Math.abs(scroll.getY()) &&
                        offset < Math.abs(scroll.getY())+wh) {
                        
                        drawAligned(g, s, alignment, x, offset, w);
                    }
                }
                else {
                    drawAligned(g, s, alignment, x, offset, w);
                }
                n += height;
                // When the next line would not fit above wh - height, painting stops with -1 so
                // the panel skips the remaining items.
                if ((offset+=height) >= (wh-height) &&
                    dumpText == false) {
                    
                    return -1;
                }
            }
        }
        return n;
    }
    
    /**
     * Paints a text line with arbitrary alignment.
     * @param g
     * @param txt line to draw
     * @param a type
     * @param x offset
     * @param y offset
     * @param w possibly hint for layout
     */
    private void drawAligned(Graphics g, String txt,
        int a, int x, int y, int w) {
        
        /**
         * Trivial cases first
         */
        final int TOP_RIGHT =           Graphics.TOP | Graphics.RIGHT;
        final int TOP_HCENTER =         Graphics.TOP | Graphics.HCENTER;
        final int TOP_LEFT =            Graphics.TOP | Graphics.LEFT;
        
        // An alignment of -1 (never set) and any unrecognised anchor are both drawn top-left.
        if (a == TOP_LEFT || a == -1) {
            
            g.drawString(txt, x, y, TOP_LEFT);
            return;
        }
        else if (a == TOP_RIGHT) {
            
            // x + w - 1 is the last pixel column of the area.
            g.drawString(txt, (x + w - 1), y, TOP_RIGHT);
            return;
        }
        else if (a == TOP_HCENTER) {
            
            g.drawString(txt, (x + w/2), y, TOP_HCENTER);
            return;
        }
        else {
            
            g.drawString(txt, x, y, TOP_LEFT);
            return;
        }
    }
    
    /**
     * @return true if this item is top left aligned
     */
    public final boolean isTopLeft() {
        if (alignment == (Graphics.TOP | Graphics.LEFT)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns a third of the given number
     * @param p
     * @return 1/3rd
     */
    public final int oneThird(int p) {
        return p/3;
    }
    
    /**
     * Sets this object layout to work relative to the
     * given width limit W.
     * @param W maximum requested horizontal space
     * @return height in pixels
     */
    public final int measureHeight(int W, boolean wrap) {
        
        // trigger render to take place
        text.layout(W);
        
        // The height is the font height times the line count. It is 0 when wrapping produced no
        // lines.
        return text.getFont().getHeight() *
            text.getLineCount();
    }
    
    /**
     * Returns the width of this text item
     * @return >= 0 if resolved to be painted
     */
    public final int getWidth() {
        int x=0;
        
        if (text != null) {
            x += text.getWidth();
        }
        return x;
    }
    
    /**
     * Tells whether this item needs to be wrapped with an
     * ellipsis character, '&8230;'.
     * @param font to measure
     * @param y current y offset
     * @param h area to paint
     * @param len of remaining lines
     * @param wrap ellipsis mode
     * @return true if ellipsis is needed
     */
    private boolean needsWrap(final Font font,
        final int y, final int w, final int len,
        boolean wrap) {
        
        // The parameter w here is the bottom edge, not a width. Wrapping is needed when this line
        // plus one more would reach it and more text follows. For example, y=40, line height 12
        // and bottom 60 give 64 ≥ 60.
        boolean status = false;
        final int height = font.getHeight();
        final int needed = y + (height  * 2);
        if (needed >= w) {
            if (wrap || len > 1) {
                status = true;
            }
        }
        return status;
    }
    
    /**
     * Returns a non-empty string that always ends
     * with '&8230;' string, composed from the given string.
     * @param str original
     * @param font used
     * @return wrapped text
     */
    private String truncateWithEllipsis(String str, Font font, int w) {
        
        // Characters are removed from just before the ellipsis until the result fits. If even the
        // ellipsis alone is too wide, the ellipsis is returned on its own.
        StringBuffer string = new StringBuffer(str);
        string.append(ellipsis);
        while (font.stringWidth(string.toString()) > w) {
            
            if (string.length() > ellipsis.length()) {
                string.deleteCharAt(
                    string.length() - ellipsis.length());
            }
            else {
                break;
            }
        }
        return string.toString();
    }
    
    /**
     * Returns the painting direction of this item
     * @return BidiTextLines.RIGHT_TO_LEFT or BidiTextLines.LEFT_TO_RIGHT
     */
    public final int getDirection() {
        
        return text.getDirection();
    }
    
    /**
     * Sets the scanning state
     * @param m mode
     */
    public final void setMode(int m) {
        
        mode = m;
    }
    
    /**
     * Sets the style to the given text visible widget
     * @param m
     */
    public final void applyStyle(Menu m) {
        // A style's anchor applies only when no alignment was set explicitly. The font and colour
        // are always overwritten.
        TextStyle style = m.getStyle(styleName);
        text.setFont(style.getFont());
        if (alignment == -1) {
            alignment = style.getAnchor();
        }
        color = style.getColor();
    }
    
    /**
     * Sets the font of this item according to given area
     * @param rect area limits
     */
    public final void applyFont(ClipRect rect) {
        int height;
        Font font;
        if ((height = (font =
            text.getFont()).getHeight()) >
                rect.maxHeight) {
            
            // fall back to the small font size
            Font smaller = Font.
                getFont(font.getFace(),
                    font.getStyle(), Font.SIZE_SMALL);
            text.setFont(smaller);
        }
        else {
            text.setFont(rect.font);
        }
    }
}
