/*
 * Game is built from a BackgammonModel but stores nothing and does nothing.
 */
package com.nokia.mid.appl.background;

final class Game {

    public Game(BackgammonModel parent) {
    }
}
