package com.nokia.mid.ui.windows;

/**
 * <p>The <code>VisibilityListener</code> interface is used to notify the client
 * when the visibility status of a <code>Window</code> instance changes.
 *
 */
public interface VisibilityListener {

    /**
     * This method is called whenever visibility status is changed for the
     * <code>Window</code> instance.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param isVisible The boolean value indicating a new visibility status of
     *                  the <code>Window</code> instance.
     *
     */
    public void visibilityChanged(Window window, boolean isVisible);

}
