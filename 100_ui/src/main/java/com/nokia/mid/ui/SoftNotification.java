/*
 * An abstract notification obtained through static factories, either new or tied to an earlier
 * notification id. Subclasses supply the id, post and remove, the listener, the text, the softkey
 * labels and the image. Most setters declare SoftNotificationException.
 */
package com.nokia.mid.ui;

public abstract class SoftNotification {

	protected SoftNotification() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Takes the id of an earlier notification, as returned by getId.
	 */
	public static SoftNotification newInstance(int oldNotificationId) {
		throw new RuntimeException("Stub!");
	}

	public static SoftNotification newInstance() {
		throw new RuntimeException("Stub!");
	}

	public abstract int getId();

	public abstract void post() throws SoftNotificationException;

	public abstract void remove() throws SoftNotificationException;

	public abstract void setListener(SoftNotificationListener listener);

	public abstract void setText(String newNotificationTitle, String newNotificationBody) throws SoftNotificationException;

	public abstract void setSoftkeyLabels(String leftLabel, String rightLabel) throws SoftNotificationException;

	public abstract void setImage(byte[] ntfImageData) throws SoftNotificationException;
}
