/*
 * Keeps a selection cursor on the board, steps it through a cyclic list of positions and draws the
 * start and end cursor images. setAvailableMoves fills the list with every point that has a move.
 * pickUp switches to holding mode and rebuilds the list as the start point followed by its
 * distinct destinations, each paired with the move index that reaches it. increasePosition and
 * decreasePosition move the start or the end along whichever list is current. release hands back
 * start, end and move index, then leaves the cursor on the end point. Each cursor's pixel position
 * comes from layout values and the checker count at boardPosition[position][0].
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Graphics;

class Cursor {

	private Resources resources;
	
	private int[] layout;
	private byte[][] boardPosition;
	private byte[][][] availableMoves;
	private boolean enabled;
	
	/**
	 * Positions the cursor cycles through, indexed by scrollPositionCounter: start points when not
	 * holding, the start point plus its destinations when holding.
	 */
	private byte[] scrollPositions;
	/**
	 * Parallel to scrollPositions in holding mode; each entry is the move index that reaches that
	 * destination, and -1 for the start point at index 0.
	 */
	private byte[] moveTypes;
	private byte scrollPositionCounter;
	
	private byte startPosition;
	/**
	 * -1 means no end cursor, and drawEndCursor then draws nothing.
	 */
	private byte endPosition;
	/**
	 * Saved by disable so that enable(byte) can put the cursor back where it was.
	 */
	private byte previousStartPosition;
	private boolean holding;
	/**
	 * Move index of the selected destination, or -1 when none is selected.
	 */
	private byte moveType;
	
	public Cursor(byte[][] boardPosition) {
		this.boardPosition = boardPosition;
		resources = Resources.getInstance();
		enabled = false;
		layout = resources.getLayout();
		moveType=-1;
		setEndPosition((byte)-1);
	}
	
	public byte getStartPosition() {
		return startPosition;
	}
	
	public void setStartPosition(byte position) { 
		this.startPosition = position;
	}
	
	public byte getEndPosition() {
		return endPosition;
	}
	
	public void setEndPosition(byte position) {
		this.endPosition = position;
	}

	public void setEndPosition(byte position, byte realMove) {
		this.endPosition = position;
		moveType = realMove;
	}
	
	/**
	 * Advances whichever end is active: the end while holding, otherwise the start. The list wraps
	 * from its last entry to its first.
	 */
	public void increasePosition() {
		if (isHolding()) {
			setEndPosition(getNextScrollPosition());
		} else {
			setStartPosition(getNextScrollPosition());
		}
	}
	
	public void decreasePosition() {
		byte nextPosition = getPreviousScrollPosition();
		if (isHolding()) {
			setEndPosition(nextPosition);
		} else {
			setStartPosition(nextPosition);
		}
	}
	
	/**
	 * Uses the start point remembered by the last disable as the default position.
	 */
	public void enable(byte position) {
		enable(position, previousStartPosition);
	}

	// the first argument is ignored; the cursor starts at the given default position
	// or, if no move starts there, at the first point that has a move
	public void enable(byte requestedPosition, byte position) {
		// setAvailableMoves must run first, since this reads availableMoves and scrollPositions.
		// The while loop ends because every point that passes possibleStartPoint was listed by
		// realizeStartPositions.
		if (!possibleStartPoint(position)) {
			for (byte i = 0; i < availableMoves.length; i++) {
				// The first point found here is scrollPositions[0], which matches the counter
				// value of 0 that realizeStartPositions left.
				if (possibleStartPoint(i)) {
					position = i;
					break;
				} else {
					// If no point has a move, position ends as -1 and the cursor stays disabled.
					position = -1;
				}
			}
		} else {
			scrollPositionCounter = 0;
			while (scrollPositions[scrollPositionCounter] != position) {
				scrollPositionCounter++;
			}
		}
		if (position != -1) {
			enabled = true;
			setStartPosition(position);
		}
	}

	/**
	 * Drops the moves, so setAvailableMoves is needed again before the next enable.
	 */
	public void disable() {
		enabled = false;
		previousStartPosition = getStartPosition();
		availableMoves = null;
	}
	
	public void setAvailableMoves(byte[][][] availableMoves) {
		this.availableMoves = availableMoves;
		realizeStartPositions();
	}
	
	public void paint(Graphics graphics) {
		drawStartCursor(graphics);
		drawEndCursor(graphics);
	}
	
	private void drawStartCursor(Graphics graphics) {
		int cursorIndexNumber = -1;

		// The image depends on the board half. Points 12-23 and 25 use 12, or 17 while holding.
		// Points 0-11 and 24 use 13, or 18 while holding. Any other value stays -1, and
		// drawACursor then skips it.
		if (getStartPosition() > 11 && getStartPosition() < 24) {
			cursorIndexNumber = isHolding() ? 17 : 12;
		} else if (getStartPosition() < 12) {
			cursorIndexNumber = isHolding() ? 18 : 13;
		} else if (getStartPosition() == 24) {
			cursorIndexNumber = isHolding() ? 18 : 13;
		} else if (getStartPosition() == 25) {
			cursorIndexNumber = isHolding() ? 17 : 12;
		}
		
		drawACursor(graphics, getStartPosition(), (byte)cursorIndexNumber);
	}
	
	private void drawEndCursor(Graphics graphics) {
		int cursorIndexNumber = -1;
		if (getEndPosition() == -1) {
			return;
		}
		
		// Image 14 is used for the upper half and 15 for the lower half. Positions above 25 use
		// 16.
		if (getEndPosition() > 11 && getEndPosition() < 24) {
			cursorIndexNumber = 14;
		} else if (getEndPosition() < 12) {
			cursorIndexNumber = 15;
		} else if (getEndPosition() == 24) {
			cursorIndexNumber = 15;
		} else if (getEndPosition() == 25) {
			cursorIndexNumber = 14;
		} else if (getEndPosition() > 25) {
			cursorIndexNumber = 16;
		}
		
		drawACursor(graphics, getEndPosition(), (byte)cursorIndexNumber);
	}
	
	private void drawACursor(Graphics graphics, byte position, byte resourceIndex) {
		byte pointCheckers = boardPosition[position][0];
		int cursorX = 0;
		int cursorY = 0;
		
		if (!enabled || resourceIndex == -1) {
			return;
		}
		
		// The cursor offset stops growing after five checkers.
		if (pointCheckers > 5) {
			pointCheckers = 5;
		}
		
		if (position > 11 && position < 24) {
			// Point 23 is the first column and each lower point is one brick spacing further right.
			// For example, point 20 is three columns in. Points 12-17 add the bar width.
			cursorX = layout[Resources.BRICK_HORIZ_OFFSET1_INDEX] + (layout[Resources.BRICK_WIDTH_INDEX] - layout[Resources.CURSOR_WIDTH_INDEX]) / 2 + (23 - position) * layout[Resources.BRICK_HORIZ_SPACE_INDEX];
			if (position < 18) {
				cursorX += layout[Resources.BAR_WIDTH_INDEX];
			}
			// Top half: the cursor sits just below the stack. For example, 3 checkers give
			// brickVertOffset + 3*brickHeight + cursorVertOffset + 2*interBrickSpace.
			cursorY = layout[Resources.BRICK_VERT_OFFSET_INDEX] + layout[Resources.BRICK_HEIGHT_INDEX] * pointCheckers + layout[Resources.CURSOR_VERT_OFFSET_INDEX];
			if (pointCheckers > 1) {
				cursorY += (pointCheckers - 1) * layout[Resources.INTER_BRICK_SPACE_INDEX];
			}
		} else if (position < 12) {
			// Bottom half, mirrored: point 0 is the first column and each higher point is one
			// spacing further right. Points 6-11 add the bar width.
			cursorX = layout[Resources.BRICK_HORIZ_OFFSET1_INDEX] + (layout[Resources.BRICK_WIDTH_INDEX] - layout[Resources.CURSOR_WIDTH_INDEX]) / 2 + position * layout[Resources.BRICK_HORIZ_SPACE_INDEX];
			if (position > 5) {
				cursorX += layout[Resources.BAR_WIDTH_INDEX];
			}
			// Measured up from the board's bottom edge. The cursor height is subtracted so that
			// the cursor's lower edge sits above the stack.
			cursorY = layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.BRICK_VERT_OFFSET_INDEX] - layout[Resources.BRICK_HEIGHT_INDEX] * pointCheckers - layout[Resources.CURSOR_VERT_OFFSET_INDEX] - layout[Resources.CURSOR_HEIGHT_INDEX];
			if (pointCheckers > 1) {
				cursorY -= (pointCheckers - 1) * layout[Resources.INTER_BRICK_SPACE_INDEX];
			}
		} else if (position == 24) {
			// Point 24 is on the bar, above the lower hit-count area. It moves up one brick height
			// unless the cursor is holding and the point is empty.
			cursorX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.CURSOR_WIDTH_INDEX]) / 2;
			cursorY = layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.HIT_COUNT_OFFSET_INDEX] - layout[Resources.HIT_COUNT_HEIGHT_INDEX] - layout[Resources.BAR_BRICK_OFFSET_INDEX] - layout[Resources.CURSOR_VERT_OFFSET_INDEX] - layout[Resources.CURSOR_HEIGHT_INDEX];
			if ( !isHolding() || ( isHolding() && pointCheckers>0) ) {
				cursorY -= layout[Resources.BRICK_HEIGHT_INDEX];
			}			
		} else if (position == 25) {
			// Mirror of point 24 for point 25, measured down from the top.
			cursorX = layout[Resources.BAR_OFFSET_INDEX] + (layout[Resources.BAR_WIDTH_INDEX] - layout[Resources.CURSOR_WIDTH_INDEX]) / 2;
			cursorY = layout[Resources.HIT_COUNT_OFFSET_INDEX] + layout[Resources.HIT_COUNT_HEIGHT_INDEX] + layout[Resources.BAR_BRICK_OFFSET_INDEX]+ layout[Resources.CURSOR_VERT_OFFSET_INDEX];
			if ( !isHolding() || ( isHolding() && pointCheckers>0) ) {
				cursorY += layout[Resources.BRICK_HEIGHT_INDEX];
			}
		} else if (position > 25) {
			// Positions above 25 are drawn at the left edge, centred vertically.
			cursorX = 0;
			cursorY = (layout[Resources.BOARD_HEIGHT_INDEX] - layout[Resources.CURSOR_HEIGHT_INDEX]) / 2;
		}
								
		resources.drawImage(graphics, resourceIndex, cursorX, cursorY);
	}
	
	/**
	 * True when the point is in 0..25 and at least one of its moves has a destination above -1.
	 * Out-of-range points give false.
	 */
	private boolean possibleStartPoint(byte startPosition) {
		boolean possibleStartPoint = false;
		
		if (startPosition >= 0 && startPosition <= 25) {
			for (int i = 0; i < availableMoves[startPosition].length; i++) {
				if (availableMoves[startPosition][i][0] > -1) {
					possibleStartPoint = true;
					break;
				}
			}
		}
		return possibleStartPoint;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
		
	public boolean isHolding() {
		return holding;
	}	
	
	/**
	 * The end starts on the start point, which realizeEndPositions puts at index 0 of the new list
	 * with the counter at 0.
	 */
	public void pickUp() {
		holding = true;
		setEndPosition(getStartPosition());
		realizeEndPositions();
	}
	
	/**
	 * Returns {start, end, move index}. The start then jumps to the end, and the end and move
	 * index are cleared.
	 */
	public byte[] release() {
		byte[] result = new byte[3];
		
		holding = false;
		result[0] = getStartPosition();
		result[1] = getEndPosition();
		result[2] = moveType;
		
		setStartPosition(getEndPosition());
		setEndPosition((byte)-1);
		moveType=-1;
		return result;
	}

	public void clearDieUsage() {
		moveType=-1;
	}

	public byte getDiceUsage() {
		return moveType;
	}
	
	// availableMoves is indexed [from][move index]; element 0 of a move is its destination (-1 if none)
	private void realizeStartPositions() {
		// Two passes are needed because the array size must be known before it is filled. Points
		// are listed in ascending order: moves at points 3 and 7 give {3, 7}.
		int numberOfStartPositions = 0; 
		int j = 0;
		try {
			for (int i = 0; i < availableMoves.length; i++) {
				for (j = 0; j < availableMoves[i].length; j++) {
					if (availableMoves[i][j][0] > -1) {
						numberOfStartPositions++;
						break;
					}
				}
			}

			j = 0;
			scrollPositions = new byte[numberOfStartPositions];
			for (byte i = 0; i < availableMoves.length; i++) {
				for (byte k = 0; k < availableMoves[i].length; k++) {
					if (availableMoves[i][k][0] > -1) {
						scrollPositions[j] = i;
						
						j++;
						break;
					}
				}
			}
			
			// reset
			scrollPositionCounter = 0;
		} catch (Exception e) {
			Main.debug("Cursor.realizeStartPositions()", e);
		}
	}
	
	private void realizeEndPositions() {
		try {
			byte startPos=getStartPosition();
			
			// Starts at 1 to reserve a slot for the start position.
			byte count=1;
			scrollPositionCounter = 0;
			// Indexed by destination (0-27). Each slot holds the first move index that reaches it,
			// so duplicate destinations count once. Only the first five move entries are examined.
			byte[] pos=new byte[28];
			for (byte i=0;i<pos.length;i++) {
				pos[i]=-1;
			}
			for (byte i = 0; i < 5; i++) {
				if (availableMoves[startPos][i][0]>-1 && pos[availableMoves[startPos][i][0]] == -1) {
					pos[availableMoves[startPos][i][0]] = i;  // remembers the move index that reaches this point
					count++;
				}
			}

			scrollPositions = new byte[count];
			moveTypes = new byte[count];
			count--;
			// fill from the top, leaving index 0 for the start position
			for (byte i = (byte)(pos.length - 1); i > -1; i--) {
				if (pos[i]>-1) {
					scrollPositions[count] = i;
					moveTypes[count] = pos[i];
					count--;
				}
			}
			scrollPositions[0] = startPos; // adds starting position
			moveTypes[0] = -1;
		} catch (Exception e) {
			Main.debug("Cursor.realizeEndPositions()_1", e);
		}
	}
	
	/**
	 * Returns -1 for an empty list. In holding mode it also selects the matching move index.
	 */
	private byte getNextScrollPosition() {
		if (scrollPositions.length == 0) {
			return -1;
		} else {
			scrollPositionCounter++;
			if(scrollPositionCounter == scrollPositions.length) {
				scrollPositionCounter = 0;
			}
			if (isHolding())
				moveType=moveTypes[scrollPositionCounter];
			else
				moveType=-1;
			return scrollPositions[scrollPositionCounter];
		}
	}
	
	/**
	 * Backward counterpart of getNextScrollPosition, wrapping from index 0 to the last entry.
	 */
	private byte getPreviousScrollPosition() {
		if (scrollPositions.length == 0) {
			return -1;
		} 
		
		scrollPositionCounter--;
		if(scrollPositionCounter == -1) {
			scrollPositionCounter = (byte)(scrollPositions.length-1);
		}
		if (isHolding())
			moveType=moveTypes[scrollPositionCounter];
		else
			moveType=-1;	
		return scrollPositions[scrollPositionCounter];
	}
}
