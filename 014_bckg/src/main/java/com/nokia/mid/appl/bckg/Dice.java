package com.nokia.mid.appl.bckg;

/**
 * Reads the die-usage codes that Board.addDieUsageCodes combines: -1 nothing played; for two
 * different dice 1 die one, 2 die two, 4 both; for a double 0 one step and 3 three steps.
 */
class Dice {

    private Dice() {
    }

    /**
     * The number of "used" marks (0 to 2) to draw at die 1 or die 2. Codes 1, 2 and 4 read as two
     * different dice, so a double shows one mark for two steps and one on each die for four.
     */
    public static byte decodeSingleDie(byte usage, byte die) {
        switch (usage) {
            case 0:
            case 1:
                return (byte) (die == 1 ? 1 : 0);
            case 2:
                return (byte) (die == 2 ? 1 : 0);
            case 3:
                return (byte) (die == 1 ? 2 : 1);
            case 4:
                return 1;
            default:
                return 0;
        }
    }
}
