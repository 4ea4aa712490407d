package com.nokia.mid.appl.wara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

/** New game: the raft goes down the first river, steered round its whirlpool and rock. */
public class WaraGameTest extends WaraPhone {

    @Test
    public void theRaftSteersCollidesAndCrossesTheFirstRiverToTheNext() {
        toList();
        newGame();

        // Bow to the right, paddle: the raft leaves the middle (and the whirlpool below it) and
        // the right bank (from x 112) stops it, its centre 9 pixels short.
        turnTo(0);
        int right = 0;
        for (int i = 0; i < 30; i++) {
            phone.press(Phone.FIRE);
            int[] r = raft();
            right = Math.max(right, r[0]);
        }
        assertTrue("raft at " + right, right >= 98 && right <= 106);

        // The current carries it down to the rock in the right lane (the screen scrolls to it),
        // which holds it: it stays just above the rock.
        int[] rock = null;
        int[] held = null;
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (held == null) {
            assertTrue("not held by the rock", System.currentTimeMillis() < end);
            Phone.sleep(300);
            int[] r = raft();
            rock = rock();
            if (rock != null && r != null && rock[1] - r[1] < 24) {
                held = r;
            }
        }
        Phone.sleep(1000);
        int[] still = raft();
        assertEquals(held[0], still[0], 2);
        assertEquals(held[1], still[1], 2);
        assertEquals(rock[0], still[0], 8);

        // Bow to the left, a few strokes: the raft gets by the rock, down to the river's end, and
        // the next river's intro follows the tally.
        turnTo(180);
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.FIRE);
        }
        waitShown("Level done", 0);
        java.util.List<String> tally = phone.drawnTexts(W, H);
        assertTrue(tally.toString(), tally.contains("Gentle stream"));
        waitShown("Level 2", 0);
        assertTrue(shows("Narrows"));
    }

    @Test
    public void paddlingMovesTheRaftTheWayItsBowPoints() {
        toList();
        newGame();

        // Bow up, a few strokes: the raft goes up the river, against the current.
        turnTo(270);
        int start = raft()[1];
        int top = start;
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.FIRE);
            int[] r = raft();
            top = r == null ? top : Math.min(top, r[1]);
        }
        assertTrue("raft from y " + start + " up to " + top, top <= start - 4);
    }

    /** The rock's centre on screen (its grey), or null. */
    int[] rock() {
        int[] rgb = phone.render(W, H);
        int x = 0, y = 0, n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == 0x888888) {
                x += i % W;
                y += i / W;
                n++;
            }
        }
        return n < 20 ? null : new int[] { x / n, y / n };
    }
}
