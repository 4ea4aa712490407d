package com.nokia.mid.appl.bkg2;

/**
 * The idea in the state model applied in this file is the one
 * of finite state automata.
 * The internal consistency of this code is ensured by two data arrays.
 * Both arrays are indexed by user defined states and messages (in this case numbers).
 * The first array marks which messages may be received in which states.
 * The second array represents the transitions in the finite state automata. It is
 * indexed by the current and the new state and holds the message required for the
 * transition, or -1 if the transition is not allowed.
 * Clients using messages or transitions that are forbidden using these arrays will
 * cause a FatalErrorException to be instantiated.
 */
class ApplicationState 
{
	
	/**
	 * Creates an ApplicationState object.
	 */
	ApplicationState()
	{
		// A new object starts in STATE__IDLE, so the first messages accepted are those the
		// MESSAGE_ACCESS entries for state 2 allow.
		this(STATE__IDLE);
	}

	/**
	 * Creates an ApplicationState with given default
	 * state.
	 * @param state state
	 */
	ApplicationState(int state)
	{
		// The state is not range checked here. A value outside 0 to NUMBER_OF_STATES - 1 makes the
		// first check throw ArrayIndexOutOfBoundsException instead of FatalErrorException.
		this.state = state;
	}


	/**
	 * Returns the current state.
	 * @return int current state
	 */
	public synchronized int getCurrentState()
	{
		// This is synchronized like alter, so the value read is the one last stored by any thread.
		return this.state;
	}

	/**
	 * Alters the current state. In order to ensure consistence,
	 * provide a message also. If the state transition is unallowed
	 * based on the transition table this method will throw a
	 * FatalErrorException.
	 * @param message message
	 * @param newState new state
	 * @exception FatalErrorException if the transition is illegal.
	 */
	public synchronized void alter(int message, int newState) throws FatalErrorException
	{
		// The check runs first, so a rejected transition leaves the state unchanged.
		this.assertTransition(message, newState);
		this.state = newState;
	}

	/**
	 * Method to check if the given message takes
	 * to acceptable state.
	 * If not, a FatalErrorException is thrown.
	 * @param message message
	 * @param newState state
	 * @exception FatalErrorException if the message argument
	 * leads to an illegal state.
	 */
	public synchronized void assertTransition(int message, int newState) throws FatalErrorException
	{
		// There are two checks. The message must be accepted in the current state, and the cell
		// from the current to the new state must hold that very message. One message may allow
		// several targets: MESSAGE__REQUEST_MOVE (32) leads from STATE__WAITING_FOR_MOVE (4) to
		// either 5 or 10, and the caller chooses newState.
		this.assertMessage(message);
		ApplicationState.assertTransition(this.state, message, newState);
	}

	/**
	 * Simple assertion to test if a message is acceptable in
	 * the current state. If not, a FatalErrorException is thrown.
	 * @param message message
	 * @exception FatalErrorException if the message is not acceptable
	 * in the current state.
	 */
	public synchronized void assertMessage(int message) throws FatalErrorException
	{
		//Initialize the invocation table if it is needed
		if (ApplicationState.invocationTable == null)
		{
			int messageIndex;
			int stateIndex;

			// The table is built once on first use and shared by all instances; afterwards it is
			// only read.
			ApplicationState.invocationTable =
				new boolean[ApplicationState.NUMBER_OF_MESSAGES][ApplicationState.NUMBER_OF_STATES];

			for (messageIndex = 0; messageIndex < ApplicationState.NUMBER_OF_MESSAGES; messageIndex++)
			{
				for (stateIndex = 0; stateIndex < ApplicationState.NUMBER_OF_STATES; stateIndex++)
				{
					// The character index is message * NUMBER_OF_STATES + state. For example,
					// message 1 in state 2 reads character 1 * 11 + 2 = 13. Any character other
					// than a space allows the message. The string therefore needs at least 59 * 11
					// = 649 characters, or charAt throws StringIndexOutOfBoundsException.
					if (ApplicationState.MESSAGE_ACCESS.charAt((messageIndex * ApplicationState.NUMBER_OF_STATES) +
						stateIndex) != ' ')
					{
						ApplicationState.invocationTable[messageIndex][stateIndex] = true;
					}
				}
			}
		}

		// A message or state outside the table bounds, including a negative one, throws
		// ArrayIndexOutOfBoundsException here rather than FatalErrorException.
		if(!ApplicationState.invocationTable[message][state])
		{
			throw new FatalErrorException();
		}

	}

