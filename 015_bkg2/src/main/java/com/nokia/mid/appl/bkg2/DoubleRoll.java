/*
 * Models a roll of two equal dice that reports dieValue for both dice and tracks how many of its
 * four moves remain through the inherited diceUsage code.
 */
package com.nokia.mid.appl.bkg2;

class DoubleRoll extends Roll {
    
  private byte[][] position;
  private byte color;
  private byte dieValue;
  
  public DoubleRoll(byte[][] position, byte color, byte dieValue, byte leftOfDice) {
 
    this.position = position;
    this.color = color;
    this.dieValue = dieValue;
    
    this.setLeftOfDice(leftOfDice);
  }

  public DoubleRoll(byte[][] position, byte color, byte dieValue) {
 
    // A fresh double starts with four moves left, stored as diceUsage -1.
    this(position, color, dieValue, (byte)4);
  }

  public void setDiceUsage(byte diceUsage) { this.diceUsage = diceUsage; }  
  
  public byte getLeftOfDice() throws FatalErrorException {
  
    byte count = -1;
    // Codes -1, 0, 1 or 2, 3 and 4 map to 4, 3, 2, 1 and 0 moves left; any other code is treated
    // as fatal.
    switch (this.diceUsage) {
      case -1: count = 4; break;
      case 0: count = 3; break;
      case 1: case 2: count = 2; break;
      case 3: count =1; break;
      case 4: count = 0; break;
      default:
        throw new FatalErrorException("DoubleRoll.getLeftOfDice() " + diceUsage + " invalid!");
    }
    return count;
  }
  
  public void setLeftOfDice(byte leftOfDice) throws IllegalArgumentException {
  
    // This is the inverse of getLeftOfDice: 3 left stores code 0, which reads back as 3. Code 1 is
    // never stored here, only through setDiceUsage.
    switch (leftOfDice) {
      case 0: diceUsage = 4; break;
      case 1: diceUsage = 3; break;
      case 2: diceUsage = 2; break;
      case 3: diceUsage = 0; break;
      case 4: diceUsage = -1; break;
      default:
        throw new IllegalArgumentException();
    }
  }

  public byte getColor() { return color; }
  
  public byte[][] getPosition() { return position; }

  public byte getDieOneValue() { return dieValue; }
  
  public byte getDieTwoValue() { return dieValue; }
}
