package com.nokia.mid.appl.adreply;

import javax.microedition.lcdui.AlertType;

/**
 * Messages of the service's own senders (numbers above 0 and below minId): keeps the last text of
 * each and shows it when the sender is opened.
 */
public class AckAdMessageHandler {
	public static final long minId = 10000L;

	private java.util.Hashtable texts = new java.util.Hashtable();

	public void onAdMessage(long id, String text) {
		texts.put(new Long(id), text);
	}

	public void showAd(long id) {
		String text = (String) texts.get(new Long(id));
		if (text != null) {
			KQQMIDlet.midlet.showAlert(KQQMIDlet.strings.messageTitle, text, AlertType.INFO, KQQMIDlet.appConfig);
		}
	}

	public void open(long id) {
		showAd(id);
	}

	public void onTick() {
	}
}
