/*
 * Holds a source square and a target square, each as a row and column, as read from puzzle data
 * and applied to boards by PuzzleLoader.
 */
package com.nokia.mid.appl.chess;

public class Move {
   private int fromRow;
   private int fromCol;
   private int toRow;
   private int toCol;

   public Move(int fromRow, int fromCol, int toRow, int toCol) {
      this.fromRow = fromRow;
      this.fromCol = fromCol;
      this.toRow = toRow;
      this.toCol = toCol;
   }

   public int getToRow() {
      return this.toRow;
   }

   public int getToCol() {
      return this.toCol;
   }

   public int getFromRow() {
      return this.fromRow;
   }

   public int getFromCol() {
      return this.fromCol;
   }
}
