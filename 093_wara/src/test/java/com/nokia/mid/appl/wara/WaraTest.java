/*
 * Checks the river raft game's list, help, exit and high-score screens without starting a game,
 * each test driving a fresh phone through the WaraPhone helpers. The last test writes its own
 * "gamestate" record and restarts, so the list is read back after a new start.
 */
package com.nokia.mid.appl.wara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The river raft game's jobs that start no game: its list, help, exit and scores. */
public class WaraTest extends WaraPhone {

    /**
     * The list when no saved game is offered; a valid save adds "Continue" after the title.
     */
    static final java.util.List<String> LIST = Arrays.asList("River raft", "New game", "High scores", "Help");

    @Test
    public void theSplashGivesWayToTheGameList() {
        phone.waitFor(d -> is(d, "RiverCanvas"));
        // The title picture: water between two banks.
        int[] splash = phone.render(W, H);
        // Row 20 at column 64 is the middle of the river, and row 64 at column 4 is the left bank.
        assertEquals(0x0066FF, splash[20 * W + 64]);
        assertEquals(0xFFCC99, splash[64 * W + 4]);
        phone.waitFor(List.class::isInstance);
        assertEquals(LIST, phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void helpNamesTheKeysAndBackReturnsToTheList() {
        toList();
        phone.select("Help");
        phone.waitFor(Form.class);
        assertEquals("Help", phone.title());
        String help = phone.texts().get(1);
        // A "%" left in the text would mean an argument marker that was never filled in.
        assertTrue(help, help.contains("turn") && help.contains("paddle") && !help.contains("%"));
        phone.command("Back");
        phone.waitFor(List.class);
        assertEquals(LIST, phone.texts());
    }

    @Test
    public void exitEndsTheApplication() {
        toList();
        phone.command("Exit");
        assertTrue(phone.ended());
    }

    @Test
    public void continueIsOfferedOnlyForASavedGame() throws Exception {
        toList();
        assertEquals(LIST, phone.texts());
        phone.select("High scores");
        phone.waitFor(Form.class);
        assertEquals("High scores", phone.title());
        // A fresh store has five empty entries, shown after the form's title.
        assertEquals(Collections.nCopies(5, "--/--/----:0"), phone.texts().subList(1, 6));

        // A saved game of another format (its first short is not -6) is no saved game.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The state value 101 is what a valid save holds while a game is played, so this record
        // differs from one only by its first short.
        out.writeShort(-5);
        out.writeBoolean(true);
        out.writeInt(101);
        RecordStore store = RecordStore.openRecordStore("gamestate", true);
        // The record is overwritten as id 1 if one exists; otherwise addRecord on the empty store
        // creates it, since record ids start at 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
        // The save is read at start, so a restart is needed before the list can leave Continue
        // out.
        phone.restart();
        toList();
        assertEquals(LIST, phone.texts());
    }
}
