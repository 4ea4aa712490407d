/*
 * Runs a snake game MIDlet as a state machine kept in the byte field state. Each update() call
 * advances the story screen, a game or a help demo, and render() draws those canvas states. Menu,
 * option and help screens are LCDUI lists and forms built in setState() and answered in
 * commandAction(). Every change of screen goes through setState(), which also saves the settings
 * or the running game as the old state is left. High scores and options persist in an eleven-byte
 * record, and the game layer is reached through the shared game field and Gameplay's static map
 * and cheat values.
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
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

//-------------------------------------------------------------------------------------------------
// The main class of the MIDlet
//-------------------------------------------------------------------------------------------------
public class Snake extends MIDlet implements CommandListener
{
    //---------------------------------------------------------------------------------------------
    // Display and surface attributes.
    //---------------------------------------------------------------------------------------------
    public Display display;
    public SnakeCanvas canvas;
    public Gameplay game;

    //---------------------------------------------------------------------------------------------
    // Game state attributes.
    //---------------------------------------------------------------------------------------------
    public int pendingState = -1;
    //-----------------------------------------------------------------------------------------
    // Current main state of the game.
    //-----------------------------------------------------------------------------------------
    public byte state = -1;
    //-----------------------------------------------------------------------------------------
    // Constants that define the different game states.
    //-----------------------------------------------------------------------------------------
    public static final byte STATE_MAIN_MENU           = 65;
    /**
     * The menu-like states, 65 to 75, all carry the 0x40 bit tested through STATE_SUBSTATE. The
     * negative game states do not: for example -125 is 0x83 as a byte, and 0x83 & 0x40 is 0.
     */
    public static final byte STATE_MULTIPLAYER_MODE_SELECT = 75;
    public static final byte STATE_SINGLEPLAYER_GAME      = -125;
    private static final byte STATE_HELP                = 66;
    private static final byte STATE_OPTIONS             = 67;
    private static final byte STATE_MAPS                = 72;
    private static final byte STATE_VOLUME              = 73;
    private static final byte STATE_CHEATS              = 74;
    public static final byte STATE_MULTIPLAYER_GAME       = -122;
    // States with this bit set show a form or list instead of the canvas.
    private static final byte STATE_SUBSTATE = 0x40;
    private static final byte STATE_GAME_OVER          = -123;
    private static final byte STATE_CONTINUE = -121;
    private static final byte STATE_STORY           = -127;
    /**
     * setState() resets this to 0 on every state change.
     */
    public byte screenIndex = 0;
    //-----------------------------------------------------------------------------------------
    // Multiplayer game mode.
    //-----------------------------------------------------------------------------------------
    public byte mode;
    //---------------------------------------------------------------------------------------------
    // General game attributes.
    //---------------------------------------------------------------------------------------------
    boolean hasSaveData = false;
    private TickTask tickTask;
    private Timer timer;
    /**
     * Counts update() calls since the last state change. setState() resets it to 0, and the story
     * and game-over screens time out on it.
     */
    private int tickCount;
    /**
     * Set before the MIDlet is destroyed, so that update() stops doing work.
     */
    public boolean quitting = false;
    private SoundPlayer soundPlayer;
    /**
     * True when the last game-over score took first place in its high-score pair. render() then
     * animates the high-score badges.
     */
    private boolean flashing = false;

    //---------------------------------------------------------------------------------------------
    // Menu item attributes.
    //---------------------------------------------------------------------------------------------
    Command backCommand;
    Command menuCommand;
    Command exitCommand;
    Command levelCommand;
    Command nextCommand;
    /**
     * Together these put the bonus-mode score pair at slot 4 - 2 = 2 of highScores, after the two
     * normal scores.
     */
    static final byte TWO_PLAYER_MENU_ITEMS = 2;
    static final byte SCORE_MENU_LENGTH = 4;
    /**
     * Volume level picked in VolumeMeter and stored as one byte of the settings record.
     * Confirmations show it plus one.
     */
    public byte level = 0;
    /**
     * The LCDUI screen built by the current state, or null when the canvas is shown. setState()
     * strips its commands before replacing it.
     */
    private Displayable currentScreen;
    //---------------------------------------------------------------------------------------------
    // Help attributes. Negative entries are demo game modes passed to Gameplay.
    //---------------------------------------------------------------------------------------------
    private int[] messageIds = { 0, 1, 2, 3, 4, -1, 15, 16, 17, 18, 19, -2, 20, 21, 22, 23, 24, -3,
            25, 26, 27, 28, 29, -4, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, -5,
            45, 46, 47, 48, 49, 50, 51, 52, 53, 54, -6, 5, 6, 7, 8, 9, -7, 10, 11, 12, 13, 14 };
    /**
     * Position in messageIds. It is set to 0 when help is entered from the main menu and moved by
     * advanceMessage().
     */
    private int messageIndex = 0;
    /**
     * Ten key slots. consumeKeys() and anyKeyPressed() scan all of them, and the help demo reads
     * slots 7 and 8.
     */
    public boolean keyPressed[] = new boolean[10];
    /**
     * Set by pauseApp() and cleared by startApp(). While it is set, update() returns at once.
     */
    private boolean paused = false;
    /**
     * Two pairs of best and second-best scores: indices 0 and 1 for normal games, and 2 and 3 for
     * bonus mode. Each is saved as a 16-bit value.
     */
    private int[] highScores = new int[4];
    /**
     * Only the first startApp() shows the story screen. Later calls go straight to the main menu.
     */
    boolean started = false;

    //---------------------------------------------------------------------------------------------
    // Constructs the singleton for the MIDlet.
    //---------------------------------------------------------------------------------------------
    public Snake() {

    }

    //---------------------------------------------------------------------------------------------
    // Called by the framework when the MIDlet is started.
    //---------------------------------------------------------------------------------------------
    public void startApp() throws MIDletStateChangeException {
        // Settings are read before any screen is built, so the saved level, cheat flag and map are
        // in place when the menus preselect their current entries.
        loadSettings();

        soundPlayer = new SoundPlayer();

        soundPlayer.loadSounds();
        backCommand = new Command(Strings.get(81),
                Command.BACK, 1);
        menuCommand = new Command(Strings.get(90),
                Command.OK, 1);
        exitCommand = new Command(Strings.get(83),
                Command.EXIT, 1);
        levelCommand = new Command(
                Strings.get(91),
                Command.OK, 1);
        nextCommand = new Command(Strings.get(89),
                Command.OK, 1);

        SnakeCanvas.loadResources(this);

        display = Display.getDisplay(this);

        canvas = new SnakeCanvas(this);
        // The canvas must be current before the first state switch, because setState() compares
        // the displayed screen with the canvas.
        display.setCurrent(canvas);

        if (!started) {
            switchState(STATE_STORY);
            started = true;
        }
        else {
            switchState(STATE_MAIN_MENU);
        }

        Gameplay.loadLevels(this);
        // The timer is created only once, so resuming after pauseApp() does not start a second
        // tick task. The period is 40 + 26 = 66 ms, with no initial delay.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(tickTask = new TickTask(this), 0, 40 + 26);
        }

        // Clearing paused last lets update() resume only after the screen, the levels and the
        // timer are set up.
        paused = false;
    }

    //---------------------------------------------------------------------------------------------
    // Called by the framework when the MIDlet is paused.
    //---------------------------------------------------------------------------------------------
    public void pauseApp() {
        soundPlayer.stopSound();
        // Only the first pause switches to the main menu. A repeated pauseApp() while already
        // paused only stops the sound.
        if (!paused) {
            switchState(STATE_MAIN_MENU);
        }
        paused = true;
    }

    //---------------------------------------------------------------------------------------------
    // Called by the framework when the MIDlet is exited.
    //---------------------------------------------------------------------------------------------
    public void destroyApp(boolean unconditional) {
        // Pausing first stops the sound and, if not already paused, leaves a running single-player
        // game through setState(), which saves it. Only then is the timer cancelled.
        pauseApp();
        timer.cancel();
    }

    //---------------------------------------------------------------------------------------------
    // Clears all key presses and tells whether any key was pressed.
    //---------------------------------------------------------------------------------------------
    public boolean consumeKeys() {
        boolean pressed = false;
        // Every slot is cleared, even after a pressed one has been found, so no stale press
        // carries into the next state.
        for (int i = 0; i < 10; i++) {
            pressed |= keyPressed[i];
            keyPressed[i] = false;
        }
        return pressed;
    }

    //---------------------------------------------------------------------------------------------
    // Tells that if one of the keys have been pressed.
    //---------------------------------------------------------------------------------------------
    public boolean anyKeyPressed() {
        boolean pressed = false;
        for (int i = 0; i < 10; i++) {
            // Unlike consumeKeys(), this leaves the slots set.
            pressed |= keyPressed[i];
        }
        return pressed;
    }

    //---------------------------------------------------------------------------------------------
    // Calls setState().
    //---------------------------------------------------------------------------------------------
    public void switchState(byte newState) {
        setState(newState, true);
    }

    //---------------------------------------------------------------------------------------------
    // Switches to a new state which may not be visible on the display.
    //---------------------------------------------------------------------------------------------
    public void setState(byte newState, boolean repaint) {
        // previousState lets the main menu and the options list preselect the entry the user just
        // came back from.
        byte previousState = state;
        // Leaving any of the three option sub-screens writes the settings record, so a choice made
        // there is stored before the next screen appears.
        if ((state == STATE_MAPS) || (state == STATE_VOLUME) || (state == STATE_CHEATS)) {
            saveSettings();
        }
        // Leaving a single-player game for anything but game over saves it through
        // Gameplay.saveGame().
        if ((state == STATE_SINGLEPLAYER_GAME) && (newState != STATE_GAME_OVER)) {
            game.saveGame();
        }

        // Only screen states carry the 0x40 bit. Each removal has its own try block, so a command
        // that is missing or fails to be removed does not stop the others.
        if ((state & STATE_SUBSTATE) != 0) {
            if (currentScreen != null) {
                try {
                    currentScreen.removeCommand(backCommand);
                }
                catch (Exception ex) {}
                try {
                    currentScreen.removeCommand(menuCommand);
                }
                catch (Exception ex) {}
                try {
                    currentScreen.removeCommand(exitCommand);
                }
                catch (Exception ex) {}
                try {
                    currentScreen.removeCommand(levelCommand);
                }
                catch (Exception ex) {}
                try {
                    currentScreen.removeCommand(nextCommand);
                }
                catch (Exception ex) {}
            }
        }

        // When the canvas is showing, its keys are marked dirty and reset, so a press from the old
        // state is not read by the new one.
        if (display.getCurrent() == canvas) {
            state = -1;
            canvas.keysDirty = true;
            canvas.resetKeys();
        }

        currentScreen = null;

        // Each state starts its tick count and screen index from zero, and the story and game-over
        // timeouts depend on that.
        tickCount = 0;
        screenIndex = 0;

        state = newState;
        switch (state) {
            case STATE_SINGLEPLAYER_GAME:
                // Each new single-player game gets a fresh Gameplay. STATE_CONTINUE below passes
                // false instead.
                game = null;
                game = new Gameplay(this, true);
                break;

            case STATE_MULTIPLAYER_GAME:
                // Multiplayer games pass -8 as the third argument, where help demos pass their
                // negative message id.
                game = new Gameplay(this, true, -8);
                break;

            case STATE_GAME_OVER:

                // Slot 0 holds the normal pair and slot 2 the bonus-mode pair. For example, with
                // highScores[0] = 50 and [1] = 30, a score of 70 gives [0] = 70, [1] = 50 and sets
                // flashing. A score of 40 only gives [1] = 40.
                int slot = 0;
                if (game.bonusMode) {
                    slot = SCORE_MENU_LENGTH - TWO_PLAYER_MENU_ITEMS;
                }

                flashing = false;
                if (game.score > highScores[slot]) {
                    highScores[slot + 1] = highScores[slot];
                    highScores[slot] = game.score;
                    flashing = true;
                }
                else if (game.score > highScores[slot + 1]) {
                    highScores[slot + 1] = game.score;
                }

                // Sound 11 plays only for a new best score.
                if (flashing) {
                    playSound(11);
                }
                // Scores are written at once, so they persist even if the app closes during the
                // game-over screen.
                saveSettings();
                break;

            case STATE_CONTINUE:
                game = null;
                game = new Gameplay(this, false);
                // The continue state is never kept. It builds Gameplay with false and then runs as
                // an ordinary single-player game, so update() and render() need no case for it.
                state = STATE_SINGLEPLAYER_GAME;
                break;

            case STATE_MAIN_MENU: {

                soundPlayer.stopSound();
                onBonus(0);

                List list = new List(Strings.get(78),
                        List.IMPLICIT);
                try {
                    // Opening the SNAKE store without create throws when the store is absent.
                    // Success is therefore taken as a saved game and adds an extra first entry to
                    // the list.
                    RecordStore rs = RecordStore.openRecordStore("SNAKE", false);
                    rs.closeRecordStore();
                    list.append(Strings.get(82), null);
                    hasSaveData = true;
                }
                catch (Exception e) {
                    hasSaveData = false;
                }
                list.append(Strings.get(88), null);
                list.append(Strings.get(84), null);
                list.append(Strings.get(92), null);
                list.append(Strings.get(86), null);

                // These preselection indices assume the saved-game entry is present: 2 for
                // multiplayer, 3 for options and 4 for help.
                int selectedIndex = 0;
                switch (previousState) {
                    case STATE_HELP:
                        selectedIndex = 4;
                        break;

                    case STATE_OPTIONS:
                        selectedIndex = 3;
                        break;

                    case STATE_MULTIPLAYER_GAME:
                    case STATE_MULTIPLAYER_MODE_SELECT:
                        selectedIndex = 2;
                        break;
                }

                // Without the saved-game entry, every item sits one place higher. For example,
                // returning from options selects 2, which is still the options entry. Index 0 is
                // left alone, since it is the first entry either way.
                if ((!hasSaveData) && (selectedIndex > 0)) {
                    selectedIndex--;
                }
                list.setSelectedIndex(selectedIndex, true);
                // The main menu offers only the exit command; list choices arrive as
                // List.SELECT_COMMAND.
                list.addCommand(exitCommand);

                currentScreen = list;
                list = null;
                break;
            }

            case STATE_HELP: {
                // Any game from an earlier demo is dropped. A new one is created below only for
                // negative entries.
                game = null;
                // Keys pressed before this page are discarded, so they cannot skip it at once.
                consumeKeys();

                // Non-negative entries are string ids shown as a text form; negative entries are
                // demo game modes.
                if (messageIds[messageIndex] >= 0) {
                        Form form = new Form(Strings.get(87));

                        String text = Strings.get(messageIds[messageIndex]);

                        // For messages 15 to 19, count is the number of tokens written as %U or as
                        // % followed by one digit and U.
                        if ((messageIds[messageIndex] == 15)
                                || (messageIds[messageIndex] == 16)
                                || (messageIds[messageIndex] == 17)
                                || (messageIds[messageIndex] == 18)
                                || (messageIds[messageIndex] == 19)) {

                            int count = 0;
                            for (int i = 0; i < text.length(); i++) {
                                if (text.charAt(i) == '%') {
                                    if (((i + 1) < text.length())
                                            && (text.charAt(i + 1) == 'U')) {
                                        count += 1;
                                        i += 1;
                                    }
                                    else if (((i + 2) < text.length())
                                            && (Character.isDigit(text
                                                    .charAt(i + 1)))
                                            && (text.charAt(i + 2) == 'U')) {
                                        count += 1;
                                        i += 2;
                                    }
                                }
                            }

                            // Message 19 is counted but left unreplaced. For the other messages,
                            // the first count key names, in the order up, left, down, right,
                            // replace the first occurrence of %0U, %1U and so on. For count 2 that
                            // is up and left.
                            if ((count > 0)
                                    && (messageIds[messageIndex] != 19)) {
                                String[] keys = {
                                        canvas.getKeyName(canvas
                                                .getKeyCode(SnakeCanvas.UP)),
                                        canvas.getKeyName(canvas
                                                .getKeyCode(SnakeCanvas.LEFT)),
                                        canvas.getKeyName(canvas
                                                .getKeyCode(SnakeCanvas.DOWN)),
                                        canvas.getKeyName(canvas
                                                .getKeyCode(SnakeCanvas.RIGHT)) };
                                String[] usedKeys = new String[count];
                                for (int i = 0; i < count; i++) {
                                    usedKeys[i] = keys[i];
                                }

                                for (int i = 0; i < usedKeys.length; i++) {
                                    text = Snake.replaceToken(text, "%" + i
                                            + "U", usedKeys[i]);
                                }
                            }
                        }

                        else if ((messageIds[messageIndex] == 5)
                                || (messageIds[messageIndex] == 6)
                                || (messageIds[messageIndex] == 7)
                                || (messageIds[messageIndex] == 8)
                                || (messageIds[messageIndex] == 9)) {
                            // Messages 5 to 9 get the fire key's name in place of their first %U.
                            text = Snake
                                    .replaceToken(
                                            text,
                                            "%U",
                                            canvas.getKeyName((canvas
                                                    .getKeyCode(SnakeCanvas.FIRE))));
                        }

                        form.append(text);

                        currentScreen = form;
                        form = null;

                        boolean moreMessages = false;

                        // Outside the last five entries a later entry always exists, so Next is
                        // offered. Within them (ids 10 to 14), Next appears only if some later
                        // entry has non-blank text; otherwise the menu command ends help there.
                        if (messageIndex >= (messageIds.length - 5)) {
                            for (int i = messageIndex + 1; i < messageIds.length; i++) {
                                if (!Strings
                                        .get(messageIds[i])
                                        .trim()
                                        .equals(
                                                "")) {
                                    moreMessages = true;
                                    break;
                                }
                            }
                        }
                        else {
                            moreMessages = true;
                        }

                        if (moreMessages) {
                            currentScreen.addCommand(nextCommand);
                        }
                        else {
                            currentScreen.addCommand(menuCommand);
                        }
                        // Back is offered on every help page, and commandAction() uses it to step
                        // backward.
                        currentScreen.addCommand(backCommand);
                }
                else {
                    // The demo runs on the canvas, because currentScreen stays null. update()
                    // steps it and lets key slots 7 and 8 move between pages.
                    game = new Gameplay(this, true, messageIds[messageIndex]);
                }
                break;
            }

            case STATE_MAPS: {
                List list = new List(Strings.get(73),
                        List.IMPLICIT);
                list.append(Strings.get(76), null);
                list.append(Strings.get(56), null);
                list.append(Strings.get(79), null);
                list.append(Strings.get(77), null);
                list.append(Strings.get(55), null);
                list.append(Strings.get(80), null);

                int index = 0;
                // The list index is the stored map value plus one: -1 gives 0, up to 4, which
                // gives 5. Any other value leaves index 0.
                switch (Gameplay.NO_MAP) {
                    case -1:
                        index = 0;
                        break;

                    case 0:
                        index = 1;
                        break;

                    case 1:
                        index = 2;
                        break;

                    case 2:
                        index = 3;
                        break;

                    case 3:
                        index = 4;
                        break;

                    case 4:
                        index = 5;
                        break;
                }
                list.setSelectedIndex(index, true);
                list.addCommand(backCommand);

                currentScreen = list;
                list = null;
                break;
            }

            case STATE_VOLUME:
                // The meter starts at the saved level, and commandAction() reads its level back
                // when levelCommand is chosen.
                currentScreen = new VolumeMeter(this, level);
                currentScreen.addCommand(backCommand);
                currentScreen.addCommand(levelCommand);
                break;

            case STATE_CHEATS:
                List cheatList = new List(Strings.get(75),
                        List.IMPLICIT);
                cheatList.append(Strings.get(57), null);
                cheatList.append(Strings.get(69), null);
                // Entry 0 matches a cheat flag of 0, and entry 1 any other value.
                cheatList
                        .setSelectedIndex(((Gameplay.cheatFlag == 0) ? 0 : 1),
                                true);

                cheatList.addCommand(backCommand);

                currentScreen = cheatList;
                cheatList = null;
                break;

            case STATE_MULTIPLAYER_MODE_SELECT:
                List multiplayerList = new List(Strings
                        .get(85),
                        List.IMPLICIT);
                multiplayerList.append(Strings.get(57), null);
                multiplayerList.append(Strings.get(69), null);
                multiplayerList.setSelectedIndex(
                        ((Gameplay.cheatFlag == 0) ? 0 : 1), true);
                multiplayerList.addCommand(backCommand);

                currentScreen = multiplayerList;
                multiplayerList = null;
                break;

            case STATE_OPTIONS: {
                List options = new List(Strings.get(93),
                        List.IMPLICIT);
                options.append(Strings.get(72), null);
                options.append(Strings.get(70), null);
                options.append(Strings.get(74), null);

                // The entry just left is preselected: 1 after volume, 2 after cheats, and 0
                // otherwise, including after maps.
                switch (previousState) {
                    case STATE_VOLUME:
                        options.setSelectedIndex(1, true);
                        break;

                    case STATE_CHEATS:
                        options.setSelectedIndex(2, true);
                        break;

                    default:
                        options.setSelectedIndex(0, true);
                        break;
                }

                options.addCommand(backCommand);

                currentScreen = options;
                options = null;
                break;
            }

            case STATE_STORY: {
                // The story has no LCDUI screen, so it falls to the canvas branch below.
                break;
            }
        }

        // With repaint false, the listener is attached but the display is left alone. This lets
        // the caller show an alert that returns to this screen.
        if (currentScreen != null) {
            currentScreen.setCommandListener(this);
            if (repaint) {
                display.setCurrent(currentScreen);
            }
        }
        else {

            // Canvas states get freshly reset keys when the canvas is shown.
            canvas.keysDirty = true;
            canvas.resetKeys();
            display.setCurrent(canvas);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Replaces a string inside a string.
    //---------------------------------------------------------------------------------------------
    private static String replaceToken(String string, String token,
                                       String replacement) {
        // Only the first occurrence is replaced: replaceToken("a %U b %U", "%U", "5") gives "a 5 b
        // %U". If the token is absent, the input is returned unchanged.
        int tokenIndex = string.indexOf(token);
        if (tokenIndex >= 0) {
            return string.substring(0, tokenIndex) + replacement
                    + string.substring(tokenIndex + token.length());
        }
        else {
            return string;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Moves to the next or previous non-empty help message.
    //---------------------------------------------------------------------------------------------
    public boolean advanceMessage(boolean next) {

        // The index moves one step before the search, so the current page is never returned again.
        if (next) {
            messageIndex += 1;
        }
        else {
            messageIndex -= 1;
        }

        if ((messageIndex > messageIds.length) || (messageIndex < 0)) {
            return false;
        }

        String text = null;
        // Null or blank texts are skipped in the chosen direction. A negative entry stops the
        // search at once, because demo pages have no text to check.
        do {
            if (messageIds[messageIndex] < 0) {
                text = null;
                break;
            }

            text = Strings.get(messageIds[messageIndex]);

            if ((text == null) || (text.trim().equals(""))) {
                if (next) {
                    messageIndex += 1;
                }
                else {
                    messageIndex -= 1;
                }
            }
            else {
                break;
            }
        }
        while ((messageIndex < messageIds.length) && (messageIndex >= 0));

        // True means messageIndex now points at a showable page or demo. False means the walk ran
        // off an end, and callers then return to the main menu.
        if ((messageIndex >= messageIds.length) || (messageIndex < 0)) {
            return false;
        }
        else {
            return true;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called by the framework when a menu item is selected.
    //---------------------------------------------------------------------------------------------
    public void commandAction(Command c, Displayable disp) {

        int selectedIndex = 0, val = 0;

        // quitting is set first, so timer ticks stop doing work while the MIDlet shuts down.
        if (c == exitCommand) {
            quitting = true;
            destroyApp(true);
            notifyDestroyed();
        }

        else if (c == backCommand) {
            // In help, Back goes to the previous non-blank page or demo, and from the first page
            // to the main menu. Option sub-screens return to the options list, and every other
            // screen returns to the main menu.
            switch (state) {
                case STATE_HELP:
                    if (advanceMessage(false)) {
                        switchState(STATE_HELP);
                    }
                    else {
                        switchState(STATE_MAIN_MENU);
                    }
                    break;

                case STATE_MAPS:
                case STATE_VOLUME:
                case STATE_CHEATS:
                    switchState(STATE_OPTIONS);
                    break;

                default:
                    switchState(STATE_MAIN_MENU);
                    break;
            }
        }

        else if (c == nextCommand) {
            if (advanceMessage(true)) {
                switchState(STATE_HELP);
            }
            else {
                switchState(STATE_MAIN_MENU);
            }
        }

        else if (c == levelCommand) {
            if (state == STATE_VOLUME) {
                // level must be set before setState() runs, because leaving the volume state saves
                // it. The alert shows the level plus one, so level 0 is reported as 1.
                level = (byte) ((VolumeMeter) disp).level;

                Alert alert = new Alert("");
                alert.setTimeout(1500);
                alert.setType(AlertType.CONFIRMATION);
                alert.setString(Strings.format(63,
                        new String[] { "" + (level + 1) }));
                setState(STATE_OPTIONS, false);
                // setState() with repaint false has built the options list without showing it. The
                // alert is shown for 1500 ms and then gives way to that list.
                display.setCurrent(alert, currentScreen);
                alert = null;
            }
        }

        else if (c == menuCommand) {
            switchState(STATE_MAIN_MENU);
        }

        else if (c == List.SELECT_COMMAND) {
            selectedIndex = ((List) disp).getSelectedIndex();

            switch (state) {
                case STATE_MAIN_MENU:
                    // With the saved-game entry present, the shift makes that entry -1 and keeps
                    // the other entries at 0 to 3 either way.
                    if (hasSaveData) {
                        selectedIndex--;
                    }
                    switch (selectedIndex) {
                        case -1:
                            switchState(STATE_CONTINUE);
                            break;

                        case 0:
                            switchState(STATE_SINGLEPLAYER_GAME);
                            break;

                        case 1:
                            switchState(STATE_MULTIPLAYER_MODE_SELECT);
                            break;

                        case 2:

                            switchState(STATE_OPTIONS);
                            break;

                        case 3:
                            messageIndex = 0;
                            switchState(STATE_HELP);
                            break;
                    }
                    break;

                case STATE_OPTIONS:
                    switch (selectedIndex) {
                        case 0:

                            switchState(STATE_MAPS);
                            break;

                        case 1:

                            switchState(STATE_VOLUME);
                            break;

                        case 2:

                            switchState(STATE_CHEATS);
                            break;
                    }
                    break;

                case STATE_MAPS:

                    // Each entry sets the stored map to its index minus one and picks the string
                    // id for the confirmation text. The change is saved when setState() leaves
                    // this state.
                    switch (selectedIndex) {
                        case 0:
                            Gameplay.NO_MAP = -1;
                            val = 65;
                            break;

                        case 1:
                            Gameplay.NO_MAP = 0;
                            val = 59;
                            break;

                        case 2:
                            Gameplay.NO_MAP = 1;
                            val = 67;
                            break;

                        case 3:
                            Gameplay.NO_MAP = 2;
                            val = 66;
                            break;

                        case 4:
                            Gameplay.NO_MAP = 3;
                            val = 58;
                            break;

                        case 5:
                            Gameplay.NO_MAP = 4;
                            val = 68;
                            break;
                    }

                    Alert mapAlert = new Alert("");
                    mapAlert.setTimeout(1500);
                    mapAlert.setType(AlertType.CONFIRMATION);
                    mapAlert
                            .setString(Strings.format(
                                    64,
                                    new String[] { Strings.get(val) }));
                    setState(STATE_OPTIONS, false);
                    display.setCurrent(mapAlert, currentScreen);
                    mapAlert = null;
                    break;

                case STATE_CHEATS:

                    // Entry 0 clears the cheat flag and entry 1 sets it to 1. As with maps,
                    // setState() saves it on leaving this state.
                    switch (selectedIndex) {
                        case 0:
                            Gameplay.cheatFlag = 0;
                            val = 60;
                            break;

                        case 1:
                            Gameplay.cheatFlag = 1;
                            val = 61;
                            break;
                    }

                    Alert cheatAlert = new Alert("");
                    cheatAlert.setTimeout(1500);
                    cheatAlert.setType(AlertType.CONFIRMATION);
                    cheatAlert.setString(Strings.format(62,
                            new String[] { Strings.get(val) }));
                    setState(STATE_OPTIONS, false);
                    display.setCurrent(cheatAlert, currentScreen);
                    cheatAlert = null;
                    break;

                case STATE_MULTIPLAYER_MODE_SELECT:
                    // Entry 0 starts a multiplayer game with mode 0 and entry 1 with mode 1.
                    // render() uses mode to choose which score pair to show.
                    switch (selectedIndex) {
                        case 0:
                            mode = 0;
                            switchState(STATE_MULTIPLAYER_GAME);
                            break;

                        case 1:
                            mode = 1;
                            switchState(STATE_MULTIPLAYER_GAME);
                            break;
                    }
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called periodically by the timer task so that most of the game logic happens here.
    //---------------------------------------------------------------------------------------------
    public void update() {
        // Once quitting or paused is set, nothing advances, so ticks during shutdown or a pause
        // change no state.
        if (quitting) {
            return;
        }

        if (paused) {
            return;
        }

        tickCount++;

        // Poll for input
        switch (state) {
            case STATE_STORY:
                // The story ends after 48 ticks or on any key, and the canvas keys are reset on
                // each tick.
                if ((tickCount >= 48) || (consumeKeys())) {
                    switchState(STATE_MAIN_MENU);
                }
                canvas.resetKeys();
                break;

            case STATE_MULTIPLAYER_GAME:

                // Any key leaves a multiplayer game. There is no break, so the case falls through
                // and the game is also updated in the same tick.
                if (consumeKeys()) {
                    switchState(STATE_MAIN_MENU);
                }

            case STATE_SINGLEPLAYER_GAME:
                if (game != null) {
                    game.update();
                    canvas.resetKeys();
                }
                break;

            case STATE_GAME_OVER:
                // Game over returns to the menu after 800 ticks or on any key.
                if ((tickCount >= 800) || (consumeKeys())) {
                    switchState(STATE_MAIN_MENU);
                }
                canvas.resetKeys();
                break;

            case STATE_HELP:
                // Help pages shown as forms leave game null and are driven by commands. Only demo
                // pages are stepped here, with slot 7 moving forward and slot 8 back.
                if (game != null) {
                    if (keyPressed[7]) {
                        if (advanceMessage(true)) {
                            switchState(STATE_HELP);
                        }
                        else {
                            switchState(STATE_MAIN_MENU);
                        }
                    }
                    else if (keyPressed[8]) {
                        if (advanceMessage(false)) {
                            switchState(STATE_HELP);
                        }
                        else {
                            switchState(STATE_MAIN_MENU);
                        }
                    }
                    else {
                        game.update();
                        canvas.resetKeys();
                    }
                }
                break;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Renders the graphics of the current state.
    //---------------------------------------------------------------------------------------------
    public void render(Graphics g) {

        switch (state) {
            case STATE_STORY: {
                g.drawImage(SnakeCanvas.logoImage, 0, 0, Graphics.TOP
                        | Graphics.LEFT);
                int offset = (tickCount / 5) % 6;
                break;
            }

            case STATE_SINGLEPLAYER_GAME:
            case STATE_HELP: {
                if (game != null) {
                    game.paint(g);
                }
                break;
            }

            case STATE_GAME_OVER: {
                int offset;

                // The game-over screen assumes 128 by 160 pixels. The bottom 44 rows from y 116
                // are filled, and the logo is drawn 22 pixels higher and clipped to the top 116
                // rows. The six-digit score is drawn beside the icon.
                g.setColor(0x625F53);
                g.fillRect(0, 116, 128, 44);
                g.setClip(0, 0, 128, 116);
                g.drawImage(SnakeCanvas.logoImage, 0, -22, Graphics.TOP
                        | Graphics.LEFT);
                g.setColor(0x000000);
                g.setClip(0, 0, 128, 160);
                g.drawImage(SnakeCanvas.iconImage, 33, 132, Graphics.TOP
                        | Graphics.LEFT);
                SnakeCanvas.drawNumber(g, 39, 138, game.score, 6);
                if (flashing) {
                    // offset cycles from 0 to 5, changing every 5 ticks. The badges are drawn on
                    // both sides from highScorePixels, 19 by 21 pixels in 4444 ARGB.
                    offset = (tickCount / 5) % 6;

                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                    dg.drawPixels(SnakeCanvas.highScorePixels, true, 0, 19, 10, 132,
                            19, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    dg.drawPixels(SnakeCanvas.highScorePixels, true, 0, 19, 97, 132,
                            19, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    // At offset 0 no glint is drawn. Otherwise the 32-pixel glint strip moves 8
                    // pixels left per step behind an 8 by 18 window: offset 1 puts the left strip
                    // at x 7, and offset 5 at x -25.
                    if (offset > 0) {
                        g.setClip(16, 135, 8, 18);
                        dg.drawPixels(SnakeCanvas.highScoreGlintPixels, true, 0, 32, 15 - (offset * 8),
                                134, 32, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        g.setClip(103, 135, 8, 18);
                        dg.drawPixels(SnakeCanvas.highScoreGlintPixels, true, 0, 32, 102 - (offset * 8),
                                134, 32, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        g.setClip(0, 0, 128, 160);
                    }
                }
                break;
            }

            case STATE_MULTIPLAYER_GAME: {

                if (game != null) {
                    game.paint(g);
                }

                g.drawImage(SnakeCanvas.barImage, 31 - SnakeCanvas.barImage.getWidth(), 20, Graphics.TOP
                        | Graphics.LEFT);
                g.drawImage(SnakeCanvas.barImage, 95, 20, Graphics.TOP
                        | Graphics.LEFT);
                g.drawImage(SnakeCanvas.iconImage, 33, 15, Graphics.TOP
                        | Graphics.LEFT);
                g.drawImage(SnakeCanvas.iconImage, 33, 90, Graphics.TOP
                        | Graphics.LEFT);

                // Mode 1 shows the second score pair, indices 2 and 3, and mode 0 the first pair.
                // The upper number is the best score of that pair and the lower one the second.
                int scores = (mode == 1) ? 2
                        : 0;
                SnakeCanvas.drawNumber(g, 39, 21, highScores[scores], 6);
                SnakeCanvas.drawNumber(g, 39, 96, highScores[scores + 1], 6);
                break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Plays a sound based on its ID.
    //---------------------------------------------------------------------------------------------
    public void playSound(int soundId) {

        soundPlayer.playSound(soundId);
    }

    //---------------------------------------------------------------------------------------------
    // Unused hook; does nothing.
    //---------------------------------------------------------------------------------------------
    public void onBonus(int arena) {

    }

    //---------------------------------------------------------------------------------------------
    // Vibrates for the given duration; the first argument is not used.
    //---------------------------------------------------------------------------------------------
    public void vibrate(int pattern, long duration) {

            // The duration is narrowed to int for Display.vibrate(), which takes milliseconds.
            display.vibrate((int) duration);
    }

    //---------------------------------------------------------------------------------------------
    // Loads saved settings of the game.
    //---------------------------------------------------------------------------------------------
    private void loadSettings() {
        try {
            // Opening without create throws if settings were never saved, and so does a record
            // shorter than 11 bytes. The catch then resets level and cheat flag and leaves the
            // scores and the map setting as they are.
            RecordStore rs = RecordStore.openRecordStore("OPT", false);

            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();

            // Each score is two bytes, low byte first: bytes 0x2C and 0x01 give 44 + 256 = 300.
            // The & 0xff keeps bytes above 127 from turning negative.
            highScores[0] = data[0] & 0xff;
            highScores[0] += (data[1] & 0xff) << 8;
            highScores[1] = data[2] & 0xff;
            highScores[1] += (data[3] & 0xff) << 8;
            highScores[2] = data[4] & 0xff;
            highScores[2] += (data[5] & 0xff) << 8;
            highScores[3] = data[6] & 0xff;
            highScores[3] += (data[7] & 0xff) << 8;

            // Bytes 8, 9 and 10 hold the level, the cheat flag and the map, in the same order
            // saveSettings() writes them.
            level = data[8];
            Gameplay.cheatFlag = data[9];
            Gameplay.NO_MAP = data[10];
            data = null;
        }
        catch (Exception e) {
            level = 0;
            Gameplay.cheatFlag = 0;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Save options and high scores of the game.
    //---------------------------------------------------------------------------------------------
    private void saveSettings() {

        try {
            try {
                // The store is deleted and recreated so that it holds a single record. As the
                // first record of a new MIDP store, that record gets id 1, which loadSettings()
                // reads. A failed delete, such as when no store exists yet, is ignored.
                RecordStore.deleteRecordStore("OPT");
            }
            catch (Exception e) {}

            RecordStore rs = RecordStore.openRecordStore("OPT", true);
            byte[] data = new byte[11];

            // Only the low 16 bits of each score are kept, so 70000 would be saved as 4464.
            data[0] = (byte) (highScores[0] & 0xff);
            data[1] = (byte) ((highScores[0] >> 8) & 0xff);

            data[2] = (byte) (highScores[1] & 0xff);
            data[3] = (byte) ((highScores[1] >> 8) & 0xff);

            data[4] = (byte) (highScores[2] & 0xff);
            data[5] = (byte) ((highScores[2] >> 8) & 0xff);

            data[6] = (byte) (highScores[3] & 0xff);
            data[7] = (byte) ((highScores[3] >> 8) & 0xff);

            data[8] = level;
            data[9] = Gameplay.cheatFlag;
            data[10] = Gameplay.NO_MAP;

            try {
                rs.addRecord(data, 0, data.length);
            }
            finally {
                // Closing in finally releases the store even if adding fails. The outer catch then
                // swallows the exception, so saving never interrupts the game.
                rs.closeRecordStore();
            }
            data = null;
        }
        catch (Exception e) {}
    }

    //---------------------------------------------------------------------------------------------
    // Opens a resource packed in the game's JAR file.
    //---------------------------------------------------------------------------------------------
    public InputStream openResource(int index) {
        try {
            // Every resource lives in the single JAR entry /d, and index is a byte offset into it.
            InputStream is = getClass().getResourceAsStream("/d");
            long remaining = index;
            while (remaining > 0) {
                // skip() may skip fewer bytes than asked, or none. When it skips none, a single
                // read() makes progress, and end of stream stops the loop with the stream left at
                // its end.
                long skipped = is.skip(remaining);
                if (skipped <= 0) {
                    if (is.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return is;
        }
        catch (Exception e) {
            // Any exception while opening or skipping gives null instead of a stream.
            return null;
        }
    }
}
