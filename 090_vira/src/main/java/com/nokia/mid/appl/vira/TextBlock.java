package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text drawn on one or multiple lines, truncated with an
 * ellipsis when needed.
 *
 */
public class TextBlock {

	/** the current mode of operation */
	private  int mode;

	/** the text lines */
	private BidiTextLines textBlock;

	/** the color of the text */
	private int color = 0;

	/** the name of this style */
	private String styleName = null;

	/** text alignment */
	private int alignment = Graphics.TOP | Graphics.LEFT;

	/** ellipsis for truncating text */
	private  String ellipsis;


	/**
	 * Constructor.
	 */
	public TextBlock(String text, int aWidth, String style) {
		// The ellipsis text comes from message 60.
		this.ellipsis = Config.getMessage(60);
		this.mode = 0;
		this.styleName = style;
		this.textBlock = createText(text);
	}


	/**
	 * Creates a Text representation from the input string,
	 * with its direction mode chosen by a setting.
	 */
	private BidiTextLines createText(String s) {
		// The direction byte is 1 when message 42 equals "N" in any case, else 0.
		byte paragraph = Config.getMessage(42).equalsIgnoreCase("N") ? 
				(byte) 1 : (byte) 0;
		return new BidiTextLines(s, paragraph);
	}

	/**
	 * @return true if width suffice
	 */
	public boolean fits(int width, int height) {
		// Despite its name, getTextHeight returns the text width here. Single-line text narrower
		// than a non-zero width does not fit, nor does text whose wrapped height is under height.
		boolean fits = true;

		// Check width first
		if (!textBlock.hasLineBreak() && getTextHeight() < width && width != 0) {
			// Text does not fill width and does not contain line breaks	
			fits = false;
		}

		// Check if the height suffices
		if (measureHeight(width, false) < height) {
			fits = false;
		}
		return fits;
	}


	/**
	 * Chooses suitable rendering mode for the text and returns it.
	 * 
	 * @param textHeight
	 * @param boxHeight
	 * @return 1 for one line or 2 for multiple lines
	 */
	public int chooseMode(int textHeight, int boxHeight) {
		// textHeight is unused. Example with a 16 px font: a 33 px box gives 2, and a 32 px box
		// gives 1 unless the text has a line break.
		int mode = 1;
		if (textBlock.hasLineBreak() ||
				boxHeight > 2 * textBlock.getFont().getHeight()) {
			mode = 2;
		}
		return mode;

	}

	/**
	 * 
	 * @return the text set to this rendering context.
	 */
	public String getText() {
		return textBlock.getText();
	}


	/**
	 * Draws this text block with given bounds. 
	 * 
	 * @param x x-coordinate of left-most pixel that is allowed to be drawn
	 * @param y y-coordinate of upper pixel that is allowed to be drawn
	 * @param w width
	 * @param h height
	 * @param g graphics object to use
	 * @param layout 
	 * @param scrolling 
	 * @param cursor 
	 * @return height of the drawn text, or -1 if the text does not fit
	 */
	public int draw(int x, int y, int w, int h, Graphics g,
			int layout, boolean scrolling, IntPair cursor) {

		int cumul = 0;
		int bottom = y + h;
		// Store heights.
		Font font = textBlock.getFont();
		int singleLineHeight = font.getHeight();

		// When even the small font is taller than h, only scrolling text goes on to draw.
		if (singleLineHeight > h) {
			// The font is too tall, try the small size
			Font alt = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
			if (alt.getHeight() > h) {
				// No fit whatever we try
				if (!scrolling) {
					return -1;
				}
			} else {
				// draw and space the lines with the small font
				textBlock.setFont(alt);
				font = alt;
				singleLineHeight = alt.getHeight();
			}
		}

		g.setColor(color);
		g.setFont(font);
		// A scrolling single line is drawn once with exceptions ignored, and the method returns 0.
		if (mode == 1 && scrolling) {
			try {
				drawLine(g, textBlock.getText(), alignment, x, y, w);
			} catch (Exception e) {
				// ignore
			}
		} else {
			// Update content
			textBlock.setWidth(w);
			
			String line = null;
			// Lines are rewrapped to w and the iteration is reset before each draw.
			textBlock.reset();
			int currY = y;
			// Draw lines of text, but truncate the line if necessary
			while (textBlock.hasMoreElements()) {
				line = textBlock.nextLine();
				if (!scrolling && 
						needsWrap(font, currY, bottom, layout, textBlock.hasMoreElements())) {
					// Truncate the line and append the ellipsis
					line = truncate(line, font, w);
				}
				if (scrolling) {
					// The distance of upper pixel of the currently partially visible line from the upper pixel top of visible screen
					int cut = currY + singleLineHeight - Math.abs(cursor.getY());
					// Draw only text which will be visible
					if (cut > 0 && currY < Math.abs(cursor.getY()) + bottom) {
						drawLine(g, line, alignment, x, currY, w);
					}					
				} else {
					drawLine(g, line, alignment, x, currY, w);					
				}
				// update cumulative height
				cumul += singleLineHeight;
				// move to next line y-pos
				currY += singleLineHeight;
				// stop when the next line no longer fits
				if (currY > bottom - singleLineHeight && textBlock.hasMoreElements() && !scrolling) {
					// This happens only while lines remain, so -1 means text was
					// lost.
					return -1;
				}
			}
		}
		return cumul;
	}


