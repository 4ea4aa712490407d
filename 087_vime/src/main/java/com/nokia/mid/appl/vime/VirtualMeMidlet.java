/*
 * Runs a state-driven phone game on top of a shared midlet base class. changeState moves between
 * numbered states and first calls leaveState to free what the old state used. update and paint
 * then send each frame either to the level view (PlayLevel) or to the makeover screen, depending
 * on the state. Most progress is kept in static fields shared with those classes, such as medals,
 * lives, score, tier and stage. A pause drops to state 10, and resuming goes through state 108,
 * which rebuilds an interrupted level from values that saveState wrote and loadState read back.
 * Image helpers slice frame sheets, recolour pixels and cache results by key, and digit key
 * sequences change medals and score.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Listens for commands from the menu and from the new-game confirmation form, and provides the
 * per-frame update and paint steps.
 */
public class VirtualMeMidlet extends NGameMidlet implements CommandListener {

    /**
     * Backlight level last passed to updateLights; 0 means off.
     */
    private static int lightLevel = 0;
    /**
     * Rolling buffer of the last four key codes as characters, padded with '-', so it always has
     * exactly four characters.
     */
    StringBuffer keyBuffer = new StringBuffer("----");
    // Key sequences that trigger the shortcuts handled in applyOption
    static final String[] CHEAT_CODES = {"8888", "8882", "8883", "8889", "8885", "8886", "8383"};

    /**
     * True once a game has been started or restored as running. It adds the continue entry to the
     * menu and makes starting a new game ask for confirmation.
     */
    static boolean gameInProgress = false;
    /**
     * Created in initView, so it is null until the view has been built.
     */
    static MakeoverScreen gameCanvas = null;
    static PlayLevel menuView = null;
    /**
     * Passed to PlayLevel as currentTier + 1; a new game resets it to 5.
     */
    static int currentTier = 5;
    /**
     * savedScrollX, savedLives and savedSlot hold the scroll, lives and score read by loadState;
     * state 108 copies them back into PlayLevel.
     */
    static int savedScrollX = 0;
    static int savedLives = 0;
    static int savedSlot = 0;
    /**
     * State seen on the last update other than 10, so during a pause it still names the state that
     * was running before.
     */
    static int lastState;
    /**
     * Length of savedBytes as one signed byte, matching the single byte saveState writes.
     */
    static byte savedBytesLength = 0;
    /**
     * Copy of PlayLevel.tileState used to restore a level. It is sized when a level starts or when
     * loadState reads a non-zero length.
     */
    static byte[] savedBytes;
    /**
     * While above zero, paint draws only the starfield and key input is ignored.
     */
    public static int transitionTimer = 0;
    static Form confirmForm;
    static Command confirmCommand;
    static Command cancelCommand;
    /**
     * Score and pass result of the last round, set on entering 104 and shown again in state 111.
     */
    static int roundScore = 0;
    static boolean roundQualified = false;
    static int starfieldFrame = 0;

    public VirtualMeMidlet() {
        menuView = new PlayLevel(this);
    }

    // Switches the backlight level, turning off the previous one first
    static void updateLights(int level) {
        // Asking for the current level does nothing, so paint can call this every frame. The old
        // light is switched off before the new level is set, and a level of 0 only switches off.
        if (level != lightLevel) {
            try {
                if (lightLevel > 0) {
                    DeviceControl.setLights(1, 0);
                }
                if (level > 0) {
                    DeviceControl.setLights(1, level);
                }
            } catch (IllegalArgumentException e) {
            }

            // Recorded even when the device rejected the level, so the same level is not tried
            // again.
            lightLevel = level;
        }

    }

    /**
     * Builds the makeover screen before the base class sets up the view, so gameCanvas exists once
     * the view is returned.
     */
    public GameCanvas initView() {
        gameCanvas = new MakeoverScreen(this);
        return super.initView();
    }

