package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text to be displayed in a view. Text is styleable and will
 * automatically handle containing LTR and RTL separated text.
 * Lines are wrapped to the available width; when the area runs out
 * the last drawn line is cut and a suffix from the string table is
 * appended.
 */

public final class TextBlock {

    private int mode;
    private TextLineIterator lines = null;
    private int color = 0;
    private String text = null;
    // text alignment. Valid points are anchor points in Graphics.
    private int alignment = Graphics.LEFT | Graphics.TOP;
    // appended to a line that is cut
    private String ellipsisSuffix = StringTable.get(60);

    /** Value for textblock which lines are driven by flow */
    public static final int FLOWING = 0;
    /** Value for textblock which lines are driven by area */
    public static final int COMPACTED = 1;
    /** Value for textblock which lines are scrolled by timer */
    public static final int SCROLLING = 2;

    /** 
     * Create one text block to be flowed in area. Actual text flow will
     * be performed in draw method.
     * @param locale text to be shown; its content decides the base direction
     * @param lineText name of the style applied in applyStyle
     */
    public TextBlock(String locale, String lineText) {
	this.mode = FLOWING;
	this.text = lineText;
	// The first argument only decides the base direction. The text this block shows comes from the
	// iterator built on it.
	lines = createLines(locale);
    }

    private static TextLineIterator createLines(String locale) {
	// When StringTable entry 42 equals "N" in any case, the fallback direction is 1 (RTL),
	// otherwise 0 (LTR). It applies only when the text's own direction cannot be detected.
	return new TextLineIterator(locale, StringTable.get(42)
				    .equalsIgnoreCase("N") ? (byte) 1
				    : (byte) 0);
    }
    /**
     * Does the text block fill the space, so that it needs scrolling there?
     * @return true if the text should scroll in the area, otherwise false
     */
    public final boolean fits(int availableWidth, int availableHeight) {
	boolean fits = true;
	Font font = lines.getFont();
	int fontHeight = font.getHeight();
	// This is false when a single line is taller than the area.
	if (fontHeight > availableHeight) {
	    fits = false;
	}
	// Text without a line break that is narrower than a nonzero availableWidth reports false.
	if (fits && !lines.hasLineBreak() && getWidth() < availableWidth && availableWidth != 0) {
	    fits = false;
	}
	// heightFor runs layout as a side effect. This is false when the laid-out height is below
	// availableHeight.
	if (fits && heightFor(availableWidth) < availableHeight) {
	    fits = false;
	}
	return fits;
    }

    /**
     * Return number of lines in this textbox. 
     * @param availableWidth The width of area where this text is to be drawn
     * @return number of lines for current flow setting in this textblock
     */
    public final int lineCountFor(int availableWidth) {
	// The result is only ever 1 or 2, never the real line count. With font height 12, width 25
	// gives 2 and width 24 gives 1.
	if (lines.hasLineBreak()) {
	    // at least two lines
	    return 2;
	} else if (availableWidth > lines.getFont().getHeight() * 2) {
	    return 2;
	} else {
	    return 1;
	}
    }

    /**
     * Return text contained in this textblock.
     * @return text of this block
     */
    public final String getText() {
	return lines.getText();
    }

    /**
     * Draws text at the specified coordinates with the specified anchor type.
     * @param x X-coordinate (in pixels) of the upper-left corner of this text block
     * @param y the Y-coordinate (in pixels) of the upper-left corner of this text block
     * @param width width of text area
     * @param height height of text area
     * @param graphics graphics canvas
     * @param compactStyle values above one allow cutting the last line even when no lines follow
     * @param strict true to draw without cutting, only the lines inside the offset given by smurf
     * @param smurf holds the vertical offset used when strict is set
     * @return pixel height of this text block or -1 if last row doesn't fit
     */
    public final int draw(int x, int y, int width, int height,
			  Graphics graphics, int compactStyle, boolean strict, VersionNumber smurf) {
	// textHeight is the bottom edge (y + height), not a height.
	int textHeight = y + height;
	int countHeight = 0;
	// first detect if text fits somehow:
	Font font = lines.getFont();
	int lineHeight = font.getHeight();
	// SCROLLING mode draws even when one line is taller than the area.
	if (lineHeight > height && mode != SCROLLING) {
	    // text doesn't fit in this text area	    
	    return -1;
	}
	// up until here no graphics
	graphics.setColor(color);
	graphics.setFont(font);
	// Compacted strict mode draws the raw text as one unwrapped string, and any exception from
	// drawing is swallowed.
	if (mode == COMPACTED && strict) {
	    try {
		drawAligned(graphics, lines.getText(),
			    alignment, x, y, width);
	    } catch (Exception e) {
		// Drawing errors are ignored
	    }
	} else {
	    // The iterator is shared with heightFor and fits, so its position must be reset before
	    // each pass.
	    lines.layout(width);
	    String line = null;
	    lines.reset();
	    int cursorY = y;
	    while (lines.hasMoreElements()) {
		line = lines.nextLine();
		// cut only the last row that fits
		if (!strict && needsWrap(font, cursorY, textHeight, compactStyle,
					 lines.hasMoreElements())) {
		    line = truncate(line, font, width);
		}
		// In strict mode only lines overlapping [|smurf.getMinor()|, |smurf.getMinor()| +
		// textHeight) are drawn.
		if (!strict || (cursorY + lineHeight) > Math.abs(smurf.getMinor())
		    && cursorY < Math.abs(smurf.getMinor()) + textHeight) {
		    drawAligned(graphics, line, alignment, x, cursorY, width);
		}
		countHeight += lineHeight;
		cursorY += lineHeight;
		// Non-strict drawing gives -1 once the cursor reaches the last line slot while lines remain.
		// With y 0, height 40 and line height 12, the third line brings the cursor to 36, which is
		// at least 28, so -1 is returned if more lines follow.
		if (cursorY >= textHeight - lineHeight && lines.hasMoreElements() && !strict) {
		    return -1;
		}
	    }
	}
	return countHeight;
    }

