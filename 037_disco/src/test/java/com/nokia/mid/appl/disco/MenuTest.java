/*
 * Takes a game into a level, opens the in-level menu with the right soft key and checks its
 * entries, then visits High scores and Instructions, each returning to the menu by Back. Continue
 * must bring back the same game canvas, and Exit from the menu ends the run. Each step waits for
 * the expected screen before reading its texts.
 */
package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The disco game's menu in a level (right soft key): Continue, scores, instructions, Exit. */
public class MenuTest extends DiscoPhone {

    @Test
    public void theMenuContinuesShowsScoresAndInstructionsAndExits() {
        toMenu();
        play(1);
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(d, "Menu"));
        // Continue is listed because a level is in play; the start menu in StartTest lacks it.
        assertEquals(Arrays.asList("Menu", "Continue", "New game", "High scores", "Instructions"), phone.texts());

        phone.select("High scores");
        phone.waitFor(d -> titled(d, "High scores"));
        // No level has been won yet, so all three scores read 0.
        assertEquals(Arrays.asList("High scores", "Level  1", "0", "Level  2", "0", "Level  3", "0"), phone.texts());
        phone.command("Back");
        phone.waitFor(d -> titled(d, "Menu"));
        phone.select("Instructions");
        phone.waitFor(d -> titled(d, "Instructions"));
        // The instructions are a single text item under the title, so only its opening is checked.
        assertEquals(2, phone.texts().size());
        assertTrue(phone.texts().get(1).startsWith("Left soft key: shop."));
        phone.command("Back");
        phone.waitFor(d -> titled(d, "Menu"));

        phone.select("Continue");
        // assertSame demands the very game canvas that was left, not a new one.
        assertSame(game, phone.waitFor(d -> d == game));
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(d, "Menu"));
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
    }
}
