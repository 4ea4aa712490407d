package com.nokia.mid.appl.sa.io.nokiaaccount;

/**
 * Exception class for the Nokia Account Service connection interface.<br>
 * Can contain error code returned from Nokia Account Service interface.
 */
public class NokiaAccountException extends Exception {

	/**
	 * -1 means no code. It is also the code for a status not found in
	 * NokiaAccountConnection.STATUSES.
	 */
	int errorCode = -1;

	/**
	 * Constructs a Nokia Account exception with chosen message.
	 * @param message - the detail message.
	 */
	public NokiaAccountException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a Nokia Account exception with chosen error code.
	 * @param code - the status error code.
	 */
	public NokiaAccountException(int code) {
		this.errorCode = code;
	}
	
	/**
	 * Returns status error code.
	 * @return error code or <code>-1</code> if not defined.
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns detailed message for this exception.
	 * @return detailed message or <code>null</code> if not defined.
	 */
	public String getMessage() {
		// Any code of 0 or more replaces the message. An exception built with code -1 returns null
		// here.
		if (errorCode >= 0) {
			return "Response has error code=" + errorCode;
		}

		return super.getMessage();
	}
}
