package com.nokia.mid.appl.bckg;

import java.util.Random;
import java.util.Vector;

/**
 * Throws the dice on the handset for one color on the given position.
 */
class LocalRollEngine implements RollEngine {

    private byte[][] position;
    private byte color;
    private Vector queued = new Vector();
    private Random random = new Random();

    public LocalRollEngine(byte[][] position, byte color) {
        this.position = position;
        this.color = color;
    }

    public void queue(Roll roll) {
        queued.addElement(roll);
    }

    /**
     * Throws again while both dice are equal. The higher die starts, so the roll is made for color
     * 1 when die one is higher and for color 0 otherwise.
     */
    public SingleRoll getInitialRoll() {
        byte dieOne, dieTwo;
        do {
            dieOne = throwDie();
            dieTwo = throwDie();
        } while (dieOne == dieTwo);
        return new SingleRoll(position, dieOne > dieTwo ? (byte) 1 : (byte) 0, dieOne, dieTwo);
    }

    public Roll getRoll() {
        if (!queued.isEmpty()) {
            Roll roll = (Roll) queued.elementAt(0);
            queued.removeElementAt(0);
            return roll;
        }
        return Roll.createRoll(position, color, throwDie(), throwDie());
    }

    private byte throwDie() {
        return (byte) (1 + random.nextInt(6));
    }
}
