/*
 * Holds shared small fonts and a ten-entry table of levels from 10 to 100, and wraps Image
 * creation. loadImage returns null rather than throwing when a resource cannot be read.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    public static final int[] levels = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public ResourceLoader() {
    }

    public static Image createImage(final byte[] data, final int offset, final int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Callers must check for null; only IOException is caught, so other failures still propagate.
     */
    public static Image loadImage(String s) {
        Image image = null;

        try {
            image = Image.createImage(s);
        } catch (IOException ex) {
        }

        return image;
    }
}
