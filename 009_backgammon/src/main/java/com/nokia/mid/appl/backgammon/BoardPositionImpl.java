package com.nokia.mid.appl.backgammon;

/**
 * Concrete implementation of the board position.
 *
 */
class BoardPositionImpl extends BoardPosition
{
	/**
	 * Holds the board points state.
	 */
	private byte[][] points;
	
	/**
	 * Who's turn it is
	 */
	private byte turn;
	
	/**
	 * How many dice are left
	 */
	private byte dice;
	
	/**
	 * Depth information
	 */
	private byte depth;
	
	/**
	 * Bar information
	 */
	private byte bar;
	
	/**
	 * Inverse bar information
	 */
	private byte removed;
	
	/**
	 * Creates new instance
	 */
	public BoardPositionImpl(byte[][] points, byte turn, byte dice, byte depth, byte bar, byte removed)
	{
		// The array is kept by reference, not copied, so getBoardPoints() returns the caller's own
		// array and changes are shared.
		this.points = points;
		this.turn = turn;
		this.dice = dice;
		this.depth = depth;
		this.bar = bar;
		this.removed = removed;
	}
	
	
	public byte getOffset()
	{
		return bar;
	}
	
	


	public void setOffset(byte bar)
	{
		this.bar = bar;
	}
	
	
	public byte getInverse()
	{
		return removed;
	}
	
	

	public void setInverse(byte removed)
	{
		this.removed = removed;
	}
	
	public byte getOwnerSide()
	{
		return turn;
	}

	public byte[][] getBoardPoints()
	{
		return points;
	}

	public byte getCount()
	{
		return dice;
	}
	
	public byte getDepth()
	{
		return depth;
	}

	public boolean isFinished()
	{
		// Finished only when bar and removed add up to zero.
		return (bar + removed == 0);
	}

	

	
}
