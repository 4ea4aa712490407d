/*
 * Implements bishop movement on an 8x8 board indexed [row][column]. validateMove and checkPath
 * test one move against the static ChessGame.board and return a code; they run the same diagonal
 * scan and differ only in the codes they return. getMoves and getAttacks walk the four diagonals
 * of a board passed in and collect Move objects through Piece.addMove.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

public class Bishop extends Piece {
  public Bishop(int side){
    super(2, 3);

    setSide(side);
    setName(Localizer.getString(4));
  }
  /**
   * Returns 5 when the squares are not on one diagonal, 6 when a square strictly between them is
   * occupied, and 4 otherwise. The destination is not read, and a move to the same square reaches
   * the final branch and returns 4.
   */
  public int validateMove(int r1, int c1, int r2, int c2){
    if (r1 < r2)
    {
      if (c1 < c2)
      {
        if (r2 - r1 != c2 - c1) {
          return 5;
        }
        // Example: from (2,1) to (5,4) the loop checks (3,2) and (4,3).
        int j = c1;
        for (int i = r1 + 1; i < r2; i++)
        {
          j++;
          if (ChessGame.board[i][j] != null) {
            return 6;
          }
        }
        return 4;
      }
      if (r2 - r1 != c1 - c2) {
        return 5;
      }
      int j = c1;
      for (int i = r1 + 1; i < r2; i++)
      {
        j--;
        if (ChessGame.board[i][j] != null) {
          return 6;
        }
      }
      return 4;
    }
    if (c1 < c2)
    {
      if (r1 - r2 != c2 - c1) {
        return 5;
      }
      // When moving toward row 0, the scan starts beside the destination and walks back toward the
      // origin; from (5,1) to (2,4) it checks (3,3) and then (4,2).
      int j = c2;
      for (int i = r2 + 1; i < r1; i++)
      {
        j--;
        if (ChessGame.board[i][j] != null) {
          return 6;
        }
      }
      return 4;
    }
    if (r1 - r2 != c1 - c2) {
      return 5;
    }
    int j = c2;
    for (int i = r2 + 1; i < r1; i++)
    {
      j++;
      if (ChessGame.board[i][j] != null) {
        return 6;
      }
    }
    return 4;
  }
  
  /**
   * Runs the same diagonal test as validateMove but returns 1 when off the diagonal, 2 when
   * blocked and 0 when the path is clear.
   */
  public int checkPath(int r1, int c1, int r2, int c2) {
    if (r1 < r2)
    {
      if (c1 < c2)
      {
        if (r2 - r1 != c2 - c1) {
          return 1;
        }
        int j = c1;
        for (int i = r1 + 1; i < r2; i++)
        {
          j++;
          if (ChessGame.board[i][j] != null) {
            return 2;
          }
        }
        return 0;
      }
      if (r2 - r1 != c1 - c2) {
        return 1;
      }
      int j = c1;
      for (int i = r1 + 1; i < r2; i++)
      {
        j--;
        if (ChessGame.board[i][j] != null) {
          return 2;
        }
      }
      return 0;
    }
    if (c1 < c2)
    {
      if (r1 - r2 != c2 - c1) {
        return 1;
      }
      int j = c2;
      for (int i = r2 + 1; i < r1; i++)
      {
        j--;
        if (ChessGame.board[i][j] != null) {
          return 2;
        }
      }
      return 0;
    }
    if (r1 - r2 != c1 - c2) {
      return 1;
    }
    int j = c2;
    for (int i = r2 + 1; i < r1; i++)
    {
      j++;
      if (ChessGame.board[i][j] != null) {
        return 2;
      }
    }
    return 0;
  }
  
  public Move[] getAttacks(Piece[][] board, int row, int col) {
    Move[] moves = new Move[0];
    
    int j = col - 1;
    // The row steps only in the empty branch and the column steps in the loop update, so each pass
    // advances one diagonal square. The ray ends at the first occupied square, which is added only
    // if it holds the other side. From (4,4) the scan checks (3,3), (2,2), (1,1) and (0,0).
    for (int i = row - 1; (i >= 0) && (j >= 0); j--) {
      if (board[i][j] == null)
      {
        i--;
      }
      else
      {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    j = col + 1;
    for (int i = row - 1; (i >= 0) && (j <= 7); j++) {
      if (board[i][j] == null)
      {
        i--;
      }
      else
      {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    j = col - 1;
    for (int i = row + 1; (i <= 7) && (j >= 0); j--) {
      if (board[i][j] == null)
      {
        i++;
      }
      else
      {
        if (board[i][j].getSide() != getSide()) {
          moves = addMove(board, moves, new Move(row, col, i, j));
        }
        break;
      }
    }
    j = col + 1;
    for (int i = row + 1; (i <= 7) && (j <= 7); j++) {
      if (board[i][j] == null)
      {
        i++;
      }
      else
      {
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
    int i = row;
    int j = col;
    
    // Each ray adds only empty squares and stops before the first occupied square or at the edge;
    // from (7,2) on an empty board, the up-left ray adds (6,1) and (5,0).
    while ((i != 0) && (j != 0))
    {
      i--;
      j--;
      if (board[i][j] != null) {
        break;
      }
      moves = addMove(board, moves, new Move(row, col, i, j));
    }
    i = row;
    j = col;
    while ((i != 0) && (j != 7))
    {
      i--;
      j++;
      if (board[i][j] != null) {
        break;
      }
      moves = addMove(board, moves, new Move(row, col, i, j));
    }
    i = row;
    j = col;
    while ((i != 7) && (j != 0))
    {
      i++;
      j--;
      if (board[i][j] != null) {
        break;
      }
      moves = addMove(board, moves, new Move(row, col, i, j));
    }
    i = row;
    j = col;
    while ((i != 7) && (j != 7))
    {
      i++;
      j++;
      if (board[i][j] != null) {
        break;
      }
      moves = addMove(board, moves, new Move(row, col, i, j));
    }
    return moves;
  }
}
