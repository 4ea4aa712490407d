/*
 * Base type for a dice roll. createRoll builds a DoubleRoll when both dice match and a SingleRoll
 * otherwise, and subclasses supply the dice, position and color.
 */
package com.nokia.mid.appl.bkg2;

abstract class Roll {
    protected Model model;
    protected byte diceUsage;

    public abstract byte getDieOneValue();

    public abstract byte getDieTwoValue();

    public abstract byte[][] getPosition();

    public abstract byte getColor();

    public static Roll createRoll(byte[][] position, byte color, byte dieOne, byte dieTwo) {
        Roll roll;
        if (dieOne == dieTwo) {
            roll = new DoubleRoll(position, color, dieOne);
        } else {
            roll = new SingleRoll(position, color, dieOne, dieTwo);
        }

        return roll;
    }

    public boolean isExhausted() {
        // 4 is the all-dice-used code, for which RulesEngine.getAvailableMoves returns no moves.
        return this.diceUsage == 4;
    }

    public byte getDiceUsage() {
        return this.diceUsage;
    }
}
