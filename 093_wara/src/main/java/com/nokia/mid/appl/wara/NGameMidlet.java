package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// abstract base class of the game midlet.
public abstract class NGameMidlet extends MIDlet implements CommandListener {

	/**
	 * cache of images, with path as keys.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * static ref to the display, for the game's lifetime.
	 */
	public static Display display;
	/**
	 * static ref to the view screen to paint on.
	 */
	public static RiverCanvas canvas;
	public static NGameMidlet instance;
	/**
	 * back buffer for double buffering graphics.
	 */
	public static Graphics backBuffer;
	public static int screenWidth;
	public static int screenHeight;
	public static int state;
	public boolean firstRun = true;
	/**
	 * timer for the game.
	 */
	public Timer timer;
	/**
	 * task we use to implement the game's logic. canceling it makes the timer
	 * go idle.
	 */
	protected TimerTask tickTask;
	/**
	 * interval between the ticks in milliseconds.
	 */
	public long tickInterval;
	public boolean paused;
	public Image frameImage;
	public int subState;
	/**
	 * Counts milliseconds during the splash states.
	 */
	public volatile int elapsedTicks;
	static long pauseStart;
	static long pausedDuration;
	public static final Random random = new Random();
	/** form showing the high scores. */
	protected static Form infoForm = null;
	protected static List menuList;
	protected static Form helpForm = null;
	protected static Command backCommand = null;
	protected static Command playCommand = null;
	private static String splashPath = "/title.png";
	public static int messageState;
	public static int resultCode;
	public long messageStart;
	/**
	 * In milliseconds. 0 means the message never advances on its own.
	 */
	static long messageDelay;
	public String messageTitle;
	public String messageText;
	public static String recordStoreName;
	/**
	 * One Vector per rank, highest first. An empty Vector marks an unused rank.
	 */
	public static Vector[] scoreTables;
	private static Vector currentEntry;
	private static byte[] recordBuffer = null;
	static StringBuffer lineBuffer = new StringBuffer(256);
	/** properties for the midlet, loaded from the app.properties resource */
	protected static Vector properties;
	static short trigShort[];
	static short trigUnsigned[];
	static byte trigSigned[];

	/* game states */
	public static final int GS_INIT = 0;
	public static final int GS_SPLASH1 = 1;
	public static final int GS_SPLASH2 = 2;
	public static final int GS_SPLASH3 = 3;
	public static final int GS_MENU = 10;
	public static final int GS_MENU_IDLE = 11;
	public static final int GS_PLAY = 100;

