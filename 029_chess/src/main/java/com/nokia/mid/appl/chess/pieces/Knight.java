/*
 * Represents the knight. validateMove and checkPath accept exactly the eight L-shaped offsets, two
 * squares on one axis and one on the other, and report them as 4/5 and 0/1. Neither method reads
 * any square, because a jump cannot be blocked. getAttacks and getMoves test the same eight
 * targets on the board passed in. They keep enemy-occupied targets as captures and empty targets
 * as quiet moves. No method here reads the static ChessGame.board.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

public class Knight
   extends Piece
{

   /**
    * The Piece constructor runs first, then the side and the display name are set; the name is
    * looked up through Localizer by string number.
    */
   public Knight(int side)
   {
      super(1, 2);
      setSide(side);
      setName(Localizer.getString(61));
   }

   //------------------------------------------------------------------------- Public members
    // Returns 4 for a knight jump, 5 otherwise
    public int validateMove(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Each test fixes one offset. Example: from (1, 0) to (3, 1), fromCol == toCol - 2 holds
        // because 1 == 1, and fromRow == toRow - 1 holds because 0 == 0, so 4 is returned. The
        // first four tests cover two columns and one row; the last four cover one column and two
        // rows.
        if (fromCol == toCol - 2 && fromRow == toRow + 1)
        {
            return 4;
        }

        if (fromCol == toCol - 2 && fromRow == toRow - 1)
        {
            return 4;
        }

        if (fromCol == toCol + 2 && fromRow == toRow + 1)
        {
            return 4;
        }

        if (fromCol == toCol + 2 && fromRow == toRow - 1)
        {
            return 4;
        }

        if (fromCol == toCol + 1 && fromRow == toRow - 2)
        {
            return 4;
        }

        if (fromCol == toCol + 1 && fromRow == toRow + 2)
        {
            return 4;
        }

        if (fromCol == toCol - 1 && fromRow == toRow - 2)
        {
            return 4;
        }

        if (fromCol == toCol - 1 && fromRow == toRow + 2)
        {
            return 4;
        }

        // A zero-length move, a straight or diagonal slide, or any other shape ends here.
        return 5;
    }

    // Returns 0 for a knight jump (nothing can block it), 1 otherwise
    public int checkPath(int fromCol, int fromRow, int toCol, int toRow)
    {
        // These are the same eight tests as validateMove in the same order, so the two methods
        // agree on which moves are jumps.
        if (fromCol == toCol - 2 && fromRow == toRow + 1)
        {
            return 0;
        }

        if (fromCol == toCol - 2 && fromRow == toRow - 1)
        {
            return 0;
        }

        if (fromCol == toCol + 2 && fromRow == toRow + 1)
        {
            return 0;
        }

        if (fromCol == toCol + 2 && fromRow == toRow - 1)
        {
            return 0;
        }

        if (fromCol == toCol + 1 && fromRow == toRow - 2)
        {
            return 0;
        }

        if (fromCol == toCol + 1 && fromRow == toRow + 2)
        {
            return 0;
        }

        if (fromCol == toCol - 1 && fromRow == toRow - 2)
        {
            return 0;
        }

        if (fromCol == toCol - 1 && fromRow == toRow + 2)
        {
            return 0;
        }

        // Any shape other than the eight jumps gives 1.
        return 1;
    }

    /**
     * Each target is bounds-checked before the board is read. A knight near an edge, such as one
     * at col 0, skips the col - 2 and col - 1 targets without indexing outside 0..7.
     */
    public Move[] getAttacks(Piece[][] board, int col, int row)
    {
        Move[] attacks = new Move[0];

        if (col - 2 >= 0 && row + 1 <= 7)
        {
            // A capture needs a piece on the target whose side differs from the knight's; own
            // pieces and empty squares add nothing.
            if (board[col - 2][row + 1] != null)
            {
                if (board[col - 2][row + 1].getSide() != getSide())
                {
                    // The array returned by addMove is stored back into attacks each time, because
                    // that returned array is the one that grows.
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col - 2, row + 1));
                }
            }
        }

        if (col - 2 >= 0 && row - 1 >= 0)
        {
            if (board[col - 2][row - 1] != null)
            {
                if (board[col - 2][row - 1].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col - 2, row - 1));
                }
            }
        }

        // Targets are tried in a fixed order: col - 2 with row ± 1, then col + 2 with row ± 1,
        // then col ∓ 1 with row ± 2. The result keeps this order.
        if (col + 2 <= 7 && row + 1 <= 7)
        {
            if (board[col + 2][row + 1] != null)
            {
                if (board[col + 2][row + 1].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col + 2, row + 1));
                }
            }
        }

        if (col + 2 <= 7 && row - 1 >= 0)
        {
            if (board[col + 2][row - 1] != null)
            {
                if (board[col + 2][row - 1].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col + 2, row - 1));
                }
            }
        }

        if (col - 1 >= 0 && row + 2 <= 7)
        {
            if (board[col - 1][row + 2] != null)
            {
                if (board[col - 1][row + 2].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col - 1, row + 2));
                }
            }
        }

        if (col - 1 >= 0 && row - 2 >= 0)
        {
            if (board[col - 1][row - 2] != null)
            {
                if (board[col - 1][row - 2].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col - 1, row - 2));
                }
            }
        }

        if (col + 1 <= 7 && row + 2 <= 7)
        {
            if (board[col + 1][row + 2] != null)
            {
                if (board[col + 1][row + 2].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col + 1, row + 2));
                }
            }
        }

        if (col + 1 <= 7 && row - 2 >= 0)
        {
            if (board[col + 1][row - 2] != null)
            {
                if (board[col + 1][row - 2].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, col + 1, row - 2));
                }
            }
        }

        return attacks;
    }

    /**
     * Quiet moves only: same eight targets and bounds checks as getAttacks, but a target is kept
     * when it is empty. Occupied squares of either side are skipped here.
     */
    public Move[] getMoves(Piece[][] board, int col, int row)
    {
        Move[] moves = new Move[0];

        // Example: a knight at (0, 0) passes only the checks for (2, 1) and (1, 2), so it gets at
        // most two moves.
        if (col - 2 >= 0 && row + 1 <= 7)
        {
            if (board[col - 2][row + 1] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col - 2, row + 1));
            }
        }

        if (col - 2 >= 0 && row - 1 >= 0)
        {
            if (board[col - 2][row - 1] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col - 2, row - 1));
            }
        }

        if (col + 2 <= 7 && row + 1 <= 7)
        {
            if (board[col + 2][row + 1] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col + 2, row + 1));
            }
        }

        if (col + 2 <= 7 && row - 1 >= 0)
        {
            if (board[col + 2][row - 1] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col + 2, row - 1));
            }
        }

        if (col - 1 >= 0 && row + 2 <= 7)
        {
            if (board[col - 1][row + 2] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col - 1, row + 2));
            }
        }

        if (col - 1 >= 0 && row - 2 >= 0)
        {
            if (board[col - 1][row - 2] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col - 1, row - 2));
            }
        }

        if (col + 1 <= 7 && row + 2 <= 7)
        {
            if (board[col + 1][row + 2] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col + 1, row + 2));
            }
        }

        if (col + 1 <= 7 && row - 2 >= 0)
        {
            if (board[col + 1][row - 2] == null)
            {
                moves = addMove(board,
                                moves,
                                new Move(col, row, col + 1, row - 2));
            }
        }

        // When no target qualifies, this returns the empty array created at the start, not null.
        return moves;
    }
}
