/*
 * Holds a non-double roll: the board position it refers to (the caller's array itself, not a
 * copy), the color, both die values and a usage count per die. Callers lower the usage counts
 * through the setters as the dice are played.
 */
package com.nokia.mid.appl.bckg;

class SingleRoll extends Roll {

    private byte[][] position;
    private byte color;

    private byte dieOneValue;
    private byte dieTwoValue;

    private byte dieOneUsage;
    private byte dieTwoUsage;

    public SingleRoll(byte[][] position, byte color, byte dieOneValue, byte dieTwoValue,
            byte dieOneUsage, byte dieTwoUsage)
    {
        super();
        this.position = position;
        this.color = color;
        this.dieOneValue = dieOneValue;
        this.dieTwoValue = dieTwoValue;
        this.dieOneUsage = dieOneUsage;
        this.dieTwoUsage = dieTwoUsage;
    }

    public SingleRoll(byte[][] position, byte color, byte dieOne, byte dieTwo)
    {
        // A fresh roll gives each die one use; LocalRollEngine's opening roll is built this way.
        this(position, color, dieOne, dieTwo, (byte)1, (byte)1);
    }
    
    public byte getDieOneUsage()
    {
        return dieOneUsage;
    }

    public void setDieOneUsage(byte dieOneUsage)
    {
        this.dieOneUsage = dieOneUsage;
    }

    public byte getDieTwoUsage()
    {
        return dieTwoUsage;
    }

    public void setDieTwoUsage(byte dieTwoUsage)
    {
        this.dieTwoUsage = dieTwoUsage;
    }

    public byte getColor()
    {
        return color;
    }

    public byte[][] getPosition()
    {
        return position;
    }

    public byte getDieOneValue()
    {
        return dieOneValue;
    }

    public byte getDieTwoValue()
    {
        return dieTwoValue;
    }

    public boolean isExhausted()
    {
        // The roll is exhausted once both usages sum to zero; for example, usages 1 and 0 still
        // leave die one to play.
        return (dieOneUsage + dieTwoUsage == 0);
    }

}
