/*
 * Holds the face, size, style and anchor flags for drawing text, and builds an LCDUI Font from the
 * first three on each getFont call. Type 1 replaces the default face and style with 1 and 16. The
 * color is always set to 0.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle extends TextStyle2 {

    private int face  = Font.FACE_SYSTEM;
    private int size  = 64;
    private int style = Font.STYLE_PLAIN;
    private int flags = Graphics.TOP | Graphics.LEFT;

    public TextStyle(int type, String name) {
        super(name);
        if (type == 1) {
            this.face = 1;
            this.style = 16;
        }
        this.setColor(0);
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final void setFace(int face) {
        this.face = face;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setFlags(int flags) {
        // TOP is always added, so setFlags(Graphics.HCENTER) stores HCENTER | TOP.
        this.flags = flags | Graphics.TOP;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final Font getFont() {
        return Font.getFont(this.size, this.face, this.style);
    }
}
