package com.nokia.mid.appl.snake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Phone.until;
import static testkit.Reach.get;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Phone;

/** The snake game's jobs, driven from its start through the phone. */
public class SnakeTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.snake.Snake", 128, 160);
    }

    // ---- what the game holds (the canvas draws it as pictures, not text)

    private static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static int state() {
        return (Byte) get(midlet(), "state");
    }

    private static Object game() {
        return get(midlet(), "game");
    }

    private static int game(String name) {
        Object value = get(game(), name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** The main list; a key cuts the splash short. */
    private List mainList() {
        if (state() == -127) {
            phone.press('5');
        }
        return (List) phone.waitFor(d -> d instanceof List && "Snake".equals(phone.title()));
    }

    /** From the main list: starts a new game and steers the snake up and left onto the food. */
    private void newGameEatingTheFood() {
        phone.select("New game");
        until("game", () -> state() == -125 && game() != null);
        phone.press(Phone.UP);
        until("row 4", () -> game("headY") == 24);
        assertEquals(0, game("score"));
        phone.press(Phone.LEFT);
        until("food eaten", () -> game("score") > 0);
    }

    /** Presses the arrow and waits until the snake heads that way (1 up, 2 left, 4 down, 8 right). */
    private void turn(int key, int heading) {
        phone.press(key);
        until("heading " + heading, () -> game("heading") == heading);
    }

    /** From a move left or right: down, back, up, so the head runs into the body. */
    private void biteItself() {
        boolean right = (game("heading") & 15) == 8;
        turn(Phone.DOWN, 4);
        turn(right ? Phone.LEFT : Phone.RIGHT, right ? 2 : 8);
        phone.press(Phone.UP);
        gameOver();
    }

    /**
     * Waits for the game-over screen's first tick: a key pressed before it is cleared with the
     * game's keys.
     */
    private void gameOver() {
        until("game over", () -> state() == -123 && (Integer) get(midlet(), "ticks") > 0);
    }

    /**
     * 5 leaves the scores, held until the main list comes: the demo running behind them clears a
     * tap that lands while it moves.
     */
    private void leaveScores() {
        phone.display().keyPressed('5');
        mainList();
        phone.display().keyReleased('5');
    }

    /** Number of pixels of this colour in the rendered screen's rectangle. */
    private int count(int[] screen, int x, int y, int w, int h, int rgb) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                n += screen[j * 128 + i] == rgb ? 1 : 0;
            }
        }
        return n;
    }

    private int[] cell(int[] screen, int x, int y) {
        int[] c = new int[80];
        for (int j = 0; j < 10; j++) {
            System.arraycopy(screen, (y + j) * 128 + x, c, j * 8, 8);
        }
        return c;
    }

    // ---- the jobs

    @Test
    public void startShowsTheSplashThenTheMainList() {
        assertTrue(phone.current() instanceof Canvas);
        assertEquals(-127, state());
        int[] splash = phone.render(128, 160);
        assertTrue(count(splash, 0, 0, 128, 160, 0x229922) > 500);
        // The splash ends by itself.
        List list = (List) phone.waitFor(d -> d instanceof List);
        assertEquals(Arrays.asList("Snake", "New game", "High scores", "Options", "Instructions"),
                phone.texts());
        assertEquals(0, list.getSelectedIndex());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void theSnakeTurnsEatsGrowsScoresAndDiesBitingItself() {
        mainList();
        phone.select("New game");
        until("game", () -> state() == -125 && game() != null);
        assertEquals(6, game("length"));
        // It moves right until turned.
        until("moving", () -> game("headX") > 42);
        assertEquals(60, game("headY"));
        phone.press(Phone.UP);
        until("turned up", () -> game("headY") < 60);
        int column = game("headX");
        until("row 4", () -> game("headY") == 24);
        assertEquals(column, game("headX"));
        // The phone's display keeps each frame under the next: the score counter shows 0 ...
        Image display = Image.createImage(128, 160);
        phone.render(display);
        phone.press(Phone.LEFT);
        until("food eaten", () -> game("score") > 0);
        assertEquals(1, game("score"));
        // ... then the 1 alone in its last cell (x 46), its stroke on the right: each digit
        // covers the one drawn there before (the 0's left stroke is gone).
        int[] counter = phone.render(display);
        assertTrue(count(counter, 51, 146, 1, 10, 0x202018) > 0);
        assertEquals(0, count(counter, 47, 146, 1, 10, 0x202018));
        until("grown", () -> game("length") == 7);
        assertNotEquals(24 * 1000 + 24, game("foodX") * 1000 + game("foodY"));

        // The head and the food are drawn: snake green at the head, apple red at the food (a
        // render during which the snake stepped on is taken again).
        int[] screen;
        int x, y;
        do {
            x = game("headX");
            y = game("headY");
            screen = phone.render(128, 160);
        } while (x != game("headX") || y != game("headY"));
        assertTrue(count(screen, x, y - 1, 8, 8, 0x229922) > 0);
        assertTrue(count(screen, game("foodX"), game("foodY") - 1, 8, 8, 0xDD2211) > 0);

        // While a busy machine renders, the snake runs on along its row and may take extra food.
        int score = game("score");
        biteItself();
        assertEquals(score, game("score"));
        phone.press(Phone.FIRE);
        mainList();
    }

    @Test
    public void theHighScoresListShowsEachModeOverARunningDemo() {
        mainList();
        phone.select("High scores");
        assertEquals(Arrays.asList("High scores", "Classic", "Challenge"), phone.texts());
        for (String mode : new String[] {"Classic", "Challenge"}) {
            phone.select(mode);
            until("scores", () -> state() == -122 && game() != null);
            int x = game("headX");
            until("demo moves", () -> game("headX") != x);
            int[] screen = phone.render(128, 160);
            // Both score badges are drawn.
            assertTrue(count(screen, 33, 15, 62, 22, 0xFFCC00) > 50);
            assertTrue(count(screen, 33, 90, 62, 22, 0xFFCC00) > 50);
            assertEquals(mode.equals("Classic") ? 0 : 1, ((Byte) get(midlet(), "mode")).intValue());
            leaveScores();
            phone.select("High scores");
        }
    }

    @Test
    public void optionsChangeTheNextGameAndAreKept() {
        mainList();
        phone.select("Options");
        assertEquals(Arrays.asList("Options", "Mazes", "Starting level", "Game mode"), phone.texts());
        phone.select("Mazes");
        assertEquals(Arrays.asList("Mazes", "No maze", "Maze 1", "Maze 2", "Maze 3", "Maze 4",
                "Maze 5"), phone.texts());
        phone.select("Maze 1");
        assertEquals("Maze: Maze 1", ((Alert) phone.waitFor(Alert.class)).getString());
        phone.run(Alert.DISMISS_COMMAND, phone.current());
        phone.waitFor(d -> "Options".equals(phone.title()));

        phone.select("Starting level");
        phone.waitFor(Canvas.class);
        for (int i = 0; i < 9; i++) {
            phone.press(Phone.UP);
        }
        phone.command("Select");
        assertEquals("Starting level: 9", ((Alert) phone.waitFor(Alert.class)).getString());
        phone.run(Alert.DISMISS_COMMAND, phone.current());
        phone.waitFor(d -> "Options".equals(phone.title()));
        phone.command("Back");

        // The next game: walls of maze 1 (a box), at level 9's speed: right into the wall.
        mainList();
        phone.select("New game");
        until("game", () -> state() == -125 && game() != null);
        // The board the game draws from has the box's walls.
        Image board = (Image) get(get(midlet(), "canvas"), "screenBuffer");
        int[] walls = new int[128 * 160];
        board.getRGB(walls, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < walls.length; i++) {
            walls[i] &= 0xFFFFFF;
        }
        assertTrue(count(walls, 1, 0, 126, 6, 0x664422) > 100);
        assertTrue(count(walls, 1, 132, 126, 6, 0x664422) > 100);
        // Level 9 steps at every second update, level 1 at every tenth (a clock on a busy machine
        // tells them apart too late).
        assertEquals(2, game("tickLimitA"));
        until("hit", () -> game("deathTimer") > 0);
        assertEquals(19 * 6, game("headX"));
        gameOver();
        phone.press('5');
        mainList();

        phone.select("Options");
        phone.select("Game mode");
        assertEquals(Arrays.asList("Game mode", "Classic", "Challenge"), phone.texts());
        phone.select("Challenge");
        assertEquals("Game mode: Challenge", ((Alert) phone.waitFor(Alert.class)).getString());

        phone.restart();
        mainList();
        phone.select("Options");
        phone.select("Mazes");
        assertEquals(1, ((List) phone.current()).getSelectedIndex());
        phone.command("Back");
        phone.waitFor(d -> "Options".equals(phone.title()));
        phone.select("Starting level");
        assertEquals(8, get(phone.waitFor(Canvas.class), "level"));
        phone.command("Back");
        phone.waitFor(d -> "Options".equals(phone.title()));
        phone.select("Game mode");
        assertEquals(1, ((List) phone.current()).getSelectedIndex());
        phone.command("Back");
        phone.waitFor(d -> "Options".equals(phone.title()));
        phone.command("Back");
        mainList();
        phone.select("New game");
        until("game", () -> state() == -125 && game() != null);
        assertEquals(1, game("challengeMode"));
    }

    @Test
    public void aLeftGameContinuesAfterARestartAndTheHighScoreIsKept() {
        mainList();
        newGameEatingTheFood();
        until("grown", () -> game("length") == 7);
        phone.press(Phone.SOFT1);
        mainList();
        // Read once it has stopped: a busy machine may let it eat once more before the key.
        int x = game("headX"), score = game("score"), length = game("length");

        phone.restart();
        assertEquals(Arrays.asList("Snake", "Continue", "New game", "High scores", "Options",
                "Instructions"), phone.texts(mainList()));
        phone.select("Continue");
        until("game", () -> state() == -125 && game() != null);
        assertEquals(score, game("score"));
        assertEquals(length, game("length"));
        // It waits for a key before it moves on.
        Phone.sleep(800);
        assertEquals(x, game("headX"));
        biteItself();
        phone.press('5');
        mainList();

        phone.restart();
        mainList();
        phone.select("High scores");
        phone.select("Classic");
        until("scores", () -> state() == -122);
        int[] screen = phone.render(128, 160);
        // Best (one digit) and second 000000: they differ in the last digit only.
        for (int d = 0; d < 5; d++) {
            assertArrayEquals(cell(screen, 39 + 8 * d, 21), cell(screen, 39 + 8 * d, 96));
        }
        assertFalse(Arrays.equals(cell(screen, 79, 21), cell(screen, 79, 96)));
        leaveScores();
        phone.select("High scores");
        phone.select("Challenge");
        until("scores", () -> state() == -122);
        screen = phone.render(128, 160);
        assertArrayEquals(cell(screen, 79, 21), cell(screen, 79, 96));
    }

    @Test
    public void instructionsPagesAndDemosThenExit() {
        mainList();
        phone.select("Instructions");
        assertEquals(Arrays.asList("Instructions", "Moving 1"), phone.texts());
        assertEquals(Arrays.asList("Next", "Back"), phone.commandLabels());
        for (int page = 2; page <= 5; page++) {
            phone.command("Next");
            assertEquals("Moving " + page, phone.texts().get(1));
        }
        phone.command("Next");
        until("demo", () -> state() == 66 && game() != null);
        assertTrue(phone.current() instanceof Canvas);
        int x = game("headX");
        int y = game("headY");
        until("demo moves", () -> game("headX") != x || game("headY") != y);
        // The demo ends by itself on the next page, whose key names are filled in.
        Form keys = (Form) phone.waitFor(d -> d instanceof Form);
        assertEquals("Keys: UP up, LEFT left, DOWN down, RIGHT right", phone.texts(keys).get(1));
        phone.command("Back");
        until("back to the demo", () -> state() == 66 && game() != null);
        phone.press(Phone.SOFT2);
        assertEquals("Moving 5", phone.texts(phone.waitFor(Form.class)).get(1));
        phone.command("Back");
        phone.command("Back");
        phone.command("Back");
        phone.command("Back");
        phone.command("Back");
        mainList();
        phone.command("Exit");
        assertTrue(phone.ended());
    }

    @Test
    public void turningBackIsIgnored() {
        mainList();
        phone.select("New game");
        until("moving", () -> game() != null && game("headX") > 42);
        int x = game("headX");
        phone.press(Phone.LEFT);
        until("two steps on", () -> game("headX") >= x + 12);
        assertEquals(8, game("heading"));
        assertEquals(0, game("deathTimer"));
    }

    @Test
    public void continueIsOfferedOnlyForASavedGame() {
        assertFalse(phone.texts(mainList()).contains("Continue"));
        phone.select("New game");
        until("moving", () -> game() != null && game("headX") > 42);
        phone.press(Phone.SOFT2);
        assertEquals("Continue", phone.texts(mainList()).get(1));
        // A new game drops the saved one, and a game that ends leaves none.
        phone.select("New game");
        until("game", () -> state() == -125);
        biteItself();
        phone.press('5');
        assertFalse(phone.texts(mainList()).contains("Continue"));
    }
}
