/*
 * Drives the feature tour through testkit's Phone at 240 x 320, started with FeatureSetup set to
 * wimbledon. Renders and drawn texts are taken on the phone's event thread through serially. The
 * waitPixel and waitDrawn helpers poll those views until a condition holds or Phone.WAIT runs out.
 * The tests cover the movie scenes, the volume overlay and its limits, the topic pages, and
 * pausing when hidden. Every test calls start first, because each helper reads phone.
 */
package com.nokia.mid.appl.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/** The feature tour's jobs, driven from its start through the phone (240 x 320). */
public class IntroTest {

    /**
     * The size is passed both to Phone.start and to each render, and pixel indexes the row-major
     * array as y * W + x, so both must match.
     */
    private static final int W = 240, H = 320;

    /**
     * Null until start runs, so a helper used before start fails.
     */
    private Phone phone;

    private void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.intro.Main", W, H,
                Collections.singletonMap("FeatureSetup", "wimbledon"));
    }

    /**
     * Runs a paint of the test on the phone's event thread, never beside the phone's own paints
     * (an overlay closes itself as it paints). (STAGED: to drop once testkit.Phone's render and
     * drawnTexts paint there themselves, /work/stage/058_intro/testkit.)
     */
    private <T> T serially(Supplier<T> paint) throws Exception {
        // The future carries the paint's result, or the exception it threw, from the event thread
        // back to the test thread.
        CompletableFuture<T> done = new CompletableFuture<>();
        phone.display().getDisplay().callSerially(() -> {
            try {
                done.complete(paint.get());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // Waits at most 5 s for the event thread to run the paint. A timeout surfaces as
        // TimeoutException, and a failed paint as an ExecutionException that wraps its cause.
        return done.get(5, TimeUnit.SECONDS);
    }

    private int[] render() throws Exception {
        return serially(() -> phone.render(W, H));
    }

    private List<String> drawn() throws Exception {
        return serially(() -> phone.drawnTexts(W, H));
    }

    /**
     * For example, (120, 60) reads index 60 * 240 + 120 = 14520 of the packed RGB array.
     */
    private int pixel(int x, int y) throws Exception {
        return render()[y * W + x];
    }

    /** The movie's frames are one colour per scene: design blue, speed green. */
    private static boolean blue(int c) {
        // Blue must exceed both red and green by more than 40. For 0x2040C0, blue 192 beats red 32
        // + 40 = 72 and green 64 + 40 = 104, so the check is true.
        return (c & 0xFF) > (c >> 16 & 0xFF) + 40 && (c & 0xFF) > (c >> 8 & 0xFF) + 40;
    }

    private static boolean green(int c) {
        // The same test with green as the dominant byte, compared against red and blue.
        return (c >> 8 & 0xFF) > (c >> 16 & 0xFF) + 40 && (c >> 8 & 0xFF) > (c & 0xFF) + 40;
    }

    private int waitPixel(int x, int y, Predicate<Integer> check) throws Exception {
        // The colour is checked before the deadline, so at least one sample is always taken.
        // Samples come every 100 ms, and the error shows the last colour in hex.
        for (long end = System.currentTimeMillis() + Phone.WAIT; ; Phone.sleep(100)) {
            int c = pixel(x, y);
            if (check.test(c)) {
                return c;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown at " + x + "," + y + ": " + Integer.toHexString(c));
            }
        }
    }

    private List<String> waitDrawn(String text) throws Exception {
        // Polls the drawn texts in the same way and returns the whole list from the paint that
        // contained the text, so callers can check its other entries.
        for (long end = System.currentTimeMillis() + Phone.WAIT; ; Phone.sleep(100)) {
            List<String> drawn = drawn();
            if (drawn.contains(text)) {
                return drawn;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(text + " not drawn: " + drawn);
            }
        }
    }

    /** Rows filled in the volume bar: the speaker is centred, its bar 10 x 34 at (45, 15). */
    private int volumeBar() throws Exception {
        int[] px = render();
        // Assumes a 64-pixel speaker centred on the screen. That gives x = (240 - 64) / 2 + 50 =
        // 138, inside the bar's columns 45..55, and top = (320 - 64) / 2 + 15 = 143.
        int x = (W - 64) / 2 + 50, top = (H - 64) / 2 + 15;
        // If white were already there, a white screen would count every row as filled.
        assertFalse("nothing above the bar", px[(top - 2) * W + x] == 0xFFFFFF);
        int rows = 0;
        // Scans rows top + 1 through top + 33, so a full bar counts 33 rows.
        for (int y = top + 1; y < top + 34; y++) {
            if (px[y * W + x] == 0xFFFFFF) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void theMoviePlaysItsScenesByItself() throws Exception {
        start();
        Set<Integer> frames = new HashSet<>();
        frames.add(waitPixel(120, 60, IntroTest::blue));
        // Samples (120, 60) every 100 ms for 1.5 s, which is about 15 samples. At least three
        // distinct colours show the animation changing.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Phone.sleep(100)) {
            frames.add(pixel(120, 60));
        }
        assertTrue("the design animation moves: " + frames, frames.size() >= 3);
        // The other labels are checked in the same paint that drew Design item 3.
        List<String> drawn = waitDrawn("Design item 3");
        assertTrue(drawn.containsAll(Arrays.asList("Design item 1", "Design item 2", "Topics")));
        waitPixel(120, 60, IntroTest::green);
    }

    @Test
    public void leftSoftKeyOpensTheVolumeWhichIsKeptAndStaysWithinItsBounds() throws Exception {
        start();
        waitPixel(120, 60, IntroTest::blue);
        // SOFT1 opens the overlay at 17 rows. Each UP or RIGHT adds 3 rows and LEFT takes 3 away:
        // 17, 20, 23, 20.
        phone.press(Phone.SOFT1);
        assertEquals(17, volumeBar());
        phone.press(Phone.UP);
        assertEquals(20, volumeBar());
        phone.press(Phone.RIGHT);
        assertEquals(23, volumeBar());
        phone.press(Phone.LEFT);
        assertEquals(20, volumeBar());
        // Two seconds without a key close it; it opens again at the same volume.
        waitPixel(W / 2, H / 2, c -> c != 0x505050);
        phone.press(Phone.SOFT1);
        assertEquals(20, volumeBar());
        // Eight UPs from 20 would reach 44, and 20 + 3k never equals 33, so the assertion shows
        // the bar is clamped at its top.
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(33, volumeBar());
        phone.press(Phone.DOWN);
        assertEquals(30, volumeBar());
        // Twelve DOWNs from 30 would go below zero, so 0 shows the bottom clamp. One UP then gives
        // 3.
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(0, volumeBar());
        phone.press(Phone.UP);
        assertEquals(3, volumeBar());
    }

    private void waitPage(String label) throws Exception {
        // The canvas class is matched by its simple name, then the page label must appear in a
        // paint.
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("TopicCanvas"));
        waitDrawn(label);
    }

    @Test
    public void selectOpensTheTopicsEachWithItsPages() throws Exception {
        start();
        waitPixel(120, 60, IntroTest::blue);
        phone.press(Phone.FIRE);
        phone.waitFor(javax.microedition.lcdui.List.class);
        assertEquals(Arrays.asList("Topics", "Standby", "Bluetooth", "Calendar", "Camera", "Memory card"),
                phone.texts());
        String[] names = { "Standby", "Bluetooth", "Calendar", "Camera", "Memory card" };
        // Page counts run parallel to names: Standby has 8 pages and Memory card has 2.
        int[] pages = { 8, 7, 4, 4, 2 };
        for (int t = 0; t < names.length; t++) {
            // The menu has its own select command, which the select key runs.
            ((javax.microedition.lcdui.List) phone.current()).setSelectedIndex(t, true);
            phone.press(Phone.FIRE);
            waitPage(names[t] + " 1");
            assertEquals(Arrays.asList(names[t] + " 1", "Back"), drawn());
            for (int p = 2; p <= pages[t]; p++) {
                phone.press(Phone.RIGHT);
                waitPage(names[t] + " " + p);
            }
            // Past the last page and before the first, the page stays.
            phone.press(Phone.RIGHT);
            // Gives the extra RIGHT time to act, because waitPage alone would pass at once on the
            // page already shown.
            Phone.sleep(300);
            waitPage(names[t] + " " + pages[t]);
            // Only the two-page topic also checks LEFT and the bound before the first page.
            if (pages[t] == 2) {
                phone.press(Phone.LEFT);
                waitPage(names[t] + " 1");
                phone.press(Phone.LEFT);
                Phone.sleep(300);
                waitPage(names[t] + " 1");
            }
            // SOFT2 leaves the topic, and the loop waits for the List again before picking the
            // next index.
            phone.press(Phone.SOFT2);
            phone.waitFor(javax.microedition.lcdui.List.class);
        }
        // Back returns to the movie, which goes on.
        phone.command("");
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("MainCanvas"));
        // A change at (120, 60) after returning shows the movie is still running, not frozen on a
        // frame.
        int before = pixel(120, 60);
        waitPixel(120, 60, c -> c != before);
    }

    @Test
    public void hidingPausesTheMovieUntilAKeyThenTheRightSoftKeyQuits() throws Exception {
        start();
        waitPixel(120, 60, IntroTest::blue);
        Displayable canvas = phone.current();
        // Making a Form current hides the canvas, as an incoming call would, and showing the
        // canvas again should bring up the pause sign.
        phone.display().setCurrent(new Form("Call"));
        phone.waitFor(d -> d instanceof Form);
        phone.display().setCurrent(canvas);
        phone.waitFor(d -> d == canvas);
        // The pause sign over a still picture.
        int paused = waitPixel(W / 2, H / 2, c -> c == 0x9F9F9F || c == 0xA0A0A0);
        int still = pixel(120, 60);
        // Neither sampled point changes over 800 ms, so the picture is still.
        Phone.sleep(800);
        assertEquals(still, pixel(120, 60));
        assertEquals(paused, pixel(W / 2, H / 2));
        // Any key resumes the movie. '1' is used here, and the test then waits for (120, 60) to
        // move.
        phone.press('1');
        waitPixel(120, 60, c -> c != still);
        phone.press(Phone.SOFT2);
        // Polls every 50 ms and fails if the application has not ended within Phone.WAIT.
        for (long end = System.currentTimeMillis() + Phone.WAIT; !phone.ended(); Phone.sleep(50)) {
            assertTrue("the application ends", System.currentTimeMillis() < end);
        }
    }
}
