/*
 * Text label whose font is built on demand from face, style and size fields. An anchor argument of
 * 1 picks style 1 at size 16, any other value keeps the defaults, and padding is always 0. The
 * argument is not stored as the drawing anchor.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StyledLabel extends Item2 {

    public StyledLabel(int anchor, String txt) {
        super(txt);
        if (anchor == 1) {
            this.style = 1;
            this.size = 16;
        }
        setPadding(0);
    }
    /**
     * Field initializers run after super() but before the constructor body, so the values set
     * there are not overwritten.
     */
    private int style = 0;
    private int size = 0;
    private int face = 64;
    private int anchor = Graphics.TOP | Graphics.LEFT;

    public void setSize(int size) {
        this.size = size;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setFace(int face) {
        this.face = face;
    }

    /**
     * TOP is always added, so callers choose only the horizontal anchoring.
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor | Graphics.TOP;
    }

    public int getAnchor() {
        return anchor;
    }

    public Font getFont() {
        return Font.getFont(face, style, size);
    }
}
