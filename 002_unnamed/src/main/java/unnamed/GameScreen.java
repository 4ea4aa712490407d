/*
 * Base full-screen canvas that runs a timed frame loop and an options menu. A caller invokes tick
 * repeatedly. While not paused, each tick measures the time since the previous tick and smooths it
 * over five samples. It then passes that time to update and repaints if this canvas is on screen.
 * Subclasses fill in update, drawContent, onKey and onExit, while key codes -6 and -7 swap the
 * display to a List built from menuCommands, whose chosen entries go to the listener set by
 * setCommandListener. setMidlet must precede initialize, which builds the list and reads the
 * MIDlet's more-games settings.
 */
package unnamed;

import com.nokia.mid.appl.staq.GameMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class GameScreen extends FullCanvas implements CommandListener {
    /**
     * Shared by every instance and created once by the first initialize call, so StringTable must
     * be readable by then.
     */
    static Command cmdPlay;
    static Command cmdConfirm;
    static Command cmdHelp;
    static Command cmdShots;
    static Command cmdMoreGames;
    static Command cmdExit;
    static Command cmdClose;
    /**
     * Static, so it applies to all screens; when true the Confirm entry is listed and choosing
     * Play asks for confirmation first.
     */
    private static boolean confirmEnabled = false;
    protected GameMIDlet midlet;
    boolean running = false;
    boolean paused = true;
    /**
     * Five rolling sums; in steady state the slot at sampleIndex holds the deltas of the last five
     * ticks, so dividing it by five gives the smoothed frame time.
     */
    private int[] frameSamples;
    private int defaultFrameTime;
    /**
     * Cap in milliseconds on one tick's delta, so a 2000 ms stall counts as 500.
     */
    private int maxFrameTime;
    private int sampleIndex;
    private int frameTime;
    private long lastTick;
    private int elapsedTime;
    private List menu;
    private Vector menuCommands;
    private Command backCommand;
    private CommandListener listener;
    /**
     * Set while the Play confirmation alert is up; screenBeforeAlert is where a non-accepting
     * reply returns to.
     */
    private boolean awaitingAlert;
    private Displayable screenBeforeAlert;

    public static void setConfirmEnabled(final boolean confirmEnabled) {
        GameScreen.confirmEnabled = confirmEnabled;
    }

    public GameScreen() {
        this.frameSamples = new int[5];
        this.defaultFrameTime = (this.frameTime = 0x14);
        this.maxFrameTime = 500;
    }

    public void commandAction(final Command command, final Displayable displayable) {
        final Display display = Display.getDisplay(this.midlet);
        if (this.awaitingAlert) {
            this.awaitingAlert = false;
            // Label 10 marks the alert's accepting command; any other reply restores the screen
            // that was current before the alert.
            if (!command.getLabel().equals(StringTable.getString(10))) {
                display.setCurrent(this.screenBeforeAlert);
            } else {
                this.menu.getSelectedIndex();
                this.listener.commandAction(GameScreen.cmdPlay, this);
            }
        }
        // The alert's commands are new objects, so an alert reply stops here; only list selection,
        // the back command and exit go on.
        if ((displayable != this.menu || command != List.SELECT_COMMAND) && command != this.backCommand && command != GameScreen.cmdExit) {
            return;
        }
        // Back lets the subclass react, returns to the canvas and empties the list; showMenu
        // refills it next time.
        if (command == this.backCommand) {
            this.onExit();
            display.setCurrent(this);
            while (this.menu.size() > 0) {
                this.menu.delete(0);
            }
        } else if (command == GameScreen.cmdExit) {
            this.midlet.requestExit();
        } else {
            // List positions match menuCommands indexes because showMenu appends the labels in the
            // same order.
            if (this.menuCommands.elementAt(this.menu.getSelectedIndex()).equals(GameScreen.cmdPlay) && GameScreen.confirmEnabled) {
                this.awaitingAlert = true;
                // The alert carries a BACK-type command (type 2) labelled by string 11 and an
                // OK-type command (type 4) labelled by string 10; either reply re-enters
                // commandAction through awaitingAlert.
                final Alert alert = new Alert("\n", StringTable.getString(1), null, AlertType.WARNING);
                alert.addCommand(new Command(StringTable.getString(11, null), 2, 1));
                alert.addCommand(new Command(StringTable.getString(10, null), 4, 1));
                alert.setCommandListener(this);
                this.screenBeforeAlert = display.getCurrent();
                display.setCurrent(alert);
                return;
            }
            this.menu.getSelectedIndex();
            this.listener.commandAction((Command) this.menuCommands.elementAt(this.menu.getSelectedIndex()), this);
        }
    }

    public void onExit() {
    }

    public void onCleanup() {
    }

    /**
     * Clears running, so paint shows only the background fill instead of drawContent.
     */
    public void onPause() {
        this.running = false;
        this.paused = false;
    }

    public final void tick() {
        try {
            if (!this.paused) {
                final long currentTimeMillis = System.currentTimeMillis();
                // Delta since the previous tick; start and resume reset lastTick so time spent
                // hidden or stopped is not counted.
                int n = (int) (currentTimeMillis - this.lastTick);
                if (n > this.maxFrameTime) {
                    n = this.maxFrameTime;
                }
                this.elapsedTime += n;
                // Adding the delta to all five sums means each sum collects five ticks before it
                // is read and zeroed; steady 40 ms ticks give 200 / 5 = 40.
                for (int i = 0; i < this.frameSamples.length; ++i) {
                    final int[] frameSamples = this.frameSamples;
                    final int n2 = i;
                    frameSamples[n2] += n;
                }
                final int n3 = this.frameSamples[this.sampleIndex] / this.frameSamples.length;
                this.frameSamples[this.sampleIndex] = 0;
                this.sampleIndex = ++this.sampleIndex % this.frameSamples.length;
                this.frameTime = n3;
                this.lastTick = currentTimeMillis;
                this.update(this.frameTime);
                // Repaint only while this canvas is shown, not while the menu, an alert or another
                // screen is current.
                if (Display.getDisplay(this.midlet).getCurrent() == this) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            Thread.yield();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void update(final int n) {
    }

    public void hideNotify() {
        // Only a running, unpaused screen is paused; showNotify resumes it.
        if (this.running && !this.paused) {
            this.pause();
        }
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void pause() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    protected void keyPressed(final int n) {
        // Codes -6 and -7 open the menu and never reach onKey; other keys reach onKey with their
        // game action.
        if (n != -6 && n != -7) {
            this.onKey(n, this.getGameAction(n));
        } else {
            this.showMenu();
        }
    }

    public final void showMenu() {
        final Display display;
        // Already showing the menu: do nothing, so the selection is not reset.
        if ((display = Display.getDisplay(this.midlet)).getCurrent() == this.menu) {
            return;
        }
        // Syncs the Confirm entry with confirmEnabled before the list is rebuilt.
        this.resetCommands();
        if (this.menu.size() > 0) {
            while (this.menu.size() > 0) {
                this.menu.delete(0);
            }
        }
        for (int i = 0; i < this.menuCommands.size(); ++i) {
            this.menu.append(((Command) this.menuCommands.elementAt(i)).getLabel(), null);
        }
        if (this.menu.size() > 0) {
            // Selects the first entry, which is the lowest priority number.
            this.menu.setSelectedIndex(0, true);
        }
        display.setCurrent(this.menu);
    }

    public void onKey(final int n, final int n2) {
    }

    protected void keyReleased(final int n) {
        if (n != -6 && n != -7 && n != -5) {
            this.getGameAction(n);
        }
    }

    protected void keyRepeated(final int n) {
        if (n != -6 && n != -7 && n != -5) {
            this.getGameAction(n);
        }
    }

    public boolean isCustomDrawing() {
        return true;
    }

    public void paint(final Graphics graphics) {
        if (this.running) {
            this.drawContent(graphics);
        } else {
            // Black on colour displays, white on monochrome ones.
            if (Display.getDisplay(this.midlet).isColor()) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    public void drawContent(final Graphics graphics) {
    }

    public void setCommandListener(final CommandListener listener) {
        this.listener = listener;
    }

    public final void setMidlet(final GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void initialize(final Object o) {
        this.backCommand = new Command(StringTable.getString(11), 2, 2);
        // Type 3 is List.IMPLICIT, so choosing an entry delivers List.SELECT_COMMAND to
        // commandAction.
        this.menu = new List(StringTable.getString(12), 3);
        this.menu.setCommandListener(this);
        this.menuCommands = new Vector();
        // A null cmdPlay means the static commands are not built yet; later instances reuse the
        // same objects.
        if (GameScreen.cmdPlay == null) {
            GameScreen.cmdClose = new Command(StringTable.getString(11), 2, 2);
            GameScreen.cmdConfirm = new Command(StringTable.getString(10), 1, 1);
            GameScreen.cmdPlay = new Command(StringTable.getString(2), 1, 2);
            GameScreen.cmdShots = new Command(StringTable.getString(6), 1, 3);
            GameScreen.cmdHelp = new Command(StringTable.getString(4), 1, 5);
            GameScreen.cmdMoreGames = new Command(StringTable.getString(0), 1, 6);
            GameScreen.cmdExit = new Command(StringTable.getString(8), 7, 8);
        }
        this.addCommand(GameScreen.cmdPlay);
        this.addCommand(GameScreen.cmdHelp);
        this.addCommand(GameScreen.cmdShots);
        // The more-games entry appears only when enabled and the URL is non-null and non-empty.
        if (this.midlet.moreGamesEnabled && this.midlet.moreGamesUrl != null && !this.midlet.moreGamesUrl.equals("")) {
            this.addCommand(GameScreen.cmdMoreGames);
        }
        this.addCommand(GameScreen.cmdExit);
    }

    public void addCommand(final Command command) {
        // Exit becomes a real command on the list instead of a list entry.
        if (command == GameScreen.cmdExit) {
            this.menu.addCommand(GameScreen.cmdExit);
            return;
        }
        // Duplicates are ignored.
        if (!this.menuCommands.contains(command)) {
            int n = -1;
            for (int i = 0; i < this.menuCommands.size(); ++i) {
                // Inserts before the first command with a strictly higher priority number, keeping
                // the order ascending and equal priorities in insertion order: Confirm (1), Play
                // (2), Shots (3), Help (5), More games (6).
                if (((Command) this.menuCommands.elementAt(i)).getPriority() > command.getPriority()) {
                    n = i;
                    break;
                }
            }
            if (n == -1) {
                this.menuCommands.addElement(command);
            } else {
                this.menuCommands.insertElementAt(command, n);
            }
        }
    }

    public void showNotify() {
        if (this.running && this.paused) {
            this.resume();
        }
    }

    public void resume() {
        if (this.paused) {
            this.paused = false;
            this.resetCommands();
            this.lastTick = System.currentTimeMillis();
        }
    }

    public void start() {
        this.resetCommands();
        this.running = true;
        this.paused = false;
        this.sampleIndex = (this.elapsedTime = 0);
        this.frameSamples = new int[this.frameSamples.length];
        // Seeds the sums as if earlier ticks took defaultFrameTime: slot j gets (5 - j) * 20, so
        // slot 0 holds 100 and slot 4 holds 20.
        for (int i = this.frameSamples.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                final int[] frameSamples = this.frameSamples;
                final int n = j;
                frameSamples[n] += this.defaultFrameTime;
            }
        }
        this.frameTime = this.defaultFrameTime;
        this.lastTick = System.currentTimeMillis();
    }

    private void resetCommands() {
        this.removeCommand(GameScreen.cmdConfirm);
        // Removing first lets a cleared confirmEnabled take the entry out again.
        if (GameScreen.confirmEnabled) {
            this.addCommand(GameScreen.cmdConfirm);
        }
    }

    public void removeCommand(final Command command) {
        if (command == GameScreen.cmdExit) {
            this.menu.removeCommand(GameScreen.cmdExit);
            return;
        }
        // Exit is the only command kept on the list itself; others leave menuCommands and vanish
        // on the next showMenu.
        this.menuCommands.removeElement(command);
    }

    public static boolean isLargeScreen(final int n, final int n2) {
        // True only when the second argument exceeds 271 and the first exceeds 160, e.g. (176,
        // 272) gives true and (176, 271) gives false.
        if (n2 > 271 && n > 160) {
            return true;
        }
        return false;
    }
}
