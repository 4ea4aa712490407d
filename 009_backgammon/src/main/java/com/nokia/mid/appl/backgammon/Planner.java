package com.nokia.mid.appl.backgammon;

/**
 * Planner builds the table of legal moves for a backgammon position.
 */
class Planner
{
	/**
	 * Planner has only static methods, so no instance is ever made.
	 */
	private Planner()
	{	
	}
	
	/**
	 * Builds all possible moves for the side to move. The table is indexed
	 * by source point, move slot and move field. Entries that hold no move
	 * are -1.
	 * 
	 * @param pos Backgammon position.
	 * @return The move table.
	 */
	public static byte[][][] buildMoveTable(BoardPosition pos)
	{	
        // Indexed as [source point][slot][field]. Rows 0 to 23 are board points, row 24 is the
        // showpile of side 2 and row 25 that of side 1. Field 0 is the target, where 26 and 27
        // mean borne off.
        byte[][][] movetable = new byte[26][5][3];
        byte[][] grid = pos.getBoardPoints();
        byte side = pos.getOwnerSide();
        boolean fullDoublingCube = false;
        
        // Any position that is not a BoardState is cast to BoardPositionImpl below, so other
        // subclasses fail with a ClassCastException.
        if(pos instanceof BoardState)
            fullDoublingCube = true;
        
        // Clearing comes before the finished check, so a finished position still returns a table
        // of -1 entries.
        clearTable(movetable);        
        if(pos.isFinished())
            return movetable;
        //piles on the showpile have to be moved first
		if (isEndOccupied(pos.getBoardPoints(),pos.getOwnerSide())) {
            // While the showpile holds piles, only its own row gets entries; no board point can
            // move.
            if(fullDoublingCube)
                addPlayerMoves(movetable, (BoardState)pos);
            else
                addHumanSpecialMoves(movetable, (BoardPositionImpl)pos);
        } else {
            //all piles of the side are in its home board
            if (isSideEmpty(grid, side)) {
                // Bear-off generation runs only once no pile of the side is outside its home board
                // or on its showpile.
                if(fullDoublingCube)
                    addBoardMoves(movetable, (BoardState)pos);
                else
                    addHumanMoves(movetable, (BoardPositionImpl)pos);
            } else {
                // Here canMove runs outside normal mode, so no move from these routines bears off.
                if (fullDoublingCube)
                    addAllPlayerMoves(movetable, (BoardState)pos);
                else
                    addAllHumanMoves(movetable, (BoardPositionImpl)pos);
            }
        }            
                
		return movetable;
	} //buildMoveTable
	
    // ********************* private methods ********************
    
