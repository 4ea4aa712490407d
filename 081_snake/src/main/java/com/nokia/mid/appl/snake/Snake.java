/*
 * Runs a snake game as a MIDlet by switching between screens identified by a byte code held in
 * screen. Codes with bit 0x40 set build an LCDUI List, Form or SaveSlots, which commandAction
 * answers. Negative codes show the board, which paintScreen draws and tick advances. startApp
 * loads scores and settings from the OPT record store, shows the intro and starts a 66 ms Timer.
 * Every screen change goes through showScreen, which first tears down the old screen by saving
 * options, stopping play and removing commands, then builds the new one. saveOptions writes the
 * scores and settings back as one 11-byte record.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
    public GameResources board;
    private Gameplay state;
    /**
     * Screen code read by tick, paintScreen and commandAction; -1 is set briefly inside showScreen
     * so the board draws nothing while the screen changes.
     */
    public byte screen;
    /**
     * 0 or 1, set from the difficulty list; picks which pair of highScores the high-score screen
     * shows and which list entry is preselected.
     */
    private byte difficulty;
    /**
     * Set each time the main menu is built, from whether the SNAKE store opens; commandAction uses
     * it to shift list indexes.
     */
    private boolean hasSavedGame;
    private Timer gameTimer;
    /**
     * Ticks since the last showScreen call; drives the intro and score-screen timeouts and the
     * high-score animation.
     */
    private int frameCount;
    /**
     * Once set by the exit command, tick returns at once so nothing runs while the MIDlet is being
     * destroyed.
     */
    private boolean exiting;
    private Input input;
    /**
     * Set on the score screen when the score beats the best for its mode; paintScreen then draws
     * the animated markers.
     */
    private boolean newHighScore;
    private Command backCommand;
    private Command okCommand;
    private Command exitCommand;
    private Command saveCommand;
    private Command nextCommand;
    // Selected save slot for save/load
    public byte selectedSlot;
    // Current displayed screen (List, Form, etc)
    private Displayable current;
    // Help menu layout
    private int[] helpLayout;
    // Current item in help menu
    private int helpCursor;
    // Keypad state flags
    public boolean[] keys;
    // True if app is paused
    private boolean paused;
    // Two best scores for each mode
    private int[] highScores;
    // True once the intro screen has been shown
    private boolean started;

    public Snake() {
        screen = -1;
        hasSavedGame = false;
        exiting = false;
        newHighScore = false;
        selectedSlot = 0;
        // Non-negative entries are text ids shown as help pages in a Form; negative entries are
        // passed to the Gameplay constructor and shown on the board instead of a Form.
        helpLayout = new int[]{10, 11, 12, 13, 14, -1, 15, 16, 17, 18, 19,
            -2, 20, 21, 22, 23, 24, -3, 25, 26, 27, 28, 29, -4, 30, 31, 32, 33,
            34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, -5, 45, 46, 47, 48, 49,
            50, 51, 52, 53, 54, -6, 0, 1, 2, 3, 4, -7, 5, 6, 7, 8, 9};
        helpCursor = 0;
        // One flag per key slot, set outside this class; consumeKeys and anyKeyDown read all 10
        // slots, and tick reads slots 7 and 8 directly.
        keys = new boolean[10];
        paused = false;
        // Indexes 0 and 1 hold the best and second-best scores for normal play, and indexes 2 and
        // 3 hold the same for bonus mode.
        highScores = new int[4];
        started = false;
    }

    public void startApp() {
        // Read high scores and settings from the record store
        try {
            // The store is opened without create, so on first run this throws and the catch below
            // sets defaults.
            RecordStore store = RecordStore.openRecordStore("OPT", false);
            byte[] info = store.getRecord(1);
            store.closeRecordStore();
            // Each score is two bytes, low byte first: bytes 0x2C and 0x01 give 44 + (1 << 8) =
            // 300.
            highScores[0] = info[0] & 0xFF;
            highScores[0] += (info[1] & 0xFF) << 8;
            highScores[1] = info[2] & 0xFF;
            highScores[1] += (info[3] & 0xFF) << 8;
            highScores[2] = info[4] & 0xFF;
            highScores[2] += (info[5] & 0xFF) << 8;
            highScores[3] = info[6] & 0xFF;
            highScores[3] += (info[7] & 0xFF) << 8;
            selectedSlot = info[8];
            Gameplay.demoFlag = info[9];
            Gameplay.defaultDirection = info[10];
        } // Fall back to default settings
        catch (Exception e) {
            // A record shorter than 11 bytes also lands here after the earlier fields are already
            // set; defaultDirection keeps its current value.
            selectedSlot = 0;
            Gameplay.demoFlag = 0;
        }
        input = new Input();
        input.start();
        // Create the menu commands
        backCommand = new Command(Texts.get(55), Command.BACK, 1);
        okCommand = new Command(Texts.get(64), Command.OK, 1);
        exitCommand = new Command(Texts.get(57), Command.EXIT, 1);
        saveCommand = new Command(Texts.get(65), Command.OK, 1);
        nextCommand = new Command(Texts.get(63), Command.OK, 1);
        // Load static resources
        GameResources.load(this);
        // Create the main display
        display = Display.getDisplay(this);
        board = new GameResources(this);
        display.setCurrent(board);
        // On the first start the intro is shown; a restart after pauseApp goes straight to the
        // main menu.
        if (!started) {
            showScreen((byte) 0x81, true);
            started = true;
        } else {
            showScreen((byte) 0x41, true);
        }
        Gameplay.loadLevelData(this);

        // Begin updating the screen
        if (gameTimer == null) {
            gameTimer = new Timer();
            gameTimer.schedule(new TickTask(this), 0, 66);
        }
        // App isn't paused
        paused = false;
    }

    public void pauseApp() {
        // Input is stopped while paused and started again by startApp; the paused flag makes tick
        // return early until then.
        input.stop();
        if (!paused) {
            showScreen((byte) 0x41, true);
        }
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        // Goes through pauseApp so input is stopped before the timer is cancelled.
        pauseApp();
        gameTimer.cancel();
    }

    public final boolean consumeKeys() {
        // Returns whether any of the 10 key flags was set and clears them all, so one press is
        // acted on only once.
        boolean waskeypressed = false;
        for (int i = 0; i < 10; i++) {
            waskeypressed |= keys[i];
            keys[i] = false;
        }
        return waskeypressed;
    }

    public final boolean anyKeyDown() {
        // Same check as consumeKeys but leaves the flags set.
        boolean waskeypressed = false;
        for (int i = 0; i < 10; i++) {
            waskeypressed |= keys[i];
        }
        return waskeypressed;
    }

    public final void showScreen(byte newScreen) {
        showScreen(newScreen, true);
    }

    public final void showScreen(byte newScreen, boolean showNewScreen) {
        // Kept so the menu cases below can preselect the entry the user came back from.
        byte oldScreen = screen;
        // Leaving any of the three settings screens writes options, so a changed slot, demo flag
        // or direction is stored before the next screen appears.
        if (screen == 0x48 || screen == 0x49 || screen == 0x4A) {
            saveOptions();
        }
        // Going from play to the score screen keeps state alive, because that screen reads
        // state.score and state.bonusMode.
        if (screen == -0x7D && newScreen != -0x7B) {
            state.stop();
        }
        // Only the Displayable screens carry commands; each removal is wrapped on its own so one
        // failure does not skip the rest.
        if ((screen & 0x40) != 0 && current != null) {
            try {
                current.removeCommand(backCommand);
            } catch (Exception ignored) {
            }
            try {
                current.removeCommand(okCommand);
            } catch (Exception ignored) {
            }
            try {
                current.removeCommand(exitCommand);
            } catch (Exception ignored) {
            }
            try {
                current.removeCommand(saveCommand);
            } catch (Exception ignored) {
            }
            try {
                current.removeCommand(nextCommand);
            } catch (Exception ignored) {
            }
        }
        // Setting screen to -1 before the refresh makes paintScreen fall to its default branch, so
        // the old board screen is not redrawn.
        if (display.getCurrent() == board) {
            screen = -1;
            board.refresh();
        }
        current = null;
        frameCount = 0;
        screen = newScreen;
        switch (screen) {
            default:
                break;
            // Help menu
            case 0x42: {
                // Any running help demo is dropped, and pending key presses are cleared so they do
                // not act on the new page.
                state = null;
                this.consumeKeys();
                if (helpLayout[helpCursor] >= 0) {
                    Form displayHelp = new Form(Texts.get(61));
                    String helpString = Texts.get(helpLayout[helpCursor]);
                    // Texts 15 to 19 may contain key tokens written as %U or %<digit>U; the loop
                    // counts them. For example, "%0U ... %1U" gives keycount 2.
                    if (helpLayout[helpCursor] == 15 || helpLayout[helpCursor] == 16 || helpLayout[helpCursor] == 17 || helpLayout[helpCursor] == 18 || helpLayout[helpCursor] == 19) {
                        int keycount = 0;
                        for (int i = 0; i < helpString.length(); i++) {
                            if (helpString.charAt(i) == '%') {
                                if (i + 1 < helpString.length() && helpString.charAt(i + 1) == 'U') {
                                    keycount++;
                                    i++;
                                } else {
                                    if (i + 2 < helpString.length() && Character.isDigit(helpString.charAt(i + 1)) && helpString.charAt(i + 2) == 'U') {
                                        keycount++;
                                        i += 2;
                                    }
                                }
                            }
                        }
                        if (keycount > 0 && helpLayout[helpCursor] != 19) {
                            // Names of the keys for codes 1, 2, 6 and 5, in that order; token %iU
                            // is replaced with the i-th name.
                            String[] keyNames = new String[]{board.getKeyName(board.getKeyCode(1)), board.getKeyName(board.getKeyCode(2)), board.getKeyName(board.getKeyCode(6)), board.getKeyName(board.getKeyCode(5))};
                            String[] keyDesc = new String[keycount];
                            for (int i = 0; i < keyDesc.length; i++) {
                                keyDesc[i] = keyNames[i];
                            }
                            // replaceToken changes only the first match, so each numbered token is
                            // expected once per text.
                            for (int i = 0; i < keyDesc.length; i++) {
                                helpString = replaceToken(helpString, "%" + i + "U", keyDesc[i]);
                            }
                        }
                    } else if (helpLayout[helpCursor] == 0 || helpLayout[helpCursor] == 1 || helpLayout[helpCursor] == 2 || helpLayout[helpCursor] == 3 || helpLayout[helpCursor] == 4) {
                        // Texts 0 to 4 take a single %U token, filled with the name of the key for
                        // code 8.
                        helpString = replaceToken(helpString, "%U", board.getKeyName(board.getKeyCode(8)));
                    }
                    displayHelp.append(helpString);
                    current = displayHelp;
                    boolean hasnext = false;
                    // In the last five entries of the layout, Next is offered only if some later
                    // text is non-blank; elsewhere a next page is assumed. At the final entry the
                    // loop does not run, so OK is shown instead of Next.
                    if (helpCursor >= helpLayout.length - 5) {
                        for (int i = helpCursor + 1; i < helpLayout.length; i++) {
                            String nextText = Texts.get(helpLayout[i]);
                            if (!nextText.trim().equals("")) {
                                hasnext = true;
                                break;
                            }
                        }
                    } else {
                        hasnext = true;
                    }
                    if (hasnext) {
                        current.addCommand(nextCommand);
                    } else {
                        current.addCommand(okCommand);
                    }
                    current.addCommand(backCommand);
                    break;
                } else {
                    // A negative entry leaves current null, so the board is shown and tick runs
                    // this Gameplay.
                    state = new Gameplay(this, true, helpLayout[helpCursor]);
                }
                break;
            }
            // Gameplay
            case -0x7D: {
                state = null;
                state = new Gameplay(this, true);
                break;
            }
            // Score screen
            case -0x7b: {
                // Bonus-mode games use highScores 2 and 3; other games use 0 and 1.
                int bestOffset = 0;
                if (state.bonusMode) {
                    bestOffset = 2;
                }
                newHighScore = false;
                // With bests 500 and 300, a score of 600 gives 600 and 500 and sets newHighScore;
                // a score of 400 gives 500 and 400; a score of 200 changes nothing.
                if (state.score > highScores[bestOffset]) {
                    highScores[bestOffset + 1] = highScores[bestOffset];
                    highScores[bestOffset] = state.score;
                    newHighScore = true;
                } else if (state.score > highScores[bestOffset + 1]) {
                    highScores[bestOffset + 1] = state.score;
                }
                if (newHighScore) {
                    this.playSound(11);
                }
                // Scores are written straight away rather than waiting for a settings screen to
                // close.
                saveOptions();
                break;
            }
            // High scores for the chosen difficulty
            case -0x7a: {
                // The board behind the high-score numbers is a Gameplay built with -8, the same
                // constructor the help demos use.
                state = new Gameplay(this, true, -8);
                break;
            }
            // Continue saved game
            case -0x79: {
                state = null;
                state = new Gameplay(this, false);
                // The restored game then runs under the normal play code, so tick, paintScreen and
                // the stop in showScreen all treat it as play.
                screen = -0x7D;
                break;
            }
            // Main menu
            case 0x41: {
                // Input stops on the main menu and stays stopped until startApp calls start again.
                input.stop();
                List mainMenu = new List(Texts.get(89), List.IMPLICIT);
                try {
                    // The SNAKE store is only opened and closed here; if it opens, a continue
                    // entry is added at the top of the list.
                    RecordStore store = RecordStore.openRecordStore("SNAKE", false);
                    store.closeRecordStore();
                    mainMenu.append(Texts.get(56), null);
                    hasSavedGame = true;
                } catch (Exception e) {
                    hasSavedGame = false;
                }
                mainMenu.append(Texts.get(62), null);
                mainMenu.append(Texts.get(58), null);
                mainMenu.append(Texts.get(66), null);
                mainMenu.append(Texts.get(60), null);
                int selected;
                // Preselects the entry for the screen just left: difficulty or high scores select
                // 2, settings 3 and help 4, all counted with the continue entry present.
                switch (oldScreen) {
                    case -0x7A:
                    case 0x4B: {
                        selected = 2;
                        break;
                    }
                    case 0x42: {
                        selected = 4;
                        break;
                    }
                    case 0x43: {
                        selected = 3;
                        break;
                    }
                    default: {
                        selected = 0;
                        break;
                    }
                }
                // Without a continue entry every later entry moves up by one; for example, back
                // from help 4 becomes 3.
                if (!hasSavedGame && selected > 0) {
                    selected--;
                }
                mainMenu.setSelectedIndex(selected, true);
                mainMenu.addCommand(exitCommand);
                current = mainMenu;
                break;
            }
            // Edit settings
            case 0x43: {
                List setupMenu = new List(Texts.get(67), List.IMPLICIT);
                setupMenu.append(Texts.get(85), null);
                setupMenu.append(Texts.get(83), null);
                setupMenu.append(Texts.get(87), null);
                switch (oldScreen) {
                    case 0x49: {
                        setupMenu.setSelectedIndex(1, true);
                        break;
                    }
                    case 0x4A: {
                        setupMenu.setSelectedIndex(2, true);
                        break;
                    }
                    default: {
                        setupMenu.setSelectedIndex(0, true);
                        break;
                    }
                }
                setupMenu.addCommand(backCommand);
                current = setupMenu;
                break;
            }
            // Choose default direction
            case 0x48: {
                List keysMenu = new List(Texts.get(86), List.IMPLICIT);
                keysMenu.append(Texts.get(90), null);
                keysMenu.append(Texts.get(69), null);
                keysMenu.append(Texts.get(92), null);
                keysMenu.append(Texts.get(91), null);
                keysMenu.append(Texts.get(68), null);
                keysMenu.append(Texts.get(93), null);
                // The selected index is defaultDirection plus one, for values -1 to 4; any other
                // value selects 0.
                int selected = 0;
                switch (Gameplay.defaultDirection) {
                    default: {
                        break;
                    }
                    case -1: {
                        selected = 0;
                        break;
                    }
                    case 0: {
                        selected = 1;
                        break;
                    }
                    case 1: {
                        selected = 2;
                        break;
                    }
                    case 2: {
                        selected = 3;
                        break;
                    }
                    case 3: {
                        selected = 4;
                        break;
                    }
                    case 4: {
                        selected = 5;
                        break;
                    }
                }
                keysMenu.setSelectedIndex(selected, true);
                keysMenu.addCommand(backCommand);
                current = keysMenu;
                break;
            }
            // Select slot to save
            case 0x49: {
                // The slot list opens on the last chosen slot; its Save command is handled in
                // commandAction.
                current = new SaveSlots(this, selectedSlot);
                current.addCommand(backCommand);
                current.addCommand(saveCommand);
                break;
            }
            // Select demo toggle
            case 0x4A: {
                List demoMenu = new List(Texts.get(88), List.IMPLICIT);
                demoMenu.append(Texts.get(70), null);
                demoMenu.append(Texts.get(82), null);
                // Any non-zero demo flag preselects the second entry.
                demoMenu.setSelectedIndex(Gameplay.demoFlag == 0 ? 0 : 1, true);
                demoMenu.addCommand(backCommand);
                current = demoMenu;
                break;
            }
            // Choose difficulty
            case 0x4B: {
                List diffMenu = new List(Texts.get(59), List.IMPLICIT);
                diffMenu.append(Texts.get(70), null);
                diffMenu.append(Texts.get(82), null);

                diffMenu.setSelectedIndex(difficulty == 0 ? 0 : 1, true);
                diffMenu.addCommand(backCommand);
                current = diffMenu;
                break;
            }

        }
        // Screens that build no Displayable fall back to the board, refreshed first so it paints
        // for the new screen code.
        if (current != null) {
            current.setCommandListener(this);
            if (showNewScreen) {
                display.setCurrent(current);
            }
        } else {
            board.refresh();
            display.setCurrent(board);
        }
    }

    /**
     * Replaces only the first occurrence of token; returns source unchanged when the token is
     * absent.
     */
    private static String replaceToken(String source, String token, String replacement) {
        int k = source.indexOf(token);
        if (k < 0) {
            return source;
        } else {
            return source.substring(0, k) + replacement + source.substring(k + token.length());
        }
    }

    /**
     * Moves helpCursor one step, skipping non-negative entries whose text is blank or null;
     * negative entries are never skipped. Returns false when the cursor runs off either end, and
     * callers then go back to the main menu.
     */
    public final boolean moveMenuCursor(boolean forward) {
        if (forward) {
            helpCursor++;
        } else {
            helpCursor--;
        }
        if (helpCursor > helpLayout.length || helpCursor < 0) {
            return false;
        }
        // For example, moving forward onto an entry with a blank text advances again until a
        // non-blank text or a negative entry is reached.
        while (helpLayout[helpCursor] >= 0) {
            String nextText = Texts.get(helpLayout[helpCursor]);
            if (nextText == null || nextText.trim().equals("")) {
                if (forward) {
                    helpCursor++;
                } else {
                    helpCursor--;
                }
                if (helpCursor >= helpLayout.length || helpCursor < 0) {
                    break;
                }
            } else {
                break;
            }
        }
        // A cursor that has run past the front stays negative but still returns true from here
        // when the skip loop ended on it.
        if (helpCursor >= helpLayout.length) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles commands for the List, Form and SaveSlots screens and routes each one to a
     * showScreen call.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // The flag is set before destroyApp so a tick that fires during shutdown does nothing.
            exiting = true;
            destroyApp(true);
            this.notifyDestroyed();
            return;
        }
        if (c == backCommand) {
            // Back on a help page steps to the previous page, or to the main menu once the cursor
            // leaves the layout; the settings sub-screens return to settings; everything else
            // returns to the main menu.
            switch (screen) {
                case 0x42: {
                    if (moveMenuCursor(false)) {
                        showScreen((byte) 0x42, true);
                        return;
                    }
                    showScreen((byte) 0x41, true);
                    return;
                }
                case 0x48:
                case 0x49:
                case 0x4A: {
                    showScreen((byte) 0x43, true);
                    break;
                }
                default: {
                    showScreen((byte) 0x41, true);
                }
            }
            return;
        }
        // Next advances through help pages and returns to the main menu after the last one.
        if (c == nextCommand) {
            if (moveMenuCursor(true)) {
                showScreen((byte) 0x42, true);
            } else {
                showScreen((byte) 0x41, true);
            }
            return;
        }
        if (c == saveCommand) {
            if (screen == 0x49) {
                // The slot is stored before showScreen, because leaving screen 0x49 calls
                // saveOptions, which writes selectedSlot.
                selectedSlot = (byte) ((SaveSlots) d).slot;
                Alert saveConfirm = new Alert(Texts.get(89));
                saveConfirm.setTimeout(1500);
                saveConfirm.setType(AlertType.CONFIRMATION);
                saveConfirm.setString(Texts.get(76, new String[]{"" + (selectedSlot + 1)}));
                // The settings list is built without being shown, so the alert can be shown first
                // and then give way to that list when it times out after 1500 ms.
                showScreen((byte) 0x43, false);
                display.setCurrent(saveConfirm,current);
            }
        } else if (c == okCommand) {
            showScreen((byte) 0x41, true);
        } else if (c == List.SELECT_COMMAND) {
            List list = (List) d;
            int selected = list.getSelectedIndex();
            Alert changedcfg;
            switch (screen) {
                case 0x41: {
                    // With a continue entry present, indexes are shifted down so that entry
                    // becomes -1 and the others match the no-save layout. For example, list index
                    // 1 becomes 0, which starts a new game.
                    if (hasSavedGame) {
                        selected--;
                    }
                    switch (selected) {
                        case 0: {
                            showScreen((byte) -0x7D, true);
                            break;
                        }
                        case 1: {
                            showScreen((byte) 0x4B, true);
                            break;
                        }
                        case 2: {
                            showScreen((byte) 0x43, true);
                            break;
                        }
                        case 3: {
                            helpCursor = 0;
                            showScreen((byte) 0x42, true);
                            break;
                        }
                        case -1: {
                            showScreen((byte) -0x79, true);
                            break;
                        }
                    }
                    break;
                }
                // Either difficulty entry stores the choice and opens the high-score screen for
                // it.
                case 0x4B: {
                    switch (selected) {
                        case 0: {
                            difficulty = 0;
                            showScreen((byte) -0x7A, true);
                            break;
                        }
                        case 1: {
                            difficulty = 1;
                            showScreen((byte) -0x7A, true);
                            break;

                        }
                    }
                    break;
                }
                case 0x43: {
                    switch (selected) {
                        case 0: {
                            showScreen((byte) 0x48, true);
                            break;
                        }
                        case 1: {
                            showScreen((byte) 0x49, true);
                            break;
                        }
                        case 2: {
                            showScreen((byte) 0x4A, true);
                            break;
                        }
                    }
                    break;
                }
                case 0x4A: {
                    // The flag is set before showScreen, which writes options because the old
                    // screen is 0x4A.
                    int descid = 0;
                    switch (selected) {
                        case 0: {
                            Gameplay.demoFlag = 0;
                            descid = 0x49;
                            break;
                        }
                        case 1: {
                            Gameplay.demoFlag = 1;
                            descid = 0x4A;
                            break;
                        }
                    }
                    changedcfg = new Alert(Texts.get(89));
                    changedcfg.setTimeout(1500);
                    changedcfg.setType(AlertType.CONFIRMATION);
                    changedcfg.setString(Texts.get(75, new String[]{Texts.get(descid)}));
                    showScreen((byte) 0x43, false);
                    display.setCurrent(changedcfg, current);
                    return;
                }
                case 0x48: {
                    // Each entry maps to a direction value one less than its index and to a text
                    // id shown in the alert; showScreen then stores the value.
                    int descid = 0;
                    switch (selected) {
                        case 0: {
                            Gameplay.defaultDirection = -1;
                            descid = 0x4E;
                            break;
                        }
                        case 1: {
                            Gameplay.defaultDirection = 0;
                            descid = 0x48;
                            break;
                        }
                        case 2: {
                            Gameplay.defaultDirection = 1;
                            descid = 0x50;
                            break;
                        }
                        case 3: {
                            Gameplay.defaultDirection = 2;
                            descid = 0x4F;
                            break;
                        }
                        case 4: {
                            Gameplay.defaultDirection = 3;
                            descid = 0x47;
                            break;
                        }
                        case 5: {
                            Gameplay.defaultDirection = 4;
                            descid = 0x51;
                            break;
                        }
                    }
                    changedcfg = new Alert(Texts.get(89));
                    changedcfg.setTimeout(1500);
                    changedcfg.setType(AlertType.CONFIRMATION);
                    changedcfg.setString(Texts.get(77, new String[]{Texts.get(descid)}));
                    showScreen((byte) 0x43, false);
                    display.setCurrent(changedcfg,current);
                    return;
                }
            }
        }
    }

    /**
     * Advances the current board screen by one frame; it does nothing while exiting or paused, and
     * list or form screens ignore ticks.
     */
    public final void tick() {
        if (exiting) {
            return;
        }
        if (paused) {
            return;
        }

        frameCount++;
        switch (screen) {
            case -0x7f: {
                // The intro closes after 48 ticks, about 3.2 s at 66 ms a tick, or on any key
                // press.
                if (frameCount >= 48 || consumeKeys()) {
                    showScreen((byte) 0x41, true);
                }
                board.refresh();
                return;
            }
            case -0x7b: {
                // The score screen closes after 800 ticks, about 53 s, or on any key press.
                if (frameCount >= 800 || consumeKeys()) {
                    showScreen((byte) 0x41, true);
                }
                board.refresh();
                return;
            }
            case -0x7a: {
                // A key press leaves the high-score screen, yet the case still runs into the play
                // code below in the same tick.
                if (consumeKeys()) {
                    showScreen((byte) 0x41, true);
                }
            }
            // Falls through: the game field keeps running behind the scores
            case -0x7d: {
                if (state != null) {
                    state.tick();
                    board.refresh();
                }
                break;
            }
            // During a help demo, key slots 7 and 8 step the cursor and rebuild the help screen;
            // otherwise the demo runs one frame.
            case 0x42: {
                if (state != null) {
                    if (keys[7]) {
                        moveMenuCursor(true);
                        showScreen((byte) 0x42, true);
                        return;
                    }
                    if (keys[8]) {
                        moveMenuCursor(false);
                        showScreen((byte) 0x42, true);
                        return;
                    }
                    state.tick();
                    board.refresh();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws the board-drawn screens for a 128x160 area using top-left anchoring; list and form
     * screens draw nothing here.
     */
    public final void paintScreen(Graphics g) {
        switch (screen) {
            default: {
                break;
            }
            case -0x7f: {
                g.drawImage(GameResources.titleImage, 0, 0, 20);
                return;
            }
            case -0x7b: {
                g.setColor(0xFF625F53);
                g.fillRect(0, 116, 128, 44);
                // The clip keeps the title image, moved up 22 pixels, above row 116, leaving the
                // filled strip below it for the score.
                g.setClip(0, 0, 128, 116);
                g.drawImage(GameResources.titleImage, 0, -22, 20);
                g.setColor(0x000000);
                g.setClip(0, 0, 128, 160);
                g.drawImage(GameResources.labelImage, 33, 132, 20);
                GameResources.drawNumber(g, 33 + 6, 139 - 1, state.score, 6);
                if (newHighScore) {
                    // Each animation frame lasts 5 ticks, giving a 30-tick cycle. For example,
                    // frameCount 37 gives 7 % 6 = 1, so the slide strip is drawn at x 15 - 8 = 7
                    // behind an 8-pixel clip.
                    int animFrame = frameCount / 5;
                    animFrame %= 6;
                    DirectGraphics ig = DirectUtils.getDirectGraphics(g);
                    // The same 19x21 marker is drawn on both sides of the score.
                    ig.drawPixels(GameResources.hudPixels, true, 0, 19, 10, 132, 19, 21, 0, 4444);
                    ig.drawPixels(GameResources.hudPixels, true, 0, 19, 97, 132, 19, 21, 0, 4444);
                    // Frame 0 shows only the markers; frames 1 to 5 shift the strip 8 pixels
                    // further left each time, so the clip window shows a different part of it.
                    if (animFrame > 0) {
                        g.setClip(16, 135, 8, 18);
                        ig.drawPixels(GameResources.slidePixels, true, 0, 32, 15 - (animFrame << 3), 134, 32, 18, 0, 4444);
                        g.setClip(103, 135, 8, 18);
                        ig.drawPixels(GameResources.slidePixels, true, 0, 32, 102 - (animFrame << 3), 134, 32, 18, 0, 4444);
                        g.setClip(0, 0, 128, 160);
                    }
                }
                return;
            }
            case -0x7a: {
                if (state != null) {
                    state.paint(g);
                }
                g.drawImage(GameResources.arrowImage, 31 - GameResources.arrowImage.getWidth(), 20, 20);
                g.drawImage(GameResources.arrowImage, 95, 20, 20);
                g.drawImage(GameResources.labelImage, 33, 15, 20);
                g.drawImage(GameResources.labelImage, 33, 90, 20);
                // Difficulty 1 shows the bonus-mode pair of scores and any other value shows the
                // normal pair, best on top and second below.
                int hsindex = 0;
                if (difficulty == 1) {
                    hsindex = 2;
                }
                GameResources.drawNumber(g, 33 + 6, 21, highScores[hsindex], 6);
                GameResources.drawNumber(g, 33 + 6, 96, highScores[hsindex + 1], 6);
                return;
            }
            case -0x7d: {
                if (state != null) {
                    state.paint(g);
                }
                break;

            }
            case 0x42: {
                if (state != null) {
                    state.paint(g);
                }
                break;
            }
        }
    }

    public final void playSound(int tone) {
        input.play(tone);
    }

    public final void vibrate(long duration) {
        // The duration is cast to int, so values beyond int range do not keep their value.
        display.vibrate((int) duration);
    }

    /**
     * Rewrites the whole settings record. The store is deleted and recreated so it holds a single
     * record, which startApp reads as record 1. Any failure is ignored and leaves the previous
     * values unsaved.
     */
    private void saveOptions() {
        try {
            try {
                RecordStore.deleteRecordStore("OPT");
            } catch (Exception ignored) {
            }
            RecordStore store = RecordStore.openRecordStore("OPT", true);
            byte[] info = new byte[11];
            // Each score is split into low and high bytes, so only its low 16 bits are stored; for
            // example, 300 is stored as 44 and 1.
            info[0] = (byte) highScores[0];
            info[1] = (byte) (highScores[0] >> 8);
            info[2] = (byte) highScores[1];
            info[3] = (byte) (highScores[1] >> 8);
            info[4] = (byte) highScores[2];
            info[5] = (byte) (highScores[2] >> 8);
            info[6] = (byte) highScores[3];
            info[7] = (byte) (highScores[3] >> 8);
            info[8] = selectedSlot;
            info[9] = Gameplay.demoFlag;
            info[10] = Gameplay.defaultDirection;
            try {
                store.addRecord(info, 0, info.length);
            } finally {
                // The store is closed even when addRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the packed resource "/d" and positions it offset bytes in, returning the stream for
     * the caller to read and close, or null if opening or skipping throws.
     */
    public final InputStream openResource(int offset) {
        try {
            InputStream resIs = this.getClass().getResourceAsStream("/d");
            long remaining = offset;
            while (remaining > 0) {
                long skipped = resIs.skip(remaining);
                // skip may move fewer bytes or none; when it moves none, a single read is used to
                // make progress, and reaching end of stream ends the loop early with the stream at
                // its end.
                if (skipped <= 0) {
                    if (resIs.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return resIs;
        } catch (Exception e) {
            return null;
        }
    }
}
