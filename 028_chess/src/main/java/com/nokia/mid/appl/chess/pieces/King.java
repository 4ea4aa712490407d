package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.Board;
import com.nokia.mid.appl.chess.Move;
import com.nokia.mid.appl.chess.Strings;

/**
 * King piece. validateMove and checkMove accept any step of at most one row and one column.
 * checkMove and getQuietMoves also handle the two-column castling move.
 */
public class King extends Piece {

    public King(int iColour) {
        super(6, 6);
        this.setColour(iColour);
        this.setName(Strings.getString(60));

    }

    /**
     * Returns 5 when the row or column distance is more than one, and 4 otherwise. A zero-distance
     * move also gets 4. A two-column castling move gets 5 here, because only distance is checked.
     */
    public int validateMove(int startRow, int startColumn, int endRow, int endColumn) {
        // is the move an ok move for this piece?
        if (startColumn < endColumn) {
            if (endColumn - startColumn > 1) {
                return 5;
            }
        } else if (startColumn > endColumn) {
            if (startColumn - endColumn > 1) {
                return 5;
            }
        }
        if (startRow < endRow) {
            if (endRow - startRow > 1) {
                return 5;
            }
        } else if (startRow > endRow) {
            if (startRow - endRow > 1) {
                return 5;
            }
        }
        return 4;
        // no special checks necessary
    }

    /**
     * Returns 0 for an allowed move and 1 otherwise. Castling is tried first. If its conditions
     * are not met, the two-column move falls through to the distance checks below, which reject it
     * with 1.
     */
    public int checkMove(int startRow, int startColumn, int endRow, int endColumn) {
        // check if king is castling
        Piece castlePiece;
        // Castling needs an unmoved king and an unmoved type 3 piece of the same colour on column
        // 0 or 7 of the king's row.
        if (!hasMoved()) {
            if ((startColumn - 2) == endColumn) {//castling on left
                castlePiece = Board.squares[startRow][0];
                if (castlePiece != null) {
                    if (castlePiece.getType() == 3 && castlePiece.getColour() == getColour() && !castlePiece.hasMoved()) {
                        // there are no pieces in between
                        if (Board.squares[startRow][startColumn - 1] == null && Board.squares[startRow][endColumn] == null && Board.squares[startRow][endColumn - 1] == null) {
                            // A clear path is not enough. If the opponent reaches the king's
                            // square or a square it crosses, castling returns 1 at once instead of
                            // falling through.
                            if (isLeftPathAttacked(startRow, startColumn)) {
                                return 1;
                            }
                            return 0;
                        }
                    }
                }
            } else if ((startColumn + 2) == endColumn) {// castling on right
                castlePiece = Board.squares[startRow][7];
                if (castlePiece != null) {
                    if (castlePiece.getType() == 3 && castlePiece.getColour() == getColour() && !castlePiece.hasMoved()) {
                        // there are no pieces in between
                        if (Board.squares[startRow][startColumn + 1] == null && Board.squares[startRow][endColumn] == null) {
                            if (isRightPathAttacked(startRow, startColumn)) {
                                return 1;
                            }
                            return 0;
                        }
                    }
                }
            }
        }


        if (startColumn < endColumn) {
            if (endColumn - startColumn > 1) {
                return 1;
            }
        } else if (startColumn > endColumn) {
            if (startColumn - endColumn > 1) {
                return 1;
            }
        }
        if (startRow < endRow) {
            if (endRow - startRow > 1) {
                return 1;
            }
        } else if (startRow > endRow) {
            if (startRow - endRow > 1) {
                return 1;
            }
        }
        return 0;
        // no special checks necessary
    }

    /**
     * Only occupied neighbours of the other colour are collected. Empty neighbours are left to
     * getQuietMoves.
     */
    public Move[] getCaptureMoves(Piece squares[][], int row, int column) {
        Move moves[] = new Move[0];
        Move possibleMoves[] = new Move[8];
        possibleMoves[0] = new Move(row, column, row - 1, column);
        possibleMoves[1] = new Move(row, column, row - 1, column + 1);
        possibleMoves[2] = new Move(row, column, row, column + 1);
        possibleMoves[3] = new Move(row, column, row + 1, column + 1);
        possibleMoves[4] = new Move(row, column, row + 1, column);
        possibleMoves[5] = new Move(row, column, row + 1, column - 1);
        possibleMoves[6] = new Move(row, column, row, column - 1);
        possibleMoves[7] = new Move(row, column, row - 1, column - 1);

        // Each candidate is limited to rows and columns 0..7 before squares is indexed, so a king
        // on an edge skips the off-board neighbours instead of throwing.
        for (int i = 0; i < possibleMoves.length; i++) {
            if (possibleMoves[i].getFromRow() >= 0 && possibleMoves[i].getFromRow() <= 7 && possibleMoves[i].getFromColumn() >= 0 && possibleMoves[i].getFromColumn() <= 7) {
                if (squares[possibleMoves[i].getFromRow()][possibleMoves[i].getFromColumn()] != null) {
                    if (squares[possibleMoves[i].getFromRow()][possibleMoves[i].getFromColumn()].getColour() != this.getColour()) {
                        moves = addMove(squares, moves, new Move(row, column, possibleMoves[i].getFromRow(), possibleMoves[i].getFromColumn()));
                    }
                }
            }
        }
        return moves;
    }

