/*
 * Player3 subtype that reports type 1 and whose play method does nothing.
 */
package com.nokia.mid.appl.backgammon;

class ComputerPlayer extends Player3 {
   public ComputerPlayer(GameModel model, byte side) {
      super(model, side);
   }

   public byte getType() {
      return 1;
   }

   public void play() {
   }
}
