package com.nokia.mid.appl.mupe.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font for canvas text: the phone's system fonts (a named bitmap font falls back to the
 * system's medium font).
 */
public class CustomFont {
    private final Font font;

    private CustomFont(Font font) {
        this.font = font;
    }

    public static CustomFont getFont(int face, int style, int size) {
        return new CustomFont(Font.getFont(face, style, size));
    }

    /** A named font; null when the phone has none by that name, so the caller uses a system font. */
    public static CustomFont getFont(FontListener listener, String name) {
        return null;
    }

    public void addListener(FontListener l) {
    }

    public void removeListener(FontListener l) {
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int substringWidth(String s, int offset, int len) {
        return font.substringWidth(s, offset, len);
    }

    public void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(font);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawSubstring(Graphics g, String s, int offset, int len, int x, int y) {
        g.setFont(font);
        g.drawSubstring(s, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
