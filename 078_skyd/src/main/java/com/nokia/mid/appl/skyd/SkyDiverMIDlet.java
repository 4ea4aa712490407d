/*
 * Runs a sky-diving game on the MIDP platform with Nokia extensions. The MIDlet owns the display,
 * a timer task, key flags, sounds, sprites and the saved record. Screen changes go through
 * setScreen, which frees per-screen resources, builds the new screen and records screenId. update
 * advances the current screen and paintScreen draws it, handing play, the resume prompt and help
 * demos to PlayScene. Menus and help forms send their commands to commandAction. Scores, the five
 * chosen key codes and, when saveState is 1, the running game are written to one RMS record by
 * saveGame and read back in the same order by loadGame.
 */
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

//-------------------------------------
public class SkyDiverMIDlet 
extends MIDlet
implements GlobalDefs, CommandListener 
{
	// --- FIELDS ----------------------
	//-------------------------------------
	public String menuLabels[];

	
	//-------------------------------------
	int fontHeights[];
	
	/** True when all instructions are shown on a single form. */
	private boolean showAllInstructions;
	//-------------------------------------
	
	
	/** The game canvas. */
	public SkyDiverCanvas canvas;
	
	
	/**
	 * Game logic and rendering for play, resume and help demos. It is created only in the first
	 * startApp, so it is null before that.
	 */
	public PlayScene                game;	

	/**
	 * Scheduled on timer every 100 ms from the first startApp until destroyApp cancels the timer.
	 */
	private SkyDiverTask task;
	
	private Timer timer;
	
	/** The Display object manages MIDlet's user interface. */
	private Display display;
	
	/** Signals that this application is currently paused. */
	boolean paused = true;
	
	/** Random number generator. */
	private static Random                random = new Random();
	
	/** Key flags, cleared when consumed. */
	public boolean[] keyFlags;
	
	/** Currently shown screen. */
	public int screenId = -1;
	
	/** Frame counter for screen animations.	*/
	int frame;
	
	/**
	 * String resource ids of the nine help pages, in display order. showHelp also uses the page
	 * index itself to pick the demo pages 3 to 6.
	 */
	public static final int[]  instructionIndices = {0,1,2,3,4,5,6,7,8};
	
	/** String resource indices for key names/hints. */
	public static final int  keyNameIds[] = { 60, 23, 35, 49, 25 };
	/**
	 * Indexed by codeLength (0 to 4) while keys are chosen, so both tables need one entry per slot
	 * of codes.
	 */
	public static final int  keyHintIds[] = { 61, 24, 36, 50, 26 };
	
	/**
	 * Key-selection state. codeLength counts keys chosen so far (0 to 5), lastKey holds the key
	 * taken in this update or -1, and entering is 1 from the start of selection until the fifth
	 * key is stored.
	 */
	byte codeLength, lastKey, entering;
	/**
	 * Picks which of the two default key sets is used, both in the constructor and when defaults
	 * are restored.
	 */
	boolean lowRes;
	/**
	 * Five key indices, one per action slot in keyNameIds order, stored in the save record as
	 * single bytes.
	 */
	public byte codes[], defaultCodes[];
	
	
	
	/**
	 * Per-screen images. setScreen clears them on every change except a change to screen 6.
	 */
	Image                images[] = new Image[3];
	
	/** Texts to be drawn on screen.	*/
	String               texts[] = new String[3];
	
	
	/** Pixel data of the loaded sprites. */
	short                       sprites[][] = new short[5][];
	
	/** dimensions of each sprite.	*/
	int                         spriteSizes[][] = new int[5][2];
	
	// --- State saving.
	/**
	 * Reads the saved record. */
	ByteArrayInputStream         input;
	
	/**
	 * Used to save game state in RMS. */
	ByteArrayOutputStream        output;
	
	/**
	 * saveState is 0 with nothing to resume, 1 while a game can be resumed, and 2 while the
	 * high-score screen or a help demo runs. previousSaveState holds the value to restore after
	 * state 2.
	 */
	public int                   highScore, lastScore, saveState, previousSaveState;
	
	/**
	 * Rebuilt by setScreen each time a list screen (1, 2 or 3) is shown.
	 */
	private List                  menu;
	
	/**
	 * okCommand is attached to every list and form and leaves the current screen. backCommand is
	 * attached only to paged help forms and advances to the next page.
	 */
	private Command               okCommand, backCommand;
	
	/**
	 * Small, medium and large proportional fonts, indexed 0 to 2 as in fontHeights and
	 * createTextImage.
	 */
	public Font fonts[];
	
	// -- Long instructions display parameters.	
	private byte                 helpPage;
	
	/**
	 * Wrapped lines of the current help page. Trailing entries stay null.
	 */
	private StringBuffer         helpLines[];
	
	/**
	 * Index of the first help line for the next form. It moves in steps of five.
	 */
	private int                  helpLine;
	
	/**
	 * True while a help demo runs on the canvas in place of a help form.
	 */
	boolean inHelpPage;
	
	Form                          form;

	/** Sound effects loaded from the /s resource. */
	Sound sounds[] = new Sound[9];
	// -------------------------------------
	
	int[]                        powersOfTen = { 1, 10, 100, 1000, 10000 };
	
	// --- METHODS ---------------------
	/** Creates objects to be used through database. */
	public SkyDiverMIDlet() {
		// The property is compared case-insensitively. Only "many" selects paged help; a missing
		// or other value shows all instructions on one form.
		String instructions = getAppProperty("Instruction-Layout");
		
		if (instructions != null && instructions.toLowerCase().equals("many")) {		
			showAllInstructions = false;
		}
		else {
			showAllInstructions = true;
		}

		
		// Strings are read first because the commands and list titles below also use Strings.get.
		initStrings();
		// -- Get Display object for our MIDlet.
		display = Display.getDisplay (this);
		
		// -- Setup MIDlet's canvas.
		canvas = new SkyDiverCanvas (this);
		
		timer = new Timer();		
	
		// The task is only created here; startApp schedules it.
		task = new SkyDiverTask (this ); 
		
		// One flag per key index 0 to 12. consumeAnyKey and consumeKey scan all thirteen.
		keyFlags = new boolean[13];
		
		codes = new byte[5];
		// The default key codes depend on this flag. With it false, slots 0 to 4 receive 2, 8, 4,
		// 6 and 5.
		lowRes = canvas.isCheatComboActive();
		codes[1] = lowRes ? (byte)5 : (byte)8;
		codes[0] = lowRes ? (byte)2 : (byte)2;
		codes[2] = lowRes ? (byte)1 : (byte)4;
		codes[3] = lowRes ? (byte)3 : (byte)6;
		codes[4] = lowRes ? (byte)6 : (byte)5;
		// Save a default copy.
		defaultCodes = new byte[codes.length];
		// The copy keeps the defaults chosen above, because loadGame may later overwrite codes.
		for (int i = 0; i < defaultCodes.length; i++) {
			defaultCodes[i] = codes[i];
		}

		fonts = new Font[3];

		//-------------------------------------
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
		//-------------------------------------
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		
		okCommand = new Command(Strings.get(11), Command.BACK, 1);
		backCommand = new Command(Strings.get(37), Command.OK, 1);

			
		fontHeights = new int[3];
		// Cached heights of the three fonts, in the same order as fonts.
		fontHeights[0] = fonts[0].getHeight();
		fontHeights[1] = fonts[1].getHeight();
		fontHeights[2] =  fonts[2].getHeight();
		collectGarbage();
	}
	
	/** Triggers platform GC. */
	public void collectGarbage () {
		System.gc();
	}

		public void initStrings() {
			menuLabels = new String[16];
			
			menuLabels[0] = Strings.get(13);
			menuLabels[1] = Strings.get(33);
			menuLabels[2] = Strings.get(58);
			menuLabels[3] = Strings.get(9);
			menuLabels[4] = Strings.get(45);
			menuLabels[5] = Strings.get(56);
			menuLabels[6] = Strings.get(12);
			menuLabels[7] = Strings.get(28);
			menuLabels[8] = Strings.get(46);
			menuLabels[9] = Strings.get(10);
			menuLabels[10] = Strings.get(27);
			menuLabels[11] = Strings.get(14);
			menuLabels[12] = Strings.get(53);
			menuLabels[13] = Strings.get(41);
			menuLabels[14] = Strings.get(52);
			menuLabels[15] = Strings.get(51);
		}

	/**
	 * Indicates that the user pressed any key.
	 * @return Returns true if any key flag was set; clears all key flags.
	 */
	public boolean consumeAnyKey() {
		// Every flag is cleared, not just the first one set, so several keys held together count
		// as one press.
		boolean pressed = false;
		for (int i = 0; i < 13; i++) {
			pressed |= keyFlags[i];
			keyFlags[i] = false;	// Clear the key-up input.
		}
		return pressed;
	}
	
	/**
	 * Returns the highest set index and clears all flags. With flags 3 and 7 set it returns 7, and
	 * key 3 is lost. Returns -1 when no flag is set.
	 */
	public int consumeKey() {
		int key = -1;
		for (int i = 0; i < 13; i++) {
			if (keyFlags[i]) {
				key = i;
			}
			keyFlags[i] = false;	// Clear the key-up input.
		}
		return key;
	}
	
	// -- MIDlet lifecycle methods.
	/** 
	 * Starts or resumes the game; on first start loads sounds and the saved state. */
	public void startApp() {
		// -- First time the application session becomes active.
		if (screenId == -1) {	
			try {
				// Sets light 0 to level 100 through the Nokia device API.
				DeviceControl.setLights(0,100);
				InputStream pcm = getClass().getResourceAsStream ("/s");

				// Each sound is stored as a little-endian 16-bit length followed by its data.
				for (int i = 0; i < sounds.length; i++) {
					// The two bytes are combined low byte first. Bytes 0x10 then 0x02 give 0x0210,
					// a 528-byte buffer.
					byte[] soundBuffer = new byte[(short)(pcm.read() | ((pcm.read()&0xFF)<<8))];
					
					// readFully waits until the whole sound is read and throws at end of stream. A
					// throw ends loading through the catch and leaves the later sounds null.
					new DataInputStream(pcm).readFully(soundBuffer);
					
					sounds[i] = new Sound(soundBuffer, Sound.FORMAT_TONE);
					sounds[i].init(soundBuffer, Sound.FORMAT_TONE);
				}
				pcm.close();
			} catch (Exception e) {
			}
			
			// Created after the sounds and before loadGame, so saved state can be handed to it.
			game = new PlayScene(this);
			
			// resetGame runs before loadGame, so a saved game is restored into an initialised
			// PlayScene.
			resetGame();
			loadGame();
			
			// -- Start up the tasks, once: a TimerTask cannot be scheduled again on resume.
			timer.schedule (task, 0, 100);
		}	
		
		// Every start and every resume returns to the title animation at screen 0.
		setScreen((byte) 0);
		
		// -- Display starts game.
		display.setCurrent (canvas);
		// -- Currently active, but not paused app.
		paused = false;		
	}
	
	/**
	 * Reads record 1 of the SkyDiver store. The first byte must be 25; otherwise the record is
	 * ignored and current values stay. The order matches saveGame: marker, high score, last score,
	 * five key bytes, saveState, then game state when saveState is 1. A missing store makes
	 * openRecordStore throw, which is swallowed and leaves the defaults.
	 */
	public void loadGame() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("SkyDiver", false);
			input = new ByteArrayInputStream(recordStore.getRecord(1));
			recordStore.closeRecordStore();			
			if (readUnsignedByte() ==  25) { 
				highScore = readInt();
				lastScore = readInt();
				for (int i = 0; i < 5; i++) {
					codes[i] = (byte)readUnsignedByte();
				}
				saveState = readInt();
				if (saveState == 1) {
					game.loadState();
				}
			}
			input.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns one byte of input as 0 to 255. At end of stream read returns -1, which the mask
	 * turns into 255; an exception yields 0.
	 */
	public int readUnsignedByte() {
		int i = 0;
		try {
			i = input.read()&255;
		} catch (Exception e)  {
		}
		return i;		
	}
	
	/**
	 * Big-endian: bytes 0x00 0x00 0x01 0x2C give 300. Operands are evaluated left to right, so the
	 * four reads happen in stream order.
	 */
	public int readInt() {
		return (readUnsignedByte()<<24) + (readUnsignedByte()<<16) + (readUnsignedByte()<<8) + readUnsignedByte();
	}
	
	/**
	 * Big-endian 16 bits cast to short, so bytes 0xFF 0xFE give -2.
	 */
	public short readShort() {
		return (short)((readUnsignedByte()<<8) + readUnsignedByte());
	}
	
	/**
	 * Reads a length-prefixed array, an int count followed by that many ints, matching
	 * writeIntArray.
	 */
	public int[] readIntArray() {
		int[] i = new int[readInt()];
		for (int ii = 0; ii < i.length; ii++) {
			i[ii] = readInt();
		}
		return i;
	}

	/**
	 * Reads three nested int length prefixes, then the shorts of each innermost array, matching
	 * writeShortArray3.
	 */
	public short[][][] readShortArray3() {
		short[][][] i = new short[readInt()][][];
		for (int ii = 0; ii < i.length; ii++) {
			i[ii] = new short[readInt()][];
			for (int iii = 0; iii < i[ii].length; iii++) {
				i[ii][iii] = new short[readInt()];
				for (int iiii = 0; iiii < i[ii][iii].length; iiii++) {
					i[ii][iii][iiii] = readShort();
				}
			}
		}

		return i;
	}
	
	/** Initializes the game objects. Called once per application.  */
	public void resetGame() {		
		game.initSprites();	
	}

	
	/**
	 * Suspends the game and saves its state. Called by Application Management Software, when there is an incoming interruption, such as a phone call.
	 */
	public void pauseApp () {
		// The paused flag makes repeated pause calls save only once; startApp clears it.
		if (!paused) {
			paused = true;
			saveGame();
		}
	}
	
	/**
	 * Clears pending key flags. A release during play (9) or the resume prompt (11) goes to screen
	 * 12, which saves and opens the main menu.
	 */
	public void onKeyReleased() {
		consumeAnyKey();
		if (screenId == 9 || screenId == 11) {	
			setScreen((byte) 12);
		}
	}
	
	/**
	 * Replaces the whole store: it deletes it, recreates it and adds one record, which in a new
	 * store gets id 1 as loadGame expects. The data is built in output by the write methods and
	 * game.saveState, then stored in one addRecord call. Any failure is swallowed.
	 */
	public void saveGame() {
		// While a saved game is hidden by state 2, the stored record already holds it.
		if (saveState == 2 && previousSaveState == 1) {
			return;
		}
		try {
			// Deleting throws when no store exists yet; the exception is ignored.
			RecordStore.deleteRecordStore("SkyDiver");
		}
		catch (Exception e) {
		}
		
		collectGarbage();
		
		// Open a new record store
		try {
			RecordStore recordStore = RecordStore.openRecordStore("SkyDiver", true);		
							
			// - Start writing the data to be saved.			
			output = new ByteArrayOutputStream();
		
			// 25 marks the record layout that loadGame accepts.
			writeByte(25);
			writeInt(highScore);
			writeInt(lastScore);
			for (int i = 0; i < 5; i++) {
				writeByte(codes[i]);
			}
			writeInt(saveState);
			// Game state follows only while a game can be resumed, matching the check in loadGame.
			if (saveState == 1) {
				game.saveState();
			}			
			
			output.close();
			byte[] b = output.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			recordStore.closeRecordStore();
			
		} catch (Exception e) {	
		}
	}
	
 	/**
 	 * Writes only the low 8 bits of i, as OutputStream.write does. Errors are ignored.
 	 */
 	public void writeByte(int i) {
		try {
			output.write(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Big-endian, most significant byte first: 300 is written as 0x00 0x00 0x01 0x2C.
	 */
	public void writeInt(int i) {
		writeByte(i>>24);
		writeByte(i>>16);
		writeByte(i>>8);
		writeByte(i);
	}
	
	/**
	 * High byte then low byte: -2 becomes 0xFF 0xFE, which readShort reads back.
	 */
	public void writeShort(short i) {
		writeByte(i>>8);
		writeByte(i);
	}
	
	public void writeIntArray(int[] i) {
		writeInt(i.length);
		for (int ii = 0; ii < i.length; ii++) {
			writeInt(i[ii]);
		}
	}

	public void writeShortArray3(short[][][] i) {
		writeInt(i.length);
		for (int ii = 0; ii < i.length; ii++) {
			writeInt(i[ii].length);
			for (int iii = 0; iii < i[ii].length; iii++) {
				writeInt(i[ii][iii].length);
				for (int iiii = 0; iiii < i[ii][iii].length; iiii++) {
					writeShort(i[ii][iii][iiii]);
				}
			}
		}
	}	
	
	/**
	 * Saves a running game, stops the timer and ends the MIDlet. */	
	public void destroyApp(boolean unconditional) {
		// With a resumable game, pauseApp saves unless the app is already paused, in which case
		// the earlier pause already saved. Otherwise saveGame runs directly.
		if (saveState == 1) {
			pauseApp();
		}
		else {
			saveGame();
		}
		// Cancelling the timer stops the scheduled task before the MIDlet ends.
		timer.cancel();
		notifyDestroyed();
	}
		
	public void playSound(int n) {
		// Any playing sound is stopped first, so at most one plays. An index of 9 or more only
		// stops sounds.
		stopSounds();
		if (n >= sounds.length) return;

		// Plays the sound once.
		sounds[n].play(1);
	}
	
	public void stopSounds() {
		for (int i = 0; i < sounds.length; i++) {
			// Each sound is checked by its state, so only the ones playing are stopped.
			if (sounds[i].getState() == Sound.SOUND_PLAYING) {
				sounds[i].stop();
			}
		}
	}
	
	/**
	 * screenId is set last, so each case still sees the previous screen in screenId. Images
	 * survive only a change to screen 6, and texts only changes to 4, 5 and 6. Sprites are always
	 * dropped and garbage collected before new ones load.
	 */
	public void setScreen(byte screenIdx) {
		frame = 0;

		if (screenIdx != 6) { 
			for (int i = 0; i < images.length; ++i) images[i] = null;
		}
		if (screenIdx != 6 && screenIdx != 5 && screenIdx != 4) {
			for (int i = 0; i < texts.length; ++i) texts[i] = null;
		}

		
		for (int i = 0; i < sprites.length; ++i) sprites[i] = null;
		collectGarbage();
		
		
		switch (screenIdx) {
			case 0:	// Title animation.
				// paintScreen case 0 scrolls sprite 1 and overlays sprite 0.
				sprites[0] = loadSprite (23, spriteSizes[0], null);
				sprites[1] = loadSprite (22, spriteSizes[1], null);
				break;
			case 12:	// Pause: save, then main menu.
				// screenIdx becomes 1, so screenId ends as the main menu.
				screenIdx = 1;
				saveGame();
				// Fall through to main menu.
			case 1:
				
				menu = new List (Strings.get(59), List.IMPLICIT);

				// The resume item appears only when a game is resumable; commandAction shifts the
				// selected index so items keep the same meanings.
				if (saveState == 1) {
					menu.append(Strings.get(15), null);
				}
				menu.append(Strings.get(38), null);
				menu.append(Strings.get(42), null);
				menu.append(Strings.get(29), null);
				menu.append(Strings.get(31), null);
				
				// Coming back from options (2), high score (7) or help (8) reselects the item that
				// opened that screen, one position lower when the resume item is absent.
				if (screenId == 2) {
					menu.setSelectedIndex(1+(saveState == 1?1:0), true);
				}
				else if (screenId == 7) {
					menu.setSelectedIndex(2+(saveState == 1?1:0), true);
				}
				else if (screenId == 8) {
					menu.setSelectedIndex(3+(saveState == 1?1:0), true);
				}
				menu.addCommand(okCommand);
				menu.setCommandListener(this);	
				display.setCurrent(menu);	
				break;
			case 2:
				menu = new List (Strings.get(43), List.IMPLICIT);
				menu.append(Strings.get(16), null);
				
				
				menu.addCommand(okCommand);
				menu.setCommandListener(this);
				display.setCurrent(menu);
				break;
			case 3:
				menu = new List (Strings.get(17), List.IMPLICIT);
				menu.append(Strings.get(48), null);
				
				menu.append(Strings.get(20), null);
				// Returning from key selection highlights the Select item.
				if (screenId == 4) {
					menu.setSelectedIndex(1, true);
				}
				
				menu.addCommand(okCommand);
				menu.setCommandListener(this);
				display.setCurrent(menu);
				break;
			case 4:	// Key selection.
				consumeAnyKey();
				// Prompt for the current slot, which commandAction reset to 0, in the large font,
				// black on white and 96 pixels wide.
				images[0] = createTextImage(Strings.get(19, 
						new String[] {Strings.get(keyNameIds[codeLength])}), 2, 
						96, 0, 0xFFFFFFFF);

				display.setCurrent(canvas);
				break;
			case 9:	// New game.
				consumeAnyKey();
				
				// newGame and startRound set up play. saveState 1 makes later saves include game
				// state and adds the resume item to the menu.
				game.newGame();
				game.startRound();
				
				saveState = 1;
				
				display.setCurrent(canvas);
				break;
			case 7:	// High score.
				
				// lastScore is cleared so this screen shows only the high-score line.
				lastScore = 0;
				// A new one-element array replaces texts and holds the title string.
				texts = new String[1];
				texts[0] = Strings.get(30);
				sprites[0] = loadSprite (17, spriteSizes[0], null);
				sprites[1] = loadSprite (5, spriteSizes[1], null);
				sprites[2] = loadSprite (0, spriteSizes[2], null);
				// Marker pixels in the two animated sprites become transparent. Sprite 2 holds the
				// digit glyphs for drawNumber.
				clearMarkers (sprites[0]);
				clearMarkers (sprites[1]);
				
				// saveGame writes nothing while state is 2 and a game was resumable. update
				// restores the value on the next key.
				previousSaveState = saveState;
				saveState = 2;
				consumeAnyKey();
				display.setCurrent(canvas);
				break;
			case 10:	// Game over.
				// The game is over, so nothing can be resumed. texts[0] was cleared above and is
				// set only for a new high score.
				saveState = 0;
				previousSaveState = 0;
				// A new high score also zeroes lastScore, so only one number line is drawn. A
				// score of 900 over a high score of 700 shows 900 alone, while a score of 500
				// shows 700 and 500.
				if (game.score > highScore) {
					texts[0] = Strings.get(29);
					highScore = game.score;
					lastScore = 0;
				}
				else {
					lastScore = game.score;
				}
				// Saved before the sprites load, with saveState 0, so the record holds scores
				// only.
				saveGame();
				sprites[0] = loadSprite (17, spriteSizes[0], null);
				sprites[1] = loadSprite (5, spriteSizes[1], null);
				sprites[2] = loadSprite (0, spriteSizes[2], null);
				clearMarkers (sprites[0]);
				clearMarkers (sprites[1]);
				
				display.setCurrent(canvas);
				break;
			case 11:	// Resume a saved game.
				// paintScreen draws the message over the game. update returns to play (screen 9)
				// on the next key without calling setScreen, so these objects stay.
				texts = new String[1];
				texts[0] = Strings.get(44);
				game.activate();
				consumeAnyKey();
				display.setCurrent(canvas);
				break;
			//-------------------------------------
			case 8:	// Instructions.
				// -1 tells showHelp to start at the first page and record the save state.
				helpPage = -1;
				
				// Paged help loads sprites 12 and 11 into slots 0 and 1; the single-form layout
				// needs none.
				if (!showAllInstructions) {
					sprites[0] = loadSprite (12, spriteSizes[0], null);
					sprites[1] = loadSprite (11, spriteSizes[1], null);
				}
				
				showHelp();
				break;
			default:
		}
		
		screenId = screenIdx;
	}
	
	/** Respond to Command events. */
	public void commandAction(Command c, Displayable d) {
		// okCommand exits the app from the main menu, goes from key options (3) back to options
		// (2), leaves help from screen 8, and otherwise returns to the main menu.
		if (c == okCommand) {
			switch(screenId) {
			case 1: 
				destroyApp(true);
				notifyDestroyed();
				//-------------------------------------
				break;
			case 3:
				setScreen((byte) 2);
				break;
			case 8:
				exitHelp();
				break;
			default:
				setScreen((byte) 1);
				break;
			}
		}
		// Only paged help forms carry this command. Each press shows the next five lines or the
		// next page.
		if (c == backCommand) {
			showHelp();
		}
		if (c == List.SELECT_COMMAND) {
			int index = ((List)d).getSelectedIndex();
			if (screenId == 1) {
				// Without the resume item the list is one shorter, so the index is raised by one:
				// 0 resume, 1 new game, 2 options, 3 high score, 4 help. With no saved game, the
				// first item, index 0, becomes 1 and starts a new game.
				if (saveState != 1) {
					++index;	
				}
				if (index == 0) {
					setScreen((byte) 11);
				}
				else if (index == 1) {
					setScreen((byte) 9);
				}
				else if (index == 2) {
					setScreen((byte) 2);
				}
				else if (index == 3) {
					setScreen((byte) 7);
				}
				else if (index == 4) {
					setScreen((byte) 8);
				}
			}
			else if (screenId == 2) {
				if (index == 0) {
					setScreen((byte) 3);
				}
			}
			else if (screenId == 3) {
				// Restores the default key set, saves it, and confirms with a 1.5 second alert.
				if (index == 0) {	// Default.
					codes[1] = lowRes ? (byte)5 : (byte)8;
					codes[0] = lowRes ? (byte)2 : (byte)2;
					codes[2] = lowRes ? (byte)1 : (byte)4;
					codes[3] = lowRes ? (byte)3 : (byte)6;
					codes[4] = lowRes ? (byte)6 : (byte)5;
					Alert alert = new Alert(Strings.get(18));
					alert.setTimeout(1500);
					alert.setType(AlertType.CONFIRMATION);
					alert.setString(Strings.get(34));
					saveGame();
					display.setCurrent(alert);
				}
				else {	// Select.
					// Key entry starts from slot 0; update case 4 fills codes from the keys
					// pressed.
					codeLength = 0;
					lastKey = -1;
					entering = 1;
					setScreen((byte) 4);
				}
			}
		}
	}
	
	/**
	 * Shows the instructions, on one form or page by page.
	 */
	public void showHelp() {
		// saveState is remembered only at the start of help, before any demo sets it to 2.
		if (helpPage == -1) {
			previousSaveState = saveState;
		}

		
		// Single-form layout: all nine instruction strings, separated by blank lines, with
		// okCommand only.
		if (showAllInstructions) {
			StringBuffer instructions = new StringBuffer();
			for (int i = 0; i < instructionIndices.length; ++i) {
				instructions.append(Strings.get(instructionIndices[i]));
				instructions.append("\n\n");
			}

			form = new Form(Strings.get(32));
			form.addCommand(okCommand);
			form.setCommandListener (this);
			form.append(instructions.toString());
			display.setCurrent(form);
			return;
		}

		// Pages 3 to 6 end with a game demonstration.
		if (!inHelpPage) {
			// After the last lines of pages 3 to 6, the next call starts demo 1 to 4 (helpPage
			// minus 2) on the canvas and returns. The call after that stops the demo and moves on.
			if (helpPage == 3 || helpPage == 4 || helpPage == 5 || helpPage == 6) {
				if (helpLine >= countLines(helpLines)) {
					// Page 3 holds the first demo, so saveState is recorded only there. Later
					// pages would record the 2 set here.
					if (helpPage == 3) previousSaveState = saveState;
					saveState = 2;
					inHelpPage = true;
					consumeAnyKey();
					game.startDemo(helpPage-2);	
					display.setCurrent (canvas);
				}
			}
			if (inHelpPage) return;
		}
		else {
			inHelpPage = false;
			game.stopDemo();
		}
		
		// A page is wrapped into 122-pixel lines when first shown. Once all its lines have been
		// shown, the next page is wrapped, and moving past page 8 leaves help.
		if (helpPage == -1) {
			helpLine = 0;			
			helpPage = 0;		
			helpLines = wrapText(Strings.get(instructionIndices[helpPage]), 122);
		}
		else if (helpLine >= countLines(helpLines)) {

			++helpPage;
			if (helpPage >= instructionIndices.length) {
				exitHelp();
				return;
			}
			helpLine = 0;
			helpLines = wrapText(Strings.get(instructionIndices[helpPage]), 122);

		}

		form = new Form(Strings.get(32));
		// Add the two commands
		form.addCommand(backCommand);		
		form.addCommand(okCommand);
		
		// Set up this Displayable to listen to command events
		form.setCommandListener (this);
		// Each form shows up to five lines from helpLine and skips indices past the page. A page
		// of 7 lines is shown as 5 lines, then 2.
		for (int i = helpLine; i < helpLine + 5; i++) {
			if (i < countLines(helpLines)) {
				form.append(helpLines[i].toString() + '\n');
			}
		}
		
		// helpLine may pass the line count, which triggers the next page or demo on the following
		// call.
		helpLine += 5;
		
		display.setCurrent (form);
	}
	
	/**
	 * Restores the save state held before help. When a game was resumable, loadGame reloads it,
	 * since a demo may have run on the same PlayScene; then the main menu opens.
	 */
	public void exitHelp() {
		helpPage = 0;
		saveState = previousSaveState;

		if (saveState == 1) {
			loadGame();
		}
		setScreen ((byte) 1);
	}
	
	
	/** Renders the current screen. */
	public void paintScreen(Graphics g) {
		// Draws according to screenId; screens without a case draw nothing here.
		switch (screenId) {
			case 9:
				game.paint(g);
				break;		
			case 0: {	// Title animation.
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				
				g.setColor(0xFF207AC8);
				g.fillRect(0, 0, 96, 65);

				// Vertical wrap-around scroll of sprite 1: rows c to the end are drawn first and
				// rows 0 to c-1 below them. With height 40 and frame 50, c is 10 and m is 30, so
				// rows 10 to 39 fill the top and rows 0 to 9 follow. The offset c times the width
				// skips c rows.
				int c, m, y;
				c = frame % spriteSizes[1][1];
				m = spriteSizes[1][1] - c;
				y = spriteSizes[1][1] - m;
				if (sprites[1] != null) drawSprite(dg, sprites[1], false, c * spriteSizes[1][0], spriteSizes[1][0], (96 - spriteSizes[1][0])>>1,(65 - spriteSizes[0][1])>>1, spriteSizes[1][0], m, 0);
				if (sprites[1] != null) drawSprite(dg, sprites[1], false, 0, spriteSizes[1][0], (96 - spriteSizes[1][0])>>1,((65 - spriteSizes[0][1])>>1) + m, spriteSizes[1][0], y, 0);
				// Sprite 0 is drawn last, with transparency, centered over the scroll.
				if (sprites[0] != null) drawSprite(dg, sprites[0], true, 0, spriteSizes[0][0], (96 - spriteSizes[0][0])>>1,(65 - spriteSizes[0][1])>>1, spriteSizes[0][0], spriteSizes[0][1], 0);
				break; }
		 	case 4:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 96, 65);
				if (images[0]  != null) g.drawImage(images[0], (96-images[0].getWidth())>>1, (65-images[0].getHeight())>>1, Graphics.TOP|Graphics.LEFT);
				break;
			case 11:
				game.paint(g);
				g.setColor(0xFFFFFFFF);
				// -- Message over the paused game.
				g.setFont(fonts[2]);
				// The message sits two large-font lines plus 2 pixels above the bottom edge,
				// centered horizontally.
				g.drawString(texts[0], 96>>1, 65-(fonts[2].getHeight()<<1)-2, Graphics.TOP|Graphics.HCENTER);
				break;
			case 7:
			case 10: {
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				g.setColor(0xFF33BB55);
				g.fillRect(0, 0, 96, 65);
				g.setColor(0x0);
				if (texts[0] != null) {
					g.setFont(fonts[2]);
					g.drawString(texts[0], 96>>1, 2, Graphics.TOP|Graphics.HCENTER);
				}
				// -- High score and last score.				
				g.fillRect(0, 65-23, 96, 7);
				// The high score is centered at y 42 on a 7-pixel bar; a last score above zero is
				// drawn the same way at y 56.
				drawNumber(dg, highScore, 0, 96>>1, 65-23, sprites[2], null, 5);		
				if (lastScore > 0) {
					g.fillRect(0, 65-9, 96, 7);
					drawNumber(dg, lastScore, 0, 96>>1, 65-9, sprites[2], null, 5);
				}
				
				int jetX, jetY;
				// Both sprites are four-frame strips. The frame column is a quarter of the width
				// times (frame/2 mod 4), so it changes every two updates. jetX runs from -20 to
				// 115 and then wraps, because frame grows by 2 per update; jetY is 42 minus the
				// sprite height.
				jetX = frame % (96 + 40) - 20;
				jetY = (65/3<<1) - spriteSizes[0][1];
				drawSprite(dg, sprites[0], true, spriteSizes[0][0]/4 * ((frame>>1) % 4), spriteSizes[0][0], jetX, jetY, spriteSizes[0][0]/4, spriteSizes[0][1], 0);		
				// Sprite 1 is drawn 12 pixels plus one frame width to the left, bottom-aligned
				// with sprite 0.
				drawSprite(dg, sprites[1], true, spriteSizes[1][0]/4 * ((frame>>1) % 4), spriteSizes[1][0], jetX - spriteSizes[1][0]/4 - 12, jetY + spriteSizes[0][1] - spriteSizes[1][1], spriteSizes[1][0]/4, spriteSizes[1][1], 0);
				
				g.setColor(0x0FFDC1BF);
				
				// Per-frame vertical offsets for both ends of the connecting line, indexed by the
				// same animation frame.
				int[] frameJetY = new int[] {5,3,1,1};
				int[] frameBalloonY = new int[] {12,11,12,13};
				g.drawLine(jetX - 12, jetY + spriteSizes[0][1] - spriteSizes[1][1] + frameJetY[(frame>>1)%4], jetX + 1, jetY + frameBalloonY[(frame>>1)%4]);
				}
				break;		
			case 8:
				// During a help demo the game draws itself; help forms need no canvas drawing.
				if (inHelpPage) game.paint(g);
				break;
			//-------------------------------------
		default:
		}		
	}
	
	/** Draws a number with the digit glyphs of the given sprite. */
	public void drawNumber(DirectGraphics dg, int number, int number2, int x, int y, short[] image, short[] separator, int maxDigits) {
		int currentNumber, currentNumber2;
		// Negative values are drawn as zero.
		if (number < 0) number = 0;
		// -- Most significant digit will start with.
		int power = powersOfTen[maxDigits-1];
		int separatorIdx = maxDigits - 3;
		// The start moves left by half the width: for 5 digits, (4*5+1+1)>>1 gives 11 pixels.
		x -= (4*maxDigits+1+(maxDigits>2?1:0))>>1;
		for (int i = 0; i < maxDigits; i++) {
			currentNumber = number / power;
			
			// Glyphs are 3 pixels wide in a strip with scan length 34, and digit d starts at
			// offset 3+3d. A one-pixel column from offset 6 is drawn before each digit and after
			// the last.
			int digitStartIdx = 3 + currentNumber * 3;
			// When number2 is not zero, its digit at the same place value is compared, and a
			// differing digit uses the glyph at offset 0. number2 is reduced alongside number.
			if (number2 != 0) {
				currentNumber2 = number2 / power;
				if (currentNumber2 != currentNumber) {
					digitStartIdx = 0;
				}
				number2 = number2 - currentNumber2 * power;
			}
			drawSprite(dg, image, true, 6, 34, x++, y, 1, 7, 0);	
			// The separator goes before digit maxDigits-3, so 5 digits are split into two and
			// three.
			if (i == separatorIdx && separator != null) {
				drawSprite(dg, image, true, 33, 34, x++, y, 1, 7, 0);
				drawSprite(dg, image, true, 6, 34, x++, y, 1, 7, 0);
			}	
			// Draw the digit glyph.
			drawSprite(dg, image, true, digitStartIdx, 34, x, y, 3, 7, 0);
			x+=3;
			number -= currentNumber * power;
			power/=10;

		}
		
		drawSprite(dg, image, true, 6, 34, x++, y, 1, 7, 0);			
	}
	
	/**
	 * srcX and srcY go to drawPixels as the array offset and scan length, not as coordinates. A
	 * null sprite draws nothing. Pixels are 4444 ARGB shorts.
	 */
	public void drawSprite(DirectGraphics dg, short[] spr, boolean alpha, int srcX, int srcY, int dstX, int dstY, int width, int height, int flip) {
		if (spr!=null) {
			dg.drawPixels(spr, alpha, srcX, srcY, dstX, dstY, width, height, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}
	
	/**
	 * Draws sprite 1 at the bottom-right corner and, unless planeIndex is negative, sprite 0 in a
	 * 3-column grid over it.
	 */
	public void drawSkyPlane(DirectGraphics dg, int planeIndex) {
		int x, y;
		x = 96-spriteSizes[1][0];
		y = 65-spriteSizes[1][1];
		drawSprite(dg, sprites[1], true, 0, spriteSizes[1][0], x, y, spriteSizes[1][0], spriteSizes[1][1], 0);
		if (planeIndex > -1) {
			// Indices 0 and 11 both end at cell 11 (column 2, row 3), and 1 to 10 map to cells 0
			// to 9. Index 5 becomes cell 4, column 1 row 1, drawn at x+16, y+19.
			if (planeIndex == 0) {
				planeIndex = 11;
			}
			if (planeIndex == 11) {
				planeIndex = 12;
			}
			planeIndex -= 1;
			// Three columns of 13 pixels, rows of 11 pixels.
			int curX = planeIndex % 3;
			int curY = planeIndex / 3;
			drawSprite(dg, sprites[0], false, 0, spriteSizes[0][0], x + 3 + 13 * curX, y + 8 + 11 * curY, spriteSizes[0][0], spriteSizes[0][1], 0);
		}									
	}
	
	/* *********************************************
	 * Per-frame update. */
	public void update() {
		// A random value is drawn and discarded on every call, even when paused, advancing the
		// shared generator.
		randomInt(2);
		
		if (paused) return;
		
		// -- Animate state transitions.
		switch (screenId) {
			case 0:
				// The title ends on any key or once frame passes 120, which takes 61 unpaused
				// updates at 2 per update.
				if (!consumeAnyKey()) {
					frame += 2;
					if (frame <= 120) break;
				}
				setScreen((byte) 1);
				break;
			case 4: {		
				// With five keys stored, the screen returns to key options (3) on a key or once
				// frame exceeds 15; frame was reset to 0 when the fifth key was taken.
				if (codeLength >= 5 && (consumeAnyKey() || ++frame > 15)) {
					setScreen((byte) 3);
					return;
				}
				// Taking the key clears all flags; -1 means no key in this update.
				lastKey = (byte)consumeKey();
				if (lastKey != -1) {	
					boolean used = false;
					for (int i = 0; i < codeLength; i++) {
						if (codes[i] == lastKey) {
							// -- Already used.
							used = true;
							break;
						}
					}
					// Keys already in earlier slots, and index 12, are ignored.
					if (!used && lastKey <= 11) {
						codes[codeLength] = lastKey;
						// Keys 10 and 11 are shown by name strings, and 0 to 9 as digits.
						String key = lastKey == 10 ? Strings.get(57) : lastKey == 11 ? Strings.get(47) : String.valueOf(lastKey); 
						String hint = Strings.get(keyHintIds[codeLength]);
						++codeLength;
						// After the fifth key the prompt image is removed and entering ends. The
						// alert below confirms each stored key with its action hint.
						if (codeLength < 5) {
							images[0] = createTextImage(Strings.get(19, 
									new String[] {Strings.get(keyNameIds[codeLength])}), 2, 
									96, 0, 0xFFFFFFFF);
							display.setCurrent(canvas);
						}
						else {
							images[0] = null;
							frame = 0;
							entering = 0;
						}
						Alert alert = new Alert(Strings.get(18));
						alert.setTimeout(1500);
						alert.setType(AlertType.CONFIRMATION);
						alert.setString(Strings.get(21, 
								new String[] {key, hint}));
						// With no next displayable given, the alert returns to the screen shown
						// before it, here the canvas.
						display.setCurrent(alert);
					}
				}
				break; }
			case 8:
				if (inHelpPage) game.update();
				break;
			case 9:
				game.update();
				break;
			case 11:
				// Any key resumes play by setting screenId directly, which keeps the message texts
				// and the game objects.
				if (consumeAnyKey()) {
					screenId = 9;
				}
				break;
			case 7:
				frame += 2;
				if (consumeAnyKey()) {
					// Restores the value saved when the screen opened, so saveGame writes again.
					saveState = previousSaveState;
					setScreen((byte) 1);
				}
				break;
			case 10:
				frame += 2;		
				if (consumeAnyKey()) {
					// previousSaveState was set to 0 on entry, so saveState stays 0.
					saveState = previousSaveState;
					
					setScreen((byte) 1);
				}
				break;
			default:
		}
		
		//-------------------------------------
		// --- Input. 
		if (display.getCurrent() == canvas) canvas.clearKeyFlags();
	}
	
	static int randomInt(int maxValue) {
		// Returns 0 to maxValue-1, because the mask keeps 24 non-negative bits before the
		// remainder. maxValue must be positive.
		return (random.nextInt() & 0xFFFFFF) % maxValue;
	}
	
	public int countLines(StringBuffer[] strings) {
		// Counts non-null entries. wrapText fills its array from index 0 upward, so this is the
		// number of lines.
		int sum = 0;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null) {
				sum++;
			}
		}
		return sum;
	}
	
	/** 
	 * Produces formatted lines of texts.
	 * @param width Maximum line width in pixels.
	 */
	public StringBuffer[] wrapText(String text, int width) {
		int length = text.length();
		// Greedy word wrap by pixel width in the medium font, splitting words wider than a line by
		// characters. Text that fits whole stays one line without a trailing space.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		StringBuffer word = new StringBuffer(32);
		// Room for about one line per width/20 characters plus five spare entries: 300 characters
		// at width 122 give 49+5 = 54.
		StringBuffer[] lines = new StringBuffer[((length*20)/width)+5];
		int row = 0;

		if (font.stringWidth(text) > width) {
			char[] chars = text.toCharArray();
			
			int sum = 0;
			int lineSum = 0;

			int sep = font.charWidth(' ');
			
			for (int i = 0; i < length; i++) {
				// A space ends a word, and the last character also ends the final word.
				if (chars[i] != ' ') { 
					sum += font.charWidth(chars[i]);
					word.append(chars[i]);
				}
				if (i == length - 1 || chars[i] == ' ') {
					if (lineSum == 0) lines[row] = new StringBuffer();
					// The separator is counted before the word but appended after it, so each
					// placed word is followed by a space.
					if (lineSum + sep + sum <= width) {
						lines[row].append(word); 
						lines[row].append(' ');
						lineSum += sum + sep;
					}
					else if (sum > width) {
						// Word wider than a line: break it by characters.
						if (sum < (width<<1) && lineSum != 0) {
							row++;
							lines[row] = new StringBuffer();
							lineSum = 0;
						}
						for (int j = 0; j < word.length(); j++) {
							char c = word.charAt(j);
							if (lineSum + font.charWidth(c) <= width) {
								lines[row].append(c);
								lineSum += font.charWidth(c);
							}
							else {	
								row++;
								lines[row] = new StringBuffer();
								lines[row].append(c);
								lineSum = font.charWidth(c);
							}
						}
						// If no room remains for a space, the next row is begun empty and is
						// created by the next word.
						if (lineSum + sep <= width) {
							lines[row].append(' ');
							lineSum += sep;
						}
						else {
							row++;
							lineSum = 0;
						}
					}
					else {					
						// A word that fits a line but not the rest of the current one starts a new
						// row, or replaces the empty buffer when the row is empty.
						if (lineSum == 0) {
							lines[row] = new StringBuffer(word.toString());
						}
						else { row++;
							lines[row] = new StringBuffer(word.toString());
						}
						lineSum = sum;
						if (sum + sep < width) {
							lines[row].append(' ');
							lineSum += sep;
						}
					}
					word.delete(0,word.length());
					sum = 0;
				}
			}
		}
		else lines[0] = new StringBuffer(text);
			
		return lines;
	}
	
	/** 
	 * Renders text centered on lines into a new image.
	 * @param imageWidth Width of the image and maximum line width in pixels.
	 */
	public Image createTextImage(String text, int fontIndex, int imageWidth, int fontColor, int bgColor) {
		// Greedy word wrap that never splits a word, then draws each line centered on an image as
		// tall as the lines need.
		int length = text.length();
		Font font = fonts[fontIndex];
		// Line count estimated from the width of 'W', plus one spare entry.
		StringBuffer[] lines = new StringBuffer[((length*font.charWidth('W'))/imageWidth)+1];
		int row = 0;

		if (font.stringWidth(text) > imageWidth) {
			int wordWidth = 0;
			int lineWidth = 0;
			
			int charSpacing = font.charWidth(' ');
			char[] chars = text.toCharArray();
			
			int wordStart = 0;
			
			for (int i = 0; i < length; i++) {
				if (chars[i] != ' ') { 
					wordWidth += font.charWidth(chars[i]);
				}
				if (i == length - 1 || chars[i] == ' ') {
					if (lineWidth == 0) {
						lines[row] = new StringBuffer();
					}
					else {
						// A word that fits after a space joins the line; otherwise a new row
						// starts.
						if (lineWidth + charSpacing + wordWidth <= imageWidth) {
							lines[row].append(' ');				
							lineWidth += charSpacing;	
						}
						else {
							++row;
							lineWidth = 0;

							lines[row] = new StringBuffer();					
						}
					}			
					// At the last character the word includes it; at a space the space is left
					// out.
					int wordEnd = i == length - 1 ? i + 1 : i;
					for (int j = wordStart; j < wordEnd; j++) lines[row].append(chars[j]);	
					lineWidth += wordWidth;
					// Make sure we skip space.
					wordStart = i + 1;
					wordWidth = 0;
				}
			}
		}
		else {
			lines[0] = new StringBuffer(text);
		}
		int lineHeight = font.getHeight();
		// Each line takes the font height plus 1 pixel, with 1 more at the bottom: two lines at
		// height 14 give 31 pixels.
		int imageHeight = (lineHeight + 1) * (row + 1) + 1;
		Image image = Image.createImage(imageWidth, imageHeight);
		Graphics g = image.getGraphics();
		// Graphics.setColor uses the low 24 bits, so 0xFFFFFFFF paints white.
		g.setColor(bgColor);
		g.fillRect(0, 0, imageWidth, imageHeight);
		
		g.setColor(fontColor);
		g.setFont(font);
		int i = 0;
		String line; 
		while (i <= row) {
			// Each line is centered by placing it at half of imageWidth minus the line width.
			g.drawString(line=lines[i].toString(), (imageWidth - font.stringWidth(line))>>1, i * (lineHeight + 1), Graphics.TOP|Graphics.LEFT);
			++i;

		}
		
		return image;
	}
	
	/** Replaces marker pixels with 0 so that drawPixels renders them transparent. */
	public void clearMarkers(short[] spr) {
		// Changes the array in place; spr must not be null.
		int marker = -2942;
		int transp = 0;
		for (int i = 0; i < spr.length; i++) {
			if (spr[i] == marker) spr[i] = (short)transp;
		}										
	}
	

	
	/**
	 * Reads resource /i<id>: width and height as ints, an unsigned palette count, that many 16-bit
	 * colours, then pixel indices. workSpace is reused only when its length is exactly
	 * width*height, and dimOut, if given, receives width and height. On an IOException it returns
	 * null or the array as far as it was filled.
	 */
	public short[] loadSprite (int id, int[] dimOut, short[] workSpace) {
		short[] sprite = null;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/i" + id));
			int width = in.readInt();
			int height = in.readInt();
			// Shifting left 24 and then unsigned right 24 makes the byte unsigned, so 0xFF gives
			// 255.
			int paletteLen = (in.readByte()<<24)>>>24;
			short pal[] = new short[paletteLen];
			for (int i = 0; i < paletteLen; i++) {
				pal[i] = in.readShort();
			}
			if (workSpace != null && workSpace.length == height * width) {
				sprite = workSpace;
			}
			else {
				sprite = new short[height * width];
			}
			// Up to 16 colours are packed two pixels per byte.
			if (paletteLen <= 16) {
				// Each byte holds two pixels, low nibble first: byte 0x31 gives palette entries 1
				// then 3.
				for (int i = 0; i < sprite.length>>1; i++) {
					int color = in.readByte()&0xFF;
					sprite[i<<1] = pal[color&15];
					sprite[(i<<1)+1] = pal[(color>>4)&15];
				}
			}
			else {
				for (int i = 0; i < sprite.length; i++) {
					// Palettes above 16 entries use one byte per pixel.
					sprite[i] = pal[in.readByte()&0xFF];
				}
			}
			if (dimOut != null) {
				dimOut[0] = width;
				dimOut[1] = height;
			}
			in.close();
			return sprite;
		} 
		catch (IOException e) {
				
		}
		return sprite;
	}
	
}
