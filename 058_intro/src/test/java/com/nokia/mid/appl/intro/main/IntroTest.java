package com.nokia.mid.appl.intro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The product intro's jobs, driven from its start through the phone (128 x 128). */
public class IntroTest {

    private static final int S = 128;
    /** Sound menu indicator frames (levels 1-3) and its background. */
    private static final int LEVEL1 = 0x40A040, LEVEL2 = 0xA0A040, LEVEL3 = 0xE04040, MENU = 0x303030;

    private Phone phone;

    private void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.intro.main.Main", S, S);
    }

    /**
     * Runs a paint of the test on the phone's event thread, never beside the phone's own paints:
     * this canvas moves its screens on as it paints. (STAGED: to drop once testkit.Phone's render
     * and drawnTexts paint there themselves, /work/stage/058_intro/testkit.)
     */
    private <T> T serially(Supplier<T> paint) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        phone.display().getDisplay().callSerially(() -> {
            try {
                done.complete(paint.get());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(5, TimeUnit.SECONDS);
    }

    private int pixel(int x, int y) throws Exception {
        return serially(() -> phone.render(S, S))[y * S + x];
    }

    /** Waits until the open sound menu holds this level. */
    private void waitLevel(int level) {
        Phone.until("sound level " + level, () -> {
            Object screen;
            try {
                screen = testkit.Reach.call(phone.current(), "currentScreen");
            } catch (RuntimeException e) {
                return false; // no screen on the canvas's stack yet
            }
            return screen.getClass().getSimpleName().equals("SoundMenu")
                    && ((Number) testkit.Reach.get(screen, "level")).intValue() == level;
        });
    }

    /**
     * Presses a game key and waits until the canvas's paints have taken its latched state and then
     * none: two taps that one paint takes together give a state that no screen knows.
     */
    private void tap(int key) {
        phone.press(key);
        Object canvas = phone.current();
        Phone.until("key taken", () -> ((Number) testkit.Reach.get(canvas, "latchedKeyState")).intValue() == 0
                && ((Number) testkit.Reach.get(canvas, "lastKeyState")).intValue() == 0);
    }

    private int waitPixel(int x, int y, Predicate<Integer> check) throws Exception {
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
        for (long end = System.currentTimeMillis() + Phone.WAIT; ; Phone.sleep(150)) {
            List<String> drawn = serially(() -> phone.drawnTexts(S, S));
            if (drawn.contains(text)) {
                return drawn;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(text + " not drawn: " + drawn);
            }
        }
    }

    /** The volume sign of the navigation, shown once the music has played. */
    private void waitVolumeSign() throws Exception {
        waitPixel(10, 117, c -> c == 0xFFFFFF);
    }

    @Test
    public void theIntroPlaysThenTheMenuTilesOpenTheirContentSlidesOneAfterAnother() throws Exception {
        start();
        Set<Integer> scenes = new HashSet<>();
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Phone.sleep(100)) {
            scenes.add(pixel(64, 64));
        }
        assertTrue("the intro's scenes follow one another: " + scenes, scenes.size() >= 4);
        // The first tile, then its heading and slides over the dimmed menu.
        List<String> drawn = waitDrawn("Tab 1 slide 1");
        assertTrue(drawn.toString(), drawn.contains("Heading 1"));
        waitDrawn("Tab 1 slide 2");
        // LEFT leaves the content: the menu moves on to the next tile and opens its content.
        phone.press(Phone.LEFT);
        drawn = waitDrawn("Tab 2 slide 1");
        assertTrue(drawn.toString(), drawn.contains("Heading 2"));
    }

    @Test
    public void leftSoftKeyOpensTheSoundMenuWhoseLevelIsKeptWithinItsBounds() throws Exception {
        start();
        waitVolumeSign();
        // The menu closes 3 s after its last key: between keys the level is read from the menu
        // (a render takes long on a busy machine); what it shows is checked at the end.
        phone.press(Phone.SOFT1);
        waitLevel(2);
        tap(Phone.RIGHT);
        waitLevel(3);
        tap(Phone.RIGHT);
        tap(Phone.LEFT);
        waitLevel(2);
        for (int i = 0; i < 4; i++) {
            tap(Phone.LEFT);
        }
        waitLevel(0);
        tap(Phone.RIGHT);
        waitPixel(74, 64, c -> c == LEVEL1);
        // Three seconds without a key close it; it opens again at the level set.
        waitPixel(74, 64, c -> c != LEVEL1 && c != MENU);
        phone.press(Phone.SOFT1);
        waitPixel(74, 64, c -> c == LEVEL1);
    }

    @Test
    public void hidingShowsThePauseScreenUntilFireThenTheRightSoftKeyQuits() throws Exception {
        start();
        waitVolumeSign();
        Displayable canvas = phone.current();
        phone.display().setCurrent(new Form("Call"));
        phone.waitFor(d -> d instanceof Form);
        phone.display().setCurrent(canvas);
        phone.waitFor(d -> d == canvas);
        // The pause picture: a grey sign, still.
        int paused = waitPixel(64, 64, c -> c >> 16 == (c & 0xFF) && (c & 0xFF) >= 0x5C && (c & 0xFF) <= 0x68);
        Phone.sleep(700);
        assertEquals(paused, pixel(64, 64));
        phone.press(Phone.FIRE);
        waitPixel(64, 64, c -> c != paused);
        waitVolumeSign();
        phone.press(Phone.SOFT2);
        for (long end = System.currentTimeMillis() + Phone.WAIT; !phone.ended(); Phone.sleep(50)) {
            assertTrue("the application ends", System.currentTimeMillis() < end);
        }
    }
}
