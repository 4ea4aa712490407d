package unnamed;

import com.nokia.mid.appl.staq.GameMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Menu commands are kept in a Vector and shown in a List, not attached to this canvas; only
 * listCommand is attached, to that List.
 */
public class ScreenBase extends FullCanvas implements CommandListener {
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;
    /**
     * Each slot holds the time since it was last zeroed. A slot is read and zeroed once every five
     * frames, so it then holds the last five deltas.
     */
    private int[] frameTimes = new int[5]; // Frame timing history for averaging.
    int averageDelay = 1000 / 50; // Smoothed per-frame delay in ms.
    private int frameIndex; // Rolling index into frameTimes.
    private int baseDelay = 1000 / 50; //target frame delay of 50 fps
    private int maxDelta = 500; // Cap per-frame time delta to avoid huge jumps.
    int totalTime; // Accumulated time since reset.
    static Command menuCommand;
    static Command resumeCommand;
    static Command helpCommand;
    static Command listCommand;
    static Command startCommand;
    static Command optionsCommand;
    
    //resume command is only added if resumeEnabled is true.
    static boolean resumeEnabled = false;
    private List commandList;// Menu list displayed to the user.
    private Vector commands; // Registered commands in priority order.
    private Command backCommand; // Back command for menu.
    private CommandListener commandHandler; // Target listener for menu selections.
    long lastTime; // Timestamp of the last frame update.
    int selectedIndex; // The most recently selected menu command index.

    public ScreenBase() {
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The shared commands are created once, by the first screen, and reused by every later
     * instance.
     */
    public void initMenu(Object o) throws Exception {
        backCommand = new Command(Strings.get(2), Command.BACK, 2);
        commandList = new List(Strings.get(1), Choice.IMPLICIT);
        commandList.setCommandListener(this);
        commands = new Vector();
        if (menuCommand == null) {
            startCommand = new Command(Strings.get(2), Command.BACK, 2);
            resumeCommand = new Command(Strings.get(3), Command.SCREEN, 1);
            menuCommand = new Command(Strings.get(11), Command.SCREEN, 2);
            optionsCommand = new Command(Strings.get(7), Command.SCREEN, 3);
            helpCommand = new Command(Strings.get(9), Command.SCREEN, 5);
            listCommand = new Command(Strings.get(5), Command.EXIT, 8);
        }

        // Sorted by priority, the menu order is menu (2), options (3), help (5); listCommand is
        // not a menu entry.
        addCommand(menuCommand);
        addCommand(helpCommand);
        addCommand(optionsCommand);
        addCommand(listCommand);
    }

    public void renderGame(Graphics g) {
    }

    public void onKeyPressed(int keyCode, int gameCode) {
    }

    public void onKeyReleased(int keyCode, int gameCode) {
    }

    public void onKeyRepeated(int keyCode, int gameCode) {
    }

    public void start() {

        updateResumeCommand();
        this.started = true;
        this.paused = false;
        reset();
        // The start time is taken after reset so the first frame measures only the time since
        // start.
        lastTime = System.currentTimeMillis();
    }

    // Clears the timing state and seeds the frame history with the base delay.
    private void reset() {
        totalTime = 0;
        
        frameIndex = 0;

        // Slot j gets baseDelay added (5 - j) times. On a zeroed array this gives 100, 80, 60, 40,
        // 20, so the slots are staggered from the first frame. The slots are zeroed before the
        // values are added.
        frameTimes = new int[frameTimes.length];
        for (int i = frameTimes.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                frameTimes[j] = frameTimes[j]
                        + baseDelay;
            }

        }
        averageDelay = baseDelay;
    }

    // Records the time elapsed since the previous frame and updates the smoothed delay.
    void recordFrame(int deltaTime) {
        // Clamp long stalls so one slow frame cannot make a huge jump in totalTime or the average.
        if (deltaTime > maxDelta) {
            deltaTime = maxDelta;
        }
        totalTime += deltaTime;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += deltaTime;
        }

