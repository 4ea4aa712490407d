/*
 * Chooses and plays the computer's move with a fixed-depth negamax search on a background thread.
 * startSearch copies ChessGame.board and starts run, which searches to maxDepth while recording a
 * score for each root move in moveScores. pickBestMove then draws one of the top-scoring moves at
 * random, and makeComputerMove replays it on ChessGame.board and advances the turn. A side's moves
 * are the getMoves list followed by the getAttacks list, and search and makeComputerMove must
 * build it the same way so a root index names the same move. ply parity decides currentSide.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.pieces.Piece;
import com.nokia.mid.appl.chess.pieces.Queen;
import java.util.Random;

public class MoveSearcher implements Runnable {

    /**
     * Side to move at even ply. Odd ply uses its opponent.
     */
    private int rootSide;
    /**
     * Search depth in plies, from 1 to 3 as set by configureLevel. search also compares depth
     * against it to recognise the root call.
     */
    private int maxDepth;
    /**
     * Recomputed by updateSide whenever ply changes.
     */
    private int currentSide;
    private int ply;
    private Thread worker;
    private int computerSide;
    private boolean searching;
    private boolean stopped;
    private Random random;
    /**
     * Either 0 or 1. pickBestMove also accepts moves scoring exactly this much below the best.
     */
    private int bonus;
    /**
     * Working board that search restores from a saved copy after each trial move.
     */
    private Piece board[][];
    /**
     * One score per root move, in the order search generates them. Moves skipped because they let
     * the opponent reach a kind-6 square keep -1000.
     */
    private int[] moveScores;
    /**
     * Ranges from 0 to 5 in configureLevel. Any other value leaves maxDepth and bonus at 0.
     */
    private int level;

    public MoveSearcher(int level, int rootSide) {
        this.rootSide = rootSide;
        this.level = level;
        this.random = new Random();
        this.searching = false;
        this.stopped = false;
        configureLevel();
    }

    /**
     * Resets ply so currentSide is rootSide, snapshots the live board, and returns at once. The
     * move is played later, from run on the worker thread.
     */
    public void startSearch(int side) {
        this.searching = true;
        this.ply = 0;
        this.computerSide = side;
        this.updateSide();
        this.board = ChessGame.copyBoard(ChessGame.board);
        this.worker = new Thread(this);
        this.worker.start();
    }

    private void descend() {
        this.ply++;
        this.updateSide();
    }

    private void ascend() {
        this.ply--;
        this.updateSide();
    }

    /**
     * An even ply such as 0 or 2 moves rootSide, and an odd ply moves the opponent.
     */
    private void updateSide() {
        if (ply % 2 == 0) {
            this.currentSide = this.rootSide;
        } else {
            this.currentSide = opponent(this.rootSide);
        }
    }

    /**
     * Any value other than 0 maps to 0.
     */
    private int opponent(int side) {
        if (side == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns true when any getAttacks move of a piece belonging to side ends on a square holding
     * a kind-6 piece. The scan stops at the first null row, because allMovesFor fills its rows
     * from the start.
     */
    public static boolean isKingAttacked(Piece[][] board, int side) {
        Move[][] theirMoves = MoveSearcher.allMovesFor(board, side);
        for (int j = 0; j < 32 && theirMoves[j] != null; j++) {
            for (int i = 0; i < theirMoves[j].length; i++) {
                int row = theirMoves[j][i].getToRow();
                int col = theirMoves[j][i].getToCol();
                if (board[row][col] != null) {
                    if (board[row][col].getKind() == 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any move in the list ends on a square holding a kind-6 piece.
     */
    public static boolean attacksKing(Piece[][] board, Move[] moves, int side) {
        for (int i = 0; i < moves.length; i++) {
            if (board[moves[i].getToRow()][moves[i].getToCol()] != null) {
                if (board[moves[i].getToRow()][moves[i].getToCol()].getKind() == 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries every move of side on a fresh copy. It returns false as soon as one leaves no piece of
     * kingSide attacking a kind-6 square, and true when none does or there are no moves. It also
     * replaces this.board with a copy of the given board.
     */
    public boolean isCheckmateOnBoard(Piece[][] board, int side, int kingSide) {
        //Returns wheter the side has been checkmated
        this.board = ChessGame.copyBoard(board);
        Move[] moves = concatMoves(attackMovesFor(this.board, side), legalMovesFor(this.board, side));
        for (int i = 0; i < moves.length; i++) {
            Piece[][] child2 = ChessGame.copyBoard(this.board);
            applyMove(child2, moves[i], side);
            if (!isKingAttacked(child2, kingSide)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as isCheckmateOnBoard, but it works only on copies and leaves this.board as it
     * was.
     */
    public boolean isCheckmate(Piece[][] board, int side, int kingSide) {
        //Returns wheter the side has been checkmated
        Piece[][] child = ChessGame.copyBoard(board);
        Move[] moves = concatMoves(attackMovesFor(child, side), legalMovesFor(child, side));
        for (int i = 0; i < moves.length; i++) {
            Piece[][] child2 = ChessGame.copyBoard(board);
            applyMove(child2, moves[i], side);
            if (!isKingAttacked(child2, kingSide)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Row k holds the getAttacks list of the k-th piece of side, scanning rows then columns. There
     * is room for 32 pieces, and unused rows stay null.
     */
    public static Move[][] allMovesFor(Piece[][] board, int side) {
        Move[][] result = new Move[32][];
        int k = 0;
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                if (board[j][i] != null) {
                    if (board[j][i].getSide() == side) {
                        result[k] = board[j][i].getAttacks(board, j, i);
                        k++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds one array from every piece's getAttacks list, growing it through that piece's
     * addMove, which returns the new array.
     */
    public Move[] legalMovesFor(Piece[][] board, int side) {
        Move[] allMoves = new Move[0];
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                if (board[j][i] != null) {
                    if (board[j][i].getSide() == side) {
                        Move[] moves = board[j][i].getAttacks(board, j, i);
                        for (int k = 0; k < moves.length; k++) {
                            allMoves = board[j][i].addMove(board, allMoves, moves[k]);
                        }
                    }
                }
            }
        }
        return allMoves;
    }

    /**
     * Same scan as legalMovesFor, but over getMoves. search places this list first.
     */
    public Move[] attackMovesFor(Piece[][] board, int side) {
        Move[] allMoves = new Move[0];
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                if (board[j][i] != null) {
                    if (board[j][i].getSide() == side) {
                        Move[] moves = board[j][i].getMoves(board, j, i);
                        for (int k = 0; k < moves.length; k++) {
                            allMoves = board[j][i].addMove(board, allMoves, moves[k]);
                        }
                    }
                }
            }
        }
        return allMoves;
    }

    /**
     * Plays the move and capture sounds for moves applied to the live game.
     */
    private SoundPlayer history = new SoundPlayer();

    /**
     * Changes board in place and returns it. A kind-0 piece reaching row 0 or 7 becomes a Queen of
     * side. A kind-0 diagonal move onto an empty square clears the square beside it on the
     * from-row, and a two-row step marks the piece moved. For kind 6, a two-column move brings the
     * rook from column 0 or 7 next to it.
     */
    public Piece[][] applyMove(Piece[][] board, Move move, int side) {
        int from_row = move.getFromRow();
        int from_col = move.getFromCol();
        int to_row = move.getToRow();
        int to_col = move.getToCol();
        if (board[from_row][from_col].getKind() == 0) {
            if (to_col != from_col) {
                if (to_row == 0 || to_row == 7) {//Promotion
                    board[from_row][from_col] = new Queen(side);
                }
                if (board[to_row][to_col] == null) {
                    board[from_row][to_col] = null;//En-passant capture
                }
            } else if (to_row == from_row - 2 || to_row == from_row + 2) {
                board[from_row][from_col].setMoved(true);
            } else if (to_row == 0 || to_row == 7) {
                board[from_row][from_col] = new Queen(side);
            }
        }
        if (board[from_row][from_col].getKind() == 6) {
            if (to_col == from_col - 2) {//Castle (left)
                board[from_row][from_col - 1] = board[from_row][0];
                board[from_row][0] = null;
            } else if (to_col == from_col + 2) {//Castle (right)
                board[from_row][from_col + 1] = board[from_row][7];
                board[from_row][7] = null;
            }
        }
        // The piece moves last, after any promotion replaced it, so a promoted pawn lands as the
        // Queen.
        board[to_row][to_col] = board[from_row][from_col];
        board[from_row][from_col] = null;
        return board;
    }

    /**
     * Runs on the worker thread. The chosen move is only played if the game screen is still
     * showing when the search ends.
     */
    public void run() {
        int best = -1000;
        best = search(this.maxDepth, this.board);
        if (GameData.midlet.isGameShowing()) {
            makeComputerMove(pickBestMove());
        }
    }

    /**
     * Negamax: each child score is negated, so a score is always from currentSide's view. A trial
     * move that lets the opponent's getAttacks list reach a kind-6 square is skipped without
     * descending. At the root, each playable move's score goes to moveScores[i] and bestScore is
     * reset, so the root itself returns -1000. With no playable move, the result is 0 if the
     * opponent reaches no kind-6 square, -2000 if isCheckmateOnBoard confirms mate, and -1000
     * otherwise.
     */
    private int search(int depth, Piece[][] board) {
        int bestScore = -1000;
        int score = 0;
        int i = 0;
        Move[] moves = new Move[0];
        if (depth <= 0) {
            return this.evaluate(board, this.currentSide);
        } else {
            moves = concatMoves(attackMovesFor(board, this.currentSide), legalMovesFor(board, this.currentSide));
            // i is still 0 at this point, so at the root moveScores is sized once to the full
            // generated list.
            if (depth == maxDepth && i == 0) {
                this.moveScores = new int[moves.length];
                for (int j = 0; j < this.moveScores.length; j++) {
                    this.moveScores[j] = -1000;
                }
            }
            boolean nomoves = true;
            while (!(moves.length == 0) && i < moves.length) {
                // child snapshots the position before the trial move. Afterwards both board and
                // this.board are rebuilt from it, which undoes the move.
                Piece[][] child = ChessGame.copyBoard(board);
                applyMove(board, moves[i], this.currentSide);
                Move[] theirMoves = legalMovesFor(board, this.opponent(this.currentSide));
                if (attacksKing(board, theirMoves, this.opponent(this.currentSide))) {
                    i++;
                    this.board = ChessGame.copyBoard(child);
                    board = this.board;
                    continue;
                }
                nomoves = false;
                // descend before and ascend after keep ply and currentSide in step with the
                // recursion. For example, at maxDepth 2 the root moves rootSide and the reply
                // moves the opponent.
                this.descend();
                score = -search(depth - 1, board);
                this.ascend();
                if (score > bestScore) {
                    bestScore = score;
                }
                if (depth == maxDepth) {
                    this.moveScores[i] = bestScore;
                    bestScore = -1000;
                }
                this.board = ChessGame.copyBoard(child);
                board = this.board;
                i++;
            }
            if (nomoves) {
                if (!attacksKing(board, legalMovesFor(board, this.opponent(this.currentSide)), this.opponent(this.currentSide))) {
                    //Stalemate
                    return 0;
                }
                if (this.isCheckmateOnBoard(board, this.currentSide, this.opponent(this.currentSide))) {
                    bestScore = -2000;
                }
            }
        }
        return bestScore;
    }

    /**
     * Finds the top score, then counts matches starting from -1, so the count ends as matches
     * minus one. It draws r = |nextInt % (count + 1)|, which lies between 0 and count, and returns
     * the r-th matching index. For example, scores {3, 2, 3} with bonus 1 give a count of 2 and r
     * from 0 to 2, so any of the three can be chosen.
     */
    private int pickBestMove() {
        int bestMoveCount = 0;
        int bestFoundScore = -1000;
        int selectedBestMoveCount = 0;
        int bestMove = 0;
        for (int i = 0; i < moveScores.length; i++) {
            if (moveScores[i] > bestFoundScore) {
                bestFoundScore = moveScores[i];
            }
        }
        bestMoveCount = -1;
        for (int i = 0; i < moveScores.length; i++) {
            if (moveScores[i] == bestFoundScore) {
                bestMoveCount++;
            } else if (moveScores[i] + this.bonus == bestFoundScore) {
                bestMoveCount++;
            }
        }
        selectedBestMoveCount = Math.abs(random.nextInt() % (bestMoveCount + 1));
        bestMoveCount = 0;
        for (int i = 0; i < moveScores.length; i++) {
            if (bestFoundScore == moveScores[i]) {
                if (selectedBestMoveCount == bestMoveCount) {
                    return i;
                } else {
                    bestMoveCount++;
                }
            } else if (bestFoundScore == moveScores[i] + bonus) {
                if (selectedBestMoveCount == bestMoveCount) {
                    return i;
                } else {
                    bestMoveCount++;
                }
            }
        }
        return bestMove;
    }

    /**
     * Rebuilds the root move list at ply 0 with the same concatenation search used, so moveIndex
     * names the move that was scored.
     */
    private void makeComputerMove(int moveIndex) {
        Move[] moves = new Move[0];
        this.ply = 0;
        this.updateSide();
        this.board = ChessGame.copyBoard(this.board);
        moves = concatMoves(attackMovesFor(this.board, this.currentSide), legalMovesFor(this.board, this.currentSide));
        applyMoveToGame(this.board, moves[moveIndex]);
    }

    /**
     * Reads pieces from the search copy but writes the result into ChessGame.board, then calls
     * advanceTurn. Normal and en-passant captures play the capture sound and record the captured
     * piece. A kind-0 diagonal move onto an empty square has already played the capture sound, so
     * it plays no move sound.
     */
    private void applyMoveToGame(Piece[][] board, Move move) {
        int from_row = move.getFromRow();
        int from_col = move.getFromCol();
        int to_row = move.getToRow();
        int to_col = move.getToCol();
        if (board[from_row][from_col].getKind() == 0) {
            if (to_col != from_col) {
                if (to_row == 0 || to_row == 7) {//Promotion
                    board[from_row][from_col] = new Queen(this.currentSide);
                }
                if (board[to_row][to_col] == null) {
                    //En passant - Handle capture ledger & play capture only on this case
                    history.playCapture();
                    ChessGame.addCapturedPiece(ChessGame.board[from_row][to_col]);
                    ChessGame.board[from_row][to_col] = null;
                }
            } else if (to_row == from_row - 2 || to_row == from_row + 2) {
                ChessGame.board[from_row][from_col].setMoved(true);
            } else if (to_row == 0 || to_row == 7) {
                board[from_row][from_col] = new Queen(this.currentSide);
            }

        }
        if (ChessGame.board[from_row][from_col].getKind() == 6) {
            if (to_col == from_col - 2) {//Castle (left)
                ChessGame.board[from_row][from_col - 1] = ChessGame.board[from_row][0];
                ChessGame.board[from_row][0] = null;
            } else if (to_col == from_col + 2) {//Castle (right)
                ChessGame.board[from_row][from_col + 1] = ChessGame.board[from_row][7];
                ChessGame.board[from_row][7] = null;
            }
        }
        if (board[to_row][to_col] != null) {
            history.playCapture();
            ChessGame.addCapturedPiece(ChessGame.board[to_row][to_col]);
        } else if (board[from_row][from_col].getKind() != 0 || to_col == from_col) {
            history.playMove();
        }
        // The piece is taken from the copy, so a Queen placed there by promotion reaches the live
        // board.
        ChessGame.board[to_row][to_col] = board[from_row][from_col];
        ChessGame.board[from_row][from_col] = null;
        GameData.gameBoard.advanceTurn();
    }

    /**
     * Material balance from side's point of view, using each piece's getSpriteId as its value: the
     * sum for side minus the sum for everyone else.
     */
    private int evaluate(Piece[][] board, int side) {
        int ourScore = 0;
        int enemyScore = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (board[row][col] != null) {
                    if (board[row][col].getSide() == side) {
                        ourScore += board[row][col].getSpriteId();
                    } else {
                        enemyScore += board[row][col].getSpriteId();
                    }
                }
            }
        }
        return ourScore - enemyScore;
    }

    /**
     * these come first and those follow. search and makeComputerMove rely on this order to index
     * the same move.
     */
    private Move[] concatMoves(Move[] these, Move[] those) {
        Move[] result = new Move[these.length + those.length];
        for (int i = 0; i < these.length; i++) {
            result[i] = these[i];
        }
        for (int i = these.length; i < result.length; i++) {
            result[i] = those[i - these.length];
        }
        return result;
    }

    /**
     * Depth is 1 for levels 0 and 1, 2 for levels 2 and 3, and 3 for levels 4 and 5. Even levels
     * set bonus to 1 and odd levels set it to 0.
     */
    private void configureLevel() {
        switch (this.level) {
            case 0:
                this.maxDepth = 1;
                this.bonus = 1;//More variability to the computer (sometimes picks good moves even if there are better ones available)
                break;
            case 1:
                this.maxDepth = 1;
                this.bonus = 0;//Always picks best option
                break;
            case 2:
                this.maxDepth = 2;
                this.bonus = 1;
                break;
            case 3:
                this.maxDepth = 2;
                this.bonus = 0;
                break;
            case 4:
                this.maxDepth = 3;
                this.bonus = 1;
                break;
            case 5:
                this.maxDepth = 3;
                this.bonus = 0;
                break;
        }
    }
}
