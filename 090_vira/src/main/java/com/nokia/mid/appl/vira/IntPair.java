package com.nokia.mid.appl.vira;

/**
 * A representation of the coordinates of a 2D point.
 *
 */
public class IntPair {

	/**
	 * The x coordinate of this IntPair, initialized to zero.
	 * The field x holds the 2D position's x-axis value.
	 */
	private int x = 0;

	/**
	 * The y coordinate of this IntPair, initialized to zero.
	 * The field y holds the 2D position's y-axis value.
	 */
	private int y = 0;

	
	/**
	 * Construct a IntPair with the specified x and y coordinates,
	 * specified as integers.
	 */
	public IntPair(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Construct a IntPair with the same coordinates as another IntPair.
	 */
	public IntPair(IntPair p) {
		// p must not be null.
		this.x = p.getX();
		this.y = p.getY();
	}

	
	public void reset() {
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Sign of x, or of y when x is 0. For example, (3, -5) gives 1, (0, -5) gives -1 and (0, 0)
	 * gives 0.
	 */
	public int signum() {
		if (this.x < 0) {
			return -1;
		} else if (this.x > 0) {
			return 1;
		} else {
			if (this.y < 0) {
				return -1;
			} else {
				if (this.y > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * @return the x coordinate
	 */
	public int getX() {
		return x;
	}

	/**
	 * @param x the x coordinate to set
	 */
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * @return the y coordinate
	 */
	public int getY() {
		return y;
	}

	/**
	 * @param y the y coordinate to set
	 */
	public void setY(int y) {
		this.y = y;
	}
}
