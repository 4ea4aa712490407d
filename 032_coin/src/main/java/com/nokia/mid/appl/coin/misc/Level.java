package com.nokia.mid.appl.coin.misc;

import com.nokia.mid.appl.coin.Strings;

/**
 * Game level.
 * 
 */
public class Level {
	/** Level one. */
    public static final Level LEVEL_ONE = new Level(1, Strings.getString(29, new String[] { "1" }));
	/** Level two. */
    public static final Level LEVEL_TWO = new Level(2, Strings.getString(29, new String[] { "2" }));
	/** Level three. */
    public static final Level LEVEL_THREE = new Level(3, Strings.getString(29, new String[] { "3" }));
	/** Level four. */
    public static final Level LEVEL_FOUR = new Level(4, Strings.getString(29, new String[] { "4" }));

	// Level id
	private int id;
	// Level label
	private String label;

	/**
	 * Instantiates level.
	 * 
	 * @param id
	 *            Level id.
	 * @param label
	 *            Level label.
	 */
	private Level(int id, String label) {
		// The constructor is private, so the four constants are the only levels. Each label is
		// built at class load by passing the level number to string 29.
		this.id = id;
		this.label = label;
	}

	/**
	 * Returns level id.
	 * 
	 * @return Level id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns level label.
	 * 
	 * @return Level label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns level with given id.
	 * 
	 * @param id
	 *            Level id.
	 * @return Level with given id, or null.
	 */
	public static Level fromId(int id) {
		// Ids run from 1 to 4; 0 and any other value return null.
		if (id == LEVEL_ONE.id) {
			return LEVEL_ONE;
		}
		else if (id == LEVEL_TWO.id) {
			return LEVEL_TWO;
		}
		else if (id == LEVEL_THREE.id) {
			return LEVEL_THREE;
		}
		else if (id == LEVEL_FOUR.id) {
			return LEVEL_FOUR;
		}
		return null;
	}
}
