package com.nokia.mid.appl.wara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

/** A game left for the list is saved (record store "gamestate") and Continue restores it. */
public class WaraContinueTest extends WaraPhone {

    /** The saved game: state, level, lives, raft x and y (1/64 pixel). */
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamestate", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(-6, in.readShort());
        assertTrue(in.readBoolean());
        int state = in.readInt();
        in.readInt();
        int level = in.readInt();
        int lives = in.readShort();
        in.readInt();
        in.readBoolean();
        return new int[] { state, level, lives, in.readInt(), in.readInt() };
    }

    @Test
    public void continueRestoresTheSavedGameAfterARestart() throws Exception {
        toList();
        newGame();
        turnTo(0);
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.SOFT1);
        listShown();
        assertEquals(Arrays.asList("River raft", "Continue", "New game", "High scores", "Help"), phone.texts());

        int[] saved = saved();
        assertEquals(101, saved[0]);
        assertEquals(1, saved[1]);
        assertEquals(3, saved[2]);
        int x = saved[3] >> 6;
        assertTrue("raft at " + x, x > 70);

        phone.restart();
        toList();
        // Continue shows the river where it was left, behind a message: Back returns to the
        // list, Resume (the left soft key) plays on from there.
        phone.select("Continue");
        waitShown("Resume", 0);
        assertTrue(shows("Back"));
        assertEquals(x, raft()[0], 2);
        phone.press(Phone.SOFT2);
        listShown();
        phone.select("Continue");
        waitShown("Resume", 0);
        assertEquals(x, raft()[0], 2);
        phone.press(Phone.SOFT1);
        while (shows("Resume")) {
            Phone.sleep(50);
        }
        // It plays on: left again a moment later, the raft is further down the river.
        Phone.sleep(1000);
        phone.press(Phone.SOFT1);
        listShown();
        int[] later = saved();
        assertEquals(101, later[0]);
        assertTrue(later[4] > saved[4]);
    }
}
