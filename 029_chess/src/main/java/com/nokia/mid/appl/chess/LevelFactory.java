/*
 * Builds fixed training positions. createLevel picks a builder from a piece type from 0 to 7 and a
 * variant. Each builder fills a fresh 8x8 Piece array and wraps it in a GameState titled with a
 * localized string. It then sets a column and row, the move pair and a set of mark flags. Type 6
 * is a nearly full board and type 7 a castling setup.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Bishop;
import com.nokia.mid.appl.chess.pieces.King;
import com.nokia.mid.appl.chess.pieces.Knight;
import com.nokia.mid.appl.chess.pieces.Pawn;
import com.nokia.mid.appl.chess.pieces.Piece;
import com.nokia.mid.appl.chess.pieces.Queen;
import com.nokia.mid.appl.chess.pieces.Rook;

public class LevelFactory {
   /**
    * Unknown piece types, variants other than 0 and 1, and variant 1 of type 6 match no case and
    * return null.
    */
   public GameState createLevel(int pieceType, int variant) {
      GameState level = null;
      if (pieceType == 0) {
         switch(variant) {
         case 0:
            level = this.buildPawnLevel();
            break;
         case 1:
            level = this.buildPawnTrapLevel();
         }
      } else if (pieceType == 2) {
         switch(variant) {
         case 0:
            level = this.buildKingLevel();
            break;
         case 1:
            level = this.buildKingAttackLevel();
         }
      } else if (pieceType == 5) {
         switch(variant) {
         case 0:
            level = this.buildQueenLevel();
            break;
         case 1:
            level = this.buildQueenTrapLevel();
         }
      } else if (pieceType == 3) {
         switch(variant) {
         case 0:
            level = this.buildKnightLevel();
            break;
         case 1:
            level = this.buildKnightTrapLevel();
         }
      } else if (pieceType == 4) {
         switch(variant) {
         case 0:
            level = this.buildBishopLevel();
            break;
         case 1:
            level = this.buildBishopTrapLevel();
         }
      } else if (pieceType == 1) {
         switch(variant) {
         case 0:
            level = this.buildRookLevel();
            break;
         case 1:
            level = this.buildRookTrapLevel();
         }
      } else if (pieceType == 6) {
         switch(variant) {
         case 0:
            level = this.buildFullBoard();
         }
      } else if (pieceType == 7) {
         switch(variant) {
         case 0:
            level = this.buildCastleLevel();
            break;
         case 1:
            level = this.buildCastleTrapLevel();
         }
      }

      return level;
   }

   /**
    * The pair given to setCol and setRow names the square of the side-0 piece being shown: here
    * board[6][3]. So setCol receives the first array index and setRow the second.
    */
   private GameState buildPawnLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(71));
      board[6][3] = new Pawn(0);
      level.setBoard(board);
      level.setCol(6);
      level.setRow(3);
      // setMove always receives the same pieceType and variant that createLevel used to reach this
      // builder, here (0, 0).
      level.setMove(0, 0);
      // Variant 0 single-piece levels call markCastled and markMoved but not markChecked; only the
      // king levels add markChecked.
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * Uses the same start square as buildPawnLevel, with three side-1 pawns nearby. Like the other
    * non-king trap levels, it calls markChecked instead of markCastled.
    */
   private GameState buildPawnTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(17));
      board[4][5] = new Pawn(1);
      board[5][2] = new Pawn(1);
      board[5][3] = new Pawn(1);
      board[6][3] = new Pawn(0);
      level.setBoard(board);
      level.setCol(6);
      level.setRow(3);
      level.setMove(0, 1);
      level.markChecked();
      level.markMoved();
      return level;
   }

   private GameState buildKingLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(69));
      board[4][4] = new King(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(2, 0);
      level.markCastled();
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * Three side-1 pawns surround the king on [4][4], two of them adjacent. Unlike the other trap
    * levels, markCastled is kept.
    */
   private GameState buildKingAttackLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(15));
      board[3][3] = new Pawn(1);
      board[4][5] = new Pawn(1);
      board[3][6] = new Pawn(1);
      board[4][4] = new King(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(2, 1);
      level.markCastled();
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * A side-0 pawn on [4][2] shares the queen's first index, two squares away.
    */
   private GameState buildQueenLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(72));
      board[4][2] = new Pawn(0);
      board[4][4] = new Queen(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(5, 0);
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * Four side-1 pawns lie on diagonals from [4][4], with [3][5] standing between the queen and
    * [2][6]. [1][4] lies straight along the second index.
    */
   private GameState buildQueenTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(18));
      board[2][2] = new Pawn(1);
      board[1][4] = new Pawn(1);
      board[5][5] = new Pawn(1);
      board[3][5] = new Pawn(1);
      board[2][6] = new Pawn(1);
      board[4][4] = new Queen(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(5, 1);
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * Both pawns are directly next to the knight on [4][4], so neither is a knight's move away.
    */
   private GameState buildKnightLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(70));
      board[3][4] = new Pawn(1);
      board[5][4] = new Pawn(0);
      board[4][4] = new Knight(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(3, 0);
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * Of the three side-1 pawns, only [2][5] and [5][6] are a knight's move from [4][4].
    */
   private GameState buildKnightTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(16));
      board[2][5] = new Pawn(1);
      board[2][4] = new Pawn(1);
      board[5][6] = new Pawn(1);
      board[4][4] = new Knight(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(3, 1);
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * The side-0 pawn on [4][2] lies on the rook's line, two squares away.
    */
   private GameState buildRookLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(73));
      board[4][2] = new Pawn(0);
      board[4][4] = new Rook(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(1, 0);
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * Side-1 pawns lie on both of the rook's lines, with [2][4] standing between it and [0][4].
    */
   private GameState buildRookTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(19));
      board[4][0] = new Pawn(1);
      board[0][4] = new Pawn(1);
      board[2][4] = new Pawn(1);
      board[4][4] = new Rook(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(1, 1);
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * The side-0 pawn on [6][2] is on a diagonal from the bishop, two squares away.
    */
   private GameState buildBishopLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(68));
      board[6][2] = new Pawn(0);
      board[4][4] = new Bishop(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(4, 0);
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * All three side-1 pawns lie on the main diagonal, with [3][3] between the bishop and [0][0].
    */
   private GameState buildBishopTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(14));
      board[6][6] = new Pawn(1);
      board[3][3] = new Pawn(1);
      board[0][0] = new Pawn(1);
      board[4][4] = new Bishop(0);
      level.setBoard(board);
      level.setCol(4);
      level.setRow(4);
      level.setMove(4, 1);
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * Starting layout with side 1 on rows 0 and 1 and side 0 on rows 6 and 7, with these
    * exceptions. One side-1 pawn stands on [3][3], flagged as moved, and another on [2][7]. Side
    * 0's column-4 pawn stands on [3][4], the square that setCol and setRow point at.
    */
   private GameState buildFullBoard() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(84));
      // Back-rank pieces also get a setColumn value of 0 or 1 depending on their column; the
      // side-0 queen on [7][3] is already in the 1 group.
      board[0][0] = new Rook(1);
      board[0][0].setColumn(0);
      board[0][1] = new Knight(1);
      board[0][1].setColumn(0);
      board[0][2] = new Bishop(1);
      board[0][2].setColumn(0);
      board[0][3] = new Queen(1);
      board[0][3].setColumn(0);
      board[0][4] = new King(1);
      board[0][4].setColumn(1);
      board[0][5] = new Bishop(1);
      board[0][5].setColumn(1);
      board[0][6] = new Knight(1);
      board[0][6].setColumn(1);
      board[0][7] = new Rook(1);
      board[0][7].setColumn(1);
      board[1][0] = new Pawn(1);
      board[1][1] = new Pawn(1);
      board[1][2] = new Pawn(1);
      board[3][3] = new Pawn(1);
      board[3][3].setMoved(true);
      board[1][4] = new Pawn(1);
      board[1][5] = new Pawn(1);
      board[1][6] = new Pawn(1);
      board[2][7] = new Pawn(1);
      board[7][0] = new Rook(0);
      board[7][0].setColumn(0);
      board[7][1] = new Knight(0);
      board[7][1].setColumn(0);
      board[7][2] = new Bishop(0);
      board[7][2].setColumn(0);
      board[7][3] = new Queen(0);
      board[7][3].setColumn(1);
      board[7][4] = new King(0);
      board[7][4].setColumn(1);
      board[7][5] = new Bishop(0);
      board[7][5].setColumn(1);
      board[7][6] = new Knight(0);
      board[7][6].setColumn(1);
      board[7][7] = new Rook(0);
      board[7][7].setColumn(1);
      board[6][0] = new Pawn(0);
      board[6][1] = new Pawn(0);
      board[6][2] = new Pawn(0);
      board[6][3] = new Pawn(0);
      board[3][4] = new Pawn(0);
      board[6][5] = new Pawn(0);
      board[6][6] = new Pawn(0);
      board[6][7] = new Pawn(0);
      level.setBoard(board);
      level.setCol(3);
      level.setRow(4);
      level.setMove(6, 0);
      level.markChecked();
      level.markMoved();
      return level;
   }

   /**
    * King on [0][4] with rooks on [0][0] and [0][7], all side 0, each given setColumn 0 or 1 by
    * its half of the row. setCol and setRow point at the king.
    */
   private GameState buildCastleLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(24));
      board[0][0] = new Rook(0);
      board[0][0].setColumn(0);
      board[0][4] = new King(0);
      board[0][4].setColumn(1);
      board[0][7] = new Rook(0);
      board[0][7].setColumn(1);
      level.setBoard(board);
      level.setCol(0);
      level.setRow(4);
      level.setMove(7, 0);
      level.markCastled();
      level.markMoved();
      return level;
   }

   /**
    * Adds a side-0 knight on [0][2], between the king and the [0][0] rook, and a side-1 queen on
    * [5][6]. Like the king levels, it calls all three mark methods.
    */
   private GameState buildCastleTrapLevel() {
      Piece[][] board = new Piece[8][8];
      GameState level = new GameState(Localizer.getString(21));
      board[0][0] = new Rook(0);
      board[0][0].setColumn(0);
      board[0][2] = new Knight(0);
      board[0][2].setColumn(0);
      board[0][4] = new King(0);
      board[0][4].setColumn(1);
      board[0][7] = new Rook(0);
      board[0][7].setColumn(1);
      board[5][6] = new Queen(1);
      board[5][6].setColumn(1);
      level.setBoard(board);
      level.setCol(0);
      level.setRow(4);
      level.setMove(7, 1);
      level.markCastled();
      level.markChecked();
      level.markMoved();
      return level;
   }
}
