package com.nokia.mid.appl.sa.io.activestandby2;

/**
 * Represents an ActiveStandby error status. 
 * Thrown when the ActiveStandby server sends an error response (status != OK) to a client's request.
 */
public class ActiveStandby2Exception extends Exception {
	/** All possible string representations of non-OK statuses */
	private static final String ERROR_STRINGS[] = {
		"MaxClientsExceeded",
		"NotRegistered",
		"NotActivated",
		"ClientAlreadyRegistered",
		"CanvasUpdateOngoing",
		"InvalidParams"
	};
	
	/** 'MaxClientsExceeded' status code */
	public static final int MAX_CLIENTS_EXCEEDED			= 0;
	/** 'NotRegistered' status code */
	public static final int NOT_REGISTERED					= 1;
	/** 'NotActivated' status code */
	public static final int NOT_ACTIVATED 					= 2;	
	/** 'ClientAlreadyRegistered' status code */
	public static final int CLIENT_ALREADY_REGISTERED 		= 3;
	/** 'CanvasUpdateOngoing' status code */
	public static final int CANVAS_UPDATE_ONGOING 			= 4;
	/** 'InvalidParams' status code */
	public static final int INVALID_PARAMS					= 5;
	/** An error code (other or unknown) that is not specified with a constant. */
	public static final int OTHER_ERROR						= 6;
	
	/**
	 * Always one of the constants 0..6.
	 */
	private final int status;
	
	/**
	 * Get error name by its constant identifier
	 * @param value constantIdentifier
	 * @return name
	 */
	public static final String getErrorName(final int value) {
		// Valid only for 0..5. OTHER_ERROR (6) has no name, and indexing with it throws
		// ArrayIndexOutOfBoundsException.
		return ERROR_STRINGS[value];
	}

	ActiveStandby2Exception(String statusString, final String message) 
	{
		super(message);
		
		// Array indexes are the status codes, so ERROR_STRINGS must stay in constant order.
		// Matching ignores case; an unknown string stays OTHER_ERROR.
		int s = OTHER_ERROR;
		for (int i=0; i < ERROR_STRINGS.length; i++) {
			if (ERROR_STRINGS[i].equalsIgnoreCase(statusString)) 
				s = i;
		}
		
		status = s;
	}
	
	ActiveStandby2Exception(final String message) {
		super(message);
		
		status = OTHER_ERROR;
	}
	
	/**
	 * <p>Construct an ActiveStandby2Exception and set the status.</p>
	 * 
	 * <p>The status parameter is one of the exception codes defined in this class.
	 * 
	 * @param status one of the exception codes defined in this class
	 * @param message a detailed message describing the error status in this exception
	 */
	public ActiveStandby2Exception(int status, final String message) {
		super(message);
		
		// Any code outside 0..6 is rejected with IllegalArgumentException.
		switch(status) {
		case MAX_CLIENTS_EXCEEDED:
		case NOT_REGISTERED:
		case NOT_ACTIVATED:
		case CLIENT_ALREADY_REGISTERED:
		case CANVAS_UPDATE_ONGOING:
		case INVALID_PARAMS:
		case OTHER_ERROR:
			break;
		default:
			status = OTHER_ERROR;
			throw new IllegalArgumentException("Invalid error status code");
		}

		this.status = status;
	}
	
	/** Returns the error status of this exception. */
	public int getStatus() {
		return status;
	}
	
	/** Return string representation of this exception */
	public String toString() {
		String name = null;
		// OTHER_ERROR has no name, so it falls back to the default toString with the message.
		if (status >= 0 && status < ERROR_STRINGS.length)
			name = ERROR_STRINGS[status];
		
		if (name == null)
			return super.toString();
		
		String className = getClass().getName();
		StringBuffer sb = new StringBuffer(className);
		sb.append(": ");
		sb.append(name);
		className = sb.toString();
		
		return className;
	}
}
