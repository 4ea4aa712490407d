/*
 * Runs a ten-frame bowling game on a 96 by 65 full-screen canvas. The constructor starts a worker
 * thread. That thread waits for the canvas to appear and loads images and sounds while paint shows
 * a splash or a progress bar. It then loops forever, requesting a repaint and sleeping for a delay
 * picked from `state` and `phase`. In the playing state each paint redraws the lane, then lets
 * drawFrameState draw one animation step and move `phase` on, so pinsetter sweeps, aiming, ball
 * travel, pin collisions and scoring advance one step per repaint. keyPressed only changes fields
 * the next paint reads. Pin results flow from simulateRoll through knockedPins, clearedPins and
 * the chain arrays into the ScoreForm's per-frame arrays.
 */
package com.nokia.mid.appl.bowl;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main bowling game canvas: renders the lane, handles input, drives game logic.
public class BowlingCanvas extends FullCanvas implements Runnable {
    /**
     * Plain system font in the small size (face 0, style 0, size 8); used for the loading caption.
     */
    protected final Font font;
    // Pin sprite positions, indexed by pin number 1..10
    protected static final int[] PIN_X = {0, 44, 39, 49, 34, 44, 54, 29, 39, 49, 59};
    /**
     * Entry 0 of every pin table is a placeholder, so the arrays are indexed directly by pin
     * number. Smaller Y values sit further up the screen: pin 1 at the front, then 2–3, 4–6 and
     * 7–10 at the back.
     */
    protected static final int[] PIN_Y = {0, 6, 5, 5, 4, 4, 4, 3, 3, 3, 3};
    // Small pin positions shown while the pinsetter works
    protected static final int[] SMALL_PIN_X = {0, 46, 44, 48, 42, 46, 50, 40, 44, 48, 52};
    /**
     * Drawn with smallPinImage by drawScoreboardPins for pins still standing after a first roll,
     * while the pinsetter works.
     */
    protected static final int[] SMALL_PIN_Y = {0, 8, 7, 7, 6, 6, 6, 5, 5, 5, 5};
    // Pin spot positions on the pin indicator
    protected static final int[] SPOT_X = {0, 83, 81, 85, 79, 83, 87, 77, 81, 85, 89};
    /**
     * Spot coordinates on the small indicator panel at (74,6); drawPinSpots draws all ten spots
     * and drawRemainingPins draws only those of standing pins.
     */
    protected static final int[] SPOT_Y = {0, 18, 15, 15, 12, 12, 12, 9, 9, 9, 9};
    protected static byte[] byteBuffer = new byte[4];

    // Menu item arrays
    protected static final String[] m_menu = {Bowling.CONTINUE_TEXT, Bowling.NEW_GAME_TEXT, Bowling.TOP_SCORES_TEXT, Bowling.INSTRUCTIONS_TEXT};
    /**
     * Start-menu items. It has no Continue entry because updateActiveMenu shows this menu only
     * while no game is in progress.
     */
    protected static final String[] m_help = {Bowling.NEW_GAME_TEXT, Bowling.TOP_SCORES_TEXT, Bowling.INSTRUCTIONS_TEXT};
    /**
     * Screen mode: 0 before loading, 1 splash while loading, 2 progress bar (after a key press
     * during the splash), 3 title, 4 lane shown waiting for a key, 5 playing, 6 paused or in a
     * menu.
     */
    protected int state;
    /**
     * Animation step inside state 5, advanced by drawFrameState once per paint; 100 starts a rack,
     * 1–3 set up and aim, 4 and 41 roll the ball, 5, 6 and 55 resolve pins, 11–16 run the
     * pinsetter, 7–8 show the score.
     */
    protected int phase;
    /**
     * Milliseconds the run loop sleeps after each pass. Phases that do not set it keep the
     * previous value.
     */
    protected int delay;
    /**
     * Input mode read by keyPressed: 0 waiting to start a throw, 1 direction arrow swinging, 2
     * power bar running, 5 score sheet shown, 6 game over, 10 request to skip the current
     * pinsetter animation.
     */
    protected int inputStage;
    /**
     * Roll within the frame: set to 1 when the first ball reaches the pins and to 2 after the
     * second ball or a strike. Phase 2 or checkReset turns 2 back to 0 for the next rack.
     */
    protected int rollIndex;
    /**
     * How many pixels the pinsetter bar drawn by drawPinSetLine is lowered; moves in steps of 2.
     */
    protected int sweepOffset;
    /**
     * Frame index 0–9; it stops at 9, so the tenth frame's extra balls reuse index 9.
     */
    protected int frame;
    /**
     * Aiming sub-step: 0 the ball can be moved sideways, 1 the direction arrow moves, 2 the power
     * bar moves.
     */
    protected int throwStep;
    /**
     * Set to 1 by drawSwingMeter and 0 by drawPowerMeter. The release key in input stage 2 is
     * accepted only once the power bar has been drawn.
     */
    protected int powerActive;
    protected int powerTicks;
    /**
     * Power bar height, rising 0→14 then falling back to 0 in a loop; drawSwingMeter maps it to
     * powerBias.
     */
    protected int power;
    /**
     * Per-row delay of the rolling ball in milliseconds. drawSwingMeter keeps it equal to 240 − 10
     * × power, so full power (14) rolls at 100 ms per row.
     */
    protected int rollDelay;
    /**
     * Power bucket −3…2 taken from `power`; computeBallPath adds it to, or subtracts it from, the
     * aim target.
     */
    protected int powerBias;
    /**
     * Hook amount −3…3 taken from arrowPos; it picks the target formula in computeBallPath and the
     * per-step drift in updateBallCurve.
     */
    protected int curve;
    protected int powerBarX;
    protected int arrowDir;
    /**
     * Direction arrow position 0–8, where 4 is straight. It bounces between the ends while
     * throwStep is 1.
     */
    protected int arrowPos;
    /**
     * Ball's starting X. keyPressed only moves it in steps of 6 between 12 and 84 from the start
     * of 48, so it always matches a case in chooseLaunchAngle and the edge tests at 12, 72, 78 and
     * 84.
     */
    protected int ballX;
    /**
     * 1 when pin 1 was hit in the pocket bands tested in simulateRoll. knockPin then uses a
     * deflection limit of 0, which lets more neighbours fall.
     */
    protected int pocketHit;
    /**
     * Tenth-frame roll code: 1 first ball, 2 second ball after a strike, 12 second ball after a
     * non-strike, 3 bonus ball on a fresh rack, 13 bonus ball on leftover pins, 4 game finished.
     */
    public int tenthFrameRoll;
    protected int animFrame;
    /**
     * 1 when the last renderPins call knocked any pin; the collision phases use it to play the hit
     * sound.
     */
    protected int pinsHit;
    /**
     * Screen Y of the nine ball rows, from the foul line at 48 up to the pins at 15. The ball
     * sprite shrinks on each step to suggest distance.
     */
    protected int[] rowY;
    /**
     * Per-row ball X if the ball holds its launch angle; filled by computeBallPath.
     */
    protected int[] straightX;
    /**
     * Per-row ball X along the hooked path, already clamped between minX and maxX.
     */
    protected int[] pathX;
    /**
     * Lane edge X per row, with minX and maxX both minus the ball half-width. The lane widens with
     * rowY, which gives perspective.
     */
    protected int[] minX;
    protected int[] maxX;
    protected int angle;
    /**
     * Y threshold: drawRollScreen uses straightX for rows below it (larger Y) and pathX at or
     * above it. computeBallPath sets it to 0 for a straight ball, so every row then uses
     * straightX.
     */
    protected int curveStart;
    protected int ballOffset;
    /**
     * Index into rowY while phase 41 runs. Set to −1 when the ball arrives, so the increment that
     * follows brings it back to 0.
     */
    protected int ballRow;
    /**
     * X where the ball meets the rack. It starts as 2 × target − 48, shifts by `curve` in each
     * collision step, and is reset by knockPin to the recorded row value of each pin it knocks.
     */
    protected int impactX;
    /**
     * 0 on the lane, 1 left gutter, 2 right gutter; a gutter ball knocks nothing and is drawn
     * along the edge.
     */
    protected int gutter;
    /**
     * knockedPins[p] holds p while pin p is down and 0 while it stands. Slot 0 is cleared by the
     * loops but never set.
     */
    public int[] knockedPins;
    /**
     * Pins knocked in the first roll, recorded at its last collision step; second-roll code skips
     * them.
     */
    protected int[] clearedPins;
    /**
     * Pins toppled by other pins in the first roll (chainFirst) or second roll (chainSecond).
     * mergeKnockedPins copies them into knockedPins at the next collision step.
     */
    protected int[] chainFirst;
    protected int[] chainSecond;
    protected int pinStep;
    /**
     * Accumulated sideways offset of each falling pin sprite; positive moves right.
     */
    protected int[] pinDx;
    protected int[] pinDrift;
    /**
     * Accumulated downward offset of each pin sprite, grown by pickPinSprite.
     */
    protected int[] pinDy;
    /**
     * Accumulated push of each pin, never positive. applyPinDeflection compares it with
     * deflectLimit to decide whether the pin knocks neighbours.
     */
    protected int[] pinDepth;
    /**
     * Index into pinImages (0–8) for each pin, 4 at rest. Lower values come from hits on the pin's
     * left side and higher values from the right.
     */
    protected int[] pinSprite;
    /**
     * Sprite index from the pin's previous knock. knockPin only moves the pin further from 4 in
     * the same direction, so a pin keeps tipping one way.
     */
    protected int[] prevSprite;
    /**
     * Set after a collision sequence so the first pinsetter paint redraws the whole lane over the
     * close-up pin view.
     */
    boolean redrawLane;
    protected final Command backCommand;
    protected final Command exitCommand;
    protected Display display;
    protected Random random;
    protected Bowling midlet;
    protected ScoreForm scores;
    protected SoundPlayer sound;
    protected MenuScreen startMenu;
    protected MenuScreen gameMenu;
    /**
     * True once a game has been started and not finished; picks gameMenu (with Continue) over
     * startMenu.
     */
    private boolean gameStarted;
    /**
     * Set by showNotify. Until then paint in state 5 draws only the frame-state overlay.
     */
    protected boolean shown;
    protected boolean menuShowing;
    // Sound ids
    protected static int SOUND_GAME_OVER = 1;
    protected static int SOUND_SPARE = 2;
    protected static int SOUND_STRIKE = 3;
    protected static int SOUND_DOUBLE = 4;
    protected static int SOUND_TURKEY = 5;
    protected static int SOUND_PINSETTER = 6;
    protected static int SOUND_ROLL = 7;
    protected static int SOUND_HIT = 8;
    /**
     * Number of sound slots. loadImages loads ids 0 to SOUND_COUNT−1, and startGame plays id 0.
     */
    protected static int SOUND_COUNT = 9;
    protected Image bgImage;
    protected Image pinsImage;
    protected Image titleImage;
    protected Image etcImage;
    protected Image smallPinImage;
    protected Image ballsImage;
    protected Image pinStateImage;
    /**
     * Nine pin sprites Pin0–Pin8, indexed by pinSprite.
     */
    protected Image[] pinImages;
    protected Image laneImage;
    protected Image splashImage;
    protected Image bowlerImage;
    protected Image turkeyImage;
    /**
     * Raised in phase 4 and cleared on the first phase-41 paint, so the rolling sound starts once
     * per throw.
     */
    protected static boolean playRollSound = true;
    /**
     * Number of drawLoading calls so far; drives the progress bar width.
     */
    protected int loadTicks;
    /**
     * impactX recorded at each of the four pin rows (pin 1; pins 2–3; 4–6; 7–10) during the
     * collision steps, so knockPin can tell which side of each pin was struck.
     */
    private int impactRow1;
    private int impactRow2;
    private int impactRow3;
    private int impactRow4;
    /**
     * Push threshold for the current knock: 0 after a pocket hit, −3…1 otherwise, −6…−3 when the
     * previous frame was a strike.
     */
    private int deflectLimit;
    /**
     * Time the title screen appeared; run moves to the menu 3000 ms later.
     */
    protected long startTime;

