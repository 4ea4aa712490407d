package com.nokia.mid.ui;

/**
 * The private constructor blocks instantiation, and every static method throws.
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
		throw new RuntimeException("Stub!");
	}

	public static void flashLights(long duration) {
		throw new RuntimeException("Stub!");
	}

	public static void startVibra(int intensity, long duration) {
		throw new RuntimeException("Stub!");
	}

	public static void stopVibra() {
		throw new RuntimeException("Stub!");
	}

	public static int getUserInactivityTime() {
		throw new RuntimeException("Stub!");
	}

	public static void resetUserInactivityTime() {
		throw new RuntimeException("Stub!");
	}
}
