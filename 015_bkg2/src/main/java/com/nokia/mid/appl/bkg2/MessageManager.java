package com.nokia.mid.appl.bkg2;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * This class is reponsible for sending and receiving all type of messages in Backgammon.
 * 
 * @see Message
 * @see TickListener
 * @see MessageListener
 */
class MessageManager implements MessageListener,TickListener {

	/**
	 * The string indicating the SMS protocol
	 */
	public final static String PROTOCOL = "sms://";

	/**
	 * The SMS port dedicated for backgammon messages
	 */
	public final static int PORT = 56300;


	/**
	 * The string to listen to SMS messages
	 */
	public final static String LISTENING_ADDRESS = PROTOCOL+":"+PORT;;

 	/**
	 * The protocol version
	 */
	public final static String PROTOCOL_VERSION = "1.0";

	/**
	 * The back-reference to the event-manager
	 */
	private EventManager eventManager;

	/**
	 * The back-reference persistence-manager
	 */
	private PersistanceManager persistanceManager;

	/**
	 * The message connection instance
	 */
	private MessageConnection connection;

	/**
	 * The challenge generator
	 */
	private Random random;

	/**
	 * The rate-generator for retrying failed send attempts
	 */
	private Ticker ticker;

	/**
	 * The player name of the latest disturber (invitor or rejector)
	 */
	private String disturberName;

	/**
	 * The caller-ID string of the latest invitor
	 */
	private String disturberURL;

	/**
	 * The time duration between retries on failed send attempts
	 */
	private int tickerDuration;

	/**
	 * Whether dispose() had been called on this instance
	 */
	private boolean disposed;

	/**
	 * Whether sending and receiving SMS messages are allowed for this MIDlet
	 */
	private boolean remoteGamesAllowed;

	/**
	 * The player's name set by the user
	 */
	private String playerName;

	/**
	 * The name of the invited or invitor player
	 */
	private String opponentName;

	/**
	 * The caller-ID string of the opponent
	 */
	private String opponentURL;

	/**
	 * The local challenge
	 */
	private int localChallenge;

	/**
	 * The remote challenge
	 */
	private int remoteChallenge;

	/**
	 * Intantiates a new message manager
	 * 
	 * @param eventManager The back-reference to the event-manager
	 * 
	 * @throws IOException In case if the connection couldn't be opened
	 */
	public MessageManager(EventManager eventManager) throws IOException {

		this.eventManager=eventManager;
		persistanceManager=BackgammonMIDlet.getPersistanceManager();
		random=new Random();
		clearChallenges();

		tickerDuration=500;

		try {
			connection=(MessageConnection)Connector.open(LISTENING_ADDRESS);
			connection.setMessageListener(this);
			remoteGamesAllowed=true;
			ticker=new Ticker(this,tickerDuration,true);
			ticker.resume();
		} catch (SecurityException e) {
			remoteGamesAllowed=false;
		}
	}

	/**
	 * Determines whether remote games are allowed (i.e. the permissions are granted)
	 * 
	 * @return True if the application can send and receive messages
	 */
	public boolean isRemoteGamesAllowed() {
		return remoteGamesAllowed;
	}

	/**
	 * Returns the remote challenge. The remote challenge is used for verifying
	 * recipient.
	 *
	 * @return The remote challenge
	 */
	public int getRemoteChallenge() {
		return remoteChallenge;
	}

	/**
	 * Sets the remote challenge
	 * 
	 * @param remoteChallenge The remote challenge
	 */
	public void setRemoteChallenge(int remoteChallenge) {
		this.remoteChallenge=remoteChallenge;
	}

	/**
	 * Disposes the message manager: lets the ticker stop and closes the connection.
	 */
	public void dispose() {
		disposed=true;
		if (connection!=null)
			try {
				connection.setMessageListener(null);
				connection.close();
			} catch (IOException e) {}
	}

	/**
	 * Initializes the message manager with personal information
	 * 
     * @param playerName The name of the player
     * @param disturberName The name of the disturber
     * @param opponentURL The caller-ID string of the opponent
     * @param localChallenge The local challenge
     * @param remoteChallenge The remote challenge
	 */
	synchronized public void init(String playerName,String disturberName,String opponentURL,int localChallenge,int remoteChallenge) {
		this.playerName=playerName;
		this.disturberName=disturberName;
		this.opponentName=disturberName;
		this.opponentURL=opponentURL;
		this.localChallenge=localChallenge;
		this.remoteChallenge=remoteChallenge;
	}

	/**
	 * Sets the player's name
	 * 
     * @param playerName The new player name
	 * 
	 * @throws IllegalArgumentException If the name is null
	 */
	synchronized public void setPlayerName(String playerName) throws IllegalArgumentException {
		if (playerName==null)
			throw new IllegalArgumentException("MessageManager.setPlayerName(): Cannot take a null parameter!");
		this.playerName=playerName;
	}

