package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class provides support for controlling the device vibrator.
 */
public class DeviceControl 
{
    /**
     * Cleared when vibrate throws IllegalStateException, so later calls stop trying; only
     * enableVibrator can turn it back on.
     */
    private static boolean m_useVibra = true;

    public static void enableVibrator( boolean enable ) {
        m_useVibra = enable;
    }
    public static boolean vibratorEnabled() {
    	return m_useVibra;
    }
    /**
     * Start vibrating the device 
     */
    public static void startVibrator( MIDlet midlet ) {
        try {
            // The flag is checked before the call, so a disabled vibrator never calls vibrate.
            if ( m_useVibra ) {
                Display.getDisplay( midlet).vibrate(100);
            }
        }
        catch ( IllegalStateException e ) { 
            m_useVibra = false;
        }
    }

    /**
     * Stop vibrating the device 
     */
    public static void stopVibrator( MIDlet midlet ) {
        Display.getDisplay( midlet).vibrate(0);
    }
}