    private static void drawAligned(Graphics graphics, String aligningString,
				   int alignment, int x, int y, int width) {
	// Only these three anchors draw anything; any other alignment value draws nothing. The RIGHT
	// anchor sits on the last pixel column, x + width - 1.
	if (alignment == (Graphics.HCENTER | Graphics.TOP)) {
	    graphics.drawString(aligningString, width / 2 + x, y, alignment);
	} else if (alignment == (Graphics.RIGHT | Graphics.TOP)) {
	    graphics.drawString(aligningString, x + width - 1, y, alignment);
	} else if (alignment == (Graphics.LEFT | Graphics.TOP)) {
	    graphics.drawString(aligningString, x, y, alignment);
	}
    }
    /**
     * Is the text anchored at left top?
     * @return true if alignment is left top, otherwize false
     */
    public final boolean isCentered() {
	return (alignment == (Graphics.LEFT | Graphics.TOP));
    }
    /** 
     * @param width Width to be divided
     * @return 1/3 of given width
     */
    public static int oneThird(int width) {
	return width / 3;
    }
    /** 
     * Calculate the height needed for multi-row text. 
     * @param availableWidth Width of area we will allocate this text block in
     * @return Pixel height needed
     */
    public final int heightFor(int availableWidth) {
	int heightRequired = 0;
	lines.layout(availableWidth);
	// This is font height times line count, so text with no lines needs 0 pixels.
	heightRequired = lines.getFont().getHeight() * lines.getLineCount();
	return heightRequired;
    }

    /**
     * Returns direction of base line. Either LTR (0) or RTL (1)
     * @return direction of content in text block
     */
    public final int getDirection() {	
	return lines.getBaseDirection();
    }

    private static boolean needsWrap(Font font, int y, int height,
				     int compactStyle, boolean hasMoreElements) {
	// start of the line after the next one
	int cursorY = y + font.getHeight() * 2;
	return cursorY >= height
	    && (hasMoreElements || compactStyle > 1);
    }

    private String truncate(String line, Font font, int width) {
	String ellipsis = line;
	StringBuffer buf = new StringBuffer(ellipsis);
	buf.append(ellipsisSuffix);
	// Characters just before the suffix are removed until the text fits or only the suffix is
	// left. A suffix wider than width alone is still returned.
	while (font.stringWidth(buf.toString()) > width
	       && buf.length() > ellipsisSuffix.length()) {
	    // delete char before the suffix.
	    buf.deleteCharAt(buf.length() - ellipsisSuffix.length() - 1);
	}
	return buf.toString();
    }
    
    /** 
     * Returns width of the whole text in the current font.
     * @return width in pixels of the text
     */
    public final int getWidth() {
	int width = 0;
	if (lines != null) {
	    width = lines.getTextWidth();
	}
	return width;
    }

    /**
     * Set display mode. 0 = Flowing, 1 = Compacted, 2 = Scrolling
     * @param displayMode One of the mode values
     */
    public final void setMode(int displayMode) {
	this.mode = displayMode;
    }
    
    /**
     * Apply skin styling to this resource
     * @param registry Skin resource holding skin information
     */
    public final void applyStyle(ResourceRegistry registry) {
	TextStyle style = registry.getStyle(text);
	// The style is looked up by the name given at construction. Its flags become the anchor and
	// its color the color.
	lines.setFont(style.getFont());
	alignment = style.getFlags();
	color = style.getColor();
    }

    /**
     * Apply bounds for this resource
     * @param bounds Bounds within the text needs to fit
     */
    public final void applyBounds(Rect bounds) {
	Font font = lines.getFont();
	int fontHeight = font.getHeight();
	// The font is stepped down to SIZE_SMALL once only; the small font may still be taller than
	// the bounds.
	if (fontHeight > bounds.height) {
	    Font smaller = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
	    lines.setFont(smaller);
	}
	lines.layout(bounds.width);
    }
}
