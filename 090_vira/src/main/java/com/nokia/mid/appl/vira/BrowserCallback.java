/*
 * Operations a page element can ask of the browser: reloading, navigation, showing a document with
 * its ImageHolder, checking whether a target opens, reading parameters and submitting forms.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.io.ConnectionNotFoundException;

public interface BrowserCallback {
	
	public void refresh();
	
	public void loadPage(String data);
	
	public void reset();
	
	public void goBack();
	
	public void showDocument(String data, ImageHolder presentation);
	
	public boolean canOpen(String data) throws ConnectionNotFoundException;
	
	public boolean hasParam(String id, String name);
	
	public String getParam(String id, int index);
	
	public boolean submitForm(String url, String id, String name);
}
