/*
 * Posts a request through HttpClient and keeps retrying until it succeeds or the user cancels. A
 * null response, or a status other than 200 or 204, shows a confirmation with the cancel and retry
 * commands and then blocks in wait() on this object's monitor. Each command's reset sets
 * retryRequested (true for retry, false for cancel) and calls notifyAll to wake the loop. The last
 * response is returned even when it failed, so callers must check it for null and status.
 */
package com.nokia.mid.appl.vira;

public final class HttpRequestHandler {
	private HttpClient connection = null;
	private ScreenNavigator ui = null;
	
	private boolean retryRequested = false;
	private ActionCommand retryCommand = new ActionCommand(StringTable.get(70), 4, 0) {
		private final HttpRequestHandler owner;
		{ this.owner = HttpRequestHandler.this; }
		public void reset() {
			synchronized (owner) {
				owner.retryRequested = true;
				owner.notifyAll();
			}
}};
	private ActionCommand cancelCommand = new ActionCommand(StringTable.get(66), 3, 0) {
		private final HttpRequestHandler owner;
		{ this.owner = HttpRequestHandler.this; }
		public void reset() {
			synchronized (owner) {
				owner.retryRequested = false;
				owner.notifyAll();
			}
}};
	
	public HttpRequestHandler(HttpClient connection, ScreenNavigator ui) {
		this.connection = connection;
		this.ui = ui;
	}
	
	public Headers sendRequest(Endpoint endpoint, Headers headers) {
		synchronized (this) {
			Headers retValue = null;
			ActionCommand[] options = new ActionCommand[] { cancelCommand, retryCommand };
			retryRequested = false;
			do {
				retryRequested = false;
				ui.reloadAndReturn(true);
				retValue = connection.post(endpoint, headers);
				if (retValue == null || (retValue.statusCode != 200 && retValue.statusCode != 204)) {
					retryRequested = true;
					ui.showConfirmation(options);
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupted wait counts as cancel, so the loop ends and the failed
						// response is returned.
						retryRequested = false;
					}
				}
			} while (retryRequested);
			ui.showMainMenu();
			ui.saveAndReturn(true);
			return retValue;
		}
	}
}
