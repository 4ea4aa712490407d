/*
 * Drives the ringtone trimmer in the phone emulator. A class-wide setup copies a WAV tune into a
 * temporary home's emulated file system. Each test starts the midlet with midlet-args naming the
 * tune plus its start and end in tenths of a second. The tests read the drawn texts, marker
 * pixels, commands, the player's media time and state, and the value property left on Save or
 * Cancel.
 */
package com.nokia.mid.appl.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.microedition.amms.GlobalManager;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * The ringtone trimmer as its launcher starts it: midlet-args names the tune on the phone's
 * memory (phone/, copied to the emulator's file root) with its start and end (0.1 s units).
 */
public class RingtoneTest {

    /**
     * The phone running the current test's midlet; each start call replaces it.
     */
    private Phone phone;

    @BeforeClass
    public static void memory() throws IOException {
        // user.home is pointed at the temporary directory after the copy, so the emulator's file
        // root c/ holds Sounds/tune.wav.
        Path home = Files.createTempDirectory("ringtone");
        Path tune = home.resolve(".microemulator/filesystem/c/Sounds/tune.wav");
        Files.createDirectories(tune.getParent());
        Files.copy(new File("phone/c/Sounds/tune.wav").toPath(), tune, StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("user.home", home.toString());
    }

    private void start(String args) throws IOException {
        // The value property is cleared so that a result left by an earlier start cannot satisfy
        // the Save or Cancel checks.
        System.clearProperty("value");
        System.setProperty("midlet-args", args);
        phone = Phone.start("com.nokia.mid.appl.ringtone.RingToneTuner", 240, 258);
        Phone.until("ready", () -> (Boolean) Reach.get(phone.current(), "ready"));
    }

    /** Start time, end time and title as the canvas draws them. */
    private List<String> times() {
        return phone.drawnTexts(240, 240);
    }

    private Object canvas() {
        return Reach.get(phone.current(), "player");
    }

    /** The media time (us) or state of the track's player, under the lock its media opens in. */
    private Object track(String method) {
        Object player = Reach.get(canvas(), "player");
        synchronized (player) {
            return Reach.call(player, method);
        }
    }

    private long mediaTime() {
        return (Long) track("getMediaTime");
    }

    private int state() {
        return (Integer) track("getState");
    }

    private long playPos() {
        return (Long) Reach.get(canvas(), "playPos");
    }

    @Test
    public void startShowsTheTrackWithItsMarkersAtTheGivenTimes() throws IOException {
        start("c/Sounds/tune.wav,20,80");
        assertEquals(Arrays.asList("00:02.0", "00:08.0", "tune"), times());
        assertEquals(Arrays.asList("Cancel", "Save", "Start"), phone.commandLabels());
        // The focused start marker (orange) stands at 2 s of the 10 s track, the end marker (grey)
        // at 8 s: the track is 190 pixels from x 25.
        int[] rgb = phone.render(240, 240);
        // 190 px × 2 s / 10 s = 38 gives the start marker, and 190 × 8 / 10 = 152 gives the end
        // marker; each is added to the track's left edge at x 25.
        assertEquals(0xFF8C00, rgb[60 * 240 + 25 + 38]);
        assertEquals(0x646464, rgb[150 * 240 + 25 + 152]);
    }

    @Test
    public void arrowsFocusAndMoveTheMarkersHeldKeysRepeatAndScrub() throws IOException {
        start("c/Sounds/tune.wav,20,80");
        // Each press moves the focused marker by 0.1 s: RIGHT takes the start from 2.0 to 2.1,
        // then DOWN focuses the end marker and LEFT takes it from 8.0 to 7.9.
        phone.press(Phone.RIGHT);
        assertEquals("00:02.1", times().get(0));
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertEquals(Arrays.asList("00:02.1", "00:07.9"), times().subList(0, 2));
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        assertEquals(Arrays.asList("00:02.0", "00:07.9"), times().subList(0, 2));
        // Held, the key repeats its step: the end marker runs to the track's end.
        phone.press(Phone.DOWN);
        phone.display().keyPressed(Phone.RIGHT);
        Phone.until("end marker at the end", () -> times().get(1).equals("00:10.0"));
        phone.display().keyReleased(Phone.RIGHT);
        // While playing, a held key scrubs the play position forward; playing goes on from there.
        phone.command("Start");
        Phone.until("playing", () -> phone.commandLabels().contains("Stop"));
        phone.display().keyPressed(Phone.RIGHT);
        // Media times and the play position are in microseconds: 6000000 is 6 s.
        Phone.until("scrubbed", () -> playPos() >= 6000000);
        phone.display().keyReleased(Phone.RIGHT);
        Phone.until("playing on", () -> state() == javax.microedition.media.Player.STARTED);
        assertTrue(mediaTime() >= 6000000);
    }

    @Test
    public void startPlaysTheSelectionAndStopsAtItsEndStopStopsIt() throws IOException {
        start("c/Sounds/tune.wav,20,40");
        phone.command("Start");
        Phone.until("playing", () -> phone.commandLabels().contains("Stop"));
        phone.command("Stop");
        Phone.until("stopped", () -> phone.commandLabels().contains("Start"));
        // Stopped at once, the player is still short of the selection's end at 4 s (4000000 µs).
        assertTrue(mediaTime() < 4000000);
        phone.command("Start");
        Phone.until("playing", () -> phone.commandLabels().contains("Stop"));
        // Left alone, playing halts at the end marker, and both the media time and the play
        // position then read exactly 4 s.
        Phone.until("stopped at the end", () -> phone.commandLabels().contains("Start"));
        assertEquals(4000000, mediaTime());
        assertEquals(4000000, playPos());
    }

    @Test
    public void saveHandsBackStartAndEndCancelHandsBackCancel() throws IOException {
        start("c/Sounds/tune.wav,20,80");
        // Two RIGHT presses move the start from 20 to 22 tenths; the value is start:end in tenths,
        // here 22:80.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.command("Save");
        assertTrue(phone.ended());
        assertEquals("22:80", System.getProperty("value"));
        start("c/Sounds/tune.wav,20,80");
        phone.command("Cancel");
        assertTrue(phone.ended());
        assertEquals("cancel", System.getProperty("value"));
    }

    @Test
    public void theEndMarkerStaysASecondAfterTheStart() throws IOException {
        start("c/Sounds/tune.wav,20,40");
        // Fifteen LEFT steps would take the end from 4.0 s to 2.5 s, but it stops at 3.0 s, one
        // second after the 2.0 s start, and Save reports 20:30.
        phone.press(Phone.DOWN);
        for (int i = 0; i < 15; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(Arrays.asList("00:02.0", "00:03.0"), times().subList(0, 2));
        phone.command("Save");
        assertEquals("20:30", System.getProperty("value"));
    }

    @Test
    public void withoutAVolumeThePhoneSetsTheProfilesRingingVolume() throws IOException {
        // With no volume in midlet-args, the profile's ringing volume 3 shows as global level 70
        // once playing starts.
        System.setProperty("profile.ringing_tone_volume", "3");
        start("c/Sounds/tune.wav,20,40");
        phone.command("Start");
        VolumeControl volume = (VolumeControl) GlobalManager.getControl("VolumeControl");
        Phone.until("ringing volume", () -> volume.getLevel() == 70);
    }
}
