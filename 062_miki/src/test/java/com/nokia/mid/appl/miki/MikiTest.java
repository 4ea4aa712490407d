/*
 * Drives the Miki game MIDlet on a 176 by 208 screen through its title, menu list, new-game
 * choice, game canvas, high-score table and help. Game-canvas checks read the texts drawn in a
 * render, list checks the list texts. Waits that depend on the game's own timing, such as the
 * Lord's catches and the end message, use the long limit. end() destroys an app still running
 * after each test, and restart() within a test shows what persists: the high scores and the saved
 * level.
 */
package com.nokia.mid.appl.miki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Phone;

/** The Miki game's jobs, driven from its start through the phone. */
public class MikiTest {

	private static final List<String> MENU = Arrays.asList("Miki", "New game", "High scores", "Help");
	/**
	 * One minute, for waits on game timing: the Lord's steps and the 2000 ms end message.
	 */
	private static final long LONG = 60000;

	private Phone phone;

	private void start() throws Exception {
		phone = Phone.start("com.nokia.mid.appl.miki.GameMIDlet", 176, 208);
	}

	@After
	public void end() throws Exception {
		// Only an app that has not ended by itself is destroyed.
		if (phone != null && !phone.ended()) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	private static boolean isList(Displayable d) {
		return d instanceof javax.microedition.lcdui.List;
	}

	private static boolean isGame(Displayable d) {
		return d != null && d.getClass().getSimpleName().equals("Game");
	}

	/** From the title (any key) to the menu list. */
	private void toMenu() {
		// The title may already have moved on to the list by itself, as the first test shows when
		// idle, so a key is pressed only while the list is not showing.
		if (!isList(phone.current())) {
			phone.press('1');
		}
		phone.waitFor(MikiTest::isList);
	}

	private void newGame(String from) {
		toMenu();
		phone.select("New game");
		// The new-game choice is a second list, told apart from the menu by its title.
		phone.waitFor(d -> isList(d) && "New game".equals(d.getTitle()));
		phone.select(from);
		phone.waitFor(MikiTest::isGame);
	}

	private List<String> drawn() {
		return phone.drawnTexts(176, 208);
	}

	private void waitDrawn(String text) {
		// Renders the canvas again on each poll until the text appears on the game screen.
		phone.waitFor(d -> isGame(d) && drawn().contains(text), LONG);
	}

	private static String today() {
		Calendar c = Calendar.getInstance();
		// Day/month/year without zero padding, as the high-score table shows dates.
		return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	@Test
	public void startShowsTheTitleThenTheMenuOnAKeyOrIdle() throws Exception {
		start();
		// The title screen's class is MenuScreen.
		assertEquals("MenuScreen", phone.current().getClass().getSimpleName());
		phone.press('7');
		phone.waitFor(MikiTest::isList);
		assertEquals(MENU, phone.texts());
		assertEquals(Arrays.asList("Back", "Exit"), phone.commandLabels());
		phone.command("Back");
		phone.waitFor(d -> d.getClass().getSimpleName().equals("MenuScreen"));

		phone.restart();
		assertEquals("MenuScreen", phone.current().getClass().getSimpleName());
		phone.waitFor(MikiTest::isList, LONG);
		assertEquals(MENU, phone.texts());
	}

	@Test
	public void aGameRunsWithTheKeysScoresAndItsEndEntersTheHighScores() throws Exception {
		start();
		newGame("From the start");
		waitDrawn("0/55");
		assertTrue(drawn().containsAll(Arrays.asList("Level 1", "Lives 3")));
		// RIGHT and '6' both step right: on level 1 the two tiles right of Miki's start are coins,
		// so the score goes from 0 to 2.
		phone.press(Phone.RIGHT);
		phone.press('6');
		waitDrawn("2/55");

		// Miki stays where he is: the Lord catches him three times.
		waitDrawn("Game over");
		phone.waitFor(MikiTest::isList, LONG);
		assertEquals(MENU, phone.texts());
		phone.select("High scores");
		// Each entry is a score line and a date line; empty entries show 0/55 and -/-/-.
		assertEquals(Arrays.asList("High scores", "1. 2/55", today(), "2. 0/55", "-/-/-"),
				phone.texts().subList(0, 5));

		// The high scores survive a restart.
		phone.restart();
		toMenu();
		phone.select("High scores");
		assertEquals(Arrays.asList("1. 2/55", today()), phone.texts().subList(1, 3));
	}

	@Test
	public void theTransporterSavesTheLevelContinueResumesAndNewGameStartsThere() throws Exception {
		start();
		newGame("From the start");
		waitDrawn("0/55");
		// Two coins, the key, the cage (opens with the key), into the cage, onto the transporter.
		for (int i = 0; i < 7; i++) {
			// The press against the cage opens it without moving Miki, so 7 presses cover 6 tiles
			// and end on the transporter.
			phone.press(Phone.RIGHT);
		}
		waitDrawn("Level 2");
		// The score carries over into the next level.
		assertTrue(drawn().contains("2/55"));

		// With a game running, SOFT1 shows the menu with Continue at its top.
		phone.press(Phone.SOFT1);
		assertEquals(Arrays.asList("Miki", "Continue", "New game", "High scores", "Help"), phone.texts());
		phone.select("Continue");
		phone.waitFor(MikiTest::isGame);
		assertTrue(drawn().containsAll(Arrays.asList("Level 2", "2/55")));

		phone.press(Phone.SOFT2);
		phone.command("Exit");
		phone.waitFor(d -> phone.ended());
		phone.restart();
		toMenu();
		phone.select("New game");
		assertEquals(Arrays.asList("New game", "From the start", "From saved level"), phone.texts());
		phone.select("From saved level");
		phone.waitFor(MikiTest::isGame);
		waitDrawn("Level 2");
		// From the saved level, the score starts again at 0.
		assertTrue(drawn().contains("0/55"));
	}

	@Test
	public void highScoresShowTheEmptyTableHelpShowsAndExitEnds() throws Exception {
		start();
		toMenu();
		phone.select("High scores");
		List<String> table = phone.texts();
		// The title plus five entries of two lines each.
		assertEquals(11, table.size());
		assertEquals(Arrays.asList("High scores", "1. 0/55", "-/-/-"), table.subList(0, 3));
		assertEquals("5. 0/55", table.get(9));
		phone.command("Back");
		phone.waitFor(MikiTest::isList);

		phone.select("Help");
		assertEquals("Help", phone.title());
		assertTrue(phone.texts().get(1).contains("transporter"));
		phone.command("Back");
		phone.waitFor(MikiTest::isList);
		assertEquals(MENU, phone.texts());
		phone.command("Exit");
		phone.waitFor(d -> phone.ended());
	}

	@Test
	public void noContinueNorSavedLevelWithoutThemAndTheCageNeedsTheKey() throws Exception {
		start();
		toMenu();
		assertEquals(MENU, phone.texts());
		phone.select("New game");
		assertEquals(Arrays.asList("New game", "From the start"), phone.texts());
		phone.command("Back");
		phone.waitFor(d -> isList(d) && "Miki".equals(d.getTitle()));
		assertEquals(MENU, phone.texts());

		newGame("From the start");
		waitDrawn("0/55");
		// Round the key to the tile before the cage, then against the cage.
		for (int key : new int[] { Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
				Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT }) {
			phone.press(key);
		}
		int[] px = phone.render(176, 208);
		// Tiles are min(176 / 11, (208 - 16) / 12) = 16 pixels, with the map starting at y = 16;
		// pixel row 40 is in map row 1, x = 88 falls inside Miki's square in column 5, and x = 98
		// is a cage bar in column 6, so the closed cage held him.
		assertEquals(0x30FF30, px[40 * 176 + 5 * 16 + 8]);
		assertEquals(0xC0C0C0, px[40 * 176 + 6 * 16 + 2]);
	}

	@Test
	public void highScoresKeepTheFiveBestInOrderAndDropTheLowest() throws Exception {
		start();
		// A table scored out of 55; each of the first five scores qualifies, then 0 does not, and
		// 6 pushes out the lowest, 1.
		HighScores scores = new HighScores(55);
		for (int score : new int[] { 5, 9, 1, 7, 5 }) {
			assertTrue(scores.qualifies(score));
			scores.addScore(score);
		}
		assertFalse(scores.qualifies(0));
		scores.addScore(6);
		scores.flush();
		HighScores again = new HighScores(55);
		String[] table = new String[5];
		for (int i = 0; i < 5; i++) {
			table[i] = again.formatScore(i);
		}
		assertEquals(Arrays.asList("9/55", "7/55", "6/55", "5/55", "5/55"), Arrays.asList(table));
		// Entry 4 carries the date it was added: today.
		assertEquals(today(), again.formatDate(4));
	}
}
