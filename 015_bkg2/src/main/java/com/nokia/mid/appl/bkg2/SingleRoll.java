/*
 * Holds one roll of two dice, optionally with a board position and a color, and records which dice
 * are still unused in the inherited diceUsage byte. setLeftOfDice turns a pair of 0/1 flags into a
 * code, and getLeftOfDieOne and getLeftOfDieTwo decode it. The codes are: -1 means both dice are
 * left, 1 means only die two is left, 2 means only die one is left, and 4 means none is left.
 */
package com.nokia.mid.appl.bkg2;

class SingleRoll extends Roll {
    private byte dieOneValue;
    private byte dieTwoValue;
    private byte[][] position;
    private byte color;

    /**
     * Stores diceUsage as given, without checking it. The position stays null and the color stays
     * 0.
     */
    public SingleRoll(byte dieOneValue, byte dieTwoValue, byte diceUsage) {
        this.dieOneValue = dieOneValue;
        this.dieTwoValue = dieTwoValue;
        this.diceUsage = diceUsage;
    }

    /**
     * The board array is kept by reference.
     */
    public SingleRoll(byte[][] board, byte color, byte dieOneValue,
            byte dieTwoValue, byte leftOfDieOne, byte leftOfDieTwo) {
        this.position = board;
        this.color = color;
        this.dieOneValue = dieOneValue;
        this.dieTwoValue = dieTwoValue;
        setLeftOfDice(leftOfDieOne, leftOfDieTwo);
    }

    public SingleRoll(byte[][] board, byte color, byte dieOneValue,
            byte dieTwoValue) {
        // Defaults to both dice unused, which sets diceUsage to -1.
        this(board, color, dieOneValue, dieTwoValue, (byte) 1, (byte) 1);
    }

    public SingleRoll(byte dieOneValue, byte dieTwoValue, byte leftOfDieOne,
            byte leftOfDieTwo) {
        this.dieOneValue = dieOneValue;
        this.dieTwoValue = dieTwoValue;
        setLeftOfDice(leftOfDieOne, leftOfDieTwo);
    }

    public SingleRoll(byte dieOneValue, byte dieTwoValue) {
        this(dieOneValue, dieTwoValue, (byte) 1, (byte) 1);
    }

    public byte getLeftOfDieOne() {
        byte result;
        // Die one counts as left for codes -1 and 2; any other code, such as 1 or 4, gives 0.
        if (diceUsage == -1
                || diceUsage == 2) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    public void setDiceUsage(byte diceUsage) {
        this.diceUsage = diceUsage;
    }

    public byte getLeftOfDieTwo() {
        byte result;
        // Die two counts as left for codes -1 and 1; any other code, such as 2 or 4, gives 0.
        if (diceUsage == -1
                || diceUsage == 1) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }

    public void setLeftOfDice(byte leftOfDieOne, byte leftOfDieTwo)
            throws IllegalArgumentException {
        // Only the flags 0 and 1 are accepted. For example, (0,1) stores code 1, which reads back
        // as getLeftOfDieOne 0 and getLeftOfDieTwo 1. Any other value, such as 2, throws
        // IllegalArgumentException.
        if (leftOfDieOne == 1 && leftOfDieTwo == 1) {
            this.diceUsage = -1;
        } else if (leftOfDieOne == 0 && leftOfDieTwo == 1) {
            this.diceUsage = 1;
        } else if (leftOfDieOne == 1 && leftOfDieTwo == 0) {
            this.diceUsage = 2;
        } else if (leftOfDieOne == 0 && leftOfDieTwo == 0) {
            this.diceUsage = 4;
        } else {
            throw (new IllegalArgumentException());
        }
    }

    public byte getColor() {
        return color;
    }

    public byte[][] getPosition() {
        return position;
    }

    public byte getDieOneValue() {
        return dieOneValue;
    }

    public byte getDieTwoValue() {
        return dieTwoValue;
    }
}
