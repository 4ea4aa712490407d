/*
 * Contract for drawable items that paint into a given rectangle, report their size, accept focus
 * and record their owning Rect.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface Widget {
    public void paint(int x, int y, int width, int height, Graphics g);
    public void setFocused(boolean focused) throws IOException;
    public int getWidth();
    public int getHeight();
    public void setOwner(Rect owner);
}
