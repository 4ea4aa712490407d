/*
 * Handles queen moves along shared rows, shared columns and diagonals. validateMove and checkMove
 * route by shape: a shared row or column goes to the straight helper, anything else to the
 * diagonal helper, which rejects unequal row and column distances. Those helpers read the static
 * Board.squares to find pieces in the path. getCaptureMoves and getQuietMoves instead walk eight
 * rays outward over the squares array passed to them, stopping at the first occupied square. The
 * validate helpers answer with 4, 5 or 6 and the check helpers with 0, 1 or 2. Of the two straight
 * helpers, only checkStraight looks at the end square itself.
 */
package com.nokia.mid.appl.chess.pieces;

import com.nokia.mid.appl.chess.Board;
import com.nokia.mid.appl.chess.Move;
import com.nokia.mid.appl.chess.Strings;

public class Queen extends Piece {

    public Queen(int iColour) {
        super(4, 5);
        this.setColour(iColour);
        this.setName(Strings.getString(99));
    }

    /**
     * A start equal to the end also takes the straight branch, since both conditions hold.
     * validateStraight then finds no squares in between and returns 4.
     */
    public int validateMove(int startRow, int startColumn, int endRow, int endColumn) {
        if ((startRow == endRow) || (startColumn == endColumn)) {
            return validateStraight(startRow, startColumn, endRow, endColumn);
        } else {
            return validateDiagonal(startRow, startColumn, endRow, endColumn);
        }
    }

    /**
     * Routes like validateMove but to the check helpers. A move sharing a row or column goes to
     * checkStraight, which, unlike validateStraight, also inspects the end square.
     */
    public int checkMove(int startRow, int startColumn, int endRow, int endColumn) {
        if ((startRow == endRow) || (startColumn == endColumn)) {
            return checkStraight(startRow, startColumn, endRow, endColumn);
        } else {
            return checkDiagonal(startRow, startColumn, endRow, endColumn);
        }
    }

    /**
     * Walks outward in each of the eight directions one square at a time, until the edge or the
     * first occupied square. That square becomes a capture only if it holds a piece of the other
     * colour. The walk stops there either way, since nothing beyond a blocker can be reached.
     */
    public Move[] getCaptureMoves(Piece squares[][], int row, int column) {
        Move moves[] = new Move[0];
        int checkRow;
        int checkColumn;
        // check UP first
        checkRow = row;
        checkColumn = column;
        checkRow -= 1;
        // The row is decremented before the first test, so the queen's own square is skipped, and
        // the loop ends after row 0. Example: with the queen at (3,4), (2,4) empty and an enemy at
        // (1,4), this ray adds the single capture (3,4) to (1,4).
        while (checkRow >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                // Breaking on any occupied square, friendly or not, stops the scan from looking
                // through a blocker.
                break;
            }
            checkRow -= 1;
        }
        // check DOWN
        checkRow = row;
        checkColumn = column;
        checkRow += 1;
        while (checkRow <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkRow += 1;
        }

