/*
 * Provides an abstract MIDlet base for a game: it owns the display, a timer-driven state machine,
 * saved game state, a score table, text properties and fixed-point math helpers. The constructor
 * reads properties and lookup tables. startApp paints the title into an offscreen buffer and
 * restores saved state, and initGame loads scores and starts an 80 ms timer whose tick walks
 * through the loading, intro and menu states. From state 100 on, each tick goes to the subclass's
 * updateState, or to updateFreeze while a text-overlay freeze is active. Most data sits in static
 * fields that are shared through the single midlet instance.
 */
package com.nokia.mid.appl.golf;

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

import javax.microedition.lcdui.Canvas;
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

/**
 * The constructor stores itself in midlet, and the static helpers readProperty and getIntProperty
 * read through that field, so they work only after construction.
 */
public abstract class NGameMidlet extends MIDlet implements CommandListener {
    /**
     * Shared image cache. cacheImage keys entries by resource name, while loadImage keys them by a
     * property id that it resolves to a resource name.
     */
    public static Hashtable images = new Hashtable();
    public static Display display;
    public static GameScreen canvas;
    public static NGameMidlet midlet;
    public static Graphics introGraphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Phase of the tick state machine: 1 and 2 are loading, 3 is the intro, 10/11 and 14/15 are
     * menu setup and idle, and 100 and above belong to the subclass's gameplay.
     */
    public static int state;
    /**
     * Set when pausing and reset to 0 on resume; pauseDuration then holds the length of the last
     * pause in ms.
     */
    public static long pauseStartTime;
    public static long pauseDuration;
    public static final Random random = new Random();
    protected static Form scoresForm = null;
    protected static List mainMenu;
    protected static Form infoForm = null;
    protected static String infoText = null;
    protected static Command backCommand = null;
    protected static Command exitCommand = null;
    private static String titleKey = "golf.title";
    /**
     * 0 means no freeze; 1 shows the labels, 2 waits for unfreeze, 3 runs a 1000 ms exit delay.
     * Any non-zero value sends game ticks to updateFreeze instead of updateState.
     */
    public static int freezeState;
    /**
     * Value given to unfreeze and passed on to finishFreeze when state 3 ends.
     */
    public static int postFreezeInfo;
    /**
     * Time in ms that freeze state 1 lasts before moving to 2; 0 keeps state 1 until unfreeze is
     * called.
     */
    static long freezeDuration;
    protected static Font labelFont;
    /**
     * Record store of the score table; set by loadScores and reused by saveScore.
     */
    public static String recordStoreName;
    /**
     * Sorted with the lowest score first. Each slot holds a Vector that is empty when unused,
     * otherwise name, score, day, month, year and, once stored, the record id.
     */
    public static Vector[] scoreEntries;
    /**
     * Scratch entry and record bytes used while loading or saving scores; both are cleared in the
     * finally blocks.
     */
    private static Vector currentEntry;
    private static byte[] recordBuffer = null;
    static StringBuffer lineBuffer;
    /**
     * Pairs read from app.properties, stored as key, value, key, value, as indexOfKey expects.
     */
    protected static Vector properties;
    /**
     * Lookup tables filled from trig.tab by the constructor and used by sqrt, sin, cos and atan2.
     */
    static short[] sqrtTable;
    static short[] sinTable;
    static byte[] arcTable;
    public boolean firstStart = true;
    public Timer timer;
    protected TimerTask animTask;
    /**
     * Tick period in ms. tick also uses it as the lateness limit and as the counter step while
     * loading.
     */
    public long timerPeriod;
    public boolean isPaused;
    public Image introImage;
    public int subState;
    /**
     * Written by both the timer thread and the key handlers, hence volatile.
     */
    public volatile int counter;
    public long freezeStartTime;
    /**
     * Labels drawn by paintOverlay during a freeze; set by freeze.
     */
    public String leftText;
    public String rightText;

