/*
 * Runs one Time attack race on track 1 with car 1. It checks that the car crosses the track's hill
 * and that the race ends on the mode menu with the first result label. The race time becomes the
 * new best, the old best moves down one place and the new entry carries the name Player.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

public class TimeAttackTest {

    @Test
    public void raceRunsToTheFinishAndKeepsTheBestTime() throws Exception {
        Rally rally = new Rally();
        rally.startRace("Time attack");
        // The times table is taken before the race; the checks below read the same array after it.
        int[][] times = (int[][]) rally.profile("times");
        int oldBest = times[0][0];
        rally.key(Phone.FIRE);
        // Auto-accelerate is on: the car drives the track to the finish by itself, over its hill.
        Phone.until("the race running", () -> (Integer) rally.race("raceTime") > 0);
        float[] highest = {0};
        Phone.until("the race over", () -> {
            // Keeps the greatest height (index 1 of the car's position) reached while the race
            // screen (3) is up.
            highest[0] = Math.max(highest[0], ((float[]) Reach.get(Reach.get(rally.get("cr3ds"), "position"), "values"))[1]);
            return (Integer) rally.get("screen") != 3;
        });
        // The track's hill: its segments' start heights.
        Object[] segments = (Object[]) rally.get("trackSegments");
        float top = 0;
        for (int i = 0; i < (Integer) rally.get("segCount"); i++) {
            top = Math.max(top, ((float[]) Reach.get(Reach.get(segments[i], "position"), "values"))[1]);
        }
        assertTrue("over the hill (" + top + ") at " + highest[0], highest[0] > top / 2 && highest[0] < top + 0.5F);
        rally.menu("Select mode", "Cup", "Time attack", "Bluetooth");
        assertEquals(GameStrings.resultLabels[0], rally.get("menuFoot"));
        int time = (Integer) rally.race("raceTime");
        assertTrue(time > 0 && time < oldBest);
        assertEquals(time, times[0][0]);
        assertEquals(oldBest, times[1][0]);
        assertEquals("Player", ((String[][]) rally.profile("names"))[0][0]);
    }
}
