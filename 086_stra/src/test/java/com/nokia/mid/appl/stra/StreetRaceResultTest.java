package com.nokia.mid.appl.stra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

/**
 * The end of a race and the best times, driven from the street race's start through the phone. A
 * lap takes about 90 s, so the race left to the menu and ended is put near its finish line in its
 * save (record store "HUND") before it is continued.
 */
public class StreetRaceResultTest extends StreetRacePhone {

    @Test
    public void aFinishedRaceShowsItsResultAndEntersTheBestTimeKeptAcrossRestarts() throws Exception {
        toList();
        phone.select("High scores");
        Form scores = phone.waitFor(Form.class);
        String today = today();
        String fiveMinutes = today + " - 05:00.00";
        assertEquals(Arrays.asList("High scores", fiveMinutes + "\n" + fiveMinutes + "\n" + fiveMinutes),
                phone.texts());
        phone.run(Phone.commands(scores).get(0), scores);

        toRace();
        go();
        phone.press(Phone.SOFT1);
        phone.waitFor(d -> isList(d, "Street Race"));
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
        nearTheFinish();

        phone.restart();
        toList();
        phone.select("Continue");
        waitForGo();
        phone.command("Go");
        // Over the line the car rolls to a stop, then the result screen follows.
        phone.waitFor(d -> is(d, "StreetRaceGameMode") && phone.commandLabels().contains("OK"));
        List<String> result = phone.drawnTexts(W, H);
        assertTrue(result.toString(), result.get(0).equals("You won") || result.get(0).equals("You lost"));
        String time = result.get(1);
        assertTrue(time, time.matches("You: 0:\\d\\d\\.\\d\\d"));
        phone.command("OK");
        phone.waitFor(d -> isList(d, "Street Race"));
        // The race is over: nothing to continue.
        assertEquals(Arrays.asList("Street Race", "New game", "High scores", "Instructions"), phone.texts());

        String best = today + " - 00:" + time.substring(7);
        phone.select("High scores");
        phone.waitFor(Form.class);
        assertEquals(best + "\n" + fiveMinutes + "\n" + fiveMinutes, phone.texts().get(1));
        phone.restart();
        toList();
        phone.select("High scores");
        phone.waitFor(Form.class);
        assertEquals(best + "\n" + fiveMinutes + "\n" + fiveMinutes, phone.texts().get(1));
    }

    /** Moves the player's car in the saved race to 5 points before the end of the 600-point lap. */
    static void nearTheFinish() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HUND", false);
        byte[] race = store.getRecord(1);
        // Offsets of the save's layout: car 0's z, its previous z, its next point to check.
        put(race, 52, 595 << 7);
        put(race, 144, 595 << 7);
        put(race, 168, 596);
        store.setRecord(1, race, 0, race.length);
        store.closeRecordStore();
    }

    static void put(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    static String today() {
        Calendar c = Calendar.getInstance();
        return String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR));
    }
}
