package com.nokia.mid.appl.skyd;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SkyDiverMIDlet extends MIDlet implements GlobalDefs, CommandListener {

	public String[] labels;

	/**
	 * Set from the Instruction-Layout application property: false when it equals many (any case),
	 * true otherwise. When true, showHelp puts every help page into one form; when false, it shows
	 * five wrapped lines per form and runs game demos between pages.
	 */
	private boolean pagedInstructions;

	public SkyDiverCanvas gameCanvas;
	/**
	 * Created only on the first startApp, so it is null before then.
	 */
	public GameWorld gameWorld;
	private SkyDiverTask gameTask;
	private Timer timer;
	private Display display;
	/**
	 * Starts true, so updateFrame does nothing until startApp clears it; pauseApp sets it again.
	 */
	boolean paused = true;
	private static Random random = new Random();

	public boolean[] keyFlags; // booleans for pressed game buttons
	/**
	 * Stays -1 until the first startApp, which uses it to run one-time setup. setState stores the
	 * new value only after its switch, so its cases can still read the previous screen here.
	 */
	public int state = -1; // state of the game
	/**
	 * Tick counter for the current screen: every setState resets it, updateFrame steps it and
	 * paintScreen uses it for animation and timeouts.
	 */
	int frame;

	public static final int[] codeTextIds = {0, 1, 2, 3, 4, 5, 6, 8, 9}; // how-to-play pages
	public static final int[] instructionTextIds = {61, 24, 36, 50, 26}; // code instructions
	public static final int[] codeHintIds = {62, 25, 37, 51, 27}; // code instruction hints
	/**
	 * Next slot of secretCode to fill during code entry; 5 means all five keys are chosen.
	 */
	byte codeIndex;
	byte lastKey;
	/**
	 * Five distinct key indices in the range 0 to 11, kept distinct by the duplicate check in
	 * updateFrame and stored in the record.
	 */
	public byte[] secretCode; // player-defined code
	Image[] images = new Image[3];
	String[] messages = new String[3];
	/**
	 * Per-screen pixel arrays from loadImage, each released by setState; the matching spriteSizes
	 * row gets that image's width and height.
	 */
	short sprites[][] = new short[5][]; // Sprite pixel arrays
	int spriteSizes[][] = new int[5][2]; // sprite { width, height } arrays
	/**
	 * hasSave is 1 when a game in progress is written with the record and offered as continue, 0
	 * when none is, and 2 while the high-score screen or a help demo uses the canvas; savedHasSave
	 * keeps the real value for restoring afterwards.
	 */
	public int highScore, lastScore, hasSave, savedHasSave;
	private List menuList;
	private Command okCommand, helpCommand;
	public Font[] fonts;
	/**
	 * helpPage indexes codeTextIds and is -1 before help starts; helpLines holds the wrapped lines
	 * of that page and helpLineOffset the first line of the next five-line chunk.
	 */
	private byte helpPage;
	private StringBuffer[] helpLines;
	private int helpLineOffset;
	boolean helpGameRunning = false;
	Form helpForm; // form for displaying instructions

	Sound[] sounds = new Sound[9];

	/**
	 * drawNumber reads powersOfTen[nSize-1], so digit counts run from 1 to 5.
	 */
	int powersOfTen[] = {1,10,100,1000,10000};

	public SkyDiverMIDlet() {

		String s = this.getAppProperty("Instruction-Layout");
		if (s != null && s.toLowerCase().equals("many"))
			this.pagedInstructions = false;
		else
			this.pagedInstructions = true;

		this.loadLabels();
		this.display = Display.getDisplay(this);
		this.gameCanvas = new SkyDiverCanvas(this);

		// The task is created here but scheduled only on the first startApp.
		this.timer = new Timer();
		this.gameTask = new SkyDiverTask(this);

		// Input arrays
		this.keyFlags = new boolean[13];
		
		// default code
		this.secretCode = new byte[5];
		this.secretCode[1] = 8;
		this.secretCode[0] = 2;
		this.secretCode[2] = 4;
		this.secretCode[3] = 6;
		this.secretCode[4] = 5;

		this.fonts = new Font[3];
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);

		// command buttons
		this.okCommand = new Command(StringTable.get(12), Command.BACK, 1);
		// okCommand works as back or exit depending on the state, as chosen in commandAction;
		// helpCommand only advances the paged help.
		this.helpCommand = new Command(StringTable.get(38), Command.OK, 1);

		collectGarbage();
		
	}

	public void collectGarbage() {
		System.gc();
	}

	public void loadLabels() {
		this.labels = new String[16];
		labels[0] = StringTable.get(14);
		labels[1] = StringTable.get(34);
		labels[2] = StringTable.get(59);
		labels[3] = StringTable.get(10);
		labels[4] = StringTable.get(46);
		labels[5] = StringTable.get(57);
		labels[6] = StringTable.get(13);
		labels[7] = StringTable.get(29);
		labels[8] = StringTable.get(47);
		labels[9] = StringTable.get(11);
		labels[10] = StringTable.get(28);
		labels[11] = StringTable.get(15);
		labels[12] = StringTable.get(54);
		labels[13] = StringTable.get(42);
		labels[14] = StringTable.get(53);
		labels[15] = StringTable.get(52);
	}

	/**
	 * Reports whether any of the 13 flags was set and clears them all, so a press seen here is
	 * never seen again by pollKey.
	 */
	public boolean consumeKeys() {
		boolean ret = false;
		for (int i = 0; i < 13; ++i) {
			ret |= this.keyFlags[i];
			this.keyFlags[i] = false;
		}
		return ret;
	}

	/**
	 * Returns the lowest set flag and clears only that one; with flags 3 and 7 set it returns 3
	 * now and 7 on the next call, and -1 when none are set.
	 */
	public int pollKey() {
		for (int i = 0; i < 13; ++i) {
			if (this.keyFlags[i]) {
				this.keyFlags[i] = false;
				return i;
			}
		}
		return -1;
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		// Setup runs only on the first start; every start, including a resume, then shows the
		// transition screen 0 and clears paused.
		if (this.state == -1) {
			try {
				DeviceControl.setLights(0, 100);
				// Each of the nine sounds is a two-byte little-endian length followed by that many
				// bytes of tone data; any exception ends loading and leaves the remaining entries
				// null.
				InputStream sin = this.getClass().getResourceAsStream("/s");
				for (int i=0; i<sounds.length; ++i) {
					// Low byte first, e.g. bytes 0x34 then 0x01 give 308; the cast to short makes
					// lengths from 0x8000 up negative, so creating the array throws.
					int size = (short) (sin.read() | ((sin.read() & 0xFF) << 8));
					byte[] sd = new byte[size];
					new DataInputStream(sin).readFully(sd);
					sounds[i] = new Sound(sd, Sound.FORMAT_TONE);
					sounds[i].init(sd, Sound.FORMAT_TONE);
				}
				sin.close();
			} catch (Exception e) {
			}
			
			// The GameWorld must exist and be initialised before loadRecord, because a stored game
			// is restored through gameWorld.loadGame on top of the initial state.
			this.gameWorld = new GameWorld(this);
			this.initGame();
			this.loadRecord();
			// Scheduled once, since a TimerTask cannot be scheduled twice; first run at once, then
			// every 100 ms.
			this.timer.schedule(this.gameTask, 0, 100L);
		}
		this.setState((byte) 0);
		this.display.setCurrent(this.gameCanvas);
		this.paused = false;
	}

	/**
	 * Reads the layout written by saveRecord: marker byte 25, high score, last score, five code
	 * bytes, hasSave, then the saved game only when hasSave is 1. Any failure leaves the fields
	 * already read and keeps the rest at their current values.
	 */
	public void loadRecord() {
		// read game status from rm
		try {
			// Opens without creating, so a missing store throws and is caught, keeping the
			// defaults.
			RecordStore rs = RecordStore.openRecordStore("SkyDiver", false);
			// Record 1 is the only record, because saveRecord deletes the store, recreates it and
			// adds one record, which takes id 1 in a fresh store.
			this.recordInput = new ByteArrayInputStream(rs.getRecord(1));
			rs.closeRecordStore();
			// Any first byte other than 25 skips every field.
			if (readByte() == 25) {
				this.highScore = readInt();
				this.lastScore = readInt();
				for (int i = 0; i < 5; ++i) {
					this.secretCode[i] = (byte) readByte();
				}
				this.hasSave = readInt();
				if (this.hasSave == 1) {
					gameWorld.loadGame();
				}
			}
			this.recordInput.close();
		} catch (Exception ex) {
		}
	}

	ByteArrayInputStream recordInput;


	/**
	 * Returns 0 to 255; at the end of the stream read() gives -1, which the mask turns into 255,
	 * and any exception, such as a null stream, gives 0.
	 */
	public int readByte() {
		int i = 0;
		try { i = this.recordInput.read() & 0xFF; } catch (Exception e) { }
		return i;
	}

	/**
	 * Big-endian: bytes 0, 0, 1, 44 give 256 + 44 = 300.
	 */
	public int readInt() {
		return (readByte() << 24) + (readByte() << 16) + (readByte() << 8) + readByte();
	}

	/**
	 * Big-endian and signed: bytes 0xFF, 0xFE give 65534, which the cast turns into -2.
	 */
	public short readShort() {
		return (short) ((readByte() << 8) + readByte());
	}

	/**
	 * Reads a length prefix, then that many ints, mirroring writeIntArray.
	 */
	public int[] readIntArray() {
		int al = readInt();
		int[] array = new int[al];
		for (int i=0; i<al; ++i) {
			array[i] = readInt();
		}
		return array;
	}

	/**
	 * Reads nested length prefixes (outer count, each row's count, each inner array's count)
	 * followed by the shorts, mirroring writeShortArray3.
	 */
	public short[][][] readShortArray3() {
		int al1 = this.readInt();
		short[][][] array = new short[al1][][];
		for (int i=0; i<al1; ++i) {
			int al2 = this.readInt();
			array[i] = new short[al2][];
			for (int j=0; j<al2; ++j) {
				int al3 = this.readInt();
				array[i][j] = new short[al3];
				for (int k=0; k<al3; ++k) {
					array[i][j][k] = this.readShort();
				}
			}
		}
		return array;
	}

	public void initGame() {
		this.gameWorld.init();
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		if (!this.paused) {
			this.paused = true;
			// hasSave 2 is only a screen placeholder; the stored record is left as it is.
			if (this.hasSave != 2)
				this.saveRecord();
		}
	}

	/**
	 * Discards keys pressed while away; from the running game or the resume screen it goes to
	 * state 12, which saves and shows the main menu.
	 */
	public void onResume() {

		this.consumeKeys();
		if (this.state == 9 || this.state == 11) { // if state is game, pause the game
			this.setState((byte) 12);
		}
	}

	/**
	 * Rebuilds the whole record each time instead of updating it.
	 */
	public void saveRecord() {
		// Deleting first leaves the new store with just the one record that loadRecord reads as id
		// 1; a missing store throws here and is ignored.
		try {RecordStore.deleteRecordStore("SkyDiver");}
		catch (Exception ex) {}

		this.collectGarbage();

		try {
			RecordStore rs = RecordStore.openRecordStore("SkyDiver", true);
			this.recordOutput = new ByteArrayOutputStream();

			// Field order must match loadRecord exactly, since the record has no field tags.
			this.writeByte(25);
			this.writeInt(this.highScore);
			this.writeInt(this.lastScore);
			for (int i = 0; i < 5; ++i) {
				this.writeByte(this.secretCode[i]);
			}
			this.writeInt(this.hasSave);
			if (this.hasSave == 1) {
				gameWorld.saveGame();
			}

			this.recordOutput.close();
			// The complete byte image is stored as a single record.
			byte[] data = this.recordOutput.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	ByteArrayOutputStream recordOutput;
	
	/**
	 * Only the low 8 bits of the value are written.
	 */
	public void writeByte(int b) {
		try { this.recordOutput.write(b); } catch (Exception e) { }
	}
	
	/**
	 * Big-endian, the reverse of readInt: 300 becomes 0, 0, 1, 44.
	 */
	public void writeInt(int i) {
		this.writeByte(i >> 24);
		this.writeByte(i >> 16);
		this.writeByte(i >> 8);
		this.writeByte(i);
	}

	/**
	 * Two bytes, high first, matching readShort.
	 */
	public void writeShort(short i) {
		this.writeByte(i >> 8);
		this.writeByte(i);
	}

	public void writeIntArray(int[] array) {
		this.writeInt(array.length);
		for (int i=0; i<array.length; ++i) {
			this.writeInt(array[i]);
		}
	}

	/**
	 * Layout example: a single row holding one array {1, 2} is written as ints 1, 1, 2 and shorts
	 * 1, 2, 16 bytes in all.
	 */
	public void writeShortArray3(short[][][] array) {
		this.writeInt(array.length);
		for (int i=0; i<array.length; ++i) {
			this.writeInt(array[i].length);
			for (int j=0; j<array[i].length; ++j) {
				this.writeInt(array[i][j].length);
				for (int k=0; k<array[i][j].length; ++k) {
					this.writeShort(array[i][j][k]);
				}
			}
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		// When a game is in progress it goes through pauseApp, which saves it unless the app is
		// already paused.
		if (this.hasSave == 1)
			this.pauseApp();
		this.timer.cancel();
		this.notifyDestroyed();
	}


	/**
	 * Stops anything playing first, so only one sound plays at a time; an index of 9 or more only
	 * stops sounds. play(1) plays the tone once.
	 */
	public void playSound(int musicIndex) {
		this.stopSounds();
		if (musicIndex >= sounds.length)
			return;
		this.sounds[musicIndex].play(1);
	}

	public void stopSounds() {
		for (int i=0; i<sounds.length; ++i) {
			if (sounds[i].getState() == Sound.SOUND_PLAYING) {
				sounds[i].stop();
			}
		}
	}

	
	/**
	 * Each screen change frees the old screen's resources before loading the new one, keeping
	 * memory use to one screen's worth.
	 */
	public void setState(byte state) {

		this.frame = 0;
		// Images survive only into state 6, and messages only into states 4, 5 and 6; every sprite
		// is always dropped.
		if (state != 6)
			for (int i = 0; i < this.images.length; ++i)
				this.images[i] = null;
		if (state != 6 && state != 5 && state != 4)
			for (int i = 0; i < this.messages.length; ++i)
				this.messages[i] = null;

		for (int i=0; i<this.sprites.length; ++i) this.sprites[i] = null;
		this.collectGarbage();

		switch (state) {

		case 0:
			this.sprites[0] = this.loadImage(23, this.spriteSizes[0], null);
			this.sprites[1] = this.loadImage(22, this.spriteSizes[1], null);
			break;

		// Saves, then falls through to build the main menu with the state recorded as 1.
		case 12: // save, then show the main menu
			state = 1;
			this.saveRecord();
		// Continue appears first only when a game is saved, which commandAction makes up for by
		// shifting the selected index.
		case 1: // create and set main menu
			this.menuList = new List(StringTable.get(60), List.IMPLICIT);
			if (this.hasSave == 1) {
				this.menuList.append(StringTable.get(16), null);
			}
			this.menuList.append(StringTable.get(39), null);
			this.menuList.append(StringTable.get(43), null);
			this.menuList.append(StringTable.get(30), null);
			this.menuList.append(StringTable.get(32), null);
			// Highlights the item the user came back from, using the previous state. From options
			// (2) with a saved game it selects index 2, which is the third item because continue
			// comes first.
			if (this.state == 2) this.menuList.setSelectedIndex((hasSave==1)?2:1, true);
			else if (this.state == 7) this.menuList.setSelectedIndex((hasSave==1)?3:2, true);
			else if (this.state == 8) this.menuList.setSelectedIndex((hasSave==1)?4:3, true);
			this.menuList.addCommand(this.okCommand);
			this.menuList.setCommandListener(this);
			this.display.setCurrent(this.menuList);
			break;

		case 2: // create and set options menu
			this.menuList = new List(StringTable.get(44), List.IMPLICIT);
			this.menuList.append(StringTable.get(17), null);
			this.menuList.addCommand(this.okCommand);
			this.menuList.setCommandListener(this);
			this.display.setCurrent(this.menuList);
			break;

		case 3: // create and set code settings menu
			this.menuList = new List(StringTable.get(18), List.IMPLICIT);
			this.menuList.append(StringTable.get(49), null);
			this.menuList.append(StringTable.get(21), null);
			// Coming back from code entry preselects the second item.
			if (this.state == 4) this.menuList.setSelectedIndex(1, true);
			this.menuList.addCommand(this.okCommand);
			this.menuList.setCommandListener(this);
			this.display.setCurrent(this.menuList);
			break;

		case 4: // code changing screen
			this.consumeKeys();
			// Renders the prompt for the current code slot into an image 32 pixels narrower than
			// the canvas, drawn by paintScreen at x 2, y 20.
			this.images[0] = this.renderText(StringTable.format(20, new String[] {StringTable.get(instructionTextIds[this.codeIndex])}), 2, this.gameCanvas.width - 32, 0x000000, 0xFFFFFF);
			this.display.setCurrent(this.gameCanvas);
			break;

		case 7: // create and set highscore menu
			this.lastScore = 0;
			this.messages = new String[1];
			this.messages[0] = StringTable.get(31);
			this.sprites[0] = this.loadImage(17, this.spriteSizes[0], null);
			this.sprites[1] = this.loadImage(5, this.spriteSizes[1], null);
			this.sprites[2] = this.loadImage(0, this.spriteSizes[2], null);
			this.sprites[3] = this.loadImage(7, this.spriteSizes[3], null);
			// Only the two figure sprites get the marker colour made transparent.
			this.replaceMarker(this.sprites[0]);
			this.replaceMarker(this.sprites[1]);
			// Keeps the real hasSave aside; 2 stops pauseApp from saving while this screen is up,
			// and updateFrame restores it on a key press.
			this.savedHasSave = hasSave;
			hasSave = 2;
			this.consumeKeys();
			this.display.setCurrent(this.gameCanvas);
			break;

		case 8: // how to play
			this.helpPage = -1;
			if (!this.pagedInstructions) {
				this.sprites[0] = this.loadImage(12, this.spriteSizes[0], null);
				this.sprites[1] = this.loadImage(11, this.spriteSizes[1], null);
			}

			this.showHelp(); // explain the how to play screen
			break;

		// Setting hasSave to 1 makes pauseApp save the running game and puts continue in the main
		// menu.
		case 9: // start the game
			this.consumeKeys();
			gameWorld.reset();
			gameWorld.start();
			this.hasSave = 1;
			this.display.setCurrent(this.gameCanvas);
			break;

		// The game is over, so nothing is kept to continue. messages was cleared at the top, so a
		// heading appears only for a new high score. Example with highScore 500: score 320 sets
		// lastScore 320, shown under 500; score 600 sets highScore 600 and lastScore 0, which
		// hides the second number.
		case 10: // high score
			this.hasSave = 0;
			this.savedHasSave = 0;
			if (gameWorld.score > this.highScore) {
				this.messages[0] = StringTable.get(30);
				this.highScore = gameWorld.score;
				this.lastScore = 0; // don't show points
			} else {
				this.lastScore = gameWorld.score;
			}
			this.saveRecord();
			this.sprites[0] = this.loadImage(17, this.spriteSizes[0], null);
			this.sprites[1] = this.loadImage(5, this.spriteSizes[1], null);
			this.sprites[2] = this.loadImage(0, this.spriteSizes[2], null);
			this.sprites[3] = this.loadImage(7, this.spriteSizes[3], null);
			this.replaceMarker(this.sprites[0]);
			this.replaceMarker(this.sprites[1]);
			this.display.setCurrent(this.gameCanvas);
			break;

		case 11: // set "resume game" state
			this.messages = new String[1];
			this.messages[0] = StringTable.get(45);
			// Lets the world set itself up for continuing; updateFrame then waits for a key before
			// going back to state 9.
			this.gameWorld.prepareResume();
			this.consumeKeys();
			this.display.setCurrent(this.gameCanvas);
			break;

		}

		this.state = state;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.okCommand) {
			switch (this.state) {
			case 1:
				// Back from the main menu exits the application.
				this.destroyApp(true);
				this.notifyDestroyed();
				break;
			case 3:
				this.setState((byte) 2);
				break;
			case 8:
				this.finishHelp();
				break;
			default: // redirect to main menu
				this.setState((byte) 1);
				break;
			}
		}
		if (c == this.helpCommand)
			this.showHelp();

		// Menu lists are IMPLICIT, so choosing an item arrives as List.SELECT_COMMAND.
		if (c == List.SELECT_COMMAND) { // menu selection
			int listIndex = ((List) d).getSelectedIndex();
			if (this.state == 1) { // main menu
				// Without a saved game there is no continue item, so shifting the index by one
				// keeps the numbering below the same: index 0 then means new game.
				if (this.hasSave != 1)
					++listIndex;
				if (listIndex == 0) // continue
					this.setState((byte) 11);
				else if (listIndex == 1) // new game
					this.setState((byte) 9);
				else if (listIndex == 2) // options menu
					this.setState((byte) 2);
				else if (listIndex == 3) // high score
					this.setState((byte) 7);
				else if (listIndex == 4) // how to play
					this.setState((byte) 8);
			} else if (this.state == 2) { // options menu
				if (listIndex == 0) // code settings
					this.setState((byte) 3);
			} else if (this.state == 3) { // code settings
				// Restores the default code, saves it at once and confirms with a 1.5 second
				// alert.
				if (listIndex == 0) { // reset code
					this.secretCode[1] = 8;
					this.secretCode[0] = 2;
					this.secretCode[2] = 4;
					this.secretCode[3] = 6;
					this.secretCode[4] = 5;
					Alert msg = new Alert(StringTable.get(19));
					msg.setTimeout(1500);
					msg.setType(AlertType.CONFIRMATION);
					msg.setString(StringTable.get(35));
					this.saveRecord();
					this.display.setCurrent(msg);
				}
				else { // change code
					// Code entry starts at slot 0; keys are then collected by updateFrame in state
					// 4.
					this.codeIndex = 0;
					this.lastKey = -1;
					this.setState((byte) 4);
				}
			}
		}
	}

	/**
	 * Each call shows the next five-line chunk of the current page, or starts or ends a demo;
	 * state 8 and helpPage must already be set by setState.
	 */
	public void showHelp() {
		// Snapshot at the start of help so finishHelp can restore hasSave after demos set it to 2.
		if (this.helpPage == -1)
			this.savedHasSave = this.hasSave;

		// One form with all nine pages, each followed by a blank line; its only command leads to
		// finishHelp.
		if (this.pagedInstructions) { // all instruction pages in a single form
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < codeTextIds.length; ++i) {
				sb.append(StringTable.get(codeTextIds[i]));
				sb.append("\n\n");
			}
			this.helpForm = new Form(StringTable.get(33));
			this.helpForm.addCommand(this.okCommand);
			this.helpForm.setCommandListener(this);
			this.helpForm.append(sb.toString());
			this.display.setCurrent(this.helpForm); // now press OK to continue...
			return;
		}

		if (!helpGameRunning) { 
			// some pages are followed by a short game demonstration
			if ((helpPage == 3 || helpPage == 4 || helpPage == 5 || helpPage == 6) && helpLineOffset >= countLines(helpLines)) {
				if (helpPage == 3) savedHasSave = hasSave;
				// 2 stops pauseApp from saving while the demo drives the game world.
				hasSave = 2;
				helpGameRunning = true;
				this.consumeKeys();
				gameWorld.startDemo(helpPage-2);
				display.setCurrent(gameCanvas);
			}
			// Returns with the canvas shown instead of a form; the next call ends the demo.
			if (helpGameRunning) return;
		} else {
			// Ending a demo falls through to the page advance below, because the line offset is
			// already past the last line.
			helpGameRunning = false;
			gameWorld.stopDemo();
		}
		
		if (this.helpPage == -1) {
			this.helpLineOffset = 0; // reset line offset
			this.helpPage = 0;
			this.helpLines = this.wrapText(StringTable.get(codeTextIds[this.helpPage]), 122);
		} else if (this.helpLineOffset >= this.countLines(this.helpLines)) {
			++this.helpPage;
			// Past the ninth page, help ends and returns to the main menu.
			if (this.helpPage >= codeTextIds.length) {
				this.finishHelp();
				return;
			}
			this.helpLineOffset = 0; // reset line offset
			this.helpLines = this.wrapText(StringTable.get(codeTextIds[this.helpPage]), 122);
		}
		this.helpForm = new Form(StringTable.get(33));
		this.helpForm.addCommand(this.helpCommand);
		this.helpForm.addCommand(this.okCommand);
		this.helpForm.setCommandListener(this);
		// Up to five lines from the offset; the offset always grows by 5, so 12 lines give chunks
		// 0 to 4, 5 to 9 and 10 to 11, and then offset 15 moves to the next page.
		for (int i = this.helpLineOffset; i < this.helpLineOffset + 5; ++i) {
			if (i < this.countLines(this.helpLines)) {
				String s = this.helpLines[i].toString()+'\n';
				this.helpForm.append(s);
			}
		}
		this.helpLineOffset += 5;
		this.display.setCurrent(this.helpForm); // now press OK to continue...
	}

	/**
	 * Restores hasSave from before help; when a game was stored, reloading the record brings it
	 * back into gameWorld after the demos used it.
	 */
	public void finishHelp() {
		this.helpPage = 0;
		this.hasSave = this.savedHasSave;
		if (this.hasSave == 1) {
			this.loadRecord();
		}
		this.setState((byte) 1);
	}

	public void paintScreen(Graphics g) {
		switch (this.state) {
		case 0: // menu transition screen

			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0x207AC8);
			g.fillRect(0, 0, this.gameCanvas.width, this.gameCanvas.height);
			int recCorner;
			// Vertical wrap-around scroll of sprite 1: with height 20 and frame 6 the start index
			// is row 6, so rows 6 to 19 are drawn first (h1 = 14) and rows 0 to 5 below them (h2 =
			// 6).
			recCorner = this.frame % this.spriteSizes[1][1] * this.spriteSizes[1][0];
			int h1 = this.spriteSizes[1][1] - ((this.frame) % this.spriteSizes[1][1]);
			int h2 = this.spriteSizes[1][1] - h1;
			if (this.sprites[1] != null)
				this.drawSprite(dg, this.sprites[1], false, recCorner, this.spriteSizes[1][0], (this.gameCanvas.width-this.spriteSizes[1][0])>>1, (this.gameCanvas.height-this.spriteSizes[0][1])>>1, this.spriteSizes[1][0], h1, 0);
			if (this.sprites[1] != null)
				this.drawSprite(dg, this.sprites[1], false, 0, this.spriteSizes[1][0], (this.gameCanvas.width-this.spriteSizes[1][0])>>1, ((this.gameCanvas.height-this.spriteSizes[0][1])>>1)+h1, this.spriteSizes[1][0], h2, 0);
			// Sprite 0 is drawn centred on top, with drawPixels' transparency flag set.
			if (this.sprites[0] != null)
				this.drawSprite(dg, this.sprites[0], true, 0, this.spriteSizes[0][0], (this.gameCanvas.width-this.spriteSizes[0][0])>>1, (this.gameCanvas.height-this.spriteSizes[0][1])>>1, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
			break;

		case 4: // code changing screen
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.gameCanvas.width, this.gameCanvas.height);
			if (this.images[0] != null)
				g.drawImage(this.images[0], 2, 20, 20);
			break;

		case 7: // hi-score table
		case 10:
			dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0x4E8428);
			g.fillRect(0, 0, this.gameCanvas.width, this.gameCanvas.height);
			g.setColor(0);

			if (this.messages[0] != null) {
				g.setFont(this.fonts[2]);
				g.drawString(this.messages[0], this.gameCanvas.width>>1, this.gameCanvas.height>>2, Graphics.HCENTER | Graphics.TOP);
			}
			// Black bars 12 pixels high behind the high score at two thirds of the height and
			// behind the last score at five sixths.
			g.fillRect(0, (this.gameCanvas.height / 3) << 1, this.gameCanvas.width, 12);
			this.drawNumber(dg, this.highScore, 0, this.gameCanvas.width>>1, (this.gameCanvas.height / 3) << 1, this.sprites[2], null, 5);
			if (this.lastScore > 0) {
				g.fillRect(0, (this.gameCanvas.height / 6) * 5, this.gameCanvas.width, 12);
				this.drawNumber(dg, this.lastScore, 0, this.gameCanvas.width>>1, (this.gameCanvas.height / 6) * 5, this.sprites[2], null, 5);
			}
			// sx runs from -20 to width + 19 and wraps, so the figures walk in from the left and
			// leave on the right.
			int sx = this.frame % (this.gameCanvas.width + 40) - 20;
			int sy = ((this.gameCanvas.height / 3) << 1) - this.spriteSizes[0][1];
			// Sprite 0 holds four frames side by side, each a quarter of its width; frame grows by
			// 2 per tick, so (frame >> 1) % 4 moves to the next frame each tick, e.g. frame 6
			// gives frame 3.
			this.drawSprite(dg, this.sprites[0], true, (this.spriteSizes[0][0] / 4) * ((this.frame >> 1) % 4), this.spriteSizes[0][0], sx, sy, this.spriteSizes[0][0] / 4, this.spriteSizes[0][1], 0);
			// The second figure trails the first by its frame width plus 12 pixels, with the two
			// sprites' bottoms aligned.
			this.drawSprite(dg, this.sprites[1], true, (this.spriteSizes[1][0] / 4) * ((this.frame >> 1) % 4), this.spriteSizes[1][0], sx - this.spriteSizes[1][0] / 4 - 12, sy + this.spriteSizes[0][1] - this.spriteSizes[1][1], this.spriteSizes[1][0] / 4, this.spriteSizes[1][1], 0);
			g.setColor(0xFFDC1BF);

			final int[] pyfs = {5, 3, 1, 1};
			final int[] pyls = {12, 11, 12, 13};
			// The two tables give per-frame y offsets for the line's ends, so the line moves with
			// the figures' animation frames.
			g.drawLine(sx - 12, sy + this.spriteSizes[0][1] - this.spriteSizes[1][1] + pyfs[(this.frame >> 1) % 4], sx + 1, sy + pyls[(this.frame >> 1) % 4]);
			break;

		case 8: // help screen
			if (this.helpGameRunning)
				this.gameWorld.paint(g);
			break;

		case 9: // continue
			this.gameWorld.paint(g);
			break;

		case 11: // resume screen
			this.gameWorld.paint(g);
			g.setColor(0xFFFFFF);
			g.setFont(this.fonts[2]);
			// Placed two font heights plus 2 pixels above the bottom edge.
			g.drawString(this.messages[0], this.gameCanvas.width>>1, this.gameCanvas.height-(this.fonts[2].getHeight() << 1)-2, Graphics.HCENTER | Graphics.TOP);
			break;

		}
	}

	/**
	 * Draws nSize digits from an 80-pixel-wide digit sheet of 8x12 cells, with a 1-pixel gap
	 * before each digit and a 3-pixel gap before digit index nSize - 3 when a spacing sprite is
	 * given. Negative numbers are drawn as 0.
	 */
	public void drawNumber(DirectGraphics dg, int number, int baseNumber, int xAlign, int yAlign, short[] digitSprite, short[] spacingSprite, int nSize) {
		int bCurr = this.powersOfTen[nSize-1];
		int l = nSize - 3;
		if (number < 0) number = 0;
		// Starts about half the digit width to the left of xAlign, i.e. 21 pixels for five digits.
		int x = xAlign - ((((nSize<<3) + 1 + ((nSize>2)?1:0))) >> 1);
		for (int i = 0; i < nSize; ++i) {
			// After each step number keeps only the lower digits, so nCurr is one decimal digit,
			// apart from the leading digit of a value too wide for nSize.
			int nCurr = (number / bCurr);
			// Columns run in reverse order within each half of the sheet: digit 3 gives column 1,
			// offset 16.
			int snc = 4 - nCurr % 5;
			int srxc = (snc) << 4;

			// The second cell of each column pair is used when baseNumber is 0 or when this digit
			// equals baseNumber's digit in the same place.
			if (baseNumber == 0)
				srxc += 8;
			else {
				int bCurr2 = (baseNumber / bCurr);
				if (bCurr2 == nCurr)
					srxc += 8;
				baseNumber -= (bCurr2 * bCurr);
			}
			// 960 is 12 rows of 80 pixels, so digits 0 to 4 come from the lower row of cells;
			// digit 3 ends at offset 16 + 8 + 960 = 984.
			if (nCurr < 5)
				srxc += 960;
			if (i != l) {
				// With no spacing sprite drawSprite draws nothing, so this only advances x by one.
				this.drawSprite(dg, spacingSprite, false, 0, 5, x++, yAlign, 1, 12, 0);
			} else if (spacingSprite != null) {
				this.drawSprite(dg, spacingSprite, false, 2, 5, x, yAlign, 3, 12, 0);
				x += 3;
			} else ++x;

			this.drawSprite(dg, digitSprite, false, srxc, 80, x, yAlign, 8, 12, 0);
			x += 8;
			number -= (nCurr * bCurr);
			bCurr /= 10;
		}
		this.drawSprite(dg, spacingSprite, false, 0, 5, x++, yAlign, 1, 12, 0);
	}

	/**
	 * Passes straight to drawPixels: the boolean is its transparency flag, index and element are
	 * the array offset and scan length, and the last int is its manipulation value, 0 here for no
	 * flip or rotation. A null source draws nothing.
	 */
	public void drawSprite(DirectGraphics dg, final short[] source, boolean gray, int index, int element, int xAnchor, int yAnchor, int width, int height, int cutoffParity) {
		if (source != null)
			dg.drawPixels(source, gray, index, element, xAnchor, yAnchor, width, height, cutoffParity, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Draws sprite 1 in the bottom-right corner and sprite 0 on a grid of three columns 13 pixels
	 * apart and rows 11 pixels apart. active 1 to 9 map to cells 0 to 8, 10 to cell 9, and 0 and
	 * 11 both to cell 11; active 5 lands at column 1, row 1, i.e. hudX + 16, hudY + 19. A negative
	 * value draws no highlight.
	 */
	public void drawHud(DirectGraphics dg, int active) {
		int hudX, hudY;
		hudX = this.gameCanvas.width - this.spriteSizes[1][0];
		hudY = this.gameCanvas.height - this.spriteSizes[1][1];
		this.drawSprite(dg, this.sprites[1], true, 0, this.spriteSizes[1][0], hudX, hudY, this.spriteSizes[1][0], this.spriteSizes[1][1], 0);
		if (active > -1) {
			if (active == 0) active = 11;
			if (active == 11) active = 12;

			--active;

			int xc2 = active % 3;
			int yc2 = active / 3;
			this.drawSprite(dg, this.sprites[0], false, 0, this.spriteSizes[0][0], hudX + 3 + 13 * xc2, hudY + 8 + 11 * yc2, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
		}
	}

	public void updateFrame() {

		// Steps the shared generator every tick, even while paused.
		randomInt(2);

		if (this.paused)
			return;

		switch (this.state) {

		case 0: // menu transition screen
			// Leaves on any key, or after 61 ticks, when frame first exceeds 120 at 122.
			if (this.consumeKeys() || (this.frame += 2) > 120)
				this.setState((byte) 1); // press any key

			break;

		case 4: // code selection screen

			// Once five keys are stored, waits 16 ticks or a key press, then saves the new code
			// and returns to the code menu.
			if (this.codeIndex >= 5 && (this.consumeKeys() || ++this.frame > 15)) { // change this wait time
				this.saveRecord();
				this.setState((byte) 3);
				return;
			}

			// Takes one key per tick, so several keys pressed together are entered on following
			// ticks.
			this.lastKey = (byte) this.pollKey();
			if (this.lastKey != -1) {

				boolean redundant = false;
				for (int i = 0; i < this.codeIndex; ++i)
					if (this.secretCode[i] == this.lastKey) {
						redundant = true;
						break;
					}

				// Keys already used in this code are ignored, as is flag index 12, keeping the
				// five entries distinct and within 0 to 11.
				if (!redundant && this.lastKey <= 11) {
					this.secretCode[this.codeIndex] = this.lastKey;
					// Keys 10 and 11 get names from the string table; the others show as their
					// number.
					String keyName = (this.lastKey == 10) ? StringTable.get(58) : ((this.lastKey == 11) ? StringTable.get(48) : String.valueOf(this.lastKey));
					String hint = StringTable.get(codeHintIds[this.codeIndex]);

					// With more slots left it renders the next prompt; after the fifth it clears
					// the image and restarts frame for the wait above.
					if (++this.codeIndex < 5) {
						this.images[0] = this.renderText(StringTable.format(20, new String[] {StringTable.get(instructionTextIds[this.codeIndex])}), 2, this.gameCanvas.width - 32, 0x000000, 0xFFFFFF);
						this.display.setCurrent(this.gameCanvas);
					} else {
						this.images[0] = null;
						this.frame = 0;
					}
					// The alert replaces the canvas, so the refresh at the end of this method is
					// skipped until the canvas is shown again.
					Alert al = new Alert(StringTable.get(19));
					al.setTimeout(1500);
					al.setType(AlertType.CONFIRMATION);
					al.setString(StringTable.format(22, new String[] {keyName, hint}));
					this.display.setCurrent(al);
				}
			}

	       break;

		case 7: // hi-score screen
		case 10:
			this.frame += 2;
			if (this.consumeKeys()) {
				// Leaving the score screen brings back the hasSave value kept aside on entry;
				// after a finished game it is 0.
				this.hasSave = this.savedHasSave;
				this.setState((byte) 1); // "press any key" returns to main menu
			}
			break;
			
		case 8: // help demonstration
			if (this.helpGameRunning)
				gameWorld.update();
			break;

		case 9: // continue
			this.gameWorld.update();
			break;

		case 11: // resume screen
			if (this.consumeKeys()) {
				// Sets the state directly, bypassing setState, so the world prepared for resuming
				// runs on without reset or start.
				this.state = 9;
			}
			break;

		}
		// Only the visible canvas is repainted; menus, forms and alerts need no refresh.
		if (this.display.getCurrent() == this.gameCanvas) {
			this.gameCanvas.refresh();
		}
	}

	/**
	 * Masks to 24 bits so the value is never negative, giving a result from 0 to limit - 1; limit
	 * must be positive.
	 */
	static int randomInt(int limit) {
		return (random.nextInt() & 0xFFFFFF) % limit;
	}

	/**
	 * Counts the non-null slots, which is how many lines wrapText filled.
	 */
	public int countLines(StringBuffer[] lines) {
		int ret = 0;
		for (int i=0; i<lines.length; ++i)
			if (lines[i] != null)
				++ret;
		return ret;
	}

	/**
	 * Splits text at spaces into lines at most lineCols pixels wide, measured in the medium
	 * proportional font; each line usually keeps a trailing space.
	 */
	public StringBuffer[] wrapText(String original, int lineCols) {
		int origLength = original.length();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		StringBuffer originalWord = new StringBuffer(32);
		// Capacity assumes at most 20 pixels per character, plus 5 spare slots.
		StringBuffer[] ret = new StringBuffer[origLength * 20 / lineCols + 5];
		int currentThing = 0;

		// Text that already fits leaves every slot null, so countLines gives 0 for it.
		if (font.stringWidth(original) > lineCols) {
			char[] origChars = original.toCharArray();

			int currentWordLength = 0;
			int currentLineLength = 0;
			int spaceWidth = font.charWidth(' ');

			for (int i = 0; i < origLength; ++i) {
				if (origChars[i] != ' ') {
					currentWordLength += font.charWidth(origChars[i]);
					originalWord.append(origChars[i]);
				}

				// A word ends at a space or at the last character, which was already added above.
				if (i == origLength - 1 || origChars[i] == ' ') {
					if (currentLineLength == 0) {
						ret[currentThing] = new StringBuffer();
					}

					// Example with lineCols 122 and a 4-pixel space: on a line at 90 pixels, a
					// 30-pixel word needs 124, so it goes to a new row.
					if (currentLineLength + spaceWidth + currentWordLength <= lineCols) {
						ret[currentThing].append(originalWord);
						ret[currentThing].append(' ');
						currentLineLength += currentWordLength + spaceWidth;
					} else { // word will surpass space limit
						if (currentWordLength > lineCols) { // word is too long
							// A word under two line widths starts on a fresh line before being
							// split; a longer one fills the current line first.
							if (currentWordLength < (lineCols << 1) && currentLineLength != 0) {
								++currentThing;
								currentLineLength = 0;
								ret[currentThing] = new StringBuffer();
							}

							// Splits character by character, opening a new line whenever the next
							// character would overflow.
							for (int l = 0; l < originalWord.length(); ++l) {
								char c = originalWord.charAt(l);
								int w = font.charWidth(c);
								if (currentLineLength + w <= lineCols) {
									ret[currentThing].append(c);
									currentLineLength += w;
								} else {
									++currentThing;
									ret[currentThing] = new StringBuffer();
									ret[currentThing].append(c);
									currentLineLength = w;
								}
							}

							// When no room is left for a space, the next word opens a new buffer,
							// because the line length is reset to 0.
							if (currentLineLength + spaceWidth <= lineCols) {
								ret[currentThing].append(' ');
								currentLineLength += spaceWidth;
							} else {
								++currentThing;
								currentLineLength = 0;
							}
						} else { // word is not too long, just create a new row
							if (currentLineLength == 0) {
								ret[currentThing] = new StringBuffer(originalWord.toString());
							}
							else
								ret[++currentThing] = new StringBuffer(originalWord.toString());
							currentLineLength = currentWordLength;
							// The space is added only when word plus space is strictly narrower
							// than the line.
							if (currentWordLength + spaceWidth < lineCols) {
								ret[currentThing].append(' ');
								currentLineLength += spaceWidth;
							}
						}
					}
					originalWord.delete(0, originalWord.length());
					currentWordLength = 0;
				}
			}
		}

		return ret;
	}

	/**
	 * Wraps text like wrapText, but from the slices of the original string and with the chosen
	 * font, then draws each line centred onto a new image lineCols wide filled with
	 * backgroundColor.
	 */
	public Image renderText(String original, int fontIndex, int lineCols, int textColor, int backgroundColor) {
		int origLength = original.length();
		Font font = this.fonts[fontIndex];
		// Capacity assumes no character is wider than W, plus 1 slot.
		StringBuffer[] ret = new StringBuffer[origLength * font.charWidth('W') / lineCols + 1];
		int currentThing = 0;

		if (font.stringWidth(original) > lineCols) {
			int spaceWidth = font.charWidth(' ');
			char[] origChars = original.toCharArray();

			int currentWordLength = 0;
			int currentLineLength = 0;
			int wordOriginPosition = 0;

			for (int i = 0; i < origLength; ++i) {
				if (origChars[i] != ' ') {
					currentWordLength += font.charWidth(origChars[i]);
				}

				if (i == origLength - 1 || origChars[i] == ' ') {
					// A single space goes between words on the same line; a word that does not fit
					// starts the next line.
					if (currentLineLength == 0) {
						ret[currentThing] = new StringBuffer();
					} else if (currentLineLength + currentWordLength + spaceWidth <= lineCols) {
						ret[currentThing].append(' ');
						currentLineLength += spaceWidth;
					} else {
						++currentThing;
						currentLineLength = 0;
						ret[currentThing] = new StringBuffer();
					}
					
					// the last word also includes the final character
					int wordEnd = (i == origLength - 1) ? i + 1 : i;

					for (int c = wordOriginPosition; c < wordEnd; ++c) {
						ret[currentThing].append(origChars[c]);
					}
					currentLineLength += currentWordLength;
					wordOriginPosition = i + 1;
					currentWordLength = 0;
				}
			}
		} else {
			ret[0] = new StringBuffer(original);
		}

		int oneHeight = font.getHeight();
		// Each line takes its font height plus 1 pixel, plus 1 pixel overall: three lines of a
		// 12-pixel font give 13 * 3 + 1 = 40.
		int totalHeight = (oneHeight + 1) * (currentThing + 1) + 1;
		Image retImg = Image.createImage(lineCols, totalHeight);
		Graphics ig = retImg.getGraphics();
		ig.setColor(backgroundColor);
		ig.fillRect(0, 0, lineCols, totalHeight);
		ig.setColor(textColor);
		ig.setFont(font);

		for (int i = 0; i <= currentThing; ++i) {
			String str;
			// Subtraction binds tighter than the shift, so x is (lineCols - width) / 2, centring
			// each line.
			ig.drawString(str = ret[i].toString(), lineCols - font.stringWidth(str) >> 1, i * (oneHeight + 1), Graphics.TOP | Graphics.LEFT);
		}

		return retImg;
	}

	/**
	 * Turns every pixel holding the marker value into 0, which has a zero alpha nibble in 4444
	 * ARGB and is therefore fully transparent.
	 */
	public void replaceMarker(short[] sprite) {
		int marker = 0xF482, replacement = 0x0000;
		for (int i = 0; i < sprite.length; ++i) {
			if (sprite[i] == (short) marker)
				sprite[i] = (short) replacement;
		}
	}

	/**
	 * Reads resource /i plus the index: width and height as ints, an unsigned colour count, that
	 * many 16-bit palette entries, then palette indices for every pixel. An IOException gives back
	 * null or a partly filled array.
	 */
	public short[] loadImage(int imageIndex, int[] spriteSizes, short[] output) {
		short[] ret = null;
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/i" + imageIndex));
			int width = dis.readInt();
			int height = dis.readInt();
			// Treats the count byte as unsigned, 0 to 255.
			int numberOfColors = (dis.readByte() << 24) >>> 24;
			short[] colors = new short[numberOfColors];
			for (int i = 0; i < numberOfColors; ++i)
				colors[i] = dis.readShort();

			// Reuses the caller's array only when its length matches exactly; otherwise a new one
			// is allocated.
			if (output != null && output.length == width * height)
				ret = output;
			else
				ret = new short[width * height];
			
			// Up to 16 colours pack two pixels per byte, low nibble first: byte 0x3A gives colours
			// 10 then 3. With an odd pixel count the last pixel stays 0.
			if (numberOfColors <= 16) {
				for (int i = 0; i < ret.length >> 1; ++i) {
					int color = dis.readByte() & 0xFF;
					
					ret[i<<1] = colors[color & 0x0F];
					ret[(i<<1)+1] = colors[(color>>4) & 0xF];
				}
			} else {
				for (int i = 0; i < ret.length; ++i) {
					ret[i] = colors[dis.readByte() & 0xFF];
				}
			}

			// Sizes are written only after all pixels were read, so a failed load leaves the
			// caller's sizes as they were.
			if (spriteSizes != null) {
				spriteSizes[0] = width;
				spriteSizes[1] = height;
			}
			dis.close();
		} catch (IOException e) {}
		return ret;
	}
}
