package com.nokia.mid.appl.sa.io.messaging;

import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Serves fixed data and keeps at most one subscription in flight. Each subscribe method starts a
 * thread that waits three seconds in run and then calls the matching listener once. Until run
 * finishes or close is called, every subscribe and unsubscribe call throws IOException.
 */
public class FakeMessagingConnection extends MessagingConnection {

	private Thread thread;

	/**
	 * True from the moment a subscribe method registers its listener until run has delivered its
	 * callback, or until close clears it.
	 */
	boolean operationPending;
	/**
	 * Picks the callback that run delivers. Only the three SUBSCRIBE_* values are ever assigned
	 * here, and any other value falls through run's default case without a callback.
	 */
	int operationId;

	int appMsgsSubId;
	int msgsSubId;
	int changesToMsgsSubId;

	/**
	 * One counter is shared by all three subscription kinds, so ids are unique on this connection.
	 * For example, subscribeAppMsg followed later by subscribeMessages returns 1 and then 2.
	 */
	int latestSubscriptionId = 1;
	/**
	 * Each sendMMSMessage call returns the current value and then increments it, so the replies
	 * carry ids 1, 2, 3 and so on.
	 */
	int latestMessageId = 1;

	private static final int SUBSCRIBE_APP_MSG = 0;
	private static final int SUBSCRIBE_MSG = 1;
	private static final int SUBSCRIBE_CHANGES_TO_MSG = 2;
	private static final int UNSUBSCRIBE = 3;
	private static final int APP_MSG_NOTIFY = 4;
	private static final int MESSAGE_NOTIFY = 5;
	private static final int CHANGE_TO_MSG_NOTIFY = 6;
	private static final int SEND_MESSAGE = 7;
	private static final int SEND_MMS_MESSAGE = 8;
	private static final int CHANGE_MSG_STATUS = 9;
	private static final int GET_MSG_ID_LIST = 10;
	private static final int GET_MSG_ENTITY = 11;
	private static final int GET_MAILBOX_LIST = 12;
	private static final int DELETE_MAILBOX = 13;
	private static final int DELETE_MESSAGES = 14;

	/**
	 * Factory method for creating new instances of the MessagingConnection
	 * object.
	 * 
	 * @return new instance of this MessagingConnection
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public static MessagingConnection openConnection() throws IOException {
		return new FakeMessagingConnection();
	}

	/**
	 * Creates an instance of the MessagingConnection.
	 */
	protected FakeMessagingConnection() {
	}

	/**
	 * Closes this connection if open.
	 */
	public synchronized void close() {
		// interrupt pending operation only if any
		if (thread != null && operationPending) {
			// Interrupting only cuts run's three-second sleep short. run catches the exception
			// and, unless a newer subscription has replaced it, still calls the listener and then
			// resets thread and operationPending.
			thread.interrupt();
			// Cleared here so that a new subscription is accepted right away, without waiting for
			// run to finish.
			operationPending = false;
		}
	}

	/**
	 * Returns an indication that the MessagingConnection is connected.
	 */
	public boolean isConnected() {
		return true;
	}

	/**
	 * Subscription to only application messages shall be done through this
	 * method. Listeners set to the parameter will be notified for incoming
	 * application messages.
	 * 
	 * @param newListener
	 *            listener for incoming application messages
	 * @param subscriptionSettings
	 *            settings for the subscription, none implemented
	 * @return subscriptionId assigned for this subscription
	 * @throws java.io.IOException
	 *             IO error occurred
	 * @see MessageListener#handleApplicationMessage
	 */
	public synchronized int subscribeAppMsg(MessageListener newListener,
			int subscriptionSettings) throws IOException {
		Log.note("[FakeMessagingConnection.subscribeAppMsg]-->");
		if (operationPending) {
			throw new IOException("Failed to subscribe to app messages.");
		}

		// Must be set before the thread starts, because run reads it to decide which listener
		// method to call.
		operationId = SUBSCRIBE_APP_MSG;

		// The map is created lazily, and unsubscribe sets it back to null when its last entry is
		// removed.
		if (listeners == null) {
			listeners = new Hashtable<Integer, Object>();
		}
		// Post-increment returns the current counter value and advances the counter for the next
		// subscription.
		appMsgsSubId = latestSubscriptionId++;
		listeners.put(new Integer(appMsgsSubId), newListener);
		operationPending = true;

		// for tests
		Log.note("[FakeMessagingConnection.subscribeAppMsg] starting thread");
		// Started only after the listener is in the map and operationPending is set, because run
		// looks the listener up by this id.
		thread = new Thread(this);
		thread.start();

		return appMsgsSubId;
	}

