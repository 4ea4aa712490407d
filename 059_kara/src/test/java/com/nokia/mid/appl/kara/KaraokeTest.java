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
        Kara.until("playing", 3000, () -> Kara.state() == 1 && Kara.player().getState() == Player.STARTED);
        Player player = Kara.player();

        // Each line shows a bar before it is sung, and is sung (highlighted) through its own bar.
        Kara.until("first line", 1000, () -> Kara.lyrics().equals(Arrays.asList("Line 1")));
        assertTrue(player.getMediaTime() < BAR);
        Kara.until("second line", 3000, () -> Kara.lyrics().contains("Line 2"));
        assertTrue(player.getMediaTime() >= BAR);
        Kara.until("third line", 3000, () -> Kara.lyrics().contains("Line 3"));
        assertTrue(player.getMediaTime() >= 2 * BAR);
        assertEquals(new TreeSet<>(Arrays.asList("Line 2", "Line 3")), new TreeSet<>(Kara.lyrics()));
        Kara.until("second line sung", 3000, () -> Kara.sung("Line 2") == 6);
        assertTrue(player.getMediaTime() > 2 * BAR + BAR * 5 / 6);

        // UP/DOWN: the key, -5..5, as a pitch within PitchMin..PitchMax (-5000..5000).
        Object pitch = Kara.get(Kara.get(Kara.app(), "kplay"), "pitchCtl");
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(-5000, Kara.get(pitch, "pitch"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(-3000, Kara.get(pitch, "pitch"));
        assertEquals("Pitch -3", Kara.message());

        // LEFT/RIGHT: the volume, 0..100 in tens.
        VolumeControl volume = (VolumeControl) Kara.get(Kara.get(Kara.app(), "kplay"), "volCtl");
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.RIGHT);
        assertEquals(10, volume.getLevel());
        assertEquals("Volume 10", Kara.message());

        phone.press(Phone.SOFT2);
        Kara.toMenu(phone);
        assertTrue(player.getState() < Player.STARTED);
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
