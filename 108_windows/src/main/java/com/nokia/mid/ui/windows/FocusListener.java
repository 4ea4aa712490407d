package com.nokia.mid.ui.windows;

/**
 * <p>The <code>FocusListener</code> interface is used to notify the client
 * when the window gets or loses the focus.
 *
 */
public interface FocusListener {

    /**
     * This method is called whenever the focus is gained or lost for the
     * <code>Window</code> instance.
     *
     * @param window The <code>Window</code> instance for which the focus was
     *               gained or lost.
     *
     * @param isFocused The boolean value indicating whether the focus is gained
     *                  (true) or lost (false).
     *
     */
    public void focusChanged(Window window, boolean isFocused);

}