	/**
	 * Subscription to new incoming messages shall be done through this
	 * method. The listener set into this parameter will be notified of new
	 * incoming messages.
	 * 
	 * @param newListener
	 *            listener for new incoming messages
	 * @return subscriptionId assigned for this subscription
	 * @throws java.io.IOException
	 *             IO error occurred
	 * @see MessageListener#handleNewMessage
	 */
	public synchronized int subscribeMessages(MessageListener newListener)
			throws IOException {
		Log.note("[FakeMessagingConnection.subscribeMessages]-->");
		if (operationPending) {
			throw new IOException("Failed to subscribe to messages.");
		}

		operationId = SUBSCRIBE_MSG;

		if (listeners == null) {
			listeners = new Hashtable<Integer, Object>();
		}
		msgsSubId = latestSubscriptionId++;
		listeners.put(new Integer(msgsSubId), newListener);
		operationPending = true;

		// for tests
		Log.note("[FakeMessagingConnection.subscribeMessages] starting thread");
		thread = new Thread(this);
		thread.start();

		return msgsSubId;
	}

	/**
	 * Subscription to the changes of an existing message shall be done through
	 * this method. The listener of this subscription is notified of changes
	 * to messages.
	 * 
	 * @param newListener
	 *            listener for following changes of messages
	 * @param filter
	 *            filter criteria
	 * @return subscriptionId assigned for this subscription
	 * @throws java.io.IOException
	 *             IO error occurred
	 * @see MessageListener#handleMessageChange
	 */
	public synchronized int subscribeChangesToMsg(MessageListener newListener,
			MessageFilter filter) throws IOException {
		Log.note("[FakeMessagingConnection.subscribeChangesToMsg]-->");
		if (operationPending) {
			throw new IOException("Failed to subscribe to messages.");
		}

		operationId = SUBSCRIBE_CHANGES_TO_MSG;

		if (listeners == null) {
			listeners = new Hashtable<Integer, Object>();
		}
		changesToMsgsSubId = latestSubscriptionId++;
		listeners.put(new Integer(changesToMsgsSubId), newListener);
		operationPending = true;

		// for tests
		Log
				.note("[FakeMessagingConnection.subscribeChangesToMsg] starting thread");
		thread = new Thread(this);
		thread.start();

		return changesToMsgsSubId;
	}

