/*
 * Plans the computer's turn for black and hands the planned moves out one per getMoves call.
 * getMoves clones the roll so that copiedBoard and copiedRoll can be changed freely. It then runs
 * the rule methods in a fixed priority order until the dice are used, the quota is met or no move
 * is left. Each rule builds engine moves with convertMove and commits them through validateMove,
 * which checks the roll's available-moves table, applies the move with newMove and stores it in
 * moves. Two-move rules first try both moves on a further clone and rewind generatedMoveCount
 * before replaying them for real. The other methods mirror moves and boards between the colours,
 * print a board, and decide whether to offer or accept a double.
 */
package com.nokia.mid.appl.bckg;

/**
 * Computer opponent running on the handset.
 *
 * Moves are chosen by a fixed sequence of heuristic rules (bearing off, entering from the bar,
 * hitting, making and advancing points, covering and running blots, running home). Most rules
 * return as soon as they find a valid move, so only part of the possible moves is searched.
 */
class LocalHandsetPlayer extends Player
{
	/**
	 * Difficulty gate read by getMoves, which switches rules on from 1 and from 2. At 0,
	 * isOfferingDouble always declines and isAcceptingDouble always accepts. It stays 0 until
	 * setParameters sets it.
	 */
	private byte level; // difficulty level, set through setParameters
	/**
	 * This player always plays black (the board's colour 0, entering from 24 and bearing off to
	 * 26), and ocolour is its opponent (colour 1).
	 */
	public char colour = 'B';
    public char ocolour = 'W';

	/**
	 * Constructor.
	 */
	public LocalHandsetPlayer(Board board, byte color)
	{
		super(board, color);
	}

	// convert a start/end pair into an engine move
	public byte[] convertMove(int fstart, int fend)
	{
		// Builds the four-byte engine move {type 1, start, end, usage}. The distance is 24 - start
		// for a bear-off to 26, end + 1 when entering from the bar at 24, and end - start
		// otherwise. The usage index names the die that covers the distance: 1 for die one, 2 for
		// die two. For a double, or when no unused die fits, usage stays 0. Example: from 21 to 26
		// with unused dice 5 and 2, the distance 3 matches neither and the 2 is too short, so
		// usage is 1.
		int usage = 0;
		int dist = 0;
		byte[] nmove = new byte[4];
		// distance covered by the move
		if(fend == 26) dist = 24 - fstart;
		else if(fstart == 24) dist = fend + 1;
		else dist = fend - fstart;
		// correct the dice
		if(copiedRoll instanceof SingleRoll)
		{
			// A die already played keeps the value 0 here, so it can neither match the distance
			// nor cover a bear-off.
			byte d1 = 0, d2 = 0;
			SingleRoll roll = (SingleRoll) copiedRoll;
			if(roll.getDieOneUsage() == 1)
				d1 = roll.getDieOneValue();
			if(roll.getDieTwoUsage() == 1)
				d2 = roll.getDieTwoValue();
			if(d1 == (byte) dist)
				usage = 1;
			else if(d2 == (byte) dist)
				usage = 2;
			else if(fend == 26)
			{
				// When bearing off with no exact die, the smaller die that still reaches off is
				// tried first, then the larger one.
				if(d1 < d2)
				{
					if((byte) dist <= d1)
						usage = 1;
					else if((byte) dist <= d2)
						usage = 2;
				}
				else
				{
					if((byte) dist <= d2)
						usage = 2;
					else if((byte) dist <= d1)
						usage = 1;
				}
			}
		}
		// set move type
		nmove[0] = 1;
		// construct engine move
		nmove[1] = (byte) fstart;
		nmove[2] = (byte) fend;
		nmove[3] = (byte) usage;
		// return the engine move
		return nmove;
	}

    /**
     * Reads copiedBoard, whose rows are {count, colour code}. Rows 0 to 23 are points, 24 is
     * black's bar, 25 white's bar, 26 holds black's borne-off checkers and 27 white's.
     */
    public int getCount(int pos)
    {
		 return copiedBoard[pos][0];
    }

    public char getColour(int pos)
    {
		return getColour(pos, copiedBoard);
    }

    public char getColour(int pos, byte[][] position)
    {
        // Each entry is [count, colour code], where 1 is white, 0 is black and -1 is empty.
        if(position[pos][1] == 1)
			return 'W';
		else if(position[pos][1] == 0)
			return 'B';
		else
			return ' ';
    }

    /**
     * True when the colour may bear off: its bar is empty and none of its checkers sits outside
     * its home. For black, the bar is 24 and points 0 to 17 must hold no black checker. For white,
     * the bar is 25 and points 6 to 24 are scanned.
     */
    public boolean bearOff(char colour)
    {
        int min = 6;
        int max = 25;
        int pos = 25;
        if(colour == 'B')
        {
            min = 0;
            max = 18;
            pos = 24;
        }
        if(getCount(pos) > 0)
            return false;
        else
        {
            for(int i = min; i < max; i++)
            {
                if(getColour(i) == colour && getCount(i) != 0)
					return false;
            }
        }
        return true;
    }

    /**
     * A destination is playable when it is off the board (26 or above) while bearing off is
     * allowed. It is also playable when it is a point 0 to 23 that is empty, holds the own colour,
     * or holds a single checker of either colour. Negative positions and the bars 24 and 25 are
     * never landing spots here.
     */
    public boolean canLand(char colour, int position)
    {
        return((position >= 26 && bearOff(colour)) || (position >= 0 && position <= 23 && (getColour(position) == colour || getCount(position) <= 1)));
    }

    public boolean isWinner(char colour)
    {
        if(colour == 'B')
            return RulesEngine.hasWhiteWon(this.copiedBoard);
        else
            return RulesEngine.hasBlackWon(this.copiedBoard);
    }

    /**
     * True once RulesEngine reports a win for either colour on copiedBoard; getMoves stops
     * planning then.
     */
    public boolean isWinner()
    {
		return(isWinner('B') || isWinner('W'));
    }

	/**
	 * Applies the move to the roll's own position array, which for copiedRoll is copiedBoard
	 * itself. A lone white checker on the destination is first sent to white's bar at 25. The
	 * start point then loses a checker and is marked empty (-1) when none remain, and the
	 * destination gains a black checker. The die usages are then copied from the roll's
	 * available-moves entry for this start and usage index: entries 1 and 2 for a single roll,
	 * entry 1 for a double.
	 */
	public void newMove(Roll roll, byte[] move)
  {
		byte[][] pos = roll.getPosition();
    byte start = move[1];
    byte end = move[2];
    byte usage = move[3];
    byte[][][] moves = roll.getAvailableMoves();
    if(pos[end][1] == 1 && pos[end][0] == 1)
    {
        pos[end][0]--;
        pos[25][0]++;
    }
    pos[start][0]--;
    if(pos[start][0] == 0)
    	pos[start][1] = -1;
    pos[end][0]++;
    pos[end][1] = 0;
    if(roll instanceof SingleRoll)
    {
    	((SingleRoll) roll).setDieOneUsage(moves[start][usage][1]);
      ((SingleRoll) roll).setDieTwoUsage(moves[start][usage][2]);
    }
    else
    	((DoubleRoll) roll).setDieUsage(moves[start][usage][1]);
	}

