package com.nokia.mid.appl.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import testkit.Phone;

/** A hole played from the main list: aim, clubs, the swing meter, holing out, the score card. */
public class GolfHoleTest extends GolfPhone {

    static final int WOOD = 0x8C5A28, IRON = 0x787882;
    static final int FAIRWAY = 0x78C864, ROUGH = 0x3C8C3C, GREEN = 0x96E678;

    @Test
    public void aWholeGameStartsOnTheFirstHoleWhichPlaysToTheScoreCardAndTheNextHole() {
        newGame("Whole game");
        assertTrue(ready());

        // LEFT and RIGHT turn the aim arrow; UP and DOWN step through the clubs (woods, then irons).
        int aim = needle(12, 22);
        phone.hold(Phone.LEFT, 300);
        assertNotEquals(aim, needle(12, 22));
        phone.hold(Phone.RIGHT, 300);
        assertEquals(WOOD, phone.render(W, H)[10 * W + 2]);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(IRON, phone.render(W, H)[10 * W + 2]);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(WOOD, phone.render(W, H)[10 * W + 2]);

        // The drive flies towards the hole (a strong one may roll in: the score card shows at
        // once), and the hole is played out below par + 5.
        int before = mapDistance();
        swing(290, 160);
        int swings = 1;
        if (ready()) {
            assertTrue(onGreen() || mapDistance() < before - 100);
            swings = playHole(1);
        }

        // The score card counts the strokes (a ball off the course adds one), holed out below
        // par + 5; then Continue plays the next hole (its green lies one tile further right).
        String card = phone.texts().get(1);
        int strokes = Integer.parseInt(card.replaceAll("(?s).*Strokes (\\d+).*", "$1"));
        assertTrue(strokes >= swings && strokes < 9);
        assertEquals(Arrays.asList("Course 1", "Hole 1\nDistance 155\nPar 4\nStrokes " + strokes + "\nTotal "
                + (strokes > 4 ? "+" : "") + (strokes - 4)), phone.texts());
        phone.command("Continue");
        play();
        assertTrue(ready());
        phone.press(Phone.SOFT1);
        phone.waitFor(d -> phone.render(W, H)[5 * W + 5] == 0);
        assertEquals(GREEN, phone.render(W, H)[44 * W + 71]);
    }

    @Test
    public void theLeftSoftKeyShowsTheWholeHoleWithTheBallAtRestAndAnyKeyLeavesIt() {
        newGame("Whole game");
        assertTrue(ready());
        phone.press(Phone.SOFT1);
        phone.waitFor(d -> phone.render(W, H)[5 * W + 5] == 0);
        // The hole drawn 2 pixels a tile (16 x 32 tiles) in the middle: fairway, rough, green, and
        // the ball blinking at the tee (tile 8, 28).
        int[] map = phone.render(W, H);
        assertEquals(0, map[20 * W + 64]);
        assertEquals(FAIRWAY, map[80 * W + 60]);
        assertEquals(ROUGH, map[40 * W + 50]);
        assertEquals(GREEN, map[44 * W + 62]);
        assertEquals(ROUGH, map[44 * W + 71]);
        Set<Integer> ball = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            ball.add(phone.render(W, H)[89 * W + 65]);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 0xFFFFFF)), ball);

        phone.press('0');
        // The game view again, once wholly drawn.
        phone.waitFor(d -> {
            int[] view = phone.render(W, H);
            return view[5 * W + 5] != 0 && view[100 * W + 64] == FAIRWAY;
        });
    }
}
