/*
 * Wraps a mutable off-screen Image of the given size and the Graphics that draws into it, plus a
 * ready flag that starts true and changes only through setReady.
 */
package com.nokia.mid.appl.golf;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer
{
    Image image;
    Graphics graphics;
    boolean ready;

    public OffscreenBuffer(int w, int h)
    {
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
        ready = true;
    }

    public Image getImage()
    {
        return image;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public Graphics getGraphics()
    {
        return graphics;
    }
}
