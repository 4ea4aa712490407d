/*
 * Holds a string together with the font used to measure and draw it, keeping its pixel width
 * current whenever the text or font changes, and paints it in that font while leaving the Graphics
 * font as it found it.
 */
package com.nokia.mid.appl.search.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A piece of text drawn in a single font.
 */
public class TextElement {

    private int width = 0;
    private int height = 0;
    private Font font = null;
    private String text = null;
    private int spaceWidth = 0;

    public TextElement(String str, Font f) {
        setText(str);
        setFont(f);
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        paint(g, x, y, anchor, false);
    }

    public void paint(Graphics g, int x, int y, int anchor,
            boolean addStartingBlank) {
        if (getText() == null) {
            return;
        }
        // Empty text measures 0 wide, so nothing is drawn for it.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (getFont() == null) {
            return;
        }
        Font f = g.getFont();
        g.setFont(getFont());
        //draw the string
        if (addStartingBlank) {
            // The leading space is drawn spaceWidth pixels further left, so with a left anchor the
            // text itself still starts at x; for example, x of 10 and a space 3 wide start the
            // drawn string at 7.
            g.drawString(" " + getText(), x - spaceWidth, y, anchor);
        } else {
            g.drawString(getText(), x, y, anchor);
        }
        g.setFont(f);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        this.font = f;
        // f must not be null, because its space width is read at once.
        spaceWidth = font.charWidth(' ');
        updateWidth();
    }

    public int getHeight() {
        if (getFont() != null) {
            return getFont().getHeight();
        } else {
            return height;
        }
    }

    public int getWidth() {
        return width;
    }

    public String getText() {
        return text;
    }

    public void setText(String str) {
        this.text = str;
        updateWidth();
    }

    /** Returns whether there's several words in text
     */
    public boolean containsSeveralWords() {
        if (getText().indexOf(" ") != -1) {
            return true;
        }
        return false;
    }

    public String toString() {
        return getText();
    }

    private void updateWidth() {
        width = text != null && font != null ? font.stringWidth(text) : 0;
    }
}
