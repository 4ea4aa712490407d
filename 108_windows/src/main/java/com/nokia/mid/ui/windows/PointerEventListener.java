package com.nokia.mid.ui.windows;

/**
 * <p>The <code>PointerEventListener</code> interface is used to notify the client
 * whenever a pointer is pressed, released or dragged.
 *
 * </p>
 *
 */
public interface PointerEventListener {

    /**
     * This method is called whenever any pointer has been pressed on the specified
     * <code>Window</code> instance.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param x The relative x position within the <code>Window</code>, where
     *          the event occurred.
     *
     * @param y The relative y position within the <code>Window</code>, where
     *          the event occurred.
     *
     */
    public void pointerPressed(Window window, int x, int y);

    /**
     * This method is called whenever any pointer has been dragged inside the specified
     * <code>Window</code> instance.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param x The relative x position within the <code>Window</code>, where
     *          the event occurred.
     *
     * @param y The relative y position within the <code>Window</code>, where
     *          the event occurred.
     *
     */
    public void pointerDragged(Window window, int x, int y);

    /**
     * This method is called whenever any pointer has been released inside the specified
     * <code>Window</code> instance.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param x The relative x position within the <code>Window</code>, where
     *          the event occurred.
     *
     * @param y The relative y position within the <code>Window</code>, where
     *          the event occurred.
     *
     */
    public void pointerReleased(Window window, int x, int y);

}
