/*
 * Computes every legal move for the side to move and returns it as a mark array. buildBoard fills
 * the array with -1, returns early for finished positions, and then picks one phase: bar entry,
 * bearing off, or normal moves. Each phase has a doubles variant (SoundData, one die used several
 * times) and a non-double variant (BoardState, two dice each flagged usable or spent). All six
 * variants compute targets with offsetRow, check legality with canPlace, and use isBlocked to end
 * a chain or a combined move when it lands on a single opposing piece. Side 1 moves from high
 * indexes to low, enters from bar row 25 and bears off to target 27; side 2 moves upward, enters
 * from row 24 and bears off to target 26.
 */
package com.nokia.mid.appl.background;

/*
 * Computes the reachable points for the side to move.
 *
 * The result is a byte[26][5][3] array indexed by the point a piece starts
 * from and the kind of move. Entry [0] of a move holds the target point,
 * the other entries the dice state left after the move. Unset entries hold -1.
 * A point that has any mark can be moved from.
 */
final class BoardLayout{

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private BoardLayout() {}
    
    /**
     * Builds the possible moves for the given position.
     */
    public final static byte[][][] buildBoard( Position position ){
		
    	// Rows 0..25 are starting rows, with 24 and 25 being the bars. Doubles use slots 0..4 for
    	// successive hops of one piece. Non-doubles use slot 1 for die lX, slot 2 for die lY and
    	// slot 4 for both together, and entries [1] and [2] keep the two dice flags left after the
    	// move.
    	byte[][][] marks 	= new byte[26][5][3];
    	
		byte[][] grid 		= position.getGrid();
		byte sound 		= position.getSide(); 
		
    	// Any position that is not a SoundData is cast to BoardState in every branch below, so
    	// only these two subclasses can be passed in.
    	boolean secondary   	= position instanceof SoundData;

		
		fillUnset( marks );
    
		// A finished position keeps every entry at -1, so Position.hasAnyMark reports no move.
		if( position.isFinished() ){
   			return marks;
		}	
				 
		// While the side has pieces on its bar, only the bar row receives marks and all board
		// points stay unset.
		if( hasPiece( position.getGrid(), position.getSide() ) ){ // pieces on the bar
			if( secondary ){
   				markSecondaryAligned( marks, ( SoundData ) position );
			} else {
   				markSecondaryOffset( marks, ( BoardState ) position );
			}
		} else if( isRowClear( grid, sound ) ){ 				 	
			
   			// This branch is reached only when isRowClear finds no own piece outside the home
   			// board and an empty own bar.
   			if( secondary ){
   				placeOnAligned( marks, ( SoundData ) position ); // bear off
   			} else {
   				placeOnOffset( marks, ( BoardState ) position ); // bear off
   			}
   			
   		} else { // normal moves
   			if( secondary ){
   				markTertiaryAligned( marks, ( SoundData ) position );
   			} else {
   				markTertiaryOffset( marks, ( BoardState ) position );
   			}
	
		}
		    			     			
    	
    	return marks;
	}
    
