/*
 * Position subtype holding a board, a player, two coordinates x and y, and mutable state and count
 * bytes. The board array is stored by reference, not copied.
 */
package com.nokia.mid.appl.backgammon;

class ExtendedBoardState extends Position {
    private byte state;
    private byte[][] board;
    private byte player;
    private byte x;
    private byte y;
    private byte count;

    public ExtendedBoardState(byte[][] board, byte player, byte x, byte y, byte state, byte count) {
        this.board = board;
        this.player = player;
        this.x = x;
        this.y = y;
        this.state = state;
        this.count = count;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public byte getPlayer() {
        return player;
    }

    public byte[][] getBoard() {
        return board;
    }

    public byte getX() {
        return x;
    }

    public byte getY() {
        return y;
    }

    public boolean isFinished() {
        // Finished when state plus count is zero, for example state 0 with count 0, or state 2
        // with count -2 since the bytes are summed as ints. Unlike BoardState, a zero state alone
        // is not enough while count is non-zero.
        return ((state + count) == 0x00);
    }
}
