/*
 * Static helpers that set and get a named trait on a UI object and change status zone visibility.
 */
package com.nokia.mid.ui;

public class LCDUIUtil {

    /**
     * Returns a boolean, which the caller can check to see if the trait was set.
     */
    public static boolean setObjectTrait(Object component, String key, Object value) {
		throw new RuntimeException("Stub!");
	}

    public static Object getObjectTrait(Object component, String key) {
		throw new RuntimeException("Stub!");
	}

    public static void setStatusZoneVisibility(Object parent, Object visibilityMode) {
		throw new RuntimeException("Stub!");
	}
}
