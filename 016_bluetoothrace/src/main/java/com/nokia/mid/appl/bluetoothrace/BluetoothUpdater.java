package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * This class sends and receives messages for the BluetoothRace game. The
 * messages usually involve game data such as car status, checkpoint time
 * comparisons and UI information like chat text or player names.
 * 
 * <p>
 * For BTRace, messages can be sent at any time, <i>any thread at any time</i>.
 * Examples of these are receiving a chat message or notifying of leaving the
 * game.
 * 
 */
public class BluetoothUpdater 
{ 

	/**
	 * Each message is an int ID written with DataOutputStream, then its payload: IDs 0 to 2 carry
	 * one UTF string, 3 to 7 carry nothing, 8 carries two ints and 9 carries four ints. Both sides
	 * must keep this layout.
	 */
	private GameMIDlet m_theMIDlet = null;
	private Thread m_messageLoopThread = null;
	private DataOutputStream m_out = null;
	private DataInputStream m_in = null;
	private int m_playerPosition;
	private int m_playerLap;
	private int m_playerSpeed;
	private int m_playerScore;

	/**
	 * Construct the updater, fire off a thread to handle updates.
	 * 
	 * @param theGame
	 *            IN: the game
	 * @param out
	 *            IN: the output stream
	 * @param in
	 *            IN: the input stream
	 */
	public BluetoothUpdater(GameMIDlet theGame, DataOutputStream out,
			DataInputStream in) {

		m_theMIDlet = theGame;

		m_in = in;
		m_out = out;

		// The reading thread starts inside the constructor, so messages may be handled before the
		// caller gets this object back.
		MessageLoop msgLoop = new MessageLoop(this, m_in, m_theMIDlet
				.isServer());
		m_messageLoopThread = new Thread(msgLoop);
		m_messageLoopThread.start();
	}

	public void shutdown() {
		try {
			if(m_theMIDlet.isServer()) {
				System.out.println("SERVER: shutting updater, waiting for message loop to finish");
			} else {
				System.out.println("CLIENT: shutting updater, waiting for message loop to finish");
			}

			// Blocks until the message loop thread ends. The streams are closed only afterwards,
			// so the loop never reads from a closed stream.
			m_messageLoopThread.join();

		} catch (InterruptedException ex) {
		}

		m_messageLoopThread = null;
		if(m_theMIDlet.isServer()) {
			System.out
			.println("SERVER: msg loop joined, continuing shutting updater");
		} else {
			System.out
			.println("CLIENT: msg loop joined, continuing shutting updater");
		}
		try {
			m_out.close();

			m_in.close();
		} catch (IOException ex1) {

			System.out.println("BTUpdater:shutdown: IO error while closing IO streams.");
		}

	}//shutdown

	public void stopGame() {

		m_theMIDlet.onUnrecoverableError();
	}//stopGame

	// Messages 3 to 6 (leaving, kicked out, server closing, shutdown
	// acknowledged) end the session
	public boolean isRunningMessage( int msgID ) {
		boolean running = true;
		if (msgID == 3
				|| msgID == 4
				|| msgID == 5
				|| msgID == 6) {
			running = false;
		}
		return running;
	}

	public void handleMessage(int msgId) {
		// Leaving, kicked out and server closing notifications are acknowledged first
		if (msgId == 3
				|| msgId == 4
				|| msgId == 5) {
			acknowledgeShutdown();
		}

		// Unknown IDs throw RuntimeException, and an IOException while reading a payload is turned
		// into one too, so this method throws only RuntimeException.
		try {
			switch (msgId) {
			case 0:
				handleMessageZero();
				break;

			case 1:
				handleMessageOne();
				break;

			case 2:
				handleMessageTwo();
				break;

			case 3:
				handleClientLeft();
				break;

			case 4:
				handleKickedOut();
				break;

			case 5:
				handleServerClosing();
				break;

			// ID 6 has no payload and needs no handling here. isRunningMessage already treats it
			// as ending the session.
			case 6:
				break;

			case 7:
				handleStartGame();
				break;

			case 8:
				handleCheckpoint();
				break;

			case 9:
				handleGameData();
				break;
			default:
				System.out.println("Invalid message ID: " + msgId);

				throw new RuntimeException("Invalid message ID: " + msgId);
			}
		} catch (IOException ex) {
			System.out
					.println("ERROR: Data Read didn't match the msg ID: " + ex.getMessage());

			throw new RuntimeException(
					"ERROR: Data Read didn't match the msg ID: "
							+ ex.getMessage());
		}
	} // handleMessage

	private void handleMessageZero() throws IOException {
		String password = readString2();
		m_theMIDlet.onPasswordReceived(password);
	}

	private void handleMessageOne() throws IOException {
		String name = readString2();
		m_theMIDlet.onNameReceived(name);
	}

	private void handleMessageTwo() throws IOException {
		String chatText = readString2();
		m_theMIDlet.onChatReceived(chatText);
	}

	private void handleClientLeft() {
		m_theMIDlet.onLeavingReceived();
	}

	private void handleKickedOut() {
		m_theMIDlet.onKickedOut();
	}

	private void handleServerClosing() {
		m_theMIDlet.onServerClosing();
	}

	private void handleStartGame() {
		m_theMIDlet.onStartGameReceived();
	}

	private void handleCheckpoint() throws IOException {
		int iCheckPointNumber = -1;
		int iCheckPointTime = -1;

		// read checkpoint number and time
		try {
			// Reads 8 bytes. On EOF a RuntimeException is thrown and the game is not notified.
			iCheckPointNumber = m_in.readInt();
			iCheckPointTime   = m_in.readInt();
		} catch (EOFException ex) {
		
			System.out
					.println("BTUpdater::handleCheckPointTimeMessage() read less than 2 bytes: "
							+ ex.getMessage());

			throw new RuntimeException(ex.getMessage());
		}
		
		// pass the checkpoint on to the game
		m_theMIDlet.onCheckpointReceived(iCheckPointNumber, iCheckPointTime);
	}