    /**
     * Switches state under the instance lock and does nothing when the state is unchanged.
     * Branches that call changeState again take the same lock, which Java allows. Each returns
     * right after, so the shared tail below does not run twice.
     */
    public static void changeState(int newState) {
        synchronized (instance) {
            if (newState == state) {
                return;
            }
            leaveState(newState);
            int previous = state;
            state = newState;
            switch (state) {
                // Entering 101, 102 or 108 needs only the shared tail: reset initStep, drop the
                // buffers and show the canvas unpaused.
                case 101:
                case 102:
                case 108:
                    break;
                case 106:
                    // Points at the last index of the next tier. If countTiers gives 6,
                    // currentIndex is 5 and the message shows 6. The case then falls through to
                    // set the initial selection.
                    MakeoverScreen.currentIndex = PlayLevel.countTiers(currentTier + 1) - 1;
                    MakeoverScreen.message = Localizer.getString(17, new String[]{Integer.toString(MakeoverScreen.currentIndex + 1)});
                    ((VirtualMeMidlet) instance).requestRepaint();
                    // fall through
                case 103:
                case 105:
                    MakeoverScreen.selected = MakeoverScreen.initialSelection;
                    break;
                case 104:
                    roundScore = menuView.totalScore();
                    roundQualified = checkScore(roundScore);
                    // With no lives left, the game-over message is shown directly. This return
                    // skips the shared tail, so initStep keeps its value.
                    if (PlayLevel.lives <= 0) {

                        gameCanvas.setMessage(false, roundQualified, roundScore);
                        display.setCurrent(canvas);
                        instance.setDelay(100L);
                        instance.setPaused(false);
                        MakeoverScreen.buzz.play(1);
                        return;
                    }
                    // If the recomputed stage differs, its stats load and state 107 follows;
                    // otherwise play goes back to 105.
                    int previousStage = MakeoverScreen.stage;
                    MakeoverScreen.stage = MakeoverScreen.computeLevel();
                    if (previousStage != MakeoverScreen.stage) {
                        MakeoverScreen.loadStats(MakeoverScreen.stage);
                        changeState(107);
                        return;
                    }

                    changeState(105);
                    return;
                case 107:
                    ((VirtualMeMidlet) instance).releaseBuffers();
                    display.setCurrent(canvas);
                    instance.setDelay(100L);
                    instance.setPaused(false);
                    MakeoverScreen.deadline = currentTime();
                    MakeoverScreen.chime.play(1);
                    return;
                case 111:
                    gameCanvas.setMessage(true, roundQualified, roundScore);
                    display.setCurrent(canvas);
                    instance.setDelay(100L);
                    instance.setPaused(false);
                    // The chime plays only for a qualifying score, otherwise the buzz.
                    if (roundQualified) {
                        MakeoverScreen.chime.play(1);
                        return;
                    }

                    MakeoverScreen.buzz.play(1);
                    return;
                default:
                    // Any other state, including 10, 109 and 110, is recorded without resetting
                    // initStep or changing the display.
                    return;
            }

            // Zeroing initStep makes update run the new state's one-time setup on its next call.
            instance.initStep = 0;
            ((VirtualMeMidlet) instance).releaseBuffers();
            display.setCurrent(canvas);
            instance.setDelay(100L);
            instance.setPaused(false);
        }
    }

    // Frees the resources of the state being left
    static void leaveState(int nextState) {
        // Runs while state still names the state being left, and frees what only that state used.
        synchronized (instance) {
            switch (state) {
                case 101:
                    // 101, 109 and 110 share the level assets, so moving between them keeps the
                    // assets; any other move unloads them.
                    if (nextState != 109 && nextState != 110) {
                        PlayLevel.unloadAssets();
                    }
                    break;
                case 102:
                    System.gc();
                    return;
                case 103:
                    // Besides its images, leaving 103 clears the tile types, the background key
                    // and the scroll values, so the next entry starts with scrolling at zero.
                    images.remove("smallarrow");
                    if (PlayLevel.bgImageKey != null) {
                        images.remove(PlayLevel.bgImageKey);
                    }

                    images.remove("makebracket");
                    images.remove("/taskbar.png");
                    images.remove("makeicon");
                    PlayLevel.tileTypes = null;
                    PlayLevel.bgImageKey = null;
                    MakeoverScreen.scrollPos = 0;
                    MakeoverScreen.scrollSpeed = 0;
                    MakeoverScreen.scrollHold = 0;
                    break;
                case 105:
                    images.remove("uibg");
                    images.remove("uibracket");
                    images.remove("activicons");
                    System.gc();
                    break;
                case 106:
                    images.remove("uibracket");
                    images.remove("roundbg");
                    images.remove("medals");
                    System.gc();
                    break;
                default:
                    return;
                // The default case sits above 109 and 110 but still catches only unlisted states,
                // because case order does not affect matching.
                case 109:
                case 110:
                    PlayLevel.unloadAssets();
            }

        }
    }

    /**
     * All menu and dialog texts come from Localizer by index.
     */
    protected String getGameName() {
        return Localizer.getString(0);
    }

    protected String getInfoText() {
        return Localizer.getString(5);
    }

    protected String getAboutText() {
        return Localizer.getString(6);
    }