  public void newMove(byte[] move)
  {
		newMove(copiedRoll, move);
  }

	/**
	 * Gives the value of die slot i if it is still unused, else -1. A single roll fills slots 0
	 * and 1 only, each while its usage is 1. A double fills slots 0 to usage - 1 with the same
	 * value, so with two steps left getDice gives v, v, -1, -1. The rule methods loop over all
	 * four slots and skip -1.
	 */
	public int getDice(Roll roll, int i)
  {
		if(roll instanceof SingleRoll)
    {
    	SingleRoll nroll = (SingleRoll) roll;
    	if(i == 0 && nroll.getDieOneUsage() == 1)
    		return nroll.getDieOneValue();
      else if(i == 1 && nroll.getDieTwoUsage() == 1)
        return nroll.getDieTwoValue();
		}
    else
    {
    	DoubleRoll nroll = (DoubleRoll) roll;
      if(i >= 0 && i < nroll.getDieUsage())
      	return nroll.getDieOneValue();
    }
    return -1;
	}

  public int getDice(int i)
  {
		return getDice(copiedRoll,i);
  }

  /**
   * The dice are used up when both single usages, or the double's usage, have reached 0.
   */
  public boolean diceClosed()
  {
		if(copiedRoll instanceof SingleRoll)
      return (((SingleRoll) copiedRoll).getDieOneUsage() == 0 && ((SingleRoll) copiedRoll).getDieTwoUsage() == 0);
    else
      return (((DoubleRoll) copiedRoll).getDieUsage() == 0);
  }

  public boolean isDoublet()
  {
		return(copiedRoll instanceof DoubleRoll);
  }

	/**
	 * A move counts as legal when the roll's available-moves entry for its start and usage index
	 * does not begin with -1. A legal move is applied with newMove and also written into moves at
	 * generatedMoveCount, even for a trial roll. Callers that try moves on a clone must therefore
	 * take the counter back afterwards.
	 */
	public boolean validateMove(Roll roll, byte[] move)
  {
  	byte[][][] moves = roll.getAvailableMoves();
  	if (moves[move[1]][(int)move[3]][0] != -1)
    {
    	newMove(roll, move);
      this.moves[generatedMoveCount++] = move;
      return true;
    }
    return false;
	}

  public boolean validateMove(byte[] move)
  {
		return validateMove(copiedRoll, move);
  }

  /**
   * Copies every position row, so moves applied to the clone leave the original board untouched.
   * The die values and usages carry over; the clone's colour is always 0.
   */
  public Roll cloneRoll(Roll roll)
  {
		byte[][] pos = roll.getPosition();
    byte[][] npos = new byte[pos.length][pos[0].length];
    for(int i = 0; i < npos.length; i++)
			System.arraycopy(pos[i], 0, npos[i], 0, pos[i].length);
    if(roll instanceof SingleRoll)
    {
    	SingleRoll nroll = (SingleRoll) roll;
      return new SingleRoll(npos, (byte) 0, nroll.getDieOneValue(), nroll.getDieTwoValue(), nroll.getDieOneUsage(), nroll.getDieTwoUsage());
    }
    else
    {
    	DoubleRoll nroll = (DoubleRoll) roll;
      return new DoubleRoll(npos, (byte) 0, nroll.getDieOneValue(), nroll.getDieUsage());
    }
	}

  /**
   * Mirrors a move to the other side: each point p becomes 23 - p, the bars 24 and 25 swap, and so
   * do the off trays 26 and 27. Any other value becomes 0, and the type and usage bytes are kept.
   * Example: {1, 3, 26, 1} becomes {1, 20, 27, 1}. A null move gives null.
   */
  public byte[] flipMove(byte[] move)
  {
  	if(move == null)
    	return null;
    byte[] fmove = new byte[move.length];
    int start = 0, end = 0;
    if(move[1] == 24 || move[1] == 26)
    	start = move[1] + 1;
    if(move[1] == 25 || move[1] == 27)
    	start = move[1] - 1;
    if(move[1] > -1 && move[1] < 24)
    	start = 23 - move[1];
    if(move[2] == 24 || move[2] == 26)
    	end = move[2] + 1;
    if(move[2] == 25 || move[2] == 27)
    	end = move[2] - 1;
    if(move[2] > -1 && move[2] < 24)
    	end = 23 - move[2];
    fmove[0] = move[0];
    fmove[1] = (byte) start;
    fmove[2] = (byte) end;
    fmove[3] = move[3];
    return fmove;
  }

  private boolean blot(int position, char colour)
  {
		return(getCount(position) == 1 && getColour(position) == colour);
  }

  private boolean point(int position, char colour)
  {
  	return(getColour(position) == colour && getCount(position) > 1);
  }

  /**
   * Tells whether moving one checker from start leaves a blot within white's reach. It only
   * applies when start holds exactly two checkers. It then looks for any white checker on the
   * points above start, up to a ray that depends on the zone (6 below 6, 8 below 12, 12 below 18,
   * else 6) and never past 23. Example: two checkers on 10 give ray 8, so points 11 to 17 are
   * checked.
   */
  private boolean leaveDirectShot(int start, int end)
  {
		int ray = 0;
  	int endpos = 24;
    if(getCount(start) == 2)
    {
      if(end == 26)
      	endpos = 24;
      //determine which ray
      if(start < 6) ray = 6;
      else if(start < 12) ray = 8;
      else if(start < 18) ray = 12;
      else ray = 6;

      // are we leaving a direct shot?
      for(int i = start + 1; i < Math.min(endpos, start + ray); i++)
      {
        if(getColour(i) == ocolour)
        	return true;
      }
    }
    return false;
  }

