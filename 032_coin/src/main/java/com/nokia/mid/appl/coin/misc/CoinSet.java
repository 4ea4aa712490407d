package com.nokia.mid.appl.coin.misc;

/**
 * Coin set.
 * 
 */
public class CoinSet { 
	// Array of coins
	private CoinType[] coins;
	// Level
	private Level level;
	// Total number of coins
	private int total;
	// Number of collected coins
	private int collected;
	// Number of missed coins
	private int missed;
	// Bonus
	private int bonus;
	// Remaining number of coins
	private int remaining;

	/**
	 * Sets coins.
	 * 
	 * @param coins
	 *            Coins.
	 */
	public void setCoins(CoinType[] coins) {
		// The array is stored as given, not copied, so later changes by the caller change
		// coinCount and the kind counts.
		this.coins = coins;
	}

	/**
	 * Returns coins.
	 * 
	 * @return Coins.
	 */
	public CoinType[] getCoins() {
		return coins;
	}

	/**
	 * Sets level.
	 * 
	 * @param level
	 *            Level.
	 */
	public void setLevel(Level level) {
		this.level = level;
	}

	/**
	 * Returns level.
	 * 
	 * @return Level.
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * Sets total.
	 * 
	 * @param total
	 *            Total.
	 */
	public void setTotal(int total) {
		// None of the setters keeps total, collected, missed or remaining consistent with each
		// other or with coins.length.
		this.total = total;
	}

	/**
	 * Returns total.
	 * 
	 * @return Total.
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Sets collected.
	 * 
	 * @param collected
	 *            Collected.
	 */
	public void setCollected(int collected) {
		this.collected = collected;
	}

	/**
	 * Returns collected.
	 * 
	 * @return Collected.
	 */
	public int getCollected() {
		return collected;
	}

	/**
	 * Sets missed.
	 * 
	 * @param missed
	 *            Missed.
	 */
	public void setMissed(int missed) {
		this.missed = missed;
	}

	/**
	 * Returns missed.
	 * 
	 * @return Missed.
	 */
	public int getMissed() {
		return missed;
	}

	/**
	 * Sets bonus.
	 * 
	 * @param bonus
	 *            Bonus.
	 */
	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	/**
	 * Returns bonus.
	 * 
	 * @return Bonus.
	 */
	public int getBonus() {
		return bonus;
	}

	/**
	 * Sets remaining.
	 * 
	 * @param remaining
	 *            Remaining.
	 */
	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	/**
	 * Returns remaining.
	 * 
	 * @return Remaining.
	 */
	public int getRemaining() {
		return remaining;
	}

	/**
	 * Returns coin count.
	 * 
	 * @return Coin count.
	 */
	public int coinCount() {
		// Throws NullPointerException if setCoins was never called or was given null.
		return coins.length;
	}

	/**
	 * Returns number of first kind of coins.
	 * 
	 * @return Number of first kind of coins.
	 */
	public int countFirstKind() {
        int count = 0;
		for (int i = 0; i < coins.length; i++) {
			// Identity comparison is enough because CoinType allows only the FIRST and SECOND
			// instances. Null entries match neither kind.
			if (coins[i] == CoinType.FIRST) {
				count++;
			}
		}
		// Example: {FIRST, SECOND, FIRST} gives 2 here and 1 from countSecondKind.
		return count;
	}

	/**
	 * Returns number of second kind of coins.
	 * 
	 * @return Number of second kind of coins.
	 */
	public int countSecondKind() {
        int count = 0;
		for (int i = 0; i < coins.length; i++) {
			if (coins[i] == CoinType.SECOND) {
				count++;
			}
		}
		return count;
	}
}
