package com.nokia.mid.appl.bkg2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * The model class of our implementation of the 
 * Model-View-Controller pattern. There exists one (1)
 * instance of this class throughout the entire game, which
 * is responsible for streaming out the underlying Backgammon
 * object model to any potential View class. The bulk of 
 * the game logic is also resolved in this class.
 *
 * @see View
 */
class Model
{
	private static Random random = new Random();

	private Thread onlyValidThread;
	private static Model instance;

	private ApplicationState state;
	private EventManager eventManager;
	private View view;

	private byte[][] checkerPositions;
	private byte invitorType;
	private byte inviteeType;
	private Player invitor;
	private Player invitee;
	private Player currentPlayer;
	private Player currentOpponent;
	private byte currentPlayerColor;
	private byte currentOpponentColor;
	private long startTime;
	private int currentNumberOfMoves;
	private byte currentGameValue;

	/*
	 * Indexed by start position and move type; each entry holds the
	 * reachable end position for that move type, or (-1) if there is none.
	 */
	private byte[][] availableMoves;
	private byte[] validCursorPositions;
	private int validCursorPositionCounter;
	private byte[] cursorMoveTypes;
	private boolean _initialRoll;

	public static final byte DICE_USAGE__NOT__NOT = -1;
	public static final byte DICE_USAGE__HALF__NOT = 0;
	public static final byte DICE_USAGE__USED__NOT = 1;
	public static final byte DICE_USAGE__NOT__USED = 2;
	public static final byte DICE_USAGE__USED__HALF = 3;
	public static final byte DICE_USAGE__USED__USED = 4;

	private byte cursorStartPosition;
	private byte cursorEndPosition;
	private Vector dicePredictions;

	private byte[] currentRoll;
	private byte diceUsageCommitted;
	private Vector accumulatedMoves;

	private Vector _soundQueue;
	private byte _doublingDieOwner;

	private boolean cursorEnabled;
	private boolean stressInformed;

	/*_____________________________________________________*
	                    PRIVATE SECTION
	 *_____________________________________________________*/
	/**
	 * Default constructor.
	 */
	private Model() {}

	/**
	 * Thread check method (only valid within Model thread boundaries.
	 * Will otherwise result in the throwing of an exception).
	 */
	private void checkThread(String method) throws FatalErrorException
	{
		if(Thread.currentThread() != onlyValidThread)
		{
			throw new FatalErrorException("Model: Only custom thread may access method "+method+"!");
		}
	}

	/**
	 * Realize cursor start positions based on current backgammon model.
	 */
	private void realizeCursorStartPositions() throws FatalErrorException
	{
		// There are two passes. The first counts positions with at least one reachable end, and
		// the second fills an array of exactly that size in ascending position order.
		int initialCounter = 0;
		int finalCounter = 0;
		availableMoves = RulesEngine.getAvailableMoves(checkerPositions,
													   currentPlayerColor,
													   currentRoll[0],
													   currentRoll[1],
													   diceUsageCommitted);
		for(int i=0;i<availableMoves.length;i++)
		{
			for(int j=0;j<availableMoves[i].length;j++)
			{
				if(availableMoves[i][j] > -1)
				{
					initialCounter++;
					break;
				}
			}
		}

		validCursorPositions = new byte[initialCounter];
		for(byte i=0;i<availableMoves.length;i++)
		{
			for(byte j=0;j<availableMoves[i].length;j++)
			{
				if(availableMoves[i][j] > -1)
				{
					validCursorPositions[finalCounter] = i;
					finalCounter++;
					break;
				}
			}
		}

		// The cursor index restarts at the first movable position.
		validCursorPositionCounter = 0;
	}

	/**
	 * Realize the next legal cursor position. This method will 
	 * wrap around to the beginning of the list if its end is 
	 * reached.
	 */
	private byte getNextLegalCursorPosition() throws FatalErrorException
	{
		// With no movable positions, -1 is returned, which callers store as the cursor position.
		if(validCursorPositions.length == 0)
		{
			return -1;
		}
		validCursorPositionCounter++;
		if(validCursorPositionCounter == validCursorPositions.length)
		{
			validCursorPositionCounter = 0;
		}

		return validCursorPositions[validCursorPositionCounter];
	}

	/**
	 * Realize the previous legal cursor position. This method 
	 * will wrap around to the end of the list if its beginning 
	 * is reached.
	 */
	private byte getPreviousLegalCursorPosition() throws FatalErrorException
	{
		if(validCursorPositions.length == 0)
		{
			return -1;
		}
		validCursorPositionCounter--;
		if(validCursorPositionCounter == -1)
		{
			validCursorPositionCounter = (byte)(validCursorPositions.length - 1);
		}
		return validCursorPositions[validCursorPositionCounter];
	}

	/**
	 * Return the move type of the given position..
	 */
	private byte getCursorMoveType(int position)
	{
		// cursorMoveTypes runs parallel to validCursorPositions as built by realizeEndPositions. A
		// position not in the list yields -1.
		byte retVal = -1;
		int counter = -1;
		for(int i=0;i<validCursorPositions.length;i++)
		{
			if(validCursorPositions[i] == position)
			{
				counter = i;
				break;
			}
		}

		if(counter > -1)
		{
			retVal = cursorMoveTypes[counter];
		}

		return retVal;
	}