    /**
     * Each entry is inserted at index 0, so the list ends up reversed. From the top it reads:
     * string 4 (only while a game runs), then 14, 10 and 12. commandAction relies on this order.
     */
    protected void buildMenu() {
        while (menu.size() != 0) {
            menu.delete(0);
        }

        menu.insert(0, Localizer.getString(12), null);
        menu.insert(0, Localizer.getString(10), null);
        menu.insert(0, Localizer.getString(14), null);
        if (gameInProgress) {
            menu.insert(0, Localizer.getString(4), null);
        }

    }

    protected String getHelpLabel() {
        return Localizer.getString(13);
    }

    protected String getKeyLabels() {
        // Fills 14 placeholders with the device's key names for UP, DOWN, LEFT, RIGHT, FIRE,
        // GAME_A, then UP, DOWN, LEFT, RIGHT, then LEFT, RIGHT, FIRE, GAME_A, in that order.
        return Localizer.getString(1, new String[]{((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(1)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(6)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(8)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(9)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(1)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(6)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(8)), ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(9))});
    }

    protected String getBackLabel() {
        return Localizer.getString(2);
    }

    protected String getQuitLabel() {
        return Localizer.getString(11);
    }

    /**
     * Handles the menu, exit and form commands, and ends every path with a garbage collection.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            this.buildMenu();
            display.setCurrent(menu);
            previousScreen = null;
        } else if (command == exitCommand) {
            this.exitGame();
        } else {
            int selectedIndex;
            if (displayable == menu) {
                selectedIndex = menu.getSelectedIndex();
                // The extra top entry shifts the others down by one. Subtracting one makes indices
                // 0 to 2 mean the same entries either way, and continue becomes -1. For example,
                // picking index 1 while a game runs gives 0, the new-game entry.
                if (gameInProgress) {
                    --selectedIndex;
                }

                switch (selectedIndex) {
                    case -1:
                        display.setCurrent(canvas);
                        // Continue enters 108, which resumes the state from before the pause.
                        changeState(108);
                        break;
                    case 0:
                        // A running game must be confirmed before it is discarded; otherwise a new
                        // game starts straight at state 105.
                        if (gameInProgress) {
                            this.buildConfirmForm();
                            display.setCurrent(confirmForm);
                        } else {
                            display.setCurrent(canvas);
                            gameInProgress = true;
                            this.resetProgress();
                            changeState(105);
                        }
                        break;
                    case 1:

                        this.showText(this.getInfoText());
                        break;
                    case 2:
                        showAbout();
                        break;
                    default:
                        this.exitGame();
                }
            } else if (displayable == confirmForm) {
                // The listener is detached and the form dropped before acting, so only one of its
                // commands is handled.
                confirmForm.setCommandListener(null);
                confirmForm = null;
                if (command == confirmCommand) {
                    display.setCurrent(canvas);
                    gameInProgress = true;
                    this.resetProgress();
                    changeState(105);
                } else {
                    // Cancel returns to state 10 and unpauses.
                    changeState(10);

                    this.setPaused(false);
                }

                confirmCommand = null;
                cancelCommand = null;
            }
        }

        System.gc();
    }

    /**
     * commandAction removes this form and its commands again after either choice.
     */
    void buildConfirmForm() {
        confirmForm = new Form(Localizer.getString(0));
        confirmForm.append(Localizer.getString(19));
        confirmCommand = new Command(Localizer.getString(16), Command.OK, 1);
        cancelCommand = new Command(Localizer.getString(2), Command.CANCEL, 2);
        confirmForm.addCommand(confirmCommand);
        confirmForm.addCommand(cancelCommand);
        confirmForm.setCommandListener(this);
    }

    // Starts over with only the first medal of every group of four set
    void resetProgress() {
        // Clears 20 medal slots and sets slots 0, 4, 8, 12 and 16 to 1, saving them immediately.
        // Stage, stats and frames are rebuilt from the new medals. Lives return to 5, the tier to
        // 5 and the index to 0.
        PlayLevel.medals = new byte[20];
        PlayLevel.medals[0] = 1;
        PlayLevel.medals[4] = 1;
        PlayLevel.medals[8] = 1;
        PlayLevel.medals[12] = 1;
        PlayLevel.medals[16] = 1;
        saveRecord("RECORD_ID_MEDALS", PlayLevel.medals);
        MakeoverScreen.stage = MakeoverScreen.computeLevel();
        MakeoverScreen.loadStats(MakeoverScreen.stage);
        MakeoverScreen.loadFrames();
        MakeoverScreen.renderer = null;
        PlayLevel.lives = 5;
        currentTier = 5;
        MakeoverScreen.currentIndex = 0;
        System.gc();
    }

