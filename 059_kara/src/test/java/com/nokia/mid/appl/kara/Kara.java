package com.nokia.mid.appl.kara;

import static testkit.Reach.get;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

import testkit.Phone;

/**
 * Starts the karaoke player as the phone does, with the suite's descriptor, and reads its state.
 * The app's classes are loaded by the phone, so its fields are read by reflection.
 */
final class Kara {

    static final String MENU = "Mobile Karaoke";

    private Kara() {
    }

    /** The suite's descriptor (pom.xml), with some keys changed (key, value, ...). */
    static Phone start(String... changes) throws Exception {
        Map<String, String> jad = new HashMap<>();
        jad.put("MidiName", "/song.mid");
        jad.put("MidiType", "audio/midi");
        jad.put("SdofName", "/song.sdof");
        jad.put("MMAPI_Time", "true");
        jad.put("PitchMin", "-5000");
        jad.put("PitchMax", "5000");
        for (int i = 0; i < changes.length; i += 2) {
            jad.put(changes[i], changes[i + 1]);
        }
        return Phone.start("com.nokia.mid.appl.kara.Karaoke", 128, 128, jad);
    }

    static void toMenu(Phone phone) {
        phone.waitFor(d -> d != null && MENU.equals(d.getTitle()));
    }

    static Object app() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Player player() {
        return (Player) get(get(app(), "kplay"), "player");
    }

    /** Karaoke.state: 1 while playing. */
    static int state() {
        return (Integer) get(app(), "state");
    }

    /** The lyric lines on the play screen (KDraw's slots but the last, which shows key and volume). */
    static List<String> lyrics() {
        Object[] slots = (Object[]) get(get(app(), "kdraw"), "objs");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < slots.length - 1; i++) {
            if ((Integer) get(slots[i], "style") == 1) {
                out.add((String) get(slots[i], "str"));
            }
        }
        return out;
    }

    /** How many characters of this line are sung (highlighted). */
    static int sung(String line) {
        for (Object slot : (Object[]) get(get(app(), "kdraw"), "objs")) {
            if ((Integer) get(slot, "style") == 1 && line.equals(get(slot, "str"))) {
                return (Integer) get(slot, "len");
            }
        }
        return -1;
    }

    /** The key or volume message on the play screen. */
    static String message() {
        Object[] slots = (Object[]) get(get(app(), "kdraw"), "objs");
        Object last = slots[slots.length - 1];
        return (Integer) get(last, "style") == 1 ? (String) get(last, "str") : null;
    }
}
