/*
 * Shows a timed title image on a full-screen canvas, then an implicit List menu whose rows mirror
 * a priority-ordered Vector of commands, plus one Form shared by help and high scores. The game
 * loop calls showSplash once and then calls updateSplash repeatedly. screenMode moves from 0
 * (splash) to 1 on a key press, and to 2 once the menu is shown after a key press or three
 * seconds. commandAction maps the selected row back to its command by index and sets state to PLAY
 * or BACK for the loop to read, or it forwards exit to the midlet. One lazily created instance is
 * shared, and clearInstance drops it at shutdown.
 */
package com.nokia.mid.appl.stra;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Splash screen and main menu.
 */

public class GameScreen extends Canvas implements CommandListener {

    private static GameScreen instance = null;

    private Command playCommand;
    private Command backCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command returnCommand;

    private Command scoresCommand;

    /**
     * Controls whether backCommand is in the menu; a change takes effect at the next
     * updateBackCommand, run by showSplash and showMenu.
     */
    private boolean backEnabled = false;

    private List menuList;
    /**
     * Kept in ascending priority order. After showMenu refills the list, each element's index
     * equals its row in menuList, which commandAction relies on. exitCommand is never stored here.
     */
    private Vector menuCommands;// All menu commands are saved here

    private Command okCommand;

    private HighScoreTable highScores;

    private boolean splashEnabled = true;
    private Image splashImage;

    private Form infoForm; // form for help and high scores

    /**
     * The row to highlight when showMenu next rebuilds the list.
     */
    private int selectedIndex;
    private boolean pendingFlag = false;
    /**
     * 0 after showSplash, then PLAY or BACK once a choice is made; GameMIDlet polls it through
     * getState.
     */
    private int state;
    public final static int PLAY = 1;
    public final static int BACK = 2;

    private Displayable previousScreen;

    private long splashStartTime = 0;

    private int screenMode = 0; // 0=splash, 1=keypressed, 2=menu
    private GameMIDlet midlet;

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    private GameScreen() {
    }

    /**
     * The instance is assigned before buildMenu, so if building throws, the partly built instance
     * is still kept and returned.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            try {
                instance = new GameScreen();
                instance.buildMenu();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public void buildMenu() {

        okCommand = new Command(Strings.getString(34), Command.BACK, 2);

        menuList = new List(Strings.getString(1), List.IMPLICIT);
        menuList.setCommandListener(this);

        setCommandListener(this);

        menuCommands = new Vector();

        returnCommand = new Command(Strings.getString(34), Command.BACK, 2);

        backCommand = new Command(Strings.getString(35), Command.SCREEN, 1);

        playCommand = new Command(Strings.getString(42), Command.SCREEN, 2);
        scoresCommand = new Command(Strings.getString(38), Command.SCREEN, 3);

        helpCommand = new Command(Strings.getString(40), Command.SCREEN, 5);

        exitCommand = new Command(Strings.getString(37), Command.EXIT, 8);

        // With priorities 2, 5 and 3 the vector ends up as play, scores, help. Exit is attached to
        // the list as a soft command instead of a row.
        addMenuCommand(playCommand);
        addMenuCommand(helpCommand);

        addMenuCommand(scoresCommand);

        addMenuCommand(exitCommand);

        infoForm = new Form("");

        infoForm.addCommand(returnCommand);
        infoForm.setCommandListener(this);

        screenMode = 0;
    }

    public void paint(Graphics g) {
        if (screenMode == 0) {
            drawSplash(g); // our init logo
        }
    }

    void updateBackCommand() {
        // Removing first and then adding only when enabled makes the menu match backEnabled
        // whichever way it changed.
        removeMenuCommand(backCommand);
        if (backEnabled) {
            addMenuCommand(backCommand);
        }
    }

    public void setBackEnabled(boolean enabled) {
        this.backEnabled = enabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * Add menu item
     */
    public void addMenuCommand(Command cmd) {
        if (cmd == exitCommand) {
            menuList.addCommand(exitCommand);
        } else {
            if (!menuCommands.contains(cmd)) {
                // The new command goes before the first entry with a strictly greater priority, so
                // equal priorities keep insertion order. For example, back (1) inserted into [play
                // 2, scores 3, help 5] lands at index 0.
                int index = -1;

                for (int i = 0; i < menuCommands.size(); i++) {
                    if (((Command) menuCommands.elementAt(i)).getPriority() > cmd.getPriority()) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    menuCommands.addElement(cmd);
                } else {
                    menuCommands.insertElementAt(cmd, index);
                }
            }
        }
    }

    /**
     * Remove menu item
     */
    public void removeMenuCommand(Command cmd) {
        if (cmd == exitCommand) {
            menuList.removeCommand(exitCommand);
        } else {
            menuCommands.removeElement(cmd);
        }
    }

    private void setStateToPlay() {
        state = PLAY;
    }

    private void setStateToBack() {
        state = BACK;
    }

    /**
     * Clear all items of the info form
     */
    private void clearInfoForm() {
        while (infoForm.size() > 0) {
            infoForm.delete(0);
        }
    }

    protected void keyPressed(int code) {
        // Only mode 1 is recorded here; the next updateSplash call performs the switch to the
        // menu.
        if (screenMode == 0) {
            // A key press ends the splash screen
            screenMode = 1;
            SoundManager.resumeSound();
        }
    }

