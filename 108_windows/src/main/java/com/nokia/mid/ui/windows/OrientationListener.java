package com.nokia.mid.ui.windows;

/**
 *  <p>The <code>OrientationListener</code> interface is used to notify
 *  the client whenever the orientation of the device changes. 
 *
 */
public interface OrientationListener {
    
    /**
     * The portrait orientation.
     */
    public static final int ORIENTATION_PORTRAIT = 0;

    /**
     * The landscape orientation.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * The portrait orientation rotated 180 degrees.
     */
    public static final int ORIENTATION_PORTRAIT_180 = 2;

    /**
     * The landscape orientation rotated 180 degrees.
     */
    public static final int ORIENTATION_LANDSCAPE_180 = 3;

    /**
     *  This method is called when the <code>Window</code> instance has changed
     *  orientation.
     *
     * @param window The <code>Window</code> instance for which the event occurred.
     *
     * @param orientation The new orientation type of the device.
     *
     */
    public void orientationChanged(Window window, int orientation);

}
