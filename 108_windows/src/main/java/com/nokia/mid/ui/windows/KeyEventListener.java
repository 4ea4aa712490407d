package com.nokia.mid.ui.windows;

/**
 * <p>The <code>KeyEventListener</code> interface is used to notify the client
 * whenever a key is pressed, released or repeated.
 *
 * </p>
 *
 */
public interface KeyEventListener {
    
    /**
     * This method is called whenever a key is pressed.
     *
     * @param window The <code>Window</code> instance for which the focus
     *               is registered.
     *
     * @param keyCode The keyCode of the key that was pressed.
     *
     */
    public void keyPressed(Window window, int keyCode);

    /**
     * This method is called whenever a key is released.
     *
     * @param window The <code>Window</code> instance for which the focus
     *               is registered.
     *
     * @param keyCode The keyCode of the key that was released.
     *
     */
    public void keyReleased(Window window, int keyCode);

    /**
     * This method is called whenever a key is repeated.
     *
     * @param window The <code>Window</code> instance for which the focus
     *               is registered.
     *
     * @param keyCode The keyCode of the key that was repeated.
     *
     */
    public void keyRepeated(Window window, int keyCode);

}
