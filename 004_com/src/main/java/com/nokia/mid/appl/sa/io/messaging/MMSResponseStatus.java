package com.nokia.mid.appl.sa.io.messaging;

/**
 * <code>MMSResponseStatus</code> class is used to encapsulate the result of sent mms message. 
 *
 */
public class MMSResponseStatus {

	/** Successful outbound message send. */
	public static final String OK = "Ok";

	/** User wanted to return from the view without doing any actions.*/
	public static final String BACK = "Back";

	/** The client application was closed without user intervention.*/
	public static final String EXIT = "Exit";

	/** The client application has failed and the view was closed without user interaction.*/
	public static final String FAILED = "Failed";

	/** 
	 * The message size has exceeded the outbound message size limit.
	 */
	public static final String EXCEEDED= "Exceeded";

	/**  Specifies a physical storage failure.*/
	public static final String MEMORY_FULL = "MemoryFull";

	/** The messaging is not allowed by the user.*/
	public static final String DENIED = "Denied";

	/** MMS settings have not been set to the settings manager or settings manager is not available.*/
	public static final String NO_SETTINGS = "NoSettings";

	/** MMS address is not valid.*/
	public static final String INVALID_RECIPIENT = "InvalidRecipient";

	/** Result of the MMS sending. */
	private String responseStatus;

	/** Id of the sent message. */
	private long messageId;

	/**
	 * Creates an instance of MMSResponseStatus
	 * 
	 * @param responseStatus result of the MMS sending
	 * @param messageId id of the sent message
	 */
	public MMSResponseStatus(String responseStatus, long messageId) {
		// No check is made that responseStatus is one of the constants above. Any string,
		// including null, is stored as given.
		this.responseStatus = responseStatus;
		// FakeMessagingConnection passes its message counter here, so successive sends report ids
		// 1, 2, 3 and so on.
		this.messageId = messageId;
	}

	/**
	 * Returns the result of the MMS sending
	 * 
	 * @return Message sending result
	 */
	public String getResponseStatus() {
		return responseStatus;
	}

	/**
	 * Sets the result of the MMS sending.
	 * 
	 * @param responseStatus result of the MMS sending
	 */
	public void setResponseStatus(String responseStatus) {
		// Like the constructor, this stores the value without checking it against the constants.
		this.responseStatus = responseStatus;
	}

	/**
	 * Returns the id of the sent message.
	 * 
	 * @return id of the sent message
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * Sets the id of the sent message.
	 * 
	 * @param messageId id of the sent message
	 */
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
}
