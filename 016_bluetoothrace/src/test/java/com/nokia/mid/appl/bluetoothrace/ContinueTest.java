package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/**
 * The right soft key pauses the race to the menu, Continue resumes it (also after a restart); Help;
 * Exit ends.
 */
public class ContinueTest extends RacePhone {

    @Test
    public void aPausedRaceContinuesThenHelpAndExit() {
        toMenu();
        toRace();
        Phone.until("driving", () -> race("distance") > 100);
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(MENU));
        assertEquals(Arrays.asList(MENU, "Continue", "Join game", "New game", "Best times", "Help"), phone.texts());
        int distance = race("distance");
        Phone.sleep(500);
        assertEquals(distance, race("distance"));

        phone.select("Continue");
        phone.waitFor(d -> d == race());
        Phone.until("driving on", () -> race("distance") > distance);
        assertEquals(2, race("state"));

        // A race left by ending the application is saved; Continue resumes it after a restart.
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(MENU));
        int saved = race("distance");
        phone.restart();
        toMenu();
        phone.select("Continue");
        phone.waitFor(d -> d == race());
        Phone.until("driving on after a restart", () -> race("distance") > saved);
        assertTrue(race("distance") < saved + 2000);

        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(MENU));
        phone.select("Help");
        phone.waitFor(d -> titled("Help"));
        assertTrue(shown().get(1).startsWith("Race on the beach."));
        phone.command("Back");
        phone.waitFor(d -> titled(MENU));
        phone.command("Exit");
        Phone.until("ended", phone::ended);
    }
}
