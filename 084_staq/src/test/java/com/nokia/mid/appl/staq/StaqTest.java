package com.nokia.mid.appl.staq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Phone;

/** The staq game's jobs, driven from its start through the phone. */
public class StaqTest {

    private static final int BLOCK = 0xFFD000, HIGHLIGHT = 0xFF3030;
    private static final List<String> OPTIONS = Arrays.asList("Staq", "New game", "High scores",
            "Instructions");

    private Phone phone;

    private void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.staq.GameMIDlet", 128, 160);
    }

    /** Ends the game, which saves into this test's record stores, before the next test's phone starts. */
    @After
    public void end() throws Exception {
        if (phone != null && !phone.ended()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    private void toOptions() {
        if (!(phone.current() instanceof javax.microedition.lcdui.List)) {
            phone.press('1');
        }
        phone.waitFor(javax.microedition.lcdui.List.class);
    }

    /** The colour drawn at the middle of field cell (screen column c, row r): tiles of 5 x 8 from (2, 16). */
    private static int cell(int[] px, int c, int r) {
        return px[(16 + 8 * r + 4) * 128 + 2 + 5 * c + 2];
    }

    /** Block cells in screen columns from..to: {column, row} packed as row * 100 + column. */
    private static Set<Integer> blocks(int[] px, int from, int to) {
        Set<Integer> cells = new TreeSet<>();
        for (int r = 0; r < 14; r++) {
            for (int c = from; c <= to; c++) {
                if (cell(px, c, r) == BLOCK) {
                    cells.add(r * 100 + c);
                }
            }
        }
        return cells;
    }

    /** The waiting shot (screen columns 0 and 1): its top row and its cells relative to that row. */
    private int[] shooter() {
        Set<Integer> cells = blocks(phone.render(128, 160), 0, 1);
        int top = cells.isEmpty() ? -1 : cells.iterator().next() / 100;
        int shape = 0;
        for (int k : cells) {
            shape |= 1 << ((k / 100 - top) * 2 + k % 100);
        }
        return new int[] { top, shape };
    }

    /** Waits until the game screen passes the check (its buffer is drawn by the game's thread). */
    private int[] waitShows(Predicate<int[]> check) {
        for (long end = System.currentTimeMillis() + Phone.WAIT; System.currentTimeMillis() < end; Phone.sleep(30)) {
            int[] px = phone.render(128, 160);
            if (check.test(px)) {
                return px;
            }
        }
        throw new AssertionError("not shown");
    }

    /** The shot as seen when it showed at the row (a second render may catch a frame being drawn). */
    private int[] waitShooter(int row) {
        int[][] seen = new int[1][];
        waitShows(px -> (seen[0] = shooter())[0] == row);
        return seen[0];
    }

    // Shapes by cell bits (bit = row * 2 + column): square; L at rotations 0..3; bar upright, lying.
    private static final int SQUARE = 15, SINGLE = 1;
    private static final int[] L = { 13, 7, 11, 14 }, BAR = { 5, 3 };

    @Test
    public void startShowsTheTitleThenTheOptionsOnAnyKeySoftKeyOrIdle() throws Exception {
        start();
        assertEquals("MenuMode", phone.current().getClass().getSimpleName());
        phone.press('7');
        assertEquals(OPTIONS, phone.texts());
        assertEquals(Arrays.asList("Back", "Exit"), phone.commandLabels());

        phone.restart();
        assertTrue(phone.current() instanceof Canvas);
        phone.press(Phone.SOFT2);
        assertEquals(OPTIONS, phone.texts());

        phone.restart();
        Phone.sleep(1500);
        assertTrue(phone.current() instanceof Canvas);
        phone.waitFor(javax.microedition.lcdui.List.class);
        assertEquals(OPTIONS, phone.texts());
    }

    @Test
    public void aNewGameMovesRotatesAndShootsTheWaitingShot() throws Exception {
        start();
        toOptions();
        phone.select("New game");
        phone.waitFor(d -> d instanceof Canvas && d.getClass().getSimpleName().equals("StaqqerGameMode"));
        int shape = waitShooter(6)[1];
        phone.press('2');
        assertEquals(shape, waitShooter(5)[1]);
        phone.press(Phone.DOWN);
        phone.press('8');
        assertEquals(shape, waitShooter(7)[1]);
        phone.press(Phone.UP);
        waitShooter(6);

        // Shoots until a shot that turns waits (a square or a single tile looks the same turned).
        for (int shots = 0; shape == SQUARE || shape == SINGLE; shots++) {
            assertTrue(shots < 30);
            phone.press(shots % 2 == 0 ? '5' : Phone.FIRE);
            // The shot flies right along rows 6-7 (no block reaches columns 3-15 this early).
            waitShows(px -> blocks(px, 3, 15).stream().anyMatch(k -> k / 100 == 6 || k / 100 == 7));
            Phone.sleep(300);
            shape = waitShooter(6)[1];
        }
        int[] turns = shape == BAR[0] || shape == BAR[1] ? BAR : L;
        int at = 0;
        while (turns[at] != shape) {
            at++;
        }
        phone.press('6');
        at = (at + 1) % turns.length;
        int turned = turns[at];
        waitShows(px -> shooter()[1] == turned);
        phone.press(Phone.RIGHT);
        at = (at + 1) % turns.length;
        int turnedTwice = turns[at];
        waitShows(px -> shooter()[1] == turnedTwice);
        phone.press('4');
        phone.press(Phone.LEFT);
        phone.press('4');
        at = (at + turns.length * 3 - 3) % turns.length;
        int back = turns[at];
        waitShows(px -> shooter()[1] == back);
    }

    private static void saveGame(int shooterRow, int[] shotRow, int score, int best, int timeToStep,
            int[][] tiles) throws Exception {
        saveGame(shooterRow, shotRow, score, best, timeToStep, tiles, -1, 10000);
    }

    /**
     * Writes record 1 of "StaqqerState" in the order the game saves it (field at first column 0),
     * with a square shot at x = shotX (10000: none) on the shooter's row, its flight clock at shotClock.
     */
    private static void saveGame(int shooterRow, int[] shotRow, int score, int best, int timeToStep,
            int[][] tiles, long shotClock, int shotX) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeInt(5000 - timeToStep);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeLong(shotClock);
        out.write(new byte[] { 0, (byte) shooterRow, 0, 0 });
        out.writeInt(5000);
        out.writeInt(score);
        out.write(new byte[] { 0, 0 });
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(best);
        out.write(new byte[] { 0, 0, 0 });
        for (int s : shotRow) {
            out.writeByte(s);
        }
        byte[] table = new byte[22 * 14];
        for (int[] t : tiles) {
            table[t[1] * 22 + t[0] - 3] = 2;
        }
        out.write(table);
        for (int i = 0; i < 2; i++) {
            out.write(new byte[] { 0, 0 });
            out.writeInt(i == 0 ? shotX : 10000);
            out.writeInt(shooterRow * 8);
        }
        out.write(new byte[] { 0, 0, 0, 1, 1 });
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("StaqqerState", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Starts the game with a saved game: leaves the first run (which saves "no game"), then continues. */
    private void continueSavedGame(int shooterRow, int[] shotRow, int score, int best, int timeToStep,
            int[][] tiles) throws Exception {
        start();
        toOptions();
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
        saveGame(shooterRow, shotRow, score, best, timeToStep, tiles);
        phone.restart();
        toOptions();
        assertEquals("Continue", phone.texts().get(1));
        phone.select("Continue");
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("StaqqerGameMode"));
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return String.format("%02d/%02d/%d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    @Test
    public void aShotThatClosesABoxClearsItAndScoresThenTheGameEnds() throws Exception {
        // A block with a notch at (12, 4); a block at the shooter's edge (column 3) ends the game
        // at the next column step.
        continueSavedGame(4, new int[] { 3, 3, 3, 3, 3 }, 500, 1000, 2500,
                new int[][] { { 12, 3 }, { 13, 3 }, { 13, 4 }, { 12, 5 }, { 13, 5 }, { 3, 13 } });
        waitShows(px -> blocks(px, 12, 13).size() == 5 && shooter()[0] == 4);
        phone.press(Phone.FIRE);
        // The box (with the shot) is highlighted, then cleared.
        waitShows(px -> cell(px, 12, 4) == HIGHLIGHT && cell(px, 13, 5) == HIGHLIGHT);
        waitShows(px -> blocks(px, 12, 13).isEmpty() && cell(px, 12, 4) != HIGHLIGHT);

        phone.waitFor(d -> phone.drawnTexts(128, 160).contains("Game over"));
        // After the end animation the options come back, without Continue.
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List);
        assertEquals(OPTIONS, phone.texts());
        phone.select("High scores");
        // 500 and the box's six tiles: 10 + 11 + ... + 15.
        assertEquals(Arrays.asList("High scores", today(), "575", "-/-/-", "0"), phone.texts().subList(0, 5));
    }

    @Test
    public void aShotInFlightWhenTheGameWasLeftFliesOnWhenContinued() throws Exception {
        start();
        toOptions();
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
        // Left a minute ago with a square shot just off the shooter (x 15) on rows 6-7.
        saveGame(6, new int[] { 0, 0, 0, 0, 0 }, 500, 0, 100, new int[0][], System.currentTimeMillis() - 60000, 15);
        phone.restart();
        toOptions();
        phone.select("Continue");
        // The minute away does not move it: it is seen flying across the empty field.
        waitShows(px -> blocks(px, 5, 15).stream().anyMatch(k -> k / 100 == 6 || k / 100 == 7));
    }

    @Test
    public void aFinishedGameEntersTheHighScoresWhichSurviveARestart() throws Exception {
        start();
        toOptions();
        phone.select("High scores");
        List<String> empty = phone.texts();
        assertEquals(13, empty.size());
        assertEquals(Arrays.asList("-/-/-", "0"), empty.subList(11, 13));
        phone.command("Back");
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());

        saveGame(6, new int[] { 0, 1, 2, 3, 0 }, 320, 0, 100, new int[][] { { 3, 0 } });
        phone.restart();
        toOptions();
        phone.select("Continue");
        phone.waitFor(d -> phone.drawnTexts(128, 160).contains("Game over"));
        // The end animation (on its own background) follows once the score is entered.
        waitShows(px -> px[0] == 0x004020);
        phone.press(Phone.SOFT1);
        phone.select("High scores");
        assertEquals(Arrays.asList("High scores", today(), "320", "-/-/-", "0"), phone.texts().subList(0, 5));

        phone.restart();
        toOptions();
        phone.select("High scores");
        assertEquals(Arrays.asList(today(), "320"), phone.texts().subList(1, 3));

        // A game left while "Game over" showed had its score entered already: continued, it is not
        // entered again.
        phone.command("Back");
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
        saveGame(6, new int[] { 0, 1, 2, 3, 0 }, 320, 0, 100, new int[0][]);
        RecordStore store = RecordStore.openRecordStore("StaqqerState", false);
        byte[] saved = store.getRecord(1);
        saved[saved.length - 5] = 1;
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        phone.restart();
        toOptions();
        phone.select("Continue");
        waitShows(px -> px[0] == 0x004020);
        phone.press(Phone.SOFT1);
        phone.select("High scores");
        assertEquals(Arrays.asList(today(), "320", "-/-/-", "0"), phone.texts().subList(1, 5));
    }

    @Test
    public void leavingSavesTheGameAndContinueResumesIt() throws Exception {
        start();
        toOptions();
        phone.select("New game");
        int shape = waitShooter(6)[1];
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        waitShooter(4);
        phone.press(Phone.SOFT1);
        assertEquals(Arrays.asList("Staq", "Continue", "New game", "High scores", "Instructions"), phone.texts());
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());

        phone.restart();
        toOptions();
        phone.select("Continue");
        assertEquals(shape, waitShooter(4)[1]);
    }

    @Test
    public void instructionsNameTheKeysAndExitEnds() throws Exception {
        start();
        toOptions();
        phone.select("Instructions");
        Form form = phone.waitFor(Form.class);
        assertEquals("Instructions", phone.title());
        String help = phone.texts().get(1);
        assertTrue(help, help.startsWith("Move ") && help.contains("shoot"));
        assertFalse(help, help.contains("%"));
        phone.command("Back");
        phone.waitFor(d -> d != form);
        assertEquals(OPTIONS, phone.texts());
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void continueIsOfferedOnlyForAWholeSavedGame() throws Exception {
        start();
        toOptions();
        assertFalse(phone.texts().contains("Continue"));
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());

        // A saved game cut short is no game to continue.
        RecordStore store = RecordStore.openRecordStore("StaqqerState", true);
        byte[] cut = { 1, 0, 0 };
        store.setRecord(1, cut, 0, cut.length);
        store.closeRecordStore();
        phone.restart();
        toOptions();
        assertEquals(OPTIONS, phone.texts());
    }

    @Test
    public void highScoresRankBestFirstTiesBelowAndAreKeptOrRebuilt() throws Exception {
        start();
        HallOfFame hof = new HallOfFame("scores", "-", 0, 1, 3, true);
        assertFalse(hof.isHighscore(0, 0));
        hof.insertScore(0, "a", 50);
        hof.insertScore(0, "b", 70);
        hof.insertScore(0, "c", 50);
        assertTrue(hof.isHighscore(0, 51));
        assertFalse(hof.isHighscore(0, 50));
        hof.insertScore(0, "d", 10);
        hof.insertScore(0, "", 60);
        hof.store();
        HallOfFame again = new HallOfFame("scores", "-", 0, 1, 3, true);
        assertEquals(Arrays.asList("b 70", "  60", "a 50"), Arrays.asList(entry(again, 0), entry(again, 1), entry(again, 2)));

        // A table stored with another layout is started afresh.
        HallOfFame other = new HallOfFame("scores", "-", 0, 1, 4, true);
        assertEquals("- 0", entry(other, 0));
        assertEquals("- 0", entry(other, 3));
    }

    private static String entry(HallOfFame hof, int i) {
        return hof.getName(0, i) + " " + hof.getScore(0, i);
    }
}