	/**
	 * Realize cursor end positions for the checker at the cursor start position.
	 */
	private void realizeEndPositions() throws FatalErrorException
	{
		try
		{
			// stage 1: get all playable moves for asset to be moved
			Vector v = new Vector();
			byte ap = cursorStartPosition;
			validCursorPositionCounter = 0;

			// Five move types are scanned per start position; each reachable one yields its end
			// position and its move type.
			for(byte i=0;i<5;i++)
			{
				byte pos = availableMoves[ap][i];
				if(pos > -1)
				{
					byte[] bp = new byte[2];
					bp[0] = pos;
					bp[1] = i;
					v.addElement(bp);
				}
			}

			// stage 2: change-over to fast search structure
			byte counter = (byte)v.size();
			validCursorPositions = new byte[counter + 1];
			cursorMoveTypes = new byte[counter + 1];
			// Entry 0 is the start position with the current committed usage. Releasing on the
			// start point therefore puts the checker back without using a die.
			validCursorPositions[0] = ap;
			cursorMoveTypes[0] = diceUsageCommitted;
			if(counter > 0)
			{
				// There is one slot per board position, and -2 marks an unreachable position. Move
				// types here are 0 to 4, so -2 never collides. If two move types reach the same
				// end, the higher-numbered one is kept.
				byte[] theTypes = new byte[28];
				for(int i=0;i<theTypes.length;i++)
				{
					theTypes[i] = -2;
				}
				for(int i=0;i<counter;i++)
				{
					byte[] bp = (byte[])v.elementAt(i);
					theTypes[bp[0]] = bp[1];
				}
				// Filling from index 1 in board order keeps the end positions sorted ascending
				// after the start entry, so cursor stepping visits them in board order.
				byte z = 1;
				for(byte i=0;i<theTypes.length;i++)
				{
					if(theTypes[i] != -2)
					{
						validCursorPositions[z] = i;
						cursorMoveTypes[z] = theTypes[i];
						z++;
					}
				}
				byte[] vp = new byte[z];
				byte[] mt = new byte[z];
				System.arraycopy(validCursorPositions,0,vp,0,z);
				System.arraycopy(cursorMoveTypes,0,mt,0,z);
				validCursorPositions = vp;
				cursorMoveTypes = mt;
			}
		}
		catch(Exception e)
		{
			throw new FatalErrorException(e,"Model.realizeEndPositions() failed!");
		}
	}

	/**
	 * Roll the dices of the model and optionally ensure that they
	 * are different.
	 */
	private void roll(boolean ensureDifference)
	{
		// The first roll of a game must not be a double because its two dice decide who starts.
		_initialRoll = ensureDifference;

		addToSoundQueue(Resources.SND_DICE_ROLL);

		// Queued predictions are consumed first, in FIFO order. When a difference is required, a
		// queued double is dropped and the next entry, or a random roll, is used instead.
		do
		{
			if(dicePredictions.size() > 0)
			{
				byte[] b = (byte[])dicePredictions.firstElement();
				dicePredictions.removeElementAt(0);
				currentRoll = b;
			}
			else
			{
				currentRoll = new byte[2];
				// Each die is in 1 to 6; for example, nextInt() = 17 gives 17 % 6 + 1 = 6.
				currentRoll[0] = (byte)((Math.abs(random.nextInt()) % 6)+1);
				currentRoll[1] = (byte)((Math.abs(random.nextInt()) % 6)+1);
			}
		}
		while((ensureDifference) && (currentRoll[0] == currentRoll[1]));

		// Every new roll starts with neither die committed.
		diceUsageCommitted = DICE_USAGE__NOT__NOT;
	}

	/**
	 * Notify views of any changes in the model.
	 */
	private void updateViews() throws FatalErrorException
	{
		if(view != null)
		{
			view.update();
		}
	}

	/*_____________________________________________________*
	                    PUBLIC SECTION
	 *_____________________________________________________*/
	/**
	 * Fetch current Model instance (or create a new one if no
	 * instances exist at present).
	 */
	public synchronized static Model getInstance()
	{
		// Every call resets the instance, even an existing one. Fetching the model thus starts
		// from a clean state and records the caller as the model thread.
		if(instance == null)
		{
			instance = new Model();
		}
		instance.reset();
		return instance;
	}

	/**
	 * Reset the model.
	 */
	public synchronized void reset()
	{
		eventManager = EventManager.getInstance();
		checkerPositions = RulesEngine.getStartPosition();
		dicePredictions = new Vector();
		// The calling thread becomes the only one checkThread accepts.
		onlyValidThread = Thread.currentThread();
		cursorStartPosition = -1;
		cursorEndPosition = -1;
		accumulatedMoves = new Vector();
		state = new ApplicationState();
		_soundQueue = new Vector();
		_doublingDieOwner = 0;
		view = null;
		invitorType = 0;
		inviteeType = 0;
		invitor = null;
		invitee = null;
		currentPlayer = null;
		currentOpponent = null;
		currentPlayerColor = 0;
		currentOpponentColor = 0;
		startTime = 0L;
		currentNumberOfMoves = 0;
		currentGameValue = 0;
		availableMoves = null;
		validCursorPositions = null;
		validCursorPositionCounter = 0;
		cursorMoveTypes = null;
		_initialRoll = false;
		currentRoll = null;
		diceUsageCommitted = 0;
		cursorEnabled = false;
		stressInformed = false;
	}