	private void handleGameData() throws IOException {
		try {
			// Reads four ints (16 bytes) in the order sendUpdate writes them. The getters return
			// the latest values.
			m_playerPosition = m_in.readInt();
			m_playerLap = m_in.readInt();
			m_playerSpeed = m_in.readInt();
			m_playerScore = m_in.readInt();

		} catch (EOFException ex) {
			System.out
					.println("BTUpdater::handleGameDataMessage() read less than 4 bytes: "
							+ ex.getMessage());

			throw new RuntimeException(ex.getMessage());
		}
	} // handleGameData()

	public int getPlayerPosition() {
		return m_playerPosition;
	}

	public int getPlayerLap() {
		return m_playerLap;
	}

	public int getPlayerSpeed() {
		return m_playerSpeed;
	}

	public int getPlayerScore() {
		return m_playerScore;
	}

	public void sendMessageZero(String str) {
		sendStringMessage(0, str);
	}//sendMessageZero

	public void sendMessageOne(String str) {
		sendStringMessage(1, str);
	}//sendMessageOne

	public void sendMessageTwo(String str) {
		sendStringMessage(2, str);
	}//sendMessageTwo

	/**
	 * Leaving and server-closing failures are only logged, while the other senders throw
	 * RuntimeException.
	 */
	public synchronized void sendLeavingNotification() {
		try {
			m_out.writeInt(3);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendLeavingNotification failed: "
					+ ex1.getMessage());

		}
	}//sendLeavingNot.

	public synchronized void sendServerClosing() {
		try {
			m_out.writeInt(5);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendServerClosingMessage failed: "
					+ ex1.getMessage());
		}
	}//sendServClosing

	public synchronized void sendKickOut() {

		try {
			m_out.writeInt(4);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendKickOut failed: " + ex1.getMessage());
			throw new RuntimeException("sendKickOut failed: "
					+ ex1.getMessage());
		}
	}//sendKickOut()

	/**
	 * Sent in reply to IDs 3, 4 and 5. A failure throws before the matching handler runs.
	 */
	private synchronized void acknowledgeShutdown() {
		try {
			m_out.writeInt(6);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendShutdownAcknowledged failed: "
					+ ex1.getMessage());
			throw new RuntimeException("sendShutdownAcknowledged failed: "
					+ ex1.getMessage());
		}
	}

	public synchronized void sendStartGame() {
		System.out.println("sendStartGameMessage(): m_out==" + m_out);
		try {
			m_out.writeInt(7);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendStartGameMessage failed: "
					+ ex1.getMessage());
			throw new RuntimeException("sendStartGameMessage failed: "
					+ ex1.getMessage());
		}

		System.out.println("start game: sent");
	}//sendStartgame

	public synchronized void sendCheckpoint(int checkpointNumber, int checkpointTime) 
	{
		System.out.println("Sending chk pt #" + checkpointNumber +
				": "+ checkpointTime );
		try {
			// Each sender flushes only after writing the whole message, so these 12 bytes (ID,
			// number, time) are flushed together.
			m_out.writeInt (8);
			m_out.writeInt (checkpointNumber);
			m_out.writeInt (checkpointTime);
			m_out.flush ();
		}
		catch (IOException ex1) 
		{
			System.out.println("send chk pt problem: " + ex1.getMessage());
			throw new RuntimeException(ex1.getMessage());
		}
	}

	/**
	 * Sends the player's game data.
	 * 
	 * @param playerPosition
	 *            IN: position
	 * @param playerLap
	 *            IN: lap
	 * @param playerSpeed
	 *            IN: speed
	 * @param fouls
	 *            IN: fouls
	 */
	public synchronized void sendUpdate(int playerPosition, int playerLap, int playerSpeed,
			int fouls) {
		try {
			// 20 bytes: ID 9 followed by four ints.
			m_out.writeInt(9);
			m_out.writeInt(playerPosition);
			m_out.writeInt(playerLap);
			m_out.writeInt(playerSpeed);
			m_out.writeInt(fouls);
			m_out.flush();
		} catch (IOException ex1) {
			System.out.println("sendUpdate failed: " + ex1.getMessage());
			throw new RuntimeException("sendUpdate failed: " + ex1.getMessage());
		}

	} // sendUpdate

	/**
	 * Read a string from the input stream.
	 * 
	 * @return the String read
	 * @throws IOException
	 *             if anything goes wrong while reading the string
	 */
	private String readString2() throws IOException {

		String str = null;
		try {
			// readUTF expects a 2-byte length followed by modified UTF-8, as writeUTF sends it;
			// "hi" arrives as 00 02 68 69. EOF becomes a RuntimeException.
			str = m_in.readUTF();
		} catch (EOFException ex1) {
		
			System.out.println("readString(): " + ex1.getMessage());

			throw new RuntimeException(ex1.getMessage());
		}

		if (str == null) {
		
			System.out.println("readString(): No message available.");

			throw new RuntimeException("No message available.");
		}
		return str;
	} // readString

	private synchronized void sendStringMessage(int id, String str) {
		try {
			m_out.writeInt(id);
			// writeUTF throws UTFDataFormatException, an IOException, if the encoded string
			// exceeds 65535 bytes. It is rethrown here as a RuntimeException.
			m_out.writeUTF(str);
			m_out.flush();
		} catch (IOException ex1) {
		
			System.out.println("sendStringMessage failed: " + ex1.getMessage());

			throw new RuntimeException("sendStringMessage failed: "
					+ ex1.getMessage());
		}
	} // sendStringMessage
}