	/**
	 * Removes the given listener and its subscription from this
	 * MessagingConnection.
	 * 
	 * @param deletedListener
	 *            specifies the MessageListener
	 * @param subscriptionId
	 *            subscriptionId assigned to the listener
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public synchronized void unsubscribe(MessageListener deletedListener, int subscriptionId)
			throws IOException {
		Log.note("[FakeMessagingConnection.unsubscribe]-->");
		if (operationPending) {
			throw new IOException("Failed to unsubscribe.");
		}

		if (deletedListener == null) {
			Log
					.note("[FakeMessagingConnection.unsubscribe] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}

		// Hashtable.contains searches the values, so this passes only if the listener is
		// registered under some id. The next check then requires it to be stored under exactly
		// this id, compared by identity.
		if (!(listeners == null || listeners.size() <= 0 || !listeners
				.contains(deletedListener))) {
			if (listeners.get(new Integer(subscriptionId)) == deletedListener) {
				listeners.remove(new Integer(subscriptionId));
				// Emptying the map resets it to null, so the next subscribe call creates a new
				// one.
				if (listeners.size() <= 0) {
					listeners = null;
				}
			} else {
				Log
						.note("[FakeMessagingConnection.unsubscribe] error: subscriptionId and listener don't match!");
				throw new IOException(
						"subscriptionId and listener don't match!");
			}
		} else {
			Log
					.note("[FakeMessagingConnection.unsubscribe] error: listener not found!");
			throw new IOException("listener not found!");
		}
	}

	/**
	 * Sends one Short Message.
	 * 
	 * @param messageType
	 *            type of the SMS message
	 * @param dataCodingScheme
	 *            data coding scheme of the SMS message
	 * @param address
	 *            destination address of the new SMS
	 * @param bodyText
	 *            specifies the body text of the SMS message
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public void sendSMS(int messageType, int dataCodingScheme, String address,
			String bodyText) throws IOException {
		Log.note("[FakeMessagingConnection.sendSMS]-->");
		// Only the two strings are checked. messageType and dataCodingScheme are accepted as
		// given, and nothing is sent.
		if (address == null || bodyText == null) {
			Log
					.note("[FakeMessagingConnection.sendSMS] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}
	}

	/**
	 * Sends one MMS message.
	 * 
	 * @param mmsMessage
	 *            the MMS message to send
	 * @return Status and outbound message_id of the sent message.
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public MMSResponseStatus sendMMSMessage(MMSMessage mmsMessage)
			throws IOException {
		Log.note("[FakeMessagingConnection.sendMMSMessage]-->");
		if (mmsMessage == null) {
			Log
					.note("[FakeMessagingConnection.sendMMSMessage] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}
		// The status is always OK, whatever the message contains.
		return new MMSResponseStatus(MMSResponseStatus.OK, latestMessageId++);
	}

	/**
	 * Use this method to set a message in another read status.
	 * 
	 * @param messageId
	 *            specifies the id of the desired message whose status shall be
	 *            changed
	 * @param toStatus
	 *            specifies the new wanted status for the message
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public void changeMessageStatus(long messageId, String toStatus)
			throws IOException {
		Log.note("[FakeMessagingConnection.changeMessageStatus]-->");
		if (toStatus == null) {
			Log
					.note("[FakeMessagingConnection.changeMessageStatus] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}
	}

	/**
	 * Returns all message id's belonging to the defined filter criteria.
	 * 
	 * @param filter
	 *            use message filter to perform an specified selection for which
	 *            message id's will be returned
	 * @return all the messages that match with the filter criteria
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public Message[] getMsgIdList(MessageFilter filter) throws IOException {
		Log.note("[FakeMessagingConnection.getMsgIdList]-->");
		if (filter == null) {
			Log
					.note("[FakeMessagingConnection.getMsgIdList] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}
		// Always returns ten messages with ids 1 to 10. When the filter asks for dates, message i
		// gets 1199138400 + i*100, so the dates run from 1199138400 to 1199139300.
		Message[] messages = new Message[10];
		for (int i = 0; i < messages.length; i++) {
			Message message = new Message();
			message.setId(i + 1);
			if (filter.isDateIncluded()) {
				message.setDate(1199138400 + i * 100);
			}
			messages[i] = message;
		}
		return messages;
	}

	/**
	 * Returns a message entity of the requested messageId.
	 * 
	 * @param messageId
	 *            id of the message whose entity is requested
	 * @return message entity of the messageId
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public Message getMessageEntity(long messageId) throws IOException {
		Log.note("[FakeMessagingConnection.getMessageEntity]-->");
		// messageId is ignored, and every call returns the same message with id 654.
		Message message = new Message();
		message.setType("MMS");
		message.setStatus("Received");
		message.setAttachmentType(1);
		message.setMailboxName("Inbox");
		message.setSubject("Today's meeting..");
		message.setDisplayName("John Smith");
		message.setBodyText("The customer meeting has been moved to tomorrow.");
		message.setId(654);
		message.setAddress("+15550100001");
		message.setDate(1199138400);
		message.setLocation("2");
		return message;
	}

	/**
	 * Deletes the messages in the mailbox.
	 * 
	 * @param mailboxName
	 *            name of the mailbox to be deleted
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public void deleteMailbox(String mailboxName) throws IOException {
		Log.note("[FakeMessagingConnection.deleteMailbox]-->");
		if (mailboxName == null) {
			Log
					.note("[FakeMessagingConnection.deleteMailbox] error: Null parameter not allowed!");
			throw new IllegalArgumentException("Null parameter not allowed!");
		}
	}

	/**
	 * Returns list of mailboxes.
	 * 
	 * @return Array of Mailbox objects, containing the names of the mailboxes
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public Mailbox[] getMailboxList() throws IOException {
		Log.note("[FakeMessagingConnection.getMailboxList]-->");
		// Always returns eight mailboxes. Only the user name and account name are set, and the
		// strings are returned exactly as written.
		Mailbox[] mailboxs = new Mailbox[8];
		for (int i = 0; i < mailboxs.length; i++) {
			mailboxs[i] = new Mailbox();
		}
		mailboxs[0].setUsername("John Smith ");
		mailboxs[0].setAccountName("John's account");
		mailboxs[1].setUsername("Mary Smith ");
		mailboxs[1].setAccountName("Mary's account");
		mailboxs[2].setUsername("Jack Johnson");
		mailboxs[2].setAccountName("Jack's account");
		mailboxs[3].setUsername("Maybelline Johnson");
		mailboxs[3].setAccountName("Maybelline's account");
		mailboxs[4].setUsername("George Anderson");
		mailboxs[4].setAccountName("George's account");
		mailboxs[5].setUsername("Ada Timmerman");
		mailboxs[5].setAccountName("Ada's account");
		mailboxs[6].setUsername("Louis Franklin");
		mailboxs[6].setAccountName("Louis' account");
		mailboxs[7].setUsername("Harry Moore");
		mailboxs[7].setAccountName("Harry's account");

		return mailboxs;
	}

	/**
	 * Deletes an array of message(s) from a mailbox.
	 * 
	 * @param messageIds
	 *            Array of message ids whose messages shall be deleted
	 * @return deleted messages
	 * @throws java.io.IOException
	 *             IO error occurred
	 */
	public long[] deleteMessages(long[] messageIds) throws IOException {
		Log.note("[FakeMessagingConnection.deleteMessages]-->");
		if (messageIds == null || messageIds.length < 1) {
			Log
					.note("[FakeMessagingConnection.deleteMessages] error: Null or empty parameter not allowed!");
			throw new IllegalArgumentException(
					"Null or empty parameter not allowed!");
		}
		// Always returns an empty array, even for valid ids.
		return new long[0];
	}

