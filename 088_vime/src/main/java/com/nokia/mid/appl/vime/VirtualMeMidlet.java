/*
 * Runs the game as a state machine of integer states. setState first calls cleanupState to free
 * what the outgoing state loaded, then shows the canvas and resets initState so updateState
 * rebuilds resources lazily on the next tick. updateState, paintScreen and the key handlers all
 * dispatch on the same state value, to the stage for 101, 109 and 110 and to gameScreen for menu,
 * medal and result states. writeState and readState save and restore stats, level, score, lives,
 * timer and stage cells so a game can be resumed through state 108. Static helpers load, recolour
 * and draw framed images kept in the shared images cache.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class VirtualMeMidlet extends NGameMidlet implements CommandListener {

    /**
     * State that onShow passes to setState when it leaves a pause.
     */
    int pendingState = -1;
    boolean paused = false;
    /**
     * Set once a game begins; it adds the resume entry at the top of the menu and is the first
     * value writeState stores.
     */
    static boolean gameStarted = false;
    static GameScreen gameScreen = null;
    static Stage stage = null;
    /**
     * Passed to stage.setup as level + 1, so the default 5 sets up level 6; stored as a single
     * byte.
     */
    static int level = 5;
    /**
     * Score, lives and timer read back by readState and applied by state 108 when a game is
     * resumed.
     */
    static int savedScore = 0;
    static int savedLives = 0;
    static int savedTimer = 0;
    /**
     * Last state seen by updateState other than 10; state 108 returns to it and writeState stores
     * it.
     */
    static int previousState;
    /**
     * Number of stage cells saved; readState treats 0 as "no cells stored".
     */
    static byte savedDataSize = 0;
    static byte[] savedData;
    /**
     * While above zero, paintScreen draws only the snow pattern and both key handlers drop input.
     */
    public static int lockCount = 0;
    static Form infoForm;
    static Command okCommand;
    static Command backCommand;
    /**
     * Frame counter of paintSnow, cycling from 0 to 15.
     */
    static int animFrame = 0;



    public VirtualMeMidlet() {

        stage = new Stage(this);
    }

    public GameCanvas createCanvas(){
        gameScreen = new GameScreen(this);
        return super.createCanvas();
    }

    /**
     * Switches state under the instance lock and does the entry work for the new state; it must
     * run before any tick of that state, because it is what resets initState.
     */
    public static void setState(int newState) {
        synchronized (instance) {
            // Requesting the current state again does nothing, so neither cleanup nor a resource
            // reset happens.
            if (newState != state) {
                // Runs while state still holds the old value, because cleanupState decides what to
                // free from it.
                cleanupState(newState);

                int oldState = state;
                state = newState;

                switch (state) {
                    // With no lives left the losing result is shown. Otherwise the phase is
                    // recomputed: a changed phase goes to 107, an unchanged one straight to 105.
                    // The nested setState call re-enters this same lock, which Java monitors
                    // allow.
                    case 104:
                        if (Stage.lives <= 0) {
                            int score = stage.getScore();
                            boolean highscore = isHighScore(score);
                            gameScreen.showResult(false, highscore, score);
                            display.setCurrent(canvas);
                            instance.setTickDelay(100L);
                            instance.setPaused(false);
                            GameScreen.failSound.play(1);
                        } else {
                            int lifeTimer = GameScreen.currentPhase;
                            GameScreen.currentPhase = GameScreen.computePhase();
                            if (lifeTimer != GameScreen.currentPhase) {
                                GameScreen.applyPhase(GameScreen.currentPhase);
                                setState(107);
                            } else {
                                setState(105);
                            }
                        }
                        break;
                    // Winning result; the success sound plays only when the score is a high score,
                    // the fail sound otherwise.
                    case 111:
                        int score = stage.getScore();
                        boolean highscore = isHighScore(score);
                        gameScreen.showResult(true, highscore, score);
                        display.setCurrent(canvas);
                        instance.setTickDelay(100L);
                        instance.setPaused(false);
                        if (highscore) {
                            GameScreen.successSound.play(1);
                        } else {
                            GameScreen.failSound.play(1);
                        }
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 105:
                    case 106:
                    case 108:
                        // Setting initState to 0 makes updateState redo this state's one-time
                        // setup on its next tick.
                        instance.initState = 0;

                        ((VirtualMeMidlet) instance).clearCache();

                        display.setCurrent(canvas);
                        instance.setTickDelay(100L);
                        instance.setPaused(false);
                        break;
                    case 107:
                        ((VirtualMeMidlet) instance).clearCache();

                        display.setCurrent(canvas);
                        instance.setTickDelay(100L);
                        instance.setPaused(false);
                        // Entering 107 restarts the GameScreen clock.
                        GameScreen.startTime = NGameMidlet.currentTime();
                        GameScreen.successSound.play(1);
                        break;
                }
            }
        }
    }

    /**
     * Frees what the current, outgoing state loaded; newState matters only when leaving 101.
     */
    static void cleanupState(int newState) {
        synchronized (instance) {
            switch (state) {
                case 101:

                    // Going from 101 to 109 or 110 keeps the stage loaded, since updateState keeps
                    // updating the same stage there; those two states release it when they are
                    // left.
                    if (newState != 109 && newState != 110) {
                        Stage.release();
                    }
                    break;
                case 102:
                    System.gc();
                    break;
                case 103:
                    // Leaving 103 drops its images and zeroes the make cursor, scroll and page, so
                    // the next visit starts from the first entry.
                    images.remove("smallarrow");
                    if (Stage.imageKey != null) {
                        images.remove(Stage.imageKey);
                    }
                    images.remove("makebracket");
                    images.remove("/taskbar.png");
                    images.remove("makeicon");
                    Stage.makeData = null;
                    Stage.imageKey = null;
                    GameScreen.makeCursor = 0;
                    GameScreen.makeScroll = 0;
                    GameScreen.makePage = 0;
                    break;
                case 110:
                case 109:
                    Stage.release();
                    break;
                case 105:
                    images.remove("uibg");
                    images.remove("uibracket");
                    images.remove("activicons");
                    System.gc();
                    break;
                case 106:

                    images.remove("uibracket");
                    images.remove("roundbg");
                    images.remove("medals");
                    System.gc();
                    break;
            }
        }
    }

    protected String getTitle() {
        return Texts.get(0);
    }

    protected String getPlayLabel() {
        return Texts.get(5);
    }

    protected String getHelpLabel() {
        return Texts.get(6);
    }

    protected void fillMenu() {
        // Each insert goes to index 0, so the items end up from top to bottom as Texts 4 (only
        // when gameStarted), then 14, 10 and 12.
        while (menu.size() != 0) {
            menu.delete(0);
        }
        menu.insert(0, Texts.get(12), null);
        menu.insert(0, Texts.get(10), null);
        menu.insert(0, Texts.get(14), null);
        if (gameStarted) {
            menu.insert(0, Texts.get(4), null);
        }
    }

    protected String getAboutText() {
        return Texts.get(13);
    }

    protected String getKeyHints() {
        // Fills format 1 with the device's key names for the Canvas game actions UP, DOWN, LEFT,
        // RIGHT, FIRE and GAME_A, repeating some so the text can name them more than once.
        return Texts.format(1, new String[] {
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(1)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(6)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(8)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(9)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(1)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(6)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(2)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(5)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(8)),
                ((Canvas) canvas).getKeyName(((Canvas) canvas).getKeyCode(9))
        });
    }

    protected String getBackLabel() {
        return Texts.get(2);
    }

    protected String getHintText() {
        return Texts.get(11);
    }

    /**
     * The menu command rebuilds and shows the list, the exit command quits, and selections in the
     * menu or the confirmation form are handled below; every path ends with a collection request.
     */
    public void commandAction(Command c, Displayable d) {

        if (c == menuCommand) {
            fillMenu();

            display.setCurrent(menu);
            returnScreen = null;
        } else if (c == exitCommand) {
            exitApp();
        } else if (d == menu) {
            int i = menu.getSelectedIndex();
            // the first entry only exists while a game is running
            if (gameStarted) {
                i--;
            }

            // Index -1 is the resume entry and enters state 108. 0 starts a game, first asking for
            // confirmation through infoForm when one is already running. 1 shows text and 2 shows
            // options.
            switch (i) {
                case -1:
                    display.setCurrent(canvas);
                    setState(108);
                    break;
                case 0:
                    if (gameStarted) {
                        createInfoForm();
                        display.setCurrent(infoForm);
                    } else {
                        display.setCurrent(canvas);
                        gameStarted = true;
                        resetGame();
                        setState(105);
                    }
                    break;
                case 1:
                    showText(getPlayLabel());
                    break;
                case 2:
                    showOptions();
                    break;
                default:
                    exitApp();
                    break;
            }
        } else if (d == infoForm) {
            // The form is used once: its listener and references are dropped so it can be
            // collected. OK starts a fresh game; any other command returns to state 10 unpaused.
            infoForm.setCommandListener(null);
            infoForm = null;
            if (c == okCommand) {
                display.setCurrent(canvas);
                gameStarted = true;
                resetGame();
                setState(105);
            } else {
                setState(10);
                setPaused(false);
            }
            okCommand = null;
            backCommand = null;
        }


        System.gc();
    }

    void createInfoForm() {
        infoForm = new Form(Texts.get(0));
        infoForm.append(Texts.get(19));
        okCommand = new Command(Texts.get(16), Command.OK, 1);
        backCommand = new Command(Texts.get(2), Command.CANCEL, 2);
        infoForm.addCommand(okCommand);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
    }

    void resetGame() {
        // Twenty medal slots with every fourth one (0, 4, 8, 12, 16) set to 1; they are saved as
        // soon as they are built.
        Stage.medals = new byte[20];

        Stage.medals[0] = 1;
        Stage.medals[4] = 1;
        Stage.medals[8] = 1;
        Stage.medals[12] = 1;
        Stage.medals[16] = 1;

        saveRecord("RECORD_ID_MEDALS", Stage.medals);

        // The phase is recomputed and applied for the fresh game, then stats are cleared and
        // lives, level and difficulty go back to 5, 5 and 0.
        GameScreen.currentPhase = GameScreen.computePhase();
        GameScreen.applyPhase(GameScreen.currentPhase);
        GameScreen.resetStats();
        GameScreen.lastResult = null;
        Stage.lives = 5;
        level = 5;
        GameScreen.difficulty = 0;

        System.gc();

    }

    /**
     * Drops both screen images, so GameCanvas.paint falls back to drawing live through
     * paintScreen.
     */
    void clearCache() {
        cachedScreen = null;
        super.screenImage = null;

        System.gc();
    }

    /**
     * Called once per tick. Each interactive state does its one-time setup under the lock while
     * initState is 0 and then sets it to 1. It then advances its screen or stage and asks for a
     * repaint.
     */
    public void updateState() {
        switch (state) {
            case 105:

                synchronized (this) {
                    if (initState == 0) {
                        GameScreen.prepareResources();

                        gameScreen.initMenuScreen();
                        initState = 1;
                    }
                    gameScreen.update();
                }
                requestRepaint();
                break;
            case 106:

                synchronized (this) {
                    if (initState == 0) {
                        GameScreen.prepareResources();
                        gameScreen.initMedalScreen();
                        initState = 1;
                    }
                    gameScreen.update();
                }

                requestRepaint();
                break;
            case 101:
            case 109:
            case 110:

                synchronized (this) {
                    if (initState == 0) {
                        GameScreen.prepareResources();
                        stage.init();
                        stage.setup(level + 1, GameScreen.difficulty);
                        // Allocates savedData with one byte per stage cell, which the resume in
                        // state 108 copies back from.
                        savedData = new byte[Stage.cells.length];
                        savedDataSize = (byte) Stage.cells.length;
                        initState = 1;

                    }
                    stage.update();
                }
                requestRepaint();

                break;
            case 102:
            case 103:
                synchronized (this) {
                    if (initState == 0) {
                        GameScreen.prepareResources();
                        initState = 1;
                    }
                    gameScreen.update();
                }
                requestRepaint();
                break;
            case 104:
            case 111:
            case 107:
                gameScreen.update();

                requestRepaint();
                break;
            // Resuming a finished game (previousState 111) goes back to the menu. A stage state
            // rebuilds the stage and restores score, timer and cells from the saved values. Any
            // other state is entered again through setState.
            case 108:

                if(previousState == 111){
                    setState(105);
                }else {
                    switch (previousState) {
                        case 101:
                        case 109:
                        case 110: {

                            synchronized (this) {

                                GameScreen.prepareResources();
                                stage.init();
                                stage.setup(level + 1, GameScreen.difficulty);

                                Stage.score = savedScore;
                                Stage.timer = savedTimer;

                                for (int i = 0; i < Stage.cells.length; i++) {
                                    Stage.cells[i] = savedData[i];
                                }

                                savedDataSize = (byte) Stage.cells.length;
                                // Assigned directly rather than through setState, because setState
                                // would reset initState to 0 and set the stage up again, wiping
                                // the cells just restored.
                                state = previousState;

                                initState = 1;
                                showMessage(Texts.get(18), Texts.get(3));
                            }

                            break;
                        }

                        default:
                            synchronized (this) {
                                initState = 0;
                                setState(previousState);
                            }
                            break;
                    }
                }
                    // Runs on every exit from 108, the 111 case included, so lives always come
                    // from savedLives.
                    Stage.lives = savedLives;
                    break;


        }
        // State 10 is skipped, so previousState keeps the state that was active before onHide or
        // the menu switched to 10.
        if (state != 10) {
            previousState = state;
        }
    }

    public void paintScreen(Graphics g) {

        // While locked, only the moving snow is drawn.
        if (lockCount > 0) {
            paintSnow(g);
            return;
        }

        switch (state) {
            case 101:
            case 109:
            case 110:
                stage.paint(g);
                break;

            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 111:
                gameScreen.paint(g);
                break;
        }

    }

    /**
     * Fills the screen and draws three white bands moving down and three moving up, in
     * centre-relative coordinates. For example, frame 4 on a 160-pixel-high screen puts the
     * downward bands at 160*4/16 - 80 = -40. These are jittered by random.nextInt() % 32 (-31 to
     * 31) and are 1 to 4 pixels high. The upward bands use frame 11 (160*11/16 - 80 = 30) and are
     * 1 to 8 pixels high.
     */
    public static void paintSnow(Graphics g) {
        animFrame++;
        if (animFrame >= 16) {
            animFrame = 0;
        }
        instance.fillBackground(g, 0x9999FF);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 3; i++) {
            g.fillRect(-screenWidth / 2, screenHeight * animFrame / 16 - screenHeight / 2 + (random.nextInt() % 32), screenWidth, (random.nextInt() & 0x03) + 1);
        }
        int reverseFrame = 15 - animFrame;
        for (int i = 0; i < 3; i++) {
            g.fillRect(-screenWidth / 2, screenHeight * reverseFrame / 16 - screenHeight / 2 + (random.nextInt() % 3), screenWidth, (random.nextInt() & 0x07) + 1);
        }

    }

    /**
     * Reads fields in exactly the order writeState writes them; any other marker leaves the stored
     * values alone and only clears gameStarted.
     */
    public void readState(DataInputStream d) throws Exception {

        // -8 marks a stored game state
        if (d.readShort() == -8)
        {
            // The 0xfff8 that writeState stores reads back as the signed short -8.
            synchronized (this) {
                gameStarted = d.readBoolean();
                previousState = d.readInt();
                for (int i = 0; i < GameScreen.statCount; i++) {
                    GameScreen.stats[i] = d.readShort();
                }

                // Stats 9 and 12 are copied into Status as its main and side values.
                Status.mainStat = GameScreen.stats[9];
                Status.sideStat = GameScreen.stats[12];

                level = d.readByte();
                GameScreen.difficulty = d.readByte();
                GameScreen.progress = d.readByte();
                savedScore = d.readInt();
                savedLives = d.readByte();
                savedTimer = d.readInt();


                savedDataSize = d.readByte();
                // A count of 0 means no stage was saved; returning here leaves savedData as it
                // was.
                if (savedDataSize == 0) {
                    return;
                }

                savedData = new byte[savedDataSize];
                for (int i = 0; i < savedDataSize; i++) {
                    savedData[i] = d.readByte();
                }
            }
        } else {
            gameStarted = false;
        }
    }

    /**
     * Layout: marker short, started flag, previousState, statCount shorts, level, difficulty and
     * progress bytes, score int, lives byte, timer int, then a cell-count byte and one byte per
     * cell. A null cells array is written as count 0.
     */
    public void writeState(DataOutputStream d) throws Exception {
        synchronized (this) {
            d.writeShort(0xfff8);

            d.writeBoolean(gameStarted);
            d.writeInt(previousState);
            for (int i = 0; i < GameScreen.statCount; i++) {
                d.writeShort(GameScreen.stats[i]);
            }
            d.writeByte(level);
            d.writeByte(GameScreen.difficulty);
            d.writeByte(GameScreen.progress);
            d.writeInt(Stage.score);
            d.writeByte(Stage.lives);
            d.writeInt(Stage.timer);

            if (Stage.cells != null) {
                d.writeByte(Stage.cells.length);
                for (int i = 0; i < Stage.cells.length; i++)
                    d.writeByte((int) Stage.cells[i]);
            } else {
                d.writeByte(0);
            }

        }
    }

    /**
     * While soft keys are shown, codes -7 and -6 go to onSoftKey as 10 and 0 in every state. Other
     * keys reach the stage only in 101 and gameScreen in 102, 103, 105 and 106, so 109, 110 and
     * the result states ignore keys.
     */
    protected void handleKeyPressed(int keyCode) {
        if (lockCount > 0) {
            return;
        }

        if (softKeyMode != 0) {
            switch (keyCode) {
                case -7:
                    instance.onSoftKey(10);
                    return;
                case -6:
                    instance.onSoftKey(0);
                    return;
            }
        }
        switch (state) {
            case 101:
                stage.pressKey(keyCode);
                break;
            case 102:
            case 103:
            case 105:
            case 106:
                gameScreen.pressKey(keyCode);

                break;
        }

    }

    /**
     * Releases reach only gameScreen; the stage never gets release events.
     */
    protected void handleKeyReleased(int keyCode) {
        if (lockCount > 0) {
            return;
        }

        switch (state) {
            case 102:
            case 103:
            case 105:
            case 106:
                gameScreen.releaseKey(keyCode);
                break;
        }

    }

    /**
     * 0 is treated as "no change" and ignored.
     */
    public void onStateChange(int i) {
        if (i == 0) {
            return;
        }
        setState(i);
    }

    /**
     * Builds a cached image under name from the file named by that setting, replacing any earlier
     * entry.
     */
    public static void loadImage(String name, int width, int height, int alpha0, int alpha1) {
        images.remove(name);
        String fileName = getSetting(name, "");
        int offset = -1;
        // a "#n" suffix splits the frames over files of n frames each
        if ((offset = fileName.indexOf("#")) >= 0) {
            try {
                // With a setting of "x#4" and alpha0 5: total is 4, the file is "x2.png", the
                // frame inside it is 1 and alpha1 becomes 4. A suffix that does not parse leaves
                // the name unchanged.
                int total = Integer.parseInt(fileName.substring(offset + 1));
                fileName = fileName.substring(0, offset) + (((int) (alpha0 / total)) + 1) + ".png";


                alpha1 = total;
                alpha0 = alpha0 % total;
            } catch (Exception ex) {
                offset = -1;
            }
        }


        preloadImage(fileName);

        // Blank image of the requested size. An alpha1 above zero copies with drawFrame using
        // alpha1 as the frame count; otherwise drawRegion copies with alpha0.
        Image newImg = DirectUtils.createImage(width, height, 0);
        if (alpha1 > 0)
            drawFrame(newImg.getGraphics(), fileName, 0, 0, alpha0, alpha1, 20);
        else
            drawRegion(newImg.getGraphics(), fileName, 0, 0, width, height, alpha0, 20);

        // The source file's cache entry is dropped once copied, leaving only the composed image
        // under name.
        images.remove(fileName);
        images.remove(name);
        images.put(name, newImg);
    }

    /**
     * Cuts one column out of a horizontal strip; a width or height of 0 takes the whole strip's
     * size.
     */
    private static Image loadFileImage(String fileName, int width, int height, int alpha) {
        Image titleImg;
        try {

            Image sprites = Image.createImage(fileName);
            if (width == 0) {
                width = sprites.getWidth();
            }
            if (height == 0) {
                height = sprites.getHeight();
            }
            titleImg = DirectUtils.createImage(width, height, 0);
            // Column alpha starts at alpha * width: with width 16 and alpha 3, copying begins at
            // source x 48.
            drawImageRegion(titleImg.getGraphics(), sprites, 0, 0, width, height, alpha * width, 0, 20);
            sprites = null;
        } catch (Exception ex) {
            // Any failure, such as a missing resource, gives null.
            titleImg = null;
        }
        return titleImg;
    }

    /**
     * Like loadImage, but decodes the file directly, recolours it with baseColor and stores it
     * under nameCache. The "#n" suffix picks the file and frame the same way, without a frame
     * count.
     */
    static void cacheImage(String fileName, int width, int height, int alpha0, short baseColor, String nameCache) {

        images.remove(nameCache);

        System.gc();
        String imgName = getSetting(fileName, "");
        int offset = -1;
        if ((offset = imgName.indexOf("#")) >= 0) {
            try {
                int total = Integer.parseInt(imgName.substring(offset + 1));
                imgName = imgName.substring(0, offset) + (((int) (alpha0 / total)) + 1) + ".png";
                alpha0 = alpha0 % total;
            } catch (Exception ex) {
                offset = -1;
            }
        }



        Image titleImg = loadFileImage(imgName, width, height, alpha0);
        if (titleImg != null) {
            if (width == 0) {
                width = titleImg.getWidth();
            }
            if (height == 0) {
                height = titleImg.getHeight();
            }
        }


        recolorImage(titleImg, baseColor);
        images.put(nameCache, titleImg);
    }

    /**
     * Walks the image one row at a time in GameScreen.pixelFormat and replaces each pixel equal to
     * 240 with compColor.
     */
    public static void recolorImage(Image img, short compColor) {
        int width = img.getWidth();
        int height = img.getHeight();
        short[] data = new short[width];
        Graphics ig = img.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(ig);
        for (int i = 0; i < height; i++) {
            dg.getPixels(data, 0, width, 0, i, width, 1, GameScreen.pixelFormat);
            for (int z = 0; z < width; z++) {
                // pixels of value 240 are placeholders for the given colour
                if (data[z] == 240) {
                    data[z] = compColor;
                    // Writes back only the changed pixel: offset z in the row buffer, one pixel
                    // drawn at (z, i).
                    dg.drawPixels(data, true, z, width, z, i, 1, 1, 0, GameScreen.pixelFormat);
                }
            }
        }
        data = null;
        ig = null;
        System.gc();
    }

    /**
     * Draws nothing when nameCache is not in the cache.
     */
    public static void drawCachedImage(Graphics g, String nameCache, int x, int y, int w, int h) {
        Image cacheTemp = (Image) images.get(nameCache);
        if (cacheTemp == null) {
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(cacheTemp, x, y, w, h);
        cacheTemp = null;
    }

    /**
     * Draws frame number frame of a grid sheet of width-by-height cells. Only that cell shows,
     * because the clip is narrowed to it while the whole sheet is drawn offset by the cell's
     * position.
     */
    public static void drawFrameImage(Graphics g, String nameCache, int x, int y, int width, int height, int frame, int anchor, int transform) {

        Image cacheTemp = (Image) images.get(nameCache);
        if (cacheTemp == null) {
            return;
        }
        // Frames run left to right, then down. For a 64-pixel-wide sheet with width 16 there are 4
        // columns, so frame 5 is column 1, row 1, drawn from (16, 16).
        int frameCountX = cacheTemp.getWidth() / width;
        if (frameCountX < 1) frameCountX = 1;

        int frameNum = frame % frameCountX;
        int frameNumY = frame / frameCountX;

        // A rotation or flip mirrors the cell index so the wanted frame stays in place once the
        // sheet is transformed. A 90 or 270 degree turn also swaps width and height and counts
        // columns along the sheet's height.
        switch (transform & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL)) {
            case DirectGraphics.ROTATE_180:
                frameNum = (frameCountX - frameNum - 1);
                frameNumY = (cacheTemp.getHeight() / height - frameNumY - 1);
                break;

            case DirectGraphics.ROTATE_90:
                int temp = frameNumY;
                frameNumY = (frameCountX - frameNum - 1);
                frameNum = (temp);

                temp = width;
                width = height;
                height = temp;
                frameCountX = cacheTemp.getHeight() / width;
                break;
            case DirectGraphics.ROTATE_270:
                temp = (cacheTemp.getHeight() / height - frameNumY - 1);
                frameNumY = frameNum;
                frameNum = temp;

                temp = width;
                width = height;
                height = temp;
                frameCountX = cacheTemp.getHeight() / width;
                break;
        }

        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            frameNum = (frameCountX - frameNum - 1);
        }
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
            frameNumY = (cacheTemp.getHeight() / height - frameNumY - 1);
        }
        int newX = frameNum * width;
        int newY = frameNumY * height;
        int xt = g.getClipX();
        int yt = g.getClipY();
        int wt = g.getClipWidth();
        int ht = g.getClipHeight();

        // Converts the anchor to a top-left position using the possibly swapped cell size.
        if ((anchor & Graphics.RIGHT) != 0) {
            x = x - width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = x - (width >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = y - (height >> 1);
        }

        // The clip is restored afterwards, so callers keep their own clip.
        g.setClip(x, y, width, height);

        DirectUtils.getDirectGraphics(g).drawImage(cacheTemp, x - newX, y - newY, 20, transform);
        g.setClip(xt, yt, wt, ht);

        cacheTemp = null;
    }

    /**
     * Splits s on ch into a k-long array. Only values followed by a separator are stored, so
     * "1,2,3," gives {1,2,3}, while "1,2,3" gives {1,2,0}. Unfilled slots and a null s give zeros,
     * and s must hold at most k separated values.
     */
    static short[] parseShortArray(String s, char ch, int k) {
        short[] arrof_short = new short[k];
        if (s == null) {
            return arrof_short;
        }
        StringBuffer stringbuffer = new StringBuffer();
        int q = s.length();
        int i = 0;

        for (int j = 0; j < q; j++) {
            char c = s.charAt(j);
            if (c == ch) {
                String s1 = stringbuffer.toString();

                s1 = s1.trim();
                arrof_short[i++] = (short) Integer.parseInt(s1);
                stringbuffer.setLength(0);
            } else {
                stringbuffer.append(c);
            }
        }
        stringbuffer = null;
        s = null;
        return arrof_short;
    }

    /**
     * When not paused, drops the GameScreen buffer and moves to state 10 unless the state is
     * already 10 or 11; the last game state stays in previousState.
     */
    public void onHide() {
        super.onHide();
        if (paused)
            return;

        GameScreen.bufferImage = null;
        if (state != 10 && state != 11) {

            setState(10);
        }
    }

    /**
     * Leaves a pause by unpausing and entering pendingState.
     */
    public void onShow() {
        if (paused) {
            paused = false;
            setPaused(false);
            setState(pendingState);
        }
    }

}
