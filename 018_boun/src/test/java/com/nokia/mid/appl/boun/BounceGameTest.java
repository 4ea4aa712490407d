/*
 * Plays the bounce game by holding arrow keys until a check on the canvas's fields, or on the
 * screen shown, holds, then checks score, lives, level and the texts of the result forms. The base
 * class starts a fresh phone before each test. The third test restarts the phone inside the test
 * and relies on the high score surviving that restart.
 */
package com.nokia.mid.appl.boun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** A game through level 1 to level 2; game over, the record kept across restarts. */
public class BounceGameTest extends BouncePhone {

    @Test
    public void hoopSpikeAndExitLeadToLevelTwo() {
        newGame();
        // Holding RIGHT rolls the ball from the start into the hoop. gameIs reads the score only
        // while the canvas is shown.
        holdUntil("the hoop", () -> gameIs("score", 100), Phone.RIGHT);
        assertTrue(phone.drawnTexts(W, H).contains("100"));
        // Rolling back LEFT meets the spike, and the pop brings lives down to 2.
        holdUntil("a pop on the spike", () -> gameIs("lives", 2), Phone.LEFT);
        // With the hoop passed the exit is open. RIGHT with UP jumps there, and the end of the
        // level replaces the canvas with a Form.
        holdUntil("the exit", () -> phone.current() instanceof Form, Phone.RIGHT, Phone.UP);
        assertTrue(phone.texts().contains("Next: level 2"));
        // The level form shows 250 as the score, more than the 100 from the hoop alone.
        assertTrue(phone.texts().contains("250"));
        phone.command("Continue");
        phone.waitFor(Phone::isCanvas);
        // Level 2 keeps the life lost on level 1, so lives is still 2.
        assertEquals(2, game("levelNumber"));
        assertEquals(2, game("lives"));
        assertTrue(phone.drawnTexts(W, H).contains("Level 2"));
    }

    @Test
    public void exitStaysShutUntilEveryHoopIsPassed() {
        newGame();
        // Hopping from the start, the ball flies over the hoop and comes to the exit's column.
        holdUntil("the far end", () -> Phone.isCanvas(phone.current()) && game("ballX") >= 3000, Phone.RIGHT, Phone.UP);
        // Still the canvas with score 0: without the hoop, reaching the exit's column brought no
        // level form.
        assertTrue(Phone.isCanvas(phone.current()));
        assertEquals(0, game("score"));
        // The canvas's animDone flag stays false while the exit is shut.
        assertFalse((Boolean) Reach.get(phone.current(), "animDone"));
    }

    @Test
    public void gameOverShowsTheRecordWhichIsKept() {
        newGame();
        holdUntil("the hoop", () -> gameIs("score", 100), Phone.RIGHT);
        // Rolling LEFT into the spike again and again takes the remaining lives, and game over
        // replaces the canvas with a Form.
        holdUntil("game over", () -> phone.current() instanceof Form, Phone.LEFT);
        assertEquals("Game over", phone.title());
        assertTrue(phone.texts().contains("New record"));
        assertTrue(phone.texts().contains("100"));
        phone.command("OK");

        // After the relaunch, the High score screen must still show the 100 from before.
        phone.restart();
        menu();
        phone.select("High score");
        phone.waitFor(d -> "High score".equals(d.getTitle()));
        assertTrue(phone.texts().contains("100"));

        // A lower score is no record.
        phone.command("Back");
        newGame();
        // This game ends at 0, below the kept 100, so the form shows the score but not New record.
        holdUntil("game over", () -> phone.current() instanceof Form, Phone.LEFT);
        assertFalse(phone.texts().contains("New record"));
        assertTrue(phone.texts().contains("0"));
    }
}
