package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

public class WallTest {

    private static float[] point(Object state) {
        return (float[]) Reach.get(Reach.get(state, "position"), "values");
    }

    private static float heading(Rally rally) {
        return ((float[]) Reach.get(Reach.get(rally.get("cr3ds"), "rotation"), "values"))[1];
    }

    /** The car's distance from the road's middle: the line through the segments' start points. */
    private static float offRoad(Rally rally) {
        Object[] segments = (Object[]) rally.get("trackSegments");
        int count = (Integer) rally.get("segCount");
        float[] car = point(rally.get("cr3ds"));
        float best = Float.MAX_VALUE;
        for (int i = 0; i + 1 < count; i++) {
            float[] a = point(segments[i]), b = point(segments[i + 1]);
            float dx = b[0] - a[0], dz = b[2] - a[2];
            float t = Math.max(0, Math.min(1, ((car[0] - a[0]) * dx + (car[2] - a[2]) * dz) / (dx * dx + dz * dz)));
            best = Math.min(best, (float) Math.hypot(car[0] - a[0] - t * dx, car[2] - a[2] - t * dz));
        }
        return best;
    }

    /**
     * Races with the car turned to one side (the key) into the wall; returns its distance from
     * the road's middle after 10 s.
     */
    private static float heldAt(int key) throws Exception {
        Rally rally = new Rally();
        rally.startRace("Time attack");
        rally.key(Phone.FIRE);
        Phone.until("the race running", () -> (Integer) rally.race("raceTime") > 0);
        // Turned towards the side, the car drives straight on (auto-accelerate) into the wall.
        float ahead = heading(rally);
        rally.phone.display().keyPressed(key);
        Phone.until("the car turned", () -> Math.abs(heading(rally) - ahead) > 30);
        rally.phone.display().keyReleased(key);
        float[] most = {0}, last = {0};
        Phone.until("10 s raced", () -> {
            last[0] = offRoad(rally);
            most[0] = Math.max(most[0], last[0]);
            return (Integer) rally.race("raceTime") > 100 || (Integer) rally.get("screen") != 3;
        });
        // Off the road's lane (12 either side of the middle), held by the wall (24) it drives into;
        // a car that leaves the ground is put back on the middle of the road.
        assertTrue("kept inside the walls: " + most[0], most[0] < 24);
        assertTrue("held at the side: " + last[0], last[0] > 12);
        return last[0];
    }

    @Test
    public void carTurnedToEitherSideIsHeldByTheWallAlike() throws Exception {
        float left = heldAt(Phone.LEFT), right = heldAt(Phone.RIGHT);
        assertEquals("held alike on both sides", left, right, 1);
    }
}
