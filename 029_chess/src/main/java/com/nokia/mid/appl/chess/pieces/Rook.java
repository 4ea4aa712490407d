/*
 * Implements rook movement along one row or one column. validateMove and checkPath test a single
 * move against the static ChessGame.board and return codes. getMoves and getAttacks scan the four
 * straight rays of the board they are given and collect Move objects through Piece.addMove.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

public class Rook extends Piece {
  public Rook(int side){
    super(3, 4);

    setSide(side);
    setName(Localizer.getString(102));
  }
  /**
   * Returns 5 when the squares share neither a row nor a column, 6 when a square strictly between
   * them is occupied, and 4 otherwise. The scan runs from beside the destination back toward the
   * origin, and a move to the same square returns 4.
   */
  public int validateMove(int r1, int c1, int r2, int c2){
    if (r1 == r2){
      int i = r1;

      if (c1 < c2){
        for (int j = c2 - 1; j > c1; j--) {
          if (ChessGame.board[i][j] != null) {
            return 6;
          }
        }
        return 4;
      }
      for (int j = c2 + 1; j < c1; j++) {
        if (ChessGame.board[i][j] != null) {
          return 6;
        }
      }
      return 4;
    }
    if (c1 == c2){
      int j = c1;
      if (r1 < r2){
        for (int i = r2 - 1; i > r1; i--) {
          if (ChessGame.board[i][j] != null) {
            return 6;
          }
        }
        return 4;
      }
      for (int i = r2 + 1; i < r1; i++) {
        if (ChessGame.board[i][j] != null) {
          return 6;
        }
      }
      return 4;
    }
    return 5;
  }
  
  /**
   * Unlike validateMove, each scan starts at the destination itself, so an occupied destination
   * also returns 1; for (0,0) to (0,3) it checks (0,3), (0,2) and (0,1). A move off any row or
   * column returns 1, and a clear path returns 0.
   */
  public int checkPath(int r1, int c1, int r2, int c2) {
    if (r1 == r2){
      int i = r1;
      if (c1 < c2){
        for (int j = c2; j != c1; j--) {
          if (ChessGame.board[i][j] != null) {
            return 1;
          }
        }
        return 0;
      }
      for (int j = c2; j != c1; j++) {
        if (ChessGame.board[i][j] != null) {
          return 1;
        }
      }
      return 0;
    }
    if (c1 == c2){
      int j = c1;
      if (r1 < r2){
        for (int i = r2; i != r1; i--) {
          if (ChessGame.board[i][j] != null) {
            return 1;
          }
        }
        return 0;
      }
      for (int i = r2; i != r1; i++) {
        if (ChessGame.board[i][j] != null) {
          return 1;
        }
      }
      return 0;
    }
    
    return 1;
  }
  
  public Move[] getAttacks(Piece[][] board, int row, int col){
    Move[] moves = new Move[0];
    
    int j = col;
    // Each ray stops at its first occupied square and adds that square only if its piece belongs
    // to the other side.
    for (int i = row - 1; i >= 0; i--) {
      if (board[i][j] != null) {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    j = col;
    for (int i = row + 1; i <= 7; i++) {
      if (board[i][j] != null) {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    int i = row;
    for (j = col - 1; j >= 0; j--) {
      if (board[i][j] != null) {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    i = row;
    for (j = col + 1; j <= 7; j++) {
      if (board[i][j] != null) {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    return moves;
  }
  
  public Move[] getMoves(Piece[][] board, int row, int col) {
    Move[] moves = new Move[0];
    // Each loop adds empty squares in one direction and stops at the first occupied square or at
    // the edge; the bounds test runs first, so board is never indexed at -1 or 8.
    for (int i = row - 1; (i >= 0) && (board[i][col] == null); i--) {
      moves = addMove(board, moves, new Move(row, col, i, col));
    }
    for (int i = row + 1; (i <= 7) && (board[i][col] == null); i++) {
      moves = addMove(board, moves, new Move(row, col, i, col));
    }
    for (int j = col - 1; (j >= 0) && (board[row][j] == null); j--) {
      moves = addMove(board, moves, new Move(row, col, row, j));
    }
    for (int j = col + 1; (j <= 7) && (board[row][j] == null); j++) {
      moves = addMove(board, moves, new Move(row, col, row, j));
    }
    return moves;
  }
}