    /**
     * Handles bearing off with doubles, where sizeWidth is the die value and sizeLength is the
     * number of moves left. On side 1, index p lies p+1 pips from off. Example: side 1 with die 5
     * and pieces only on indexes 0 and 2. The first scan checks indexes 4..5 and finds nothing.
     * The second scan runs from 3 downward, finds index 2, marks target offsetRow(1,2,5)=27 with
     * sizeLength-1 moves left, and returns.
     */
    private final static void placeOnAligned( final byte[][][] marks, final SoundData sd ){

    	byte[][] grid 		= sd.getGrid();
    	byte sound 		= sd.getSide();
    	byte sizeLength 	= sd.getState();
    	byte sizeWidth 		= sd.getChannel();
    	
    	byte pos;
    	byte goal;
    	int step;
    	boolean finishing 	= false;
    	
    	// look for a piece on the exact point of the die or further away
    	if( sound == 1 ){
			// For side 1, die d bears off exactly from index d-1, so scanning d-1..5 finds pieces
			// at that distance or farther. Side 2 mirrors this with 24-d down to 18.
			pos = (byte) (sizeWidth-1);
			step = 1;
			goal = 6;
		} else {
			pos = (byte) (23-sizeWidth+1);
			step = -1;
			goal = 17;
		}
		for(;pos != goal; pos += step ){
			if( grid[pos][1] == sound && grid[pos][0] > 0 ){
				 finishing = true;
				 break;
			}
		}
    	
    	// no such piece: the die bears off the farthest piece below it
		if( !finishing ){
	    	
	    	if( sound == 1 ){
	    		pos = (byte)( sizeWidth - 2 );
	    		step = -1;
	    		goal = -1;
	   		} else{
	   			pos = (byte)( 23-sizeWidth+ 2 );
	   			step = 1;
	   			goal = 24;
	    	}
	    	for( ; pos != goal; pos += step ){
    			if( grid[pos][1] == sound && grid[pos][0] > 0 ){
    				// Only the first piece found is marked, and the immediate return skips the
    				// third scan.
    				marks[pos][0][0] = offsetRow( sound, pos, sizeWidth );
    				marks[pos][0][1] = (byte)(sizeLength-1);
    				return;
    			}
    		}	
	    }
      
    	// Third scan: each own point from d-1 outward is tried with canPlace in bear-off mode.
    	// Points nearer to off than d-1 get no mark here. The local isBlocked holds canPlace's
    	// result, not a hit test.
    	if( sound == 1 ){
			pos = (byte)(sizeWidth-1);
			step = 1;
			goal = 6;
		} else {
			pos = (byte)(23-sizeWidth+1);
			step = -1;
			goal = 17;
		}
		for( ; pos != goal; pos += step ){
			if( grid[pos][1] == sound && grid[pos][0] > 0 ){
				boolean isBlocked = canPlace( grid, sd.getSide(), pos, sd.getChannel(), false, true );
				if(  isBlocked ){	        	
					byte target = offsetRow( sound, pos, sd.getChannel() );
					marks[pos][0][0] = target;
					marks[pos][0][1] = (byte)(sizeLength-1);
				}
			}
		}
    }
    