    /**
     * Drops the off-screen buffer and its graphics so their memory can be collected before another
     * screen is shown.
     */
    void releaseBuffers() {
        bufferImage = null;
        super.bufferGraphics = null;
        System.gc();
    }

    /**
     * For most states, the first call after changeState finds initStep 0, does the state's setup
     * under the lock and sets initStep to 1. The setup therefore runs once per entry, and later
     * calls only advance.
     */
    public void update() {
        switch (state) {
            case 101:
            case 109:
            case 110:
                synchronized (this) {
                    if (initStep == 0) {
                        MakeoverScreen.init();
                        menuView.loadLevels();
                        menuView.startLevel(currentTier + 1, MakeoverScreen.currentIndex);
                        // savedBytes is sized to the level's tile state so that a save and resume
                        // can copy it back.
                        savedBytes = new byte[PlayLevel.tileState.length];
                        savedBytesLength = (byte) PlayLevel.tileState.length;
                        initStep = 1;
                    }

                    menuView.update();
                }

                this.requestRepaint();
                break;
            case 102:
            case 103:
                synchronized (this) {
                    if (initStep == 0) {
                        MakeoverScreen.init();
                        initStep = 1;
                    }

                    gameCanvas.tick();
                }

                this.requestRepaint();
                break;
            case 104:
            case 107:
            case 111:
                gameCanvas.tick();
                this.requestRepaint();
                break;
            case 105:
                synchronized (this) {
                    if (initStep == 0) {
                        MakeoverScreen.init();
                        gameCanvas.enterFidgetState();
                        initStep = 1;
                    }

                    gameCanvas.tick();
                }

                this.requestRepaint();
                break;
            case 106:
                synchronized (this) {
                    if (initStep == 0) {
                        MakeoverScreen.init();
                        gameCanvas.enterMedalState();
                        initStep = 1;
                    }

                    gameCanvas.tick();
                }

                this.requestRepaint();
                break;
            case 108:
                // Resumes whatever lastState names, which is the state that ran before the pause.
                switch (lastState) {
                    case 101:
                    case 109:
                    case 110:
                        synchronized (this) {
                            // Rebuilds the level, then restores scroll, score and tile state from
                            // the values loadState read. savedBytes must hold at least as many
                            // entries as the new tileState.
                            MakeoverScreen.init();
                            menuView.loadLevels();
                            menuView.startLevel(currentTier + 1, MakeoverScreen.currentIndex);
                            PlayLevel.scrollX = savedScrollX;
                            PlayLevel.score = savedSlot;

                            for (int i = 0; i < PlayLevel.tileState.length; ++i) {
                                PlayLevel.tileState[i] = savedBytes[i];
                            }

                            savedBytesLength = (byte) PlayLevel.tileState.length;
                            // Set directly rather than through changeState, so leaveState does not
                            // run, initStep stays 1 and the level is not set up a second time.
                            state = lastState;
                            initStep = 1;
                            this.showMessage(Localizer.getString(18), Localizer.getString(3));
                        }
                        break;
                    case 111:
                        // A pause during 111 resumes at 105 rather than showing 111 again.
                        changeState(105);
                        break;
                    default:
                        synchronized (this) {
                            // Other states are re-entered through changeState with initStep
                            // cleared, so their setup runs again.
                            initStep = 0;
                            changeState(lastState);
                        }
                }

                // Lives come back from savedLives in every resume branch.
                PlayLevel.lives = savedLives;
                break;
        }

        // Skipping 10 keeps lastState on the state that was in place before the pause.
        if (state != 10) {
            lastState = state;
        }

    }

    /**
     * While transitionTimer is positive, only the starfield is drawn and the light is left as is.
     * Otherwise the state's view draws, then the backlight is set by state.
     */
    public void paint(Graphics graphics) {
        if (transitionTimer > 0) {
            paintStarfield(graphics);
        } else {
            switch (state) {
                case 101:
                case 109:
                case 110:
                    menuView.render(graphics);
                    break;
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 111:
                    gameCanvas.paint(graphics);
            }

            switch (state) {
                case 101:
                    // On the level screen, the light follows the medal for the current score:
                    // medal 2 gives 5, 3 gives 9, 4 gives 6 and any other value 0.
                    switch (menuView.medalFor(PlayLevel.score)) {
                        case 2:
                            updateLights(5);
                            return;
                        case 3:
                            updateLights(9);
                            return;
                        case 4:
                            updateLights(6);
                            return;
                        default:
                            updateLights(0);
                            return;
                    }
                case 102:
                    // State 102 uses level 4 and state 107 level 10; every other state turns the
                    // light off.
                    updateLights(4);
                    break;
                case 107:
                    updateLights(10);
                    break;
                default:
                    updateLights(0);
            }
        }

    }

