package com.nokia.mid.appl.sa.io.nokiaaccount;

/**
 * Callback interface for NokiaAccountConnection notification events.<br>
 * <p>Notifications are sent when Nokia Account application signs out user.
 */
public interface NokiaAccountListener {

	/**
	 * Notifies listeners that Nokia Account application has signed out user.<br>
	 * @param code - the reason code, one of following: {@link NokiaAccountConnection#TOKEN_DELETED},
	 * {@link NokiaAccountConnection#TOKEN_EXPIRED}, {@link NokiaAccountConnection#ACCOUNT_REMOVED}.
	 */
	public void notifySignedOut(int code);
}
