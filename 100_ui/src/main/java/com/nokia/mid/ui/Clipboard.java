/*
 * An abstract holder for one static call that copies text to the clipboard.
 */
package com.nokia.mid.ui;

public abstract class Clipboard {

	public static void copyToClipboard(String text) {
		throw new RuntimeException("Stub!");
	}
}
