package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/**
 * Starts the sky diver game on the phone and drives it: the helpers of its jobs' tests. The
 * game's scene (PlayScene) is read through its public fields to know which phase of a jump is on
 * screen. The phone ticks every 100 ms, so a jump from 3030 m takes 1.5 minutes: the tests shorten
 * the fall by lowering the diver's altitude, and the game does the rest.
 */
abstract class SkyPhone {

    static final int W = 96, H = 65;

    Phone phone;

    void start(Map<String, String> jad) throws Exception {
        phone = Phone.start("com.nokia.mid.appl.skyd.SkyDiverMIDlet", W, H, jad);
    }

    /** A key ends the title animation: the main list. */
    void toList() {
        phone.waitFor(Phone::isCanvas);
        phone.press('5');
        phone.waitFor(javax.microedition.lcdui.List.class);
        // The list is shown before the game records its screen, and a choice made before that is
        // not acted on.
        Phone.until("the main list's screen", () -> (Integer) Reach.get(MIDletBridge.getCurrentMIDlet(), "screenId") == 1);
    }

    Object game() {
        return Reach.get(MIDletBridge.getCurrentMIDlet(), "game");
    }

    int get(String name) {
        return ((Number) Reach.get(game(), name)).intValue();
    }

    /** Waits for a phase of the jump (PlayScene.state). */
    void waitState(int state) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (get("state") != state) {
            assertTrue("phase " + state + " not reached, at " + get("state"), System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }

    /** From the banner of a round (phase 0): keys skip it, the cabin and the climb; the jump follows. */
    void toFreefall() {
        waitState(0);
        phone.press('5');
        waitState(1);
        phone.press('5');
        waitState(2);
        phone.press('5');
        waitState(4);
        waitState(5);
    }

    /** The diver is put at this height (metres above the ground's 30) and falls from there. */
    void fallFrom(int metres) {
        Reach.set(game(), "altitude", (30 + metres) << 8);
    }

    /** Opens the chute low down and lands under it; keys pass the results: the round's end (13). */
    void landUnderTheCanopy() {
        // FIRE is held until the chute opens (below 1200): a tap let go between a tick and the
        // game's clearing of the keys goes unseen, and a tick may write over the lowered altitude.
        phone.display().keyPressed(Phone.FIRE);
        long open = System.currentTimeMillis() + Phone.WAIT;
        while (get("state") == 5) {
            assertTrue(System.currentTimeMillis() < open);
            if (get("altitude") >> 8 >= 1200) {
                fallFrom(1100);
            }
            Phone.sleep(20);
        }
        phone.display().keyReleased(Phone.FIRE);
        waitState(7);
        // The canopy slows the fall to 600 in steps of 20 a tick; faster than 1000 is a crash.
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (get("descentRate") > 600) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.sleep(50);
        }
        fallFrom(10);
        waitState(11);
        toRoundEnd();
    }

    void toRoundEnd() {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (get("state") != 13) {
            assertTrue(System.currentTimeMillis() < end);
            if (get("state") == 12 || get("state") == 14) {
                phone.press('5');
            }
            Phone.sleep(50);
        }
    }

    List<String> drawn() {
        return phone.drawnTexts(W, H);
    }

    /** Closes a confirmation: the screen under it comes back. */
    Alert closeAlert() {
        Alert alert = phone.waitFor(Alert.class);
        phone.run(Alert.DISMISS_COMMAND, alert);
        phone.waitFor(d -> d != alert);
        return alert;
    }
}
