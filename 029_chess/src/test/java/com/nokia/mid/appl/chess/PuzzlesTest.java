package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static com.nokia.mid.appl.chess.Chess.status;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Phone;

/** Puzzles: each type opens its puzzle and its stored move solves it; solution and restart. */
public class PuzzlesTest {

    /** Main menu → Puzzles → New game → the type → level 0. */
    private static void open(Chess c, String type) {
        c.mainMenu();
        c.choose("Chess", "Puzzles");
        c.choose("Puzzle game", "New game");
        c.choose("Puzzle type", type);
        c.phone.waitFor(d -> d.getClass().getSimpleName().equals("DifficultyCanvas"));
        c.phone.press(Phone.FIRE);
        c.board();
        Phone.until("white to move", () -> "White to move".equals(status()));
    }

    private static void leave(Chess c) {
        c.phone.press(Phone.SOFT2);
    }

    @Test
    public void eachTypeIsSolvedByItsMove() throws Exception {
        Chess c = new Chess();
        open(c, "Mate in 1");
        c.move(7, 0, 0, 0);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Mate in 2");
        c.move(6, 1, 1, 1);
        // The black king's stored reply comes at once.
        assertEquals("King 1", at(0, 6));
        c.move(7, 0, 0, 0);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Win material");
        c.move(3, 4, 1, 5);
        assertEquals("Solved", status());
        leave(c);
        open(c, "Best move");
        c.move(1, 0, 0, 0);
        assertEquals("Solved", status());
    }

    @Test
    public void wrongMoveThenRestartAndSolution() throws Exception {
        Chess c = new Chess();
        open(c, "Mate in 1");
        c.move(7, 0, 1, 0);
        assertEquals("Wrong move", status());
        c.phone.press(Phone.FIRE);
        assertEquals("Restart puzzle", status());
        c.phone.press(Phone.FIRE);
        Phone.until("the puzzle again", () -> "White to move".equals(status()));
        assertEquals("Rook 0", at(7, 0));
        c.gameMenu("Show solution");
        assertEquals("Solution", status());
        assertEquals("Rook 0", at(0, 0));
        assertEquals("-", at(7, 0));
    }
}
