/*
 * Checks that choosing a locked track does nothing: the test reaches the Time attack track menu,
 * picks track 3, then moves up one item and takes that track instead.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Phone;

public class LockedTrackTest {

    @Test
    public void aLockedTrackIsNotTaken() throws Exception {
        Rally rally = new Rally();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Play");
        rally.menu("Select mode", "Cup", "Time attack", "Bluetooth");
        rally.choose("Time attack");
        rally.menu("Select track", Rally.TRACKS);
        // Only tracks 1 and 2 are open at first: choosing track 3 leaves the menu as it was.
        rally.choose("Track 3");
        // The selection still rests on track 3, so UP moves to track 2, which the race reports as
        // slot 1.
        rally.key(Phone.UP);
        rally.key(Phone.FIRE);
        rally.menu("Select car", "Car 1", "Car 2", "Car 3", "Car 4");
        assertEquals(1, rally.race("trackSlot"));
    }
}
