package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;

/**
 * Represents a piece of text with a specific
 * composition style determined by an external menu
 * reference.
 */
public final class TextStyle extends Region {

    /**
     * Font style
     */
    private int style = 0;

    /**
     * Font face
     */
    private int face = Font.FACE_PROPORTIONAL;

    /**
     * Rendering size of text
     */
    private int size = 0;

    /**
     * Anchoring type for rendering logic
     */
    private int anchor = 20;

    /**
     * Constructs a new style
     * @param kind of style, can be switch on or off
     * @param name tagged to this style
     */
    public TextStyle(final int kind, final String name) {
        // Only kind 1 gives a bold, large style. Any other kind keeps style 0 and size 0, which in
        // MIDP are STYLE_PLAIN and SIZE_MEDIUM.
        super(name);

        if (kind == 1) {

            style = Font.STYLE_BOLD;
            size = Font.SIZE_LARGE;
        }
        // The default anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
        setBase(0);
    }

    /**
     * Sets this style's preferred font face
     * @param f preferred
     */
    public final void setFace(int f) {

        face = f;
    }

    /**
     * Sets this style's font style
     * @param s to set
     */
    public final void setStyle(int s) {

        style = s;
    }

    /**
     * Sets this style's preferred font size
     * @param s font size
     */
    public final void setSize(int s) {

        size = s;
    }

    /**
     * Sets the anchoring of the line within its parent,
     * the top flag is always added
     * @param a of horizontal  position of line
     */
    public final void setAnchor(int a) {

        // 0x10 is Graphics.TOP, so every anchor is a TOP combination. This matters because
        // TextItem.drawAligned() only recognises TOP | LEFT, TOP | RIGHT and TOP | HCENTER.
        anchor = a | 0x10;
    }

    /**
     * Returns the anchoring of the line
     * @return anchor value
     */
    public final int getAnchor() {

        return anchor;
    }

    /**
     * Creates an appropriate font for this style
     * @return Font
     */
    public final Font getFont() {

        // MIDP may return the closest font it supports rather than an exact match.
        return Font.getFont(face, style, size);
    }
}