    public static void paintStarfield(Graphics graphics) {
        // Cycles starfieldFrame from 0 to 15. Three white full-width bands are drawn near a line
        // that moves down with the frame, and three more near a line moving the other way. At
        // screen height 160 and frame 4, the first line is 160 * 4 / 16 - 80 = -40; the mirrored
        // frame 11 gives 30.
        if (++starfieldFrame >= 16) {
            starfieldFrame = 0;
        }
        instance.clearScreen(graphics, 10066431);
        graphics.setColor(16777215);

        for (int i = 0; i < 3; ++i) {
            // random.nextInt() % 32 shifts each band by -31 to 31, and (nextInt() & 3) + 1 gives a
            // height of 1 to 4. The second loop uses -2 to 2 and 1 to 8.
            graphics.fillRect(-screenWidth / 2, (screenHeight * starfieldFrame / 16) - (screenHeight / 2) + (random.nextInt() % 32), screenWidth, (random.nextInt() & 3) + 1);
        }

        int mirrored = 15 - starfieldFrame;

        for (int i = 0; i < 3; ++i) {
            graphics.fillRect(-screenWidth / 2, (screenHeight * mirrored / 16) - (screenHeight / 2) + (random.nextInt() % 3), screenWidth, (random.nextInt() & 7) + 1);
        }

    }

    /**
     * Reads exactly what saveState writes, in the same order, after checking the -7 marker. Any
     * other marker clears gameInProgress and nothing more is read, so the two methods must change
     * together.
     */
    public void loadState(DataInputStream in) throws Exception {
        short marker = in.readShort();
        if (marker == -7) {
            synchronized (this) {
                gameInProgress = in.readBoolean();
                System.out.println("restore......." + gameInProgress);
                lastState = in.readInt();

                for (int i = 0; i < MakeoverScreen.tileCount; ++i) {
                    MakeoverScreen.frameIndex[i] = in.readShort();
                }

                // Entries 9 and 12 of the restored frame table also set StickFigure's two body
                // part indices.
                StickFigure.bodyPartIndex = MakeoverScreen.frameIndex[9];
                StickFigure.altBodyPartIndex = MakeoverScreen.frameIndex[12];

                currentTier = in.readInt();
                MakeoverScreen.currentIndex = in.readInt();
                // The live scroll, lives and score written by saveState go into the saved fields;
                // they take effect only when state 108 resumes a level.
                savedScrollX = in.readInt();
                savedLives = in.readInt();
                savedSlot = in.readInt();
                savedBytesLength = in.readByte();
                // A zero length means no tile state was saved, and savedBytes keeps its earlier
                // contents.
                if (savedBytesLength == 0) {
                    return;
                }

                // The length is a signed byte, so the round trip holds tile arrays of up to 127
                // entries.
                savedBytes = new byte[savedBytesLength];

                for (int i = 0; i < savedBytesLength; ++i) {
                    savedBytes[i] = in.readByte();
                }
            }
        } else {
            gameInProgress = false;
        }

    }

    /**
     * Writes the marker, the progress flag, lastState, the frame table, the tier, the index, and
     * the live scroll, lives and score. It then writes the tile state as a one-byte count plus one
     * byte per entry, or a single 0 when there is none. The level work in update takes the same
     * lock.
     */
    public void saveState(DataOutputStream out) throws Exception {
        synchronized (this) {
            out.writeShort(-7);
            out.writeBoolean(gameInProgress);
            out.writeInt(lastState);

            for (int i = 0; i < MakeoverScreen.tileCount; ++i) {
                out.writeShort(MakeoverScreen.frameIndex[i]);
            }

            out.writeInt(currentTier);
            out.writeInt(MakeoverScreen.currentIndex);
            out.writeInt(PlayLevel.scrollX);
            out.writeInt(PlayLevel.lives);
            out.writeInt(PlayLevel.score);
            if (PlayLevel.tileState != null) {
                out.writeByte(PlayLevel.tileState.length);

                for (int i = 0; i < PlayLevel.tileState.length; ++i) {
                    out.writeByte(PlayLevel.tileState[i]);
                }

                return;
            }

            out.writeByte(0);
        }

    }

