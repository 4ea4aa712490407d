/*
 * Holds shared static fonts: the role fields all start as one plain medium system font, with bold
 * and small variants beside it. The drawing helpers skip null text, and the variant taking a font
 * restores the graphics' previous font afterwards.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The fonts the screens use and their text drawing. */
public class TextRenderer {
    /**
     * The role fields below refer to this same Font object; assigning a new font to one of them
     * later leaves the others unchanged.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font defaultFont = font;
    public static Font normalFont = font;
    public static Font listFont = font;
    public static Font menuFont = font;
    public static Font contentFont = font;
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font tipFont = smallFont;

    public static void drawString(String text, int x, int y, int anchor, Graphics g) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }

    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        drawString(text, x, y, anchor, g);
    }

    public static void drawText(String text, int x, int y, int anchor, Font f, Graphics g) {
        Font old = g.getFont();
        g.setFont(f);
        drawString(text, x, y, anchor, g);
        g.setFont(old);
    }
}
