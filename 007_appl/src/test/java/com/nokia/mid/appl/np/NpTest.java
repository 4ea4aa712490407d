/*
 * Drives the np puzzle MIDlet on a simulated 128x128 phone and checks its game canvas by reading
 * and setting the canvas's fields through Reach. Each test calls start first; newGame then fetches
 * the canvas and pauses it, so the timer never moves the piece and only the test's key presses and
 * drop do. drop unpauses just long enough for flashing runs (states 12 and 13) to clear, then
 * pauses again.
 */
package com.nokia.mid.appl.np;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Phone;
import testkit.Reach;

/** The puzzle game's jobs, driven from its start through the phone. */
public class NpTest {

    private static final List<String> MENU = Arrays.asList("Puzzle", "New game", "High scores", "How to play");

    private Phone phone;
    /**
     * Set by newGame and fetched again after a restart, because a new MIDlet has a new canvas.
     */
    private Object canvas;

    private void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.np.np", 128, 128);
        phone.waitFor(javax.microedition.lcdui.List.class);
    }

    /**
     * Unboxes an int field of the canvas; any non-Integer field would fail the cast.
     */
    private int field(String name) {
        return (Integer) Reach.get(canvas, name);
    }

    /** Starts a new game from the menu; the piece stops falling by itself (the test moves it). */
    private void newGame() {
        phone.select("New game");
        phone.waitFor(Canvas.class);
        canvas = Reach.get(MIDletBridge.getCurrentMIDlet(), "gameCanvas");
        // While paused, refresh returns before counting ticks, so the piece stays in its row.
        Reach.set(canvas, "paused", true);
    }

    private int[][] grid() {
        return (int[][]) Reach.get(canvas, "grid");
    }

    /** The piece in play, its colours set to these (top to bottom). */
    private int[] piece(int... colours) {
        // This is the game's own stock array, so the copy recolours the live piece, and the
        // returned array shows later key effects: piece(1, 2, 3) then UP reads {3, 1, 2}.
        int[] piece = ((int[][][]) Reach.get(canvas, "stock"))[0][((int[]) Reach.get(canvas, "selection"))[0]];
        System.arraycopy(colours, 0, piece, 0, colours.length);
        return piece;
    }

    /** Drops the piece and lets the game go on until the next piece is in play. */
    private void drop() {
        // DOWN lands the piece and sets state 12 when a run is found. Unpausing lets refresh clear
        // it after 5 ticks, possibly followed by the rival's clearing (13), until a new piece is
        // in play.
        press(Phone.DOWN);
        Reach.set(canvas, "paused", false);
        Phone.until("next piece", () -> field("state") != 12 && field("state") != 13);
        Reach.set(canvas, "paused", true);
    }

    /** Presses a key and waits until the phone's event thread has handled it. */
    private void press(int key) {
        phone.press(key);
        phone.serially();
    }

    private void back() {
        phone.command("Back");
        phone.waitFor(javax.microedition.lcdui.List.class);
    }

    @Test
    public void startShowsTheMenuWithContinueOnlyWhileAGameIsInProgress() throws Exception {
        start();
        assertEquals(MENU, phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
        newGame();
        back();
        assertEquals(Arrays.asList("Puzzle", "Continue", "New game", "High scores", "How to play"), phone.texts());
    }

    @Test
    public void keysMoveTurnSwapAndDropThePieceAndRunsScoreUntilTheRivalIsBeaten() throws Exception {
        start();
        newGame();
        // This is the live position array, starting at column 2: LEFT gives 1, RIGHT 2, and '6' is
        // expected to act as RIGHT, giving 3.
        int[] position = (int[]) Reach.get(canvas, "position");
        press(Phone.LEFT);
        assertEquals(1, position[0]);
        press(Phone.RIGHT);
        press('6');
        assertEquals(3, position[0]);
        int[] first = piece(1, 2, 3);
        press(Phone.UP);
        assertArrayEquals(new int[] { 3, 1, 2 }, first);
        // All three slots are unplayed, so FIRE moves the selection from piece 0 to piece 1.
        press(Phone.FIRE);
        assertEquals(1, ((int[]) Reach.get(canvas, "selection"))[0]);

        // A row of three at the bottom: 30 points, and the cells above fall.
        piece(1, 2, 3);
        // The piece lands in column 3, rows 10 to 12, with colour 3 at row 12, making a row of
        // three: 3 cells × 10 × level 1 = 30, and the rival loses one of its 3 lives. The 1 and 2
        // above then fall to rows 11 and 12.
        grid()[4][12] = 3;
        grid()[5][12] = 3;
        drop();
        assertEquals(30, field("score"));
        assertEquals(2, field("enemyLives"));
        assertArrayEquals(new int[] { 0, 1, 2 }, Arrays.copyOfRange(grid()[3], 10, 13));
        assertEquals(0, grid()[4][12] + grid()[5][12]);
        assertTrue(phone.drawnTexts(128, 128).contains("30"));

        // The rival's last life: the next level on an empty well.
        Reach.set(canvas, "enemyLives", 1);
        // newPiece put this piece back in column 2, where it makes a column of three: 30 more
        // points. The rival's life reaches 0, so the level becomes 2 and the well is emptied.
        piece(2, 2, 2);
        drop();
        assertEquals(60, field("score"));
        assertEquals(2, field("level"));
        assertTrue((Boolean) Reach.get(canvas, "haveBeat"));
        assertTrue(phone.drawnTexts(128, 128).contains("Level 2"));
        assertEquals(0, grid()[3][12]);
        // While haveBeat is set, a key only clears it and does not move the piece.
        press(Phone.LEFT);
        assertFalse((Boolean) Reach.get(canvas, "haveBeat"));
    }

    /**
     * Formats the date as day.month.year, the form the high-score table is expected to show.
     */
    private static String today() {
        Calendar c = Calendar.getInstance();
        return String.format("%02d.%02d.%d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    @Test
    public void aLeftGameContinuesAlsoAfterARestartAndAFinishedOneEntersTheHighScores() throws Exception {
        start();
        newGame();
        piece(2, 2, 2);
        // This clearing gives 30 points; the second piece, moved one column left, puts colour 4 at
        // grid[1][12].
        drop();
        piece(1, 3, 4);
        press(Phone.LEFT);
        drop();
        back();
        phone.select("Continue");
        phone.waitFor(Canvas.class);
        assertEquals(4, grid()[1][12]);
        back();
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());

        phone.restart();
        phone.waitFor(javax.microedition.lcdui.List.class);
        phone.select("Continue");
        phone.waitFor(Canvas.class);
        canvas = Reach.get(MIDletBridge.getCurrentMIDlet(), "gameCanvas");
        Reach.set(canvas, "paused", true);
        assertArrayEquals(new int[] { 1, 3, 4 }, Arrays.copyOfRange(grid()[1], 10, 13));
        assertEquals(30, field("score"));

        // The last life: a column filled to the top leaves the next piece no room.
        Reach.set(canvas, "playerLives", 1);
        // Colours 1 and 3 alternate, so no run forms, and the piece 2, 4, 2 lands in rows 0 to 2.
        // newPiece then finds no room at column 2's top, the last life is lost, and the game ends
        // with state 75, entering 30 in the table.
        for (int r = 3; r < 13; r++) {
            grid()[2][r] = r % 2 == 0 ? 1 : 3;
        }
        piece(2, 4, 2);
        drop();
        assertEquals(75, field("state"));
        assertTrue(phone.drawnTexts(128, 128).contains("Game over"));
        back();
        assertEquals(MENU, phone.texts());
        phone.select("High scores");
        phone.waitFor(Form.class);
        // The new entry is expected first, then an empty row with score 0.
        List<String> table = Arrays.asList(today() + ":", "30", "--.--.----:", "0");
        assertEquals(table, phone.texts().subList(1, 5));
        assertEquals(11, phone.texts().size());

        phone.restart();
        phone.waitFor(javax.microedition.lcdui.List.class);
        assertEquals(MENU, phone.texts());
        phone.select("High scores");
        phone.waitFor(Form.class);
        assertEquals(table, phone.texts().subList(1, 5));
    }

    @Test
    public void howToPlayNamesTheKeysAndExitEnds() throws Exception {
        start();
        phone.select("How to play");
        phone.waitFor(Form.class);
        String help = phone.texts().get(1);
        assertEquals("How to play", phone.title());
        assertFalse(help, help.contains("%"));
        assertTrue(help, help.startsWith("LEFT/RIGHT: move."));
        phone.command("Back");
        phone.waitFor(javax.microedition.lcdui.List.class);
        assertEquals(MENU, phone.texts());
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void afterThePlayersThreePiecesTheRivalDropsOneIntoTheEmptiestColumn() throws Exception {
        start();
        newGame();
        int[][][] stock = (int[][][]) Reach.get(canvas, "stock");
        // The rival's first piece; selection[1] is still 0, so this is the piece it drops.
        stock[1][0] = new int[] { 4, 1, 4 };
        piece(1, 2, 3);
        drop();
        piece(2, 3, 1);
        press(Phone.LEFT);
        drop();
        assertEquals(0, grid()[0][12]);
        piece(3, 1, 2);
        press(Phone.RIGHT);
        // Columns 2, 1 and 3 now hold the three pieces with no run. The stock refills, and column
        // 0 is the first of the columns with most room (13), so the rival drops there and its slot
        // 0 is spent.
        drop();
        assertArrayEquals(new int[] { 4, 1, 4 }, Arrays.copyOfRange(grid()[0], 10, 13));
        assertArrayEquals(new int[] { 1, 2, 3 }, Arrays.copyOfRange(grid()[2], 10, 13));
        assertArrayEquals(new int[] { 0, 1, 1 }, ((int[][]) Reach.get(canvas, "slots"))[1]);
        assertArrayEquals(new int[] { 1, 1, 1 }, ((int[][]) Reach.get(canvas, "slots"))[0]);
        assertEquals(0, field("score"));
    }

    @Test
    public void aPieceWithNoRoomAtTheTopCostsALifeAndEmptiesTheWell() throws Exception {
        start();
        newGame();
        // With 3 lives, the lost life leaves 2; the game stays in state 11 and the well is
        // emptied.
        for (int r = 3; r < 13; r++) {
            grid()[2][r] = r % 2 == 0 ? 1 : 3;
        }
        piece(2, 4, 2);
        drop();
        assertEquals(2, field("playerLives"));
        assertEquals(11, field("state"));
        assertEquals(0, grid()[2][12]);
    }

    @Test
    public void aMoveIntoTheWallOrOntoCellsLeavesThePieceWhereItIs() throws Exception {
        start();
        newGame();
        int[] position = (int[]) Reach.get(canvas, "position");
        press(Phone.LEFT);
        press(Phone.LEFT);
        // The third LEFT meets the wall at column 0, so free refuses it.
        press(Phone.LEFT);
        assertEquals(0, position[0]);
        // free checks all three cells, so one filled cell beside the piece's bottom cell blocks
        // the move.
        grid()[1][position[1] + 2] = 1;
        press(Phone.RIGHT);
        assertEquals(0, position[0]);
        assertEquals(1, grid()[1][position[1] + 2]);
        assertEquals(11, field("state"));
    }
}
