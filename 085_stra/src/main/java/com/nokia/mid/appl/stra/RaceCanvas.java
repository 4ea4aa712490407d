package com.nokia.mid.appl.stra;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Reached only through getInstance, since the constructor is private. The canvas is also the
 * CommandListener for its own menu Lists. keyPressed, keyReleased, commandAction, drawRace and
 * paintState are synchronized on this object, so key and command handling never runs in the middle
 * of a paint.
 */
public class RaceCanvas extends Canvas implements CommandListener {

    // Canvas dimensions
    private static final int WIDTH = 208;
    /**
     * The drawing code uses the literal 208 throughout; these two constants only seed canvasWidth
     * and canvasHeight.
     */
    private static final int HEIGHT = 208;

    // Screen states
    private static final int BUILDING_ROAD = 0;
    /**
     * BUILDING_ROAD is the loading screen: setState parks the canvas there with fadeTarget set to
     * RACE or RESULTS, and update moves on to fadeTarget once loading is done. The five menu
     * states only hand the display to one of the menus Lists.
     */
    private static final int RACE = 1;
    private static final int RESULTS = 3;
    private static final int MAIN_MENU = 4;
    private static final int TRACK_MENU = 5;
    private static final int MODE_MENU = 6;
    private static final int CAR_MENU = 7;
    private static final int PLAYER_MENU = 8;

    // Text colors
    private static final int TEXT_COLOR00 = 0xFFFFFF; // white
    /**
     * setTextColor maps text styles 0 to 4 onto these five colours in order; any other style
     * leaves the current Graphics colour as it is.
     */
    private static final int TEXT_COLOR01 = 0x000000; // black
    private static final int TEXT_COLOR02 = 0xFFFF00; // yellow
    private static final int TEXT_COLOR03 = 0xFF0000; // red
    private static final int TEXT_COLOR04 = 0x000080; // blue

    /**
     * Created on the first getInstance call and cleared by shutdown, so the next getInstance call
     * builds and initialises a fresh canvas.
     */
    private static RaceCanvas instance;

    // Frame timing
    private boolean resumeAvailable = false;
    /**
     * Sliding window over five frames: recordFrameTime adds every frame's time to all five slots,
     * then reads and zeroes the slot at frameIndex, so the slot read has collected exactly the
     * last five frames and dividing it by five gives their average.
     */
    private int[] frameTimes = new int[5];
    /**
     * Timestamp of the previous measured frame; startNewGame and resumeFromPause reset it so the
     * time spent away is not measured as one long frame.
     */
    private long lastFrameTime;
    /**
     * Smoothed milliseconds per frame produced by recordFrameTime; this is the timeStep that
     * update and every simulation method receive. resetCounters sets it to 1.
     */
    private int frameTime;
    private int frameIndex;
    /**
     * Running total of clamped frame times since resetCounters; tickFrame passes it to update as
     * totalTime.
     */
    private int frameSum;

    // Flags
    private boolean quitRequested = false;
    /**
     * Starts true, so tickFrame does nothing until startNewGame or resumeFromPause clears it;
     * resumeGame sets it again whenever the game is left.
     */
    private boolean paused = true;
    private boolean repaintNeeded;
    private boolean skyDirty;
    private boolean clockDirty;

    // Race clock
    private int centiseconds;
    /**
     * Holds milliseconds within the current second: advanceClock adds timeStep in milliseconds and
     * carries into seconds at 1000, and every time stamp is built as minutes * 60000 + seconds *
     * 1000 + centiseconds.
     */
    private int seconds;
    private int minutes;
    /**
     * Clock values from before the latest advanceClock; drawClock overwrites them with what it
     * drew. resetCars sets shownMinutes to -1, a value the clock itself never reaches.
     */
    private int shownSeconds;
    private int shownMinutes;
    /**
     * Player's finishing time in milliseconds, taken from lapTimes when the finish is detected in
     * updateCar and handed to saveBest.
     */
    private int finishTime;
    /**
     * Set by saveBest when the new time is lower than the stored best for the track;
     * showFinishMessage uses it to choose between its two headline strings.
     */
    private boolean newBest;

    // Text rendering
    private Font textFont;
    /**
     * Wrap width in pixels for wrapText; textAreaHeight is the clip height that drawText paints
     * into.
     */
    private int textWidth;
    private int textAreaHeight;
    private int textLineCount = 0;
    /**
     * Wrapped lines and their style numbers, filled by addText and wrapText. Capacity is 100 lines
     * in total, shared by whatever message or results text is active, and setTextArea empties
     * both.
     */
    private String[] textLines = new String[100];
    private int[] textStyles = new int[100];
    /**
     * Number of whole lines of textFont that fit into textAreaHeight.
     */
    private int visibleLines;
    /**
     * Scroll progress in milliseconds, advanced by scrollText up to textScrollMax; 0 shows the
     * text block just below the area.
     */
    private int textScroll;
    /**
     * 0 when every line fits; otherwise 1000 plus 1000 per line, so a ten-line block takes 11000
     * ms to scroll completely through the area.
     */
    private int textScrollMax;
    /**
     * Set by addText once lines exist; keyPressed only jumps a scroll to its end while this is
     * set, and update only scrolls the results text while it is set.
     */
    private boolean textReady = false;

    /**
     * Vertical pixel shift of the player's car from the local road slope, computed in drawRoad and
     * applied in drawPlayerCar.
     */
    private int cameraOffset;
    /**
     * Milliseconds the current message stays up; showMessage ignores new text while it is above
     * zero, and updateRace counts it down.
     */
    private int messageTimer;
    /**
     * 1 or 2; selects the layout builder, background image, ground and sky colours and the
     * hall-of-fame table (track - 1).
     */
    private int track;
    /**
     * Wraps every 1000 ms; drawMessage draws only in the first 500 ms, so messages blink once per
     * second.
     */
    private int blinkTimer = 0;
    /**
     * Current screen; paintState and update both dispatch on it.
     */
    private int state;
    /**
     * State that BUILDING_ROAD will switch to when loadProgress passes 100; it also tells
     * updateState which loading work to run.
     */
    private int fadeTarget;

    // Cars
    private boolean boostActive;
    /**
     * Lateral position of each car in 1/128 units; 0 is the road centre, negative is left, and
     * updateLane clamps it to plus or minus 16384, that is 128 whole units.
     */
    private int[] carLane;
    /**
     * Distance along the lap in 1/128 segment, kept in [0, trackLength << 7); the whole segment
     * index is carPos >> 7.
     */
    private int[] carPos;
    /**
     * Current sideways velocity from steering, eased toward carDriftTarget by updateLane at a
     * limited rate.
     */
    private int[] carDrift;
    /**
     * Sideways velocity the current steering and speed ask for, recomputed every frame by
     * updateLane.
     */
    private int[] carDriftTarget;
    /**
     * Steering value, changed by brake, accelerate and recenterSteering and clamped to plus or
     * minus 700 in updateCar; it picks the player's sprite frame and scales both sideways drift
     * and forward progress.
     */
    private int[] carSteer;
    /**
     * Fixed-point speed scaled by 128; movement code uses carSpeed >> 7.
     */
    private int[] carSpeed;
    /**
     * Vertical velocity of a jump; checkTrackObjects sets it on a ramp and takes off 4 per
     * millisecond as gravity.
     */
    private int[] carLateralVel;
    /**
     * Jump height; collisions, pickups and taxis ignore a car whose height or height difference is
     * too large, and drawing lifts the sprite by it.
     */
    private int[] carLateral;
    /**
     * Milliseconds since the last loading step; update runs a step each time it passes 500.
     */
    private int fadeTimer = 0;
    /**
     * First segment checkTrackObjects should scan on the next frame, so every segment crossed
     * between two frames is scanned exactly once even when a car moves more than one segment per
     * frame.
     */
    private int[] carLastIndex;
    /**
     * Whole laps completed; one lap ends the race for a car, and the player's first completed lap
     * triggers the finish in updateCar.
     */
    private int[] carLaps;
    /**
     * Lane and position from before this frame's movement; collideCars compares them to decide
     * whether two overlapping cars met side by side or one behind the other.
     */
    private int[] prevLane;
    private int[] prevPos;
    /**
     * Top speed before the 120 percent factor and boost in updateSpeed; set by resetCars and again
     * by loadState because it is not saved.
     */
    private int[] carMaxSpeed;
    /**
     * carSpeed that fills the speed bar: 30105 equals 1680 * (140 << 7) / 1000, the player's
     * boosted top speed.
     */
    private int speedBarMax;
    /**
     * Screen anchor (bottom centre) of cars 1 to 3, computed in drawRoad and read by drawOpponent
     * and drawNeutral.
     */
    private int[] carScreenX;
    private int[] carScreenY;
    /**
     * Size frame, 0 to roadScale() - 1, chosen for cars 1 to 3 from their depth in drawRoad.
     */
    private int[] carSpriteData;
    /**
     * Index of the drawn road segment a car stands on; drawRace paints the car right after that
     * segment so nearer road and scenery can cover it.
     */
    private int[] carSegment;
    /**
     * Set by drawRoad when a car lies inside the projected stretch of road; cars not found are not
     * drawn.
     */
    private boolean[] carVisible;
    private int[] carFrames;
    /**
     * Role of each car slot: 0 the player, 1 the computer rival in mode 1, 2 traffic, 3 a replay
     * of the first player's recorded run during the second race of mode 2, 4 absent. Slots with
     * kind 4 are skipped by the update, collision and draw loops.
     */
    private int[] carKinds;

    // HUD / status
    private int speedBarPrev;
    private int spinTimer;
    /**
     * Loading step counter: 0, 20, ..., 100, with one step every 500 ms; drawLoadingBar shows it
     * as a percentage.
     */
    private int loadProgress = 0;
    /**
     * Estimated time gap to the rival at the moment the player finished, from timeGap.
     */
    private int finishDelta;
    /**
     * Finishing times in milliseconds. In mode 1 slot 0 is the player and slot 1 the rival
     * (measured or estimated); in mode 2 slot lap - 1 holds the time of the player who drove that
     * race.
     */
    private int[] lapTimes;
    /**
     * Pairs of (segment, code) for ramps, up to 40 pairs in 80 ints; obstacleCount counts pairs,
     * and ghostSpeedAt looks codes up by segment.
     */
    private int[] obstacles;
    private int obstacleCount;
    /**
     * Milliseconds of boost left; a pickup sets 5000 and updateBoost counts it down, ending the
     * boost at zero.
     */
    private int boostRemaining;
    /**
     * Four pieces of a collected pickup, positions in 1/32 pixel with velocities from sinDeg and
     * cosDeg, moved by updateDebris and drawn by drawCarsInRace.
     */
    private int[] debrisVx;
    private int[] debrisVy;
    private int[] debrisX;
    private int[] debrisY;
    private boolean[] debrisActive;
    /**
     * 1 is one player against the computer rival; 2 is two players taking turns, one race each, so
     * lap runs from 1 to mode.
     */
    private int mode;
    /**
     * Car colour per player, 0 or 1; loadScreenImages loads the blue car image for 0 and the red
     * one for 1, and commandAction gives the other player the other colour by default.
     */
    private int[] carChoice = new int[2];
    /**
     * Which race of the session is running (1 or 2), not the car's lap count; it indexes carChoice
     * and lapTimes.
     */
    private int lap;

    // Minimap curve
    private int[] curveOffsets;
    /**
     * Minimap profile: curveSamples points across graphWidth pixels, each offset 0 to curveScale
     * pixels, filled by computeCurve from the heading table.
     */
    private int curveSamples;
    private int graphWidth;
    private int curveScale;

    // Knocked-away taxis
    private int[] sparkVx;
    /**
     * Taxis knocked aside by the player, positions in 1/32 pixel; a ring of three reused through
     * sparkIndex.
     */
    private int[] sparkVy;
    private boolean[] sparkActive;
    private int[] sparkX;
    private int[] sparkY;
    private int sparkIndex;

    // Ghost recording
    private int replayMark;
    /**
     * Highest laps * trackLength + segment already recorded, so updateCar stores one replay sample
     * per segment; -1 lets segment 0 be recorded first.
     */
    private int replayCount;
    /**
     * Number of replay samples stored; the four replay arrays hold 650 samples each.
     */
    private int[] replayTime;
    private int[] replayLane;
    private int[] replayPos;
    private int[] replaySpeed;

    // Media
    private Image menuBackground = null;
    private Image menuCarImage = null;
    /**
     * Strip of 11 equal glyphs; drawClock uses glyphs 0 to 9 for digits and glyph 10 as the
     * separator.
     */
    private Image numberImage;
    private Image backgroundImage;
    private Image windowImage;
    private Image carImage = null;
    private Image carShadow = null;
    private Image speedBarImage = null;
    private Image mapMarkerImage = null;
    private Image smokeImage = null;
    private Image opponentImage = null;
    private Image neutralCarImage = null;
    private Image countdownImage = null;
    private Image palmImage = null;
    private Image bushImage = null;
    private Image spareImage = null;
    private Image taxiImage = null;
    private Image trafficLightImage = null;
    private Image boostImage;
    /**
     * Six equal tiles cut from one strip by loadIcons and given to the menu Lists.
     */
    private Image[] icons;

    // Particles and traffic
    private int[] particleX;
    /**
     * Rain streak positions in 1/128 pixel with per-streak speeds 3 to 5; only updated and drawn
     * while particlesActive is set.
     */
    private int[] particleY;
    private int[] particleSpeed;
    /**
     * Lateral positions of eight taxis crossing the taxi-lane segments, in 1/128 units between
     * -131072 and 131072; updateTraffic moves even indices right and odd ones left.
     */
    private int[] cloudX;
    /**
     * Taxi speed factor, 0 to 1000, raised or lowered by 1 per millisecond depending on
     * decelerating.
     */
    private int trafficSpeed;
    /**
     * Milliseconds since the last race-status change, capped near 16000; drives the countdown and
     * the wait after the finish.
     */
    private int raceTimer;
    /**
     * When set, rain is updated and drawn and steering drift eases at rate 7 instead of 10.
     */
    private boolean particlesActive;
    /**
     * Set while the player is on a taxi-lane segment; updateTraffic then slows the taxis down.
     */
    private boolean decelerating;
    /**
     * X offset of the repeating background image, derived in drawRoad from player lane and camera
     * heading.
     */
    private int backgroundOffset = 0;

    // Track data
    private int[] roadHeights;
    /**
     * Heading of each segment in 1/128 degree, kept in [0, 46080); drawRoad turns each segment by
     * its heading relative to the camera, and cars drift in curves by the difference between
     * neighbouring entries.
     */
    private int[] roadSmooth;
    /**
     * Elevation of each segment, built by addHeightRamp and smoothed once the table is full.
     */
    private int[] roadTiles;

    // Smoke
    private int[] smokeX;
    /**
     * Three smoke puffs behind the player's car, offsets in pixels from the car; smokeLife counts
     * down from 1024 and 0 marks a free slot.
     */
    private int[] smokeY;
    private int[] smokeLife;
    private int smokeIndex;

    /**
     * Direction, 1 or -1, in which updatePulse moves pulseLevel.
     */
    private int driveDir;
    /**
     * Triangle wave between 0 and 500 that makes pickups bob up and down.
     */
    private int pulseLevel;

    // Visible road segments
    private int[] segZ;
    /**
     * Screen geometry of the projected segments, written by drawRoad for indices 1 to 22 and read
     * by drawRace for scenery; segTile is 0 where a nearer hill hides the segment.
     */
    private int[] segFarLeft;
    private int[] segFarRight;
    private int[] segNearLeft;
    private int[] segNearRight;
    private int[] segFarY;
    private int[] segNearY;
    private int[] segTile;
    private int[] segFarH;
    private int[] segNearH;
    /**
     * Index of the last segment projected in the latest drawRoad call; drawRace paints from here
     * back to 0.
     */
    private int maxSegment = 0;
    /**
     * 23 records of 15 ints (345 in total) written by storeSprite and replayed by
     * drawSpriteRecord.
     */
    private int[] spriteData;

    private int canvasWidth = WIDTH;
    private int canvasHeight = HEIGHT;
    private int raceStatus;
    private int speedCap = 16896;
    /**
     * Sine of 0 to 90 whole degrees, scaled so the peak is about 256.
     */
    private int[] sineTable;
    /**
     * Highest screen y reached by the road in the latest drawRoad call; drawSky clips the
     * background image so it does not cover road that rises above backgroundBottom.
     */
    private int horizonY = 138;

    // Input
    private boolean steerLeft;
    /**
     * Held-key flags set by keyPressed and cleared by keyReleased, read each frame by updateCar
     * and updateSpeed.
     */
    private boolean steerRight;
    private boolean brakeHeld;

    /**
     * Segments written so far by the current addSlope or addHeightRamp pass; each pass starts from
     * the last value it wrote.
     */
    private int roadFill;
    /**
     * Screen y where the background image ends; the road projection maps infinite depth to this
     * line and depth 0 to the screen bottom.
     */
    private int backgroundBottom;
    /**
     * Set to 600 by every loadScreenImages call before the track is built; the height and slope
     * tables fill exactly 30 * 20 and 24 * 25 segments.
     */
    private int trackLength;
    /**
     * Top of the play area below the HUD digits and minimap, computed when the race images load.
     */
    private int roadTop;
    private Random random;

    // Display & menus
    private List[] menus;
    /**
     * okCommand is the command every menu List carries and leads back one menu; the others are
     * removed from the canvas when a race or results screen starts.
     */
    private Command okCommand;
    private Command backCommand;
    private Command exitCommand;

    private final int maxSteps;
    private boolean resultsPending;
    /**
     * Milliseconds of countdown (raceStatus 0) before the race switches to running.
     */
    private static int idleLimit = 4000;
    /**
     * Whether the 3-2-1 countdown still has to be shown; set for a new race and cleared once the
     * race has started or finished, so a restored race does not count down again.
     */
    private boolean countdownVisible;
    private boolean raceFinished;
    /**
     * Depth at which each car's size frame was last chosen; drawRoad recomputes the frame only
     * after the depth moves by more than 200.
     */
    private int[] spriteLastPos;
    private GameMIDlet midlet;

    private RaceCanvas() {
        maxSteps = 8;
        resultsPending = false;
        countdownVisible = false;
        raceFinished = false;
    }

