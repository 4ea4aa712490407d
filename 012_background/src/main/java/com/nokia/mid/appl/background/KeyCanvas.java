/*
 * Full-screen GameCanvas that forwards show, hide, key-press and key-release notifications to one
 * CanvasListener. super(false) keeps key events delivered, and the released key's code is dropped.
 * getGraphics is made public so the screen can draw to the off-screen buffer.
 */
package com.nokia.mid.appl.background;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class KeyCanvas extends GameCanvas
{
    private CanvasListener listener;
    public KeyCanvas(CanvasListener listener)
    {
        super(false);
        this.listener = listener;
        setFullScreenMode(true);
    }

    public final Graphics getGraphics()
    {
        return super.getGraphics();
    }

    protected final void showNotify()
    {
        listener.onShow();
    }

    protected final void hideNotify()
    {
        listener.onHide();
    }

    protected final void keyPressed(int key)
    {
        listener.onKeyPressed(key);
    }

    protected final void keyReleased(int key)
    {
        listener.onKeyReleased();
    }
}
