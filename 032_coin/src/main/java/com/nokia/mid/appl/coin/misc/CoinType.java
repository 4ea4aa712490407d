package com.nokia.mid.appl.coin.misc;

import com.nokia.mid.appl.coin.Strings;

/**
 * Coin type.
 * 
 */
public class CoinType {
	/** First kind of coins. */
    public static final CoinType FIRST = new CoinType(0, Strings.getString(30));
	/** Second kind of coins. */
    public static final CoinType SECOND = new CoinType(1, Strings.getString(33));

	// Coin type Id
	private int id;
	// Coin type label
	private String label;

	/**
	 * Instantiates coin type.
	 * 
	 * @param id
	 *            Coin type id.
	 * @param label
	 *            Coin type label.
	 */
	private CoinType(int id, String label) {
		// The constructor is private, so FIRST and SECOND are the only instances; their labels are
		// read from Strings when the class loads.
		this.id = id;
		this.label = label;
	}

	/**
	 * Returns coin type id.
	 * 
	 * @return Coin type id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns coin type label.
	 * 
	 * @return Coin type label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns coin type with given id.
	 * 
	 * @param id
	 *            Coin type id.
	 * @return Coin type with given id, or null.
	 */
	public static CoinType fromId(int id) {
		// Id 0 maps to FIRST and 1 to SECOND; every other id returns null.
		if (id == FIRST.id) {
			return FIRST;
		}
		else if (id == SECOND.id) {
			return SECOND;
		}
		return null;
	}
}
