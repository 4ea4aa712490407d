/*
 * Starts the karaoke player with Kara's descriptor and drives it through the phone. One test
 * checks the main menu and its commands. Another checks that lyric lines appear and are
 * highlighted in step with the player's media time. The remaining tests cover pitch and volume
 * keys on the play screen, the lyrics form and Exit. App state is read through Kara and Reach
 * reflection, and the tests read the player only after the app reports state 1 with the player
 * started.
 */
package com.nokia.mid.appl.kara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The karaoke player's jobs, driven from its start through the phone. */
public class KaraokeTest {

    private static final long BAR = 1600000; // a bar of the song, in microseconds

    @Test
    public void startShowsTheTitleThenTheMainMenu() throws Exception {
        Phone phone = Kara.start();
        phone.waitFor(Canvas.class);
        Kara.toMenu(phone);
        assertEquals(Arrays.asList(Kara.MENU, "Play", "Lyrics", "Settings"), phone.texts());
        assertEquals(Arrays.asList("Select", "Exit"), phone.commandLabels());
    }

    @Test
    public void playShowsTheLyricsWithTheSongAndKeysChangeKeyAndVolume() throws Exception {
        Phone phone = Kara.start();
        Kara.toMenu(phone);
        phone.select("Play");
        phone.waitFor(Canvas.class);
        Phone.until("playing", () -> Kara.state() == 1 && Kara.player().getState() == Player.STARTED);
        Player player = Kara.player();

        // Each line shows a bar before it is sung, and is sung (highlighted) through its own bar.
        Phone.until("first line", () -> Kara.lyrics().equals(Arrays.asList("Line 1")));
        assertTrue(player.getMediaTime() < BAR);
        Phone.until("second line", () -> Kara.lyrics().contains("Line 2"));
        assertTrue(player.getMediaTime() >= BAR);
        Phone.until("third line", () -> Kara.lyrics().contains("Line 3"));
        assertTrue(player.getMediaTime() >= 2 * BAR);
        // Compared as sets, so the slot order the lines land in does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("Line 2", "Line 3")), new TreeSet<>(Kara.lyrics()));
        Phone.until("second line sung", () -> Kara.sung("Line 2") == 6);
        assertTrue(player.getMediaTime() > 2 * BAR + BAR * 5 / 6);

        // UP/DOWN: the key, -5..5, as a pitch within PitchMin..PitchMax (-5000..5000).
        Object pitch = Reach.get(Reach.get(Kara.app(), "kplay"), "pitchCtl");
        // Eleven DOWNs reach key -5 from any start within -5..5. Each key step is 1000 of pitch,
        // so -5 gives -5000 and two UPs give -3, which is -3000.
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(-5000, Reach.get(pitch, "pitch"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(-3000, Reach.get(pitch, "pitch"));
        assertEquals("Pitch -3", Kara.message());

        // LEFT/RIGHT: the volume, 0..100 in tens.
        VolumeControl volume = (VolumeControl) Reach.get(Reach.get(Kara.app(), "kplay"), "volCtl");
        // Eleven LEFTs drive the volume to 0 from any level up to 100 in tens, and one RIGHT then
        // gives 10.
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.RIGHT);
        assertEquals(10, volume.getLevel());
        assertEquals("Volume 10", Kara.message());

        phone.press(Phone.SOFT2);
        Kara.toMenu(phone);
        // SOFT2 stops playback, which leaves the player below STARTED.
        assertTrue(player.getState() < Player.STARTED);
    }

    @Test
    public void theLastLineIsSungToItsEndBeforeTheLyricsStop() throws Exception {
        Phone phone = Kara.start();
        Kara.toMenu(phone);
        phone.select("Play");
        Phone.until("playing", () -> Kara.state() == 1 && Kara.player().getState() == Player.STARTED);
        // Line 4 shows from 3 bars on and is sung through the bar after it (to 7.93 s).
        Kara.player().setMediaTime(3 * BAR - 100000);
        Phone.until("fourth line sung", () -> Kara.sung("Line 4") == 6);
        assertTrue(Kara.player().getMediaTime() > 4 * BAR);
    }

    @Test
    public void lyricsShowTheSongsTextInAForm() throws Exception {
        Phone phone = Kara.start();
        Kara.toMenu(phone);
        phone.select("Lyrics");
        assertEquals(Arrays.asList("Lyrics", "Line 1\nLine 2\nLine 3\nLine 4"), phone.texts());
        phone.command("Back");
        Kara.toMenu(phone);
    }

    @Test
    public void exitEndsTheApplication() throws Exception {
        Phone phone = Kara.start();
        Kara.toMenu(phone);
        phone.command("Exit");
        assertTrue(phone.ended());
    }
}
