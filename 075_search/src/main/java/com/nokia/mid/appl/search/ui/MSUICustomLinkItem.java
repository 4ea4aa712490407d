package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.util.TextElement;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xhtml.XHTMLParser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * MSUICustomLinkItem can be used to create line(s) of formatted text. This text
 * can contain underlined links, non underlined text and plural text with line
 * feeds etc. (text can be formatted). This Item can be focused unless it is a
 * plain item.
 */
public class MSUICustomLinkItem extends BaseCustomItem {

	/**
	 * Item type - none. General item with link.
	 */
	public static final int TYPE_NONE = 0;

	/**
	 * Item type - link. Item with link to URL.
	 */
	public static final int TYPE_LINK = 1;

	/**
	 * Item type - dial. Item with dial.
	 */
	public static final int TYPE_DIAL = 2;

	/**
	 * Item type - add contact. Item with Add contact link.
	 */
	public static final int TYPE_ADD_CONTACT = 3;

	/**
	 * Item type - plain. This is just normal item.
	 */
	public static final int TYPE_PLAIN = 4;

	// text to display
	protected String text = null;
	// CustomItemListener
	CustomItemListener listener;
	// focus value
	boolean highlighted = false;
	// used font
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
			Font.SIZE_SMALL);
	Displayable displayable;
	boolean lineAfter;
	boolean lineBefore;
	boolean textsValid;
	private int maxRows = 0;
	private int linkType = TYPE_NONE;
	private TextElement[] parsedTags = null;
	private Object[] wrappedLines = null; // is Array of TextElement -arrays

	/**
	 * Constructor for the empty linkitem.
	 *
	 * @param label
	 * @param type
	 */
	public MSUICustomLinkItem(final String label, String text, final int type,
			final MSUIComponent component, final Displayable displayable) {
		this(label, text, type, component, displayable, TYPE_NONE);

	}

	/**
	 * Constructor for the LinkItem. This is link to some URL, dial number, add
	 * contact etc.
	 *
	 * @param label the label (title)
	 * @param text string which can contain formatting tags
	 */
	public MSUICustomLinkItem(final String label, String text, final int type,
			final MSUIComponent component, final Displayable displayable, final int linkType) {
		super(label, component);
		// A localized text tag on the component overrides the text argument. It must be resolved
		// before parseTags below uses this.text.
		if (component != null && component.getLocalizedtext_tag() != null) {
			text = UiTexts.getInstance().getLocalized(component.getLocalizedtext_tag(), null);
		}
		this.text = text;
		this.displayable = displayable;
		this.linkType = linkType;
		// Only plain items switch to the non-underlined font. This has to happen before parseTags,
		// because tags are measured with the current font.
		if (getLinkType() == MSUICustomLinkItem.TYPE_PLAIN)
			initFont();
		parsedTags = XHTMLParser.parseTags(this.text, font);
	}

	/**
	 * Initializes normal font
	 */
	private void initFont() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	/**
	 * Sets font for the item.
	 *
	 * @param font
	 */
	public void setFont(final Font font) {
		// Setting an equal font does nothing, which avoids reparsing. A new font changes element
		// widths, so the wrapped lines must be rebuilt.
		if (font != null && !font.equals(this.font)) {
			this.font = font;
			textsValid = false;
			parsedTags = XHTMLParser.parseTags(this.text, this.font);
		}

	}

	/**
	 * Sets lineAfter attribute of the item
	 *
	 * @param lineAfter
	 */
	public void setLineAfter(final boolean lineAfter) {
		this.lineAfter = lineAfter;
	}

	/**
	 * Defines if new line should be added after this item.
	 *
	 * @return true if line is needed after this item.
	 */
	public boolean isLineAfter() {
		return lineAfter;
	}

	/**
	 * Sets lineBefore attribute of the item
	 *
	 * @param lineBefore
	 */
	public void setLineBefore(final boolean lineBefore) {
		this.lineBefore = lineBefore;
	}

	/**
	 * Defines if new line should be added before this item.
	 *
	 * @return true if line is needed before this item.
	 */
	public boolean isLineBefore() {
		return lineBefore;
	}

	/**
	 * Sets the UI component of this item.
	 *
	 * @param component
	 */
	public void setMyComponent(final MSUIComponent component) {
		// A null or equal component is ignored, so the current one is kept.
		if (component == null || component.equals(this.component)) {
			return;
		} else {
			this.component = component;
		}
	}

	/**
	 * Sets the listener that receives the key events of this item.
	 *
	 * @param listener
	 */
	public void setCustomItemListener(final CustomItemListener listener) {
		this.listener = listener;
	}

	/** Returns min/preferred width of link item */
	protected int getMinContentWidth() {
		// The minimum size equals the preferred size, so the item never shrinks below full width
		// or its wrapped height.
		return getPrefContentWidth(0);
	}

	/** Returns min/preferred height of link item */
	protected int getMinContentHeight() {
		return getPrefContentHeight(0);
	}

	protected int getPrefContentWidth(int showNumCols) {
		// For example, a 240 px wide displayable with an 8 px scrollbar gives 232.
		return displayable.getWidth() - ((scrolled) ? scrollbarWidth : 0);
	}

	protected int getPrefContentHeight(int showNumCols) {
		// Height is wrapped lines times font height, plus one extra line each for lineBefore and
		// lineAfter. For example, 3 lines at 14 px with both flags set gives 70.
		if (!textsValid)
			updateTexts();
		// If text is empty, height is zero
		// Otherwise is the size of textdata (+linebreaks if needed).
		if (wrappedLines.length > 0)
			return font.getHeight() * wrappedLines.length
					+ (lineAfter ? font.getHeight() : 0)
					+ (lineBefore ? font.getHeight() : 0);
		else
			return 0;

	}

	/**
	 * Returns the indentation for CustomItem's items
	 */
	public int getTextPos() {
		return 0;
	}

	/**
	 * Wrapping is cached until textsValid is cleared by a change of font, width, scrollbar or
	 * maxRows.
	 */
	public void updateTexts() {
		if (!textsValid) {
			int w = getPrefContentWidth(0) - getTextPos();
			wrappedLines = TextWrapUtil.wrapTextElements(parsedTags, w,
					maxRows, true);

			textsValid = true;
		}
	}

	// Colour value -69 means that no colour has been set.
	// Alignment values: 0 left, 1 right, 2 center.
	protected void paint(final Graphics g, final int w, final int h) {
		// The caller's colour is restored at the end, so the graphics state is left as it was
		// found.
		int tempColor = g.getColor();
			updateTexts();

		if (highlighted) {
			// Draw the background color
			if (this.getMSUIComponent() != null) {
				if (this.getMSUIComponent().getBackGroundColor() != -69) {
					g.setColor(this.getMSUIComponent().getBackGroundColor());
					g.fillRect(0, 0, getPrefContentWidth(0), getHeight());
				}
			}
			int hightLightColor = -69;

			MSUILink link = (MSUILink) this.getMSUIComponent();
			if (link != null) {
				hightLightColor = link.getHightLightColor();
			}

			if (hightLightColor != -69) {
				g.setColor(hightLightColor);
			} else {
				// if this is focusable item set the background color
				g.setColor(SearchMIDlet.getDisplay().getColor(
						Display.COLOR_HIGHLIGHTED_BACKGROUND));
			}

			// The highlight starts one line down when lineBefore reserves an empty line.
			int y = (lineBefore ? font.getHeight() : 0);
			// if this is focusable item set the background height
			// Keep in mind that this item can be multiple row item!
			for (int i = 0; i < wrappedLines.length; i++) {
				TextElement[] t = (TextElement[]) wrappedLines[i];
				int totalWidth = getPrefContentWidth(0);
				// Every row is highlighted across the full width except the last, which is only as
				// wide as its text plus the indentation.
				if (i == wrappedLines.length - 1) {
					// calculate the width of the last row
					totalWidth = getTextPos();
					for (int c = 0; c < t.length; c++) {
						totalWidth += t[c].getWidth();
					}
				}
				// In right-to-left layouts, alignments 0 and 1 swap sides. Centred bars stay the
				// same.
				if (Phone.isAlignmentLeftToRight()) {
					if (getAlignment() == 1) {
						g.fillRect(getPrefContentWidth(0) - totalWidth, y,
								totalWidth, font.getHeight());
					} else if (getAlignment() == 0) {
						g.fillRect(0, y, totalWidth, font.getHeight());
					} else if (getAlignment() == 2) {
						// For example, a width of 232 and a row of 100 puts the bar at x = 66.
						g.fillRect((getPrefContentWidth(0) - totalWidth) / 2, y, totalWidth, font
								.getHeight());
					}
				} else {
					if (getAlignment() == 0) {
						g.fillRect(getPrefContentWidth(0) - totalWidth, y,
								totalWidth, font.getHeight());
					} else if (getAlignment() == 1) {
						g.fillRect( 0, y, totalWidth, font.getHeight());
					} else if (getAlignment() == 2) {
						g.fillRect((getPrefContentWidth(0) - totalWidth) / 2, y, totalWidth, font
								.getHeight());
					}
				}

				y += font.getHeight();
			}
		} else {
			if (this.getMSUIComponent() != null) {
				if (this.getMSUIComponent().getBackGroundColor() != -69) {
					g.setColor(this.getMSUIComponent().getBackGroundColor());
					g.fillRect(0, 0, getPrefContentWidth(0), getHeight());
				}
			}
		}

		drawText(g);

		g.setColor(tempColor);
	}

	/** Called to draw the icons */
	public void drawIcon(final Graphics g) {

		Phone.isAlignmentLeftToRight();

	}

	/** Called to draw the texts */
	public void drawText(final Graphics g) {
		int tempColor = g.getColor();
		Font tempFont = g.getFont();
		g.setFont(this.font);
		// Colour precedence is the component colour unless it is -69. Otherwise plain items use
		// black and other items use the display's highlighted background colour.
		if (!highlighted) {
			if (this.component != null
					&& !highlighted
					&& this.component.textColor != -69) {
				g.setColor(this.component.textColor);
			} else {
				if (getLinkType() == MSUICustomLinkItem.TYPE_PLAIN) {
					g.setColor(0);
				} else {
					g.setColor(SearchMIDlet.getDisplay().getColor(
							Display.COLOR_HIGHLIGHTED_BACKGROUND));
				}
			}
		} else {
			if (this.component != null
					&& this.component.highlightTextColor != -69) {
				g.setColor(this.component.highlightTextColor);
			} else {
				g.setColor(SearchMIDlet.getDisplay().getColor(
						Display.COLOR_HIGHLIGHTED_FOREGROUND));
			}
		}

		int y = (lineBefore ? font.getHeight() : 0);

		if (wrappedLines != null && wrappedLines.length > 0) {
			for (int i = 0; i < wrappedLines.length; i++) {
				TextElement[] t = (TextElement[]) wrappedLines[i];
				if (t == null || t.length == 0) {
					continue;
				}

				// Stop at the first line below the clip area, unless shown in a Form
				if (y + g.getTranslateY() - t[0].getFont().getHeight() > g
						.getClipHeight()) {

					if (!(this.displayable instanceof Form)) {
						break;
					}
				}
				// Lines above the visible area are skipped, but y still advances so later lines
				// keep their positions.
				if (y + t[0].getFont().getHeight() + g.getTranslateY() < 0) {
					if (i == 0) {
						y += t[0].getFont().getBaselinePosition() - 1;
					}
					y += t[0].getHeight();
					continue; // Not visible yet
				}

				// Calculate the pixels where to start drawing the text
				int xPos = getTextPos();
				int totalWidth = getWidth();
				if (getAlignment() == 1) {
					// Right alignment starts at the right edge. Elements are drawn in reverse
					// order with a RIGHT anchor.
					xPos = totalWidth - xPos;
				} else if (getAlignment() == 2) {
					// Calculate the total width of this row
					totalWidth = 0;
					for (int c = 0; c < t.length; c++) {
						totalWidth += t[c].getWidth();
					}
					xPos = (getWidth() - xPos - totalWidth) / 2;
				}

				if (i == 0) {// first line
					// Elements are painted with a BASELINE anchor, so the first line moves y down
					// to the baseline. Later lines only add the line height.
					y += t[0].getFont().getBaselinePosition() - 1;
				}

				// Mirror the start position for right-to-left layouts
				if (!Phone.isAlignmentLeftToRight()) {
					// Mirrors the start x for right-to-left layouts, so left and right alignment
					// draw from opposite edges.
					xPos = getWidth() - xPos - 2;
				}

				for (int c = 0; c < t.length; c++) {
					// This is true when this element and the previous one are both underlined. It
					// tells paint that the element continues the previous underlined run.
					boolean nextLineIsInSameLink = (c > 0 ?
							t[c].getFont().isUnderlined()
							&&
							t[c - 1].getFont().isUnderlined() : false);
					if (Phone.isAlignmentLeftToRight()) {
						if (getAlignment() == 2) {
							// The text is painted by element here...
							t[c].paint(g, xPos, y, Graphics.BASELINE | Graphics.LEFT,
									nextLineIsInSameLink);
							xPos += t[c].getWidth();
						} else if (getAlignment() == 0) {
							// The text is painted by element here...
							t[c].paint(g, xPos, y, Graphics.BASELINE | Graphics.LEFT,
									nextLineIsInSameLink);
							xPos += t[c].getWidth();
						} else if (getAlignment() == 1) {
							// The text is painted by element here...
							t[t.length - 1 - c].paint(g, xPos - 1, y,
									 Graphics.BASELINE | Graphics.RIGHT, nextLineIsInSameLink);
							xPos -= t[t.length - 1 - c].getWidth();

						}
					} else { // RTL
						if (getAlignment() == 2) {
							// The text is painted by element here...
							t[c].paint(g, xPos - 1, y, Graphics.BASELINE | Graphics.RIGHT,
									nextLineIsInSameLink);
							xPos -= t[c].getWidth();
						} else if (getAlignment() == 0) {
							// The text is painted by element here...
							t[c].paint(g, xPos - 1, y, Graphics.BASELINE | Graphics.RIGHT,
									nextLineIsInSameLink);
							xPos -= t[c].getWidth();

						} else if (getAlignment() == 1) {
							t[t.length - 1 - c].paint(g, xPos, y, Graphics.BASELINE | Graphics.LEFT,
									nextLineIsInSameLink);
							xPos += t[t.length - 1 - c].getWidth();
						}
					}
				}
				y += t[0].getHeight();
			}
		}

		g.setFont(tempFont);
		g.setColor(tempColor);
	}

	/**
	 * Called when the traversal occurs to this item
	 */
	protected boolean traverse(final int dir, final int viewportWidth,
			final int viewportHeight, final int[] visRect_inout) {

		// Plain items forward every traversal to the listener and report it as handled.
		if (getLinkType() == MSUICustomLinkItem.TYPE_PLAIN) {

			if (listener != null) {
				listener.keyPressEvent(dir, this);
			}
			return true;
		}

		// The first traversal into a non-plain item only turns on the highlight and consumes the
		// event.
		if ((highlighted == false)
				&& !(getLinkType() == MSUICustomLinkItem.TYPE_PLAIN)) {
			highlighted = true;
			return true;
		}

		if (listener == null)
			return false;

		// Once highlighted, only left and right go to the listener. Other directions return false,
		// so focus can leave the item.
		switch (dir) {
		case Canvas.LEFT:
			listener.keyPressEvent(dir, this);
			return true;
		case Canvas.RIGHT:
			listener.keyPressEvent(dir, this);
			return true;
		default:
			return false;
		}
	}

	/** Called when the traversal out from this item occurs */
	protected void traverseOut() {
		highlighted = false;
	}

	/**
	 * Called when the user hits some key when this item is focused
	 */
	protected void keyPressed(final int keyCode) {
		// Keys other than left and right are not forwarded, but they still cause a repaint.
		int gameAction = getGameAction(keyCode);
		if (listener == null)
			return;

		switch (gameAction) {
		case Canvas.LEFT:
			listener.keyPressEvent(gameAction, this);
			break;
		case Canvas.RIGHT:
			listener.keyPressEvent(gameAction, this);
		}
		repaint();
	}

	public void renderItem(final Graphics g, final int width, final int height) {
		paint(g, width, height);
	}

	public void changeSize(final int w, final int h) {
		// Only a width change invalidates wrapping. A height change alone is ignored.
		if (w != getWidth()) {
			textsValid = false;
			sizeChanged(w, h);
		}
	}

	/**
	 * Reserves room for a scrollbar of the given width.
	 *
	 * @param scrollbarWidth
	 */
	public void scrollBarAdded(final int scrollbarWidth) {

		// A second call is ignored, so the first width is kept until removeScrollBar.
		if (scrolled)
			return;

		this.scrollbarWidth = scrollbarWidth;
		scrolled = true;
		textsValid = false;
	}

	public void removeScrollBar(final int width) {

		if (!scrolled)
			return;

		scrollbarWidth = 0;
		scrolled = false;
		textsValid = false;
	}

	public int getLinkType() {
		return linkType;
	}

	/**
	 * Plain items are never focusable, whatever the base class reports.
	 */
	public boolean isFocusableItem() {
		// plain items are not focusable
		if (getLinkType() == TYPE_PLAIN) {
			return false;
		} else {
			return super.isFocusableItem();
		}
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		// Only an actual change invalidates the cached wrapping.
		if (maxRows != this.maxRows) {
			this.maxRows = maxRows;
			textsValid = false;
		}
	}
}