	/**
	 * Method to return a printable version of the
	 * current state.
	 * @return human readable version of the state
	 */
	public String getStateName()
	{
		return getStateName(this.state);
	}

	/**
	 * Helper method to test the state transition.
	 * If the arguments do not lead to a legal state
	 * according to the static table, this method throws a
	 * FatalErrorException.
	 * @param currentState current state
	 * @param message message
	 * @param newState new state
	 * @exception FatalErrorException if the arguments lead to illegal state
	 */
	private synchronized static void assertTransition(int currentState, int message, int newState)
	throws FatalErrorException
	{
		// The -1 entries never equal a message that passed assertMessage, because such a message
		// is a non-negative index. Column 0 holds MESSAGE__SHUTDOWN in every row, and no other
		// cell holds it. Shutdown is therefore allowed from every state, including
		// STATE__DESTROYED itself, and always leads into STATE__DESTROYED.
		if (ApplicationState.STATE_TRANSITION_TABLE[currentState][newState] != message)
		{
			throw new FatalErrorException();
		}
	}

	/**
	 * Method to return a printable version of the
	 * given message.
	 * @param message message
	 * @return human readable version of the message
	 */
	private static String getMessageName(int message)
	{
		String result;

		switch (message)
		{
		case MESSAGE__SHUTDOWN: result = "MESSAGE__SHUTDOWN"; break;
		case MESSAGE__PREPARE_NEW_GAME: result = "MESSAGE__PREPARE_NEW_GAME"; break;
		case MESSAGE__GET_CHEKCER_POSITIONS: result = "MESSAGE__GET_CHEKCER_POSITIONS"; break;
		case MESSAGE__GET_INVITOR: result = "MESSAGE__GET_INVITOR"; break;
		case MESSAGE__GET_INVITOR_TYPE: result = "MESSAGE__GET_INVITOR_TYPE"; break;
		case MESSAGE__GET_INVITEE: result = "MESSAGE__GET_INVITEE"; break;
		case MESSAGE__GET_INVITEE_TYPE: result = "MESSAGE__GET_INVITEE_TYPE"; break;
		case MESSAGE__GET_ROLL: result = "MESSAGE__GET_ROLL"; break;
		case MESSAGE__GET_HISROLL: result = "MESSAGE__GET_HISROLL"; break;
		case MESSAGE__GET_CURRENT_PLAYER: result = "MESSAGE__GET_CURRENT_PLAYER"; break;
		case MESSAGE__GET_CURRENT_OPPONENT: result = "MESSAGE__GET_CURRENT_OPPONENT"; break;
		case MESSAGE__GET_CURRENT_PLAYER_COLOR: result = "MESSAGE__GET_CURRENT_PLAYER_COLOR"; break;
		case MESSAGE__GET_CURRENT_PLAYER_TYPE: result = "MESSAGE__GET_CURRENT_PLAYER_TYPE"; break;
		case MESSAGE__GET_CURRENT_OPPONENT_TYPE: result = "MESSAGE__GET_CURRENT_OPPONENT_TYPE"; break;
		case MESSAGE__GET_POINT_OWNER: result = "MESSAGE__GET_POINT_OWNER"; break;
		case MESSAGE__GET_NUMBER_OF_CHECKERS_AT_POSITION: result = "MESSAGE__GET_NUMBER_OF_CHECKERS_AT_POSITION"; break;
		case MESSAGE__GET_CURSOR_START_POSITION: result = "MESSAGE__GET_CURSOR_START_POSITION"; break;
		case MESSAGE__GET_CURSOR_END_POSITION: result = "MESSAGE__GET_CURSOR_END_POSITION"; break;
		case MESSAGE__IS_CURSOR_HOLDING: result = "MESSAGE__IS_CURSOR_HOLDING"; break;
		case MESSAGE__JUMP_CURSOR: result = "MESSAGE__JUMP_CURSOR"; break;
		case MESSAGE__MOVE_CURSOR_CLOCK_WISE: result = "MESSAGE__MOVE_CURSOR_CLOCK_WISE"; break;
		case MESSAGE__MOVE_CURSOR_COUNTER_CLOCK_WISE: result = "MESSAGE__MOVE_CURSOR_COUNTER_CLOCK_WISE"; break;
		case MESSAGE__CURSOR_RELEASE: result = "MESSAGE__CURSOR_RELEASE"; break;
		case MESSAGE__CURSOR_PICK_UP: result = "MESSAGE__CURSOR_PICK_UP"; break;
		case MESSAGE__GET_ACCUMULATED_MOVES: result = "MESSAGE__GET_ACCUMULATED_MOVES"; break;
		case MESSAGE__NEXT_TURN: result = "MESSAGE__NEXT_TURN"; break;
		case MESSAGE__GET_AVAILABLE_MOVES: result = "MESSAGE__GET_AVAILABLE_MOVES"; break;
		case MESSAGE__REQUEST_MOVE: result = "MESSAGE__REQUEST_MOVE"; break;
		case MESSAGE__GET_BLACK_PIP_COUNT: result = "MESSAGE__GET_BLACK_PIP_COUNT"; break;
		case MESSAGE__GET_WHITE_PIP_COUNT: result = "MESSAGE__GET_WHITE_PIP_COUNT"; break;
		case MESSAGE__GET_COMMITTED_DICE_USAGE: result = "MESSAGE__GET_COMMITTED_DICE_USAGE"; break;
		case MESSAGE__GET_DICE_USAGE_CANDIDATE: result = "MESSAGE__GET_DICE_USAGE_CANDIDATE"; break;
		case MESSAGE__INFORM_ABOUT_OPPONENT_MOVE: result = "MESSAGE__INFORM_ABOUT_OPPONENT_MOVE"; break;
		case MESSAGE__PREPARE_OPPONENT_ROLL: result = "MESSAGE__PREPARE_OPPONENT_ROLL"; break;
		case MESSAGE__IS_INITIAL_ROLL: result = "MESSAGE__IS_INITIAL_ROLL"; break;
		case MESSAGE__ENABLE_CURSOR: result = "MESSAGE__ENABLE_CURSOR"; break;
		case MESSAGE__SET_MY_ROLL: result = "MESSAGE__SET_MY_ROLL"; break;
		case MESSAGE__SET_HIS_ROLL: result = "MESSAGE__SET_HIS_ROLL"; break;
		case MESSAGE__GET_CURRENT_ROLL: result = "MESSAGE__GET_CURRENT_ROLL"; break;
		case MESSAGE__PREDICT_ROLL: result = "MESSAGE__PREDICT_ROLL"; break;
		case MESSAGE__QUEUE_ROLL: result = "MESSAGE__QUEUE_ROLL"; break;
		case MESSAGE__GET_START_TIME: result = "MESSAGE__GET_START_TIME"; break;
		case MESSAGE__GET_CURRENT_DURATION: result = "MESSAGE__GET_CURRENT_DURATION"; break;
		case MESSAGE__GET_CURRENT_GAME_VALUE: result = "MESSAGE__GET_CURRENT_GAME_VALUE"; break;
		case MESSAGE__GET_CURRENT_NUMBER_OF_MOVES: result = "MESSAGE__GET_CURRENT_NUMBER_OF_MOVES"; break;
		case MESSAGE__GET_CURRENT_COMPUTER_PLAYER_LEVEL: result = "MESSAGE__GET_CURRENT_COMPUTER_PLAYER_LEVEL"; break;
		case MESSAGE__SET_CHECKER_POSITIONS: result = "MESSAGE__SET_CHECKER_POSITIONS"; break;
		case MESSAGE__DOUBLE_GAME_VALUE: result = "MESSAGE__DOUBLE_GAME_VALUE"; break;
		case MESSAGE__KEEP_GAME_VALUE: result = "MESSAGE__KEEP_GAME_VALUE"; break;
		case MESSAGE__DOUBLING_ACCEPTED: result = "MESSAGE__DOUBLING_ACCEPTED"; break;
		case MESSAGE__DOUBLING_REJECTED: result = "MESSAGE__DOUBLING_REJECTED"; break;
		case MESSAGE__IS_CURRENT_PLAYER_DOUBLING_DIE_OWNER: result = "MESSAGE__IS_CURRENT_PLAYER_DOUBLING_DIE_OWNER"; break;
		case MESSAGE__IS_BLACK_WINNER: result = "MESSAGE__IS_BLACK_WINNER"; break;
		case MESSAGE__IS_WHITE_WINNER: result = "MESSAGE__IS_WHITE_WINNER"; break;
		// A number without a case, such as the unused 2, produces text like "<UNKNOWN_MESSAGE
		// (2)>".
		default: result = new StringBuffer().append("<UNKNOWN_MESSAGE (").append(message).append(")>").toString();
		}

		return result;
	}

