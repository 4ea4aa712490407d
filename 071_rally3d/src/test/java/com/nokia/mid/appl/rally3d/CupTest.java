/*
 * Starts a cup race and leaves it at once by holding Back through the countdown. After a phone
 * restart it continues that race to a cup result. It then confirms Restart and waits until the
 * profile's upgrades equal START.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

public class CupTest {

    /**
     * The upgrades array the profile must hold after a progress reset; all 12 entries are
     * compared.
     */
    private static final int[] START = {3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    @Test
    public void leftCupRaceContinuesAfterRestartThenProgressResets() throws Exception {
        Rally rally = new Rally();
        rally.startRace("Cup", "Continue");
        rally.key(Phone.FIRE);
        // Back held through the countdown leaves the race at its first frame; it is kept.
        rally.phone.display().keyPressed(Phone.SOFT2);
        Phone.until("the race left", () -> (Integer) rally.get("screen") == 2);
        rally.phone.display().keyReleased(Phone.SOFT2);
        rally.menu(null, "Continue", "Play", "Best times", "Options", "Help");
        rally.phone.restart();
        rally.menu(null, "Continue", "Play", "Best times", "Options", "Help");
        rally.choose("Continue");
        rally.menu("Paused", "Cup");
        rally.choose("Cup");
        Phone.until("the cup result", () -> Arrays.asList(GameStrings.rankLabels).contains(rally.get("menuFoot")));
        assertEquals(GameStrings.rankLabels[0], rally.get("menuFoot"));
        // Track 1's gold cup (0) is kept; Restart (reset progress) is offered now.
        rally.menu("Cup", "Continue", "Restart");
        assertEquals(0, ((int[]) rally.profile("upgrades"))[0]);
        rally.choose("Restart");
        rally.menu("Reset progress?", "");
        rally.key(Phone.SOFT2);
        Phone.until("progress reset", () -> Arrays.equals(START, (int[]) rally.profile("upgrades")));
        assertArrayEquals(START, (int[]) rally.profile("upgrades"));
    }
}
