/*
 * Represents the queen as a combination of straight and diagonal lines. validateMove and checkPath
 * first sort a request into the straight case (same column or same row) or the diagonal case. They
 * then walk the static ChessGame.board square by square between the two ends, through the private
 * helpers. The two methods differ in their result codes and in whether a straight line's
 * destination square is tested. getAttacks and getMoves work on a board passed in instead. They
 * cast eight rays from the queen, and each ray stops at the first piece, which counts as a capture
 * when it belongs to the other side.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

public class Queen
   extends Piece
{

   /**
    * The Piece constructor runs first, then the side and the display name are set; the name is
    * looked up through Localizer by string number.
    */
   public Queen(int side)
   {
      super(4, 5);
      setSide(side);
      setName(Localizer.getString(96));
   }

   // Returns 4 for a valid move, 5 for an invalid one, 6 if the path is blocked
   public int validateMove(int fromCol, int fromRow, int toCol, int toRow)
   {
        int moveStatus;

        // A request with the same column or the same row, including from equal to to, takes the
        // straight branch. Everything else goes to getDiagonalCode, which returns 5 when the
        // distances on the two axes differ.
        if (fromCol == toCol || fromRow == toRow)
        {
            moveStatus = getStraightCode(fromCol, fromRow, toCol, toRow);
        }
        else
        {
            moveStatus = getDiagonalCode(fromCol, fromRow, toCol, toRow);
        }

        return moveStatus;
    }

    // Returns 0 if the path is free, non-zero otherwise
    public int checkPath(int fromCol, int fromRow, int toCol, int toRow)
    {
        int pathStatus;

        // Same split as validateMove. A diagonal with unequal distances gives 1 and a blocked
        // diagonal gives 2, while a blocked straight line gives 1.
        if (fromCol == toCol || fromRow == toRow)
        {
            pathStatus = getStraightPathStatus(fromCol, fromRow, toCol, toRow);
        }
        else
        {
            pathStatus = getDiagonalPathStatus(fromCol, fromRow, toCol, toRow);
        }

        return pathStatus;
    }

    /**
     * Rays run left, right, down and up along the two indexes, then along the four diagonals. Each
     * ray ends at the first piece, which is added only if its side differs, so nothing behind a
     * blocker is ever reported.
     */
    public Move[] getAttacks(Piece[][] board, int col, int row)
    {
        Move[] attacks = new Move[0];
        int ptrCol;
        int ptrRow;

        ptrCol = col - 1;
        ptrRow = row;
        // The loop conditions keep ptrCol and ptrRow in 0..7, so the board is read only on valid
        // squares.
        while (ptrCol >= 0)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol--;
        }

        ptrCol = col + 1;
        ptrRow = row;
        while (ptrCol <= 7)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol++;
        }

        ptrCol = col;
        ptrRow = row - 1;
        while (ptrRow >= 0)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrRow--;
        }

        ptrCol = col;
        ptrRow = row + 1;
        while (ptrRow <= 7)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrRow++;
        }

        // A diagonal ray stops when either index leaves the board, hence the two-part conditions.
        // For example, a queen at (0, 3) ends both rays toward col - 1 at once.
        ptrCol = col - 1;
        ptrRow = row - 1;
        while (ptrCol >= 0 && ptrRow >= 0)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol--;
            ptrRow--;
        }

        ptrCol = col - 1;
        ptrRow = row + 1;
        while (ptrCol >= 0 && ptrRow <= 7)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol--;
            ptrRow++;
        }

        ptrCol = col + 1;
        ptrRow = row - 1;
        while (ptrCol <= 7 && ptrRow >= 0)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol++;
            ptrRow--;
        }

        ptrCol = col + 1;
        ptrRow = row + 1;
        while (ptrCol <= 7 && ptrRow <= 7)
        {
            if (board[ptrCol][ptrRow] != null)
            {
                if (board[ptrCol][ptrRow].getSide() != getSide())
                {
                    attacks = addMove(board,
                                      attacks,
                                      new Move(col, row, ptrCol, ptrRow));
                }

                break;
            }

            ptrCol++;
            ptrRow++;
        }

        return attacks;
    }

    /**
     * Collects the empty squares up to the first piece on each of the eight lines, diagonals first
     * and straight lines second. Occupied squares are never added, so captures come only from
     * getAttacks.
     */
    public Move[] getMoves(Piece[][] board, int col, int row)
    {
        Move[] moves = new Move[0];
        int ptrCol;
        int ptrRow;

        // Check DOWN-LEFT
        ptrCol = col;
        ptrRow = row;
        // The edge test runs before each step, so the pointer stays in 0..7. A queen already on
        // col 0 or row 0 adds nothing in this direction.
        while (true)
        {
            // Break on edges
            if (ptrCol == 0 || ptrRow == 0)
            {
                break;
            }

            // Move
            ptrCol--;
            ptrRow--;

            // Try to move
            // Stop if path is blocked
            if (board[ptrCol][ptrRow] != null)
            {
                break;
            }

            // This is reached only for an empty square, so the move is a quiet one.
            moves = addMove(board, moves, new Move(col, row, ptrCol, ptrRow));
        }

        // Check UP-LEFT
        ptrCol = col;
        ptrRow = row;
        while (true)
        {
            // Break on edges
            if (ptrCol == 0 || ptrRow == 7)
            {
                break;
            }

            // Move
            ptrCol--;
            ptrRow++;

            // Try to move
            // Stop if path is blocked
            if (board[ptrCol][ptrRow] != null)
            {
                break;
            }

            moves = addMove(board, moves, new Move(col, row, ptrCol, ptrRow));
        }

        // Check DOWN-RIGHT
        ptrCol = col;
        ptrRow = row;
        while (true)
        {
            // Break on edges
            if (ptrCol == 7 || ptrRow == 0)
            {
                break;
            }

            // Move
            ptrCol++;
            ptrRow--;

            // Try to move
            // Stop if path is blocked
            if (board[ptrCol][ptrRow] != null)
            {
                break;
            }

            moves = addMove(board, moves, new Move(col, row, ptrCol, ptrRow));
        }

        // Check UP-RIGHT
        ptrCol = col;
        ptrRow = row;
        while (true)
        {
            // Break on edges
            if (ptrCol == 7 || ptrRow == 7)
            {
                break;
            }

            // Move
            ptrCol++;
            ptrRow++;

            // Try to move
            // Stop if path is blocked
            if (board[ptrCol][ptrRow] != null)
            {
                break;
            }
            
            moves = addMove(board, moves, new Move(col, row, ptrCol, ptrRow));
        }

        // Move ptr to col 0
        ptrCol = 0;
        // Here ptrCol serves only as the loop bound and ptrRow stays on the queen's row. With col
        // 0 the start value -1 fails the test at once and no move is added.
        ptrRow = row;
        // Walk from [column - 1] to 0
        for (int i = col - 1; i >= ptrCol; i--)
        {
            // Try move
            if (board[i][ptrRow] != null)
            {
                break;
            }

            // Check move
            moves = addMove(board, moves, new Move(col, row, i, ptrRow));
        }

        // Move ptr to col 7
        ptrCol = 7;
        // Same pattern toward index 7. For col 7 the start value 8 exceeds the bound, so the loop
        // does not run.
        ptrRow = row;
        // Walk from [column + 1] to 7
        for (int i = col + 1; i <= ptrCol; i++)
        {
            // Try move
            if (board[i][ptrRow] != null)
            {
                break;
            }

            // Check move
            moves = addMove(board, moves, new Move(col, row, i, ptrRow));
        }

        // Move ptr to row 0
        ptrCol = col;
        // Vertical walk with the column fixed and i as the moving row. With row 0 nothing is
        // added.
        ptrRow = 0;
        // Walk from [row - 1] to 0
        for (int i = row - 1; i >= ptrRow; i--)
        {
            // Try move
            if (board[ptrCol][i] != null)
            {
                break;
            }

            // Check move
            moves = addMove(board, moves, new Move(col, row, ptrCol, i));
        }

        // Move ptr to row 7
        ptrCol = col;
        // Same pattern toward row 7, stopping at the first occupied square.
        ptrRow = 7;
        // Walk from [row + 1] to 7
        for (int i = row + 1; i <= ptrRow; i++)
        {
            // Try move
            if (board[ptrCol][i] != null)
            {
                break;
            }

            // Check move
            moves = addMove(board, moves, new Move(col, row, ptrCol, i));
        }

        // The array lists the four diagonals, then the four straight lines, each from the nearest
        // square outward.
        return moves;
    }

    //------------------------------------------------------------------------- Private members
    private int getDiagonalCode(int fromCol, int fromRow, int toCol, int toRow)
    {
        // The distances on the two axes must match or 5 is returned. Then every square strictly
        // between the ends is checked, and the first occupied one gives 6. The destination itself
        // is not examined, so a move onto an occupied square can still return 4.
        int ptrCol = 0;
        int ptrRow = 0;

        if (fromCol < toCol)
        {
            if (fromRow < toRow)
            {
                if (toCol - fromCol != toRow - fromRow)
                {
                    return 5;
                }

                // Walk from the source end. Example: from (1, 1) to (4, 4), the loop checks (2, 2)
                // and (3, 3) and stops when ptrCol reaches 4.
                ptrCol = fromCol + 1;
                ptrRow = fromRow;
                while (ptrCol < toCol)
                {
                    ptrRow++;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 6;
                    }

                    ptrCol++;
                }
            }
            else
            {
                if (toCol - fromCol != fromRow - toRow)
                {
                    return 5;
                }

                // Same walk with the row falling. Example: from (1, 4) to (3, 2), only (2, 3) is
                // checked.
                ptrCol = fromCol + 1;
                ptrRow = fromRow;
                while (ptrCol < toCol)
                {
                    ptrRow--;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 6;
                    }

                    ptrCol++;
                }
            }
        }
        else
        {
            if (fromRow < toRow)
            {
                if (fromCol - toCol != toRow - fromRow)
                {
                    return 5;
                }

                // When the target column is smaller, the walk starts from the target end. Example:
                // from (5, 2) to (2, 5) it starts at ptrCol 3, ptrRow 5 and checks (3, 4), then
                // (4, 3).
                ptrCol = toCol + 1;
                ptrRow = toRow;
                while (ptrCol < fromCol)
                {
                    ptrRow--;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 6;
                    }

                    ptrCol++;
                }
            }
            else
            {
                if (fromCol - toCol != fromRow - toRow)
                {
                    return 5;
                }

                // Both indexes fall in this case. Example: from (4, 4) to (1, 1), the walk starts
                // at ptrCol 2 and checks (2, 2), then (3, 3).
                ptrCol = toCol + 1;
                ptrRow = toRow;
                while (ptrCol < fromCol)
                {
                    ptrRow++;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 6;
                    }

                    ptrCol++;
                }
            }
        }

        return 4;
    }

    private int getStraightCode(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Only squares strictly between the ends are checked, starting next to the destination and
        // moving toward the source. Example: from (0, 0) to (0, 3), rows 2 and then 1 are read.
        // Equal ends skip both loops and give 4.
        if (fromCol == toCol)
        {
            if (fromRow < toRow)
            {
                for (int i = toRow - 1; i > fromRow; i--)
                {
                    if (ChessGame.board[fromCol][i] != null)
                    {
                        return 6;
                    }
                }
            }
            else
            {
                for (int i = toRow + 1; i < fromRow; i++)
                {
                    if (ChessGame.board[fromCol][i] != null)
                    {
                        return 6;
                    }
                }
            }

            return 4;
        }

        // Row-wise counterpart: the same walk over the column index, with fromRow fixed.
        if (fromRow == toRow)
        {
            if (fromCol < toCol)
            {
                for (int i = toCol - 1; i > fromCol; i--)
                {
                    if (ChessGame.board[i][fromRow] != null)
                    {
                        return 6;
                    }
                }
            }
            else
            {
                for (int i = toCol + 1; i < fromCol; i++)
                {
                    if (ChessGame.board[i][fromRow] != null)
                    {
                        return 6;
                    }
                }
            }

            return 4;
        }

        // Reached only for a request on neither line, and validateMove never sends such a request
        // here.
        return 5;
    }

    private int getDiagonalPathStatus(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Same shape and walks as getDiagonalCode, returning 1 for unequal distances, 2 for a
        // blocked path and 0 for a clear one, in place of 5, 6 and 4.
        int ptrCol = 0;
        int ptrRow = 0;

        if (fromCol < toCol)
        {
            if (fromRow < toRow)
            {
                if (toCol - fromCol != toRow - fromRow)
                {
                    return 1;
                }

                ptrCol = fromCol + 1;
                ptrRow = fromRow;
                while (ptrCol < toCol)
                {
                    ptrRow++;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 2;
                    }

                    ptrCol++;
                }
            }
            else
            {
                if (toCol - fromCol != fromRow - toRow)
                {
                    return 1;
                }

                ptrCol = fromCol + 1;
                ptrRow = fromRow;
                while (ptrCol < toCol)
                {
                    ptrRow--;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 2;
                    }

                    ptrCol++;
                }
            }
        }
        else
        {
            if (fromRow < toRow)
            {
                if (fromCol - toCol != toRow - fromRow)
                {
                    return 1;
                }

                ptrCol = toCol + 1;
                ptrRow = toRow;
                while (ptrCol < fromCol)
                {
                    ptrRow--;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 2;
                    }

                    ptrCol++;
                }
            }
            else
            {
                if (fromCol - toCol != fromRow - toRow)
                {
                    return 1;
                }

                ptrCol = toCol + 1;
                ptrRow = toRow;
                while (ptrCol < fromCol)
                {
                    ptrRow++;

                    if (ChessGame.board[ptrCol][ptrRow] != null)
                    {
                        return 2;
                    }

                    ptrCol++;
                }
            }
        }

        return 0;
    }

    private int getStraightPathStatus(int fromCol, int fromRow, int toCol, int toRow)
    {
        // These loops start at the destination itself and stop just before the source, so an
        // occupied target also returns 1. Example: from (0, 0) to (0, 3), rows 3, 2 and 1 are
        // read.
        if (fromCol == toCol)
        {
            if (fromRow < toRow)
            {
                for (int i = toRow; i != fromRow; i--)
                {
                    if (ChessGame.board[fromCol][i] != null)
                    {
                        return 1;
                    }
                }
            }
            else
            {
                // When the two rows are equal, this loop body is skipped and 0 is returned.
                for (int i = toRow; i != fromRow; i++)
                {
                    if (ChessGame.board[fromCol][i] != null)
                    {
                        return 1;
                    }
                }
            }
            return 0;
        }

        // Row-wise counterpart over the column index, again including the destination square.
        if (fromRow == toRow)
        {
            if (fromCol < toCol)
            {
                for (int i = toCol; i != fromCol; i--)
                {
                    if (ChessGame.board[i][fromRow] != null)
                    {
                        return 1;
                    }
                }
            }
            else
            {
                for (int i = toCol; i != fromCol; i++)
                {
                    if (ChessGame.board[i][fromRow] != null)
                    {
                        return 1;
                    }
                }
            }

            return 0;
        }

        // Reached only for a request on neither line, and checkPath never sends such a request
        // here.
        return 1;
    }
}