    /**
     * Handles bearing off without doubles, where dX and dY are 1 while dice lX and lY are still
     * usable. A move with lX goes in slot 1 and leaves flags (0, dY). A move with lY goes in slot
     * 2 and leaves flags (dX, 0).
     */
    private final static void placeOnOffset( final byte[][][] marks, final BoardState bs ){

    	final byte[][] grid = bs.getGrid();
    	final byte sound 	= bs.getSide();
		final byte dX 		= bs.getCursorX();
		final byte lX 		= bs.getWidth();
		final byte dY 		= bs.getCursorY();
		final byte lY 		= bs.getHeight();
		
		boolean finishing 	= false;
		byte pos;
		byte goal;
		int step;
		
		// the smaller die that is still available
		byte min 	= (byte)Math.min( lX, lY );
		// Picks the smaller usable die. Example: lX=3, lY=5 and dX=0 gives min 3 first, but lX is
		// spent, so min becomes 5.
		if( min == lX && dX == 0 ){
			min = lY;
		} else if( min == lY && dY == 0 ){
			min = lX;
		}
		
		// look for a piece on the exact point of the die or further away
		if( sound == 1 ){ 
	    	for(pos = (byte)(min-1);pos < 6; pos++ ){
	    		if( grid[pos][1] == sound && grid[pos][0] > 0 ){
					 finishing = true;
					 break;
				}
			}
		} else {
	    	for(pos = (byte)(23-min+1);pos > 17; pos-- ){
				if( grid[pos][1] == sound && grid[pos][0] > 0 ){
					finishing = true;
					break;
				}
			}
		}
		    
		// no such piece: the die bears off the farthest piece below it
		if( !finishing ){
			if( sound == 1 ){
				pos = (byte)( min - 2 );
				step = -1;
				goal = -1;
			} else {
				pos = (byte)( 23-min+2 );
				step = 1;
				goal = 24;
			}
	    	for( ; pos != goal; pos += step ){
	    		if( grid[pos][1] == sound && grid[pos][0] > 0 ){
	    			byte target = offsetRow( sound, pos, min );
	    			// Comparing min with lX tells which die was chosen, and therefore which slot
	    			// and which spent flag apply.
	    			if( min == lX ){
	    			 	marks[pos][1][0] = target;
	    			 	marks[pos][1][1] = 0;
	    			 	marks[pos][1][2] = dY;
	    			 	return;
	    			}
	    		   	marks[pos][2][0] = target;
	    		 	marks[pos][2][1] = dX;
	    		 	marks[pos][2][2] = 0;
	    			return;
	    		}
	    	}
	    }

		if( sound == 1 ){
			pos = (byte)( min - 1 );
			step = 1;
			goal = 6;
		} else {
			pos = (byte)( 23-min+1 );
			step = -1;
			goal = 17;
		}
		for( ; pos != goal; pos += step ){
			// The counter is reset for each point, so it counts only the bear-offs of this piece.
			byte bearOffCount = 0;
			if( grid[pos][1] == sound && grid[pos][0] > 0 ){
				
				if( dX == 1 && canPlace( grid, sound, pos, lX, false, true ) ){
					byte target = offsetRow( sound, pos, lX );
				 	marks[pos][1][0] = target;
				 	marks[pos][1][1] = 0;
				 	marks[pos][1][2] = dY;
					// offsetRow returns 26 or 27 only when the die carries the piece off, so a
					// target above 25 means a bear-off.
					if( target > 25 ){
						bearOffCount = 1;
					}
				}
				
				if( dY == 1 && canPlace( grid, sound, pos, lY, false, true ) ){
					byte target = offsetRow( sound, pos, lY );
				   	marks[pos][2][0] = target;
				 	marks[pos][2][1] = dX;
				 	marks[pos][2][2] = 0;
					if( target > 25 ){
						bearOffCount++;
					}
				}
				
				// both dice bear this piece off: drop the move with the larger die
				if( bearOffCount == 2 ){
					// Example: lX=6, lY=4 and a side-1 piece on index 2. Both dice give target 27,
					// and since lX>lY, slot 1 is cleared, leaving only the bear-off with the 4.
					if( lX > lY ){
						marks[pos][1][0] = -1;
						marks[pos][1][1] = -1;
						marks[pos][1][2] = -1;
					} else {
						marks[pos][2][0] = -1;
						marks[pos][2][1] = -1;
						marks[pos][2][2] = -1;
					}
				}
			}
		}
    }
    
    
    
	/**
	 * Handles bar entry with doubles. One piece is moved from the bar row up to sizeLength times
	 * with the same die, and each landing point is written into the next slot of the bar row.
	 */
	private final static void markSecondaryAligned( final byte[][][] marks, final SoundData sd ){

    	final byte[][] grid 	= sd.getGrid();
    	final byte sound 		= sd.getSide();
    	final byte sizeLength 	= sd.getState();
    	final byte sizeWidth 	= sd.getChannel();
	
		byte ordinate 			= (byte)( sd.getSide() == 1 ? 25 : 24 );		
		
		boolean isBlocked 		= false;
		byte hops = 0;
		byte pos;
		
		boolean rule = true;
		byte offsetCount = 0;
		// The loop ends when the moves are used up, when canPlace refuses a hop, after the first
		// hop if more than one piece is on the bar, or on the iteration after a hit.
		for(pos = ordinate;hops < sizeLength && rule; hops++ ){
		
			if( !isBlocked ){ // no opposing piece has been hit yet
	    	
				// Starting at the bar, offsetRow maps 25 to 24-d and 24 to d-1. After that the
				// chain continues from ordinary board points.
				if( canPlace( grid, sound, pos, sizeWidth, false, false ) ){ 
					pos = offsetRow( sound, pos, sizeWidth );
					
					marks[ordinate][offsetCount][0] 	= pos;
					marks[ordinate][offsetCount][1] 	= (byte)(sizeLength-hops-1);
					
					// Hop 1 is written to both slot 1 and slot 2. With four moves the hops
					// therefore fill slots 0, 1, 2, 3 and 4, with moves-left values 3, 2, 2, 1, 0,
					// and never pass the fifth slot.
					if( hops == 1 ){
					    offsetCount++;
					    marks[ordinate][offsetCount][0] 	= pos;
						marks[ordinate][offsetCount][1] 	= (byte)(sizeLength-hops-1);
				    }
		
					// more pieces on the bar: only one step from there
					if( grid[ordinate][0] > 1 )
						rule = false;
					
					offsetCount++;
					// A hit on the landing point sends the next iteration into the else branch,
					// which breaks the chain.
					isBlocked = isBlocked( grid, sound, pos );
				    
				}else{
					rule = false;
				}
			} else {
				break;
		    }
			
		}
	}
     
    
    