	/**
	 * Return byte representation of Model instance to be stored in phone
	 * memory (for at later stage to be restored).
	 */
	public synchronized byte[] toByteArray(boolean ensureRollPrediction) throws FatalErrorException
	{
		byte[] retVal = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			// The field order written here must match the read order in prepareSavedGame exactly,
			// because the stored bytes carry no field tags. Adding, dropping or reordering a field
			// breaks every stored game. Each variable array is preceded by its length as a single
			// byte.
			dos.writeInt(state.getCurrentState());
			for(int i=0;i<checkerPositions.length;i++)
			{
				for(int j=0;j<checkerPositions[i].length;j++)
				{
					dos.writeByte(checkerPositions[i][j]);
				}
			}

			dos.writeByte(invitorType);
			dos.writeByte(inviteeType);
			dos.writeByte(currentPlayerColor);
			dos.writeByte(currentOpponentColor);
			dos.writeLong(startTime);
			dos.writeInt(currentNumberOfMoves);
			dos.writeByte(currentGameValue);
			// availableMoves, validCursorPositions and currentRoll are written without a null
			// check, so saving needs a game in which moves have been realized. Only
			// cursorMoveTypes has a null case.
			dos.writeByte(availableMoves.length);
			for(int i=0;i<availableMoves.length;i++)
			{
				dos.writeByte(availableMoves[i].length);
				for(int j=0;j<availableMoves[i].length;j++)
				{
					dos.writeByte(availableMoves[i][j]);
				}
			}

			dos.writeByte(validCursorPositions.length);
			for(int i=0;i<validCursorPositions.length;i++)
			{
				dos.writeByte(validCursorPositions[i]);
			}
			dos.writeInt(validCursorPositionCounter);

			// A null array is stored as length 0, so after a restore cursorMoveTypes is an empty
			// array rather than null.
			byte cursorArrayLength = (cursorMoveTypes == null) ? (byte)0 : (byte)(cursorMoveTypes.length);
			dos.writeByte(cursorArrayLength);
			for(int i=0;i<cursorArrayLength;i++)
			{
				dos.writeByte(cursorMoveTypes[i]);
			}
			dos.writeBoolean(_initialRoll);

			dos.writeByte(cursorStartPosition);
			dos.writeByte(cursorEndPosition);

			// The prediction is made before the queue is written. With ensureRollPrediction set
			// and an empty queue, one fresh roll is queued and saved, so after a restore the next
			// roll is exactly that one.
			predictRoll(ensureRollPrediction);
			dos.writeByte(dicePredictions.size());
			for(int i=0;i<dicePredictions.size();i++)
			{
				byte[] tmpArray = (byte[]) dicePredictions.elementAt(i);
				dos.writeByte(tmpArray[0]);
				dos.writeByte(tmpArray[1]);
			}

			dos.writeByte(accumulatedMoves.size());
			for(int i=0;i<accumulatedMoves.size();i++)
			{
				dos.writeByte(((Byte)(accumulatedMoves.elementAt(i))).byteValue());
			}

			dos.writeByte(_doublingDieOwner);
			dos.writeBoolean(cursorEnabled);
			dos.writeBoolean(stressInformed);

			dos.writeByte(currentRoll[0]);
			dos.writeByte(currentRoll[1]);
			dos.writeByte(diceUsageCommitted);

			dos.flush();
			dos.close();
			baos.flush();
			baos.close();
			retVal = baos.toByteArray();
		}
		catch(IOException e)
		{
			System.err.println("Model.toByteArray: "+e);
		}

