/*
 * Plays races on the racing game through RacePhone's helpers and checks the high score table. One
 * case finishes a race that scores and checks that the name entered is kept across a restart.
 * Another checks that a race that never moved gets no entry. A third uses HighScoreTable directly
 * for ranking, qualifying and reading back a store of another size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** High scores, driven from the race game's start through the phone. */
public class HighScoreTest extends RacePhone {

    @Test
    public void aQualifyingRaceEntersItsNameKeptAcrossRestarts() {
        toList();
        toRace();
        // Holds 2 for a second, so the car covers ground and the score is above zero, then runs
        // the race clock out.
        driveAndFinish(1000);
        Form entry = (Form) phone.waitFor(d -> d instanceof Form && "New high score".equals(d.getTitle()));
        // Reads the race's lapScore field directly, to compare it with the listed score.
        int score = (int) Reach.get(race, "lapScore");
        assertTrue(score > 0);
        // The name entry field accepts at most eight characters.
        assertEquals(8, ((TextField) entry.get(0)).getMaxSize());
        phone.enter("Name", "ACE");
        phone.command("OK");
        phone.waitFor(d -> "High scores".equals(d.getTitle()));
        // Each entry is listed as "rank. name - score", and the new entry is first.
        assertTrue(phone.texts().get(1).startsWith("1. ACE - " + score + "\n"));

        phone.restart();
        toList();
        assertTrue(highScores().startsWith("1. ACE - " + score + "\n"));
    }

    @Test
    public void aRaceThatNeverLeftTheStartIsNoHighScore() {
        toList();
        String before = highScores();
        toRace();
        // Without any driving the race scores 0. The game waits for raceState 6 and then shows the
        // high score screen, not the name entry.
        driveAndFinish(0);
        waitUntil("raceState", 6);
        assertEquals(0, (int) Reach.get(race, "lapScore"));
        // No name entry: the title comes back, and the table stays as it was.
        phone.waitFor(d -> is(d, "HighScoreScreen"));
        // The pause checks that the high score screen is not replaced by a name entry shortly
        // after.
        Phone.sleep(300);
        assertTrue(is(phone.current(), "HighScoreScreen"));
        phone.press('5');
        phone.waitFor(RacePhone::isList);
        assertEquals(before, highScores());
    }

    @Test
    public void theTableRanksHighestFirstAndAStoreOfAnotherShapeStartsAgain() throws Exception {
        // The third argument is the table's length: three entries here. "aaa" and 0 turn out to be
        // the name and score of unfilled places.
        HighScoreTable table = new HighScoreTable("table", "aaa", 0, 1, 3, true);
        table.insertEntry(0, "a", 20);
        table.insertEntry(0, "b", 30);
        // A tie ranks below the score already there; one below the last entry is not entered.
        table.insertEntry(0, "c", 20);
        table.insertEntry(0, "d", 10);
        assertEquals("b a c", table.getName(0, 0) + " " + table.getName(0, 1) + " " + table.getName(0, 2));
        // Qualifying needs more than the last entry's score: 21 beats 20, while 20 does not.
        assertTrue(table.qualifies(0, 21));
        assertFalse(table.qualifies(0, 20));
        table.save();

        // A table of the same shape reads back the saved store, which still has b's 30 on top.
        assertEquals(30, new HighScoreTable("table", "aaa", 0, 1, 3, true).getScore(0, 0));
        // A table of two entries opened on the same store does not use the saved data; it starts
        // again with "aaa" and 0 in its places.
        HighScoreTable other = new HighScoreTable("table", "aaa", 0, 1, 2, true);
        assertEquals("aaa", other.getName(0, 0));
        assertEquals(0, other.getScore(0, 1));
    }
}
