/*
 * Keeps the GameModel reference passed at construction and has no other behaviour.
 */
package com.nokia.mid.appl.backgammon;

class GameBoard {
   private GameModel state;

   public GameBoard(GameModel state) {
      this.state = state;
   }
}
