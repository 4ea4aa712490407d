package com.nokia.mid.appl.luca;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * This class manages the screen stack. It allows pushing displayables
 * to a screen stack, with or without showing them. It can move back in
 * the stack.
 */
public final class ScreenStack extends Stack {
	/**
	 * State is static and shared. The instance made in startApp only initialises it, and a second
	 * construction would drop every stacked screen.
	 */
	private static Display display = null;
	static Stack screens = null;

	/** Create a screen stack
	 * @param d The display to show to
	 */
	public ScreenStack(Display d) {
		super();
		display = d;
		screens = new Stack();
	}

	/**
	 * Push a screen, or use the top one if none is given, and show it.
	 * @param a The alert to show
	 * @param d The next screen to show
	 */
	public static void showScreen(Alert a, Displayable d) {
		// Make sure top element is here
		if (d != null) {
			// A given screen is always pushed, even if it is already on the stack.
			screens.push(d);
		}
		else if (!screens.empty()) {
			// A null screen re-shows the current top. On an empty stack nothing is shown.
			d = (Displayable) screens.peek();
		}

		// Nothing to show
		if (d == null) {
			return;
		}

		// Alert or no
		if (a != null) {
			// The alert appears first, then d is shown once it is dismissed.
			display.setCurrent(a, d);
		}
		else {
			display.setCurrent(d);
		}
	}

	/**
	 * Push a screen onto the stack. Don't show it.
	 * @param a The alert (not used)
	 * @param d The next screen to push
	 */
	public static void pushScreen(Alert a, Displayable d) {
		// Make sure top element is here
		if (d != null) {
			screens.push(d);
		}
		else {
			d = (Displayable) screens.peek();
		}
	}

	/**
	 * Remove the current screen from the stack, keeping at least
	 * one screen.
	 */
	public static void popScreen() {
		// The bottom screen is never removed.
		if (screens.size() < 2) {
			return;
		}
		screens.pop();
	}

	/**
	 * Remove the current screen from the stack and show the next.
	 */
	public static void goBack() {
		popScreen();
		if (!screens.empty()) {
			// With one screen left, this re-shows that same screen.
			display.setCurrent((Displayable) screens.peek());
		}
	}
}
