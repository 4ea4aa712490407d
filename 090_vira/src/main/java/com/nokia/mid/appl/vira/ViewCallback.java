package com.nokia.mid.appl.vira;

/*
 * Callback for requests and form submissions
 */
public interface ViewCallback {

	/**
	 * Receives the StoredItem whose request has finished.
	 */
	public void onRequestDone(StoredItem request);
	
	public void onFormSubmit(String formId, String confirmation, String target, String referer);
}
