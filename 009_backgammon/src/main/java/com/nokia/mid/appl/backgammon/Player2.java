/*
 * Abstract base that stores a GameBoard and a side byte for subclasses.
 */
package com.nokia.mid.appl.backgammon;

abstract class Player2 {
   protected byte side;
   protected GameBoard board;

   public Player2(GameBoard board, byte side) {
      this.board = board;
      this.side = side;
   }
}
