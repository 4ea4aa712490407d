package com.nokia.mid.appl.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** High scores (record store scores), Instructions and Exit. */
public class GolfScoresTest extends GolfPhone {

    static final String EMPTY = "--/--/---- : 0";

    @Test
    public void theLastHoleOfTheWholeGameKeepsItsScoreForHighScores() throws Exception {
        // A whole game paused on its first hole, its save moved on to the last hole of the last
        // course: Continue restores the saved game.
        newGame("Whole game");
        assertTrue(ready());
        byte[] state = pause();
        state[18] = 2;
        state[22] = 9;
        save(state);
        phone.select("Continue");
        play();
        assertTrue(ready());
        int swings = playHole(0);

        // The game is over: the main list without Continue, and the score in High scores, dated.
        toMenu();
        assertEquals(Arrays.asList("Golf", "New game", "High scores", "Instructions"), phone.texts());
        // Its record: int score (strokes against par 4), UTF name, int day, month, year.
        RecordStore scores = RecordStore.openRecordStore("scores", false);
        assertEquals(1, scores.getNumRecords());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(scores.getRecord(scores.enumerateRecords(null, null, false).nextRecordId())));
        scores.closeRecordStore();
        int score = record.readInt();
        // The game ends a hole at par + 5 strokes, so the score is at most 5.
        assertTrue(score >= swings - 4 && score <= 5);
        Calendar today = Calendar.getInstance();
        phone.select("High scores");
        phone.waitFor(d -> titled(d, "High scores"));
        assertEquals(Arrays.asList("High scores", row(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.YEAR), score), EMPTY, EMPTY, EMPTY, EMPTY), phone.texts());

        phone.command("Back");
        toMenu();
        phone.select("Instructions");
        phone.waitFor(d -> titled(d, "Instructions"));
        assertTrue(phone.texts().get(1).startsWith("UP/DOWN: club\nLEFT/RIGHT: aim\n"));
        phone.command("Back");
        toMenu();
        phone.command("Exit");
        assertTrue(phone.ended());
    }

    @Test
    public void highScoresListTheFiveLowestInOrder() throws Exception {
        RecordStore.deleteRecordStore("scores");
        RecordStore scores = RecordStore.openRecordStore("scores", true);
        int[][] entries = {{7, 1, 2, 2024}, {-2, 15, 11, 2025}, {12, 3, 3, 2023}, {0, 9, 10, 2025}, {3, 28, 2, 2026},
            {-5, 30, 12, 2025}};
        for (int[] e : entries) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(e[0]);
            out.writeUTF("");
            out.writeInt(e[1]);
            out.writeInt(e[2]);
            out.writeInt(e[3]);
            scores.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        scores.closeRecordStore();
        phone.restart();
        toMenu();
        phone.select("High scores");
        phone.waitFor(d -> titled(d, "High scores"));
        assertEquals(Arrays.asList("High scores", "30/12/2025:-5", "15/11/2025:-2", "09/10/2025:0", "28/02/2026:+3",
                "01/02/2024:+7"), phone.texts());
    }

    static String row(int day, int month, int year, int score) {
        return String.format("%02d/%02d/%d:%s%d", day, month, year, score > 0 ? "+" : "", score);
    }
}
