/*
 * Declares a touch API: listener registration through an instance from getInstance, plus static
 * per-pointer queries keyed by an int pointer id. Every method only throws a RuntimeException, so
 * all calls fail at run time.
 */
package com.nokia.mid.ui.multipointtouch;

public class MultipointTouch {

	public void addMultipointTouchListener(MultipointTouchListener listener) {
		throw new RuntimeException("Stub!");
	}

	public static MultipointTouch getInstance() {
		throw new RuntimeException("Stub!");
	}

	public void removeMultipointTouchListener(MultipointTouchListener listener) {
		throw new RuntimeException("Stub!");
	}

	public static int getMaxPointers() {
		throw new RuntimeException("Stub!");
	}

	public static int getState(int pointerId) {
		throw new RuntimeException("Stub!");
	}

	public static int getX(int pointerId) {
		throw new RuntimeException("Stub!");
	}

	public static int getY(int pointerId) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Distinct compile-time constants 1 to 3, inlined into callers, so code testing a state value
	 * compiles and runs without touching this class.
	 */
	public static final int POINTER_PRESSED = 1;
	public static final int POINTER_RELEASED =  2;
	public static final int POINTER_DRAGGED = 3;
}
