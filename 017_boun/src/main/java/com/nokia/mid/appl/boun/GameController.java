/*
 * Runs the game's screens and its stored progress around one canvas. The constructor loads saved
 * records, then builds and shows the canvas, and commandAction routes commands from the menus and
 * forms to the show methods or back to the canvas. The state field records which screen is active
 * and decides both which menu entries appear and what mode byte a save stores. Progress lives in a
 * record store of three records: unlocked levels, best score and a snapshot of the running game,
 * written by saveRecord and read back by loadRecords.
 */
package com.nokia.mid.appl.boun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameController
    implements CommandListener
{
    public Bounce midlet;
    public Display display;
    public GameCanvasBase canvas;
    /**
     * Screen state: 2 before any game, 1 while playing, 3 after finishLevel and 5 on the stats
     * form; saveRecord turns 1 and 5 into mode bytes 1 and 2.
     */
    public int state;
    public int unlockedLevels;
    public int highScore;
    public boolean newBest;
    public int lastScore;
    /**
     * Mode read from record 3: any non-zero value makes the main menu offer the resume label and
     * decides how that entry restores the game; finishLevel resets it to 0.
     */
    public byte mode;
    /**
     * This field and those below through switchTargets are filled only by loadRecords, slot by
     * slot in the order saveRecord writes the canvas values, and are used when a saved game is
     * resumed.
     */
    public byte spawnRow;
    public byte ballRadius;
    public byte spawnCol;
    public byte ballSize;
    public int spawnLevel;
    public int lives;
    public int coins;
    public int ballX;
    public int ballY;
    public int targetX;
    public int targetY;
    public int speedX;
    public int speedY;
    public int gravity;
    public int bounceCount;
    public int moves;
    public int timer;
    public int elapsed;
    public int obstacleCount;
    /**
     * One row of {row, column, cell type} per obstacle cell read from record 3.
     */
    public int[][] obstacles;
    public int switchCount;
    /**
     * Read from the position pair of each moving object in record 3; switchTargets gets the
     * velocity pair.
     */
    public short[][] switchCells;
    public short[][] switchTargets;
    private Command scoreCommand;
    private Command backCommand;
    private Command playCommand;
    private Command continueCommand;
    private List mainMenu;
    private List levelMenu;
    private Form form;
    /**
     * Index last picked in the main menu, reused as the selection when the resume entry is absent.
     */
    private int menuIndex;
    private String[] menuLabels;

    /**
     * Starts in state 2 with records already loaded, then shows the canvas directly; the main menu
     * is only built later, when showMainMenu runs.
     */
    public GameController(Bounce midlet) {
        this.state = 2;
        this.mode = 0;
        this.menuLabels = new String[4];
        this.midlet = midlet;
        this.loadRecords();
        this.canvas = new GameCanvasBase(this, 1);
        ((GameCanvas)this.canvas).init();
        this.display = Display.getDisplay(this.midlet);
        this.display.setCurrent((Displayable)this.canvas);
        this.initMenuLabels();
    }

    /**
     * Label 0 is the resume entry; commandAction matches selections by these strings, so the four
     * must stay distinct.
     */
    public synchronized void initMenuLabels() {
        this.menuLabels[0] = Texts.get((short)8);
        this.menuLabels[1] = Texts.get((short)16);
        this.menuLabels[2] = Texts.get((short)12);
        this.menuLabels[3] = Texts.get((short)13);
    }

    /**
     * Rebuilt on every call as an implicit list (type 3); the back (type 2) and exit (type 7)
     * commands are made once and shared with the other screens.
     */
    public synchronized void showMainMenu() {
        this.mainMenu = new List(Texts.get((short)10), 3);
        if (this.backCommand == null) {
            this.backCommand = new Command(Texts.get((short)6), 2, 1);
            this.playCommand = new Command(Texts.get((short)9), 7, 1);
        }

        // The resume label appears only while a game runs or a saved game exists; without it the
        // list starts at label 1 and every index shifts down by one.
        if (this.state == 1 || this.mode == 1 || this.mode == 2) {
            this.mainMenu.append(this.menuLabels[0], (Image)null);
        }

        for (int i = 1; i < this.menuLabels.length; ++i) {
            this.mainMenu.append(this.menuLabels[i], (Image)null);
        }

        this.mainMenu.addCommand(this.playCommand);
        this.mainMenu.setCommandListener(this);
        // Drops any overlay the canvas still holds, so it is gone when play resumes.
        if (this.canvas.overlayIndex != -1) {
            this.canvas.overlayIndex = -1;
            this.canvas.overlay = null;
        }

        // With the resume entry present it is preselected; otherwise the remembered index is
        // applied to the shortened list.
        if (this.state == 1 || this.mode == 1 || this.mode == 2) {
            this.mainMenu.setSelectedIndex(0, true);
        } else {
            this.mainMenu.setSelectedIndex(this.menuIndex, true);
        }

        ((GameCanvas)this.canvas).pause();
        // The canvas is paused before the list replaces it, so the game does not run behind the
        // menu.
        this.display.setCurrent(this.mainMenu);
    }

    /**
     * One entry per unlocked level, each the one-based number filled into text 14; with
     * unlockedLevels 3 the list reads 1, 2, 3 and commandAction turns selected index 2 back into
     * level 3.
     */
    public void showLevelMenu() {
        String[] labels = new String[this.unlockedLevels];
        String[] labelArgs = new String[1];

        for (int i = 0; i < this.unlockedLevels; ++i) {
            labelArgs[0] = String.valueOf(i + 1);
            labels[i] = Texts.get((short)14, labelArgs);
        }

        this.levelMenu = new List(Texts.get((short)16), 3, labels, (Image[])null);
        this.levelMenu.addCommand(this.backCommand);
        this.levelMenu.setCommandListener(this);
        this.display.setCurrent(this.levelMenu);
    }

    /**
     * With startLevel false the level argument is ignored and the canvas continues from where it
     * paused; with true it loads the level fresh and clears newBest so the next result only
     * reports a record set during this run.
     */
    public void resumeGame(boolean startLevel, int level) {
        this.display.setCurrent((Displayable)this.canvas);
        if (startLevel) {
            this.newBest = false;
            this.canvas.loadLevel(level, 0, 3);
        }

        ((GameCanvas)this.canvas).init();
        // State 1 is what later lets the resume entry continue without reloading.
        this.state = 1;
    }

    public void showHighScore() {
        // The form is rebuilt each time so it shows the best score as it is now.
        this.form = new Form(Texts.get((short)12));
        this.form.append(String.valueOf(this.highScore));
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent((Displayable)this.form);
    }

    public void showHelp() {
        this.form = new Form(Texts.get((short)13));
        this.form.append(Texts.get((short)0));
        this.form.append(Texts.get((short)1));
        this.form.append(Texts.get((short)2));
        this.form.append(Texts.get((short)3));
        this.form.append(Texts.get((short)4));
        this.form.append(Texts.get((short)5));
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent((Displayable)this.form);
        // Clearing the field does not affect the shown form; the display keeps it as the current
        // screen.
        this.form = null;
    }

    /**
     * Pauses play and shows a win or loss text, a new-best notice if updateProgress set one, then
     * the last score; its OK command (type 4) leads back to the main menu through commandAction.
     */
    public void showResult(boolean won) {
        ((GameCanvas)this.canvas).pause();
        if (this.scoreCommand == null) {
            this.scoreCommand = new Command(Texts.get((short)19), 4, 1);
        }

        this.form = new Form(Texts.get((short)11));
        if (won) {
            this.form.append(Texts.get((short)7));
        } else {
            this.form.append(Texts.get((short)11));
        }

        this.form.append("\n\n");
        System.out.println(new StringBuffer().append("mNewBestScore: ").append(this.newBest).toString());
        if (this.newBest) {
            this.form.append(Texts.get((short)17));
            this.form.append("\n\n");
        }

        this.form.append(String.valueOf(this.lastScore));
        this.form.addCommand(this.scoreCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent((Displayable)this.form);
        this.form = null;
    }

    /**
     * Shows the canvas's stats text and the last score; state 5 makes a save during this screen
     * store mode 2, and the continue command resumes the canvas without reloading a level.
     */
    public void showStats() {
        ((GameCanvas)this.canvas).pause();
        this.state = 5;
        if (this.continueCommand == null) {
            this.continueCommand = new Command(Texts.get((short)8), 4, 1);
        }

        this.form = new Form("");
        this.form.append(((GameCanvas)this.canvas).statsText);
        this.form.append("\n\n");
        this.form.append(new StringBuffer().append("").append(this.lastScore).append("\n").toString());
        this.form.addCommand(this.continueCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent((Displayable)this.form);
        this.form = null;
    }

    /**
     * Main menu selections are matched by label text rather than index because the resume entry
     * may be missing and shift the indices.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == List.SELECT_COMMAND) {
            if (d == this.levelMenu) {
                this.resumeGame(true, this.levelMenu.getSelectedIndex() + 1);
            } else {
                // Any list other than the level list is the main menu here.
                String selected = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
                this.menuIndex = this.mainMenu.getSelectedIndex();
                if (selected.equals(this.menuLabels[0])) {
                    // A running game is simply resumed; otherwise a non-zero mode from record 3
                    // restores the saved game, and mode 0 makes the entry do nothing.
                    if (this.state == 1) {
                        this.resumeGame(false, ((GameCanvas)this.canvas).currentLevel);
                    } else if (this.mode != 0) {
                        this.display.setCurrent((Displayable)this.canvas);
                        if (this.mode == 1) {
                            // Places the ball at the centre of its saved box: ballX 40 with
                            // ballSize 12 gives 40 + 6 = 46.
                            this.canvas.placeBall(this.ballX + (this.ballSize >> 1), this.ballY + (this.ballSize >> 1));
                        } else {
                            // Mode 2 instead reloads a level from the saved bytes and the
                            // spawnLevel int.
                            this.canvas.loadLevel(this.spawnCol, this.spawnLevel, this.spawnRow);
                        }

                        this.obstacles = null;
                        ((GameCanvas)this.canvas).init();
                        this.state = 1;
                    }
                } else if (selected.equals(this.menuLabels[1])) {
                    // With only level 1 unlocked the level list is skipped and level 1 starts
                    // directly; state 4 is then replaced by 1 inside resumeGame.
                    if (this.state != 4) {
                        if (this.unlockedLevels > 1) {
                            this.showLevelMenu();
                        } else {
                            this.state = 4;
                            this.resumeGame(true, 1);
                        }
                    }
                } else if (selected.equals(this.menuLabels[2])) {
                    this.showHighScore();
                } else if (selected.equals(this.menuLabels[3])) {
                    this.showHelp();
                }
            }
        } else if (command == this.backCommand || command == this.playCommand || command == this.scoreCommand) {
            // The exit command lives only on the main menu, so this branch quits; back and the
            // result form's OK return to the menu instead.
            if (this.display.getCurrent() == this.mainMenu) {
                // destroyApp stores the snapshot before the MIDlet reports itself destroyed.
                this.midlet.destroyApp(true);
                this.midlet.notifyDestroyed();
            } else {
                this.showMainMenu();
            }
        } else if (command == this.continueCommand) {
            this.resumeGame(false, 0);
        }
    }

    /**
     * Buffers of 1, 4 and 255 zero bytes are the initial contents of records 1, 2 and 3 when the
     * store is new.
     */
    public void loadRecords() {
        byte[] levelBytes = new byte[1];
        byte[] scoreBytes = new byte[4];
        byte[] stateBytes = new byte[255];

        try {
            RecordStore records = RecordStore.openRecordStore("bounceRMS", true);
            // Exactly three records means an earlier run created them; with any other count three
            // zero-filled records are added, so saveRecord's setRecord on ids 1 to 3 has records
            // to replace. A fresh record 3 reads back as mode 0 with no obstacles or moving
            // objects, so no resume is offered.
            if (records.getNumRecords() == 3) {
                byte[] data = records.getRecord(1);
                byte[] scoreData = records.getRecord(2);
                byte[] stateData = records.getRecord(3);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dis;

                dis = new DataInputStream(byteStream);
                // readByte sign-extends, so a stored value above 127 would come back negative.
                this.unlockedLevels = (int)dis.readByte();

                ByteArrayInputStream scoreStream = new ByteArrayInputStream(scoreData);
                dis = new DataInputStream(scoreStream);
                this.highScore = dis.readInt();

                ByteArrayInputStream stateStream = new ByteArrayInputStream(stateData);
                dis = new DataInputStream(stateStream);
                // Five bytes, then fourteen ints, in the same order saveRecord writes them.
                this.mode = dis.readByte();
                this.spawnRow = dis.readByte();
                this.ballRadius = dis.readByte();
                this.spawnCol = dis.readByte();
                this.ballSize = dis.readByte();
                this.spawnLevel = dis.readInt();
                this.lives = dis.readInt();
                this.coins = dis.readInt();
                this.ballX = dis.readInt();
                this.ballY = dis.readInt();
                this.targetX = dis.readInt();
                this.targetY = dis.readInt();
                this.speedX = dis.readInt();
                this.speedY = dis.readInt();
                this.gravity = dis.readInt();
                this.bounceCount = dis.readInt();
                this.moves = dis.readInt();
                this.timer = dis.readInt();
                this.elapsed = dis.readInt();
                this.obstacleCount = (int)dis.readByte();
                // The counts come from the stored bytes, so the arrays are sized exactly to what
                // follows in the record.
                this.obstacles = new int[this.obstacleCount][3];

                for (int i = 0; i < this.obstacleCount; ++i) {
                    this.obstacles[i][0] = (int)dis.readShort();
                    this.obstacles[i][1] = (int)dis.readShort();
                    this.obstacles[i][2] = (int)dis.readByte();
                }
                this.switchCount = (int)dis.readByte();
                this.switchCells = new short[this.switchCount][2];
                this.switchTargets = new short[this.switchCount][2];
                for (int i = 0; i < this.switchCount; ++i) {
                    this.switchCells[i][0] = dis.readShort();
                    this.switchCells[i][1] = dis.readShort();
                    this.switchTargets[i][0] = dis.readShort();
                    this.switchTargets[i][1] = dis.readShort();
                }
            } else {
                records.addRecord(levelBytes, 0, levelBytes.length);
                records.addRecord(scoreBytes, 0, scoreBytes.length);
                records.addRecord(stateBytes, 0, stateBytes.length);
            }

            // Reached only when every read succeeded; on any exception the catch below swallows
            // it, fields set before the failure keep their new values and the rest keep their
            // defaults.
            records.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the bytes of one record (1 unlocked levels, 2 best score, 3 game snapshot) in memory
     * first, then opens the store and replaces that record whole; an unknown id writes an empty
     * record.
     */
    public void saveRecord(int recordId) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);

        try {
            // Record 3 layout: a mode byte (1 = playing, 2 = stats screen shown),
            // four canvas bytes, fourteen ints of canvas and ball state,
            // a byte count of obstacle cells, each as two shorts and a byte,
            // then a byte count of moving objects, each as four shorts.
            switch (recordId) {
                case 1:
                    dos.writeByte(this.unlockedLevels);
                    break;
                case 2:
                    dos.writeInt(this.highScore);
                    break;
                case 3:
                    // Mode stays 0 for any state other than 1 or 5, so a later launch offers no
                    // resume.
                    byte mode = 0;
                    if (this.state == 1) {
                        mode = 1;
                    } else if (this.state == 5) {
                        mode = 2;
                    }
                    dos.writeByte(mode);
                    dos.writeByte(this.canvas.world);
                    dos.writeByte(this.canvas.stage);
                    dos.writeByte(((GameCanvas)this.canvas).currentLevel);
                    dos.writeByte(this.canvas.ball.radius);
                    dos.writeInt(this.canvas.score);
                    dos.writeInt(((GameCanvas)this.canvas).remainingTime);
                    dos.writeInt(((GameCanvas)this.canvas).totalBounces);
                    dos.writeInt(this.canvas.ball.x);
                    dos.writeInt(this.canvas.ball.y);
                    dos.writeInt(this.canvas.ball.velX);
                    dos.writeInt(this.canvas.ball.velY);
                    dos.writeInt(this.canvas.ball.bounces);
                    dos.writeInt(this.canvas.ball.friction);
                    dos.writeInt(this.canvas.ball.drag);
                    dos.writeInt(this.canvas.ball.hits);
                    dos.writeInt(this.canvas.ball.misses);
                    dos.writeInt(this.canvas.ball.bestBounces);
                    dos.writeInt(this.canvas.ball.lastBounce);

                    // Obstacles: scan grid for obstacle cell types
                    int obstacleCount = 0;
                    // Scratch table of {row, column, type} for up to 50 matching cells.
                    int[][] obstacles = new int[50][3];
                    for (int ci = 0; ci < ((GameCanvas)this.canvas).rowCount; ++ci) {
                        for (int col = 0; col < ((GameCanvas)this.canvas).columnCount; ++col) {
                            // Clears bits 0x80 and 0x40 before comparing, so cells that differ
                            // only in those bits count as the same type.
                            byte cellVal = (byte)(((GameCanvas)this.canvas).cells[ci][col] & 65407 & -65);
                            if (cellVal == 7 || cellVal == 29 || cellVal == 13 || cellVal == 14 ||
                                cellVal == 21 || cellVal == 22 || cellVal == 15 || cellVal == 16 ||
                                cellVal == 23 || cellVal == 24) {
                                obstacles[obstacleCount][0] = (int)ci;
                                obstacles[obstacleCount][1] = (int)col;
                                obstacles[obstacleCount][2] = (int)cellVal;
                                ++obstacleCount;
                            }
                        }
                    }
                    // The count goes first so loadRecords knows how many triples to read.
                    dos.writeByte(obstacleCount);
                    for (int i = 0; i < obstacleCount; ++i) {
                        dos.writeShort(obstacles[i][0]);
                        dos.writeShort(obstacles[i][1]);
                        dos.writeByte(obstacles[i][2]);
                    }
                    obstacles = null;

                    // Moving objects
                    dos.writeByte(((GameCanvas)this.canvas).movingCount);
                    for (int i = 0; i < ((GameCanvas)this.canvas).movingCount; ++i) {
                        dos.writeShort(((GameCanvas)this.canvas).movingPositions[i][0]);
                        dos.writeShort(((GameCanvas)this.canvas).movingPositions[i][1]);
                        dos.writeShort(((GameCanvas)this.canvas).movingVelocities[i][0]);
                        dos.writeShort(((GameCanvas)this.canvas).movingVelocities[i][1]);
                    }
                    break;
            }

            RecordStore records = RecordStore.openRecordStore("bounceRMS", true);
            // setRecord needs the record to exist; loadRecords creates ids 1 to 3 on first run.
            records.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
            records.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves each improvement at once; unlocked levels are capped at 11, so currentLevel 12 with 11
     * unlocked still stores 11. lastScore is always refreshed for the result and stats forms.
     */
    public void updateProgress() {
        if (((GameCanvas)this.canvas).currentLevel > this.unlockedLevels) {
            this.unlockedLevels = Math.min(((GameCanvas)this.canvas).currentLevel, 11);
            this.saveRecord(1);
        }

        if (this.canvas.score > this.highScore) {
            this.highScore = this.canvas.score;
            this.newBest = true;
            this.saveRecord(2);
        }

        this.lastScore = this.canvas.score;
    }

    public void finishLevel(boolean success) {
        // Mode 0 drops any saved game, so the menu stops offering resume once the level ends.
        this.state = 3;
        this.mode = 0;
        this.canvas.playing = false;
        this.showResult(success);
    }
}
