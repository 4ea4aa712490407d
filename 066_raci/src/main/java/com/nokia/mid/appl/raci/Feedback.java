/*
 * Drives the device backlight and vibration through DeviceControl, with a tick counter that
 * switches the light off after a run of ticks without a setBrightness call.
 */
package com.nokia.mid.appl.raci;

import com.nokia.mid.ui.DeviceControl;

public class Feedback
{
    private static boolean vibraEnabled = true;
    
    private static int count;
    
    public static void setBrightness(int value) {
        try {
            count = 0;
        } catch (Exception ex) {}
        try {
            DeviceControl.setLights(1, value);
        } catch (Exception ex2) {}
    }
    
    public static void lightsOff() {
        try {
            DeviceControl.setLights(1, 0);
            // Moving count past 99 keeps tick from calling lightsOff again until setBrightness
            // resets it to 0.
            count = 100;
        } catch (Exception ex) {}
    }
    
    // Switches the lights off once 99 ticks have passed since the last setBrightness call
    public static void tick() {
        ++count;
        if (count == 99) {
            lightsOff();
        }
    }
    
    public static void vibrate(final int freq, final int value) {
        try {
            if (Feedback.vibraEnabled) {
                DeviceControl.startVibra(freq, value);
            }
        }
        catch (IllegalStateException ex) {
            // After one IllegalStateException, every later vibrate call skips the vibration.
            Feedback.vibraEnabled = false;
        }
    }
}
