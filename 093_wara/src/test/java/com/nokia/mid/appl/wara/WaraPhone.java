package com.nokia.mid.appl.wara;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;

/** Starts the river raft game on the phone and drives it: the helpers of its jobs' tests. */
abstract class WaraPhone {

    static final int W = 128, H = 128;
    /** The raft sprite's body and bow colours (/raft.png). */
    static final int RAFT = 0x8B4513, BOW = 0xFFD080;

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.wara.RiverMidlet", W, H);
    }

    static boolean is(Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    /** Skips the splash with a key: the game list. */
    void toList() {
        phone.waitFor(d -> is(d, "RiverCanvas"));
        phone.press('5');
        listShown();
    }

    /**
     * Waits for the game list, then for the phone's event thread to finish what it has queued:
     * the game screen learns there that it is hidden, and the game then saves and pauses (which
     * would undo a choice made before).
     */
    void listShown() {
        phone.waitFor(List.class);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        phone.display().getDisplay().callSerially(done::countDown);
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean shows(String text) {
        return phone.drawnTexts(W, H).contains(text);
    }

    /** Waits until the game screen draws the text, pressing the key (0 for none) meanwhile. */
    void waitShown(String text, int key) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (!shows(text)) {
            assertTrue(text + " not shown, but " + phone.drawnTexts(W, H), System.currentTimeMillis() < end);
            if (key != 0) {
                phone.press(key);
            } else {
                Phone.sleep(50);
            }
        }
    }

    /** New game from the list: the first level's intro, then play. */
    void newGame() {
        phone.select("New game");
        waitShown("Gentle stream", 0);
        while (shows("Get ready")) {
            Phone.sleep(20);
        }
    }

    /**
     * The raft on screen: its centre {x, y} and its bow's offset {dx, dy} from there, from the
     * sprite's colours (the lives' icons in the top left corner left aside); null while none shows.
     */
    int[] raft() {
        int[] rgb = phone.render(W, H);
        long x = 0, y = 0, bx = 0, by = 0;
        int n = 0, b = 0;
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                int c = rgb[j * W + i];
                if ((c == RAFT || c == BOW) && (j >= 20 || i >= 50)) {
                    x += i;
                    y += j;
                    n++;
                    if (c == BOW) {
                        bx += i;
                        by += j;
                        b++;
                    }
                }
            }
        }
        if (n < 20 || b == 0) {
            return null;
        }
        return new int[] { (int) (x / n), (int) (y / n), (int) (bx / b - x / n), (int) (by / b - y / n) };
    }

    /**
     * Turns the raft until its bow points at the angle (degrees on screen: 0 right, 90 down, 180
     * left): RIGHT turns it clockwise, LEFT the other way, while held.
     */
    void turnTo(int angle) {
        for (int i = 0; i < 40; i++) {
            int[] r = raft();
            if (r == null) {
                Phone.sleep(40);
                continue;
            }
            int off = (int) Math.round(Math.toDegrees(Math.atan2(r[3], r[2]))) - angle;
            off = ((off % 360) + 540) % 360 - 180;
            if (Math.abs(off) <= 20) {
                return;
            }
            phone.hold(off < 0 ? Phone.RIGHT : Phone.LEFT, 60);
        }
        throw new AssertionError("the raft does not turn");
    }
}
