package com.nokia.mid.appl.coin.misc;

/**
 * Represents current state of a coin. It stores the type of the coin,
 * the number of heads and tails counted so far and the total number
 * of steps, which is increased together with both counters.
 */
public class CoinState {

    private CoinType coinType;
    /**
     * steps equals heads plus tails only while the counts change through the add methods and
     * reset. The setters change each field on its own.
     */
    private int steps;
    private int heads;
    private int tails;

    /**
     * Creates a new instance of this class for the specified type of coin.
     * Steps, heads and tails counters start at zero.
     *  
     * @param coinType An instance of {@code CoinType} class 
     *                 defining the number of sides of the coin.
     */
    public CoinState(CoinType coinType) {
        this.coinType = coinType;
    }

    /**
     * Gets the type of a coin.
     * 
     * @return number of sides of the coin represented by {@code CoinType}
     *         class.
     */
    public CoinType getCoinType() {
        return coinType;
    }
    
    /**
     * Sets the number of steps.
     * 
     * @param steps The number of steps
     */
    public void setSteps(int steps) {
        this.steps = steps;
    }
    
    /**
     * Returns the number of steps. It increases when addHeads() or
     * addTails() is called and is zeroed by reset().
     * 
     * @return the number of steps
     */
    public int getSteps() {
        return steps;
    }

    /**
     * Sets the number of heads.
     * 
     * @param heads the number of heads
     */
    public void setHeads(int heads) {
        this.heads = heads;
    }
    
    /**
     * Returns the number of heads counted so far.
     * Initially it is zero and increases when addHeads() method called. 
     * 
     * @return the number of heads, may be {@code 0}. 
     */
    public int getHeads() {
        return this.heads;
    }

    /**
     * Increases the number of heads and the number of steps
     * by the provided value.
     * 
     * @param heads A value to be added to the number of heads.
     *              Nothing changes if it is not positive.
     */
    public void addHeads(int heads) {
        // Adding one per iteration means a zero or negative argument changes nothing. From zero,
        // addHeads(3) gives heads 3 and steps 3.
        for (int i = 0; i < heads; i++) {
            this.heads++;
            this.steps++;
        }
    }

    /**
     * Sets the number of tails.
     * 
     * @param tails the number of tails
     */
    public void setTails(int tails) {
        this.tails = tails;
    }
    
    /**
     * Returns the number of tails counted so far.
     * Initially it is zero and increases when addTails() method called. 
     * 
     * @return the number of tails, may be {@code 0}. 
     */
    public int getTails() {
        return tails;
    }

    /**
     * Increases the number of tails and the number of steps
     * by the provided value.
     * 
     * @param tails A value to be added to the number of tails.
     *              Nothing changes if it is not positive.
     */
    public void addTails(int tails) {
        // Like addHeads, a non-positive argument leaves both tails and steps unchanged.
        for (int i = 0; i < tails; i++) {
            this.tails++;
            this.steps++;
        }
    }

    /**
     * Resets heads and tails counters of the coin state instance,
     * and resets steps value.
     */
    public void reset() {
        steps = 0;
        heads = 0;
        tails = 0;
    }

}
