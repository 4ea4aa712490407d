import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** A whole race, driven from the race game's start through the phone. */
public class RaceTest extends RacePhone {

    static final int WINNER = 0x141E6E;

    @Test
    public void aRaceSteersSpeedsBrakesCountsAndEndsWithItsResult() {
        toList();
        toRace();
        assertEquals(340, (int) Reach.get(race, "countdownTimer"), 20);
        assertEquals(0, (int) Reach.get(race, "speed"));

        // 2 accelerates; 4 and RIGHT steer while it is held (the car's picture turns with them).
        phone.display().keyPressed('2');
        waitAbove("speed", 10);
        phone.display().keyPressed('4');
        waitUntil("steerAmount", -6);
        assertEquals(0, (int) Reach.get(race, "steerDirection"));
        phone.display().keyReleased('4');
        phone.display().keyPressed(Phone.RIGHT);
        waitUntil("steerAmount", 6);
        assertEquals(6, (int) Reach.get(race, "steerDirection"));
        phone.display().keyReleased(Phone.RIGHT);
        phone.display().keyReleased('2');
        int speed = (int) Reach.get(race, "speed");
        // 8 brakes one step a frame (letting go alone slows one step in seven frames).
        phone.hold('8', 400);
        assertTrue((int) Reach.get(race, "speed") <= speed - 6);

        int score = (int) Reach.get(race, "lapScore");
        assertTrue(score > 0);
        int clock = (int) Reach.get(race, "countdownTimer");
        assertTrue(clock < 300);
        // Left alone the clock runs out, the car rolls to a stop, "race finished", then the
        // new high score picture, and the name entry (a race that went anywhere beats the table).
        waitUntil("raceState", 4);
        assertEquals(0, (int) Reach.get(race, "countdownTimer"));
        waitUntil("raceState", 5);
        assertEquals(WINNER, shown(5, 5));
        phone.waitFor(d -> d instanceof Form && "New high score".equals(d.getTitle()));
    }

    void waitAbove(String field, int least) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while ((int) Reach.get(race, field) <= least) {
            assertTrue(field + " stays at " + Reach.get(race, field), System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }
}
