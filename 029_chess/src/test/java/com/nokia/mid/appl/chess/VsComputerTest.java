package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static com.nokia.mid.appl.chess.Chess.ply;
import static com.nokia.mid.appl.chess.Chess.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Start, and a game against the computer: moves, its answer, undo, continue, resign, statistics. */
public class VsComputerTest {

    @Test
    public void splashThenMainMenu() throws Exception {
        Chess c = new Chess();
        assertEquals("SplashCanvas", c.phone.current().getClass().getSimpleName());
        c.mainMenu();
        assertArrayEquals(new String[] { "Play computer", "Bluetooth", "Two players", "SMS game", "Puzzles", "Options" },
                (String[]) Reach.get(c.phone.current(), "items"));
    }

    @Test
    public void gameAgainstTheComputer() throws Exception {
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Play computer");
        c.choose("vs Computer", "New game");
        c.phone.waitFor(d -> d.getClass().getSimpleName().equals("DifficultyCanvas"));
        c.phone.press(Phone.FIRE);
        c.board();
        assertEquals("White to move", status());
        c.move(6, 4, 4, 4);
        assertEquals("Pawn 0", at(4, 4));
        Phone.until("the computer's answer", () -> ply() == 2);
        assertTrue(blackOpeningIsLegal());

        // Undo takes back the pair of moves.
        c.gameMenu("Undo");
        Phone.until("undone", () -> ply() == 0);
        assertEquals("Pawn 0", at(6, 4));
        c.move(6, 3, 4, 3);
        Phone.until("the computer's answer", () -> ply() == 2);

        // The game is kept when the phone ends the application, and Continue resumes it.
        c.phone.restart();
        c.mainMenu();
        c.choose("Chess", "Play computer");
        c.choose("vs Computer", "Continue");
        c.board();
        assertEquals("Pawn 0", at(4, 3));
        assertEquals(2, ply());

        // Resigning ends the game; it counts in the statistics.
        // (The winner's picture shows for a moment, then the board again.)
        c.gameMenu("Resign");
        Phone.until("resigned", () -> "Resigned".equals(status()));
        c.board();
        c.phone.press(Phone.SOFT2);
        c.choose("Chess", "Play computer");
        c.choose("vs Computer", "Statistics");
        c.phone.waitFor(d -> "Game statistics".equals(c.phone.title()));
        String stats = String.join(" ", c.phone.texts());
        assertTrue(stats, stats.contains("Games: 1"));
        assertTrue(stats, stats.contains("Lost: 1"));
    }

    /** Black's first answer: a pawn one or two squares ahead, or a knight's jump. */
    private static boolean blackOpeningIsLegal() {
        List<String> moved = new ArrayList<>();
        for (int col = 0; col < 8; col++) {
            if (at(1, col).equals("-")) {
                moved.add(at(2, col) + at(3, col));
            }
        }
        if (moved.size() == 1) {
            return moved.get(0).equals("Pawn 1-") || moved.get(0).equals("-Pawn 1");
        }
        int knights = 0;
        for (int[] sq : new int[][] { { 2, 0 }, { 2, 2 }, { 2, 5 }, { 2, 7 } }) {
            knights += at(sq[0], sq[1]).equals("Knight 1") ? 1 : 0;
        }
        return moved.isEmpty() && knights == 1;
    }
}
