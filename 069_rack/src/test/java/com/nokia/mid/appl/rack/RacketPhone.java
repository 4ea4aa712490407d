package com.nokia.mid.appl.rack;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;

/** Starts the racket game on the phone and drives it: the helpers of its jobs' tests. */
abstract class RacketPhone {

    static final int W = 128, H = 128;

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.rack.GameRacket", W, H);
    }

    static boolean is(Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    /** Skips the splash with a key: the game list. */
    void toList() {
        phone.waitFor(d -> is(d, "SplashRacket"));
        phone.press('5');
        phone.waitFor(List.class);
    }

    /** New game, then the head at (column, row) of the picker: a game at level 1 + column + 2 row. */
    void newGame(int column, int row) {
        phone.select("New game");
        phone.waitFor(d -> is(d, "LevelGame"));
        if (column == 1) {
            phone.press(Phone.RIGHT);
        }
        if (row == 1) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** The scoreboard's digits (rows 3 to 7 round the middle), once two renders agree. */
    int[] score() {
        int[] last = null;
        while (true) {
            int[] rgb = phone.render(W, H);
            int[] digits = new int[22 * 5];
            for (int y = 0; y < 5; y++) {
                System.arraycopy(rgb, (3 + y) * W + 54, digits, y * 22, 22);
            }
            if (Arrays.equals(digits, last)) {
                return digits;
            }
            last = digits;
            Phone.sleep(50);
        }
    }

    /** Serves and waits until the point is over: the score changes. */
    int[] playAPoint() {
        int[] before = score();
        phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (Arrays.equals(score(), before)) {
            assertTrue("no point was played", System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
        return score();
    }
}
