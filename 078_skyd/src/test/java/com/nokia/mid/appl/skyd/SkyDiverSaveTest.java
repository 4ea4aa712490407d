package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** What the sky diver keeps in record store "SkyDiver", driven from its start through the phone. */
public class SkyDiverSaveTest extends SkyPhone {

    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SkyDiver", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(25, saved.readByte());
        return saved;
    }

    /** The rows of the high score's digits on the score screens. */
    int[] highScoreDigits() {
        int[] rgb = phone.render(W, H);
        return Arrays.copyOfRange(rgb, 44 * W, 49 * W);
    }

    @Test
    public void theHighScoreIsKeptAcrossRestarts() throws Exception {
        start(null);
        toList();
        phone.select("New game");
        waitState(0);
        // The last life: a round that misses its target ends the game.
        Reach.set(game(), "lives", 1);
        toFreefall();
        landUnderTheCanopy();
        // A round's end gives way to what follows by itself after 60 frames (or at a key): the
        // test waits for that rather than pressing a key that could land on the screen after it.
        if (!drawn().contains("Game over")) {
            // This round reached its target: the next one crashes.
            toFreefall();
            fallFrom(20);
            toRoundEnd();
        }
        assertEquals("Game over", drawn().get(0));
        int score = get("score");
        assertTrue(score > 0);
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("High score"));
        DataInputStream saved = record();
        assertEquals(score, saved.readInt());
        assertEquals(0, saved.readInt());
        int[] digits = highScoreDigits();
        phone.press('5');
        phone.waitFor(List.class);

        phone.restart();
        toList();
        phone.select("High score");
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("Top score"));
        assertTrue(Arrays.equals(digits, highScoreDigits()));
        assertEquals(score, record().readInt());
    }

    @Test
    public void continueResumesTheGameAfterTheAppWasHidden() throws Exception {
        start(null);
        toList();
        phone.select("New game");
        toFreefall();
        phone.pause();
        int altitude = get("altitude");
        phone.resume();
        toList();
        assertEquals(Arrays.asList("Sky Diver", "Continue", "New game", "Settings", "High score", "Instructions"),
                phone.texts());
        phone.select("Continue");
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("Press a key"));
        assertEquals(altitude, get("altitude"));
        phone.press('5');
        Phone.sleep(300);
        assertTrue(get("altitude") < altitude);

        // A soft key pauses: the game is saved, the list offers it, also after a restart.
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        altitude = get("altitude");
        phone.restart();
        toList();
        phone.select("Continue");
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("Press a key"));
        assertEquals(5, get("state"));
        assertEquals(altitude, get("altitude"));
        phone.press('5');
        Phone.sleep(300);
        assertTrue(get("altitude") < altitude);
    }

    @Test
    public void aSavedGameOutlivesAPauseOnTheHighScoreScreen() throws Exception {
        start(null);
        toList();
        phone.select("New game");
        toFreefall();
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        phone.select("High score");
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("Top score"));
        phone.pause();
        phone.restart();
        toList();
        assertEquals("Continue", phone.texts().get(1));
    }
}
