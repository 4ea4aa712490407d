package com.nokia.mid.appl.intro;

/**
 * What a Screen may ask of the canvas hosting it. MainCanvas implements it.
 */
public interface CanvasHost
{

    /**
     * Returns the current screen, or null if none.
     */
    public Screen currentScreen();

    /**
     * Pops the current screen.
     */
    public void popScreen();

    /**
     * Requests a repaint.
     */
    public void requestRepaint();

    /**
     * Returns the width of the canvas.
     */
    public int screenWidth();

    /**
     * Returns the height of the canvas.
     */
    public int screenHeight();
}
