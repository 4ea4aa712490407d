/*
 * Runs the whole application as a state machine kept in the byte field state. setState tears down
 * the previous state's screen and saves options or the game when the old state requires it. It
 * then builds a List or Form for the new state, or falls back to the game canvas. A Timer started
 * in startApp calls update every 66 ms; update ticks the current game, counts down timed screens
 * and runs the packed light countdown, while paint draws whichever canvas state is active.
 * commandAction turns list selections and commands into further setState calls, and scores and
 * settings persist as one 11-byte record in the OPT record store.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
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

public class Snake extends MIDlet
        implements GlobalDefs, CommandListener
{

    public Display display;

    public SnakeCanvas canvas;

    public SnakeGame game;

    /**
     * Packed countdown: the low 4 bits count ticks down, and the high 4 bits hold the value passed
     * to setLights when the count runs out; -1 means idle.
     */
    public int lightCountdown = -1;

    /**
     * State codes 65 to 75 all have bit 0x40 set and show a Displayable. The canvas states -127 to
     * -121 have that bit clear.
     */
    public byte state = -1;

    /**
     * Chosen in the state-75 list; 1 makes the state -122 paint show score slots 2 and 3 instead
     * of 0 and 1.
     */
    public byte gameMode;
    /**
     * Refreshed each time the state-65 list is built; when true, the list gains an extra first
     * entry, which shifts every other index by one.
     */
    boolean hasSavedGame = false;
    private Timer timer;

    /**
     * Reset to 0 by every setState, so the timed screens count from the moment they are entered.
     */
    private int tickCount;

    /**
     * Set by the exit command so that a timer tick still queued after shutdown returns at once
     * from update.
     */
    public boolean destroyed = false;

    private SnakeDevice sound;

    private boolean newHighScore = false;

    Command cmdBack, cmdMenu, cmdExit;

    Command cmdSave;

    Command cmdNext;
    /**
     * Taken from the VolumeCanvas when its save command is used, and stored as byte 8 of the
     * options record.
     */
    public byte level = 0;
    /**
     * The Displayable built for the current state, or null when the state is drawn on the canvas.
     */
    private Displayable screen;

    /*
     * Sequence of help texts and demo games; negative entries are demo games,
     * the others are string ids of help texts.
     */
    private int[] levelIds =
    {
        11, 12, 13, 14, 15, -1,
        16, 17, 18, 19, 20, -2,
        21, 22, 23, 24, 25, -3,
        26, 27, 28, 29, 30, -4,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, -5,
        46, 47, 48, 49, 50, 51, 52, 53, 54, 55, -6,
        1, 2, 3, 4, 5, -7,
        6, 7, 8, 9, 10
    };
    private int levelIndex = 0; //0 = first entry in sequence

    /**
     * Ten key flags; consumeKeys clears them, while anyKeyHeld only reads them.
     */
    public boolean[] keys;
    /**
     * Blocks update between pauseApp and the next startApp, and stops repeated pauses from
     * rebuilding the state-65 list.
     */
    private boolean paused = false;

    /**
     * Two best scores per mode: slots 0 and 1 when the game's campaignMode is false, and slots 2
     * and 3 when it is true, each pair ordered best first.
     */
    private int[] scores = new int[4];

    public Snake()
    {
        keys = new boolean[10];
    }

    public void startApp() throws MIDletStateChangeException
    {
        //Read settings from preferences
        loadOptions();

        Class c = null;
        // The sound device is picked by reflection: MidiDevice if that class loads, otherwise
        // ToneDevice. Catching Throwable also absorbs linkage errors raised while loading a class.
        try
        {
            c = Class.forName("com.nokia.mid.appl.snake.MidiDevice");
        }
        catch (Throwable t)
        {
        }
        if (c == null)
        {
            try
            {
                c = Class.forName("com.nokia.mid.appl.snake.ToneDevice");
            }
            catch (Throwable t)
            {
            }
        }
        if (c != null)
        {
            try
            {
                sound = (SnakeDevice) c.newInstance();
            }
            catch (Exception e)
            {
            }
            sound.initialise();
        }

        cmdBack = new Command(Strings.get(56), Command.BACK, 1);
        cmdMenu = new Command(Strings.get(87), Command.OK, 1);
        cmdExit = new Command(Strings.get(72), Command.EXIT, 1);
        cmdSave = new Command(Strings.get(88), Command.OK, 1);
        cmdNext = new Command(Strings.get(85), Command.OK, 1);

        // Resources are loaded before the canvas is constructed and before paint can reach the
        // static images.
        SnakeCanvas.loadResources(this);

        display = Display.getDisplay(this);
        canvas = new SnakeCanvas(this);
        display.setCurrent(canvas);
        // Every start, including a resume after pauseApp, begins again at the -127 opening screen.
        setState((byte) -127);

        SnakeGame.loadLevelData(this);

        sound.setLights(0, 100);

        // Any earlier timer is cancelled so that a resume does not leave two timers calling
        // update.
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();

        // The 66 ms period gives about 15 ticks a second, so 48 ticks is about 3.2 s and 80 ticks
        // is about 5.3 s.
        timer.schedule(new SnakeTask(this), 0, 66);

        paused = false;
    }

    public void pauseApp()
    {
        sound.stopBackground();
        sound.stopSFX();
        sound.setLights(1, 0);
        sound.stopVibra();

        // Only the first pause switches to the state-65 list; the paused flag makes later pauses
        // leave the screen alone.
        if (!paused)
        {
            setState((byte) 65);
        }
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        // Stops sound, lights and vibration first, then cancels the timer so update is no longer
        // called.
        pauseApp();
        timer.cancel();
    }

    /**
     * Returns whether any of the ten flags was set, and clears them all so that one press is acted
     * on only once.
     */
    public boolean consumeKeys()
    {
        boolean anyPressed = false;
        for (int i = 0; i < 10; i++)
        {
            anyPressed |= keys[i];
            keys[i] = false;
        }
        return anyPressed;
    }

    public boolean anyKeyHeld()
    {
        boolean anyPressed = false;
        for (int i = 0; i < 10; i++)
        {
            anyPressed |= keys[i];
        }
        return anyPressed;
    }

    public void setState(byte newState)
    {
        setState(newState, true);
    }

    /**
     * When redraw is false, the new screen is built and given its listener but not made current,
     * so the caller can show an alert first and pass this screen as the one to follow it.
     */
    public void setState(byte newState, boolean redraw)
    {
        byte prevState = state;
        // Leaving a settings state saves options; leaving play (-125) for anything except the
        // score screen (-123) saves the game.
        if (state == 72 || state == 73 || state == 74)
        {
            saveOptions();
        }
        else if (state == -125 && newState != -123)
        {
            game.saveGame();
        }

        // Commands are removed only from screens that states with bit 0x40 built. Each removal has
        // its own try so that one failure does not skip the rest.
        if ((state & 0x40) != 0 && screen != null)
        {
            try
            {
                screen.removeCommand(cmdBack);
            }
            catch (Exception e)
            {
            }
            try
            {
                screen.removeCommand(cmdMenu);
            }
            catch (Exception e)
            {
            }
            try
            {
                screen.removeCommand(cmdExit);
            }
            catch (Exception e)
            {
            }
            try
            {
                screen.removeCommand(cmdSave);
            }
            catch (Exception e)
            {
            }
            try
            {
                screen.removeCommand(cmdNext);
            }
            catch (Exception e)
            {
            }
        }
        // While the canvas is showing, state is briefly -1, so an update or paint running in
        // between takes its default branch and does nothing.
        if (display.getCurrent() == canvas)
        {
            state = -1;
            canvas.clearKeys();
        }
        screen = null;
        tickCount = 0;
        state = newState;

        switch (state)
        {
            case -125:
                game = null;
                // The game is built before the background music starts; a new game replaces any
                // previous one.
                game = new SnakeGame(this, true);
                sound.playBackground();
                break;

            case -123:
            {
                int vi = 0;
                // Campaign games use score slots 2 and 3. For example, with slots 500 and 300, a
                // score of 400 makes them 500 and 400; a score of 600 makes them 600 and 500 and
                // sets newHighScore; a score equal to 500 is not a new best but still moves into
                // the second slot.
                if (game.campaignMode)
                {
                    vi = 2;
                }
                newHighScore = false;
                if (game.score > scores[vi + 0])
                {
                    scores[vi + 1] = scores[vi + 0];
                    scores[vi + 0] = game.score;
                    newHighScore = true;
                }
                else if (game.score > scores[vi + 1])
                {
                    scores[vi + 1] = game.score;
                }

                if (newHighScore)
                {
                    flashLights(6);
                    playSfx(11);
                }
                // Scores are saved straight away instead of on leaving this state.
                saveOptions();
            }
            break;

            case -122:
                // A game built with -8 runs behind the state -122 score frame.
                game = new SnakeGame(this, true, -8);
                break;

            case -121:
                game = null;
                // The game is built with a false flag, then state is set to -125 directly. This
                // way case -125, which would build a fresh game, is not run, and the resumed game
                // plays as normal.
                game = new SnakeGame(this, false);
                sound.playBackground();
                state = -125;
                break;

            case 65:
                sound.stopBackground();
                sound.setLights(1, 0);
                sound.stopVibra();

                flashLights(0);
                {
                    List menu = new List(Strings.get(0), List.IMPLICIT);

                    //A saved game offers an extra entry at the top
                    try
                    {
                        // Opening with createIfNecessary false throws when the SNAKE store is
                        // absent; that is how a saved game is detected.
                        RecordStore.openRecordStore("SNAKE", false).closeRecordStore();
                        menu.append(Strings.get(71), null);
                        hasSavedGame = true;
                    }
                    catch (Exception e)
                    {
                        hasSavedGame = false;
                    }
                    menu.append(Strings.get(84), null);
                    menu.append(Strings.get(74), null);
                    menu.append(Strings.get(89), null);
                    menu.append(Strings.get(76), null);
                    int menuID;
                    // menuID assumes that the saved-game entry is present. For example, returning
                    // from 67 gives index 3, or 2 without a saved game, which commandAction maps
                    // back to 67 in both cases.
                    switch (prevState)
                    {
                        case -122:
                        case 75:
                            menuID = 2;
                            break;
                        case 66:
                            menuID = 4;
                            break;
                        case 67:
                            menuID = 3;
                            break;
                        default:
                            menuID = 0;
                            break;
                    }

                    if (!hasSavedGame && menuID > 0)
                    {
                        menuID--;
                    }
                    menu.setSelectedIndex(menuID, true);

                    menu.addCommand(cmdExit);

                    screen = menu;
                }
                break;

            case 66:
            {
                // game stays null while a help text is shown, so the state-66 branches of update
                // and paint do nothing until a demo entry is reached.
                game = null;
                consumeKeys();
                if (levelIds[levelIndex] >= 0)
                {
                    Form form = new Form(Strings.get(77));
                    String text = Strings.get(levelIds[levelIndex]);
                    int id = levelIds[levelIndex];
                    // These texts contain key placeholders. Their count decides how many of the
                    // numbered forms %0U, %1U and so on are replaced with the up, left, down and
                    // right key names, in that order. Text 20 is counted but left unchanged.
                    if (id == 16 || id == 17 || id == 18 || id == 19 || id == 20)
                    {
                        //Count the key placeholders (%U or %<digit>U)
                        int keyCount = 0;
                        for (int pos = 0; pos < text.length(); pos++)
                        {
                            if (text.charAt(pos) == '%')
                            {
                                if (pos + 1 < text.length() && text.charAt(pos + 1) == 'U')
                                {
                                    keyCount++;
                                    pos++;
                                }
                                else if (pos + 2 < text.length() && Character.isDigit(text.charAt(pos + 1))
                                        && text.charAt(pos + 2) == 'U')
                                {
                                    keyCount++;
                                    pos += 2;
                                }
                            }
                        }
                        if (keyCount > 0 && id != 20)
                        {
                            String[] keyNames =
                            {
                                canvas.getKeyName(canvas.getKeyCode(Canvas.UP)),
                                canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)),
                                canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)),
                                canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT))
                            };
                            String[] usedNames = new String[keyCount];
                            for (int n = 0; n < keyCount; n++)
                            {
                                usedNames[n] = keyNames[n];
                            }
                            for (int n = 0; n < usedNames.length; n++)
                            {
                                text = replace(text, "%" + n + "U", usedNames[n]);
                            }
                        }
                    }
                    else if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5)
                    {
                        // Only the first %U is replaced, because replace stops after one match.
                        text = replace(text, "%U", canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)));
                    }
                    form.append(text);
                    screen = form;

                    //Offer "next" only if a non-empty entry follows
                    boolean hasNext = false;
                    // Only the last five entries of the 62-entry sequence (indices 57 to 61) are
                    // checked. A later entry must have non-blank text to earn cmdNext; otherwise
                    // cmdMenu is offered instead.
                    if (levelIndex >= levelIds.length - 5)
                    {
                        for (int n = levelIndex + 1; n < levelIds.length; n++)
                        {
                            if (!Strings.get(levelIds[n]).trim().equals(""))
                            {
                                hasNext = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        hasNext = true;
                    }
                    if (hasNext)
                    {
                        screen.addCommand(cmdNext);
                    }
                    else
                    {
                        screen.addCommand(cmdMenu);
                    }
                    screen.addCommand(cmdBack);
                    // This break leaves the switch, so the demo-game construction below runs only
                    // for negative entries.
                    break;
                }
                // Negative entries build a demo game with that value, -1 to -7.
                game = new SnakeGame(this, true, levelIds[levelIndex]);
            }
            break;

            case 67:
            {
                List optionsMenu = new List(Strings.get(90), List.IMPLICIT);
                optionsMenu.append(Strings.get(80), null);
                optionsMenu.append(Strings.get(78), null);
                optionsMenu.append(Strings.get(82), null);
                // Returning from a settings screen preselects its own entry; any other previous
                // state selects entry 0.
                switch (prevState)
                {
                    case 73:
                        optionsMenu.setSelectedIndex(1, true);
                        break;
                    case 74:
                        optionsMenu.setSelectedIndex(2, true);
                        break;
                    default:
                        optionsMenu.setSelectedIndex(0, true);
                        break;
                }
                optionsMenu.addCommand(cmdBack);
                screen = optionsMenu;
            }
            break;

            case 72:
            {
                List levelMenu = new List(Strings.get(81), List.IMPLICIT);
                levelMenu.append(Strings.get(86), null);
                levelMenu.append(Strings.get(58), null);
                levelMenu.append(Strings.get(92), null);
                levelMenu.append(Strings.get(91), null);
                levelMenu.append(Strings.get(57), null);
                levelMenu.append(Strings.get(93), null);
                int selected = 0;
                // The defaultLevel values -1 to 4 map to list indices 0 to 5, that is, the index
                // is defaultLevel + 1. Any other value leaves entry 0 selected.
                switch (SnakeGame.defaultLevel)
                {
                    case -1:
                        selected = 0;
                        break;
                    case 0:
                        selected = 1;
                        break;
                    case 1:
                        selected = 2;
                        break;
                    case 2:
                        selected = 3;
                        break;
                    case 3:
                        selected = 4;
                        break;
                    case 4:
                        selected = 5;
                        break;
                    default:
                        break;
                }
                levelMenu.setSelectedIndex(selected, true);
                levelMenu.addCommand(cmdBack);
                screen = levelMenu;
            }
            break;

            case 73:
                // The volume screen starts at the stored level; cmdSave reads its level field back
                // in commandAction.
                screen = new VolumeCanvas(this, level);
                screen.addCommand(cmdBack);
                screen.addCommand(cmdSave);
                break;

            case 74:
            {
                List campaignMenu = new List(Strings.get(83), List.IMPLICIT);
                campaignMenu.append(Strings.get(59), null);
                campaignMenu.append(Strings.get(73), null);
                // The same two entries are used in states 74 and 75, with the current campaignFlag
                // preselected: 0 selects entry 0, and any other value selects entry 1.
                campaignMenu.setSelectedIndex(SnakeGame.campaignFlag == 0 ? 0 : 1, true);
                campaignMenu.addCommand(cmdBack);
                screen = campaignMenu;
            }
            break;

            case 75:
            {
                List gamemode = new List(Strings.get(75), List.IMPLICIT);
                gamemode.append(Strings.get(59), null);
                gamemode.append(Strings.get(73), null);
                gamemode.setSelectedIndex(SnakeGame.campaignFlag == 0 ? 0 : 1, true);
                gamemode.addCommand(cmdBack);
                screen = gamemode;
            }
            break;

            default:
                break;
        }

        // States that build no screen run on the canvas, with its keys cleared so input from the
        // previous screen does not leak in.
        if (screen != null)
        {
            screen.setCommandListener(this);
            if (redraw)
            {
                display.setCurrent(screen);
            }
        }
        else
        {
            canvas.clearKeys();
            display.setCurrent(canvas);
        }
    }

    /**
     * Replaces the first occurrence of target in source with replacement.
     */
    private static String replace(String source, String target, String replacement)
    {
        int index = source.indexOf(target);
        if (index < 0)
        {
            return source;
        }
        return source.substring(0, index) + replacement + source.substring(index + target.length());
    }

    /**
     * Steps levelIndex one entry forward or back, skipping help entries whose text is blank in the
     * current strings. Demo entries are negative and are never skipped. Returns false once the
     * index leaves the array, for example stepping back from index 0 to -1.
     */
    public boolean advanceLevel(boolean next)
    {
        if (next)
        {
            levelIndex++;
        }
        else
        {
            levelIndex--;
        }
        if (levelIndex < levelIds.length && levelIndex >= 0)
        {
            //Skip help texts that are empty in this language
            while (levelIds[levelIndex] >= 0)
            {
                String l = Strings.get(levelIds[levelIndex]);
                if (l != null && !l.trim().equals(""))
                {
                    break;
                }
                if (next)
                {
                    levelIndex++;
                }
                else
                {
                    levelIndex--;
                }
                // The bounds check must run inside the loop, before levelIds is indexed again.
                if (levelIndex >= levelIds.length || levelIndex < 0)
                {
                    break;
                }
            }

            if (levelIndex >= levelIds.length || levelIndex < 0)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    public void commandAction(Command c, Displayable d)
    {
        int textId = 0;
        if (c == cmdExit)
        {
            destroyed = true;
            destroyApp(true);
            notifyDestroyed();
        }
        else if (c == cmdBack)
        {
            switch (state)
            {
                // Back in the help sequence steps to the previous entry, or to the state-65 list
                // when there is none.
                case 66:
                    if (advanceLevel(false))
                    {
                        setState((byte) 66);
                        break;
                    }
                    setState((byte) 65);
                    break;
                case 72:
                case 73:
                case 74:
                    setState((byte) 67);
                    break;

                default:
                    setState((byte) 65);
                    break;
            }
        }
        else if (c == cmdNext)
        {
            if (advanceLevel(true))
            {
                setState((byte) 66);
            }
            else
            {
                setState((byte) 65);
            }
        }
        else if (c == cmdSave)
        {
            if (state == 73)
            {
                // level is assigned before setState leaves state 73, so the saveOptions call made
                // on leaving 73 stores the new value. The alert shows level + 1.
                level = (byte) ((VolumeCanvas) d).level;
                Alert a = new Alert("");
                a.setTimeout(1500);
                a.setType(AlertType.CONFIRMATION);
                a.setString(Strings.format(65, new String[]
                        {
                            "" + (level + 1)
                        }));
                // redraw is false so that the alert appears first and the options list follows it
                // when the 1500 ms timeout ends.
                setState((byte) 67, false);
                display.setCurrent(a, screen);
            }
        }
        else if (c == cmdMenu)
        {
            setState((byte) 65);
        }
        else if (c == List.SELECT_COMMAND)
        {
            int selectedID = ((List) d).getSelectedIndex();
            switch (state)
            {
                case 65:
                    // Subtracting one when the saved-game entry exists makes that entry -1 and
                    // keeps the other four at 0 to 3, whichever list layout is shown.
                    if (hasSavedGame)
                    {
                        selectedID--;
                    }
                    switch (selectedID)
                    {
                        case -1:
                            setState((byte) -121);
                            break;
                        case 0:
                            setState((byte) -125);
                            break;
                        case 1:
                            setState((byte) 75);
                            break;
                        case 2:
                            setState((byte) 67);
                            break;
                        case 3:
                            // Help always restarts from the first entry in the sequence.
                            levelIndex = 0;
                            setState((byte) 66);
                            break;
                        default:
                            break;
                    }
                    break;
                case 67:
                    switch (selectedID)
                    {
                        case 0:
                            setState((byte) 72);
                            break;
                        case 1:
                            setState((byte) 73);
                            break;
                        case 2:
                            setState((byte) 74);
                            break;
                        default:
                            break;
                    }
                    break;

                case 72:
                {
                    switch (selectedID)
                    {
                        case 0:
                            // defaultLevel and textId are set before setState leaves 72, so the
                            // options saved on exit include the choice. An index outside 0 to 5
                            // leaves textId at 0.
                            SnakeGame.defaultLevel = -1;
                            textId = 67;
                            break;
                        case 1:
                            SnakeGame.defaultLevel = 0;
                            textId = 61;
                            break;
                        case 2:
                            SnakeGame.defaultLevel = 1;
                            textId = 69;
                            break;
                        case 3:
                            SnakeGame.defaultLevel = 2;
                            textId = 68;
                            break;
                        case 4:
                            SnakeGame.defaultLevel = 3;
                            textId = 60;
                            break;
                        case 5:
                            SnakeGame.defaultLevel = 4;
                            textId = 70;
                            break;
                        default:
                            break;
                    }
                    Alert a = new Alert("");
                    a.setTimeout(1500);
                    a.setType(AlertType.CONFIRMATION);
                    a.setString(Strings.format(66, new String[]
                            {
                                Strings.get(textId)
                            }));
                    setState((byte) 67, false);
                    display.setCurrent(a, screen);
                }
                break;

                case 74:
                {
                    switch (selectedID)
                    {
                        case 0:
                            // campaignFlag is stored before leaving 74 so that saveOptions records
                            // it.
                            SnakeGame.campaignFlag = 0;
                            textId = 62;
                            break;
                        case 1:
                            SnakeGame.campaignFlag = 1;
                            textId = 63;
                            break;
                        default:
                            break;
                    }
                    Alert a = new Alert("");
                    a.setTimeout(1500);
                    a.setType(AlertType.CONFIRMATION);
                    a.setString(Strings.format(64, new String[]
                            {
                                Strings.get(textId)
                            }));
                    setState((byte) 67, false);
                    display.setCurrent(a, screen);
                }
                break;

                case 75:
                    switch (selectedID)
                    {
                        case 0:
                            // gameMode picks which score pair the state -122 screen shows.
                            gameMode = 0;
                            setState((byte) -122);
                            break;
                        case 1:
                            gameMode = 1;
                            setState((byte) -122);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //Called once per timer tick
    public void update()
    {
        // destroyed and paused both stop updates, but only paused is cleared again, in startApp.
        if (destroyed)
        {
            return;
        }

        if (paused)
        {
            return;
        }

        tickCount++;

        switch (state)
        {
            case -127:
                // The opening screen leaves after 48 ticks or on any key.
                if (tickCount >= 48 || consumeKeys())
                {
                    setState((byte) 65);
                }
                canvas.clearKeys();
                break;

            case -122:
                // A key returns to the list, then falls through so the demo game and the light
                // countdown still advance on this tick.
                if (consumeKeys())
                {
                    setState((byte) 65);
                }
                //falls through
            case -125:
                if (game != null)
                {
                    game.tick();
                    canvas.clearKeys();
                }

                // For example, flashLights(6) stores 0x68. The low nibble counts down 8 to 0 over
                // eight ticks, and the ninth tick calls setLights(1, 6) and resets to -1. The
                // countdown advances only in states -125 and -122.
                if (lightCountdown != -1)
                {
                    int countdown = lightCountdown & 0xF;
                    if (countdown > 0)
                    {
                        lightCountdown = (lightCountdown & 0xF0) + (countdown - 1);
                    }
                    else
                    {
                        sound.setLights(1, (lightCountdown >> 4) & 0xF);
                        lightCountdown = -1;
                    }
                }
                break;

            case -123:
                if (tickCount >= 80 || consumeKeys())
                {
                    setState((byte) 65);
                }
                canvas.clearKeys();
                break;

            case 66:
                if (game != null)
                {
                    // Flags 7 and 8 move forward or back through the sequence during a demo;
                    // consumeKeys in case 66 clears them, so one press moves only one entry.
                    if (keys[7])
                    {
                        setState(advanceLevel(true) ? (byte) 66 : (byte) 65);
                        break;
                    }
                    if (keys[8])
                    {
                        setState(advanceLevel(false) ? (byte) 66 : (byte) 65);
                        break;
                    }
                    game.tick();
                    canvas.clearKeys();
                }
                break;

            default:
                break;
        }
    }

    public void paint(Graphics g)
    {
        switch (state)
        {
            case -127:
            {
                // Anchor 20 is TOP | LEFT, so the image's top-left corner sits at the given point.
                g.drawImage(SnakeCanvas.tiles, 0, 0, 20);
                int frame = tickCount / 5;
            }
            break;

            case -125:
                if (game != null)
                {
                    game.paint(g);
                }
                break;

            case -123:
                g.setColor(0xFF625F53);
                g.fillRect(0, 79, 128, 49);
                g.drawImage(SnakeCanvas.tiles, 0, -15, 20);
                g.setColor(0);
                SnakeCanvas.drawNumber(g, 39, 108, game.score, 6);
                if (newHighScore)
                {
                    // Cycles through frames 0 to 5, changing every 5 ticks, which is one full
                    // cycle about every 2 s. Frame 0 draws only the two mapC images.
                    int animationTick = (tickCount / 5) % 6;
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.drawPixels(SnakeCanvas.mapC, true, 0, 19, 17, 102, 19, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    dg.drawPixels(SnakeCanvas.mapC, true, 0, 19, 90, 102, 19, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    if (animationTick > 0)
                    {
                        // Each 8-pixel clip window shows a different slice of the 32-pixel-wide
                        // mapD strip, because the strip shifts 8 pixels left per frame. The clip
                        // is then reset to the full 128 by 128 screen.
                        g.setClip(23, 105, 8, 18);
                        dg.drawPixels(SnakeCanvas.mapD, true, 0, 32, 22 - (8 * animationTick), 104, 32, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        g.setClip(96, 105, 8, 18);
                        dg.drawPixels(SnakeCanvas.mapD, true, 0, 32, 95 - (8 * animationTick), 104, 32, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        g.setClip(0, 0, 128, 128);
                    }
                }
                break;

            case -122:
            {
                if (game != null)
                {
                    game.paint(g);
                }
                // The left side piece is placed so that its right edge ends at x = 31, whatever
                // its width.
                g.drawImage(SnakeCanvas.frameSide, 31 - SnakeCanvas.frameSide.getWidth(), 20, 20);
                g.drawImage(SnakeCanvas.frameSide, 95, 20, 20);
                g.drawImage(SnakeCanvas.frameTop, 33, 15, 20);
                g.drawImage(SnakeCanvas.frameTop, 33, 90, 20);
                int vi = 0;
                if (gameMode == 1)
                {
                    vi = 2;
                }
                // The best score of the chosen pair is drawn above the play area and the second
                // best below it, each with 6 digits.
                SnakeCanvas.drawNumber(g, 39, 21, scores[vi], 6);
                SnakeCanvas.drawNumber(g, 39, 96, scores[vi + 1], 6);
            }
            break;

            case 66:
                if (game != null)
                {
                    game.paint(g);
                }
                break;

            default:
                break;
        }
    }

    public void playSfx(int id)
    {
        sound.playSFX(id);
    }

    public void flashLights(int maxFrames)
    {
        // Lights are set off right away. A nonzero maxFrames (only its low 4 bits are kept) arms
        // the countdown that update later runs.
        sound.setLights(1, 0);
        if (maxFrames != 0)
        {
            lightCountdown = ((maxFrames << 4) & 0xF0) + 0x8;
        }
    }

    public void vibrate(int duration, long frequency)
    {
        sound.startVibra(duration, frequency);
    }

    public void stopVibrate()
    {
        sound.stopVibra();
    }

    private void loadOptions()
    {
        try
        {
            RecordStore options = RecordStore.openRecordStore("OPT", false);
            // Record 1 holds 11 bytes: four scores as 16-bit little-endian values, then level,
            // campaignFlag and defaultLevel. For example, bytes 0x2C and 0x01 give 300.
            byte[] array = options.getRecord(1);
            options.closeRecordStore();

            scores[0] = array[0] & 0xFF;
            scores[0] += (array[1] & 0xFF) << 8;
            scores[1] = array[2] & 0xFF;
            scores[1] += (array[3] & 0xFF) << 8;
            scores[2] = array[4] & 0xFF;
            scores[2] += (array[5] & 0xFF) << 8;
            scores[3] = array[6] & 0xFF;
            scores[3] += (array[7] & 0xFF) << 8;
            level = array[8];
            SnakeGame.campaignFlag = array[9];
            SnakeGame.defaultLevel = array[10];
        }
        catch (Exception e)
        {
            // A missing store or record falls back to level 0 and campaignFlag 0, leaving
            // defaultLevel and the scores as they were.
            level = 0;
            SnakeGame.campaignFlag = 0;
        }
    }

    private void saveOptions()
    {
        try
        {
            try
            {
                // Deleting the whole store means the new store's first addRecord gets ID 1, the
                // record loadOptions reads back.
                RecordStore.deleteRecordStore("OPT");
            }
            catch (Exception e)
            {
            }
            RecordStore options = RecordStore.openRecordStore("OPT", true);
            byte[] array = new byte[11];
            array[0] = (byte) (scores[0] & 0xFF);
            // Only the low 16 bits of each score are kept, so scores above 65535 wrap when read
            // back.
            array[1] = (byte) ((scores[0] >> 8) & 0xFF);
            array[2] = (byte) (scores[1] & 0xFF);
            array[3] = (byte) ((scores[1] >> 8) & 0xFF);
            array[4] = (byte) (scores[2] & 0xFF);
            array[5] = (byte) ((scores[2] >> 8) & 0xFF);
            array[6] = (byte) (scores[3] & 0xFF);
            array[7] = (byte) ((scores[3] >> 8) & 0xFF);
            array[8] = level;
            array[9] = SnakeGame.campaignFlag;
            array[10] = SnakeGame.defaultLevel;
            options.addRecord(array, 0, array.length);
            options.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Opens resource /d and skips offset bytes. Returns null when the resource is missing, since
     * any exception, including skipping on a null stream, is caught.
     */
    public InputStream openDataStream(int offset)
    {
        try
        {
            InputStream data = this.getClass().getResourceAsStream("/d");
            long remaining = offset;
            while (remaining > 0)
            {
                long n = data.skip(remaining);
                // skip may return 0 before the end of the stream. Reading one byte then either
                // advances the stream or detects its end, so the loop cannot spin forever.
                if (n <= 0)
                {
                    if (data.read() < 0)
                    {
                        break;
                    }
                    n = 1;
                }
                remaining -= n;
            }
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
