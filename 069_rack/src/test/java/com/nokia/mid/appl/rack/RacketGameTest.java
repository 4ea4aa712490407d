package com.nokia.mid.appl.rack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

/** The racket game's jobs that play a game, driven from its start through the phone. */
public class RacketGameTest extends RacketPhone {

    @Test
    public void theHeadPickerStartsAGameThatPlaysWithArrowsAndFire() {
        toList();
        newGame(1, 1);
        // Only the chosen head (bottom right, orange) stays, then the game starts.
        int[] picker = phone.render(W, H);
        assertEquals(0xFF9900, picker[96 * W + 96]);
        assertEquals(0xFFFFFF, picker[32 * W + 32]);
        phone.waitFor(d -> is(d, "RacketGame"));

        // DOWN moves the player's bat (left of the table), with the ball it serves.
        int[] before = phone.render(W, H);
        phone.press(Phone.DOWN);
        int[] after = phone.render(W, H);
        boolean moved = false;
        for (int y = 12; y < H && !moved; y++) {
            for (int x = 0; x < 20; x++) {
                moved |= before[y * W + x] != after[y * W + x];
            }
        }
        assertTrue(moved);
        playAPoint();
    }

    @Test
    public void leavingSavesTheGameAndContinueResumesItAtTheSameScore() throws Exception {
        toList();
        newGame(1, 0);
        phone.waitFor(d -> is(d, "RacketGame"));
        int[] score = playAPoint();

        phone.press(Phone.SOFT1);
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Racket", "Continue", "New game", "Instructions"), phone.texts());
        RecordStore rack = RecordStore.openRecordStore("rack", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rack.getRecord(1)));
        rack.closeRecordStore();
        assertEquals(2, saved.readInt());

        phone.restart();
        toList();
        phone.select("Continue");
        phone.waitFor(d -> is(d, "RacketGame"));
        assertTrue(Arrays.equals(score, score()));
    }
}
