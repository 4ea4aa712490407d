package com.nokia.mid.appl.bckg;

/**
 * Makes the dice of one color. Rolls handed to queue (those of a saved game) come out first.
 */
interface RollEngine {

    void queue(Roll roll);

    /**
     * The opening roll: two different dice, die one for color 1 and die two for color 0.
     */
    SingleRoll getInitialRoll();

    Roll getRoll();
}
