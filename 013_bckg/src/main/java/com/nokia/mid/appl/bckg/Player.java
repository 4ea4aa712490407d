package com.nokia.mid.appl.bckg;

/**
 * This class is the abstraction for a player in Backgammon game.
 */

abstract class Player {

    /**
     * Color of the player.
     */
    protected byte color;

    /**
     * Board that is property of the game.
     */
    protected Board board;

    public Player(Board board, byte color) {
        this.board = board;
        this.color = color;
    }

    /**
     * Takes the player's turn.
     * @param situationOnBoard a matrix describing the current
     * status of the board.
     * @param roll the current roll of the turn.
     * @return the next state of the board.
     */
    public abstract byte[][] getMoves(byte[][] situationOnBoard,
                                      Roll roll);

    /**
     * Check if the player accepts double.
     * @param matchState Current state of the match
     * @param cubeValue the new cube value
     * @return true if the player accepts, false otherwise
     */
    public boolean isAcceptingDouble(byte[][] matchState, int cubeValue) {
        // By default every double is accepted. Only an override can refuse one.
        return true;
    }

    /**
     * Check if the player is offering double.
     * @param matchState Current state of the match
     * @param cubeValue the current cube value
     * @return true if the player is offering double, false otherwise
     */
    public boolean isOfferingDouble(byte[][] matchState, int cubeValue) {
        // By default a double is never offered, so only subclasses that override this can start
        // one.
        return false;
    }

    /**
     * Notify the player if the opponent accepted or refused the double.
     * @param answer true iff accepted
     */
    public void opponentAcceptedDouble(boolean answer) {
    }

    /**
     * Called when the opponent has made a move.
     */
    public void opponentMove(byte start,
                             byte end,
                             byte[] startOfTurn,
                             byte onGoingTurn,
                             byte chipsTakenOut) {
    }

    /**
     * Cancels the current execution of getMoves.
     */
    public void cancelGetMoves() {
    }

    /**
     * Sets the parameters of the player.
     * @param playerSettings objects that describe the player
     */
    public void setParameters(Object[] playerSettings) {
    }

    /**
     * @return Color of this player
     */
    public byte getColor() {
        // The color is set in the constructor and never changed by this class.
        return color;
    }

}
