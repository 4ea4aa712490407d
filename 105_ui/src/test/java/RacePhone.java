import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;

import testkit.Phone;
import testkit.Reach;

/** Starts the race game on the phone and drives it: the helpers of its jobs' tests. */
abstract class RacePhone {

    static final int W = 128, H = 128;
    static final String TITLE = "Racing Fever";

    Phone phone;
    /** The race screen, once a race has been started. */
    Object race;

    @Before
    public void start() throws Exception {
        phone = Phone.start("GameMIDlet", W, H);
    }

    static boolean is(Displayable d, String screen) {
        return d != null && d.getClass().getSimpleName().equals(screen);
    }

    static boolean isList(Displayable d) {
        return d instanceof List && TITLE.equals(d.getTitle());
    }

    /** Any key on the splash or title opens the list. */
    void toList() {
        phone.waitFor(d -> is(d, "HighScoreScreen"));
        phone.press('5');
        phone.waitFor(RacePhone::isList);
    }

    /** From the list: Start, until the race runs (after its start lights). */
    void toRace() {
        phone.select("Start");
        race = phone.waitFor(d -> is(d, "RaceCanvas"));
        waitUntil("raceState", 2);
    }

    /** A pixel of the race's picture (drawn into its back buffer, which each frame copies out). */
    int shown(int x, int y) {
        Image frame = (Image) Reach.get(race, "frameBuffer");
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    void waitUntil(String field, int value) {
        long end = System.currentTimeMillis() + Phone.WAIT;
        while ((int) Reach.get(race, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + Reach.get(race, field) + ", not " + value);
            }
            Phone.sleep(20);
        }
    }

    /**
     * Drives the race for a while with 2 held, then lets the clock run out: the race's clock (34 s
     * on the display, 13.6 s) is set to 0.2 s so that the test ends in seconds.
     */
    void driveAndFinish(long millis) {
        if (millis > 0) {
            phone.hold('2', millis);
        }
        Reach.set(race, "countdownTimer", 5);
    }

    /** The high score list as the High scores form shows it. */
    String highScores() {
        phone.select("High scores");
        phone.waitFor(d -> "High scores".equals(d.getTitle()));
        String text = phone.texts().get(1);
        phone.command("Back");
        phone.waitFor(RacePhone::isList);
        return text;
    }
}
