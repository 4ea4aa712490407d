package com.nokia.mid.appl.chep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Level, side and the timer mode with its ranking, driven from the application's start. */
public class PuzzleTimerTest extends ChessPuzzlePhone {

    @Test
    public void levelAndSidePickThePuzzlesAndATimedRunIsRanked() {
        toMenu();
        choose("Level");
        choose("Expert");
        menu();
        choose("Side");
        choose("Black");
        menu();
        choose("Mode");
        choose("Timer");
        menu();
        play("Start");
        // Level 5 (Expert, black), seen from black's side.
        assertArrayEquals(board("1q1k4/8/7b/R7/8/3b2P1/7r/R2K4 b"), cells());
        // A wrong move adds 30 s to the clock.
        assertTrue(clock(wrongMove()) >= 30);
        key('1');
        solveSix();
        // The trophy of a new best time, until a key: the ranking.
        key('1');
        phone.waitFor(Form.class);
        String ranking = phone.texts().get(1);
        assertTrue(ranking, ranking.startsWith("Beginner\n00:00\nIntermediate\n00:00\nExpert\n"));
        assertTrue(ranking, clock(Arrays.asList(ranking.split("\n")[5])) >= 30);

        // The best time is kept (record store "Scores"); Reset, confirmed, clears it.
        phone.restart();
        toMenu();
        choose("Ranking");
        choose("Black");
        phone.waitFor(Form.class);
        assertEquals(ranking, phone.texts().get(1));
        phone.command("Back");
        choose("Reset");
        phone.waitFor(Form.class);
        phone.command("Reset");
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && "Ranking".equals(d.getTitle()));
        choose("Black");
        phone.waitFor(Form.class);
        assertEquals("Beginner\n00:00\nIntermediate\n00:00\nExpert\n00:00\nGrandmaster\n00:00", phone.texts().get(1));
    }

    @Test
    public void aRunNoFasterThanTheBestIsNoRecordAndStartsAgain() {
        toMenu();
        choose("Mode");
        choose("Timer");
        menu();
        play("Start");
        solveSix();
        key('1');
        phone.waitFor(Form.class);
        String ranking = phone.texts().get(1);
        phone.command("Back");
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && "Ranking".equals(d.getTitle()));
        phone.command("Back");
        menu();
        // A run with a wrong move (30 s) is slower: no record, and a new run starts.
        play("Start");
        wrongMove();
        key('1');
        solveSix();
        assertTrue(phone.drawnTexts(W, H).contains("No record"));
        key('1');
        assertTrue(phone.drawnTexts(W, H).contains("1/6"));
        // Its legend closes (on a key or by itself) and its clock runs.
        key('1');
        Phone.until("the new run's clock runs", () -> clock(phone.drawnTexts(W, H)) > 0);
        phone.press(Phone.SOFT2);
        menu();
        choose("Ranking");
        choose("White");
        phone.waitFor(Form.class);
        assertEquals(ranking, phone.texts().get(1));
    }

    /** Moves the puzzle's piece to the square after its target: the clock it then shows. */
    List<String> wrongMove() {
        Object board = Reach.get(midlet(), "board");
        int from = (Integer) Reach.get(board, "fromSquare"), to = (Integer) Reach.get(board, "toSquare");
        return move(from, (to + 1) % 64 == from ? (to + 2) % 64 : (to + 1) % 64);
    }

    /** Solves six puzzles in a row, each message closed by a key. */
    void solveSix() {
        for (int solved = 1; solved <= 6; solved++) {
            Object board = Reach.get(midlet(), "board");
            List<String> drawn = move((Integer) Reach.get(board, "fromSquare"), (Integer) Reach.get(board, "toSquare"));
            assertTrue(drawn.toString(), solved == 6 || drawn.contains("Solved"));
            if (solved < 6) {
                key('1');
            }
        }
    }
}