	/**
	 * Method to return a printable version of the
	 * given state.
	 * @param state state
	 * @return human readable version of the state
	 */
	private static String getStateName(int state)
	{
		String result;

		switch (state)
		{
		case STATE__DESTROYED: result = "STATE__DESTROYED"; break;
		case STATE__IDLE: result = "STATE__IDLE"; break;
		case STATE__HANDLING_DISTURBER: result = "STATE__HANDLING_DISTURBER"; break;
		case STATE__WAITING_FOR_MOVE: result = "STATE__WAITING_FOR_MOVE"; break;
		case STATE__SEARCH_START_POSITION: result = "STATE__SEARCH_START_POSITION"; break;
		case STATE__SEARCH_END_POSITION: result = "STATE__SEARCH_END_POSITION"; break;
		case STATE__GAME_OVER: result = "STATE__GAME_OVER"; break;
		case STATE__DOUBLING_POSSIBLE: result = "STATE__DOUBLING_POSSIBLE"; break;
		case STATE__WAITING_FOR_DOUBLING_ACCEPTANCE: result = "STATE__WAITING_FOR_DOUBLING_ACCEPTANCE"; break;
		case STATE__TURN_COMPLETED: result = "STATE__TURN_COMPLETED"; break;
		// State 1 has no constant, so it prints as "<UNKNOWN STATE (1)>".
		default: result = new StringBuffer().append("<UNKNOWN STATE (").append(state).append(")>").toString();
		}

		return result;
	}