	/**
	 * Returns null for an unknown id, or when listeners is null.
	 */
	private MessageListener getListener(int subscriptionId) {
		return listeners == null ? null : ((MessageListener) listeners.get(new Integer(subscriptionId)));
	}

	// 3 second wait and we call on the wanted listener method
	public void run() {
		Log.note("[FakeMessagingConnection.run]-->");
		try {
			// A three-second delay before the callback. An interrupt from close ends it early, the
			// trace is printed, and delivery still goes ahead.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		synchronized (this) {
			// A subscription accepted after close owns the pending state and its own callback.
			if (thread != Thread.currentThread()) {
				return;
			}
			switch (operationId) {
			case SUBSCRIBE_APP_MSG: {
				Log
						.note("[FakeMessagingConnection.run] ApplicationMessageNotify");
				// Relies on the entry added by subscribeAppMsg. After close, unsubscribe may
				// remove that entry first, and then nothing is delivered.
				MessageListener listener = getListener(appMsgsSubId);
				Message appMsg = new Message();
				appMsg.setAddress("+15550100002");
				appMsg.setBodyText("Hello, This is John Smith!");
				if (listener != null) {
					listener.handleApplicationMessage(appMsg, appMsgsSubId);
				}
			}
				break;
			case SUBSCRIBE_MSG: {
				Log.note("[FakeMessagingConnection.run] MessageNotify");
				MessageListener listener = getListener(msgsSubId);
				Message msg = new Message();
				msg.setType("Email");
				msg.setId(642);
				msg.setAddress("john.smith@mail.example");
				if (listener != null) {
					listener.handleNewMessage(msg, msgsSubId);
				}
			}
				break;
			case SUBSCRIBE_CHANGES_TO_MSG: {
				Log
						.note("[MessagingConnection.handleEvent] ChangeToMessageNotify");
				// Always reports message 645 as updated.
				MessageListener listener = getListener(changesToMsgsSubId);
				if (listener != null) {
					listener.handleMessageChange(
							MessageListener.CHANGE_TYPE_UPDATED, 645,
							changesToMsgsSubId);
				}
			}
				break;
			default:
				break;
			}
			// Reset only after the callback returns. A listener that subscribes again from inside
			// its callback therefore gets an IOException.
			thread = null;
			operationPending = false;
		}
	}
}
