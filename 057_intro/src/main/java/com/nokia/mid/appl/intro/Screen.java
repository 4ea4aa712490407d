package com.nokia.mid.appl.intro;

import javax.microedition.lcdui.Graphics;

/**
 * A layer on the main canvas's screen stack. Only the topmost screen is updated, painted and given
 * keys.
 */
public interface Screen
{

    /**
     * Called when the screen should enter the current global context.
     */
    public void enter( CanvasHost host );

    /**
     * Updates the screen state. Might be called regularly.
     */
    public void update();

    /**
     * Paints the screen.
     */
    public void paint( Graphics g );

    /**
     * Lets the screen process a key event. Implementations should return true
     * if they handled the event, or false to pass it up to the main canvas.
     */
    public boolean onKey( int keyCode );
    
    /**
     * Screen implements modal behaviour (i.e., blocks UI etc).
     */
    public boolean isModal();
}