	/**
	 * Handles bar entry without doubles. isFree stays true until one single-die entry succeeds,
	 * and isBlocked records whether either single landing hits an opposing piece.
	 */
	private final static void markSecondaryOffset( final byte[][][] marks, final BoardState bs ){

		boolean isBlocked = false;
		boolean isFree = true;
				    	
		final byte[][] grid = bs.getGrid();
		final byte sound 	= bs.getSide();
		final byte ordinate = (byte)( bs.getSide() == 1 ? 25 : 24 );
		
		final byte dX 		= bs.getCursorX();
		final byte lX 		= bs.getWidth();
		
		final byte dY 		= bs.getCursorY();
		final byte lY 		= bs.getHeight();

				
		if(  dX == 1 ){ 		    	
    	    // With forceBlock set, canPlace rejects any start other than the side's bar.
    	    if( canPlace( grid, sound, ordinate, lX, true, false ) ){ 
    	    	
    	    	byte pos = offsetRow( sound, ordinate, lX );
				
    		 	marks[ordinate][1][0] = pos;
    			marks[ordinate][1][1] = (byte)0;
    			marks[ordinate][1][2] = dY;
    			
    			isBlocked = isBlocked( grid, sound, pos );
				isFree = false;
				
    		}
		}
		
		if(  dY == 1 ){	
			if( canPlace( grid, sound, ordinate, lY, true, false ) ){
				
				byte pos = offsetRow( sound, ordinate, lY );

				marks[ordinate][2][0] = pos;
	    		marks[ordinate][2][1] = dX;
	    		marks[ordinate][2][2] = (byte)0;

				isFree = false;
				
				if( !isBlocked ){ // do not overwrite an earlier hit
					isBlocked = isBlocked( grid, sound,pos );
				}
				
			}
		}
		
		// both dice with a single piece
		if(  dX == 1 && !isFree && dY == 1 ){
			
			// The combined entry with both dice needs both dice usable, at least one single entry
			// open, no hit on either single landing, and at most one piece on the bar. canPlace
			// checks only the final target at lX+lY.
			if( !isBlocked && grid[ordinate][0] < 2 && canPlace( grid, sound, ordinate, (byte)(lX+lY), true, false ) ){
				
				byte pos = offsetRow( sound, ordinate, (byte)(lX+lY) );
				
				marks[ordinate][4][0] = pos;
				marks[ordinate][4][1] = (byte) 0;
				marks[ordinate][4][2] = (byte) 0;
				
			} 			
		}
    }
	
