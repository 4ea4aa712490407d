package com.nokia.mid.appl.vime;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/** Starts Virtual Me on the phone and drives it: the helpers of its jobs' tests. */
abstract class VimePhone {

    static final int W = 128, H = 128;
    /** The keys of the tile types 0 to 4: left, up, right, down, fire. */
    static final int[] KEYS = { Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE };

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.vime.VirtualMeMidlet", W, H);
        phone.waitFor(List.class);
    }

    /** A static field of the running game's class of that name. */
    Object get(String type, String field) {
        try {
            return Reach.get(Class.forName("com.nokia.mid.appl.vime." + type, true,
                    MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()), field);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    int getInt(String type, String field) {
        return ((Number) get(type, field)).intValue();
    }

    int state() {
        return getInt("NGameMidlet", "state");
    }

    /** Waits for the state, and for the loading that keeps keys away to end. */
    void waitState(int state) {
        Phone.until("state " + state, () -> state() == state && getInt("VirtualMeMidlet", "transitionTimer") == 0);
        phone.serially();
    }

    /** New game from the menu: the wheel of activities. */
    void newGame() {
        phone.select("New game");
        Phone.until("the figure", () -> get("MakeoverScreen", "renderer") != null);
        waitState(105);
    }

    /** Turns the wheel to the activity (0-3 dances, 4 makeover, 5 stage) and chooses it. */
    void choose(int activity) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (getInt("VirtualMeMidlet", "currentTier") != activity) {
            assertTrue("the wheel does not turn", System.currentTimeMillis() < end);
            phone.press(Phone.RIGHT);
            Phone.until("the wheel turned", () -> !(Boolean) get("MakeoverScreen", "animating"));
        }
        phone.press(Phone.FIRE);
    }

    /** From the wheel: the first dance's medal list, then its level. */
    void playLevel() {
        choose(0);
        waitState(106);
        phone.press(Phone.FIRE);
        waitState(101);
        Phone.until("the level", () -> (Boolean) get("PlayLevel", "running"));
    }

    /**
     * Plays the level to its end: hits the first tiles with their keys as they come to the
     * marker (the key of tile type t, or the key the keys function gives), the rest are missed.
     */
    void dance(int hits, java.util.function.IntUnaryOperator keys) {
        int hit = 0;
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (state() == 101) {
            assertTrue("the level does not end", System.currentTimeMillis() < end);
            int tw = getInt("PlayLevel", "tileWidth");
            byte[] types = (byte[]) get("PlayLevel", "tileTypes");
            byte[] done = (byte[]) get("PlayLevel", "tileState");
            int at = (getInt("PlayLevel", "scrollX") >> 4) - 8;
            int k = at / tw;
            if (hit < hits && k >= 0 && k < types.length && types[k] != 9 && done[k] == 0
                    && Math.abs(at - (k * tw + tw / 2)) <= 10) {
                phone.press(keys.applyAsInt(types[k]));
                hit++;
            }
            Phone.sleep(10);
        }
    }
}
