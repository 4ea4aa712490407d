/*
 * Callbacks that KeyCanvas forwards for visibility changes, key presses and key releases.
 */
package com.nokia.mid.appl.background;

interface CanvasListener
{
    public abstract void onShow();

    public abstract void onHide();

    public abstract void onKeyPressed(int i);

    public abstract void onKeyReleased();
}
