/*
 * Menu canvas on BaseCanvas that is also the command listener for itself, the game canvas, a level
 * list and a shared info Form. commandAction routes commands. New game opens a level list sized by
 * levelProgress[0] and starts the game once a level is picked. Continue asks the MIDlet to resume
 * straight away. Help and scores fill the Form and remember the screen to return to.
 * startRequested, read through isResultPending by the MIDlet's loop, marks the menu as done until
 * the next reset. tick adds up idle time, shows page 0 once after SHOW_DELAY ms, and sleeps
 * briefly unless a start is pending.
 */
package com.nokia.mid.appl.disco;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class MenuScreen extends BaseCanvas {

    /**
     * Milliseconds of idle time before tick shows page 0.
     */
    private static final int SHOW_DELAY = 5000;
    private Image titleImage;
    private Form infoForm;
    private boolean startRequested;
    private Displayable previousScreen;
    /**
     * 0 means no request, 1 a new game, 2 continue.
     */
    private int pendingAction;

    public MenuScreen() {
    }
    private int idleTime = 0;
    private List levelList;

    private int selectedLevel = 0;

    public int getSelectedLevel() {
        return this.selectedLevel;
    }

    // A new game first asks for the level; continuing starts right away.
    private void openMenu() {
        if (this.pendingAction == 1) {
            this.pendingAction = 0;
            this.levelList = new List(LocaleStrings.getText(111), List.IMPLICIT);
            // One entry per unlocked level, 0 to levelProgress[0] inclusive. For example, progress
            // 2 lists levels 1, 2 and 3, each label built from text 41.
            for (int i = 0; i <= levelProgress[0]; i++) {
                this.levelList.append(LocaleStrings.getFormattedText(41, new String[]{(new Integer(i + 1)).toString()}), null);
            }
            this.levelList.addCommand(backCommand);
            this.levelList.setCommandListener(this);

            Display display = Display.getDisplay(this.midlet);
            // Remembered so Back can return to the screen that opened the list.
            this.previousScreen = display.getCurrent();

            display.setCurrent(this.levelList);
        } else {
            // This branch runs only when pendingAction isn't 1, so requestResume always receives
            // false here and the game continues.
            this.midlet.requestResume(this.pendingAction == 1);
            this.startRequested = true;
            this.pendingAction = 0;
        }
    }

    public synchronized void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        // Back returns to the remembered screen and resets the level to 0, while a selection
        // stores its index. In both cases the list is discarded, and only a selection starts the
        // game.
        if (d == this.levelList) {
            Display display = Display.getDisplay(this.midlet);
            if (c == backCommand) {
                this.selectedLevel = 0;
                if (this.previousScreen != null) {
                    display.setCurrent(this.previousScreen);
                } else {
                    display.setCurrent(this);
                }
                this.previousScreen = null;
            } else {
                this.selectedLevel = this.levelList.getSelectedIndex();
            }
            this.levelList.removeCommand(backCommand);
            this.levelList.setCommandListener(null);
            this.levelList = null;
            if (c != backCommand) {
                this.startRequested = true;
                this.midlet.requestResume(true);
            }
        } else if (c == exitCommand) {
            this.midlet.requestExit();
        } else if (d == this.infoForm && c == backCommand) {
            Display display = Display.getDisplay(this.midlet);
            if (this.previousScreen == this) {
                // Pushing idleTime far past SHOW_DELAY keeps tick's one-shot page display from
                // firing after returning to the menu.
                this.idleTime = SHOW_DELAY * 20;
            }
            display.setCurrent(this.previousScreen);
            this.previousScreen = null;
            // Emptied so the next help or scores page starts blank.
            while (this.infoForm.size() > 0) {
                this.infoForm.delete(0);
            }
        } else if (c == newGameCommand) {
            this.pendingAction = 1;
            openMenu();
        } else if (c == continueCommand) {
            this.pendingAction = 2;
            openMenu();
        } else if (c == helpCommand) {
            this.infoForm.setTitle(LocaleStrings.getText(40));
            this.infoForm.append(LocaleStrings.getText(0));
            Display display = Display.getDisplay(this.midlet);
            this.previousScreen = display.getCurrent();
            display.setCurrent(this.infoForm);
        } else if (c == scoresCommand) {
            showInfo(Display.getDisplay(this.midlet).getCurrent());
        }
    }

    private void showInfo(Displayable displayable) {
        this.infoForm.setTitle(LocaleStrings.getText(30));

        if (scoreNames != null) {

            int index = 0;

            // Shows three rows from the first column only, so scoreNames and scoreValues need at
            // least three rows.
            for (int row = 0; row < 3; row++) {

                for (int col = 0; col < 1; col++) {

                    this.infoForm.append(new StringItem(scoreNames[row][col], "" + scoreValues[row][col]));
                }
            }
        }
        this.previousScreen = displayable;
        Display.getDisplay(this.midlet).setCurrent(this.infoForm);
    }

    public void initScreens()
            throws Exception {
        super.initScreens();
        try {
            // A missing title image is tolerated; drawTitle then draws nothing.
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }
        this.gameScreen = false;
        this.infoForm = new Form("");
        this.infoForm.addCommand(backCommand);
        this.infoForm.setCommandListener(this);
    }

    public void reset() {
        this.pendingAction = 0;
        this.startRequested = false;

        // Nokia DeviceControl: sets light 0 to level 100 whenever the menu resets.
        DeviceControl.setLights(0, 100);
        super.reset();
    }

    public void tick(int elapsed, int someD) {
        try {

            this.idleTime += elapsed;
            // Fires once, on the frame where idleTime reaches SHOW_DELAY. For example, with
            // 100 ms frames it fires when idleTime is 5000.
            if (this.idleTime >= SHOW_DELAY && this.idleTime - elapsed < SHOW_DELAY) {
                showPage(0);
            }

            // A pending start (1 or 2) returns without sleeping; otherwise a 10 ms sleep slows the
            // loop. Any exception, including an interrupt, is ignored.
            switch (this.pendingAction) {
                case 1:
                case 2:

                    return;
                case 0:
                default:
                    Thread.sleep(10L);
                    break;
            }
        } catch (Exception ie) {
        }
    }

    public void paintBackground(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        drawTitle(g);

    }

    private void drawTitle(Graphics g) {
        if (this.titleImage == null) {
            return;
        }
        // Centres a 128×128 area on the screen, then centres the image inside it. For example, a
        // 176×208 screen and a 100×50 image give x = 24 + 14 = 38 and y = 40 + 39 = 79.
        int w = (getWidth() - 128) / 2;
        int h = (getHeight() - 128) / 2;
        w += (128 - this.titleImage.getWidth()) / 2;
        h += (128 - this.titleImage.getHeight()) / 2;
        g.drawImage(this.titleImage, w, h, Graphics.LEFT | Graphics.TOP);
    }

    public void onInput(int keyCode, int channel) {
        showPage(0);

    }

    public void release() {

        super.release();

        // Same reason as in commandAction: idleTime past SHOW_DELAY disables the one-shot display
        // in tick.
        this.idleTime = SHOW_DELAY * 20;
        this.titleImage = null;

    }

    /**
     * Set when a level is picked or continue is chosen, and cleared again by reset.
     */
    public boolean isResultPending() {
        return this.startRequested;
    }
}