    /**
     * Creates the instance and runs init on the first call; an exception from init is swallowed
     * and the instance stays assigned.
     */
    public static RaceCanvas getInstance() {
        if (instance == null) {
            try {
                instance = new RaceCanvas();
                instance.init();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Writes the save record before dropping the instance, so a later getInstance can restore
     * settings and a race in progress.
     */
    public static void shutdown() {
        getInstance().saveState();
        SoundManager.stopMusic();
        instance = null;
    }

    /**
     * Loads menu images and icons, allocates all fixed-size buffers, builds the sine table and
     * commands, restores settings from the record store and builds the five menus. The icons must
     * be loaded before setMenuList is called, and the commands must exist before the menus add
     * them.
     */
    public void init() throws Exception {
        track = 1;
        menuBackground = Image.createImage("/menu_background.png");
        menuCarImage = Image.createImage("/boy_girl.png");
        loadIcons();
        spriteLastPos = new int[4];
        spriteData = new int[345];
        smokeX = new int[3];
        smokeY = new int[3];
        smokeLife = new int[3];
        lapTimes = new int[2];
        roadHeights = new int[600];
        roadTiles = new int[600];
        roadSmooth = new int[600];
        obstacles = new int[80];

        segZ = new int[23];
        segFarY = new int[23];
        segNearY = new int[23];
        segFarLeft = new int[23];
        segFarRight = new int[23];
        segNearLeft = new int[23];
        segNearRight = new int[23];
        segTile = new int[23];
        segFarH = new int[23];
        segNearH = new int[23];

        cloudX = new int[8];
        particleX = new int[16];
        particleY = new int[16];
        particleSpeed = new int[16];

        carKinds = new int[4];
        carLane = new int[4];
        carPos = new int[4];
        carDrift = new int[4];
        carDriftTarget = new int[4];
        carSteer = new int[4];
        carSpeed = new int[4];
        carLaps = new int[4];
        prevLane = new int[4];
        prevPos = new int[4];
        carMaxSpeed = new int[4];
        carLateral = new int[4];
        carLateralVel = new int[4];
        carLastIndex = new int[4];
        carScreenX = new int[4];
        carScreenY = new int[4];
        carSpriteData = new int[4];
        carSegment = new int[4];
        carVisible = new boolean[4];
        carFrames = new int[4];
        debrisX = new int[4];
        debrisY = new int[4];
        debrisVx = new int[4];
        debrisVy = new int[4];
        debrisActive = new boolean[4];

        sparkX = new int[3];
        sparkY = new int[3];
        sparkVx = new int[3];
        sparkVy = new int[3];
        sparkActive = new boolean[3];

        // Seeded from the clock, so scenery placement, traffic spawns and pickup lanes differ from
        // run to run.
        random = new Random(System.currentTimeMillis());
        sineTable = new int[91];

        okCommand = new Command(Strings.getString(34), Command.BACK, 2);
        exitCommand = new Command(Strings.getString(43), Command.SCREEN, 2);
        backCommand = new Command(Strings.getString(14), Command.SCREEN, 2);
        setCommandListener(this);

        // Sine table for 0..90 degrees, built by an incremental rotation
        int sineScale = 32768;
        int shift = 15;
        int angleSteps = 360;
        int sample = 0;
        int phase = sineScale;
        // One degree in radians scaled by 32768: 2 * 32768 * 31415 / 360 / 10000 gives 571 after
        // integer division, and the intermediate 65536 * 31415 stays just below the int limit.
        int phaseStep = 2 * sineScale * 31415 / angleSteps / 10000;
        // Incremental rotation: each step moves the cosine term down by sample * step and then the
        // sine term up by the new cosine times step, which keeps the amplitude near 32768; storing
        // sample >> 7 leaves about 256 at 90 degrees.
        for (int i = 0; i <= 90; i++) {
            sineTable[i] = sample >> 7;
            phase -= sample * phaseStep >> shift;
            sample += phase * phaseStep >> shift;
        }

        // Clears the race-in-progress flag before loadSettings, which replaces it with the stored
        // value if a save record exists.
        GameScreen.getInstance().setBackEnabled(false);

        try {
            loadSettings();
        } catch (NullPointerException e) {
        }

        // Menu 0 picks the player count, 1 the track, 2 and 3 the first player's car and 4 the
        // second player's car; commandAction treats menus 2 and 3 the same way.
        menus = new List[5];
        String[] num1 = {"1"};
        String[] num2 = {"2"};
        setMenuList(1, Strings.getString(5));
        setMenuList(0, Strings.getString(13));
        setMenuList(2, Strings.getString(4));
        setMenuList(3, Strings.getString(19, num1));
        setMenuList(4, Strings.getString(19, num2));

        // The menus have already been given their icons, so the array entries are cleared.
        for (int i = 0; i < 6; i++) {
            icons[i] = null;
        }
        // Minimap geometry: 60 pixels wide, offsets scaled to 0..10 pixels, 20 sample points
        // around the lap.
        graphWidth = 60;
        curveScale = 10;
        curveSamples = 20;
        curveOffsets = new int[curveSamples];
    }

    public void paint(Graphics g) {
        paintState(g);
    }

    /**
     * Cuts icons.png into six equal-width tiles by drawing the whole strip shifted left by i tile
     * widths into a new tile-sized image. Any failure, such as a missing resource, is swallowed
     * and leaves the icons unset.
     */
    public void loadIcons() {
        try {
            Image source = Image.createImage("/icons.png");

            int iconWidth = source.getWidth() / 6;
            int iconHeight = source.getHeight();

            icons = new Image[6];
            for (int i = 0; i < 6; i++) {
                if (icons[i] == null) {
                    icons[i] = Image.createImage(iconWidth, iconHeight);
                    icons[i].getGraphics().drawImage(source, 0 - iconWidth * i, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Menu navigation: okCommand steps back one menu (or requests quit from menu 0); the implicit
     * select command picks the highlighted entry. The chain runs player count, then track, then
     * (mode 1) the mode menu or (mode 2) the first car menu, then the second car menu in mode 2;
     * picking the last car calls resetRace and enters RACE.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        Display display = Display.getDisplay(midlet);

        // The displayable that fired the command identifies the menu, so each branch reads the
        // selection from the List that is currently shown.
        if (d == menus[0]) {
            // Player count menu
            List list = (List) display.getCurrent();
            if (c == okCommand) {
                // Back from the top menu: isQuitRequested reports this to the caller.
                quitRequested = true;
            } else {
                switch (list.getSelectedIndex()) {
                    case 0:
                        mode = 1;
                        setState(TRACK_MENU);
                        break;
                    case 1:
                        mode = 2;
                        setState(TRACK_MENU);
                        break;
                    default:
                        break;
                }
            }
        } else if (d == menus[1]) {
            // Track menu
            List list = (List) display.getCurrent();
            if (c == okCommand) {
                setState(MAIN_MENU);
            } else {
                switch (list.getSelectedIndex()) {
                    case 0:
                        track = 1;
                        if (mode == 1) {
                            setState(MODE_MENU);
                            break;
                        }
                        setState(CAR_MENU);
                        break;
                    case 1:
                        track = 2;
                        if (mode == 1) {
                            setState(MODE_MENU);
                            break;
                        }
                        setState(CAR_MENU);
                        break;
                    default:
                        break;
                }
            }
        } else if (d != menus[2] && d != menus[3]) {
            if (d == menus[4]) {
                // Second player's car
                List list = (List) display.getCurrent();
                if (c == okCommand) {
                    setState(CAR_MENU);
                } else {
                    switch (list.getSelectedIndex()) {
                        case 0:
                            carChoice[1] = 0;
                            resetRace();
                            setState(RACE);
                            break;
                        case 1:
                            carChoice[1] = 1;
                            resetRace();
                            setState(RACE);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // First player's car
            List list = (List) display.getCurrent();
            if (c == okCommand) {
                setState(TRACK_MENU);
            } else {
                switch (list.getSelectedIndex()) {
                    case 0:
                        // The second player gets the other colour by default; in mode 2 menu 4
                        // lets them choose again.
                        carChoice[0] = 0;
                        carChoice[1] = 1;
                        if (mode == 1) {
                            resetRace();
                            setState(RACE);
                            break;
                        }
                        setState(PLAYER_MENU);
                        break;
                    case 1:
                        carChoice[0] = 1;
                        carChoice[1] = 0;
                        if (mode == 1) {
                            resetRace();
                            setState(RACE);
                            break;
                        }
                        setState(PLAYER_MENU);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hall-of-fame name for a run: string 36 with DD, MM and YYYY replaced by today's date.
     */
    public String getDateTitle() {
        return getStringDate(Strings.getString(36));
    }

    /**
     * Only drawResults clips to this size; everything else assumes a 208 by 208 area.
     */
    public void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * As with Math.abs, Integer.MIN_VALUE comes back unchanged.
     */
    public int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Folds the angle into 0..359 (adding 720 keeps the remainder non-negative for inputs down to
     * -720) and mirrors it into the 0..90 table by quadrant. Example: 200 degrees is in the third
     * quadrant and returns -sineTable[20].
     */
    public int sinDeg(int angle) {
        int a = (angle + 720) % 360;
        int value;
        if (a < 90) {
            value = sineTable[a];
        } else if (a < 180) {
            value = sineTable[180 - a];
        } else if (a < 270) {
            value = -sineTable[a - 180];
        } else {
            value = -sineTable[360 - a];
        }
        return value;
    }

    /**
     * Same quadrant folding shifted by 90 degrees. Example: 100 degrees returns -sineTable[10],
     * and 300 degrees returns sineTable[30].
     */
    public int cosDeg(int angle) {
        int a = (angle + 720) % 360;
        int value;
        if (a < 90) {
            value = sineTable[90 - a];
        } else if (a < 180) {
            value = -sineTable[a - 90];
        } else if (a < 270) {
            value = -sineTable[270 - a];
        } else {
            value = sineTable[a - 270];
        }
        return value;
    }

    // Angles are in 1/128 degree; 46080 is a full turn.
    public int sinScaled(int angle) {
        if (angle < 0) {
            angle += 46080;
        }
        int frac = angle % 128;
        int deg = angle >> 7;
        int nextDeg = (deg + 1) % 360;
        return (128 - frac) * sinDeg(deg) + frac * sinDeg(nextDeg) >> 1;
    }

    /**
     * Cosine counterpart of sinScaled, with the same 1/128-degree input, interpolation and scale
     * of about plus or minus 16384.
     */
    public int cosScaled(int angle) {
        if (angle < 0) {
            angle += 46080;
        }
        int frac = angle % 128;
        int deg = angle >> 7;
        int nextDeg = (deg + 1) % 360;
        return (128 - frac) * cosDeg(deg) + frac * cosDeg(nextDeg) >> 1;
    }

    /**
     * Any key first jumps a scrolling text to its end. During a race the keys 8, 6 and 4 (or DOWN,
     * RIGHT, LEFT) set the held flags; key code -5 starts a paused race; key codes -6 and -7 pause
     * it, save it and request quit. On the results screen -5, -6 or -7 return to the menu.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (textReady && textScrollMax > textScroll) {
            textScroll = textScrollMax;
        }

        if (state == RACE) {
            if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
                brakeHeld = true;
            } else if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) {
                steerRight = true;
            } else if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) {
                steerLeft = true;
            } else if (keyCode == -5 && state == RACE && raceStatus == 3 && !paused) {
                if (state == RACE) {
                    SoundManager.playBackground();
                }
                if (resumeAvailable) {
                    resumeAvailable = false;
                }
                if (countdownVisible) {
                    raceStatus = 0;
                } else {
                    raceStatus = 1;
                }
                messageTimer = 0;
            } else if ((keyCode == -7 || keyCode == -6) && state == RACE && !paused) {
                resumeAvailable = false;
                messageTimer = 0;
                state = RACE;
                // A race that had already started or finished must not show the countdown again
                // when resumed.
                if (raceStatus == 1 || raceStatus == 2) {
                    countdownVisible = false;
                }
                raceStatus = 3;
                // resumeGame sets paused and writes the save record, so the race can be restored
                // later.
                resumeGame();
                quitRequested = true;
            }
        }

        // Checked after the race branch and also reached when state is RESULTS; paused must be
        // false, so keys do nothing while the canvas is suspended.
        if ((keyCode == -7 || keyCode == -6 || keyCode == -5) && state == RESULTS && !paused) {
            resumeAvailable = false;
            messageTimer = 0;
            resumeGame();
            quitRequested = true;
            GameScreen.getInstance().showMenu();
        }
    }

    /**
     * Clears the flag for whichever direction key went up; the checks are independent, so one
     * release can clear more than one flag if a key maps to several actions.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (state == RACE) {
            if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
                brakeHeld = false;
            }
            if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) {
                steerRight = false;
            }
            if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) {
                steerLeft = false;
            }
        }
    }

    /**
     * Appends segments whose heading ramps linearly by sy degrees from the last heading written.
     * Example: previous heading 0, segments 20, sy 20 gives delty 2560 and headings 128, 256, ...,
     * 2560. Adding 184320 (four turns) before the modulo keeps results non-negative for ramps down
     * to four turns left.
     */
    public void addSlope(int segments, int sy) {
        int curvey = 0;
        int delty = sy << 7;

        if (roadFill > 0) {
            curvey = roadHeights[roadFill - 1];
        }

        for (int i = 0; i < segments; i++) {
            roadHeights[roadFill + i] = curvey + delty * (i + 1) / segments;
            roadHeights[roadFill + i] = (roadHeights[roadFill + i] + 184320) % 46080;
        }

        roadFill += segments;
    }

    /**
     * Writes tile at every step-th segment starting at fst, wrapping round the lap; lst is how
     * many positions are scanned, not an end segment. Example: fst 60, lst 600, step 100 writes
     * segments 60, 160, ..., 560. trackLength must already be set.
     */
    public void setTiles(int fst, int lst, int step, int tile) {
        for (int i = 0; i < lst; i += step) {
            int j = (i + fst + trackLength) % trackLength;
            roadTiles[j] = tile;
        }
    }

    /**
     * Like setTiles but keeps any non-zero tile, so tiles placed by earlier calls win and the call
     * order in the track builders decides overlaps.
     */
    public void setTilesIfEmpty(int fst, int lst, int step, int tile) {
        for (int i = 0; i < lst; i += step) {
            int j = (i + fst + trackLength) % trackLength;
            if (roadTiles[j] == 0) {
                roadTiles[j] = tile;
            }
        }
    }

    /**
     * Appends segments whose elevation ramps linearly by sh from the last value written; when the
     * table reaches trackLength the whole loop is smoothed once, so setSlopes must fill exactly
     * trackLength segments.
     */
    public void addHeightRamp(int segments, int sh) {
        int prevh = 0;

        if (roadFill > 0) {
            prevh = roadSmooth[roadFill - 1];
        }

        for (int i = 0; i < segments; i++) {
            roadSmooth[roadFill + i] = prevh + sh * (i + 1) / segments;
        }

        roadFill += segments;
        if (roadFill == trackLength) {
            smoothRoad();
        }
    }

    /**
     * Blends each elevation with the mean of its two neighbours, wrapping at both ends. The pass
     * runs in place, so each entry already sees its smoothed left neighbour.
     */
    public void smoothRoad() {
        for (int i = 0; i < trackLength; i++) {
            int prev = (i + trackLength - 1) % trackLength;
            int next = (i + 1) % trackLength;
            int avg = roadSmooth[prev] + roadSmooth[next] >> 1;
            roadSmooth[i] = roadSmooth[i] + avg >> 1;
        }
    }

    /**
     * Builds the full heading table from 30 deltas of 20 segments each (600 segments); deltas must
     * hold at least 30 entries. roadFill restarts at 0 so the first ramp starts from heading 0.
     */
    public void setHeights(int[] deltas) {
        int count = 30;
        roadFill = 0;

        for (int i = 0; i < count; i++) {
            addSlope(20, deltas[i]);
        }
    }

    /**
     * Builds the full elevation table from 24 deltas of 25 segments each, every delta multiplied
     * by 100; reaching 600 segments triggers smoothRoad.
     */
    public void setSlopes(int[] deltas) {
        int count = 24;
        roadFill = 0;

        for (int i = 0; i < count; i++) {
            addHeightRamp(25, deltas[i] * 100);
        }
    }

    /**
     * Records a ramp at a segment and turns the segment into a pickup tile. The code's bits mark
     * ramp lanes: bit value 1 for the left third, 4 for the centre and 2 for the right, the same
     * decoding onRamp and drawRoadSegment use. A random marked lane gets the pickup (tile 12, 13
     * or 14). Taxi-lane segments and a full table of 40 entries are skipped. The code must mark at
     * least one lane, or the lane-picking loop never ends.
     */
    public void placeTrafficLight(int position, int code) {
        if (obstacleCount < 40 && roadTiles[position] != 1 && roadTiles[position] != 2) {
            obstacles[obstacleCount * 2] = position;
            obstacles[obstacleCount * 2 + 1] = code;
            boolean[] dir = {code % 2 >= 1, code % 8 >= 4, code % 4 >= 2};
            int d;
            // Retries random lanes until it hits one whose bit is set; with code 3 this picks the
            // left or right third, with code 4 always the centre.
            for (d = randomInt(3); !dir[d]; d = randomInt(3)) ;
            if (d == 0) {
                roadTiles[position] = 12;
            } else if (d == 1) {
                roadTiles[position] = 13;
            } else {
                roadTiles[position] = 14;
            }
            obstacleCount++;
        }
    }

    /**
     * The 30 heading deltas add up to zero and so do the 24 elevation deltas, so the last segment
     * returns to the heading and height of the first and the lap closes. The height table must be
     * built before the slopes, since both reuse roadFill.
     */
    public void buildTrackOne() {
        int[] path = {0, 20, 0, -40, -40, 0, 30, 10, 10, 10, 0, -5, 0, 25, 0, -40, -40, 10, 25, 25, -25, 25, -25, 25, -25, 25, -30, 0, 0, 30};
        int[] road = {2, 8, -3, -7, 8, 2, -5, 8, -8, -5, 10, -10, 0, 4, -4, 6, -4, 0, -3, -3, 8, 4, -8, 0};
        setHeights(path);
        setSlopes(road);
        obstacleCount = 0;

        setTiles(0, trackLength, 1, 0);

        // Taxi lanes framed by traffic lights
        setTilesIfEmpty(61, trackLength, 100, 10);
        // Tile 1 and tile 2 segments are taxi crossings whose taxis move in opposite directions;
        // checkTrackObjects and drawObject pick even-indexed taxis for tile 2 and odd-indexed ones
        // for tile 1.
        setTilesIfEmpty(60, trackLength, 100, 1);
        setTilesIfEmpty(59, trackLength, 100, 10);

        setTilesIfEmpty(41, trackLength, 100, 10);
        setTilesIfEmpty(40, trackLength, 100, 2);
        setTilesIfEmpty(39, trackLength, 100, 10);

        // Boost pickups and ramps
        for (int i = 50; i < trackLength; i += 100) {
            // Code 4 marks a centre ramp with a centre pickup every 100 segments starting at 50.
            placeTrafficLight(i, 4);
        }
        for (int i = 70; i < trackLength; i += 70) {
            // Code 3 marks left and right ramps every 70 segments; placeTrafficLight skips
            // positions that land on taxi lanes, such as 140 and 560.
            placeTrafficLight(i, 3);
        }
    }

    /**
     * Same construction as the first track with different deltas (again summing to zero),
     * crossings at 40 and 80, and buildings added along the whole lap.
     */
    public void buildTrackTwo() {
        int[] path = {0, -10, 0, 30, -40, 0, 30, 30, -10, -30, 0, 0, 0, 0, 35, 35, 0, 0, -35, -35, 0, 30, -30, 0, -30, 30, 0, 30, -30, 0};
        int[] road = {0, 3, 5, 7, -5, 5, -10, 0, 0, -5, 0, 0, 0, 3, 5, 7, -5, 5, -10, 0, 0, -5, 0, 0};

        setHeights(path);
        setSlopes(road);
        obstacleCount = 0;

        setTiles(0, trackLength, 1, 0);

        // Taxi lanes framed by traffic lights
        setTilesIfEmpty(81, trackLength, 100, 10);
        setTilesIfEmpty(80, trackLength, 100, 2);
        setTilesIfEmpty(79, trackLength, 100, 10);

        setTilesIfEmpty(41, trackLength, 100, 10);
        setTilesIfEmpty(40, trackLength, 100, 1);
        setTilesIfEmpty(39, trackLength, 100, 10);

        // Buildings
        setTilesIfEmpty(10, trackLength, 25, 103);
        // Building tiles repeat every 25 segments at offsets 10, 20, 30 and 40; because these
        // calls keep existing tiles, the crossings and traffic lights placed above survive where a
        // building would land on them.
        setTilesIfEmpty(20, trackLength, 25, 100);
        setTilesIfEmpty(30, trackLength, 25, 101);
        setTilesIfEmpty(40, trackLength, 25, 102);

        // Boost pickups and ramps
        for (int i = 50; i < trackLength; i += 100) {
            placeTrafficLight(i, 4);
        }
        for (int i = 70; i < trackLength; i += 70) {
            placeTrafficLight(i, 3);
        }
    }

    /**
     * Builds the minimap profile: a running sum of sin(heading) sampled at 20 points over the lap,
     * then the straight line from first to last point is subtracted so both ends match, and the
     * result is rescaled to 0..curveScale. Sample i reads segment i * 600 / 19, so the last sample
     * reads segment 0 again.
     */
    public void computeCurve() {
        // lift curvature
        for (int i = 0; i < curveSamples; i++) {
            int s = i * trackLength / (curveSamples - 1) % trackLength;

            if (i == 0) {
                curveOffsets[i] = 0;
            } else {
                curveOffsets[i] = curveOffsets[i - 1] + sinScaled(roadHeights[s]);
            }
        }

        // remove trend
        int trend = curveOffsets[curveSamples - 1] - curveOffsets[0];

        for (int i = 0; i < curveSamples; i++) {
            curveOffsets[i] = curveOffsets[i] - i * trend / (curveSamples - 1);
        }

        // normalize
        int minv = 0;
        int rng = 0;

        for (int i = 0; i < curveSamples; i++) {
            if (curveOffsets[i] < minv) {
                minv = curveOffsets[i];
            }
        }

        for (int i = 0; i < curveSamples; i++) {
            if (curveOffsets[i] - minv > rng) {
                rng = curveOffsets[i] - minv;
            }
        }
        for (int i = 0; i < curveSamples; i++) {
            curveOffsets[i] = curveScale * (curveOffsets[i] - minv) / rng;
        }
    }

    /**
     * Builds the layout for the selected track, the minimap, then random scenery on empty tiles,
     * and finally marks segment 0 as the start gate, overwriting whatever was placed there.
     */
    public void buildTrack() {
        switch (track) {
            case 1:
                buildTrackOne();
                break;
            case 2:
                buildTrackTwo();
                break;
            default:
                break;
        }
        computeCurve();

        for (int i = 0; i < trackLength; i++) {
            if (roadTiles[i] == 0) {
                // On track 1 each empty tile gets a palm with chance 1/8, and a tile that misses
                // still gets the bush roll; the bush chance is 1/(30 * track), so 1/30 on track 1
                // and 1/60 on track 2.
                if (track == 1 && randomInt(8) == 0) {
                    roadTiles[i] = 9;
                } else if (randomInt(track * 30) == 0) {
                    roadTiles[i] = 3;
                }
            }
        }

        roadTiles[0] = 8;
    }

    /**
     * nextInt() % max lies strictly between -max and max; negative draws are thrown away, so the
     * result is 0..max-1. max must be at least 1.
     */
    public int randomInt(int max) {
        int res;
        for (res = -1; res < 0; res = random.nextInt() % max) ;
        return res;
    }

    /**
     * Prepares a new session from the menus: fresh replay buffers of 650 samples (enough for one
     * sample per segment of a 600-segment lap), cleared lap times, lap 1 and no resumable save.
     */
    private void resetRace() {
        GameScreen.getInstance().setBackEnabled(false);

        replayLane = null;
        lapTimes[0] = 0;
        lapTimes[1] = 0;
        replayPos = null;
        replayTime = null;
        replaySpeed = null;

        replayLane = new int[650];
        replayPos = new int[650];
        replayTime = new int[650];
        replaySpeed = new int[650];

        // -1 lets the first sample, at segment 0, pass the replayMark test in updateCar.
        replayMark = -1;
        replayCount = 0;
        resultsPending = false;
        resumeAvailable = false;

        lap = 1;

        SoundManager.stopMusic();
    }

    /**
     * Puts all four cars on the grid for the race about to load. The rival slot depends on mode
     * and lap: the computer rival in mode 1, absent in the first race of mode 2 and the recorded
     * replay in the second. The race opens in the paused status 3 with the countdown pending; the
     * -5 key then starts it.
     */
    private void resetCars() {
        driveDir = 1;
        decelerating = false;

        if (mode == 1) {
            carKinds[1] = 1;
        } else if (lap == 1) {
            carKinds[1] = 4;
        } else {
            carKinds[1] = 3;
        }
        carKinds[0] = 0;
        carKinds[2] = 2;
        carKinds[3] = 2;

        carPos[0] = 0;
        carPos[1] = 0;
        // Shift binds looser than minus, so traffic starts 28 and 18 segments behind the line,
        // wrapped to the end of the lap.
        carPos[2] = trackLength - 28 << 7;
        carPos[3] = trackLength - 18 << 7;

        // -(64 << 7) is -8192, halfway from the centre to the left limit of -16384, and 64 << 7
        // the matching point on the right.
        carLane[0] = -(64 << 7);
        carLane[1] = 64 << 7;
        carLane[2] = -(64 << 7);
        carLane[3] = 64 << 7;

        speedBarMax = 30105;

        carMaxSpeed[0] = 140 << 7;
        if (mode == 2) {
            carMaxSpeed[1] = 140 << 7;
        } else {
            carMaxSpeed[1] = 160 << 7;
        }
        carMaxSpeed[2] = 48 << 7;
        carMaxSpeed[3] = 72 << 7;

        for (int i = 0; i < 8; i++) {
            // Spreads the eight taxis from 1024 << 7 downward in random steps; (32 -
            // randomInt(64)) << 10 can be negative, so the spacing is uneven.
            cloudX[i] = (1024 << 7) - i * (32 - randomInt(64) << 10);
        }

        for (int i = 0; i < 4; i++) {
            carSteer[i] = 0;
            carLaps[i] = 0;
            prevLane[i] = 0;
            prevPos[i] = carPos[i];
            carSpeed[i] = 0;
            carDrift[i] = 0;
            carDriftTarget[i] = 0;
            carLateral[i] = 0;
            carLateralVel[i] = 0;
            carLastIndex[i] = 1;
            carVisible[i] = false;
        }

        boostActive = false;
        boostRemaining = 0;
        for (int i = 0; i < 4; i++) {
            debrisActive[i] = false;
        }
        speedBarPrev = 0;
        spinTimer = 0;
        textScroll = 0;
        textReady = false;
        messageTimer = 0;
        cameraOffset = 0;
        minutes = 0;
        seconds = 0;
        centiseconds = 0;
        shownMinutes = -1;
        particlesActive = false;
        pulseLevel = 0;
        steerLeft = false;
        steerRight = false;
        brakeHeld = false;
        skyDirty = true;
        clockDirty = true;
        smokeIndex = 0;
        raceStatus = 3;
        raceTimer = 0;

        for (int i = 0; i < 3; i++) {
            sparkX[i] = 0;
            sparkY[i] = 0;
            sparkVx[i] = 0;
            sparkVy[i] = 0;
            sparkActive[i] = false;
            smokeX[i] = 0;
            smokeY[i] = 0;
            smokeLife[i] = 0;
        }

        sparkIndex = 0;
        countdownVisible = true;
        raceFinished = false;
    }

    /**
     * One loading step, chosen by progress: 0 resets the cars unless a saved race is being
     * resumed, 20 and 40 load sprites and the number strip, 60 loads the car and background and
     * builds the track, 80 loads HUD images and the opponent sprite, 100 shows the race banner.
     * Step 60 needs numberImage from step 40 to place roadTop. Any failure aborts the step
     * silently.
     */
    public void loadScreenImages(int step) {
        trackLength = 600;
        try {
            switch (step) {
                case 0:
                    SoundManager.stopMusic();
                    // A restored race keeps the car state that loadState read, so resetCars is
                    // skipped while resumeAvailable is set.
                    if (!resumeAvailable) {
                        resetCars();
                    }
                    if (neutralCarImage == null) {
                        neutralCarImage = Image.createImage("/neutralcar.png");
                    }
                    if (windowImage == null) {
                        windowImage = Image.createImage("/window.png");
                    }
                    break;
                case 20:
                    if (boostImage == null) {
                        boostImage = Image.createImage("/boost.png");
                    }
                    if (trafficLightImage == null) {
                        trafficLightImage = Image.createImage("/trafficlight.png");
                    }
                    if (palmImage == null) {
                        palmImage = Image.createImage("/palmtree.png");
                    }
                    if (bushImage == null) {
                        bushImage = Image.createImage("/bush.png");
                    }
                    if (taxiImage == null) {
                        taxiImage = Image.createImage("/taxi.png");
                    }
                    break;
                case 40:
                    if (numberImage == null) {
                        numberImage = Image.createImage("/numbers.png");
                    }
                    if (mapMarkerImage == null) {
                        mapMarkerImage = Image.createImage("/mapmarkers.png");
                    }
                    textScroll = 0;
                    textReady = false;
                    break;
                case 60:
                    // The driving player's car: lap 1 uses the first player's choice, lap 2 the
                    // second's.
                    if (carChoice[lap - 1] == 0) {
                        carImage = Image.createImage("/bluecar.png");
                    } else {
                        carImage = Image.createImage("/redcar.png");
                    }
                    if (carShadow == null) {
                        carShadow = Image.createImage("/car_shadow.png");
                    }
                    // Play area starts below the clock digits and the minimap profile height, plus
                    // a 6-pixel margin.
                    roadTop = numberImage.getHeight() + curveScale + 6;
                    if (track == 1) {
                        backgroundImage = Image.createImage("/background.png");
                    } else {
                        backgroundImage = Image.createImage("/background2.png");
                    }
                    backgroundBottom = roadTop + backgroundImage.getHeight();

                    buildTrack();

                    for (int i = 0; i < 16; i++) {
                        particleX[i] = randomInt(208 << 7);
                        // Streaks start anywhere between roadTop and the screen bottom; (208 -
                        // roadTop) << 7 is one expression because minus binds tighter than shift.
                        particleY[i] = (roadTop << 7) + randomInt(208 - roadTop << 7);
                        particleSpeed[i] = 3 + randomInt(3);
                    }
                    break;
                case 80:
                    if (countdownImage == null) {
                        countdownImage = Image.createImage("/countdown.png");
                    }
                    if (speedBarImage == null) {
                        speedBarImage = Image.createImage("/speedbar.png");
                    }
                    if (smokeImage == null) {
                        smokeImage = Image.createImage("/smoke_fire.png");
                    }
                    // lap % 2 picks the other player's choice (index 1 in race 1, index 0 in race
                    // 2), so the opponent sprite shows the other car.
                    if (carChoice[lap % 2] == 0) {
                        opponentImage = Image.createImage("/opponentblue.png");
                        break;
                    }
                    opponentImage = Image.createImage("/opponentred.png");
                    break;
                case 100:
                    showTimeLimit();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    public void onResultsLeave() {
    }

    public void onRaceLeave() {
    }

    /**
     * Called by setState with the state being left, before the new one is set.
     */
    public void onStateLeave(int state) {
        if (state == RESULTS) {
            onResultsLeave();
        } else if (state == RACE) {
            onRaceLeave();
        }
    }

    /**
     * Menu states show their List at once. RACE and RESULTS instead make the canvas current and
     * enter BUILDING_ROAD with fadeTarget set and loadProgress at 0, so update runs the loading
     * steps before the target state begins. Entering RACE also sets the back flag that saveState
     * uses to decide whether race data is written.
     */
    public void setState(int state) {
        fadeTimer = 0;
        onStateLeave(this.state);

        if (state == TRACK_MENU) {
            this.state = state;
            showMenuList(1);
        } else if (state == MAIN_MENU) {
            this.state = state;
            showMenuList(0);
        } else if (state == MODE_MENU) {
            this.state = state;
            showMenuList(2);
        } else if (state == CAR_MENU) {
            this.state = state;
            showMenuList(3);
        } else if (state == PLAYER_MENU) {
            this.state = state;
            showMenuList(4);
        } else {
            Display.getDisplay(midlet).setCurrent(this);
            setFullScreenMode(true);

            if (state == RACE) {
                GameScreen.getInstance().setBackEnabled(true);
            }

            this.state = BUILDING_ROAD;
            textReady = false;
            repaintNeeded = true;
            textLineCount = 0;
            fadeTarget = state;
            loadProgress = 0;
        }
    }

    /**
     * Called to start from the menus: resets frame timing, unpauses the loop and shows the
     * player-count menu.
     */
    public void startNewGame() {
        resetCounters();
        removeCommand(okCommand);

        lastFrameTime = System.currentTimeMillis();
        Display.getDisplay(midlet).setCurrent(this);
        lastFrameTime = System.currentTimeMillis();
        quitRequested = false;
        paused = false;
        setState(MAIN_MENU);
    }

    /**
     * Formats milliseconds as minutes, two-digit seconds and two-digit hundredths through string
     * 25. Example: 83456 gives 1, 23 and 45. Each field is made positive on its own, so negative
     * input formats by magnitude.
     */
    public String formatTime(int milliseconds) {
        int min = abs(milliseconds / 60000);
        int sec = abs(milliseconds % 60000 / 1000);
        int cen = abs(milliseconds % 1000 / 10);

        String[] args = new String[3];
        args[0] = "" + min;
        if (sec < 10) {
            args[1] = "0" + sec;
        } else {
            args[1] = "" + sec;
        }
        if (cen < 10) {
            args[2] = "0" + cen;
        } else {
            args[2] = "" + cen;
        }
        return Strings.getString(25, args);
    }

    /**
     * Like formatTime but without minutes: 83456 gives 83 and 45, formatted through string 28.
     */
    public String formatLapTime(int milliseconds) {
        int ms = abs(milliseconds);
        int sec = abs(ms / 1000);
        int cen = abs(ms % 1000 / 10);

        String[] args = new String[2];
        args[0] = "" + sec;
        if (cen < 10) {
            args[1] = "0" + cen;
        } else {
            args[1] = "" + cen;
        }
        return Strings.getString(28, args);
    }

    /**
     * Zero and positive values use string 27, negative ones string 26, both with the magnitude.
     * Example: -1234 gives 1 and 23 with string 26.
     */
    public String formatDelta(int milliseconds) {
        boolean plus = true;
        if (milliseconds < 0) {
            milliseconds = -milliseconds;
            plus = false;
        }

        int sec = abs(milliseconds / 1000);
        int cen = abs(milliseconds % 1000 / 10);

        String[] args = new String[2];
        args[0] = "" + sec;
        if (cen < 10) {
            args[1] = "0" + cen;
        } else {
            args[1] = "" + cen;
        }
        if (plus) {
            return Strings.getString(27, args);
        }
        return Strings.getString(26, args);
    }

    /**
     * Builds the two result lines: in mode 1 the player's time and the rival's time minus the
     * player's (positive when the player was faster), in mode 2 each player's time. The lose sound
     * plays only in mode 1 when the player was slower; mode 2 always plays the win sound.
     */
    public void showResults() {
        SoundManager.stopMusic();
        GameScreen.getInstance().setBackEnabled(false);
        String[] strText = new String[2];
        if (mode == 1) {
            int timeDiff = lapTimes[1] - lapTimes[0];
            String[] args = new String[1];
            args[0] = formatTime(lapTimes[0]);
            strText[0] = new String(Strings.getString(30, args));
            args[0] = formatDelta(timeDiff);
            strText[1] = new String(Strings.getString(17, args));
        } else {
            String[] args = new String[2];
            args[0] = "1";
            args[1] = formatTime(lapTimes[0]);
            strText[0] = new String(Strings.getString(18, args));

            args[0] = "2";
            args[1] = formatTime(lapTimes[1]);
            strText[1] = new String(Strings.getString(18, args));
        }
        setTextArea(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 204, 104);
        for (int i = 0; i < strText.length; i++) {
            addText(strText[i], 4);
        }

        if (mode != 2 && lapTimes[0] > lapTimes[1]) {
            SoundManager.playLose();
        } else {
            SoundManager.playWin();
        }
    }

    /**
     * A lower time is better: newBest compares against rank 0 of the track's table before
     * inserting. Failures while storing the table are ignored.
     */
    private void saveBest(int score) {
        String name = getStringDate(Strings.getString(36));
        newBest = score < midlet.m_hallOfFame.getScore(track - 1, 0);
        midlet.m_hallOfFame.insertScore(track - 1, name, score);
        try {
            midlet.m_hallOfFame.store();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the first DD, MM and YYYY in format with today's zero-padded day, month and full
     * year; other occurrences are left as they are.
     */
    private String getStringDate(String format) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        String dayStr = (day < 10 ? "0" : "") + Integer.toString(day);
        String monthStr = (month < 10 ? "0" : "") + Integer.toString(month);
        String yearStr = Integer.toString(year);

        String str = new String(format);
        int startIdx;
        if ((startIdx = str.indexOf("DD")) != -1) {
            str = str.substring(0, startIdx) + dayStr + str.substring(startIdx + 2);
        }
        if ((startIdx = str.indexOf("MM")) != -1) {
            str = str.substring(0, startIdx) + monthStr + str.substring(startIdx + 2);
        }
        if ((startIdx = str.indexOf("YYYY")) != -1) {
            str = str.substring(0, startIdx) + yearStr + str.substring(startIdx + 4);
        }
        return str;
    }

    /**
     * Formats milliseconds as mm:ss.ff. Example: 83456 gives 01:23.45; minutes of 100 or more take
     * three digits.
     */
    public String formatClock(int time) {
        String clock = new String("mm:ss.ff");
        int minute = time / 60000;
        int msRem = time - minute * 60000;
        int second = msRem / 1000;
        int hundredth = (msRem - second * 1000) / 10;
        String minuteStr = String.valueOf(minute);
        if (minute < 10) {
            minuteStr = "0" + minuteStr;
        }
        String secondStr = String.valueOf(second);
        if (second < 10) {
            secondStr = "0" + secondStr;
        }
        String hundredthStr = String.valueOf(hundredth);
        if (hundredth < 10) {
            hundredthStr = "0" + hundredthStr;
        }

        try {
            int startIdx = clock.indexOf("mm");
            clock = clock.substring(0, startIdx) + minuteStr + clock.substring(startIdx + 2);
            startIdx = clock.indexOf("ss");
            clock = clock.substring(0, startIdx) + secondStr + clock.substring(startIdx + 2);
            startIdx = clock.indexOf("ff");
            clock = clock.substring(0, startIdx) + hundredthStr + clock.substring(startIdx + 2);
        } catch (IndexOutOfBoundsException e) {
        }

        return clock;
    }

    /**
     * Builds an implicit List, so selecting an entry fires the List's select command into
     * commandAction. Menu 0 offers strings 10 and 11, menu 1 strings 9 and 7, every other menu
     * strings 6 and 8, each with its icon; a failed append is ignored.
     */
    public void setMenuList(int menu, String label) {
        menus[menu] = new List(label, List.IMPLICIT);

        switch (menu) {
            case 0:
                try {
                    menus[menu].append(Strings.getString(10), icons[0]);
                    menus[menu].append(Strings.getString(11), icons[1]);
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    menus[menu].append(Strings.getString(9), icons[4]);
                    menus[menu].append(Strings.getString(7), icons[5]);
                } catch (Exception ex) {
                }
                break;
            default:
                try {
                    menus[menu].append(Strings.getString(6), icons[2]);
                    menus[menu].append(Strings.getString(8), icons[3]);
                } catch (Exception ex) {
                }
                break;
        }

        menus[menu].addCommand(okCommand);
        menus[menu].setCommandListener(this);
    }

    /**
     * Stops music, writes the save record and sets paused, so tickFrame stops updating until
     * resumeFromPause.
     */
    public void resumeGame() {
        SoundManager.stopMusic();
        RaceCanvas.getInstance().saveState();
        paused = true;
    }

    /**
     * Fresh replay buffers must exist before loadState, which fills all 650 samples of each.
     * loadState sets resumeAvailable when race data is present, so the loading steps that follow
     * keep the restored cars.
     */
    public void restartFromSave() {
        replayLane = null;
        replayPos = null;
        replayTime = null;
        replaySpeed = null;

        replayLane = new int[650];
        replayPos = new int[650];
        replayTime = new int[650];
        replaySpeed = new int[650];

        replayMark = -1;
        replayCount = 0;
        resultsPending = false;
        quitRequested = false;
        lap = 1;

        loadState();
        setState(RACE);
    }

    /**
     * Brought in by showNotify after a pause: drops stale key flags and forces full redraws. A
     * saved race is reloaded from the record store; otherwise a race that was running resumes in
     * the paused status 3. resetCounters and the new lastFrameTime keep the time away from
     * counting as a frame.
     */
    public void resumeFromPause() {
        lastFrameTime = System.currentTimeMillis();
        quitRequested = false;
        paused = false;
        brakeHeld = false;
        steerLeft = false;
        steerRight = false;

        skyDirty = true;
        clockDirty = true;
        repaintNeeded = true;

        if (resumeAvailable) {
            restartFromSave();
        } else if (GameScreen.getInstance().isBackEnabled() && state != BUILDING_ROAD) {
            raceStatus = 3;
            state = RACE;
        }

        resetCounters();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void onExit() {
        SoundManager.stopMusic();
        onRaceLeave();
    }

    public static void saveGame() {
        getInstance().saveState();
    }

    /**
     * Record layout: sound, vibration and the race-in-progress flag, then, only when that flag is
     * set, the race fields in a fixed order that loadState reads back field by field. Any change
     * here needs the matching change in loadState. Record 1 holds everything and is replaced in
     * place.
     */
    private void saveState() {
        // A race that had started or finished must not replay its countdown after a restore.
        if (raceStatus == 1 || raceStatus == 2) {
            countdownVisible = false;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("HUND", true);
            byte[] buf = null;
            ByteArrayOutputStream bis = null;
            try {
                bis = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bis);
                os.writeBoolean(SoundManager.isEnabled());
                os.writeBoolean(Vibration.isEnabled());
                os.writeBoolean(GameScreen.getInstance().isBackEnabled());

                if (GameScreen.getInstance().isBackEnabled()) {
                    os.writeInt(track);
                    os.writeInt(mode);
                    os.writeBoolean(countdownVisible);
                    os.writeBoolean(raceFinished);
                    os.writeInt(lap);
                    os.writeInt(lapTimes[0]);
                    os.writeInt(lapTimes[1]);
                    os.writeInt(carChoice[0]);
                    os.writeInt(carChoice[1]);
                    os.writeInt(raceTimer);
                    os.writeInt(messageTimer);
                    os.writeInt(minutes);
                    os.writeInt(seconds);
                    os.writeInt(centiseconds);
                    os.writeInt(driveDir);
                    os.writeBoolean(decelerating);
                    os.writeInt(carPos[0]);
                    os.writeInt(carPos[1]);
                    os.writeInt(carPos[2]);
                    os.writeInt(carPos[3]);
                    os.writeInt(carLane[0]);
                    os.writeInt(carLane[1]);
                    os.writeInt(carLane[2]);
                    os.writeInt(carLane[3]);
                    os.writeInt(carKinds[0]);
                    os.writeInt(carKinds[1]);
                    os.writeInt(carKinds[2]);
                    os.writeInt(carKinds[3]);

                    for (int i = 0; i < 8; i++) {
                        os.writeInt(cloudX[i]);
                    }

                    for (int i = 0; i < 4; i++) {
                        os.writeInt(carSteer[i]);
                        os.writeInt(carLaps[i]);
                        os.writeInt(prevLane[i]);
                        os.writeInt(prevPos[i]);
                        os.writeInt(carSpeed[i]);
                        os.writeInt(carDrift[i]);
                        os.writeInt(carDriftTarget[i]);
                        os.writeInt(carLateral[i]);
                        os.writeInt(carLateralVel[i]);
                        os.writeInt(carLastIndex[i]);
                        os.writeBoolean(carVisible[i]);
                    }
                    os.writeBoolean(boostActive);
                    os.writeInt(boostRemaining);
                    os.writeInt(speedBarPrev);
                    os.writeInt(spinTimer);
                    os.writeInt(textScroll);
                    os.writeBoolean(textReady);
                    // messageTimer is written a second time here, and loadState reads it a second
                    // time at the matching point, so the two lists stay in step.
                    os.writeInt(messageTimer);
                    os.writeInt(cameraOffset);
                    os.writeInt(shownMinutes);
                    os.writeInt(replayMark);
                    os.writeInt(replayCount);

                    // All 650 replay samples are written even when fewer are used, so the record
                    // has the same length for every saved race.
                    for (int i = 0; i < 650; i++) {
                        os.writeInt(replayTime[i]);
                        os.writeInt(replayLane[i]);
                        os.writeInt(replayPos[i]);
                        os.writeInt(replaySpeed[i]);
                    }
                }
                // If writing fails, buf stays null and the record calls below are skipped,
                // leaving any older record as it was.
                buf = bis.toByteArray();
            } catch (Exception e) {
            } finally {
                if (bis != null) {
                    bis.close();
                }
                bis = null;
            }

            if (buf != null) {
                // In an empty store the first addRecord gets record ID 1, which setRecord and
                // getRecord then address.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    rs.setRecord(1, buf, 0, buf.length);
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 in the order saveState wrote it. The three leading flags are skipped and
     * GameScreen's current back flag decides whether race fields follow. Afterwards the values
     * that are not saved (max speeds, effects, inputs) are reset, and the race is left in the
     * paused status 3.
     */
    private void loadState() {
        try {
            RecordStore rs = RecordStore.openRecordStore("HUND", true);
            if (rs.getNumRecords() != 0) {
                byte[] buf = rs.getRecord(1);
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new ByteArrayInputStream(buf));

                    in.readBoolean(); // sound
                    in.readBoolean(); // vibration
                    in.readBoolean(); // saved race flag

                    if (GameScreen.getInstance().isBackEnabled()) {
                        // Tells the loading steps to keep the restored car state instead of
                        // calling resetCars.
                        resumeAvailable = true;
                        track = in.readInt();
                        mode = in.readInt();
                        countdownVisible = in.readBoolean();
                        raceFinished = in.readBoolean();
                        lap = in.readInt();
                        lapTimes[0] = in.readInt();
                        lapTimes[1] = in.readInt();
                        carChoice[0] = in.readInt();
                        carChoice[1] = in.readInt();
                        raceTimer = in.readInt();
                        messageTimer = in.readInt();
                        minutes = in.readInt();
                        seconds = in.readInt();
                        centiseconds = in.readInt();
                        driveDir = in.readInt();
                        decelerating = in.readBoolean();

                        carPos[0] = in.readInt();
                        carPos[1] = in.readInt();
                        carPos[2] = in.readInt();
                        carPos[3] = in.readInt();

                        carLane[0] = in.readInt();
                        carLane[1] = in.readInt();
                        carLane[2] = in.readInt();
                        carLane[3] = in.readInt();

                        carKinds[0] = in.readInt();
                        carKinds[1] = in.readInt();
                        carKinds[2] = in.readInt();
                        carKinds[3] = in.readInt();

                        for (int i = 0; i < 8; i++) {
                            cloudX[i] = in.readInt();
                        }

                        for (int i = 0; i < 4; i++) {
                            carSteer[i] = in.readInt();
                            carLaps[i] = in.readInt();
                            prevLane[i] = in.readInt();
                            prevPos[i] = in.readInt();
                            carSpeed[i] = in.readInt();
                            carDrift[i] = in.readInt();
                            carDriftTarget[i] = in.readInt();
                            carLateral[i] = in.readInt();
                            carLateralVel[i] = in.readInt();
                            carLastIndex[i] = in.readInt();
                            carVisible[i] = in.readBoolean();
                        }

                        boostActive = in.readBoolean();
                        boostRemaining = in.readInt();
                        speedBarPrev = in.readInt();
                        spinTimer = in.readInt();
                        textScroll = in.readInt();
                        textReady = in.readBoolean();
                        messageTimer = in.readInt();
                        cameraOffset = in.readInt();
                        shownMinutes = in.readInt();
                        replayMark = in.readInt();
                        replayCount = in.readInt();

                        for (int i = 0; i < 650; i++) {
                            replayTime[i] = in.readInt();
                            replayLane[i] = in.readInt();
                            replayPos[i] = in.readInt();
                            replaySpeed[i] = in.readInt();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        raceStatus = 3;
        speedBarMax = 30105;

        carMaxSpeed[0] = 140 << 7;
        if (mode == 2) {
            carMaxSpeed[1] = 140 << 7;
        } else {
            carMaxSpeed[1] = 160 << 7;
        }
        carMaxSpeed[2] = 48 << 7;
        carMaxSpeed[3] = 72 << 7;
        particlesActive = false;
        pulseLevel = 0;
        steerLeft = false;
        steerRight = false;
        brakeHeld = false;
        skyDirty = true;
        clockDirty = true;
        smokeIndex = 0;
        for (int i = 0; i < 3; i++) {
            sparkX[i] = 0;
            sparkY[i] = 0;
            sparkVx[i] = 0;
            sparkVy[i] = 0;
            sparkActive[i] = false;
            smokeX[i] = 0;
            smokeY[i] = 0;
            smokeLife[i] = 0;
        }
        sparkIndex = 0;
    }

    /**
     * Reads only the three leading flags of the save record; a set race flag marks a race that
     * restartFromSave can restore. Any read error leaves the earlier settings in place.
     */
    public void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("HUND", true);
            if (rs.getNumRecords() != 0) {
                byte[] buf = rs.getRecord(1);
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new ByteArrayInputStream(buf));

                    SoundManager.setEnabled(in.readBoolean());
                    Vibration.setEnabled(in.readBoolean());
                    GameScreen.getInstance().setBackEnabled(in.readBoolean());

                    if (GameScreen.getInstance().isBackEnabled()) {
                        resumeAvailable = true;
                    }
                } catch (Exception e) {
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Moves each streak diagonally down and left by speed * 208 * timeStep / 48 units. Example:
     * speed 4 and a 48 ms step move it 832 units, 6.5 pixels. A streak that falls below its
     * cut-off (208 pixels minus 128 * (5 - speed) * 208 / 10 units, so slower streaks vanish
     * higher) or leaves the left edge respawns with a new speed.
     */
    public void updateParticles(int timeStep) {
        for (int i = 0; i < 16; i++) {
            int speed = particleSpeed[i];
            particleX[i] -= speed * 208 * timeStep / 48;
            particleY[i] += speed * 208 * timeStep / 48;

            if (particleY[i] > 26624 - 128 * (5 - speed) * 208 / 10 || particleX[i] < 0) {
                particleX[i] = randomInt(26624);
                particleY[i] = roadTop + randomInt(208 - roadTop << 7);
                particleSpeed[i] = 3 + randomInt(3);
            }
        }
    }

    /**
     * Steers a computer car. Traffic that drifts more than 32 segments ahead of or 10 behind the
     * player is moved near the player. Then the car steers right near the left edge, left near the
     * right edge, away from the edge on the outside of a heading change, or away from the nearest
     * car ahead within 72 lateral units; otherwise it recentres. brake turns carSteer negative and
     * accelerate turns it positive.
     */
    public void steerAi(int timeStep, int i) {
        int x = carLane[i] >> 7;
        int dLater = 1024;
        int dOtherX = 0;
        int slot = trackIndex(i);
        boolean gasGo = false;
        boolean brakeGo = false;

        // Heading change to the next segment, wrapped into plus or minus 23040 (half a turn) so
        // crossing the 0/46080 seam does not look like a full turn.
        int dSlope = roadHeights[wrapTrack(slot + 1)] - roadHeights[slot];
        // Distance to the player in whole segments, wrapped into plus or minus half a lap.
        int dRan = carPos[i] - carPos[0] >> 7;

        if (dSlope > 23040) {
            dSlope -= 46080;
        }
        if (dSlope < -23040) {
            dSlope += 46080;
        }
        if (dRan < -trackLength / 2) {
            dRan += trackLength;
        }
        if (dRan > trackLength / 2) {
            dRan -= trackLength;
        }
        boolean colliding = true;
        // Traffic cars that fall out of view are respawned near the player
        if (carKinds[i] == 2 && (dRan > 32 || dRan < -10)) {
            // Retries random placements until no other present car is within 3 segments and 64
            // lateral units. Ahead-of-range cars go 10 to 19 segments behind the player;
            // behind-of-range cars go 32 to 51 segments ahead.
            while (colliding) {
                int sx = 32;
                int sy = 128;
                colliding = false;
                if (dRan > 32) {
                    carPos[i] = carPos[0] - (10 + randomInt(10) << 7);
                } else if (dRan < -10) {
                    carPos[i] = carPos[0] + (32 + randomInt(20) << 7);
                }
                carPos[i] = (carPos[i] + (trackLength << 7)) % (trackLength << 7);
                carLane[i] = randomInt(256) - 128 << 7;
                for (int k = 0; k < 4 && !colliding; k++) {
                    if (carKinds[k] != 4 && k != i) {
                        int dPos = abs(carPos[i] - carPos[k] >> 7);
                        int dX = abs(carLane[i] - carLane[k] >> 7);
                        if (dPos < 3 && dX < (sy >> 1)) {
                            colliding = true;
                        }
                    }
                }
            }
        }

        // Finds the closest car from one segment behind up to 8 segments (1024 units) ahead;
        // distances are not wrapped, so cars across the lap seam are not seen.
        for (int k = 0; k < 4; k++) {
            if (carKinds[k] != 4) {
                int dPos = carPos[k] - carPos[i];
                if (k != i && dPos < dLater && dPos >= -128) {
                    dLater = dPos;
                    dOtherX = carLane[k] - carLane[i];
                }
            }
        }

        if (x < -96) {
            gasGo = true;
        } else if (x > 96) {
            brakeGo = true;
        } else if (x < -64 && dSlope > 0) {
            gasGo = true;
        } else if (x > 64 && dSlope < 0) {
            brakeGo = true;
        } else if (dLater < 1024) {
            if (dOtherX < 0) {
                if (dOtherX >= -(72 << 7)) {
                    gasGo = true;
                }
            } else if (dOtherX <= (72 << 7)) {
                brakeGo = true;
            }
        }

        if (brakeGo) {
            brake(i, timeStep);
        } else if (gasGo) {
            accelerate(i, timeStep);
        } else {
            recenterSteering(i, timeStep);
        }
    }

    /**
     * Tests car a against every later present car except replays, using boxes of 64 lateral units,
     * half a segment along the track and 600 units of jump height. Previous positions decide the
     * response: cars already apart sideways are pushed apart sideways and swap drift, cars already
     * apart along the track trade speed. Only the player's lap counter is advanced if a push
     * carries a car over the line.
     */
    public void collideCars(int timeStep, int a) {
        int xA = carPos[a];
        int yA = carLane[a] >> 7;
        int zA = carLaps[a];

        for (int b = a + 1; b < 4; b++) {
            if (carKinds[b] != 4 && carKinds[b] != 3 && a != b) {
                int maxX = 64;
                int maxY = 64;
                int maxZ = 600;
                int xB = carPos[b];
                int yB = carLane[b] >> 7;
                int zB = carLaps[b];

                int dx = abs(yA - yB);
                int dy = abs(xA - xB);
                int dz = abs(carLateral[a] - carLateral[b]);
                if (dx < maxX && dy < maxY && dz < maxZ) {
                    // Offsets from before this frame's movement; if they were already at least one
                    // box apart on an axis, the contact came along that axis.
                    int pX = prevLane[a] - prevLane[b] >> 7;
                    int pY = prevPos[a] - prevPos[b];

                    if (a == 0) {
                        Vibration.vibrate2(midlet);
                    }

                    if (pX < 0) {
                        pX = -pX;
                    }
                    if (pY < 0) {
                        pY = -pY;
                    }

                    int normal;
                    if (pY < maxY) {
                        normal = 0;
                    } else if (prevPos[a] > prevPos[b]) {
                        normal = 1;
                    } else {
                        normal = 2;
                    }

                    int dirY;
                    if (pX < maxX) {
                        dirY = 0;
                    } else if (prevLane[a] < prevLane[b]) {
                        dirY = 1;
                    } else {
                        dirY = 2;
                    }

                    if (dirY != 0) {
                        // Each car moves by the full overlap. Example: lanes 0 and 4096 (32 units
                        // apart) give diff 8192 - 4096 = 4096, moving them to -4096 and 8192, 96
                        // units apart.
                        int diff = (maxX << 7) - abs(carLane[a] - carLane[b]);
                        if (dirY == 1) {
                            carLane[a] -= diff;
                            carLane[b] += diff;
                        } else {
                            carLane[a] += diff;
                            carLane[b] -= diff;
                        }
                        int tempDrift = carDrift[a];
                        carDrift[a] = carDrift[b];
                        carDrift[b] = tempDrift;

                        // Keep both cars on the road
                        for (int q = 0; q < 2; q++) {
                            int idx;
                            if (q == 0) {
                                idx = a;
                            } else {
                                idx = b;
                            }
                            if (carLane[idx] > 16384) {
                                int diff2 = 16384 - carLane[idx];
                                carLane[b] += diff2;
                                carLane[a] += diff2;
                            }
                            if (carLane[idx] < -16384) {
                                int diff2 = -16384 - carLane[idx];
                                carLane[b] += diff2;
                                carLane[a] += diff2;
                            }
                        }
                    }

                    if (normal != 0) {
                        // Speed exchange: with normal 1, speeds 10000 for a and 6000 for b become
                        // 8000 and 5000; normal 2 gives a half of b's speed and b the mean.
                        int diff = 128 - abs(carPos[a] - carPos[b]);
                        if (normal == 1) {
                            carPos[b] += diff;
                            int speedA = carSpeed[a];
                            carSpeed[a] = carSpeed[b] + speedA >> 1;
                            carSpeed[b] = speedA >> 1;
                        } else {
                            carPos[a] += diff;
                            int speedA = carSpeed[a];
                            carSpeed[a] = carSpeed[b] >> 1;
                            carSpeed[b] = carSpeed[b] + speedA >> 1;
                        }
                    }

                    if (carPos[a] >= trackLength << 7) {
                        if (a == 0) {
                            carPos[a] -= trackLength << 7;
                            carLaps[a]++;
                        } else {
                            carPos[a] -= trackLength << 7;
                        }
                    }
                    if (carPos[b] >= trackLength << 7) {
                        if (b == 0) {
                            carPos[b] -= trackLength << 7;
                            carLaps[b]++;
                        } else {
                            carPos[b] -= trackLength << 7;
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after saveBest, which sets newBest for the time just driven; the second line always
     * shows the time through string 33.
     */
    public void showFinishMessage() {
        String[] args = {formatTime(lapTimes[lap - 1])};
        String[] lines = new String[2];
        if (newBest) {
            lines[0] = new String(Strings.getString(16, args));
        } else {
            lines[0] = new String(Strings.getString(23));
        }
        lines[1] = new String(Strings.getString(33, args));
        showMessage(lines, 5000);
    }

    /**
     * The 600000 ms duration keeps the race banner up while the race waits in its paused start;
     * the start key clears messageTimer.
     */
    public void showTimeLimit() {
        String[] args = {"" + lap};
        showMessage(new String(Strings.getString(20, args)), 600000);
    }

    public void showMessage(String text, int duration) {
        showMessage(new String[]{text}, duration);
    }

    /**
     * A message only replaces nothing: while messageTimer is above zero the new lines are dropped.
     * Text is wrapped to 204 pixels in the area below roadTop and drawn in style 0.
     */
    public void showMessage(String[] lines, int duration) {
        if (messageTimer == 0) {
            setTextArea(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 204, 204 - roadTop);
            for (int i = 0; i < lines.length; i++) {
                addText(lines[i], 0);
            }
            messageTimer = duration;
        }
    }

    /**
     * Turns steering toward negative by 1.2 per millisecond, twice as fast while it still points
     * the other way; nothing changes at zero speed. Example: a 50 ms step gives 60, so steer 100
     * becomes -20.
     */
    public void brake(int car, int timeStep) {
        int amount = 120 * timeStep / 100;
        if (carSpeed[car] > 0) {
            if (carSteer[car] > 0) {
                carSteer[car] -= 2 * amount;
            } else {
                carSteer[car] -= amount;
            }
        }
    }

    /**
     * Mirror of brake: turns steering toward positive, twice as fast while it is still negative,
     * and only while the car moves.
     */
    public void accelerate(int car, int timeStep) {
        int amount = 120 * timeStep / 100;
        if (carSpeed[car] > 0) {
            if (carSteer[car] < 0) {
                carSteer[car] += 2 * amount;
            } else {
                carSteer[car] += amount;
            }
        }
    }

    /**
     * Moves steering toward zero by 1.2 per millisecond without overshooting past zero.
     */
    public void recenterSteering(int car, int timeStep) {
        int amount = 120 * timeStep / 100;
        if (carSteer[car] < 0) {
            carSteer[car] += amount;
            if (carSteer[car] > 0) {
                carSteer[car] = 0;
            }
        } else if (carSteer[car] > 0) {
            carSteer[car] -= amount;
            if (carSteer[car] < 0) {
                carSteer[car] = 0;
            }
        }
    }

    /**
     * Lane from a position in whole units: below -42 is the left third, below 42 the centre and
     * otherwise the right, matching the ramp bits.
     */
    public int laneOf(int x) {
        if (x < -42) {
            return 0;
        }
        if (x < 42) {
            return 1;
        }
        return 2;
    }

    /**
     * Whole segment index of a car; adding trackLength keeps positions up to one lap negative
     * inside the table.
     */
    public int trackIndex(int car) {
        return ((carPos[car] >> 7) + trackLength) % trackLength;
    }

    public int wrapTrack(int index) {
        return (index + trackLength) % trackLength;
    }

    /**
     * Position within the given segment in 1/128 segment, 0 to 127 when slot is the car's own
     * segment.
     */
    public int segmentOffset(int car, int slot) {
        return carPos[car] - (slot << 7);
    }

    /**
     * Adds a puff behind the moving player's car with chance about timeStep/300 per frame while
     * boosted and timeStep/600 otherwise, capped at 1/2 and 1/3, and only when the next ring slot
     * is free. A zero step is treated as 1 so the chance divisions stay defined.
     */
    public void spawnSmoke(int timeStep) {
        if (timeStep == 0) {
            timeStep = 1;
        }
        if (carSpeed[0] > 0) {
            boolean spawn = false;
            if (boostActive) {
                int chance = 300 / timeStep;
                if (chance < 2) {
                    chance = 2;
                }
                if (smokeLife[smokeIndex] == 0 && randomInt(chance) == 0) {
                    spawn = true;
                }
            } else {
                int chance = 600 / timeStep;
                if (chance < 3) {
                    chance = 3;
                }
                if (smokeLife[smokeIndex] == 0 && randomInt(chance) == 0) {
                    spawn = true;
                }
            }
            if (spawn) {
                // 270 to 449 degrees folded to 270..359 and 0..89: sine covers both sides and
                // cosine is never negative, so puffs appear on the upper side of the car.
                int angle = (270 + randomInt(180)) % 360;
                int frameWidth = carImage.getWidth() / 7;
                int radius = carImage.getHeight() / 4;
                smokeX[smokeIndex] = radius * sinDeg(angle) >> 8;
                smokeY[smokeIndex] = radius * cosDeg(angle) >> 8;
                // At 3 per millisecond in updateSmoke a puff lives about 341 ms.
                smokeLife[smokeIndex] = 1024;
                smokeIndex = (smokeIndex + 1) % 3;
            }
        }
    }

    /**
     * Top speed is 120 percent of carMaxSpeed, 168 percent for the boosted player; acceleration is
     * 50, times 1.6 for the boosted player and 1.2 for the rival. Example: the player's 140 << 7
     * gives 21504, or 30105 boosted. Touching a road limit before finishing caps speed at a
     * quarter of the top speed.
     */
    public void updateSpeed(int car, boolean hitWall, int timeStep) {
        int maxSpeed = 120 * carMaxSpeed[car] / 100;
        int accel = 50;
        if (car == 0 && boostActive) {
            maxSpeed = 1680 * carMaxSpeed[car] / 1000;
        }
        if (carKinds[car] == 0 && boostActive) {
            accel = 16 * accel / 10;
        }
        if (carKinds[car] == 1) {
            accel = 12 * accel / 10;
        }
        int dt = 120 * timeStep / 120;
        if (hitWall && carLaps[car] < 1) {
            if (car == 0) {
                Vibration.vibrate2(midlet);
            }
            if (carSpeed[car] > maxSpeed >> 2) {
                carSpeed[car] -= dt * 10;
                if (carSpeed[car] < maxSpeed >> 2) {
                    carSpeed[car] = maxSpeed >> 2;
                }
            } else if (brakeHeld && car == 0 || raceStatus != 1) {
                carSpeed[car] -= dt * 10;
                if (carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
            } else if (carSpeed[car] < maxSpeed >> 2) {
                carSpeed[car] += accel * dt / 6 >> 1;
                if (carSpeed[car] > maxSpeed >> 2) {
                    carSpeed[car] = maxSpeed >> 2;
                }
            }
        } else if (brakeHeld && car == 0 || carLaps[car] >= 1) {
            carSpeed[car] -= dt * 4;
            if (carSpeed[car] < 0) {
                carSpeed[car] = 0;
            }
        } else if (carSpeed[car] < maxSpeed) {
            // Example: a 48 ms step with acceleration 50 adds 50 * 48 / 6 >> 1 = 200.
            carSpeed[car] += accel * dt / 6 >> 1;
            if (carSpeed[car] > maxSpeed) {
                carSpeed[car] = maxSpeed;
            }
        } else if (carSpeed[car] > maxSpeed) {
            // Brings speed back down at 10 per millisecond when the boost ends above the normal
            // top speed.
            carSpeed[car] -= dt * 10;
            if (carSpeed[car] < maxSpeed) {
                carSpeed[car] = maxSpeed;
            }
        }
    }

    /**
     * Moves the car along the track by speed times cos(steer / 3), so steering costs forward
     * progress. Example: steer 0, speed 21504 and a 48 ms step give 256 * 168 >> 7 = 336, / 3 =
     * 112, * 48 >> 7 = 42 units, a third of a segment. Crossing the line adds a lap only for the
     * player and the rival and stamps lapTimes.
     */
    public void advanceCar(int car, int angle, int timeStep) {
        int diff = (angle - carSteer[car] + 46080) % 46080;
        if (diff < 44800 && diff >= 23040) {
            int limit = 44800;
        } else if (diff > 1280 && diff <= 23040) {
            int limit = 1280;
        }
        int move = ((cosScaled((-carSteer[car] / 3 + 92160) % 46080) >> 6) * (carSpeed[car] >> 7) >> 7) / 3 * timeStep >> 7;
        carPos[car] = carPos[car] + move;
        if (carPos[car] >= trackLength << 7) {
            if (carKinds[car] != 0 && carKinds[car] != 1) {
                carPos[car] -= trackLength << 7;
            } else {
                carPos[car] -= trackLength << 7;
                carLaps[car]++;
                // In mode 2 the time goes to the slot of the player currently driving; otherwise
                // each car fills its own slot once.
                if (mode == 2 && lapTimes[lap - 1] == 0) {
                    lapTimes[lap - 1] = minutes * 60000 + seconds * 1000 + centiseconds;
                } else if (lapTimes[car] == 0) {
                    lapTimes[car] = minutes * 60000 + seconds * 1000 + centiseconds;
                }
                if (car == 0 && mode == 1 && carLaps[1] == 0 && lapTimes[1] == 0) {
                    // When the player finishes first in mode 1, the rival's time is estimated as
                    // the current time plus timeGap.
                    lapTimes[1] = minutes * 60000 + seconds * 1000 + centiseconds + timeGap();
                }
            }
        }
        // Split time against the rival at every 100 segments
        if (car == 0 && carLaps[car] == 0 && carKinds[1] != 4 && (carPos[car] - move >> 7) % 100 > 70 && (carPos[car] >> 7) % 100 < 30) {
            // The split is shown when the position crosses a multiple of 100 segments during the
            // first lap, detected by the old remainder above 70 and the new one below 30.
            int gap = timeGap();
            String[] lines = new String[1];
            String[] args = {formatLapTime(gap)};
            if (gap >= 0) {
                lines[0] = new String(Strings.getString(15, args));
            } else {
                lines[0] = new String(Strings.getString(3, args));
            }
            showMessage(lines, 5000);
        }
    }

    /**
     * Moves the car sideways and reports whether it hit a road limit. Curvature pushes it by
     * sin(heading change) times speed (a third of that for traffic), and steering adds carDrift,
     * which eases toward its target at rate 10 per 3 ms (7 in rain), twice as fast while still
     * moving the other way.
     */
    public boolean updateLane(int car, int angle, int timeStep) {
        boolean hitWall = false;
        int drift = (sinScaled(angle) * (carSpeed[car] >> 7) >> 4) / 4 * timeStep >> 7;
        if (carKinds[car] == 2) {
            drift /= 3;
        }
        carDriftTarget[car] = (sinScaled(carSteer[car]) * (carSpeed[car] >> 7) >> 3) / 6;
        int rate = 10;
        if (particlesActive) {
            rate = 7;
        }
        if (carDrift[car] < carDriftTarget[car]) {
            if (carDrift[car] < 0) {
                carDrift[car] += 2 * rate * timeStep / 3;
            } else {
                carDrift[car] += rate * timeStep / 3;
            }
            if (carDrift[car] > carDriftTarget[car]) {
                carDrift[car] = carDriftTarget[car];
            }
        }
        if (carDrift[car] > carDriftTarget[car]) {
            if (carDrift[car] > 0) {
                carDrift[car] -= 2 * rate * timeStep / 3;
            } else {
                carDrift[car] -= rate * timeStep / 3;
            }
            if (carDrift[car] < carDriftTarget[car]) {
                carDrift[car] = carDriftTarget[car];
            }
        }
        int move = drift + (carDrift[car] * timeStep >> 7);
        carLane[car] += move;
        // Clamps to plus or minus 16384, 128 whole units; the returned flag makes updateSpeed slow
        // the car down.
        if (carLane[car] > 16384) {
            carLane[car] = 16384;
            hitWall = true;
        }
        if (carLane[car] < -16384) {
            carLane[car] = -16384;
            hitWall = true;
        }
        return hitWall;
    }

    /**
     * Scans segments from from to to inclusive, wrapping round the lap and at most 20 of them. For
     * the player it collects pickups and knocks taxis aside; for every car it launches jumps from
     * ramps and then applies the jump height and gravity. depth places the spawned fragments and
     * taxis on screen.
     */
    public void checkTrackObjects(int car, int timeStep, int from, int to, int depth) {
        int end = (to + 1) % trackLength;
        int count = 0;
        int lane = carLane[car] >> 7;
        for (int pos = from; pos != end && count < 20; pos = (pos + 1) % trackLength) {
            int tile = roadTiles[pos];
            count++;
            if (car == 0) {
                // Boost pickup
                if (carLateral[car] < 1000 && (tile == 12 || tile == 13 || tile == 14)) {
                    int boostW = boostWidthOf(0);
                    int boostH = boostHeightOf(0);
                    int tileLane;
                    if (tile == 12) {
                        tileLane = -85;
                    } else if (tile == 13) {
                        tileLane = 0;
                    } else {
                        tileLane = 85;
                    }
                    int dLane = tileLane - lane;
                    if (dLane > -48 && dLane < 48) {
                        boostRemaining = 5000;
                        boostActive = true;
                        for (int k = 0; k < 4; k++) {
                            int offX;
                            // Fragments 1 and 2 start half a sprite to the right and 2 and 3 half
                            // a sprite lower, matching the quarter each one shows in
                            // drawCarsInRace.
                            if (k != 0 && k != 3) {
                                offX = boostW / 2;
                            } else {
                                offX = 0;
                            }
                            int offY;
                            if (k != 0 && k != 1) {
                                offY = boostH / 2;
                            } else {
                                offY = 0;
                            }
                            debrisX[k] = screenXFor(tileLane << 2, depth << 1) - boostW / 2 + offX;
                            debrisX[k] = debrisX[k] << 5;
                            debrisY[k] = perspectiveY(depth << 1) - boostH + offY;
                            debrisY[k] = debrisY[k] << 5;
                            int angle;
                            if (k == 0) {
                                angle = -30;
                            } else if (k == 1) {
                                angle = 30;
                            } else if (k == 2) {
                                angle = -60;
                            } else {
                                angle = 60;
                            }
                            debrisVy[k] = cosDeg(angle) * 8;
                            debrisVx[k] = sinDeg(angle) * 8;
                            debrisActive[k] = true;
                        }
                        roadTiles[pos] = 0;
                    }
                }
                // Taxi lanes
                if (tile != 1 && tile != 2) {
                    decelerating = false;
                } else {
                    // Only taxis whose direction matches the crossing are tested; even ones sit 24
                    // units right of their stored position, odd ones 24 units left.
                    for (int t = 0; t < 8; t++) {
                        if (t % 2 == 0 && tile == 2 || t % 2 == 1 && tile == 1) {
                            int taxiLane = cloudX[t] >> 7;
                            if (t % 2 == 0) {
                                taxiLane += 24;
                            } else {
                                taxiLane -= 24;
                            }
                            int dLane = taxiLane - lane;
                            if (dLane > -48 && dLane < 48 && carLateral[car] < 1000) {
                                int speed = 100 * carSpeed[car] / 120 >> 7;
                                sparkX[sparkIndex] = screenXFor(taxiLane << 2, depth << 1) - taxiWidthOf(0) / 2;
                                sparkX[sparkIndex] = sparkX[sparkIndex] << 5;
                                sparkY[sparkIndex] = perspectiveY(depth << 1) - taxiHeightOf(0);
                                sparkY[sparkIndex] = sparkY[sparkIndex] << 5;
                                // The taxi's flight angle grows with the lateral offset and is
                                // forced onto the side it was moving toward.
                                int angle = dLane * 2;
                                if (t % 2 == 0 && angle <= 0) {
                                    angle = -angle + 1;
                                } else if (t % 2 == 1 && angle >= 0) {
                                    angle = -angle - 1;
                                }
                                sparkVy[sparkIndex] = 128 * cosDeg(angle) * 6 >> 6;
                                sparkVx[sparkIndex] = speed * sinDeg(angle) * 6 >> 6;
                                sparkActive[sparkIndex] = true;
                                sparkIndex = (sparkIndex + 1) % 3;
                                // Moves the taxi half its travel span back and halves the player's
                                // speed.
                                cloudX[t] -= 131072;
                                carSpeed[car] = carSpeed[car] / 2;
                            }
                        }
                    }
                    decelerating = true;
                }
            }
            // A car near the ground launches when the previous segment is a ramp under either of
            // its edges; vertical speed grows with forward speed. Example: speed 21504 gives 100 *
            // 168 / 120 * 16 = 2240.
            if (carLateral[car] <= 600 && carLateralVel[car] <= 600 && onRamp(car, (pos + trackLength - 1) % trackLength)) {
                carLateralVel[car] = 100 * (carSpeed[car] >> 7) / 120 * 16;
            }
        }
        // Jump height
        if (carLateralVel[car] != 0 || carLateral[car] != 0) {
            carLateral[car] += timeStep * carLateralVel[car] / 200;
            if (carLateral[car] < 0) {
                // A hard landing (vertical speed below -700) bounces back up with a third of that
                // speed; a soft one stops on the ground.
                if (carLateralVel[car] < -700) {
                    carLateral[car] = 0;
                    carLateralVel[car] = -carLateralVel[car] / 3;
                } else {
                    carLateral[car] = 0;
                    carLateralVel[car] = 0;
                }
            } else {
                carLateralVel[car] -= timeStep * 4;
            }
        }
    }

    /**
     * True when a ramp is recorded at position and the lane under either edge of the car (20 units
     * left or right of its centre) is marked in the ramp code.
     */
    public boolean onRamp(int car, int position) {
        if (ghostSpeedAt(position) == 0) {
            return false;
        }
        int code = ghostSpeedAt(position);
        boolean[] lanes = {code % 2 >= 1, code % 8 >= 4, code % 4 >= 2};
        int left = laneOf((carLane[car] >> 7) - 20);
        int right = laneOf((carLane[car] >> 7) + 20);
        return lanes[left] || lanes[right];
    }

    /**
     * Estimated time lead of the player over the rival: elapsed time scaled by the relative
     * difference in total distance. Example: 60000 ms, distances 30720 and 25600 give 60000 * 5120
     * / 25600 = 12000 ms. Positive means the player is ahead; a rival at distance 0 gives 0. Longs
     * keep the products from overflowing.
     */
    public int timeGap() {
        int player = 0;
        int rival = 1;
        long playerDist = carPos[player] + (carLaps[player] * trackLength << 7);
        long rivalDist = carPos[rival] + (carLaps[rival] * trackLength << 7);
        if (rivalDist == 0L) {
            return 0;
        }
        long now = minutes * 60000 + seconds * 1000 + centiseconds;
        return (int) (now + now * (playerDist - rivalDist) / rivalDist - now);
    }

    /**
     * Places a replay car at the recorded state for time: before the first sample it uses the
     * first, after the last the last, otherwise it interpolates linearly between the neighbouring
     * samples. Example: samples at 1000 and 1100 ms with positions 5000 and 5400 give 5100 at 1025
     * ms. Recorded positions include laps, so they are unwrapped back into carLaps.
     */
    public void replayGhost(int time, int car) {
        int idx = 0;
        int laps = 0;
        for (; idx < replayCount && replayTime[idx] < time; idx++) ;
        if (idx == 0) {
            carPos[car] = replayPos[idx];
            carLane[car] = replayLane[idx];
            carLateral[car] = replaySpeed[idx];
        } else if (idx == replayCount) {
            int last = replayCount - 1;
            carPos[car] = replayPos[last];
            carLane[car] = replayLane[last];
            carLateral[car] = replaySpeed[last];
        } else {
            int after = replayTime[idx] - time;
            int before = time - replayTime[idx - 1];
            int total = after + before;
            carPos[car] = (replayPos[idx] * before + replayPos[idx - 1] * after) / total;
            carLane[car] = (replayLane[idx] * before + replayLane[idx - 1] * after) / total;
            carLateral[car] = (replaySpeed[idx] * before + replaySpeed[idx - 1] * after) / total;
        }
        while (carPos[car] >= trackLength << 7) {
            carPos[car] -= trackLength << 7;
            laps++;
        }
        carLaps[car] = laps;
    }

    /**
     * One simulation step for a driven car: remember the old position, detect the player's finish,
     * steer (keys or steerAi), clamp steering, move sideways, move forward, update speed using the
     * wall hit, spawn smoke, check every segment passed, and record the replay. Lateral movement
     * must come before updateSpeed because it reports the wall hit.
     */
    public void updateCar(int timeStep, int car) {
        int slot = trackIndex(car);
        int prevSlot = wrapTrack(slot - 1);
        wrapTrack(slot + 1);
        int depth = 128 - segmentOffset(car, slot);
        // Heading change from the previous segment, wrapped into plus or minus half a turn and
        // then back into 0..46079, which is what updateLane expects.
        int dAngle = roadHeights[prevSlot] - roadHeights[slot];
        if (dAngle > 23040) {
            dAngle -= 46080;
        }
        if (dAngle < -23040) {
            dAngle += 46080;
        }
        int angle = (dAngle + 46080) % 46080;
        prevLane[car] = carLane[car];
        prevPos[car] = carPos[car];
        if (car == 0) {
            // Runs once, on the first frame after the player's first lap: status 2 stops the clock
            // and starts the five-second wait in updateRace.
            if (carLaps[car] >= 1 && raceStatus != 2) {
                finishDelta = timeGap();
                raceStatus = 2;
                countdownVisible = false;
                raceFinished = true;
                raceTimer = 0;
                finishTime = lapTimes[lap - 1];
                resultsPending = false;
                saveBest(finishTime);
                showFinishMessage();
            }
            // Left steers through brake and right through accelerate; with no key held the
            // steering recentres.
            if (steerLeft) {
                brake(car, timeStep);
            } else if (steerRight) {
                accelerate(car, timeStep);
            } else {
                recenterSteering(car, timeStep);
            }
        } else {
            steerAi(timeStep, car);
        }
        if (carSteer[car] < -700) {
            carSteer[car] = -700;
        } else if (carSteer[car] > 700) {
            carSteer[car] = 700;
        }
        boolean hitWall = updateLane(car, angle, timeStep);
        advanceCar(car, angle, timeStep);
        int newSlot = trackIndex(car);
        wrapTrack(newSlot - 1);
        int next = wrapTrack(newSlot + 1);
        int newDepth = 128 - segmentOffset(car, newSlot);
        updateSpeed(car, hitWall, timeStep);
        if (car == 0) {
            spawnSmoke(timeStep);
        }
        // Scans from the first unchecked segment up to one beyond the current one, then moves the
        // start past that range for the next frame.
        checkTrackObjects(car, timeStep, carLastIndex[car], next, newDepth);
        carLastIndex[car] = (next + 1) % trackLength;
        // Record the first player's run for the second player's ghost
        if (carKinds[car] == 0 && mode == 2 && lap == 1 && newSlot + carLaps[car] * trackLength > replayMark) {
            replayLane[replayCount] = carLane[car];
            replayPos[replayCount] = carPos[car] + trackLength * (carLaps[car] << 7);
            replaySpeed[replayCount] = carLateral[car];
            replayTime[replayCount] = minutes * 60000 + seconds * 1000 + centiseconds;
            replayMark = carLaps[car] * trackLength + newSlot;
            replayCount++;
        }
    }

    /**
     * Lifetimes fall by 3 per millisecond and stop at 0, which frees the slot for spawnSmoke.
     */
    public void updateSmoke(int timeStep) {
        for (int i = 0; i < 3; i++) {
            smokeLife[i] -= timeStep * 3;
            if (smokeLife[i] < 0) {
                smokeLife[i] = 0;
            }
        }
    }

    /**
     * Taxis fly in 1/32 pixel: 208 * timeStep >> 4 scales the velocity per step, and vertical
     * speed drops by 4 per millisecond as gravity. A taxi is retired once it falls faster than
     * -700, after one last move.
     */
    public void updateSparks(int timeStep) {
        for (int i = 0; i < 3; i++) {
            if (sparkActive[i]) {
                if (sparkVy[i] < -700) {
                    sparkActive[i] = false;
                }
                sparkX[i] += (208 * timeStep >> 4) * sparkVx[i] >> 12;
                sparkY[i] -= (208 * timeStep >> 4) * sparkVy[i] >> 12;
                sparkVy[i] -= timeStep * 4;
            }
        }
    }

    /**
     * Adds the step in milliseconds and carries into seconds and minutes. Example: 59 s 980 ms
     * plus 48 ms becomes 1 min 0 s 28 ms. The clock stops at 99:59.
     */
    public void advanceClock(int timeStep) {
        shownMinutes = minutes;
        shownSeconds = seconds;
        centiseconds += timeStep;
        int carry = centiseconds / 1000;
        centiseconds -= carry * 1000;
        seconds += carry;
        int mins = seconds / 60;
        seconds -= mins * 60;
        minutes += mins;
        if (minutes > 99) {
            minutes = 99;
            seconds = 59;
        }
    }

    /**
     * Must precede addText: it sets the font and area used for wrapping and empties the line
     * buffers.
     */
    public void setTextArea(Font font, int width, int height) {
        textReady = false;
        textScroll = 0;
        textFont = font;
        textWidth = width;
        textAreaHeight = height;
        visibleLines = textAreaHeight / textFont.getHeight();
        textLineCount = 0;
        for (int i = 0; i < 100; i++) {
            textLines[i] = null;
        }
    }

    /**
     * Splits text at newlines; each empty piece becomes a blank line and each other piece is
     * word-wrapped. The total must stay within the 100-line buffers.
     */
    public void addText(String text, int style) {
        int end = 0;
        int start = 0;
        String separator = "\n";
        while (end < text.length()) {
            end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (start == end) {
                textLines[textLineCount] = "";
                textStyles[textLineCount] = style;
                textLineCount++;
            } else {
                wrapText(line, style);
            }
            start = end + separator.length();
        }
        textReady = true;
    }

    /**
     * Greedy word wrap by pixel width: a line grows word by word while it fits and is emitted up
     * to the last space that fitted. Example: if "aa bb" fits but "aa bb cc" does not, it emits
     * "aa bb" and then "cc". A word wider than the area is emitted on a line of its own.
     */
    public void wrapText(String text, int style) {
        Font font = textFont;
        int lastBreak = -1;
        int start = 0;
        int searchFrom = 0;
        while (start < text.length()) {
            int space = text.indexOf(' ', searchFrom);
            if (space == -1) {
                space = text.length();
            }
            String part = text.substring(start, space);
            int width = font.stringWidth(part);
            if (width <= textWidth && space != text.length()) {
                lastBreak = space;
                searchFrom = space + 1;
                continue;
            }
            if (start < lastBreak) {
                // When the last word also fits, the line runs to the end of the text instead of
                // stopping at the previous space.
                if (space == text.length() && width <= textWidth) {
                    lastBreak = text.length();
                }
                textLines[textLineCount] = text.substring(start, lastBreak);
                textStyles[textLineCount] = style;
                textLineCount++;
                start = lastBreak + 1;
                searchFrom = start;
                continue;
            }
            textLines[textLineCount] = part;
            textStyles[textLineCount] = style;
            textLineCount++;
            start = space;
        }
        for (int i = textLineCount; i < textLines.length; i++) {
            textLines[i] = null;
        }
        // Text that fits needs no scrolling; otherwise 1000 ms per line plus 1000 ms lets the
        // block enter from below and leave at the top.
        if (visibleLines >= textLineCount) {
            textScrollMax = 0;
        } else {
            textScrollMax = 1000 + 1000 * textLineCount;
        }
    }

    /**
     * Paints the text block into a clip of textAreaHeight pixels starting at y. A block that fits
     * is centred vertically unless top is set; a longer block starts one area-height below y and
     * rises with textScroll. Example: 10 lines at half of textScrollMax are raised by 5 line
     * heights. With no font set yet it falls back to the small font and the race banner.
     */
    public void drawText(Graphics g, int y, boolean top) {
        if (textFont == null) {
            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            addText(Strings.getString(20, new String[]{"" + lap}), 0);
            visibleLines = 1;
            textAreaHeight = 20;
        }
        Font font = textFont;
        int lineY = y;
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setClip(0, y, 208, textAreaHeight);
        if (textLineCount <= visibleLines) {
            if (!top) {
                lineY += (textAreaHeight - textLineCount * lineHeight) / 2;
            }
        } else {
            int count = textLineCount;
            int scroll = 0;
            if (textScrollMax != 0) {
                scroll = lineHeight * count * textScroll / textScrollMax;
            }
            lineY = lineY - scroll + lineHeight * visibleLines;
        }
        for (int i = 0; i < textLineCount; i++) {
            // Lines wholly outside the area are skipped.
            if (lineY + lineHeight > y && lineY < y + textAreaHeight) {
                drawCentered(g, textLines[i], lineY, textStyles[i]);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Advances the scroll by the step in milliseconds, stopping at textScrollMax.
     */
    public void scrollText(int timeStep) {
        if (textScroll < textScrollMax) {
            textScroll += timeStep;
            if (textScroll > textScrollMax) {
                textScroll = textScrollMax;
            }
        }
    }

    /**
     * Taxis run at full speed factor 1000 until the player is on a crossing, then slow by 1 per
     * millisecond. Each taxi moves trafficSpeed * timeStep * (16 + 6i) / 1000 units. Example: taxi
     * 3 at full speed over 48 ms moves 1632 units. Leaving the range plus or minus 131072 wraps it
     * to the other end.
     */
    public void updateTraffic(int timeStep) {
        if (decelerating) {
            trafficSpeed -= timeStep;
            if (trafficSpeed < 0) {
                trafficSpeed = 0;
            }
        } else {
            trafficSpeed += timeStep;
            if (trafficSpeed > 1000) {
                trafficSpeed = 1000;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i % 2 == 0) {
                cloudX[i] += trafficSpeed * timeStep * (16 + i * 6) / 1000;
                if (cloudX[i] > 131072) {
                    cloudX[i] = -131072;
                }
            } else {
                cloudX[i] -= trafficSpeed * timeStep * (16 + i * 6) / 1000;
                if (cloudX[i] < -131072) {
                    cloudX[i] = 131072;
                }
            }
        }
    }

    /**
     * Moves pulseLevel up and down between 0 and 500 at 1 per millisecond, reversing at each end.
     */
    private void updatePulse(int timeStep) {
        pulseLevel += timeStep * driveDir;
        if (pulseLevel > 500) {
            pulseLevel = 500;
            driveDir = -1;
        } else if (pulseLevel < 0) {
            pulseLevel = 0;
            driveDir = 1;
        }
    }

    /**
     * Same motion as updateSparks for the four fragments of a collected pickup.
     */
    private void updateDebris(int timeStep) {
        for (int i = 0; i < 4; i++) {
            if (debrisActive[i]) {
                if (debrisVy[i] < -700) {
                    debrisActive[i] = false;
                }
                debrisX[i] += (208 * timeStep >> 4) * debrisVx[i] >> 12;
                debrisY[i] -= (208 * timeStep >> 4) * debrisVy[i] >> 12;
                debrisVy[i] -= timeStep * 4;
            }
        }
    }

    /**
     * Ends the boost when its remaining time runs out.
     */
    private void updateBoost(int timeStep) {
        if (boostActive) {
            boostRemaining -= timeStep;
            if (boostRemaining < 0) {
                boostRemaining = 0;
                boostActive = false;
            }
        }
    }

    /**
     * One race step. In the countdown (status 0) cars and taxis stay put while raceTimer runs;
     * after idleLimit the race starts and the timer restarts. Cars move before collisions are
     * resolved, and the clock only runs while racing. Once finished (status 2), stopped and more
     * than 5 s later, the second race of mode 2 loads or the results follow.
     */
    public void updateRace(int timeStep) {
        int speedStep = 2 * (carSpeed[0] >> 7) * (timeStep / 3) >> 7;
        updatePulse(timeStep);
        updateBoost(timeStep);
        updateDebris(timeStep);
        if (messageTimer > 0) {
            messageTimer -= timeStep;
            if (messageTimer < 0) {
                messageTimer = 0;
            }
        }
        updateSparks(timeStep);
        for (int i = 0; i < 4; i++) {
            if (carKinds[i] != 4 && raceStatus != 0) {
                if (carKinds[i] != 3) {
                    // Replays are placed by time rather than simulated.
                    updateCar(timeStep, i);
                } else {
                    replayGhost(minutes * 60000 + 1000 * seconds + centiseconds, i);
                }
            }
        }
        if (raceStatus != 0) {
            updateTraffic(timeStep);
        }
        for (int i = 0; i < 4; i++) {
            if (carKinds[i] != 4 && carKinds[i] != 3) {
                collideCars(timeStep, i);
            }
        }
        updateSmoke(timeStep);
        if (raceStatus == 1) {
            advanceClock(timeStep);
        }
        if (raceStatus == 0 && raceTimer > idleLimit) {
            raceStatus = 1;
            raceTimer = 0;
        }
        // The cap keeps the timer from growing without bound.
        if (raceTimer < 16000) {
            raceTimer += timeStep;
        }
        if (particlesActive) {
            updateParticles(timeStep);
        }
        if (raceStatus == 2 && raceTimer > 5000 && carSpeed[0] == 0) {
            if (lap < mode) {
                lap++;
                setState(RACE);
            } else {
                setState(RESULTS);
            }
        }
    }

    /**
     * Loading work per step: a race runs the loadScreenImages step for progress; results only
     * build their text at step 80.
     */
    public void updateState(int progress) {
        if (fadeTarget == RESULTS) {
            if (progress == 80) {
                showResults();
            }
        } else if (fadeTarget == RACE) {
            loadScreenImages(progress);
        }
    }

    /**
     * Restarts the frame-time window: frameSum and frameIndex go to 0, and the nested loop adds 5
     * to slot 0, 4 to slot 1, down to 1 for slot 4.
     */
    private void resetCounters() {
        frameSum = 0;
        frameIndex = 0;

        for (int i = frameTimes.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                frameTimes[j]++;
            }
        }

        frameTime = 1;
    }

    /**
     * Clamps a frame to 200 ms so a stall cannot produce a huge simulation step. Example: after
     * five 40 ms frames the slot read holds 200, giving an average of 40.
     */
    void recordFrameTime(int timeInMs) {
        if (timeInMs > 200) {
            timeInMs = 200;
        }
        frameSum += timeInMs;

        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += timeInMs;
        }

        int avg = frameTimes[frameIndex] / frameTimes.length;

        frameTimes[frameIndex] = 0;
        frameIndex = ++frameIndex % frameTimes.length;
        frameTime = avg;
    }

    /**
     * Advances the blink timer and the current state. While loading, one step runs every 500 ms
     * with progress 0, 20, ..., 100; when progress passes 100 (after six steps, about three
     * seconds) the canvas removes its commands and switches to fadeTarget.
     */
    public void update(int timeStep, int totalTime) {
        blinkTimer = (blinkTimer + timeStep) % 1000;

        switch (state) {
            case BUILDING_ROAD:
                fadeTimer += timeStep;
                if (fadeTimer > 500) {
                    updateState(loadProgress);
                    loadProgress += 20;
                    fadeTimer = 0;
                }
                if (loadProgress > 100) {
                    loadProgress = 100;

                    if (fadeTarget == RACE) {
                        setFullScreenMode(true);
                        Display.getDisplay(midlet);
                        GameScreen.getInstance().setBackEnabled(true);
                        removeCommand(exitCommand);
                        setTitle(Strings.getString(2));
                    } else if (fadeTarget == RESULTS) {
                        setFullScreenMode(true);
                        Display.getDisplay(midlet);
                        removeCommand(backCommand);
                        removeCommand(okCommand);
                        setTitle(Strings.getString(2));
                    }

                    state = fadeTarget;
                    textReady = false;
                }
                break;
            case RACE:
                // A race in the paused status 3 is not simulated.
                if (raceStatus != 3) {
                    updateRace(timeStep);
                }
                break;
            case RESULTS:
                if (textReady) {
                    scrollText(timeStep);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sky colour for the track, used behind the background image, the HUD and each clock digit.
     */
    public void setBackgroundColor(Graphics g) {
        if (track == 1) {
            g.setColor(36, 84, 181);
        } else if (track == 2) {
            g.setColor(15, 25, 50);
        }
    }

    /**
     * Tiles the background image across the screen starting at backgroundOffset and clips it at
     * horizonY, so road that rises above the image's bottom edge stays visible. The gap between
     * the HUD and the image top, or the horizon if higher, and the HUD strip itself are filled
     * with the sky colour. Must run after drawRoad, which sets horizonY and backgroundOffset.
     */
    public void drawSky(Graphics g) {
        int imageHeight = backgroundImage.getHeight();
        int height = imageHeight;
        if (backgroundBottom > horizonY) {
            height -= backgroundBottom - horizonY;
        }

        if (height > 0) {
            g.setClip(0, 0, 208, 208);
            g.clipRect(0, backgroundBottom - imageHeight, 208, height);
            g.drawImage(backgroundImage, backgroundOffset - backgroundImage.getWidth(), backgroundBottom - imageHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, backgroundOffset, backgroundBottom - imageHeight, Graphics.TOP | Graphics.LEFT);
            for (int x = backgroundOffset + backgroundImage.getWidth(); x < 208; x += backgroundImage.getWidth()) {
                g.drawImage(backgroundImage, x, backgroundBottom - imageHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        int skyHeight = backgroundBottom - imageHeight - roadTop;
        int fillHeight;
        if (horizonY < backgroundBottom - imageHeight) {
            fillHeight = horizonY - roadTop;
        } else {
            fillHeight = backgroundBottom - imageHeight - roadTop;
        }

        g.setClip(0, 0, 208, 208);
        setBackgroundColor(g);
        g.fillRect(0, roadTop, 208, fillHeight);

        int left = 0;
        int right = 208;
        g.setClip(0, 0, 208, 208);
        setBackgroundColor(g);
        g.fillRect(left, 0, right - left, roadTop);
        skyDirty = false;
    }

    /**
     * Fills a quadrilateral given in order around its outline as two triangles sharing the
     * diagonal from the first to the third point.
     */
    public void fillQuad(Graphics g, int x1, int y1, int x2, int y2,
                         int x3, int y3, int x4, int y4) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x1, y1, x3, y3, x4, y4);
    }

    /**
     * Stores one road segment as 15 ints: 0..7 the far and near corner points, 8 the segment
     * index, 9 and 10 the far and near heights, 11 visibility, 12 the ramp code, 13 the ramp
     * height and 14 the taxi-lane flag.
     */
    public void storeSprite(int index, int farLeftX, int farY, int farRightX, int farRightY,
                            int nearLeftX, int nearY, int nearRightX, int nearRightY,
                            int slot, int farHeight, int nearHeight, boolean visible,
                            int rampCode, int rampHeight, int laneFlag) {
        int tempVisible;
        if (visible) {
            tempVisible = 1;
        } else {
            tempVisible = 0;
        }
        spriteData[index * 15] = farLeftX;
        spriteData[index * 15 + 1] = farY;
        spriteData[index * 15 + 2] = farRightX;
        spriteData[index * 15 + 3] = farRightY;
        spriteData[index * 15 + 4] = nearLeftX;
        spriteData[index * 15 + 5] = nearY;
        spriteData[index * 15 + 6] = nearRightX;
        spriteData[index * 15 + 7] = nearRightY;
        spriteData[index * 15 + 8] = slot;
        spriteData[index * 15 + 9] = farHeight;
        spriteData[index * 15 + 10] = nearHeight;
        spriteData[index * 15 + 11] = tempVisible;
        spriteData[index * 15 + 12] = rampCode;
        spriteData[index * 15 + 13] = rampHeight;
        spriteData[index * 15 + 14] = laneFlag;
    }

    /**
     * Kerb colour: checkVal 0 gives blue with tone added, any other value a light grey; track 2
     * darkens both to 60 percent. Example: tone 32 gives (0, 0, 96) or (223, 223, 223).
     */
    public void setCarColor(Graphics g, int colorVal, int checkVal) {
        int r;
        int gr;
        int b;
        if (checkVal == 0) {
            r = 0;
            gr = 0;
            b = 64 + colorVal;
        } else {
            r = 191 + colorVal;
            gr = 191 + colorVal;
            b = 191 + colorVal;
        }
        if (track == 2) {
            r = 6 * r / 10;
            gr = 6 * gr / 10;
            b = 6 * b / 10;
        }
        g.setColor(r, gr, b);
    }

    /**
     * Draws a stored segment only if its far edge was above the horizon when stored.
     */
    public void drawSpriteRecord(Graphics g, int index) {
        if (spriteData[index * 15 + 11] == 1) {
            drawRoadSegment(g, spriteData[index * 15],
                    spriteData[index * 15 + 1], spriteData[index * 15 + 2],
                    spriteData[index * 15 + 3], spriteData[index * 15 + 4],
                    spriteData[index * 15 + 5], spriteData[index * 15 + 6],
                    spriteData[index * 15 + 7], spriteData[index * 15 + 8],
                    spriteData[index * 15 + 9], spriteData[index * 15 + 10],
                    spriteData[index * 15 + 12], spriteData[index * 15 + 13],
                    spriteData[index * 15 + 14]);
        }
    }

    /**
     * Road grey: checkVal 0 takes 90 percent, so alternate segments differ; track 2 is darkened to
     * 60 percent first.
     */
    public void setShadedColor(Graphics g, int colorVal, int checkVal) {
        if (track == 2) {
            colorVal = 6 * colorVal / 10;
        }
        int r;
        int gr;
        int b;
        if (checkVal == 0) {
            r = 9 * colorVal / 10;
            gr = 9 * colorVal / 10;
            b = 9 * colorVal / 10;
        } else {
            r = colorVal;
            gr = colorVal;
            b = colorVal;
        }
        g.setColor(r, gr, b);
    }

    /**
     * Paints one road segment from its projected corners: nearer segments get a lighter grey and
     * wider kerbs. Kerb width grows from 1 pixel at backgroundBottom to 208 / 8 + 1 = 27 pixels at
     * the screen bottom, and tone from 0 to 64. Ordinary segments are drawn as two stacked
     * rectangles plus kerbs; taxi-lane segments fill the full width; marked ramp thirds are raised
     * by rampHeight at the far edge with striped outer sides.
     */
    public void drawRoadSegment(Graphics g, int farLeftX, int farY, int farRightX, int farRightY,
                                int nearLeftX, int nearY, int nearRightX, int nearRightY,
                                int slot, int farHeight, int nearHeight,
                                int rampCode, int rampHeight, int laneFlag) {
        g.setClip(0, 0, 208, 208);

        int depthRange = 208 - backgroundBottom;
        int farEdge = 208 * (farY - backgroundBottom) / (208 - backgroundBottom) / 8 + 1;
        int nearEdge = 208 * (nearY - backgroundBottom) / (208 - backgroundBottom) / 8 + 1;
        int tone = 64 * (nearY - backgroundBottom) / depthRange;
        int top = farY - farHeight;
        int topRight = farRightY - farHeight;
        int bottom = nearY - nearHeight;
        int bottomRight = nearRightY - nearHeight;

        if (tone < 0) {
            tone = 0;
        }
        if (tone > 64) {
            tone = 64;
        }

        int shade = tone + 140;
        setShadedColor(g, shade, slot % 2);

        if (laneFlag == 0) {
            int half = (bottom - top) / 2;
            int midLeft = (nearLeftX + farLeftX) / 2;
            int midRight = (farRightX + nearRightX) / 2;
            int startPoint;
            if (farLeftX < midLeft) {
                startPoint = farLeftX;
            } else {
                startPoint = midLeft;
            }
            int endPoint;
            if (farRightX > midRight) {
                endPoint = farRightX;
            } else {
                endPoint = midRight;
            }
            // The upper half spans the wider of the far edges and the edge midpoints, the lower
            // half the wider of the near edges and the midpoints, approximating the trapezoid with
            // two rectangles.
            g.fillRect(startPoint, top, endPoint - startPoint, half);

            if (nearLeftX < midLeft) {
                startPoint = nearLeftX;
            } else {
                startPoint = midLeft;
            }
            if (nearRightX > midRight) {
                endPoint = nearRightX;
            } else {
                endPoint = midRight;
            }
            g.fillRect(startPoint, top + half, endPoint - startPoint, bottom - top - half);

            int turn = roadHeights[(slot + trackLength - 1) % trackLength] - roadHeights[slot];
            if (turn > 23040) {
                turn -= 46080;
            } else if (turn < -23040) {
                turn = 46080 + turn;
            }

            // Kerbs are striped only in curves
            int stripe;
            // A heading change within plus or minus 32 (a quarter degree) counts as straight and
            // gets the plain colour.
            if (turn >= -32 && turn <= 32) {
                stripe = 1;
            } else {
                stripe = slot % 2;
            }

            g.setClip(0, 0, 208, 208);
            setCarColor(g, tone, stripe);
            fillQuad(g, farLeftX - farEdge + 1, top, farLeftX + 1, top,
                    nearLeftX + 1, bottom, nearLeftX - nearEdge + 1, bottom);
            fillQuad(g, farRightX - 1, top, farRightX + farEdge - 1, top,
                    nearRightX + nearEdge - 1, bottom, nearRightX - 1, bottom);
        } else {
            g.fillRect(0, top, 208, bottom - top);
        }

        // Ramps
        if (rampCode != 0) {
            int farW = (farRightX - farLeftX) / 3;
            int nearW = (nearRightX - nearLeftX) / 3;
            // Same lane bits as placeTrafficLight: value 1 for the left third, 4 for the centre
            // and 2 for the right.
            boolean[] active = {rampCode % 2 >= 1, rampCode % 8 >= 4, rampCode % 4 >= 2};

            for (int i = 0; i < 3; i++) {
                if (active[i]) {
                    g.setColor(shade, shade, shade);
                    fillQuad(g, farLeftX + i * farW, top - rampHeight,
                            farLeftX + (i + 1) * farW, top - rampHeight,
                            nearLeftX + (i + 1) * nearW, bottom,
                            nearLeftX + i * nearW, bottom);
                    g.setColor(shade / 2, shade / 2, shade / 2);

                    // Hazard stripes go on the left side of a ramp only when the third to its left
                    // has none, so adjacent ramps read as one block.
                    if (i == 0 || !active[i - 1]) {
                        for (int t = 0; t < 4; t++) {
                            int span = nearLeftX + i * nearW - (farLeftX + i * farW);
                            int x0 = farLeftX + i * farW + span * t / 4;
                            int x1 = farLeftX + i * farW + span * (t + 1) / 4;
                            int h = bottom - (top - rampHeight);
                            int y0 = top - rampHeight + h * t / 4;
                            int y1 = top - rampHeight + h * (t + 1) / 4;
                            int w2 = farW / 6;

                            if (t % 2 == 0) {
                                g.setColor(255, 255, 0);
                            } else {
                                g.setColor(0, 0, 0);
                            }
                            fillQuad(g, x0, y0, x0 + w2, y0, x1 + w2, y1, x1, y1);
                        }
                        if (farLeftX + i * farW < nearLeftX + i * nearW) {
                            g.fillTriangle(farLeftX + i * farW, top - rampHeight, nearLeftX + i * nearW, bottom,
                                    farLeftX + i * farW, top);
                        }
                    }
                    if (i == 2 || !active[i + 1]) {
                        for (int t = 0; t < 4; t++) {
                            int edge = i + 1;
                            int span = nearLeftX + edge * nearW - (farLeftX + edge * farW);
                            int x0 = farLeftX + edge * farW + span * t / 4;
                            int x1 = farLeftX + edge * farW + span * (t + 1) / 4;
                            int h = bottom - (top - rampHeight);
                            int y0 = top - rampHeight + h * t / 4;
                            int y1 = top - rampHeight + h * (t + 1) / 4;
                            int w2 = farW / 6;

                            if (t % 2 == 0) {
                                g.setColor(255, 255, 0);
                            } else {
                                g.setColor(0, 0, 0);
                            }
                            fillQuad(g, x0, y0, x0 - w2, y0, x1 - w2, y1, x1, y1);
                            i = edge - 1;
                        }
                        if (farLeftX + (i + 1) * farW > nearLeftX + (i + 1) * nearW) {
                            g.fillTriangle(farLeftX + (i + 1) * farW, top - rampHeight, nearLeftX + (i + 1) * nearW, bottom,
                                    farLeftX + (i + 1) * farW, top);
                        }
                    }
                }
            }
        }
    }

    /**
     * Frame sizes in the smoke strip, indexed 0 to 3 by drawSmoke; carOffsetOf sums the widths
     * before a frame to find its x in the strip.
     */
    public int carWidthOf(int spriteIndex) {
        if (spriteIndex == 0) {
            return 17;
        }
        if (spriteIndex == 1) {
            return 12;
        }
        if (spriteIndex == 2) {
            return 18;
        }
        return 14;
    }

    public int carHeightOf(int spriteIndex) {
        if (spriteIndex == 0) {
            return 15;
        }
        if (spriteIndex == 1) {
            return 12;
        }
        if (spriteIndex == 2) {
            return 15;
        }
        return 13;
    }

    public int carOffsetOf(int index) {
        int sum02 = 0;

        for (int s = 0; s < index; s++) {
            sum02 += carWidthOf(s);
        }

        return sum02;
    }

    /**
     * Frame sizes in the countdown strip, frames 0 to 3; menuOffsetOf sums the widths before a
     * frame, at most three of them.
     */
    public int menuWidthOf(int index) {
        if (index == 0) {
            return 25;
        }
        if (index == 1) {
            return 9;
        }
        if (index == 2) {
            return 17;
        }
        return 14;
    }

    public int menuHeightOf(int index) {
        if (index == 0) {
            return 30;
        }
        if (index == 1) {
            return 25;
        }
        if (index == 2) {
            return 20;
        }
        return 16;
    }

    public int menuOffsetOf(int index) {
        int sum02 = 0;

        for (int s = 0; s < index && s < 3; s++) {
            sum02 += menuWidthOf(s);
        }

        return sum02;
    }

    /**
     * Paints a building on each side of the road, set back a third of the road width and sized by
     * the near road width. type 0 is low and wide, type 2 gets a stepped top; shade lightens the
     * walls by up to 64. Windows are scaled images clipped to pwidth / 208 of their size.
     */
    public void drawBuilding(Graphics g, int farLeft, int farRight, int nearLeft, int nearRight,
                             int farY, int nearY, int type, int shade) {
        int pwidth = nearRight - nearLeft;
        int wWidth = windowImage.getWidth() * pwidth / 208;
        int wHeight = windowImage.getHeight() * pwidth / 208;
        int pBackX = (farRight - farLeft) / 3;
        int pBackY = (nearRight - nearLeft) / 3;
        int pRoofX = 3 * (farRight - farLeft) / 5;
        int pRoofY = 3 * (nearRight - nearLeft) / 5;
        int pHeight = pwidth;
        int sr;
        int sg;
        int sb;

        if (type == 0) {
            sr = 98;
            sg = 98;
            sb = 94;
        } else if (type == 1) {
            sr = 84;
            sg = 95;
            sb = 113;
        } else {
            sr = 67;
            sg = 78;
            sb = 93;
        }

        sr += shade >> 1;
        sg += shade >> 1;
        sb += shade >> 1;

        if (type == 0) {
            pRoofX = 5 * pRoofX / 3;
            pRoofY = 5 * pRoofY / 3;
            pHeight = pwidth / 2;
        }

        // Front walls
        g.setClip(0, 0, 208, 208);
        g.setColor(sr, sg, sb);
        g.fillRect(nearLeft - pBackY - pHeight, nearY - pRoofY, pHeight, pRoofY);
        g.fillRect(nearRight + pBackY, nearY - pRoofY, pHeight, pRoofY);

        if (type == 2) {
            g.fillRect(nearLeft - pBackY - pHeight, nearY - 3 * pRoofY / 2, pHeight / 2, pRoofY / 2);
            g.fillRect(nearRight + pBackY + pHeight / 2, nearY - 3 * pRoofY / 2, pHeight / 2, pRoofY / 2);
        }

        int rr;
        int rg;
        int rb;

        if (type == 0) {
            rr = 64;
            rg = 63;
            rb = 59;
        } else if (type == 1) {
            rr = 33;
            rg = 47;
            rb = 67;
        } else {
            rr = 36;
            rg = 49;
            rb = 64;
        }

        // Side walls
        g.setColor(rr + (shade >> 1), rg + (shade >> 1), rb + (shade >> 1));
        fillQuad(g, nearLeft - pBackY, nearY - pRoofY, farLeft - pBackX, farY - pRoofX,
                farLeft - pBackX, farY, nearLeft - pBackY, nearY);
        fillQuad(g, nearRight + pBackY, nearY - pRoofY, farRight + pBackX, farY - pRoofX,
                farRight + pBackX, farY, nearRight + pBackY, nearY);

        if (type == 2) {
            int farStep = pBackX + pHeight / 2 + 1;
            int nearStep = pBackY + pHeight / 2 + 1;
            int farTop = 3 * pRoofX / 2;
            int nearTop = 3 * pRoofY / 2;
            fillQuad(g, nearLeft - nearStep, nearY - nearTop, farLeft - farStep, farY - farTop,
                    farLeft - farStep, nearY - pRoofY, nearLeft - nearStep, nearY - pRoofY);
            fillQuad(g, nearRight + nearStep, nearY - nearTop, farRight + farStep, farY - farTop,
                    farRight + farStep, nearY - pRoofY, nearRight + nearStep, nearY - pRoofY);
        }

        // Windows
        if (type == 0) {
            for (int row = 1; row < 6; row += 2) {
                for (int col = 4; col < 7; col += 2) {
                    if (col != 4 || row != 5) {
                        int y = nearY - pRoofY + row * pRoofY / 6 - wHeight / 2;
                        int x = nearLeft - pBackY - pHeight + col * pHeight / 7 - wWidth / 2;
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(x, y, wWidth, wHeight);
                        g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
                        x = nearRight + pBackY + pHeight - col * pHeight / 7 - wWidth / 2;
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(x, y, wWidth, wHeight);
                        g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        if (type == 1) {
            int row = 4;
            for (int col = 5; col < 10; col += 2) {
                int y = nearY - pRoofY + row * pRoofY / 6 - wHeight / 2;
                int x = nearLeft - pBackY - pHeight + col * pHeight / 10 - wWidth / 2;
                g.setClip(0, 0, 208, 208);
                g.clipRect(x, y, wWidth, wHeight);
                g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
                x = nearRight + pBackY + pHeight - col * pHeight / 10 - wWidth / 2;
                g.setClip(0, 0, 208, 208);
                g.clipRect(x, y, wWidth, wHeight);
                g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (type == 2) {
            for (int row = -1; row < 4; row += 4) {
                for (int col = 3; col < 8; col += 2) {
                    if (row >= 0 || col == 3) {
                        int y = nearY - pRoofY + row * pRoofY / 6 - wHeight / 2;
                        int x = nearLeft - pBackY - pHeight + col * pHeight / 8 - wWidth / 2;
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(x, y, wWidth, wHeight);
                        g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
                        x = nearRight + pBackY + pHeight - col * pHeight / 8 - wWidth / 2;
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(x, y, wWidth, wHeight);
                        g.drawImage(windowImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws the taxis knocked aside at the size of frame 0; a taxi flying right is drawn mirrored
     * with FLIP_HORIZONTAL, shifted so the mirrored frame 0 lands inside the clip.
     */
    public void drawSparks(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (sparkActive[i]) {
                int frame = 0;
                int x = 104 + (sparkX[i] >> 5) - screenXFor(carLane[0] >> 5, 0);
                int y = sparkY[i] >> 5;
                int w = taxiWidthOf(0);
                int h = taxiHeightOf(0);
                if (intersects(x, y, w, h)) {
                    g.setClip(0, 0, 208, 208);
                    g.clipRect(x, y, w, h);
                    if (sparkVx[i] > 0) {
                        int flipX = x - (taxiImage.getWidth() - taxiWidthOf(frame));
                        DirectUtils.getDirectGraphics(g).drawImage(taxiImage, flipX, y, Graphics.TOP | Graphics.LEFT,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(x, y, w, h);
                        g.drawImage(taxiImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws the scenery for one segment. shade rises from 0 at backgroundBottom to 128 halfway
     * down the road area. Palms, bushes and traffic lights appear on both sides a third of the
     * road width beyond the edges, at a frame chosen by clampIndex from depth z. Tile 8 is the
     * start gate, 12 to 14 a bobbing pickup in its third, and 1 or 2 the taxis of a crossing.
     */
    public void drawObject(Graphics g, int farLeft, int farRight, int nearLeft, int nearRight,
                           int farY, int nearY, int tile, int farH, int nearH, int z) {
        int depthRange = 208 - backgroundBottom;
        g.setClip(0, 0, 208, 208);

        int shade;
        if (farY - backgroundBottom < depthRange >> 1) {
            shade = 128 * (farY - backgroundBottom) / (depthRange >> 1);
        } else {
            shade = 128;
        }

        if (tile >= 100 && tile <= 102) {
            drawBuilding(g, farLeft, farRight, nearLeft, nearRight, farY - farH, nearY - nearH, tile - 100, shade);
        } else if (tile == 9) {
            int offset = (nearRight - nearLeft) / 3;
            int pIdx = clampIndex(palmCount(), z);

            if (pIdx < 0) {
                pIdx = 0;
            }
            if (pIdx > palmCount() - 1) {
                pIdx = palmCount() - 1;
            }

            int pWidth = palmWidthOf(pIdx);
            int pHeight = palmHeightOf(pIdx);
            int pX = nearRight + offset - pWidth / 2;
            int pY = nearY - pHeight - nearH;

            if (intersects(pX, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX, pY, pWidth, pHeight);
                g.drawImage(palmImage, pX - palmOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
            int pX2 = nearLeft - offset - pWidth / 2;
            if (intersects(pX2, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX2, pY, pWidth, pHeight);
                g.drawImage(palmImage, pX2 - palmOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tile == 3) {
            int offset = (nearRight - nearLeft) / 3;
            int pIdx = clampIndex(bushCount(), z);

            if (pIdx < 0) {
                pIdx = 0;
            }
            if (pIdx > bushCount() - 1) {
                pIdx = bushCount() - 1;
            }

            int pWidth = bushWidth(pIdx);
            int pHeight = bushHeight(pIdx);
            int pX = nearRight + offset - pWidth / 2;
            int pY = nearY - pHeight - nearH;

            if (intersects(pX, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX, pY, pWidth, pHeight);
                g.drawImage(bushImage, pX - bushOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
            int pX2 = nearLeft - offset - pWidth / 2;
            if (intersects(pX2, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX2, pY, pWidth, pHeight);
                g.drawImage(bushImage, pX2 - bushOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tile == 10) {
            int offset = (nearRight - nearLeft) / 3;
            int pIdx = clampIndex(trafficCount(), z);
            int pWidth = trafficWidthOf(pIdx);
            int pHeight = trafficHeightOf(pIdx);
            int pX = nearRight + offset - pWidth / 2;
            int pY = nearY - pHeight - nearH;
            if (intersects(pX, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX, pY, pWidth, pHeight);
                g.drawImage(trafficLightImage, pX - trafficOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
            int pX2 = nearLeft - offset - pWidth / 2;
            if (intersects(pX2, pY, pWidth, pHeight)) {
                g.setClip(0, 0, 208, 208);
                g.clipRect(pX2, pY, pWidth, pHeight);
                g.drawImage(trafficLightImage, pX2 - trafficOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tile != 1 && tile != 2) {
            if (tile == 8) {
                // Start/finish gate
                int span = nearRight - nearLeft;
                int px1 = nearLeft - span / 6;
                int px2 = nearRight + span / 6;
                g.setClip(0, 0, 208, 208);
                int pHeight = span / 2;
                g.setColor(159 + (shade >> 1), 159 + (shade >> 1), 159 + (shade >> 1));
                g.fillRect(px1 - pHeight / 7, nearY - pHeight - nearH, pHeight / 7, pHeight);
                g.fillRect(px2, nearY - pHeight - nearH, pHeight / 7, pHeight);
                g.fillRect(px1, nearY - pHeight - nearH, px2 - px1, pHeight / 9);
                g.setColor(191 + (shade >> 1), 191 + (shade >> 1), 32 + (shade >> 2));
                g.fillRect(px1 + (px2 - px1) / 6, nearY - pHeight - nearH - pHeight / 20, 4 * (px2 - px1) / 6, pHeight / 6);
            } else if (tile == 14 || tile == 13 || tile == 12) {
                int idx = 1 + clampIndex(boostCount(), z);
                int base = farY;
                // pulseLevel 0..500 lifts the pickup by up to 500 / 10 * 208 / 1280 = 8 pixels.
                int bob = pulseLevel / 10 * 208 / 1280;
                int pX;
                if (tile == 12) {
                    pX = (farLeft * 5 + farRight) / 6;
                } else if (tile == 13) {
                    pX = (farLeft + farRight) / 2;
                } else {
                    pX = (farLeft + farRight * 5) / 6;
                }
                pX -= boostWidthOf(idx) / 2;
                g.setClip(0, 0, 208, 208);
                drawBoostSprite(g, pX, base - boostHeightOf(idx) - farH - bob, idx);
            }
        } else {
            // Taxi lane
            int sep = abs(nearRight - nearLeft);
            int pIdx = clampIndex(taxiCount(), z) + 1;
            int pWidth = taxiWidthOf(pIdx);
            int pHeight = taxiHeightOf(pIdx);
            int pY = (farY + nearY * 2) / 3 - pHeight - nearH;
            for (int i = 0; i < 8; i++) {
                if (i % 2 == 0 && tile == 2 || i % 2 == 1 && tile == 1) {
                    int pX = (nearRight + nearLeft) / 2 + sep * (cloudX[i] >> 7) / 256 - pWidth / 2;
                    if (intersects(pX, pY, pWidth, pHeight)) {
                        g.setClip(0, 0, 208, 208);
                        g.clipRect(pX, pY, pWidth, pHeight);
                        if (i % 2 == 0) {
                            int flipX = pX - (taxiImage.getWidth() - taxiOffsetOf(pIdx) - taxiWidthOf(pIdx));
                            DirectUtils.getDirectGraphics(g).drawImage(taxiImage, flipX, pY, Graphics.TOP | Graphics.LEFT,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            g.drawImage(taxiImage, pX - taxiOffsetOf(pIdx), pY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clips to one frame of the pickup strip and draws the strip shifted left by the frame's
     * offset.
     */
    public void drawBoostSprite(Graphics g, int pX, int pY, int idx) {
        int bcOffset = boostOffsetOf(idx);
        int pWidth = boostWidthOf(idx);
        int pHeight = boostHeightOf(idx);
        g.setClip(0, 0, 208, 208);
        g.clipRect(pX, pY, pWidth, pHeight);
        g.drawImage(boostImage, pX - bcOffset, pY, Graphics.TOP | Graphics.LEFT);
    }

    public int bushCount() {
        return 6;
    }

    /**
     * Bush frame widths and heights from nearest (0) to farthest (5); bushOffsetOf sums the widths
     * before a frame to find its x in the strip.
     */
    public int bushWidth(int i) {
        if (i == 0) {
            return 22;
        }
        if (i == 1) {
            return 16;
        }
        if (i == 2) {
            return 13;
        }
        if (i == 3) {
            return 7;
        }
        if (i == 4) {
            return 5;
        }
        return 3;
    }

    public int bushHeight(int i) {
        if (i == 0) {
            return 26;
        }
        if (i == 1) {
            return 22;
        }
        if (i == 2) {
            return 16;
        }
        if (i == 3) {
            return 10;
        }
        if (i == 4) {
            return 7;
        }
        return 3;
    }

    /**
     * Draws the four pieces using frame 1 of the pickup strip: piece 0 shows the top-left quarter,
     * 1 the top-right, 2 the bottom-left and 3 the bottom-right, matching the offsets they were
     * given when spawned.
     */
    public void drawCarsInRace(Graphics g) {
        // Fragments of a collected boost pickup
        for (int i = 0; i < 4; i++) {
            if (debrisActive[i]) {
                int frame = 1;
                int bcOffset = boostOffsetOf(frame);
                int halfWidth = boostWidthOf(frame) / 2;
                int halfHeight = boostHeightOf(frame) / 2;
                int x = 104 + (debrisX[i] >> 5) - screenXFor(carLane[0] >> 5, 0);
                int y = debrisY[i] >> 5;
                g.setClip(0, 0, 208, 208);

                if (i == 0) {
                    g.clipRect(x, y, halfWidth, halfHeight);
                } else if (i == 1) {
                    g.clipRect(x + halfWidth, y, halfWidth, halfHeight);
                } else if (i == 2) {
                    g.clipRect(x, y + halfHeight, halfWidth, halfHeight);
                } else {
                    g.clipRect(x + halfWidth, y + halfHeight, halfWidth, halfHeight);
                }
                g.drawImage(boostImage, x - bcOffset, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public int bushOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += bushWidth(i);
        }
        return sum02;
    }

    public int palmCount() {
        return 6;
    }

    /**
     * Palm frame sizes from nearest to farthest; palmOffsetOf gives the frame's x in the strip.
     */
    public int palmWidthOf(int i) {
        if (i == 0) {
            return 72;
        }
        if (i == 1) {
            return 52;
        }
        if (i == 2) {
            return 35;
        }
        if (i == 3) {
            return 24;
        }
        if (i == 4) {
            return 16;
        }
        return 9;
    }

    public int palmHeightOf(int i) {
        if (i == 0) {
            return 124;
        }
        if (i == 1) {
            return 87;
        }
        if (i == 2) {
            return 57;
        }
        if (i == 3) {
            return 37;
        }
        if (i == 4) {
            return 25;
        }
        return 16;
    }

    public int palmOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += palmWidthOf(i);
        }
        return sum02;
    }

    public int trafficCount() {
        return 6;
    }

    /**
     * Traffic-light frame sizes from nearest to farthest; trafficOffsetOf gives the frame's x in
     * the strip.
     */
    public int trafficWidthOf(int i) {
        if (i == 0) {
            return 21;
        }
        if (i == 1) {
            return 16;
        }
        if (i == 2) {
            return 11;
        }
        if (i == 3) {
            return 7;
        }
        if (i == 4) {
            return 5;
        }
        return 3;
    }

    public int trafficHeightOf(int i) {
        if (i == 0) {
            return 84;
        }
        if (i == 1) {
            return 64;
        }
        if (i == 2) {
            return 44;
        }
        if (i == 3) {
            return 30;
        }
        if (i == 4) {
            return 19;
        }
        return 10;
    }

    public int trafficOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += trafficWidthOf(i);
        }
        return sum02;
    }

    private int boostCount() {
        return 6;
    }

    /**
     * Pickup frame sizes: frames 0 and 1 are full size (the HUD gauge uses both, fragments and the
     * nearest roadside pickups use 1), frames 2 to 5 shrink with distance, and anything beyond
     * falls back to a 3 by 6 frame.
     */
    private int boostWidthOf(int i) {
        if (i == 0) {
            return 23;
        }
        if (i == 1) {
            return 23;
        }
        if (i == 2) {
            return 19;
        }
        if (i == 3) {
            return 15;
        }
        if (i == 4) {
            return 11;
        }
        if (i == 5) {
            return 6;
        }
        return 3;
    }

    private int boostHeightOf(int i) {
        if (i == 0) {
            return 23;
        }
        if (i == 1) {
            return 23;
        }
        if (i == 2) {
            return 19;
        }
        if (i == 3) {
            return 15;
        }
        if (i == 4) {
            return 11;
        }
        if (i == 5) {
            return 6;
        }
        return 6;
    }

    private int boostOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += boostWidthOf(i);
        }
        return sum02;
    }

    public int taxiCount() {
        return 6;
    }

    /**
     * Taxi frame sizes from nearest to farthest; frame 0 is used for the taxis knocked aside,
     * frames 1 upward for taxis on the road.
     */
    public int taxiWidthOf(int i) {
        if (i == 0) {
            return 71;
        }
        if (i == 1) {
            return 76;
        }
        if (i == 2) {
            return 63;
        }
        if (i == 3) {
            return 50;
        }
        if (i == 4) {
            return 33;
        }
        if (i == 5) {
            return 21;
        }
        return 11;
    }

    public int taxiHeightOf(int i) {
        if (i == 0) {
            return 57;
        }
        if (i == 1) {
            return 36;
        }
        if (i == 2) {
            return 29;
        }
        if (i == 3) {
            return 22;
        }
        if (i == 4) {
            return 14;
        }
        if (i == 5) {
            return 10;
        }
        return 5;
    }

    public int taxiOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += taxiWidthOf(i);
        }

        return sum02;
    }

    /**
     * Rival sprite frame sizes from nearest to farthest, indexed by carSpriteData.
     */
    public int opponentWidthOf(int i) {
        if (i == 0) {
            return 43;
        }
        if (i == 1) {
            return 37;
        }
        if (i == 2) {
            return 30;
        }
        if (i == 3) {
            return 24;
        }
        if (i == 4) {
            return 18;
        }
        if (i == 5) {
            return 12;
        }
        return 8;
    }

    public int opponentHeightOf(int i) {
        if (i == 0) {
            return 31;
        }
        if (i == 1) {
            return 26;
        }
        if (i == 2) {
            return 22;
        }
        if (i == 3) {
            return 17;
        }
        if (i == 4) {
            return 13;
        }
        if (i == 5) {
            return 9;
        }
        return 7;
    }

    public int opponentOffsetOf(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += opponentWidthOf(i);
        }

        return sum02;
    }

    /**
     * Traffic car frame sizes from nearest to farthest; sumWidths gives a frame's x in the strip.
     */
    public int neutralWidthOf(int i) {
        if (i == 0) {
            return 54;
        }
        if (i == 1) {
            return 41;
        }
        if (i == 2) {
            return 31;
        }
        if (i == 3) {
            return 20;
        }
        if (i == 4) {
            return 13;
        }
        return 8;
    }

    public int neutralHeightOf(int i) {
        if (i == 0) {
            return 48;
        }
        if (i == 1) {
            return 36;
        }
        if (i == 2) {
            return 27;
        }
        if (i == 3) {
            return 17;
        }
        if (i == 4) {
            return 11;
        }
        return 7;
    }

    public int sumWidths(int index) {
        int sum02 = 0;

        for (int i = 0; i < index; i++) {
            sum02 += neutralWidthOf(i);
        }
        return sum02;
    }

    /**
     * True when the rectangle overlaps the 208 by 208 screen at all.
     */
    public boolean intersects(int x, int y, int width, int height) {
        return x < 208 && x + width > 0 && y < 208 && y + height > 0;
    }

    /**
     * Draws the rival or replay car anchored at its bottom centre, using the size frame chosen in
     * drawRoad.
     */
    public void drawOpponent(Graphics g, int carIndex) {
        int width = opponentWidthOf(carSpriteData[carIndex]);
        int height = opponentHeightOf(carSpriteData[carIndex]);
        int centerX = carScreenX[carIndex];
        int pY = carScreenY[carIndex] - height;
        int pX = centerX - (width >> 1);

        if (intersects(pX, pY, width, height)) {
            g.setClip(0, 0, 208, 208);
            g.clipRect(pX, pY, width, height);
            g.drawImage(opponentImage, pX - opponentOffsetOf(carSpriteData[carIndex]), pY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a traffic car anchored at its bottom centre, using the size frame chosen in drawRoad.
     */
    public void drawNeutral(Graphics g, int carIndex) {
        int pWidth = neutralWidthOf(carSpriteData[carIndex]);
        int pHeight = neutralHeightOf(carSpriteData[carIndex]);
        int pX = carScreenX[carIndex] - (pWidth >> 1);
        int pY = carScreenY[carIndex] - pHeight;

        if (intersects(pX, pY, pWidth, pHeight)) {
            g.setClip(0, 0, 208, 208);
            g.clipRect(pX, pY, pWidth, pHeight);
            g.drawImage(neutralCarImage, pX - sumWidths(carSpriteData[carIndex]), pY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Perspective x: the offset from the player's lane (carLane >> 5) is scaled by 24 / (z / 22 +
     * 24) and centred at 104. Example: an offset of 512 gives 104 + 130 = 234 at z 0 and 104 + 65
     * = 169 at z 528.
     */
    public int screenXFor(int px, int z) {
        return 260 * 24 * (px - (carLane[0] >> 5)) / (z / 22 + 24) / 1024 + 104;
    }

    /**
     * Screen height of a road elevation at depth z, with the same 24 / (z / 22 + 24) factor as
     * screenXFor.
     */
    public int screenHeightFor(int z, int ht) {
        return (208 - backgroundBottom) * 24 * ht / (z / 22 + 24) / 256;
    }

    /**
     * Ramp height in pixels: the difference of the two terms is about a quarter of the road area
     * height at depth 0, shrinking with distance.
     */
    public int roadWidthAt(int z) {
        int wn = 256;
        int range = 208 - backgroundBottom;
        return range * 24 * 256 / (z / 22 + 24) / 256 - range * 24 * 192 / (z / 22 + 24) / 256;
    }

    /**
     * Screen y of depth z: the screen bottom (208) at z 0, halfway to backgroundBottom at z 528
     * and approaching backgroundBottom far away.
     */
    public int perspectiveY(int z) {
        return (208 - backgroundBottom) * 24 * 256 / (z / 22 + 24) / 256 + backgroundBottom;
    }

    /**
     * Maps depth to a sprite size frame with 2 * max * d / (4000 + d), clamped to 0..max-1.
     * Example with six frames: d 500 gives 1, d 2000 gives 4, d 4000 gives 6 clamped to 5.
     */
    public int clampIndex(int maxIndex, int distance) {
        int s = maxIndex * 2 * distance / (4000 + distance);
        if (s < 0) {
            s = 0;
        }
        if (s > maxIndex - 1) {
            s = maxIndex - 1;
        }
        return s;
    }

    /**
     * Weighted mean of two headings along the shorter way round; weights w1 and w2 are expected to
     * add up to 128. Example: 46000 and 100 at equal weights average 46090, wrapped to 10, which
     * lies between -80 and 100.
     */
    public int blendAngle(int current, int target, int w1, int w2) {
        if (current < 0) {
            current += 46080;
        }
        if (target < 0) {
            target += 46080;
        }
        if (current < target && target - current > 23040) {
            current += 46080;
        }
        if (current > target && current - target > 23040) {
            target += 46080;
        }

        return ((current * w1 + target * w2 >> 7) + 92160) % 46080;
    }

    /**
     * Returns the ramp code stored for the segment, or 0 when none is; a linear search that stops
     * at the first match.
     */
    public int ghostSpeedAt(int position) {
        int head;
        for (head = 0; head < obstacleCount && obstacles[head * 2] != position; head++) ;
        if (head == obstacleCount) {
            return 0;
        }
        return obstacles[head * 2 + 1];
    }

    /**
     * Projects the road ahead of the player. The camera heading is blended between the previous
     * and the current segment by the position within the segment, and the start point is set back
     * by that fraction, so the view turns and moves smoothly. Up to 23 segments are walked
     * forward, each stepping by its heading and elevation relative to the camera, stopping early
     * when a segment turns back toward the viewer. Each segment's screen geometry is stored for
     * drawRace, other cars on it are placed, and the highest road y becomes horizonY.
     */
    public void drawRoad(Graphics g) {
        int slot = (carPos[0] >> 7) % trackLength;
        int prev = (slot - 1 + trackLength) % trackLength;
        int next = (slot + 1) % trackLength;
        int next2 = (slot + 2) % trackLength;
        int scale = carPos[0] - (slot << 7);
        int drift = 128 - scale;
        int horizonCheck = 208;
        int segmentCount = 23;

        int zOffset = blendAngle(roadHeights[prev], roadHeights[slot], drift, scale);
        int ang = roadHeights[slot] - zOffset;
        int x = -(scale * sinScaled(ang) >> 6) >> 7;
        int z = -(scale * cosScaled(ang) >> 6) >> 7;
        int restX = sinScaled(ang) * drift >> 7 >> 6;
        int dz = cosScaled(ang) * drift >> 7 >> 6;
        int restHeight = drift * (roadSmooth[next] - roadSmooth[slot]) >> 7;
        int halfWidth = 512;
        int height = -scale * (roadSmooth[next] - roadSmooth[slot]) >> 7;

        // Half the difference between the projected heights ahead of and behind the player lifts
        // or lowers the player's car with the slope.
        cameraOffset = ((screenHeightFor(0, drift * roadSmooth[next] + scale * roadSmooth[next2]) >> 7)
                - (screenHeightFor(0, scale * roadSmooth[next] + drift * roadSmooth[slot]) >> 7)) / 2;

        for (int i = 1; i < 4; i++) {
            if (carKinds[i] != 4) {
                carVisible[i] = false;
            }
        }

        // Scrolls the background by the player's lane and the camera heading; a full turn moves it
        // 46080 / 11520 = 4 image widths, then the offset is wrapped into one image width.
        backgroundOffset = 208 - (carLane[0] >> 11) - (zOffset + 184320) % 46080 * backgroundImage.getWidth() / 11520;
        backgroundOffset = (backgroundOffset + 2 * backgroundImage.getWidth()) % backgroundImage.getWidth();

        for (int n = 0; n < segmentCount && dz >= 0; n++) {
            int nearHeight = screenHeightFor(z, height);
            int nearLeft = screenXFor(x - halfWidth, z);
            int nearY = perspectiveY(z);
            int nearRight = screenXFor(x + halfWidth, z);
            int nearRightY = nearY;
            int segTurn = roadHeights[slot] - zOffset;
            if (n == segmentCount - 1) {
                int lastDx = sinScaled(segTurn) * scale >> 7 >> 6;
                int lastDz = cosScaled(segTurn) * scale >> 7 >> 6;
                int lastDh = (roadSmooth[next] - roadSmooth[slot]) * scale >> 7;
            }
            int dx = sinScaled(segTurn) >> 6;
            dz = cosScaled(segTurn) >> 6;
            int dh = roadSmooth[next] - roadSmooth[slot];
            int rampHeight = roadWidthAt(z);
            int farLevel = height + dh;
            z += dz;
            x += dx;
            int farLeft = screenXFor(x - halfWidth, z);
            int farY = perspectiveY(z);
            int farRight = screenXFor(x + halfWidth, z);
            int farRightY = nearY;
            int farHeight = screenHeightFor(z, farLevel);
            int laneFlag = 0;
            if (roadTiles[slot] == 1 || roadTiles[slot] == 2) {
                laneFlag = 1;
            }
            if (n >= 0 && n < 23) {
                storeSprite(n, farLeft, farY, farRight, farRightY, nearLeft, nearY, nearRight, nearRightY,
                        slot, farHeight, nearHeight, farY - farHeight < horizonCheck, ghostSpeedAt(slot),
                        rampHeight, laneFlag);
            }

            for (int c = 1; c < 4; c++) {
                if (carKinds[c] != 4) {
                    int full = 128;
                    int offset = carPos[c] - (slot << 7);
                    if (offset >= 0 && offset < 128) {
                        // Maps the lane from -16384..16384 onto the left..right road edge at both
                        // ends of the segment; lane 0 lands halfway between the edges.
                        int lxf = farLeft * (16384 - carLane[c]) + farRight * (16384 + carLane[c]) >> 15;
                        int lxn = nearLeft * (16384 - carLane[c]) + nearRight * (16384 + carLane[c]) >> 15;
                        int ly = farY * scale + nearY * drift >> 7;
                        int dp = (n << 7) - scale;
                        // Size frame roadScale() * depth / 1536 (depth 768 gives 2), recomputed
                        // only after the depth has moved more than 200 since the last choice, and
                        // capped below roadScale().
                        if (dp > spriteLastPos[c] + 200 || dp < spriteLastPos[c] - 200) {
                            carSpriteData[c] = roadScale() * ((n << 7) - scale) / 1536;
                            spriteLastPos[c] = dp;
                        }
                        if (carSpriteData[c] >= roadScale()) {
                            carSpriteData[c] = roadScale() - 1;
                        }
                        carVisible[c] = true;
                        carScreenX[c] = lxf * offset + lxn * (full - offset) >> 7;
                        // Lifts the sprite by the road height at its position plus half the
                        // projected jump height.
                        int lift = (farHeight * offset + nearHeight * (full - offset) >> 7)
                                + (screenHeightFor((n << 7) + drift << 3, carLateral[c]) >> 1);
                        carScreenY[c] = (farY * offset + nearY * (full - offset) >> 7) - lift;
                        carSegment[c] = n;
                    }
                }
            }

            if (n > 0 && n < 23) {
                segZ[n] = z;
                segFarLeft[n] = farLeft;
                segFarRight[n] = farRight;
                segNearLeft[n] = nearLeft;
                segNearRight[n] = nearRight;
                segFarY[n] = farY;
                segNearY[n] = nearY;
                segFarH[n] = farHeight;
                segNearH[n] = nearHeight;
                // A far edge below the highest road drawn so far is hidden behind a nearer hill,
                // so the segment gets no scenery.
                if (farY - farHeight > horizonCheck) {
                    segTile[n] = 0;
                } else {
                    segTile[n] = roadTiles[slot];
                }
            }

            slot = (slot + 1) % trackLength;
            next = (next + 1) % trackLength;
            if (farY - farHeight < horizonCheck) {
                horizonCheck = farY - farHeight;
            }
            height = farLevel;
            maxSegment = n;
        }

        horizonY = horizonCheck;
        g.setClip(0, 0, 208, 208);

        switch (track) {
            case 1:
                g.setColor(168, 150, 107);
                break;
            case 2:
                g.setColor(99, 102, 52);
                break;
            default:
                break;
        }

        // Ground colour fills from the horizon (or backgroundBottom if the road stays below it) to
        // the screen bottom; drawSky then covers everything above.
        if (horizonY > backgroundBottom) {
            g.fillRect(0, backgroundBottom, 208, 208 - backgroundBottom);
        } else {
            g.fillRect(0, horizonY, 208, 208 - horizonY);
        }
    }

    /**
     * Number of size frames used for rival and traffic sprites.
     */
    public int roadScale() {
        return 5;
    }

    /**
     * Draws each streak as a diagonal line whose length and brightness grow with its speed;
     * brightness 3 to 5 times 48 gives greys from 144 to 240.
     */
    public void drawRain(Graphics g) {
        g.setClip(0, 0, 208, 208);

        for (int i = 0; i < 16; i++) {
            int pX = ((particleX[i] >> 7) - 0 + 208) % 208;
            int pY = particleY[i] >> 7;
            int speed = particleSpeed[i];
            g.setColor(speed * 48, speed * 48, speed * 48);
            g.drawLine(pX, pY, pX - (208 * speed >> 7), pY + (208 * speed >> 7));
        }
    }

    /**
     * Draws each live puff at the car's position plus its offset; compY is used as a horizontal
     * shift. A puff uses frame 0 while its life is above 512 and frame 1 after that, and frames 2
     * and 3 while boosting.
     */
    public void drawSmoke(Graphics g, int carX, int carY, int compY) {
        int spriteWidth = carImage.getWidth() / 7;

        for (int i = 0; i < 3; i++) {
            if (smokeLife[i] > 0) {
                int idx;
                if (smokeLife[i] > 512) {
                    idx = 0;
                } else {
                    idx = 1;
                }
                if (boostActive) {
                    idx += 2;
                }
                int pWidth = carWidthOf(idx);
                int pHeight = carHeightOf(idx);
                int pOff = carOffsetOf(idx);
                int pX = carX - pWidth / 2 + (compY + smokeX[i]);
                int pY = carY - pHeight / 2 - smokeY[i];

                g.setClip(0, 0, 208, 208);
                g.clipRect(pX, pY, pWidth, pHeight);
                g.drawImage(smokeImage, pX - pOff, pY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the player's car at a fixed screen x: the shadow stays on the road while the car is
     * lifted by cameraOffset and by its jump height (20 pixels per 1500 units). One of seven strip
     * frames is chosen by steering, with thresholds at plus or minus 150, 300 and 450 and frame 3
     * for straight. Smoke follows the car and shifts with the frame.
     */
    public void drawPlayerCar(Graphics g) {
        int spriteHeight = carImage.getHeight();
        int spriteWidth = carImage.getWidth() / 7;
        int carX = (208 - spriteWidth) / 2;
        int carY = 208 - 9 * spriteHeight / 10 - cameraOffset;
        int compY = 20 * carLateral[0] / 1500;

        g.setClip(0, 0, 208, 208);
        g.drawImage(carShadow, carX, carY + 2 * spriteHeight / 3, Graphics.TOP | Graphics.LEFT);

        carY -= compY;

        int steerAdd;
        if (carSteer[0] < -450) {
            steerAdd = 0;
        } else if (carSteer[0] < -300) {
            steerAdd = 1;
        } else if (carSteer[0] < -150) {
            steerAdd = 2;
        } else if (carSteer[0] < 150) {
            steerAdd = 3;
        } else if (carSteer[0] < 300) {
            steerAdd = 4;
        } else if (carSteer[0] < 450) {
            steerAdd = 5;
        } else {
            steerAdd = 6;
        }

        g.setClip(0, 0, 208, 208);
        g.clipRect(carX, carY, spriteWidth, spriteHeight);
        g.drawImage(carImage, carX - spriteWidth * steerAdd, carY, Graphics.TOP | Graphics.LEFT);
        drawSmoke(g, carX + spriteWidth / 2, 208 - compY, spriteWidth * (2 - steerAdd) / 8);
    }

    /**
     * Shows the speed bar as v pixels revealed from its right edge, v = (width + 2) * speed /
     * speedBarMax capped at the width. Example: a 60-pixel bar at half of speedBarMax shows 31
     * pixels.
     */
    public void drawSpeedBar(Graphics g) {
        int w = speedBarImage.getWidth();
        int h = speedBarImage.getHeight();
        int v = (w + 2) * carSpeed[0] / speedBarMax;
        int x = 206 - w;
        int y = curveScale + 4;
        if (v > w) {
            v = w;
        }
        abs(v - speedBarPrev);
        g.setClip(0, 0, 208, 208);
        g.clipRect(x + w - v, y, v, h);
        g.drawImage(speedBarImage, x, y, Graphics.TOP | Graphics.LEFT);
        speedBarPrev = v;
    }

    public void drawOverlay(Graphics g) {
        drawCountdown(g);
    }

    /**
     * Shows countdown frame 3, 2 and 1 during the second, third and fourth second of status 0, and
     * frame 0 while raceTimer is below 1000 in the first second of racing. Each frame rises from 6
     * pixels below to 6 above the centre over its second. After that second countdownVisible is
     * cleared.
     */
    public void drawCountdown(Graphics g) {
        if (!countdownVisible) {
            return;
        }

        if (raceStatus == 0 && raceTimer >= 1000 || raceStatus == 1 && raceTimer < 1000) {
            int idx = 0;

            if (raceTimer >= 1000 && raceTimer < 2000) {
                idx = 3;
            } else if (raceTimer >= 2000 && raceTimer < 3000) {
                idx = 2;
            } else if (raceTimer >= 3000 && raceTimer < 4000) {
                idx = 1;
            }

            int width = menuWidthOf(idx);
            int compY = 208 * (raceTimer % 1000) / 1000 / 16;
            compY -= 6;
            int pHeight = menuHeightOf(idx);
            int pOff = menuOffsetOf(idx);
            int x = 208 - width >> 1;
            int y = (208 - pHeight >> 1) - compY;

            g.setClip(0, 0, 208, 208);
            g.clipRect(x, y, width, pHeight);
            g.drawImage(countdownImage, x - pOff, y, Graphics.TOP | Graphics.LEFT);
        } else if (raceStatus == 1 && raceTimer >= 1000) {
            countdownVisible = false;
        }
    }

    /**
     * Draws the minimap profile as a white polyline across graphWidth pixels. Each car's marker
     * sits at the first sample whose track distance reaches the car's total distance (laps times
     * length plus segment), or the last sample if none does. The player's marker frame is the
     * current player's colour; the rival's is frame 2 in mode 2 and the other colour otherwise.
     * Small ticks mark both ends.
     */
    public void drawMinimap(Graphics g, int x, int y) {
        int rX = 0;
        int rY = 0;
        int cX = 0;
        int cY = 0;

        int w = mapMarkerImage.getWidth() / 3;
        int h = mapMarkerImage.getHeight();

        int px = x;
        int py = y + curveOffsets[0];
        boolean first = false;
        boolean second = carKinds[1] == 4;

        g.setClip(0, 0, 208, 208);

        for (int i = 1; i < curveSamples; i++) {
            int trackZ = trackLength * i / (curveSamples - 1);
            int cx = x + graphWidth * i / (curveSamples - 1);
            int cy = y + curveOffsets[i];
            g.setColor(255, 255, 255);
            g.drawLine(px, py, cx, cy);

            if (!first && (trackZ >= carLaps[0] * trackLength + (carPos[0] >> 7) || i == curveSamples - 1)) {
                rY = cy - h / 2;
                rX = cx - w / 2;
                first = true;
            }
            if (!second && (trackZ >= carLaps[1] * trackLength + (carPos[1] >> 7) || i == curveSamples - 1)) {
                cY = cy - h / 2;
                cX = cx - w / 2;
                second = true;
            }
            px = cx;
            py = cy;
        }

        int marker;
        if (carChoice[lap - 1] == 0) {
            marker = 0;
        } else {
            marker = 1;
        }

        g.clipRect(rX, rY, w, h);
        g.drawImage(mapMarkerImage, rX - marker * w, rY, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 208, 208);

        if (carKinds[1] != 4) {
            int tc;
            if (mode == 2) {
                tc = 2;
            } else if (carChoice[lap % 2] == 0) {
                tc = 0;
            } else {
                tc = 1;
            }

            g.clipRect(cX, cY, w, h);
            g.drawImage(mapMarkerImage, cX - tc * w, cY, Graphics.TOP | Graphics.LEFT);
        }

        g.fillRect(x, y + curveOffsets[0] - 1, 1, 3);
        g.fillRect(x + graphWidth, y + curveOffsets[curveSamples - 1] - 1, 1, 3);
    }

    /**
     * Pickup gauge: the lower v rows come from frame 1 of the pickup strip and the rest from frame
     * 0, with v = boostRemaining * height / 5000, so the frame-1 part shrinks as the boost runs
     * out.
     */
    public void drawBoostBar(Graphics g) {
        int w = boostWidthOf(0);
        int h = boostHeightOf(0);
        int v = boostRemaining * h / 5000;
        int x = (208 - w) / 2;
        int y = 2;
        g.setClip(0, 0, 208, 208);
        g.clipRect(x, y, w, h - v);
        g.drawImage(boostImage, x, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 208, 208);
        g.clipRect(x, y + h - v, w, v);
        g.drawImage(boostImage, x - w, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * HUD drawn over the race picture: speed bar, boost gauge, clock, minimap and blinking
     * message.
     */
    public void drawHud(Graphics g) {
        drawSpeedBar(g);
        drawBoostBar(g);
        drawClock(g, minutes, seconds);
        drawMinimap(g, 208 - graphWidth - 5, 1);
        drawMessage(g);
        clockDirty = false;
    }

    /**
     * Paints a race frame. drawRoad must run first because it fills the segment tables, car screen
     * data and horizon that the rest reads. Segments and their scenery are painted from the
     * farthest back to the nearest, each followed by the cars standing on it, so nearer road
     * covers farther cars. Then come flying taxis, the player's car, rain, the countdown and the
     * HUD.
     */
    public synchronized void drawRace(Graphics g) {
        drawRoad(g);
        drawSky(g);
        drawCarsInRace(g);

        for (int n = maxSegment; n >= 0; n--) {
            drawSpriteRecord(g, n);
            if (n > 0) {
                drawObject(g, segFarLeft[n], segFarRight[n], segNearLeft[n], segNearRight[n], segFarY[n],
                        segNearY[n], segTile[n], segFarH[n], segNearH[n], segZ[n]);
            }

            for (int i = 1; i < 4; i++) {
                if (carKinds[i] != 4 && carVisible[i] && carSegment[i] == n) {
                    if (carKinds[i] != 1 && carKinds[i] != 3) {
                        drawNeutral(g, i);
                    } else {
                        drawOpponent(g, i);
                    }
                }
            }
        }

        drawSparks(g);
        drawPlayerCar(g);

        for (int i = 1; i < 4; i++) {
            if (carKinds[i] != 4 && carVisible[i] && carSegment[i] == -1) {
                if (carKinds[i] != 1 && carKinds[i] != 3) {
                    drawNeutral(g, i);
                } else {
                    drawOpponent(g, i);
                }
            }
        }

        if (particlesActive) {
            drawRain(g);
        }

        drawOverlay(g);
        drawHud(g);

        // Paused: soft key labels
        if (raceStatus == 3) {
            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            String strCont = Strings.getString(14);
            Font font = textFont;
            int fontHeight = font.getHeight();
            int y = getHeight() - fontHeight - 1;
            g.setFont(font);
            g.setClip(0, y, 208, fontHeight);
            drawCentered(g, strCont, y, textStyles[0]);
            String strBack = Strings.getString(34);
            // The second label is right-aligned with a 1-pixel margin at the bottom of the screen.
            drawStringAt(g, strBack, 208 - g.getFont().stringWidth(strBack) - 1, y, textStyles[0]);
        }
    }

    /**
     * Shows the active message in the first half of each blink second, 52 pixels from the top.
     */
    public void drawMessage(Graphics g) {
        if (messageTimer > 0 && blinkTimer < 500) {
            g.setClip(0, 0, 208, 208);
            drawText(g, 52, true);
        }
    }

    /**
     * Draws m:ss right to left from a strip of 11 glyphs, each cell first filled with the sky
     * colour so the previous digits disappear. The separator glyph is drawn 2 pixels to the right,
     * and the minutes cell follows after only two thirds of a glyph width. Minutes above 9 show as
     * 9:59.
     */
    public void drawClock(Graphics g, int displayMinutes, int displaySeconds) {
        int sx = numberImage.getWidth() / 11;
        int sy = numberImage.getHeight();
        int px = 1 + sx * 4;
        int py = 1;
        int[] digits = new int[4];
        int redraw = !clockDirty && shownMinutes == displayMinutes && shownSeconds == displaySeconds ? 0 : 1;
        if (displayMinutes > 9) {
            displayMinutes = 9;
            displaySeconds = 59;
        }
        digits[3] = displaySeconds % 10;
        digits[2] = displaySeconds / 10;
        digits[1] = 10;
        digits[0] = displayMinutes;

        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                px -= 2 * sx / 3;
            } else {
                px -= sx;
            }
            g.setClip(0, 0, 208, 208);
            g.clipRect(px, py, sx, sy);
            setBackgroundColor(g);
            g.fillRect(px, py, sx, sy);
            if (i == 2) {
                g.drawImage(numberImage, px - digits[3 - i] * sx + 2, py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(numberImage, px - digits[3 - i] * sx, py, Graphics.TOP | Graphics.LEFT);
            }
        }

        shownMinutes = displayMinutes;
        shownSeconds = displaySeconds;
    }

    public void setTextColor(Graphics g, int style) {
        switch (style) {
            case 0:
                g.setColor(TEXT_COLOR00);
                break;
            case 1:
                g.setColor(TEXT_COLOR01);
                break;
            case 2:
                g.setColor(TEXT_COLOR02);
                break;
            case 3:
                g.setColor(TEXT_COLOR03);
                break;
            case 4:
                g.setColor(TEXT_COLOR04);
                break;
            default:
                break;
        }
    }

    /**
     * Centres on the 208-pixel width; a string wider than the screen gets a negative x, which
     * drawShadowText moves back to 0.
     */
    public void drawCentered(Graphics g, String str, int y, int style) {
        drawStringAt(g, str, (208 - g.getFont().stringWidth(str)) / 2, y, style);
    }

    /**
     * The small font gets a drop shadow; other sizes are drawn plain in the style colour.
     */
    public void drawStringAt(Graphics g, String str, int x, int y, int style) {
        if (g.getFont().getSize() == Font.SIZE_SMALL) {
            drawShadowText(g, str, x, y, style);
        } else {
            setTextColor(g, style);
            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 2-pixel black shadow to the right and then the text in its colour. A string
     * overflowing the right edge switches to the small bold font, and if it still overflows
     * nothing is drawn.
     */
    public void drawShadowText(Graphics g, String str, int x, int y, int style) {
        boolean hidden = false;
        if (x < 0) {
            x = 0;
        }

        if (x + g.getFont().stringWidth(str) > 208) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (x + g.getFont().stringWidth(str) > 208) {
                hidden = true;
            }
        }

        if (!hidden) {
            g.setColor(TEXT_COLOR01);
            g.drawString(str, x + 2, y, Graphics.TOP | Graphics.LEFT);
            setTextColor(g, style);
            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Results screen: the winner's car from the menu car strip, a headline and the wrapped result
     * lines below. In mode 1 the player's car is shown and the headline depends on whether the
     * player was faster; in mode 2 the faster player's car and number are shown, with ties going
     * to player 1.
     */
    public void drawResults(Graphics g) {
        int height = menuHeightSel(0);
        int startY = 2;
        int carX = (208 - menuCarWidthOf(0)) / 2;

        g.setClip(0, 0, canvasWidth, canvasHeight);
        drawMenuBackground(g);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int drawX;
        if (mode == 1) {
            g.clipRect(carX, startY, menuCarWidthOf(carChoice[0]), height);
            drawX = carX - menuOffsetRight(carChoice[0]);
        } else if (lapTimes[0] <= lapTimes[1]) {
            g.clipRect(carX, startY, menuCarWidthOf(carChoice[0]), height);
            drawX = carX - menuOffsetRight(carChoice[0]);
        } else {
            g.clipRect(carX, startY, menuCarWidthOf(carChoice[1]), height);
            drawX = carX - menuOffsetRight(carChoice[1]);
        }

        g.drawImage(menuCarImage, drawX, startY, Graphics.TOP | Graphics.LEFT);

        int centerY = startY + menuCarImage.getHeight() + 2;

        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (mode == 1) {
            if (lapTimes[0] <= lapTimes[1]) {
                drawCentered(g, Strings.getString(32), centerY, 4);
            } else {
                drawCentered(g, Strings.getString(31), centerY, 4);
            }
        } else if (lapTimes[0] <= lapTimes[1]) {
            drawCentered(g, Strings.getString(21, new String[]{"1"}), centerY, 4);
        } else {
            drawCentered(g, Strings.getString(21, new String[]{"2"}), centerY, 4);
        }

        int y = centerY + 8 + g.getFont().getHeight();

        g.setClip(0, 0, canvasWidth, canvasHeight);
        drawText(g, y, true);
    }

    /**
     * Loading bar 124 pixels wide near the screen bottom, filled by loadProgress percent.
     */
    public void drawLoadingBar(Graphics g) {
        int width = 124;
        int height = 13;
        int x = (208 - width) / 2;
        int y = 208 - 2 * height;

        g.setClip(0, 0, 208, 208);
        g.setColor(0xA4DAFF);
        g.fillRect(x + 1, y + 1, loadProgress * width / 100, height);
        g.setColor(0x80C0FF);
        g.drawRect(x, y, width + 1, height + 1);
    }

    /**
     * White screen with the menu background image centred 20 pixels from the top.
     */
    public void drawMenuBackground(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 208, 208);
        g.drawImage(menuBackground, (208 - menuBackground.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the loading screen. Before results it is blank with the bar; before a race it shows
     * both players' cars facing each other (each strip frame mirrored as needed), two captions and
     * the bar.
     */
    public void drawMainMenu(Graphics g) {
        if (fadeTarget != RACE) {
            g.setClip(0, 0, 208, 208);
            int carX = 10;
            int carY = menuBackground.getHeight() + 20 - menuCarImage.getHeight();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 208, 208);
            repaintNeeded = false;
            drawLoadingBar(g);
        } else {
            int width02 = menuCarWidthOf(carChoice[0]);
            int height02 = menuHeightSel(carChoice[0]);
            int carX = 10;
            int carY = menuBackground.getHeight() + 20 - menuCarImage.getHeight();
            g.setClip(0, 0, 208, 208);
            drawMenuBackground(g);

            g.setClip(0, 0, 208, 208);
            g.clipRect(carX, carY, width02, height02);
            if (carChoice[0] == 1) {
                DirectUtils.getDirectGraphics(g).drawImage(menuCarImage, carX, carY, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(menuCarImage, carX, carY, Graphics.TOP | Graphics.LEFT);
            }

            int width03 = menuCarWidthOf(carChoice[1]);
            int carX2 = 208 - carX - width03;
            g.setClip(0, 0, 208, 208);
            g.clipRect(carX2, carY, width03, height02);
            if (carChoice[1] == 0) {
                // After flipping, frame 0 lies past frame 1's 65 pixels, so the image is shifted
                // left by that width to bring frame 0 into the clip.
                int flipX = carX2 - menuCarWidthOf(1);
                DirectUtils.getDirectGraphics(g).drawImage(menuCarImage, flipX, carY, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(menuCarImage, carX2 - menuOffsetRight(carChoice[1]), carY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 208, 208);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            drawCentered(g, Strings.getString(29), carY + menuCarImage.getHeight() / 4, 0);
            drawCentered(g, Strings.getString(22), 20 + menuBackground.getHeight() + 10, 4);

            repaintNeeded = false;
            drawLoadingBar(g);
        }
    }

    /**
     * Menu states re-show their List on each paint; the others draw the loading, race or results
     * screen.
     */
    public synchronized void paintState(Graphics g) {
        switch (state) {
            case BUILDING_ROAD:
                drawMainMenu(g);
                break;
            case RACE:
                drawRace(g);
                break;
            case RESULTS:
                drawResults(g);
                break;
            case MAIN_MENU:
                showMenuList(0);
                break;
            case MODE_MENU:
                showMenuList(2);
                break;
            case CAR_MENU:
                showMenuList(3);
                break;
            case PLAYER_MENU:
                showMenuList(4);
                break;
            default:
                break;
        }
    }

    public void showMenuList(int i) {
        Display.getDisplay(midlet).setCurrent(menus[i]);
    }

    /**
     * The menu car strip holds two frames, 58 and 65 pixels wide; menuOffsetRight gives a frame's
     * x in the strip.
     */
    public int menuCarWidthOf(int i) {
        if (i == 0) {
            return 58;
        }
        return 65;
    }

    public int menuHeightSel(int i) {
        return 77;
    }

    public int menuOffsetRight(int i) {
        if (i == 1) {
            return menuCarWidthOf(0);
        }
        return 0;
    }

    public boolean isQuitRequested() {
        return quitRequested;
    }

    /**
     * One frame of the game loop: unless paused, measure the elapsed time, smooth it, update with
     * the averaged step and repaint synchronously when the canvas is on screen. Exceptions are
     * swallowed so one failing frame does not stop the loop.
     */
    public void tickFrame() {
        try {
            if (!paused) {
                long now = System.currentTimeMillis();
                recordFrameTime((int) (now - lastFrameTime));
                lastFrameTime = now;

                update(frameTime, frameSum);
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            }
            Thread.yield();
        } catch (Exception e) {
        }
    }

    /**
     * Coming back on screen after a pause restores input, timing and, when saved, the race.
     */
    public void showNotify() {
        if (paused) {
            resumeFromPause();
        }
    }

    /**
     * Being hidden during loading or a race saves the game, pauses the loop and requests quit.
     */
    public void hideNotify() {
        if ((state == BUILDING_ROAD || state == RACE) && !paused) {
            resumeGame();
            quitRequested = true;
        }
    }
}