        // Integer average of the last five clamped deltas: 20, 20, 30, 20, 10 sum to 100, giving
        // 20.
        int tt = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;
        frameIndex = (frameIndex + 1) % frameTimes.length;
        averageDelay = tt;
    }

    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            updateResumeCommand();
            // Restart timing so the time spent paused is not counted as one frame's delta.
            lastTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        this.started = false;
        this.paused = false;
    }

    public void onReset() {
    }

    // Called every frame with the smoothed delay and the total elapsed time.
    public void onFrame(int averageDelay, int totalTime) {
    }

    public boolean isPaused() {
        return paused;
    }

    public void paint(Graphics g) {
        if (started) {
            renderGame(g);
        } else {
            // The blank screen before start is black on colour displays and white otherwise.
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // -6 and -7 are the left and right soft keys, -5 is the select key.
    protected void keyPressed(int keyCode) {
        // Soft keys open the menu and are never passed to the game. Select (-5) is passed on
        // press, but not on release or repeat.
        if (keyCode == -6 || keyCode == -7) {
            showMenu(0);
            return;
        }
        onKeyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
            return;
        }
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
            return;
        }
        onKeyRepeated(keyCode, getGameAction(keyCode));
    }

    public void hideNotify() {
        if (started) {
            if (!isPaused()) {
                pause();
            }
        }
    }

    /**
     * This also runs when the menu's back command makes this canvas current again, so the game
     * resumes after the menu.
     */
    public void showNotify() {
        if (started) {
            if (isPaused()) {
                resume();
            }
        }
    }

    public void gameLoop() {
        try {
            if (!isPaused()) {
                long currentTime = System.currentTimeMillis();
                recordFrame((int) (currentTime - lastTime));
                lastTime = currentTime;
                onFrame(averageDelay, totalTime);
                // Repaint only while this canvas is shown, so a frame never draws while the menu
                // List is up.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            }

            // This yield runs even while paused, so a caller looping on this method still gives up
            // the CPU.
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateResumeCommand() {
        // Removing first keeps resume in the menu at most once. At priority 1 it sorts first when
        // enabled.
        removeCommand(resumeCommand);
        if (resumeEnabled) {
            addCommand(resumeCommand);
        }
    }

    public static void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public void addCommand(Command cmd) {
        if (cmd == listCommand) {
            commandList.addCommand(listCommand);
        } else if (!commands.contains(cmd)) {
            // Insert before the first command with a strictly greater priority, so equal
            // priorities keep the order they were added in. Duplicates are ignored.
            int index = -1;
            for (int i = 0; i < commands.size(); i++) {
                if (((Command) commands.elementAt(i)).getPriority() > cmd.getPriority()) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                commands.addElement(cmd);
            } else {
                commands.insertElementAt(cmd, index);
            }
        }
    }

    public void removeCommand(Command cmd) {
        if (cmd == listCommand) {
            commandList.removeCommand(listCommand);
        } else {
            commands.removeElement(cmd);
        }
    }

    public void setCommandListener(CommandListener cl) {
        this.commandHandler = cl;
    }

    public void showMenu(int selectedIndex) {
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == this.commandList) {
            return;
        }

        updateResumeCommand();
        // The list is rebuilt from commands every time, so changes to commands since the last
        // showing appear.
        if (commandList.size() > 0) {
            while (commandList.size() > 0) {
                commandList.delete(0);
            }
        }

        for (int i = 0; i < commands.size(); i++) {
            commandList.append(((Command) commands.elementAt(i)).getLabel(), null);
        }
        // If the index is beyond the last entry, the List keeps its default selection.
        if (commandList.size() > selectedIndex) {
            commandList.setSelectedIndex(selectedIndex, true);
        }

        display.setCurrent(this.commandList);
    }

    public void onMenuClosed() {
    }

    public void commandAction(Command command, Displayable displayable) {

        //an entry of the menu list was selected
        if (((displayable == commandList) && (command == List.SELECT_COMMAND))
                //or the back command was pressed
                || (command == backCommand)
                //or the exit command was pressed
                || (command == listCommand)) {

            if (command != backCommand) {
                if (command == listCommand) {

                    this.midlet.quit();

                //forward the selected menu command to the registered listener
                } else {
                    selectedIndex = commandList.getSelectedIndex();
                    // setCommandListener must have been called before a menu entry is chosen. The
                    // selected command is passed on with this canvas, not the List, as its
                    // displayable.
                    this.commandHandler.commandAction((Command) commands.elementAt(commandList.getSelectedIndex()), this);
                }

            // back: return to the game screen and clear the menu list
            } else {
                // onMenuClosed runs before this canvas becomes current again.
                onMenuClosed();
                Display.getDisplay(midlet).setCurrent(this);

                while (commandList.size() > 0) {
                    commandList.delete(0);
                }

            }
        }

    }

}
