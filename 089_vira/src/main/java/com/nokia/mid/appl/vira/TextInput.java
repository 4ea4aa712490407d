/*
 * Draws a text field as a Toggle: the text is painted through a TextPanel inside margins, with
 * bevel lines around it and a tiled image when highlighted. The margins used by paintText, 5 at
 * the sides and 4 at top and bottom, plus a 2-pixel box edge, are also applied in setTextBounds,
 * so the area handed to the TextPanel matches where the text is painted. setText and
 * setItemListener pass the current menu, the default text and the bounds on to the TextPanel.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Control presenting a text box
 */
public final class TextInput extends Toggle {

    // Current action listener
    private Menu itemListener = null;
    // Object painting the text
    private TextPanel textPainter = null;
    // Selection state
    private boolean selected = false;
    // Default text
    private String text = null;
    // Box image
    private static Image background = null;
    // Enabled flag
    private boolean enabled = true;

    // Area definition
    private ClipRect textBounds = null;

    /**
     * The box image is static, so it is loaded once and shared by every instance.
     */
    public TextInput() {
        textPainter = new TextPanel();
        // Load box image
        if (background == null) {
            background = Images.load("/black_box.png");
        }
    }

    public final void setVisibleFlag(boolean visible) {
        super.setVisibleFlag(visible);
    }

    public final void addItem(TextItem textItem) {
        textPainter.addItem(textItem);
    }

    public final void paint(int originX, int originY, int clipWidth, int clipHeight, Graphics g, PaintContext context) {
        // Text is painted first, so the lines and background drawn afterwards appear on top of it.
        paintText(originX, originY, clipWidth, clipHeight, g);
        int boxMargin = 2;
        // White top and left edges.
        g.setColor(0xffffff);
        g.drawLine(originX, originY, originX + clipWidth, originY);
        g.drawLine(originX, originY, originX, originY + clipHeight);
        // Black lines one pixel inside those edges.
        g.setColor(0x000000);
        g.drawLine(originX + 1, originY + 1, originX + clipWidth - 1, originY + 1);
        g.drawLine(originX + 1, originY + 1, originX + 1, originY + clipHeight - 1);

        // Dark bottom and right edges.
        g.setColor(0x0);
        g.drawLine(originX + clipWidth, originY + clipHeight - 1, originX, originY + clipHeight - 1);
        g.drawLine(originX + clipWidth - 1, originY + clipHeight, originX + clipWidth - 1, originY);

        paintBackground(originX, originY, clipWidth, clipHeight, g);
        // White inner bottom and right lines, inset by the box margin.
        g.setColor(0xffffff);
        g.drawLine(originX + clipWidth - boxMargin, originY + clipHeight - boxMargin, originX, originY + clipHeight - boxMargin);
        g.drawLine(originX + clipWidth - boxMargin, originY + clipHeight - boxMargin, originX + clipWidth - boxMargin, originY);
    }

    private void paintBackground(int originX, int originY, int clipWidth, int clipHeight, Graphics g) {
        // If highlighted, paint background image:
        if (super.isHighlighted()) {

            // Tiling starts at the origin offset by the image size, not at the origin itself.
            int right = originX + background.getWidth();
            int bottom = originY + background.getHeight();
            // Paint along the width
            for (int i = 0; i < clipWidth; i++) {
                // Steps one pixel at a time, clipWidth times, along one row.
                g.drawImage(background, right + i, bottom, Graphics.TOP | Graphics.LEFT);
            }
            // Paint along the height
            for (int i = 0; i < clipHeight; i++) {
                // Steps one pixel at a time, clipHeight times, down one column.
                g.drawImage(background, right, bottom + i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintText(int originX, int originY, int clipWidth, int clipHeight, Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight = font.getHeight();
        int textMargin = 5;
        // True when the small system font plus the top and bottom margins of 5 needs more height
        // than the box has.
        boolean areaLessThanText = (fontHeight + textMargin + textMargin > clipHeight);
        if (areaLessThanText) {
            // Centres one line of text vertically. For example, with a font height of 14 and a box
            // height of 20, 24 exceeds 20, so the text moves down by (14 - 20) / 2 = -3 negated,
            // that is by 3.
            originY = originY - ((fontHeight - clipHeight) / 2);
            textPainter.paint(originX + textMargin, originY, clipWidth - textMargin - textMargin, fontHeight, g);
        } else {
            // Insets by 5 at each side and by 4 at top and bottom.
            textPainter.paint(originX + textMargin, originY + textMargin - 1, clipWidth - textMargin - textMargin, clipHeight - (textMargin - 1) - (textMargin - 1), g);
        }

    }

    /**
     * The menu is stored so setText can give it to the TextPanel again.
     */
    public final void setItemListener(Menu itemListener) {
        this.textPainter.setMenu(itemListener);
        this.itemListener = itemListener;
    }

    public final void setText(String text) {
        // Passes the default text from setDefaultText along with the new text.
        this.textPainter.setText(text, this.text);
        this.textPainter.setMenu(this.itemListener);
        // If bounds defined, set it again
        if (textBounds != null) {
            // Bounds set earlier are applied again after the text changes.
            textPainter.setArea(textBounds);
        }
    }

    public final String getText() {
        String result = null;
        if (textPainter != null) {
            result = textPainter.getText();
        }
        return result;
    }

    /**
     * Acts only on null; an empty string is left alone.
     */
    public final void clearTextIfEmpty() {
        if (getText() == null) {
            setText("");
        }
    }

    public final void setEnabled(boolean state) {
        this.enabled = state;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    final void setSelected(boolean state) {
        this.selected = state;
    }

    /**
     * Stored only and passed to the TextPanel on the next setText.
     */
    final void setDefaultText(String text) {
        this.text = text;
    }

    public final void setTextBounds(ClipRect area) {
        // Text is painted using horizontal margins
        int textMargin = 5;
        int boxMargin = 2;

        // For example, an area of (0, 0, 100, 30) gives (7, 6, 86, 18): the box margin of 2 and
        // the text margin on each side, with 4 used vertically.
        this.textBounds = new ClipRect(area.x + boxMargin + textMargin,
                area.y + boxMargin + (textMargin - 1),
                area.width - boxMargin - boxMargin - textMargin - textMargin,
                area.height - boxMargin - boxMargin - (textMargin - 1) - (textMargin - 1));
        // Tell text panel about bounds
        textPainter.setArea(this.textBounds);
    }
}