	/**
	 * creates the MIDlet and prepares it for running.
	 */
	public NGameMidlet() {
		// Properties load before the view and menu are created, so those can already read them.
		properties = new Vector();
		display = null;
		loadProperties();
		instance = this;
		canvas = createView();
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		timer = new Timer();
		// timer stuff
		tickTask = null;
		paused = false;
		tickInterval = 200;// default game interval
		menuList = createMenu();
		menuList.setCommandListener(this);
		state = GS_INIT;
		subState = 0;
		DataInputStream input = null;
		try {
			input = new DataInputStream(getClass().getResourceAsStream(
					"/trig.tab"));
			// trig.tab holds three tables, each preceded by a short count: unsigned bytes, then
			// shorts, then signed bytes. If reading fails, the stack trace is printed and the
			// tables may be missing or incomplete.
			trigShort = new short[input.readShort()];
			for (int i = 0; i < trigShort.length; i++) {
				trigShort[i] = (short) input.readUnsignedByte();
			}
			trigUnsigned = new short[input.readShort()];
			for (int i = 0; i < trigUnsigned.length; i++) {
				trigUnsigned[i] = input.readShort();
			}
			trigSigned = new byte[input.readShort()];
			for (int i = 0; i < trigSigned.length; i++) {
				trigSigned[i] = input.readByte();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			input.close();
		} catch (Exception ex) {
		}
		// Must stay after instance is set, because getIntProperty reads it.
		messageDelay = NGameMidlet.getIntProperty("skeydur", 5000);
	}

	public void startApp() {
		// PAUSE POLICY: only called for startup and resuming from background.
		DeviceControl.setLights(0, 100);
		if (firstRun) {
			// create back buffer for double buffering
			frameImage = Image.createImage(screenWidth, screenHeight);
			backBuffer = frameImage.getGraphics();
			// set origo to be on the center of the screen
			backBuffer.translate(screenWidth / 2, screenHeight / 2);
			// draw splashscreen
			NGameMidlet.preloadImage(splashPath);
			drawImage2(backBuffer, splashPath, 0, 0, Graphics.VCENTER
					| Graphics.HCENTER);
			// remove it from cache
			imageCache.remove(splashPath);
			System.gc();
			// get reference to screen
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			loadGameState();
			startGame();
			initGame();
			firstRun = false;
		} else { // we come here after MIDlet has been paused
			setPaused(false);
		}
	}

	public void destroyApp(boolean unconditional) {
		// The timer stops before saving, so no tick changes the state while writeState runs.
		stopTimer();
		saveGameState();
	}

	public void pauseApp() {
		// PAUSE POLICY: called whenever MIDlet is going in background.
		setPaused(true);
	}

	/**
	 * called from the view to quit the game and exit the MIDlet
	 */
	public void quitGame() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * handles a key press; during the splash screens it skips to the menu.
	 */
	public void onKeyPress(int keycode) {
		// Keys in the menu states between GS_SPLASH3 and GS_PLAY are ignored. A key during a
		// splash jumps to GS_MENU, which the next tick handles.
		if (state >= GS_PLAY) {
			onAction(keycode);
		} else if (state <= GS_SPLASH3) {
			state = GS_MENU;
			elapsedTicks = 0;
			return;
		} else {
			return;
		}
	}

	protected void onKeyRelease(int keycode) {
		if (state >= GS_PLAY) {
			onActive(keycode);
		} else {
			return;
		}
	}

	protected void onKeyRepeat(int keycode) {
		if (state >= GS_PLAY) {
			onOther(keycode);
		} else {
			return;
		}
	}

	/**
	 * override if more cleanup is needed.
	 */
	public void onClose() {
		saveGameState();
	}

	public void onDispose() {
	}

	/**
	 * starting point of the game.
	 */
	public void startGame() {
		// now start the game
		state = GS_SPLASH1;
		subState = 0;
		paused = false;
		try {
			NGameMidlet midlet = NGameMidlet.instance;
			String fname = midlet.getStringProperty("MIDlet-Jar-URL",
					"scores");
			if (fname.length() > 32)
				fname = fname.substring(0, 32);
			// Keeps five score entries in the "scores" store. A failure is printed and the timer
			// still starts.
			NGameMidlet.loadScores("scores", 5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		startTimer();
	}

	public synchronized void setPaused(boolean pause) {
		boolean previousPause = paused;
		paused = pause;
		if (previousPause != paused) {
			if (paused) {
				// While paused, elapsedTime returns this frozen value.
				pauseStart = System.currentTimeMillis();
				stopTimer();
			} else {
				// calculate how much time was paused
				pausedDuration += System.currentTimeMillis() - pauseStart;
				// Cleared so elapsedTime goes back to the live clock.
				pauseStart = 0;
				startTimer();
			}
		}
	}

	/**
	 * creates a new timer task and schedules it.
	 */
	public void startTimer() {
		// Prevents a second task from being scheduled while one is running.
		if (tickTask != null)
			return;
		tickTask = new TimerTask() {
			private final NGameMidlet owner = NGameMidlet.this;

			public void run() {
				owner.onTick();
			}
		};
		// schedule the timertask
		timer.scheduleAtFixedRate(tickTask, 0, tickInterval);
	}

	/**
	 * cancels and removes the timer task.
	 */
	public void stopTimer() {
		if (tickTask == null)
			return;
		// A cancelled TimerTask cannot be scheduled again, so the field is cleared and startTimer
		// builds a new task.
		tickTask.cancel();
		tickTask = null;
		// free the unneccessary memory
		System.gc();
	}

	/**
	 * changes the interval of the timer. interval is in milliseconds.
	 * <p>
	 * the timer is first stopped and then resumed if it is not paused.
	 * 
	 * @param interval
	 *            in milliseconds
	 */
	public void setTickInterval(long interval) {
		if (interval != tickInterval) {
			tickInterval = interval;
			if (!paused) {
				// The period of a fixed-rate task is set when it is scheduled, so a new interval
				// needs a new task.
				stopTimer();
				startTimer();
			}
		}
	}

	/**
	 * executed every time the timer expires.
	 */
	public void onTick() {
		// scheduleAtFixedRate runs missed ticks back to back after a delay. A tick that starts
		// more than one interval late is dropped, so the game does not catch up in a burst.
		TimerTask task = tickTask;
		if (task == null || (System.currentTimeMillis() - task.scheduledExecutionTime()) > tickInterval) {
			return; /* drop it! */
		}
		// what to do when a tick is emitted
		switch (state) {
		// Falls through into GS_SPLASH2, so the first splash frame is painted on the same tick.
		case GS_SPLASH1: {
			state = GS_SPLASH2;
			elapsedTicks = 0;
		}
		case GS_SPLASH2: {
			repaintView();
			// elapsedTicks counts milliseconds here, not ticks. With the default 200 ms interval
			// it reaches 3000 after 15 ticks, and the next tick moves on to GS_SPLASH3.
			if (elapsedTicks < 3000) {
				elapsedTicks += tickInterval;
			} else {
				state = GS_SPLASH3;
				elapsedTicks = 15;
			}
		}
		break;
		// Falls through into GS_MENU, so the menu is shown on the same tick.
		case GS_SPLASH3:
			state = GS_MENU;
			elapsedTicks = 0;
		case GS_MENU: {
			// Stops the timer, so GS_MENU_IDLE gets no ticks until setPaused(false) starts the
			// timer again.
			setPaused(true);
			// free memory used by the splash screen.
			if (splashPath != null) {
				imageCache.remove(splashPath);
				splashPath = null;
			}
			initGame(); // initialize game specific objects
			display.setCurrent(menuList);
			// run the gargabe collector to smooth out the memory usage
			System.gc();
			state = GS_MENU_IDLE;
			break;
		}
		case GS_MENU_IDLE:
			break;
		default: {
			if (state >= GS_PLAY) {
				if (messageState == MS_IDLE)
					onIdle();
				else
					updateMessage();
			}
		}
		}
	}

	public void saveGameState() {
		// save the game state
		ByteArrayOutputStream recStream = null;
		DataOutputStream recDataStream = null;
		try {
			recStream = new ByteArrayOutputStream();
			recDataStream = new DataOutputStream(recStream);
			writeState(recDataStream);
			// write to record store
			writeRecord("gamestate", recStream.toByteArray());
		} catch (Exception ex) {
		} finally {
			if (recDataStream != null) {
				try {
					// Closing the data stream also closes the byte stream it wraps.
					recDataStream.close();
				} catch (Exception e) {
				}
				recDataStream = null;
				recStream = null;
			} else if (recStream != null) {
				try {
					recStream.close();
				} catch (Exception e) {
				}
				recStream = null;
			}
			System.gc();
		}
	}

	public void loadGameState() {
		// load the gamestate
		ByteArrayInputStream recStream = null;
		DataInputStream recDataStream = null;
		byte[] data;
		try {
			data = readRecord("gamestate");
			// With no saved record, readState is not called. Exceptions are swallowed, so a
			// partial read keeps whatever readState already set.
			if (data != null) {
				recStream = new ByteArrayInputStream(data);
				recDataStream = new DataInputStream(recStream);
				readState(recDataStream);
			}
		} catch (Exception ex) {
		} finally {
			if (recDataStream != null) {
				try {
					recDataStream.close();
				} catch (Exception e) {
				}
				recDataStream = null;
				recStream = null;
			} else if (recStream != null) {
				try {
					recStream.close();
				} catch (Exception ex) {
				}
				recStream = null;
			}
			System.gc();
		}
	}

	public static void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// The store holds a single record. In a new store the first record id is 1, so later
			// saves overwrite it.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
				store = null;
			}
			System.gc();
		}
	}

