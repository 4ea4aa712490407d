/*
 * Declares static calls to set and read orientation and to register orientation listeners. Every
 * method only throws a RuntimeException, so only the constants below are usable.
 */
package com.nokia.mid.ui.orientation;

public class Orientation {

	public static void setAppOrientation(int newAppOrientation) {
		throw new RuntimeException("Stub!");
	}

	public static int getAppOrientation() {
		throw new RuntimeException("Stub!");
	}

	public static int getDisplayOrientation() {
		throw new RuntimeException("Stub!");
	}

	public static void addOrientationListener(OrientationListener listener) {
		throw new RuntimeException("Stub!");
	}

	public static void removeOrientationListener(OrientationListener listener) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Four distinct values 1 to 4, inlined into callers at compile time; each 180 variant is its
	 * base value plus 2.
	 */
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;
	public static final int ORIENTATION_PORTRAIT_180 = 3;
	public static final int ORIENTATION_LANDSCAPE_180 = 4;

}
