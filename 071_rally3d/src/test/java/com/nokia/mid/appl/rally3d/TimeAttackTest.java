package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

public class TimeAttackTest {

    @Test
    public void raceRunsToTheFinishAndKeepsTheBestTime() throws Exception {
        Rally rally = new Rally();
        rally.startRace("Time attack");
        int[][] times = (int[][]) rally.profile("times");
        int oldBest = times[0][0];
        rally.key(Phone.FIRE);
        // Auto-accelerate is on: the car drives the track to the finish by itself.
        rally.menu("Select mode", "Cup", "Time attack", "Bluetooth");
        assertEquals(GameStrings.resultLabels[0], rally.get("menuFoot"));
        int time = (Integer) rally.race("raceTime");
        assertTrue(time > 0 && time < oldBest);
        assertEquals(time, times[0][0]);
        assertEquals(oldBest, times[1][0]);
        assertEquals("Player", ((String[][]) rally.profile("names"))[0][0]);
    }
}