	/**
	 * Returns the player's name
	 * 
	 * @return The player name
	 */
	public String getPlayerName() {
		return playerName;
	}

	/**
	 * Returns the latest disturber's name
	 * 
	 * @return The disturber name
	 */
	public String getDisturberName() {
		return disturberName;
	}

	/**
	 * Returns the opponent's name
	 * 
	 * @return The opponent name
	 */
	public String getOpponentName() {
		return opponentName;
	}

	/**
	 * Returns the opponent's caller ID
	 * 
	 * @return The opponent phone number
	 */
	public String getOpponentURL() {
		return opponentURL;
	}

	/**
	 * Sets the latest disturber to the latest opponent
	 */
	public void disturberAcceptedAsOpponent() {
		opponentURL=disturberURL;
		opponentName=disturberName;
	}

	/**
	 * Sends invitation acceptance message to the opponent
	 * 
     * @param chatMessage The chat message of the player
     * @param moves The array of the current player's moves
     * @param oldDie1 The value of the first die on the main board at the start of the round
     * @param oldDie2 The value of the second die on the main board at the start of the round
     * @param newDie1 The value of the first die on the main board at the end of the round
     * @param newDie2 The value of the second die on the main board at the end of the round
     * @param successEvent The event to send when the message is sent successfully
     * @param failureEvent The event to send when the message couldn't be sent
	 */
	public void sendAcceptanceMessage(String chatMessage,byte[] moves,byte oldDie1,byte oldDie2,byte newDie1,byte newDie2,Event successEvent,Event failureEvent) {
		Message message=new Message();
		// Acceptance message
		message.setType((byte)3);
		message.setInvitorName(disturberName);
		message.setSenderName(playerName);
		message.setOldDie1(oldDie1);
		message.setOldDie2(oldDie2);
		message.setNewDie1(newDie1);
		message.setNewDie2(newDie2);

		StringBuffer buffer=new StringBuffer();
		int i;
		if (moves!=null&&moves.length>0) {
			for (i=0; i<moves.length-1; i++) {
				buffer.append(moves[i]);
				buffer.append(',');
			}
			buffer.append(moves[i]);
		}
		message.setAccumulatedMoves(buffer.toString());
		message.setChatMessage(chatMessage);
		sendMessage(message,opponentURL,new Event[]{successEvent},new Event[]{failureEvent});
	}

	/**
	 * Updates the local challenge.
	 * 
	 * @see Message
	 */
	public void updateLocalChallenge() {
		localChallenge=calculateChallenge();
	}

	/**
	 * Sends invitation rejection message
	 * 
     * @param chatMessage The chat message of the player
     * @param successEvent The event to send when the message is sent successfully
     * @param failureEvent The event to send when the message couldn't be sent
	 */
	public void sendDeclinationMessage(String chatMessage,Event successEvent,Event failureEvent) {
		Message message=new Message();
		// Rejection message
		message.setType((byte)1);
		message.setChatMessage(chatMessage);
		sendMessage(message,disturberURL,new Event[]{successEvent},new Event[]{failureEvent});
	}

	/**
	 * This method creates and sends an invitation
	 *
	 * @param address The recipient's phone number
	 * @param chatMessage The chat message that may be included in the invitation
	 * @param successEvent The event on successful send-attempt
	 * @param failureEvent The event on failed send-attempt
	 */
	public void sendInvitationMessage(String address,String chatMessage,Event successEvent,Event failureEvent) {

		// Create the phone number string and the message itself
		StringBuffer buffer=new StringBuffer();
		buffer.append(PROTOCOL);
		buffer.append(address);
		buffer.append(':');
		buffer.append(PORT);
		String url=buffer.toString();

		Message message=new Message();
		// Invitation message
		message.setType((byte)0);
		message.setSenderDeviceId(persistanceManager.getDeviceID());
		message.setSenderName(playerName);
		message.setChatMessage(chatMessage);

		sendMessage(message,url,new Event[]{successEvent},new Event[]{failureEvent});
	}

	/**
	 * This method sends chat messages
	 *
	 * @param chatMessage The chat message itself
	 * @param successEvent The event on successful send-attempt
	 * @param failureEvent The event on failed send-attempt
	 */
	public void sendChatMessage(String chatMessage,Event successEvent,Event failureEvent) {

		Message message=new Message();

		// In case if there was no player name entered, set name to an empty string
		String senderName=(playerName==null)?"":playerName;

		// Chat message
		message.setType((byte)2);
		message.setSenderName(senderName);
		message.setChatMessage(chatMessage);

		sendMessage(message,disturberURL,new Event[]{successEvent},new Event[]{failureEvent});
	}

