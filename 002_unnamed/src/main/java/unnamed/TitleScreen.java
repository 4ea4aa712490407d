/*
 * Title canvas built on GameScreen that loads the title image on start and, on its first paint
 * after start or showNotify, clears the screen and centres the image. update counts idle
 * milliseconds, opens the menu once about three seconds pass, and starts the shared title music on
 * its first call and again after each onPause. Menu commands open help or the high score canvas,
 * leave for the more-games URL, or report Play or Confirm to the MIDlet through setGameOver.
 * Several paths set idleTime to 100000 so the idle menu will not open again.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends GameScreen {
    private HighScores callback;
    private boolean drawTitle = true;
    private Image titleImage;
    private Form helpForm;
    private boolean firstTick = true;
    private boolean actionChosen;
    private Displayable previousScreen;
    private int pendingAction;
    /**
     * One player for the class; creating it at class load starts the thread that reads all tracks.
     */
    private static MusicPlayer music = new MusicPlayer();
    private int idleTime = 0;
    private int pressX;

    private int pressY;

    /**
     * super handles list selection, back and exit first, then the commands below are handled
     * directly.
     */
    public final synchronized void commandAction(final Command command, final Displayable displayable) {
        super.commandAction(command, displayable);

        if (command == cmdExit) {
            this.midlet.requestExit();
        } else if (command == GameScreen.cmdClose) {
            final Display display = Display.getDisplay(this.midlet);

            // Returning to this screen: push the idle time past the limit so the menu doesn't pop up.
            if (this.previousScreen == this) {
                this.idleTime = 100000;
            }
            display.setCurrent(this.previousScreen);

            this.previousScreen = null;
            // Empties the help form; the Help command builds a new one each time.
            while (this.helpForm.size() > 0) {
                this.helpForm.delete(0);
            }
        } else if (command == GameScreen.cmdPlay) {
            // 1 passes true to setGameOver and 2 passes false; dispatchAction clears pendingAction
            // afterwards.
            this.pendingAction = 1;
            this.dispatchAction();
        } else if (command == GameScreen.cmdConfirm) {
            this.pendingAction = 2;
            this.dispatchAction();
        } else if (command == GameScreen.cmdHelp) {
            this.helpForm = new Form(StringTable.getString(3));
            this.helpForm.addCommand(GameScreen.cmdClose);
            this.helpForm.setCommandListener(this);
            // Game actions 2, 5, 1, 6 and 8 are MIDP LEFT, RIGHT, UP, DOWN and FIRE; their device
            // key names fill the placeholders of help string 13.
            this.helpForm.append(StringTable.getString(13, new String[]{getKeyName(getKeyCode(2)), getKeyName(getKeyCode(5)), getKeyName(getKeyCode(1)), getKeyName(getKeyCode(6)), getKeyName(getKeyCode(8))}));
            final Display display = Display.getDisplay(this.midlet);
            // Remembered so cmdClose can return to it.
            this.previousScreen = display.getCurrent();
            display.setCurrent(this.helpForm);
        } else if (command == GameScreen.cmdShots) {
            final Display display2 = Display.getDisplay(this.midlet);
            this.previousScreen = display2.getCurrent();
            display2.setCurrent(new HighScoreCanvas(this.callback, this));
        } else if (command == GameScreen.cmdMoreGames) {
            try {
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served, so exit in that case.
                if (this.midlet.platformRequest(this.midlet.moreGamesUrl)) {
                    this.commandAction(GameScreen.cmdExit, displayable);
                }
            } catch (final ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void onExit() {
        this.idleTime = 100000;
    }

    @Override
    public final void drawContent(final Graphics graphics) {
        if (this.drawTitle) {
            if (Display.getDisplay(midlet).isColor()) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        // Drawn once per start or showNotify; later paints draw nothing over it.
        if (drawTitle) {

            drawTitle = false;

            int offsetX;
            int offsetY;
            // Centres a 128x160 area on screen, then the image in that area: a 176x208 screen
            // gives offset (24, 24), and a 100x120 image lands at (38, 44).
            offsetX = (getWidth() - 128) / 2;
            offsetY = (getHeight() - 160) / 2;
            if (titleImage != null) {
                int i = (128 - titleImage.getWidth()) / 2;
                // Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(titleImage, offsetX + i, offsetY + ((160 - titleImage.getHeight()) / 2), 0x14);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        music.stopMusic();
        // Sets firstTick so the next update restarts the title loop, and drops the image, which
        // start loads again.
        this.firstTick = true;
        this.idleTime = 100000;
        titleImage = null;

    }

    public final void suppressIdleMenu() {
        this.idleTime = 100000;
    }

    @Override
    public final void onKey(final int n, final int n2) {
        showMenu();
    }

    protected final void pointerPressed(final int pressX, final int pressY) {
        this.pressX = pressX;
        this.pressY = pressY;
    }

    protected final void pointerReleased(final int n, final int n2) {
        // Counts as a tap only if the release is within 9 pixels of the press on both axes.
        if (Math.abs(this.pressX - n) < 10 && Math.abs(this.pressY - n2) < 10) {
            showMenu();
        }
    }

    public final boolean isCustomDrawing() {
        // False until Play or Confirm has been dispatched.
        return this.actionChosen;
    }

    public static void reset() {
    }

    public final void setCallback(final HighScores callback) {
        this.callback = callback;
    }

    @Override
    public final void initialize(final Object o) {
        super.initialize(o);
        // Placeholder form so cmdClose has something to clear before Help has ever been chosen.
        this.helpForm = new Form("");
        this.helpForm.addCommand(GameScreen.cmdClose);
        this.helpForm.setCommandListener(this);
    }

    @Override
    public final void showNotify() {
        super.showNotify();
        this.drawTitle = true;
    }

    private void dispatchAction() {
        this.midlet.setGameOver(this.pendingAction == 1);
        this.actionChosen = true;
        this.pendingAction = 0;
    }

    @Override
    public final void start() {


        try {
            // On failure titleImage stays null and drawContent skips the image.
            this.titleImage = Image.createImage("/title.png");
        } catch (final Exception ex) {
        }
        this.pendingAction = 0;
        this.actionChosen = false;
        this.drawTitle = true;
        super.start();
    }

    @Override
    public final void update(final int n) {
        try {
            // Idle time in milliseconds, taken from the smoothed frame time.
            this.idleTime += n;
            // Open the menu once the title screen has been idle for about three seconds.
            if (this.idleTime >= 3000 && this.idleTime - n < 3000) {
                // Fires only on the tick that crosses 3000: 2990 plus 20 gives 3010 with 2990
                // below 3000, while the next tick has 3030 - 20 = 3010, which is not below 3000.
                this.showMenu();
            }

            // firstTick is set back by onPause, so the title loop starts again after a pause.
            if (this.firstTick) {
                this.firstTick = false;
                TitleScreen.music.playTitleLoop();
            }
            // Pending actions 1 and 2 skip the sleep; otherwise a 10 ms sleep per frame slows the
            // loop.
            switch (this.pendingAction) {
                case 1:
                case 2: {
                    return;
                }
                default: {
                    Thread.sleep(10L);
                }
            }
        } catch (final Exception ex2) {
        }
    }
}