	/**
	 * Render the text with given alignment and coordinates.
	 * 
	 * @param g
	 * @param line text
	 * @param alignment text alignment
	 * @param x x offset
	 * @param y y offset
	 * @param width text width
	 */
	private void drawLine(Graphics g, String line, int alignment, int x, int y, int width) {
		// Only the three top anchors are handled; any other alignment draws nothing.
		if (alignment == (Graphics.TOP | Graphics.LEFT)) {
			g.drawString(line, x, y, alignment);
		} else if (alignment == (Graphics.TOP | Graphics.RIGHT)) {
			// Right-anchored text ends on the last pixel inside the width.
			g.drawString(line, x + width - 1, y, alignment);
		} else if (alignment == (Graphics.TOP | Graphics.HCENTER)) {
			g.drawString(line, x + width / 2, y, alignment);
		}
	}


	/**
	 * @return true if the text is left aligned.
	 */
	public  boolean isLeftAligned() {
		return alignment == (Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * @param v
	 * @return a third of the given value.
	 */
	public int scaleToThird(int v) {
		// Integer division; 10 gives 3.
		return v / 3;
	}
	
	/**
	 * Rewraps to w and returns line height times line count, e.g. 3 lines at 16 px give 48. The
	 * quite flag is unused.
	 */
	public int measureHeight(int w, boolean quite) {
		textBlock.setWidth(w);
		return textBlock.getFont().getHeight() * textBlock.getLineCount();
	}

	public int getLineCount() {
		return textBlock.getLineCount();
	}

	/**
	 * @param font
	 * @param y
	 * @param bottom
	 * @param leading
	 * @param hasMoreElements
	 * @return true if two more lines do not fit above the bottom and there are more lines or leading is above one.
	 */
	private boolean needsWrap(Font font, int y, int bottom, int leading, boolean hasMoreElements) {
		// Example: y 20 with 16 px lines and bottom 52 gives 52, so the next line still fits.
		int measured = y + 2 * font.getHeight();
		boolean truncate = false;
		if (measured > bottom) {
			if (hasMoreElements) {
				truncate = true;
			} else if (leading > 1) {
				truncate = true;
			}
		} 
		return truncate;
	}



	/**
	 * Truncates the line by cutting text and appending an
	 * ellipsis.
	 * @param line the line to truncate
	 * @param font the font to use when truncating
	 * @param width the width of the restriction
	 * @return the line with the ellipsis appended, shortened to fit if needed
	 */
	private  String truncate(String line, Font font, int width) {
		// Append the text
		StringBuffer buff = new StringBuffer(line);
		// The ellipsis is always appended, even when the line already fits.
		buff.append(ellipsis);
		// Remove characters before the ellipsis until it fits
		while (font.stringWidth(buff.toString()) > width && 
				!(buff.length() <= this.ellipsis.length())) {
			// Deletes the character just before the ellipsis, so text is cut from the end. The
			// loop stops once only the ellipsis is left, even if that is still too wide.
			buff.deleteCharAt(buff.length() - this.ellipsis.length() - 1);
		}
		return buff.toString();
	}

	/**
	 * Calculates width of the label text with the current font.
	 */
	public int getTextHeight() {
		// Returns 0 when there is no text block.
		if (textBlock == null) {
			return 0;
		}
		return textBlock.getTextWidth();
	}


	/**
	 * @param mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}


	/**
	 * @param s
	 */
	public void applyStyle(ThemeRegistry s) {
		// Font, anchor and colour all come from the palette named by this block's style.
		StyledLabel obj = s.getPalette(this.styleName);
		textBlock.setFont(obj.getFont());
		alignment = obj.getAnchor();
		color = obj.getColor();
	}

}
