/*
 * Plays from the start menu into a puzzle and leaves it with the clock running. After a phone
 * restart, Continue resumes the same puzzle and time, while Restart loads a new one at 00:00. The
 * test then opens Help and exits.
 */
package com.nokia.mid.appl.chep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Leaving a game, Continue and Restart, Help and Exit, driven from the application's start. */
public class ChessPuzzleTest extends ChessPuzzlePhone {

    @Test
    public void aLeftGameContinuesOrRestartsAlsoAfterARestart() {
        toMenu();
        play("Start");
        int[] puzzle = cells();
        // Waits until the clock counts, so that Continue can later be told apart by a nonzero
        // time.
        Phone.until("the clock runs", () -> (Integer) Reach.get(Reach.get(midlet(), "state"), "setting5") > 0);
        // The left soft key leaves the board; the menu then gains Continue and Restart above
        // Start.
        phone.press(Phone.SOFT1);
        List<String> withGame = Arrays.asList("Chess puzzles", "Continue", "Restart", "Start", "Level", "Side",
                "Mode", "Ranking", "Help");
        assertEquals(withGame, menu());

        // The game and the puzzle reached are kept in the record stores.
        phone.restart();
        toMenu();
        assertEquals(withGame, menu());
        assertTrue(clock(play("Continue")) > 0);
        assertArrayEquals(puzzle, cells());

        phone.press(Phone.SOFT1);
        menu();
        // Restart zeroes the clock and loads a different position.
        assertEquals(0, clock(play("Restart")));
        assertFalse(Arrays.equals(puzzle, cells()));

        phone.press(Phone.SOFT1);
        menu();
        choose("Help");
        phone.waitFor(Form.class);
        assertEquals("Help", phone.texts().get(0));
        assertTrue(phone.texts().get(1).startsWith("Find the winning move."));
        phone.command("Back");
        menu();
        phone.command("Exit");
        assertTrue(phone.ended());
    }
}
