package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/** Settings, Keys: the game's keys, driven from its start through the phone. */
public class SkyDiverKeysTest extends SkyPhone {

    @Before
    public void toKeys() throws Exception {
        start(null);
        toList();
        phone.select("Settings");
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Settings", "Keys"), phone.texts());
        phone.select("Keys");
        phone.waitFor(d -> d instanceof List && "Keys".equals(d.getTitle()));
        assertEquals(Arrays.asList("Keys", "Default", "Select"), phone.texts());
    }

    /** Presses a key on the key selection screen; returns the confirmation's text, if one came. */
    String choose(int key) {
        phone.waitFor(Phone::isCanvas);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        byte chosen = (byte) Reach.get(midlet, "codeLength");
        // The key is held until an update has taken it (its flag is cleared): an update clears a
        // released key's flag at its end, so a tap landing after its consumeKey would be lost.
        phone.display().keyPressed(key);
        phone.serially();
        boolean[] flags = (boolean[]) Reach.get(midlet, "keyFlags");
        Phone.until("key taken", () -> !Arrays.toString(flags).contains("true"));
        phone.display().keyReleased(key);
        // That update clears the flag before it counts a new key, so it is let end first.
        Phone.until("update ended", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(SkyDiverMIDlet.class.getName()) && f.getMethodName().equals("update")));
        if ((byte) Reach.get(midlet, "codeLength") == chosen) {
            return null;
        }
        phone.waitFor(d -> d instanceof Alert);
        return closeAlert().getString();
    }

    @Test
    public void fiveSelectedKeysPlayTheGame() {
        phone.select("Select");
        assertEquals("1: Lean forward", choose('1'));
        assertEquals("3: Lean back", choose('3'));
        assertEquals("7: Turn left", choose('7'));
        assertEquals("9: Turn right", choose('9'));
        assertEquals("0: Open chute", choose('0'));
        phone.waitFor(d -> d instanceof List && "Keys".equals(d.getTitle()));
        phone.command("Exit");
        phone.waitFor(d -> d instanceof List && "Settings".equals(d.getTitle()));
        phone.command("Exit");
        phone.waitFor(d -> d instanceof List && "Sky Diver".equals(d.getTitle()));
        phone.select("New game");
        toFreefall();

        // 4 no longer turns, 7 does; 1 leans forward.
        int heading = get("heading");
        phone.hold('4', 250);
        assertEquals(heading, get("heading"));
        phone.hold('7', 250);
        assertTrue(get("heading") != heading);
        phone.hold('1', 250);
        assertTrue(get("steer") > 0);
        // 0 opens the chute (low enough); 5 no longer does.
        fallFrom(1100);
        phone.hold('5', 250);
        assertEquals(5, get("state"));
        phone.hold('0', 250);
        waitState(7);
    }

    @Test
    public void aKeyAlreadyTakenOrASoftKeyIsRefused() {
        phone.select("Select");
        assertEquals("1: Lean forward", choose('1'));
        assertEquals(null, choose('1'));
        assertEquals(null, choose(Phone.SOFT1));
        assertEquals("#: Lean back", choose('#'));
    }

    @Test
    public void defaultRestoresAndKeepsTheKeys() throws Exception {
        phone.select("Default");
        Alert alert = closeAlert();
        assertEquals(Arrays.asList("Keys", "Default keys"), Phone.texts(alert));
        RecordStore store = RecordStore.openRecordStore("SkyDiver", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(25, saved.readByte());
        saved.skipBytes(8);
        byte[] keys = new byte[5];
        saved.readFully(keys);
        // Up, Down, Left, Right, Fire: 2, 8, 4, 6, 5.
        assertTrue(Arrays.equals(new byte[] { 2, 8, 4, 6, 5 }, keys));
    }
}
