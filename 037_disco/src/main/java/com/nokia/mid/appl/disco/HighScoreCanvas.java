/*
 * A full-screen canvas that replaces the soft-key menu with its own List and keeps a smoothed
 * frame timer. It also holds high-score tables that are static and shared, stored in the
 * HighScores record store, and a one-byte settings record in AppData. setMidlet must come before
 * initialize, and initialize must come before any addCommand or menu use, because Display lookups
 * need the midlet and initialize creates the menu list and command vector. loadScores must run
 * before addScore, saveScores or serializeScores, since those read the table shape fields that
 * loadScores sets. Menu selections are passed on to the listener stored by setCommandListener.
 */
package com.nokia.mid.appl.disco;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener {

    private boolean running = true;
    protected GameMIDlet midlet;
    boolean started = false;
    /**
     * Five accumulators that advanceTime uses to smooth the frame time; sampleIndex picks the slot
     * read out next.
     */
    private int[] samples;
    int frameTime;
    private int sampleIndex;
    private int defaultFrameTime;
    /**
     * Cap in milliseconds for one advanceTime step, so a long stall counts as at most 500 ms.
     */
    private int maxStep;
    int totalTime;
    static Command startCommand;
    static Command optionCommand;
    static Command scoresCommand;
    static Command exitCommand;
    static Command okCommand;
    static Command helpCommand;
    /**
     * Settings kept in record 1 of AppData; initialize replaces this array with the stored record
     * if one exists, and saveSettings writes it back.
     */
    static byte[] settings = new byte[]{0};
    static boolean optionVisible = false;
    private List menuList;
    /**
     * Commands shown as menu rows, kept in ascending priority order; row i of menuList is built
     * from element i here.
     */
    private Vector menuCommands;
    private Command backCommand;
    private CommandListener listener;
    boolean softKeyVisible = true;
    private Image softKeyImage;
    long lastTimeMillis;
    int selectedIndex;
    /**
     * Shape of the static score tables: tableCount tables of entryCount entries each, and
     * ascending true means a higher score ranks earlier.
     */
    static int tableCount;
    static int entryCount;
    static boolean ascending;
    /**
     * names[t][e] and scores[t][e] are one entry of table t, best entry first.
     */
    static String[][] names;
    static int[][] scores;

    public void setMidlet(GameMIDlet gameMIDlet) {
        midlet = gameMIDlet;
    }

    /**
     * Defaults are a 20 ms frame time, five smoothing slots and a 500 ms step cap.
     */
    public HighScoreCanvas() {
        samples = new int[5];
        frameTime = 20;
        maxStep = 500;
        defaultFrameTime = 20;
    }

    /**
     * Loads the score tables only while names is null, and creates the shared commands and the
     * AppData record only once, because those are static fields.
     */
    public void initialize() throws Exception {
        this.backCommand = new Command(TextResources.getText(17), Command.BACK, 2);
        this.menuList = new List(TextResources.getText(52), List.IMPLICIT);
        this.menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.menuList.setCommandListener(this);
        this.menuCommands = new Vector();
        if (names == null) {
            try {
                // Three tables of one entry each, higher first, seeded with an empty name and -1.
                // Each table then gets a formatted name with score 0: position starts at 0, 0 > -1
                // moves it to -1, the increment brings it back to 0, and the entry is written
                // there.
                loadScores(null, "", -1, 3, 1, true);
                for (int i = 0; i < 3; i++) {
                    addScore(i, TextResources.formatText(41, new String[]{i + 1 + ""}), 0);
                }
            } catch (Throwable th) {
                // Setting names back to null makes the next initialize retry the whole load.
                names = null;
            }
        }
        if (startCommand == null) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
                // A new store gets the default settings as its first record; otherwise record 1
                // replaces the defaults.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(settings, 0, settings.length);
                } else {
                    settings = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            okCommand = new Command(TextResources.getText(17), Command.BACK, 2);
            optionCommand = new Command(TextResources.getText(23), Command.SCREEN, 1);
            startCommand = new Command(TextResources.getText(53), Command.SCREEN, 2);
            helpCommand = new Command(TextResources.getText(30), Command.SCREEN, 3);
            scoresCommand = new Command(TextResources.getText(40), Command.SCREEN, 5);
            exitCommand = new Command(TextResources.getText(26), Command.EXIT, 8);
        }
        this.addCommand(startCommand);
        this.addCommand(scoresCommand);
        this.addCommand(helpCommand);
        this.addCommand(exitCommand);
        if (this.softKeyImage == null) {
            this.softKeyImage = Image.createImage("/softkey.png");
        }
    }

    public void drawGame(Graphics graphics) {
    }

    public void onKeyPressed(int keyCode, int gameCode) {
    }

    public void onKeyReleased(int keyCode, int gameCode) {
    }

    public void onKeyRepeated(int keyCode, int gameCode) {
    }

    public void begin() {
        this.updateCommands();
        this.started = true;
        this.running = true;
        this.resetTimer();
        this.lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Clears the accumulated total, restarts the ring at slot 0 and sets the frame time back to
     * the default.
     */
    void resetTimer() {
        this.totalTime = 0;
        this.sampleIndex = 0;
        for (int count = this.samples.length - 1; count >= 0; --count) {
            for (int j = count; j >= 0; --j) {
                this.samples[j] += this.defaultFrameTime;
            }
        }
        this.frameTime = this.defaultFrameTime;
        this.lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Elapsed is capped, then added to every slot, and one slot is read out divided by five and
     * zeroed. At a steady 20 ms, a slot gathers five additions (100) between readings, so the
     * frame time is 20. An 800 ms stall first drops to 500.
     */
    void advanceTime(int elapsed) {
        if (elapsed > this.maxStep) {
            elapsed = this.maxStep;
        }
        this.totalTime += elapsed;
        // Each slot accumulates time until it is read out as an averaged frame time
        for (int i = 0; i < this.samples.length; ++i) {
            this.samples[i] += elapsed;
        }
        elapsed = this.samples[this.sampleIndex] / this.samples.length;
        this.samples[this.sampleIndex] = 0;
        this.sampleIndex = ++this.sampleIndex % this.samples.length;
        this.frameTime = elapsed;
    }

    public void resume() {
        if (!this.running) {
            this.running = true;
        }
    }

    /**
     * Acts only on a running canvas. started stays true, so paint keeps calling drawGame.
     */
    public void pause() {
        if (this.running) {
            this.running = false;
            this.started = true;
            this.updateCommands();
            this.resetTimer();
            this.lastTimeMillis = System.currentTimeMillis();
        }
    }

    public void stop() {
        this.started = false;
        this.running = false;
    }

    public void save() {
        this.saveSettings();
    }

    /**
     * Opens without creating the store, so it depends on initialize having made AppData with
     * record 1; any failure is printed and the settings stay unsaved.
     */
    public void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
            recordStore.setRecord(1, settings, 0, settings.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void onFrame(int frameDelta, int elapsedTotal) {
    }

    public boolean isRunning() {
        return this.running;
    }

    public void paint(Graphics graphics) {
        if (this.started) {
            this.drawGame(graphics);
        } else {
            // Background before the game starts: black on colour displays, white on monochrome
            // ones.
            if (Display.getDisplay(this.midlet).isColor()) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.softKeyVisible) {
            // Resets the clip so whatever drawGame left cannot cut off the soft-key image anchored
            // at the bottom-left corner.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.softKeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        // KEY_SOFTKEY2 opens the menu at its first entry. KEY_SOFTKEY3 is never passed to
        // onKeyPressed.
        if (keyCode == KEY_SOFTKEY2) {
            this.showMenu(0);
        } else if (keyCode != KEY_SOFTKEY3) {
            this.onKeyPressed(keyCode, this.getGameAction(keyCode));
        }
        return;
    }

    protected void keyReleased(int keyCode) {
        // The three soft keys are never passed to the release and repeat handlers.
        if (keyCode == KEY_SOFTKEY1) {
            return;
        }
        if (keyCode == KEY_SOFTKEY2) {
            return;

        } else if (keyCode != KEY_SOFTKEY3) {
            this.onKeyReleased(keyCode, this.getGameAction(keyCode));
        }
        return;
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode == KEY_SOFTKEY1) {
            return;
        }
        if (keyCode == KEY_SOFTKEY2) {
            return;

        } else if (keyCode != KEY_SOFTKEY3) {
            this.onKeyRepeated(keyCode, this.getGameAction(keyCode));
        }
        return;
    }

    public void hideNotify() {
        if (this.started && !this.isRunning()) {
            this.resume();
        }
    }

    public void showNotify() {
        if (this.started && this.isRunning()) {
            this.pause();
        }
    }

    public void tick() {
        try {
            if (!this.isRunning()) {
                long currentTimeMillis = System.currentTimeMillis();
                this.advanceTime((int) (currentTimeMillis - this.lastTimeMillis));
                this.lastTimeMillis = currentTimeMillis;
                this.onFrame(this.frameTime, this.totalTime);
                if (Display.getDisplay(this.midlet).getCurrent() == this) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            // Sleeps 1 ms on every call, whether or not a frame was advanced.
            Thread.sleep(1L);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removing first and then adding keeps at most one option entry, placed by its priority;
     * removing a command that is absent changes nothing.
     */
    void updateCommands() {
        this.removeCommand(optionCommand);
        if (optionVisible) {
            this.addCommand(optionCommand);
        }
    }

    public static void setOptionVisible(boolean visible) {
        optionVisible = visible;
    }

    /**
     * Exit goes on menuList itself. Other commands are inserted before the first entry with a
     * strictly greater priority, and duplicates are ignored. Example: start(2), then scores(5)
     * appended, then help(3) placed before scores, giving start, help, scores; option(1) would go
     * before start.
     */
    public void addCommand(Command command) {
        // The exit command is attached to the menu list itself; the others become menu entries
        if (command == exitCommand) {
            this.menuList.addCommand(exitCommand);
        } else {
            if (this.menuCommands.contains(command)) {
                return;
            }
            int position = -1;
            for (int i = 0; i < this.menuCommands.size(); ++i) {
                if (((Command) this.menuCommands.elementAt(i)).getPriority() <= command.getPriority()) {
                    continue;
                }
                position = i;
                break;
            }
            if (position == -1) {
                this.menuCommands.addElement(command);
            } else {
                this.menuCommands.insertElementAt(command, position);
            }
        }
    }

    public void removeCommand(Command command) {
        if (command == exitCommand) {
            this.menuList.removeCommand(exitCommand);
        } else {
            this.menuCommands.removeElement(command);
        }
    }

    public void setCommandListener(CommandListener commandListener) {
        this.listener = commandListener;
    }

    /**
     * Does nothing if the menu is already shown. Otherwise it refreshes the option entry, rebuilds
     * every row from menuCommands so the labels match the current set, selects index only if that
     * row exists, and shows the list.
     */
    public void showMenu(int index) {
        Display display = Display.getDisplay(this.midlet);
        if (display.getCurrent() == this.menuList) {
            return;
        }
        this.updateCommands();
        if (this.menuList.size() > 0) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        for (int i = 0; i < this.menuCommands.size(); ++i) {
            this.menuList.append(((Command) this.menuCommands.elementAt(i)).getLabel(), null);
        }
        if (this.menuList.size() > index) {
            this.menuList.setSelectedIndex(index, true);
        }
        display.setCurrent(this.menuList);
    }

    public void onBack() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // && binds tighter than ||, so SELECT counts only when it comes from menuList, while back
        // and exit are handled from any displayable.
        if (displayable == this.menuList && command == List.SELECT_COMMAND || command == this.backCommand || command == exitCommand) {
            if (command != this.backCommand) {
                if (command == exitCommand) {
                    // Exit is handed to the midlet's requestQuit.
                    this.midlet.requestQuit();
                } else {
                    this.selectedIndex = this.menuList.getSelectedIndex();
                    // Rows match menuCommands by position, so the selected row picks its command.
                    // That command goes to the listener from setCommandListener, with this canvas
                    // as the source, so that listener must be set before the menu is used.
                    this.listener.commandAction((Command) this.menuCommands.elementAt(this.menuList.getSelectedIndex()), this);
                }
            } else {
                // Back returns to the canvas and empties the list; showMenu fills it again next
                // time.
                this.onBack();
                Display.getDisplay(this.midlet).setCurrent(this);
                while (this.menuList.size() > 0) {
                    this.menuList.delete(0);
                }
            }
        }
    }

    /**
     * Three cases delete HighScores, recreate it and fill every slot with defaultName and
     * defaultScore: the store cannot be opened, record 1 cannot be read, or its header gives a
     * different table count, entry count or ordering. The shape fields are assigned only at the
     * end.
     */
    public static void loadScores(String title, String defaultName, int defaultScore, int tables, int entries, boolean higherFirst) throws Exception {
        boolean reset = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("HighScores", true);
        } catch (Exception exception) {
            RecordStore.deleteRecordStore("HighScores");
            recordStore = RecordStore.openRecordStore("HighScores", true);
            reset = true;
        }
        if (recordStore.getNumRecords() != 0) {
            DataInputStream dataInputStream = null;
            byte[] data = recordStore.getRecord(1);
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                // Record layout: table count byte, entry count byte and ordering flag, then for
                // each table each entry's UTF name followed by its int score.
                int storedTables = dataInputStream.readByte();
                int storedEntries = dataInputStream.readByte();
                boolean storedHigherFirst = dataInputStream.readBoolean();
                if (storedTables != tables || storedEntries != entries || higherFirst != storedHigherFirst) {
                    dataInputStream.close();
                    dataInputStream = null;
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("HighScores");
                    recordStore = RecordStore.openRecordStore("HighScores", true);
                    reset = true;
                } else {
                    names = new String[tables][];
                    scores = new int[tables][];
                    for (int i = 0; i < tables; ++i) {
                        names[i] = new String[entries];
                        scores[i] = new int[entries];
                        for (int j = 0; j < entries; ++j) {
                            names[i][j] = dataInputStream.readUTF();
                            scores[i][j] = dataInputStream.readInt();
                        }
                    }
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception exception) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("HighScores");
                recordStore = RecordStore.openRecordStore("HighScores", true);
                reset = true;
            } finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                dataInputStream = null;
            }
        }
        // An empty store or any reset gets fresh default tables, which are then serialized and
        // added as a record.
        if (recordStore.getNumRecords() == 0 || reset) {
            names = new String[tables][];
            scores = new int[tables][];
            for (int i = 0; i < tables; ++i) {
                names[i] = new String[entries];
                scores[i] = new int[entries];
                for (int j = 0; j < entries; ++j) {
                    HighScoreCanvas.names[i][j] = defaultName;
                    scores[i][j] = defaultScore;
                }
            }
            byte[] data = HighScoreCanvas.serializeScores();
            recordStore.addRecord(data, 0, data.length);
        }
        recordStore.closeRecordStore();
        tableCount = tables;
        entryCount = entries;
        ascending = higherFirst;
    }

    /**
     * Overwrites record 1 with the current tables; setRecord needs that record to exist, which
     * loadScores arranges.
     */
    public static void saveScores() throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore("HighScores", true);
        byte[] data = HighScoreCanvas.serializeScores();
        recordStore.setRecord(1, data, 0, data.length);
        recordStore.closeRecordStore();
    }

    /**
     * Writes the same layout loadScores reads, driven by the static shape fields, so names and
     * scores must hold at least tableCount rows of entryCount entries.
     */
    private static byte[] serializeScores() throws Exception {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(tableCount);
            dataOutputStream.writeByte(entryCount);
            dataOutputStream.writeBoolean(ascending);
            for (int i = 0; i < tableCount; ++i) {
                for (int j = 0; j < entryCount; ++j) {
                    dataOutputStream.writeUTF(names[i][j]);
                    dataOutputStream.writeInt(scores[i][j]);
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            throw exception;
        } finally {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            dataOutputStream = null;
            byteArrayOutputStream = null;
        }
    }

    /**
     * A null or empty name is stored as a single space.
     */
    public static void addScore(int table, String name, int score) {
        if (name == null || name.equals("")) {
            name = " ";
        }
        // Walks up from the last entry past every entry the new score beats, so a tie lands after
        // the existing equal entries. Example, higher first with 50, 30, 10 and a new score of 40:
        // position goes 2, 1, 0, stops at 50, and the increment gives 1.
        int position = entryCount - 1;
        if (ascending) {
            while (position >= 0 && score > scores[table][position]) {
                --position;
            }
        } else {
            while (position >= 0 && score < scores[table][position]) {
                --position;
            }
        }
        ++position;
        // Shifts the entries at position and below down by one, and the last entry falls off; in
        // the example 30 moves to slot 2 and 40 is written to slot 1.
        for (int i = entryCount - 2; i >= position; --i) {
            names[table][i + 1] = names[table][i];
            scores[table][i + 1] = scores[table][i];
        }
        // A score that beats no entry leaves position at entryCount and is dropped; for example 5
        // against 50, 40, 30 ends at 3.
        if (position < entryCount) {
            names[table][position] = name;
            scores[table][position] = score;
        }
        // Save errors are swallowed; the new entry stays in memory only.
        try {
            HighScoreCanvas.saveScores();
        } catch (Exception exception) {
        }
    }
}
