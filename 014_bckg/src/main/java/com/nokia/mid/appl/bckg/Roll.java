/*
 * Describes a dice roll for one color on a board position, and builds one from the two die values
 * and a code for the dice already played. Equal values give a DoubleRoll with a count of remaining
 * uses. Different values give a SingleRoll with one usage per die. Legal moves come from
 * RulesEngine, and anyPossibleMoves only checks whether that table holds any non-negative entry.
 */
package com.nokia.mid.appl.bckg;

abstract class Roll {

    public abstract boolean isExhausted();
    
    public abstract byte getDieOneValue();
    public abstract byte getDieTwoValue();

    public abstract byte[][] getPosition();
    public abstract byte getColor();
    
    
    /**
     * Creates a roll for the given position with no die played yet
     */
    public static Roll createRoll(byte[][] position, byte color, byte dieOne, byte dieTwo)
    {
        // The code -1 means no die is played yet, so a double gets 4 uses and a non-double 1 use
        // per die.
        return createRoll(position, color, dieOne, dieTwo, (byte)-1);
    }

    /**
     * Creates a roll instance for the given position
     */
    public static Roll createRoll(byte[][] position, byte color, byte dieOne, byte dieTwo, byte dice)
    {
        Roll roll = null;
        if (dieOne == dieTwo) {
            int usages = -1;
            // For a double the code maps to the uses left: for example, 3 leaves 1 use, 4 leaves
            // none, and codes 1 and 2 both leave 2.
            switch(dice) {
                case 0:
                    usages = 3;
                    break;
                case 1:
                case 2:
                    usages = 2;
                    break;
                case 3:
                    usages = 1;
                    break;
                case 4:
                    usages = 0;
                    break;
                case -1:
                    usages = 4;
                    break;
            }
            roll = new DoubleRoll(position, color, dieOne, (byte)usages);
        }
        else {
            byte usageDieOne = -1;
            byte usageDieTwo = -1;
            // For different values, code 1 spends die one (usage 0 while die two keeps 1), code 2
            // spends die two, and code 4 spends both.
            switch(dice) {
                case 1:
                    usageDieOne = 0;
                    usageDieTwo = 1;
                    break;
                case 2:
                    usageDieOne = 1;
                    usageDieTwo = 0;
                    break;
                case 4:
                    usageDieOne = 0;
                    usageDieTwo = 0;
                    break;
                case -1:
                    usageDieOne = 1;
                    usageDieTwo = 1;
                    break;
            }
            roll = new SingleRoll(position, color, dieOne, dieTwo, usageDieOne, usageDieTwo);
        }
        return roll;
    }
    
    /**
     * Returns true if any legal move is available for this roll
     */
    public boolean anyPossibleMoves()
    {
        byte[][][] moves = getAvailableMoves();
        for (int i=0; i < moves.length; i++) {
            for (int j=0; j < moves[i].length; j++) {
                for (int k=0; k < moves[i][j].length; k++) {
                    // Any entry above -1 counts as a move, so an empty table or one holding only
                    // -1 gives false.
                    if (moves[i][j][k] > -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns all legal moves available for this roll
     */
    public byte[][][] getAvailableMoves()
    {
        return RulesEngine.getAvailableMoves(this);
    }

}