  /**
   * For colour 'B', true when a black checker sits on position or on any of the five points below
   * it. For 'W', true when a white checker sits on position or up to five points above it from 18
   * on, or up to eight points above it lower down. Positions outside 0 to 23 give false.
   */
  private boolean directShot(int position, char colour)
  {
		int ray = 0;
    // check is co-ordinate is in a valid range
    if(position > 23 || position < 0)
    	return false;
    // if black then check for white directshots
    if(colour == 'B')
    {
      //determine which ray
      if(position < 6) ray = 6;
      else if(position < 12) ray = 6;
      else if(position < 18) ray = 6;
      else ray = 6;

  		for(int i = 0; i < ray; i++)
      {
      	// Indexes are clamped at 0, so near the low end point 0 is read several times instead of
      	// going negative.
      	if(getColour(Math.max(0, position - i)) == 'B' && getCount(Math.max(0, position - i)) >= 1)
        	return true;
      }
    }
    //else white so check black direct shots
    else if(colour == 'W')
    {
      //determine which ray
      if(position >= 18) ray = 6;
      else if(position >= 12) ray = 9;
      else if(position >= 6) ray = 9;
      else ray = 9;

  		for(int i = 0; i < ray; i++)
      {
      	if(getColour(Math.min(23, position + i)) == 'W' && getCount(Math.min(23, position + i)) >= 1)
        	return true;
      }
    }
    return false;
  }


