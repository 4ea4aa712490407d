/*
 * Runs the game as a MIDlet whose behaviour is chosen by the byte state that showScreen sets.
 * Negative states use the shared GameCanvas. States with bit 64 set show lcdui lists, forms or a
 * level-select canvas, and their commands come back through commandAction. High scores, starting
 * level, continue choice and player sprite are kept in one 11-byte record in the "OPT" store;
 * startApp reads it and saveOptions rewrites it. Help pages step through screenOrder via
 * advanceScreen, and negative entries hand off to an animated Gameplay.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Snake extends MIDlet implements CommandListener {
	private Display display;

	public GameCanvas canvas;

	private Gameplay game;

	/**
	 * Current screen id, changed by showScreen. Bit 64 marks Displayable screens whose commands
	 * are stripped on leaving; negative values are painted on the canvas.
	 */
	public byte state;

	/**
	 * 0 or 1 as picked on the New Game list; drawScreen uses 1 to show the second pair of high
	 * scores.
	 */
	private byte mode;

	/**
	 * True when the "SNAKE" record store opened while the main menu was built. The list then
	 * starts with an extra resume entry, shifting every other index by one.
	 */
	private boolean hasSavedGame;

	private Timer timer;

	/**
	 * Counts updates since the last showScreen call. It drives the timeouts (48 on the splash
	 * state, 800 on game over) and the flashing high-score frames.
	 */
	private int ticks;

	private boolean exiting;

	private SoundManager controller;

	/**
	 * Set on game over when the score beat the best of its pair; drawScreen then shows the
	 * flashing artwork.
	 */
	private boolean newHighScore;

	private Command cmdBack;

	private Command cmdMenu;

	private Command cmdExit;

	private Command cmdSelect;

	private Command cmdNext;

	/**
	 * Starting level, counted from 0. It is stored as byte 8 of the options record and shown to
	 * the user as level + 1.
	 */
	public byte level;

	private Displayable currentScreen;

	// Text ids of the help pages in display order; negative entries start an
	// animated help page
	private int[] screenOrder;

	// Index into screenOrder of the help page being shown
	private int screenIndex;

	/**
	 * Latched flags for ten keys. consumeKeyPresses clears them all, and animated help pages read
	 * slots 7 and 8.
	 */
	public boolean[] keyPressed;

	private boolean paused;

	/**
	 * Two pairs of scores, best first: slots 0 and 1 for normal play, 2 and 3 for challenge games
	 * or mode 1. Each is saved as 16 bits.
	 */
	private int[] highScores;

	private boolean started;

	public Snake() {
		this.state = -1;
		this.hasSavedGame = false;
		this.exiting = false;
		this.newHighScore = false;
		this.level = (byte) 0;
		// Each run of positive ids is a set of text pages. A negative id between runs is handed to
		// a new Gameplay as an animated page instead of a form.
		this.screenOrder = new int[] {
				10, 11, 12, 13, 14,
				-1,
				15, 16, 17, 18, 19,
				-2,
				20, 21, 22, 23, 24,
				-3,
				25, 26, 27, 28, 29,
				-4,
				30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
				-5,
				45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
				-6,
				0, 1, 2, 3, 4,
				-7,
				5, 6, 7, 8, 9
		};
		this.screenIndex = 0;
		this.paused = false;
		this.highScores = new int[4];
		this.started = false;
		this.keyPressed = new boolean[10];
	}

	/**
	 * Can run again after pauseApp. started picks the splash state -127 on the first call and the
	 * main menu afterwards, and the timer is created only once.
	 */
	public void startApp() {
		try {
			// A missing store, missing record or short record lands in the catch, which resets
			// level and the continue flag; any scores decoded before the failure stay set.
			RecordStore recordStore = RecordStore.openRecordStore("OPT", false);
			byte[] options;
			try {
				options = recordStore.getRecord(1);
			} finally {
				recordStore.closeRecordStore();
			}
			// Scores are little-endian 16-bit values, and & 255 stops negative bytes from
			// sign-extending. For example, bytes 0x2C and 0x01 give 44 + (1 << 8) = 300.
			highScores[0] = options[0] & 255;
			highScores[0] += (options[1] & 255) << 8;
			highScores[1] = options[2] & 255;
			highScores[1] += (options[3] & 255) << 8;
			highScores[2] = options[4] & 255;
			highScores[2] += (options[5] & 255) << 8;
			highScores[3] = options[6] & 255;
			highScores[3] += (options[7] & 255) << 8;
			level = options[8];
			Gameplay.hasSavedGame = options[9];
			Gameplay.defaultSprite = options[10];
		} catch (Exception ex) {
			level = 0;
			Gameplay.hasSavedGame = 0;
		}

		controller = new SoundManager();
		controller.initialise2();

		cmdBack = new Command(TextResources.get(81),
				Command.BACK, 1);

		cmdMenu = new Command(TextResources.get(90),
				Command.SCREEN, 1);

		cmdExit = new Command(TextResources.get(83),
				Command.EXIT, 1);

		cmdSelect = new Command(TextResources.get(91),
				Command.SCREEN, 1);

		cmdNext = new Command(TextResources.get(89),
				Command.SCREEN, 1);

		// Images are loaded before the canvas is shown, because drawScreen draws them in the
		// splash state chosen just below.
		GameCanvas.loadImages(this);

		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);

		if (!started) {
			showScreen((byte)-127, true);
			started = true;
		} else {
			showScreen((byte)65, true);
		}

		Gameplay.loadSprites(this);

		if (timer == null) {
			timer = new Timer();
			// A 66 ms period gives about 15 GameTask runs per second.
			timer.schedule(new GameTask(this), 0L, 66L);
		}

		paused = false;
	}

	/**
	 * Stops sound and drops to the main menu once per pause. The paused flag also makes updateGame
	 * do nothing until startApp clears it.
	 */
	public void pauseApp() {
		controller.stopEffect();
		if (!paused) {
			showScreen((byte)65, true);
		}
		paused = true;
	}

	/**
	 * Goes through pauseApp, which switches to the main menu, then cancels the timer so no further
	 * GameTask runs are scheduled.
	 */
	public void destroyApp(boolean unconditional) {
		pauseApp();
		timer.cancel();
	}

	/**
	 * Reports whether any of the ten latched keys was set and clears all of them, so each press is
	 * reported once.
	 */
	public final boolean consumeKeyPresses()
	{
		boolean keyPresses = false;
		for (int key = 0; key < 10; key++) {
			keyPresses |= keyPressed[key];
			keyPressed[key] = false;
		}

		return keyPresses;
	}

	/**
	 * Tears down the old state, then builds the new one. Leaving an options sub-screen saves
	 * options, and leaving a running game (-125) saves it unless the new state is game over. Cases
	 * that leave currentScreen null show the canvas. Otherwise switchTo decides whether the
	 * Displayable is shown now; commandAction passes false so it can show an Alert first.
	 */
	public final void showScreen(byte newState, boolean switchTo) {
		byte oldState = state;
		if (state == 72 || state == 73 || state == 74) {
			saveOptions();
		}

		if (state == -125 && newState != -123) {
			game.saveState();
		}

		// Each command is removed in its own try, so a failure on one does not skip the others.
		if ((state & 64) != 0) {
			if (currentScreen != null) {
				try {
					currentScreen.removeCommand(cmdBack);
				} catch (Exception ex) {
				}

				try {
					currentScreen.removeCommand(cmdMenu);
				} catch (Exception ex) {
				}

				try {
					currentScreen.removeCommand(cmdExit);
				} catch (Exception ex) {
				}

				try {
					currentScreen.removeCommand(cmdSelect);
				} catch (Exception ex) {
				}

				try {
					currentScreen.removeCommand(cmdNext);
				} catch (Exception ex) {
				}
			}
		}

		// Clears canvas key states when leaving the canvas, so presses made on the old screen do
		// not reach the next one.
		if (display.getCurrent() == canvas) {
			state = -1;
			canvas.clearKeyStates();
		}

		currentScreen = null;
		// Resetting ticks restarts the splash and game-over timeouts on every screen change.
		ticks = 0;
		state = newState;
		switch (state) {
		// -121 is only a request. It builds a Gameplay with false and then continues as state
		// -125, so updateGame and drawScreen never see -121.
		case -121:
			game = null;
			game = new Gameplay(this, false);
			state = -125;
			break;
		case -125:
			game = null;
			game = new Gameplay(this, true);
			break;
		case -123:
			// "Game over" screen
			int scoreIndex = 0;
			// Challenge games use the second pair. A new best pushes the old best down to second
			// place. For example, with 500 and 300 stored, a score of 400 only replaces 300, while
			// 600 leaves 600 and 500.
			if (game.challengeMode)
				scoreIndex = 2;

			newHighScore = false;
			if (game.score > highScores[scoreIndex]) {
				highScores[scoreIndex + 1] = highScores[scoreIndex];
				highScores[scoreIndex] = game.score;
				newHighScore = true;
			} else if (game.score > highScores[scoreIndex + 1]) {
				highScores[scoreIndex + 1] = game.score;
			}

			// handleKey passes 11 straight to the SoundManager as an effect number.
			if (newHighScore)
				handleKey(11);

			saveOptions();
			break;
		case -122:
			// Runs a Gameplay built with -8 behind the high-score panel that drawScreen overlays;
			// any key returns to the menu.
			game = new Gameplay(this, true, -8);
			break;
		case 65:
			// Main menu
			controller.stopEffect();
			List mainMenu = new List(TextResources.get(76),
					Choice.IMPLICIT);
			// If a saved game exists, offer to resume it
			try {
				RecordStore recordStore = RecordStore.openRecordStore(
						"SNAKE", false);
				recordStore.closeRecordStore();
				mainMenu.append(TextResources.get(82), null);
				hasSavedGame = true;
			} catch (Exception ex) {
				hasSavedGame = false;
			}

			mainMenu.append(TextResources.get(88), null);
			mainMenu.append(TextResources.get(84), null);
			mainMenu.append(TextResources.get(92), null);
			mainMenu.append(TextResources.get(86), null);

			// Puts the highlight back on the entry the user came from. Indices count the resume
			// entry (2 New Game, 3 Options, 4 Help); without it, returning from Help gives 4 - 1 =
			// 3.
			int highlighted = 0;
			switch (oldState) {
			case -122:
			case 75:
				highlighted = 2;
				break;
			case 66:
				highlighted = 4;
				break;
			case 67:
				highlighted = 3;
				break;
			}
			
			// Without a saved game the list has one entry less
			if (!hasSavedGame && highlighted > 0)
				highlighted--;

			mainMenu.setSelectedIndex(highlighted, true);
			mainMenu.addCommand(cmdExit);
			currentScreen = mainMenu;
			break;
		case 66:
			// Help
			game = null;
			consumeKeyPresses();

			// Non-negative entries become a text form; negative ones start an animated Gameplay
			// instead.
			if (screenOrder[screenIndex] >= 0) {
				Form helpForm = new Form(TextResources.get(87));

				String helpText = TextResources.get(screenOrder[screenIndex]);
				// Pages 15 to 19 may hold direction-key placeholders written %U or %nU, with n a
				// single digit; this loop only counts them.
				if (screenOrder[screenIndex] == 15
						|| screenOrder[screenIndex] == 16
						|| screenOrder[screenIndex] == 17
						|| screenOrder[screenIndex] == 18
						|| screenOrder[screenIndex] == 19) {
					int keysToReplace = 0;
					for (int i = 0; i < helpText.length(); i++) {
						if (helpText.charAt(i) == '%') {
							// Check for new style or old style
							if (i + 1 < helpText.length()
									&& helpText.charAt(i + 1) == 'U') {
								keysToReplace++;
								i++;
							} else if (i + 2 < helpText.length()
									&& Character.isDigit(helpText.charAt(i + 1))
									&& helpText.charAt(i + 2) == 'U') {
								keysToReplace++;
								i += 2;
							}
						}
					}

					// Counted placeholders are filled in order with the up, left, down and right
					// key names by looking for %0U, %1U and so on. Page 19 keeps its text as
					// written.
					if (keysToReplace > 0
							&& screenOrder[screenIndex] != 19) {
						// Replace %0U, %1U etc. with the names of the
						// direction keys
						String[] keyNames = new String[] {
								canvas
										.getKeyName(canvas
												.getKeyCode(Canvas.UP)),
								canvas
										.getKeyName(canvas
												.getKeyCode(Canvas.LEFT)),
								canvas
										.getKeyName(canvas
												.getKeyCode(Canvas.DOWN)),
								canvas
										.getKeyName(canvas
												.getKeyCode(Canvas.RIGHT)) };

						String[] keysToReplace2 = new String[keysToReplace];
						for (int i = 0; i < keysToReplace; i++)
							keysToReplace2[i] = keyNames[i];
						for (int i = 0; i < keysToReplace2.length; i++) {
							helpText = replaceToken(helpText, "%" + i + "U",
									keysToReplace2[i]);
						}
					}
				} else if (screenOrder[screenIndex] == 0
						|| screenOrder[screenIndex] == 1
						|| screenOrder[screenIndex] == 2
						|| screenOrder[screenIndex] == 3
						|| screenOrder[screenIndex] == 4) {
					// Pages 0 to 4 get the fire key's name in place of the first %U.
					helpText = replaceToken(helpText, "%U", canvas
							.getKeyName(canvas
									.getKeyCode(Canvas.FIRE)));
				}

				helpForm.append(helpText);
				currentScreen = helpForm;
				
				// Only the last five positions look ahead. If every later page is blank, the form
				// offers the menu command instead of next.
				boolean hasMore = false;
				if (screenIndex >= screenOrder.length - 5)
				{
					for (int i = screenIndex + 1; i < screenOrder.length; i++)
					{
						String nextText = TextResources.get(screenOrder[i]);
						if (!(nextText.trim().equals("")))
						{
							hasMore = true;
							break;
						}
					}
				} else {
					hasMore = true;
				}
				
				if (hasMore)
				{
					currentScreen.addCommand(cmdNext);
				} else {
					currentScreen.addCommand(cmdMenu);
				}
				currentScreen.addCommand(cmdBack);
			} else {
				// The negative id goes straight to Gameplay; updateGame then steps pages with keys
				// 7 and 8.
				game = new Gameplay(this, true, screenOrder[screenIndex]);
			}
			break;
		case 67:
			// Options
			List optionsMenu = new List(TextResources.get(93),
					Choice.IMPLICIT);
			optionsMenu.append(TextResources.get(72),
					null);
			optionsMenu.append(TextResources.get(70),
					null);
			optionsMenu.append(TextResources.get(74),
					null);
			// Highlights the sub-option just left: starting level (73) is index 1, continue (74)
			// index 2, anything else 0.
			switch (oldState) {
			case ((byte)73):
				optionsMenu.setSelectedIndex(1, true);
				break;
			case ((byte)74):
				optionsMenu.setSelectedIndex(2, true);
				break;
			default:
				optionsMenu.setSelectedIndex(0, true);
				break;
			}
			optionsMenu.addCommand(cmdBack);
			currentScreen = optionsMenu;
			break;
		case 72:
			// Option -> Player graphic
			List playerOptionsMenu = new List(TextResources.get(73),
					Choice.IMPLICIT);
			playerOptionsMenu.append(TextResources.get(77), null);
			playerOptionsMenu.append(TextResources.get(56), null);
			playerOptionsMenu.append(TextResources.get(79), null);
			playerOptionsMenu.append(TextResources.get(78), null);
			playerOptionsMenu.append(TextResources.get(55), null);
			playerOptionsMenu.append(TextResources.get(80), null);
			int defaultIndex = 0;
			// The list index is defaultSprite + 1, so -1 maps to the first entry; any other value
			// leaves index 0.
			switch (Gameplay.defaultSprite) {
			case -1:
				defaultIndex = 0;
				break;
			case 0:
				defaultIndex = 1;
				break;
			case 1:
				defaultIndex = 2;
				break;
			case 2:
				defaultIndex = 3;
				break;
			case 3:
				defaultIndex = 4;
				break;
			case 4:
				defaultIndex = 5;
				break;
			}
			playerOptionsMenu.setSelectedIndex(defaultIndex, true);
			playerOptionsMenu.addCommand(cmdBack);
			currentScreen = playerOptionsMenu;
			break;
		case 73:
			// Options -> Starting Level
			currentScreen = new LevelSelectCanvas(this, level);
			currentScreen.addCommand(cmdBack);
			currentScreen.addCommand(cmdSelect);
			break;
		case 74:
			// Options -> Continue from Level
			List continueOptionsMenu = new List(TextResources.get(75),
					Choice.IMPLICIT);
			continueOptionsMenu.append(TextResources.get(57), null);
			continueOptionsMenu.append(TextResources.get(69), null);
			// Index 0 when Gameplay.hasSavedGame is 0, otherwise 1.
			continueOptionsMenu.setSelectedIndex((Gameplay.hasSavedGame == 0) ? 0
					: 1, true);
			continueOptionsMenu.addCommand(cmdBack);
			currentScreen = continueOptionsMenu;
			break;
		case 75:
			// New Game
			List newGameMenu = new List(TextResources.get(85),
					Choice.IMPLICIT);
			newGameMenu.append(TextResources.get(57), null);
			newGameMenu.append(TextResources.get(69), null);
			newGameMenu.setSelectedIndex((Gameplay.hasSavedGame == 0) ? 0 : 1,
					true);
			newGameMenu.addCommand(cmdBack);
			currentScreen = newGameMenu;
			break;
		}

		if (currentScreen != null) {
			currentScreen.setCommandListener(this);
			if (switchTo) {
				display.setCurrent(currentScreen);
			}
		} else {
			canvas.clearKeyStates();
			display.setCurrent(canvas);
		}
	}

	/**
	 * Replaces only the first occurrence of token and returns raw unchanged when token is absent.
	 * For example, ("Press %U", "%U", "5") gives "Press 5".
	 */
	private static String replaceToken(String raw, String token,
			String replacement) {
		int index = raw.indexOf(token);
		if (index >= 0) {
			return new StringBuffer().append(raw.substring(0, index)).append(
					replacement).append(raw.substring(index + token.length()))
					.toString();
		} else
			return raw;
	}

	/**
	 * Moves screenIndex one step, then keeps moving the same way past pages whose text is null or
	 * blank. It stops at a negative id or a non-blank page. Returns false when the index ends
	 * outside the array, which callers turn into a return to the main menu. screenIndex keeps its
	 * new value either way.
	 */
	public final boolean advanceScreen(boolean forward)
	{
		if (forward)
			screenIndex++;
		else
			screenIndex--;
				
		if (!(screenIndex > screenOrder.length || screenIndex < 0))
		{			
			String helpText = null;
			while (screenOrder[screenIndex] >= 0)
			{				
				helpText = TextResources.get(screenOrder[screenIndex]);
				if (helpText != null && !(helpText.trim().equals("")))
				{
					break;
				} else {
					if (forward)
						screenIndex++;
					else
						screenIndex--;
					
					if (screenIndex >= screenOrder.length || screenIndex < 0)
						break;
				}
			}

			if (screenIndex >= screenOrder.length || screenIndex < 0)
				return false;
			else
				return true;
		}

		return false;
	}
	
	/**
	 * Routes commands by the current state. List choices arrive as List.SELECT_COMMAND and are
	 * read from the selected index.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (command == cmdExit) {
			exiting = true;
			destroyApp(true);
			notifyDestroyed();
			return;
		} else if (command == cmdBack) {
			// Back on a help page goes to the previous page, or to the menu from the first one;
			// option sub-screens go back to Options.
			switch (state) {
			case 66:
				if (advanceScreen(false))
				{
					showScreen((byte)66, true);
				} else {
					showScreen((byte)65, true);
				}
				break;
			case 72:
			case 73:
			case 74:
				showScreen((byte)67, true);
				break;
			default:
				showScreen((byte)65, true);
				break;
			}
		} else if (command == cmdNext) {		
			if (advanceScreen(true))
			{
				showScreen((byte)66, true);
			} else {
				showScreen((byte)65, true);
			}		
		} else if (command == cmdSelect
				&& state == 73) {
			// Stores the level from the canvas, then builds the Options list without showing it,
			// so the Alert can appear first with that list as its next screen. The message shows
			// level + 1, so a stored 0 reads as 1.
			level = (byte) ((LevelSelectCanvas) screen).level;
			Alert levelMessage = new Alert(TextResources.get(76));
			levelMessage.setTimeout(1500);
			levelMessage.setType(AlertType.CONFIRMATION);
			levelMessage.setString(TextResources.get(
					63, new String[] {""
							+ (level + 1) }));
			showScreen((byte)67, false);
			display.setCurrent(levelMessage, currentScreen);
		} else if (command == cmdMenu) {
			showScreen((byte)65, true);
		} else if (command == List.SELECT_COMMAND) {
			List menu = (List) screen;
			int selected = menu.getSelectedIndex();
			switch (state) {
			case 65:
				// Shifts by one when the resume entry is present. Resume becomes -1, and the other
				// entries get the same numbers in both list layouts.
				if (hasSavedGame)
					selected--;

				switch (selected) {
				case -1:
					showScreen((byte)-121, true);
					break;
				case 0:
					showScreen((byte)-125, true);
					break;
				case 1:
					showScreen((byte)75, true);
					break;
				case 2:
					showScreen((byte)67, true);
					break;
				case 3:
					screenIndex = 0;
					showScreen((byte)66, true);
					break;
				}
				break;
			case 75:
				switch (selected) {
				case 0:
					// mode keeps the choice for drawScreen, which uses it to pick the high-score
					// pair.
					mode = 0;
					showScreen((byte)-122, true);
					break;
				case 1:
					mode = 1;
					showScreen((byte)-122, true);
					break;
				}
				break;
			case 67:
				switch (selected) {
				case 0:
					showScreen((byte)72, true);
					break;
				case 1:
					showScreen((byte)73, true);
					break;
				case 2:
					showScreen((byte)74, true);
					break;
				}
				break;
			case 72: {
				// Reverses the mapping used when the list was built: index i sets defaultSprite to
				// i - 1. resourceInt picks the name shown in the alert.
				int resourceInt = 0;
				switch (selected) {
				case 0:
					Gameplay.defaultSprite = -1;
					resourceInt = 65;
					break;
				case 1:
					Gameplay.defaultSprite = 0;
					resourceInt = 59;
					break;
				case 2:
					Gameplay.defaultSprite = 1;
					resourceInt = 67;
					break;
				case 3:
					Gameplay.defaultSprite = 2;
					resourceInt = 66;
					break;
				case 4:
					Gameplay.defaultSprite = 3;
					resourceInt = 58;
					break;
				case 5:
					Gameplay.defaultSprite = 4;
					resourceInt = 68;
					break;
				}
				Alert levelMessage = new Alert(TextResources
						.get(76));
				levelMessage.setTimeout(1500);
				levelMessage.setType(AlertType.CONFIRMATION);
				levelMessage.setString(TextResources.get(
						64, new String[] { TextResources
								.get(resourceInt) }));
				showScreen((byte)67, false);
				display.setCurrent(levelMessage, currentScreen);
				break;
			}
			case 74: {
				int resourceInt = 0;
				switch (selected) {
				case 0:
					// Sets the continue flag that saveOptions writes as byte 9.
					Gameplay.hasSavedGame = 0;
					resourceInt = 60;
					break;
				case 1:
					Gameplay.hasSavedGame = 1;
					resourceInt = 61;
					break;
				}
				Alert levelMessage = new Alert(TextResources
						.get(76));
				levelMessage.setTimeout(1500);
				levelMessage.setType(AlertType.CONFIRMATION);
				levelMessage.setString(TextResources.get(
						62, new String[] { TextResources
								.get(resourceInt) }));
				showScreen((byte)67, false);
				display.setCurrent(levelMessage, currentScreen);
				break;
			}
			}
		}
	}

	/**
	 * Does nothing while exiting or paused; otherwise counts a tick and advances the current
	 * state. The splash leaves after 48 ticks or any key, and game over after 800 ticks or any
	 * key.
	 */
	public final void updateGame() {
		if (exiting) {
			return;
		} else {
			if (paused) {
				return;
			}
		}

		ticks++;
		switch (state) {
		case -127:
			if (ticks >= 48 || consumeKeyPresses()) {
				showScreen((byte)65, true);
			}

			canvas.clearKeyStates();
			break;
		case -122:
			if (consumeKeyPresses()) {
				showScreen((byte)65, true);
			}
			// falls through: the game keeps running behind this screen
		case -125:
			if (game != null) {
				game.update();
				canvas.clearKeyStates();
			}
			break;
		case -123:
			if (ticks >= 800 || consumeKeyPresses()) {
				showScreen((byte)65, true);
			}

			canvas.clearKeyStates();
			break;
		case 66:
			if (game != null) {
				// On an animated help page, keys 7 and 8 step forward and back like Next and Back;
				// otherwise the page runs one update.
				if (keyPressed[7]) {
					showScreen(advanceScreen(true) ? (byte)66 : (byte)65, true);
				} else if (keyPressed[8]) {
					showScreen(advanceScreen(false) ? (byte)66 : (byte)65, true);
				} else {
					game.update();
					canvas.clearKeyStates();
				}
			}
			break;
		}
	}

	/**
	 * Paints the canvas for the current state; states without a case draw nothing here.
	 */
	public final void drawScreen(Graphics g) {
		switch (state) {
		case -125:
			if (game != null)
				game.paint(g);
			break;
		case -127:
			g.drawImage(GameCanvas.hudImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			break;
		case -122:
			if (game != null)
				game.paint(g);

			// The bars sit right-aligned to x 31 and from x 95. They frame two badges at y 15 and
			// y 90 that show the chosen pair's best and second scores, six digits each.
			g.drawImage(GameCanvas.barImage,
					31 - GameCanvas.barImage.getWidth(),
					20, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameCanvas.barImage,
					95, 20,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameCanvas.badgeImage, 33, 15, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(GameCanvas.badgeImage, 33, 90, Graphics.TOP
					| Graphics.LEFT);

			int scoreIndex = 0;
			if (mode == 1) {
				scoreIndex = 2;
			}

			GameCanvas.drawNumber(g, 39, 21, highScores[scoreIndex], 6);
			GameCanvas.drawNumber(g, 39, 96, highScores[scoreIndex + 1], 6);
			break;
		case -123:
			// The panel starts at y 116. The HUD image is drawn 22 px higher and clipped above the
			// panel, then the clip is reset to the full 128 by 160 area.
			int y = 119 - 3;
			g.setColor(-10330285);
			g.fillRect(0, y, 128, 44);
			g.setClip(0, 0, 128, y);
			g.drawImage(GameCanvas.hudImage, 0, -22, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0);
			g.setClip(0, 0, 128, 160);
			g.drawImage(GameCanvas.badgeImage, 33, y + 16, Graphics.TOP
					| Graphics.LEFT);
			GameCanvas.drawNumber(g, 39, y + 22, game.score, 6);

			if (newHighScore) {
				// The frame changes every 5 ticks and cycles through 6 values, and frame 0 draws
				// no strip. Frame 2, for example, shifts stageD 16 px left behind an 8 px wide
				// clip.
				int flash = ticks / 5;
				int imageIndex = flash % 6;

				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				// stageC is read as ARGB 4444 shorts with scan length 19, drawing a 19 by 21 block
				// on each side of the score.
				dg.drawPixels(GameCanvas.stageC, true, 0, 19, 10, y + 16,
						19, 168 / 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				dg.drawPixels(GameCanvas.stageC, true, 0, 19, 97, y + 16,
						19, 168 / 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

				if (imageIndex > 0) {
					g.setClip(16, y + 19, 64 / 8, 144 / 8);
					dg.drawPixels(GameCanvas.stageD, true, 0, 256 / 8, 15 - (imageIndex << 3),
							y + 18, 256 / 8, 144 / 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
					g.setClip(103, y + 19, 64 / 8, 144 / 8);
					dg.drawPixels(GameCanvas.stageD, true, 0, 256 / 8, 102 - (imageIndex << 3),
							y + 18, 256 / 8, 144 / 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
					g.setClip(0, 0, 128, 160);
				}
			}
			break;
		case 66:
			if (game != null)
				game.paint(g);
			break;
		}
	}

	public final void handleKey(int l) {
		controller.playEffect(l);
	}

	/**
	 * Passes duration to Display.vibrate as milliseconds, cast to int.
	 */
	public final void vibrate(long duration) {
		display.vibrate((int) duration);
	}

	/**
	 * Deletes and recreates "OPT" so the new record is record 1, the one startApp reads. Any
	 * failure is ignored and leaves the options unsaved.
	 */
	private void saveOptions() {
		try {
			try {
				RecordStore.deleteRecordStore("OPT");
			} catch (Exception e) {
			}

			RecordStore recordStore = RecordStore.openRecordStore("OPT", true);
			byte[] options = new byte[11];
			// Layout matches startApp: four little-endian 16-bit scores in bytes 0 to 7, then
			// level, continue flag and sprite. A score above 65535 keeps only its low 16 bits.
			options[0] = (byte) highScores[0];
			options[1] = (byte) (highScores[0] >> 8);
			options[2] = (byte) highScores[1];
			options[3] = (byte) (highScores[1] >> 8);
			options[4] = (byte) highScores[2];
			options[5] = (byte) (highScores[2] >> 8);
			options[6] = (byte) highScores[3];
			options[7] = (byte) (highScores[3] >> 8);
			options[8] = level;
			options[9] = Gameplay.hasSavedGame;
			options[10] = Gameplay.defaultSprite;
			try {
				recordStore.addRecord(options, 0, options.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return;
	}

	/**
	 * Returns the "/d" stream positioned resourceOffset bytes in, or null if opening fails. When
	 * skip makes no progress a single byte is read instead; at end of stream the loop stops and
	 * the stream is returned at its end.
	 */
	public final InputStream openResource(int resourceOffset) {
		try {
			InputStream in = getClass().getResourceAsStream("/d");
			long remaining = resourceOffset;
			while (remaining > 0) {
				long skipped = in.skip(remaining);
				if (skipped <= 0) {
					if (in.read() < 0) {
						break;
					}
					skipped = 1;
				}
				remaining -= skipped;
			}
			return in;
		} catch (Exception e) {
			return null;
		}
	}
}
