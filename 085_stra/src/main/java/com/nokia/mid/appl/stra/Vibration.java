package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP 2.0 vibration support
 *
 */
public class Vibration {

    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Vibration.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Vibrates for 100 ms. The first IllegalStateException turns vibration off until
     * setEnabled(true) is called.
     */
    public static void vibrate2(MIDlet midlet) {
        // Check if is even signalled for vibration.
        // If vibration is already switched off, always return.

        try {
            if (enabled) {
                Display.getDisplay(midlet).vibrate(100);
            }
        } catch (IllegalStateException e) {
            enabled = false;
        }
    }
}
