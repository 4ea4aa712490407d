package com.nokia.mid.ui;

/**
 * Device stand-in for the phone's lights, vibra and inactivity timer: the emulated phone has
 * none, so every call does nothing visible and never throws, and no inactivity is ever counted.
 * The private constructor blocks instantiation.
 */
public class DeviceControl {
	/**
	 * The keymat values run 0 to 3 in sequence.
	 */
	public static final int KEYMAT_DEFAULT = 0;
	public static final int KEYMAT_NUMERIC = 1;
	public static final int KEYMAT_ALPHANUMERIC = 2;
	public static final int KEYMAT_OFF = 3;

	private DeviceControl() {}

	public static void setLights(int num, int level) {
	}

	public static void flashLights(long duration) {
	}

	public static void startVibra(int intensity, long duration) {
	}

	public static void stopVibra() {
	}

	public static int getUserInactivityTime() {
		return 0;
	}

	public static void resetUserInactivityTime() {
	}
}
