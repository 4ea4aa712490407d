package com.nokia.mid.appl.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;

import testkit.Phone;

/** Starts the golf game on the phone and plays it: the helpers of its jobs' tests. */
abstract class GolfPhone {

    static final int W = 128, H = 128;

    /** Key 5 is FIRE on the phone's keypad: it runs the swing meter (the select key scrolls). */
    static final int SWING = '5';

    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.golf.GolfMidlet", W, H);
    }

    static boolean titled(Displayable d, String title) {
        return d != null && title.equals(d.getTitle());
    }

    java.util.List<String> drawn() {
        return phone.drawnTexts(W, H);
    }

    /**
     * The main list, once the splash is over. The game fills it again a tick after it shows (the
     * emulator's timer keeps ticking), so the list is taken once that is done.
     */
    void toMenu() {
        phone.waitFor(d -> titled(d, "Golf"));
        Phone.sleep(300);
        phone.waitFor(d -> titled(d, "Golf") && ((javax.microedition.lcdui.List) d).size() > 0);
    }

    /** New game, then the entry of the game list: the first hole waits frozen, Play resumes it. */
    void newGame(String entry) {
        toMenu();
        phone.select("New game");
        phone.waitFor(d -> titled(d, "New game"));
        phone.select(entry);
        play();
    }

    /** The game's saved state: record 1 of record store gamestate. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamestate", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void save(byte[] state) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamestate", true);
        store.setRecord(1, state, 0, state.length);
        store.closeRecordStore();
    }

    /** The right soft key pauses to the main list, which now offers Continue; the game is saved. */
    byte[] pause() throws Exception {
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> titled(d, "Golf") && phone.texts().contains("Continue"));
        long end = System.currentTimeMillis() + Phone.WAIT;
        byte[] state;
        // Saved as the game screen hides: version -6, continuable, the play state 101.
        while ((state = saved()) == null || state[2] != 1) {
            assertTrue("no game saved", System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
        assertEquals(-6, in.readShort());
        assertTrue(in.readBoolean());
        assertEquals(101, in.readInt());
        return state;
    }

    /** Waits for the frozen hole (Play, Back) and plays on with the select key. */
    void play() {
        phone.waitFor(d -> Phone.isCanvas(d) && drawn().contains("Play"));
        phone.press(Phone.FIRE);
        phone.waitFor(d -> !drawn().contains("Play"));
    }

    /** The stroke banner (a sheet the colour of strokes.png) slides down from the top. */
    boolean banner() {
        return phone.render(W, H)[5 * W + W / 2] == 0xF5F0DC;
    }

    /**
     * Waits until the ball is at rest (the stroke banner comes down) and lets the banner go with a
     * key, so that the meter shows whole; false when the hole has ended on another screen (the
     * score card, or the main list after the last hole).
     */
    boolean ready() {
        if (!Phone.isCanvas(phone.waitFor(d -> !Phone.isCanvas(d) || banner()))) {
            return false;
        }
        phone.press('0');
        phone.waitFor(d -> !banner());
        return true;
    }

    /** The zoom sign at the bottom right shows on the green. */
    boolean onGreen() {
        return phone.render(W, H)[120 * W + 110] == 0xFAFAFA;
    }

    /**
     * Measures on the map (left soft key) how far the ball lies from the hole, in the fairway's
     * pixels: the map draws each 16-pixel tile as 2 pixels, the hole's tile black (the aim arrow
     * may cross it), the ball as a blinking 3 x 3 mark.
     */
    int mapDistance() {
        phone.press(Phone.SOFT1);
        phone.waitFor(d -> phone.render(W, H)[5 * W + 5] == 0);
        int[] ball = null, hole = null;
        while (ball == null) {
            int[] rgb = phone.render(W, H);
            ball = find(rgb, 0xFFFFFF, 3);
            hole = find(rgb, 0, 1);
        }
        phone.press('0');
        phone.waitFor(d -> phone.render(W, H)[5 * W + 5] != 0);
        return 8 * (int) Math.hypot(ball[0] + 1 - hole[0], ball[1] + 1 - hole[1]);
    }

    /** The top left corner of the first size x size square of this colour within the map. */
    private static int[] find(int[] rgb, int colour, int size) {
        for (int y = 32; y < 96; y++) {
            for (int x = 48; x < 80; x++) {
                boolean all = true;
                for (int k = 0; k < size * size && all; k++) {
                    all = rgb[(y + k / size) * W + x + k % size] == colour;
                }
                if (all) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * How far the hole lies from the ball (the middle of the screen) on the green, in pixels; 0
     * when the hole (a black disc) is off the screen.
     */
    int greenDistance() {
        int[] rgb = phone.render(W, H);
        for (int y = 2; y < H - 2; y++) {
            for (int x = 2; x < W - 2; x++) {
                boolean all = true;
                for (int k = 0; k < 25 && all; k++) {
                    all = rgb[(y - 2 + k / 5) * W + x - 2 + k % 5] == 0;
                }
                if (all) {
                    return (int) Math.hypot(x - W / 2, y - H / 2);
                }
            }
        }
        return 0;
    }

    /**
     * Plays the hole out from a ball at rest: swings towards the hole, as hard as the distance on
     * the map asks, until the ball is on the green, then putts. Returns the strokes played once the
     * hole has ended.
     */
    int playHole(int strokes) {
        do {
            if (onGreen()) {
                // The ball rolls about v / 15 pixels; the dip round the hole draws in a ball that
                // stops near it. A hole off the screen is more than 64 pixels away.
                int distance = greenDistance();
                int units = (15 * (distance == 0 ? 70 : Math.max(8, distance - 14)) + 31) / 32;
                putt(Math.min(359, ((units * 4096 - 6400) / 15 + 7040 + 63) / 64));
            } else {
                // A swing carries the ball about 1.6 pixels a degree past 90 (up to about 330); below
                // 160 degrees the accuracy needle cannot stop at 155 and the power is lost.
                swing(Math.max(160, Math.min(340, 90 + mapDistance() * 10 / 16)), 160);
            }
            strokes++;
        } while (ready());
        return strokes;
    }

    /**
     * The angle (degrees, 0 up, clockwise) of the black needle the meter draws from the screen
     * centre: black on the circle of radius far with black within 4 degrees on the circle of
     * radius near (the green's contour marks are smaller); -1 while none shows.
     */
    int needle(int near, int far) {
        int[] rgb = phone.render(W, H);
        int[] in = circle(near), out = circle(far);
        for (int a = 0; a < 360; a++) {
            if (rgb[out[a]] == 0) {
                for (int b = a - 4; b <= a + 4; b++) {
                    if (rgb[in[(b + 360) % 360]] == 0) {
                        return a;
                    }
                }
            }
        }
        return -1;
    }

    private static final java.util.Map<Integer, int[]> CIRCLES = new java.util.HashMap<>();

    /** The pixel index of each whole degree on the circle of this radius round the centre. */
    private static int[] circle(int radius) {
        return CIRCLES.computeIfAbsent(radius, r -> {
            int[] at = new int[360];
            for (int a = 0; a < 360; a++) {
                double t = Math.toRadians(a);
                at[a] = (H / 2 - (int) Math.round(r * Math.cos(t))) * W + W / 2 + (int) Math.round(r * Math.sin(t));
            }
            return at;
        });
    }

    /**
     * Polls the needle until it passes the check, twice in a row if asked (a render racing the
     * game's own paint can show half a frame); returns the angle.
     */
    int waitNeedle(int near, int far, IntPredicate check) {
        return waitNeedle(near, far, check, true);
    }

    int waitNeedle(int near, int far, IntPredicate check, boolean twice) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        boolean passed = !twice;
        while (true) {
            int a = needle(near, far);
            if (check.test(a) && passed) {
                return a;
            }
            passed = !twice || check.test(a);
            assertTrue("the meter's needle never came", System.currentTimeMillis() < end);
            Phone.sleep(2);
        }
    }

    /** Starts the power needle (it rises from 90 degrees, then falls) and stops it at power degrees. */
    void putt(int power) {
        int aim = needle(12, 22);
        phone.press(SWING);
        waitNeedle(12, 22, a -> a != aim && a >= 80 && a <= 130);
        // On a busy machine the renders may miss the top of the climb: a needle seen falling is
        // stopped where it is.
        int[] top = {0};
        waitNeedle(12, 22, a -> a >= power || a >= 0 && a < (top[0] = Math.max(top[0], a)) - 16, false);
        phone.press(SWING);
    }

    /**
     * The three presses: power, then accuracy (the needle falls back to accuracy degrees); then
     * the hook needle is stopped where it started, for a straight shot (unless it has locked by
     * itself after three swings).
     */
    void swing(int power, int accuracy) {
        putt(power);
        waitNeedle(12, 22, a -> a >= 90 && a <= accuracy);
        phone.press(SWING);
        waitNeedle(8, 18, a -> a < 0);
        int straight = waitNeedle(8, 18, a -> a >= 0);
        waitNeedle(8, 18, a -> Math.abs(a - straight) > 20 && Math.abs(a - straight) < 340, false);
        if (waitNeedle(8, 18, a -> a < 0 || Math.abs(a - straight) <= 5 || Math.abs(a - straight) >= 355, false) >= 0) {
            phone.press(SWING);
        }
    }
}
