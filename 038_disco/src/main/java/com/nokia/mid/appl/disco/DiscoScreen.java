/*
 * Runs one screen of a management game. It loads a packed data.bin resource of floor animation
 * pages, priced item tables and sprite spots. update is driven by mode: it advances a GameState,
 * grows or shrinks a crowd of sprites from the visitor count, fires timed events and checks each
 * stage's goal, and paint draws the scene into a 128 by 160 area. Menus, confirmation forms and
 * alerts are LCDUI screens tracked by an int stack; the value on top tells commandAction,
 * handleKey and paint which screen is active, and 0 stands for the canvas itself. Crowd sprites
 * live in a flat array of 8 ints each, tied to placement spots through slotOwners. saveGame and
 * loadGame write and read one record-store record in the same field order, and startStage needs
 * the tables that init loads through loadData.
 */
package com.nokia.mid.appl.disco;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class DiscoScreen extends BaseScreen implements CommandListener,
		PlayerListener {
	/**
	 * Set when the stage after the last one is requested through screen 16, or when the loss
	 * countdown of mode 3 runs out; read through isGameOver.
	 */
	private boolean gameOver = false;

	/**
	 * Written as the first boolean of the save record; readSaveFlag copies it into hasSavedGame so
	 * that the next startStage restores the record.
	 */
	private boolean inProgress;

	private Image floorImage;

	private Image lightImage;

	private Image stageImage;

	private Image tableImage;

	private Image statusBarImage = null;

	/**
	 * Level of the most recently bought type-31 item. (tableLevel - 1) / 2 * 60 picks the source
	 * column group in tableImage, so levels 1 and 2 use offset 0 and levels 3 and 4 use 60.
	 * loadImages resets it to 1.
	 */
	private int tableLevel;

	private Image playerImage;

	private Image bodyImage;

	private Image legsImage;

	private Image symbolsImage;

	/**
	 * Eleven 5-pixel-wide glyphs cut from numbers.png by splitImage; drawNumber draws glyph 10 in
	 * place of leading zeros.
	 */
	private Image[] numberImages;

	private Font titleFont;

	private Font scoreFont;

	/**
	 * Milliseconds spent in mode 4; after 5000 the stage end form appears.
	 */
	private int resultTimer;

	/**
	 * Tile frame values for a grid of up to 6 by 6, written row by row with a stride of the
	 * current grid size by animateTiles and read in the same order by drawGrid.
	 */
	private byte[] floorTiles;

	private String selectedName;

	private int selectedCost;

	private byte selectedType;

	private byte selectedSub;

	/**
	 * Extra value handed to state.buy with the chosen item, taken from the scaled table of that
	 * menu, or 0 for the screen-5 table.
	 */
	private int selectedExtra;

	/**
	 * First page of the rotation used by animateTiles: 0 normally, 4 while an act plays (set in
	 * drawScene).
	 */
	private int pageStart;

	private int pageIndex;

	private int pageTimer;

	/**
	 * Floor animation data in pairs: entry 2k holds three header bytes (animation kind, stride,
	 * step) and entry 2k+1 the frame values, each 2 or 3 once loadData unpacks the bits.
	 */
	private byte[][] pages;

	/**
	 * Divisor of tick for the sign beam in drawScene: 4 normally and 2 during an act, so the beam
	 * blinks twice as fast then.
	 */
	private int animSpeed;

	/**
	 * How many spotlight flashes drawSpots draws on each even tick: 1 normally, 3 during an act.
	 */
	private int sparkCount;

	/**
	 * Added to every sprite's animation period; 200 normally and 0 during an act, which makes the
	 * crowd animate faster.
	 */
	private int blinkOffset = 100;

	/**
	 * Counts updates in modes 1 and 4; every blink that takes a modulo of it depends on this
	 * count.
	 */
	private int tick;

	/**
	 * Milliseconds of play in mode 1 since startStage; once above 5000, returning from the menus
	 * re-rolls two sprites.
	 */
	private int elapsed;

	/**
	 * Number of sprite records in use, each 8 ints in sprites; records 0 to enemyCount - 1 are
	 * live.
	 */
	private int enemyCount;

	/**
	 * How many of the live records were added by events 1 and 10; the visitor-driven crowd target
	 * in update compares only enemyCount - spawnCount.
	 */
	private int spawnCount;

	/**
	 * Ten records of 8 ints: [0] style group, [1] body type, [2] leg column, [3] x, [4] y, [5] a
	 * random 0 or 1, and [6] and [7] the periods in milliseconds of the two animation frames.
	 */
	private int[] sprites;

	/**
	 * One-shot stage-0 hint flags, cleared by startStage and saved with the game.
	 */
	private boolean warnedLow;

	private boolean warnedHigh;

	private static Random random;

	private List menuList;

	private Alert alert;

	private Form form;

	private Display display;

	private GameState state;

	private int[] itemCosts;

	private int[] itemScores;

	private byte[] itemFlags;

	private int[] coreCosts;

	private int[] scaledCosts;

	private byte[] coreFlags;

	private int[] bonusCosts;

	private int[] scaledBonus;

	private byte[] enemyTypes;

	private byte[] bonusFlags;

	private int[] mainCosts;

	private byte[] mainFlags;

	/**
	 * Stack of screen ids, 10 deep. The value at stackTop - 1 is the screen on show, and 0 at the
	 * bottom stands for the canvas.
	 */
	private int[] stack;

	private int stackTop;

	/**
	 * Row of the main menu to reselect when it is rebuilt.
	 */
	private int menuIndex;

	/**
	 * Row to reselect when an item list is rebuilt; showList clamps it to the list size.
	 */
	private int lastIndex;

	/**
	 * Set by update and showNotify and cleared by paint, so paint draws at most once per update.
	 */
	private boolean needsRepaint = false;

	private int animTime;

	private int introTimer;

	private int startStage;

	/**
	 * 0 runs the stage intro, 1 runs the simulation, 2 idles while a list, form or alert is shown,
	 * 3 counts down to game over and 4 counts down to the stage end form.
	 */
	private int mode;

	/**
	 * Mode entered after the intro when no intro message was shown.
	 */
	private int nextMode;

	/**
	 * Milliseconds collected from update deltas; a frame is processed only once this reaches 10.
	 */
	private int frameTime;

	private int endTimer;

	private Command okCommand;

	private Command backCommand;

	/**
	 * Item 31 level at the moment event 5 fired; the event ends once the level rises above it.
	 */
	private int pendingEnemy;

	/**
	 * Remaining number of times each event id may fire; 0 blocks the event. Loaded from data.bin
	 * and saved with the game.
	 */
	private byte[] eventLimits;

	/**
	 * Running event id, or -1 when none runs.
	 */
	private int activeEvent;

	private int eventTime;

	/**
	 * Milliseconds without an event; at 10000 a random event is tried.
	 */
	private int idleTime;

	/**
	 * Twelve records of 5 ints: x and y in 1/16 pixel, icon type (0 hides it), rise speed in 1/16
	 * pixel per second, and emitter lane 0 to 3.
	 */
	private int[] particles;

	private boolean showingEnemy = false;

	/**
	 * 8.8 fixed-point factor on the speed of respawned particles: 256 means 1.0 and 320 means
	 * 1.25.
	 */
	private int particleScale = 256;

	/**
	 * Next record re-rolled by respawnPair, taken modulo the 10 records.
	 */
	private int spawnIndex;

	/**
	 * Count of valid entries in spawnSlots, the sprite records picked or added by the current
	 * event.
	 */
	private int spawnBatch;

	private int[] spawnSlots;

	/**
	 * Fifteen records of 4 ints: x and y in 1/16 pixel, state (0 hidden, 1 to 19 wobbling) and
	 * fall speed in 1/16 pixel per second.
	 */
	private int[] sparks;

	/**
	 * Set while an act plays with effect type 0; sparks that pass the bottom come back visible
	 * only while it is true.
	 */
	private boolean hasBonus = false;

	/**
	 * Random permutation of 0 to 11; drawSpots uses it to choose which spots flash.
	 */
	private int[] spotOrder;

	/**
	 * Pixel x,y pairs of the light spots, built in loadData.
	 */
	private int[] spotPositions;

	private String hint;

	private boolean menuShown = false;

	/**
	 * Four x,y pairs: drawPanel stacks table symbols at these points and updateParticles emits
	 * particles from them, one per lane.
	 */
	private int[] lightPositions = { 6, 93, 20, 98, 64, 98, 77, 93 };

	/**
	 * Text ids of the prefix for the 2nd to 6th item of the same type in a row, indexed by count -
	 * 1.
	 */
	private int[] prefixIds = { 34, 35, 36, 37, 38, 39 };

	/**
	 * Text ids for the name part of an item, indexed by that item's byte in dataB to dataE.
	 */
	private int[] textIds = { 83, 93, 97, 98, 99, 100, 84, 85, 86, 87, 88, 89,
			90, 91, 92, 94, 95, 96 };

	private String[] menuLabels;

	/**
	 * Main menu labels; their order matches the switch on the selected row for screen 1 in
	 * handleMenuAction.
	 */
	private int[] menuTextIds = { 60, 115, 10, 1, 18, 112 };

	/**
	 * Pairs per tier of items: entry tier*2 is the name format and entry tier*2+1 the description
	 * shown on the confirmation form.
	 */
	private int[] costTextIds = { 62, 61, 64, 63, 66, 65, 68, 67, 70, 69, 72,
			71, 74, 73, 76, 75 };

	private int[] itemTextIds = { 12, 11, 14, 13 };

	private int[] itemTextIdsB = { 117, 116, 119, 118, 121, 120, 123, 122 };

	private int[] altTextIds = { 3, 2, 5, 4, 7, 6, 9, 8 };

	private int[] eventTextIds = { 77, 78, 79, 80, 81, 82 };

	/**
	 * Dialog text for event 7 effects 1 to 4, indexed by effect - 1.
	 */
	private int[] dialogIds = { 124, 125, 127, 126 };

	/**
	 * Dialog text for event 7 effects 31 and 32, indexed by effect - 31.
	 */
	private int[] pressIds = { 15, 16 };

	/**
	 * Purchase message for type-74 items, indexed by state.getEffectType().
	 */
	private int[] resultTextIds = { 56, 57, 58 };

	/**
	 * Pool of event ids; update draws one at random after every 10 seconds of idle time.
	 */
	private byte[] eventData;

	/**
	 * dataB to dataE hold per-item indexes into textIds for the screen-5, 4, 3 and 2 tables
	 * respectively.
	 */
	private byte[] dataB;

	private byte[] dataC;

	private byte[] dataD;

	private byte[] dataE;

	/**
	 * Cached list labels of the four item tables, built once each by fillLabels.
	 */
	private String[] itemNames;

	private String[] secondNames;

	private String[] thirdNames;

	private String[] fourthNames;

	/**
	 * Spot coordinates as x,y byte pairs in file order.
	 */
	private byte[] spriteDefs;

	/**
	 * For each spot in y-sorted order, the sprite record standing on it, or -1.
	 */
	private int[] slotOwners;

	/**
	 * For each y-sorted position, the file index of the spot at that position, so
	 * spriteDefs[spriteOrder[r] * 2] is its x.
	 */
	private byte[] spriteOrder;

	/**
	 * For each spot in file order, its y-sorted position.
	 */
	private int[] spriteIndex;

	private int maxStage;

	private int stage;

	private boolean hasSavedGame;

	/**
	 * Static copies of owner and this, set in init, so the static music methods can open jar
	 * resources and register the listener.
	 */
	private static GameMIDlet midlet;

	private static DiscoScreen instance;

	/**
	 * Player of the current track; musicTrack records which of the two tracks it is, and
	 * playerUpdate alternates them.
	 */
	private static Player music;

	private static int musicTrack;

	/**
	 * Keeps maxStage as the highest stage ever set.
	 */
	public void setStage(int stage) {
		if (maxStage < stage)
			maxStage = stage;
		this.stage = stage;
	}

	public void init() throws Exception {
		// loadData runs first because initItemNames, scaleCosts and the list screens read the
		// tables it fills; readSaveFlag runs last so hasSavedGame is known before the first
		// startStage.
		super.init();

		// Init
		random = new Random(System.currentTimeMillis());
		midlet = owner;
		instance = this;

		// Load data
		loadData();

		// Init hint
		hint = Strings.get(29);

		initItemNames();

		state = new GameState();

		// Shuffle spot order
		spotOrder = new int[12];
		for (int n = 0; n < spotOrder.length; n++)
			spotOrder[n] = n;
		// Swaps each position with a random one; nextInt() can be negative, so the remainder is
		// negated to stay within 0 to 11.
		for (int n = 0; n < spotOrder.length; n++) {
			int tmp = spotOrder[n];
			int m = random.nextInt() % spotOrder.length;
			if (m < 0)
				m = -m;
			spotOrder[n] = spotOrder[m];
			spotOrder[m] = tmp;
		}

		// Init
		floorTiles = new byte[36];
		spawnSlots = new int[10];
		sprites = new int[80];
		stack = new int[10];

		// Init item scores
		itemScores = new int[itemCosts.length];
		scaledCosts = new int[coreCosts.length];
		scaledBonus = new int[bonusCosts.length];
		scaleCosts(itemScores, itemCosts, itemFlags, 70, 110);
		scaleCosts(scaledCosts, coreCosts, coreFlags, 70, 110);
		scaleCosts(scaledBonus, bonusCosts, bonusFlags, 90, 120);
		// The 7th to 9th entries of the first table pass no extra value to state.buy.
		itemScores[6] = 0;
		itemScores[7] = 0;
		itemScores[8] = 0;

		// Init UI
		display = Display.getDisplay(owner);
		alert = new Alert("");
		alert.setTitle("");
		menuList = new List("", List.IMPLICIT);
		menuList.setCommandListener(this);
		menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
		form = new Form("");
		form.setCommandListener(this);
		okCommand = new Command(Strings.get(55), Command.OK, 1);
		backCommand = new Command(Strings.get(17), Command.BACK, 1);
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// Read if game was started
		readSaveFlag();
	}

	/**
	 * Runs of equal type byte (flags at even indexes) get rising values. The first item of a run
	 * uses percentA, and each next one multiplies the previous scale by percentB / 100. Scale is
	 * in 1/1024 units and the cost is divided by 500, so with percentA 70, percentB 110 and cost
	 * 1000: scale 716 gives 1432, then 787 gives 1574, then 865 gives 1730. A new type resets the
	 * scale to 716.
	 */
	private void scaleCosts(int[] out, int[] costs, byte[] flags, int percentA,
			int percentB) {
		byte last = -1;
		int scale = 0;
		for (int i = 0; i < costs.length; i++) {
			if (flags[0 + i * 2] == last) {
				scale = percentB * scale / 100;
			} else {
				scale = percentA * 1024 / 100;
			}
			last = flags[0 + i * 2];
			out[i] = costs[i] * scale / 500;
		}
	}

	/**
	 * The screen on top of the stack decides what each command means: action 1 confirms or opens,
	 * action 0 goes back.
	 */
	public void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);

		// SELECT_COMMAND comes from the implicit List when a row is chosen, so on menu screens 1
		// to 5 it opens that row.
		if (displayable == menuList && command == List.SELECT_COMMAND) {
			switch (stack[stackTop - 1]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				handleMenuAction(1);
			}
		} else if (displayable == menuList || displayable == form) {
			switch (stack[stackTop - 1]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (command == backCommand)
					handleMenuAction(0);
				break;
			// Screens 6 and 13 are confirmation forms with both Back and OK.
			case 6:
			case 13:
				if (command == backCommand)
					handleMenuAction(0);
				else if (command == okCommand)
					handleMenuAction(1);
				break;
			// Screens 7 and 15 close on either command.
			case 7:
			case 15:
				if (command == okCommand || command == backCommand)
					handleMenuAction(0);
				break;
			case 14:
				if (command == okCommand)
					handleMenuAction(1);
				break;
			case 16:
				if (command == okCommand)
					handleMenuAction(1);
				break;
			}
		}
	}

	/**
	 * Action 0 closes the top screen and action 1 acts on it. Each screen pushes its own id as it
	 * opens, and popState rebuilds the one beneath.
	 */
	private void handleMenuAction(int action) {
		if (action == 0) {
			popState();
			// Back on the canvas: if the stage has run for more than 5 seconds and no event is
			// active, two sprites get new looks before play resumes.
			if (stack[stackTop - 1] == 0) {
				if (elapsed > 5000) {
					if (activeEvent < 0)
						respawnPair();
				}
				display.setCurrent(this);
				mode = 1;
			}
		} else if (action == 1) {
			switch (stack[stackTop - 1]) {
			// On the canvas, the menu key opens the main menu from its top row.
			case 0:
				menuIndex = 0;
				showMainMenu();
				mode = 2;
				break;

			case 1:
				menuIndex = menuList.getSelectedIndex();
				lastIndex = 0;
				// Rows follow menuTextIds: 0 the screen-4 table, 1 the screen-2 table, 2 the
				// screen-3 table, 3 the screen-5 table, 4 the loan offer and 5 the statistics.
				switch (menuList.getSelectedIndex()) {
				case 0:
					showFourthMenu();
					break;
				case 1:
					showItemMenu();
					break;
				case 2:
					showSecondMenu();
					break;
				case 3:
					showThirdMenu();
					break;
				case 4:
					tryBuy();
					break;
				case 5:
					showStats();
					break;
				}
				break;

			// On a table screen, tryOpenItem maps the chosen row back to an item and opens its
			// confirmation form; screen 13 is pushed only then, so that OK buys it.
			case 2:
				lastIndex = menuList.getSelectedIndex();
				if (tryOpenItem(itemNames, itemTextIdsB, itemCosts, dataE,
						itemFlags, itemScores, Strings.get(115)))
					stack[stackTop++] = 13;
				break;

			case 3:
				lastIndex = menuList.getSelectedIndex();
				if (tryOpenItem(secondNames, itemTextIds, coreCosts, dataD,
						coreFlags, scaledCosts, Strings.get(10)))
					stack[stackTop++] = 13;
				break;

			case 4:
				lastIndex = menuList.getSelectedIndex();
				if (tryOpenItem(fourthNames, costTextIds, bonusCosts, dataC,
						bonusFlags, scaledBonus, Strings.get(60)))
					stack[stackTop++] = 13;
				break;

			case 5:
				lastIndex = menuList.getSelectedIndex();
				if (tryOpenItem(thirdNames, altTextIds, mainCosts, dataB,
						mainFlags, null, Strings.get(1)))
					stack[stackTop++] = 13;
				break;

			// Loan accepted. popState turns the stack [0,1,6] back into [0,1] with the main menu
			// rebuilt, and the alert returns to that list when its 1.5-second timeout ends.
			case 6:
				state.takeLoan(1000);
				popState();
				alert.setString(Strings.get(21));
				alert.setTimeout(1500);
				menuShown = true;
				display.setCurrent(alert, menuList);
				break;

			case 7:
				popState();
				break;

			// Buys the item stored by tryOpenItem. Type 31 updates the table graphics, and type 2
			// with subtypes 1 to 3 sets the floor level, which also enlarges the floor grid.
			case 13:
				// Apply selected item
				System.out.println("a1");
				state.buy(selectedType, selectedSub, selectedCost, selectedExtra);
				System.out.println("a2");
				if (selectedType == 31)
					tableLevel = selectedSub;
				if (selectedType == 2) {
					if (selectedSub == 1)
						state.setFloorLevel(1);
					else if (selectedSub == 2)
						state.setFloorLevel(2);
					else if (selectedSub == 3)
						state.setFloorLevel(3);
				}
				System.out.println("a3");
				// Returns to the item list, rebuilt against the new cash; the alert then shows
				// over it.
				popState();
				System.out.println("a4");
				String msg;
				// Types 51 to 69, type 74 and all other types get different confirmation texts;
				// type 74 picks its text by effect type.
				if (selectedType >= 51 && selectedType <= 69)
					msg = Strings.get(33);
				else if (selectedType == 74)
					msg = Strings.get(resultTextIds[state.getEffectType()]);
				else
					msg = Strings.get(101);
				alert.setString(msg);
				System.out.println("a5");
				alert.setTimeout(1500);
				menuShown = true;
				display.setCurrent(alert, menuList);
				break;

			// Intro and hint forms: popState takes the stack back to the canvas entry 0 and the
			// simulation resumes.
			case 14:
				popState();
				mode = 1;
				display.setCurrent(this);
				break;

			case 15:
				popState();
				mode = 1;
				display.setCurrent(this);
				break;

			// Stage end form: moves to the next stage, or ends the game after stage 2. progress[0]
			// keeps the highest stage reached and is saved before the new stage starts.
			case 16:
				stage++;
				if (stage > 2) {
					gameOver = true;
					inProgress = false;
				} else {
					if (stage > progress[0])
						progress[0] = (byte) stage;
					saveProgress();
					startStage(stage, 1);
				}
				display.setCurrent(this);
				break;
			}
		}
	}

	/**
	 * Rebuilt from scratch each time because the same List object also serves every item table.
	 */
	private void showMainMenu() {
		while (menuList.size() > 0)
			menuList.delete(0);
		menuList.addCommand(backCommand);
		menuList.setTitle(Strings.get(27));
		if (menuLabels == null) {
			menuLabels = new String[menuTextIds.length];
			for (int i = 0; i < menuLabels.length; i++)
				menuLabels[i] = Strings.get(menuTextIds[i]);
		}
		for (int i = 0; i < menuLabels.length; i++)
			menuList.append(menuLabels[i], null);
		menuList.setSelectedIndex(menuIndex, true);
		menuShown = true;
		display.setCurrent(menuList);
		// The id is pushed after showing, so popState can later rebuild this menu from it.
		stack[stackTop++] = 1;
		mode = 2;
	}

	/**
	 * The four table screens share showList; each pushes its own id (2 to 5) so popState and
	 * commandAction know which table is shown.
	 */
	private void showItemMenu() {
		if (itemNames == null) {
			itemNames = new String[itemCosts.length];
			fillLabels(itemNames, itemTextIdsB, itemCosts, dataE, itemFlags,
					true);
		}
		showList(itemNames, itemCosts, dataE, itemFlags, Strings.get(115));
		stack[stackTop++] = 2;
	}

	private void showSecondMenu() {
		if (secondNames == null) {
			secondNames = new String[coreCosts.length];
			fillLabels(secondNames, itemTextIds, coreCosts, dataD, coreFlags,
					true);
		}
		showList(secondNames, coreCosts, dataD, coreFlags, Strings.get(10));
		stack[stackTop++] = 3;
	}

	private void showThirdMenu() {
		if (thirdNames == null) {
			thirdNames = new String[mainCosts.length];
			fillLabels(thirdNames, altTextIds, mainCosts, dataB, mainFlags,
					false);
		}
		showList(thirdNames, mainCosts, dataB, mainFlags, Strings.get(1));
		stack[stackTop++] = 5;
	}

	private void showFourthMenu() {
		if (fourthNames == null) {
			fourthNames = new String[bonusCosts.length];
			fillLabels(fourthNames, costTextIds, bonusCosts, dataC, bonusFlags,
					false);
		}
		showList(fourthNames, bonusCosts, dataC, bonusFlags, Strings.get(60));
		stack[stackTop++] = 4;
	}

	/**
	 * Builds the screen-2 labels at startup; showItemMenu reuses them.
	 */
	private void initItemNames() {
		itemNames = new String[itemCosts.length];
		fillLabels(itemNames, itemTextIdsB, itemCosts, dataE, itemFlags, true);
	}

	/**
	 * tier counts changes of the type byte and count is the position within the current run. With
	 * types [3,3,4], item 0 is tier 0 count 1, item 1 is tier 0 count 2 and gets prefixIds[1], and
	 * item 2 is tier 1 count 1. The textIds parameter shadows the field, so the name part comes
	 * from this.textIds.
	 */
	private void fillLabels(String[] labels, int[] textIds, int[] costs,
			byte[] data, byte[] flags, boolean withPrefix) {
		byte last = -1;
		int tier = -1;
		int count = 0;
		for (int i = 0; i < costs.length; i++) {
			if (last != flags[0 + i * 2]) {
				tier++;
				count = 1;
			} else {
				count++;
			}
			last = flags[0 + i * 2];

			if (withPrefix) {
				// The first item of a run gets an empty prefix and later ones a prefix by their
				// position.
				if (count != 1)
					labels[i] = Strings.format(textIds[tier * 2],
							new String[] { Strings.get(prefixIds[count - 1]),
									Strings.get(this.textIds[data[i]]) });
				else
					labels[i] = Strings.format(textIds[tier * 2], new String[] {
							"",
							Strings.get(this.textIds[data[i]]) });
			} else {
				labels[i] = Strings.format(textIds[tier * 2],
						new String[] { Strings.get(this.textIds[data[i]]) });
			}
		}
	}

	/**
	 * Walks the table with the same tier and run logic as fillLabels. tryOpenItem repeats this
	 * walk with the same rules to turn a row back into an item, so the two walks must stay in
	 * step.
	 */
	private void showList(String[] labels, int[] costs, byte[] data,
			byte[] flags, String title) {
		while (menuList.size() > 0)
			menuList.delete(0);

		// Fill items
		menuList.addCommand(backCommand);
		menuList.setTitle(title);
		int shown = 0;
		int cash = state.getMoney();
		byte last = -1;
		int tier = -1;
		int count = 0;
		for (int i = 0; i < costs.length; i++) {
			if (last != flags[0 + i * 2]) {
				tier++;
				count = 1;
			} else {
				count++;
			}
			last = flags[0 + i * 2];

			// Items already owned are left out entirely.
			if (state.isOwned(flags[0 + i * 2], flags[0 + i * 2 + 1]))
				continue;

			// Affordable items are listed. Items costing up to 700 more than the cash are listed
			// too, but only the first two: shown counts them, so 1 and 2 pass and 3 fails.
			if (cash - costs[i] >= 0) {
				menuList.append(labels[i], null);
			} else if (cash - costs[i] >= -700) {
				if (++shown < 3) {
					menuList.append(labels[i], null);
				}
			}
		}

		// Select last index
		if (lastIndex >= menuList.size())
			lastIndex = menuList.size() - 1;
		// The index was clamped to the last row if the list shrank, for example after a purchase;
		// an empty list gets no selection.
		if (menuList.size() > 0) {
			int index = lastIndex;
			if (index >= menuList.size())
				index = 0;
			menuList.setSelectedIndex(index, true);
		}

		// Display
		menuShown = true;
		display.setCurrent(menuList);
	}

	/**
	 * Repeats showList's walk with the current cash. row counts only the rows that were listed, so
	 * when it equals the list's selected index, item i is the one chosen. Returns true when a
	 * confirmation form was opened and false when an alert refused.
	 */
	private boolean tryOpenItem(String[] labels, int[] textIds, int[] costs,
			byte[] data, byte[] flags, int[] scores, String title) {
		// Prepare selected item
		int shown = 0;
		int row = 0;
		int cash = state.getMoney();
		byte last = -1;
		int tier = -1;
		int count = 0;
		for (int i = 0; i < costs.length; i++) {
			if (last != flags[0 + i * 2]) {
				tier++;
				count = 1;
			} else {
				count++;
			}
			last = flags[0 + i * 2];

			if (state.isOwned(flags[0 + i * 2], flags[0 + i * 2 + 1]))
				continue;

			if (cash - costs[i] >= 0) {
				// Types 51 to 69 with sub 2, 3 or 4 need item 32 and item 31 at levels of at least
				// 1, 2 or 3; other subs need nothing. Item 32 is checked first, so when both are
				// short its text is the one shown.
				if (flags[0 + i * 2] >= 51 && flags[0 + i * 2] <= 69) {
					if (row == menuList.getSelectedIndex()) {
						byte sub = flags[0 + i * 2 + 1];
						int tableCount = state.getItemLevel(31);
						int playerCount = state.getItemLevel(32);
						boolean fail = false;
						int need1 = -1;
						int need2 = -1;
						switch (sub) {
						case 2:
							need1 = 1;
							need2 = 1;
							break;
						case 3:
							need1 = 2;
							need2 = 2;
							break;
						case 4:
							need1 = 3;
							need2 = 3;
							break;
						}
						if (playerCount < need1) {
							fail = true;
							alert.setString(Strings.get(81));
						} else if (tableCount < need2) {
							fail = true;
							alert.setString(Strings.get(82));
						}
						if (fail) {
							alert.setTimeout(1500);
							menuShown = true;
							display.setCurrent(alert, menuList);
							return false;
						}
					}
				}

				if (row == menuList.getSelectedIndex()) {
					selectedName = labels[i];
					selectedCost = costs[i];
					selectedType = flags[0 + i * 2];
					selectedSub = flags[0 + i * 2 + 1];
					// The screen-5 table passes null scores, so its items carry 0 as the extra
					// value.
					if (scores != null)
						selectedExtra = scores[i];
					else
						selectedExtra = 0;

					// Ask confirmation
					while (form.size() > 0)
						form.delete(0);
					form.setTitle(selectedName);
					form.append(Strings.get(textIds[tier * 2 + 1]));
					form.addCommand(backCommand);
					form.addCommand(okCommand);
					menuShown = true;
					display.setCurrent(form);
					return true;
				}
				row++;
			} else if (cash - costs[i] >= -700) {
				if (++shown < 3) {
					if (row == menuList.getSelectedIndex()) {
						alert.setString(Strings.get(22));
						alert.setTimeout(1500);
						menuShown = true;
						display.setCurrent(alert, menuList);
						return false;
					}
					row++;
				}
			}
		}

		return true;
	}

	/**
	 * The loan is offered only while the loan timer is 0; otherwise an alert shows over the
	 * current screen and nothing is pushed.
	 */
	private void tryBuy() {
		if (state.getLoanTimer() == 0) {
			// Ask confirmation
			while (form.size() > 0)
				form.delete(0);
			form.setTitle(Strings.get(18));
			form.append(Strings.get(19));
			form.addCommand(backCommand);
			form.addCommand(okCommand);
			menuShown = true;
			display.setCurrent(form);
			stack[stackTop++] = 6;
		} else {
			alert.setString(Strings.get(20));
			alert.setTimeout(3000);
			menuShown = true;
			display.setCurrent(alert);
		}
	}

	/**
	 * Example: time 300 gives (900 - 300) / 30 + 1 = 21 minutes, and rating 75 gives a bonus of 50
	 * percent, clamped to 0 to 100. The total adds money, fans times 10 and rating times 100, the
	 * same sum used at stage end.
	 */
	private void showStats() {
		while (form.size() > 0)
			form.delete(0);
		form.setTitle(Strings.get(112));
		int minutes = (900 - state.getTime()) / 30 + 1;
		if (minutes < 0)
			minutes = 0;
		int bonusPercent = 100 * state.getRating() / 150;
		if (bonusPercent < 0)
			bonusPercent = 0;
		else if (bonusPercent > 100)
			bonusPercent = 100;
		int total = state.getMoney() + state.getFans() * 10 + state.getRating() * 100;
		StringItem time = new StringItem(null, Strings.format(113,
				new String[] { "" + minutes }));
		StringItem items = new StringItem(null, Strings.format(50,
				new String[] { "" + state.getMoney() }));
		StringItem bonus = new StringItem(null, Strings.format(59,
				new String[] { "" + state.getFans() * 10 }));
		StringItem percent = new StringItem(null, Strings.format(51,
				new String[] { "" + bonusPercent }));
		StringItem totalItem = new StringItem(null, Strings.format(114,
				new String[] { "" + total }));
		StringItem notesItem = new StringItem(null, Strings.format(48,
				new String[] { "" + state.getLoanTimer() }));
		form.append(time);
		form.append("\n");
		form.append(items);
		form.append("\n");
		form.append(bonus);
		form.append("\n");
		form.append(percent);
		form.append("\n");
		form.append(totalItem);
		form.append("\n");
		form.append(notesItem);
		// Only Back is left, so commandAction closes screen 7 on it.
		form.removeCommand(okCommand);
		form.addCommand(backCommand);
		menuShown = true;
		display.setCurrent(form);
		stack[stackTop++] = 7;
	}

	/**
	 * Removes the top screen and reopens the one beneath. Two entries are dropped and the show
	 * method pushes its own id again, which keeps one entry per screen. The canvas entry 0 has no
	 * show method, so it is put back by hand. Example: [0,1,6] becomes [0,1] with the main menu
	 * rebuilt.
	 */
	private void popState() {
		stackTop -= 2;
		switch (stack[stackTop]) {
		case 0:
			// Do nothing
			stackTop++;
			break;
		case 1:
			showMainMenu();
			break;
		case 2:
			showItemMenu();
			break;
		case 3:
			showSecondMenu();
			break;
		case 4:
			showFourthMenu();
			break;
		case 5:
			showThirdMenu();
			break;
		}
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Keys act only while the canvas is the top screen and the mode is neither 0, 3 nor 4. FIRE or
	 * 5 toggles pause, and key code -6 opens the main menu.
	 */
	public void handleKey(int keyCode, int gameAction) {
		if (mode != 0 && mode != 3 && mode != 4) {
			switch (stack[stackTop - 1]) {
			case 0:
				if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					state.setPaused(!state.isPaused());
				} else if (keyCode == -6) {
					handleMenuAction(1);
				}
				break;
			}
		}
	}

	/**
	 * hasSavedGame is cleared first, so startStage begins the stage fresh instead of loading the
	 * record.
	 */
	public void resumeGame() {
		hasSavedGame = false;
		startStage(stage, 1);
		inProgress = true;
		super.resumeGame();
	}

	/**
	 * With a pending save, startStage loads the record and clears the flag before the pause, so
	 * the game that is paused is the restored one.
	 */
	public void pauseGame() {
		// Restart the stage if a saved game is pending
		if (hasSavedGame)
			startStage(stage, 1);

		super.pauseGame();
	}

	/**
	 * Resets the time accumulator so that time spent hidden is not fed to update as one large
	 * step.
	 */
	public void showNotify() {
		super.showNotify();
		needsRepaint = true;
		frameTime = 0;
		playIntroMusic();
	}

	/**
	 * Saves first, while the state is intact. The intro path of update reloads the images because
	 * it checks lightImage for null.
	 */
	public void unload() {
		saveGame();

		// Images
		lightImage = null;
		floorImage = null;
		stageImage = null;
		tableImage = null;
		playerImage = null;
		bodyImage = null;
		legsImage = null;
		symbolsImage = null;
		numberImages = null;
		statusBarImage = null;
		super.unload();
	}

	public void idle() {
	}

	/**
	 * Two fills, then platform strips and the floor band. The platform's source rectangle in
	 * stageImage grows with item 1: level 1 uses 2x2 at x 130, levels 2 and 3 use 7x9 at 123, and
	 * higher levels use 14x15 at 109.
	 */
	private void drawBackground(Graphics graphics) {
		// Fill background
		int unusedColor = 0x7092EE;
		int color = 0x222C67;
		graphics.setColor((color >> 16) & 0xff, (color >> 8) & 0xff,
				color & 0xff);
		graphics.fillRect(0, 32, 51, 69);
		int color2 = 0x0B113A;
		graphics.setColor((color2 >> 16) & 0xff, (color2 >> 8) & 0xff,
				color2 & 0xff);
		graphics.fillRect(51, 32, 77, 81);
		DirectUtils.getDirectGraphics(graphics);

		// Draw scene
		// Platforms
		int lightCount = state.getItemLevel(1);
		if (lightCount > 0) {
			int partW = 2;
			int partH = 2;
			int shiftX = 130;
			if (lightCount > 1 && lightCount <= 3) {
				partW = 7;
				partH = 9;
				shiftX = 123;
			} else if (lightCount > 3) {
				partW = 14;
				partH = 15;
				shiftX = 109;
			}
			// Left strips step 14 left and 7 down each, and every copy repeats upward every 15
			// pixels until it leaves the top.
			int x = 51 - partW;
			int y = 60 - partH;
			while (x > -partW) {
				for (int y2 = y; y2 > -partH; y2 -= 15) {
					graphics.setClip(x, y2, partW, partH);
					graphics.drawImage(stageImage, x - shiftX, y2,
							Graphics.TOP | Graphics.LEFT);
				}
				x -= 14;
				y += 7;
			}
			// The right side uses the horizontally flipped image, so the source x is mirrored from
			// the image width.
			int x2 = 51;
			int y3 = 45;
			while (x2 < 128) {
				for (int y4 = y3; y4 > -15; y4 -= 15) {
					graphics.setClip(x2, y4, partW, partH);
					DirectUtils.getDirectGraphics(graphics).drawImage(
							stageImage,
							x2 - (stageImage.getWidth() - shiftX - partW), y4,
							Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				x2 += 14;
				y3 += 7;
			}
		}

		// Draw stage
		int w;
		int h;
		int clipX;
		int clipY;
		int cols;
		int rows;
		int startX;
		int startY;
		clipX = 51;
		clipY = 60;
		w = 22;
		h = floorImage.getHeight();
		// clipX becomes 40, which gives cols = (128 - 40) / 22 = 4, startX = 40 - 5 * 22 = -70 and
		// startY = 60 + 5 * h.
		clipX -= 11;

		// Clip till right border
		cols = (128 - clipX) / w;
		rows = 1;

		// Find start point
		startX = clipX - (cols + rows) * w;
		startY = clipY + (cols + rows) * h;

		// Draw rows
		int shift = 0;
		// Floor levels map to a source column: 0 stays 0, 1 becomes 2, 2 becomes 3 and 3 becomes
		// 5. shift alternates the column between neighbouring strips, except at mapped level 2
		// (floor level 1).
		int level = state.getFloorLevel();
		if (level == 1)
			level = 2;
		else if (level > 1)
			level = level * 2 - 1;
		// Strips advance 12 pixels; while they are left of clipX they climb half a tile, and after
		// that they descend, forming a diagonal band.
		while (startX < 128) {
			// Draw first point in row
			int offset = shift + (1 * level);
			int y = startY;
			while (y < 160 + h) {
				graphics.setClip(startX, y, w, h);
				graphics.drawImage(floorImage, startX - offset * w, y,
						Graphics.TOP | Graphics.LEFT);
				y += h; // Step down
			}
			if (level != 2) {
				shift++;
				shift %= 2;
			}
			// Move to next row
			startX += w / 2 + 1;

			if (startX <= clipX)
				startY -= (h / 2);
			else
				startY += (h / 2);
		}
	}

	/**
	 * Clip rectangles cut frames out of the lightImage strip: the lamp at source x 0, and the
	 * 27x14 beam at source x 23 below it when v is true.
	 */
	private void drawSign(Graphics graphics, int x, int y, boolean v) {
		// Down
		int x1 = x;
		int y1 = y;
		graphics.setClip(x1, y1, 23, 28);
		x1 += 0;

		graphics.drawImage(lightImage, x1, y1, Graphics.TOP | Graphics.LEFT);

		// Light beam
		if (v) {
			int x2 = x - 4;
			int y2 = y + 24;
			graphics.setClip(x2, y2, 27, 14);
			x2 -= 23;
			graphics.drawImage(lightImage, x2, y2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Pushes 14 and sets mode 2, so the simulation idles until OK pops the form in
	 * handleMenuAction.
	 */
	private void showMessage(String text, boolean withSelect) {
		// Show game screen
		mode = 2;
		stack[stackTop++] = 14;

		// Show dialog
		while (form.size() > 0)
			form.delete(0);
		form.setTitle(Strings.get(54));
		form.append(text);
		form.removeCommand(backCommand);
		if (withSelect)
			form.addCommand(okCommand);
		else
			form.removeCommand(okCommand);
		menuShown = true;
		display.setCurrent(form);
	}

	/**
	 * Short frames are pooled, and step is capped at 800 ms so that a long stall advances the game
	 * by at most that much.
	 */
	public void update(int delta, int time) {
		// Accumulate time until at least 10 ms have passed
		frameTime += delta;
		if (frameTime < 10)
			return;

		animTime = time;
		needsRepaint = true;

		// Update game
		int step = frameTime > 800 ? 800 : frameTime;
		frameTime = 0;

		switch (mode) {
		case 0:
			// Check intro
			introTimer += 1;
			// startStage sets introTimer to 0, so this branch already runs on the first update in
			// mode 0.
			if (introTimer > 0) {
				// Show the stage intro
				if (startStage >= 0) {
					if (stage == 0) {
						showMessage(Strings.get(42), false);
					} else if (stage == 1) {
						showMessage(Strings.get(46), false);
					} else if (stage == 2) {
						showMessage(Strings.get(44), false);
					}
					// Also makes sure the screen-3 labels and the images exist before the first
					// frame of play.
					if (secondNames == null) {
						secondNames = new String[coreCosts.length];
						fillLabels(secondNames, itemTextIds, coreCosts, dataD,
								coreFlags, true);
					}
					if (lightImage == null) {
						loadImages();
					}
					// OK is added even though showMessage was told not to add it, so that the
					// intro form can be closed.
					form.addCommand(okCommand);
				}
				// Start
				frameTime = 0;
				resetClock();
				// Keeps the mode 2 set by showMessage until its form is closed.
				if (mode == 0)
					mode = nextMode;
			}
			break;

		case 1:
			// running belongs to the base class; it is cleared again when a stage goal is met.
			running = true;

			// Update total play time
			elapsed += step;
			tick++;

			// Update loan timer
			int before = state.getLoanTimer();
			if (mode == 1)
				state.updateLoan(step);

			// Check bankrupt
			if (state.getMoney() <= 0 && state.isPaused()) {
				state.setPaused(false);
			} else if (state.getMoney() <= 0 && !state.isPaused()
					|| 900 - state.getTime() < 0) {
				// endTimer restarts so the loss text stays up for 4 seconds in mode 3.
				endTimer = 0;
				mode = 3;
			} else {
				// Adjust the number of sprites to the visitors
				int pressure = state.getVisitors();
				if (pressure == 0 && enemyCount - spawnCount > 0) {
					while (enemyCount - spawnCount > 1 && enemyCount > 1) {
						enemyCount--;
						removeSlot(enemyCount);
					}
				} else if (pressure < 15) {
					int target = 1 + 3 * (pressure - 0) / 15;
					if (enemyCount - spawnCount < target)
						spawnEnemy();
					else if (enemyCount - spawnCount > target && enemyCount > 1) {
						enemyCount--;
						removeSlot(enemyCount);
					}
					// A zero count is lifted back to 1.
					if (enemyCount == 0)
						enemyCount = 1;
				} else if (pressure > 90) {
					if (enemyCount - spawnCount < 9)
						spawnEnemy();
					else if (enemyCount - spawnCount > 9) {
						enemyCount--;
						removeSlot(enemyCount);
					}
				} else {
					int target = 3 + 6 * (pressure - 15) / 75;
					if (enemyCount - spawnCount < target)
						spawnEnemy();
					else if (enemyCount - spawnCount > target) {
						enemyCount--;
						removeSlot(enemyCount);
					}
				}

				// Update
				animateTiles(step, time);
				updateSparks(step);
				updateParticles(step);

				// At most one form opens per update, in this order: loan expiry, then the two
				// stage-0 hints, then events. Each form pushes 15 and sets mode 2.
				if (before > 0 && state.getLoanTimer() == 0) {
					// Add tutorial
					while (form.size() > 0)
						form.delete(0);
					form.setTitle(Strings.get(25));
					form.append(Strings.get(49));
					form.removeCommand(backCommand);
					form.addCommand(okCommand);
					menuShown = true;
					display.setCurrent(form);
					stack[stackTop++] = 15;
					mode = 2;
				} else if (stage == 0 && state.getTime() > 25
						&& !state.hasUpgrade() && !warnedHigh) {
					warnedHigh = true;
					idleTime = 0;
					// Add tutorial
					while (form.size() > 0)
						form.delete(0);
					form.setTitle(Strings.get(25));
					form.append(Strings.get(31));
					form.removeCommand(backCommand);
					form.addCommand(okCommand);
					menuShown = true;
					display.setCurrent(form);
					stack[stackTop++] = 15;
					mode = 2;
				} else if (stage == 0 && state.getMoney() < 400
						&& !state.hasTakenLoan() && !warnedLow) {
					warnedLow = true;
					idleTime = 0;
					// Add tutorial
					while (form.size() > 0)
						form.delete(0);
					form.setTitle(Strings.get(25));
					form.append(Strings.get(32));
					form.removeCommand(backCommand);
					form.addCommand(okCommand);
					menuShown = true;
					display.setCurrent(form);
					stack[stackTop++] = 15;
					mode = 2;
				} else if (activeEvent < 0) {
					idleTime += step;
					// triggerEvent resets idleTime even when the drawn event does not fire, so the
					// next try comes 10 seconds later.
					if (idleTime >= 10000) {
						// roll is an index into the pool, and the byte stored there is the event
						// id tried.
						int roll = randomRange(0, eventData.length);
						triggerEvent(eventData[roll]);
					}
				} else {
					runEvent(activeEvent, step);
				}
			}

			// Check goal
			if (mode != 4) {
				int total;
				switch (stage) {
				case 0:
					if (state.getMoney() >= 10000) {
						resultTimer = 0;
						state.setPaused(false);
						mode = 4;
						running = false;
						total = state.getMoney() + state.getFans() * 10 + state.getRating()
								* 100;
						String text = Strings.format(41,
								new String[] { ""
										+ (stage + 1) });
						completeStage(stage, text, total);
					}
					break;
				case 1:
					int percent = 100 * state.getReputation() / 150;
					if (percent >= 100) {
						resultTimer = 0;
						state.setPaused(false);
						mode = 4;
						running = false;
						total = state.getMoney() + state.getFans() * 10 + state.getRating()
								* 100;
						String text = Strings.format(41,
								new String[] { ""
										+ (stage + 1) });
						completeStage(stage, text, total);
					}
					break;
				case 2:
					if (state.getVisitors() >= 300) {
						resultTimer = 0;
						state.setPaused(false);
						mode = 4;
						running = false;
						total = state.getMoney() + state.getFans() * 10 + state.getRating()
								* 100;
						String text = Strings.format(41,
								new String[] { ""
										+ (stage + 1) });
						completeStage(stage, text, total);
					}
					break;
				}
			}
			break;

		// Idles while an LCDUI screen is up; the clock is reset so that time behind the menus is
		// not counted.
		case 2:
			// Slow down
			try {
				Thread.sleep(100);
				frameTime = 0;
				resetClock();
			} catch (Exception e) {
			}
			break;

		// After 4 seconds of the loss text the game is over.
		case 3:
			endTimer += step;
			if (endTimer >= 4000) {
				// Back to menu
				inProgress = false;
				gameOver = true;
			}
			break;

		case 4:
			boolean showMessage = false;
			String text = "";
			resultTimer += step;
			// After 5 seconds the end form is pushed as screen 16, whose OK advances the stage;
			// until then the scene keeps animating.
			if (resultTimer > 5000) {
				switch (stage) {
				case 0:
					// Add stage end message
					text = Strings.get(43);
					showMessage = true;
					break;
				case 1:
					// Add stage end message
					text = Strings.get(45);
					showMessage = true;
					break;
				case 2:
					// Add stage end message
					text = Strings.get(47);
					showMessage = true;
					break;
				}
			}
			if (showMessage) {
				// Add tutorial
				while (form.size() > 0)
					form.delete(0);
				form.setTitle(Strings.get(25));
				form.append(text);
				form.removeCommand(backCommand);
				form.addCommand(okCommand);
				menuShown = true;
				display.setCurrent(form);
				stack[stackTop++] = 16;
				mode = 2;
				return;
			} else {
				tick++;
				animateTiles(step, time);
				updateSparks(step);
				updateParticles(step);
			}
			break;
		}
	}

	/**
	 * Picks which sprite records an event restyles. randomRange's upper bound is exclusive, so
	 * pickSlots(2, 4) with 6 live records gives 2 or 3; if the upper bound is not above low,
	 * randomRange returns low. The picks are then sorted and adjacent repeats dropped, so [2,0,2]
	 * becomes [0,2] with spawnBatch 2.
	 */
	private void pickSlots(int low, int high) {
		spawnBatch = randomRange(low, minOf(high, enemyCount));
		for (int k = 0; k < spawnBatch; k++)
			spawnSlots[k] = randomRange(0, spawnBatch);
		for (int k = 0; k < spawnBatch; k++) {
			for (int j = 0; j < spawnBatch - 1; j++) {
				if (spawnSlots[j] >= spawnSlots[j + 1]) {
					int tmp = spawnSlots[j];
					spawnSlots[j] = spawnSlots[j + 1];
					spawnSlots[j + 1] = tmp;
				}
			}
		}
		for (int k = 0; k < spawnBatch - 1; k++) {
			if (spawnSlots[k] == spawnSlots[k + 1]) {
				for (int j = k; j < spawnBatch - 1; j++)
					spawnSlots[j] = spawnSlots[j + 1];
				spawnBatch--;
			}
		}
	}

	/**
	 * Gives the picked records new random looks, which undoes an event's restyle, and empties the
	 * batch.
	 */
	private void releaseSlots() {
		for (int k = 0; k < spawnBatch; k++)
			randomizeSprite(spawnSlots[k]);
		spawnBatch = 0;
	}

	/**
	 * pressure here equals the visitor count. An event whose limit is used up becomes -1, which
	 * matches no case, and the && test at the end keeps -1 from indexing eventLimits.
	 */
	private void triggerEvent(int event) {
		boolean triggered = false;

		int percent = 100 * state.getReputation() / 150;
		int pressure = 100 * state.getVisitors() / 100;

		if (eventLimits[event] == 0) {
			triggered = false;
			event = -1;
		}
		switch (event) {
		// Restyles 2 or 3 sprites and applies an income modifier of -4500 to -5499.
		case 0:
			// Restyle some sprites if the percentage is above 80
			if (percent > 80) {
				triggered = true;
				pickSlots(2, 4);
				for (int k = 0; k < spawnBatch; k++) {
					int base = spawnSlots[k] * 8;
					sprites[base + 0] = 0;
					sprites[base + 1] = 3;
					sprites[base + 2] = 2;
				}

				// Adjust score
				state.setIncomeModifier(-randomRange(4500, 5500));
			}
			break;
		case 1:
			// If pressure is below 50% spawn new sprites
			if (pressure < 50) {
				triggered = true;

				// randomRange(2, 3) always returns 2, and the clamp keeps the total within the 10
				// records. The new records are counted in spawnCount so the crowd target leaves
				// them alone.
				spawnBatch = randomRange(2, 3);
				if (enemyCount + spawnBatch > 10)
					spawnBatch = 10 - enemyCount;
				for (int k = 0; k < spawnBatch; k++) {
					spawnSlots[k] = enemyCount;
					int base = enemyCount * 8;
					sprites[base + 0] = 1;
					sprites[base + 1] = 1;
					sprites[base + 2] = 6;
					// These sprites get frame periods of 70 to 119 ms, faster than the 100 to 199
					// ms set by randomizeSprite.
					sprites[base + 6] = randomRange(70, 120);
					sprites[base + 7] = randomRange(70, 120);
					placeSprite(enemyCount);
					enemyCount++;
				}
				spawnCount += spawnBatch;

				// Adjust score
				state.setIncomeModifier(randomRange(1625, 2275));
			}
			break;
		case 2:
			// Restyle some sprites if pressure is above 80% and money is above 1500
			if (pressure > 80 && state.getMoney() > 1500) {
				triggered = true;
				pickSlots(3, 4);
				for (int k = 0; k < spawnBatch; k++) {
					int base = spawnSlots[k] * 8;
					sprites[base + 0] = 0;
					sprites[base + 1] = 2;
					sprites[base + 2] = 7;
				}

				// Adjust score
				state.setIncomeModifier(-randomRange(4500, 5500));
			}
			break;
		case 3:
			// Event 3 fires only when no act plays; runEvent charges item 58 after 1 second.
			if (!(state.isActPlaying())) {
				triggered = true;
			}
			break;

		case 5:
			// Trigger if pressure is above 50% and fewer than 5 tables
			int tableCount = state.getItemLevel(31);
			// Needs more than 50 visitors and item 31 below level 5.
			if (pressure > 50 && tableCount < 5) {
				pendingEnemy = tableCount;
				triggered = true;
			}
			break;
		case 6:
			if (!state.isProtected()) {
				triggered = true;
			}
			break;
		case 7:
			// Event 7 needs more than 80 visitors, or act 51, 52 or 53 running.
			if (pressure > 80
					|| (state.getCurrentAct() >= 51 && state.getCurrentAct() < 54)) {
				triggered = true;
			}
			break;
		case 8:
			if (pressure > 30 && state.isActPlaying()) {
				triggered = true;
			}
			break;
		case 9:
			// Event 9 needs litter of at least 40 and applies a modifier of -7000 until it ends.
			if (state.getLitter() >= 40) {
				triggered = true;
				state.setIncomeModifier(-7000);
			}
			break;
		// Event 10 puts one new record directly on file spot 2, whose y-sorted position is
		// spriteIndex[2], without placeSprite's search.
		case 10:
			// Spawn one sprite at a fixed spot
			if (percent > 40 && pressure < 80) {
				spawnBatch = 1;
				spawnSlots[0] = enemyCount;
				spawnCount++;
				enemyCount++;
				int index = spriteIndex[2];
				slotOwners[index] = spawnSlots[0];
				spawnBatch = 1;

				byte kind = spriteOrder[index];
				int base = spawnSlots[0] * 8;
				sprites[base + 0] = 0;
				sprites[base + 1] = 13;
				sprites[base + 2] = 3;
				sprites[base + 3] = spriteDefs[kind * 2 + 0];
				sprites[base + 4] = spriteDefs[kind * 2 + 1];

				// Adjust score
				state.setIncomeModifier(3250);

				triggered = true;
			}
			break;
		case 11:
			if (state.getIncidents() >= 20) {
				triggered = true;
				state.setIncomeModifier(-14000);
			}
			break;
		}
		// Only events that fired use up their limit and become active.
		if (triggered && eventLimits[event] != 0)
			eventLimits[event]--;
		if (triggered) {
			activeEvent = event;
			eventTime = 0;
		}
		idleTime = 0;
	}

	/**
	 * Advances the active event and ends it when its condition is met. A test of the form
	 * eventTime - step <= T && eventTime > T is true in exactly one update, the one that crosses
	 * T: with T 3000 and step 100, going from 2950 to 3050 passes, and going from 3050 to 3150
	 * does not.
	 */
	private void runEvent(int event, int step) {
		boolean done = false;
		boolean dialog = false;

		String text = "";

		eventTime += step;

		int percent = 100 * state.getReputation() / 150;
		int pressure = 100 * state.getVisitors() / 100;

		switch (event) {
		case 0:
			// Show dialog
			if (eventTime - step <= 3000 && eventTime > 3000) {
				text = Strings.get(102);
				dialog = true;
			}

			// Terminate after 30 seconds or once the percentage drops below 60
			if (percent < 60 || eventTime >= 30000) {
				// Ending event 0 re-rolls the restyled sprites; it ends early once reputation
				// falls below 60 percent.
				releaseSlots();
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 1:
			// Show dialog
			if (eventTime - step <= 3000 && eventTime > 3000) {
				text = Strings.get(104);
				dialog = true;
			}

			// Terminate in 60 seconds
			if (eventTime >= 60000) {
				// The event's sprites leave spawnCount before their looks are re-rolled, so they
				// now count toward the crowd target, and update removes the last record, one per
				// update, while the count is above it.
				spawnCount -= spawnBatch;
				releaseSlots();
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 2:
			// Show dialog
			if (eventTime - step <= 3000 && eventTime > 3000) {
				text = Strings.get(105);
				dialog = true;
			}

			// Terminate in 30 seconds
			if (eventTime >= 30000) {
				releaseSlots();
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 3:
			// Show dialog
			if (eventTime - step <= 1000 && eventTime > 1000) {
				// After 1 second the event charges item 58 a random 2625 to 3274.
				state.chargeItem(58, randomRange(2625, 3275));
				text = Strings.get(106);
				dialog = true;
			}

			// Terminate in 60 seconds
			if (eventTime >= 60000) {
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 5:
			// Show dialog
			if (eventTime - step <= 1000 && eventTime > 1000) {
				state.setIncomeModifier(-randomRange(2625, 3275));
				text = Strings.get(107);
				dialog = true;
			}

			// Terminate after 60 seconds or once more tables exist
			int tableCount = state.getItemLevel(31);
			// Ends once item 31 has risen above the level saved when the event fired, or after 60
			// seconds.
			if (pendingEnemy < tableCount || eventTime > 60000) {
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 6:
			// Show dialog
			if (eventTime - step <= 1000 && eventTime > 1000) {
				// Subtract cost
				state.setIncomeModifier(-randomRange(1000, 2000));
				text = Strings.get(108);
				dialog = true;
			}

			// Terminate in 5 seconds
			if (eventTime > 5000) {
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 7:
		case 8:
			// Show dialog
			if (eventTime >= 1000) {
				if (event == 8 && state.isActPlaying()) {
					int roll = randomRange(0, 4);
					if (roll > 0) {
						if (state.getCurrentAct() >= 51
								&& state.getCurrentAct() < 53) {
							state.changeAct();
						} else {
							roll = 0;
						}
					}
					text = Strings.get(eventTextIds[roll]);
					dialog = true;
				} else if (event == 7 && state.getEffectCount() > 0) {
					int roll = randomRange(0, state.getEffectCount());
					int effect = state.getEffect(roll);
					if (effect >= 1 && effect <= 29) {
						// Execute effect
						if (effect == 2) {
							int level = state.getItemLevel(effect);
							if (level == -1)
								level = 0;
							state.setFloorLevel(level);
						}

						// Show dialog
						text = Strings.get(dialogIds[effect - 1]);
						dialog = true;
					} else if (effect >= 31 && effect <= 49) {
						// Show dialog
						text = Strings.get(pressIds[effect - 31]);
						dialog = true;
					}
				}

				// Terminate in 1 second
				done = true;
			}
			break;
		case 9:
			// Show dialog
			if (eventTime - step <= 3000 && eventTime > 3000) {
				text = Strings.get(110);
				dialog = true;
			}

			// Terminate after 60 seconds or once it drops below 10
			if (state.getLitter() < 10 || eventTime > 60000) {
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 10:
			// Show dialog
			if (eventTime - step <= 3000 && eventTime > 3000) {
				text = Strings.get(103);
				dialog = true;
			}

			// Terminate in 60 seconds or if pressure exceeds 100
			if (pressure > 100 || eventTime >= 60000) {
				// As for event 1, the added sprite leaves spawnCount before it is re-rolled.
				spawnCount -= spawnBatch;
				releaseSlots();
				done = true;
				state.setIncomeModifier(0);
			}
			break;
		case 11:
			// Show dialog
			if (eventTime - step <= 1000 && eventTime > 1000) {
				text = Strings.get(109);
				dialog = true;
			}

			// Terminate once the count reaches zero
			if (state.getIncidents() == 0) {
				done = true;
				state.setIncomeModifier(0);
			}
			break;

		}
		// idleTime is reset on every call, so the 10-second wait for the next event starts only
		// when this one ends.
		if (done) {
			activeEvent = -1;
			eventTime = 0;
		}
		idleTime = 0;
		if (dialog) {
			// Show message
			while (form.size() > 0)
				form.delete(0);
			form.setTitle(Strings.get(25));
			form.append(text);
			form.removeCommand(backCommand);
			form.addCommand(okCommand);
			menuShown = true;
			display.setCurrent(form);
			stack[stackTop++] = 15;
			mode = 2;
		}
	}

	/**
	 * Every 15 seconds moves to the next of up to four pages starting at pageStart: with pageStart
	 * 4 and eight pages, the order is 4, 5, 6, 7, 4. A change of pageStart takes effect at the
	 * next switch.
	 */
	private void animateTiles(int delta, int time) {
		pageTimer += delta;
		if (pageTimer > 15000) {
			pageTimer = 0;
			int count = (pages.length / 2) - pageStart;
			if (count > 4)
				count = 4;
			pageIndex = ++pageIndex % count;
			pageIndex += pageStart;
		}

		// Select region
		int size = 3 + state.getFloorLevel();

		// Animate
		switch (pages[pageIndex * 2][0]) {
		// Kind 0 scrolls: each grid row copies stride frames from its own row, rotated by one
		// column every 400 ms. With stride 6 and time 1000, turn is 2, so column 0 shows
		// frames[start + 2].
		case 0: {
			byte stride = pages[pageIndex * 2][1];
			byte[] frames = pages[pageIndex * 2 + 1];
			int turn = (time / 400) % stride;
			int offset = 0;
			int start = 0;
			for (int row = 0; row < size; row++) {
				for (int col = 0; col < size; col++)
					floorTiles[offset + col] = frames[start
							+ (col + turn) % stride];
				offset += size;
				start += stride;
			}
		}
			break;

		// Kind 1 flips whole 6x6 frames: frame number turn starts at turn * 36 and changes every
		// step * 10 ms, wrapping after stride frames.
		case 1: {
			byte stride = pages[pageIndex * 2][1];
			byte step = pages[pageIndex * 2][2];
			byte[] frames = pages[pageIndex * 2 + 1];
			int turn = (time / (step * 10)) % stride;
			int offset = 0;
			int start = turn * 6 * 6;
			for (int row = 0; row < size; row++) {
				for (int col = 0; col < size; col++)
					floorTiles[offset + col] = frames[start + col];
				offset += size;
				start += 6;
			}
		}
			break;
		}
	}

	/**
	 * Draws only after an update. Mode 0 draws nothing, mode 3 draws the scene with a shadowed
	 * loss text, and other modes draw only while the canvas is the top screen.
	 */
	public void paint(Graphics graphics) {
		if (!needsRepaint)
			return;
		needsRepaint = false;

		// Calculate offset of viewport
		int offsetX = (getWidth() - 128) / 2;
		int offsetY = (getHeight() - 160) / 2;

		if (mode != 0) {
			if (mode == 3) {
				// Draw screen
				drawScene(graphics, offsetX, offsetY);

				// Draw result
				graphics.setFont(titleFont);
				graphics.setColor(0x000000);
				graphics.drawString(Strings.get(28), 64 - 1, 80 + 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				graphics.setColor(0xFFFFFF);
				graphics.drawString(Strings.get(28), 64, 80, Graphics.BOTTOM
						| Graphics.HCENTER);
			} else if (stack[stackTop - 1] == 0) {
				// Draw screen
				drawScene(graphics, offsetX, offsetY);

				// Draw result
				if (mode == 4) {
					// Between 1 and 5 stars, from 5 * total / 24000, so a total of 12000 gives 2.
					// Each type-6 icon is 13 wide with 6-pixel gaps, and the +6 cancels the
					// centering shift inside drawIcon.
					int multiplier = 0;
					int total = state.getMoney() + state.getFans() * 10 + state.getRating() * 100;
					switch (stage) {
					case 0:
						multiplier = (5 * total) / 24000;
						break;
					case 1:
						multiplier = (5 * total) / 24000;
						break;
					case 2:
						multiplier = (5 * total) / 24000;
						break;
					}

					if (multiplier < 1)
						multiplier = 1;
					else if (multiplier > 5)
						multiplier = 5;

					int w = 13;

					int x = (getWidth() - (multiplier * w + (multiplier - 1) * 6)) / 2;
					x += 6;

					int y = getHeight() / 2 - 3 - 7;
					// Semi-transparent band behind the stars and total; the total is drawn in
					// black, then in white one pixel up and left, as a shadow.
					DirectUtils.getDirectGraphics(graphics).setARGBColor(
							0xBC606060);
					graphics.setClip(0, 0, getWidth(), getHeight());
					graphics.fillRect(0, getHeight() / 2 - 15 - 3 - 2,
							getWidth(), 15 + titleFont.getHeight() + 6 + 4);
					for (int k = 0; k < multiplier; k++) {
						drawIcon(graphics, x, y, 6);
						x += w + 6;
					}

					int textY = getHeight() / 2 + 3;
					graphics.setClip(0, 0, getWidth(), getHeight());
					graphics.setFont(titleFont);
					graphics.setColor(0x000000);
					graphics.drawString("" + total,
							getWidth() / 2, textY, Graphics.TOP
									| Graphics.HCENTER);
					graphics.setColor(0xFFFFFF);
					graphics.drawString("" + total,
							getWidth() / 2 - 1, textY - 1,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Draws back to front, ending with the status bar. While an act plays it also sets the crowd,
	 * spark, particle and page parameters that update reads on its next run, so those take effect
	 * only after a frame has been painted.
	 */
	private void drawScene(Graphics graphics, int offsetX, int offsetY) {
		graphics.setClip(0, 0, 128, 160);

		// Draw background
		drawBackground(graphics);

		// Draw scene
		// Draw stage
		int ts = 15;
		int h = ts;
		int x0 = 51;
		int y0 = 84;
		int kh = ts / 2;

		// Two 15-pixel stage blocks to the right, each climbing half a block, then two to the
		// left.
		for (int i = 0; i < 2; i++) {
			graphics.setClip(x0, y0, ts, h);
			graphics.drawImage(stageImage, x0 - ts, y0, Graphics.LEFT
					| Graphics.TOP);
			x0 += ts - 1;
			y0 -= kh;
		}

		// Draw stage
		x0 = 51 - ts;
		y0 = 84;
		for (int i = 0; i < 2; i++) {
			graphics.setClip(x0, y0, ts, h);
			graphics.drawImage(stageImage, x0, y0, Graphics.LEFT | Graphics.TOP);
			x0 -= ts - 1;
			y0 -= kh;
		}

		if (state.isActPlaying()) {
			// index is act - 51 and picks the performer's pair in enemyTypes; its variant also
			// picks the leg column offset.
			int index = state.getCurrentAct() - 50 - 1;
			showingEnemy = true;
			animSpeed = 2;
			sparkCount = 3;
			blinkOffset = 0;
			// Example: act 51 gives particleScale 320, so particles move 1.25 times faster.
			particleScale = 256 + (index + 1) * 64;
			pageStart = 4;
			if (state.hasEffect()) {
				switch (state.getEffectType()) {
				case 0:
					hasBonus = true;
					break;
				}
			}
			byte kind = enemyTypes[index * 2 + 0];
			byte variant = enemyTypes[index * 2 + 1];
			int bodyOffset = 0;
			if (variant == 3)
				bodyOffset = 2;
			else if (variant == 2)
				bodyOffset = 7;
			drawBody(graphics, 34, 82, variant, (animTime / (blinkOffset + 200))
					% 2, bodyOffset, (animTime / (blinkOffset + 200)) % 2);
		} else {
			showingEnemy = false;
			hasBonus = false;
			animSpeed = 4;
			sparkCount = 1;
			blinkOffset = 200;
			particleScale = 256;
			pageStart = 0;
		}

		// Draw tables
		x0 = 51;
		y0 = 74;
		ts = 13;
		h = 18;
		kh = ts / 2;

		// Three tables on each side, stepping 9 pixels across and 5 up; the right-hand set draws
		// from source x 13 onward.
		int subst = (tableLevel - 1) / 2 * 60;
		for (int i = 0; i < 3; i++) {
			graphics.setClip(x0, y0, ts, h);
			graphics.drawImage(tableImage, x0 - ts - subst, y0, Graphics.LEFT
					| Graphics.TOP);
			x0 += 9;
			y0 -= 5;
		}

		// Draw tables
		x0 = 38;
		y0 = 74;
		for (int i = 0; i < 3; i++) {
			graphics.setClip(x0, y0, ts, h);
			graphics.drawImage(tableImage, x0 - subst, y0, Graphics.LEFT
					| Graphics.TOP);
			x0 -= 9;
			y0 -= 5;
		}

		// Draw counters
		drawCounters(graphics);

		// Draw grid
		drawGrid(graphics, floorTiles);

		// Draw panel
		drawPanel(graphics);

		// Draw spots
		drawSpots(graphics);

		// Draw particles
		drawParticles(graphics);

		// Draw light
		if (state.getItemLevel(4) == 1)
			drawSign(graphics, 100, 32, (tick / animSpeed) % 3 == 0);

		// Draw sprites
		for (int slot = 0; slot < spriteOrder.length; slot++) {
			// Slots run in y-sorted order, so sprites higher on screen are drawn first and those
			// below overlap them. Each frame toggles every period + blinkOffset ms, so 150 + 200
			// switches every 350 ms.
			if (slotOwners[slot] != -1) {
				int base = slotOwners[slot] * 8;
				int frameA = (animTime / (sprites[base + 6] + blinkOffset)) % 2;
				int frameB = (animTime / (sprites[base + 7] + blinkOffset)) % 2;
				drawBody(graphics, sprites[base + 3], sprites[base + 4] + 21,
						sprites[base + 1], frameA, sprites[base + 2], frameB);
			}
		}

		// Draw others
		int characterCount = state.getItemLevel(3);
		// Item 3 at level 1 or 2 adds a character on the left, and level 2 adds a second one on
		// the right.
		if (characterCount == 1 || characterCount == 2)
			drawCharacter(graphics, -2, 157,
					(animTime / (blinkOffset + 150)) % 3, (animTime / (blinkOffset + 200)) % 2);
		if (characterCount == 2)
			drawCharacter(graphics, 102, 157,
					(animTime / (blinkOffset + 190)) % 3, (animTime / (blinkOffset + 250)) % 2);

		// Process event
		int count;
		int base;
		int rows;
		switch (activeEvent) {
		// Event overlays. Icon rows number 1 + enemyCount * eventTime / 10000, so 5 sprites after
		// 4 seconds give 3; they show on two ticks of every three and so blink.
		case 0:
			// Event 0 bursts shrink by one icon per second: 11 at the start and 1 just before 10
			// seconds.
			if (eventTime < 10000) {
				count = 1 + (10000 - eventTime) / 1000;
				for (int k = 0; k < spawnBatch && count > 0; k++) {
					base = spawnSlots[k] * 8;
					drawBurst(graphics, sprites[base + 3], 32, 25,
							sprites[base + 4] - 32, count);
				}
			}

			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 10)
					rows = 10;
				drawRow(graphics, rows, 0);
			}
			break;
		case 1:
			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 4)
					rows = 4;
				drawRow(graphics, rows, 7);
			}
			break;
		case 2:
			break;
		case 3:
			drawBurst(graphics, 0, 32, 128, 96, 10);
			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 4)
					rows = 4;
				drawRow(graphics, rows, 7);
			}
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
		case 9:
			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 10)
					rows = 10;
				drawRow(graphics, rows, 0);
			}
			break;
		case 7:
			break;
		case 8:
			break;
		case 10:
			// Event 10 bursts over the added sprite, with at most 3 icons, until 40 seconds have
			// passed.
			if (eventTime < 40000) {
				count = 1 + (40000 - eventTime) / 1000;
				if (count > 3)
					count = 3;
				for (int k = 0; k < spawnBatch && count > 0; k++) {
					base = spawnSlots[k] * 8;
					drawBurst(graphics, sprites[base + 3],
							(sprites[base + 4] - 19) - 26, 25, 45, count);
				}
			}

			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 4)
					rows = 4;
				drawRow(graphics, rows, 7);
			}
			break;
		case 11:
			if ((tick / 1) % 3 > 0) {
				count = 1;
				rows = 1 + enemyCount * eventTime / 1000 / 10;
				if (rows > 10)
					rows = 10;
				drawRow(graphics, rows, 0);
			}
			break;
		}
		drawSparks(graphics);
		// Effect types 1 and 2 scatter 15 burst icons over the scene.
		if (state.hasEffect()) {
			switch (state.getEffectType()) {
			case 1:
			case 2:
				drawBurst(graphics, 0, 32, 128, 96, 15);
				break;
			}
		}

		// Limit range
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The status bar icons are cut from symbolsImage by clipping; lips and person bob one
		// pixel up on every third tick while active.
		int width = numberImages[0].getWidth();
		int height = numberImages[0].getHeight();

		// Draw lips
		int x = 1;
		int y = 17;
		graphics.setClip(x, y - 2, 11, 16);
		x -= 13;
		if (!state.isLipsActive())
			graphics.drawImage(symbolsImage, x, y, Graphics.LEFT
					| Graphics.TOP);
		else if (tick % 3 == 0)
			graphics.drawImage(symbolsImage, x, y - 1, Graphics.LEFT
					| Graphics.TOP);
		else
			graphics.drawImage(symbolsImage, x, y, Graphics.LEFT
					| Graphics.TOP);

		// Draw person
		x = 117 - width * 3 - 5;
		y = 19;
		graphics.setClip(x, y - 2, 10, 12);
		x -= 24;
		if (!state.isPersonActive())
			graphics.drawImage(symbolsImage, x, y, Graphics.LEFT
					| Graphics.TOP);
		else if (tick % 3 == 0)
			graphics.drawImage(symbolsImage, x, y - 1, Graphics.LEFT
					| Graphics.TOP);
		else
			graphics.drawImage(symbolsImage, x, y, Graphics.LEFT
					| Graphics.TOP);

		// Draw $
		x = (121 - width * 5 - 2) / 2 - 1;
		y = 18;
		graphics.setClip(x, y, 7, 12);
		x -= 34;
		graphics.drawImage(symbolsImage, x, y, Graphics.LEFT | Graphics.TOP);

		// Limit range
		graphics.setClip(0, 0, 128, 160);

		// Draw visitors
		if (mode == 1
				|| (stage != 2 && mode == 4)
				|| (stage == 2 && mode == 4 && tick % 2 == 0)) {
			// In mode 4 the value that met the stage goal blinks on even ticks: visitors for stage
			// 2, percent for stage 1 and money for stage 0.
			x = 16;
			y = 22;
			int value = state.getVisitors();
			if (value < 0)
				value = 0;
			drawNumber(graphics, x, y, numberImages, width, 3,
					value);
		}
		// Draw percent
		if (mode == 1
				|| (stage != 1 && mode == 4)
				|| (stage == 1 && mode == 4 && tick % 2 == 0)) {
			x = 128 - width * 3 - 3;
			y = 22;
			int percent = 100 * state.getReputation() / 150;
			if (percent < 0)
				percent = 0;
			else if (percent > 100)
				percent = 100;
			drawNumber(graphics, x, y, numberImages, width, 3, percent);
		}
		if (mode == 1
				|| (stage != 0 && mode == 4)
				|| (stage == 0 && mode == 4 && tick % 2 == 0)) {
			// Draw money
			x = (121 - width * 6 - 2) / 2 + 7 + 2;
			y = 22;
			int money = state.getMoney();
			if (money < 0)
				money = 0;
			drawNumber(graphics, x, y, numberImages, width, 6,
					money);
		}

		// Stage text
		graphics.setClip(0, 0, 128, 160);
		// Minutes from the state time; the padding differs for one and two digits.
		int minutes = state.getTime() / 30 + 1;
		x = 123;
		y = 3;
		String pad = null;
		if (minutes < 10)
			pad = new String("   ");
		else
			pad = new String("  ");
		String stageText = Strings.format(24, new String[] { pad + minutes });
		graphics.drawString(stageText, x, y, Graphics.TOP | Graphics.RIGHT);

		// While paused, a band is drawn across the middle with the hint text blinking on two of
		// every three ticks.
		if (state.isPaused()) {
			// Draw hint
			graphics.setClip(0, 0, 128, 160);
			scoreFont.stringWidth(hint);
			DirectUtils.getDirectGraphics(graphics).setARGBColor(0xBC606060);
			graphics.fillRect(0, 80 - scoreFont.getHeight() - 2, 128,
					scoreFont.getHeight() + 4);
			if ((tick / 1) % 3 > 0) {
				graphics.setColor(0xFFFFFF);
				graphics.setFont(scoreFont);
				graphics.drawString(hint, 64, 80, Graphics.BOTTOM
						| Graphics.HCENTER);
			}
		}
	}

	/**
	 * Walks spots from the last y-sorted position backward and draws one icon above each occupied
	 * spot until rows runs out, centered on the 22-pixel-wide sprite.
	 */
	private void drawRow(Graphics graphics, int rows, int symbol) {
		for (int index = spriteOrder.length - 1; index >= 0 && rows > 0; index--) {
			if (slotOwners[index] != -1) {
				int base = slotOwners[index] * 8;
				int w = 9;
				int h = 11;
				if (symbol != 0) {
					w = 10;
					h = 10;
				}
				drawIcon(graphics,
						sprites[base + 3] + (22 - w) / 2,
						(sprites[base + 4] - 19) - 26 - h / 2 + 21 - 3,
						symbol);
				rows--;
			}
		}
	}

	/**
	 * Base piece of 17x17 at source x 26 plus subst, then a top piece: type 0 adds 5 pixels, type
	 * 1 a 17-pixel block, and type 2 a 12-pixel piece with a block above it.
	 */
	private void drawSymbol(Graphics graphics, int x, int y, int type) {
		int subst = (tableLevel - 1) / 2 * 60;
		y -= 17;
		graphics.setClip(x, y, 17, 17);
		graphics.drawImage(tableImage, x - 26 - subst, y, Graphics.LEFT
				| Graphics.TOP);

		switch (type) {
		case 0:
			y -= 5;
			graphics.setClip(x, y, 17, 5);
			graphics.drawImage(tableImage, x - 26 - 17 - subst, y, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 1:
			y -= 17;
			graphics.setClip(x, y, 17, 17);
			graphics.drawImage(tableImage, x - 26 - 17 - subst, y, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 2:
			y -= 12;
			graphics.setClip(x, y, 17, 12);
			graphics.drawImage(tableImage, x - 26 - 17 - subst, y - 5,
					Graphics.LEFT | Graphics.TOP);

			y -= 17;
			graphics.setClip(x, y, 17, 17);
			graphics.drawImage(tableImage, x - 26 - 17 - subst, y, Graphics.LEFT
					| Graphics.TOP);
			break;
		}
	}

	/**
	 * Item 31 level picks symbols for the four lightPositions: the outer positions 0 and 3 always,
	 * and the inner 1 and 2 from level 2 up. Level 0 or any other value draws type 0 at the outer
	 * ones only.
	 */
	private void drawPanel(Graphics graphics) {
		int kind = state.getItemLevel(31);

		int symA = -1;
		int symB = -1;
		int symC = -1;
		int symD = -1;

		switch (kind) {
		case 1:
			symA = 1;
			symD = 1;
			break;
		case 2:
			symA = 1;
			symB = 0;
			symC = 0;
			symD = 1;
			break;
		case 3:
			symA = 1;
			symB = 1;
			symC = 1;
			symD = 1;
			break;
		case 4:
			symA = 2;
			symB = 1;
			symC = 1;
			symD = 2;
			break;
		case 5:
			symA = 2;
			symB = 2;
			symC = 2;
			symD = 2;
			break;
		default:
			symA = 0;
			symD = 0;
			break;
		}

		// Outer ones first; the inner positions sit lower (y 98 against 93), so they are drawn
		// later and overlap.
		if (symA >= 0)
			drawSymbol(graphics, lightPositions[0], lightPositions[0 * 2 + 1],
					symA);
		if (symD >= 0)
			drawSymbol(graphics, lightPositions[3 * 2 + 0],
					lightPositions[3 * 2 + 1], symD);
		if (symB >= 0)
			drawSymbol(graphics, lightPositions[1 * 2 + 0],
					lightPositions[1 * 2 + 1], symB);
		if (symC >= 0)
			drawSymbol(graphics, lightPositions[2 * 2 + 0],
					lightPositions[2 * 2 + 1], symC);
	}

	/**
	 * Source rectangles in symbolsImage by type; types 4 to 7 are centered on x, y by half their
	 * size. Any other type clips to an empty area.
	 */
	private void drawIcon(Graphics graphics, int x, int y, int type) {
		int srcX = 0;
		int srcY = 0;
		int drawX = x;
		int drawY = y;
		int drawW = 0;
		int drawH = 0;
		switch (type) {
		case 0:
			srcX = 41;
			drawW = 9;
			drawH = 11;
			break;
		case 1:
			srcX = 50;
			drawW = 8;
			drawH = 7;
			break;
		case 2:
			srcX = 58;
			drawW = 4;
			drawH = 7;
			break;
		case 3:
			srcX = 62;
			drawW = 7;
			drawH = 7;
			break;
		case 4:
			srcX = 69;
			srcY = 3;
			drawW = 5;
			drawH = 5;
			drawX -= 2;
			drawY -= 2;
			break;
		case 5:
			srcX = 74;
			srcY = 0;
			drawW = 9;
			drawH = 11;
			drawX -= 4;
			drawY -= 5;
			break;
		case 6:
			srcX = 0;
			srcY = 0;
			drawW = 13;
			drawH = 15;
			drawX -= 6;
			drawY -= 7;
			break;
		case 7:
			srcX = 24;
			srcY = 0;
			drawW = 10;
			drawH = 10;
			drawX -= 5;
			drawY -= 5;
			break;
		}

		// Draw
		graphics.setClip(drawX, drawY, drawW, drawH);
		graphics.drawImage(symbolsImage, drawX - srcX, drawY - srcY, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Item 1 at level n lights the first 2n spots. On even ticks sparkCount spots flash, taken
	 * from spotOrder starting at (tick / 2) * sparkCount: tick 6 with 3 flashes uses spotOrder[9]
	 * to [11]. Picks beyond the lit spots are skipped.
	 */
	private void drawSpots(Graphics graphics) {
		int lightCount = state.getItemLevel(1);
		for (int spot = 0; spot < lightCount * 2; spot++) {
			int x = spotPositions[spot * 2 + 0];
			int y = spotPositions[spot * 2 + 1];
			graphics.setClip(x, y, 20, 12);
			x -= 50;
			graphics.drawImage(lightImage, x, y, Graphics.LEFT | Graphics.TOP);
		}

		int tickValue = tick;
		if (tickValue % 2 == 0) {
			int offset = (tickValue / 2) * sparkCount;
			for (int k = 0; k < sparkCount; k++) {
				int spot = spotOrder[(k + offset) % spotOrder.length];
				if (spot + 1 > lightCount * 2)
					continue;
				int x = spotPositions[spot * 2 + 0];
				int y = spotPositions[spot * 2 + 1];
				x++;
				y -= 8;
				graphics.setClip(x, y, 17, 19);
				x -= 70;
				graphics.drawImage(lightImage, x, y, Graphics.LEFT
						| Graphics.TOP);
			}
		}
	}

	/**
	 * Item 32 level: up to two back pieces stepping left and up, then one front piece per level
	 * drawn from the upper-right one down to the left.
	 */
	private void drawCounters(Graphics graphics) {
		int playerCount = state.getItemLevel(32);
		int x = 31;
		int y = 66;
		for (int k = 0; k < playerCount && k < 2; k++) {
			graphics.setClip(x, y, 16, 8);
			graphics.drawImage(playerImage, x - 19, y,
					Graphics.LEFT | Graphics.TOP);
			x -= 10;
			y -= 4;
		}

		// A negative level is drawn as a single front piece.
		if (playerCount < 0)
			playerCount = 1;
		int x2 = 41;
		int y2 = 67;
		for (int m = 0, x3 = x2 + 10 * (playerCount - 1), y3 = y2 - 5 * (playerCount - 1); m < playerCount; m++) {
			graphics.setClip(x3, y3, 18, 12);
			graphics.drawImage(playerImage, x3 - 0, y3, Graphics.LEFT
					| Graphics.TOP);
			x3 -= 10;
			y3 += 5;
		}
	}

	/**
	 * Digits go right to left starting from the units; zeros once the rest of the value is 0 are
	 * drawn as glyph 10, except in the units place. Example: 205 in 6 places draws 5, 0, 2 and
	 * then three glyph 10.
	 */
	private void drawNumber(Graphics graphics, int x, int y, Image[] images,
			int w, int count, int money) {
		// Calculate start point
		x = x + (count - 1) * w;

		// Draw digits
		for (int n = 0; n < count; n++) {
			int digit = money % 10;
			money /= 10;
			if (digit == 0 && n != 0 && money == 0)
				digit = 10;
			graphics.drawImage(images[digit], x, y, Graphics.LEFT | Graphics.TOP);
			x -= w;
		}
	}

	/**
	 * Legs (22x19) then body (25x26), cut from strips. The legs' source x is v2 * 44 + v3 * 22, so
	 * v2 picks a pair of frames and v3 the frame; the body's source x is type * 50 + v1 * 25,
	 * shifted 25 more for types above 10. clipY1 holds that horizontal body offset.
	 */
	private void drawBody(Graphics graphics, int x, int y, int type, int v1,
			int v2, int v3) {
		y -= 19;

		int clipX1 = v2 * 2 * 22 + v3 * 22;
		int clipY1 = type * 2 * 25 + v1 * 25;
		if (type > 10)
			clipY1 += 25;

		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

		boolean mirror = false;
		// Right of the center the sprite faces the other way: both images are drawn flipped, so
		// the source offsets are mirrored from the image widths.
		if (x > 64) {
			mirror = true;
			clipX1 = legsImage.getWidth() - clipX1 - 22;
			clipY1 = bodyImage.getWidth() - clipY1 - 25;
		}

		graphics.setClip(x, y, 22, 19);
		// Types 2 and 3 have longer legs, drawn 7 pixels higher.
		if (type == 3) {
			if (mirror)
				dg.drawImage(legsImage, x - clipX1, y - 7, Graphics.TOP
						| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			else
				graphics.drawImage(legsImage, x - clipX1, y - 7, Graphics.LEFT
						| Graphics.TOP);
		} else if (type == 2) {
			if (mirror)
				dg.drawImage(legsImage, x - clipX1, y - 7, Graphics.TOP
						| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			else
				graphics.drawImage(legsImage, x - clipX1, y - 7, Graphics.LEFT
						| Graphics.TOP);
		} else {
			if (mirror)
				dg.drawImage(legsImage, x - clipX1, y, Graphics.TOP
						| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			else
				graphics.drawImage(legsImage, x - clipX1, y, Graphics.LEFT
						| Graphics.TOP);
		}

		x -= 3;
		y -= 26;
		// Per-type nudges line the body up with the legs, with separate values when mirrored.
		switch (type) {
		case 0:
		case 4:
		case 6:
			if (mirror)
				x += 3;
			else
				x += 0;
			y += 2;
			break;
		case 1:
			if (mirror)
				x += 1;
			else
				x += 2;
			y += 5;
			break;
		case 2:
		case 3:
			if (mirror)
				x += 2;
			else
				x += 1;
			y += 0;
			break;
		case 5:
			if (mirror)
				x += 3;
			else
				x += 0;
			y += 0;
			break;
		case 7:
			if (mirror)
				x += 2;
			else
				x += 0;
			y += 0;
			break;
		case 8:
			if (mirror)
				x += 4;
			else
				x += -1;
			y += 3;
			break;
		case 9:
			if (mirror)
				x += 4;
			else
				x += 0;
			y += 6;
			break;
		case 10:
			if (mirror)
				x += 3;
			else
				x += 0;
			y += 3;
			break;
		case 11:
			if (mirror)
				x += 3;
			else
				x += 0;
			y += 1;
			break;
		case 12:
			if (mirror)
				x += 0;
			else
				x += 2;
			y += 4;
			break;
		case 13:
			if (mirror)
				x += 0;
			else
				x += 2;
			y += 4;
			break;
		}
		graphics.setClip(x, y, 25, 26);
		if (mirror)
			dg.drawImage(bodyImage, x - clipY1, y, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
		else
			graphics.drawImage(bodyImage, x - clipY1, y, Graphics.LEFT
					| Graphics.TOP);
	}

	/**
	 * Starts at x 63, y 90 and draws size rows of size tiles. Each tile steps 12 right and 6 down,
	 * and each row starts 12 left and 6 down from the last. Grids of 3 and 4 move down one tile
	 * height.
	 */
	private void drawGrid(Graphics graphics, byte[] tiles) {
		int clipX = 41;
		int clipY = 60;
		int w = 22;
		int h = 12;
		int kw = 11;
		int kh = h / 2;

		int cols = 4;

		// Find start point
		int startX = clipX - (cols + 1 - 6) * w;
		int startY = clipY + (cols + 1 - 2) * h;
		startY -= kh;

		// Update size
		int size = 3 + state.getFloorLevel();

		// Recalculate position
		if (size == 3)
			startY += h;
		else if (size == 4)
			startY += h;

		// Draw rows
		int idx = 0;
		for (int r = 0; r < size; r++) {
			// Draw first point in row
			int x = startX;
			int y = startY;
			int c = 0;
			while (c < size) {
				graphics.setClip(x, y, w, h);
				// Frame values 2 and 3 pick source columns 7 and 8 of floorImage, at (tile + 5) *
				// 22.
				graphics.drawImage(floorImage, x - w * ((tiles[idx] + 7) - 2), y,
						Graphics.LEFT | Graphics.TOP);
				x += kw + 1;
				y += kh;
				c++;
				idx++;
			}
			// Move to next row
			startX -= kw + 1;
			startY += kh;
		}
	}

	/**
	 * A stand from stageImage, a type-10 body at leg column pair 4, and two 28-pixel segments
	 * above it.
	 */
	private void drawCharacter(Graphics graphics, int x, int y, int v1, int v2) {
		int x1 = x;
		int y1 = y - 19;
		graphics.setClip(x1, y1, 28, 19);
		x1 -= 30;
		graphics.drawImage(stageImage, x1, y1, Graphics.LEFT | Graphics.TOP);

		drawBody(graphics, x + 4, y - 12, 10, v1, 4, v2);

		x1 = x + 2;
		y1 = y - 28 - 19;
		graphics.setClip(x1, y1, 24, 28);
		x1 -= 85;
		graphics.drawImage(stageImage, x1, y1, Graphics.LEFT | Graphics.TOP);

		x1 = x + 2;
		y1 = y - 56 - 19;
		graphics.setClip(x1, y1, 24, 28);
		x1 -= 58;
		graphics.drawImage(stageImage, x1, y1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Coordinates are in 1/16 pixel; type 0 marks a hidden particle.
	 */
	private void drawParticles(Graphics graphics) {
		if (particles != null) {
			for (int i = 0; i < particles.length; i += 5) {
				if (particles[i + 2] < 1)
					continue;
				drawIcon(graphics, particles[i] >> 4,
						particles[i + 1] >> 4, particles[i + 2]);
			}
		}
	}

	private void drawSparks(Graphics graphics) {
		if (sparks != null) {
			for (int i = 0; i < sparks.length; i += 4) {
				if (sparks[i + 2] < 1)
					continue;
				drawIcon(graphics, sparks[i] >> 4,
						sparks[i + 1] >> 4, 3);
			}
		}
	}

	/**
	 * Adds a record only while fewer than 10 are live.
	 */
	private void spawnEnemy() {
		int index = enemyCount;
		if (index < sprites.length / 8) {
			randomizeSprite(index);
			placeSprite(index);
			enemyCount++;
		}
	}

	/**
	 * Frees the first spot owned by the given record.
	 */
	private void removeSlot(int index) {
		for (int k = 0; k < slotOwners.length; k++) {
			if (slotOwners[k] == index) {
				slotOwners[k] = -1;
				break;
			}
		}
	}

	/**
	 * The record's old spot is freed first so it never holds two. The first of the first 11 file
	 * spots whose y-sorted position is free is then taken; if all 11 are taken, the search wraps
	 * to file spot 0. The sprite copies that spot's coordinates.
	 */
	private void placeSprite(int index) {
		removeSlot(index);
		int slot = index;
		int base = index * 8;

		int unusedSize = 0;
		switch (state.getFloorLevel()) {
		case 1: {
			int unusedSize2 = 7;
			break;
		}
		case 2: {
			int unusedSize2 = 9;
			break;
		}
		case 3: {
			int unusedSize2 = 11;
			break;
		}
		default: {
			int unusedSize2 = 5;
			break;
		}
		}

		int pos = 0;
		int tries = 0;
		int count = 11;
		while (tries < count && slotOwners[spriteIndex[pos]] != -1) {
			pos++;
			pos = pos % count;
			tries++;
		}
		int spot = spriteIndex[pos];
		slotOwners[spot] = slot;

		byte kind = spriteOrder[spot];
		sprites[base + 3] = spriteDefs[kind * 2 + 0];
		sprites[base + 4] = spriteDefs[kind * 2 + 1];
	}

	/**
	 * Style group 0 gives body type 11, 12 or 0; group 1 gives 8 (twice as likely) or 9. The leg
	 * column is 5 for type 8, 4 for type 9 and 0 or 1 otherwise. Frame periods are 100 to 199 ms.
	 */
	private void randomizeSprite(int index) {
		int base = index * 8;
		sprites[base + 0] = randomRange(0, 2);
		sprites[base + 1] = randomRange(0, 3);
		if (sprites[base + 0] == 0) {
			switch (sprites[base + 1]) {
			case 0:
				sprites[base + 1] = 11;
				break;
			case 1:
				sprites[base + 1] = 12;
				break;
			case 2:
				sprites[base + 1] = 0;
				break;
			}
		} else {
			switch (sprites[base + 1]) {
			case 0:
			case 1:
				sprites[base + 1] = 8;
				break;
			case 2:
				sprites[base + 1] = 9;
				break;
			}
		}
		switch (sprites[base + 1]) {
		case 1:
			sprites[base + 2] = 6;
			break;
		case 3:
			sprites[base + 2] = 2;
			break;
		case 7:
			sprites[base + 2] = 4;
			break;
		case 8:
			sprites[base + 2] = 5;
			break;
		case 9:
			sprites[base + 2] = 4;
			break;
		case 10:
			sprites[base + 2] = 4;
			break;
		case 13:
			sprites[base + 2] = 3;
			break;
		default:
			sprites[base + 2] = randomRange(0, 2);
			break;
		}
		sprites[base + 5] = randomRange(0, 2);
		sprites[base + 6] = randomRange(100, 200);
		sprites[base + 7] = randomRange(100, 200);
	}

	/**
	 * Re-rolls the looks of the next two records in turn, wrapping over the 10 records; their
	 * positions stay.
	 */
	private void respawnPair() {
		int x = 10;
		int y = 80;

		// Spawn pair
		for (int k = 0; k < 2; k++)
			randomizeSprite((spawnIndex + k) % (sprites.length / 8));
		spawnIndex += 2;
	}

	/**
	 * Resets the stage: all records are re-rolled, spots freed, effects reset, the stack reduced
	 * to the canvas entry, and mode set to 0 so the intro runs.
	 */
	private void startStage(int startStage, int nextMode) {
		elapsed = 0;
		enemyCount = 0;
		int x = 10;
		int y = 112;
		for (int k = 0; k < 10; k++) {
			int base = k * 8;
			randomizeSprite(k);
		}
		for (int k = 0; k < slotOwners.length; k++)
			slotOwners[k] = -1;
		initSparks();
		initParticles();
		state.reset(startStage);
		activeEvent = -1;
		eventTime = 0;
		idleTime = 0;
		spawnCount = 0;
		stackTop = 0;
		stack[stackTop++] = 0; // Main
		pageStart = 0;
		pageIndex = 0;
		sparkCount = 1;
		animSpeed = 4;
		gameOver = false;
		inProgress = true;
		needsRepaint = true;
		animTime = 0;

		// Reset saved state
		menuIndex = 0;
		lastIndex = 0;

		// Reset flags
		warnedLow = false;
		warnedHigh = false;

		// Start with the stage intro
		mode = 0;
		introTimer = 0;
		this.nextMode = nextMode;
		this.startStage = startStage;
		frameTime = 0;

		// Restore the saved game
		if (hasSavedGame) {
			// Runs last so the stored values override the fresh ones, stage included; the flag is
			// cleared so the record loads only once.
			loadGame();
			hasSavedGame = false;
		}
	}

	/**
	 * A failing image stops the remaining loads; the error is only printed.
	 */
	private void loadImages() {
		try {
			lightImage = Image.createImage("/light.png");
			floorImage = Image.createImage("/floor.png");
			stageImage = Image.createImage("/stage.png");
			bodyImage = Image.createImage("/body.png");
			legsImage = Image.createImage("/legs.png");
			symbolsImage = Image.createImage("/symbols.png");
			playerImage = Image.createImage("/player.png");
			statusBarImage = Image.createImage("/statusBar.png");
			tableImage = Image.createImage("/table.png");
			tableLevel = 1;
			numberImages = loadNumberImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each record's lane is p % 4, which cycles 0 to 3 because p steps by 5. All records start
	 * hidden with type 0 until updateParticles respawns them at an emitter.
	 */
	private void initParticles() {
		if (particles == null)
			particles = new int[60];
		int base = 10;
		for (int p = 0; p < particles.length; p += 5) {
			if (p < 4)
				particles[p + 1] = randomRange(0, 53) << 4;
			else
				particles[p + 1] = particles[p % 4 + 1] + (p / 4) * 160 / 3;
			particles[p + 3] = randomRange(80, 120);
			particles[p + 2] = 0;
			particles[p + 4] = p % 4;
		}
	}

	/**
	 * Particles rise at their speed and drift sideways at half of it, to the right in lanes 0 and
	 * 1 and to the left in 2 and 3. Speed 100 over 100 ms moves 10 units, which is 0.625 pixel.
	 */
	private void updateParticles(int delta) {
		int tableCount = state.getItemLevel(31);
		for (int p = 0; p < particles.length; p += 5) {
			if (particles[p + 4] < 2)
				particles[p + 0] += delta * particles[p + 3] / 1000 / 2; // shift x
			else
				particles[p + 0] -= delta * particles[p + 3] / 1000 / 2; // shift x
			particles[p + 1] -= delta * particles[p + 3] / 1000; // shift y
			// Once it rises above y 7, a particle restarts at its lane's emitter with a new speed
			// scaled by particleScale (320 * 100 >> 8 = 125). It is visible only during an act: in
			// lanes 0 and 3 always, and in lanes 1 and 2 once item 31 reaches level 3.
			if (particles[p + 1] >> 4 < 7) {
				particles[p + 3] = particleScale * randomRange(80, 120) >> 8;
				particles[p + 0] = (lightPositions[particles[p + 4] * 2 + 0] + 6) << 4;
				particles[p + 1] = (lightPositions[particles[p + 4] * 2 + 1] - 7) << 4;
				int kind = particles[p + 4];
				if (showingEnemy
						&& (kind == 0 || kind == 3 || tableCount >= 3)) {
					particles[p + 2] = randomRange(1, 3);
				} else {
					particles[p + 2] = 0;
				}
			}
		}
	}

	/**
	 * Fifteen hidden sparks in columns about 7 pixels apart starting at x 10, at random heights,
	 * with speeds of 112 to 133.
	 */
	private void initSparks() {
		if (sparks == null)
			sparks = new int[60];
		int x = 10;
		for (int s = 0; s < sparks.length; s += 4) {
			sparks[s + 0] = x << 4; // shift x
			sparks[s + 1] = randomRange(0, 160) << 4; // shift y
			sparks[s + 3] = randomRange(112, 134); // dy
			sparks[s + 2] = 0;
			x += 7 + randomRange(-5, 5);
		}
	}

	/**
	 * Sparks fall. A visible one wobbles: its speed drops by 5 while its state is below 10, rises
	 * by 5 up to state 19, and then the state restarts at 1. Past the bottom a spark restarts at
	 * the top, visible only while hasBonus is set.
	 */
	private void updateSparks(int delta) {
		for (int s = 0; s < sparks.length; s += 4) {
			sparks[s + 1] += delta * sparks[s + 3] / 1000; // shift y
			if (sparks[s + 2] > 0) {
				// Animate
				sparks[s + 2]++;
				if (sparks[s + 2] < 10)
					sparks[s + 3] -= 5; // ddy
				else if (sparks[s + 2] < 20)
					sparks[s + 3] += 5; // ddy
				else
					sparks[s + 2] = 1;
			}
			if (sparks[s + 1] >> 4 > 160) {
				sparks[s + 1] = -7; // shift y
				sparks[s + 3] = randomRange(112, 134); // dy
				if (hasBonus)
					sparks[s + 2] = 1;
				else
					sparks[s + 2] = 0;
			}
		}
	}

	private int minOf(int first, int second) {
		return first < second ? first : second;
	}

	/**
	 * Returns a value in [min, max), or min when max is not above min; randomRange(100, 200) gives
	 * 100 to 199.
	 */
	static int randomRange(int min, int max) {
		int v = random.nextInt();
		if (v < 0)
			v = -v;
		int m = max <= min ? 0 : v % (max - min);
		return min + m;
	}

	/**
	 * Copies w-wide tiles from a strip. start drops by w for each tile and Java's remainder keeps
	 * the sign, so with w 5, tile 1 draws the strip at x -5 and shows its second 5 pixels.
	 */
	public Image[] splitImage(Image image, int start, int count, int w, int h) {
		Image[] images = new Image[count];

		int index = 0;
		while (index < count) {
			images[index] = Image.createImage(w, h);
			int sx = start % image.getWidth();
			int sy = (start / image.getWidth()) * h;
			Graphics g = images[index].getGraphics();
			g.drawImage(image, sx, sy, Graphics.LEFT | Graphics.TOP);
			index++;
			start -= w;
		}

		return images;
	}

	/**
	 * Eleven glyphs, 5 pixels wide and as tall as the image.
	 */
	public Image[] loadNumberImages() throws Exception {
		Image image = Image.createImage("/numbers.png");

		return splitImage(image, 0, 11, 5, image.getHeight());
	}

	/**
	 * Reads data.bin in a fixed order: animation pages, four item tables, performer pairs, spot
	 * positions, sprite spots and five byte arrays. A failure is printed and leaves the fields
	 * after it unset.
	 */
	private void loadData() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass()
					.getResourceAsStream("/data.bin"));

			byte pageCount = stream.readByte();
			pages = new byte[pageCount * 2][];
			for (int i = 0; i < pageCount; i++) {
				pages[i * 2] = new byte[3];
				for (int c = 0; c < pages[i * 2].length; c++) {
					pages[i * 2][c] = stream.readByte();
				}

				// Frames are bit-packed 32 per int, lowest bit first, and each bit becomes 2 or 3.
				// A length of 40 reads two ints and uses the low 8 bits of the second.
				int length = stream.readShort();
				pages[i * 2 + 1] = new byte[length];
				byte[] frames = pages[i * 2 + 1];
				int cursor = 0;
				while (length > 0) {
					int bits = stream.readInt();
					for (int bit = 0; bit < 32 && length > 0; bit++, length--, cursor++) {
						frames[cursor] = (byte) (2 + ((bits >> bit) & 0x01));
					}
				}
			}

			byte itemCount = stream.readByte();
			itemCosts = new int[itemCount];
			itemFlags = new byte[itemCount * 2];
			readTable(stream, itemCosts, itemFlags);

			byte coreCount = stream.readByte();
			coreCosts = new int[coreCount];
			coreFlags = new byte[coreCount * 2];
			readTable(stream, coreCosts, coreFlags);

			byte bonusCount = stream.readByte();
			bonusCosts = new int[bonusCount];
			bonusFlags = new byte[bonusCount * 2];
			readTable(stream, bonusCosts, bonusFlags);

			byte mainCount = stream.readByte();
			mainCosts = new int[mainCount];
			mainFlags = new byte[mainCount * 2];
			readTable(stream, mainCosts, mainFlags);

			enemyTypes = new byte[stream.readByte()];
			for (int i = 0; i < enemyTypes.length; i++)
				enemyTypes[i] = stream.readByte();

			// Spot positions
			byte spotCount = stream.readByte();
			// spotCount counts coordinates, two per spot, on a 14 by 12 pixel grid. The
			// even-numbered spots among the first nine (0, 2, 4, 6 and 8) use base x -5; all
			// others use base x 53.
			spotPositions = new int[spotCount];
			for (int i = 0; i < spotCount; i += 2) {
				int pairParity = (i / 2) % 2;
				if (i < 18 && pairParity == 0) {
					spotPositions[i + 0] = -5 + stream.readByte() * 14;
					spotPositions[i + 1] = 32 + stream.readByte() * 12;
				} else {
					spotPositions[i + 0] = 53 + stream.readByte() * 14;
					spotPositions[i + 1] = 32 + stream.readByte() * 12;
				}
			}

			// Spots are read as x,y pairs, then a copy is sorted by y with swaps that move
			// spriteOrder along, so sorted positions run from top to bottom.
			byte spriteCount = stream.readByte();
			slotOwners = new int[spriteCount / 2];
			for (int i = 0; i < slotOwners.length; i++)
				slotOwners[i] = -1;
			byte[] kinds = new byte[spriteCount];
			spriteIndex = new int[spriteCount / 2];
			spriteOrder = new byte[spriteCount / 2];

			spriteDefs = new byte[spriteCount];
			for (int i = 0; i < spriteDefs.length; i++) {
				spriteDefs[i] = stream.readByte();
				kinds[i] = spriteDefs[i];
			}
			for (int i = 0; i < spriteOrder.length; i++)
				spriteOrder[i] = (byte) i;
			for (int i = 0; i < spriteOrder.length; i++) {
				for (int j = i + 1; j < spriteOrder.length; j++) {
					if (kinds[j * 2 + 1] < kinds[i * 2 + 1]) {
						byte t1 = kinds[j * 2];
						kinds[j * 2] = kinds[i * 2];
						kinds[i * 2] = t1;
						byte t2 = kinds[j * 2 + 1];
						kinds[j * 2 + 1] = kinds[i * 2 + 1];
						kinds[i * 2 + 1] = t2;
						byte t3 = spriteOrder[j];
						spriteOrder[j] = spriteOrder[i];
						spriteOrder[i] = t3;
					}
				}
			}

			// Fill index
			for (int i = 0; i < spriteIndex.length; i++) {
				// spriteIndex[i] is the first sorted position that holds the same x,y as file spot
				// i.
				for (int j = 0; j < spriteIndex.length; j++) {
					if (!((spriteDefs[i * 2] == kinds[j * 2]) && (spriteDefs[i * 2 + 1] == kinds[j * 2 + 1])))
						continue;
					spriteIndex[i] = j;
					break;
				}
			}

			// Events
			eventData = readBytes(stream);

			// Menu
			dataB = readBytes(stream);
			dataC = readBytes(stream);
			dataD = readBytes(stream);
			dataE = readBytes(stream);

			// Events
			eventLimits = readBytes(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Length-prefixed by one signed byte.
	 */
	public byte[] readBytes(DataInputStream stream) throws Exception {
		byte[] bytes = new byte[stream.readByte()];

		for (int i = 0; i < bytes.length; i++)
			bytes[i] = stream.readByte();

		return bytes;
	}

	/**
	 * Costs are stored in hundreds; flags hold two bytes per item, type then sub.
	 */
	public void readTable(DataInputStream stream, int[] costs, byte[] flags)
			throws Exception {
		for (int i = 0; i < costs.length; i++)
			costs[i] = stream.readByte() * 100;
		for (int i = 0; i < flags.length; i++)
			flags[i] = stream.readByte();
	}

	/**
	 * A count of 5 draws 2 icons of type 4 and 3 of type 5 at random points in the rectangle.
	 */
	public void drawBurst(Graphics graphics, int x, int y, int w, int h,
			int count) {
		int firstHalf = count / 2;
		int secondHalf = count - firstHalf;
		for (int i = 0; i < firstHalf; i++)
			drawIcon(graphics, randomRange(x, x + w), randomRange(y, y + h), 4);
		for (int i = 0; i < secondHalf; i++)
			drawIcon(graphics, randomRange(x, x + w), randomRange(y, y + h), 5);
	}

	/**
	 * menuShown is set whenever this class puts up its own list, form or alert. Hiding the canvas
	 * for one of those does not suspend the game; any other hide does.
	 */
	public void hideNotify() {
		boolean notShown = !menuShown;
		menuShown = false;
		super.hideNotify();
		if (notShown)
			suspend(0);
	}

	/**
	 * Reads only the first boolean of record 1 to learn whether a game was left running; record
	 * store errors are ignored.
	 */
	public void readSaveFlag() {
		try {
			RecordStore store = RecordStore.openRecordStore("DISCO", true);
			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				DataInputStream stream = null;
				try {
					stream = new DataInputStream(new ByteArrayInputStream(
							record));
					inProgress = stream.readBoolean();
					hasSavedGame = false;
					if (inProgress)
						hasSavedGame = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (stream != null)
						stream.close();
					stream = null;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads back in exactly the order saveGame writes, and fills arrays to their current lengths,
	 * so the sizes must match those at saving time. A read error leaves the state partly restored.
	 */
	public void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("DISCO", true);
			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				DataInputStream stream = null;
				try {
					stream = new DataInputStream(new ByteArrayInputStream(
							record));
					if (stream.readBoolean()) {
						inProgress = true;

						// Read own save
						resultTimer = stream.readInt();
						selectedCost = stream.readInt();
						selectedExtra = stream.readInt();
						pageStart = stream.readInt();
						pageIndex = stream.readInt();
						pageTimer = stream.readInt();
						animSpeed = stream.readInt();
						sparkCount = stream.readInt();
						blinkOffset = stream.readInt();
						enemyCount = stream.readInt();
						spawnCount = stream.readInt();
						endTimer = stream.readInt();
						pendingEnemy = stream.readInt();
						activeEvent = stream.readInt();
						eventTime = stream.readInt();
						idleTime = stream.readInt();
						particleScale = stream.readInt();
						spawnIndex = stream.readInt();
						spawnBatch = stream.readInt();
						maxStage = stream.readInt();
						stage = stream.readInt();
						for (int i = 0; i < spawnSlots.length; i++)
							spawnSlots[i] = stream.readInt();
						for (int i = 0; i < sparks.length; i++)
							sparks[i] = stream.readInt();
						for (int i = 0; i < slotOwners.length; i++)
							slotOwners[i] = stream.readInt();
						for (int i = 0; i < particles.length; i++)
							particles[i] = stream.readInt();
						for (int i = 0; i < sprites.length; i++)
							sprites[i] = stream.readInt();
						for (int i = 0; i < eventLimits.length; i++)
							eventLimits[i] = stream.readByte();
						hasBonus = stream.readBoolean();
						menuShown = stream.readBoolean();
						showingEnemy = stream.readBoolean();
						warnedHigh = stream.readBoolean();
						warnedLow = stream.readBoolean();

						// Read state
						state.money = stream.readInt();
						state.time = stream.readInt();
						state.floorLevel = stream.readInt();
						state.fans = stream.readInt();
						state.visitors = stream.readInt();
						state.reputation = stream.readInt();
						state.rating = stream.readInt();
						state.incomeModifier = stream.readInt();
						state.loanTimer = stream.readInt();
						state.currentAct = stream.readInt();
						state.actTimer = stream.readInt();
						state.litter = stream.readInt();
						state.incidents = stream.readInt();
						state.effectType = stream.readInt();
						state.effectTimer = stream.readInt();
						state.effectCount = stream.readInt();
						state.lipsTimer = stream.readInt();
						state.personTimer = stream.readInt();
						state.eventCost = stream.readInt();
						for (int i = 0; i < state.itemLevels.length; i++)
							state.itemLevels[i] = stream.readInt();
						for (int i = 0; i < state.effects.length; i++)
							state.effects[i] = stream.readInt();
						state.paused = stream.readBoolean();
						state.actPlaying = stream.readBoolean();
						state.loanTaken = stream.readBoolean();
						state.lastUpdate = stream.readLong();
						state.actStart = stream.readLong();
						state.effectStart = stream.readLong();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (stream != null)
						stream.close();
					stream = null;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record 1 holds the in-progress flag, followed by the full game data only when the flag is
	 * true. If building the bytes fails, nothing is written.
	 */
	public void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("DISCO", true);

			byte[] data = null;
			ByteArrayOutputStream stream = null;
			try {
				stream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(stream);

				// Write flag
				out.writeBoolean(inProgress);

				// Write game data
				if (inProgress) {
					out.writeInt(resultTimer);
					out.writeInt(selectedCost);
					out.writeInt(selectedExtra);
					out.writeInt(pageStart);
					out.writeInt(pageIndex);
					out.writeInt(pageTimer);
					out.writeInt(animSpeed);
					out.writeInt(sparkCount);
					out.writeInt(blinkOffset);
					out.writeInt(enemyCount);
					out.writeInt(spawnCount);
					out.writeInt(endTimer);
					out.writeInt(pendingEnemy);
					out.writeInt(activeEvent);
					out.writeInt(eventTime);
					out.writeInt(idleTime);
					out.writeInt(particleScale);
					out.writeInt(spawnIndex);
					out.writeInt(spawnBatch);
					out.writeInt(maxStage);
					out.writeInt(stage);
					for (int i = 0; i < spawnSlots.length; i++)
						out.writeInt(spawnSlots[i]);
					for (int i = 0; i < sparks.length; i++)
						out.writeInt(sparks[i]);
					for (int i = 0; i < slotOwners.length; i++)
						out.writeInt(slotOwners[i]);
					for (int i = 0; i < particles.length; i++)
						out.writeInt(particles[i]);
					for (int i = 0; i < sprites.length; i++)
						out.writeInt(sprites[i]);
					for (int i = 0; i < eventLimits.length; i++)
						out.writeByte(eventLimits[i]);
					out.writeBoolean(hasBonus);
					out.writeBoolean(menuShown);
					out.writeBoolean(showingEnemy);
					out.writeBoolean(warnedHigh);
					out.writeBoolean(warnedLow);

					// State data
					out.writeInt(state.money);
					out.writeInt(state.time);
					out.writeInt(state.floorLevel);
					out.writeInt(state.fans);
					out.writeInt(state.visitors);
					out.writeInt(state.reputation);
					out.writeInt(state.rating);
					out.writeInt(state.incomeModifier);
					out.writeInt(state.loanTimer);
					out.writeInt(state.currentAct);
					out.writeInt(state.actTimer);
					out.writeInt(state.litter);
					out.writeInt(state.incidents);
					out.writeInt(state.effectType);
					out.writeInt(state.effectTimer);
					out.writeInt(state.effectCount);
					out.writeInt(state.lipsTimer);
					out.writeInt(state.personTimer);
					out.writeInt(state.eventCost);
					for (int i = 0; i < state.itemLevels.length; i++)
						out.writeInt(state.itemLevels[i]);
					for (int i = 0; i < state.effects.length; i++)
						out.writeInt(state.effects[i]);
					out.writeBoolean(state.paused);
					out.writeBoolean(state.actPlaying);
					out.writeBoolean(state.loanTaken);
					out.writeLong(state.lastUpdate);
					out.writeLong(state.actStart);
					out.writeLong(state.effectStart);
				}

				// Retrieve data
				data = stream.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null)
					stream.close();
				stream = null;
			}

			// Save to store
			if (data == null) {
				store.closeRecordStore();
				return;
			}
			// The first save adds record 1 and later saves overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a MIDI player from a jar resource with this screen as its listener, so playerUpdate
	 * sees when it ends.
	 */
	public static Player loadMusic(String path) throws Exception {
		Player player = Manager.createPlayer(midlet.getClass()
				.getResourceAsStream(path), "audio/midi");
		player.addPlayerListener(instance);
		return player;
	}

	/**
	 * Replaces any running player and plays the track 7 times at volume 30 of 100; audio failures
	 * leave the game silent.
	 */
	public static void playIntroMusic() {
		try {
			musicTrack = 0;
			if (music != null) {
				music.close();
				music = null;
			}
			Player player = loadMusic("/title2.mid");
			player.setLoopCount(7);
			player.start();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(30);
			music = player;
		} catch (Exception e) {
		}
	}

	/**
	 * Called from playerUpdate after the previous player was closed, so it does not close one
	 * itself.
	 */
	public static void playTitleMusic() {
		try {
			musicTrack = 1;
			Player player = loadMusic("/title.mid");
			player.setLoopCount(7);
			player.start();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(30);
			music = player;
		} catch (Exception e) {
		}
	}

	/**
	 * When the current player ends, the other track starts: track 0 is followed by 1 and track 1
	 * by 0. Events are compared by reference to the PlayerListener constants. A device that
	 * becomes available again restarts track 0.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			player.close();
			if (player == music) {
				music = null;
				if (musicTrack == 0)
					playTitleMusic();
				else
					playIntroMusic();
			}
		} else if (event == PlayerListener.DEVICE_AVAILABLE) {
			playIntroMusic();
		}
	}
}
