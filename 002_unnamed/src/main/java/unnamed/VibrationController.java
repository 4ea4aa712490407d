/*
 * Starts the device vibrator when asked; an IllegalStateException from the device clears the
 * static flag, so later calls do nothing.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class VibrationController {
    private static boolean vibrationEnabled = true;

    public static void vibrate(int intensity, int durationMs) {
        try {
            if (vibrationEnabled) {
                DeviceControl.startVibra(intensity, durationMs);
            }
        } catch (IllegalStateException e) {
            vibrationEnabled = false;
        }
    }
}
