package com.nokia.mid.appl.chep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Playing a puzzle on the board, driven from the application's start through the phone. */
public class PuzzleBoardTest extends ChessPuzzlePhone {

    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @Test
    public void theRightMoveSolvesThePuzzleAndAWrongOneIsRefused() {
        toMenu();
        List<String> legend = play("Start");
        assertTrue(legend.containsAll(Arrays.asList("Beginner", "White", "Match")));
        // Level 2 (Beginner, white): its puzzles in turn, from the second on (the first was loaded
        // at the start); the rook on d5 (cell 27) mates on a5 (24).
        assertArrayEquals(board("k7/2P5/3N4/3R3B/8/7K/8/8 w"), cells());
        assertTrue(move(27, 26).contains("Wrong move"));
        key('1');
        assertTrue(move(27, 24).contains("Solved"));
        // The next puzzle: the rook on h6 (23) mates on a6 (16).
        assertArrayEquals(board("k7/8/7R/8/5K2/p7/8/1R6 w"), cells());
        key('1');
        assertTrue(move(23, 16).contains("Solved"));
        assertArrayEquals(board("k7/2P5/3N4/3R3B/8/7K/8/8 w"), cells());
    }

    @Test
    public void pickingUpAnEmptySquareOrTheOtherSidesPieceDoesNothing() {
        toMenu();
        play("Start");
        // The cursor starts on e4 (36), an empty square.
        List<String> drawn = key(Phone.FIRE);
        assertEquals(RED, frame(36));
        moveTo(0);
        drawn.addAll(key(Phone.FIRE));
        assertEquals(RED, frame(0));
        assertFalse(drawn.contains("Wrong move"));
        // The player's own rook is picked up: its frame turns blue.
        moveTo(27);
        key(Phone.FIRE);
        assertEquals(BLUE, frame(27));
    }

    @Test
    public void onGrandmasterLevelsTheCursorGoesBackToThePieceToMove() {
        toMenu();
        choose("Level");
        choose("Grandmaster");
        menu();
        play("Start");
        Object board = Reach.get(midlet(), "board");
        int from = (Integer) Reach.get(board, "fromSquare");
        assertTrue(move(from, from == 0 ? 1 : from - 1).contains("Wrong move"));
        assertEquals(from, cursor());
        key('1');
        assertTrue(move(from, (Integer) Reach.get(board, "toSquare")).contains("Solved"));
        // The next puzzle's piece to move.
        assertEquals(Reach.get(board, "fromSquare"), cursor());
    }
}
