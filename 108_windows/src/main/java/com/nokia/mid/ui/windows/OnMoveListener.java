package com.nokia.mid.ui.windows;

/**
 *  <p>The <code>OnMoveListener</code> interface is used to notify the client
 *  whenever a window is moved.
 *
 */
public interface OnMoveListener {

    /**
     * This method is called whenever the <code>Window</code> instance has moved.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param newXPos The new x position relative to the parent.
     *
     * @param newYPos The new y position relative to the parent.
     *
     */
    public void movedTo(Window window, int newXPos, int newYPos);

}