    /**
     * Handles normal moves with doubles. Each own point 0..23 is chained the same way as bar entry
     * and uses the same slot layout, but there is no limit from a bar count.
     */
    private final static void markTertiaryAligned( final byte[][][] marks, final SoundData sd ){

    	final byte[][] grid 	= sd.getGrid();
		final byte sound		= sd.getSide();
		final byte sizeLength 	= sd.getState();
		final byte sizeWidth 	= sd.getChannel();

		byte ordinate;
		byte offsetCount 			= 0;
		boolean isBlocked;
		byte hops;
		byte pos;
		for( byte i = 0;i<24;i++ ){

			hops 		= 0;
			isBlocked 	= false;
			ordinate 	= i;
						
			if( grid[ordinate][1] != sound || grid[ordinate][0] <= 0 ){
			    continue; // no own piece on this point
			}
	    
			boolean rule 	= true;
			pos = ordinate;
			offsetCount = 0;
			for(;hops < sizeLength && rule; hops++ ){
		
				if( !isBlocked ){ // no opposing piece has been hit yet
    		
					// In non-bear-off mode, canPlace refuses any target above 25, so a chain stops
					// at the edge of the board.
					if( canPlace( grid, sd.getSide(), pos, sd.getChannel(), false, false ) ){ 
					
						pos = offsetRow( sound, pos, sizeWidth );
						
						marks[ordinate][offsetCount][0] 	= pos;
						marks[ordinate][offsetCount][1] 	= (byte)(sizeLength-hops-1);
					
						if( hops == 1 ){
					    	offsetCount++;
					    	marks[ordinate][offsetCount][0] 	= pos;
							marks[ordinate][offsetCount][1] 	= (byte)(sizeLength-hops-1);
						}
		
						offsetCount++;

						isBlocked = isBlocked( grid, sound, pos );
				    
					} else{
						rule = false;
					}
				} else {
					break;
				}
				
			}
		} 
    }
        
	
	
    
    /**
     * Handles normal moves without doubles. For each own point it applies the same rules for slots
     * 1, 2 and 4 as bar entry, but without the check on the number of pieces on the bar.
     */
    private final static void markTertiaryOffset( final byte[][][] marks, final BoardState bs ){
		
		boolean isBlocked, isFree;
		byte ordinate;
    	
		final byte[][] grid 	= bs.getGrid();
		final byte sound		= bs.getSide();
		final byte dX 			= bs.getCursorX();
		final byte lX 			= bs.getWidth();
		
		final byte dY 			= bs.getCursorY();
		final byte lY 			= bs.getHeight();
		
		byte pos;
	for(byte i = 0; i < 24; i++){
		
	    ordinate 	= i;
		isBlocked 	= false;
		isFree 		= true;
		
    	if( grid[ordinate][1] != sound || grid[ordinate][0] <= 0 ){
			continue; // no own piece on this point
		}
					
		if(  dX == 1 ){
					
    	    if( canPlace( grid, sound, ordinate, lX, false, false ) ){ 
    	    	
    	    	pos = offsetRow( sound, ordinate, lX );

    		 	marks[ordinate][1][0] = pos;
    			marks[ordinate][1][1] = (byte)0;
    			marks[ordinate][1][2] = dY;
    			
    			isBlocked = isBlocked( grid, sound, pos );
				isFree = false;
    		}
		}
		
		if(  dY == 1 ){
	
		    if( canPlace( grid, sound, ordinate, lY, false, false  ) ) {
				
				pos = offsetRow( sound, ordinate, lY );

				marks[ordinate][2][0] = pos;
	    		marks[ordinate][2][1] = dX;
	    		marks[ordinate][2][2] = (byte)0;

				isFree = false;
				
	    		if( !isBlocked ){ // do not overwrite an earlier hit
					isBlocked = isBlocked( grid, sound, pos );
				}
				
			}
		}
		
		// both dice with a single piece
		if( !isFree ){
			if(  dX == 1 && dY == 1 ){

				// The combined move is skipped when either single-die landing hit a piece. Only
				// the final target is checked by canPlace.
				if( !isBlocked && canPlace( grid, sound, ordinate, (byte)(lX+lY), false, false  ) ){
					
					pos = offsetRow( sound, ordinate, (byte)(lX+lY) );
									
					marks[ordinate][4][0] = pos;
					marks[ordinate][4][1] = (byte) 0;
					marks[ordinate][4][2] = (byte) 0;
				}
			}
		}
	}
   }
    
    /**
     * Tells whether all pieces of the side are in its home board,
     * so that bearing off is allowed.
     * @param grid
     * @param sound
     * @return boolean
     */
    private final static boolean isRowClear( final byte[][] grid, final byte sound ){

		// The value stays true only if no own piece is found outside the home board (0..5 for side
		// 1, 18..23 for side 2) and the side's bar row is empty.
		boolean outside = true;
		
    	if( sound == 1 ){  		
    	    for(int i =6;i<24;i++ ){
    			if( grid[i][1] == sound && grid[i][0] > 0 ){ 
    				outside = false;
    				break;
    			}
    		}
    		// The bar row is tested by count alone, with no owner check.
    		if(grid[25][0] > 0)
    			outside = false;
    	} else {
    	    for(int i =0;i<18;i++ ){
    			if( grid[i][1] == sound && grid[i][0] > 0 ){
					outside = false;
					break;
				}
    		}
    		if(grid[24][0] > 0)
    			outside = false;    		
    	}
    	
    	return outside;
    }
    