  /**
   * Covers a black blot at position. It first tries one checker two dice away, which travels via
   * an intermediate playable point onto the blot, taken from a start that is not left exposed.
   * Failing that, a checker exactly one die below moves onto it. Example: blot on 10 with dice 2
   * and 3: a checker on 5 may go 5 to 8 to 10, else a checker on 8 or 7 moves straight in.
   */
  private boolean canCoverBlot(int position)
  {
  	int end;
    int start = -1;
    byte[] move1 = new byte[4];
    byte[] move2 = new byte[4];
  	Roll roll;
    
    if(blot(position,colour))
    {
      // check for 3 move blot cover
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          end = (position - getDice(i));
          move1 = convertMove(end, position);
          if(end > -1 && canLand(colour, end))
          {
            for(int j = 0; j < 4; j++)
            {
              if(j != i && getDice(j) != -1)
              {
                start = (end - getDice(j));
                move2 = convertMove(start, end);
                if(start > -1 && getColour(start) == colour && !leaveDirectShot(start, end))
                {
                  // clone the roll info then make the moves from this
                  roll = cloneRoll(copiedRoll);
                  // Both legs are tried on a clone, the first leg first. Each validateMove that
                  // succeeds there also bumped generatedMoveCount.
                  if(validateMove(roll, move2))
                  {
                    if(validateMove(roll, move1))
                    {
                      // move is valid so lets generate it for real
                      generatedMoveCount -= 2;
                      // The counter has just been taken back by two. These real moves therefore
                      // overwrite the two trial slots in moves, and copiedBoard changes only now.
                      validateMove(copiedRoll, move2);
                      validateMove(copiedRoll, move1);
                      // Once the colour may bear off, canBearOff is called again until it returns
                      // false. Its direct bear-off pass always ends with false, so the loop
                      // repeats only while its contact checks keep finding moves.
                      if(bearOff(colour))
                      	while(canBearOff());
                      return true;
                    }
                    else
                    {
                      // Only the first leg succeeded on the clone, so only one slot is given back.
                      generatedMoveCount--;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // check for 2 move normal cover
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          // Fallback: a checker exactly one die below the blot moves onto it.
          start = (position - getDice(i));
          move1 = convertMove(start, position);
          if(start > -1 && getColour(start) == colour && !leaveDirectShot(start, position))
          {
            if(validateMove(move1))
            {
              // move is valid
              if(bearOff(colour))
              	while(canBearOff());
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Moves a black blot forward by one unused die to a point below 24 that is not a white point.
   * The first die that yields a legal move is used.
   */
  private boolean canRunBlot(int position)
  {
    int end;
    byte[] nmove;
    byte[] move1 = new byte[4];
    if(blot(position,colour))
    {
      // check for 1 move run
      for (int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          end = (position + getDice(i));
          nmove = convertMove(position, end);
          if(end < 24 && !point(end, ocolour) && validateMove(nmove))
          {
            // move is valid
            if(bearOff(colour))
            	while(canBearOff());
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Moves two checkers off the same black point with two different dice. Each must land where
   * there is no white point and no white checker in direct range. Only points with two checkers,
   * or four or more, qualify, so a point of three or a lone checker is skipped. Home points 18 and
   * up are only considered while bearing off.
   */
  private boolean canClearPoint()
  {
  	int start, end, oend;
  	byte[] move1;
    byte[] move2;
  	Roll roll;
    
    for(int i = 0; i < 23; i++)
    {
      if(getColour(i) == colour && getCount(i) != 3 && getCount(i) != 1)
      {
        if(!bearOff(colour) && i > 17)
          break;
        start = i;
        // check for 3 move clear
        for (int j = 0; j < 4; j++)
        {
          if(getDice(j) != -1)
          {
            end = (i + getDice(j));
            move1 = convertMove(i, end);
            if(end < 24 && !point(end,ocolour) && !directShot(end,'W'))
            {
              for (int k = 0; k < 4; k++)
              {
                if(k != j && getDice(k) != -1)
                {
                  oend = (i + getDice(k));
                  move2 = convertMove(i, oend);
                  if(oend < 24 && !point(oend,ocolour) && !directShot(oend,'W'))
                  {
                    // generate the moves properly
                    // clone the roll info then make the moves from this
                    roll = cloneRoll(copiedRoll);
                    if(validateMove(roll, move1))
                    {
                      if(validateMove(roll, move2))
                      {
                        // move is valid so lets generate it for real
                        generatedMoveCount -= 2;
                        validateMove(copiedRoll, move1);
                        validateMove(copiedRoll, move2);
                        if(bearOff(colour))
                        	while(canBearOff());
                        return true;
                      }
                      else
                      {
                        // we cant now regenerate the second move yet
                        generatedMoveCount--;
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Once the first qualifying point below 12 has been tried, the search stops. Qualifying
        // points from 12 on let it continue upward.
        if(start < 12)
        	break;
      }
    }
    return false;
  }

  private boolean canMakePoint(int position)
  {
    return canMakePoint(position, 30);
  }

  /**
   * Makes a new black point by bringing two checkers onto position, one die each; position must
   * not already be a point of either colour. Starts at or above bplimit are skipped; the
   * one-argument form passes 30, so nothing is skipped there. A start with two or fewer checkers
   * whose departure would leave a white shot is also skipped.
   */
  private boolean canMakePoint(int position,int bplimit)
  {
  	int start1, start2;
    byte[] move1;
    byte[] move2;
  	Roll roll;

    // check for point
    if(!point(position,colour) && !point(position,ocolour))
    {
      // check for 3 move point
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          start1 = (position - getDice(i));
          if(start1 > -1 && getColour(start1) == colour)
          {
            for(int j = 0; j < 4; j++)
            {
              if(j != i && getDice(j) != -1)
              {
                start2 = (position - getDice(j));
                // With equal dice both checkers come from the same point. That point then needs at
                // least four checkers, which leaves two or more behind after both go.
                if(start2 > -1 && getColour(start2) == colour && !(getDice(i) == getDice(j) && getCount(start1) <= 3))
                {
                  if(((start1 >= bplimit) && (start1 != 24)) || ((start2 >= bplimit) && (start2 != 24)))
                      continue;
                  if((getCount(start1) <= 2 && leaveDirectShot(start1, position)) || (getCount(start2) <= 2 && leaveDirectShot(start2, position)))
									// leaving a shot on the bar or home?
                    continue;
                        move1 = convertMove(start1, position);
                    move2 = convertMove(start2, position);
                  // clone the roll info then make the moves from this
                  roll = cloneRoll(copiedRoll);
                  if(validateMove(roll, move1))
                  {
                    if(validateMove(roll, move2))
                    {
                      // move is valid so lets generate it for real
                      // thus keeping the available moves unchanged
                      generatedMoveCount -= 2;
                      validateMove(copiedRoll, move1);
                      validateMove(copiedRoll, move2);
                      if(bearOff(colour))
                        while(canBearOff());
                      return true;
                    }
                    // we cant now regenerate the second move yet
                    else generatedMoveCount--;
                  }
                }
              }
            }
          }
        }
      }
    }
    // if all fails
    return false;
  }

  /**
   * Runs one black checker forward, scanning points from 0 upward. The first pass plays two dice
   * in a row. The intermediate point must be below 23 and not a white point, and the start must
   * not be left exposed. The final point must be clear of white points and of white direct shots.
   * The second pass plays a single die with the same tests at the landing point.
   */
  private boolean canRunSafe()
  {
  	int start, end, oend2;
    byte[] move1;
    byte[] move2;
  	Roll roll;
    // check for safe 3 move run (competition style)
    for(int i = 0; i < 24; i++)
    {
      if(getColour(i) == colour)
      {
        start = i;
        for(int j = 0; j < 4; j++)
        {
          if(getDice(j) !=-1)
          {
            end = (i + getDice(j));
            if(end < 23 && !point(end, ocolour) && !leaveDirectShot(start, end))
            {
              for(int k = 0; k < 4; k++)
              {
                if(k != j && getDice(k) !=-1)
                {
                  oend2 = (end + getDice(k));
                  if(oend2 < 24 && !point(oend2, ocolour) && !directShot(oend2, 'W'))
                  {
                    move1 = convertMove(start, end);
                    move2 = convertMove(end,oend2);
                    // clone the roll info then make the moves from this
                    roll = cloneRoll(copiedRoll);
                    if(validateMove(roll, move1))
                    {
                      if(validateMove(roll, move2))
                      {
                        // move is valid so lets generate it for real
                        // thus keeping the available moves unchanged
                        generatedMoveCount -= 2;
                        validateMove(copiedRoll, move1);
                        validateMove(copiedRoll, move2);
                        if(bearOff(colour))
                        	while(canBearOff());
                        return true;
                      }
                      // we cant now regenerate the second move yet
                      else generatedMoveCount--;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // check for safe 2 move run (competition style)
    for(int i = 0; i < 24; i++)
    {
      if(getColour(i) == colour)
      {
        start = i;
        for(int j = 0; j < 4; j++)
        {
          if(getDice(j) != -1)
          {
            end = (i + getDice(j));
            if(end < 24 && !point(end, ocolour) && !directShot(end, 'W') && !leaveDirectShot(start, end))
            {
              move1 = convertMove(start, end);
              if(validateMove(copiedRoll, move1))
              {
                if(bearOff(colour))
                	while(canBearOff());
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Hits a white blot with a black checker exactly one die below it, unless moving that checker
   * leaves a shot behind.
   */
  private boolean canHit(int position)
  {
    int start;
	  byte[] move1;
    //check for hit
    if(blot(position,ocolour))
    {
      //check for any moves to hit
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          start = (position - getDice(i));
          if((start > -1 || start == 24) && getColour(start) == colour && !leaveDirectShot(start, position))
          {
            move1 = convertMove(start, position);
            if(validateMove(move1))
            {
              if(bearOff(colour))
              	while(canBearOff());
              return(true);
            }
          }
        }
      }
    }
    //if all fails
    return false;
  }

  /**
   * Bears black checkers off, one attempt per unused die. It does nothing when bearing off is not
   * allowed, the dice are closed or the quota of moves is filled.
   */
  private boolean canBearOff()
  {
  	int start, end;
    byte[] move1;

    // check for constraints to loop
    if(!bearOff(colour) || diceClosed() || generatedMoveCount == moveQuota)
    	return false;

    // check for last man with no way home for opp
    if(!runGame())
    {
      // check for attacking opp backmen
      for(int i = 19; i < 24; i++)
      {
        // While there is contact and a white checker sits on 19 to 23, it first tries to run or
        // cover a black blot between 18 and that checker. Then, if some die is larger than that
        // checker's distance to the edge (i > 24 - die), it tries clearing, making point i with
        // starts below 18, running safely or hitting. Example: white on 21 with a die of 4 gives
        // 21 > 20, so those rules run.
        if(getColour(i) == ocolour)
        {
          for(int j = 18; j < i; j++)
          {
            if(canRunBlot(j) || canCoverBlot(j))
            	return true;
          }
          for(int j = 0; j < 4; j++)
          {
            if(getDice(j) != -1 && i > (24 - getDice(j)))
            {
              if(canClearPoint() || canMakePoint(i, 18) || canRunSafe() || canHit(i))
              	return true;
            }
          }
        }
      }
    }

    //check for direct out
    nextDie:
    for(int i = 3; i >= 0; i--)
    {
      // Dice are read from slot 3 down to 0. On a double all remaining steps are tried, and a
      // single roll tries die two before die one.
      if(getDice(i) != -1)
      {
        // check for exact off
        if(getCount(24 - getDice(i)) > 0 && getColour(24 - getDice(i)) == colour)
        {
          // Exact bear-off: a black checker on 24 - die leaves with that die. The result of
          // validateMove is not checked, and the loop moves on to the next die either way.
          start = (24 - getDice(i));
          move1 = convertMove(start, 26);
          if(!validateMove(move1));
        }
        else
        {
          // check down from 23
          for(int j = (23 - getDice(i)); j >= 18; j--)
          {
            // With no checker on the exact point, a checker from 23 - die down to 18 moves the
            // full die within the home board instead. Example: die 3 with no checker on 21 tries
            // points 20, 19 and 18.
            if(getCount(j) > 0 && getColour(j) == colour)
            {
              start = j;
              end = j + getDice(i);
              move1 = convertMove(start, end);
              if(canLand(colour, end) && validateMove(move1))
              	continue nextDie;
            }
          }
          // check up to 24
          for(int j = (25 - getDice(i)); j < 24; j++)
          {
            // Failing that, the first black checker found from 25 - die up to 23 is borne off with
            // the die, since it needs fewer pips than the die shows. With die 3, that means 22,
            // then 23.
            if(getCount(j) > 0 && getColour(j) == colour)
            {
              start = j;
              move1 = convertMove(start, 26);
              if(validateMove(move1))
              	break;
            }
          }
        }
      }
    }
    // Every path that does not return early ends here with false.
    return false;
  }

  /**
   * Hits a white blot with a black checker one die below it, without the shot check that canHit
   * makes. getMoves uses it for points 0 to 6.
   */
  private boolean hitHomeBlot(int position)
  {
  	int start=0;
	  byte[] move1;
    //check for hit
    if(blot(position, ocolour))
    {
      //check for any moves to hit
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          start = (position - getDice(i));
          if(start > -1 && getColour(start) == colour && getCount(start) > 0)
          {
            move1 = convertMove(start,position);
            if(validateMove(move1))
            {
              if(bearOff(colour))
              	while(canBearOff());
              return(true);
            }
          }
        }
      }
    }
    //if all fails..
    return false;
  }

  /**
   * With a white blot at position, a black checker one die below hits it and then moves on by a
   * second die. The continuation end is shifted past the bar indexes: 24 becomes 25, and higher
   * values go up by one. For black, any end of 25 or more, or a white point, rejects the pair, so
   * the checker must stay on points up to 23.
   */
  private boolean canHitAndPass(int position)
  {
    int start1, end1;
    byte[] move1;
    byte[] move2;
  	Roll roll;

    // check for a blot first
    if(!blot(position,ocolour))
    	return false;
  	// check for 3 move hit and pass
    for(int i = 0; i < 4; i++)
    {
      if(getDice(i) != -1)
      {
        start1 = (position - getDice(i));
        if((start1 > -1 || start1 == 24) && getColour(start1) == colour)
        {
          for(int j = 0; j < 4; j++)
          {
            if(j != i && getDice(j) != -1)
            {
              // convert end to a bar based ref
              end1 = position + getDice(j);
              if(end1 > 24)
                end1++;
              else if(end1 == 24)
                end1 = 25;
              // Only black uses this rule; for white every pair is skipped.
              if(colour == 'B')
              {
								if(end1 >= 25 || point(end1,ocolour))
                	continue;
              }
              else
                continue;
              move1 = convertMove(start1, position);
              move2 = convertMove(position, end1);      // clone the roll info then make the moves from this
              roll = cloneRoll(copiedRoll);
              if(validateMove(roll, move1))
              {
                if(validateMove(roll, move2))
                {
                  // move is valid so lets generate it for real
                  // thus keeping the available moves unchanged
                  generatedMoveCount -= 2;
                  validateMove(copiedRoll, move1);
                  validateMove(copiedRoll, move2);
                  if(bearOff(colour))
                  	while(canBearOff());
                  return true;
                }
                // we cant now regenerate the second move yet
                else generatedMoveCount--;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * With a white blot at position, a checker from a black point two dice below first lands one die
   * short of the blot and then hits it. The intermediate point must be playable (canLand), and the
   * start must hold at least two checkers.
   */
  private boolean canPassAndHit(int position)
  {
    int start1, start2;
    byte[] move1;
    byte[] move2;
  	Roll roll;

    // check for a blot first
    if(!blot(position,ocolour))
    	return false;
    // check for 3 move pass and hit
    for(int i = 0; i < 4; i++)
    {
      if(getDice(i) != -1)
      {
        start1 = position - getDice(i);
        if(start1 <= -1 || !canLand(colour, start1))
        	continue;
        for(int j = 0; j < 4; j++)
				{
          if(j != i && getDice(j) != -1)
          {
            start2 = (start1 - getDice(j));
            if(start2 <= -1 || !point(start2,colour))
            	continue;
            move1 = convertMove(start2,start1);
            move2 = convertMove(start1,position);
            // clone the roll info then make the moves from this
            roll = cloneRoll(copiedRoll);
            if(validateMove(roll, move1))
            {
              if(validateMove(roll, move2))
              {
                // move is valid so lets generate it for real
                // thus keeping the available moves unchanged
                generatedMoveCount -= 2;
                validateMove(copiedRoll, move1);
                validateMove(copiedRoll, move2);
                if(bearOff(colour))
                	while(canBearOff());
                return true;
              }
              // we cant now regenerate the second move yet
              else generatedMoveCount--;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Moves two checkers from black points onto a position that neither side holds as a point, one
   * die each. getMoves calls it for positions 6 down to 1.
   */
  private boolean canAdvanceAnchor(int position)
  {
  	int start1, start2;
    byte[] move1;
    byte[] move2;
  	Roll roll;

    if(!point(position, colour) && !point(position, ocolour))
    {
      // check for 3 move advance anchor
      for(int i = 0; i < 4; i++)
      {
        if(getDice(i) != -1)
        {
          start1 = (position - getDice(i));
          // A result of -1 means the die equals position + 1, the distance for entering from the
          // bar. The start then becomes black's bar at 24.
          if(start1 == -1)
          	start1 = 24;
          if(start1 > -1 && point(start1,colour))
          {
            for(int j = 0; j < 4; j++)
            {
              if(j != i && getDice(j) != -1)
              {
                start2 = (position - getDice(j));
                if(start2 == -1)
                	start2 = 24;
                if(start2 > -1 && point(start2,colour))
                {
                  if((getDice(i) == getDice(j) && getCount(start2) > 1) || getDice(i) != getDice(j))
                  {
                    move1 = convertMove(start1,position);
                    move2 = convertMove(start2,position);
                    // clone the roll info then make the moves from this
                    roll = cloneRoll(copiedRoll);
                    if(validateMove(roll, move1))
                    {
                      if(validateMove(roll, move2))
                      {
                        // move is valid so lets generate it for real
                        // thus keeping the available moves unchanged
                        generatedMoveCount -= 2;
                        validateMove(copiedRoll, move1);
                        validateMove(copiedRoll, move2);
                        if(bearOff(colour))
                        	while(canBearOff());
                        return true;
                      }
                      // we cant now regenerate the second move yet
                      else generatedMoveCount--;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Tries to build a blocking point. For each point i from 17 to 23, it asks canMakePoint for
   * points i - 6 up to i (up to 21 when i is 23), keeping starts below i - 6. The scan stops with
   * false at the first white point it meets. Example: i = 17 tries points 11 to 17 from starts
   * below 11.
   */
  private boolean canBlock()
  {
    int max;
    for(int i = 17; i < 24; i++)
    {
      if(point(i,ocolour))
      	return false;
      else
      {
        max = i - 2;
        if(max == 22)
        	max++;
        if(max < 21)
        	max = i;
        for(int j = i - 6; j <= max; j++)
        {
          if(canMakePoint(j, i - 6))
          	return true;
        }
      }
    }
    return false;
  }

  /**
   * Brings a single black checker one die forward onto point 13, 14, 15 or 16. The point must not
   * be a white point, and the start must not be left exposed. The landing point must also be out
   * of white's direct range, unless white has a checker on its bar at 25.
   */
  private boolean canMakeBuilder()
  {
    int start;
    byte[] move1;

    for(int i = 13; i < 17; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        if(getDice(j) != -1)
        {
          start = i - getDice(j);
          if(start > -1 && getColour(start) == colour)
          {
            if(!point(i, ocolour))
            {
              if(!leaveDirectShot(start, i))
              {
                if(!directShot(i, 'W') || getCount(25) > 0)
                {
									move1 = convertMove(start,i);
                  if(validateMove(move1))
                  {
                    if(bearOff(colour))
                    	while(canBearOff());
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * In a race, first moves a checker that crosses into a new block of six points: end / 6 must
   * differ from start / 6, so 10 to 13 qualifies and 13 to 16 does not. Failing that, or when
   * there is contact, it plays the first legal single die found from point 0 upward that stays on
   * the board.
   */
  private boolean canRun()
  {
		int end;
    byte[] move1;

    if(runGame())
    {
      for(int i = 0; i < 24; i++)
      {
        for(int j = 0; j < 4; j++)
        {
          if(getColour(i) == colour && getCount(i) > 0 && getDice(j) != -1)
          {
            end = (i + getDice(j));
            if(end/6 != i/6 && canLand(colour, end) && end < 24)
            {
							move1 = convertMove(i,end);
              if(validateMove(move1))
              {
                if(bearOff(colour))
                	while(canBearOff());
                return true;
              }
            }
          }
        }
      }
    }
    for(int i = 0; i < 24; i++)
    {
      for(int j = 0; j < 4; j++)
      {
        if(getColour(i) == colour && getCount(i) > 0 && getDice(j) != -1)
        {
          end = (i + getDice(j));
          if(canLand(colour, end) && end < 24)
          {
						move1 = convertMove(i,end);
            if(validateMove(move1))
            {
              if(bearOff(colour))
              	while(canBearOff());
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Enters black checkers from the bar at 24, one per unused die, onto point die - 1, so a 3
   * enters on point 2. A die is skipped when that point is a white point; the three tests together
   * reject only white points. It returns true if any checker entered and stops as soon as the bar
   * is empty.
   */
  private boolean getOffBar()
  {
    boolean r = false;
    int start=0;
    byte[] move1;

    if(getCount(24) < 1)
    	return false;
    for(int i = 0; i < 4; i++)
    {
      if(getDice(i) != -1)
      {
        start = (getDice(i) - 1);
        if(blot(start, ocolour) || getCount(start) == 0 || !point(start, ocolour))
        {
          move1 = convertMove(24,start);
          if(validateMove(move1))
          {
            if(bearOff(colour))
            	while(canBearOff());
            r = true;
          }
        }
      }
          if(getCount(24) < 1)
          	return r;
    }
    return r;
  }

  /**
   * True for a pure race: both bars are empty and no white checker sits on or above black's
   * rearmost checker. Example: the rearmost black checker on 10 with a white checker on 15 means
   * contact, so the result is false. With no black checker on points 0 to 23, the scan is empty
   * and the result is true.
   */
  private boolean runGame()
  {
  	// anyone on the bar?
    if(getCount(24) > 0 || getCount(25) > 0)
    	return false;
    int dgrace = 0, pgrace = 23;
    // find the rearmost black checker
    while(dgrace < 24 && getColour(dgrace) != 'B')
    	dgrace++;
    // any white checker at or beyond it means contact remains
    while(pgrace >= dgrace)
    {
      if(getColour(pgrace) == 'W')
		  	return false;
      pgrace--;
    }
    return true;
  }

	/**
	 * Compares every entry of position with RulesEngine's start position, row by row. The loops
	 * follow position's size, so the start position must have at least as many rows and columns.
	 */
	public boolean isStartPosition(byte[][] position)
  {
  	byte[][] spos = RulesEngine.getStartPosition();
    for(int i = 0; i < position.length; i++)
    {
    	for(int j = 0; j < position[i].length; j++)
      	if(position[i][j] != spos[i][j])
        	return false;
    }
    return true;
  }

	/**
	 * Returns one planned move per call, wrapped in a one-element array. While a plan is active
	 * and its next slot holds a move, that move is handed out. Otherwise a new plan is made from
	 * roll and its first slot is returned, which is null when no rule found a move.
	 */
	public byte[][] getMoves(byte[][] position, Roll roll)
  {
		if(movesGenerated && moves[moveIndex] != null)
    {
    	// After the last slot is handed out the plan is dropped, so the next call plans afresh.
    	if(moveIndex + 1 >= moves.length)
      	movesGenerated = false;
      return new byte[][]{moves[moveIndex++]};
    }
    else
    {
			// clone the roll and plan a fresh set of moves
  		copiedRoll = cloneRoll(roll);
  		// The rules all read copiedBoard, which is the clone's position array, so the caller's
  		// roll and board are left unchanged.
  		copiedBoard = copiedRoll.getPosition();
    	// A double allows four moves and any other roll two; moves has exactly that many slots.
    	moveQuota = (byte) (isDoublet() ? 4 : 2);
    	moves = new byte[moveQuota][];
			generatedMoveCount = 0;
			// Each pass runs the rules in priority order. Passes repeat while moves remain
			// possible, the dice are open, nobody has won and fewer than moveQuota moves are
			// planned. Rules further down see the board after earlier rules have moved.
			while(copiedRoll.anyPossibleMoves() && !diceClosed() && !isWinner() && generatedMoveCount < moveQuota)
 			{
  			// bearoff code
  			if(bearOff(colour))
  				while(canBearOff());
  			// enter checkers from the bar
  			if(getCount(24) > 0)
  				while(getOffBar());
  			// run home if a race
  			if(runGame())
  				while(canRun());
  			// hit blots in the home board
        for(int i = 0; i < 7; i++)
				{
  				// Lone white checkers on points 0 to 6 are hit whenever one die reaches them.
  				if(getColour(i) == ocolour)
  					while(hitHomeBlot(i));
				}
        // turn on for level 2/3
        if(level >= 2)
  			// key defensive - pass and hit
  			for(int i = 0; i < 18; i++)
				{
  				// On level 2 and up, each white blot below 18 is attacked by the first rule that
  				// succeeds. The order is making a point on it, a direct hit, hit and pass, then
  				// pass and hit.
  				if(blot(i,ocolour) && !canMakePoint(i, 23) && !canHit(i) && !canHitAndPass(i))
  					if(canPassAndHit(i));
				}
        // turn on for level 2/3
        if(level >= 2)
  			// make keys etc
        for(int i = 0; i < 24; i++)
  				canMakePoint(i);
        // turn on for level 1/3
  			if(level >= 1)
  			// advance anchors
  			for(int i = 6; i > 0; i--)
  				canAdvanceAnchor(i);
    		// turn on for level 2/3
        if(level >= 2)
  			canBlock();
  			// save any checker blots by running immediatly
  			for(int i = 0; i < 6; i++)
				{
  				// Black blots on 0 to 5 within white's reach run away on every level; higher blots
  				// do so only from level 2.
  				if(blot(i, colour) && directShot(i, ocolour))
    				canRunBlot(i);
				}
  			// secondary defensive - cover blots
        // turn on for level 1/3
  			if(level >= 1)
  			for(int i = 23; i >= 0; i--)
  				canCoverBlot(i);
        // turn on for level 2/3
        if(level >= 2)
        for(int i = 23; i >= 6; i--)
				{
  				if(blot(i, colour) && directShot(i, ocolour))
    				canRunBlot(i);
				}
  			// offensive - make primes and runs
        // turn on for level 1/3
  			if(level >= 1)
	  		{
  		  	// PRIME MOVE CHECK
  		  	if(getDice(0) == getDice(1))
					{
						// Slots 0 and 1 hold the same die only for a double with at least two
						// steps left, so point-making happens here only then. For each ordered
						// pair of open slots, it tries to make points from 21 down to 0 with
						// starts below 18.
						for(int i = 0; i < 4; i++)
  		    	{
  		      	if(getDice(i) != -1)
							{
  		        	for(int j = 0; j < 4; j++)
  		        	{
									if(j != i && getDice(j) != -1)
									{
										for(int k = 21; k >= 0; k--)
  		          		canMakePoint(k, 18);
    		     		}
  		        	}
  		      	}
  		    	}
  		  	}

          // turn on for level 2/3
          if(level >= 2)
  				canMakeBuilder();
  				// This call is not covered by the level 2 test above, so point clearing runs from
  				// level 1.
  				canClearPoint();
  			}
  			// Safe runs and plain running happen on every level, so a leftover die can still be
  			// played on the board.
  			canRunSafe();
  			canRun();
			}
 		 	// moves now holds up to moveQuota planned moves; unfilled slots stay null.
 		 	movesGenerated = true;
      moveIndex = 0;
      return new byte[][]{moves[moveIndex++]};
    }
	}

  /**
   * Takes the level from params[0], which must be a Byte; null leaves the level unchanged.
   */
  public void setParameters(Object[] params)
  {
		if(params != null)
      level = ((Byte) params[0]).byteValue();
  }

  /**
   * Counts the pips from position to bearing off: black needs 24 - position and white position +
   * 1. Anything off the points counts as 25. Example: black on 20 needs 4.
   */
  public int countMovesNeeded(char colour, int position)
  {
    if (position > 23)
    	return 25;
    else
    	return (colour == 'B' ? 24 - position : position + 1);
  }

  /**
   * True when all six home points (18 to 23 for black, 0 to 5 for white) hold at least two
   * checkers. Only counts are read, not colours.
   */
  public boolean isHomeClosed(char colour)
  {
		int start = (colour == 'B' ? 18 : 0);
    int end = start + 6;
    for(int i = start; i < end; i++)
    {
    	if(getCount(i) < 2)
      	return false;
    }
    return true;
  }

	/**
	 * Decides whether black offers a double, reading position through copiedBoard. Level 0 never
	 * offers, and level 1 stops offering from move 8 on. No double is offered while black still
	 * needs 100 pips or more.
	 */
	public boolean isOfferingDouble(byte[][] position, int moveNo)
  {
		this.copiedBoard = position;

    if (level == 0)
    	return false;
    if(level == 1 && moveNo >= 8)
    	return false;
		if(board.getBlackPipCount() >= 100)
    	return false;

    // These count the checkers still in play: 15 minus those borne off at 26 (black) or 27
    // (white).
    int bscore = 15 - position[26][0];
    int wscore = 15 - position[27][0];
    int pips = board.getBlackPipCount();
    // Measures how far white trails black, in percent. Example: with white on 70 pips and black on
    // 60, 7000 / 60 = 116, and minus 100 gives 16, above the threshold of 12.
    int pipl = (((board.getWhitePipCount() * 100) / pips) - 100);

    // Before move 8, three cases lead to an offer. The first is both sides bearing off, with black
    // having fewer checkers left and leading by more than 12 percent. The second is a white
    // checker on the bar against a closed black home board, and the third is black bearing off
    // with fewer checkers left. Later, only the first case counts.
    if(moveNo < 8)
    {
      if((bscore < wscore && bearOff('B') && bearOff('W') && (pipl > 12)) || (getCount(25) >= 1 && isHomeClosed('B')) || (bearOff('B') && bscore < wscore))
      	return true;
      else
      	return false;
    }
    else
    {
			if(bscore < wscore && bearOff('B') && bearOff('W') && (pipl > 12))
    		return true;
			else
      	return false;
		}
  }

  /**
   * Decides whether black takes a double. Level 0 always accepts.
   */
  public boolean isAcceptingDouble(byte[][] position, int moveNo)
  {
  	if (level == 0)
    	return true;
    if (level == 1 && moveNo >= 8)
    {
    	// On level 1 from move 8, the answer is whether a level-2 player would offer in this
    	// position. The level is set back to 1 afterwards.
    	level = 2;
      boolean idi = isOfferingDouble(position, moveNo);
      level = 1;
      return idi;
    }
    
		this.copiedBoard = position;

    int bscore = 15 - position[26][0];
    int wscore = 15 - position[27][0];
    int pips = board.getBlackPipCount();
    int pipo = board.getWhitePipCount();
    // Here the percentage measures how far black trails white. Example: black on 80 and white on
    // 70 give 8000 / 70 = 114, so the value is 14.
    int pipl = (((pips * 100) / pipo) - 100);
    // Trailing by more than 12 percent while both sides bear off means declining.
    if(pipl > 12 && bearOff('W') && bearOff('B'))
        return false;
    // With 100 pips or fewer, black accepts when ahead or when only black is bearing off. It also
    // accepts when a white checker sits on the bar at 25 against a closed black home board, or
    // when black bears off with fewer checkers left. Otherwise it declines. Above 100 pips it
    // always accepts.
    if(pips <= 100)
    {
      if((pips < pipo) || (!bearOff('W') && bearOff('B')) || (getColour(25) == 'W' && isHomeClosed('B')) || (bearOff('B') && bscore < wscore))
      	return true;
      else
      	return false;
    }
    return true;
  }

  /**
   * Replaces each entry of moves in place with its mirrored form; null entries stay null.
   */
  public void flipMoves(byte[][] moves)
  {
  	for(int i = 0; i < moves.length; i++)
    	moves[i] = flipMove(moves[i]);
  }

  /**
   * Mirrors one board index: values below 23 give 23 - p, and 24/25 and 26/27 swap. Any other
   * value gives 0.
   */
  public byte flipPosition(byte position)
  {
		if(position < 23)
    	return (byte) (23 - position);
    else if(position == 24)
    	return 25;
    else if(position == 25)
    	return 24;
    else if(position == 26)
    	return 27;
    else if(position == 27)
    	return 26;
    else
    	return 0;
  }

  public void flipBoard(byte [][] matrix)
  {
    // The snapshot comes first: the loop writes both point i and point 23 - i, so reading from
    // matrix itself would see values already flipped. Point 3 moves to 20, and colour codes 0 and
    // 1 swap.
    byte [][] otmat = new byte[matrix.length][matrix[0].length];
    // take deep copy of matrix before editing
    for(int i = 0; i < otmat.length ; i++)
    {
      for(int j = 0; j < otmat[0].length; j++)
      {
        otmat[i][j] = matrix[i][j];
      }
    }
    // flip main board
    for(int i = 0; i < 24; i++)
    {
			// Point 23 - i receives the colour-swapped contents that point i had in the snapshot.
			swapThorn(i, 23 - i, matrix, otmat);
    }
    // flip lower bearoff (is now upper bar)
    swapThorn(26, 27, matrix, otmat);
    // flip upper bearoff (is now lower bar)
    swapThorn(27, 26, matrix, otmat);
    // flip upper bar (is now lower bar)
    swapThorn(25, 24, matrix, otmat);
    // flip lower bar (is now upper bar)
    swapThorn(24, 25, matrix, otmat);
  }

  public void swapThorn(int from, int to, byte [][] matrix, byte [][] otmat)
  {
    // Reads from the snapshot and writes to matrix; empty points keep colour -1.
    byte count = otmat[from][0];
    byte colour = otmat[from][1];
    //flip colour of thorn
    if(colour == 0)
      colour = 1;
    else if(colour == 1)
      colour = 0;
    // set to thorn
    matrix[to][0] = count;
    matrix[to][1] = colour;
  }

	/**
	 * Draws position as text. A header row of indexes comes first. The upper row shows points 23
	 * to 18, the bar at 25 and points 17 to 12, followed by a divider. The lower row shows points
	 * 0 to 5, the bar at 24 and points 6 to 11, followed by a footer of indexes. Each cell shows
	 * the count followed by W, B or a blank.
	 */
	public String toString(byte[][] position)
  {
		try
    {
      String top = "| 23| 22| 21| 20| 19| 18| 25| 17| 16| 15| 14| 13| 12|\n";
      String mid = "-----------------------------------------------------\n";
      String bot = "| 00| 01| 02| 03| 04| 05| 24| 06| 07| 08| 09| 10| 11|\n";

      String upperHome = "";
      for(int i = 23; i > 17; i--)
          upperHome += " " + position[i][0] + "" + getColour(i,position) + "|";

      String upperBar = upperHome + " " + position[25][0] + " " + getColour(25,position) + "|";

      for(int i = 17; i > 11; i--)
          upperBar += " " + position[i][0] + "" + getColour(i,position) + "|";

      String upperRow = upperBar + "\n";

      String lowerHome = "";
      for(int i = 0; i < 6; i++)
          lowerHome += " " + position[i][0] + "" + getColour(i,position) + "|";

      String lowerBar = lowerHome + " " + position[24][0] + " " + getColour(24,position) + "|";

      for(int i = 6; i < 12; i++)
          lowerBar += " " + position[i][0] + "" + getColour(i,position) + "|";

      String lowerRow = lowerBar + "\n";

      return(top + upperRow + mid + lowerRow + bot);
    }
    catch (Exception e)
    {
		  // Any exception while reading position, such as too few rows, yields null instead of a
		  // picture.
		  return null;
    }
  }

	/**
	 * Draws the same picture from copiedBoard, which getMoves or a doubling check must already
	 * have set. This version has no exception guard.
	 */
	public String toString()
 	{
    String top = "| 23| 22| 21| 20| 19| 18| 25| 17| 16| 15| 14| 13| 12|\n";
    String mid = "-----------------------------------------------------\n";
    String bot	= "| 00| 01| 02| 03| 04| 05| 24| 06| 07| 08| 09| 10| 11|\n";

    String upperHome = "";
    for(int i = 23; i > 17; i--)
        upperHome += " " + copiedBoard[i][0] + "" + getColour(i) + "|";

    String upperBar = upperHome + " " + copiedBoard[25][0] + " " + getColour(25) + "|";

    for(int i = 17; i > 11; i--)
        upperBar += " " + copiedBoard[i][0] + "" + getColour(i) + "|";

    String upperRow = upperBar + "\n";

    String lowerHome = "";
    for(int i = 0; i < 6; i++)
        lowerHome += " " + copiedBoard[i][0] + "" + getColour(i) + "|";

    String lowerBar = lowerHome + " " + copiedBoard[24][0] + " " + getColour(24) + "|";

    for(int i = 6; i < 12; i++)
        lowerBar += " " + copiedBoard[i][0] + "" + getColour(i) + "|";

    String lowerRow = lowerBar + "\n";
		for(int i = 0; i < 4; i++)
      ;
    return(top + upperRow + mid + lowerRow + bot);
	}

  /**
   * Describes copiedRoll. For a single roll it gives die one's value directly followed by its
   * usage, then die two's value; for a double, the shared value. The text is empty when no roll is
   * set.
   */
  public String printRoll()
  {
    String str = "";
    if(copiedRoll instanceof SingleRoll)
    {
      SingleRoll roll = (SingleRoll) copiedRoll;
      str += "Die 1 :" + roll.getDieOneValue() + roll.getDieOneUsage() + "Die 2: " + roll.getDieTwoValue();
    }
    else if(copiedRoll instanceof DoubleRoll)
    {
      DoubleRoll roll = (DoubleRoll) copiedRoll;
      str += "Die : " + roll.getDieOneValue();
    }
    return str;
  }

	// game state variables
	public boolean movesGenerated = false;
	/**
	 * Planning state shared by all rule methods. movesGenerated marks an active plan, and
	 * copiedBoard is the board the rules read: copiedRoll's position during planning, the given
	 * position during doubling checks. copiedRoll is the cloned roll whose usages track what is
	 * left, and moves holds the planned moves. generatedMoveCount counts filled slots, moveQuota
	 * is the number of slots, and moveIndex is the next slot getMoves hands out.
	 */
	public byte[][] copiedBoard;
  public Roll copiedRoll;
	public byte[][] moves;
  public byte generatedMoveCount;
  public byte moveQuota;
	public byte moveIndex;
}