    /**
     * Generates bear-off moves for a human position when all piles of the
     * side are in its home board.
     * 
     * @param movetable Table to write the moves to.
     * @param pos Position to generate moves for.
     */
    private static void addHumanMoves(byte[][][] movetable, BoardPositionImpl pos)
    {           
        byte[][] grid = pos.getBoardPoints();
        byte side = pos.getOwnerSide(); 
        byte offset = pos.getOffset(); 
        // offset gates form1 and inverse gates form2: a move with a distance is made only while
        // its flag is 1.
        byte form1 = pos.getCount(); 
        byte inverse = pos.getInverse(); 
        byte form2 = pos.getDepth(); 
        // maxDist is the smaller distance unless its flag is 0. For example, count 3, depth 5 and
        // offset 0 give 5.
        byte maxDist = (byte)Math.min(form1, form2);
        boolean hasPile = false;
        byte i, end, step, tmp;
        if(maxDist == form1 && offset == 0)
            maxDist = form2;
        else
            if(maxDist == form2 && inverse == 0)
                maxDist = form1;
            
        //check if we have at least one pile on or above the point of the
        //chosen distance
        if(side == 1)
        {
            // Side 1 bears off below point 0, so distance d bears off exactly from point d-1. For
            // example, d 4 scans points 3 to 5.
            for(i = (byte)(maxDist - 1); 
                i < 6; i++)
            {
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    hasPile = true;                    
                    break;
                }
                
            }
        }
        else //side == 2
        {
            // Side 2 bears off above point 23, so distance d bears off exactly from point 24-d.
            // For example, d 2 scans 22 down to 18.
            for(i = (byte)(23 - maxDist + 1); 
                i > 17; i--)
            {             
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    hasPile = true;                    
                    break;
                }
                
            }
        }
            
        //no pile there: the highest pile below may be borne off
        if(!hasPile)
        {
            // The scan starts just inside the exact point and heads for the edge, so the first
            // pile found is the farthest one that overshoots.
            if(side == 1)
            {
                tmp = (byte)(maxDist - 2);
                end = -1;
                step = -1;   
            }
            else //side == 2
            {
                tmp = (byte)(23 - maxDist + 2);
                end = 24;
                step = 1;             
            }
            // With distance 1 the start already equals end, so nothing is scanned.
            for(i = tmp; i != end; i += step)
            {             
                if(grid[i][1] == side && grid[i][0] > 0)                    
                {
                    tmp = computeTarget(side, i, maxDist);
                    
                    // Fields 1 and 2 hold the offset and inverse flags left after the move: the
                    // used distance's flag becomes 0 and the other is carried over.
                    if(maxDist == form1) {
                        movetable[i][1][0] = tmp;
                        movetable[i][1][1] = 0;
                        movetable[i][1][2] = inverse;
                    } else {                        
                        movetable[i][2][0] = tmp;
                        movetable[i][2][1] = offset;
                        movetable[i][2][2] = 0;                               
                    }
                    return; //if there is a pile here then there is no need to 
                            //continue processing
                } //if   
            }     

        }
        
        
        //generate moves normally
        if(side == 1)
        {
            tmp = (byte)(maxDist - 1);
            end = 6;
            step = 1;
        }        
        else  //side == 2
        {
            tmp = (byte)(23 - maxDist + 1);
            end = 17;
            step = -1;
        } 
        
        // Only points from the exact bear-off point outward are scanned. A lower pile would
        // overshoot with maxDist, and canMove refuses that while hasPile shows a pile farther out.
        for(i = tmp; 
            i != end; 
            i += step)
        {
            // Counts the distances that take this pile off; targets above 25 are bear-offs.
            byte bearOffs = 0;
            if(grid[i][1] == side && grid[i][0] > 0)
            {
                boolean colorComplication = false;
                byte target;
                if(offset == 1 && 
                        canMove(grid, side, i, form1, false, true))
                {
                    target = computeTarget(side, i, form1);
                    movetable[i][1][0] = target;
                    movetable[i][1][1] = 0;
                    movetable[i][1][2] = inverse;    
                    
                    if(target > 25)
                        bearOffs++;
                    
                    if(!colorComplication)
                        colorComplication = isOpponentSingle(grid, side, target);
                }
                
                if(inverse == 1 && 
                        canMove(grid, side, i, form2, false, true))
                {
                    target = computeTarget(side, i, form2);
                    movetable[i][2][0] = target;
                    movetable[i][2][1] = offset;
                    movetable[i][2][2] = 0;
                    
                    if(target > 25)
                        bearOffs++;
                    
                    if(!colorComplication)
                        isOpponentSingle(grid, side, target);
                }    
                
                //both distances bear off the same pile: keep only the move
                //with the smaller distance
                if(bearOffs == 2)
                {
                    // When the distances are equal, slot 2 is the one cleared.
                    if(form1 > form2) {
                        movetable[i][1][0] = -1;
                        movetable[i][1][1] = -1;
                        movetable[i][1][2] = -1;                                
                    } else {
                        movetable[i][2][0] = -1;
                        movetable[i][2][1] = -1;
                        movetable[i][2][2] = -1;
                    }
                } //if
            } //if
        } //for
    } //addHumanMoves
     
    /**
     * Generates bear-off moves for a board state when all piles of the
     * side are in its home board.
     * 
     * @param movetable Table to write the moves to.
     * @param btable State to generate moves for.
     */
    private static void addBoardMoves(byte[][][] movetable, BoardState btable)
    {           
        byte[][] grid = btable.getBoardPoints();
        byte side = btable.getOwnerSide(); 
        // position is used as the move distance, and steps is how many moves of it remain.
        byte steps = btable.getSteps();
        byte position = btable.getPosition();
        boolean hasPile = false;
        byte i, end, step, tmp;
            
        //check if we have at least one pile on or above the point of the
        //distance
        if(side == 1)
        {
            // This is the same exact bear-off scan as in addHumanMoves, with position as the
            // distance.
            for(i = (byte)(position - 1); 
                i != 6; i++)
            {
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    hasPile = true;                    
                    break;
                }
            }
        }
        else //side == 2
        {
            for(i = (byte)(23 - position + 1); 
                i != 17; i--)
            {
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    hasPile = true;                    
                    break;
                }
            }        
        }
        
        //no pile there: the highest pile below may be borne off
        if(!hasPile)
        {
            if(side == 1)
            {
                tmp = (byte)(position - 2);
                end = -1;
                step = -1;   
            }
            else //side == 2
            {
                tmp = (byte)(23 - position + 2);
                end = 24;
                step = 1;             
            }
            for(i = tmp; i != end; i += step)
            {             
                if(grid[i][1] == side && grid[i][0] > 0)                    
                {
                    tmp = computeTarget(side, i, position);
                    // Board moves use slot 0 only. Field 1 holds the steps left after the move,
                    // for example steps 2 gives 1, and field 2 stays -1.
                    movetable[i][0][0] = tmp;
                    movetable[i][0][1] = (byte)(steps - 1);
                    return; //if there is a pile here then there is no need to 
                            //continue processing
                } //if   
            }    
        }
         
        
        //generate moves normally
        if(side == 1)
        {
            tmp = (byte)(position - 1);
            end = 6;
            step = 1;
        }        
        else  //side == 2
        {
            tmp = (byte)(23 - position + 1);
            end = 17;
            step = -1;
        } 
        
        for(i = tmp; 
            i != end; 
            i += step)
        {
            if(grid[i][1] == side && grid[i][0] > 0)
            {
                if(canMove(grid, btable.getOwnerSide(), i, btable.getPosition(), false, true))
                {
                    tmp = computeTarget(side, i, btable.getPosition());
                    movetable[i][0][0] = tmp;
                    movetable[i][0][1] = (byte)(steps - 1);                    
                }

            } //if
        } //for

    } //addBoardMoves  
     
    
    /**
     * Generates the moves of the pile on the showpile of a board state.
     * 
     * @param movetable Table to write the moves to.
     * @param btable State to generate moves for.
     */
    private static void addPlayerMoves(byte[][][] movetable, BoardState btable)
    {       
        byte[][] grid = btable.getBoardPoints();
        byte side = btable.getOwnerSide();
        byte steps = btable.getSteps();
        // pos is the showpile row of the side. Each pass moves on from the previous target with
        // the same distance.
        int i = 0, pos = btable.getOwnerSide() == 1 ? 25 : 24;
        int move = 0;
        boolean generateNextTarget = true;
        boolean colorComplication = false;
        byte target = (byte)(pos);
        //we know that there is a movable pile at showpile
        while(move < steps && generateNextTarget && !colorComplication)
        {
            // Outside normal mode canMove refuses targets above 25, so this chain never bears off.
            if(canMove(grid, btable.getOwnerSide(), target, 
               btable.getPosition(), false, false))
            {
                target = computeTarget(side, target, btable.getPosition());    
            
                movetable[pos][i][0] = target;
                // Field 1 holds the moves left after this one. With steps 4, slots 0 to 4 get 3,
                // 2, 2, 1, 0.
                movetable[pos][i][1] = (byte)(steps - move - 1);
                
                // The second move is written to two slots, so the slots used are 0, then 1 and 2,
                // then 3, then 4. steps must be at most 4, or slot 5 would be indexed.
                if(move == 1) {
                    i++;
                    movetable[pos][i][0] = target;
                    movetable[pos][i][1] = (byte)(steps - move - 1);
                }
                    
                
                // With more than one pile waiting, only the first entering move is listed, because
                // the others have to enter too.
                if(grid[pos][0] > 1) //no more moves after this
                    break;
                
                i++; //next moveindex
                            
                //if there was one opponent's counter on target then
                //we cannot make another move
                colorComplication = isOpponentSingle(grid, side, target);
            }
            else
                generateNextTarget = false; //we are out of moves
            move++;
        }        
    } //addPlayerMoves   
    
    /**
     * Generates the moves of the pile on the showpile of a human position.
     * Count and depth are used as distances, alone and combined.
     */
    private static void addHumanSpecialMoves(byte[][][] movetable, BoardPositionImpl pos)
    {        
        // form1 is reused as a flag that is 1 once either single distance can enter.
        byte form1 = 0;
        boolean colorComplication = false;
        byte[][] grid = pos.getBoardPoints();
        byte side = pos.getOwnerSide();
        int pile = pos.getOwnerSide() == 1 ? 25 : 24;
        byte offset = pos.getOffset();
        byte count = pos.getCount();
        byte inverse = pos.getInverse();
        byte form2 = pos.getDepth();
        
        // showpile_only makes canMove refuse any source but the side's showpile.
        if(offset == 1 && canMove(grid, side, (byte)pile, count, true, false))
        {
            form1 = 1;
            byte tmp = computeTarget(side, (byte)pile, count);    
            movetable[pile][1][0] = tmp;
            movetable[pile][1][1] = 0;
            movetable[pile][1][2] = inverse;
            
            if(!colorComplication)
                colorComplication = isOpponentSingle(grid, side, tmp);            
        }           

        if(inverse == 1 && canMove(grid, side, (byte)pile, form2, true, false))
        {
            form1 = 1;
            byte tmp = computeTarget(side, (byte)pile, form2);    
            movetable[pile][2][0] = tmp;
            movetable[pile][2][1] = offset;
            movetable[pile][2][2] = 0;    
            
            if(!colorComplication)
                colorComplication = isOpponentSingle(grid, side, tmp);
        }           

        // The combined move needs both distances unused and a single entry made, with no hit.
        // Fewer than two piles may wait, since a second pile needs the other distance to enter.
        if(offset == 1 && !colorComplication && inverse == 1 && form1 == 1 && 
           grid[pile][0] < 2 && 
           canMove(grid, side, (byte)pile, (byte)(count+form2), true, false))
        {
            byte tmp = computeTarget(side, (byte)pile, (byte)(count+form2));    
            movetable[pile][4][0] = tmp;
            movetable[pile][4][1] = 0;
            movetable[pile][4][2] = 0;   
        }
            
    } //addHumanSpecialMoves
    
    /**
     * Generates the moves of every pile of the side of a board state.
     */
    private static void addAllPlayerMoves(byte[][][] movetable, BoardState btable)
    {        
        byte[][] grid = btable.getBoardPoints();
        byte side = btable.getOwnerSide();
        byte steps = btable.getSteps();
        int i = 0;
        int move = 0;
     
        // Only board points are sources here; the showpile is handled by addPlayerMoves.
        for(byte j = 0; j < 24; j++)
        {
            // The slot index restarts per point; the slot layout and the four-move limit match
            // addPlayerMoves.
            i = 0;
            if(grid[j][1] == side && grid[j][0] > 0)
            {
                boolean colorComplication = false;
                byte target = j;
                move = 0;
                boolean generateNextTarget = true;
                while(move < steps && generateNextTarget && !colorComplication)
                {
                    if(canMove(grid, btable.getOwnerSide(), target, 
                       btable.getPosition(), false, false))
                    {
                        target = computeTarget(side, target, btable.getPosition());    
                    
                        movetable[j][i][0] = target;
                        movetable[j][i][1] = (byte)(steps - move - 1);
                        if(move == 1) {
                            i++;
                            movetable[j][i][0] = target;
                            movetable[j][i][1] = (byte)(steps - move - 1);
                        } 
                        
                        i++;
                        //if there was one opponent's counter on target then
                        //we cannot make another move
                        colorComplication = isOpponentSingle(grid, side, target);
                    }
                    else
                        generateNextTarget = false; //we are out of moves
                    move++;
                }
            } //if
        } //for
            
    } //addAllPlayerMoves
    
    /**
     * Generates the moves of every pile of the side of a human position.
     * Count and depth are used as distances, alone and combined.
     */
    private static void addAllHumanMoves(byte[][][] movetable, BoardPositionImpl pos)
    {        
        byte form1 = 0;
        boolean colorComplication = false;
        byte[][] grid = pos.getBoardPoints();
        byte side = pos.getOwnerSide();
        byte offset = pos.getOffset();
        byte count = pos.getCount();
        byte inverse = pos.getInverse();
        byte form2 = pos.getDepth();
            
       for(byte j = 0; j < 24; j++)
       {
            // Both flags are reset per point, because an entry or a hit by one pile says nothing
            // about another.
            colorComplication = false;
            form1 = 0;
            if(grid[j][1] == side && grid[j][0] > 0)
            {
                if(offset == 1 && canMove(grid, side, j, count, false, false))
                {
                    form1 = 1;
                    byte tmp = computeTarget(side, j, count);    
                    movetable[j][1][0] = tmp;
                    movetable[j][1][1] = 0;
                    movetable[j][1][2] = inverse;
                    
                    if(!colorComplication)
                        colorComplication = isOpponentSingle(grid, side, tmp);
                }           

                if(inverse == 1 && canMove(grid, side, j, form2, false, false))
                {
                    form1 = 1;
                    byte tmp = computeTarget(side, j, form2);    
                    movetable[j][2][0] = tmp;
                    movetable[j][2][1] = offset;
                    movetable[j][2][2] = 0;         
                    
                    if(!colorComplication)
                        colorComplication = isOpponentSingle(grid, side, tmp);
                }           

                // Slot 4 combines count and depth when both are unused, a single move worked and
                // no single move hit.
                if(form1 == 1 && !colorComplication && offset == 1 && 
                   inverse == 1 && canMove(grid, side, j, (byte)(count+form2), false, false))
                {
                    byte tmp = computeTarget(side, j, (byte)(count+form2));    
                    movetable[j][4][0] = tmp;
                    movetable[j][4][1] = 0;
                    movetable[j][4][2] = 0;   
                }           

            } //if

        } //for
    } //addAllHumanMoves
    

    // ********************* helper methods ********************
     
    /**
     * Returns true if the side has no piles outside its home board.
     * @param grid Position on backgammon board
     * @param side Player to check
     */
    public static boolean isSideEmpty(byte[][] grid, byte side)
    {
        boolean empty = true;
        // Side 1's home board is points 0 to 5, so points 6 to 23 and showpile 25 must hold none
        // of its piles.
        if(side == 1)
        {            
            for(int i = 6; 
                i < 24; i++)
            {
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    empty = false;
                    break;
                }
                
            }
            // Showpile rows are per side, so only the count is checked, not the owner.
            if(grid[25][0] > 0)
                empty = false;                
            
        }
 
        else //side = 2
        {
            // Side 2's home board is points 18 to 23; points 0 to 17 and showpile 24 are checked.
            for(int i = 0; 
                i < 18; 
                i++)
            {
                if(grid[i][1] == side && grid[i][0] > 0) 
                {
                    empty = false;
                    break;
                }
                
            }
            if(grid[24][0] > 0)
                empty = false;
            
        }
                                  
        return empty;
    }
    
    /** 
     * Computes position of tile after moving it number of positions
     * @param side Side that will make the move
     * @param position Tile to move
     * @param form1 The distance to move
     */
    public static byte computeTarget(byte side, byte position, byte form1)
    {
        byte target;
		if(side == 1)
        {              
			// Side 1 moves toward point 0, and falling below it gives 27, the bear-off target. For
			// example, point 2 with distance 3 gives 27.
			if(position - form1 < 0)
                 target = 27;
            else 
                if(position == 25)
                {
				    // From showpile 25, side 1 enters at 24 minus the distance. For example,
				    // distance 3 gives 21.
				    target = (byte)(24 - form1);
                }
			    else 					
                    target = (byte)(position - form1);
        } 
        
        else //side == 2
        {       
			// From showpile 24, side 2 enters at the distance minus 1, for example 3 gives 2.
			// Going beyond 23 gives 26.
			if(position == 24)
                target = (byte)(form1 - 1);
			else 					
				if(position + form1 > 23)
					target = 26;
				else 
                    target = (byte)(position + form1);					
		}
        
        return target;
    }
	
	/** 
     * Returns true if this tile can be moved for given distance.
     * @post result <=> tile can be moved
     */
	public static boolean canMove(byte[][] grid, byte side, byte position, 
							       byte form1, 
								   boolean showpile_only, boolean isNormalMode)  							  
	{
		boolean canMove = false;
        byte target;
            
        // 26 and 27 are bear-off results, not sources.
        if(position > 25)
            return false;
            
        if(showpile_only && 
			((side == 1 && position != 25) ||
			(side == 2 && position != 24)))
        {
            return false;
        } 
        
        // In normal mode a target of 26 or 27 indexes grid directly, so grid needs rows up to 27.
        target = computeTarget(side, position, form1);         

        //outside normal mode the tile may not leave the board
        if(!isNormalMode && target > 25)
            return false;
            
        //land on own or free spot, or hit a single opponent tile
		if((side == grid[target][1]) || (grid[target][1] == 0))
			canMove = true; 
	    else
			if(grid[target][0] == 1) 
				canMove = true; 
                          
        //a tile may bear off with a larger distance only if there are no
        //tiles of the side on higher points
        if(isNormalMode)  
        {            
            if(side == 1)
            {            
                // Overshoot means a distance above point plus 1. For example, point 2 with 5 gives
                // -3, so points 3 to 5 must hold none of the side.
                if(position - form1 < -1)
                {   
                    for(int i = position + 1; i < 6; i++)
                    {
                        if(grid[i][1] == side && grid[i][0] > 0)                    
                        {
                            return false;
                        } //if   
                    }                     
                } //if process bearoff 
            } //if
            else //side == 2
            {
                // The exact distance for side 2 is 24 minus the point. For example, point 21 with
                // 5 gives 26, so points 20 down to 18 are checked.
                if(position + form1 > 24)
                {   
                    for(int i = position - 1; i > 17; i--)
                    {
                        if(grid[i][1] == side && grid[i][0] > 0)                    
                        {
                            return false;
                        } //if   
                    }                     
                } //if process bearoff 
        
            }
        } //if isNormalMode
            
		return canMove;
	} //canMove
	
    /** 
     * Clears table of any moves by setting every entry to -1.
     */
	public static void clearTable(byte[][][] table)
	{
		// Each sub-array's own length is used, so ragged tables are cleared too.
		for(int i = 0; i < table.length; i++)
			for(int j = 0; j < table[i].length; j++)
				for(int k = 0; k < table[i][j].length; k++)
					table[i][j][k] = -1;
		
	}	//clearTable
    
     
    /**
     * Returns true if the showpile of the side holds tiles.
     */
    public static boolean isEndOccupied(byte[][] grid, byte side)
    {
		int pos = side == 1 ? 25 : 24;
        
		if( grid[pos][0] > 0)
            return true;
            
		return false;		
    } //isEndOccupied
    
    /**
     * Check if target holds a single opponent tile.
     */
    private static boolean isOpponentSingle(byte[][] grid, 
        byte side, byte target)
    {
        // The callers stop a pile's chain of moves after landing on such a point.
        if(grid[target][0] == 1 && grid[target][1] != side)
            return true;
        else
            return false;
    }           
}
