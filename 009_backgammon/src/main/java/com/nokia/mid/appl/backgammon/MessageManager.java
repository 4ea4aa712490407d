package com.nokia.mid.appl.backgammon;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * <p>All messaging is handled within this class.
 * The manager comprises of the following items
 * <ol>
 * <li>a <code>GameRecord</code> receiver that accepts incoming messages,
 * let it be a pogress update or information of some other type</li>
 * <li>a <code>GameRecord</code> sender that transmits messages
 * as text messages</li>
 * <li>a <code>Persistence</code> for storing game records</li>
 * </ol>
 * </p>
 * 
 */
class MessageManager
	implements MessageListener, ChangeListener
{
	private Persistence store;
	private Random random;
	private EventQueue handler;
	/**
	 * Exists only when the connection opened; it ticks every timeoutMillis and repeats.
	 */
	private DelayedAction timer;
	
	/** Whether this message manager has been disposed */
	private boolean closed;
	/** Whether this midlet has messaging access */
	private boolean connected;
	/** The random identifiers used in gameplay */
	private int pendingId, messageId;
	/** The name and addresses used in communication */
	private String address, pendingAddress,
		savedAddress, replyAddress, playerName;
	/**
	 * Null when opening the port was not permitted.
	 */
	private MessageConnection connection;
	private int timeoutMillis;
	
	/**
	 * Creates a message manager to send and receive messages.
	 * This means opening a message connection to the port and
	 * starting the repeating timer.
	 */
	public MessageManager (EventQueue parent)
	throws IOException
	{
		this.handler = parent;
		this.store = BackgammonMIDlet.getGame();
		this.random = new Random();
		// Both IDs start at -1, which means no ID.
		resetIds();
		
		// Set timeout...
		timeoutMillis = 500;

		try
		{
			// Listens on port 56300, the same port sendInvite addresses.
			connection = (MessageConnection) Connector.open
			(
				"sms://:56300"
			);
			connection.setMessageListener (this);
			// A SecurityException from opening or registering leaves connected false, and no timer
			// is started.
			connected = true;
			
			timer = new DelayedAction (this, timeoutMillis, true);
			timer.resume();
		}
		catch (SecurityException ex)
		{
			connected = false;
		}
	}
	
	/**
	 * 
	 * @param name
	 * @param address
	 * @param replyAddress
	 * @param pendingId
	 * @param messageId
	 */
	public synchronized void setSession
		(String name, String address,
		 String replyAddress, int pendingId, int messageId)
	{
		this.playerName = name;
		this.address = address;
		// savedAddress starts equal to address; restoreAddresses copies address into it again.
		this.savedAddress = address;
		this.replyAddress = replyAddress;
		this.pendingId = pendingId;
		this.messageId = messageId;
	}
	
	/**
	 * Sets name to use in messaging. Must be called early in the application.
	 * 
	 * @param name to present oneself with.
	 * @throw IllegalArgumentException when the supplied name is null
	 */
	public synchronized void setPlayerName (String name)
	throws IllegalArgumentException
	{
		if (name == null)
		{
			throw new IllegalArgumentException (
				"MessageManager.setPlayerName(): Cannot take a null parameter!");
		}
		this.playerName = name;
	}
	
	/**
	 * Tells player name of this midlet
	 * @return The name if already known, else null
	 */
	public String getPlayerName()
	{
		return playerName;
	}
	
	/**
	 * @return The address
	 */
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * @return The saved address
	 */
	public String getSavedAddress()
	{
		return savedAddress;
	}
	
	/**
	 * @return The reply address
	 */
	public String getReplyAddress()
	{
		return replyAddress;
	}
	
	/**
	 * Restores the reply address from the pending address
	 * and the saved address from the address.
	 */
	public void restoreAddresses()
	{
		replyAddress = pendingAddress;
		savedAddress = address;
	}
	
	/**
	 * Sends a message constructed of the game board,
	 * settings and an information text to the reply address.
	 * @param message the text for the recipient
	 * @param bytes some byte data
	 * @param player color
	 * @param speed of the computer player
	 * @param pass the pass this player is on
	 * @param level the level
	 * @param success event to post if sent
	 * @param error event to post on failure
	 */
	public void sendBytes
		(String message,
		 byte[] bytes,
		 byte player,
		 byte speed,
		 byte pass,
		 byte level,
		 Event success,
		 Event error)
	{
		// Construct game record...
		GameRecord record = new GameRecord();
		// Status codes used by this class: 0 invite, 1 reply, 2 notice, 3 board and settings, 4
		// board with IDs, 5 request.
		record.setStatus ((byte) 3);
		record.setTitle (address);
		record.setAuthor (playerName);
		
		// Setup game record header...
		record.setMode (player);
		// Header fields are reused: player goes in mode and pass in lives. sendBytesWithId maps
		// its arguments differently.
		record.setSpeed (speed);
		record.setLives (pass);
		record.setRank (level);
		
		// setup game record content (game board)...
		StringBuffer icon = new StringBuffer();
		// Bytes are written as comma-separated signed decimals, e.g. {1, -2, 3} gives "1,-2,3".
		// Null or empty gives "".
		if (bytes != null && bytes.length > 0)
		{
			int i;
			for (i = 0; i < bytes.length - 1; i ++)
			{
				icon.append (bytes[i]);
				icon.append (',');
			}
			icon.append (bytes[i]);
		}
		record.setIcon (icon.toString());
		record.setDescription (message);
		// Goes to replyAddress, while replies and notices go to pendingAddress.
		transmit (record, replyAddress,
			new Event[]{success},
			new Event[]{error});
	}
	
	/**
	 * Generates a new pending id
	 */
	public void refreshPendingId()
	{
		pendingId = nextId();
	}
	
	/**
	 * Replies to the concurrency request
	 * @param message the text for the recipient
	 * @param success event to return if successful
	 * @param error event to return in case of error
	 */
	public void sendReply
		(String message, Event success, Event error)
	{
		// Post reply to concurrency request...
		GameRecord record = new GameRecord();
		record.setStatus ((byte) 1);
		record.setDescription (message);
		transmit (record, pendingAddress,
			new Event[]{success},
			new Event[]{error});
	}
	
	/**
	 * Sends the invitation to play a game over network.
	 */
	public void sendInvite
		(String phone,
		 String message,
		 Event success,
		 Event error)
	{
		StringBuffer addr = new StringBuffer();
		addr.append ("sms://");
		addr.append (phone);
		addr.append (':');
		addr.append (56300);
		
		String address = addr.toString();
		GameRecord record = new GameRecord();
		record.setStatus ((byte) 0);
		// The game seed travels in the timestamp field. handleMessage compares an incoming invite's
		// timestamp with this seed.
		record.setTimestamp (store.getSeed());
		record.setAuthor (playerName);
		record.setDescription (message);
		
		transmit (record,
			address, new Event[]{success}, new Event[]{error});
	}
	
	/**
	 * Sends a notice, which could be a "finish" or a "restart", whatever.
	 */
	public void sendNotice
		(String message, Event success, Event error)
	{
		GameRecord record = new GameRecord();
		// A player name that is not set is sent as an empty author.
		String author = playerName == null ? "" : playerName;
		
		record.setStatus ((byte) 2);
		record.setAuthor (author);
		record.setDescription (message);
		transmit (record, pendingAddress,
			new Event[]{success},
			new Event[]{error});
	}

	/**
	 * Sends a request to the given address.
	 */
	public void sendRequest
		(String address,
		 String game,
		 String message,
		 Event[] success,
		 Event[] error)
	{
		GameRecord record = new GameRecord();
		record.setStatus ((byte) 5);
		record.setAuthor (game);
		record.setDescription (message);
		transmit (record, address, success, error);
	}

	/**
	 * Sends a game record with the pending and message IDs
	 * to the reply address.
	 * 
	 * @param bytes
	 * @param player
	 * @param speed
	 * @param ability
	 * @param pass
	 * @param success
	 * @param error
	 */
	public void sendBytesWithId
		(byte[] bytes,
		 byte player,
		 byte speed,
		 byte ability,
		 byte pass,
		 Event success,
		 Event error)
	{
		StringBuffer icon = new StringBuffer();
		GameRecord record = new GameRecord();

		record.setStatus ((byte) 4);
		record.setAuthor (playerName);
		record.setMode (player);
		record.setSpeed (speed);
		record.setLives (ability);
		record.setRank (pass);
		
		// Setup byte data...
		if (bytes != null && bytes.length > 0)
		{
			int i;
			for (i = 0; i < bytes.length - 1; i ++)
			{
				icon.append (bytes[i]);
				icon.append (',');
			}
			icon.append (bytes[i]);
		}
		
		record.setIcon (icon.toString());
		// The level field carries pendingId and the score field carries messageId; either may be
		// -1.
		record.setLevel (pendingId);
		record.setScore (messageId);
		transmit (record, replyAddress, new Event[]{success}, new Event[]{error});
	}
	
	/**
	 * Called by the repeating timer; posts a timeout event
	 * and cancels the timer once this manager is closed.
	 */
	public void onTimeout (DelayedAction action)
	{
		// Posted before the closed check, so one more timeout event follows close().
		handler.postId (37, true);
		if (closed) timer.cancel();
	}
	
	/**
	 * Receives a message from a source address and passes
	 * it to the handler as a game record.
	 */
	public void notifyIncomingMessage (MessageConnection connection)
	{
		try
		{
			// Receive the message from the source...
			TextMessage message = (TextMessage) connection.receive();
			String source = message.getAddress();
			String body = message.getPayloadText();
			
			// Pass to handler for parsing...
			GameRecord record = new GameRecord (body, source);
			// Parsing is posted to the queue as event 86 instead of being handled on the listener
			// thread.
			handler.postWithData (86, record, false);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Copies a message to persistent memory. Records with
	 * status 4 are only stored when their author is known
	 * and their ID matches the stored one.
	 */
	public synchronized void handleMessage (GameRecord record)
	throws GameException
	{
		// Check whether the record has status 4
		boolean progress =
			record.getStatus() == 4;

		try
		{
			if (!progress)
			{
				// So this must be some setting or invite...
				switch (record.getStatus())
				{
					case 0:
						// An invite carrying our own seed is treated as the same game: event 87 is
						// posted and nothing is stored.
						if (record.getTimestamp() == store.getSeed())
						{
							// Same game...
							handler.postWithData
								(87,
								 record.getAuthor(),
								 false);
							return;
						}
						break;
					case 3:
						// A board record gets a new pending ID before it is stored.
						refreshPendingId();
						break;
				}
				store.saveRecord (record);
			}
			else
			{
				// Handle the disturbed peer...
				String[] names = store.listKeys();
				boolean match = false;
				String source = record.getAuthor();
				// A null key list counts as no match.
				for (int i = 0; names != null && i < names.length; i ++)
				{
					if (source.equals (names[i])) match = true;
				}
				if (!match)
				{
					// peer is part of other game
					// cancel the operation with
					// prompt of their identity...
					handler.postWithData
						(87,
						 source,
						 false);
					return;
				}
				int existing = store.getInt (source);
				// A score of -1 skips the ID check.
				if (record.getScore() != -1 &&
					record.getScore() != existing)
				{
					// Peer uses other key than saved...
					// cancel this op. with notice...
					handler.postWithData
						(87,
						 source,
						 false);
					return;
				}
				// The stored ID is replaced after each accepted record, so a later record must
				// carry the new ID or -1.
				int random = nextId();
				store.putInt (source, random);
				store.saveRecordByKey (record);
			}
		}
		catch (IOException ex)
		{
			throw new GameException (ex, "Failed in quering message!");
		}
	}
	
	/**
	 * Copies the reply address into the pending address.
	 */
	public void savePendingAddress()
	{
		pendingAddress = replyAddress;
	}
	
	/**
	 * Transmits a game record as a text message to a named
	 * address and posts the success events, a retry event
	 * on I/O failure or the error events when not permitted.
	 */
	public void transmit
		(GameRecord record,
		 String address,
		 Event[] success,
		 Event[] error)
	{
		// Wrap game record as a text message...
		MessageConnection messageConnection = connection;
		// connection is null when opening failed, so this needs isConnected() to be true.
		TextMessage message = (TextMessage)
			messageConnection.newMessage (MessageConnection.TEXT_MESSAGE);
		
		// Transmit the text message...
		message.setPayloadText (record.toString());
		message.setAddress (address);

		try
		{
			messageConnection.send (message);
			
			// Success feedback...
			for (int i = 0; i < success.length; i ++)
				handler.postEvent (success[i], false);
		}
		catch (IOException e)
		{
	 		// Event 39 carries the record, address and both event arrays, everything needed to
	 		// call transmit again.
	 		Event retry = new Event (
				39,
				new Object[]{record, address, success, error});
			handler.postEvent (retry, false);
		}
		catch (SecurityException e)
		{
			// Failure feedback...
			for (int i = 0; i < error.length; i ++)
				handler.postEvent (error[i], false);
		}
	}
	
	/**
	 * Resets the IDs to -1 (invalid ID)
	 */
	public void resetIds()
	{
		pendingId = -1;
		messageId = -1;
	}
	
	/**
	 * @return the pending ID
	 */
	public int getPendingId()
	{
		return pendingId;
	}
	
	/**
	 * Loads the pending ID stored for the given address.
	 */
	public void loadPendingId (String address)
	{
		pendingId = store.getInt (address);
	}
	
	/**
	 * @return the messageID used for sending
	 */
	public int getMessageId()
	{
		return messageId;
	}
	
	/**
	 * Sets the messageID.
	 */
	public void setMessageId (int messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * Invoked to close any network connections this MessageManager
	 * uses. Disabling message sending and receiving.
	 */
	public void close()
	{
		// Set first so the next timer tick cancels the timer.
		closed = true;
		if (connection != null)
		{
			try
			{
				// The listener is removed before closing, so no callback arrives for a closed
				// connection.
				connection.setMessageListener (null);
				connection.close();
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Deletes the stored record of an address
	 */
	public synchronized void clearPending (String address)
	throws GameException
	{
		try
		{
			store.remove (address);
		}
		catch (IOException ex)
		{
			throw new GameException (ex, "Failed in reading pending disturbance!");
		}
	}
	
	/**
	 * Deletes all stored records
	 */
	public synchronized void clearAllPending()
	throws GameException
	{
		try
		{
			store.clear();
		}
		catch (IOException ex)
		{
			throw new GameException (ex, "Failed in reading pending disturbance!");
		}
	}
	
	/**
	 * Reads the persistent copy of a "message" and turns
	 * it into a GameRecord.
	 */
	public synchronized GameRecord readPendingMove (String address)
	throws GameException
	{
		try
		{
			// Return if has "pending move"...
			return store.loadRecordByKey (address);
		}
		catch (IOException ex)
		{
			throw new GameException (ex, "Failed in reading pending move!");
		}
	}
	
	/**
	 * Reads the persistent copy of a "message" and turns
	 * it into a GameRecord, taking over its addresses.
	 */
	public synchronized GameRecord readDisturbance() throws GameException
	{
		try
		{
			GameRecord record =
				store.loadRecord();
			
			// pendingAddress comes from the record's source and address from its author.
			pendingAddress = record.getSource();
			address = record.getAuthor();

			return record;
		}
		catch (IOException ex)
		{
			throw new GameException (ex, "Failed in reading disturbance!");
		}
	}
	
	/**
	 * Yes if the application can access messaging.
	 * @return success of opening message connection
	 */
	public boolean isConnected()
	{
		return connected;
	}
	
	private int nextId()
	{
		// Reduced modulo 1000000 to keep IDs short in the message text. It never yields -1, the
		// value resetIds uses for no ID.
		return Math.abs(random.nextInt()) % 1000000;
	}
}
