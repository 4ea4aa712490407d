/*
 * Implements pawn movement for both sides. Direction comes from comparing this piece's side with
 * ChessGame.whitePlayer.getSize(): that side advances toward row 0 from start row 6, and the other
 * side advances toward row 7 from start row 1. validateMove accepts only a diagonal step and
 * checkPath only straight advances, both against the static ChessGame.board. getMoves and
 * getAttacks build Move lists on the board they are given.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

public class Pawn extends Piece {
  public Pawn(int side){
    super(0, 1);

    setSide(side);
    setName(Localizer.getString(85));
  }
  /**
   * Returns 4 for a step of one row forward and one column sideways and 5 for anything else; the
   * contents of neither square are read here.
   */
  public int validateMove(int r1, int c1, int r2, int c2){
    if (ChessGame.whitePlayer.getSize() == getSide())
    {
      if (r1 - 1 != r2) {
        return 5;
      }
      if ((c1 == c2 - 1) || (c1 == c2 + 1)) {
        return 4;
      }
    }
    else
    {
      if (r1 + 1 != r2) {
        return 5;
      }
      if ((c1 == c2 - 1) || (c1 == c2 + 1)) {
        return 4;
      }
    }
    return 5;
  }
  
  /**
   * Returns 0 for a straight advance of one row, or of two rows from the start row when the square
   * passed over is empty, and 1 otherwise; the destination square is not read. Example: (6,3) to
   * (4,3) returns 0 only if (5,3) is empty.
   */
  public int checkPath(int r1, int c1, int r2, int c2) {
    if (c1 != c2) {
      return 1;
    }
    if (ChessGame.whitePlayer.getSize() == getSide()) {
      if (r1 - 1 == r2) {
        return 0;
      }
      if (r1 - 2 == r2)
      {
        if (r1 != 6) {
          return 1;
        }
        if (ChessGame.board[(r1 - 1)][c1] != null) {
          return 1;
        }
        return 0;
      }
      if (r1 < r2) {
        return 1;
      }
    }
    else
    {
      if (r1 + 1 == r2) {
        return 0;
      }
      if (r1 + 2 == r2)
      {
        if (r1 != 1) {
          return 1;
        }
        if (ChessGame.board[(r1 + 1)][c1] != null) {
          return 1;
        }
        return 0;
      }
      if (r1 > r2) {
        return 1;
      }
    }
    return 1;
  }
  
  /**
   * A diagonal is offered either when it holds an opposing piece, or when it is empty, this pawn is
   * on row 3 (row 4 for the other side) and the piece beside it on the same row is an opposing
   * piece that has moved. The two cases need
   * opposite contents on the diagonal square, so they never both add the same move.
   */
  public Move[] getAttacks(Piece[][] board, int row, int col) {
    Move[] moves = new Move[0];
    if (ChessGame.whitePlayer.getSize() == getSide())
    {
      // This row guard keeps row - 1 on the board, and the column guards do the same for the
      // squares to either side.
      if (row != 0)
      {
        if (col != 0)
        {
          // A plain capture counts only when the diagonal square holds a piece whose side equals
          // ChessGame.blackPlayer.getSize().
          if (board[(row - 1)][(col - 1)] != null)
          {
            if (board[(row - 1)][(col - 1)].getSide() == ChessGame.blackPlayer.getSize()) {
              moves = addMove(board, moves, new Move(row, col, row - 1, col - 1));
            }
          }
        }
        if (col != 7)
        {
          if (board[(row - 1)][(col + 1)] != null)
          {
            if (board[(row - 1)][(col + 1)].getSide() == ChessGame.blackPlayer.getSize()) {
              moves = addMove(board, moves, new Move(row, col, row - 1, col + 1));
            }
          }
        }
        if (col != 0) {
          // In this case the diagonal square is empty and this pawn is on row 3, and hasMoved is
          // the only test made on the piece beside it.
          if (board[row - 1][col - 1] == null) {
            if (board[row][col - 1] != null) {
              if (row == 3 && board[row][col - 1].hasMoved()) {
                if (board[row][col - 1].getSide() == ChessGame.blackPlayer.getSize()) {
                  moves = addMove(board, moves, new Move(row, col, row - 1, col - 1));
                }
              }
            }
          }
        }
        if (col != 7) {
          if (board[row - 1][col + 1] == null) {
            if (board[row][col + 1] != null) {
              if (row == 3 && board[row][col + 1].hasMoved()) {
                if (board[row][col + 1].getSide() == ChessGame.blackPlayer.getSize()) {
                  moves = addMove(board, moves, new Move(row, col, row - 1, col + 1));
                }
              }
            }
          }
        }
      }
    }
    else if (row != 7)
    {
      // Mirrors the branch above for the side moving toward row 7, capturing pieces whose side
      // equals ChessGame.whitePlayer.getSize() and taking the empty-diagonal case from row 4.
      if (col != 0)
      {
        if (board[(row + 1)][(col - 1)] != null)
        {
          if (board[(row + 1)][(col - 1)].getSide() == ChessGame.whitePlayer.getSize()) {
            moves = addMove(board, moves, new Move(row, col, row + 1, col - 1));
          }
        }
      }
      if (col != 7)
      {
        if (board[(row + 1)][(col + 1)] != null)
        {
          if (board[(row + 1)][(col + 1)].getSide() == ChessGame.whitePlayer.getSize()) {
            moves = addMove(board, moves, new Move(row, col, row + 1, col + 1));
          }
        }
      }
      if (col != 0) {
        if (board[row + 1][col - 1] == null) {
          if (board[row][col - 1] != null) {
            if (row == 4 && board[row][col - 1].hasMoved()) {
              if (board[row][col - 1].getSide() == ChessGame.whitePlayer.getSize()) {
                moves = addMove(board, moves, new Move(row, col, row + 1, col - 1));
              }
            }
          }
        }
      }
      if (col != 7) {
        if (board[row + 1][col + 1] == null) {
          if (board[row][col + 1] != null) {
            if (row == 4 && board[row][col + 1].hasMoved()) {
              if (board[row][col + 1].getSide() == ChessGame.whitePlayer.getSize()) {
                moves = addMove(board, moves, new Move(row, col, row + 1, col + 1));
              }
            }
          }
        }
      }
    }
    return moves;
  }
  
  public Move[] getMoves(Piece[][] board, int row, int col) {
    Move[] moves = new Move[0];
    if (ChessGame.whitePlayer.getSize() == getSide())
    {
      if (row != 0)
      {
        if (board[row - 1][col] == null) {
          moves = addMove(board, moves, new Move(row, col, row - 1, col));
        }
        // The double step is tried only from row 6, so row - 2 is 4 and stays on the board. With
        // (5,4) and (4,4) empty, a pawn at (6,4) gets the double step first in the list, because
        // addMove prepends.
        if (row == 6 && board[row - 1][col] == null && board[row - 2][col] == null) {
          moves = addMove(board, moves, new Move(row, col, row - 2, col));
        }
      }
    }
    else if (row != 7)
    {
      if (board[row + 1][col] == null) {
        moves = addMove(board, moves, new Move(row, col, row + 1, col));
      }
      if (row == 1 && board[row + 1][col] == null && board[row + 2][col] == null) {
        moves = addMove(board, moves, new Move(row, col, row + 2, col));
      }
    }
    return moves;
  }
}