    /**
     * Sets every field before starting the worker thread, so run never sees a half-built canvas.
     */
    public BowlingCanvas(Bowling bowling) {
        Font.getFont(0, 0, 8);
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 8);
        state = 0;
        phase = 0;
        delay = 100;
        inputStage = 0;
        rollIndex = 0;
        frame = 0;
        throwStep = 0;
        powerActive = 0;
        powerTicks = 0;
        power = 0;
        rollDelay = 240;
        powerBias = 0;
        curve = 0;
        powerBarX = 0;
        arrowDir = 0;
        arrowPos = 4;
        ballX = 48;
        pocketHit = 0;
        tenthFrameRoll = 1;
        animFrame = 0;
        pinsHit = 0;
        rowY = new int[]{48, 43, 39, 35, 31, 27, 23, 19, 15};
        straightX = new int[9];
        pathX = new int[9];
        minX = new int[9];
        maxX = new int[9];
        angle = 0;
        curveStart = 0;
        ballOffset = 0;
        ballRow = 0;
        impactX = 0;
        gutter = 0;
        knockedPins = new int[11];
        clearedPins = new int[11];
        chainFirst = new int[11];
        chainSecond = new int[11];
        pinStep = 0;
        pinDx = new int[11];
        pinDrift = new int[11];
        pinDy = new int[11];
        pinDepth = new int[11];
        pinSprite = new int[11];
        prevSprite = new int[11];
        redrawLane = false;
        new Command(Bowling.START_TEXT, 4, 0);
        backCommand = new Command(Bowling.BACK_TEXT, 2, 0);
        exitCommand = new Command(Bowling.EXIT_TEXT, 2, 0);
        random = new Random();
        gameStarted = false;
        menuShowing = false;
        pinImages = new Image[9];
        loadTicks = 0;
        impactRow1 = 0;
        impactRow2 = 0;
        impactRow3 = 0;
        impactRow4 = 0;
        deflectLimit = 0;
        midlet = bowling;
        // The Display is kept so screens and alerts can be swapped in later.
        display = Display.getDisplay(midlet);
        state = 0;
        scores = new ScoreForm(this);
        sound = new SoundPlayer(this);
        startMenu = new MenuScreen(this, m_help);
        gameMenu = new MenuScreen(this, m_menu);
        // Stored records load before the thread starts and before any score screen can be shown.
        scores.loadRecords();
        // Started last: run reads scores, sound, the menus and the images, all assigned above.
        new Thread(this).start();
    }

    /**
     * With true, shows an informational alert for up to 5 seconds over this canvas and schedules a
     * DelayTask on a new Timer after 400 ms; with false, only saves the score records.
     */
    protected void showAlert(boolean show) {
        if (show) {
            Alert alert = new Alert(null, Bowling.ALERT_TEXT, null, AlertType.INFO);
            alert.setTimeout(5000);
            display.setCurrent(alert, this);
            DelayTask delayTask = new DelayTask(this);
            new Timer().schedule(delayTask, 400L);
        } else {
            scores.saveRecords();
        }
    }

    /**
     * Returning from a menu shows the right menu again; otherwise marks the canvas visible and
     * resumes a game that hideNotify paused.
     */
    protected void showNotify() {
        if (menuShowing) {
            updateActiveMenu();
        } else {
            shown = true;
            if (6 == state) {
                state = 5;
            }
        }
    }

    /**
     * Pausing only affects an active game; other states are left as they are.
     */
    protected void hideNotify() {
        if (5 == state) {
            state = 6;
        }
    }

    /**
     * Runs a menu choice. menuShowing is cleared first so a later showNotify resumes play instead
     * of reopening a menu.
     */
    protected void handleCommand(String command) {
        menuShowing = false;
        // Labels are compared by reference, so callers must pass the Bowling constants themselves,
        // not equal copies.
        if (command == Bowling.START_TEXT || command == Bowling.NEW_GAME_TEXT) {
            gameStarted = true;
            resetBoard();
            // resetBoard runs before the state change, so the first paint in state 4 shows a clean
            // lane; a key press then starts play.
            state = 4;
            display.setCurrent(this);
        } else if (command == Bowling.CONTINUE_TEXT) {
            state = 4;
            display.setCurrent(this);
        } else if (command == Bowling.INSTRUCTIONS_TEXT) {
            new InfoScreen(this, Bowling.INSTRUCTIONS_TITLE, Bowling.INSTRUCTIONS_BODY).show();
        } else if (command == Bowling.TOP_SCORES_TEXT) {
            new ScoreForm(this).show();
        } else if (command == Bowling.SOUND_TEXT) {
            sound.showSettings();
        } else if (command == Bowling.EXIT_TEXT) {
            // Exit from the title screen raises the alert; from anywhere else it goes back to the
            // title first.
            if (3 == state) {
                showAlert(true);
            } else {
                startGame();
                state = 3;
            }
        } else {
            // Any other label shows the current menu again.
            updateActiveMenu();
            repaint();
        }
    }

    /**
     * Picks the menu by whether a game is in progress.
     */
    private void updateActiveMenu() {
        if (gameStarted) {
            gameMenu.show();
        } else {
            startMenu.show();
        }
    }

    /**
     * Loads only the splash before the rest, so drawLoading has it during state 1. A failure here
     * ends the application.
     */
    protected void loadStartImage() {
        try {
            splashImage = loadImage("/Image/0.png");
        } catch (Exception e) {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Loads all game images and sounds, calling loadImage in order, which repaints the progress
     * bar before each image. An exception escaping this block ends the application.
     */
    protected void loadImages() {
        try {
            bgImage = loadImage("/Image/Bg.png");
            pinsImage = loadImage("/Image/Pins.png");
            titleImage = loadImage("/Image/Title.png");
            etcImage = loadImage("/Image/Etc2.png");
            smallPinImage = loadImage("/Image/Smpin.png");
            ballsImage = loadImage("/Image/Balls.png");
            bowlerImage = loadImage("/Image/Cha2.png");
            pinStateImage = loadImage("/Image/Pinstate.png");

            // Files Pin0…Pin8 fill pinImages[0..8] in index order.
            for (int index = 0; index < 9; ++index) {
                pinImages[index] = loadImage("/Image/Pin" + index + ".png");
            }

            laneImage = loadImage("/Image/Etc.png");
            loadImage("/Image/About.png");
            turkeyImage = loadImage("/Image/Turkey.png");

            // Each sound id 0…SOUND_COUNT−1 is loaded in turn.
            for (int index = 0; index < SOUND_COUNT; ++index) {
                sound.load(index);
            }
        } catch (Exception e) {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Returns the decoded image, or null on any exception, so a missing image does not reach the
     * catch blocks of its callers.
     */
    protected Image loadImage(String path) {
        // serviceRepaints makes the pending paint run now, so drawLoading draws and counts one
        // more tick before each load.
        repaint();
        serviceRepaints();
        try {
            System.gc();
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the loading screen and advances loadTicks by one on each call. In state 1 it centres
     * the splash on black; otherwise it shows a caption and a bar up to 80 pixels wide.
     */
    protected void drawLoading(Graphics graphics) {
        // Scales 21 ticks onto 80 pixels: for example tick 10 gives 800/21 = 38 pixels; the cap
        // below holds the bar at 80 from tick 22 on.
        int progress = loadTicks * 80 / 21;
        if (progress > 80) {
            progress = 80;
        }

        if (state == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 96, 65);
            graphics.drawImage(splashImage, 48, (65 - splashImage.getHeight()) / 2, 17);
        } else {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 96, 65);
            graphics.setColor(0, 0, 0);
            graphics.setFont(font);
            graphics.drawString(Bowling.LOADING_TEXT, 48, 15, 17);
            graphics.drawRect(8, 45, 79, 10);
            graphics.fillRect(8, 45, progress, 11);
        }

        loadTicks++;
    }

    /**
     * Shows the title screen: restarts sound 0, sets state 3 and restarts the 3-second title timer
     * before the canvas is made current.
     */
    protected void startGame() {
        sound.stop();
        sound.play(0);
        state = 3;
        markStartTime();
        repaint();
        display.setCurrent(this);
    }

    protected void drawTitle(Graphics graphics) {
        fillBackground(graphics);
        graphics.drawImage(titleImage, 0, 0, 20);
    }

    /**
     * Worker loop. Every visual change happens through repaint, and the sleep length sets the
     * game's pace.
     */
    public void run() {
        // Wait until the canvas is shown
        do {
            sleepFor(100);
        } while (!isShown());
        // The splash loads first so a paint in state 1 has it to draw.
        loadStartImage();
        state = 1;
        loadImages();
        startGame();
        sound.play(0);

        // Each pass asks for one repaint (one drawFrameState step in state 5) and then sleeps
        // `delay` ms.
        while (true) {
            if (state == 3) {
                repaint();
                delay = 400;
                // After three seconds on the title, the game menu appears and the loop idles in
                // state 6.
                if (elapsedTime() > 3000L) {
                    state = 6;
                    updateActiveMenu();
                }
            } else if (state == 5) {
                // Phases 0 and 100 keep whatever delay was last set.
                if (phase == 0 || phase == 100) {
                    repaint();
                } else if (phase == 1 || phase == 2) {
                    repaint();
                    delay = 100;
                } else if (phase == 3) {
                    repaint();
                    delay = 100;
                } else if (phase == 41) {
                    repaint();
                    // Ball travel speed comes from the power meter: each of the nine rows waits
                    // rollDelay ms.
                    delay = rollDelay;
                } else if (phase == 5 || phase == 6 || phase == 55) {
                    repaint();
                    // drawFrameState sets pinStep back to 0 when it reaches 6, so this test
                    // normally sees 0–5 and the collision frames last 250 ms.
                    if (pinStep >= 6) {
                        delay = 1000;
                    } else {
                        delay = 250;
                    }
                } else if (phase == 11 || phase == 12 || phase == 13 || phase == 15 || phase == 16) {
                    repaint();
                    delay = 100;
                } else if (phase == 7) {
                    repaint();
                } else if (phase == 8) {
                    repaint();
                    delay = 500;
                }
            } else if (state == 6) {
                delay = 1000;
            }

            sleepFor(delay);
        }
    }

    /**
     * Turns keys into field changes for the next paint. Game actions 8, 2 and 5 are FIRE, LEFT and
     * RIGHT in MIDP; in states 1 and 4 any key just moves the screen mode on.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);

        switch (state) {
            case 1:
                state = 2;
                break;
            case 4:
                state = 5;
                display.setCurrent(this);
                break;
            case 5:
                // Key codes −7 and −5, soft keys on FullCanvas, open the menu instead of playing.
                if (keyCode != -7 && keyCode != -5) {
                    if (gameAction == 8) {
                        switch (inputStage) {
                            case 0:
                                // The first FIRE while aiming starts the direction arrow at a
                                // random position 1–8 and sets the power values back to their
                                // starting point (power 0, rollDelay 240).
                                if (phase == 3) {
                                    throwStep = 1;
                                    powerTicks = 0;
                                    power = 0;
                                    rollDelay = 240;
                                    powerBias = 0;
                                    curve = 0;
                                    inputStage = 1;
                                    arrowPos = Math.abs(random.nextInt()) % 8 + 1;
                                } else if (phase != 4 && phase != 41 && phase != 5 && phase != 6) {
                                    inputStage = 10;
                                }
                                break;
                            // Second FIRE freezes the direction arrow and starts the power bar
                            // from zero.
                            case 1:
                                if (phase == 3) {
                                    inputStage = 2;
                                    powerTicks = 0;
                                    throwStep = 2;
                                }
                                break;
                            case 2:
                                // Third FIRE releases the ball. Phase 4 turns the chosen position,
                                // direction and power into a path.
                                if (phase == 3 && powerActive == 1) {
                                    inputStage = 0;
                                    throwStep = 0;
                                    phase = 4;
                                }
                                break;
                            // FIRE on the score sheet clears every pin array for a fresh rack,
                            // then either ends the game or moves to the next frame.
                            case 5:
                                for (int pin = 0; pin <= 10; ++pin) {
                                    knockedPins[pin] = 0;
                                    clearedPins[pin] = 0;
                                    chainFirst[pin] = 0;
                                    chainSecond[pin] = 0;
                                    pinDx[pin] = 0;
                                    pinDrift[pin] = 0;
                                    pinDy[pin] = 0;
                                    pinDepth[pin] = 0;
                                    pinSprite[pin] = 4;
                                    prevSprite[pin] = 4;
                                }

                                // tenthFrameRoll reaches 4 only after the last ball of the tenth
                                // frame. The tenth frame's running total becomes the pending
                                // score, and records are saved before the menu returns.
                                if (tenthFrameRoll == 4) {
                                    inputStage = 6;
                                    ScoreForm.pendingScore = scores.runningTotals[9];
                                    scores.saveRecords();
                                    sound.play(SOUND_GAME_OVER);
                                    state = 6;
                                    gameStarted = false;
                                    updateActiveMenu();
                                } else {
                                    // The frame index stays at 9, so tenth-frame bonus balls keep
                                    // writing to the same score slot.
                                    if (frame < 9) {
                                        ++frame;
                                    }

                                    inputStage = 0;
                                    phase = 100;
                                }
                                break;
                            default:
                                break;
                        }

                        repaint();
                    } else if (gameAction == 2) {
                        // Sideways moves are allowed only while the ball sits unthrown (throwStep
                        // 0), 6 pixels per press, within 12…84.
                        if (phase == 3 && inputStage != 1 && throwStep == 0 && ballX > 12) {
                            ballX -= 6;
                            repaint();
                        }
                    } else if (gameAction == 5 && phase == 3 && inputStage != 1 && throwStep == 0 && ballX < 84) {
                        ballX += 6;
                        repaint();
                    }
                } else {
                    updateActiveMenu();
                }
                break;
            default:
                break;
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    /**
     * Draws by screen mode. In state 5 it redraws the full lane, pins and the ball or score sheet,
     * then lets drawFrameState add this phase's overlay and advance the phase.
     */
    protected void paint(Graphics graphics) {
        if (state != 2 && state != 1) {
            if (state == 3) {
                drawTitle(graphics);
            } else if (state == 5) {
                // While waiting in input stage 2 the arrow is redrawn frozen (move false) so the
                // chosen direction stays visible beside the power bar.
                if (shown) {
                    fillBackground(graphics);
                    drawFullLane(graphics);
                    if (inputStage != 5) {
                        drawScoreboardPins(graphics);
                        if (phase == 3) {
                            drawClippedImage(graphics, ballX - 7, rowY[0], ballsImage, 0, 0, 15, 15);
                        }

                        if (throwStep == 2) {
                            drawPowerMeter(graphics, false);
                        }
                    } else {
                        scores.drawScores(graphics, frame);
                    }
                }

                drawFrameState(graphics);
            } else if (state == 4) {
                fillBackground(graphics);
                drawFullLane(graphics);
            }
        } else {
            drawLoading(graphics);
        }
    }

    /**
     * Puts every throw, path, pin and score field back to its new-game value. impactX returns to
     * the centre, 48.
     */
    private void resetBoard() {
        phase = 0;
        inputStage = 0;
        rollIndex = 0;
        sweepOffset = 0;
        throwStep = 0;
        powerActive = 0;
        powerTicks = 0;
        power = 0;
        rollDelay = 240;
        powerBias = 0;
        curve = 0;

        for (int row = 0; row < rowY.length; ++row) {
            straightX[row] = 0;
            pathX[row] = 0;
            minX[row] = 0;
            maxX[row] = 0;
        }

        angle = 0;
        curveStart = 0;
        ballOffset = 0;
        ballRow = 0;
        impactX = 48;

        for (int pin = 0; pin < 11; ++pin) {
            knockedPins[pin] = 0;
            clearedPins[pin] = 0;
            chainFirst[pin] = 0;
            chainSecond[pin] = 0;
            pinDx[pin] = 0;
            pinDrift[pin] = 0;
            pinDy[pin] = 0;
            pinDepth[pin] = 0;
            pinSprite[pin] = 4;
            prevSprite[pin] = 4;
            // Each ScoreForm array must hold at least 11 entries, because this loop writes indices
            // 0–10.
            scores.firstRolls[pin] = 0;
            scores.secondRolls[pin] = 0;
            scores.bonusRolls[pin] = 0;
            scores.frameTotals[pin] = 0;
            scores.frameScores[pin] = 0;
            scores.runningTotals[pin] = 0;
            scores.strikes[pin] = 0;
            scores.spares[pin] = 0;
            scores.frameFlags[pin] = 0;
        }

        redrawLane = false;
        pinStep = 0;
        frame = 0;
        ballX = 48;
        pocketHit = 0;
        tenthFrameRoll = 1;
        animFrame = 0;
        pinsHit = 0;
    }

    /**
     * One step of the play state machine per paint. Most phases draw their overlay, update
     * counters and pick the next phase. The order after each rack is 100 → 1 → 2 → 3 → 4 → 41 →
     * 5/6/55 → 11–13 or 15–16 → 7 → 8.
     */
    private void drawFrameState(Graphics graphics) {
        switch (phase) {
            case 0:
                // A new game or new frame starts by redrawing the lane through phase 100.
                phase = 100;
                break;
            case 1:
                // Restores the 23×20 background patch around the pins before each bar position, so
                // old bar lines do not pile up.
                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawPinSpots(graphics);
                // If the player asked to skip, go straight to aiming.
                if (checkReset(graphics, 3)) {
                    break;
                }

                drawPinSetLine(graphics, 0, sweepOffset);
                sweepOffset += 2;
                // The bar drops 2 pixels per paint, 2, 4, 6, 8, 10; above 8 it has reached the
                // pins and starts rising.
                if (sweepOffset > 8) {
                    drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                    drawScoreboardPins(graphics);
                    drawPinSetLine(graphics, 0, sweepOffset);
                    phase = 2;
                }
                break;
            case 2:
                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawScoreboardPins(graphics);
                if (checkReset(graphics, 3)) {
                    break;
                }

                sweepOffset -= 2;
                drawPinSetLine(graphics, 0, sweepOffset);
                // The bar has risen back (offset below 2). Aiming starts, and a finished frame's
                // rollIndex 2 becomes 0 so the next rack counts as a first roll.
                if (sweepOffset < 2) {
                    drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                    drawScoreboardPins(graphics);
                    sweepOffset = 0;
                    phase = 3;
                    repaint();
                    if (rollIndex == 2) {
                        rollIndex = 0;
                    }
                }
                break;
            // Aiming overlay: throwStep 0 redraws the foul-line strip and the ball, 1 moves the
            // direction arrow, 2 runs the power bar.
            case 3:
                if (throwStep == 0) {
                    drawClippedImage(graphics, 0, rowY[0], bgImage, 0, rowY[0], 96, 15);
                    drawClippedImage(graphics, ballX - 7, rowY[0], ballsImage, 0, 0, 15, 15);
                } else if (throwStep == 1) {
                    drawPowerMeter(graphics, true);
                } else if (throwStep == 2) {
                    drawSwingMeter(graphics);
                }
                break;
            case 4:
                // The path arrays must be filled before phase 41 draws the first ball row.
                chooseLaunchAngle();
                phase = 41;
                playRollSound = true;
                break;
            // First-roll collision: six paints, pinStep 0–5, each running one simulateRoll step
            // and drawing the close-up pins.
            case 5:
                drawBallStart(graphics);
                if (pinsHit == 1) {
                    sound.play(SOUND_HIT);
                }

                ++pinStep;
                // After the sixth step the roll is scored and the pin sprites reset to upright.
                // knockedPins is kept so standing pins can still be told apart.
                if (pinStep == 6) {
                    pinStep = 0;
                    scores.setFirstRoll(frame);

                    for (int pin = 0; pin <= 10; ++pin) {
                        pinDx[pin] = 0;
                        pinDrift[pin] = 0;
                        pinDy[pin] = 0;
                        pinDepth[pin] = 0;
                        pinSprite[pin] = 4;
                        prevSprite[pin] = 4;
                    }

                    redrawLane = true;
                    // A strike skips the second ball: rollIndex 2 and the full sweep (15) lead
                    // straight to scoring.
                    if (scores.strikes[frame] == 1) {
                        rollIndex = 2;
                        phase = 15;
                    } else {
                        phase = 11;
                    }
                }
                break;
            // Second-roll collision, same six-step run. It always ends the frame with the full
            // sweep.
            case 6:
                drawBallStart(graphics);
                if (pinsHit == 1) {
                    sound.play(SOUND_HIT);
                }

                ++pinStep;
                if (pinStep == 6) {
                    pinStep = 0;
                    scores.setSecondRoll(frame);

                    for (int pin = 0; pin <= 10; ++pin) {
                        pinDx[pin] = 0;
                        pinDrift[pin] = 0;
                        pinDy[pin] = 0;
                        pinDepth[pin] = 0;
                        pinSprite[pin] = 4;
                        prevSprite[pin] = 4;
                    }

                    redrawLane = true;
                    rollIndex = 2;
                    phase = 15;
                }
                break;
            case 7:
                scores.drawScores(graphics, frame);
                inputStage = 5;
                animFrame = 0;
                phase = 8;
                // Picks a celebration sound from this frame's spare and strike flags, tested in
                // the order written.
                if (scores.spares[frame] == 1) {
                    sound.play(SOUND_SPARE);
                } else if (scores.strikes[frame] == 1) {
                    sound.play(SOUND_STRIKE);
                } else if (scores.strikes[frame] == 1 && scores.strikes[frame - 1] == 1) {
                    sound.play(SOUND_DOUBLE);
                } else if (scores.strikes[frame] == 1 && scores.strikes[frame - 1] == 1 && scores.strikes[frame - 2] == 1) {
                    sound.play(SOUND_TURKEY);
                }
                break;
            // Loops the bowler animation on the score sheet until FIRE (input stage 5). animFrame
            // switches between 0, the neutral pose, and 1, the pose for the result.
            case 8:
                if (scores.strikes[frame] == 1) {
                    drawClippedImage(graphics, 0, 55, bgImage, 0, 55, 96, 10);
                    scores.drawScores(graphics, frame);
                    drawBowlerPose(graphics, 2, animFrame);
                    ++animFrame;
                    if (animFrame == 2) {
                        animFrame = 0;
                    }
                } else if (scores.strikes[frame] == 1 && scores.strikes[frame - 1] == 1) {
                    drawClippedImage(graphics, 1, 55, bgImage, 0, 55, 96, 10);
                    scores.drawScores(graphics, frame);
                    drawBowlerPose(graphics, 3, animFrame);
                    ++animFrame;
                    if (animFrame == 2) {
                        animFrame = 0;
                    }
                } else if (scores.spares[frame] == 1) {
                    drawClippedImage(graphics, 1, 55, bgImage, 0, 55, 96, 10);
                    scores.drawScores(graphics, frame);
                    drawBowlerPose(graphics, 1, animFrame);
                    ++animFrame;
                    if (animFrame == 2) {
                        animFrame = 0;
                    }
                } else if (scores.firstRolls[frame] == 0 && scores.secondRolls[frame] == 0) {
                    drawClippedImage(graphics, 1, 55, bgImage, 0, 55, 96, 10);
                    scores.drawScores(graphics, frame);
                    drawBowlerPose(graphics, 0, animFrame);
                    ++animFrame;
                    if (animFrame == 2) {
                        animFrame = 0;
                    }
                } else if (scores.strikes[frame] == 1 && scores.strikes[frame - 1] == 1 && scores.strikes[frame - 2] == 1) {
                    drawClippedImage(graphics, 0, 55, bgImage, 0, 55, 96, 10);
                    scores.drawScores(graphics, frame);
                    drawClippedImage(graphics, 60 - animFrame * 4, 32, turkeyImage, animFrame % 2 * 37 + 1, 1, 36, 33);
                    ++animFrame;
                    if (animFrame == 14) {
                        animFrame = 0;
                    }
                }
                break;
            // Pinsetter after a first ball that left pins standing: the bar goes down 2, 4, 6,
            // then up and down once (phases 12 and 13) to lift and reset the remaining pins, then
            // phase 2 raises it for the second ball.
            case 11:
                if (redrawLane) {
                    drawFullLane(graphics);
                    redrawLane = false;
                }

                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawScoreboardPins(graphics);
                if (checkReset(graphics, 3)) {
                    break;
                }

                drawPinSetLine(graphics, 0, sweepOffset);
                sweepOffset += 2;
                // Drops only to a 6-pixel offset, shorter than the full sweep, because standing
                // pins stay in place.
                if (sweepOffset > 4) {
                    drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                    drawScoreboardPins(graphics);
                    drawPinSetLine(graphics, 0, sweepOffset);
                    phase = 12;
                }
                break;
            // Phase 12 draws the standing small pins 1 pixel higher (see drawScoreboardPins), as
            // if lifted.
            case 12:
                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawScoreboardPins(graphics);
                if (checkReset(graphics, 3)) {
                    break;
                }

                sweepOffset -= 2;
                drawPinSetLine(graphics, 0, sweepOffset);
                phase = 13;
                break;
            case 13:
                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawScoreboardPins(graphics);
                if (checkReset(graphics, 3)) {
                    break;
                }

                sweepOffset += 2;
                drawPinSetLine(graphics, 0, sweepOffset);
                phase = 2;
                sound.play(SOUND_PINSETTER);
                break;
            // Full sweep at the end of a frame: down until past 8, then up in phase 16, then the
            // score sheet in phase 7; skipping jumps straight to 7.
            case 15:
                if (redrawLane) {
                    drawFullLane(graphics);
                    redrawLane = false;
                }

                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                drawScoreboardPins(graphics);
                if (checkReset(graphics, 7)) {
                    break;
                }

                drawPinSetLine(graphics, 0, sweepOffset);
                sweepOffset += 2;
                if (sweepOffset > 8) {
                    drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                    drawScoreboardPins(graphics);
                    drawPinSetLine(graphics, 0, sweepOffset);
                    phase = 16;
                }
                break;
            case 16:
                drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                if (checkReset(graphics, 7)) {
                    break;
                }

                sweepOffset -= 2;
                drawPinSetLine(graphics, 0, sweepOffset);
                if (sweepOffset < 2) {
                    drawClippedImage(graphics, 37, 0, bgImage, 37, 0, 23, 20);
                    drawScoreboardPins(graphics);
                    sweepOffset = 0;
                    phase = 7;
                }
                break;
            // Ball travel: one row per paint. drawScoreboardPins keeps the pin display current
            // while drawRollScreen moves the ball.
            case 41:
                drawScoreboardPins(graphics);
                drawRollScreen(graphics);
                if (playRollSound) {
                    sound.play(SOUND_ROLL);
                    playRollSound = false;
                }

                // rowY falls with each row, so this holds only on the last row, 8. The ball has
                // reached the pins and the collision phase matching rollIndex is chosen.
                if (rowY[ballRow] <= rowY[8]) {
                    if (rollIndex == 0) {
                        ballRow = -1;
                        rollIndex = 1;
                        // In the tenth frame every ball goes through phase 55, which scores by
                        // tenthFrameRoll instead of by first or second roll.
                        if (frame < 9) {
                            phase = 5;
                        } else {
                            phase = 55;
                        }
                    } else if (rollIndex == 1) {
                        ballRow = -1;
                        rollIndex = 2;
                        if (frame < 9) {
                            phase = 6;
                        } else {
                            phase = 55;
                        }
                    }

                    // The next throw starts from the centre.
                    ballX = 48;
                    pinsHit = 0;
                }

                pocketHit = 0;
                ++ballRow;
                break;
            // Tenth-frame collision. After six steps it counts fallen pins and files the count
            // under tenthFrameRoll.
            case 55:
                drawBallStart(graphics);
                if (pinsHit == 1) {
                    sound.play(SOUND_HIT);
                }

                ++pinStep;
                if (pinStep == 6) {
                    pinStep = 0;
                    int count = 0;

                    // knockedPins is cleared only on a fresh rack, so after a non-strike the count
                    // includes pins from the earlier ball.
                    for (int pin = 10; pin >= 1; --pin) {
                        if (knockedPins[pin] > 0) {
                            ++count;
                        }
                    }

                    if (tenthFrameRoll == 1) {
                        scores.firstRolls[frame] = count;
                    } else if (tenthFrameRoll == 2) {
                        scores.secondRolls[frame] = count;
                    } else if (tenthFrameRoll == 12) {
                        // Leftover-rack balls subtract the earlier ball: for example 7 down after
                        // the first ball and 10 in total now gives a second-ball score of 3.
                        scores.secondRolls[frame] = count - scores.firstRolls[frame];
                    } else if (tenthFrameRoll == 3) {
                        scores.bonusRolls[frame] = count;
                    } else if (tenthFrameRoll == 13) {
                        scores.bonusRolls[frame] = count - scores.secondRolls[frame];
                    }

                    for (int pin = 0; pin <= 10; ++pin) {
                        pinDx[pin] = 0;
                        pinDrift[pin] = 0;
                        pinDy[pin] = 0;
                        pinDepth[pin] = 0;
                        pinSprite[pin] = 4;
                        prevSprite[pin] = 4;
                    }

                    redrawLane = true;
                    switch (tenthFrameRoll) {
                        case 1:
                            // A first-ball strike brings a fresh rack (full sweep) for ball 2;
                            // otherwise ball 2 faces the leftovers (partial pinsetter, code 12).
                            if (scores.firstRolls[frame] == 10) {
                                scores.strikes[frame] = 1;
                                tenthFrameRoll = 2;
                                rollIndex = 2;
                                phase = 15;
                            } else {
                                tenthFrameRoll = 12;
                                phase = 11;
                            }
                            break;
                        case 2:
                            // Ball 2 after a strike: another strike earns a fresh rack for the
                            // bonus ball, otherwise the bonus ball takes the leftovers (code 13).
                            if (scores.secondRolls[frame] == 10) {
                                scores.strikes[frame] = 1;
                                tenthFrameRoll = 3;
                                rollIndex = 2;
                                phase = 15;
                            } else {
                                scores.strikes[frame] = 0;
                                tenthFrameRoll = 13;
                                phase = 11;
                            }
                            break;
                        case 3:
                            // The third ball always ends the game: code 4 makes the next FIRE on
                            // the score sheet finish it.
                            if (scores.bonusRolls[frame] == 10) {
                                scores.strikes[frame] = 1;
                            } else {
                                scores.strikes[frame] = 0;
                                scores.spares[frame] = 0;
                            }

                            tenthFrameRoll = 4;
                            rollIndex = 2;
                            phase = 15;
                            break;
                        case 12:
                            // A spare earns a fresh-rack bonus ball (code 3); an open tenth frame
                            // ends the game at once (code 4).
                            if (scores.firstRolls[frame] + scores.secondRolls[frame] == 10) {
                                scores.spares[frame] = 1;
                                tenthFrameRoll = 3;
                                rollIndex = 2;
                                phase = 15;
                            } else {
                                scores.spares[frame] = 0;
                                tenthFrameRoll = 4;
                                rollIndex = 2;
                                phase = 15;
                            }
                            break;
                        case 13:
                            if (scores.secondRolls[frame] + scores.bonusRolls[frame] == 10) {
                                scores.spares[frame] = 1;
                            } else {
                                scores.spares[frame] = 0;
                            }

                            tenthFrameRoll = 4;
                            rollIndex = 2;
                            phase = 15;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Start of each rack: full lane with all spots lit, pinsetter sound, then the bar
            // sweep in phase 1.
            case 100:
                drawFullLane(graphics);
                drawPinSpots(graphics);
                phase = 1;
                sound.play(SOUND_PINSETTER);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one cell of the bowler sheet at a fixed spot above the score line. frame 0 always
     * gives the neutral pose; otherwise type chooses the cell (phase 8 passes 0 for no pins, 1 for
     * a spare, 2 for a strike), and type 3 uses a larger 42×41 cell.
     */
    private void drawBowlerPose(Graphics graphics, int type, int frame) {
        if (frame == 0) {
            drawClippedImage(graphics, 35, 36, bowlerImage, 0, 12, 26, 29);
        } else if (type == 0) {
            drawClippedImage(graphics, 34, 36, bowlerImage, 27, 12, 27, 29);
        } else if (type == 1) {
            drawClippedImage(graphics, 34, 36, bowlerImage, 55, 12, 27, 29);
        } else if (type == 2) {
            drawClippedImage(graphics, 31, 36, bowlerImage, 83, 12, 34, 29);
        } else if (type == 3) {
            drawClippedImage(graphics, 27, 24, bowlerImage, 118, 0, 42, 41);
        }
    }

    /**
     * Redraws the whole background image, wiping every earlier overlay.
     */
    private void drawFullLane(Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 20);
    }

    /**
     * Returns true and moves to nextPhase if FIRE asked to skip (input stage 10). It clears the
     * request, resets the bar offset, and during the rack-start sweep moves a finished frame's
     * rollIndex 2 back to 0 as phase 2 would.
     */
    private boolean checkReset(Graphics graphics, int nextPhase) {
        if (inputStage == 10) {
            if (phase == 1 || phase == 2) {
                drawScoreboardPins(graphics);
                if (rollIndex == 2) {
                    rollIndex = 0;
                }
            } else if (phase == 12 || phase == 13) {
                phase = 15;
                drawScoreboardPins(graphics);
            }

            inputStage = 0;
            sweepOffset = 0;
            phase = nextPhase;
            // 16777215 is white (0xFFFFFF as an RGB int).
            graphics.setColor(16777215);
            graphics.fillRect(0, 65, getWidth(), getHeight());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the pinsetter bar in white as a shallow chevron from x 39 to 57, lowered by offset
     * pixels, with side lines from y 5 down to it. The second argument is not read.
     */
    private void drawPinSetLine(Graphics graphics, int unused, int offset) {
        graphics.setColor(16777215);
        graphics.drawLine(39, 5 + offset, 40, 5 + offset);
        graphics.drawLine(41, 6 + offset, 43, 6 + offset);
        graphics.drawLine(44, 7 + offset, 46, 7 + offset);
        graphics.drawLine(47, 8 + offset, 49, 8 + offset);
        graphics.drawLine(50, 7 + offset, 52, 7 + offset);
        graphics.drawLine(53, 6 + offset, 55, 6 + offset);
        graphics.drawLine(56, 5 + offset, 57, 5 + offset);
        graphics.drawLine(39, 5, 39, 5 + offset);
        graphics.drawLine(57, 5, 57, 5 + offset);
    }

    /**
     * Draws the indicator panel and lights every pin spot, as for a full rack.
     */
    private void drawPinSpots(Graphics graphics) {
        drawClippedImage(graphics, 74, 6, laneImage, 15, 13, 20, 17);
        graphics.setClip(0, 0, 65, 65);

        for (int pin = 10; pin >= 1; --pin) {
            drawClippedImage(graphics, SPOT_X[pin], SPOT_Y[pin], laneImage, 45, 13, 2, 2);
        }
    }

    /**
     * Draws the indicator panel with spots only for pins whose knockedPins entry is 0.
     */
    private void drawRemainingPins(Graphics graphics) {
        drawClippedImage(graphics, 74, 6, laneImage, 15, 13, 20, 17);
        graphics.setClip(0, 0, 65, 65);

        for (int pin = 10; pin >= 1; --pin) {
            if (knockedPins[pin] == 0) {
                drawClippedImage(graphics, SPOT_X[pin], SPOT_Y[pin], laneImage, 45, 13, 2, 2);
            }
        }
    }

    /**
     * Draws the rack at the top of the lane. The full rack image is used when nothing is down, at
     * rack start, or before a first ball. Otherwise only standing pins are drawn as small sprites
     * beside the indicator.
     */
    private void drawScoreboardPins(Graphics graphics) {
        boolean anyDown = false;

        int pin;
        for (pin = 10; pin >= 1; --pin) {
            if (knockedPins[pin] > 0) {
                anyDown = true;
            }
        }

        if (!anyDown) {
            graphics.drawImage(pinsImage, 48, 5, 17);
            drawPinSpots(graphics);
        } else if (phase == 1) {
            graphics.drawImage(pinsImage, 48, 5, 17);
            drawPinSpots(graphics);
        } else if (phase == 2 || phase == 3 || phase == 4 || phase == 41 || phase == 11) {
            // rollIndex 0 or 2 means a fresh rack is ready, even though knockedPins still holds
            // the last frame's pins.
            if (rollIndex == 0 || rollIndex == 2) {
                graphics.drawImage(pinsImage, 48, 5, 17);
                drawPinSpots(graphics);
            } else {
                for (pin = 10; pin >= 1; --pin) {
                    if (knockedPins[pin] == 0) {
                        graphics.drawImage(smallPinImage, SMALL_PIN_X[pin], SMALL_PIN_Y[pin], 20);
                    }
                }

                drawRemainingPins(graphics);
            }
        } else if (phase == 12) {
            for (pin = 10; pin >= 1; --pin) {
                if (knockedPins[pin] == 0) {
                    graphics.drawImage(smallPinImage, SMALL_PIN_X[pin], SMALL_PIN_Y[pin] - 1, 20);
                }
            }

            drawRemainingPins(graphics);
        } else if (phase == 13 || phase == 15) {
            for (pin = 10; pin >= 1; --pin) {
                if (knockedPins[pin] == 0) {
                    graphics.drawImage(smallPinImage, SMALL_PIN_X[pin], SMALL_PIN_Y[pin], 20);
                }
            }

            drawRemainingPins(graphics);
        } else if (phase == 16) {
            drawRemainingPins(graphics);
        }
    }

    /**
     * Draws the direction arrow under the ball. With move set it steps arrowPos one place and
     * bounces at 0 and 8. In every case it sets curve from the arrow's position.
     */
    private void drawPowerMeter(Graphics graphics, boolean move) {
        int offset = 12;
        if (move) {
            if (arrowDir == 0) {
                ++arrowPos;
            } else {
                --arrowPos;
            }

            // Clamping before the direction flip keeps arrowPos in 0–8 even if it started outside.
            if (arrowPos < 0) {
                arrowPos = 0;
            } else if (arrowPos > 8) {
                arrowPos = 8;
            }

            if (arrowPos == 0) {
                arrowDir = 0;
            } else if (arrowPos == 8) {
                arrowDir = 1;
            }
        }

        // Cleared here so a release needs a later drawSwingMeter call to set it again.
        powerActive = 0;
        // At the lane edges the meter is shifted so it stays on the 96-pixel screen.
        if (ballX == 84) {
            offset = 20;
        } else if (ballX == 12) {
            offset = 6;
        }

        drawClippedImage(graphics, ballX - offset - 4, rowY[0] + 4, laneImage, 15, 0, 33, 12);
        graphics.setColor(16777215);
        // Cases fall through to fill the arrow segments up to the middle
        switch (arrowPos) {
            case 0:
                graphics.fillRect(ballX - offset - 2, rowY[0] + 4 + 2, 5, 4);
            case 1:
                graphics.fillRect(ballX - offset + 2, rowY[0] + 4 + 4, 2, 3);
            case 2:
                graphics.fillRect(ballX - offset + 4, rowY[0] + 4 + 5, 3, 3);
            case 3:
                graphics.fillRect(ballX - offset + 7, rowY[0] + 4 + 6, 3, 3);
            case 4:
                graphics.fillRect(ballX - offset + 10, rowY[0] + 4 + 7, 5, 3);
                break;
            case 8:
                graphics.fillRect(ballX - offset + 22, rowY[0] + 4 + 2, 5, 4);
            case 7:
                graphics.fillRect(ballX - offset + 21, rowY[0] + 4 + 4, 2, 3);
            case 6:
                graphics.fillRect(ballX - offset + 18, rowY[0] + 4 + 5, 3, 3);
            case 5:
                graphics.fillRect(ballX - offset + 15, rowY[0] + 4 + 6, 3, 3);
                graphics.fillRect(ballX - offset + 10, rowY[0] + 4 + 7, 5, 3);
                break;
            default:
                break;
        }

        // Maps 9 arrow positions onto 7 hook values: both ends give ±3 and the centre, 4, gives 0.
        if (arrowPos == 0) {
            curve = -3;
        } else if (arrowPos == 1) {
            curve = -3;
        } else if (arrowPos == 2) {
            curve = -2;
        } else if (arrowPos == 3) {
            curve = -1;
        } else if (arrowPos == 4) {
            curve = 0;
        } else if (arrowPos == 5) {
            curve = 1;
        } else if (arrowPos == 6) {
            curve = 2;
        } else if (arrowPos == 7) {
            curve = 3;
        } else if (arrowPos == 8) {
            curve = 3;
        }
    }

    /**
     * Draws and advances the power bar next to the ball. Each call moves power one step along the
     * 0→14→0 cycle, adjusts rollDelay to match, and sets powerBias from the new power.
     */
    private void drawSwingMeter(Graphics graphics) {
        powerActive = 1;
        // By default the bar sits 19 pixels right of the ball; near the right edge and at the left
        // edge it is moved so it stays on screen.
        powerBarX = ballX - 9 + 28;
        if (ballX == 84) {
            powerBarX = ballX - 34;
        } else if (ballX == 78) {
            powerBarX = ballX - 26;
        } else if (ballX == 72) {
            powerBarX = ballX - 26;
        } else if (ballX == 12) {
            powerBarX = ballX + 23;
        }

        graphics.setColor(0);
        graphics.fillRect(powerBarX, 32, 8, 32);
        graphics.setColor(16777215);
        graphics.drawRect(powerBarX, 32, 8, 32);
        graphics.setColor(16777215);
        // powerTicks counts the rise; while it stays at 14 the bar falls, and at power 0 the cycle
        // and rollDelay restart.
        if (powerTicks != 14) {
            ++powerTicks;
            ++power;
            graphics.fillRect(powerBarX + 2, 62 - power * 2, 5, power * 2);
            rollDelay -= 10;
        } else {
            --power;
            graphics.fillRect(powerBarX + 2, 62 - power * 2, 5, power * 2);
            rollDelay += 10;
            if (power == 0) {
                powerTicks = 0;
                rollDelay = 240;
            }
        }

        // Buckets: power 0–2 → −3, 3–4 → −2, 5–6 → −1, 7–9 → 0, 10–11 → 1, 12–14 → 2.
        if (power != 0 && power != 1 && power != 2) {
            if (power != 3 && power != 4) {
                if (power != 5 && power != 6) {
                    if (power != 7 && power != 8 && power != 9) {
                        if (power != 10 && power != 11) {
                            if (power == 12 || power == 13 || power == 14) {
                                powerBias = 2;
                            }
                        } else {
                            powerBias = 1;
                        }
                    } else {
                        powerBias = 0;
                    }
                } else {
                    powerBias = -1;
                }
            } else {
                powerBias = -2;
            }
        } else {
            powerBias = -3;
        }
    }

    /**
     * Maps each of the 13 start positions to a launch angle (3 per 6-pixel step, −18 at 12 to 18
     * at 84) and a hook start row. It then fills the path, where the step counts make the opposite
     * side reachable. Any other ballX leaves the previous path in place.
     */
    private void chooseLaunchAngle() {
        switch (ballX) {
            case 12:
                angle = -18;
                curveStart = 60;
                computeBallPath(13, 1);
                break;
            case 18:
                angle = -15;
                curveStart = 60;
                computeBallPath(12, 2);
                break;
            case 24:
                angle = -12;
                curveStart = 54;
                computeBallPath(11, 3);
                break;
            case 30:
                angle = -9;
                curveStart = 54;
                computeBallPath(10, 4);
                break;
            case 36:
                angle = -6;
                curveStart = 48;
                computeBallPath(9, 5);
                break;
            case 42:
                angle = -3;
                curveStart = 48;
                computeBallPath(8, 6);
                break;
            case 48:
                angle = 0;
                curveStart = 48;
                computeBallPath(7, 7);
                break;
            case 54:
                angle = 3;
                curveStart = 48;
                computeBallPath(6, 8);
                break;
            case 60:
                angle = 6;
                curveStart = 48;
                computeBallPath(5, 9);
                break;
            case 66:
                angle = 9;
                curveStart = 54;
                computeBallPath(4, 10);
                break;
            case 72:
                angle = 12;
                curveStart = 54;
                computeBallPath(3, 11);
                break;
            case 78:
                angle = 15;
                curveStart = 60;
                computeBallPath(2, 12);
                break;
            case 84:
                angle = 18;
                curveStart = 60;
                computeBallPath(1, 13);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the per-row ball X arrays and sets impactX and gutter. The ball follows the angle
     * until curveStart, then bends in a straight line toward `target` at Y 12, clamped to the lane
     * edges.
     */
    private void computeBallPath(int leftSteps, int rightSteps) {
        int target = 0;
        // X the straight line reaches at curveStart; the hooked segment starts there. For example
        // ballX 12: 60 × −18 / 35 = −30 (integer division), so start is 18.
        int start = curveStart * angle / 35 + 48;
        // No hook: curveStart drops to 0 so every row uses straightX. From either edge with
        // powerBias below 1 it is 15, so the last row (Y 15) uses pathX.
        if (curve == 0) {
            curveStart = 0;
            if ((ballX == 84 || ballX == 12) && powerBias < 1) {
                curveStart = 15;
            }

            // Straight target pulls the lane position toward the centre: ballX 84 gives 250 × 2 /
            // 9 = 55, and a weak throw (bias −3) pushes it out to 61, so impactX 74 lands in the
            // right gutter.
            target = (ballX + 166) * 2 / 9;
            if (ballX > 48) {
                if (powerBias < 1) {
                    target = (ballX + 166) * 2 / 9 - 2 * powerBias;
                }
            } else if (ballX == 48) {
                target = 48;
            } else if (ballX < 48 && powerBias < 1) {
                target = (ballX + 166) * 2 / 9 + 2 * powerBias;
            }
        } else if (curve == -1) {
            target = 53 - leftSteps * 2 + powerBias;
        } else if (curve == -2) {
            target = 51 - leftSteps * 2 + powerBias;
        } else if (curve == -3) {
            target = 49 - leftSteps * 2 + powerBias;
        } else if (curve == 3) {
            target = 47 + rightSteps * 2 - powerBias;
        } else if (curve == 2) {
            target = 45 + rightSteps * 2 - powerBias;
        } else if (curve == 1) {
            target = 43 + rightSteps * 2 - powerBias;
        }

        // The ball's half-width is subtracted so each X is the sprite's left edge: 7, 6, 5, 4, 3
        // pixels for sprite sizes 15, 13, 11, 9, 7.
        for (int row = 0; row < rowY.length; ++row) {
            if (row == 0 || row == 1) {
                ballOffset = 7;
            } else if (row == 2 || row == 3) {
                ballOffset = 6;
            } else if (row == 4 || row == 5) {
                ballOffset = 5;
            } else if (row == 6 || row == 7) {
                ballOffset = 4;
            } else if (row == 8 || row == 9) {
                ballOffset = 3;
            }

            straightX[row] = 48 + (rowY[row] + 7) * angle / 35 - ballOffset;
            // Linear interpolation from start at Y curveStart to target at Y 12. For ballX 12,
            // curve 3, row 0 (Y 48): (48 − 60) × 31 / (12 − 60) = 7, giving 7 + 18 − 7 = 18.
            pathX[row] = (rowY[row] - curveStart) * (target - start) / (12 - curveStart) + start - ballOffset;
            // Lane half-width is 68% of (Y + 7): about 37 pixels at the foul line and 14 at the
            // pins, before the ball offset.
            minX[row] = 48 + -68 * (rowY[row] + 7) / 100 - ballOffset;
            maxX[row] = 48 + 68 * (rowY[row] + 7) / 100 - ballOffset;
            if (pathX[row] > maxX[row]) {
                pathX[row] = maxX[row];
            }

            if (pathX[row] < minX[row]) {
                pathX[row] = minX[row];
            }
        }

        // The target is taken as the midpoint between the centre and the impact point. Impacts
        // below 26 or above 70 are gutter balls.
        impactX = 2 * target - 48;
        gutter = 0;
        if (impactX < 26) {
            gutter = 1;
        }

        if (impactX > 70) {
            gutter = 2;
        }
    }

    /**
     * Draws one ball-travel step: it restores the background strip over the previous row, then
     * draws the ball at ballRow using a smaller cell of ballsImage every two rows (15 to 7
     * pixels).
     */
    private void drawRollScreen(Graphics graphics) {
        int size = 0;
        int spriteY = 0;
        // The first row restores a 30-pixel strip from 16 above the foul line, removing the
        // waiting ball and the meters.
        if (ballRow == 0) {
            drawClippedImage(graphics, 0, rowY[0] - 16, bgImage, 0, rowY[0] - 16, 96, 30);
            size = 15;
            spriteY = 0;
        } else if (ballRow == 1) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 17);
            size = 15;
            spriteY = 0;
        } else if (ballRow == 2) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 15);
            size = 13;
            spriteY = 15;
        } else if (ballRow == 3) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 15);
            size = 13;
            spriteY = 15;
        } else if (ballRow == 4) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 13);
            size = 11;
            spriteY = 28;
        } else if (ballRow == 5) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 13);
            size = 11;
            spriteY = 28;
        } else if (ballRow == 6) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 11);
            size = 9;
            spriteY = 39;
        } else if (ballRow == 7) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 11);
            size = 9;
            spriteY = 39;
        } else if (ballRow == 8) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 9);
            size = 7;
            spriteY = 48;
        } else if (ballRow == 9) {
            drawClippedImage(graphics, 0, rowY[ballRow - 1], bgImage, 0, rowY[ballRow - 1], 96, 9);
            size = 7;
            spriteY = 48;
        }

        graphics.setClip(0, 0, 96, 65);
        // Rows below curveStart follow the launch angle; from curveStart up the ball follows the
        // hooked path.
        if (rowY[ballRow] > curveStart) {
            drawClippedImage(graphics, straightX[ballRow], rowY[ballRow], ballsImage, 0, spriteY, size, size);
        } else {
            drawClippedImage(graphics, pathX[ballRow], rowY[ballRow], ballsImage, 0, spriteY, size, size);
        }
    }

    /**
     * Each collision step draws the pin-deck background first, then one simulateRoll step over it.
     */
    private void drawBallStart(Graphics graphics) {
        graphics.drawImage(pinStateImage, 0, 0, 20);
        simulateRoll(graphics);
    }

    /**
     * Moves impactX by the hook for one collision step and returns it. It also marks a gutter ball
     * when impactX leaves a lane that narrows by 3 pixels on each side per step (11–84 at step 0,
     * 23–72 at step 4).
     */
    private int updateBallCurve() {
        if (curve == 4) {
            impactX += 4;
        } else if (curve == 3) {
            impactX += 3;
        } else if (curve == 2) {
            impactX += 2;
        } else if (curve == 1) {
            ++impactX;
        } else if (curve == 0) {
            impactX += 0;
        } else if (curve == -1) {
            --impactX;
        } else if (curve == -2) {
            impactX -= 2;
        } else if (curve == -3) {
            impactX -= 3;
        } else if (curve == -4) {
            impactX -= 4;
        }

        if (pinStep == 0) {
            if (impactX < 11) {
                gutter = 1;
            } else if (impactX > 84) {
                gutter = 2;
            }
        } else if (pinStep == 1) {
            if (impactX < 14) {
                gutter = 1;
            } else if (impactX > 81) {
                gutter = 2;
            }
        } else if (pinStep == 2) {
            if (impactX < 17) {
                gutter = 1;
            } else if (impactX > 78) {
                gutter = 2;
            }
        } else if (pinStep == 3) {
            if (impactX < 20) {
                gutter = 1;
            } else if (impactX > 75) {
                gutter = 2;
            }
        } else if (pinStep == 4) {
            if (impactX < 23) {
                gutter = 1;
            } else if (impactX > 72) {
                gutter = 2;
            }
        }

        return impactX;
    }

    /**
     * Draws the close-up pins and the ball for the current collision step. The drawing order
     * creates the depth: items drawn later appear in front.
     */
    private void drawPinsByVariant(Graphics graphics) {
        // Gutter balls run down the edge at fixed X positions, closing 3 pixels per step, and
        // switch to the smaller cell on step 4.
        if (gutter == 1) {
            if (rollIndex == 1) {
                for (int pin = 10; pin >= 1; --pin) {
                    graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                }
            } else if (rollIndex == 2) {
                for (int pin = 10; pin >= 1; --pin) {
                    if (clearedPins[pin] == 0) {
                        graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                    }
                }
            }

            // The ball climbs 2 pixels per step (Y 16 − 2 × pinStep) in every variant.
            if (pinStep == 0) {
                drawClippedImage(graphics, 6, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 1) {
                drawClippedImage(graphics, 9, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 2) {
                drawClippedImage(graphics, 12, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 3) {
                drawClippedImage(graphics, 15, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 4) {
                drawClippedImage(graphics, 18, 16 - pinStep * 2, ballsImage, 0, 39, 9, 9);
            }
        } else if (gutter == 2) {
            if (rollIndex == 1) {
                for (int pin = 10; pin >= 1; --pin) {
                    graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                }
            } else if (rollIndex == 2) {
                for (int pin = 10; pin >= 1; --pin) {
                    if (clearedPins[pin] == 0) {
                        graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                    }
                }
            }

            if (pinStep == 0) {
                drawClippedImage(graphics, 80, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 1) {
                drawClippedImage(graphics, 77, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 2) {
                drawClippedImage(graphics, 74, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 3) {
                drawClippedImage(graphics, 71, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
            } else if (pinStep == 4) {
                drawClippedImage(graphics, 68, 16 - pinStep * 2, ballsImage, 0, 39, 9, 9);
            }
        } else {
            // On the first roll the ball passes in front of all pins for steps 0–1 and behind all
            // of them at step 4. At step 5 it is gone and only the pins are drawn.
            if (rollIndex == 1) {
                if (pinStep != 0 && pinStep != 1) {
                    if (pinStep != 2 && pinStep != 3) {
                        if (pinStep == 4) {
                            drawClippedImage(graphics, impactX - 4, 16 - pinStep * 2, ballsImage, 0, 39, 9, 9);
                            for (int pin = 10; pin >= 1; --pin) {
                                graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                            }
                            return;
                        }

                        for (int pin = 10; pin >= 1; --pin) {
                            graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                        }
                        return;
                    }

                    // Ball passes between the back pins and the front three
                    for (int pin = 10; pin >= 4; --pin) {
                        graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                    }

                    drawClippedImage(graphics, impactX - 5, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
                    for (int pin = 3; pin >= 1; --pin) {
                        graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                    }
                    return;
                }

                for (int pin = 10; pin >= 1; --pin) {
                    graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                }

                drawClippedImage(graphics, impactX - 5, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
                return;
            }

            // On the second roll pins cleared after the first ball are left out, and the ball is
            // drawn on top through step 4.
            if (rollIndex == 2) {
                for (int pin = 10; pin >= 1; --pin) {
                    if (clearedPins[pin] == 0) {
                        graphics.drawImage(pinImages[pinSprite[pin]], PIN_X[pin] + pinDx[pin], PIN_Y[pin] + pinDy[pin], 20);
                    }
                }

                if (pinStep == 0) {
                    drawClippedImage(graphics, impactX - 5, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
                    return;
                }

                if (1 <= pinStep && pinStep <= 4) {
                    drawClippedImage(graphics, impactX - 5, 16 - pinStep * 2, ballsImage, 0, 28, 11, 11);
                }
            }
        }
    }

    /**
     * One collision step. Steps 0–3 test the ball X against pin rows 1 to 4 (front to back),
     * marking pins in knockedPins and storing the row's X for knockPin. Every step then animates
     * all fallen pins through renderPins.
     */
    private void simulateRoll(Graphics graphics) {
        // Step 0 uses impactX as computeBallPath left it; later steps first apply the hook through
        // updateBallCurve.
        if (pinStep == 0) {
            int hitX = impactX;
            impactRow1 = impactX;
            // Chain hits recorded by knockPin in the previous step are merged first, so neighbours
            // toppled by falling pins count before the new row is tested.
            mergeKnockedPins();
            // Pin 1 is hit from X 41 to 55. X 43–45 or 51–53 is a pocket hit, which lowers
            // deflectLimit and spreads more pins.
            if (41 <= hitX && hitX <= 55) {
                knockedPins[1] = 1;
                if (43 <= hitX && hitX < 46 || 51 <= hitX && hitX < 54) {
                    pocketHit = 1;
                } else {
                    pocketHit = 0;
                }
            }

            renderPins(graphics);
        } else if (pinStep == 1) {
            int hitX = updateBallCurve();
            impactRow2 = hitX;
            mergeKnockedPins();
            // Row two: X 37–45 takes pin 2, 46–51 both pins, 52–60 pin 3.
            if (37 <= hitX && hitX <= 45) {
                knockedPins[2] = 2;
            } else if (45 < hitX && hitX < 52) {
                knockedPins[2] = 2;
                knockedPins[3] = 3;
            } else if (52 <= hitX && hitX <= 60) {
                knockedPins[3] = 3;
            }

            renderPins(graphics);
        } else if (pinStep == 2) {
            int hitX = updateBallCurve();
            impactRow3 = hitX;
            mergeKnockedPins();
            // Row three: for example X 48 hits only pin 5, and X 45 takes pins 4 and 5.
            if (32 <= hitX && hitX <= 40) {
                knockedPins[4] = 4;
            } else if (40 < hitX && hitX < 47) {
                knockedPins[4] = 4;
                knockedPins[5] = 5;
            } else if (47 <= hitX && hitX <= 49) {
                knockedPins[5] = 5;
            } else if (49 < hitX && hitX < 56) {
                knockedPins[5] = 5;
                knockedPins[6] = 6;
            } else if (56 <= hitX && hitX <= 64) {
                knockedPins[6] = 6;
            }

            renderPins(graphics);
        } else if (pinStep == 3) {
            int hitX = updateBallCurve();
            impactRow4 = hitX;
            mergeKnockedPins();
            // Back row bands run left to right over pins 7, 8, 9 and 10, with two-pin bands
            // between them.
            if (28 <= hitX && hitX <= 36) {
                knockedPins[7] = 7;
            } else if (36 < hitX && hitX < 43) {
                knockedPins[7] = 7;
                knockedPins[8] = 8;
            } else if (43 <= hitX && hitX <= 44) {
                knockedPins[8] = 8;
            } else if (44 < hitX && hitX < 51) {
                knockedPins[8] = 8;
                knockedPins[9] = 9;
            } else if (51 <= hitX && hitX <= 52) {
                knockedPins[9] = 9;
            } else if (52 < hitX && hitX < 59) {
                knockedPins[9] = 9;
                knockedPins[10] = 10;
            } else if (60 <= hitX && hitX <= 68) {
                knockedPins[10] = 10;
            }

            mergeKnockedPins();
            renderPins(graphics);
        } else if (pinStep == 4 || pinStep == 5) {
            updateBallCurve();
            renderPins(graphics);
        }
    }

    /**
     * Copies chain hits for the current roll into knockedPins. Entries are only ever set, so a pin
     * marked down stays down.
     */
    private void mergeKnockedPins() {
        if (rollIndex == 1) {
            for (int pin = 0; pin <= 10; ++pin) {
                if (chainFirst[pin] != 0) {
                    knockedPins[pin] = chainFirst[pin];
                }
            }
            return;
        }

        for (int pin = 0; pin <= 10; ++pin) {
            if (chainSecond[pin] != 0) {
                knockedPins[pin] = chainSecond[pin];
            }
        }
    }

    /**
     * Calls knockPin on every fallen pin, so each one keeps tumbling on every step, and sets
     * pinsHit if any moved.
     */
    private void renderPins(Graphics graphics) {
        pinsHit = 0;

        for (int pin = 0; pin <= 10; ++pin) {
            if (rollIndex == 1) {
                if (knockedPins[pin] != 0) {
                    knockPin(knockedPins[pin]);
                    pinsHit = 1;
                    // At the last step of the first roll, each fallen pin is recorded as cleared,
                    // so the second roll neither draws it nor knocks it again.
                    if (pinStep == 5) {
                        clearedPins[pin] = pin;
                    }
                }
            } else if (clearedPins[pin] == 0 && knockedPins[pin] > 0) {
                knockPin(knockedPins[pin]);
                pinsHit = 1;
            }
        }

        drawPinsByVariant(graphics);
    }

    /**
     * Returns the extra downward offset for a pin whose sprite changed from prevSprite to
     * pinSprite. Both are measured by distance from 4, so a bigger jump gives a bigger random
     * drop; for example 4 → 1 adds 6–9.
     */
    private int pickPinSprite(int pinIdx) {
        // Called after pinSprite is updated but before prevSprite, so the two fields are the old
        // and new tilt.
        if (prevSprite[pinIdx] == 4) {
            if (pinSprite[pinIdx] == 3 || pinSprite[pinIdx] == 5) {
                return 0;
            } else if (pinSprite[pinIdx] == 2 || pinSprite[pinIdx] == 6) {
                return Math.abs(random.nextInt()) % 3 + 2;
            } else if (pinSprite[pinIdx] == 1 || pinSprite[pinIdx] == 7) {
                return Math.abs(random.nextInt()) % 4 + 6;
            } else {
                return pinSprite[pinIdx] == 0 || pinSprite[pinIdx] == 8 ? Math.abs(random.nextInt()) % 4 + 9 : 0;
            }
        } else if (prevSprite[pinIdx] != 3 && prevSprite[pinIdx] != 5) {
            if (prevSprite[pinIdx] != 2 && prevSprite[pinIdx] != 6) {
                if (prevSprite[pinIdx] != 1 && prevSprite[pinIdx] != 7) {
                    return 0;
                } else {
                    return pinSprite[pinIdx] == 0 || pinSprite[pinIdx] == 8 ? Math.abs(random.nextInt()) % 3 : 0;
                }
            } else if (pinSprite[pinIdx] != 1 && pinSprite[pinIdx] != 7) {
                return pinSprite[pinIdx] == 0 || pinSprite[pinIdx] == 8 ? Math.abs(random.nextInt()) % 4 + 4 : 0;
            } else {
                return Math.abs(random.nextInt()) % 4 + 2;
            }
        } else if (pinSprite[pinIdx] != 2 && pinSprite[pinIdx] != 6) {
            if (pinSprite[pinIdx] != 1 && pinSprite[pinIdx] != 7) {
                return pinSprite[pinIdx] == 0 || pinSprite[pinIdx] == 8 ? Math.abs(random.nextInt()) % 4 + 7 : 0;
            } else {
                return Math.abs(random.nextInt()) % 4 + 5;
            }
        } else {
            return Math.abs(random.nextInt()) % 3 + 1;
        }
    }

    /**
     * Moves one fallen pin a step: it tilts the sprite away from the side the ball struck, shifts
     * it sideways and pushes it back by random amounts, then lets applyPinDeflection knock
     * neighbours.
     */
    private void knockPin(int pinIdx) {
        int spread = Math.abs(random.nextInt()) % 5 + 1;
        int depth = Math.abs(random.nextInt()) % 7 + 1;
        // A pocket hit uses a limit of 0; other hits use 1 − (0…4), i.e. −3…1, so a pin must be
        // pushed further before it topples others.
        if (pocketHit == 1) {
            deflectLimit = 0;
        } else {
            deflectLimit = -(Math.abs(random.nextInt()) % 5) + 1;
        }

        // After a strike in the previous frame (from frame 2 on), the random ranges shrink and the
        // limit drops to −6…−3.
        if (frame > 1 && scores.strikes[frame - 1] == 1) {
            spread = Math.abs(random.nextInt()) % 4 + 1;
            depth = Math.abs(random.nextInt()) % 4 + 1;
            deflectLimit = -(Math.abs(random.nextInt()) % 4 + 3);
        }

        // impactX takes the X recorded for this pin's row; it keeps that value after the call, and
        // later steps continue from it.
        if (pinIdx == 1) {
            impactX = impactRow1;
        } else if (2 <= pinIdx && pinIdx <= 3) {
            impactX = impactRow2;
        } else if (4 <= pinIdx && pinIdx <= 6) {
            impactX = impactRow3;
        } else if (7 <= pinIdx && pinIdx <= 10) {
            impactX = impactRow4;
        }

        // Struck left of the pin's centre (PIN_X + 4): the sprite index only goes down and the pin
        // moves right; otherwise the index only goes up and the pin moves left.
        if (impactX < PIN_X[pinIdx] + 4) {
            if (prevSprite[pinIdx] != 4 && prevSprite[pinIdx] != 3) {
                // Sprite 0 is handled apart because the modulo below would divide by zero.
                if (prevSprite[pinIdx] == 0) {
                    pinSprite[pinIdx] = 0;
                } else {
                    pinSprite[pinIdx] = Math.abs(random.nextInt()) % prevSprite[pinIdx];
                }

                pinDy[pinIdx] += pickPinSprite(pinIdx);
                prevSprite[pinIdx] = pinSprite[pinIdx];
            } else {
                // From upright (4) this picks 2–4 and from 3 picks 2–3. If the value does not
                // change, prevSprite still steps one toward 0, so the next knock tilts further.
                pinSprite[pinIdx] = Math.abs(random.nextInt()) % (prevSprite[pinIdx] - 1) + 2;
                pinDy[pinIdx] += pickPinSprite(pinIdx);
                if (pinSprite[pinIdx] == prevSprite[pinIdx]) {
                    prevSprite[pinIdx] = prevSprite[pinIdx] - 1;
                } else {
                    prevSprite[pinIdx] = pinSprite[pinIdx];
                }
            }

            pinDx[pinIdx] += Math.abs(random.nextInt()) % spread + 0;
        } else {
            if (prevSprite[pinIdx] != 4 && prevSprite[pinIdx] != 5) {
                // Sprite 8 is handled apart because the modulo below would divide by zero.
                if (prevSprite[pinIdx] == 8) {
                    pinSprite[pinIdx] = 8;
                } else {
                    pinSprite[pinIdx] = Math.abs(random.nextInt()) % (8 - prevSprite[pinIdx]) + (prevSprite[pinIdx] + 1);
                }

                pinDy[pinIdx] += pickPinSprite(pinIdx);
                prevSprite[pinIdx] = pinSprite[pinIdx];
            } else {
                pinSprite[pinIdx] = Math.abs(random.nextInt()) % (7 - prevSprite[pinIdx]) + prevSprite[pinIdx];
                pinDy[pinIdx] += pickPinSprite(pinIdx);
                if (pinSprite[pinIdx] == prevSprite[pinIdx]) {
                    prevSprite[pinIdx] = prevSprite[pinIdx] + 1;
                } else {
                    prevSprite[pinIdx] = pinSprite[pinIdx];
                }
            }

            pinDx[pinIdx] -= Math.abs(random.nextInt()) % spread + 0;
        }

        // The push only accumulates downward, so pinDepth is never positive.
        pinDepth[pinIdx] -= Math.abs(random.nextInt()) % depth + 0;
        applyPinDeflection(pinIdx, pinDx[pinIdx], pinDepth[pinIdx]);
    }

    /**
     * Records which neighbouring pins a moving pin topples, in chainFirst or chainSecond by roll.
     * The choice depends on the sideways direction deflectX and on how deflectY compares with
     * deflectLimit; mergeKnockedPins applies the result in a later step.
     */
    private void applyPinDeflection(int pinIdx, int deflectX, int deflectY) {
        // Pin 1 always topples the second-row pin on the side it moves toward: right (deflectX >
        // 0) gives pin 3, otherwise pin 2.
        if (pinIdx == 1) {
            if (rollIndex == 1) {
                if (deflectX > 0) {
                    chainFirst[3] = 3;
                } else {
                    chainFirst[2] = 2;
                }
            } else if (deflectX > 0) {
                chainSecond[3] = 3;
                if (deflectY > 15) {
                    chainSecond[6] = 6;
                }
            } else {
                chainSecond[2] = 2;
                if (deflectY > 15) {
                    chainSecond[4] = 4;
                }
            }
        } else if (pinIdx == 2) {
            // Pin 2 pushed at least as far as deflectLimit takes pins 3 and 5 when moving right,
            // or pin 4 otherwise. A lighter push topples only pin 3, and only when moving right.
            if (rollIndex == 1) {
                if (deflectY <= deflectLimit) {
                    if (deflectX > 0) {
                        chainFirst[3] = 3;
                        chainFirst[5] = 5;
                    } else {
                        chainFirst[4] = 4;
                    }
                } else if (deflectX > 0) {
                    chainFirst[3] = 3;
                }
            } else if (deflectY <= deflectLimit) {
                if (deflectX > 0) {
                    chainSecond[3] = 3;
                    chainSecond[5] = 5;
                    if (10 < deflectY && deflectY <= 15) {
                        if (deflectX > 10) {
                            chainSecond[6] = 6;
                        }
                    } else if (deflectY > 15) {
                        if (deflectX > 10) {
                            chainSecond[9] = 9;
                        }

                        if (deflectX > 15) {
                            chainSecond[10] = 10;
                        }
                    }
                } else {
                    chainSecond[4] = 4;
                    if (deflectY > 15) {
                        chainSecond[7] = 7;
                    }
                }
            } else if (deflectX > 0) {
                chainSecond[3] = 3;
            }
        } else if (pinIdx == 3) {
            if (rollIndex == 1) {
                if (deflectY <= deflectLimit) {
                    if (deflectX >= 0) {
                        chainFirst[6] = 6;
                    } else {
                        chainFirst[2] = 2;
                        chainFirst[5] = 5;
                    }
                } else if (deflectX < 0) {
                    chainFirst[2] = 2;
                }
            } else if (deflectY <= deflectLimit) {
                if (deflectX >= 0) {
                    chainSecond[6] = 6;
                    if (deflectY > 15) {
                        chainSecond[10] = 10;
                    }
                } else {
                    chainSecond[2] = 2;
                    chainSecond[5] = 5;
                    if (10 < deflectY && deflectY <= 15) {
                        if (deflectX > 10) {
                            chainSecond[4] = 4;
                        }
                    } else if (deflectY > 15) {
                        if (deflectX > 10) {
                            chainSecond[8] = 8;
                        }

                        if (deflectX > 15) {
                            chainSecond[7] = 7;
                        }
                    }
                }
            } else if (deflectX < 0) {
                chainSecond[2] = 2;
            }
        } else if (pinIdx == 4) {
            if (rollIndex == 1) {
                if (deflectY <= deflectLimit) {
                    if (deflectX > 0) {
                        chainFirst[8] = 8;
                    } else {
                        chainFirst[7] = 7;
                    }
                } else if (deflectX > 5) {
                    chainFirst[8] = 8;
                    chainFirst[5] = 5;
                }
            } else if (deflectY <= deflectLimit) {
                if (deflectX > 0) {
                    chainSecond[8] = 8;
                    if (deflectY > 10) {
                        if (deflectX > 10) {
                            chainSecond[9] = 9;
                        }

                        if (deflectX > 15) {
                            chainSecond[10] = 10;
                        }
                    }
                } else {
                    chainSecond[7] = 7;
                }
            } else if (deflectX > 5) {
                chainSecond[8] = 8;
                chainSecond[5] = 5;
            }
        } else if (pinIdx == 5) {
            if (deflectX > 0) {
                chainFirst[9] = 9;
                if (deflectX > 5) {
                    chainFirst[6] = 6;
                }
            } else {
                chainFirst[8] = 8;
                if (deflectX < -5) {
                    chainFirst[4] = 4;
                }
            }
        } else if (pinIdx == 6) {
            if (rollIndex == 1) {
                if (deflectY < deflectLimit) {
                    if (deflectX >= 0) {
                        chainFirst[10] = 10;
                    } else {
                        chainFirst[9] = 9;
                    }
                } else if (deflectX < -5) {
                    chainFirst[5] = 5;
                    chainFirst[9] = 9;
                }
            } else if (deflectY < deflectLimit) {
                if (deflectX >= 0) {
                    chainSecond[10] = 10;
                } else {
                    chainSecond[9] = 9;
                    if (deflectY > 10) {
                        if (deflectX > 10) {
                            chainSecond[8] = 8;
                        }

                        if (deflectX > 15) {
                            chainSecond[7] = 7;
                        }
                    }
                }
            } else if (deflectX < -5) {
                chainSecond[5] = 5;
                chainSecond[9] = 9;
            }
        } else if (pinIdx == 7) {
            // Back-row pins topple only a direct neighbour, and only after drifting more than 7
            // pixels toward it.
            if (rollIndex == 1) {
                if (deflectX > 7) {
                    chainFirst[8] = 8;
                }
            } else if (deflectX > 7) {
                chainSecond[8] = 8;
            }
        } else if (pinIdx == 8) {
            if (rollIndex == 1) {
                if (deflectX > 7) {
                    chainFirst[9] = 9;
                } else if (deflectX < -7) {
                    chainFirst[7] = 7;
                }
            } else if (deflectX > 7) {
                chainSecond[9] = 9;
            } else if (deflectX < -7) {
                chainSecond[7] = 7;
            }
        } else if (pinIdx == 9) {
            if (rollIndex == 1) {
                if (deflectX > 7) {
                    chainFirst[10] = 10;
                } else if (deflectX < -7) {
                    chainFirst[8] = 8;
                }
            } else if (deflectX > 7) {
                chainSecond[10] = 10;
            } else if (deflectX < -7) {
                chainSecond[8] = 8;
            }
        } else if (pinIdx == 10) {
            if (rollIndex == 1) {
                if (deflectX < -7) {
                    chainFirst[9] = 9;
                }
            } else if (deflectX < -7) {
                chainSecond[9] = 9;
            }
        }
    }

    /**
     * Starts the title screen timer read by elapsedTime.
     */
    protected void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since markStartTime.
     */
    protected long elapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Sleeps for the given time; an interruption just ends the sleep early.
     */
    private void sleepFor(int millis) {
        try {
            Thread.sleep((long) millis);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the width×height cell at (srcX, srcY) of a sprite sheet at (x, y). It clips to the
     * target rectangle and offsets the whole image, then restores the full 96×65 clip for the next
     * caller. For example (ballX − 7, 48, ballsImage, 0, 0, 15, 15) centres the largest ball cell
     * on ballX.
     */
    public void drawClippedImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 96, 65);
    }

    /**
     * Resets the clip to the whole screen and fills the 96×65 area with one solid colour.
     */
    protected void fillBackground(Graphics graphics) {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(16753152);
        graphics.fillRect(0, 0, 96, 65);
    }
}