	/* Message name definitions */
	public static final int MESSAGE__SHUTDOWN = 0;
	/**
	 * Numbers 2 and 10 to 12 have no constant, but each still takes a row of NUMBER_OF_STATES
	 * characters in MESSAGE_ACCESS.
	 */
	public static final int MESSAGE__PREPARE_NEW_GAME = 1;
	public static final int MESSAGE__GET_CHEKCER_POSITIONS = 3;
	public static final int MESSAGE__GET_INVITOR = 4;
	public static final int MESSAGE__GET_INVITOR_TYPE = 5;
	public static final int MESSAGE__GET_INVITEE = 6;
	public static final int MESSAGE__GET_INVITEE_TYPE = 7;
	public static final int MESSAGE__GET_ROLL = 8;    
	public static final int MESSAGE__GET_HISROLL = 9;
	public static final int MESSAGE__GET_CURRENT_OPPONENT_COLOR = 13;
	public static final int MESSAGE__GET_CURRENT_PLAYER = 14;
	public static final int MESSAGE__GET_CURRENT_OPPONENT = 15;
	public static final int MESSAGE__GET_CURRENT_PLAYER_COLOR = 16;
	public static final int MESSAGE__GET_CURRENT_PLAYER_TYPE = 17;
	public static final int MESSAGE__GET_CURRENT_OPPONENT_TYPE = 18;
	public static final int MESSAGE__GET_POINT_OWNER = 19;
	public static final int MESSAGE__GET_NUMBER_OF_CHECKERS_AT_POSITION = 20;
	public static final int MESSAGE__GET_CURSOR_START_POSITION = 21;
	public static final int MESSAGE__GET_CURSOR_END_POSITION = 22;
	public static final int MESSAGE__IS_CURSOR_HOLDING = 23;
	public static final int MESSAGE__JUMP_CURSOR = 24;
	public static final int MESSAGE__MOVE_CURSOR_CLOCK_WISE = 25;
	public static final int MESSAGE__MOVE_CURSOR_COUNTER_CLOCK_WISE = 26;
	public static final int MESSAGE__CURSOR_RELEASE = 27;
	public static final int MESSAGE__CURSOR_PICK_UP = 28;
	public static final int MESSAGE__GET_ACCUMULATED_MOVES = 29;
	public static final int MESSAGE__NEXT_TURN = 30;
	public static final int MESSAGE__GET_AVAILABLE_MOVES = 31;
	public static final int MESSAGE__REQUEST_MOVE = 32;
	public static final int MESSAGE__GET_BLACK_PIP_COUNT = 33;
	public static final int MESSAGE__GET_WHITE_PIP_COUNT = 34;
	public static final int MESSAGE__GET_COMMITTED_DICE_USAGE = 35;
	public static final int MESSAGE__GET_DICE_USAGE_CANDIDATE = 36;
	public static final int MESSAGE__INFORM_ABOUT_OPPONENT_MOVE = 37;
	public static final int MESSAGE__PREPARE_OPPONENT_ROLL = 38;
	public static final int MESSAGE__IS_INITIAL_ROLL = 39;
	public static final int MESSAGE__ENABLE_CURSOR = 40;
	public static final int MESSAGE__SET_MY_ROLL = 41;
	public static final int MESSAGE__SET_HIS_ROLL = 42;
	public static final int MESSAGE__GET_CURRENT_ROLL = 43;
	public static final int MESSAGE__PREDICT_ROLL = 44;
	public static final int MESSAGE__QUEUE_ROLL = 45;
	public static final int MESSAGE__GET_START_TIME = 46;
	public static final int MESSAGE__GET_CURRENT_DURATION = 47;
	public static final int MESSAGE__GET_CURRENT_GAME_VALUE = 48;
	public static final int MESSAGE__GET_CURRENT_NUMBER_OF_MOVES = 49;
	public static final int MESSAGE__GET_CURRENT_COMPUTER_PLAYER_LEVEL = 50;
	public static final int MESSAGE__SET_CHECKER_POSITIONS = 51;
	public static final int MESSAGE__DOUBLE_GAME_VALUE = 52;
	public static final int MESSAGE__KEEP_GAME_VALUE = 53;
	public static final int MESSAGE__DOUBLING_ACCEPTED = 54;
	public static final int MESSAGE__DOUBLING_REJECTED = 55;
	public static final int MESSAGE__IS_CURRENT_PLAYER_DOUBLING_DIE_OWNER = 56;
	public static final int MESSAGE__IS_BLACK_WINNER = 57;
	public static final int MESSAGE__IS_WHITE_WINNER = 58;




