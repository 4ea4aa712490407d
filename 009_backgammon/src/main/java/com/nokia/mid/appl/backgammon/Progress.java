package com.nokia.mid.appl.backgammon;

/**
 * The game model's state as a finite state automaton (the same table as the 240x320 version's).
 * Two tables keep it consistent: which messages may be received in which states, and which
 * message takes the model from one state to another (-1: not allowed). A forbidden message or
 * transition throws a GameException.
 * States: 0 destroyed, 2 idle, 3 handling disturber, 4 waiting for move, 5 search start
 * position, 6 search end position, 7 game over, 8 doubling possible, 9 waiting for doubling
 * acceptance, 10 turn completed (1 is unused).
 */
class Progress
{
	/**
	 * Starts in the idle state.
	 */
	Progress()
	{
		this(2);
	}

	/**
	 * Starts in the given state (a restored game's).
	 */
	Progress(int state)
	{
		this.state = state;
	}

	public synchronized int getValue()
	{
		return this.state;
	}

	/**
	 * Takes the model to newState by the message; a transition the table forbids leaves the
	 * state unchanged and throws.
	 */
	public synchronized void leave(int message, int newState) throws GameException
	{
		this.enter(message, newState);
		this.state = newState;
	}

	/**
	 * Checks that the message is accepted now and leads from the current state to newState.
	 */
	public synchronized void enter(int message, int newState) throws GameException
	{
		this.reach(message);
		if (TRANSITIONS[this.state][newState] != message)
		{
			throw new GameException();
		}
	}

	/**
	 * Checks that the message is accepted in the current state.
	 */
	public synchronized void reach(int message) throws GameException
	{
		if (accepted == null)
		{
			// Built once on first use from ACCESS: character message * STATES + state, any
			// character but a space allows the message in that state.
			accepted = new boolean[MESSAGES][STATES];
			for (int m = 0; m < MESSAGES; m++)
			{
				for (int s = 0; s < STATES; s++)
				{
					accepted[m][s] = ACCESS.charAt(m * STATES + s) != ' ';
				}
			}
		}
		if (!accepted[message][this.state])
		{
			throw new GameException();
		}
	}

	/* Rows are the current states, columns the new states; each entry is the message required
	for the transition, -1 if none */
	private static final int[][] TRANSITIONS =
	{
		{ 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 0, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 0, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1 },
		{ 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 0, -1, -1, -1, -1, 32, -1, -1, -1, -1, 32 },
		{ 0, -1, -1, -1, -1, -1, 28, -1, -1, -1, -1 },
		{ 0, -1, -1, -1, 27, -1, -1, 27, -1, -1, 27 },
		{ 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 0, -1, -1, -1, 53, -1, -1, -1, -1, 52, -1 },
		{ 0, -1, -1, -1, 54, -1, -1, 55, -1, -1, 54 },
		{ 0, -1, -1, -1, 30, -1, -1, -1, 30, -1, -1 },
	};

	/* Per message (0 to 58) one run of STATES characters: X where the state accepts it. */
	private static final String ACCESS =
		"XXXXXXXXXXX  X         X             XXXXXXX    XX  X X    XX X  X    XXXXX X    XXXXXXX"
		+ "    XXXXX X                                                XXXXXXX    XXX XXX    X      "
		+ "    XXXXXXX    XXXXXXX    XXXXXXX    XXXXXXX    XXXXXXX     XX          X               "
		+ "     XX         XX         XX          X         X            X  X          X     X     "
		+ "    X          XXXXXXX    XXXXXXX    XXXXXXX      X                              XXXXX X"
		+ "     X                               XX    X    X   X X  X XX  X X    XXXXXXX    XXXXXXX"
		+ "    XXXXXXX    XXXXXXX    X        X                X          X           X          X "
		+ "          X      XX         XX   ";

	private static final int STATES = 11;
	private static final int MESSAGES = 59;

	private static boolean[][] accepted = null;

	private int state;
}
