package com.nokia.mid.appl.stra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/** The street race's jobs that run no race, driven from its start through the phone. */
public class StreetRaceTest extends StreetRacePhone {

    @Test
    public void theSplashGivesWayToTheMainList() {
        phone.waitFor(d -> is(d, "MenuMode"));
        // The title image fills the screen's middle (a full-screen canvas).
        assertEquals(0x142878, phone.render(W, H)[20 * W + 64]);
        assertEquals(H, ((Canvas) phone.current()).getHeight());
        // Left alone, the splash lasts 3 s.
        phone.waitFor(d -> isList(d, "Street Race"));
        assertEquals(Arrays.asList("Street Race", "New game", "High scores", "Instructions"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void instructionsNameTheKeysAndExitEndsTheGame() {
        toList();
        phone.select("Instructions");
        phone.waitFor(Form.class);
        assertEquals(Arrays.asList("Instructions", "Keys: 6 right, 4 left, 8 brake"), phone.texts());
        phone.command("Back");
        phone.waitFor(d -> isList(d, "Street Race"));
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void continueIsOfferedOnlyWhileARaceCanBeContinued() {
        toList();
        assertEquals(Arrays.asList("Street Race", "New game", "High scores", "Instructions"), phone.texts());
        // Leaving the game type list with Back drops the race that New game began.
        phone.select("New game");
        phone.waitFor(d -> isList(d, "Game type"));
        phone.command("Back");
        phone.waitFor(d -> isList(d, "Street Race"));
        assertEquals(Arrays.asList("Street Race", "New game", "High scores", "Instructions"), phone.texts());
        // Once the race has begun loading, it can be continued.
        toRace();
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> isList(d, "Street Race"));
        assertEquals(Arrays.asList("Street Race", "Continue", "New game", "High scores", "Instructions"),
                phone.texts());
    }

    @Test
    public void bestTimesRankLowestFirstAndAStoreOfAnotherShapeStartsAgain() throws Exception {
        HallOfFame times = new HallOfFame("times", "none", 300000, 1, 3, false);
        times.insertScore(0, "a", 200000);
        times.insertScore(0, "b", 100000);
        times.insertScore(0, "c", 200000);
        // A tie ranks below the time already there; a time past the last entry is not entered.
        times.insertScore(0, "d", 400000);
        assertEquals("b a c", times.getName(0, 0) + " " + times.getName(0, 1) + " " + times.getName(0, 2));
        assertTrue(times.isHighscore(0, 199999));
        assertFalse(times.isHighscore(0, 200000));
        times.store();

        assertEquals(100000, new HallOfFame("times", "none", 300000, 1, 3, false).getScore(0, 0));
        HallOfFame other = new HallOfFame("times", "none", 300000, 1, 2, false);
        assertEquals("none", other.getName(0, 0));
        assertEquals(300000, other.getScore(0, 1));
    }
}
