/*
 * Checks the status bar against the tuner: the bar's length for each level, and, as fire toggles,
 * the sign's colour and the tuner's mute state.
 */
package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import testkit.Phone;

/** The volume the phone's keys set and the mute toggle, as the status bar shows them. */
public class VolumeTest {
    static final int MUTED = 0xFF0000, SOUND = 0x00CC00;

    @Test
    public void volumeAndMuteShowOnTheBar() throws Exception {
        Vira vira = new Vira(48094);
        vira.waitDrawn("Station One");
        // The bar spans 30 pixels for levels 0 to 100, so level 50 lights 15, level 80 lights 24
        // and level 20 lights 6.
        Phone.until("the bar at the tuner's level 50", () -> vira.volumeBar() == 15);
        vira.tuner().setLevel(80);
        Phone.until("the bar at level 80", () -> vira.volumeBar() == 24);
        vira.tuner().setLevel(20);
        Phone.until("the bar at level 20", () -> vira.volumeBar() == 6);
        assertEquals(SOUND, vira.pixel(72, 7));

        vira.phone.press(Phone.FIRE);
        Phone.until("the mute sign", () -> vira.pixel(72, 7) == MUTED);
        assertTrue(vira.tuner().isMuted());
        // "Mute off" is drawn while the sound is muted, so this wait shows the select key's label
        // followed the toggle.
        vira.waitDrawn("Mute off");
        vira.phone.press(Phone.FIRE);
        Phone.until("the sound sign", () -> vira.pixel(72, 7) == SOUND);
        assertTrue(!vira.tuner().isMuted());
        vira.stop();
    }
}
