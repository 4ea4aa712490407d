/*
 * Runs a full-screen ten-pin bowling game: the constructor starts a worker thread that waits for
 * the canvas to appear, loads images and tone sounds, shows a splash and a title, then loops,
 * repainting and sleeping for a delay chosen by state and phase. Three places advance the shared
 * phase field: paintFrame on each paint drives the gauge, aiming and score phases, keyPressed
 * moves through aiming, paddle swing and power meter, and run moves the ball down the lane and
 * then steps the collision physics. In the pin arrays index 0 is the ball and 1..10 are pins. When
 * the ball leaves the pin area the knocked-pin count goes to the ScoreForm, whose canRoll,
 * isGameOver and isGameInProgress answers choose between another roll, the score board with a
 * re-rack, or the end of the game. commandAction and handleCommand switch between the menus, a
 * help form and the canvas, and saveState/loadState stream the current roll while a game can be
 * continued.
 */
package com.nokia.mid.appl.bowl;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

/**
 * The canvas is also the Runnable for its own worker thread and the command listener for the menu
 * lists and help form it builds, so one object owns both the game state and the screen switching.
 */
public final class BowlingCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Sentinel used by paintPinSprites when no unplotted object remains.
     */
    protected static final int NO_INDEX = -1;
    /**
     * Base tick of the worker loop in milliseconds; the title screen counts these ticks and the
     * gauge phases reuse it as their frame delay.
     */
    protected static final int TICK_MS = 100;
    protected static final int COLOR_GOLD = 0xFFA200;
    protected static final int ALIGN_LEFT_TOP = Graphics.LEFT | Graphics.TOP;
    protected static final int ALIGN_CENTER_TOP = Graphics.HCENTER | Graphics.TOP;
    /**
     * Screen states held in state; the constructor's initial 0 matches none of them, so paint
     * draws nothing until the worker thread sets STATE_SPLASH.
     */
    protected static final int STATE_SPLASH = 1;
    protected static final int STATE_TITLE = 2;
    protected static final int STATE_GAME = 3;
    protected static final int STATE_RESULTS = 4;
    /**
     * Roll phases held in phase: the gauge phases run the shutter animation, PRE_ROLL and
     * POST_ROLL cover aiming, paddle and meter input, ROLLING moves the ball down the lane,
     * PINS_FALLING runs the collision step, and the SCORE phases show the board and a result icon.
     */
    protected static final int PHASE_NONE = 0;
    protected static final int PHASE_GAUGE_IN = 1;
    protected static final int PHASE_GAUGE_OUT = 2;
    protected static final int PHASE_PRE_ROLL = 3;
    protected static final int PHASE_POST_ROLL = 4;
    protected static final int PHASE_ROLLING = 5;
    protected static final int PHASE_PINS_FALLING = 6;
    protected static final int PHASE_SCORE_GAUGE_IN = 7;
    protected static final int PHASE_SCORE_GAUGE_OUT = 8;
    protected static final int PHASE_ROUND_GAUGE_IN = 9;
    protected static final int PHASE_ROUND_GAUGE_OUT = 10;
    /**
     * Sub-stages of PHASE_PRE_ROLL, advanced by FIRE or '#': the arrow keys aim only in
     * POWER_APPROACH, the paddle swings in POWER_PADDLE_OUT, and the power meter runs in
     * POWER_PADDLE_BACK.
     */
    protected static final int POWER_APPROACH = 0;
    protected static final int POWER_PADDLE_OUT = 1;
    protected static final int POWER_PADDLE_BACK = 2;
    protected static final int COLOR_BLACK = 0x000000;
    protected static final int COLOR_WHITE = 0xFFFFFF;
    /**
     * Rack layout for pins 1..10 at array index i-1, in units that resetPinState multiplies by 16.
     * Row 3 holds the single head pin at y 48, nearest the ball; row 0 holds four pins at y 0.
     */
    protected static final int[] pinOffsetX;
    protected static final int[] pinRowY;
    /**
     * Offsets of the standing-pin diagram drawn by paintMarks; each is the rack position scaled,
     * markX = 3 * pinOffsetX and markY = 5 * pinRowY, so the diagram keeps the rack's shape.
     */
    protected static final int[] markX;
    protected static final int[] markY;
    protected static final String[] resumeMenuItems;
    protected static final String[] newGameMenuItems;
    /**
     * Positions are plain integers but velocities are fixed-point with 10 fractional bits: 1024 is
     * one unit per tick, and 512 is the rounding half used by fixedToPixel.
     */
    protected static final int FIXED_ONE = 1024;
    protected static final int FIXED_HALF = 512;
    /**
     * Never added as an acceleration; updatePhysics uses twice this value as a cap on the ball's y
     * velocity.
     */
    protected static final int GRAVITY = -1024;
    protected int state;
    protected int phase;
    /**
     * Ticks spent on the title screen, restarted by startGame.
     */
    int idleTicks;
    /**
     * Sleep after each worker-loop pass, chosen per phase in run.
     */
    protected int frameDelay;
    /**
     * Set by a non-soft key during a gauge phase so the shutter animation ends on its next painted
     * frame; cleared in PRE_ROLL and SCORE_GAUGE_IN.
     */
    protected boolean skipRequested;
    /**
     * Shutter position for paintGaugeFrame, stepped by 2 between 0 and 10.
     */
    protected int animStep;
    protected int powerStage;
    protected int aimOffset;                       // -64..64
    protected int spin;                            // -3..+2
    /**
     * Sideways push taken from the paddle, (swingPhase - 4) * 2, so it ranges -8..8; it drifts
     * aimX during the approach and sets the ball's starting x velocity.
     */
    protected int spinForce;
    protected boolean swingBackward;
    protected int swingPhase;                      // 0..8
    protected boolean meterDescending;
    protected int meterLevel;                      // 0..14
    protected int meterBalance;
    /**
     * Lane x of the ball in pinX units, copied from aimOffset when the roll is prepared, drifted
     * by spinForce while rolling and clamped to -80..80.
     */
    protected int aimX;
    /**
     * Index into ballRollCurve for the approach animation; it stops at 22, and run hands the ball
     * to the physics step once it reaches 18.
     */
    protected int rollTick;
    /**
     * Screen position of the ball during the approach, recomputed from aimX and ballRollCurve by
     * prepareRoll and updateAim.
     */
    protected int ballScreenX;
    protected int ballScreenY;
    /**
     * Animation counter for the score phase: a 0/1 toggle for result icons, or the scroll distance
     * in 4-pixel steps for the three-strike image.
     */
    protected int bonusTick;
    /**
     * 0 until the first collision of a roll, 1 once collidePins finds one, then 2 after run has
     * played the impact sound, so that sound plays once per roll.
     */
    protected int pinsStep;
    /**
     * Vertical screen offsets for the 22 approach ticks, from 53 down to 0; ballScreenY adds 52,
     * so the ball climbs from y 105 to y 52 as it travels away.
     */
    private static final int[] ballRollCurve;

    protected int savedSlot;

    /**
     * Slot 0 is the ball and slots 1..10 are pins; pinDown marks pins removed by earlier rolls,
     * and markHitPins never sets it for the ball.
     */
    protected boolean[] pinDown;
    protected boolean[] pinHit;                    // collided this toss
    /**
     * Lane coordinates: x is clamped to -80..80 each physics tick, and y decreases as objects move
     * away from the player.
     */
    protected int[] pinX;
    protected int[] pinY;
    /**
     * Velocities in FIXED_ONE units; fixedToPixel turns each into a whole-unit step per tick.
     */
    protected int[] pinVelX;
    protected int[] pinVelY;
    /**
     * Tilt frame 0..8 for each pin, 4 being upright; jitterPinStates steps it toward 0 or 8 by the
     * sign of the pin's x velocity.
     */
    protected int[] pinSpriteIndex;
    /**
     * Labelled with the back text and added to the help form; commandAction passes it on as
     * handleCommand(null), which returns to the menu.
     */
    protected final Command menuCommand;
    /**
     * Labelled with the exit text and added to both menu lists; commandAction turns it into the
     * exit alert.
     */
    protected final Command backCommand;
    /**
     * Set once a game is started or continued; until then paint skips the lane and pins and only
     * paintFrame runs.
     */
    protected boolean gameStarted;
    protected Display display;
    protected Random random;
    protected Bowling midlet;
    protected ScoreForm scoreBoard;
    protected List newGameList;
    protected List resumeList;
    /**
     * Keeps the worker loop going; showResultAlert clears it, and the loop ends after its current
     * sleep.
     */
    private transient boolean running;
    /**
     * True while a game can be continued: it selects the resume menu, gates saveState, and is
     * cleared when scoreBoard reports the game is no longer in progress.
     */
    private boolean hasSavedGame;

    protected Image laneImage;
    protected Image uiImage;
    protected Image titleImage;
    protected Image ballsImage;
    protected Image chaImage;
    protected Image pinStateImage;
    protected Image[] pinImages;
    protected Image[] spinImages;
    protected Image etcImage;
    protected Image digitImage;
    protected Image turkeyImage;

    /**
     * Set by resetGame when a roll is set up and consumed by run on the first ROLLING tick, so
     * sound 7 plays once per roll.
     */
    protected static boolean soundPending;

    /**
     * Tone sounds indexed 0..8, read from /Sound/<i>.ott with byte lengths taken from soundSizes.
     */
    private transient Sound[] sounds;
    private transient Sound currentSound;

    /**
     * Rounds a FIXED_ONE value to the nearest whole unit, halves away from zero; Java division
     * truncates toward zero, hence the separate branch for negatives. Examples: 1536 gives
     * 2048/1024 = 2, -1536 gives -2048/1024 = -2, and 1365 gives 1877/1024 = 1.
     */
    private static int fixedToPixel(int fixed) {
        if (fixed < 0) return (fixed - FIXED_HALF) / FIXED_ONE;
        return (fixed + FIXED_HALF) / FIXED_ONE;
    }

    /**
     * Sizes every pin array to 11 slots and starts the worker thread at once. The thread waits
     * until the canvas is shown before loading anything, so images, menus and scoreBoard stay null
     * until then.
     */
    public BowlingCanvas(final Bowling midlet) {
        super();
        new Command(Bowling.textStart, Command.OK, 0);
        menuCommand = new Command(Bowling.textBack, Command.BACK, 0);
        backCommand = new Command(Bowling.textExit, Command.BACK, 0);
        state = 0;
        phase = PHASE_NONE;
        frameDelay = TICK_MS;
        aimOffset = 0;
        spin = 0;
        spinForce = 0;
        // The paddle starts mid-swing (spinForce 0) and the meter balance at 240; resetGame later
        // restarts the swing from 0.
        swingPhase = 4;
        meterBalance = 240;
        aimX = 0;
        rollTick = 0;
        ballScreenX = 0;
        ballScreenY = 0;
        bonusTick = 0;
        pinsStep = 0;
        savedSlot = 0;
        pinDown = new boolean[11];
        pinHit = new boolean[11];
        pinX = new int[11];
        pinY = new int[11];
        pinVelX = new int[11];
        pinVelY = new int[11];
        pinSpriteIndex = new int[11];
        random = new Random();
        running = true;
        hasSavedGame = false;
        pinImages = new Image[9];
        spinImages = new Image[9];
        sounds = new Sound[soundSizes.length];
        this.midlet = midlet;
        display = Display.getDisplay((MIDlet)midlet);
        new Thread(this).start();
    }

    /**
     * Builds an implicit menu list whose selections reach commandAction as List selections; the
     * exit command is attached so each list can also end the game.
     */
    public List createMenu(final String[] items) {
        List list = new List(Bowling.textMenuTitle, List.IMPLICIT, items, null);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        return list;
    }

    /**
     * Stops the worker loop in both cases. When exiting it shows a 5-second info alert over this
     * canvas and lets an ExitTask run after 400 ms; otherwise it only saves the scores.
     */
    protected void showResultAlert(final boolean exiting) {
        running = false;
        if (exiting) {
            Alert alert = new Alert((String)null, Bowling.textExitMessage, (Image)null,
                                    AlertType.INFO);
            alert.setTimeout(5000);
            display.setCurrent(alert, this);
            ExitTask exitTask = new ExitTask(this);
            new Timer().schedule(exitTask, 400L);
            return;
        }   scoreBoard.saveScores();
    }

    /**
     * Dispatches a menu string by reference comparison against the Bowling text constants. New
     * game resets the frame and score before showing the canvas, continue shows it without a
     * reset, and a null or unmatched string falls back to the menu.
     */
    protected void handleCommand(final String item) {
        if (item == Bowling.textStart || item == Bowling.textNewGame) {
            // Marks a game as resumable so later menu visits offer Continue.
            hasSavedGame = true;
            state = STATE_GAME;
            resetFrame();
            gameStarted = true;
            display.setCurrent(this);
        } else if (item == Bowling.textContinue) {
            state = STATE_GAME;
            gameStarted = true;
            display.setCurrent(this);
        } else if (item == Bowling.textInstructions) {
            // The help form carries menuCommand, whose action comes back here as null and returns
            // to the menu.
            Form helpForm = new Form(StringTable.get(10));
            helpForm.append(StringTable.get(2));
            helpForm.addCommand(menuCommand);
            helpForm.setCommandListener(this);
            display.setCurrent(helpForm);
        } else if (item == Bowling.textHighScores) {
            new ScoreForm(this).showScreen();
        } else if (item == Bowling.textExit) {
            showResultAlert(true);
        } else {
            showMenu();
            repaint();
        }
    }

    /**
     * Returns early when a menu is already on screen, so repeated calls from the worker loop or
     * paint leave it alone; otherwise it picks the resume list while a game can be continued.
     */
    private void showMenu() {
        if (display.getCurrent() == newGameList || display.getCurrent() == resumeList) {
            return;
        }   if (hasSavedGame) {
            display.setCurrent(resumeList);
        } else {
            display.setCurrent(newGameList);
        }
    }

    /**
     * The exit command ends the game, a list selection passes on the chosen string, and any other
     * command (the help form's back command) passes null so that handleCommand shows the menu.
     */
    public void commandAction(final Command command, final Displayable disp) {
        if (command == backCommand) {
            showResultAlert(true);
        } else if (disp instanceof List) {
            String item = ((List)disp).getString(((List)disp).getSelectedIndex());
            handleCommand(item);
        } else {
            handleCommand((String)null);
        }
    }

    /**
     * Loads only the splash image first so it can be painted before the slower bulk load; any
     * exception shuts the MIDlet down.
     */
    protected void loadDigitImage() {
        try {
            digitImage = loadImage("/Image/0.png");
        } catch (final Exception e) {
            midlet.destroyApp(false);
            ((MIDlet)midlet).notifyDestroyed();
        }
    }

    /**
     * Loads every image and then the sounds. loadImage returns null on failure instead of
     * throwing, so exceptions reaching the handler come from the sound loading, and they shut the
     * MIDlet down.
     */
    protected void loadImages() {
        try {
            laneImage = loadImage("/Image/Bg.png");
            uiImage = loadImage("/Image/Etc2.png");
            titleImage = loadImage("/Image/Title.png");
            ballsImage = loadImage("/Image/Balls.png");
            chaImage = loadImage("/Image/Cha2.png");
            pinStateImage = loadImage("/Image/Pinstate.png");
            for (int i = 0; i < 9; i++) {
                pinImages[i] = loadImage("/Image/Pin" + i + ".png");
            }
            // Only even tilt frames have files; each odd frame reuses the image before it, so
            // frames 0..8 need five files.
            for (int i = 0; i < 9; i++) {
                if (i % 2 == 0) {
                    spinImages[i] = loadImage("/Image/spin" + i + ".png");
                } else {
                    spinImages[i] = spinImages[i-1];
                }
            }
            etcImage = loadImage("/Image/Etc.png");
            turkeyImage = loadImage("/Image/Turkey.png");
            loadSounds();
        } catch (final Exception e) {
            midlet.destroyApp(false);
            ((MIDlet)midlet).notifyDestroyed();
        }
    }

    /**
     * Runs the garbage collector before each decode to free heap for the new image, and reports
     * any failure as null.
     */
    protected Image loadImage(final String path) {
        try {
            System.gc();
            return Image.createImage(path);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Centres the splash image vertically on a black screen.
     */
    protected void paintSplash(final Graphics g) {
        fillBackground(g, 0);
        g.drawImage(digitImage, getWidth() / 2, (getHeight() - digitImage.getHeight()) / 2, ALIGN_CENTER_TOP);
    }

    /**
     * Enters the title state, restarts the idle count that run uses to leave the title, and starts
     * sound 0.
     */
    protected void startGame() {
        state = STATE_TITLE;
        display.setCurrent(this);
        idleTicks = 0;
        stopSound();
        playSound(0);
    }

    protected void paintTitle(final Graphics g) {
        fillBackground(g, COLOR_GOLD);
        g.drawImage(titleImage, 0, 0, ALIGN_LEFT_TOP);
    }

    /**
     * Worker thread body. Setup runs once: wait until the canvas is visible, paint the splash
     * synchronously with serviceRepaints so it shows during loading, build scoreBoard and both
     * menus, load assets, and enter the title. The loop then repaints and picks frameDelay by
     * state and phase. PHASE_ROLLING and PHASE_PINS_FALLING also move the ball and pins here,
     * while the other phase changes happen in paintFrame and keyPressed.
     */
    public void run() {
        do {
            sleep(TICK_MS);
        } while(!isShown());
        loadDigitImage();
        state = STATE_SPLASH;
        repaint();
        serviceRepaints();
        scoreBoard = new ScoreForm(this);
        newGameList = createMenu(newGameMenuItems);
        resumeList = createMenu(resumeMenuItems);
        loadImages();
        startGame();
        do {
            if (state == STATE_TITLE) {
                repaint();
                frameDelay = TICK_MS;
                idleTicks++;
                // idleTicks > 30 means 31 ticks of TICK_MS, about 3.1 s, before the title gives
                // way to the menu.
                if (idleTicks > 30) {
                    state = STATE_RESULTS;
                    scoreBoard.loadScores();
                    showMenu();
                }
            } else if (state == STATE_GAME && display.getCurrent() == this && !isShown()) {
                // The canvas is still current but not shown, so the menu opens instead of the roll
                // advancing.
                showMenu();
            } else if (state == STATE_GAME) {
                repaint();
                switch (phase) {
                    case PHASE_NONE:
                        // The repaint above lets paintFrame set up the roll and move on to
                        // PHASE_GAUGE_IN.
                        frameDelay = 1000;
                        break;
                    case PHASE_GAUGE_IN:
                    case PHASE_GAUGE_OUT:
                    case PHASE_ROUND_GAUGE_IN:
                    case PHASE_ROUND_GAUGE_OUT:
                        frameDelay = TICK_MS;
                        break;
                    case PHASE_PRE_ROLL:
                        frameDelay = 90;
                        break;
                    case PHASE_POST_ROLL:
                        // POST_ROLL is a 500 ms pause in which paintFrame shows the paddle frozen
                        // before handing back to PRE_ROLL for the power meter.
                        frameDelay = 500;
                        break;
                    case PHASE_ROLLING:
                        updateAim();
                        if (soundPending) {
                            playSound(7);
                            soundPending = false;
                        }
                        // After 18 approach ticks the ball is placed at lane y 64, just in front
                        // of the head pin at y 48. With spin -3 or -2 its x velocity is
                        // -spinForce/4 units plus a raw -1..1; with spin -1 it is a random -1, 0
                        // or 1 unit; otherwise it is spinForce/6 units. Its forward speed is (7 -
                        // spin)/2 units per tick toward negative y: 5 at spin -3, 2.5 at spin 2.
                        if (rollTick >= 18) {
                            pinX[0] = aimX;
                            pinY[0] = 64;
                            if (spin < -1) {
                                pinVelX[0] = -spinForce * FIXED_ONE / 4 + Math.abs(random.nextInt()) % 3 - 1;
                            } else if (spin < 0) {
                                pinVelX[0] = (Math.abs(random.nextInt()) % 3 - 1) * FIXED_ONE;
                            } else {
                                pinVelX[0] = spinForce * FIXED_ONE / 6;
                            }
                            pinVelY[0] = -((7 - spin) * FIXED_ONE) / 2;
                            phase = PHASE_PINS_FALLING;
                            pinsStep = 0;
                        }
                        // Frame delay shrinks as spin grows: spin -3 gives 180 ms, spin 2 gives
                        // 130 ms.
                        frameDelay = 150 - spin * 10;
                        break;
                    case PHASE_PINS_FALLING:
                        updateAim();
                        updatePhysics();
                        // pinsStep becomes 1 at the first collision, so the impact sound plays
                        // once and pinsStep moves on to 2.
                        if (pinsStep == 1) {
                            playSound(8);
                            pinsStep++;
                        }
                        // The roll ends once the ball leaves x -64..64 or passes y -16 beyond the
                        // back row. The recorded count includes pins down from earlier rolls since
                        // the last re-rack. updatePinStates snaps hit pins to a full tilt, and a
                        // finished game makes the menu offer a new game instead of Continue.
                        if (pinX[0] < -64 || pinX[0] > 64 || pinY[0] < -16) {
                            frameDelay = 500;
                            scoreBoard.recordRoll(countKnockedPins());
                            phase = PHASE_ROUND_GAUGE_IN;
                            updatePinStates();
                            if (!scoreBoard.isGameInProgress()) {
                                hasSavedGame = false;
                            }
                        } else {
                            frameDelay = 150 - spin * 10;
                        }
                        break;
                    case PHASE_SCORE_GAUGE_OUT:
                        frameDelay = 500;
                        break;
                    default:
                        break;
                }
            } else if (state == STATE_RESULTS) {
                frameDelay = 500;
            }   sleep(frameDelay);
        } while(running);
    }

    /**
     * Any key leaves the title. In a game, soft keys open the menu, other keys during gauge phases
     * request a skip, keys on the score board continue or end the game, and in PHASE_PRE_ROLL the
     * arrows aim while FIRE or '#' advances powerStage. Keys in NONE, ROLLING, PINS_FALLING and
     * POST_ROLL do nothing.
     */
    protected void keyPressed(final int keyCode) {
        final int action = getGameAction(keyCode);
        switch (state) {
            case STATE_TITLE:
                state = STATE_RESULTS;
                scoreBoard.loadScores();
                showMenu();
                return;
            case STATE_GAME:
                // soft keys
                if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
                    showMenu();
                } else if (phase != PHASE_GAUGE_IN && phase != PHASE_GAUGE_OUT && phase != PHASE_ROUND_GAUGE_IN && phase != PHASE_ROUND_GAUGE_OUT) {
                    // While the board is shown, a key either ends a finished game with sound 1 and
                    // the menu, or returns to PHASE_NONE so paintFrame sets up the next roll.
                    if (phase == PHASE_SCORE_GAUGE_IN || phase == PHASE_SCORE_GAUGE_OUT) {
                        if (!scoreBoard.isGameInProgress()) {
                            playSound(1);
                            state = STATE_RESULTS;
                            showMenu();
                        } else {
                            phase = PHASE_NONE;
                        }
                    } else if (action != FIRE && keyCode != KEY_POUND) {
                        if (action == LEFT) {
                            // Aim moves in steps of 8, and only before the paddle starts; the
                            // bound checks keep aimOffset inside its range.
                            if (phase == PHASE_PRE_ROLL && powerStage == POWER_APPROACH && aimOffset > -64) {
                                aimOffset -= 8;
                                repaint();
                            }
                        } else if (action == RIGHT && phase == PHASE_PRE_ROLL && powerStage == POWER_APPROACH && aimOffset < 64) {
                            aimOffset += 8;
                            repaint();
                        }
                    } else {
                        if (phase == PHASE_PRE_ROLL) {
                            switch (powerStage) {
                                // First press starts the paddle swing; the second freezes it and
                                // enters the POST_ROLL pause, after which the meter runs; the
                                // third locks the meter and starts the roll.
                                case POWER_APPROACH:
                                    phase = PHASE_PRE_ROLL;
                                    powerStage = POWER_PADDLE_OUT;
                                    return;
                                case POWER_PADDLE_OUT:
                                    phase = PHASE_POST_ROLL;
                                    powerStage = POWER_PADDLE_BACK;
                                    return;
                                case POWER_PADDLE_BACK:
                                    phase = PHASE_ROLLING;
                                    powerStage = POWER_APPROACH;
                                    return;
                            }
                        }
                    }   } else {
                    // Gauge phases take no game input; a key only shortens the animation.
                    skipRequested = true;
                }   return;
            default:
                return;
        }
    }

    protected void keyRepeated(final int keyCode) {}

    protected void keyReleased(final int keyCode) {}

    /**
     * In a game this paints the full lane, then the far pin view or the close-up collision view,
     * the standing-pin marks, and the board during the score phases. It always finishes with
     * paintFrame, which both draws the phase overlay and advances phase.
     */
    protected void paint(final Graphics g) {
        if (state == STATE_SPLASH) {
            paintSplash(g);
        } else if (state == STATE_TITLE) {
            paintTitle(g);
        } else {
            // Same hidden-canvas check as the worker loop, so a paint while hidden also opens the
            // menu.
            if (state == STATE_GAME && display.getCurrent() == this && !isShown()) {
                showMenu();
            } else if (state == STATE_GAME) {
                if (gameStarted) {
                    fillBackground(g, COLOR_GOLD);
                    paintBackground(g);
                    if (phase != PHASE_NONE && phase != PHASE_GAUGE_IN) {
                        paintBalls(g);
                    }
                    if (phase == PHASE_PINS_FALLING) {
                        paintPinSprites(g);
                    } else {
                        paintMarks(g);
                    }
                    if (phase == PHASE_SCORE_GAUGE_IN || phase == PHASE_SCORE_GAUGE_OUT) {
                        scoreBoard.paintBoard(g);
                    }
                }   paintFrame(g);
            }
        }
    }

    /**
     * Starts a new game: clears the roll state, re-racks the pins and resets the score board,
     * leaving phase at PHASE_NONE so the next paint sets up the first roll.
     */
    private void resetFrame() {
        phase = PHASE_NONE;
        skipRequested = false;
        rollTick = 0;
        resetPinState();
        scoreBoard.resetGame();
        bonusTick = 0;
        pinsStep = 0;
    }

    /**
     * Re-racks the pins; called from PHASE_NONE only when scoreBoard.canRoll() is true.
     */
    private void resetRoll() {
        resetPinState();
    }

    /**
     * Resets per-roll input (aim, paddle swing from 0, meter and spin), plays sound 6 and arms
     * soundPending so sound 7 plays when the ball starts rolling.
     */
    private void resetGame() {
        meterBalance = 240;
        powerStage = POWER_APPROACH;
        meterLevel = 0;
        meterDescending = false;
        swingPhase = 0;
        swingBackward = false;
        aimOffset = 0;
        spin = 0;
        spinForce = 0;
        playSound(6);
        soundPending = true;
    }

    /**
     * Per-phase overlay and phase-transition step, run on every paint, so phases other than
     * ROLLING and PINS_FALLING advance only when a paint happens. The gauge phases move animStep
     * by 2 per paint, up to 10 while the shutter closes and back down to 0 as it opens, and end
     * early when skipRequested is set.
     */
    private void paintFrame(final Graphics g) {
        switch (phase) {
            case PHASE_NONE:
                try {
                    // Sets the display light to level 100 at each roll setup; an
                    // IllegalArgumentException from setLights is ignored.
                    DeviceControl.setLights(0, 100);
                } catch (IllegalArgumentException ex) {}
                paintBackground(g);
                paintMarks(g);
                // Pins are re-racked only when canRoll is true; otherwise the pins left standing
                // carry over into this roll.
                if (scoreBoard.canRoll()) {
                    resetRoll();
                }
                resetGame();
                animStep = 0;
                phase = PHASE_GAUGE_IN;
                break;
            case PHASE_GAUGE_IN:
                paintLaneBackground(g);
                animStep += 2;
                paintGaugeFrame(g, 0, animStep);
                // Continues for steps 2..8 and switches once animStep reaches 10, or at once if a
                // key asked for a skip.
                if (!skipRequested && animStep <= 8) {
                    break;
                }   phase = PHASE_GAUGE_OUT;
                break;
            case PHASE_GAUGE_OUT:
                paintLaneBackground(g);
                paintBalls(g);
                animStep -= 2;
                paintGaugeFrame(g, 0, animStep);
                if (!skipRequested && animStep >= 2) {
                    break;
                }   animStep = 0;
                phase = PHASE_PRE_ROLL;
                break;
            case PHASE_PRE_ROLL:
                // Each PRE_ROLL paint clears the skip flag and rebuilds the ball start from
                // aimOffset, so arrow-key changes show at once and rollTick stays 0 until ROLLING.
                skipRequested = false;
                prepareRoll();
                // Redraws the near part of the lane image, rows 55 onward, at screen y 90 to erase
                // the previous ball, paddle and meter.
                drawClipped(g, 0, 90, laneImage, 0, 55, laneImage.getWidth(), laneImage.getHeight()-55);
                paintBallRoll(g);
                // The aiming stage adds nothing; in the paddle stage each paint advances the swing
                // one step, and in the meter stage each paint moves the meter one level.
                if (powerStage == POWER_APPROACH) {
                    break;
                }   if (powerStage == POWER_PADDLE_OUT) {
                    paintPaddle(g, true);
                    break;
                }   if (powerStage == POWER_PADDLE_BACK) {
                    paintPowerMeter(g);
                    break;
                }   break;
            // Draws the paddle frozen at the chosen swingPhase and returns to PRE_ROLL with
            // powerStage already at POWER_PADDLE_BACK, so the meter follows.
            case PHASE_POST_ROLL:
                prepareRoll();
                drawClipped(g, 0, 90, laneImage, 0, 55, laneImage.getWidth(), laneImage.getHeight()-55);
                paintBallRoll(g);
                paintPaddle(g, false);
                phase = PHASE_PRE_ROLL;
                break;
            case PHASE_ROLLING:
                paintBalls(g);
                paintBallRoll(g);
                break;
            case PHASE_PINS_FALLING:
                paintBalls(g);
                paintPinSprites(g);
                break;
            // Runs once per board appearance: it picks a sound from the latest frames, checking
            // three consecutive strikes, then two, then one strike, then a spare, in that order.
            case PHASE_SCORE_GAUGE_IN:
                scoreBoard.paintBoard(g);
                skipRequested = false;
                bonusTick = 0;
                phase = PHASE_SCORE_GAUGE_OUT;
                if (scoreBoard.frame >= 3 && scoreBoard.strikes[scoreBoard.frame-3 ]&& scoreBoard.strikes[scoreBoard.frame-2] && scoreBoard.strikes[scoreBoard.frame-1]) {
                    playSound(5);
                } else if (scoreBoard.frame >= 2 && scoreBoard.strikes[scoreBoard.frame-2] && scoreBoard.strikes[scoreBoard.frame-1]) {
                    playSound(4);
                } else if (scoreBoard.frame >= 1 && scoreBoard.strikes[scoreBoard.frame-1]) {
                    playSound(3);
                } else if (scoreBoard.frame >= 1 && scoreBoard.spares[scoreBoard.frame-1]) {
                    playSound(2);
                } else {
                    stopSound();
                }   break;
            // Repaints a 27x29 lane patch under the icon area, then the board, then an animated
            // icon. Without three strikes, the icon alternates between the neutral pose (bonusTick
            // 0) and a result pose picked by priority: two strikes, one strike, spare, then
            // gutter.
            case PHASE_SCORE_GAUGE_OUT:
                drawClipped(g, (getWidth()-27)/2, getHeight() - 29, laneImage, (getWidth()-27)/2, getHeight() - 29-35, 27, 29);
                scoreBoard.paintBoard(g);
                if (scoreBoard.frame >= 3 && scoreBoard.strikes[scoreBoard.frame-3 ]&& scoreBoard.strikes[scoreBoard.frame-2] && scoreBoard.strikes[scoreBoard.frame-1]) {
                    // The turkey image scrolls in from the right edge 4 pixels per frame,
                    // alternating between two 36-pixel-wide frames 37 pixels apart in the sheet,
                    // and restarts once it has moved past the screen width plus 10. On a
                    // 96-pixel-wide screen it wraps when bonusTick reaches 27, since 108 > 106.
                    drawClipped(g, (getWidth() - bonusTick * 4), getHeight() - 35, turkeyImage, (bonusTick % 2) * 37 +1, 1, 36, 33);
                    bonusTick++;
                    if (getWidth()+10 < (bonusTick * 4)) {
                        bonusTick = 0;
                    }   break;
                } if (scoreBoard.frame >= 2 && scoreBoard.strikes[scoreBoard.frame-2] && scoreBoard.strikes[scoreBoard.frame-1]) {
                    paintBonusIcon(g, 3, bonusTick);
                } else if (scoreBoard.frame >= 1 && scoreBoard.strikes[scoreBoard.frame-1]) {
                    paintBonusIcon(g, 2, bonusTick);
                } else if (scoreBoard.frame >= 1 && scoreBoard.spares[scoreBoard.frame-1]) {
                    paintBonusIcon(g, 1, bonusTick);
                } else if (scoreBoard.frame >= 1 && scoreBoard.gutters[scoreBoard.frame-1]) {
                    paintBonusIcon(g, 0, bonusTick);
                }   bonusTick++;
                if (bonusTick > 1) {
                    bonusTick = 0;
                }   break;
            // Redraws the whole lane only on the first step; then the shutter closes over the far
            // pin view, and once it is closed the hit pins become down pins, so later views and
            // marks drop them.
            case PHASE_ROUND_GAUGE_IN:
                if (animStep == 0) {
                    paintBackground(g);
                }   paintLaneBackground(g);
                paintBalls(g);
                paintGaugeFrame(g, 0, animStep);
                animStep += 2;
                if (!skipRequested && animStep <= 8) {
                    break;
                }   markHitPins();
                phase = PHASE_ROUND_GAUGE_OUT;
                break;
            case PHASE_ROUND_GAUGE_OUT:
                paintLaneBackground(g);
                animStep -= 2;
                paintGaugeFrame(g, 0, animStep);
                if (!skipRequested && animStep >= 2) {
                    break;
                }   animStep = 0;
                // After the shutter reopens, the board is shown when the game is over or canRoll
                // is true; otherwise PHASE_NONE sets up another roll at the same rack.
                if (scoreBoard.isGameOver() || scoreBoard.canRoll()) {
                    phase = PHASE_SCORE_GAUGE_IN;
                    break;
                }   phase = PHASE_NONE;
                break;
        }
    }

    /**
     * Frame 0 draws a neutral 26x29 pose; otherwise pins 0..3 picks the gutter, spare, strike or
     * double-strike pose, following the callers' mapping. The double pose is 42x41, so it is drawn
     * 12 pixels higher to keep its bottom on the screen edge.
     */
    private void paintBonusIcon(Graphics g, int pins, int animFrame) {
        if (animFrame == 0) {
            drawClipped(g, (getWidth() - 26)/2, getHeight()-29, chaImage, 0, 12, 26, 29);
        } else if (pins == 0) {
            drawClipped(g, (getWidth() - 27)/2, getHeight()-29, chaImage, 27, 12, 27, 29);
        } else if (pins == 1) {
            drawClipped(g, (getWidth() - 27)/2, getHeight()-29, chaImage, 55, 12, 27, 29);
        } else if (pins == 2) {
            drawClipped(g, (getWidth() - 34)/2, getHeight()-29, chaImage, 83, 12, 34, 29);
        } else if (pins == 3) {
            drawClipped(g, (getWidth() - 42)/2, getHeight()-41, chaImage, 118, 0, 42, 41);
        }
    }

    /**
     * Clears the down and hit flags for all 11 slots and puts pins 1..10 back in the rack, upright
     * (sprite 4) and at rest; run sets the ball's position and velocity when the roll reaches the
     * pins.
     */
    protected void resetPinState() {
        for (int i = 0; i < 11; i++) {
            pinDown[i] = false;
            pinHit[i] = false;
            if (i > 0) {
                pinX[i] = pinOffsetX[i-1] * 16;
                pinY[i] = pinRowY[i-1] * 16;
                pinVelX[i] = 0;
                pinVelY[i] = 0;
                pinSpriteIndex[i] = 4;
            }
        }
    }

    /**
     * Counts pins 1..10 that are down from earlier rolls or were hit in this one, so the value is
     * cumulative since the last re-rack.
     */
    protected int countKnockedPins() {
        int count = 0;
        for (int i = 1; i < 11; i++) {
            if (pinDown[i] || pinHit[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Turns this roll's hit pins into down pins; pinHit stays set until the next re-rack.
     */
    protected void markHitPins() {
        for (int i = 1; i < 11; i++) {
            if (pinHit[i]) {
                pinDown[i] = true;
            }
        }
    }

    /**
     * Finishes the fall of each hit pin still mid-tilt, snapping it to frame 8 when moving right
     * and to 0 otherwise.
     */
    protected void updatePinStates() {
        for (int i = 0; i < 11; i++) {
            if (pinHit[i] && pinSpriteIndex[i] != 0 && pinSpriteIndex[i] != 8) {
                if (pinVelX[i] > 0) {
                    pinSpriteIndex[i] = 8;      // Tilt Right
                } else {
                    pinSpriteIndex[i] = 0;      // Tilt Left
                }
            }
        }
    }

    /**
     * Each tick, each hit pin not yet fully tilted moves one frame toward 8 (x velocity > 0) or
     * toward 0 when bit 10 of a random int is set, so pins topple over several ticks at uneven
     * rates.
     */
    private void jitterPinStates() {
        for (int i = 0; i < 11; i++) {
            if (!pinHit[i] || pinSpriteIndex[i] == 0 || pinSpriteIndex[i] == 8) {
                continue;
            }
            if ((random.nextInt() & (FIXED_ONE)) == 0) {
                continue;
            }
            if (pinVelX[i] > 0) {
                pinSpriteIndex[i]++;
            } else {
                pinSpriteIndex[i]--;
            }
        }
    }

    /**
     * Draws the shutter: a shallow V of short white segments across x 55..73 at y 40 + step, with
     * side lines from y 40 down to it, so a larger step draws a longer drop.
     */
    private void paintGaugeFrame(final Graphics g, final int dir, final int step) {
        g.setColor(COLOR_WHITE);
        g.drawLine(55, 40+step, 56, 40+step);
        g.drawLine(57, 41+step, 59, 41+step);
        g.drawLine(60, 42+step, 62, 42+step);
        g.drawLine(63, 43+step, 65, 43+step);
        g.drawLine(66, 42+step, 68, 42+step);
        g.drawLine(69, 41+step, 71, 41+step);
        g.drawLine(72, 40+step, 73, 40+step);
        g.drawLine(55, 40, 55, 40+step);
        g.drawLine(73, 40, 73, 40+step);
    }

    /**
     * Draws the rack diagram and a 4x4 dot for each pin 1..10 not yet down, laid out around x 62,
     * y 8.
     */
    private void paintMarks(final Graphics g) {
        drawClipped(g, 50, 6, etcImage, 20, 33, 28, 23);
        g.setClip(0, 0, getHeight(), getHeight());
        for (int i = 0; i < 10; i++) {
            if (!pinDown[i+1]) {
                drawClipped(g, markX[i] + 62, markY[i] + 8, etcImage, 60, 34, 4, 4);
            }
        }
    }

    /**
     * Draws the far-end view in two passes so depth looks right: first the standing pins with
     * smaller y than the ball (further away), then the ball during PHASE_PINS_FALLING, then the
     * nearer pins. Lane coordinates scale by 1/5 in x and 1/16 in y, and pins past y -10 are not
     * drawn.
     */
    private void paintBalls(final Graphics g) {
        paintLaneBackground(g);
        for (int i = 10; i >= 1; i--) {
            if (!pinDown[i] && pinY[i] < pinY[0] && pinY[i] > -10) {
                  g.drawImage(spinImages[pinSpriteIndex[i]], 0 + pinX[i] / 5 + getWidth() / 2 -3, 35 + pinY[i] / 16 - spinImages[pinSpriteIndex[i]].getHeight() + 19, ALIGN_LEFT_TOP);
            }
        }
        if (phase == PHASE_PINS_FALLING) {
            drawClipped(g, 0 + pinX[0] / 5 + getWidth() / 2 - ballSizes[5] / 2, 35 + pinY[0] / 16 - ballSizes[5] + 20, ballsImage, 0, ballSpriteY[5], ballSizes[5], ballSizes[5]);
        }
        for (int i = 10; i >= 1; i--) {
            if (!pinDown[i] && pinY[i] >= pinY[0] && pinY[i] > -10) {
                  g.drawImage(spinImages[pinSpriteIndex[i]], 0 + pinX[i] / 5 + getWidth() / 2 -3, 35 + pinY[i] / 16 - spinImages[pinSpriteIndex[i]].getHeight() + 19, ALIGN_LEFT_TOP);
            }
        }
    }

    /**
     * Restores a 30-row band of lane around the ball, then draws the ball shrinking with distance
     * using sprite index rollTick * 6 / 22, capped at 5. For rollTick 11 that is 66 / 22 = 3, the
     * 11-pixel sprite at sheet row 52. From rollTick 22 on only the background is restored.
     */
    private void paintBallRoll(final Graphics g) {
        drawClipped(g, 0, 35+ballScreenY, laneImage, 0, ballScreenY, laneImage.getWidth(), 30);
        if (rollTick >= 22) {
            return;
        }
        int size = (rollTick * 6) / 22;
        if (size > 5) {
            size = 5;
        }
        drawClipped(g, ballScreenX - ballSizes[size] / 2, ballScreenY - ballSizes[size] / 2, ballsImage, 0, ballSpriteY[size], ballSizes[size], ballSizes[size]);
    }

    /**
     * With animate set, swingPhase takes one step, bouncing between 0 and 8, and spinForce is
     * recomputed; swingPhase 7 gives (7 - 4) * 2 = 6. Without it the paddle is drawn at its
     * current phase. The paddle is centred on the ball but kept fully on screen, and the overlay
     * uses per-phase offsets and widths.
     */
    private void paintPaddle(final Graphics g, final boolean animate) {
      if (animate) {
          if (!(swingBackward)) {
              swingPhase++;
          } else {
              swingPhase--;
          }   if (swingPhase < 0) {
              swingPhase = 0;
          } else if (swingPhase > 8) {
              swingPhase = 8;
          }   if (swingPhase == 0) {
              swingBackward = false;
          } else if (swingPhase == 8) {
              swingBackward = true;
          }   spinForce = (swingPhase - 4) * 2;
      }
      int paddleX = ballScreenX - 22;
      if (paddleX < 0) {
          paddleX = 0;
      } if (paddleX > getWidth() - 44) {
          paddleX = getWidth() - 44;
      }   drawClipped(g, paddleX, 111, etcImage, 21, 0, 43, 16);
      drawClipped(g, paddleX + paddleOffsets[swingPhase], 111, etcImage, 21 + paddleOffsets[swingPhase], 16, paddleWidths[swingPhase], 16);
    }

    /**
     * Draws the meter beside the ball and moves meterLevel one step per paint, bouncing between 0
     * and 14, then maps the level to spin: 0-2 give -3, 3-4 give -2, 5-6 give -1, 7-9 give 0,
     * 10-11 give 1, and 12-14 give 2. The bar is meterLevel * 3 pixels tall with its bottom at y
     * 119.
     */
    private void paintPowerMeter(final Graphics g) {
      int x = ballScreenX + 11;
      g.setColor(COLOR_BLACK);
      g.fillRect(x, 75, 12, 45);
      g.setColor(COLOR_WHITE);
      g.drawRect(x, 75, 12, 45);
      g.setColor(COLOR_WHITE);
      if (!meterDescending) {
          meterLevel++;
          meterBalance -= 10;
      } else {
          meterLevel--;
          meterBalance += 10;
      }
      g.fillRect(x + 2, 89 - meterLevel * 3 + 30, 9, meterLevel * 3);
      if (meterLevel >= 14) {
          meterDescending = true;
      } else if (meterLevel <= 0) {
          meterDescending = false;
      }
      if (meterLevel == 0 || meterLevel == 1 || meterLevel == 2) {
          spin = -3;
      } else if (meterLevel == 3 || meterLevel == 4) {
          spin = -2;
      } else if (meterLevel == 5 || meterLevel == 6) {
          spin = -1;
      } else if (meterLevel == 7 || meterLevel == 8 || meterLevel == 9) {
          spin = 0;
      } else if (meterLevel == 10 || meterLevel == 11) {
          spin = 1;
      } else if (meterLevel == 12 || meterLevel == 13 || meterLevel == 14) {
          spin = 2;
      }
    }

    /**
     * Starts the approach at rollTick 0: the screen x is aimX scaled by 40/64 around the screen
     * centre, the same scale updateAim gives at rollTick 0, and the y is the first curve value
     * plus 52. For aimOffset 64 on a 96-pixel-wide screen, x is 40 + 48 = 88.
     */
    private void prepareRoll() {
      aimX = aimOffset;
      rollTick = 0;
      ballScreenX = aimX * 40 / 64 + getWidth() / 2 + 0;
      ballScreenY = ballRollCurve[0] + 17 + 35;
    }

    /**
     * aimX drifts by spinForce * 16 / 22 (5 for spinForce 8) and is clamped, then rollTick
     * advances up to 22. The lateral scale shrinks with distance from 40 to 11 by interpolating on
     * ballRollCurve; at rollTick 8 the curve value is 25, so scale = (25 * 40 + 28 * 11) / 53 =
     * 1308 / 53 = 24.
     */
    private void updateAim() {
      aimX += spinForce * 16 / 22;
        if (aimX < -80) {
            aimX = -80;
        } else if (aimX > 80) {
            aimX = 80;
        }   if (rollTick >= 22) {
            return;
        }   rollTick++;
        if (rollTick >= 22) {
            return;
        }   int scale = (ballRollCurve[rollTick] * 40 + (ballRollCurve[0] - ballRollCurve[rollTick]) * 11) / ballRollCurve[0];
      ballScreenX = aimX * scale / 64 + getWidth() / 2 + 0;
      ballScreenY = ballRollCurve[rollTick] + 17 + 35;
    }

    /**
     * One physics tick: move every object by its rounded velocity and clamp x to -80..80, test
     * each pair once (the ball always included, down pins skipped), cap the ball's y velocity,
     * then let the hit pins tilt.
     */
    private void updatePhysics() {
        for(int i = 0; i < 11; i++) {
            pinX[i] += fixedToPixel(pinVelX[i]);
            pinY[i] += fixedToPixel(pinVelY[i]);
            if (pinX[i] < -80) {
                pinX[i] = -80;
            } else if (pinX[i] > 80) {
                pinX[i] = 80;
            }
        }
        for (int col = 0; col < 11; col++) {
            for (int row = col + 1; row < 11; row++) {
                if ((col != 0 && pinDown[col]) || pinDown[row]) {
                    continue;
                }
                collidePins(col, row);
            }
        }
        // The cap holds the ball to at least 2 units per tick toward negative y even after
        // collisions slow it, so its y keeps falling until run's end condition at -16 is met.
        if (pinVelY[0] > GRAVITY*2) {
            pinVelY[0] = GRAVITY*2;
        }
        jitterPinStates();
    }

    /**
     * Acts when the two centres are closer than 17 (ball involved) or 12 (two pins), skipping
     * coincident centres where no axis exists. Velocities split into a normal part m along (dx,
     * dy) and a tangent part k along (dy, -dx), dividing by dot = -(dx*dx + dy*dy). Only
     * approaching pairs (mA < mB) exchange normal parts: the ball keeps mA + mB/4 and gives the
     * pin 2*mA + mB/2, while two pins each take the other's part plus a quarter of their own.
     */
    private void collidePins(final int a, final int b) {
        int radius;
        if (a == 0 || b == 0) {
            radius = 17;
        } else {
            radius = 12;
        }
        int dx = pinX[a] - pinX[b];
        int dy = pinY[a] - pinY[b];
        if (dx * dx + dy * dy >= radius * radius || (dx == 0 && dy == 0)) {
            return;
        }
        // Both objects are marked hit even if they turn out to be separating, and the first
        // contact of the roll sets pinsStep for the impact sound.
        pinHit[a] = true;
        pinHit[b] = true;
        if (pinsStep == 0) {
            pinsStep = 1;
        }
        int tx = dy;   // tangent x
        int ty = -dx;  // tangent y
        int dot = dx*ty-dy*tx;
        // Example: with aimX 0, spinForce 0 and spin 0, the ball moves from y 64 to 60 with
        // velocity (0, -3584) and meets the head pin at (0, 48). Then dx is 0, dy 12, the tangent
        // (12, 0), dot -144, mA = 43008 / -144 = -298, mB 0 and kA 0; the ball leaves with (0,
        // -3576) and the pin with (0, -7152).
        int mA = (pinVelX[a]*ty-pinVelY[a]*tx) / dot;
        int mB = (pinVelX[b]*ty-pinVelY[b]*tx) / dot;
        int kA, kB;  // tangent coefficients
        // When tx is 0 (dy is 0) the tangent part comes from the y component instead; coincident
        // centres were already excluded, so ty is then non-zero.
        if (tx != 0) {
          kA = (pinVelX[a] - mA*dx) / tx;
          kB = (pinVelX[b] - mB*dx) / tx;
        } else {
          kA = (pinVelY[a] - mA*dy) / ty;
          kB = (pinVelY[b] - mB*dy) / ty;
        }
        if (mA >= mB) {
            return;
        }
        if (a == 0) {
          pinVelX[a] = kA*tx + ( mA+ mB/4) * dx;
          pinVelY[a] = kA*ty + ( mA+ mB/4) * dy;
          pinVelX[b] = kB*tx + (2*mA+ mB/2) * dx;
          pinVelY[b] = kB*ty + (2*mA+ mB/2) * dy;
        } else {
          pinVelX[a] = kA*tx + ( mA/4+ mB/1) * dx;
          pinVelY[a] = kA*ty + ( mA/4+ mB/1) * dy;
          pinVelX[b] = kB*tx + ( mA/1+ mB/4) * dx;
          pinVelY[b] = kB*ty + ( mA/1+ mB/4) * dy;
        }
    }

    /**
     * Close-up view used during PHASE_PINS_FALLING. It draws the backdrop, then repeatedly picks
     * the unplotted object with the smallest y (ties go to the lower index) and draws it, so
     * objects are painted from the back row forward and nearer ones overlap. Down pins and
     * anything past y -10 are never drawn; coordinates scale by 1/2 in x and 1/8 in y, and the
     * ball uses the 11-pixel sprite.
     */
    private void paintPinSprites(final Graphics g) {
        g.drawImage(pinStateImage, 0, 0, ALIGN_LEFT_TOP);
        boolean[] isPlotted = new boolean[11];
        for (int i = 0; i < 11; i++) {
            isPlotted[i] = pinDown[i] || pinY[i] <= -10;
        }
        do {
            int mostForeground = NO_INDEX;
            for (int i = 0; i < 11; i++) {
                if (isPlotted[i] || mostForeground != NO_INDEX && pinY[i] >= pinY[mostForeground]) {
                    continue;
                }
                mostForeground = i;
            }
            if (mostForeground != NO_INDEX) {
                if (mostForeground == 0) {
                    drawClipped(g, pinX[0] / 2 + getWidth() / 2 - ballSizes[3] / 2, pinY[0] / 8 - ballSizes[3] + 25, ballsImage, 0, ballSpriteY[3], ballSizes[3], ballSizes[3]);
                    isPlotted[mostForeground] = true;
                } else {
                    g.drawImage(pinImages[pinSpriteIndex[mostForeground]], pinX[mostForeground] / 2 + getWidth() / 2 - 4, pinY[mostForeground] / 8 - pinImages[pinSpriteIndex[mostForeground]].getHeight() + 25, ALIGN_LEFT_TOP);
                    isPlotted[mostForeground] = true;
                }   continue;
            }
            return;
        } while(true);
    }

    /**
     * Writes the in-progress roll only while a game can be continued, and otherwise a single
     * false. The field order, including the repeated bonusTick and pinsStep pair, must match
     * loadState exactly because the stream carries no field tags.
     */
    public void saveState(final DataOutputStream out) throws IOException {
        if (hasSavedGame) {
            out.writeBoolean(true);
            out.writeInt(phase);
            out.writeInt(idleTicks);
            out.writeInt(frameDelay);
            out.writeBoolean(skipRequested);
            out.writeInt(animStep);
            out.writeInt(powerStage);
            out.writeInt(aimOffset);
            out.writeInt(spin);
            out.writeInt(spinForce);
            out.writeBoolean(swingBackward);
            out.writeInt(swingPhase);
            out.writeBoolean(meterDescending);
            out.writeInt(meterLevel);
            out.writeInt(meterBalance);
            out.writeInt(aimX);
            out.writeInt(rollTick);
            out.writeInt(ballScreenX);
            out.writeInt(ballScreenY);
            out.writeInt(bonusTick);
            out.writeInt(pinsStep);
            out.writeInt(bonusTick);
            out.writeInt(pinsStep);
            out.writeInt(savedSlot);
            for(int i = 0; i < 11; i++) {
                out.writeBoolean(pinDown[i]);
                out.writeBoolean(pinHit[i]);
                out.writeInt(pinX[i]);
                out.writeInt(pinY[i]);
                out.writeInt(pinVelX[i]);
                out.writeInt(pinVelY[i]);
                out.writeInt(pinSpriteIndex[i]);
            }
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * Reads the layout saveState writes; when the leading flag is false nothing else is read and
     * the fields keep their values. The flag also becomes hasSavedGame, so the menu offers
     * Continue only when a roll was saved.
     */
    public void loadState(final DataInputStream in) throws IOException {
        hasSavedGame = in.readBoolean();
        if (hasSavedGame) {
            phase = in.readInt();
            idleTicks = in.readInt();
            frameDelay = in.readInt();
            skipRequested = in.readBoolean();
            animStep = in.readInt();
            powerStage = in.readInt();
            aimOffset = in.readInt();
            spin = in.readInt();
            spinForce = in.readInt();
            swingBackward = in.readBoolean();
            swingPhase = in.readInt();
            meterDescending = in.readBoolean();
            meterLevel = in.readInt();
            meterBalance = in.readInt();
            aimX = in.readInt();
            rollTick = in.readInt();
            ballScreenX = in.readInt();
            ballScreenY = in.readInt();
            bonusTick = in.readInt();
            pinsStep = in.readInt();
            bonusTick = in.readInt();
            pinsStep = in.readInt();
            savedSlot = in.readInt();

            for(int i = 0; i < 11; i++) {
                pinDown[i] = in.readBoolean();
                pinHit[i] = in.readBoolean();
                pinX[i] = in.readInt();
                pinY[i] = in.readInt();
                pinVelX[i] = in.readInt();
                pinVelY[i] = in.readInt();
                pinSpriteIndex[i] = in.readInt();
            }
        }
    }

    /**
     * Sleeps, ignoring interruption, so the worker loop simply carries on early.
     */
    private static void sleep(final int ms) {
        try {
            Thread.sleep((long)ms);
        } catch (final InterruptedException e) {}
    }

    /**
     * Draws only the w x h region of img that starts at (srcX, srcY), placing it at screen (x, y)
     * by clipping to the target rectangle and offsetting the whole image; anchor 0 means top-left.
     * The clip is reset to the full canvas afterwards, and later full-screen draws rely on that.
     */
    public void drawClipped(final Graphics g, final int x, final int y, final Image img, final int srcX, final int srcY, final int w, final int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Resets the clip first so the fill covers the whole canvas even after a narrower clip.
     */
    protected void fillBackground(final Graphics g, final int color) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * The lane image starts 35 pixels down; the drawClipped calls add or subtract 35 to map
     * between lane-image rows and screen rows.
     */
    protected void paintBackground(final Graphics g) {
        g.drawImage(laneImage, 0, 35, ALIGN_LEFT_TOP);
    }

    /**
     * Restores the 48x20 lane patch at x 40..87, y 35..54, which covers the shutter drawn by
     * paintGaugeFrame and erases its previous step.
     */
    protected void paintLaneBackground(final Graphics g) {
        drawClipped(g, 40, 35, laneImage, 40, 0, 48, 20);
    }

    /**
     * Stops any current sound, then plays sounds[index] once at gain 85 and lights the display for
     * indices 0, 3, 4, 5 and 7 at a per-sound level; stopSound turns that light off again. Valid
     * indices are 0..8.
     */
    protected void playSound(int index) {
        stopSound();
        currentSound = sounds[index];
        currentSound.setGain(85);
        currentSound.play(1);
        int brightness = 0;
        switch (index) {
            case 0:
                brightness = 6;
                break;
            case 3:
                brightness = 10;
                break;
            case 4:
                brightness = 12;
                break;
            case 5:
                brightness = 4;
                break;
            case 7:
                brightness = 3;
                break;
            default:
                brightness = 0;
        }
        try {
            if (brightness > 0) {
                DeviceControl.setLights(1, brightness);
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Also switches light 1 off, so a flash set by playSound lasts only until the next sound or
     * stop.
     */
    protected void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
        try { 
            DeviceControl.setLights(1, 0);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Each tone file is read into a buffer of exactly the length listed in soundSizes, so that
     * table has to match the files.
     */
    protected void loadSounds() {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new Sound(readResource("/Sound/" + i + ".ott", soundSizes[i]), Sound.FORMAT_TONE);
        }
    }

    /**
     * Reads the resource with a single read call into a buffer of the given size; an IOException
     * yields null.
     */
    private byte[] readResource(String name, int size) {
        byte[] output = new byte[size];
        try {
            final InputStream i = getClass().getResourceAsStream(name);
            i.read(output);
            i.close();
            return output;
        } catch (IOException ex) {
            return null;
        }
    }
    /**
     * Ball sprites are stacked vertically in ballsImage from largest to smallest; each ballSpriteY
     * entry is the previous one plus the previous size (0, 20, 37, 52, 63, 72), so the two tables
     * must stay in step.
     */
    private static final int[] ballSizes = {
        20, 17, 15, 11, 9, 7
    };

    private static final int[] ballSpriteY = {
        0, 20, 37, 52, 63, 72
    };

    /**
     * Indexed by swingPhase 0..8: where the paddle overlay starts and how wide it is inside the
     * 43-pixel paddle graphic.
     */
    private static final int[] paddleOffsets = {
        0, 6, 10, 14, 19, 19, 19, 19, 19
    };

    private static final int[] paddleWidths = {
        25, 19, 15, 11, 6, 10, 14, 18, 25
    };

    /**
     * Byte lengths of /Sound/0.ott to /Sound/8.ott; the array length also sets how many sounds are
     * loaded.
     */
    private static final int[] soundSizes = {
        65, 78, 39, 44, 44, 51, 255, 99, 34
    };

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        pinOffsetX = new int[] { 0, -1, 1, -2, 0, 2, -3, -1, 1, 3 };
        pinRowY = new int[] { 3, 2, 2, 1, 1, 1, 0, 0, 0, 0 };
        markX = new int[] { 0, -3, 3, -6, 0, 6, -9, -3, 3, 9 };
        markY = new int[] { 15, 10, 10, 5, 5, 5, 0, 0, 0, 0 };
        // The menus hold the same String references that handleCommand compares with ==.
        resumeMenuItems = new String[] { Bowling.textContinue, Bowling.textNewGame, Bowling.textHighScores, Bowling.textInstructions };
        newGameMenuItems = new String[] { Bowling.textNewGame, Bowling.textHighScores, Bowling.textInstructions };

		ballRollCurve = new int[] {
			53, 49, 45, 41, 37, 34, 31, 28,
			25, 22, 19, 17, 15, 13, 11, 9,
			7, 5, 3, 2, 1, 0
        };
    }
}