    /**
     * Generates an array containing all possibles moves this piece could move
     * to.
     *
     * @param squares Array containing all squares on chessboard.
     * @param row Internal represenation of this piece in chessboard.
     * @param column Internal represenation of this piece in chessboard.
     * @return Array containing possible moves.
     */
    public Move[] getQuietMoves(Piece squares[][], int row, int column) {
        Move moves[] = new Move[0];
        Move possibleMoves[] = new Move[8];

        // Let's check first if castling on the left or right are possible

        // if king has not moved from start point and the castling piece has not moved and there are no pieces in between, castling is possible
        // We must just check, if this move is not a move that puts the king in check
        if (!hasMoved()) {
            // Indexes column - 3 and column + 2 without bounds checks, so it relies on an unmoved
            // king standing far enough from both edges. With the king on column 4, columns 3, 2
            // and 1 must be empty for the left side, and 5 and 6 for the right.
            if ((squares[row][0] != null) && (squares[row][0].getType() == 3) && (squares[row][0].getColour() == getColour()) && (!squares[row][0].hasMoved())) {
                if ((squares[row][column - 1] == null) && (squares[row][column - 2] == null) && (squares[row][column - 3] == null)) {// there can't be other pieces
                    if (!isLeftPathAttacked(row, column)) {
                        moves = addMove(squares, moves, new Move(row, column, row, column - 2));
                    }
                }
            }
            if ((squares[row][7] != null) && (squares[row][7].getType() == 3) && (squares[row][7].getColour() == getColour()) && (!squares[row][7].hasMoved())) {
                if ((squares[row][column + 1] == null) && (squares[row][column + 2] == null)) {// there can't be other pieces
                    if (!isRightPathAttacked(row, column)) {
                        moves = addMove(squares, moves, new Move(row, column, row, column + 2));
                    }
                }
            }
        }

        // Ordinary one-step moves are added after any castling moves, so castling entries come
        // first in the returned array.
        possibleMoves[0] = new Move(row, column, row - 1, column);
        possibleMoves[1] = new Move(row, column, row - 1, column + 1);
        possibleMoves[2] = new Move(row, column, row, column + 1);
        possibleMoves[3] = new Move(row, column, row + 1, column + 1);
        possibleMoves[4] = new Move(row, column, row + 1, column);
        possibleMoves[5] = new Move(row, column, row + 1, column - 1);
        possibleMoves[6] = new Move(row, column, row, column - 1);
        possibleMoves[7] = new Move(row, column, row - 1, column - 1);

        for (int i = 0; i < possibleMoves.length; i++) {
            if (possibleMoves[i].getFromRow() >= 0 && possibleMoves[i].getFromRow() <= 7 && possibleMoves[i].getFromColumn() >= 0 && possibleMoves[i].getFromColumn() <= 7) {
                if (squares[possibleMoves[i].getFromRow()][possibleMoves[i].getFromColumn()] == null) {
                    moves = addMove(squares, moves, new Move(row, column, possibleMoves[i].getFromRow(), possibleMoves[i].getFromColumn()));
                }
            }
        }
        return moves;
    }

    /**
     * This method is used to determine if any piece of the other color is
     * attacking the three squares that the king is supposed to pass during the
     * move (long castling).
     *
     * This method calculates all opponent moves and determines if any of those
     * move end into those three squares.
     *
     * @return true if left path is attacked, false if not.
     */
    private boolean isLeftPathAttacked(int row, int column) {
        Move moves[];
        // Colours are treated as 0 and 1. Any colour other than 0 gets opponent 0.
        int opponentsColour = 0;
        if (this.getColour() == 0) {
            opponentsColour = 1;
        }
        // make a test move and see whether it makes the king in danger of checkmate
        Piece[][] testBoard = Board.copyBoard(Board.squares);

        // move the king to targetposition

        testBoard[row][column - 1] = testBoard[row][column];
        // In testBoard the king is placed on both squares it would pass through, and only then are
        // the opponent's moves generated.
        testBoard[row][column - 2] = testBoard[row][column];
        moves = Board.controller.moveGenerator.getAllMoves(testBoard, opponentsColour);

        int fromRow;
        int fromColumn;
        for (int i = 0; i < moves.length; i++) {
            fromRow = moves[i].getFromRow();
            fromColumn = moves[i].getFromColumn();
            // The king's own square is included, so castling is also refused while the king is
            // attacked. With the king on column 4 this tests columns 4, 3 and 2 of its row, and
            // the first match ends the scan.
            if ((fromRow == row) && (fromColumn == column || fromColumn == column - 1 || fromColumn == column - 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to determine if any piece of the other color is
     * attacking the two squares that the king is supposed to pass during the
     * move (short castling).
     *
     * This method calculates all opponent moves and determines if any of those
     * move end into those squares.
     *
     * @return true if right path is attacked, false if not.
     */
    private boolean isRightPathAttacked(int row, int column) {
        Move moves[];
        int opponentsColour = 0;
        if (this.getColour() == 0) {
            opponentsColour = 1;
        }
        // make a test move and see whether it makes the king in danger of checkmate
        Piece[][] testBoard = Board.copyBoard(Board.squares);

        // move the king to targetposition

        testBoard[row][column + 1] = testBoard[row][column];
        testBoard[row][column + 2] = testBoard[row][column];
        moves = Board.controller.moveGenerator.getAllMoves(testBoard, opponentsColour);

        int fromRow;
        int fromColumn;
        for (int i = 0; i < moves.length; i++) {
            fromRow = moves[i].getFromRow();
            fromColumn = moves[i].getFromColumn();
            // Same test to the right: with the king on column 4 it looks at columns 4, 5 and 6.
            if ((fromRow == row) && (fromColumn == column || fromColumn == column + 1 || fromColumn == column + 2)) {
                return true;
            }
        }
        return false;
    }
}