    /**
     * Side 1 counts down: bar 25 with die 3 gives 21, index 10 with die 4 gives 6, and index 4
     * with die 6 gives 27, which is off. Side 2 counts up: bar 24 with die 3 gives 2, and index 21
     * with die 3 gives 26, which is off.
     */
    private final static byte offsetRow( final byte sound, final byte pos, final byte dX ){
    
		byte target;
				
		if( sound == 1 ){
			if( pos - (int)dX  < 0 ){
				target = 27;
		    } else {
			    target = (byte)( pos == 25 ? 24 - (int)dX : pos - (int)dX);	
			}		
		} else {
			if( pos == 24 ){
		    	target = (byte)( dX - 1 );
			} else if( pos + (int)dX > 23) {
		    	target = 26;
			} else { 
				target = (byte)( pos + (int)dX );
			}
		}
    
  		return target;
    }


    /**
     * Tells whether a piece of sound at pos may move dX pips. forceBlock requires the start to be
     * the bar. orientation allows targets beyond the board and adds the rule against overshooting.
     */
    private final static boolean canPlace( final byte[][] grid, 
    								final byte sound, 
    								final byte pos, 
    								final byte dX, boolean forceBlock, boolean orientation ){
    	
    	boolean shouldPermit 	= false;
    	
    	if( pos > 25 ){
   			return false; // invalid
    	}
		   	  
   		// moves must start from the bar
   		if( forceBlock == true && ( ( sound == 1 && pos != 25 ) || 
								   ( sound == 2 && pos != 24 ) ) ){
   			return false;
   		}
   	 	    	     			

		byte target = offsetRow( sound, pos, dX );

   	 	if(  !orientation && !(  target <= 25  ) ){
			return false; 
		}
   	    	    	
		// free, own or a single opposing piece on the target
 	    if(  sound == grid[target][1] || grid[target][1] == 0 ){ 
 	    		
 	        shouldPermit = true;
	    		
		} else if( grid[target][0] == 1 ){

		    shouldPermit = true;
		}
	    
	    // bearing off with a larger die only if no own piece stands further away
	    if( orientation ){
			if( sound == 1 ){
				// pos-dX equal to -1 is an exact bear-off and is always allowed here. Example of
				// overshooting: pos 1 with die 5 gives -4, so any own piece on indexes 2..5
				// forbids the move.
				if( pos - (int)dX < -1 ){
					for( byte i = (byte) (pos+1);i<6;i++ ){
						if( grid[i][1] == sound && grid[i][0] > 0 ){
							shouldPermit = false;
							break;
						}
					}
				}
			} else {
				// For side 2 the exact bear-off is pos+dX equal to 24, for example index 21 with
				// die 3. A larger sum is refused while an own piece stands on 18..pos-1.
				if( pos + (int)dX > 24 ){
					for( byte i = (byte) (pos-1);i>17;i-- ){
						if( grid[i][1] == sound && grid[i][0] > 0 ){
							shouldPermit = false;
							break;
						}
					}
				}
			}	
	    }
    
    	return shouldPermit;
    }
    
    /**
     * No move ever has -1 as a target, so any entry above -1 marks a move.
     */
    private final static void fillUnset( final byte[][][] marks ){
		for(int i = 0;i<marks.length;i++ ){
	    	for(int j = 0;j<marks[i].length;j++ ){
				for(int k = 0;k<marks[i][j].length;k++ ){
					marks[i][j][k] = -1; // -1 marks an unset entry
				}
		    }
		}
   }
    
    /**
     * Only the count in the side's bar row is read.
     */
    private final static boolean hasPiece( final byte[][] grid, final byte sound ){

     	if( grid[sound == 1 ? 25 : 24][0] > 0){
      		return true;
      	}	else {
      		return false;
      	} 
    }
    
    // a single opposing piece stands on the point
    private final static boolean isBlocked( final byte[][] grid, final byte sound, final byte pos ){
    	
    	if( grid[pos][0] == 1 && grid[pos][1] != sound ){
		    return true;
		} else {
		    return false;
		}
    }
 
}
