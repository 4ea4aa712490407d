/*
 * Static helpers that ignore their arguments and return null, so none of the three methods yields
 * a DirectGraphics or an Image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    
    /**
     * Callers must check for a null result before drawing through it.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return null;
    }
    
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) throws NullPointerException, IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return null;
    }
    
    public static Image createImage(int width, int height, int fillColor) throws IllegalArgumentException {
        return null;
    }
}