    /**
     * Process menu commands
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        // For the implicit list, the select action is translated into the command stored at the
        // same index in menuCommands.
        if (displayable == menuList && command == List.SELECT_COMMAND) {
            // The button selected is in menu...
            command = (Command) menuCommands.elementAt(menuList.getSelectedIndex());
            selectedIndex = menuList.getSelectedIndex();
        }

        if (command == exitCommand) {
            // Notify the midlet that quit is requested
            midlet.requestExit(); // request quit from the game
            selectedIndex = menuList.getSelectedIndex();
        } else if (displayable == infoForm && command == returnCommand) {
            // Return from infoForm to menu
            selectedIndex = menuList.getSelectedIndex();
            showMenu();
        } else if (command == playCommand) {
            // Starting a new game resets the remembered row to the top.
            selectedIndex = 0;
            setStateToPlay();
        } else if (command == backCommand) {
            selectedIndex = menuList.getSelectedIndex();
            setStateToBack();
        } else if (command == helpCommand) {
            selectedIndex = menuList.getSelectedIndex();
            clearInfoForm();
            infoForm.setTitle(Strings.getString(41));
            // The help text has three placeholders, %0U, %1U and %2U. They are filled with the
            // device's key names for the right, left and down game actions.
            infoForm.append(Strings.getString(0, new String[]{
                        getKeyName(getKeyCode(Canvas.RIGHT)),
                        getKeyName(getKeyCode(Canvas.LEFT)),
                        getKeyName(getKeyCode(Canvas.DOWN))
                    }));

            Display d = Display.getDisplay(midlet);
            previousScreen = d.getCurrent();
            d.setCurrent(infoForm);

        } else if (command == scoresCommand) {
            selectedIndex = menuList.getSelectedIndex();
            showScores(Display.getDisplay(midlet).getCurrent());
        }
    }

    /**
     * Builds one text block. Each row gets a heading, string 24 for the first row and string 12
     * for later rows, then one "name - time" line per column, with times formatted by formatClock.
     * With the 2x1 table created by GameMIDlet this gives two headings with one entry each, and a
     * null table leaves the form empty.
     */
    private void showScores(Displayable previousScreen) {
        clearInfoForm();
        infoForm.setTitle(Strings.getString(39));

        String str = "";

        if (highScores != null) {
            int count = 0;
            for (int i = 0; i < highScores.getRowCount(); i++) {
                if (i == 0) {
                    str += Strings.getString(24);
                } else {
                    str += Strings.getString(12);
                }

                str += "\n";

                for (int j = 0; j < highScores.getColumnCount(); j++) {
                    str += highScores.getName(i, j);
                    str += " - ";
                    str += RaceCanvas.getInstance().formatClock(highScores.getScore(i, j));
                    str += "\n";
                }
                str += "\n";
            }
        }
        infoForm.append(str);
        this.previousScreen = previousScreen;
        Display.getDisplay(midlet).setCurrent(infoForm);
    }

    public void setHighScores(HighScoreTable highScores) {
        this.highScores = highScores;
    }

    public void showSplash() {
        updateBackCommand();
        // The first call loads the title image, switches to full screen, starts the title tune and
        // records the time for updateSplash's timeout. Later calls go straight to the menu. If the
        // image fails to load, the music and timer still start.
        if (screenMode == 0) {
            try {
                splashImage = Image.createImage("/title.png");
                setFullScreenMode(true);
                Display.getDisplay(midlet).setCurrent(this);
            } catch (Exception e) {
            }
            SoundManager.playTitle();
            splashStartTime = System.currentTimeMillis();
        } else {
            showMenu();
        }

        // Resetting state makes the loop wait for a fresh menu choice instead of acting on the
        // previous one.
        state = 0;
    }

    public void updateSplash() {
        try {
            // A key press, or a splash older than 3000 ms, switches to the menu once and drops the
            // image. While the canvas is still current, the splash is repainted and flushed
            // synchronously.
            if (screenMode == 1 ||
                    screenMode == 0 && splashStartTime + 3000 < System.currentTimeMillis()) {
                screenMode = 2;

                showMenu();

                splashImage = null;
            }

            if (Display.getDisplay(midlet).getCurrent() == this) {
                // The canvas is still on screen
                repaint();
                serviceRepaints();
            }

            Thread.yield();
        } catch (Exception e) {
        }
    }

    private void drawSplash(Graphics g) {
        if (splashImage == null) {
            return;
        }

        // Centers a 208-pixel square on the screen, then centers the image within that square. On
        // a 240x320 screen with a 176x208 image, xx = 16 + 16 = 32 and yy = 56 + 0 = 56.
        int xx = (this.getWidth() - 208) / 2;
        int yy = (this.getHeight() - 208) / 2;

        xx += (208 - splashImage.getWidth()) / 2;
        yy += (208 - splashImage.getHeight()) / 2;

        g.drawImage(splashImage, xx, yy, Graphics.TOP | Graphics.LEFT);
    }

    public void showMenu() {
        // Returning early when the list is already current keeps a repeated call from resetting
        // the list and selection.
        if (Display.getDisplay(midlet).getCurrent() == menuList) {
            return;
        }

        updateBackCommand();

        // Refill the existing list
        while (menuList.size() > 0) {
            menuList.delete(0);
        }

        for (int i = 0; i < menuCommands.size(); i++) {
            menuList.append(((Command) menuCommands.elementAt(i)).getLabel(), null);
        }

        // selectedIndex must be a valid row of the rebuilt list for this call to succeed.
        menuList.setSelectedIndex(selectedIndex, true);
        Display.getDisplay(midlet).setCurrent(menuList);
    }

    public int getState() {
        return state;
    }

    public void resumeMusic() {
        SoundManager.resumeSound();
    }

}
