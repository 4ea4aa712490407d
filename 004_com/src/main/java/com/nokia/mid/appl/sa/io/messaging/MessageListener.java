package com.nokia.mid.appl.sa.io.messaging;

/**
 * In FakeMessagingConnection these methods are called on the connection's own background thread,
 * not on the thread that subscribed. Each subscription gets exactly one call.
 */
public interface MessageListener {

	/** Changed message was received at the moment. */
	public static final String CHANGE_TYPE_CREATED = "Created";

	/** Changed message has been updated at the moment. */
	public static final String CHANGE_TYPE_UPDATED = "Updated";

	/** Message has been deleted at the moment. */
	public static final String CHANGE_TYPE_DELETED = "Deleted";

	/** Message has been moved from a mailbox to another at the moment. */
	public static final String CHANGE_TYPE_MOVED = "Moved";

    /**
     * Called for a new application message of a
     * subscription made with subscribeAppMsg.
     */
    public void handleApplicationMessage(Message newApplicationMessage, int subscriptionId);

    /**
     * Called for a new message of a
     * subscription made with subscribeMessages.
     */
    public void handleNewMessage(Message newMessage, int subscriptionId);


    /**
     * Called for a message change of a
     * subscription made with subscribeChangesToMsg.
     */
    public void handleMessageChange(String changeType, long messageId, int subscriptionId);

}