	/**
	 * This method sends close messages. Multiple events can be set for both the success and the failure event.
	 *
	 * @param address The caller-ID of the recipient
	 * @param senderName The sender's name
     * @param chatMessage The chat message of the player
	 * @param successEvent Events that are sent on successful send-attempt
	 * @param failureEvent Events that are sent on failed send-attempt
	 */
	public void sendCloseMessage(String address,String senderName,String chatMessage,Event[] successEvent,Event[] failureEvent) {
		Message message=new Message();

		// Close message
		message.setType((byte)5);
		message.setSenderName(senderName);
		message.setChatMessage(chatMessage);

		sendMessage(message,address,successEvent,failureEvent);
	}

	/**
	 * This method sends move messages
	 *
	 * @param moves The complete array of moves (in the standard board encoding) for the local player
	 * @param oldDie1 The first die value on the main board at the start of the turn
	 * @param oldDie2 The second die value on the main board at the start of the turn
	 * @param newDie1 The first die value on the main board at the end of the turn
	 * @param newDie2 The second die value on the main board at the end of the turn
	 * @param successEvent The event on successful send-attempt
	 * @param failureEvent The event on failed send-attempt
	 *
	 * @see Model
	 */
	public void sendMoveMessage(byte[] moves,byte oldDie1,byte oldDie2,byte newDie1,byte newDie2,Event successEvent,Event failureEvent) {
		StringBuffer buffer=new StringBuffer();
		int i;

		Message message=new Message();

		// Move message
		message.setType((byte)4);
		message.setSenderName(playerName);
		message.setOldDie1(oldDie1);
		message.setOldDie2(oldDie2);
		message.setNewDie1(newDie1);
		message.setNewDie2(newDie2);
		if (moves!=null&&moves.length>0) {
			for (i=0; i<moves.length-1; i++) {
				buffer.append(moves[i]);
				buffer.append(',');
			}
			buffer.append(moves[i]);
		}
		message.setAccumulatedMoves(buffer.toString());
		message.setChallenge(localChallenge);
		message.setResponse(remoteChallenge);
		sendMessage(message,opponentURL,new Event[]{successEvent},new Event[]{failureEvent});
	}

	/**
	 * Retries to send failed messages
	 * 
	 * @param ticker The ticker instance itself
	 */
	public void tick(Ticker ticker) {

		// Send a retry event
		eventManager.addEvent(37,true);

		// If the message manager has been disposed, allow the ticker to be disposed
		if (disposed)
			this.ticker.dispose();
	}

	/**
	 * This method is invoked when a message was received
	 * 
	 * @param connection The message connection instance
	 */
	public void notifyIncomingMessage(MessageConnection connection) {
		TextMessage textMessage;
		String address,payload;
		Message message;

		// Get the message, convert it into message type-specific object and send an event indicating its reception
		try {
			textMessage=(TextMessage)connection.receive();
			address=textMessage.getAddress();
			payload=textMessage.getPayloadText();
			message=new Message(payload,address);
			eventManager.addEvent(86,message,false);
		} catch (Exception e) {}
	}

	/**
	 * Queues a received message.
	 * Move messages are only stored in case if the sender is among the saved opponents and the response
	 * of the message matches the stored local challenge (or is -1). Otherwise a sender error is reported.
	 * Every other message is a disturbance and is stored in the database, except invitations coming from
	 * this very device, which are reported as sender errors. In case if the message is an acceptance, the
	 * local challenge is updated in order to ensure that it is different from that of the invitor.
	 *
	 * @param message The received message
	 * @throws FatalErrorException In case if the database malfunctioned
	 */
    synchronized public void queueMessage(Message message) throws FatalErrorException {
        String senderName;
        String opponents[];
        boolean found;
        byte type;
        int i,challenge;

        type=message.getType();

        // If the message is a move message, determine the nature of the move sequence, otherwise it is a disturbance
        if (type==4) {

            try {
		
                // Get all available opponent names
                senderName=message.getSenderName();
                opponents=persistanceManager.getOpponentNames();
                found=false;

                // Look for the sender among the opponents
                if (opponents!=null) {
                    for (i=0; i<opponents.length; i++)
                        if (senderName.equals(opponents[i]))
                            found=true;
                }

                // If such a sender was not found, report error
                if (found==false) {
                    eventManager.addEvent(87,senderName,false);
                // The sender was found, now check the local challenge of the phone against the response of the message
                } else {

                    // Load the corresponding local challenge for the sender
                    challenge=persistanceManager.getLocalChallenge(senderName);

                    // If the response of the message is neither -1 nor matches the local challenge, then report error
                    if (!(message.getResponse()==-1||message.getResponse()==challenge)) {
		
                        eventManager.addEvent(87,senderName,false);
		
                    // Everything is well, deliver the move to the player
                    } else {

                        // Generate and save a new local challenge for that specific player
                        challenge=calculateChallenge();
                        persistanceManager.setLocalChallenge(senderName,challenge);

                        // Deliver the move
                        persistanceManager.saveMove(message);
                    }
                }
            } catch (IOException e) {
               	throw new FatalErrorException(e,"Failed in quering message!");
            };

        // The message contains a disturbance, handle it accordingly
        } else {
            switch (type) {
                // Invitation
                case 0:

                       // The sender is the very same device as the current one, report error
                       if (message.getSenderDeviceId()==persistanceManager.getDeviceID())
                            eventManager.addEvent(87,message.getSenderName(),false);
                        else
                            break;
                        return;

                // Acceptance
                case 3:

                    // Update the local challenge to ensure that it won't accidentaly match the remote one
                    updateLocalChallenge();
                    break;
            }

            // Save the disturbance
            try {
                persistanceManager.saveDisturbance(message);
            } catch (IOException e) {
                throw new FatalErrorException(e,"Failed in quering message!");
            }
        }
    }

