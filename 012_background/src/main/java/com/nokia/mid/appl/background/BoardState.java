package com.nokia.mid.appl.background;

/**
 * This class implements class which holds the current
 * Board -state.
 */
final class BoardState extends Position{
	/**
	 * Board snapshot with dimensions, the player's side and a cursor position.
	 */
	private byte side;	
	private byte[][] grid;
	/**
	 * width and height are stored separately from grid, and nothing checks that they match the
	 * array's real size.
	 */
	private byte width;
	private byte height;
	private byte cursorX;
	private byte cursorY;


	/*---------------------------------------------------------------------------------
 	  PUBLIC METHODS.
	---------------------------------------------------------------------------------*/
	/** Creates a new instance of BoardState. */
	public BoardState(
		final byte[][] grid,
		final byte side,
		final byte width,
		final byte height,
		final byte cursorX,
		final byte cursorY) {
		// The caller's array is kept by reference, so later writes by either side show up in both.
		this.grid = grid;
		this.side = side;
		this.width = width;
		this.height = height;
		this.cursorX = cursorX;
		this.cursorY = cursorY;
	}

	/**
	 * Get the current X position of the opponent's cursor.
	 * 
	 * @return  X position of the opponent's cursor.
	 */
	public final byte getCursorX() {
		return cursorX;
	}
	
	/**
	 * Sets the current X position of the opponent's cursor.
	 * 
	 * @param cursorX  The X position of the opponent's cursor.
	 */
	public final void setCursorX(final byte cursorX) {
		this.cursorX = cursorX;
	}


	/**
	 * Get the current Y position of the opponent's cursor.
	 * 
	 * @return  Y position of the opponent's cursor.
	 */
	public final byte getCursorY() {
		return cursorY;
	}

	/**
	 * Sets the current Y position of the opponent's cursor.
	 * 
	 * @param cursorY  The Y position of the opponent's cursor.
	 */
	public final void setCursorY(final byte cursorY) {
		this.cursorY = cursorY;
	}

	/**
	 * Provides the side of the current player.
	 * 
	 * @return  Side the player is playing for.
	 */
	public final byte getSide() {
		return side;
	}

	/**
	 * Gets the grid of the current game.
	 * 
	 * This method returns a reference to the actual grid;
	 * no copy of the grid is made.
	 * 
	 * @return  	Content of the game grid.
	 */
	public final byte[][] getGrid() {
		return grid;
	}	

	/**
	 * Provides the width of the board.
	 * 
	 * @return  The number of rows in the playboard.
	 */
	public final byte getWidth() {
		return width;
	}

	/**
	 * Provides the height of the board.
	 * 
	 * @return  The number of columns in the playboard.
	 */
	public final byte getHeight() {
		return height;
	}

    /**
     * Checks whether the final state is reached.
     *
     * @returns true when both cursor coordinates add up to zero
     */
    public final boolean isFinished() {
    	// This is true for (0,0) and also for any pair whose sum is zero, such as (3,-3), because
    	// byte coordinates may be negative.
    	return (this.cursorX + this.cursorY == 0);
    }


}