	/* Any state has to be less than the NUMBER_OF_STATES constant */
	public static final int STATE__DESTROYED = 0;
	/**
	 * The numbering skips 1, but both tables still keep a row and a column for it.
	 */
	public static final int STATE__IDLE = 2;
	public static final int STATE__HANDLING_DISTURBER = 3;
	public static final int STATE__WAITING_FOR_MOVE = 4;
	public static final int STATE__SEARCH_START_POSITION = 5;
	public static final int STATE__SEARCH_END_POSITION = 6;
	public static final int STATE__GAME_OVER = 7;
	public static final int STATE__DOUBLING_POSSIBLE = 8;
	public static final int STATE__WAITING_FOR_DOUBLING_ACCEPTANCE = 9;
	public static final int STATE__TURN_COMPLETED = 10;

	
	/* Rows are the current states, columns the new states;
	each entry is the message required for the transition, -1 if none */
	private static final int[][] STATE_TRANSITION_TABLE =
	{
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, ApplicationState.MESSAGE__PREPARE_NEW_GAME, -1, -1, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, -1, ApplicationState.MESSAGE__REQUEST_MOVE, -1, -1, -1, -1, ApplicationState.MESSAGE__REQUEST_MOVE },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, -1, -1, ApplicationState.MESSAGE__CURSOR_PICK_UP, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, ApplicationState.MESSAGE__CURSOR_RELEASE, -1, -1, ApplicationState.MESSAGE__CURSOR_RELEASE, -1, -1, ApplicationState.MESSAGE__CURSOR_RELEASE },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, ApplicationState.MESSAGE__KEEP_GAME_VALUE, -1, -1, -1, -1, ApplicationState.MESSAGE__DOUBLE_GAME_VALUE, -1 },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, ApplicationState.MESSAGE__DOUBLING_ACCEPTED, -1, -1, ApplicationState.MESSAGE__DOUBLING_REJECTED, -1, -1, ApplicationState.MESSAGE__DOUBLING_ACCEPTED },
		{ ApplicationState.MESSAGE__SHUTDOWN, -1, -1, -1, ApplicationState.MESSAGE__NEXT_TURN, -1, -1, -1, ApplicationState.MESSAGE__NEXT_TURN, -1, -1 },
	};

	/* Matrix for marking allowed messages in given states.
	Note that the matrix is stored as one dimensional
	line of NUMBER_OF_STATES characters per message and
	converted into a table in a lazy initializing way */
	private static final String MESSAGE_ACCESS =
		"XXXXXXXXXXX  X         X             XXXXXXX    XX  X X    XX X  X    XXXXX X    XXXXXXX    XXXXX X                                                XXXXXXX    XXX XXX    X          XXXXXXX    XXXXXXX    XXXXXXX    XXXXXXX    XXXXXXX     XX          X                    XX         XX         XX          X         X            X  X          X     X         X          XXXXXXX    XXXXXXX    XXXXXXX      X                              XXXXX X     X                               XX    X    X   X X  X XX  X X    XXXXXXX    XXXXXXX    XXXXXXX    XXXXXXX    X        X                X          X           X          X           X      XX         XX   ";

	/**
	 * These counts cover every number from 0 to the highest constant, gaps included: states 0 to
	 * 10 and messages 0 to 58. Adding a state or message means growing STATE_TRANSITION_TABLE,
	 * MESSAGE_ACCESS and these counts together.
	 */
	private static final int NUMBER_OF_STATES = 11;
	private static final int NUMBER_OF_MESSAGES = 59;

	/**
	 * assertMessage fills this lazily from MESSAGE_ACCESS, indexed [message][state].
	 */
	private static boolean[][] invocationTable = null;
	/**
	 * After construction this changes only through alter, and only after the transition check
	 * passes.
	 */
	private int state;
}
