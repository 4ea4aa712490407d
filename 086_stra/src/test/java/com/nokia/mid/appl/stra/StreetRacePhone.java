package com.nokia.mid.appl.stra;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;

/** Starts the street race on the phone and drives it: the helpers of its jobs' tests. */
abstract class StreetRacePhone {

    static final int W = 128, H = 160;

    Phone phone;

    @Before
    public void start() throws Exception {
        // The suite descriptor's volumes, which the start reads.
        Map<String, String> jad = new HashMap<>();
        jad.put("BACKGROUND_VOLUME", "50");
        jad.put("OTHER_VOLUME", "50");
        phone = Phone.start("com.nokia.mid.appl.stra.GameMIDlet", W, H, jad);
    }

    static boolean is(Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    static boolean isList(Displayable d, String title) {
        return d instanceof List && title.equals(d.getTitle());
    }

    /** Skips the splash with a key: the main list. */
    void toList() {
        phone.waitFor(d -> is(d, "MenuMode"));
        phone.press('5');
        phone.waitFor(d -> isList(d, "Street Race"));
    }

    /** From the main list: new game for one player with the boy's car, up to the race's Go. */
    void toRace() {
        phone.select("New game");
        phone.waitFor(d -> isList(d, "Game type"));
        phone.select("1 player");
        phone.waitFor(d -> isList(d, "Choose character"));
        phone.select("Boy");
        waitForGo();
    }

    /** The loading screen, then the race canvas offering Go. */
    void waitForGo() {
        phone.waitFor(d -> is(d, "StreetRaceGameMode") && phone.commandLabels().contains("Go"));
    }

    /** The speed bar's filled width (green, right of the top bar, 14 px from the top). */
    int speed() {
        int[] rgb = phone.render(W, H);
        int filled = 0;
        for (int x = 80; x < W; x++) {
            filled += rgb[16 * W + x] == 0x28C83C ? 1 : 0;
        }
        return filled;
    }

    /** Starts the race and waits until the car runs. */
    void go() {
        phone.command("Go");
        waitForSpeedAbove(5);
    }

    /** Waits until the car runs at more than this speed. */
    int waitForSpeedAbove(int least) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        int speed;
        while ((speed = speed()) <= least) {
            assertTrue("the car does not speed up", System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
        return speed;
    }
}
