/*
 * Runs the menu canvas, which shows a title splash and a score view drawn on the canvas, plus
 * LCDUI List and Form screens for the menu, help, about text and name entry. menuMode selects what
 * render draws and how commandAction and onKeyDown react, and needsRepaint makes render clear and
 * redraw once per change. loadData must run before startGame because it creates the commands and
 * config that the other methods use; startGame loads the images and stopGame releases them.
 * Starting play is deferred: a command or key sets tickRequested, and the next onUpdate calls
 * resetGame, which sets the flag that shouldStop returns.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// Game menu screen.
// Contains menus, hall of fame, and other needed screens
public class MenuScreen extends GameCanvas {
    // States
    private final int stateTitle = 1;
    /**
     * stateNone shows the title image, stateTitle shows the score view on the canvas,
     * stateEnterName is active while the menu List is shown, stateHighScores while a help or about
     * Form is shown, and stateGame while the name-entry Form is shown.
     */
    private final int stateGame = 4;
    private final int stateNone = 0;
    private final int stateHighScores = 2;
    private final int stateEnterName = 5;    
    // Fields
    private TextField nameField;
    // Private members
    private int menuMode = stateNone;
    /**
     * render clears it after drawing once; it is set again whenever the canvas becomes current
     * again.
     */
    private boolean needsRepaint = true;
    private Image titleImage;
    private HighScoreTable highScores;
    private Image headerImage;
    private Image tileImage;
    /**
     * Returned by shouldStop. It is set only in resetGame and cleared in startGame.
     */
    private boolean assetsLoaded;
    private Form subForm;
    private GameConfig config;
    private Command cmdStart;
    private Command cmdBack;
    private Command cmdOptions;
    private Command cmdHelp;
    private Command cmdOk;
    private Command cmdCancel;
    private List mainList;
    /**
     * Holds the score from promptName until OK inserts it into the table.
     */
    private int pendingScore;
    private boolean continueAllowed;
    private ExitScreen formatter;
    /**
     * Set by command and key handlers and consumed by onUpdate, so the switch to loading happens
     * in the update loop rather than in the event callback.
     */
    private boolean tickRequested = false;
    private String helpText;
    
    public MenuScreen() {
        super();
    }

    public void setHelpText(String helpText) {
	this.helpText = helpText;
    }

    public void setFormatter(ExitScreen formatter) {
        this.formatter = formatter;
    }

    public void setContinueAllowed(boolean allowed) {
        this.continueAllowed = allowed;
    }

    /**
     * Returns the top score (position 0) of the given table, or 0 when the table could not be
     * created.
     */
    public int getEntryScore(int table) {
        if (highScores != null) {
            return highScores.getScore(table, 0);
        } else {
            return 0;
        }
    }

    /**
     * The list is cleared first so that it no longer routes commands, and the flag is reset so the
     * next update does not start loading again.
     */
    private void resetGame() {
        hideMenuList();
        assetsLoaded = true;
        midlet.startLoading(true);
        tickRequested = false;
    }

    /**
     * Builds the menu list. Help is always present, the scores entry appears only with a nonzero
     * lap count and a table, and the about entry appears only when about text exists, so list
     * positions shift; the OK handler below undoes that shift.
     */
    private void showHighScores() {
        mainList = new List(midlet.getString(12), Choice.IMPLICIT);
        mainList.addCommand(cmdCancel);
        mainList.append(midlet.getString(1), null);
        mainList.setCommandListener(this);
        if (config.getLapCount() != 0 && highScores != null) {
            mainList.append(midlet.getString(2), null);
        }
        if (config.getAboutText() != null) {
            mainList.append(midlet.getString(13), null);
        }
        menuMode = stateEnterName;
        Display.getDisplay(midlet).setCurrent(mainList);
    }
    /**
     * Empties and detaches the list so that a stale selection cannot reach commandAction. Setting
     * it to null makes a second call do nothing.
     */
    private void hideMenuList() {
        if (mainList != null) {
            mainList.removeCommand(cmdCancel);
            while (mainList.size() > 0) {
                mainList.delete(0);
            }
            mainList.setCommandListener(null);
            mainList = null;
        }
    }

    public void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        if (c.equals(cmdOptions)) {
            showHighScores();
        } else if (c.equals(cmdStart)) {
            tickRequested = true;
        } else if (c.equals(cmdBack)) {
            midlet.startLoading(false);
        } else if (c.equals(cmdCancel)) {
            // Cancel on a help or about form goes back to the list. On the canvas score view it
            // restores the title commands and opens the list. From the list itself it returns to
            // the title splash.
            if (menuMode == stateHighScores) {
                subForm.removeCommand(cmdCancel);
                subForm.setCommandListener(null);
                subForm = null;
                showHighScores();
            } else if (menuMode == stateTitle) {
                removeCommand(cmdCancel);
                if (continueAllowed) {
                    addCommand(cmdBack);
                } else {
                    removeCommand(cmdBack);
                }
                addCommand(cmdStart);
                addCommand(cmdOptions);
                addCommand(cmdHelp);
                showHighScores();
            } else {
                menuMode = stateNone;
                needsRepaint = true;
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (c.equals(cmdOk) || (d == mainList
                && c.equals(List.SELECT_COMMAND))) {
            if (menuMode == stateEnterName) {
                // Map the list position to a fixed item id, skipping absent entries
                int item = mainList.getSelectedIndex();
                // Without a score table or laps the second entry is absent, so later positions move one id
                // up.
                if ((config.getLapCount() == 0 || highScores == null) && item >= 1) {
                    item++;
                }
                // With all three entries, positions 0, 1 and 2 become ids 0, 1 and 4 (2 becomes 3,
                // then 4). Without the scores entry, position 1 becomes 2, then 3, then 4, so it
                // opens the about form.
                if (item >= 2) item++;
                if (item >= 3) item++;
                if (item == 0) {
                    subForm = new Form(midlet.getString(1));
                    subForm.addCommand(cmdCancel);
                    subForm.append(helpText);
                    subForm.setCommandListener(this);
                    menuMode = stateHighScores;
                    Display.getDisplay(midlet).setCurrent(subForm);
                } else if (item == 1) {
                    // Id 1 shows the score view on the canvas.
                    showMainMenu();
                } else if (item == 4) {
                    subForm = new Form(midlet.getString(13));
                    subForm.addCommand(cmdCancel);
                    subForm.append(config.getAboutText());
                    subForm.setCommandListener(this);
                    menuMode = stateHighScores;
                    Display.getDisplay(midlet).setCurrent(subForm);
                }
                // Ids 2 and 3 cannot come out of the mapping above, so the list is released after
                // every selection handled here. This runs after getSelectedIndex because it
                // empties the list and sets it to null.
                if (item != 2 && item != 3) {
                    hideMenuList();
                }
            } else if (menuMode == stateGame) {
                // The typed name and the pending score go into table 0. The form is then torn
                // down, and the score view shows the result.
                highScores.insertEntry(
                    0, nameField.getString(), pendingScore);
                nameField.setString("");
                subForm.setCommandListener(null);
                subForm.removeCommand(cmdOk);
                subForm.delete(0);
                subForm = null;
                nameField = null;
                showMainMenu();
            }
        } else if (c.equals(cmdHelp)) {
            // cmdHelp has type Command.EXIT and quits the MIDlet.
            midlet.quit();
        }
    }

    /**
     * Replaces the title commands with cancel only, so cancel or any key leads from the score view
     * back to the list.
     */
    private void showMainMenu() {
        menuMode = stateTitle;
        needsRepaint = true;
        removeCommand(cmdStart);
        removeCommand(cmdOptions);
        removeCommand(cmdBack);
        removeCommand(cmdHelp);
        addCommand(cmdCancel);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * param must be a GameConfig or the cast throws after the commands are already attached. If
     * the table cannot be created, highScores is null, which drops the scores entry from the list
     * and makes canSubmit return false.
     */
    public void loadData(Object param) throws Exception {
        super.loadData(param);
        cmdStart = new Command(midlet.getString(11), Command.SCREEN, 2);
        cmdBack = new Command(midlet.getString(0), Command.SCREEN, 1);
        cmdOptions = new Command(midlet.getString(12), Command.SCREEN, 3);
        cmdHelp = new Command(midlet.getString(3), Command.EXIT, 4);
        cmdOk = new Command(midlet.getString(4), Command.OK, 1);
        cmdCancel = new Command(midlet.getString(5), Command.BACK, 2);
        addCommand(cmdStart);
        addCommand(cmdOptions);
        addCommand(cmdHelp);
        setCommandListener(this);
        config = (GameConfig) param;
        try {
            highScores = new HighScoreTable("HallOfFame", config.getDefaultName(),
                config.getStartScore(), 1, config.getLapCount(),
                    config.isMusicEnabled());
        } catch (Exception e) {
            highScores = null;
        }
    } 

    /**
     * If an image fails to load, the error is printed and the remaining images are not assigned.
     * The draw methods skip a null image.
     */
    public void startGame() {
        try {
            titleImage = config.getTitleImage();
            headerImage = config.getHeaderImage();
            tileImage = config.getLogoImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (continueAllowed) {
            addCommand(cmdBack);
        } else {
            removeCommand(cmdBack);
        }
        assetsLoaded = false;
        menuMode = stateNone;
        needsRepaint = true;
    super.startGame(); 
    }

    /**
     * Sleeps about 10 ms per update. Any exception, including an interrupt, is swallowed.
     */
    public void onUpdate(int elapsedMs, int totalMs) {
        try {
            if (tickRequested) {
                resetGame();
            }
            Thread.sleep(10);
        } catch (Exception e) {}
    }

    /**
     * Fills the screen white only when a repaint is pending. Modes other than stateNone and
     * stateTitle draw nothing because a List or Form is current then.
     */
    public void render(Graphics g) {
        if (needsRepaint) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        switch (menuMode) {
            case stateNone:
                if (needsRepaint) {
                    needsRepaint = false;
                    drawTitleImage(g);
                }
                break;

            case stateTitle:
                if (needsRepaint) {
                    needsRepaint = false;
                    drawHighScores(g);
                }
                break;

            default:
                break;
        }
    }

    private void drawTitleImage(Graphics g) {
        if (titleImage == null) {
            return;
        }
        // The images are centered inside a track-sized area centered on screen. For example, a
        // 176-pixel screen and a track width of 128 give left 24, and a 100-pixel title gives x =
        // 24 + 14 = 38.
        int left = (getWidth() - config.getTrackWidth()) / 2;
        int top = (getHeight() - config.getTrackHeight()) / 2;
        int x = left + (config.getTrackWidth() - titleImage.getWidth()) / 2;
        int y = top + (config.getTrackHeight() - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void drawHighScores(Graphics g) {
        if (headerImage == null) {
            return;
        }
        int left = (getWidth() - config.getTrackWidth()) / 2;
        int top = (getHeight() - config.getTrackHeight()) / 2;
        int halfWidth = left + (config.getTrackWidth() - headerImage.getWidth()) / 2;
        g.drawImage(headerImage, halfWidth, top + 0,
            Graphics.LEFT | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
            Font.SIZE_SMALL));
        if (tileImage != null) {
            // Tiles repeat row by row over the area below the header. The last row and column may
            // overhang the area's edge.
            int i = top + headerImage.getHeight();
            while (i < top + config.getTrackHeight()) {
                int x = left + 0;
                while (x < left + config.getTrackWidth()) {
                    g.drawImage(tileImage, x, i, Graphics.LEFT | Graphics.TOP);
                    x += tileImage.getWidth();
                }
                i += tileImage.getHeight();
            }
        }
        // The packed value holds red in the low byte, green in bits 8 to 15 and blue in bits 16 to
        // 23, so 0x0000FF draws pure red.
        int color = config.getStartIndex();
        g.setColor(color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff);
        for (int cat = 0; cat < 1; cat++) {
            int x = left + 0;
            // Centers the rows vertically below the header. For example, track height 120, header
            // 40, font 12 and 5 rows give an offset of 40 + (120 - 40 - 60) / 2 = 50 from the top.
            int y = top + headerImage.getHeight() + 
                (config.getTrackHeight() - headerImage.getHeight()
                - g.getFont().getHeight() * highScores.getColumns()) / 2;
            for (int pos = 0; pos < highScores.getColumns(); pos++) {
                String name = "";
                int score = 0;                
                try {
                    name = highScores.getName(cat, pos);
                    score = highScores.getScore(cat, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                g.drawString(name, x + 5, y,
                        Graphics.LEFT | Graphics.TOP);
                g.drawString(formatter.formatInt(score), x + config.getTrackWidth() - 5, y,
                        Graphics.RIGHT | Graphics.TOP);
                y += g.getFont().getHeight();
            }
        }
    }

    /**
     * Any key on the splash starts loading. On the score view a key acts like cancel and opens the
     * menu list.
     */
    public void onKeyDown(int keyCode, int action) {
        if (menuMode == stateNone) {
            tickRequested = true;
        } else if (menuMode == stateTitle) {
            removeCommand(cmdCancel);
            if (continueAllowed) {
                addCommand(cmdBack);
            } else {
                removeCommand(cmdBack);
            }
            addCommand(cmdStart);
            addCommand(cmdOptions);
            addCommand(cmdHelp);
            showHighScores();
        }
    }

    /**
     * Writes the table to storage; a failure is printed and otherwise ignored.
     */
    public void onTick() {
        try {
            if (highScores != null) {
                highScores.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNotify() {
        super.showNotify();
        needsRepaint = true;
    }

    public void pauseGame() {
        super.pauseGame(); 
    }

    public void resumeGame() {
        needsRepaint = true;
        super.resumeGame(); 
    }

    public void stopGame() {
        super.stopGame();
        titleImage = null;
        headerImage = null;
        tileImage = null;
    }

    public boolean canSubmit(int table, int score) {
        if (highScores != null) {
            return highScores.qualifies(table, score);
        } else {
            return false;
        }
    }

    /**
     * The text field is limited to getMaxPlayers() characters. The form carries only OK, so the
     * name must be confirmed to leave it.
     */
    public void promptName(int table, int score) {
        pendingScore = score;
        menuMode = stateGame;
        nameField = new TextField(
            midlet.getString(8), "", config.getMaxPlayers(), TextField.ANY);
        nameField.setMaxSize(config.getMaxPlayers());
        subForm = new Form(midlet.getString(7));
        subForm.addCommand(cmdOk);
        subForm.setCommandListener(this);
        subForm.append(nameField);
        Display.getDisplay(midlet).setCurrent(subForm);
    }

    /**
     * Stays true after resetGame until startGame clears it.
     */
    public boolean shouldStop() {
        return assetsLoaded;
    }
}
