package com.nokia.mid.appl.coin.misc;

/**
 * Holds statistics of a current game.
 */
public class GameStats {

    /**
     * sides is null until setSides is called. getSideCount and both count methods need it set
     * first.
     */
    private CoinSide[] sides;
    private CoinType type;
    private int bonus;
    private int rounds;
    private int score;
    private int streak;
    /**
     * All counters start at 0.
     */
    private int lives;

    /**
     * Sets the array of sides expected as result of the current round.
     * 
     * @param sides An array of {@code CoinSide} values, possibly be zero-length
     */
    public void setSides(CoinSide[] sides) {
        // The array is stored as given, not copied, so later changes by the caller show up here.
        this.sides = sides;
    }
    
    /**
     * Gets the sides expected as result of current round coins flip.
     * 
     * @return the array of {@code CoinSide} values 
     */
    public CoinSide[] getSides() {
        return sides;
    }
    
    /**
     * Sets the type of coin that is played in the game.
     * 
     * @param type {@code CoinType} value
     */
    public void setType(CoinType type) {
        this.type = type;
    }
    
    /**
     * Gets the type of coin used in the game.
     * 
     * @return instance of {@code CoinType}
     */
    public CoinType getType() {
        return type;
    }
    
    /**
     * Sets the number of completed game rounds so far.
     * 
     * @param rounds The number of completed rounds
     */
    public void setRounds(int rounds) {
        this.rounds = rounds;
    }
    
    /**
     * Gets the number of rounds completed in the game session so far.
     * 
     * @return number of rounds complete by the moment
     */
    public int getRounds() {
        return this.rounds;
    }
    
    /**
     * Sets the bonus points.
     * 
     * @param bonus the bonus points
     */
    public void setBonus(int bonus) {
        this.bonus = bonus;
    }
    
    /**
     * Gets the bonus points.
     * 
     * @return the bonus points
     */
    public int getBonus() {
        return bonus;
    }
    
    /**
     * Sets the current score of the game player.
     * 
     * @param score the current score
     */
    public void setScore(int score) {
        this.score = score;
    }
    
    /** 
     * Gets the score points collected so far by the game player.
     * 
     * @return current score earned
     */
    public int getScore() {
        return score;
    }
    
    /**
     * Sets the current streak of game player.
     * 
     * @param streak the number of correctly guessed round in a row
     */
    public void setStreak(int streak) {
        this.streak = streak;
    }
    
    /**
     * Gets the current streak.
     * 
     * @return the number of rounds in a row answered correctly
     *         so far in the game 
     */
    public int getStreak() {
        return streak;
    }
    
    /**
     * Sets the number of remaining lives.
     * 
     * @param lives The number of remaining lives for the game player
     */
    public void setLives(int lives) {
        this.lives = lives;
    }
    
    /**
     * Gets the number of remaining lives.
     * 
     * @return number of remaining lives
     */
    public int getLives() {
        return lives;
    }

    /**
     * Gets the number of sides expected for the current round.
     * This is the length of the array of sides.
     *
     * @return number of expected sides
     */
    public int getSideCount() {
        // A zero-length array gives 0.
        return sides.length;
    }
    
    /**
     * Calculates how many times coin must show its front.
     * 
     * @return the number of times coin must show front side
     */
    public int countSideA() {
        int count = 0;
        for (int i = 0; i < sides.length; i++) {
            // Identity comparison works because CoinSide has only its two constants. A null entry
            // is counted by neither method, so {FRONT, BACK, FRONT} gives 2 here and 1 in
            // countSideB.
            if (sides[i] == CoinSide.FRONT) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Calculates how many times coin must show back side. 
     * 
     * @return the number of times coin must show back side
     */
    public int countSideB() {
        int count = 0;
        for (int i = 0; i < sides.length; i++) {
            // Counts only BACK entries, so countSideA plus countSideB can be less than the length
            // when entries are null.
            if (sides[i] == CoinSide.BACK) {
                count++;
            }
        }
        return count;
    }
    
}
