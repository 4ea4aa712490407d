/*
 * Declares a drawable element with a size, an activation switch that may throw IOException, and a
 * handler rectangle.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface Renderable {

    void paint(int x, int y, int w, int h, Graphics g);
    void setActive(boolean active) throws IOException;
    int getWidth();
    int getHeight();
    void setHandler(Rect h);
}
