/*
 * Holds a board snapshot with a player, a limit and a state byte as a Position subtype. The board
 * array is kept by reference, not copied. Only the state can change after construction.
 */
package com.nokia.mid.appl.backgammon;

class BoardState extends Position {
    private byte state;
    private byte[][] board;
    private byte player;
    private byte limit;

    public BoardState(byte[][] board, byte player, byte limit, byte state) {
        this.board = board;
        this.player = player;
        this.limit = limit;
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getPlayer() {
        return player;
    }

    public byte[][] getBoard() {
        return board;
    }

    public boolean isFinished() {
        // A state of zero counts as finished, so setState(0) is what marks this position done.
        return state == 0x00;
    }

    public byte getLimit() {
        return limit;
    }
}