		return retVal;
	}

	/**
	 * Shutdown instance (create a shutdown application).
	 */
	public synchronized void shutdown() throws FatalErrorException
	{
		state.alter(0,
					0);
	}

	/**
	 * Return the sound queue and flush it maintained by this Model instance.
	 * Sounds are requested by the Model instance, but played in the View
	 * code.
	 */
	public synchronized Vector getSoundQueue()
	{
		Vector queue = new Vector();
		queue = _soundQueue;
		// The queue is swapped for a fresh one so each sound is handed out once. Entries come in
		// pairs: a Long timestamp, then the Byte sound id.
		_soundQueue = new Vector();

		return queue;
	}

	/**
	 * Load data from parameter byte array and deduce Model instance data
	 * from this.
	 *
	 * @param data
	 * Byte array containing Model instance data.
	 *
	 * @param controller
	 * EventManager instance to be used by abstract Player instances of this new Model
	 * instance.
	 *
	 * @param view
	 * View instance to be updated when the state of this Model instance has changed.
	 */
	public synchronized void prepareSavedGame(byte[] data,EventManager controller,View view) throws FatalErrorException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try
		{
			state = new ApplicationState(dis.readInt());
			this.eventManager = controller;
			this.view = view;

			// The board is read as exactly 28 rows of two bytes (count, owner), the shape
			// toByteArray writes out.
			checkerPositions = new byte[28][2];
			for(int i=0;i<checkerPositions.length;i++)
			{
				for(int j=0;j<checkerPositions[i].length;j++)
				{
					checkerPositions[i][j] = dis.readByte();
				}
			}

			invitorType = dis.readByte();
			inviteeType = dis.readByte();
			// Players are rebuilt from their stored types rather than stored themselves. The
			// invitor always takes color 1 and the invitee color 2, as in prepareNewGame.
			invitor = Player.getInstance(this,controller,invitorType,(byte)1);
			invitee = Player.getInstance(this,controller,inviteeType,(byte)2);
			currentPlayerColor = dis.readByte();
			currentOpponentColor = dis.readByte();
			startTime = dis.readLong();
			currentNumberOfMoves = dis.readInt();
			currentGameValue = dis.readByte();

			// The current player is derived from the stored color, which relies on that same
			// invitor-is-1 pairing.
			if(currentPlayerColor == 1)
			{
				currentPlayer = invitor;
				currentOpponent = invitee;
			}
			else
			{
				currentPlayer = invitee;
				currentOpponent = invitor;
			}

			availableMoves = new byte[dis.readByte()][];
			for(int i=0;i<availableMoves.length;i++)
			{
				availableMoves[i] = new byte[dis.readByte()];
				for(int j=0;j<availableMoves[i].length;j++)
				{
					availableMoves[i][j] = dis.readByte();
				}
			}

			validCursorPositions = new byte[dis.readByte()];
			for(int i=0;i<validCursorPositions.length;i++)
			{
				validCursorPositions[i] = dis.readByte();
			}
			validCursorPositionCounter = dis.readInt();

			cursorMoveTypes = new byte[dis.readByte()];
			for(int i=0;i<cursorMoveTypes.length;i++)
			{
				cursorMoveTypes[i] = dis.readByte();
			}
			_initialRoll = dis.readBoolean();

			cursorStartPosition = dis.readByte();
			cursorEndPosition = dis.readByte();

			byte predictionCounter = dis.readByte();
			dicePredictions = new Vector(predictionCounter);
			for(int i=0;i<predictionCounter;i++)
			{
				byte[] predictionArray = new byte[]{dis.readByte(),dis.readByte()};
				dicePredictions.addElement(predictionArray);
			}

			byte accumulatedMoveCounter = dis.readByte();
			accumulatedMoves = new Vector(accumulatedMoveCounter);
			for(int i=0;i<accumulatedMoveCounter;i++)
			{
				accumulatedMoves.addElement(new Byte(dis.readByte()));
			}

			_doublingDieOwner = dis.readByte();
			cursorEnabled = dis.readBoolean();
			stressInformed = dis.readBoolean();

			currentRoll = new byte[]{dis.readByte(),dis.readByte()};
			diceUsageCommitted = dis.readByte();

			// clean up
			dis.close();
			bais.close();

			// Views are notified only after every field is read. An IOException part way through
			// leaves the fields read so far in place and does not update the views.
			updateViews();
		}
		catch(IOException e)
		{
			System.err.println("Model.prepareSavedGame: "+e);
		}
	}

	/**
	 * Prepare members and state for new game.
	 *
	 * @param invitorType
	 * Denotes the type of the first player.
	 *
	 * @param inviteeType
	 * Denotes the type of the second player.
	 */
	public synchronized void prepareNewGame(byte invitorType,byte inviteeType) throws FatalErrorException
	{
		// state check
		state.assertMessage(1);

		// initialization
		this.invitorType = invitorType;
		this.inviteeType = inviteeType;
		startTime = System.currentTimeMillis();
		currentGameValue = 1;
		currentNumberOfMoves = 0;

		roll(true);

		invitor = Player.getInstance(this,eventManager,invitorType,(byte)1);
		invitee = Player.getInstance(this,eventManager,inviteeType,(byte)2);

		// The dice differ here. A higher first die gives the invitor color 1 and the first turn;
		// otherwise the invitee starts with color 2.
		if(currentRoll[0] > currentRoll[1])
		{
			currentPlayer = invitor;
			currentOpponent = invitee;
			currentPlayerColor = 1;
			currentOpponentColor = 2;
		}
		else
		{
			currentPlayer = invitee;
			currentOpponent = invitor;
			currentPlayerColor = 2;
			currentOpponentColor = 1;
		}
		realizeCursorStartPositions();

		// update state
		state.alter(1,
					4);

		// inform views
		updateViews();
	}

	/**
	 * Fetch checker positions from model.
	 */
	public synchronized byte[][] getCheckerPositions() throws FatalErrorException
	{
		state.assertMessage(3);

		return checkerPositions;
	}

	/**
	 * Fetch abstract model representing the initiator
	 * player of the corresponding game.
	 */
	public synchronized Player getInvitor() throws FatalErrorException
	{
		state.assertMessage(4);

		return invitor;
	}

	/**
	 * Fetch ordinal denoting the type of the initiator
	 * player of the corresponding game.
	 */
	public synchronized byte getInvitorType() throws FatalErrorException
	{
		state.assertMessage(5);

		return invitorType;
	}

	/**
	 * Fetch abstract model representing the invitee
	 * player of the corresponding game.
	 */
	public synchronized Player getInvitee() throws FatalErrorException
	{
		state.assertMessage(6);

		return invitee;
	}

	/**
	 * Fetch ordinal denoting the type of the invitee
	 * player of the corresponding game.
	 */
	public synchronized byte getInviteeType() throws FatalErrorException
	{
		state.assertMessage(7);

		return inviteeType;
	}

	/**
	 * Fetch last roll.
	 */
	public synchronized byte[] getRoll() throws FatalErrorException
	{
		state.assertMessage(8);

		return currentRoll;
	}

	/**
	 * Set view to update upon a change to the Model instance.
	 */
	public synchronized void setView(View view) throws FatalErrorException
	{
		this.view = view;
	}

	/**
	 * Fetch current state of application (by short name).
	 */
	public synchronized int getCurrentState() throws FatalErrorException
	{
		return state.getCurrentState();
	}

	/**
	 * Fetch current player instance.
	 */
	public synchronized Player getCurrentPlayer() throws FatalErrorException
	{
		state.assertMessage(14);
		return currentPlayer;
	}

	/**
	 * Fetch current opponent color (as `byte`).
	 */
	public synchronized byte getCurrentOpponentColor() throws FatalErrorException
	{
		state.assertMessage(13);
		return currentOpponentColor;
	}

	/**
	 * Fetch current opponent instance.
	 */
	public synchronized Player getCurrentOpponent() throws FatalErrorException
	{
		state.assertMessage(15);
		return currentOpponent;
	}

	/**
	 * Fetch current number of moves for either side.
	 */
	public synchronized int getCurrentNumberOfMoves() throws FatalErrorException
	{
		state.assertMessage(49);
		return currentNumberOfMoves;
	}

	/**
	 * Fetch current player color (as `byte`).
	 */
	public synchronized byte getCurrentPlayerColor() throws FatalErrorException
	{
		state.assertMessage(16);
		return currentPlayerColor;
	}

	/**
	 * Fetch current player type.
	 */
	public synchronized byte getCurrentPlayerType() throws FatalErrorException
	{
		state.assertMessage(17);
		return currentPlayer.getType();
	}

	/**
	 * Fetch current opponent type.
	 */
	public synchronized byte getCurrentOpponentType() throws FatalErrorException
	{
		state.assertMessage(18);
		return currentOpponent.getType();
	}

	/**
	 * Fetch owner of point parameter.
	 *
	 * @param position
	 * Board position index.
	 */
	public synchronized byte getPointOwner(int position) throws FatalErrorException
	{
		state.assertMessage(19);
		return checkerPositions[position][1];
	}

	/**
	 * Fetch number of checkers situated at position parameter.
	 *
	 * @param position
	 * Board position index.
	 */
	public synchronized byte getNumberOfCheckersAtPosition(int position) throws FatalErrorException
	{
		state.assertMessage(20);
		return checkerPositions[position][0];
	}

	/**
	 * Fetch cursor start position.
	 */
	public synchronized byte getCursorStartPosition() throws FatalErrorException
	{
		state.assertMessage(21);

		return cursorStartPosition;
	}

	/**
	 * Fetch cursor end position.
	 */
	public synchronized byte getCursorEndPosition() throws FatalErrorException
	{
		state.assertMessage(22);

		return cursorEndPosition;
	}

	/**
	 * Jump cursor to desired position. While an end point is being selected,
	 * the cursor end position is altered, or else the cursor start position is changed.
	 *
	 * @param position
	 * Position to jump to.
	 */
	public synchronized void jumpCursor(byte position) throws FatalErrorException
	{
		state.assertMessage(24);

		if(getCurrentState() == 6)
		{
			cursorEndPosition = position;
		}
		else
		{
			cursorStartPosition = position;
		}

		updateViews();
	}

	/**
	 * Move cursor clockwise. While an end point is being selected, the cursor
	 * end position is altered, or else the cursor start position is changed.
	 */
	public synchronized void moveCursorClockWise() throws FatalErrorException
	{
		state.assertMessage(25);

		int bsm = getCurrentState();
		// Positions are kept in ascending order, so clockwise steps to the previous entry and
		// counter-clockwise to the next.
		byte position = getPreviousLegalCursorPosition();

		if(bsm == 6)
		{
			cursorEndPosition = position;
		}
		else
		{
			cursorStartPosition = position;
		}

		updateViews();
	}

	/**
	 * Move cursor counter-clockwise. While an end point is being selected, the
	 * cursor end position is altered, or else the cursor start position is changed.
	 */
	public synchronized void moveCursorCounterClockWise() throws FatalErrorException
	{
		state.assertMessage(26);

		int bsm = getCurrentState();
		byte position = getNextLegalCursorPosition();

		if(bsm == 6)
		{
			cursorEndPosition = position;
		}
		else
		{
			cursorStartPosition = position;
		}

		updateViews();
	}

	/**
	 * Release cursor. Places the picked-up checker at the end position and
	 * wipes the end position. Also commits the dice usage of the move.
	 */
	public synchronized void cursorRelease() throws FatalErrorException
	{
		// Every state this method can end in (4, 7, 10) is asserted before anything is changed. A
		// disallowed transition therefore fails with the board and dice untouched.
		state.assertTransition(27,
							   4);

		state.assertTransition(27,
				7);

		state.assertTransition(27,
							   10);

		// The move is start, end, and the move type that reaches the end. The move type is looked
		// up in the end list built by cursorPickUp.
		byte[] currentMove = new byte[]
		                              {
				cursorStartPosition,
				cursorEndPosition,
				getCursorMoveType(cursorEndPosition)};

		// checker move sound when a checker leaves the bar
		if(((cursorStartPosition == 24) || 
			(cursorStartPosition == 25)) &&
			(cursorStartPosition != cursorEndPosition))
		{
			addToSoundQueue(Resources.SND_REENTER);
		}

		// record the move if the checker was actually moved
		if(currentMove[0] != currentMove[1])
		{
			// Dropping the checker back on its start records nothing and leaves the committed dice
			// usage as it was.
			accumulatedMoves.addElement(new Byte(currentMove[0]));
			accumulatedMoves.addElement(new Byte(currentMove[1]));
			diceUsageCommitted = currentMove[2];
		}

		// The end position is kept locally because the field is cleared before the board is
		// updated.
		byte endCursorPos = cursorEndPosition;
		cursorEndPosition = -1;

		// end position is held by the opponent: hit
		if((checkerPositions[endCursorPos][1] != getCurrentPlayerColor()) &&
		   (checkerPositions[endCursorPos][1] != 0))
		{
			// hit sound
			if(currentPlayer instanceof HumanPlayer)
			{
				addToSoundQueue(Resources.SND_POSITIVE_HIT);
			}
			else
			{
				addToSoundQueue(Resources.SND_NEGATIVE_HIT);
			}

			// hit checker goes to the bar, point changes owner
			if(getCurrentPlayerColor() == 1)
			{
				// A hit sends the opponent's checker to its bar. A color 1 mover sends it to 24,
				// and a color 2 mover sends it to 25. The count on the point is left unchanged
				// since one checker replaces one; only the owner changes.
				checkerPositions[24][0]++;
			}
			else
			{
				checkerPositions[25][0]++;
			}
			checkerPositions[endCursorPos][1] = getCurrentPlayerColor();
		}
		else
		{
			// alter
			checkerPositions[endCursorPos][0]++;
			// The owner is set here as well because cursorPickUp clears it when a point empties.
			checkerPositions[endCursorPos][1] = getCurrentPlayerColor();
		}

		// game over?
		if(anyWinners())
		{
			// declare end of game to relevant parties
			addToSoundQueue(currentPlayer instanceof HumanPlayer ? Resources.SND_WINNING : Resources.SND_LOOSING);

			// alter
			state.alter(27,
						7);
		}
		else if(diceUsageCommitted == Model.DICE_USAGE__USED__USED)
		{
			state.alter(27,
						10);
		}
		else
		{
			// Start positions are recomputed against the new board and committed usage. The cursor
			// stays on the point just landed on if a checker there can still move; otherwise it
			// goes to the first movable point.
			realizeCursorStartPositions();
			if(validCursorPositions.length != 0)
			{
				boolean existsPreviousPosition = false;
				for(byte i=0;i<validCursorPositions.length;i++)
				{
					if(validCursorPositions[i] == endCursorPos)
					{
						existsPreviousPosition = true;
						validCursorPositionCounter = i;
						cursorStartPosition = validCursorPositions[validCursorPositionCounter];

						break;
					}
				}
				if(!existsPreviousPosition)
				{
					validCursorPositionCounter = 0;
					cursorStartPosition = validCursorPositions[validCursorPositionCounter];
				}

				state.alter(27,
							4);
			}
			else
			{
				// With no further move, the cursor is parked at -1 and the turn goes to state 10.
				validCursorPositionCounter = -1;
				cursorStartPosition = -1;
				state.alter(27,
							10);
			}
		}

		// check moving state of current player
		if(getCurrentState() == 10)
		{
			cursorEnabled = false;
		}

		// check stress faction
		int smallestColorWhite = -1;
		// These scans find the lowest index holding color 2 checkers and the highest holding color
		// 1 checkers. When every color 1 checker lies below every color 2 checker and both bars
		// are empty, sound 8 is queued, once per game. The start values make the test false if
		// either color has no checkers left.
		int greatestColorBlack = 29;

		for(int i=0;i<checkerPositions.length;i++)
		{
			if((checkerPositions[i][1] == 2) &&
			   (checkerPositions[i][0] > 0))
			{
				smallestColorWhite = i;
				break;
			}
		}

		for(int i=(checkerPositions.length-1);i>-1;i--)
		{
			if((checkerPositions[i][1] == 1) &&
			   (checkerPositions[i][0] > 0))
			{
				greatestColorBlack = i;
				break;
			}
		}

		if((greatestColorBlack < smallestColorWhite) &&
		   (checkerPositions[24][0] == 0) &&
		   (checkerPositions[25][0] == 0) &&
		   (!stressInformed))
		{
			addToSoundQueue(Resources.SND_STRESS);
			stressInformed = true;
		}

		updateViews();
	}

	/**
	 * Pick up current cursor start position and place it in
	 * cursor end position.
	 */
	public synchronized void cursorPickUp() throws FatalErrorException
	{
		state.assertTransition(28,
							   6);

		// The end cursor begins on the start point, which is entry 0 of the end list.
		cursorEndPosition = cursorStartPosition;
		// End positions are computed before the checker is lifted, from the availableMoves
		// realized for the current roll.
		realizeEndPositions();

		// remove from start position
		checkerPositions[cursorStartPosition][0]--;
		// An emptied point loses its owner, so cursorRelease treats it as empty rather than as an
		// opponent's point.
		if(checkerPositions[cursorStartPosition][0] == 0)
		{
			checkerPositions[cursorStartPosition][1] = 0;
		}

		// adjust state
		state.alter(28,
					6);

		// update
		updateViews();
	}

	/**
	 * fetch accumulated moves of current player (these may in turn be
	 * interpreted by the rules engine but never evaluated elsewhere).
	 * The orientation is start position followed by end position
	 */
	public synchronized byte[] getAccumulatedMoves() throws FatalErrorException
	{
		state.assertMessage(29);

		byte[] accumulatedMovesArray = new byte[accumulatedMoves.size()];
		for(int i=0;i<accumulatedMoves.size();i++)
		{
			accumulatedMovesArray[i] = ((Byte)(accumulatedMoves.elementAt(i))).byteValue();
		}

		return accumulatedMovesArray;
	}

	/**
	 * This method entails that move is over for current
	 * player and that the opponent is prepared for his/her
	 * turn.
	 */
	public synchronized void nextTurn() throws FatalErrorException
	{
		state.assertTransition(30,
							   4);
		state.assertTransition(30,
							   8);

		// swap pointers
		Player swap = currentPlayer;
		currentPlayer = currentOpponent;
		currentOpponent = swap;
		currentOpponentColor = currentPlayerColor;
		currentPlayerColor = (currentPlayerColor == 1) ? (byte)2
		                																																	: (byte)1;
		// This counts turns of both sides together.
		currentNumberOfMoves++;
		accumulatedMoves.removeAllElements();

		// While the new current player may double (it owns the die, or nobody does), no roll is
		// made. The dice are set to -1 and state 8 waits for the doubling decision;
		// doubleGameValue or keepGameValue rolls afterwards.
		if(isCurrentPlayerDoublingDieOwner())
		{
			currentRoll = new byte[]{Model.DICE_USAGE__NOT__NOT,Model.DICE_USAGE__NOT__NOT};
			diceUsageCommitted = Model.DICE_USAGE__NOT__NOT;

			state.alter(30,
						8);
		}
		else
		{
			roll(false);

			state.alter(30,
						4);
		}
		updateViews();
	}

	/**
	 * Fetch possible moves for current player.
	 */
	public synchronized byte[][] getAvailableMoves() throws FatalErrorException
	{
		state.assertMessage(31);

		return availableMoves;
	}

	/**
	 * This method will start a new move for the (abstract player 
	 * instance of) the current player.
	 */
	public synchronized void requestMove() throws FatalErrorException
	{
		// Both possible targets are asserted before the start positions are recomputed.
		state.assertTransition(32,
							   5);
		state.assertTransition(32,
							   10);

		realizeCursorStartPositions();
		if(validCursorPositions.length == 0)
		{
			validCursorPositionCounter = -1;
			cursorStartPosition = -1;
			state.alter(32,
						10);
		}
		else
		{
			state.alter(32,
						5);
			currentPlayer.requestMove();
		}
	}

	/**
	 * Fetch number of pips for black player.
	 */
	public synchronized int getBlackPipCount() throws FatalErrorException
	{
		state.assertMessage(33);

		int counter = 0;
		for(byte i=0;i<24;i++)
		{
			if((checkerPositions[i][1] == 1) &&
			   (checkerPositions[i][0] > 0))
			{
				// Color 1 counts point i as i+1 pips and its bar (25) as 25 pips; for example,
				// three checkers on index 5 add 18.
				counter += ((i+1) * checkerPositions[i][0]);
			}
		}

		counter += (25 * checkerPositions[25][0]);

		// A picked-up checker is missing from the board array while an end point is selected
		// (state 6), so its start position is counted back in.
		if((getCurrentState() == 6) &&
		   (getCurrentPlayerColor() == 1))
		{
			byte cursorStartPos = getCursorStartPosition();
			if(cursorStartPos == 25)
			{
				counter += 25;
			}
			else
			{
				counter += (cursorStartPos + 1);
			}
		}

		return counter;
	}

	/**
	 * Fetch number of pips for white player.
	 */
	public synchronized int getWhitePipCount() throws FatalErrorException
	{
		state.assertMessage(34);

		int counter = 0;
		for(byte i=0;i<24;i++)
		{
			if((checkerPositions[i][1] == 2) &&
			   (checkerPositions[i][0] > 0))
			{
				// Color 2 counts point i as 24-i pips and its bar (24) as 25 pips; for example,
				// two checkers on index 5 add 38.
				counter += ((24-i) * checkerPositions[i][0]);
			}
		}

		counter += (25 * checkerPositions[24][0]);

		if((getCurrentState() == 6) &&
		   (getCurrentPlayerColor() == 2))
		{
			byte cursorStartPos = getCursorStartPosition();
			if(cursorStartPos == 24)
			{
				counter += 25;
			}
			else
			{
				counter += (24 - cursorStartPos);
			}
		}

		return counter;
	}

	/**
	 * Fetch committed dice usage (for current move).
	 */
	public synchronized byte getCommittedDiceUsage() throws FatalErrorException
	{
		state.assertMessage(35);

		return diceUsageCommitted;
	}

	/**
	 * Return the move type of the cursor end position while an end point is
	 * being selected, the committed dice usage while a start point is being
	 * selected, or -2 otherwise.
	 */
	public synchronized byte getDiceUsageCandidate() throws FatalErrorException
	{
		state.assertMessage(36);

		// -2 means no candidate and is kept distinct from -1, which is a committed-usage value.
		byte usageCandidate = -2;

		if(getCurrentState() == 6)
		{
			usageCandidate = getCursorMoveType(cursorEndPosition);
		}
		else if(getCurrentState() == 5)
		{
			usageCandidate = diceUsageCommitted;
		}

		return usageCandidate;
	}

	/**
	 * Check whether last roll corresponds to the initial play.
	 */
	public synchronized boolean isInitialRoll() throws FatalErrorException
	{
		state.assertMessage(39);

		return _initialRoll;
	}

	/**
	 * Enable cursor logic.
	 */
	public synchronized void enableCursor() throws FatalErrorException
	{
		state.assertMessage(40);

		cursorEnabled = true;
		// This requires at least one movable position to have been realized.
		cursorStartPosition = validCursorPositions[0];

		updateViews();
	}

	/**
	 * Fetch current roll.
	 */
	public synchronized byte[] getCurrentRoll() throws FatalErrorException
	{
		state.assertMessage(43);

		return currentRoll;
	}

	/**
	 * Predict next roll.
	 */
	public synchronized byte[] predictRoll(boolean lazy) throws FatalErrorException
	{
		state.assertMessage(44);

		byte[] prediction = null;

		// This peeks without removing; roll() is what consumes the entry. Without lazy and with an
		// empty queue, null is returned.
		if(dicePredictions.size() > 0)
		{
			prediction = (byte[])dicePredictions.elementAt(0);
		}
		else if(lazy)
		{
			byte die1 = (byte)((Math.abs(random.nextInt()) % 6)+1);
			byte die2 = (byte)((Math.abs(random.nextInt()) % 6)+1);
			// The generated roll is queued so the next roll() yields exactly this prediction.
			queueRoll(die1,die2);

			prediction = new byte[]{die1, die2};
		}

		return prediction;
	}

	/**
	 * Queue roll (i.e. this queue is FIFO and a call to
	 * the <Q>roll</Q> method will execute the first entry 
	 * in this queue).
	 */
	public synchronized void queueRoll(byte die1,byte die2) throws FatalErrorException
	{
		state.assertMessage(45);

		byte[] dice = new byte[]{die1,die2};
		dicePredictions.addElement(dice);
	}

	/**
	 * Fetch start time.
	 */
	public synchronized long getStartTime() throws FatalErrorException
	{
		state.assertMessage(46);

		return startTime;
	}

	/**
	 * Fetch current duration.
	 */
	public synchronized long getCurrentDuration() throws FatalErrorException
	{
		state.assertMessage(47);

		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Fetch current game value.
	 */
	public synchronized byte getCurrentGameValue() throws FatalErrorException
	{
		state.assertMessage(48);

		return currentGameValue;
	}

	/**
	 * Set current checker positions (into this Model instance).
	 */
	public synchronized void setCheckerPositions(byte[][] positions) throws FatalErrorException
	{
		state.assertMessage(51);

		checkerPositions = positions;
	}

	/**
	 * Double current game value.
	 */
	public synchronized void doubleGameValue() throws FatalErrorException
	{
		state.assertTransition(52,
							   9);

		roll(false);
		currentGameValue *= 2;

		state.alter(52,
					9);
	}
 
	/**
	 * Don't double game value.
	 */
	public synchronized void keepGameValue() throws FatalErrorException
	{
		state.assertTransition(53,
									4);

		roll(false);

		state.alter(53,
					4);
	}

	/**
	 * Current player has accepted doubling.
	 */
	public synchronized void doublingAccepted() throws FatalErrorException
	{
		state.assertTransition(54,
									4);

		// the opponent of the current player becomes owner of the doubling die
		_doublingDieOwner = ((currentPlayerColor == 1) ?
							 (byte)2 : (byte)1);

		realizeCursorStartPositions();

		// state separation
		if(validCursorPositions.length == 0)
		{
			validCursorPositionCounter = -1;
			cursorStartPosition = -1;
			state.alter(54,
						10);
		}
		else
		{
			state.alter(54,
						4);
		}
	}

	/**
	 * Current player has rejected doubling.
	 */
	public synchronized void doublingRejected() throws FatalErrorException
	{
		state.alter(55,
					7);
	}

	/**
	 * Check whether current player owns the doubling die (true
	 * as well if nobody owns it yet).
	 */
	public synchronized boolean isCurrentPlayerDoublingDieOwner() throws FatalErrorException
	{
		state.assertMessage(56);

		// Owner 0 means the die is centred, in which case either player counts as owner.
		return _doublingDieOwner == 0 ? true :
															 currentPlayerColor == _doublingDieOwner;
	}

	/**
	 * Black player is winner!
	 */
	public synchronized boolean isBlackWinner() throws FatalErrorException
	{
		state.assertMessage(57);

		return RulesEngine.hasBlackWon(checkerPositions);
	}

	/**
	 * White player is winner!
	 */
	public synchronized boolean isWhiteWinner() throws FatalErrorException
	{
		state.assertMessage(58);

		return RulesEngine.hasWhiteWon(checkerPositions);
	}

	/**
	 * Some player is winner!
	 */
	public synchronized boolean anyWinners() throws FatalErrorException
	{
		return isBlackWinner() || isWhiteWinner();
	}

	/**
	 * Check wether cursor is enabled (initialized).
	 */
	public synchronized boolean isCursorEnabled()
	{
		return cursorEnabled;
	}

	/**
	 * Fetch committed dice usage wrt. current player.
	 */
	public synchronized byte getDiceUsageCommitted()
	{
		return diceUsageCommitted;
	}

	/**
	 * Convenience method.
	 */
	public synchronized boolean isNetGame() throws FatalErrorException
	{
		return ((getCurrentPlayerType() == 1) ||
				(getCurrentOpponentType() == 1));
	}

 	/**
 	 * Add to sound queue (synchronization is clearly a must!).
 	 */
 	public synchronized void addToSoundQueue(byte sound)
 	{
 		// The timestamp goes first, then the sound, so readers must take two entries per sound.
 		_soundQueue.addElement(new Long(System.currentTimeMillis()));
 		_soundQueue.addElement(new Byte(sound));
 	}
}
