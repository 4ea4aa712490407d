import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The race game's start and its list's jobs, driven from its start through the phone. */
public class StartAndMenuTest extends RacePhone {

    static final int SPLASH = 0x2850DC;

    @Test
    public void theSplashAndTheTitleGiveWayToTheList() {
        phone.waitFor(d -> is(d, "HighScoreScreen"));
        // The splash shows from 1 s to 3 s, then the title; the list opens 5 s later.
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (phone.render(W, H)[64 * W + 64] != SPLASH) {
            assertTrue("no splash", System.currentTimeMillis() < end);
            Phone.sleep(50);
        }
        phone.waitFor(RacePhone::isList);
        assertEquals(Arrays.asList(TITLE, "Start", "Help", "High scores", "Sound: on", "About", "Exit"),
                phone.texts());
        assertEquals(Arrays.asList("Back"), phone.commandLabels());
    }

    @Test
    public void soundIsKeptHelpAboutContinueAndExit() {
        toList();
        phone.select("Sound: on");
        assertEquals("Sound: off", phone.texts().get(4));
        phone.restart();
        toList();
        assertEquals("Sound: off", phone.texts().get(4));
        phone.select("Sound: off");
        phone.restart();
        toList();
        assertEquals("Sound: on", phone.texts().get(4));

        phone.select("Help");
        phone.waitFor(d -> "Help".equals(d.getTitle()));
        assertTrue(phone.texts().get(1).contains("2 / Up: accelerate"));
        phone.command("Back");
        phone.waitFor(RacePhone::isList);
        phone.select("About");
        phone.waitFor(d -> "About".equals(d.getTitle()));
        assertTrue(phone.texts().get(1).startsWith(TITLE));
        phone.command("Back");
        phone.waitFor(RacePhone::isList);

        // A soft key leaves the race for the list, where Continue resumes it: the clock stands
        // while the list shows and runs again after Continue.
        toRace();
        phone.press(Phone.SOFT1);
        phone.waitFor(RacePhone::isList);
        assertEquals("Continue", phone.texts().get(1));
        int clock = (int) Reach.get(race, "countdownTimer");
        Phone.sleep(300);
        assertEquals(clock, (int) Reach.get(race, "countdownTimer"));
        phone.select("Continue");
        phone.waitFor(d -> d == race);
        long end = System.currentTimeMillis() + Phone.WAIT;
        while ((int) Reach.get(race, "countdownTimer") >= clock) {
            assertTrue("the race does not go on", System.currentTimeMillis() < end);
            Phone.sleep(20);
        }

        phone.press(Phone.SOFT2);
        phone.waitFor(RacePhone::isList);
        phone.select("Exit");
        phone.waitFor(d -> phone.ended());
    }
}
