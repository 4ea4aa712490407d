/*
 * Callbacks for one browser item: progress start, change and end; upload start and end; security
 * and page changes; HTTP status codes; dialog requests; and item selection. BrowserAdapter
 * implements all of them.
 */
package com.nokia.mid.ui;

public interface BrowserListener {
	void onProgressStart();
	void onProgressChanged(int progress);
	void onProgressEnd();
	void onUploadStart();
	void onUploadEnd();
	void onSecurityChanged(boolean secure);
	void onPageChanged();
	void onPageInteraction();
	void onHttpStatusCode(int statusCode);
	void onNoteDialog(String message);
	void onConfirmDialog(String message, String leftText, String rightText);
	void onFileSelectDialog();
	void onSelectListDialog(String title, boolean canMultiSelect, int[] downloadId, boolean[] selectState, String[] downloadItems);
	void onItemSelected(String name, int dataSize, String mimetype);
}
