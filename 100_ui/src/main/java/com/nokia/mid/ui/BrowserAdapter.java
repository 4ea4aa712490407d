/*
 * An abstract base class that implements every BrowserListener callback, so a subclass needs to
 * override only the callbacks it uses. It is built for one BrowserItem and keeps it in a protected
 * field.
 */
package com.nokia.mid.ui;

public abstract class BrowserAdapter implements BrowserListener {
	/**
	 * Protected, so subclasses in any package can reach the browser item this adapter serves.
	 */
	protected BrowserItem item;

	/**
	 * Takes the browser item whose events this adapter handles. Subclasses must pass it through
	 * their own constructors.
	 */
	public BrowserAdapter(BrowserItem item) {
		throw new RuntimeException("Stub!");
	}

	public void onProgressStart() {
		throw new RuntimeException("Stub!");
	}

	public void onProgressChanged(int progress) {
		throw new RuntimeException("Stub!");
	}

	public void onProgressEnd() {
		throw new RuntimeException("Stub!");
	}

	public void onUploadStart() {
		throw new RuntimeException("Stub!");
	}

	public void onUploadEnd() {
		throw new RuntimeException("Stub!");
	}

	public void onSecurityChanged(boolean secure) {
		throw new RuntimeException("Stub!");
	}

	public void onPageChanged() {
		throw new RuntimeException("Stub!");
	}

	public void onPageInteraction() {
		throw new RuntimeException("Stub!");
	}

	public void onHttpStatusCode(int statusCode) {
		throw new RuntimeException("Stub!");
	}

	public void onNoteDialog(String message) {
		throw new RuntimeException("Stub!");
	}

	public void onConfirmDialog(String message, String leftText, String rightText) {
		throw new RuntimeException("Stub!");
	}

	public void onFileSelectDialog() {
		throw new RuntimeException("Stub!");
	}

	public void onSelectListDialog(String title, boolean canMultiSelect, int[] downloadId, boolean[] selectState, String[] downloadItems) {
		throw new RuntimeException("Stub!");
	}

	public void onItemSelected(String name, int dataSize, String mimeType) {
		throw new RuntimeException("Stub!");
	}
}