	/**
	 * Prepares for the reception of the message from the opponent's URL
	 */
	public void prepareOpponentDisturbance() {
		disturberURL=opponentURL;
	}

	/**
	 * This method sends a message
	 *
	 * @param message The message to be sent
	 * @param destination The destination phone number of the message
	 * @param successEvent Events that are sent on successful send-attempt
	 * @param failureEvent Events that are sent on failed send-attempt
	 */
	public void sendMessage(Message message,String destination,Event[] successEvent,Event[] failureEvent) {

		// Create a new text message and set its parameters
		TextMessage textMessage=(TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
		textMessage.setPayloadText(message.toString());
		textMessage.setAddress(destination);

		try {

			// Send the message
			connection.send(textMessage);

			// Send all success events. In case if there was a failure, then send retry-message
			for (int i=0; i<successEvent.length; i++)
				eventManager.addEvent(successEvent[i],false);
		} catch (IOException e) {
			Event retryEvent=new Event(39,new Object[]{message,destination,successEvent,failureEvent});
			eventManager.addEvent(retryEvent,false);
		} catch (SecurityException e) {
			for (int i=0; i<failureEvent.length; i++)
				eventManager.addEvent(failureEvent[i],false);
		}
	}

	/**
	 * This method clears the stored challenges in the message manager
	 */
	public void clearChallenges() {
		localChallenge=-1;
		remoteChallenge=-1;
	}

	/**
	 * Calculates a new challenge
	 *
	 * @return The random challenge
	 */
	private int calculateChallenge() {
		return Math.abs(random.nextInt())%1000000;
	}

	/**
	 * Deletes any pending moves that are coming from the opponent specified
	 * 
	 * @param opponentName The opponent's name
	 * 
	 * @throws FatalErrorException In case if there was an error in the system
	 */
	synchronized public void deletePendingMoves(String opponentName) throws FatalErrorException {
		try {
			persistanceManager.deletePendingMoves(opponentName);
		} catch (IOException e) {
			throw new FatalErrorException(e,"Failed in reading pending disturbance!");
		}
	}

	/**
	 * Deletes any pending disturbance in the message database
	 * 
	 * @throws FatalErrorException In case if there was an error in the system
	 */
	synchronized public void deletePendingDisturbance() throws FatalErrorException {
		try {
			persistanceManager.deletePendingDisturbance();
		} catch (IOException e) {
			throw new FatalErrorException(e,"Failed in reading pending disturbance!");
		}
	}

	/**
	 * Returns the latest pending move by specifying the opponent's name
	 * 
	 * @param opponentName The opponent's name
	 * @return The latest post from the specified opponent
	 * @throws FatalErrorException In case if there was an error in the system
	 */
	synchronized public Message getPendingMove(String opponentName) throws FatalErrorException {
		try {
			return persistanceManager.getPendingMove(opponentName);
		} catch (IOException e) {
			throw new FatalErrorException(e,"Failed in reading pending move!");
		}
	}

	/**
	 * Returns the latest pending disturbance
	 * 
	 * @return The latest disturbance message
	 * @throws FatalErrorException In case if there was an error in the system
	 */
	synchronized public Message getPendingDisturbance() throws FatalErrorException {
		try {
			Message message=persistanceManager.getPendingDisturbance();
			disturberURL=message.getSource();
			disturberName=message.getSenderName();
			return message;
		} catch (IOException e) {
			throw new FatalErrorException(e,"Failed in reading disturbance!");
		}
	}

	/**
	 * Gets the local challenge
	 * 
	 * @return The local challenge
	 */
	public int getLocalChallenge() {
		return localChallenge;
	}

	/**
	 * Loads the local challenge for the specified opponent from the database
     * 
     * @param opponentName The opponent's name
     */
	public void loadLocalChallenge(String opponentName) {
		localChallenge=persistanceManager.getLocalChallenge(opponentName);
	}
}