	public static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// In an empty store this throws and null is returned. Opening with create set makes
			// the store if it is absent.
			data = store.getRecord(1);
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
				store = null;
			}
			System.gc();
		}
		return data;
	}

	public static boolean submitScore(int p) {
		// Returns true whenever the score qualifies, even if storing it failed.
		int slot = findScoreSlot(p);
		if (slot >= 0) {
			try {
				addScore("", p);
			} catch (Exception e) {
			}
			return true;
		} else
			return false;
	}

	protected void onIdle() {
	}

	protected void onAction(int keyCode) {
	}

	protected void onActive(int keyCode) {
	}

	protected void onOther(int keyCode) {
	}

	/**
	 * initializes the view.
	 */
	public RiverCanvas createView() {
		return new RiverCanvas(this);
	}

	protected List createMenu() {
		List menu = new List(getMenuTitle(), List.IMPLICIT);
		if (playCommand == null) {
			playCommand = new Command(getPlayLabel(), Command.EXIT, 2);
		}
		menu.addCommand(playCommand);
		return menu;
	}

	protected abstract void initGame();

	protected abstract String getMenuTitle();

	protected abstract String getHelpTitle();

	protected abstract String getHelpText();

	protected abstract String getBackLabel();

	protected abstract String getScoresTitle();

	protected abstract String getPlayLabel();

	public abstract void paintScene(Graphics g);

	public abstract void commandAction(Command command, Displayable display);

	protected abstract void writeState(DataOutputStream out) throws Exception;

	protected abstract void readState(DataInputStream in) throws Exception;

	/**
	 * fills the entire Screen with given color.<br>
	 * Call this only in setClipCentered() mode.
	 * 
	 * @param g
	 *            device context to paint on.
	 * @param color
	 *            the color to be painted with
	 */
	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(-screenWidth / 2, -screenHeight / 2, screenWidth,
				screenHeight);
	}

	/**
	 * called to set clip centered.<br>
	 * This has to be called in every paint method in the changing frames paint
	 * method, because each time it has been left the clip has to be reset.
	 * 
	 * @param g
	 *            device context to paint on.
	 */
	public static void setClipCentered(Graphics g) {
		g.setClip(-NGameMidlet.screenWidth / 2, -NGameMidlet.screenHeight / 2,
				NGameMidlet.screenWidth, NGameMidlet.screenHeight);
	}

	public void repaintView() {
		NGameMidlet.canvas.repaint();
		NGameMidlet.canvas.serviceRepaints();
	}

	/**
	 * return the time passed from the loading of the midlet, taking into
	 * account that the game is possibly paused.
	 * 
	 * @return time of the current occurrence
	 */
	public static synchronized long elapsedTime() {
		// Returns the moment the pause began, so game time does not advance while paused.
		if (pauseStart > 0)
			return pauseStart;
		else
			return System.currentTimeMillis() - pausedDuration;
	}

	/**
	 * loads the image if it is not yet loaded.
	 * 
	 * @param path
	 *            path to the image to be preloaded
	 */
	public static void preloadImage(String path) {
		if (imageCache.containsKey(path))
			return;
		Image image = null;
		try {
			// On failure nothing is cached, and drawImage2 then draws nothing for this path.
			image = Image.createImage(path);
			imageCache.put(path, image);
		} catch (Exception ex) {
			// ignore
		} finally {
			image = null;
			System.gc();
		}
	}

	/**
	 * loads the image if it is not yet loaded. the path may be remapped by a
	 * property; a small blank image is cached if loading fails.
	 * 
	 * @param path
	 *            path to the image to be preloaded
	 */
	public static void loadImageSafe(String path) {
		if (imageCache.containsKey(path))
			return;
		Image image;
		System.gc();
		try {
			image = Image.createImage(getStringProperty(path, path));
		} catch (Exception ex) {
			// The cache stays keyed by the original path. A blank 8x8 image is stored on failure,
			// so later lookups find an entry.
			image = Image.createImage(8, 8);
		}
		imageCache.put(path, image);
	}

	/**
	 * draws image with given coordinates and anchor.
	 * 
	 * @param g
	 *            device context to paint on.
	 * @param path
	 *            search string for the hashtable
	 * @param x
	 *            x position of the image location
	 * @param y
	 *            y position of the image location
	 * @param anchor
	 *            anchor of the image location
	 */
	public static void drawImage2(Graphics g, String path, int x, int y,
			int anchor) {
		Image image = (Image) imageCache.get(path);
		if (image != null) {
			g.drawImage(image, x, y, anchor);
			image = null;
		}
	}

	/**
	 * draws a frame from a image, where the image contains frames packed in it
	 * in all directions.
	 * 
	 * @param g
	 *            device context to paint on.
	 * @param path
	 *            search string for the hashtable
	 * @param x
	 *            x position of the image
	 * @param y
	 *            y position of the image
	 * @param w
	 *            width of a frame
	 * @param h
	 *            height of a frame
	 * @param frame
	 *            index of the frame to be drawn. Starts from 0 and counts from
	 *            left to right
	 * @param anchor
	 *            anchor used for drawing the frame
	 */
	public static void drawImageFrame(Graphics g, String path, int x, int y,
			int w, int h, int frame, int anchor) {
		Image image = (Image) imageCache.get(path);
		if (image == null)
			return;

		int iw = image.getWidth();

		// Frames are laid out row by row, with at least one column. For example, a 64 wide sheet
		// with w = 16 has 4 columns, so frame 5 is at sx = 16, sy = h.
		int xw = iw / w;

		if (xw < 1) {
			xw = 1;
		}

		drawImageClipped(g, image, x, y, w, h, //
				(frame % xw) * w, // section x
				(frame / xw) * h, // section y
				anchor);
		image = null;
	}

	protected static void drawImageClipped(Graphics g, Image image, //
			int x, int y, int w, int h, //
			int sx, int sy, //
			int flags) {
		int xx = g.getClipX();
		int yy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// The image is drawn with TOP|LEFT, so the anchor is applied to the frame box by hand.
		if ((flags & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((flags & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		if ((flags & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((flags & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		}
		// Intersects with the current clip, which is restored below so later drawing is not cut to
		// this frame.
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(xx, yy, cw, ch);
	}

	/* PROPERTY TABLE SECTION */
	protected void loadProperties() {
		InputStream in;
		InputStreamReader isr;
		String line;
		int index;
		String key;
		String value;

		in = getClass().getResourceAsStream("/app.properties");
		if (in == null) {
			return;
		}
		isr = new InputStreamReader(in);
		while ((line = readLine(isr)) != null) {
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			// Splits at the first colon only, so values may contain colons. Lines without a colon
			// are skipped.
			index = line.indexOf(':');
			if (index < 0) {
				continue;
			}
			key = line.substring(0, index).trim();
			value = line.substring(index + 1, line.length()).trim();
			putValue(properties, key, value);
			key = null;
			value = null;
			System.gc();
		}
		try {
			isr.close();
		} catch (Exception ex) {
		}
		in = null;
		isr = null;
	}

	protected String readLine(Reader in) {
		// read a line from inputstream
		synchronized (lineBuffer) {
			int ch;
			lineBuffer.setLength(0);
			try {
				// A CR LF pair ends one line and yields an empty line next, which loadProperties
				// skips as blank. A last line without a newline is still returned.
				while (((ch = in.read()) != -1) && ch != '\r' && ch != '\n') {
					lineBuffer.append((char) ch);
				}
				if (ch == -1 && lineBuffer.length() == 0) {
					return null;
				}
			} catch (Exception ex) {
				// this could be end of file
				if (lineBuffer.length() == 0) {
					return null;
				}
			}
			return lineBuffer.toString();
		}
	}

	/**
	 * returns the application property, or the value from app.properties, or
	 * the given default.
	 */
	public static String getStringProperty(String key, String defaultValue) {
		Object value;
		NGameMidlet midlet = NGameMidlet.instance;

		// The application descriptor wins over app.properties, which wins over the default.
		value = midlet.getAppProperty(key);
		if (value == null) {
			value = getValue(properties, key);
		}
		if (value == null) {
			value = defaultValue;
		}

		return (String) value;
	}

	public static int getIntProperty(String key, int defaultValue) {
		Object value;
		int base;
		NGameMidlet midlet = NGameMidlet.instance;

		value = midlet.getAppProperty(key);
		if (value == null) {
			value = getValue(properties, key);
		}
		if (value == null) {
			return defaultValue;
		} else {
			String str = (String) value;
			// Accepts the "0x", "0X" and "#" hex prefixes. The value is parsed as a long and cast
			// to int, so "#FF0000" gives 16711680 and "0xFFFFFFFF" gives -1. Malformed input
			// returns the default.
			if (str.startsWith("0x") || str.startsWith("0X")) {
				base = 16;
				str = str.substring(2);
			} else if (str.startsWith("#")) {
				base = 16;
				str = str.substring(1);
			} else {
				base = 10;
			}
			try {
				return (int) Long.parseLong(str, base);
			} catch (Exception ex) {
				// wrong format
				return defaultValue;
			}
		}
	}

	/* property table section ends */

	public void showHelp() {
		helpForm = new Form(getHelpTitle());
		if (backCommand == null) {
			backCommand = new Command(getBackLabel(), Command.BACK, 2);
		}
		helpForm.append(getHelpText());
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}

	public void showScores(String fmt) {
		Vector score;
		StringBuffer result = new StringBuffer();
		int i;
		int p;
		infoForm = new Form(getScoresTitle());
		if (backCommand == null) {
			backCommand = new Command(getBackLabel(), Command.BACK, 2);
		}
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
		display.setCurrent(infoForm);
		// fmt must contain DD, MM and YYYY, otherwise the delete calls get index -1. An empty slot
		// renders "DD/MM/YYYY" as "--/--/----:0".
		StringBuffer strbuff = new StringBuffer(fmt);
		for (i = 0; i < scoreTables.length; i++) {
			score = scoreTables[i];
			if (score.isEmpty()) {
				result.append(strbuff);
				for (p = 0; p < result.length(); p++) {
					if (result.charAt(p) != '/')
						result.setCharAt(p, '-');
				}
				result.append(":0");
			} else {
				result.append(strbuff);
				p = result.toString().indexOf("DD");
				// Day and month below 10 get a leading zero.
				String fill = (((Integer) score.elementAt(2)).intValue() < 10) ? "0"
						: "";
				result.delete(p, p + 2);
				result.insert(p, fill + score.elementAt(2));
				p = result.toString().indexOf("MM");
				fill = (((Integer) score.elementAt(3)).intValue() < 10) ? "0"
						: "";
				result.delete(p, p + 2);
				result.insert(p, fill + score.elementAt(3));
				p = result.toString().indexOf("YYYY");
				fill = (((Integer) score.elementAt(4)).intValue() < 10) ? "0"
						: "";
				result.delete(p, p + 4);
				result.insert(p, fill + score.elementAt(4));
				result.append(":");
				result.append(score.elementAt(1));
			}
			result.append('\n');
			infoForm.append(result.toString());
			result.setLength(0);
		}
		score = null;
	}

	public static final int MS_IDLE = 0;
	public static final int MS_MSG = 1;
	public static final int MS_MSG2 = 2;
	public static final int MS_MSG3 = 3;

	public synchronized void drawMessage(Graphics g) {
		Font font = g.getFont();
		int deltaY = 0;
		int h = font.getHeight() + 2;
		switch (messageState) {
		case MS_MSG2:
		case MS_MSG3:
			// In MS_MSG2 and MS_MSG3 the bar slides down one bar height per second. For example,
			// with h = 14, 500 ms gives deltaY = 7. The case then falls through to the drawing
			// code.
			deltaY = (int) ((System.currentTimeMillis() - messageStart) * h / 1000);
		case MS_MSG:
			g.setColor(0x00000000);
			g.fillRect(-screenWidth / 2,
					screenHeight / 2 - h + deltaY, font.stringWidth(messageTitle),
					h);
			g.fillRect(screenWidth / 2 - font.stringWidth(messageText) - 1,
					screenHeight / 2 - h + deltaY, font.stringWidth(messageText) + 1,
					h);
			g.setColor(0x00FFFFFF);
			g.drawString(messageTitle, -screenWidth / 2,
					screenHeight / 2 + deltaY - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(messageText, screenWidth / 2 - 1,
					screenHeight / 2 + deltaY - 2, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		default:
		}
	}

	public synchronized void showMessage(String title, String text) {
		messageState = MS_MSG;
		messageStart = System.currentTimeMillis();
		messageTitle = title;
		messageText = text;
	}

	public synchronized void setResult(int result) {
		switch (messageState) {
		// Restarts the message clock, then falls through so MS_MSG3 runs its full 1000 ms. In
		// MS_MSG2 the clock is kept so the slide continues. In any other state only the result is
		// stored.
		case MS_MSG:
			messageStart = System.currentTimeMillis();
		case MS_MSG2:
			messageState = MS_MSG3;
			break;
		default:
		}
		resultCode = result;
	}

	public void updateMessage() {
		synchronized (this) {
			switch (messageState) {
			case MS_MSG:
				// A messageDelay of 0 keeps the message up until setResult is called.
				if (messageDelay == 0
						|| System.currentTimeMillis() <= messageStart
								+ messageDelay)
					break;
				messageStart = System.currentTimeMillis();
				messageState = MS_MSG2;
			case MS_MSG2:
				break;
			// onResult is called once, 1000 ms after MS_MSG3 starts, and the state returns to idle
			// first.
			case MS_MSG3:
				if (System.currentTimeMillis() <= messageStart + 1000)
					break;
				messageState = MS_IDLE;
				onResult(resultCode);
				break;
			default:
			}
		}
		// The repaint runs outside the lock because serviceRepaints waits for paint to finish, and
		// a paint that reaches the synchronized drawMessage would otherwise wait on this tick's
		// lock.
		repaintView();
	}

	public abstract void onResult(int result);

	public static void loadScores(String name, int limit)
			throws RecordStoreException, IOException {
		RecordStore store = null;
		int slot;
		RecordEnumeration recs = null;
		ByteArrayInputStream inBuffer = null;
		DataInputStream in = null;
		int id;
		recordStoreName = name;
		scoreTables = new Vector[limit];
		for (int i = 0; i < scoreTables.length; i++)
			scoreTables[i] = new Vector(3);
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			recs = store.enumerateRecords(null, null, false);
			while (recs.hasNextElement()) {
				id = recs.nextRecordId();
				recordBuffer = store.getRecord(id);
				inBuffer = new ByteArrayInputStream(recordBuffer);
				in = new DataInputStream(inBuffer);
				// Entry layout after these inserts: 0 name, 1 score, 2 day, 3 month, 4 year, 5
				// record id.
				currentEntry = new Vector(3);
				int p = in.readInt();
				currentEntry.addElement(new Integer(p));
				currentEntry.insertElementAt(in.readUTF(), 0);
				currentEntry.insertElementAt(new Integer(in.readInt()), 2);
				currentEntry.insertElementAt(new Integer(in.readInt()), 3);
				currentEntry.insertElementAt(new Integer(in.readInt()), 4);
				currentEntry.addElement(new Integer(id));
				// Records come back in no set order. Placing each one by score keeps the table
				// sorted highest first. A record that does not fit is left in the store but not
				// shown.
				slot = findScoreSlot(p);
				if (slot >= 0) {
					removeScoreAt(slot);
					scoreTables[slot] = currentEntry;
				}
			}
		} finally {
			recordBuffer = null;
			currentEntry = null;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				in = null;
				inBuffer = null;
			} else if (inBuffer != null) {
				try {
					inBuffer.close();
				} catch (IOException e) {
				}
				inBuffer = null;
			}
			if (store != null) {
				store.closeRecordStore();
				store = null;
				recs = null;
			}
			System.gc();
		}
	}

	public static int addScore(String name, int score)
			throws RecordStoreException, IOException {
		int slot;
		slot = findScoreSlot(score);
		int id;
		if (slot >= 0) {
			RecordStore store = null;
			ByteArrayOutputStream outBuffer = null;
			DataOutputStream out = null;
			try {
				id = removeScoreAt(slot);
				currentEntry = new Vector();
				currentEntry.addElement(new Integer(score));
				currentEntry.insertElementAt(name, 0);
				Calendar c = Calendar.getInstance();
				currentEntry.addElement(new Integer(c.get(Calendar.DAY_OF_MONTH)));
				currentEntry.addElement(new Integer(c.get(Calendar.MONTH) + 1));
				currentEntry.addElement(new Integer(c.get(Calendar.YEAR)));
				scoreTables[slot] = currentEntry;
				store = RecordStore.openRecordStore(recordStoreName, true);
				outBuffer = new ByteArrayOutputStream();
				out = new DataOutputStream(outBuffer);
				// Field order must match what loadScores reads: score int, name UTF, then day,
				// month and year ints.
				out.writeInt(((Integer) currentEntry.elementAt(1)).intValue());
				out.writeUTF((String) currentEntry.elementAt(0));
				out.writeInt(((Integer) currentEntry.elementAt(2)).intValue());
				out.writeInt(((Integer) currentEntry.elementAt(3)).intValue());
				out.writeInt(((Integer) currentEntry.elementAt(4)).intValue());
				recordBuffer = outBuffer.toByteArray();
				// Overwriting the dropped entry's record keeps the store at no more than the
				// table's size. A fresh record is only added while the table is still filling.
				if (id == 0) {
					id = store.addRecord(recordBuffer, 0, recordBuffer.length);
				} else {
					store.setRecord(id, recordBuffer, 0, recordBuffer.length);
				}
				// The record id becomes index 5 only after a successful write. If the write
				// throws, the entry stays in the table with no id.
				currentEntry.addElement(new Integer(id));
			} finally {
				recordBuffer = null;
				currentEntry = null;
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
					out = null;
					outBuffer = null;
				} else if (outBuffer != null) {
					try {
						outBuffer.close();
					} catch (IOException e) {
					}
					outBuffer = null;
				}
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
				System.gc();
			}
		}
		return slot;
	}

	protected static int removeScoreAt(int slot) {
		Vector last = scoreTables[scoreTables.length - 1];
		int recid;
		// Shifts the entries from slot onward down one place. The last entry falls off, and its
		// record id is returned so its record can be reused.
		for (int i = scoreTables.length - 2; i >= slot; i--)
			scoreTables[i + 1] = scoreTables[i];
		// The caller must put a Vector into this slot before findScoreSlot or showScores runs
		// again, because both dereference every entry.
		scoreTables[slot] = null;
		// the record id follows the name, score and date fields
		recid = last.size() > 5 ? ((Integer) last.elementAt(5)).intValue() : 0;
		last = null;
		return recid;
	}

	/**
	 * Returns the first slot that is empty or holds a lower score, or -1 if none does. Ties go
	 * below the existing entry. For example, with 50, 30 and an empty slot, a score of 40 gets
	 * slot 1.
	 */
	public static int findScoreSlot(int score) {
		Vector entry = null;
		for (int i = 0; i < scoreTables.length; i++) {
			entry = scoreTables[i];
			if (entry.isEmpty()) {
				return i;
			} else if (score > ((Integer) entry.elementAt(1)).intValue()) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfKey(Vector v, Object key) {
		synchronized (v) {
			final int r = v.size() / 2;
			for (int i = 0; i < r; i++) {
				// Keys sit at even indices with their value at the next odd index. The returned
				// index is the key's position.
				if (v.elementAt(i << 1).equals(key))
					return i << 1;
			}
		}
		return -1;
	}

	public static Object getValue(Vector v, Object key) {
		synchronized (v) {
			int r = indexOfKey(v, key);
			if (r != -1) {
				return v.elementAt(r + 1);
			} else {
				return null;
			}
		}
	}

	public static Object putValue(Vector v, Object key, Object newValue) {
		synchronized (v) {
			int r = indexOfKey(v, key);
			Object value = null;
			if (r != -1) {
				value = v.elementAt(r + 1);
				v.setElementAt(newValue, r + 1);
			} else {
				// A new key and its value are appended as a pair, which keeps the even and odd
				// layout.
				v.addElement(key);
				v.addElement(newValue);
			}
			return value;
		}
	}

	/* MATH TABLE SECTION */
	public static int cosShort(int x) {
		// The index wraps within 0..255. cosShort(0) reads index 64.
		return trigUnsigned[(x+64) & 255];
	}

	public static int sinShort(int x) {
		// Angles wrap every 256 units.
		return trigUnsigned[x & 255];
	}

	/**
	 * looks x up in the table, scaling the index and result by the magnitude
	 * of x.
	 * 
	 * @param x
	 *            value to look up
	 * @return scaled table value, or -1 for negative x
	 */
	public static int fixedTableLookup(int x) {
		// Each branch shifts x so the index stays within 0..255, so trigShort needs at least 256
		// entries. Every 2 bits of index shift is matched by 1 bit of result shift. For example, x
		// = 1024 reads index 64 and shifts the value right by 2.
		if (x >= 65536) {
			if (x >= 16777216) {
				if (x >= 268435456) {
					if (x >= 1073741824) {
						return (int) trigShort[x >> 24] << 8;
					} else {
						return (int) trigShort[x >> 22] << 7;
					}
				} else {
					if (x >= 67108864) {
						return (int) trigShort[x >> 20] << 6;
					} else {
						return (int) trigShort[x >> 18] << 5;
					}
				}
			} else {
				if (x >= 1048576) {
					if (x >= 4194304) {
						return (int) trigShort[x >> 16] << 4;
					} else {
						return (int) trigShort[x >> 14] << 3;
					}
				} else {
					if (x >= 262144) {
						return (int) trigShort[x >> 12] << 2;
					} else {
						return (int) trigShort[x >> 10] << 1;
					}
				}
			}
		} else {
			if (x >= 256) {
				if (x >= 4096) {
					if (x >= 16384) {
						return (int) trigShort[x >> 8];
					} else {
						return (int) trigShort[x >> 6] >> 1;
					}
				} else {
					if (x >= 1024) {
						return (int) trigShort[x >> 4] >> 2;
					} else {
						return (int) trigShort[x >> 2] >> 3;
					}
				}
			} else {
				if (x >= 0) {
					return (int) trigShort[x] >> 4;
				}
			}
		}
		return -1;
	}

	/**
	 * long version of fixedTableLookup; values of 2^31 and above are shifted
	 * down before the lookup.
	 * 
	 * @param x
	 *            value to look up
	 * @return scaled table value
	 */
	public static long fixedTableLookupLong(long x) {
		if (x < 0x80000000L) {
			return fixedTableLookup((int) x);
		} else {
			// Shifting the input by 16 and the result by 8 keeps the same 2:1 ratio as
			// fixedTableLookup.
			return ((long) fixedTableLookup((int) (x >> 16))) << 8;
		}
	}

	public static int signOf(int value) {
		return value < 0 ? -1 : value > 0 ? 1 : 0;
	}
	/* MATH TABLE SECTION ENDS */
}
