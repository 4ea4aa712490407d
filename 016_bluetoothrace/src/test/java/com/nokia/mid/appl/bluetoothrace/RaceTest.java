package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** A single-player race: keys steer and brake, checkpoints, the end with its time, the best times. */
public class RaceTest extends RacePhone {

    @Test
    public void aRaceEndsWithItsTimeKeptAmongTheBestTimes() {
        toMenu();
        toRace();
        Phone.until("speed", () -> race("speed") > 30);
        phone.display().keyPressed(Phone.LEFT);
        waitFor("steerInput", -6);
        phone.display().keyReleased(Phone.LEFT);
        phone.display().keyPressed('6');
        waitFor("steerInput", 6);
        phone.display().keyReleased('6');
        int speed = race("speed");
        phone.hold('8', 1000);
        assertTrue(race("speed") < speed - 5);

        nearFinish();
        waitFor("checkpointIndex", 1);
        int checkpoint = ((int[]) Reach.get(race(), "checkpointTimes"))[0];
        assertTrue(checkpoint > 0);
        // The finish: the car rolls to a stop, then the end picture with the time.
        waitFor("state", 5);
        int time = race("raceTime");
        String[] lines = (String[]) Reach.get(race(), "hudLines");
        assertEquals("You won", lines[0]);
        assertEquals(Reach.call(race(), "formatTime", time), lines[1]);
        // The menu comes back; the time is the best, kept across a restart.
        phone.waitFor(d -> titled(MENU));
        phone.restart();
        toMenu();
        phone.select("Best times");
        phone.waitFor(d -> titled("Best times"));
        List<String> texts = phone.texts();
        assertEquals(Reach.call(race(), "formatTime", time), texts.get(2));
        assertEquals("99:59.99", texts.get(4));
    }
}
