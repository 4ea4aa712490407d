/*
 * Builds the game's main menu and its sub-screens, routes every command from them through one
 * commandAction, and goes back through a stack of previously shown screens. Choosing one-player or
 * two-player play first calls loadGame, which sets savedGameRecord and savedGameRecordId. The
 * submenu builders and handlers read that state to decide whether a "continue" item exists and how
 * to map the selected index. Starting a new game over a saved one goes through a warning form
 * whose OK deletes the saved record before the backgammon thread starts. The level menu stores the
 * chosen level in Resources and returns through a timed alert.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.ui.FullCanvas;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

class Menu extends List implements CommandListener {

    private Command exitCommand;
    private Command backCommand;
    private Command okCommand;
    private Main midlet;
    private Form deleteOldGameWarning;
    private List levelMenu;
    private List onePlayerMenu;
    private List local2PGameTypeMenu;

    private List settingsMenu;

    /**
     * Every push happens in increaseMenuLevel; pops come from decreaseMenuLevel or the level
     * handler, and Stack.pop on an empty stack throws EmptyStackException.
     */
    private Stack menuStack; // used to navigate back in menus.

    private Display display;
    /**
     * Screen that delivered the most recent command; another command from that same screen is
     * dropped until a different screen sends one.
     */
    private Displayable lastDisplayable;
    private Backgammon backgammon;
    /**
     * Record fetched by the last loadGame call for the chosen mode, or null when none was found;
     * the submenus and their handlers all depend on it.
     */
    private byte [] savedGameRecord;
    private int savedGameRecordId;

    public Menu(Main midlet, Backgammon backgammon) {
        super(Local.getText(0), List.IMPLICIT);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        menuStack = new Stack();
        this.backgammon = backgammon;

        exitCommand    = new Command(Local.getText(19), Command.EXIT, 1);
        // Back and OK are single shared instances compared by identity in commandAction and the
        // handlers, so these same objects are added to every sub-screen.
        backCommand    = new Command("", Command.BACK, 1);
        okCommand      = new Command("", Command.OK, 1);

        append(Local.getText(29), null);
        append(Local.getText(39), null);
        append(Local.getText(33), null);
        append(Local.getText(20), null);

        setCommandListener(this);

        addCommand(exitCommand);
    }

    public void commandAction(Command c, Displayable d) {
        // Locking on this serialises command handling, so the stack and the saved-game fields are
        // not changed by two commands at once.
        synchronized (this) {
            // ignore repeated commands from the same screen
            if (d == lastDisplayable) {
                return;
            }

            lastDisplayable = d;
            
            if (d == this) {
                handleMainMenuItems(c, getSelectedIndex());
            } else if (d == onePlayerMenu) {
                handleOnePlayerMenuItems(c, onePlayerMenu.getSelectedIndex());
            } else if (d == local2PGameTypeMenu) {
                handleLocal2PGameTypeMenuItems(c, local2PGameTypeMenu.getSelectedIndex());
            } else if (d == levelMenu) {
                handleLevelMenuItems(c, levelMenu.getSelectedIndex());
            } else if (d == deleteOldGameWarning) {
                handleDeleteOldGameWarningMenuItems(c);
            } else if (d == settingsMenu) {
                handleSettingsMenu(c, settingsMenu.getSelectedIndex());
            }

            // Back pops one level after the screen's own handler has run; the main menu carries no
            // Back command, and the d != this test keeps a pop off an empty stack.
            if (c == backCommand && d != this) {
                decreaseMenuLevel();
            }
        }
    }

    public void increaseMenuLevel(Displayable d) {
        // Pushes whatever screen is currently shown, not necessarily this list, so Back returns to
        // the screen that was visible before d.
        menuStack.push(display.getCurrent());
        display.setCurrent(d);
    }

    public void decreaseMenuLevel() {
        display.setCurrent((Displayable) menuStack.pop());
    }

    private void showOnePlayerMenu() {
        onePlayerMenu = new List(Local.getText(30), List.IMPLICIT);
        // The "continue" item is added only when a saved record was loaded; the handler shifts the
        // index to match.
        if (savedGameRecord != null) {
            onePlayerMenu.append(Local.getText(10), null); 
        }
        onePlayerMenu.append(Local.getText(28), null); 
        onePlayerMenu.setCommandListener(this);
        onePlayerMenu.addCommand(backCommand);
        increaseMenuLevel(onePlayerMenu);
    }

    private void showLocal2PGameTypeMenu() {
        local2PGameTypeMenu = new List(Local.getText(40), List.IMPLICIT);
        if (savedGameRecord != null) {
            local2PGameTypeMenu.append(Local.getText(10), null); 
        }
        local2PGameTypeMenu.append(Local.getText(28), null); 
        local2PGameTypeMenu.setCommandListener(this);
        local2PGameTypeMenu.addCommand(backCommand);
       
        increaseMenuLevel(local2PGameTypeMenu);
    }

    public void showSettingsMenu() {
        settingsMenu = new List(Local.getText(34), List.IMPLICIT);
        settingsMenu.append(Local.getText(22), null);
        settingsMenu.setCommandListener(this);
        settingsMenu.addCommand(backCommand);

        increaseMenuLevel(settingsMenu);
    }

    private void showLevelMenu() {
        levelMenu = new List(Local.getText(23), List.IMPLICIT);
        levelMenu.append(Local.getText(17), null);
        levelMenu.append(Local.getText(27), null);
        levelMenu.append(Local.getText(12), null);
        // Preselects the stored level, which must be 0 to 2 because the list has exactly three
        // items.
        levelMenu.setSelectedIndex(Resources.getInstance().getLevel(), true);
        levelMenu.setCommandListener(this);
        levelMenu.addCommand(backCommand);
        
        increaseMenuLevel(levelMenu);
    }

    private void handleSettingsMenu(Command c, int selectedIndex) {
        if (c == List.SELECT_COMMAND) {
            switch (selectedIndex) {
                case 0: // level
                    showLevelMenu();
                    break;
            }
        }
    }

    private void handleMainMenuItems(Command c, int selectedIndex) {
        if (c == List.SELECT_COMMAND) {
            switch (selectedIndex) {
                case 0: // one player
                    // loadGame must run before the submenu is built, since showOnePlayerMenu reads
                    // savedGameRecord to decide whether to add "continue".
                    loadGame((byte) 0, (byte) 1); 
                    showOnePlayerMenu();
                    break;
                case 1: // local two player
                    loadGame((byte) 0, (byte) 0);
                    showLocal2PGameTypeMenu();
                    break;
                case 2: // settings
                    showSettingsMenu();
                    break;
                case 3: // instructions
                    showInstructionPage();
                    break;
            }
        } else if (c == exitCommand) {
            Main.end();
        }
    }

    private void handleOnePlayerMenuItems(Command c, int selectedIndex) {
        if (savedGameRecord == null) { // the "continue" item is not available
            // Example: with no saved game the list holds only the new-game item at index 0, and
            // the increment maps it to case 1, so case 0 is reached only when "continue" is shown.
            selectedIndex++; 
        }
            
        if (c == List.SELECT_COMMAND) {
            switch (selectedIndex) {
                case 0: // continue
                    backgammon.initSavedGame(savedGameRecordId, savedGameRecord);
                    startGame();
                    break;
                case 1: // play with bot
                    Object [] levelParams = new Object [1];
                    // The bot level goes to setStartParameters boxed as a Byte inside a
                    // one-element Object array.
                    levelParams[0] = new Byte(Resources.getInstance().getLevel());
                    // Parameters are set before any warning is shown, so the warning's OK only has
                    // to delete the old record and start the thread.
                    backgammon.setStartParameters(-1, (byte) 1, null, null, (byte) 0, (byte) 1, null, levelParams);
                    if (savedGameRecord == null) {
                        startGame();
                    } else {
                        showDeleteOldGameWarning();
                    }
                    break;
            }
        }
    }

    private void handleLocal2PGameTypeMenuItems(Command c, int selectedIndex) {
        if (savedGameRecord == null) { // the "continue" item is not available
            selectedIndex++; 
        }

        if (c == List.SELECT_COMMAND) {
            switch (selectedIndex) {
                case 0: // continue
                    backgammon.initSavedGame(savedGameRecordId, savedGameRecord);
                    startGame();
                    break;
                case 1: // local two player
                    backgammon.setStartParameters(-1, (byte) 1, null, null, (byte) 0, (byte) 0, null, null);
                    if (savedGameRecord == null) {
                        startGame();
                    } else {
                        showDeleteOldGameWarning();
                    }
                    break;
            }
        }
    }

    /**
     * Finds the given game action's label.
     *
     * @param   c Canvas to be used in game action probing
     * @param   gameAction input game action
     * @return  label of the input game action or "?" if not found.
     */
    private String getKeyName(FullCanvas c, int gameAction) {
        // keys and names are parallel arrays: names[i] is the label for keys[i].
        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
        String[] names = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};

        for (int i = 0; i < keys.length; i++) {
            // Returns the first key in array order whose game action matches; for example, if
            // KEY_NUM4 is the first key mapped to LEFT, the label is "4".
            if (gameAction == c.getGameAction(keys[i])) {
                return names[i];
            }
        }

        return "?";
    }

    private void showInstructionPage() {
        // The Board is created only to probe the device's key-to-action mapping; getKeyName
        // accepts it as a FullCanvas.
        Board canvas = new Board();
        StringBuffer sb = new StringBuffer();

        String leftKeyName = getKeyName(canvas, Canvas.LEFT);
        String rightKeyName = getKeyName(canvas, Canvas.RIGHT);
        String endKeyName = getKeyName(canvas, Canvas.FIRE);

        Form instructions = new Form(Local.getText(21));

        // Template 2 receives seven arguments in this order: left, right, fire, "0", then left,
        // right, fire again.
        String help = Local.getText(2, new String [] {leftKeyName, rightKeyName, endKeyName, "0", leftKeyName, rightKeyName, endKeyName});
        // Fallback text is built from templates 3, 4 and 5, joined by single spaces.
        if (help == null || help.equals("") || help.equals("Err")) { // Failsafe
            sb.append(Local.getText(3, new String[] {leftKeyName, rightKeyName, endKeyName}));
            // A space is appended only when the previous piece does not already end in one, so the
            // pieces never meet with a double space.
            if (sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
            sb.append(Local.getText(4, new String[] {"0"}));
            if (sb.charAt(sb.length() -1 ) != ' ') {
                sb.append(' ');
            }
            sb.append(Local.getText(5, new String[] {leftKeyName, rightKeyName, endKeyName}));

            help = sb.toString();
        }

        instructions.append(help);
        instructions.addCommand(backCommand);
        instructions.setCommandListener(this);

        increaseMenuLevel(instructions);
    }

    private void handleLevelMenuItems(Command c, int selectedIndex) {
        if (c == List.SELECT_COMMAND) {
            String note = null;

            Resources r = Resources.getInstance();
            // The selected index becomes the stored level and is persisted before the confirmation
            // is shown.
            r.setLevel((byte) selectedIndex);
            r.saveGameSettings();

            switch (selectedIndex) {
                case 0: // easy
                    note = Local.getText(25);
                    break;
                case 1: // medium
                    note = Local.getText(26);
                    break;
                case 2: // hard
                    note = Local.getText(24);
                    break;
            }

            // note stays null for any index outside 0 to 2.
            Alert a = new Alert("", note, null, AlertType.CONFIRMATION);
            a.setTimeout(1500);
            // The pop removes the screen that was under the level menu (the settings menu), and
            // the alert returns to it after 1.5 seconds; a select command does not trigger the
            // Back pop in commandAction.
            display.setCurrent(a, (Displayable) menuStack.pop());
        }
    }

    private void handleDeleteOldGameWarningMenuItems(Command c) {
        if (c == okCommand) {
            Resources.deleteGame(savedGameRecordId);
            startGame();
        }
    }

    private void showDeleteOldGameWarning() {
        deleteOldGameWarning = new Form(Local.getText(41));

        deleteOldGameWarning.append(Local.getText(11));
        deleteOldGameWarning.setCommandListener(this);
        // OK deletes the saved game and starts; Back is handled generically by commandAction and
        // returns to the game-type submenu.
        deleteOldGameWarning.addCommand(okCommand); 
        deleteOldGameWarning.addCommand(backCommand); 

        increaseMenuLevel(deleteOldGameWarning);
    }

    /**
     * A negative id means nothing was found; savedGameRecord is then null, which hides "continue".
     * A new game saves to a record of its own (-1): the old one is deleted before it starts.
     */
    private void loadGame(byte type, byte playersAre) {
        Resources r = Resources.getInstance();
        savedGameRecordId = r.findSavedGame(type, playersAre);
        if (savedGameRecordId > -1) {
            savedGameRecord = r.getSavedGame(savedGameRecordId);
        } else {
            savedGameRecord = null;
        }
    }

    private void startGame() {
        // Each start runs backgammon on a new thread, so commandAction returns at once and
        // releases the lock.
        new Thread(backgammon).start();
    }

}
