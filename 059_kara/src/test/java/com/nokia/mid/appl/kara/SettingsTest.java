/*
 * Sets each setting through its list and checks the confirmation. It then restarts the phone to
 * prove the choices come back from the record store, and checks that the player's controls take
 * them. choose, chosen and play each first wait for the screen they act on, so a select never
 * lands on the screen before it. The other tests cover the song's end with Repeat on and off, and
 * a descriptor whose zero pitch range removes the Pitch entry.
 */
package com.nokia.mid.appl.kara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Settings: chosen in lists, kept in the record store, used by the player. */
public class SettingsTest {

    private static final String SETTINGS = "Settings";

    private Phone phone;

    private void open(String setting) {
        // Waiting for the Settings title keeps select from acting on the screen that is still
        // closing.
        phone.waitFor(d -> d != null && SETTINGS.equals(d.getTitle()));
        phone.select(setting);
    }

    /** Chooses an entry: its confirmation shows, then the settings again. */
    private void choose(String setting, String entry, String confirmation) {
        open(setting);
        phone.select(entry);
        // The confirmation is the text after the title and is read while it shows, before the
        // Settings list comes back.
        assertEquals(confirmation, Phone.texts(phone.current()).get(1));
        phone.waitFor(d -> d != null && SETTINGS.equals(d.getTitle()));
    }

    private String chosen(String setting) {
        open(setting);
        List list = (List) phone.current();
        // The list opens with the stored choice selected, so the selected entry is what was kept.
        String entry = list.getString(list.getSelectedIndex());
        phone.command("Back");
        return entry;
    }

    private void play() {
        Kara.toMenu(phone);
        phone.select("Play");
        phone.waitFor(Canvas.class);
        Phone.until("playing", () -> Kara.state() == 1 && Kara.player().getState() == Player.STARTED);
    }

    /** Plays the song, wound on to half a second before its end (8.4 s). */
    private Player playTheEnd() throws Exception {
        play();
        Player player = Kara.player();
        // Seeks to 7,900,000 µs so the test waits only briefly for the end.
        player.setMediaTime(7900000);
        return player;
    }

    @Test
    public void settingsAreKeptAcrossRestartsAndReachThePlayer() throws Exception {
        phone = Kara.start();
        Kara.toMenu(phone);
        phone.select(SETTINGS);
        assertEquals(Arrays.asList(SETTINGS, "Volume", "Pitch", "Repeat", "Backlight"), phone.texts());
        choose("Volume", "70", "Volume 70 set");
        choose("Pitch", "3", "Pitch 3 set");
        choose("Repeat", "Off", "Repeat off");
        choose("Backlight", "Off", "Backlight off");

        // The restart drops the running app, so the values read next can come only from the record
        // store.
        phone.restart();
        Kara.toMenu(phone);
        phone.select(SETTINGS);
        assertEquals("70", chosen("Volume"));
        assertEquals("3", chosen("Pitch"));
        assertEquals("Off", chosen("Repeat"));
        assertEquals("Off", chosen("Backlight"));
        phone.command("Back");

        play();
        Object kplay = Reach.get(Kara.app(), "kplay");
        // Volume 70 reaches the VolumeControl as level 70, and Pitch 3 reaches the pitch control
        // as 3000, one thousand per step.
        assertEquals(70, ((VolumeControl) Reach.get(kplay, "volCtl")).getLevel());
        assertEquals(3000, Reach.get(Reach.get(kplay, "pitchCtl"), "pitch"));
        phone.press(Phone.SOFT2);
        Kara.toMenu(phone);
    }

    @Test
    public void theSongsEndStartsItAgainOnlyWithRepeatOn() throws Exception {
        phone = Kara.start();
        Kara.toMenu(phone);
        phone.select(SETTINGS);
        choose("Repeat", "On", "Repeat on");
        phone.command("Back");
        Player first = playTheEnd();
        // A new Player object that is started shows the song was begun again, not the old player
        // resumed.
        Phone.until("played again", () -> Kara.player() != first && Kara.state() == 1
                && Kara.player().getState() == Player.STARTED);
        phone.press(Phone.SOFT2);

        Kara.toMenu(phone);
        phone.select(SETTINGS);
        choose("Repeat", "Off", "Repeat off");
        phone.command("Back");
        Player second = playTheEnd();
        // With Repeat off, the song's end returns to the main menu, and the app no longer holds
        // the player that just finished.
        phone.waitFor(d -> d != null && Kara.MENU.equals(d.getTitle()));
        assertNotSame(second, Kara.player());
    }

    @Test
    public void withoutAPitchRangeTheSettingsHaveNoPitch() throws Exception {
        // With PitchMin and PitchMax both 0, the Pitch entry is left out of the Settings list.
        phone = Kara.start("PitchMin", "0", "PitchMax", "0");
        Kara.toMenu(phone);
        phone.select(SETTINGS);
        assertEquals(Arrays.asList(SETTINGS, "Volume", "Repeat", "Backlight"), phone.texts());
        // Repeat still opens its own list even though the entries moved up one place, so selection
        // follows the label, not a fixed position.
        phone.select("Repeat");
        assertEquals("Repeat", phone.title());
    }
}
