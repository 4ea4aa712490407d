package com.nokia.mid.appl.staq;

/** A simple device controller using vibrator and lights.
 */
public class DeviceControl {

    /**
     * Starts true so vibration is tried until the platform refuses it once.
     */
    private static boolean m_hasVibra = true;
    
    public static void setLightOn() {
        com.nokia.mid.ui.DeviceControl.setLights(0, 100);
    }

    public static void setLightOff() {
        com.nokia.mid.ui.DeviceControl.setLights(0, 0);
    }

    /** Enables "permission" to use vibrator. The permission is
     * automatically removed from this if <code>IllegalStateException</code>
     * is thrown when attempting to vibrate.
     */
    public static void enableVibrator(boolean enable) {
        m_hasVibra = enable; 
    }

    public static void startVibrator(int intensity, int durationInMsecs) {
        if(!m_hasVibra) {
            return;
        }
        try {
            com.nokia.mid.ui.DeviceControl.startVibra(intensity, durationInMsecs);
        } catch (IllegalStateException ise) {
            // After one IllegalStateException every later startVibrator call does nothing until
            // enableVibrator(true) is called again.
            m_hasVibra = false;
        }
    }

    public static void stopVibrator() {
        com.nokia.mid.ui.DeviceControl.stopVibra();
    }
}
