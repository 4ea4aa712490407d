/*
 * Drives the bowling game through the phone and reads or calls its canvas and score board by
 * reflection. toMenu waits for the title to show its gold pixel and then presses FIRE; newGame
 * picks New game and waits for PRE_ROLL. Some tests throw real balls and read the rendered pixels.
 * Others feed rolls straight to recordRoll to set up frames fast. The restart tests need the saved
 * game and high scores to outlive phone.restart().
 */
package com.nokia.mid.appl.bowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testkit.Reach.call;
import static testkit.Reach.get;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/**
 * The bowling game's jobs, driven from its start through the phone. The app's classes are loaded
 * by the phone, so the game's state (frame, rolls) is read from the running canvas by reflection.
 */
public class BowlingTest {

    /**
     * Packed 0xRRGGBB values as phone.render returns them. GOLD is the title's bottom-left pixel
     * once drawn, and WHITE is a standing pin on the diagram.
     */
    private static final int GOLD = 0xFFA200, WHITE = 0xFFFFFF;
    /**
     * Values of the canvas's phase field. PRE_ROLL waits for a throw; SCORE_GAUGE_OUT is the other
     * phase a throw can end in, and the one reached after a game's last ball.
     */
    private static final int PRE_ROLL = 3, SCORE_GAUGE_OUT = 8;

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.bowl.Bowling", 128, 128);
    }

    /**
     * Set by toMenu or by the first test. Comparing the shown display with it tells that the game
     * canvas is back.
     */
    private Object canvas;

    private Object board() {
        return get(canvas, "scoreBoard");
    }

    private int phase() {
        return (Integer) get(canvas, "phase");
    }

    /** Rolls as the canvas records them: the pins down in the frame after each roll. */
    private void roll(int... pinsDown) {
        for (int p : pinsDown) {
            // recordRoll takes the pins down in the frame so far, not in this ball: 7 then 10 is a
            // spare of 7 and 3.
            call(board(), "recordRoll", p);
        }
    }

    private void toMenu() {
        canvas = phone.waitFor(Canvas.class);
        // 127 * 128 is the index of the bottom-left pixel of the 128×128 render.
        phone.waitFor(d -> d instanceof Canvas && phone.render(128, 128)[127 * 128] == GOLD);
        phone.press(Phone.FIRE);
        phone.waitFor(List.class);
    }

    private void newGame() {
        toMenu();
        phone.select("New game");
        // Requiring d == canvas checks that the game runs on the same canvas that showed the
        // title.
        phone.waitFor(d -> d == canvas && phase() == PRE_ROLL);
    }

    /** Standing pins on the small diagram at the top: the white marks. */
    private int standingMarks() {
        int[] px = phone.render(128, 128);
        // Offsets from the head pin at my 15 to the rows behind it at 10, 5 and 0, spread 3 px
        // apart either side of the centre.
        int[] mx = { 0, -3, 3, -6, 0, 6, -9, -3, 3, 9 }, my = { 15, 10, 10, 5, 5, 5, 0, 0, 0, 0 };
        int n = 0;
        for (int i = 0; i < 10; i++) {
            // Each pin is tested at one pixel (mx + 63, my + 9); for the head pin that is (63,
            // 24), index 24 * 128 + 63 = 3135.
            n += px[(my[i] + 9) * 128 + mx[i] + 63] == WHITE ? 1 : 0;
        }
        return n;
    }

    /** The x centre of the ball waiting at the foot of the lane. */
    private int ballX() {
        int[] px = phone.render(128, 128);
        int sum = 0, n = 0;
        // Ball pixels are those in rows 85 to 109 with a blue byte above 150 and a red byte below
        // 100; their mean x is the centre.
        for (int y = 85; y < 110; y++) {
            for (int x = 0; x < 128; x++) {
                int c = px[y * 128 + x];
                if ((c & 0xFF) > 150 && (c >> 16) < 100) {
                    sum += x;
                    n++;
                }
            }
        }
        // n counts the matching pixels; with none on screen this division throws
        // ArithmeticException.
        return sum / n;
    }

    /** FIRE starts the swing, FIRE fixes it straight, FIRE releases the ball at medium power. */
    private void throwBall() {
        phone.press(Phone.FIRE);
        // The second FIRE waits for swingPhase 4. The third waits for meterLevel 7 or more, which
        // gives the medium power.
        phone.waitFor(d -> (Integer) get(canvas, "swingPhase") == 4);
        phone.press(Phone.FIRE);
        phone.waitFor(d -> (Integer) get(canvas, "meterLevel") >= 7);
        phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsTheTitleThenTheMenu() {
        canvas = phone.waitFor(Canvas.class);
        assertEquals("com.nokia.mid.appl.bowl.BowlingCanvas", canvas.getClass().getName());
        // Unlike toMenu, no FIRE is pressed here before the menu list is awaited.
        phone.waitFor(d -> phone.render(128, 128)[127 * 128] == GOLD);
        assertEquals(Arrays.asList("Bowling", "New game", "High scores", "Instructions"),
                Phone.texts(phone.waitFor(List.class)));
        // Exit is the only command on the menu.
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void aimedBallIsSwungFixedAndReleasedAndThePinsItHitsAreScored() {
        newGame();
        // All ten pins stand at the start.
        assertEquals(10, standingMarks());
        int centre = ballX();
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        // Two steps left and one right leave the aim one step left, so one step moves the ball 5
        // px.
        assertEquals(centre - 5, ballX());

        throwBall();
        // The throw ends either back at PRE_ROLL for the next ball or at SCORE_GAUGE_OUT.
        phone.waitFor(d -> phase() == PRE_ROLL || phase() == SCORE_GAUGE_OUT);

        int[] first = (int[]) get(board(), "firstRolls");
        assertTrue(first[0] > 0);
        // The diagram loses as many marks as the board recorded pins for the first ball.
        assertEquals(10 - first[0], standingMarks());
        // A strike ends the frame (score board up); otherwise the second ball of frame 1 waits.
        assertEquals(first[0] == 10 ? 1 : 0, get(board(), "frame"));
        assertEquals(first[0] == 10 ? 0 : 1, get(board(), "roll"));
    }

    @Test
    public void aHitPinTakesTwiceTheBallsSpeedAndIsNotPushedAgainWhileTheyPart() {
        newGame();
        int[] y = (int[]) get(canvas, "pinY"), vx = (int[]) get(canvas, "pinVelX"),
                vy = (int[]) get(canvas, "pinVelY");
        // The ball 14 px behind the head pin at (0, 48), rolling straight at it.
        ((int[]) get(canvas, "pinX"))[0] = 0;
        // Index 0 is the ball, at (0, 62), 14 px behind the head pin at y 48, with velocity (0,
        // -4096).
        y[0] = 62;
        vx[0] = 0;
        vy[0] = -4096;
        // The ball slows from -4096 to -4088, and the pin takes -8176, twice the ball's new speed.
        call(canvas, "collidePins", 0, 1);
        assertEquals(-4088, vy[0]);
        assertEquals(-8176, vy[1]);
        // The next tick they still overlap but move apart: the speeds stay.
        call(canvas, "collidePins", 0, 1);
        assertEquals(-4088, vy[0]);
        assertEquals(-8176, vy[1]);
    }

    @Test
    public void framesAreScoredByBowlingRules() {
        newGame();
        Object board = board();
        // Strike, spare, open frame; then strikes to the end with two bonus balls.
        roll(10, 7, 10, 9, 9);
        // Frame 1 scores a strike plus 7 and 3 = 20, frame 2 a spare plus 9 = 19, and frame 3 an
        // open 9 (9 then 9 cumulative).
        assertEquals(20, call(board, "frameScore", 0));
        assertEquals(19, call(board, "frameScore", 1));
        assertEquals(9, call(board, "frameScore", 2));
        // Seven strikes fill frames 4 to 10; the strike in the tenth adds two bonus balls before
        // the game is over.
        roll(10, 10, 10, 10, 10, 10, 10);
        assertFalse((Boolean) call(board, "isGameOver"));
        roll(10);
        assertFalse((Boolean) call(board, "isGameOver"));
        roll(10);
        assertTrue((Boolean) call(board, "isGameOver"));
        // Frames 4 to 10 score 30 each; 48 + 210 = 258.
        assertEquals(20 + 19 + 9 + 7 * 30, call(board, "totalScore"));

        // A spare in the tenth frame earns one bonus ball; an open tenth frame none.
        call(board, "resetGame");
        // Each 5-then-10 pair is a spare of 5 and 5, ten frames in all.
        roll(5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10);
        assertFalse((Boolean) call(board, "isGameOver"));
        roll(5);
        assertTrue((Boolean) call(board, "isGameOver"));
        // Ten spares of 10 plus a next ball of 5 give 15 × 10 = 150.
        assertEquals(150, call(board, "totalScore"));
        call(board, "resetGame");
        // Nine frames of 0, 0, then a tenth of 3 and 2 (5 cumulative): an open tenth ends the game
        // at 5.
        roll(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
        assertFalse((Boolean) call(board, "isGameOver"));
        roll(5);
        assertTrue((Boolean) call(board, "isGameOver"));
        assertEquals(5, call(board, "totalScore"));
        // A first ball of 0 pins in frame 1 sets gutters[0].
        assertTrue(((boolean[]) get(board, "gutters"))[0]);
    }

    @Test
    public void highScoresKeepTheBestFiveWithDatesAcrossRestarts() {
        newGame();
        Object board = board();
        // Twelve strikes make a perfect 300.
        roll(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        for (int game = 0; game < 5; game++) {
            call(board, "resetGame");
            // Each game scores 3 in frame 1, zeros in frames 2 to 9, and 0 then game in the tenth,
            // for totals of 3 to 7.
            roll(0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, game);
        }
        phone.restart();
        toMenu();
        phone.select("High scores");
        Form form = phone.waitFor(Form.class);
        Calendar c = Calendar.getInstance();
        // The date format is dd.MM.yyyy; Calendar's MONTH counts from 0, hence the + 1.
        String today = String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        // Six games scored 300, 3, 4, 5, 6 and 7; five are kept, best first, so the 3 drops out.
        assertEquals(Arrays.asList("High scores", today, "300", today, "7", today, "6", today, "5",
                today, "4"), Phone.texts(form));
        phone.command("Back");
        phone.waitFor(List.class);
    }

    @Test
    public void leavingMidGameSavesItAndContinueResumesTheSameFrame() {
        newGame();
        // Frame 1 is a spare of 7 and 3, and frame 2's first ball takes 3.
        roll(7, 10, 3);
        phone.press(Phone.SOFT1);
        // With a game under way, Continue is the second entry.
        assertEquals(Arrays.asList("Bowling", "Continue", "New game", "High scores", "Instructions"),
                Phone.texts(phone.waitFor(List.class)));
        phone.command("Exit");
        // Exit from this menu ends the app; the restart then finds the saved game.
        phone.waitFor(d -> phone.ended());

        phone.restart();
        toMenu();
        phone.select("Continue");
        phone.waitFor(d -> d == canvas);
        // Restored state: frame index 1, second ball, frame 1 worth 10 + 3 = 13, and frame 2's
        // first ball 3.
        assertEquals(1, get(board(), "frame"));
        assertEquals(1, get(board(), "roll"));
        assertEquals(13, call(board(), "frameScore", 0));
        assertEquals(3, ((int[]) get(board(), "firstRolls"))[1]);
    }

    @Test
    public void instructionsThenExitSavesAndQuits() {
        toMenu();
        phone.select("Instructions");
        Form help = phone.waitFor(Form.class);
        assertEquals("Instructions", help.getTitle());
        // Index 1 is the form's first text after the title.
        assertTrue(Phone.texts(help).get(1).startsWith("LEFT/RIGHT: aim."));
        phone.command("Back");
        phone.waitFor(List.class);

        phone.command("Exit");
        // Exit from the menu shows a Goodbye alert before the app ends.
        assertEquals("Goodbye", ((Alert) phone.waitFor(Alert.class)).getString());
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void continueIsOfferedOnlyUntilTheGameIsOver() {
        toMenu();
        // Before any game the menu has no Continue.
        assertFalse(phone.texts().contains("Continue"));
        phone.select("New game");
        phone.waitFor(d -> d == canvas && phase() == PRE_ROLL);
        // Nine open frames and a spare in the tenth: the ball thrown now is the last.
        roll(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10);
        // After a spare in the tenth frame the thrown ball is the bonus, so the game ends at
        // SCORE_GAUGE_OUT.
        throwBall();
        phone.waitFor(d -> phase() == SCORE_GAUGE_OUT);
        assertTrue((Boolean) call(board(), "isGameOver"));
        // FIRE leaves the score for a menu that no longer offers Continue.
        phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("Bowling", "New game", "High scores", "Instructions"),
                Phone.texts(phone.waitFor(List.class)));
    }
}
