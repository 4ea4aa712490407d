package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** A race against the other phone: positions and checkpoints go both ways, both learn the result. */
public class TwoPlayerRaceTest extends RacePhone {

    @Test
    public void positionsAndCheckpointsGoBothWaysAndTheResultShows() throws Exception {
        host("Beach", "", "Ann");
        OtherPhone bob = otherJoins("Beach", "", "Bob");
        phone.command("Start");
        bob.expect(7);
        bob.listen();
        phone.waitFor(d -> d == race());
        waitFor("state", 2);

        // Each side's car: offset, steering, distance, speed.
        Phone.until("the phone's position", () -> bob.states > 0 && bob.state[3] > 0);
        bob.send(9, -200, 0, 4000, 60);
        waitFor("opponentDistance", 4000);
        assertEquals(-200, race("opponentOffset"));
        assertEquals(60, race("opponentSpeed"));

        // The phone is first at the checkpoint and sends its time; the other phone's comes back.
        nearFinish();
        Phone.until("checkpoint sent", () -> bob.checkpoints.size() == 1);
        assertEquals(0, bob.checkpoints.get(0)[0]);
        assertEquals(((int[]) Reach.get(race(), "checkpointTimes"))[0], bob.checkpoints.get(0)[1]);
        bob.send(8, 1, 99000);
        Phone.until("checkpoint received",
                () -> ((int[]) Reach.get(race(), "opponentCheckpoints"))[1] == 99000);

        // The phone finishes first; its time goes over, then the other phone's, 5 s later.
        Phone.until("finish sent", () -> bob.checkpoints.size() == 2);
        int time = race("raceTime");
        assertArrayEquals(new int[] { 10, time }, bob.checkpoints.get(1));
        // Past the finish picture's 2 s, still waiting for the other phone's time.
        waitFor("state", 4);
        Phone.until("finish shown", () -> race("stateTimer") > 3000);
        bob.send(8, 10, time + 5000);
        waitFor("state", 5);
        // The time is kept once among the best times.
        Object best = Reach.get(midlet(), "hallOfFame");
        assertEquals(time, Reach.call(best, "getTime", 0, 0));
        assertEquals(5999990, Reach.call(best, "getTime", 0, 1));
        String[] lines = (String[]) Reach.get(race(), "hudLines");
        assertEquals("You won", lines[0]);
        assertEquals("- 00:05.00", lines[2]);
        // The race over, the chat form tells who won.
        phone.waitFor(d -> titled("Ann") && shown().contains("Ann won"));
        assertTrue(phone.commandLabels().contains("Start"));
    }
}
