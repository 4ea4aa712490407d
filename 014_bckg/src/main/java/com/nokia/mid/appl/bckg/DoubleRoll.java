package com.nokia.mid.appl.bckg;

/**
 * A roll of doubles: both dice show the same value, which
 * can be used up to four times. Rolling of a double can be
 * cancelled by setting the die usage to 0.
 */
class DoubleRoll extends Roll {

	/**
	 * The 2d-state of the field status
	*/
	private byte[][] position;
	
	/**
	 * The current color to be played
	*/
	private byte color;

	/**
	 * The value of both dice
	 */
	private byte dieValue;

	/**
	 * A field for storing the double die usage, so that it can be cancelled by setting the usage to 0
	 */
	private byte dieUsage;

	/** Constructs a double roll object for the given field
	 *
	 * @param position The state of the field at the beginning of this double die round
	 * @param color The current color to be played
	 * @param dieValue The value of both dice
	 * @param dieUsage The double die usage (up to 4)
	 */
	public DoubleRoll(byte[][] position,byte color, byte dieValue, byte dieUsage) {
		this.position=position;
		this.color=color;
		this.dieValue=dieValue;
		this.dieUsage=dieUsage;
	}

	/** Constructs a double roll object for the given field with a usage of 4
	 *
	 * @param position The state of the field at the beginning of this double die round
	 * @param color The current color to be played
	 * @param dieValue The value of both dice
	 */
	public DoubleRoll(byte[][] position,byte color, byte dieValue) {
		this(position,color,dieValue,(byte)4);
	}

	/** Returns the double die usage
	 */
	public byte getDieUsage() {
		return this.dieUsage;
	}

	/** Sets the double die usage. A usage of 0 means the roll is exhausted.
	 */
	public void setDieUsage(byte dieUsage) {
		this.dieUsage=dieUsage;
	}
	
	/**
	 * Returns the color that the moves were generated for
	 *
	 * @return The color as a byte value
	 */
	public byte getColor() {
		return color;
	}

	/**
	 * Gets a 2D byte array of the starting position of the turn
	 *
	 * @return The position specified as 2 dimensional byte array
	 */
	public byte[][] getPosition() {
		return position;
	}
	
	/** If the die usage is already 0, then the roll is exhausted
	 * 
	 * @return True if the roll cannot produce moves
	 */
	public boolean isExhausted() {
		return this.dieUsage==0;
	}

	/** Gets the first die value of this roll
	 * @return At all times the indicated dice value
	 */
	public byte getDieOneValue() {
		return dieValue;
	}

	/** Gets the second die value of this roll
	 * @return At all times the indicated dice value
	 */
	public byte getDieTwoValue() {
		return dieValue;
	}
}