        // check LEFT
        checkRow = row;
        checkColumn = column;
        checkColumn -= 1;
        while (checkColumn >= 0) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkColumn -= 1;
        }

        // check RIGHT
        checkRow = row;
        checkColumn = column;
        checkColumn += 1;
        while (checkColumn <= 7) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkColumn += 1;
        }

        // check LEFT UP
        checkRow = row;
        checkColumn = column;
        checkRow -= 1;
        checkColumn -= 1;
        // A diagonal walk needs both coordinates in range and stops as soon as either leaves 0..7.
        // Example: from (2,1), LEFT UP checks only (1,0).
        while ((checkRow >= 0) && (checkColumn >= 0)) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkRow -= 1;
            checkColumn -= 1;
        }

        // check RIGHT UP
        checkRow = row;
        checkColumn = column;
        checkRow -= 1;
        checkColumn += 1;
        while ((checkRow >= 0) && (checkColumn <= 7)) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkRow -= 1;
            checkColumn += 1;
        }

        // check LEFT DOWN
        checkRow = row;
        checkColumn = column;
        checkRow += 1;
        checkColumn -= 1;
        while ((checkRow <= 7) && (checkColumn >= 0)) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkRow += 1;
            checkColumn -= 1;
        }

        // check RIGHT DOWN
        checkRow = row;
        checkColumn = column;
        checkRow += 1;
        checkColumn += 1;
        while ((checkRow <= 7) && (checkColumn <= 7)) {
            if (squares[checkRow][checkColumn] != null) {
                if (squares[checkRow][checkColumn].getColour() != getColour()) {
                    moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
                }
                break;
            }
            checkRow += 1;
            checkColumn += 1;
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
        // Lists moves onto empty squares along the same eight rays. Each ray ends just before the
        // first occupied square; that square is handled by getCaptureMoves instead.
        Move moves[] = new Move[0];
        int checkRow;
        int checkColumn;
        // check LEFT UP
        checkRow = row;
        checkColumn = column;
        // The diagonal loops test the current square against the edge before stepping, so a step
        // stays on the board as long as the start lies within 0..7. A queen on row 0 or column 0
        // therefore gets no LEFT UP moves. Example: from (2,2) on an empty board this ray adds
        // (1,1) and (0,0), then stops at (0,0).
        while (checkRow != 0 && checkColumn != 0) {
            checkRow -= 1;
            checkColumn -= 1;
            // Meeting any piece ends the ray without adding that square.
            if (squares[checkRow][checkColumn] != null) {
                break;
            }
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
        }

        // check RIGHT UP
        checkRow = row;
        checkColumn = column;
        while ((checkRow != 0) && (checkColumn != 7)) {
            checkRow -= 1;
            checkColumn += 1;
            if (squares[checkRow][checkColumn] != null) {
                break;
            }
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
        }

        // check LEFT DOWN
        checkRow = row;
        checkColumn = column;
        while ((checkRow != 7) && (checkColumn != 0)) {
            checkRow += 1;
            checkColumn -= 1;
            if (squares[checkRow][checkColumn] != null) {
                break;
            }
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
        }

        // check RIGHT DOWN
        checkRow = row;
        checkColumn = column;
        while ((checkRow != 7) && (checkColumn != 7)) {
            checkRow += 1;
            checkColumn += 1;
            if (squares[checkRow][checkColumn] != null) {
                break;
            }
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
        }

        // check UP
        checkRow = row;
        checkColumn = column;
        checkRow -= 1;
        // Straight rays put the bounds test and the emptiness test into one loop condition.
        // Because && short-circuits, squares is never indexed with -1 or 8.
        while (checkRow >= 0 && squares[checkRow][checkColumn] == null) {
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            checkRow -= 1;
        }

        // check DOWN
        checkRow = row;
        checkColumn = column;
        checkRow += 1;
        while (checkRow <= 7 && squares[checkRow][checkColumn] == null) {
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            checkRow += 1;
        }

        // check LEFT
        checkRow = row;
        checkColumn = column;
        checkColumn -= 1;
        while (checkColumn >= 0 && squares[checkRow][checkColumn] == null) {
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            checkColumn -= 1;
        }


        // check RIGHT
        checkRow = row;
        checkColumn = column;
        checkColumn += 1;
        while (checkColumn <= 7 && squares[checkRow][checkColumn] == null) {
            moves = addMove(squares, moves, new Move(row, column, checkRow, checkColumn));
            checkColumn += 1;
        }

        return moves;
    }

    /**
     * Internal method to validate a straight move from point A to point B. *
     * First part of the code is executed when moving up. Another part for
     * moving down and so on.
     *
     * Algorithm must check the squares in between for pieces.
     *
     * @param startRow start row.
     * @param startColumn start column.
     * @param endRow end row.
     * @param endColumn end column.
     * @return status whether the move is valid or not.
     */
    private int validateStraight(int startRow, int startColumn, int endRow, int endColumn) {
        // HORISONTAL MOVE
        if (startRow == endRow) {
            // moving left
            if (startColumn < endColumn) {
                // check if there is any piece in between.
                for (int i = endColumn - 1; i > startColumn; i--) {
                    // Only squares strictly between start and end are inspected; the end square's
                    // occupant is not looked at here. Example: (0,0) to (0,3) checks columns 2 and
                    // 1.
                    if (Board.squares[startRow][i] != null) {
                        // Any piece in between returns 6, which is distinct from the 5 returned
                        // for a move that is neither straight nor diagonal.
                        return 6;
                    }
                }
            } else {
                // moving right
                for (int i = endColumn + 1; i < startColumn; i++) {
                    // When endColumn is below startColumn, the scan runs upward from endColumn + 1
                    // to startColumn - 1. With equal columns it runs zero times, so a start equal
                    // to the end falls through to 4.
                    if (Board.squares[startRow][i] != null) {
                        return 6;
                    }
                }
            }
            // VERTICAL MOVE
        } else if (startColumn == endColumn) {
            // moving up
            if (startRow < endRow) {
                // Vertical scans mirror the horizontal ones over rows. Example: (1,4) to (5,4)
                // checks rows 4, 3 and 2.
                for (int i = endRow - 1; i > startRow; i--) {
                    if (Board.squares[i][startColumn] != null) {
                        return 6;
                    }
                }
            } else {
                // moving down
                for (int i = endRow + 1; i < startRow; i++) {
                    if (Board.squares[i][startColumn] != null) {
                        return 6;
                    }
                }
            }

        } else {// not valid move
            // Reached only when the squares share neither a row nor a column. validateMove never
            // sends such a move here.
            return 5;
        }

        return 4;// move is valid
    }

    /**
     * Internal method to validate a diagonal move from point A to point B.
     * Algorithm must check if there is other pieces in the path
     *
     * @param startRow start row.
     * @param startColumn start column.
     * @param endRow end row.
     * @param endColumn end column.
     * @return status whether the move is valid or not.
     */
    private int validateDiagonal(int startRow, int startColumn, int endRow, int endColumn) {
        // Each of the four direction branches first requires equal row and column distances,
        // returning 5 otherwise. It then walks the squares strictly between the ends and returns 6
        // at the first piece it finds.
        if (startRow < endRow) {
            if (startColumn < endColumn) {// check for other pieces.
                // Example: (1,1) to (3,4) has a row distance of 2 and a column distance of 3, so
                // this returns 5.
                if ((endRow - startRow) != (endColumn - startColumn)) {
                    return 5;
                } else {
                    // targetColumn advances in step with targetRow, visiting (startRow+k,
                    // startColumn+k) for k from 1 up to the distance minus 1.
                    int targetColumn = startColumn;
                    for (int targetRow = startRow + 1; targetRow < endRow; targetRow++) {
                        targetColumn++;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 6;
                        }
                    }
                }
                return 4; // move is ok
            } else {// check for other pieces if startColumn > endColumn
                if ((endRow - startRow) != (startColumn - endColumn)) {
                    return 5;
                } else {
                    int targetColumn = startColumn;
                    for (int targetRow = startRow + 1; targetRow < endRow; targetRow++) {
                        targetColumn--;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 6;
                        }
                    }
                }
                return 4; // move is ok
            }
        } else if (startRow > endRow) {
            if (startColumn < endColumn) {// check for other pieces if startColumn < endColumn
                if ((startRow - endRow) != (endColumn - startColumn)) {
                    return 5;
                } else {
                    // For moves toward lower rows, the walk starts next to the end row and moves
                    // toward the start row, so the column begins at endColumn and runs back.
                    // Example: (5,2) to (2,5) visits (3,4) and (4,3), the two squares in between.
                    int targetColumn = endColumn;
                    for (int targetRow = endRow + 1; targetRow < startRow; targetRow++) {
                        targetColumn--;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 6;
                        }
                    }
                }
                return 4; // move is ok
            } else {
                if ((startRow - endRow) != (startColumn - endColumn)) {
                    return 5;
                } else {
                    int targetColumn = endColumn;
                    for (int targetRow = endRow + 1; targetRow < startRow; targetRow++) {
                        targetColumn++;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 6;
                        }
                    }
                }
                return 4; // move is ok
            }
        }
        // Reached only when startRow equals endRow. validateMove sends such moves to
        // validateStraight, so this line is not hit through it.
        return 4;
    }

    /**
     * Performs the same walk as validateDiagonal with the codes remapped: unequal distances give
     * 1, a piece in between gives 2, and a clear path gives 0. The end square is not inspected.
     */
    private int checkDiagonal(int startRow, int startColumn, int endRow, int endColumn) {
        if (startRow < endRow) {
            if (startColumn < endColumn) {// check for other pieces.
                if ((endRow - startRow) != (endColumn - startColumn)) {
                    return 1;
                } else {
                    int targetColumn = startColumn;
                    for (int targetRow = startRow + 1; targetRow < endRow; targetRow++) {
                        targetColumn++;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 2;
                        }
                    }
                }
                return 0; // move is ok
            } else {// check for other pieces if startColumn > endColumn
                if ((endRow - startRow) != (startColumn - endColumn)) {
                    return 1;
                } else {
                    int targetColumn = startColumn;
                    for (int targetRow = startRow + 1; targetRow < endRow; targetRow++) {
                        targetColumn--;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 2;
                        }
                    }
                }
                return 0; // move is ok
            }
        } else if (startRow > endRow) {
            if (startColumn < endColumn) {// check for other pieces if startColumn < endColumn
                if ((startRow - endRow) != (endColumn - startColumn)) {
                    return 1;
                } else {
                    int targetColumn = endColumn;
                    for (int targetRow = endRow + 1; targetRow < startRow; targetRow++) {
                        targetColumn--;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 2;
                        }
                    }
                }
                return 0; // move is ok
            } else {
                if ((startRow - endRow) != (startColumn - endColumn)) {
                    return 1;
                } else {
                    int targetColumn = endColumn;
                    for (int targetRow = endRow + 1; targetRow < startRow; targetRow++) {
                        targetColumn++;
                        if (Board.squares[targetRow][targetColumn] != null) {
                            return 2;
                        }
                    }
                }
                return 0; // move is ok
            }
        }
        return 0;
    }

    /**
     * Unlike validateStraight, each scan starts at the end square itself and stops just before the
     * start, so an occupied destination returns 1 just as a blocker in the path would. When start
     * and end are equal, every loop runs zero times and the result is 0.
     */
    private int checkStraight(int startRow, int startColumn, int endRow, int endColumn) {
        // HORISONTAL MOVE
        if (startRow == endRow) {
            // moving left
            if (startColumn < endColumn) {
                // check if there is any piece in between or on the target square.
                for (int i = endColumn; i != startColumn; i--) {
                    // Example: (0,0) to (0,3) checks columns 3, 2 and 1. The loop relies on its
                    // step direction matching the branch and ends once i reaches startColumn.
                    if (Board.squares[startRow][i] != null) {
                        return 1;
                    }
                }
            } else {
                // moving right
                for (int i = endColumn; i != startColumn; i++) {
                    if (Board.squares[startRow][i] != null) {
                        return 1;
                    }
                }
            }
            // VERTICAL MOVE
        } else if (startColumn == endColumn) {
            // moving up
            if (startRow < endRow) {
                for (int i = endRow; i != startRow; i--) {
                    if (Board.squares[i][startColumn] != null) {
                        return 1;
                    }
                }
            } else {
                // moving down
                for (int i = endRow; i != startRow; i++) {
                    if (Board.squares[i][startColumn] != null) {
                        return 1;
                    }
                }
            }

        } else {// not valid move
            // Returned when the squares share neither a row nor a column. It is the same value a
            // blocked path gives, so callers cannot tell the two cases apart from this result.
            return 1;
        }

        return 0;// move is valid
    }
}
