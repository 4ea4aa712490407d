/*
 * Represents the king. validateMove accepts any move of at most one square on each axis. checkPath
 * accepts the same moves, and also a two-square castling step when the castling conditions hold.
 * getMoves and getAttacks build the king's quiet moves and its captures on a board passed in.
 * checkPath and the two castling helpers read the static ChessGame.board. The helpers then ask
 * ChessGame.whitePlayer.grid for the opposing side's legal moves on a copied board, with the king
 * placed on each square it would cross.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.ChessGame;
import com.nokia.mid.appl.chess.Localizer;
import com.nokia.mid.appl.chess.Move;

/**
 * Castling relies on the isEnPassantable flag inherited from Piece, and that flag must be false on
 * both the king and the rook.
 */
public class King
   extends Piece
{

   public King(int side)
   {
      // The Piece constructor runs first, then the side and the display name are set; the name is
      // looked up through Localizer by string number.
      super(6, 6);
      setSide(side);
      setName(Localizer.getString(58));
   }

    // Returns 4 for a one-square step, 5 otherwise
    public int validateMove(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Only distance is checked, so staying on the same square also yields 4. Example: a move
        // from row 4 to row 6 differs by 2 and returns 5, so a castling step is rejected here and
        // is handled only in checkPath and getMoves.
        if (fromRow < toRow)
        {
            if (toRow - fromRow > 1)
            {
                return 5;
            }
        }
        else if (fromRow > toRow)
        {
            if (fromRow - toRow > 1)
            {
                return 5;
            }
        }

        // Columns are tested after rows, and a move that fails either axis returns 5 at once.
        if (fromCol < toCol)
        {
            if (toCol - fromCol > 1)
            {
                return 5;
            }
        }
        else if (fromCol > toCol)
        {
            if (fromCol - toCol > 1)
            {
                return 5;
            }
        }

        return 4;
    }

    // Returns 0 if the path is free, 1 if it is interrupted
    public int checkPath(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Castling: the king moves two squares towards a rook
        if (!isEnPassantable())
        {
            // Queen-side case: the rook must stand at index 0 of the same fromCol, and the three
            // squares in between must be empty. For fromRow 4 and toRow 2, those are rows 3, 2 and
            // 1.
            if (fromRow - 2 == toRow)
            {
                Piece rook = ChessGame.board[fromCol][0];

                if (rook != null)
                {
                    // The rook must be kind 3, be on the king's side and have its isEnPassantable
                    // flag false. If any test fails, control falls through to the plain distance
                    // checks below, where a two-square move returns 1.
                    if (rook.getKind() == 3 &&
                        rook.getSide() == getSide() &&
                        !rook.isEnPassantable() &&
                        ChessGame.board[fromCol][fromRow - 1] == null &&
                        ChessGame.board[fromCol][toRow] == null &&
                        ChessGame.board[fromCol][toRow - 1] == null)
                    {
                        // Castling is refused if a square the king uses is attacked
                        if (isQueenSideAttacked(fromCol, fromRow))
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                }
            }
            else if (fromRow + 2 == toRow)
            {
                // King-side case: the rook must be at index 7 and the square at fromRow + 1 must
                // be empty before the attack test runs.
                Piece rook = ChessGame.board[fromCol][7];

                if (rook != null)
                {
                    if (rook.getKind() == 3 &&
                        rook.getSide() == getSide() &&
                        !rook.isEnPassantable() &&
                        ChessGame.board[fromCol][fromRow + 1] == null)
                    {
                        // Castling is refused if a square the king uses is attacked
                        if (isKingSideAttacked(fromCol, fromRow))
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                }
            }
        }

        // Any move that is not an accepted castling is limited to one step per axis. This repeats
        // validateMove, with 1 in place of 5 and 0 in place of 4.
        if (fromRow < toRow)
        {
            if (toRow - fromRow > 1)
            {
                return 1;
            }
        }
        else if (fromRow > toRow)
        {
            if (fromRow - toRow > 1)
            {
                return 1;
            }
        }

        if (fromCol < toCol)
        {
            if (toCol - fromCol > 1)
            {
                return 1;
            }
        }
        else if (fromCol > toCol)
        {
            if (fromCol - toCol > 1)
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Lists captures only: each neighbouring square inside 0..7 that holds a piece of the other
     * side becomes a Move, while empty and friendly squares are skipped.
     */
    public Move[] getAttacks(Piece[][] board, int col, int row)
    {
        Move[] attacks = new Move[0];
        // The eight candidate steps go round the king starting at col - 1. Off-board candidates
        // are built as well and then dropped by the range checks in the loop.
        Move[] map = new Move[8];

        map[0] = new Move(col, row, col - 1, row);
        map[1] = new Move(col, row, col - 1, row + 1);
        map[2] = new Move(col, row, col, row + 1);
        map[3] = new Move(col, row, col + 1, row + 1);
        map[4] = new Move(col, row, col + 1, row);
        map[5] = new Move(col, row, col + 1, row - 1);
        map[6] = new Move(col, row, col, row - 1);
        map[7] = new Move(col, row, col - 1, row - 1);

        for (int i = 0; i < map.length; i++)
        {
            // Both target values are range-checked before the board is indexed, so a king on an
            // edge simply loses the candidates that would step off it.
            if (map[i].getToRow() >= 0 && map[i].getToRow() <= 7)
            {
                if (map[i].getToCol() >= 0 && map[i].getToCol() <= 7)
                {
                    if (board[map[i].getToRow()][map[i].getToCol()] != null)
                    {
                        if (board[map[i].getToRow()][map[i].getToCol()].getSide() != getSide())
                        {
                            // The array returned by addMove is stored back each time, because that
                            // returned array is the one that grows.
                            attacks = addMove(board,
                                              attacks,
                                              new Move(col,
                                                       row,
                                                       map[i].getToRow(),
                                                       map[i].getToCol()));
                        }
                    }
                }
            }
        }

        return attacks;
    }

    /**
     * Castling steps come first, then single steps onto empty neighbouring squares. Captures are
     * not included here and come from getAttacks.
     */
    public Move[] getMoves(Piece[][] board, int col, int row)
    {
        Move[] moves = new Move[0];
        Move[] map = new Move[8];

        // Handle castling
        if (!isEnPassantable())
        {
            // ~~~~~~~~ Queen side castling
            if (board[col][0] != null && 
                board[col][0].getKind() == 3 && 
                board[col][0].getSide() == getSide() && 
                !board[col][0].isEnPassantable() &&
                board[col][row - 1] == null && 
                board[col][row - 2] == null &&
                board[col][row - 3] == null && 
                !isQueenSideAttacked(col, row))
            {
                // The null test comes first in the && chain, so getKind is never called on an
                // empty square. Queen-side castling also needs indexes row - 1 to row - 3 empty
                // and isQueenSideAttacked false, and it moves the king two steps toward index 0.
                moves = addMove(board, moves, new Move(col, row, col, row - 2));
            }

            // ~~~~~~~~~~~ King side castling
            if (board[col][7] != null && 
                board[col][7].getKind() == 3 &&
                board[col][7].getSide() == getSide() && 
                !board[col][7].isEnPassantable() &&
                board[col][row + 1] == null && 
                board[col][row + 2] == null && 
                !isKingSideAttacked(col, row))
            {
                // King-side castling needs the rook at index 7, both row + 1 and row + 2 empty,
                // and isKingSideAttacked false.
                moves = addMove(board, moves, new Move(col, row, col, row + 2));
            }
        }

        // Same eight-neighbour layout as getAttacks, so both methods test the same squares.
        map[0] = new Move(col, row, col - 1, row);
        map[1] = new Move(col, row, col - 1, row + 1);
        map[2] = new Move(col, row, col, row + 1);
        map[3] = new Move(col, row, col + 1, row + 1);
        map[4] = new Move(col, row, col + 1, row);
        map[5] = new Move(col, row, col + 1, row - 1);
        map[6] = new Move(col, row, col, row - 1);
        map[7] = new Move(col, row, col - 1, row - 1);

        for (int i = 0; i < map.length; i++)
        {
            if (map[i].getToRow() >= 0 && map[i].getToRow() <= 7)
            {
                if (map[i].getToCol() >= 0 && map[i].getToCol() <= 7)
                {
                    // Only empty targets are added; an occupied neighbour of either side is left
                    // out here.
                    if (board[map[i].getToRow()][map[i].getToCol()] == null)
                    {
                        moves = addMove(board,
                                        moves,
                                        new Move(col,
                                                 row,
                                                 map[i].getToRow(),
                                                 map[i].getToCol()));
                    }
                }
            }
        }

        return moves;
    }

    //------------------------------------------------------------------------- Private members
    private boolean isQueenSideAttacked(int col, int row)
    {
        // Side 0 maps to 1, and any other side maps to 0.
        int oppSide = (getSide() == 0) ?
            1 : 0;
        // The extra placements below are written into the array returned by copyBoard, not into
        // ChessGame.board.
        Piece[][] testBoard =
            ChessGame.copyBoard(ChessGame.board);

        // The king is also placed on the two squares it crosses toward index 0 while staying on
        // its own square. Capture lists such as getAttacks only report squares that hold an enemy
        // piece, so this lets moves onto those squares show up.
        testBoard[col][row - 1] = testBoard[col][row];
        testBoard[col][row - 2] = testBoard[col][row];

        // whitePlayer's grid (its MoveSearcher) is used for either side; oppSide is passed as the side whose
        // moves are produced.
        Move[] moves =
            ChessGame.whitePlayer.grid.legalMovesFor(testBoard, oppSide);

        // Returns true at the first opposing move whose destination values match the king's square
        // or either crossed square, compared as they are read here. An empty move list gives
        // false.
        for (int i = 0; i < moves.length; i++)
        {
            int checkRow = moves[i].getToRow();
            int checkCol = moves[i].getToCol();

            if (checkRow == col)
            {
                if (checkCol == row ||
                    checkCol == (row - 1) ||
                    checkCol == (row - 2))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    private boolean isKingSideAttacked(int col, int row)
    {
        int oppSide = (getSide() == 0) ?
            1 : 0;
        Piece[][] testBoard =
            ChessGame.copyBoard(ChessGame.board);

        // Mirror of the queen-side probe toward index 7: the king is put on row + 1 and row + 2 as
        // well.
        testBoard[col][row + 1] = testBoard[col][row];
        testBoard[col][row + 2] = testBoard[col][row];

        Move[] moves =
            ChessGame.whitePlayer.grid.legalMovesFor(testBoard, oppSide);

        // Same scan as the queen side, with row + 1 and row + 2 as the crossed squares; the first
        // match returns true.
        for (int i = 0; i < moves.length; i++)
        {
            int checkRow = moves[i].getToRow();
            int checkCol = moves[i].getToCol();

            if (checkRow == col)
            {
                if (checkCol == row ||
                    checkCol == (row + 1) ||
                    checkCol == (row + 2))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
