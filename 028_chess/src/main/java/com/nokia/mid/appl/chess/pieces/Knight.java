/*
 * Generates and checks knight moves. validateMove and checkMove test whether the start and end
 * squares differ by one of the eight L-shaped offsets: two rows and one column, or one row and two
 * columns. getCaptureMoves and getQuietMoves list candidate moves from a given square by visiting
 * the same eight offsets, checking each target's bounds, and sorting it by occupancy: an enemy
 * piece gives a capture, an empty square a quiet move. No square between start and end is ever
 * examined. The generators read only the squares array passed to them, not the static Board.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.Move;
import com.nokia.mid.appl.chess.Strings;

public class Knight extends Piece {

    public Knight(int iColour) {
        super(1, 2);
        this.setColour(iColour);
        this.setName(Strings.getString(63));
    }

    /**
     * Returns 4 when the end square is at one of the eight knight offsets from the start, and 5
     * otherwise. Example: start (4,4) and end (6,5) satisfy startRow == endRow - 2 and startColumn
     * == endColumn - 1, so the second branch returns 4. Board edges and the piece on the end
     * square are not looked at here.
     */
    public int validateMove(int startRow, int startColumn, int endRow, int endColumn) {
        // check if the knight move was ok
        if ((startRow == (endRow - 2)) && (startColumn == (endColumn + 1))) {
            return 4;
        } else if ((startRow == (endRow - 2)) && (startColumn == (endColumn - 1))) {
            return 4;
        } else if ((startRow == (endRow + 2)) && (startColumn == (endColumn + 1))) {
            return 4;
        } else if ((startRow == (endRow + 2)) && (startColumn == (endColumn - 1))) {
            return 4;
        } else if ((startRow == (endRow + 1)) && (startColumn == (endColumn - 2))) {
            return 4;
        } else if ((startRow == (endRow + 1)) && (startColumn == (endColumn + 2))) {
            return 4;
        } else if ((startRow == (endRow - 1)) && (startColumn == (endColumn - 2))) {
            return 4;
        } else if ((startRow == (endRow - 1)) && (startColumn == (endColumn + 2))) {
            return 4;
        } else {
            return 5;
        }
        // no special checks necessary
    }

    /**
     * Runs the same eight offset tests as validateMove but reports a match as 0 and anything else
     * as 1. It also ignores what stands on the end square.
     */
    public int checkMove(int startRow, int startColumn, int endRow, int endColumn) {
        if ((startRow == (endRow - 2)) && (startColumn == (endColumn + 1))) {
            return 0;
        } else if ((startRow == (endRow - 2)) && (startColumn == (endColumn - 1))) {
            return 0;
        } else if ((startRow == (endRow + 2)) && (startColumn == (endColumn + 1))) {
            return 0;
        } else if ((startRow == (endRow + 2)) && (startColumn == (endColumn - 1))) {
            return 0;
        } else if ((startRow == (endRow + 1)) && (startColumn == (endColumn - 2))) {
            return 0;
        } else if ((startRow == (endRow + 1)) && (startColumn == (endColumn + 2))) {
            return 0;
        } else if ((startRow == (endRow - 1)) && (startColumn == (endColumn - 2))) {
            return 0;
        } else if ((startRow == (endRow - 1)) && (startColumn == (endColumn + 2))) {
            return 0;
        } else {
            return 1;
        }
        // no special checks necessary
    }

    /**
     * Lists captures. For each of the eight offsets, the target square must be on the board and
     * occupied by a piece whose colour differs from this knight's. moves starts as an empty array
     * and is replaced by whatever addMove returns for each accepted target.
     */
    public Move[] getCaptureMoves(Piece squares[][], int row, int column) {
        Move moves[] = new Move[0];
        int checkRow;
        int checkColumn;

        checkRow = row - 2;
        checkColumn = column + 1;
        // Tests only the bounds this offset can cross: subtracting 2 from the row can only go
        // below 0, and adding 1 to the column can only pass 7. This presumes row and column are
        // already within 0..7. A knight on (1,7) skips this branch because checkRow is -1.
        if (checkRow >= 0 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                // A square holding the knight's own colour is neither a capture nor, in
                // getQuietMoves, a quiet move, so it drops out completely.
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row - 2;
        checkColumn = column - 1;
        if (checkRow >= 0 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }
        checkRow = row + 2;
        checkColumn = column + 1;
        if (checkRow <= 7 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row + 2;
        checkColumn = column - 1;
        if (checkRow <= 7 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row - 1;
        checkColumn = column + 2;
        if (checkRow >= 0 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row - 1;
        checkColumn = column - 2;
        if (checkRow >= 0 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row + 1;
        checkColumn = column + 2;
        if (checkRow <= 7 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }

        checkRow = row + 1;
        checkColumn = column - 2;
        if (checkRow <= 7 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
            }
        }
        // When no offset yields a capture, the initial zero-length array is returned, not null.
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
        // Starts from an empty array. Each offset below adds a move only when its target is on the
        // board and empty, so the quiet list and the capture list never share a target square.
        Move moves[] = new Move[0];
        int checkRow;
        int checkColumn;

        checkRow = row - 2;
        checkColumn = column + 1;

        // Uses the same per-offset bound checks as getCaptureMoves. Example: from (0,0) only the
        // (2,1) and (1,2) offsets pass, and each is added if its square is empty.
        if (checkRow >= 0 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row - 2;
        checkColumn = column - 1;

        if (checkRow >= 0 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row + 2;
        checkColumn = column + 1;

        if (checkRow <= 7 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row + 2;
        checkColumn = column - 1;

        if (checkRow <= 7 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row - 1;
        checkColumn = column + 2;

        if (checkRow >= 0 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row - 1;
        checkColumn = column - 2;

        if (checkRow >= 0 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row + 1;
        checkColumn = column + 2;

        if (checkRow <= 7 && checkColumn <= 7) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }

        checkRow = row + 1;
        checkColumn = column - 2;

        if (checkRow <= 7 && checkColumn >= 0) {
            if (squares[checkRow][checkColumn] == null) {
                moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            }
        }
        return moves;
    }
}
