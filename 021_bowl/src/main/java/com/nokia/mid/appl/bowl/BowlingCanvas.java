/*
 * Runs the bowling game: a full-screen canvas that paints every screen and drives play from its
 * own thread, plus the menus, the instructions form and the exit alert. The thread started by the
 * constructor waits until the canvas is shown, loads resources while painting a logo or loading
 * bar, shows the title, then loops forever, repainting and sleeping for `frameDelay` milliseconds.
 * Play is a two-level state machine: `state` picks the screen and `subState` the phase of a ball.
 * Both `keyPressed` and `paintGameState` (called from `paint`) advance `subState`. Index 0 of the
 * pin arrays is the ball and indices 1 to 10 are the pins, moved by a fixed-point collision model
 * once the ball reaches them.
 */
package com.nokia.mid.appl.bowl;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class BowlingCanvas extends FullCanvas implements Runnable, CommandListener {

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Used only for the title text and loading bar drawn by `paintIntro`.
     */
    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Layout of pins 1 to 10, read at index pin-1. `resetPins` multiplies both by 16, so pin 1
     * starts at (0, 48) nearest the ball and pin 7 at (-48, 0) in the back row.
     */
    protected static final int[] pinColumn = {
        0, -1, 1, -2, 0, 2, -3, -1, 1, 3
    };
    protected static final int[] pinRow = {
        3, 2, 2, 1, 1, 1, 0, 0, 0, 0
    };
    /**
     * Offsets of the standing-pin dots in the small diagram drawn by `paintPinMarkers`. They equal
     * `pinColumn` times 3 and `pinRow` times 5, so pin 10 is at (9, 0).
     */
    protected static final int[] markerX = {
        0, -3, 3, -6, 0, 6, -9, -3, 3, 9
    };
    protected static final int[] markerY = {
        15, 10, 10, 5, 5, 5, 0, 0, 0, 0
    };

    protected static byte[] buffer = new byte[4];

    protected static final String[] mainMenuItems = new String[]{
        Bowling.continueText, Bowling.newGameText, Bowling.topScoresText, Bowling.instructionsText
    };
    
    protected static final String[] pauseMenuItems = new String[]{
        Bowling.newGameText, Bowling.topScoresText, Bowling.instructionsText
    };
    int introTicks;
    protected int frameDelay;
    protected boolean actionPressed;
    protected int swingTicks;
    protected int menuIndex;
    protected int aimOffset;

    protected int spinValue;
    protected int spinDelta;
    protected boolean spinReverse;
    protected int spinPhase;

    protected boolean meterDown;
    protected int meterLevel;
    protected int meterPower;

    protected int ballX;
    protected int rollTicks;
    protected int ballScreenX;
    protected int ballScreenY;
    protected int resultStep;
    /**
     * Distance left to the pins at each roll tick, indexed by `rollTicks` 0 to 21. It shrinks from
     * 53 to 0 and sets both the ball's screen row and its perspective scale in `advanceRoll`.
     */
    private static final int[] rollDistances = new int[]{
        0x35, 0x31, 0x2d, 0x29, 0x25, 0x22, 0x1f, 0x1c, 0x19, 0x16, 0x13,
        0x11, 0xf, 0xd, 0xb, 0x9, 0x7, 0x5, 0x3, 0x2, 1, 0
    };

    // Converts a fixed-point value (1024 = one unit) to whole units, rounding half away from zero.
    private static int toPixels(int i) {
        // Example: 1536 gives (1536 + 512) / 1024 = 2, -1536 gives -2048 / 1024 = -2, and 511
        // gives 0, so speeds under half a unit do not move a pin.
        if (i < 0) {
            return (i - 512) / 1024;
        } else {
            return (i + 512) / 1024;
        }
    }
    /**
     * Per-object arrays, with slot 0 for the ball and slots 1 to 10 for pins. `pinKnocked` marks
     * pins cleared by an earlier ball of the frame, which are no longer drawn or collided.
     * `pinHit` marks anything touched during the current ball. Positions are lane units;
     * velocities are fixed point, 1024 per unit per tick. `pinFrames` holds sprite frames 0 to 8,
     * where 4 is upright and 0 and 8 are fully fallen.
     */
    protected boolean[] pinKnocked = new boolean[11];
    protected boolean[] pinHit = new boolean[11];
    protected int[] pinX = new int[11];
    protected int[] pinY = new int[11];
    protected int[] pinVelX = new int[11];
    protected int[] pinVelY = new int[11];
    protected int[] pinFrames = new int[11];
    /**
     * Screen selector: 1 shows the logo, 2 the loading bar, 3 the title, 5 play, and 6 means a
     * menu or form is on the display, so the loop only idles.
     */
    protected int state;
    /**
     * Phase of the current ball during play. 0 prepares it, 1 and 2 animate the arrow, and 3 and 4
     * are aim, spin and power input. 5 rolls the ball and 6 runs the pin physics. 7 and 8 show the
     * score, and 9 and 10 animate the arrow before the next ball.
     */
    protected int subState;
    protected final Command backCommand = new Command(Bowling.backText, Command.BACK, 0);
    protected final Command exitCommand = new Command(Bowling.exitText, Command.BACK, 0);
    protected boolean gameStarted;
    protected Display display;
    protected Random random = new Random();
    protected Bowling midlet;
    protected ThrowManager throwManager;
    protected SoundPlayer soundPlayer;
    protected List mainMenu;
    protected List optionsMenu;
    /**
     * When true, menus come from `optionsMenu`, whose first entry is Continue. It is set on a new
     * game and cleared when a finished game returns to the menu.
     */
    private boolean fromOptions = false;
    protected Image background;
    protected Image etc2Image;
    protected Image titleImage;
    protected Image ballsImage;
    protected Image chaImage;
    protected Image pinStateImage;
    protected Image[] pinImages = new Image[9];
    protected Image[] spinImages = new Image[9];
    protected Image miscImage;
    protected Image logoImage;
    protected Image turkeyImage;
    /**
     * Set in `prepareNextBall` and cleared by the loop after it plays sound 7 on the first roll
     * tick, so that sound plays once per ball.
     */
    protected static boolean strikeSoundPending;
    /**
     * Counts every `paintIntro` call. Each `loadImage` forces a repaint, so this drives the width
     * of the loading bar.
     */
    protected int loadCount = 0;
    /**
     * Ball sprite edge lengths from nearest (20) to farthest (7). `ballSpriteX` holds the running
     * sums, 0, 20, 37, 52, 63, 72, which are vertical offsets into `ballsImage` because callers
     * pass them as the y offset of `drawClippedImage`.
     */
    private static final int[] ballSizes = new int[]{
        20, 17, 15, 11, 9, 7
    };
    private static final int[] ballSpriteX = new int[]{
        0, 20, 20 + 17, 20 + 17 + 15, 20 + 17 + 15 + 11,
        20 + 17 + 15 + 11 + 9
    };
    /**
     * Indexed by `spinPhase` 0 to 8, these give the x offset and width of the fill drawn over the
     * slider frame. Phase 4 draws a 6-pixel mark at offset 19, and phases 0 and 8 draw 25-pixel
     * fills toward either side.
     */
    private static final int[] shadowOffsets = new int[]{
        0, 6, 10, 14, 19, 19, 19, 19, 19
    };
    private static final int[] sliderWidths = new int[]{
        25, 19, 15, 11, 6, 10, 14, 18, 25
    };

    /**
     * Only sets defaults and starts the game thread. Menus, sounds, scores and images are created
     * later in `run`, so callbacks must not run before that thread has set them up.
     */
    public BowlingCanvas(Bowling bowling) {
        new Command(Bowling.startText, Command.SCREEN, 0);
        frameDelay = 100;
        aimOffset = 0;
        spinValue = 0;
        spinDelta = 0;
        spinPhase = 4;
        meterPower = 240;
        ballX = 0;
        rollTicks = 0;
        ballScreenX = 0;
        ballScreenY = 0;
        resultStep = 0;

        midlet = bowling;
        display = Display.getDisplay(midlet);
        new Thread(this).start();
    }

    //<editor-fold defaultstate="collapsed" desc="Menus">   
    public List createMenu(String title[]) {
        // Type 3 is `List.IMPLICIT`, so choosing an entry fires the select command into
        // `commandAction`, which dispatches the chosen text.
        List menu = new List(Bowling.title, 3, title, (Image[]) null);
        menu.addCommand(exitCommand);
            menu.setCommandListener(this);
        
        return menu;
    }
    /**
     * With true, shows the exit alert for 5 seconds over this canvas and schedules an
     * `AlertDismissTask` 400 ms later. With false, only saves the scores through `throwManager`.
     */
    protected void showInfo(boolean showInfo) {
        if (showInfo) {
            Alert dialog = new Alert(null, Bowling.exitAlertText, null, AlertType.INFO);
            dialog.setTimeout(5000);
            display.setCurrent(dialog, this);
            AlertDismissTask task = new AlertDismissTask(this);
            new Timer().schedule(task, 400);
        } else {
            throwManager.saveScores();
        }
    }
    /**
     * Dispatches on which `Bowling` text constant was chosen. Any other value, including the null
     * sent when a form's back command fires, falls through to redisplaying the current menu.
     */
    protected void onMenuItem(String title) {

        if (title == Bowling.startText || title == Bowling.newGameText) {
            // Start game
            fromOptions = true;
            // New game: `startRollReset` puts the ball in phase 0 and clears the pins and the
            // score before the canvas is shown.
            state = 5;
            startRollReset();
            gameStarted = true;
            display.setCurrent(this);
        } else if (title == Bowling.continueText) {
            // Resume the current game

            state = 5;
            gameStarted = true;
            display.setCurrent(this);
        } else if (title == Bowling.instructionsText) {
            Form details = new Form(StringResources.get(10));
            details.append(StringResources.get(2));
            details.addCommand(backCommand);
            details.setCommandListener(this);
            display.setCurrent(details);
        } else if (title == Bowling.topScoresText) {
            ThrowManager scores = new ThrowManager(this);
            scores.showScores();
        } else if (title == Bowling.soundText) {
            //toggle sounds
            soundPlayer.toggleSound();
        } else if (title == Bowling.exitText) {
            showInfo(true);
        } else {
            showCurrentMenu();
            repaint();
        } // end else
    } // end onMenuItem
    /**
     * Picks between the two lists created in `run`. The one with Continue is used only while a
     * game is in progress.
     */
    private void showCurrentMenu() {
        if (fromOptions) {
            display.setCurrent(optionsMenu);
        } else {
            display.setCurrent(mainMenu);
        }
    }

    /**
     * Only the exit command is checked by identity. Any command from a `List` is treated as a
     * selection of its current entry, and any other command goes back to the menu.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == exitCommand) {
            showInfo(true);
        } else if (screen instanceof List) {
            List st = (List) screen;
            onMenuItem(st.getString(st.getSelectedIndex()));
        } else {
            onMenuItem( (String) null);
        }
    }    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Resource loading">
    protected void loadLogo() {
        try {
            logoImage = loadImage("/Image/0.png");
        } catch (Exception exception) {
            midlet.destroyApp(false);
            ((MIDlet) midlet).notifyDestroyed();
        }
    }

    /**
     * Each image goes through `loadImage`, which repaints first, so the loading bar grows as files
     * load. Sounds load last. An exception here destroys the MIDlet.
     */
    protected void loadImages() {
        try {
            background = loadImage("/Image/Bg.png");
            etc2Image = loadImage("/Image/Etc2.png");
            titleImage = loadImage("/Image/Title.png");
            ballsImage = loadImage("/Image/Balls.png");
            chaImage = loadImage("/Image/Cha2.png");
            pinStateImage = loadImage("/Image/Pinstate.png");

            int i;
            for (i = 0; i < 9; i++) {
                pinImages[i] = loadImage(new StringBuffer().append("/Image/Pin").append(i).append(".png").toString());
            }
            // Only the even spin frames 0, 2, 4, 6 and 8 come from files. Each odd index reuses
            // the image before it, so frame 5 shows the same picture as frame 4.
            for (i = 0; i < 9; i++) {
                if (i % 2 == 0) {
                    spinImages[i] = loadImage(new StringBuffer().append("/Image/spin").append(i).append(".png").toString());
                } else {
                    spinImages[i] = spinImages[i - 1];
                }
            }
            miscImage = loadImage("/Image/Etc.png");
            turkeyImage = loadImage("/Image/Turkey.png");



            soundPlayer.loadSounds();
        } catch (Exception exception) {
            midlet.destroyApp(false);
            ((MIDlet) midlet).notifyDestroyed();
        }
    }

    /**
     * Repaints and waits for the paint before loading, which advances `loadCount` and the bar. A
     * failed load returns null rather than throwing, so the caller's catch is not reached for that
     * image.
     */
    protected Image loadImage(String resource) {
        repaint();
        serviceRepaints();
        try {
            // Requests a collection before each image is created.
            System.gc();

            return Image.createImage(resource);
        } catch (Exception exception3) {
            return null;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Paint">
    protected void paintIntro(Graphics g) {
        if (state == 1) {
            fillBackground(g, 0);
            g.drawImage(logoImage, getWidth() / 2, (getHeight() - logoImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            int width2 = 80;
            // Example: 10 paints give 800 / 21 = 38 pixels of fill. From 21 paints on, the fill is
            // capped at the full 80.
            int width3 = (loadCount * 80) / 21;
            if (width3 > 80) {
                width3 = 80;
            }
            fillBackground(g, 0xffffff);
            g.setColor(0);
            g.setFont(defaultFont);
            g.drawString(Bowling.title, getWidth() / 2, getHeight() / 2 - 25, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(getWidth() / 2 - 40, getHeight() / 2 - 5, width2 - 1, 10);
            g.fillRect(getWidth() / 2 - 40, getHeight() / 2 - 5, width3, 11);
        }
        loadCount++;
    }

    // Shows the title screen and plays the intro sound.
    protected void startGame() {
        // State 3 makes the loop count `introTicks` and switch to the menu after more than 30
        // ticks, which a key press in `keyPressed` can cut short.
        state = 3;
        display.setCurrent(this);
        introTicks = 0;
        soundPlayer.stop();
        soundPlayer.play(0);
    }

    protected void paintTitle(Graphics g) {
        fillBackground(g, 0xffa200);
        g.drawImage(titleImage, 0, 0, 0x14);
    }

    /**
     * Game loop, which never returns. Setup runs in order: the canvas must be shown, the logo
     * loaded before state 1 paints it, and `throwManager`, `soundPlayer` and the menus created
     * before anything uses them. Each pass repaints and then sleeps `frameDelay` ms.
     */
    public void run() {
        // Polls every 100 ms until the canvas is on screen, so the repaints made while loading
        // become visible.
        do {
            sleep(100);
        } while (!isShown());
        loadLogo();
        state = 1;
        throwManager = new ThrowManager(this);
        soundPlayer = new SoundPlayer(this);
        // `mainMenu` gets the list without Continue and `optionsMenu` the list with it.
        // `showCurrentMenu` chooses between them.
        mainMenu = createMenu(pauseMenuItems);
        optionsMenu = createMenu(mainMenuItems);
        throwManager.loadRecords();
        loadImages();

        startGame();
        do {
            if (state == 3) {
                repaint();
                frameDelay = 100;
                introTicks++;
                if (introTicks > 30) {
                    state = 6;
                    showCurrentMenu();
                }
            } else if (state == 5) {
                // `paintGameState`, reached through this repaint, advances most of the phases. The
                // switch below only sets the pace and runs the roll and physics steps.
                repaint();
                switch (subState) {
                    default:
                        break;

                    case 0:
                        // Phase 0 is normally left during its own paint, but if the switch still
                        // sees 0 the pass waits a full second.
                        frameDelay = 1000;
                        break;

                    case 1:
                    case 2:
                    case 9:
                    case 10:
                        frameDelay = 100;
                        break;

                    case 3:
                        frameDelay = 90;
                        break;

                    case 4:
                        frameDelay = 500;
                        break;

                    // Rolling: moves the ball one tick down the lane with `advanceRoll`. The pins
                    // stay still until the ball reaches them.
                    case 5:
                        advanceRoll();
                        if (strikeSoundPending) {
                            soundPlayer.play(7);
                            strikeSoundPending = false;
                        }
                        // From roll tick 18 the ball becomes physics object 0 at y 64 with lane x
                        // `ballX`. Spin values -3 and -2 give a sideways speed of -`spinDelta`/4
                        // units plus a tiny random term. Spin -1 gives a random -1, 0 or +1 unit.
                        // Higher values give `spinDelta`/6 units; for example, `spinDelta` 8 gives
                        // 8192 / 6 = 1365.
                        if (rollTicks >= 18) {
                            pinX[0] = ballX;
                            pinY[0] = 64;
                            pinVelX[0] = spinValue < -1 ? ((-spinDelta * 1024) / 4 + Math.abs(random.nextInt()) % 3) - 1 : spinValue < 0 ? (Math.abs(random.nextInt()) % 3 - 1) * 1024 : spinDelta * 1024 / 6;
                            // Forward speed in fixed point is (7 - `spinValue`) / 2 units. Spin 2
                            // gives -2560 and spin -3 gives -5120, with negative meaning toward
                            // the pins.
                            pinVelY[0] = -(((7 - spinValue) * 1024) / 2);
                            subState = 6;
                        }
                        // Tick length falls as spin rises: spin -3 waits 180 ms and spin 2 waits
                        // 130 ms.
                        frameDelay = 150 - spinValue * 10;
                        break;

                    case 6:
                        advanceRoll();
                        updatePhysics();
                        // The ball is done once it leaves the lane sideways (|x| over 64) or
                        // passes beyond y -16. `updatePhysics` keeps the ball moving at least 2
                        // units per tick toward lower y, so this is always reached. The count
                        // passed to `addThrow` includes pins knocked by earlier balls of the
                        // frame.
                        if (pinX[0] < -64 || pinX[0] > 64 || pinY[0] < -16) {
                            frameDelay = 500;
                            throwManager.addThrow(countPinsDown());
                            subState = 9;
                            updatePinSprites();
                            break;
                        }
                        frameDelay = 150 - spinValue * 10;
                        break;

                    case 8:
                        frameDelay = 500;
                        break;
                }
            } else if (state == 6) {
                frameDelay = 500;
            }
            sleep(frameDelay);
        } while (true);
    }

    /**
     * Keys do different work per state. In state 1 a key switches from the logo to the loading
     * bar. In state 3 it skips the title. In play, the phase decides.
     */
    protected void keyPressed(int keyCode) {
        int actionKey = getGameAction(keyCode);
        switch (state) {
            case 1:
                state = 2;
                break;

            case 3:
                state = 6;
                showCurrentMenu();
                return;

            case 5:
                // soft keys open the menu
                if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
                    showCurrentMenu();
                    break;
                }
                // During the arrow animations, any key only sets a flag that ends the animation
                // early.
                if (subState == 1 || subState == 2 || subState == 9 || subState == 10) {
                    actionPressed = true;
                    break;
                }
                // On the score screen, a key either starts the next frame at phase 0 or, after the
                // last frame, records and saves the score. It then shows the list without
                // Continue.
                if (subState == 7 || subState == 8) {
                    if (throwManager.isGameOver()) {
                        ThrowManager.lastScore = throwManager.getScore();
                        throwManager.saveScores();
                        soundPlayer.play(1);
                        state = 6;
                        fromOptions = false;
                        showCurrentMenu();
                        break;
                    }
                    subState = 0;
                    break;
                }
                // Fire or # steps through aiming: `menuIndex` 0 (aim) goes to 1 (spin slider), 1
                // goes to 2 (power meter) through phase 4's pause, and 2 starts the roll in phase
                // 5.
                if (actionKey == Canvas.FIRE || keyCode == Canvas.KEY_POUND) {
                    if (subState == 3) {
                        switch (menuIndex) {
                            case 0:
                                subState = 3;
                                menuIndex = 1;
                                break;
                            case 1:
                                subState = 4;
                                menuIndex = 2;
                                break;
                            case 2:
                                subState = 5;
                                menuIndex = 0;
                                break;
                        }
                    }
                    break;
                }
                if (actionKey == Canvas.LEFT) {
                    if (subState == 3 && menuIndex == 0
                            && aimOffset > -64) {
                        aimOffset -= 8;
                        repaint();
                    }
                    break;
                }
                if (actionKey == Canvas.RIGHT && subState == 3 && menuIndex == 0 && aimOffset < 64) {
                    aimOffset += 8;
                    repaint();
                }
                break;
        }
    }

    protected void keyRepeated(int i) {
    }

    protected void keyReleased(int i) {
    }

    /**
     * `paint` also advances the game, because `paintGameState` changes `subState`, counters and
     * sounds. Every repaint, whether from the loop or from a key, moves the animations on by one
     * step.
     */
    protected void paint(Graphics graphics) {
        if (state != 2 && state != 1) {
            if (state == 3) {
                paintTitle(graphics);
            } else if (state == 5) {
                if (gameStarted) {
                    fillBackground(graphics, 0xffa200);
                    paintBackground(graphics);
                    // Phases 0 and 1 skip the pins and show the diagram of standing pins instead.
                    // Phase 6 draws the close view of the moving pins.
                    if (subState != 0 && subState != 1) {
                        paintPins(graphics);
                    }
                    if (subState == 6) {
                        paintPinsSorted(graphics);
                    } else {
                        paintPinMarkers(graphics);
                    }
                    if (subState == 7 || subState == 8) {
                        throwManager.paintScores(graphics);
                    }
                }
                paintGameState(graphics);
            } else if (state == 4) {
                fillBackground(graphics, 0xffa200);
                paintBackground(graphics);
            }
        } else {
            paintIntro(graphics);
        }
    }

    /**
     * Start of a new game: resets the pins and the score and returns to phase 0, so the next paint
     * prepares the first ball.
     */
    private void startRollReset() {
        subState = 0;
        actionPressed = false;
        rollTicks = 0;
        resetPins();
        throwManager.reset();
        resultStep = 0;
    }

    private void clearPins() {
        resetPins();
    }

    /**
     * Reset before every ball: centres the aim, puts the slider at phase 0 and the power meter at
     * 0, and plays sound 6.
     */
    private void prepareNextBall() {
        meterPower = 240;
        menuIndex = 0;
        meterLevel = 0;
        meterDown = false;
        spinPhase = 0;
        spinReverse = false;
        aimOffset = 0;
        spinValue = 0;
        spinDelta = 0;
        soundPlayer.stop();
        soundPlayer.play(6);
        strikeSoundPending = true;
    }

    /**
     * One step of the ball's phase machine, run on each repaint while playing. Most cases draw
     * their phase and decide the next one, so timing depends on the paint rate set by `frameDelay`
     * in `run`.
     */
    private void paintGameState(Graphics g) {
        switch (subState) {
            default:
                break;

            case 0:
                try {
                    // Sets the backlight through the device API. An `IllegalArgumentException`
                    // from the call is ignored so painting goes on.
                    DeviceControl.setLights(0, 100);
                } catch (java.lang.IllegalArgumentException ignore) {
                }
                paintBackground(g);
                paintPinMarkers(g);
                // Pins are reset only when a frame has ended. Otherwise the second ball faces the
                // pins left standing by the first, because `pinKnocked` is kept.
                if (throwManager.isFrameOver()) {
                    clearPins();
                }
                prepareNextBall();
                swingTicks = 0;
                subState = 1;
                break;

            case 1:
                paintLaneSection(g);

                // The arrow moves 2 pixels per paint. It leaves phase 1 when `swingTicks` reaches
                // 10, after 5 paints, or early on a key.
                swingTicks += 2;
                paintRollArrow(g, 0, swingTicks);
                if (actionPressed || swingTicks > 8) {
                    subState = 2;
                }
                break;

            case 2:
                paintLaneSection(g);
                paintPins(g);

                swingTicks -= 2;
                paintRollArrow(g, 0, swingTicks);
                // Phase 2 moves the arrow back, 8, 6, 4, 2, then 0, and goes on to aiming. A key
                // flag still set from phase 1 ends this phase at once, and phase 3 clears that
                // flag.
                if (!actionPressed && swingTicks >= 2) {
                    break;
                }
                swingTicks = 0;
                subState = 3;
                break;

            case 3:
                actionPressed = false;
                // `startRoll` runs on every paint during aiming, so the ball's start position
                // always follows the current `aimOffset`.
                startRoll();
                drawClippedImage(g, 0, 90, background, 0, 55, background.getWidth(), background.getHeight() - 55);
                paintRollingBall(g);
                if (menuIndex == 0) {
                    break;
                }
                if (menuIndex == 1) {
                    paintSlider(g, true);
                    break;
                }
                if (menuIndex == 2) {
                    paintPowerMeter(g);
                }
                break;

            // Draws the slider once without moving it, then returns to phase 3. The 500 ms delay
            // in `run` holds the chosen spin on screen before the power meter starts.
            case 4:
                startRoll();
                drawClippedImage(g, 0, 90, background, 0, 55, background.getWidth(), background.getHeight() - 55);
                paintRollingBall(g);
                paintSlider(g, false);
                subState = 3;
                break;

            case 5:
                paintPins(g);
                paintRollingBall(g);
                break;

            case 6:
                paintPins(g);
                paintPinsSorted(g);
                break;

            case 7:
                throwManager.paintScores(g);
                actionPressed = false;
                resultStep = 0;
                subState = 8;
                // The sound depends on the recent frames, checked from strongest to weakest. Three
                // strikes in a row play sound 5, two play 4, one plays 3, and a spare plays 2.
                // Each `frameCount` check keeps the index at 0 or above.
                if (throwManager.frameCount >= 3
                        && (throwManager.strikes[throwManager.frameCount - 3])
                        && (throwManager.strikes[throwManager.frameCount - 2])
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    soundPlayer.play(5);
                    break;
                }
                if (throwManager.frameCount >= 2
                        && (throwManager.strikes[throwManager.frameCount - 2])
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    soundPlayer.play(4);
                    break;
                }
                if (throwManager.frameCount >= 1
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    soundPlayer.play(3);
                    break;
                }
                if (throwManager.frameCount >= 1
                        && (throwManager.spares[throwManager.frameCount - 1])) {
                    soundPlayer.play(2);
                    break;
                }
                soundPlayer.stop();
                break;

            case 8:
                drawClippedImage(g, (getWidth() - 27) / 2, getHeight() - 29, background, (getWidth() - 27) / 2, (getHeight() - 29) - 35, 27, 29);
                throwManager.paintScores(g);
                if (throwManager.frameCount >= 3
                        && (throwManager.strikes[throwManager.frameCount - 3])
                        && (throwManager.strikes[throwManager.frameCount - 2])
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    // After three strikes, the image slides in from the right 4 pixels per paint,
                    // alternating between two 36 by 33 cells. Example: on a 128-pixel screen it
                    // restarts at step 35, since 140 > 138.
                    drawClippedImage(g, getWidth() - resultStep * 4, getHeight() - 35, turkeyImage, ((resultStep % 2) * 37) + 1, 1, 36, 33);
                    resultStep++;
                    if (getWidth() + 10 < resultStep * 4) {
                        resultStep = 0;
                    }
                    break;
                }
                if (throwManager.frameCount >= 2
                        && (throwManager.strikes[throwManager.frameCount - 2])
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    paintScoreMarker(g, 3, resultStep);
                } else if (throwManager.frameCount >= 1
                        && (throwManager.strikes[throwManager.frameCount - 1])) {
                    paintScoreMarker(g, 2, resultStep);
                } else if (throwManager.frameCount >= 1
                        && (throwManager.spares[throwManager.frameCount - 1])) {
                    paintScoreMarker(g, 1, resultStep);
                } else if (throwManager.frameCount >= 1
                        && (throwManager.openFrames[throwManager.frameCount - 1])) {
                    paintScoreMarker(g, 0, resultStep);
                }
                // The marker alternates between its neutral cell and its result cell on every
                // paint.
                resultStep++;
                if (resultStep > 1) {
                    resultStep = 0;
                }
                break;

            // Phase 9 mirrors phase 1 after the ball. Once the arrow is down, the pins hit by this
            // ball become knocked, so they vanish and no longer collide on the next ball.
            case 9:
                if (swingTicks == 0) {
                    paintBackground(g);
                }
                paintLaneSection(g);
                paintPins(g);
                paintRollArrow(g, 0, swingTicks);
                swingTicks += 2;
                if (actionPressed || swingTicks > 8) {
                    markPinsDown();
                    subState = 10;
                }
                break;

            case 10:
                paintLaneSection(g);
                swingTicks -= 2;
                paintRollArrow(g, 0, swingTicks);
                if (!actionPressed && swingTicks >= 2) {
                    break;
                }
                swingTicks = 0;
                // A finished frame or game goes to the score screen. Otherwise the next ball of
                // the same frame starts at phase 0 with the current pins.
                if (throwManager.isGameOver() || throwManager.isFrameOver()) {
                    subState = 7;
                } else {
                    subState = 0;
                }
                break;
        }
        return;
    }

    /**
     * Step 0 draws a shared 26 by 29 cell from `chaImage`. Step 1 draws the cell for the result,
     * from 0 to 3 as chosen in phase 8. Type 3 is 42 by 41 and is drawn higher so it fits above
     * the bottom edge.
     */
    private void paintScoreMarker(Graphics g, int scoreType, int animStep) {
        if (animStep == 0) {
            drawClippedImage(g, (getWidth() - 26) / 2, getHeight() - 29, chaImage, 0, 12, 26, 29);
            return;
        }
        if (scoreType == 0) {
            drawClippedImage(g, (getWidth() - 27) / 2, getHeight() - 29, chaImage, 27, 12, 27, 29);
        } else if (scoreType == 1) {
            drawClippedImage(g, (getWidth() - 27) / 2, getHeight() - 29, chaImage, 55, 12, 27, 29);
        } else if (scoreType == 2) {
            drawClippedImage(g, (getWidth() - 34) / 2, getHeight() - 29, chaImage, 83, 12, 34, 29);
        } else if (scoreType == 3) {
            drawClippedImage(g, (getWidth() - 42) / 2, getHeight() - 41, chaImage, 118, 0, 42, 41);
        }
    }

    /**
     * Clears the flags of all eleven slots but moves only the pins. The ball's position and speed
     * are set when the roll reaches the pins. Every pin restarts upright at frame 4.
     */
    protected void resetPins() {
        for (int i = 0; i < 11; i++) {
            pinKnocked[i] = false;
            pinHit[i] = false;
            if (i > 0) {
                pinX[i] = pinColumn[i - 1] * 16;
                pinY[i] = pinRow[i - 1] * 16;
                pinVelX[i] = 0;
                pinVelY[i] = 0;
                pinFrames[i] = 4;
            }
        }
    }

    /**
     * Counts pins down over the whole frame, not just this ball. A pin knocked by the first ball
     * stays counted because of `pinKnocked`, for example 7 down plus 2 more gives 9.
     */
    protected int countPinsDown() {
        int num = 0;
        for (int i = 1; i < 11; i++) {
            if (pinKnocked[i] || pinHit[i]) {
                num++;
            }
        }
        return num;
    }

    /**
     * Turns this ball's hits into knocked pins, which removes them for the next ball of the frame.
     * `pinHit` itself stays set until `resetPins`.
     */
    protected void markPinsDown() {
        for (int i = 1; i < 11; i++) {
            if (pinHit[i]) {
                pinKnocked[i] = true;
            }
        }
    }

    /**
     * When the throw ends, any hit pin still tilting snaps to its fallen frame: 8 if it was moving
     * right and 0 otherwise.
     */
    protected void updatePinSprites() {
        for (int i = 0; i < 11; i++) {
            if (pinHit[i]) {
                if (pinFrames[i] != 0 && pinFrames[i] != 8) {
                    if (pinVelX[i] > 0) {
                        pinFrames[i] = 8;
                    } else {
                        pinFrames[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * On each physics tick, about half of the hit pins still tilting move one frame toward 8 or 0,
     * depending on the sign of their sideways speed. Frames 0 and 8 stay put.
     */
    private void animatePinSprites() {
        for (int i = 0; i < 11; i++) {
            if (pinHit[i] && pinFrames[i] != 0 && pinFrames[i] != 8
                    && (random.nextInt() & 0x400) != 0) {
                if (pinVelX[i] > 0) {
                    pinFrames[i]++;
                } else {
                    pinFrames[i]--;
                }
            }
        }
    }

    /**
     * Draws a white chevron between x 55 and 73 whose tip sits `firstPixelY` + 43 down, joined to
     * row 40 by two vertical lines. `label` is not read.
     */
    private void paintRollArrow(Graphics g, int label, int firstPixelY) {

        g.setColor(0xffffff);
        g.drawLine(55, 40 + firstPixelY, 56, 40 + firstPixelY);
        g.drawLine(57, 41 + firstPixelY, 59, 41 + firstPixelY);
        g.drawLine(60, 42 + firstPixelY, 62, 42 + firstPixelY);
        g.drawLine(63, 43 + firstPixelY, 65, 43 + firstPixelY);
        g.drawLine(66, 42 + firstPixelY, 68, 42 + firstPixelY);
        g.drawLine(69, 41 + firstPixelY, 71, 41 + firstPixelY);
        g.drawLine(72, 40 + firstPixelY, 73, 40 + firstPixelY);
        g.drawLine(55, 40, 55, 40 + firstPixelY);
        g.drawLine(73, 40, 73, 40 + firstPixelY);
    }

    /**
     * Draws the pin diagram panel from `miscImage`, then a 4 by 4 dot for each pin not knocked, at
     * its `markerX`/`markerY` offset.
     */
    private void paintPinMarkers(Graphics g) {

        drawClippedImage(g, 50, 6, miscImage, 20, 33, 28, 23);
        g.setClip(0, 0, getHeight(), getHeight());
        for (int i = 0; i < 10; i++) {
            if (!pinKnocked[i + 1]) {
                drawClippedImage(g, markerX[i] + 62, markerY[i] + 8, miscImage, 60, 34, 4, 4);
            }
        }
    }

    /**
     * Distant lane view, using x/5 and y/16. Standing pins farther up the lane than the ball are
     * drawn first, the ball only during phase 6, then the remaining pins, so nearer objects cover
     * farther ones. Pins at y -10 or less have left the lane and are skipped.
     */
    private void paintPins(Graphics g) {

        paintLaneSection(g);
        for (int i = 10; i >= 1; i--) {
            if (!pinKnocked[i] && pinY[i] < pinY[0]
                    && pinY[i] > -10) {
                g.drawImage(spinImages[pinFrames[i]], ((getWidth() / 2 + 0 + pinX[i] / 5) - 3), ((35 + pinY[i] / 16 - spinImages[pinFrames[i]].getHeight()) + 19), 0x14);


            }
        }
        if (subState == 6) {
            drawClippedImage(g, ((getWidth() / 2 + 0 + pinX[0] / 5) - (ballSizes[5] / 2)), (((35 + pinY[0] / 16) - ballSizes[5]) + 20), ballsImage, 0, ballSpriteX[5], ballSizes[5], ballSizes[5]);
        }
        for (int i = 10; i >= 1; i--) {
            if (!pinKnocked[i] && pinY[i] >= pinY[0]
                    && pinY[i] > -10) {

                g.drawImage(spinImages[pinFrames[i]], ((getWidth() / 2 + 0 + pinX[i] / 5) - 3), ((35 + pinY[i] / 16 - spinImages[pinFrames[i]].getHeight()) + 19), 0x14);
            }
        }
    }

    /**
     * Restores the 30 rows of background under the ball's row, then draws the ball with a sprite
     * that shrinks as it rolls. Example: `rollTicks` 11 gives level 66 / 22 = 3, an 11-pixel ball.
     * From tick 22 on, no ball is drawn.
     */
    private void paintRollingBall(Graphics g) {

        drawClippedImage(g, 0, 35 + ballScreenY, background, 0, ballScreenY, background.getWidth(), 30);
        if (rollTicks >= 22) {
            return;
        }
        int level = (6 * rollTicks) / 22;
        if (level > 5) {
            level = 5;
        }
        drawClippedImage(g, ballScreenX - ballSizes[level] / 2,
                ballScreenY - ballSizes[level] / 2, ballsImage, 0, ballSpriteX[level],
                ballSizes[level], ballSizes[level]);
    }

    /**
     * With `update` true, `spinPhase` moves one step per paint and bounces between 0 and 8.
     * `spinDelta` = (`spinPhase` - 4) * 2 spans -8 to 8, with 0 at the middle. The slider follows
     * the ball's screen x but is kept between 0 and width - 44.
     */
    private void paintSlider(Graphics g, boolean update) {
        if (update) {
            if (!spinReverse) {
                spinPhase++;
            } else {
                spinPhase--;
            }
            if (spinPhase < 0) {
                spinPhase = 0;
            } else if (spinPhase > 8) {
                spinPhase = 8;
            }
            if (spinPhase == 0) {
                spinReverse = false;
            } else if (spinPhase == 8) {
                spinReverse = true;
            }
            spinDelta = (spinPhase - 4) * 2;
        }
        int pos = ballScreenX - 22;
        if (pos < 0) {
            pos = 0;
        }
        if (pos > getWidth() - 22 - 22) {
            pos = getWidth() - 22 - 22;
        }
        drawClippedImage(g, pos, 111, miscImage, 21, 0, 43, 16);
        drawClippedImage(g, pos + shadowOffsets[spinPhase], 111, miscImage, 21 + shadowOffsets[spinPhase], 16, sliderWidths[spinPhase], 16);
    }

    /**
     * A 12 by 45 meter beside the ball. `meterLevel` climbs by 1 per paint to 14, then falls to 0
     * and repeats. The bar is 3 pixels per level high and grows up from row 119. Its level on the
     * frame when fire is pressed sets `spinValue`: 0 to 2 give -3, and 12 to 14 give 2.
     */
    private void paintPowerMeter(Graphics g) {
        int x = ballScreenX + 11;
        g.setColor(0);
        g.fillRect(x, 75, 12, 45);
        g.setColor(0xffffff);
        g.drawRect(x, 75, 12, 45);
        g.setColor(0xffffff);
        if (!meterDown) {
            meterLevel++;
            meterPower -= 10;
        } else {
            meterLevel--;
            meterPower += 10;
        }
        g.fillRect(x + 2, 89 - 3 * meterLevel + 30, 9, 3 * meterLevel);
        if (meterLevel >= 14) {
            meterDown = true;
        } else if (meterLevel <= 0) {
            meterDown = false;
        }
        if (meterLevel == 0 || meterLevel == 1 || meterLevel == 2) {
            spinValue = -3;
        } else if (meterLevel == 3 || meterLevel == 4) {
            spinValue = -2;
        } else if (meterLevel == 5 || meterLevel == 6) {
            spinValue = -1;
        } else if (meterLevel == 7 || meterLevel == 8 || meterLevel == 9) {
            spinValue = 0;
        } else if (meterLevel == 10 || meterLevel == 11) {
            spinValue = 1;
        } else if (meterLevel == 12 || meterLevel == 13 || meterLevel == 14) {
            spinValue = 2;
        }
    }

    /**
     * Places the ball at the aim point at roll tick 0. Screen x is `ballX`*40/64 from the centre,
     * so aim 64 sits 40 pixels right, and screen y is 53 + 52 = 105.
     */
    private void startRoll() {
        ballX = aimOffset;
        rollTicks = 0;
        ballScreenX = (ballX * 40) / 64 + getWidth() / 2 + 0;
        ballScreenY = rollDistances[0] + 17 + 35;
    }

    /**
     * Drifts `ballX` by `spinDelta`*16/22 each tick, clamped to ±80, so `spinDelta` 8 moves it 5
     * units per tick. The drift goes on after tick 22, but screen position updates stop there.
     */
    private void advanceRoll() {
        ballX += (spinDelta * 16) / 22;
        if (ballX < -80) {
            ballX = -80;
        } else if (ballX > 80) {
            ballX = 80;
        }
        if (rollTicks >= 22) {
            return;
        }
        rollTicks++;
        if (rollTicks >= 22) {
            return;
        }
        // The perspective factor goes from 40 at full distance to 11 at the pins. Example: at tick
        // 10 the distance is 22, giving (22*40 + 31*11) / 53 = 23, so a ball at x 64 appears 23
        // pixels off centre.
        int v = (rollDistances[rollTicks] * 40 + (rollDistances[0] - rollDistances[rollTicks]) * 11) / rollDistances[0];
        ballScreenX = (ballX * v) / 64 + getWidth() / 2 + 0;
        ballScreenY = rollDistances[rollTicks] + 17 + 35;
    }

    /**
     * One physics tick: move every object by its rounded velocity, keeping x within ±80 while y is
     * free, then test each pair once. Pins knocked by an earlier ball take no part, but the ball
     * in slot 0 always does.
     */
    private void updatePhysics() {
        for (int i = 0; i < 11; i++) {
            pinX[i] += toPixels(pinVelX[i]);
            pinY[i] += toPixels(pinVelY[i]);
            if (pinX[i] < -80) {
                pinX[i] = -80;
            } else if (pinX[i] > 80) {
                pinX[i] = 80;
            }
        }

        for (int i = 0; i < 11; i++) {
            for (int j = i + 1; j < 11; j++) {
                if ((i != 0 && pinKnocked[i])
                        || pinKnocked[j]) {
                    continue;
                }
                resolveCollision(i, j);
            }

        }

        // Keeps the ball moving toward the pins at 2 or more units per tick even after a
        // collision, so phase 6 always ends.
        if (pinVelY[0] > -2048) {
            pinVelY[0] = -2048;
        }
        animatePinSprites();
    }

    /**
     * Contact distance is 17 when the ball is involved and 12 between two pins. Callers always
     * pass j greater than i, so only i can be the ball. Pairs that are apart, or exactly on top of
     * each other, are left alone. Touching pairs are marked hit even if they are separating.
     */
    private void resolveCollision(int i, int j) {
        int dist;
        if (i == 0 || j == 0) {
            dist = 17;
        } else {
            dist = 12;
        }
        int vel1_x = pinX[i] - pinX[j];
        int vel2_x = pinY[i] - pinY[j];
        if ((vel1_x * vel1_x + vel2_x * vel2_x) >= dist * dist
                || (vel1_x == 0 && vel2_x == 0)) {
            return;
        }
        pinHit[i] = true;
        pinHit[j] = true;
        int vel1_y = vel2_x;
        int vel2_y = -vel1_x;
        // Splits each velocity into pa along the line from j to i, (vx*dx + vy*dy)/(dx² + dy²),
        // and q along the perpendicular (dy, -dx). Integer division truncates both.
        int pa = (pinVelX[i] * vel2_y - pinVelY[i] * vel1_y) / (vel1_x * vel2_y - vel2_x * vel1_y);
        int pb = (pinVelX[j] * vel2_y - pinVelY[j] * vel1_y) / (vel1_x * vel2_y - vel2_x * vel1_y);
        int qa;
        int qb;
        if (vel1_y != 0) {
            qa = (pinVelX[i] - pa * vel1_x) / vel1_y;
            qb = (pinVelX[j] - pb * vel1_x) / vel1_y;
        } else {
            qa = (pinVelY[i] - pa * vel2_x) / vel2_y;
            qb = (pinVelY[j] - pb * vel2_x) / vel2_y;
        }
        // If pa is not below pb, the two are not closing, so only the hit flags change.
        if (pa >= pb) {
            return;
        }
        // Only the normal parts are exchanged, and the tangential parts q are kept. The ball keeps
        // pa + pb/4 and gives the pin 2pa + pb/2, so a pin struck by the ball moves faster than
        // the ball did. Two pins mostly swap their normal parts, each keeping a quarter of its
        // own.
        if (i == 0) {
            pinVelX[i] = qa * vel1_y + (pa + pb / 4) * vel1_x;
            pinVelY[i] = qa * vel2_y + (pa + pb / 4) * vel2_x;
            pinVelX[j] = qb * vel1_y + (pa * 2 + pb / 2) * vel1_x;
            pinVelY[j] = qb * vel2_y + (pa * 2 + pb / 2) * vel2_x;
        } else {
            pinVelX[i] = qa * vel1_y + (pa / 4 + pb / 1) * vel1_x;
            pinVelY[i] = qa * vel2_y + (pa / 4 + pb / 1) * vel2_x;
            pinVelX[j] = qb * vel1_y + (pa / 1 + pb / 4) * vel1_x;
            pinVelY[j] = qb * vel2_y + (pa / 1 + pb / 4) * vel2_x;
        }
    }

    /**
     * Close view during the physics phase, using x/2 and y/8. It draws an overlay image, then
     * repeatedly picks the unpainted object with the smallest y and draws it, so the farthest
     * objects are painted first. The ball uses the 11-pixel sprite. The loop ends when nothing is
     * left.
     */
    private void paintPinsSorted(Graphics g) {
        g.drawImage(pinStateImage, 0, 0, 0x14);
        boolean done[] = new boolean[11];
        for (int i = 0; i < 11; i++) {
            done[i] = pinKnocked[i] || pinY[i] <= -10;
        }

        do {
            int pos = -1;
            for (int i = 0; i < 11; i++) {
                if (done[i]) {
                    continue;
                }
                if (pos == -1 || pinY[i] < pinY[pos]) {
                    pos = i;
                }
            }

            if (pos == 0) {
                drawClippedImage(g, (pinX[0] / 2 + getWidth() / 2) - ballSizes[3] / 2, ((pinY[0] / 8 - ballSizes[3]) + 25), ballsImage, 0, ballSpriteX[3], ballSizes[3], ballSizes[3]);

                done[pos] = true;
            } else if (pos > 0) {
                g.drawImage(pinImages[pinFrames[pos]], ((pinX[pos] / 2 + getWidth() / 2) - 4), ((pinY[pos] / 8 - pinImages[pinFrames[pos]].getHeight()) + 25), 0x14);
                done[pos] = true;
            }
            if (pos < 0) {
                return;
            }
        } while (true);
    }

    /**
     * An interruption only shortens the wait.
     */
    private static void sleep(int tickCount) {
        try {
            Thread.sleep(tickCount);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Draws the `width` by `height` region at (`offsetX`, `offsetY`) of `image` at (x, y) by
     * clipping to the target and shifting the whole image. The clip is then reset to the full
     * screen, which later drawing relies on.
     */
    public void drawClippedImage(Graphics g, int x, int y, Image image, int offsetX, int offsetY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    protected void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * The lane image starts 35 pixels down. The anchor 0x14 is TOP | LEFT, so (0, 35) is its
     * top-left corner.
     */
    protected void paintBackground(Graphics g) {
        g.drawImage(background, 0, 35, 0x14);
    }

    /**
     * Redraws the 48 by 20 top strip of the lane, at x 40, from the background. This erases the
     * arrow and pin sprites drawn there earlier.
     */
    protected void paintLaneSection(Graphics g) {
        drawClippedImage(g, 40, 35, background, 40, 0, 48, 20);
    }

}
