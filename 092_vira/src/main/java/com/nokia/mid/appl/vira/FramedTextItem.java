package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class providing appropriate display of a line or block of plain text inside
 * a drawn frame.
 */
public final class FramedTextItem extends RequestState {
	/** Stylesheet used. */
	private ResourceRegistry model = null;

	/** What is used to render the text. */
	private ScrollableList textRenderer = null;
	/** Whether text is highlighted. */
	private boolean highlighted = false;
	/**
	 * Caption for the block of text.
	 */
	private String caption = null;

	/** Black box image. */
	static private Image blackBoxImage = null;

	/** Whether visible or not. */
	private boolean visible = true;

	/** Bounds. */
	private Rect bounds = null;

	/**
	 * Creates a new framed text area.
	 */
	public FramedTextItem() {
		
		// Each item gets its own renderer, but the frame's pending image is static and shared by
		// every instance.
		textRenderer = new ScrollableList();
		// The image is loaded only on the first construction and reused afterwards.
		if (blackBoxImage == null) {
			blackBoxImage = ResourceLoader.loadImage("/black_box.png");
		}
	}
	
	/**
	 * 
	 * Sets whether this text item is pending.
	 * 
	 * @param pending boolean pending state
	 */	
	public final void setPending(boolean pending) {
		super.setPending(pending);
	}
	
	public final void addItem(TextBlock item) {
		textRenderer.addItem(item);
	}
	
	
	/**
	 * Painting order matters. Text goes first, then the frame lines over it, then the pending
	 * overlay, and last the inner white edges so they stay on top.
	 */
	public final void draw(int x, int y, int w, int h, Graphics g, Refreshable parent) {
		
		paintText(x, y, w, h, g);
		// draw frame
		g.setColor(0xffffff);
		// Outer top and left edges are white, with a black line one pixel inside them.
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.setColor(0x000000);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
		g.setColor(0x000000);
		// Bottom and right edges are black and drawn one pixel inside the w by h box.
		g.drawLine(x + w, y + h - 1, x, y + h - 1);
		g.drawLine(x + w - 1, y + h, x + w - 1, y);
		// The pending overlay is painted before the last two white lines so it cannot cover them.
		paintBackground(x, y, w, h, g);
		g.setColor(0xffffff);
		g.drawLine(x + w  - 2, y + h - 2, x, y + h - 2);
		g.drawLine(x + w  -2 , y + h - 2, x + w - 2, y);
	}
	
	
	/**
	 * Draws the black box image along the top and left edges while pending.
	 */
	private void paintBackground(int x, int y, int w, int h, Graphics g) {
		// One image is drawn per pixel of width along the top and per pixel of height down the left,
		// offset by one image size.
		if (super.isPending()) {
			for (int i = 0; i< w; i++) {
				g.drawImage(blackBoxImage, x + blackBoxImage.getWidth() + i, y + blackBoxImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			for (int j = 0; j < h; j++) {
				g.drawImage(blackBoxImage, x + blackBoxImage.getWidth(), y + blackBoxImage.getHeight()+ j, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Renders text in the Graphics context.
	 * 
	 * @param g
	 *            Graphics object of Textfield item.
	 */
	private void paintText(int x, int y, int w, int h, Graphics g) {
		int lineheight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
		.getHeight();

		// When the box cannot fit a line plus 10 pixels of padding, exactly one line is painted
		// and shifted by half the shortfall. For example, lineheight 14 and h 20 move y down by 3.
		if ((lineheight + 10) > h) {
			y = y - (lineheight - h) / 2;
			textRenderer.paint(x + 5, y, w - 10, lineheight, g);
		}
		else {
			// The normal case insets 5 pixels on each side and 4 pixels top and bottom.
			textRenderer.paint(x+ 5, y + 4, w - 10, h - 8, g);
		}
	}

	
	/**
	 * Specifies the stylesheet used to display this block of formatted text.
	 * 
	 * @param model
	 *            ResourceRegistry instance from which default style values may
	 *            be retrieved.
	 */
	public final void applyStyleSheet(final ResourceRegistry model) {
		textRenderer.applyStyleSheet(model);
		this.model = model;
	}

	/**
	 * Sets the text displayed within this plain text box.
	 * 
	 * @param text
	 *            String to be displayed in this text box, or null if no text is
	 *            to be displayed.
	 */
	public final void setText(final String text) {
		// The caption is read here, so setCaption must come before setText to take effect.
		textRenderer.setText(text, caption);
		// The stylesheet is re-applied because the new text must pick it up. model is null until
		// applyStyleSheet has run.
		textRenderer.applyStyleSheet(model);
		if (this.bounds != null) {
			textRenderer.applyClipRect(this.bounds); // ensure still correct
		}
	}

	/**
	 * Obtains text currently associated with this box.
	 * 
	 * @return String containing text for this box.
	 */
	public final String getText() {
		String ret = null;
		if (textRenderer != null) {
			ret = textRenderer.getText();
		}
		return ret;
	}

	/**
	 * Ensures textual content has been created.
	 */
	public final void ensureText() {
		if (getText() == null) {
			// After this, getText never returns null.
			setText(""); // ensure not null
		}
	}

	/**
	 * Whether this box is visible in the present context.
	 * 
	 * @param visible
	 *            visible value
	 */
	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	/**
	 * Asks if the item is visible.
	 * 
	 * @return visible value
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Whether text is highlighted.
	 * 
	 * @return highlighted value
	 */
	public final boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Set highlighted value of text.
	 * 
	 * @param value
	 *            of highlighted
	 */
	final void setHighlighted(final boolean value) {
		this.highlighted = value;
	}

	/**
	 * Sets caption of the text.
	 * 
	 * @param caption
	 */
	final void setCaption(final String caption) {
		this.caption = caption;
	}

	/**
	 * Sets the bounds of the text, inset from the given frame bounds.
	 * 
	 * @param bounds
	 *            frame bounds
	 */
	public final void applyClipRect(Rect bounds) {
		
		// The inset is the 2-pixel frame plus the same padding paintText uses. For example,
		// (0,0,100,40) becomes (7,6,86,28).
		this.bounds = new Rect(bounds.x + 2 + 5,
							   bounds.y + 2 + 4,
				               bounds.width - 4 - 10,
				               bounds.height - 4 - 8);
		
		textRenderer.applyClipRect(this.bounds);
	}
}
