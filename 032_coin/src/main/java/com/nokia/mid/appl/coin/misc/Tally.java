package com.nokia.mid.appl.coin.misc;

/**
 * Game level result.
 * 
 */
public class Tally {
	// Level
	private Level level;
	// Total steps
	private int steps;
	// Total score
	private int score;
	// Total streak
	private int streak;

	/**
	 * Instantiates result.
	 * 
	 * @param level
	 *            Level.
	 */
	public Tally(Level level) {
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
	 * Sets steps.
	 * 
	 * @param steps
	 *            Total steps.
	 */
	public void setSteps(int steps) {
		// Setting steps directly does not change score or streak.
		this.steps = steps;
	}

	/**
	 * Returns total steps.
	 * 
	 * @return Total steps.
	 */
	public int getSteps() {
		return steps;
	}

	/**
	 * Sets score.
	 * 
	 * @param score
	 *            Score.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Returns score.
	 * 
	 * @return Score.
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Adds score to result.
	 * 
	 * @param score
	 *            Score.
	 */
	public void addScore(int score) {
        // Each unit adds one to both score and steps. With score 2 and steps 5, addScore(3) gives
        // 5 and 8. Zero or a negative value adds nothing.
        for (int i = 0; i < score; i++) {
			this.score++;
			this.steps++;
		}
	}

	/**
	 * Sets streak.
	 * 
	 * @param streak
	 *            Streak.
	 */
	public void setStreak(int streak) {
		this.streak = streak;
	}

	/**
	 * Returns streak.
	 * 
	 * @return Streak.
	 */
	public int getStreak() {
		return streak;
	}

	/**
	 * Adds streak to result.
	 * 
	 * @param streak
	 *            Streak.
	 */
	public void addStreak(int streak) {
        // Streak also advances steps, so steps counts the units added by both addScore and
        // addStreak.
        for (int i = 0; i < streak; i++) {
			this.streak++;
			this.steps++;
		}
	}

	/**
	 * Resets result.
	 */
	public void reset() {
		// The level is kept; only the counters return to zero.
		steps = 0;
		score = 0;
		streak = 0;
	}
}