    /**
     * Ignores all keys during a transition. When softKeyMode is set, codes -7 and -6 go to
     * softKeyPressed as 10 and 0 and nothing else happens.
     */
    protected void keyPressed(int keyCode) {
        if (transitionTimer <= 0) {
            if (softKeyMode != 0) {
                switch (keyCode) {
                    case -7:
                        instance.softKeyPressed(10);
                        return;
                    case -6:
                        instance.softKeyPressed(0);
                        return;
                    default:
                        break;
                }
            }

            switch (state) {
                case 101:
                    menuView.onKey(keyCode);
                    break;
                case 102:
                case 103:
                case 105:
                case 106:
                    gameCanvas.handleKeyPressed(keyCode);
                    break;
                default:
                    break;
            }

            // Keep the last four keys typed and compare them with the codes
            this.keyBuffer.delete(0, 1);
            // Canvas gives KEY_NUM0 to KEY_NUM9 the codes of '0' to '9', so the char cast lets
            // number keys match the digit strings. Pressing 8 four times turns "----" into "8888",
            // which is option 0.
            this.keyBuffer.append((char) keyCode);
            String typed = this.keyBuffer.toString();

            for (int i = 0; i < CHEAT_CODES.length; ++i) {
                if (CHEAT_CODES[i].equals(typed)) {
                    this.applyOption(i);
                    // Resetting to dashes after a match means a code must be typed in full again,
                    // and codes that overlap cannot fire on the next key.
                    this.keyBuffer.delete(0, this.keyBuffer.length());
                    this.keyBuffer.append("----");
                    break;
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if (transitionTimer <= 0) {
            // Repeats reach the makeover screen's handleKeyReleased only in 102, 103, 105 and 106.
            switch (state) {
                case 101:
                case 104:
                default:
                    break;
                case 102:
                case 103:
                case 105:
                case 106:
                    gameCanvas.handleKeyReleased(keyCode);
            }

        }
    }

    void applyOption(int option) {
        // The option is the index of the matched code. Options 0 to 2 act only on the level
        // screen, state 101; options 3 to 6 act in any state.
        if (state != 101 && (option == 0 || option == 1 || option == 2)) {
            return;
        }

        switch (option) {
            case 0:
            case 1:
            case 2:
                // Sets the score to 70, 84 or 94 percent of the level's tiles by integer division;
                // with 50 tiles that is 35, 42 or 47. If recordClear accepts the score, the next
                // level unlocks. The medals are saved and the round ends through 104.
                PlayLevel.score = PlayLevel.tileCount * (option == 0 ? 70 : (option == 1 ? 84 : 94)) / 100;
                if (menuView.recordClear(PlayLevel.score)) {
                    PlayLevel.unlockNext();
                }

                saveRecord("RECORD_ID_MEDALS", PlayLevel.medals);
                changeState(104);
                return;
            case 3:
                int count;

                int value;
                // Fills the first count medal slots with value, chosen by stage + 1: 3 gives 5
                // slots of 2, 4 gives 10 of 2, 5 gives 20 of 2, 6 gives 20 of 3 and 7 gives 20 of
                // 4. Any other stage gives 3 slots of 2.
                switch (MakeoverScreen.stage + 1) {
                    case 3:
                        count = 5;
                        value = 2;
                        break;
                    case 4:
                        count = 10;
                        value = 2;
                        break;
                    case 5:
                        count = 20;
                        value = 2;
                        break;
                    case 6:
                        count = 20;
                        value = 3;
                        break;
                    case 7:
                        count = 20;
                        value = 4;
                        break;
                    default:
                        count = 3;
                        value = 2;
                }

                for (int i = 0; i < count; ++i) {
                    PlayLevel.medals[i] = (byte) value;
                }

                saveRecord("RECORD_ID_MEDALS", PlayLevel.medals);
                MakeoverScreen.stage = MakeoverScreen.computeLevel();
                MakeoverScreen.loadStats(MakeoverScreen.stage);
                break;
            case 4:
                for (int i = 0; i < 20; ++i) {
                    PlayLevel.medals[i] = (byte) 4;
                }

                saveRecord("RECORD_ID_MEDALS", PlayLevel.medals);
                MakeoverScreen.stage = MakeoverScreen.computeLevel();
                MakeoverScreen.loadStats(MakeoverScreen.stage);
                break;
            case 5:
                // Resets medals as resetProgress does, but leaves lives, tier and index unchanged.
                PlayLevel.medals = new byte[20];
                PlayLevel.medals[0] = 1;
                PlayLevel.medals[4] = 1;
                PlayLevel.medals[8] = 1;
                PlayLevel.medals[12] = 1;
                PlayLevel.medals[16] = 1;

                saveRecord("RECORD_ID_MEDALS", PlayLevel.medals);
                MakeoverScreen.stage = MakeoverScreen.computeLevel();
                MakeoverScreen.loadStats(MakeoverScreen.stage);
                break;
            case 6:
                // Steps levelNumber through 1 to 5, wrapping 5 back to 1.
                ++MakeoverScreen.levelNumber;
                if (MakeoverScreen.levelNumber > 5) {
                    MakeoverScreen.levelNumber = 1;
                }
        }

    }

    public void transitionTo(int newState) {
        // A state of 0 requests no change.
        if (newState != 0) {
            changeState(newState);
        }
    }

    // A file name ending in "#n" is split into files of n frames each
    public static void cacheImage(String key, int width, int height, int frame, int frameCount) {
        // Draws one frame of the file named by the property key into a new width by height image
        // and caches it under key. With "#n", the frame chooses the file and its place in it. For
        // "face#4" and frame 6, the file is face2.png (6 / 4 + 1), the frame is 2 (6 % 4) and
        // frameCount becomes 4. If the text after '#' is not a number, the name and frame stay as
        // they were.
        images.remove(key);
        String fileName = getStringProperty(key, "");
        int hashIndex = fileName.indexOf("#");
        if (hashIndex >= 0) {
            try {
                int framesPerFile = Integer.parseInt(fileName.substring(hashIndex + 1));
                fileName = fileName.substring(0, hashIndex) + (frame / framesPerFile + 1) + ".png";
                frame %= framesPerFile;
                frameCount = framesPerFile;
            } catch (Exception e) {
            }
        }

        loadImage(fileName);
        Image image = DirectUtils.createImage(width, height, 0);
        // A positive frame count draws through drawFrame. Otherwise drawImageFrame treats the
        // loaded sheet, looked up by file name, as a grid of width by height cells.
        if (frameCount > 0) {
            drawFrame(image.getGraphics(), fileName, 0, 0, frame, frameCount, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageFrame(image.getGraphics(), fileName, 0, 0, width, height, frame, Graphics.TOP | Graphics.LEFT, 0);
        }

        // Only the composed frame stays cached: the sheet is dropped, and key replaces any older
        // entry.
        images.remove(fileName);
        images.remove(key);
        images.put(key, image);
        image = null;
    }

    private static Image loadScaledImage(String fileName, int width, int height, int frame) {
        Image image;
        try {
            // A width or height of 0 takes the source's size. The region drawn starts at x = width
            // * frame, so width 16 and frame 3 start at 48. Any exception returns null.
            Image source = Image.createImage(fileName);
            if (width == 0) {
                width = source.getWidth();
            }

            if (height == 0) {
                height = source.getHeight();
            }

            image = DirectUtils.createImage(width, height, 0);
            drawRegion(image.getGraphics(), source, 0, 0, width, height, width * frame, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    static void cacheRecoloredImage(String key, int width, int height, int frame, short color, String cacheKey) {
        // Frees cacheKey first, then picks the file as cacheImage does, without touching a frame
        // count. It loads one frame, recolours it and stores it under cacheKey rather than key.
        images.remove(cacheKey);
        System.gc();
        String fileName = getStringProperty(key, "");
        int hashIndex = fileName.indexOf("#");
        if (hashIndex >= 0) {
            try {
                int framesPerFile = Integer.parseInt(fileName.substring(hashIndex + 1));
                fileName = fileName.substring(0, hashIndex) + (frame / framesPerFile + 1) + ".png";
                frame %= framesPerFile;
            } catch (Exception e) {
            }
        }

        Image image = loadScaledImage(fileName, width, height, frame);
        if (image != null) {
            if (width == 0) {
                width = image.getWidth();
            }

            if (height == 0) {
                height = image.getHeight();
            }

        }

        recolorPixels(image, color);
        images.put(cacheKey, image);
    }

    // Replaces every pixel of colour 240 with the given colour
    public static void recolorPixels(Image image, short color) {
        // Reads the image one row at a time in MakeoverScreen's native pixel format into a reused
        // buffer of width shorts. Each matching pixel is written back alone, using offset x into
        // the row.
        int width = image.getWidth();
        int height = image.getHeight();
        short[] row = new short[width];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());

        for (int y = 0; y < height; ++y) {
            directGraphics.getPixels(row, 0, width, 0, y, width, 1, MakeoverScreen.nativePixelFormat);

            for (int x = 0; x < width; ++x) {
                if (row[x] == 240) {
                    row[x] = color;
                    directGraphics.drawPixels(row, true, x, width, x, y, 1, 1, 0, MakeoverScreen.nativePixelFormat);
                }
            }
        }

        directGraphics = null;
        System.gc();
    }

    public static void drawCachedImage(Graphics graphics, String key, int x, int y, int anchor, int manipulation) {
        Image image;
        // Draws nothing when key is not cached; otherwise manipulation is passed through to
        // DirectGraphics.
        if ((image = (Image) images.get(key)) != null) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(image, x, y, anchor, manipulation);
            directGraphics = null;
        }
        image = null;
    }

    public static void drawImageFrame(Graphics graphics, String key, int x, int y, int frameWidth, int frameHeight, int frame, int anchor, int transform) {
        Image image;
        // Draws one cell by clipping to a cell-sized rectangle and drawing the whole sheet shifted
        // under it, then restores the old clip. Cells run left to right, then top to bottom: a
        // 64-wide sheet of 16-wide cells has 4 columns, so frame 6 is column 2, row 1, drawn 32
        // left and 16 up.
        if ((image = (Image) images.get(key)) != null) {
            int columns = image.getWidth() / frameWidth;
            // A cell wider than the sheet still counts as one column, so the modulo below never
            // divides by zero.
            if (columns < 1) {
                columns = 1;
            }

            int column = frame % columns;
            int row = frame / columns;
            // Map the frame cell to its place in the rotated sheet
            switch (transform & -24577) {
                case 90: {
                    // For a quarter turn, the old column becomes the row counted from the other
                    // side, and the cell's width and height swap.
                    int newRow = columns - column - 1;
                    column = row;
                    row = newRow;
                    int swap = frameWidth;
                    frameWidth = frameHeight;
                    frameHeight = swap;
                    columns = image.getHeight() / frameWidth;
                    break;
                }
                case 180:
                    column = columns - column - 1;
                    row = image.getHeight() / frameHeight - row - 1;
                    break;
                case 270: {
                    int newColumn = image.getHeight() / frameHeight - row - 1;
                    int newRow = column;
                    column = newColumn;
                    row = newRow;
                    int swap = frameWidth;
                    frameWidth = frameHeight;
                    frameHeight = swap;
                    columns = image.getHeight() / frameWidth;
                    break;
                }
            }

            // A horizontal flip mirrors the column within the grid, and a vertical flip mirrors
            // the row.
            if ((transform & 8192) != 0) {
                column = columns - column - 1;
            }

            if ((transform & 16384) != 0) {
                row = image.getHeight() / frameHeight - row - 1;
            }

            int offsetX = column * frameWidth;
            int offsetY = row * frameHeight;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Anchor bits follow Graphics. RIGHT (8) or HCENTER (1) move x left by the whole or
            // half cell width, and BOTTOM (32) or VCENTER (2) move y up likewise. A 16-wide cell
            // with HCENTER at x 50 starts at 42.
            if ((anchor & 8) != 0) {
                x -= frameWidth;
            } else if ((anchor & 1) != 0) {
                x -= frameWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                y -= frameHeight;
            } else if ((anchor & 2) != 0) {
                y -= frameHeight >> 1;
            }

            graphics.setClip(x, y, frameWidth, frameHeight);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // The sheet is drawn top-left with the full transform, so the clip alone selects the
            // visible cell.
            directGraphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT, transform);
            directGraphics = null;
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        image = null;
    }

    /**
     * Splits text at separator into a fixed-size array; a null text gives all zeros. Each value
     * must be followed by the separator: "3,4," fills two entries, and digits after the last
     * separator are never stored. More values than size throw ArrayIndexOutOfBoundsException, and
     * an empty or non-numeric piece throws NumberFormatException.
     */
    static short[] parseShortArray(String text, char separator, int size) {
        short[] values = new short[size];
        if (text == null) {
            return values;
        }

        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        int count = 0;

        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) == separator) {
                values[count++] = (short) Integer.parseInt(buffer.toString().trim());
                buffer.setLength(0);
            } else {
                buffer.append(ch);
            }
        }
        buffer = null;
        return values;
    }

    /**
     * When paused is true, resumeApp enters paused_nextState.
     */
    boolean paused = false;
    int paused_nextState = -1;

    /**
     * Calls the base pause first. Unless paused is set, it clears MakeoverScreen.directGraphics
     * and moves to state 10, which keeps lastState on the state that was running.
     */
    public void pauseGame() {
        super.pauseGame();
        if (this.paused) {
            return;
        }
        MakeoverScreen.directGraphics = null;
        if (state != 10) {
            changeState(10);
        }
    }

    public void resumeApp() {
        // With paused set, clears it, unpauses and enters paused_nextState; otherwise it only
        // unpauses and keeps the current state.
        if (this.paused) {
            this.paused = false;
            this.setPaused(false);
            changeState(this.paused_nextState);
        } else {
            this.setPaused(false);
        }
    }
}
