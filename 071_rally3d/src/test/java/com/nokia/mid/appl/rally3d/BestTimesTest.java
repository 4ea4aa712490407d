/*
 * Drives the game from its main menu through Help and Best times: it checks the first help topic,
 * the driver and time listed for Track 2, and that confirming the reset question brings the edited
 * first entry of the profile's times back to 832.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

public class BestTimesTest {

    @Test
    public void bestTimesPerTrackAndResetAndHelp() throws Exception {
        Rally rally = new Rally();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Help");
        rally.menu("Hint", "");
        assertTrue(rally.lines().contains("Help topic 1"));
        rally.key(Phone.SOFT2);
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Best times");
        rally.menu("Select track", Rally.TRACKS);
        rally.key(Phone.RIGHT);
        rally.choose("Track 2");
        rally.menu("Best times", "");
        int[][] times = (int[][]) rally.profile("times");
        assertTrue(rally.lines().contains("1. Driver"));
        assertTrue(rally.lines().contains("min 1:23:2"));
        // Changing the stored entry to 5 means only the reset can bring it back to 832, so the
        // wait below proves the reset ran.
        times[0][1] = 5;
        rally.key(Phone.FIRE);
        rally.menu("Reset best times?", "");
        rally.key(Phone.SOFT2);
        Phone.until("times reset", () -> ((int[][]) rally.profile("times"))[0][1] == 832);
        assertEquals(832, ((int[][]) rally.profile("times"))[0][1]);
    }
}
