/*
 * Abstract game position that exposes whether it is finished, its point array and its owner side,
 * with a static factory and a legal-move check built on top. The factory builds a BoardState when
 * both ranks match and a BoardPositionImpl otherwise, first turning the difference code into an
 * index or a pair of hit flags as its Javadoc lists. Legal moves come from Planner as a
 * three-level byte table, and hasLegalMove reads only that table.
 */
package com.nokia.mid.appl.backgammon;

abstract class BoardPosition {
    
    public abstract boolean isFinished();
    
    public abstract byte[][] getBoardPoints();
    
    public abstract byte getOwnerSide();
    
    /**
     * Equal ranks build a BoardState, mapping difference 4 to 0, 3 to 1, 1 or 2 to 2, 0 to 3, -1
     * to 4, anything else to -1. Otherwise a BoardPositionImpl gets a hit pair: 4 gives (0,0), 2 gives
     * (1,0), 1 gives (0,1), -1 gives (1,1), anything else, 3 and 0 included, gives (-1,-1).
     */
    public static BoardPosition create(byte[][] board, byte side,
            byte firstRank, byte secondRank, byte difference) {
        
        BoardPosition board2;
        if (firstRank == secondRank) {
            int index = -1;
            switch (difference) {
                case 4:
                    index = 0;
                    break;
                case 3:
                    index = 1;
                    break;
                case 1:
                case 2:
                    index = 2;
                    break;
                case 0:
                    index = 3;
                    break;
                case -1:
                    index = 4;
                    break;
                default:
                    
                    break;
            }
            // The int index is narrowed to a byte, so the unmatched case passes -1 on unchanged,
            // as do both hit flags in the other branch.
            board2 = new BoardState(board, side, firstRank, (byte)index);
        } else {
            int firstHit = -1;
            int secondHit = -1;
            switch (difference) {
                case 4:
                    firstHit = 0;
                    secondHit = 0;
                    break;
                case 2:
                    firstHit = 1;
                    secondHit = 0;
                    break;
                case 1:
                    firstHit = 0;
                    secondHit = 1;
                    break;
                case -1:
                    firstHit = 1;
                    secondHit = 1;
                    break;
                default:
                    
                    break;
            }
            board2 = new BoardPositionImpl(board, side, firstRank, secondRank, (byte)firstHit, (byte)secondHit);
        }
        return(board2);
    }
    
    /**
     * Builds the full move table through getLegalMoves and returns true at the first entry above
     * -1, so entries of -1 or lower mark no move and a table without such entries gives false.
     */
    public boolean hasLegalMove() {
        byte[][][] moves = getLegalMoves();
        for (int i = 0; i < moves.length; i++) {
            for (int j = 0; j < moves[i].length; j++) {
                for (int k = 0; k < moves[i][j].length; k++) {
                    if (moves[i][j][k] > -1) {
                        return(true);
                    }
                }
            }
        }
        return(false);
    }
    
    public byte[][][] getLegalMoves() {
        return(Planner.buildMoveTable(this));
    }
    
}
