package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/** A level of the disco game: it plays, 5 turns the direction, and it ends at its goal. */
public class LevelTest extends DiscoPhone {

    @Test
    public void aLevelPlaysAndEndsAtItsGoalWithAKeptScore() throws Exception {
        toMenu();
        phone.select("New game");
        phone.waitFor(d -> titled(d, "Levels"));
        assertEquals(Arrays.asList("Levels", "Level 1"), phone.texts());
        phone.select("Level 1");
        phone.waitFor(d -> titled(d, "Info"));
        assertEquals(Arrays.asList("Info", "Level 1: reach 10000 money"), phone.texts());
        intro();

        phone.press('5');
        assertEquals("Reversed", drawn("Reversed", Phone.WAIT));
        phone.press('5');
        assertNull(drawn("Reversed", 1000));

        // Level 1's goal is 10000 money: the model is set just past it while the shop is open.
        shop("Status");
        phone.waitFor(d -> titled(d, "Status"));
        setModel("fuel", 10010 << 14);
        phone.command("Back");
        phone.command("Back");
        phone.waitFor(d -> d == game);
        // The level ends: the canvas shows the score, then (after 5 s) the level's closing text.
        String score = drawn("1\\d{4}", Phone.WAIT);
        assertNotNull(score);
        phone.waitFor(d -> d instanceof Form && phone.texts().contains("Level 1 done"));
        phone.command("OK");
        // The next level starts, and the level list offers it from now on.
        phone.waitFor(d -> d instanceof Form && titled(d, "Info"));
        assertEquals(Arrays.asList("Info", "Level 2: reach 100% mood"), phone.texts());
        intro();

        phone.press(Phone.SOFT2);
        phone.select("High scores");
        phone.waitFor(d -> titled(d, "High scores"));
        assertEquals(Arrays.asList("High scores", "Level  1", score, "Level  2", "0", "Level  3", "0"), phone.texts());
        phone.command("Back");
        phone.select("New game");
        phone.waitFor(d -> titled(d, "Levels"));
        assertEquals(Arrays.asList("Levels", "Level 1", "Level 2"), phone.texts());

        // The scores are kept (record store "HighScores") after a restart.
        phone.restart();
        toMenu();
        phone.select("High scores");
        phone.waitFor(d -> titled(d, "High scores"));
        assertEquals(score, phone.texts().get(2));
    }
}