    public NGameMidlet() {
        NGameMidlet.properties = new Vector();
        NGameMidlet.display = null;
        // Properties load first, so getIntProperty below can already read skeydur from
        // app.properties.
        this.loadProperties();
        NGameMidlet.midlet = this;
        NGameMidlet.canvas = this.createCanvas();
        NGameMidlet.screenWidth = NGameMidlet.canvas.getWidth();
        NGameMidlet.screenHeight = NGameMidlet.canvas.getHeight();
        this.timer = new Timer();
        this.animTask = null;
        this.isPaused = false;
        this.timerPeriod = 80L;
        NGameMidlet.mainMenu = this.createMainMenu();
        NGameMidlet.mainMenu.setCommandListener(this);
        NGameMidlet.state = 0;
        this.subState = 0;
        DataInputStream trigs = null;
        try {
            // trig.tab holds three tables, each preceded by a short count: unsigned bytes widened
            // to short for sqrt, signed shorts for sine, and signed bytes for arcs. If the
            // resource is missing or too short, the exception is printed and the tables stay null
            // or partly filled.
            trigs = new DataInputStream(this.getClass().getResourceAsStream("/trig.tab"));
            NGameMidlet.sqrtTable = new short[trigs.readShort()];
            for (int i = 0; i < NGameMidlet.sqrtTable.length; ++i) {
                NGameMidlet.sqrtTable[i] = (short)trigs.readUnsignedByte();
            }
            NGameMidlet.sinTable = new short[trigs.readShort()];
            for (int i = 0; i < NGameMidlet.sinTable.length; ++i) {
                NGameMidlet.sinTable[i] = trigs.readShort();
            }
            NGameMidlet.arcTable = new byte[trigs.readShort()];
            for (int i = 0; i < NGameMidlet.arcTable.length; ++i) {
                NGameMidlet.arcTable[i] = trigs.readByte();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A separate try block, because trigs is null when the resource failed to open; the
        // NullPointerException from close is ignored.
        try {
            trigs.close();
        }
        catch (Exception ex2) {}
        // Falls back to 3000 ms when skeydur is missing or does not parse.
        NGameMidlet.freezeDuration = (long)this.getIntProperty("skeydur", 3000);
        System.out.println("freezeButtonDuration = " + NGameMidlet.freezeDuration);
    }
    
    /**
     * Only the first call builds the intro buffer, restores state and starts the game. Later calls
     * come after pauseApp and only resume the timer.
     */
    public void startApp() {
        // Sets light 0 to level 100 on every start and resume.
        DeviceControl.setLights(0, 100);
        if (this.firstStart) {
            // The offscreen origin moves to the screen centre. fillBackground and paintOverlay
            // work in these centre-based coordinates.
            this.introImage = Image.createImage(NGameMidlet.screenWidth, NGameMidlet.screenHeight);
            NGameMidlet.introGraphics = this.introImage.getGraphics();
            NGameMidlet.introGraphics.translate(NGameMidlet.screenWidth / 2, NGameMidlet.screenHeight / 2);
            // The title key is itself looked up as a property; when it is absent, the key text is
            // used as the resource name.
            final String loadingImageKey = this.readProperty(NGameMidlet.titleKey, NGameMidlet.titleKey);
            cacheImage(loadingImageKey);
            // Anchor 3 is HCENTER|VCENTER, so the title is centred on the translated origin. Its
            // pixels stay in introImage, so the cached copy is dropped right after.
            drawCachedImage(NGameMidlet.introGraphics, loadingImageKey, 0, 0, 3);
            NGameMidlet.images.remove(loadingImageKey);
            System.gc();
            NGameMidlet.display = Display.getDisplay(this);
            NGameMidlet.display.setCurrent(NGameMidlet.canvas);
            // Saved state is read before initGame, which then resets state to 1 and starts the
            // timer.
            this.restoreGameState();
            this.initGame();
            this.firstStart = false;
        }
        else {
            this.setPaused(false);
        }
    }
    
    /**
     * Saves before stopping the timer, so writeGameState sees the latest game data. exitApp passes
     * false and then calls notifyDestroyed.
     */
    public void destroyApp(final boolean unconditional) {
        this.saveGameState();
        System.out.println("destroyApp unconditional = " + unconditional);
        this.stopTimer();
    }
    
    public void pauseApp() {
        this.setPaused(true);
    }
    
    public void exitApp() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
    
    /**
     * Keys reach the subclass only in states 100 and up. In states 0 to 3 any key jumps to state
     * 14, and the next tick builds the menu, which skips the rest of loading and the intro.
     */
    public void handleKeyPressed(final int keyCode) {
        if (NGameMidlet.state >= 100) {
            this.onKeyPressed(keyCode);
            return;
        }
        if (NGameMidlet.state <= 3) {
            NGameMidlet.state = 14;
            this.counter = 0;
        }
    }
    
    protected void handleKeyReleased(final int keyCode) {
        if (NGameMidlet.state >= 100) {
            this.onKeyReleased(keyCode);
        }
    }
    
    protected void handleKeyRepeated(final int keyCode) {
        if (NGameMidlet.state >= 100) {
            this.onKeyRepeated(keyCode);
        }
    }
    
    public void onHideNotify() {
        System.out.println("hideNotify state = " + NGameMidlet.state);
        // States 10 and 14 are the ticks that switch the display to the menu list; every other
        // hide of the canvas saves the game.
        if (NGameMidlet.state != 10 && NGameMidlet.state != 14) {
            this.saveGameState();
        }
    }
    
    public void onShowNotify() {
    }
    
    /**
     * Called once, from startApp after restoreGameState, so it sets state back to 1 over any
     * restored value. Scores come from the store scores with five slots. A failure there is
     * printed, and the timer still starts.
     */
    public void initGame() {
        NGameMidlet.state = 1;
        this.subState = 0;
        this.isPaused = false;
        try {
            String appUrl = this.readProperty("MIDlet-Jar-URL", "scores");
            if (appUrl.length() > 32) {
                appUrl = appUrl.substring(0, 32);
            }
            final String scoresName = "scores";
            NGameMidlet.loadScores(scoresName, 5);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.startTimer();
    }
    
    /**
     * Acts only on a change, so repeated pause or resume calls neither restart the timer nor
     * overwrite pauseStartTime. Synchronized because both the lifecycle callbacks and the timer
     * thread (through tick) call it.
     */
    public synchronized void setPaused(final boolean isPaused) {
        System.out.println("setPaused  this.isPaused = " + this.isPaused + "  isPaused = " + isPaused);
        if (this.isPaused != isPaused) {
            this.isPaused = isPaused;
            if (this.isPaused) {
                NGameMidlet.pauseStartTime = System.currentTimeMillis();
                this.stopTimer();
            }
            else {
                NGameMidlet.pauseDuration = System.currentTimeMillis() - NGameMidlet.pauseStartTime;
                NGameMidlet.pauseStartTime = 0L;
                this.startTimer();
            }
        }
    }
    
    /**
     * Does nothing if a task is already scheduled, so there is never a second concurrent tick
     * source. An exception thrown in tick is printed and passed to handleError, and the task stays
     * scheduled. Fixed-rate runs that fall behind are dropped inside tick by its lateness check.
     */
    public void startTimer() {
        System.out.println("%%% startTimer  animTimerTask = " + this.animTask);
        if (this.animTask != null) {
            return;
        }
        this.animTask = new TimerTask() {
            public void run() {
                try {
                    NGameMidlet.this.tick();
                }
                catch (Exception e) {
                    System.out.println(e);
                    e.printStackTrace();
                    NGameMidlet.this.handleError();
                }
            }
        };
        this.timerPeriod = 80L;
        this.timer.scheduleAtFixedRate(this.animTask, 0L, this.timerPeriod);
    }
    
    /**
     * After cancel, a tick that starts finds animTask null, takes the large default delay and
     * returns at once.
     */
    public void stopTimer() {
        System.out.println("%%% stopTimer  animTimerTask = " + this.animTask);
        if (this.animTask == null) {
            return;
        }
        this.animTask.cancel();
        this.animTask = null;
        System.gc();
    }
    
    public void tick() {
        // With no task, the default counts as late. Example: a run scheduled for time t that
        // starts at t+100 has delay 100, which is over 80, so it is skipped.
        long delay = 1000000L;
        if (this.animTask != null) {
            delay = System.currentTimeMillis() - this.animTask.scheduledExecutionTime();
        }
        // Skip ticks that are already late
        if (delay > this.timerPeriod) {
            return;
        }
        // Several cases fall through, so a state change can also run the next case's body in the
        // same tick.
        switch (NGameMidlet.state) {
            case 1: {
                System.out.println("LOADING");
                // Falls into case 2, so the first loading frame is painted in this same tick.
                NGameMidlet.state = 2;
                this.counter = 0;
            }
            case 2: {
                this.requestRepaint();
                // counter grows by 80 per tick. After 38 ticks it is 3040, so the next tick moves
                // to state 3, about three seconds after loading began.
                if (this.counter < 3000) {
                    this.counter += (int)this.timerPeriod;
                    break;
                }
                NGameMidlet.state = 3;
                this.counter = 15;
                break;
            }
            case 3: {
                // Continues straight into the main menu setup
                System.out.println("INTRO_ANIM");
                // State 10 holds only briefly: control falls into the case 14 block, which sets
                // state 15, so the intro path ends in the INIT_MAIN_MENU branch.
                NGameMidlet.state = 10;
                this.counter = 0;
            }
            case 14: {
                System.out.println("INIT_MAIN_MENU");
                // Pausing stops the timer, so no further ticks run while the menu list is current.
                this.setPaused(true);
                if (NGameMidlet.titleKey != null) {
                    NGameMidlet.images.remove(NGameMidlet.titleKey);
                    NGameMidlet.titleKey = null;
                }
                this.fillMainMenu();
                // Set before the list shows: the game screen's hideNotify may come at once.
                NGameMidlet.state = 15;
                NGameMidlet.display.setCurrent(NGameMidlet.mainMenu);
                System.gc();
                System.out.println("end of NGS_INIT_MAIN_MENU  state = " + NGameMidlet.state);
                break;
            }
            case 10: {
                System.out.println("MAIN_MENU");
                // Same steps as case 14, but it ends in state 11.
                this.setPaused(true);
                if (NGameMidlet.titleKey != null) {
                    NGameMidlet.images.remove(NGameMidlet.titleKey);
                    NGameMidlet.titleKey = null;
                }
                this.fillMainMenu();
                // Set before the list shows: the game screen's hideNotify may come at once.
                NGameMidlet.state = 11;
                NGameMidlet.display.setCurrent(NGameMidlet.mainMenu);
                System.gc();
                System.out.println("end of NGS_MAIN_MENU  state = " + NGameMidlet.state);
                break;
            }
            case 11: {
                // The idle menu states only log.
                System.out.println("MAIN_MENU 2");
                break;
            }
            case 15: {
                System.out.println("INIT_MAIN_MENU 2");
                break;
            }
            case 100: {
                System.out.println("GAME_START");
            }
            default: {
                // State 100 falls into here. Any state of 100 or more hands the tick to
                // updateState, or to updateFreeze while freezeState is non-zero.
                if (NGameMidlet.state >= 100) {
                    switch (NGameMidlet.freezeState) {
                        case 0: {
                            this.updateState();
                            break;
                        }
                        default: {
                            this.updateFreeze();
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Serialises through the subclass's writeGameState into memory and stores the bytes as the
     * single record of store gamestate. If writeGameState throws, saveRecord is not reached and
     * the stored record is left as it was.
     */
    public void saveGameState() {
        System.out.println("* SAVE GAME STATE *");
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            System.out.println("OK - 1");
            final ByteArrayOutputStream byteArrayOutputStream;
            baos = (byteArrayOutputStream = new ByteArrayOutputStream());
            dos = new DataOutputStream(byteArrayOutputStream);
            System.out.println("OK - 2");
            this.writeGameState(dos);
            System.out.println("OK - 3");
            saveRecord("gamestate", baos.toByteArray());
            System.out.println("OK - 4");
        }
        catch (Exception e) {
            System.out.println("** saveGameState exception **");
            e.printStackTrace();
        }
        finally {
            System.out.println("OK - 5");
            // Closing the DataOutputStream also closes the byte stream under it, so only one of
            // the two needs closing.
            if (dos != null) {
                try {
                    System.out.println("OK - 6");
                    dos.close();
                }
                catch (Exception ex) {}
                System.out.println("OK - 7");
                dos = null;
                baos = null;
            }
            else if (baos != null) {
                try {
                    System.out.println("OK - 8");
                    baos.close();
                }
                catch (Exception ex2) {}
                System.out.println("OK - 9");
                baos = null;
            }
            System.gc();
        }
        System.out.println("OK - 10");
    }
    
    /**
     * Reads record 1 of gamestate; with an empty store readRecord yields null and nothing is read.
     * An exception inside readGameState is swallowed, keeping whatever fields it had already set.
     */
    public synchronized void restoreGameState() {
        System.out.println("% RESTORE GAME STATE %");
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            final byte[] data = readRecord("gamestate");
            if (data != null) {
                final ByteArrayInputStream byteArrayInputStream;
                bais = (byteArrayInputStream = new ByteArrayInputStream(data));
                dis = new DataInputStream(byteArrayInputStream);
                this.readGameState(dis);
            }
        }
        catch (Exception ex) {}
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (Exception ex2) {}
                dis = null;
                bais = null;
            }
            else if (bais != null) {
                try {
                    bais.close();
                }
                catch (Exception ex3) {}
                bais = null;
            }
            System.gc();
        }
    }
    
    /**
     * Keeps one record per store: once any record exists, record id 1 is overwritten, otherwise
     * the data is added. The store is created on demand, and errors are only printed.
     */
    public static void saveRecord(final String recordStoreName, final byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            }
            else {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception ex) {}
                rs = null;
            }
            System.gc();
        }
    }
    
    /**
     * Opening with create true makes an empty store on first use; getRecord(1) then throws, which
     * is caught, so the result is null. Any other failure also gives null.
     */
    public static byte[] readRecord(final String recordStoreName) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            result = rs.getRecord(1);
        }
        catch (Exception ex) {}
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception ex2) {}
                rs = null;
            }
            System.gc();
        }
        return result;
    }
    
    /**
     * Saves under an empty name when the score ranks in the table. True means it ranked, even if
     * the write then failed and was only printed.
     */
    public static boolean checkHighScore(final int newScore) {
        final int slot = findScoreSlot(newScore);
        if (slot >= 0) {
            try {
                saveScore("", newScore);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Gameplay hook, empty here; runs on the timer thread once per tick in states 100 and up while
     * no freeze is active.
     */
    protected void updateState() {
    }
    
    /**
     * Reached through handleKeyPressed, handleKeyReleased and handleKeyRepeated only in states 100
     * and up.
     */
    protected void onKeyPressed(final int keyCode) {
    }
    
    protected void onKeyReleased(final int keyCode) {
    }
    
    protected void onKeyRepeated(final int keyCode) {
    }
    
    /**
     * Called once, in the constructor, before the screen size is read from the canvas it returns.
     */
    public GameScreen createCanvas() {
        return new GameScreen(this);
    }
    
    /**
     * Implicit list; the constructor sets this midlet as its listener. The EXIT-type command takes
     * its label from getAboutLabel.
     */
    protected List createMainMenu() {
        final List list = new List(this.getMenuTitle(), List.IMPLICIT);
        if (NGameMidlet.exitCommand == null) {
            // It is created once and shared.
            NGameMidlet.exitCommand = new Command(this.getAboutLabel(), Command.EXIT, 2);
        }
        list.addCommand(NGameMidlet.exitCommand);
        return list;
    }
    
    protected abstract void fillMainMenu();
    
    protected abstract String getMenuTitle();
    
    protected abstract String getHelpTitle();
    
    protected abstract String getHelpText();
    
    protected abstract String getExitLabel();
    
    protected abstract String getOptionsLabel();
    
    protected abstract String getAboutLabel();
    
    public abstract void drawFrame(final Graphics graphics);
    
    public abstract void commandAction(final Command c, final Displayable d);
    
    protected abstract void writeGameState(final DataOutputStream dos) throws Exception;
    
    protected abstract void readGameState(final DataInputStream dis) throws Exception;
    
    /**
     * Covers the whole screen in centre-based coordinates: with width 176, x runs from -88 to 87.
     */
    public void fillBackground(final Graphics g, final int rgb) {
        g.setColor(rgb);
        g.fillRect(-NGameMidlet.screenWidth / 2, -NGameMidlet.screenHeight / 2, NGameMidlet.screenWidth, NGameMidlet.screenHeight);
    }
    
    /**
     * serviceRepaints blocks until the pending paint has run, so each tick ends with its frame
     * drawn.
     */
    public void requestRepaint() {
        NGameMidlet.canvas.repaint();
        NGameMidlet.canvas.serviceRepaints();
    }
    
    /**
     * A failed load is ignored and adds no entry, so drawCachedImage later draws nothing for that
     * key.
     */
    public static void cacheImage(final String imageResName) {
        if (NGameMidlet.images.containsKey(imageResName)) {
            return;
        }
        Image image = null;
        try {
            image = Image.createImage(imageResName);
            NGameMidlet.images.put(imageResName, image);
        }
        catch (Exception ex) {}
        finally {
            image = null;
            System.gc();
        }
    }
    
    /**
     * A failed load stores an 8x8 image under the id, so the key is present and the load is not
     * retried.
     */
    public static void loadImage(final String imageID) {
        if (NGameMidlet.images.containsKey(imageID)) {
            return;
        }
        System.gc();
        Image image = null;
        try {
            final String imageResName = readProperty(imageID, imageID);
            image = Image.createImage(imageResName);
        }
        catch (Exception e) {
            System.out.println("CANNOT LOAD IMAGE " + imageID + " : " + e);
            image = Image.createImage(8, 8);
        }
        NGameMidlet.images.put(imageID, image);
    }
    
    public static void drawCachedImage(final Graphics g, final String imageKey, final int x, final int y, final int anchor) {
        // A key missing from the cache draws nothing.
        final Image image = (Image)NGameMidlet.images.get(imageKey);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
    
    /**
     * Frames lie left to right, then top to bottom. Example: a 64-pixel-wide sheet with 16-pixel
     * frames has 4 columns, so frame 6 is cut from x 32 and y frmHeight. A sheet narrower than one
     * frame counts as one column.
     */
    public static void drawSprite(final Graphics g, final String imageKey, final int x, final int y, final int frmWidth, final int frmHeight, final int frmIdx, final int anchor) {
        final Image image = (Image)NGameMidlet.images.get(imageKey);
        if (image == null) {
            return;
        }
        int spriteFrmCols = image.getWidth() / frmWidth;
        if (spriteFrmCols < 1) {
            spriteFrmCols = 1;
        }
        final int imgX = frmIdx % spriteFrmCols * frmWidth;
        final int imgY = frmIdx / spriteFrmCols * frmHeight;
        drawAnchoredImage(g, image, x, y, frmWidth, frmHeight, imgX, imgY, anchor);
    }
    
    /**
     * Moves x and y from the anchor point to the frame's top-left corner, clips to the frame, and
     * draws the whole image shifted so that the chosen frame lands in the clip. Example: HCENTER
     * with w 16 moves x left by 8. clipRect intersects the current clip, which is restored
     * afterwards.
     */
    protected static void drawAnchoredImage(final Graphics g, final Image img, int x, int y, final int w, final int h, final int imgX, final int imgY, final int anchor) {
        final int saveClipX = g.getClipX();
        final int saveClipY = g.getClipY();
        final int saveClipW = g.getClipWidth();
        final int saveClipH = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= w;
        }
        else if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= h;
        }
        else if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= h >> 1;
        }
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
    }
    
    protected void loadProperties() {
        final InputStream propsDescr = this.getClass().getResourceAsStream("/app.properties");
        // Without the file the vector stays empty, and lookups fall back to the application
        // descriptor and the defaults.
        if (propsDescr == null) {
            return;
        }
        final InputStreamReader reader = new InputStreamReader(propsDescr);
        int count = 0;
        String line = "";
        int lineNum = 0;
        while ((line = this.readLine(reader)) != null) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.trim().length() == 0) {
                continue;
            }
            // Character 58 (':') splits key from value, and 61 ('=') is used only when the line
            // has no colon. Example: 'skeydur = 3000' gives key skeydur and value 3000, while
            // 'a:b=c' gives key a and value 'b=c'.
            int idx = line.indexOf(58);
            if (idx < 0) {
                idx = line.indexOf(61);
            }
            if (idx < 0) {
                System.out.println("ERROR PARSING PROPERTIES: '" + line + "'");
            }
            else {
                final String key = line.substring(0, idx).trim();
                final String value = line.substring(idx + 1, line.length()).trim();
                // A repeated key replaces the earlier value instead of adding a second pair.
                putValue(NGameMidlet.properties, key, value);
                ++count;
                System.gc();
            }
        }
        try {
            reader.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Characters 13 and 10 each end a line, so a CR LF pair yields an extra empty line, which
     * loadProperties skips. Returns null only at end of input with nothing read, so a last line
     * without a terminator is still returned.
     */
    protected String readLine(final Reader reader) {
        synchronized (NGameMidlet.lineBuffer) {
            NGameMidlet.lineBuffer.setLength(0);
            try {
                int c;
                while ((c = reader.read()) != -1) {
                    if (c == 13) {
                        break;
                    }
                    if (c == 10) {
                        break;
                    }
                    NGameMidlet.lineBuffer.append((char)c);
                }
                if (c == -1 && NGameMidlet.lineBuffer.length() == 0) {
                    return null;
                }
            }
            catch (Exception ex) {
                if (NGameMidlet.lineBuffer.length() == 0) {
                    return null;
                }
            }
            return NGameMidlet.lineBuffer.toString();
        }
    }
    
    /**
     * Descriptor and manifest attributes win over app.properties, and def comes back when neither
     * has the key. Any exception returns null, not def.
     */
    public static String readProperty(final String key, final String def) {
        try {
            String value = NGameMidlet.midlet.getAppProperty(key);
            if (value == null) {
                value = (String)getValue(NGameMidlet.properties, key);
            }
            return (value == null) ? def : value;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * The prefixes 0x, 0X or # select hex. Parsing as a long and then casting lets full 32-bit hex
     * fit: '0xFFFFFFFF' gives -1. Text that does not parse returns defValue.
     */
    public static int getIntProperty(final String key, final int defValue) {
        String res = NGameMidlet.midlet.getAppProperty(key);
        if (res == null) {
            res = (String)getValue(NGameMidlet.properties, key);
        }
        if (res == null) {
            return defValue;
        }
        int radix;
        if (res.startsWith("0x") || res.startsWith("0X")) {
            radix = 16;
            res = res.substring(2);
        }
        else if (res.startsWith("#")) {
            radix = 16;
            res = res.substring(1);
        }
        else {
            radix = 10;
        }
        try {
            return (int)Long.parseLong(res, radix);
        }
        catch (Exception ignored) {
            return defValue;
        }
    }
    
    /**
     * Builds a new help form on every call; its back command is handled by the subclass's
     * commandAction.
     */
    public void showHelp() {
        NGameMidlet.infoForm = new Form(this.getHelpTitle());
        if (NGameMidlet.backCommand == null) {
            // Shared by the info and scores forms.
            NGameMidlet.backCommand = new Command(this.getExitLabel(), Command.BACK, 2);
        }
        NGameMidlet.infoForm.append(this.getHelpText());
        NGameMidlet.infoForm.addCommand(NGameMidlet.backCommand);
        NGameMidlet.infoForm.setCommandListener(this);
        NGameMidlet.display.setCurrent(NGameMidlet.infoForm);
    }
    
    /**
     * Shows one line per slot built from the pattern, which must contain DD, MM and YYYY;
     * scoreEntries must already be loaded. Example with pattern DD/MM/YYYY: an empty slot gives
     * '--/--/---- : 0', and day 5, month 3 and score 12 give '05/03/', the year, then ':+12'.
     * Positive scores get a plus sign, and negative ones carry their own minus.
     */
    public void showTextScreen(final String scoreInfoPattern) {
        final StringBuffer scoreMsg = new StringBuffer();
        NGameMidlet.scoresForm = new Form(this.getOptionsLabel());
        if (NGameMidlet.backCommand == null) {
            NGameMidlet.backCommand = new Command(this.getExitLabel(), Command.BACK, 2);
        }
        NGameMidlet.scoresForm.addCommand(NGameMidlet.backCommand);
        NGameMidlet.scoresForm.setCommandListener(this);
        NGameMidlet.display.setCurrent(NGameMidlet.scoresForm);
        final StringBuffer resultPattern = new StringBuffer(scoreInfoPattern);
        for (int i = 0; i < NGameMidlet.scoreEntries.length; ++i) {
            final Vector entry = NGameMidlet.scoreEntries[i];
            if (entry.isEmpty()) {
                scoreMsg.append(resultPattern);
                for (int j = 0; j < scoreMsg.length(); ++j) {
                    // Every character other than '/' becomes '-', so an empty slot keeps the
                    // pattern's shape.
                    if (scoreMsg.charAt(j) != '/') {
                        scoreMsg.setCharAt(j, '-');
                    }
                }
                scoreMsg.append(" : 0");
            }
            else {
                scoreMsg.append(resultPattern);
                String prefix = "";
                int idx = scoreMsg.toString().indexOf("DD");
                prefix = ((((Integer)entry.elementAt(2)).intValue() < 10) ? "0" : "");
                scoreMsg.delete(idx, idx + "DD".length());
                scoreMsg.insert(idx, prefix + entry.elementAt(2));
                idx = scoreMsg.toString().indexOf("MM");
                prefix = ((((Integer)entry.elementAt(3)).intValue() < 10) ? "0" : "");
                scoreMsg.delete(idx, idx + "MM".length());
                scoreMsg.insert(idx, prefix + entry.elementAt(3));
                idx = scoreMsg.toString().indexOf("YYYY");
                // Only a year below 10 gets a zero prefix, so YYYY takes the year's own digits.
                prefix = ((((Integer)entry.elementAt(4)).intValue() < 10) ? "0" : "");
                scoreMsg.delete(idx, idx + "YYYY".length());
                scoreMsg.insert(idx, prefix + entry.elementAt(4));
                scoreMsg.append(":");
                final Integer score = (Integer)entry.elementAt(1);
                if (score.intValue() > 0) {
                    scoreMsg.append("+");
                }
                scoreMsg.append((Object)score);
            }
            scoreMsg.append('\n');
            NGameMidlet.scoresForm.append(scoreMsg.toString());
            scoreMsg.setLength(0);
        }
    }
    
    /**
     * Draws nothing while freezeState is 0. In states 2 and 3, yOfs adds half the screen height,
     * which moves both labels from the bottom edge to below the visible area. Each label gets a
     * white box of its text width and font height under black text; leftText is centred
     * horizontally, and rightText is right-aligned at the right edge.
     */
    public synchronized void paintOverlay(final Graphics g) {
        int yOfs = 0;
        switch (NGameMidlet.freezeState) {
            case 2:
            case 3: {
                yOfs = NGameMidlet.screenHeight / 2;
            }
            case 1: {
                // Text is drawn and measured in the label font
                g.setFont(NGameMidlet.labelFont);
                g.setColor(16777215);
                g.fillRect(-NGameMidlet.labelFont.stringWidth(this.leftText) / 2, NGameMidlet.screenHeight / 2 - NGameMidlet.labelFont.getHeight() + yOfs, NGameMidlet.labelFont.stringWidth(this.leftText), NGameMidlet.labelFont.getHeight());
                g.fillRect(NGameMidlet.screenWidth / 2 - NGameMidlet.labelFont.stringWidth(this.rightText), NGameMidlet.screenHeight / 2 - NGameMidlet.labelFont.getHeight() + yOfs, NGameMidlet.labelFont.stringWidth(this.rightText), NGameMidlet.labelFont.getHeight());
                g.setColor(0);
                g.drawString(this.leftText, -NGameMidlet.labelFont.stringWidth(this.leftText) / 2, NGameMidlet.screenHeight / 2 + yOfs, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(this.rightText, NGameMidlet.screenWidth / 2, NGameMidlet.screenHeight / 2 + yOfs, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
    }
    
    /**
     * Starts a freeze at state 1 with new labels. From then on tick stops calling updateState
     * until updateFreeze returns the state to 0.
     */
    public synchronized void freeze(final String leftText, final String rightText) {
        NGameMidlet.freezeState = 1;
        this.freezeStartTime = System.currentTimeMillis();
        this.leftText = leftText;
        this.rightText = rightText;
    }
    
    /**
     * From state 1 the 1000 ms delay restarts, and control falls into case 2, giving state 3. From
     * state 2 the time set on entering 2 is kept, so if state 2 lasted over a second, state 3 ends
     * on the next tick. In other states only postFreezeInfo changes.
     */
    public synchronized void unfreeze(final int postFInfo) {
        System.out.println("unfreeze   postFreezeInfo = " + postFInfo + "  freezeState = " + NGameMidlet.freezeState);
        switch (NGameMidlet.freezeState) {
            case 1: {
                this.freezeStartTime = System.currentTimeMillis();
            }
            case 2: {
                NGameMidlet.freezeState = 3;
                break;
            }
        }
        NGameMidlet.postFreezeInfo = postFInfo;
    }
    
    /**
     * State 1 moves to 2 after freezeDuration ms, unless freezeDuration is 0. State 2 waits for
     * unfreeze. State 3 returns to 0 after 1000 ms and calls onFreezeEnd while still holding the
     * lock.
     */
    public void updateFreeze() {
        synchronized (this) {
            switch (NGameMidlet.freezeState) {
                case 1: {
                    if (NGameMidlet.freezeDuration != 0L && System.currentTimeMillis() > this.freezeStartTime + NGameMidlet.freezeDuration) {
                        this.freezeStartTime = System.currentTimeMillis();
                        NGameMidlet.freezeState = 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (System.currentTimeMillis() > this.freezeStartTime + 1000L) {
                        NGameMidlet.freezeState = 0;
                        this.finishFreeze(NGameMidlet.postFreezeInfo);
                        break;
                    }
                    break;
                }
            }
        }
        // The repaint runs outside the lock. serviceRepaints waits for the pending paint, and a
        // paint that calls a synchronized method here, such as paintOverlay, would otherwise
        // wait on this thread.
        this.requestRepaint();
    }
    
    /**
     * Called by updateFreeze right after freezeState returns to 0, with the lock on this midlet
     * held.
     */
    public abstract void finishFreeze(final int postFreezeInfo);
    
    /**
     * Rebuilds the table from every record in the store. Each record is placed by findScoreSlot,
     * shifting worse entries down, and one that ranks below all slots is skipped, so the result is
     * sorted whatever the enumeration order. Exceptions propagate once the finally block has
     * closed the store.
     */
    public static void loadScores(final String recStoreName, final int maxEntries) throws RecordStoreException, IOException {
        recordStoreName = recStoreName;
        NGameMidlet.scoreEntries = new Vector[maxEntries];
        for (int i = 0; i < maxEntries; ++i) {
            NGameMidlet.scoreEntries[i] = new Vector(3);
        }
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordEnumeration recEnum = null;
        try {
            rs = RecordStore.openRecordStore(NGameMidlet.recordStoreName, true);
            recEnum = rs.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                final int recordID = recEnum.nextRecordId();
                recordBuffer = rs.getRecord(recordID);
                final ByteArrayInputStream byteArrayInputStream;
                bais = (byteArrayInputStream = new ByteArrayInputStream(recordBuffer));
                dis = new DataInputStream(byteArrayInputStream);
                // Entry layout: name, score, day, month, year, record id
                currentEntry = new Vector(3);
                final int score = dis.readInt();
                currentEntry.addElement(new Integer(score));
                // Records begin with the score, but inserting the name at 0 shifts the score to
                // index 1.
                currentEntry.insertElementAt(dis.readUTF(), 0);
                currentEntry.insertElementAt(new Integer(dis.readInt()), 2);
                currentEntry.insertElementAt(new Integer(dis.readInt()), 3);
                currentEntry.insertElementAt(new Integer(dis.readInt()), 4);
                currentEntry.addElement(new Integer(recordID));
                final int slot = findScoreSlot(score);
                if (slot < 0) {
                    continue;
                }
                // Frees the slot and drops the last entry; the returned record id is not used
                // here.
                removeScoreSlot(slot);
                NGameMidlet.scoreEntries[slot] = currentEntry;
            }
        }
        finally {
            if (recEnum != null) {
                recEnum.destroy();
                recEnum = null;
            }
            recordBuffer = null;
            currentEntry = null;
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ex) {}
                dis = null;
                bais = null;
            }
            else if (bais != null) {
                try {
                    bais.close();
                }
                catch (IOException ex2) {}
                bais = null;
            }
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }
            System.gc();
        }
    }
    
    /**
     * Returns the slot the score took, or -1 without writing anything when it ranks below every
     * slot. The record layout matches what loadScores reads: score, name, day, month, year.
     */
    public static int saveScore(final String player, final int score) throws RecordStoreException, IOException {
        final int slot = findScoreSlot(score);
        if (slot >= 0) {
            RecordStore rs = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                // When the table was full, the dropped entry's record id comes back and that
                // record is overwritten below, so the store holds no more records than there are
                // slots. An id of 0 means a new record is added.
                int recID = removeScoreSlot(slot);
                (NGameMidlet.currentEntry = new Vector()).addElement(new Integer(score));
                NGameMidlet.currentEntry.insertElementAt(player, 0);
                final Calendar cal = Calendar.getInstance();
                // Calendar field 5 is DAY_OF_MONTH, 2 is MONTH counted from 0 (hence the +1), and
                // 1 is YEAR.
                NGameMidlet.currentEntry.addElement(new Integer(cal.get(5)));
                NGameMidlet.currentEntry.addElement(new Integer(cal.get(2) + 1));
                NGameMidlet.currentEntry.addElement(new Integer(cal.get(1)));
                NGameMidlet.scoreEntries[slot] = NGameMidlet.currentEntry;
                rs = RecordStore.openRecordStore(NGameMidlet.recordStoreName, true);
                final ByteArrayOutputStream byteArrayOutputStream;
                baos = (byteArrayOutputStream = new ByteArrayOutputStream());
                dos = new DataOutputStream(byteArrayOutputStream);
                dos.writeInt((int)NGameMidlet.currentEntry.elementAt(1));
                dos.writeUTF((String)NGameMidlet.currentEntry.elementAt(0));
                dos.writeInt((int)NGameMidlet.currentEntry.elementAt(2));
                dos.writeInt((int)NGameMidlet.currentEntry.elementAt(3));
                dos.writeInt((int)NGameMidlet.currentEntry.elementAt(4));
                NGameMidlet.recordBuffer = baos.toByteArray();
                if (recID == 0) {
                    recID = rs.addRecord(NGameMidlet.recordBuffer, 0, NGameMidlet.recordBuffer.length);
                }
                else {
                    rs.setRecord(recID, NGameMidlet.recordBuffer, 0, NGameMidlet.recordBuffer.length);
                }
                // Appended last, at index 5, where removeScoreSlot looks for it.
                NGameMidlet.currentEntry.addElement(new Integer(recID));
            }
            finally {
                NGameMidlet.recordBuffer = null;
                NGameMidlet.currentEntry = null;
                if (dos != null) {
                    try {
                        dos.close();
                    }
                    catch (IOException ex) {}
                    dos = null;
                    baos = null;
                }
                else if (baos != null) {
                    try {
                        baos.close();
                    }
                    catch (IOException ex2) {}
                    baos = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
                System.gc();
            }
        }
        return slot;
    }
    
    /**
     * Opens a gap at slot by moving entries slot to n-2 down one place and dropping the last; the
     * caller must fill slot, which is left null. Example with 5 slots and slot 1: entries 1 to 3
     * move to 2 to 4, and old entry 4 is dropped. Returns that dropped entry's record id, or 0
     * when it had none.
     */
    protected static int removeScoreSlot(final int slot) {
        int removedID = 0;
        Vector lastScore = NGameMidlet.scoreEntries[NGameMidlet.scoreEntries.length - 1];
        for (int i = NGameMidlet.scoreEntries.length - 2; i >= slot; --i) {
            NGameMidlet.scoreEntries[i + 1] = NGameMidlet.scoreEntries[i];
        }
        NGameMidlet.scoreEntries[slot] = null;
        // The record id is kept as the last element of a stored entry
        if (lastScore.size() > 5) {
            removedID = (int)lastScore.elementAt(5);
        }
        lastScore = null;
        return removedID;
    }
    
    /**
     * Lower scores rank higher. Returns the first slot that is empty or holds a higher score, so
     * equal scores go after existing ones: with 3 and 5 stored, score 5 gets slot 2. Returns -1
     * when every slot holds a score at or below this one. Every slot must be non-null, so
     * loadScores must run first.
     */
    public static int findScoreSlot(final int score) {
        Vector entry = null;
        for (int i = 0; i < NGameMidlet.scoreEntries.length; ++i) {
            entry = NGameMidlet.scoreEntries[i];
            if (entry.isEmpty() || score < (int)entry.elementAt(1)) {
                final int result = i;
                entry = null;
                return result;
            }
        }
        entry = null;
        return -1;
    }
    
    // Keys and values are stored alternately in the vector
    public static int indexOfKey(final Vector vector, final Object key) {
        synchronized (vector) {
            for (int len = vector.size() / 2, i = 0; i < len; ++i) {
                if (vector.elementAt(i << 1).equals(key)) {
                    return i << 1;
                }
            }
            return -1;
        }
    }
    
    public static Object getValue(final Vector vector, final Object key) {
        synchronized (vector) {
            final int idx = indexOfKey(vector, key);
            if (idx != -1) {
                return vector.elementAt(idx + 1);
            }
            return null;
        }
    }
    
    /**
     * Replaces the value of an existing key in place, otherwise appends the pair; returns the old
     * value, or null for a new key.
     */
    public static Object putValue(final Vector vector, final Object key, final Object value) {
        synchronized (vector) {
            final int idx = indexOfKey(NGameMidlet.properties, key);
            Object oldValue = null;
            if (idx != -1) {
                oldValue = vector.elementAt(idx + 1);
                vector.setElementAt(value, idx + 1);
            }
            else {
                vector.addElement(key);
                vector.addElement(value);
            }
            return oldValue;
        }
    }
    
    // Angles use 256 units per full turn
    public static int cos(final int what) {
        // Reads the sine table a quarter turn (64 units) ahead, cos(a) = sin(a + 64). The mask wraps any int into 0..255,
        // so negative angles work: -1 & 0xFF = 255.
        return NGameMidlet.sinTable[what + 64 & 0xFF];
    }
    
    public static int sin(final int what) {
        // Masking to 0..255 makes any int a valid angle: 256 and 0 read the same entry.
        return NGameMidlet.sinTable[what & 0xFF];
    }
    
    /**
     * Returns an angle in 256 units per turn, measured from +dy toward +dx: (0,1) gives 0, (1,0)
     * gives 64, (0,-1) gives 128 and (-1,0) gives 192. Otherwise the smaller magnitude over the
     * larger, scaled by 128 and rounded, indexes arcTable, so the index stays in 0..128. The
     * result is then mirrored into the right octant.
     */
    public static int atan2(final int dx, final int dy) {
        if (dx == 0) {
            if (dy >= 0) {
                return 0;
            }
            return 128;
        }
        else {
            if (dy == 0) {
                if (dx > 0) {
                    return 64;
                }
                return 192;
            }
            else {
                final int ax = (dx < 0) ? (-dx) : dx;
                final int ay = (dy < 0) ? (-dy) : dy;
                if (ax <= ay) {
                    // Adding half the divisor rounds the quotient. Example: dx 1 and dy 2 give
                    // (128 + 1) / 2 = 64.
                    final byte angle = NGameMidlet.arcTable[((ax << 7) + (ay >> 1)) / ay];
                    if (dy > 0) {
                        if (dx > 0) {
                            return angle;
                        }
                        return 256 - angle;
                    }
                    else {
                        if (dx > 0) {
                            return 128 - angle;
                        }
                        return 128 + angle;
                    }
                }
                else {
                    final byte angle = NGameMidlet.arcTable[((ay << 7) + (ax >> 1)) / ax];
                    if (dy > 0) {
                        if (dx > 0) {
                            return 64 - angle;
                        }
                        return 192 + angle;
                    }
                    else {
                        if (dx > 0) {
                            return 64 + angle;
                        }
                        return 192 - angle;
                    }
                }
            }
        }
    }
    
    /**
     * Picks a band by powers of four, so the table index stays in 0..255, then rescales: dropping
     * 2k bits from the input moves the result by k bits, since sqrt(4^k n) = 2^k sqrt(n). Example:
     * 1000 lies in the 256..1023 band, so it reads sqrtTable[250] shifted right by 3, while 16384
     * reads sqrtTable[64] unchanged. Negative input returns -1.
     */
    public static int sqrt(final int what) {
        if (what >= 65536) {
            if (what >= 16777216) {
                if (what >= 268435456) {
                    if (what >= 1073741824) {
                        return NGameMidlet.sqrtTable[what >> 24] << 8;
                    }
                    return NGameMidlet.sqrtTable[what >> 22] << 7;
                }
                else {
                    if (what >= 67108864) {
                        return NGameMidlet.sqrtTable[what >> 20] << 6;
                    }
                    return NGameMidlet.sqrtTable[what >> 18] << 5;
                }
            }
            else {
                if (what >= 1048576) {
                    if (what >= 4194304) {
                        return NGameMidlet.sqrtTable[what >> 16] << 4;
                    }
                    return NGameMidlet.sqrtTable[what >> 14] << 3;
                }
                else {
                    if (what >= 262144) {
                        return NGameMidlet.sqrtTable[what >> 12] << 2;
                    }
                    return NGameMidlet.sqrtTable[what >> 10] << 1;
                }
            }
        }
        else {
            if (what >= 256) {
                if (what >= 4096) {
                    if (what >= 16384) {
                        return NGameMidlet.sqrtTable[what >> 8];
                    }
                    return NGameMidlet.sqrtTable[what >> 6] >> 1;
                }
                else {
                    if (what >= 1024) {
                        return NGameMidlet.sqrtTable[what >> 4] >> 2;
                    }
                    return NGameMidlet.sqrtTable[what >> 2] >> 3;
                }
            }
            else {
                if (what >= 0) {
                    return NGameMidlet.sqrtTable[what] >> 4;
                }
                return -1;
            }
        }
    }
    
    /**
     * Called from the timer task after tick throws; empty here.
     */
    public void handleError() {
    }
    
    static {
        // lineBuffer must exist before the
        // constructor's loadProperties calls readLine.
        NGameMidlet.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        NGameMidlet.lineBuffer = new StringBuffer(256);
    }
}
