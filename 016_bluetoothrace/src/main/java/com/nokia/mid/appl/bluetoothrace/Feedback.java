package com.nokia.mid.appl.bluetoothrace;

import com.nokia.mid.ui.DeviceControl;

public class Feedback {

	private static boolean vibrationEnabled = true;

	private static int backlightLevel;

	/**
	 * Sets the backlight to the given level.
	 *
	 * @param percent
	 */
	public static void setBacklight(int percent)
	{
		try {
			backlightLevel = 0;
		} catch (Exception e) {
		}

		try {
			DeviceControl.setLights(1, percent);
		} catch (Exception e) {
		}
	}

	/**
	 * Turns the backlight off.
	 */
	public static void turnOffLights()
	{
		try {
			DeviceControl.setLights(1, 0);
			backlightLevel = 100;
		} catch (Exception e) {
		}
	}

	/**
	 * Vibrates the device; vibration is disabled for good once the device refuses it.
	 * 
	 * @param duration
	 * @param intensity
	 */
	public static void vibrate(int duration, int intensity)
	{
		try {
			if (vibrationEnabled == true) {
				DeviceControl.startVibra(duration, intensity);
			}
		} catch (IllegalStateException e) {
		    vibrationEnabled = false;
		}
	    
		
	}
}
