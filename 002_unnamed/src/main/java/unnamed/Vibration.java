/*
 * Starts a short device vibration unless an earlier attempt failed. After the first
 * IllegalStateException, vibration stays off for the rest of the run.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

/**
 * Implements MIDlet's vibration effect.
 */
public final class Vibration {
    private static boolean vibrationEnabled = true;

    /**
     * Initiates vibration effect.
     */
    public static void vibrate() {
        try {
            if (vibrationEnabled) {
                DeviceControl.startVibra(100, 150L);
            }
        } catch (IllegalStateException e) {
            vibrationEnabled = false;
        }
    }
}
