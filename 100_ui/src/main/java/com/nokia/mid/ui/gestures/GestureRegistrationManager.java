/*
 * Declares static calls that bind a gesture listener and interactive zones to a caller-supplied
 * container object. Every method body only throws a RuntimeException, so any call fails at run
 * time.
 */
package com.nokia.mid.ui.gestures;

public class GestureRegistrationManager {

	public static void setListener(Object container,
			GestureListener listener) {
		throw new RuntimeException("Stub!");
	}

	public static boolean register(Object container,
			GestureInteractiveZone gestureInteractiveZone) {
		throw new RuntimeException("Stub!");
	}

	public static void unregister(Object container,
			GestureInteractiveZone gestureInteractiveZone) {
		throw new RuntimeException("Stub!");
	}

	public static void unregisterAll(Object container) {
		throw new RuntimeException("Stub!");
	}

	public static GestureInteractiveZone getInteractiveZone(Object container) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * A compile-time constant, so callers get 99 inlined without running any code in this class.
	 */
	public static final int MAX_SUPPORTED_GESTURE_INTERACTIVE_ZONES = 99;
}
