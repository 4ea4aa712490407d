/*
 * Runs a tile-based golf game as a state machine: updateGame advances gameState each tick through
 * menus, loading, tee countdown, fairway play, putting, penalties, the overview map and
 * scorecards, while paintGame composes each frame into a centred off-screen image and the key and
 * command handlers change state in between. Holes come from resource files parsed into a fairway
 * map and a green map. updatePlay moves the ball, golfer and view, and keeps a wrap-around scroll
 * buffer current by repainting only the tile rows and columns that newly come into view. World and
 * view positions share one fixed-point scale, pixels shifted left by 6, so most conversions are
 * shifts by 6 or more. Saving goes through writeState, whose field order readState must mirror;
 * readState fills the saved fields, applyRestoredState copies them into the live game, ball and
 * swing meter, and unlock flags outlive the per-hole resets done by initAll.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class GolfMidlet extends NGameMidlet implements CommandListener {

    /**
     * Fill colour for tiles whose image byte is negative and the background of text screens;
     * initAll reassigns it from getIntProperty("golf.grass"), passing this value as the fallback
     * argument.
     */
    static int grassColor = 0x60c060;
    // string ids of the course names
    static final int[] courseNameIds = { 30, 31, 32 };

    /**
     * Club distances shown while the ball lies on the tee.
     */
    static final int[] clubDistTee = { 260, 240, 200, 187, 180, 173, 165,
            158, 149, 138, 128, 95, 33 };

    /**
     * Club distances shown for ball states 1, 6 and 7.
     */
    static final int[] clubDistRough = { 200, 170, 150, 131, 126, 121, 115,
            110, 104, 96, 89, 66, 33 };

    /**
     * Club distances shown for ball states 2 and 5.
     */
    static final int[] clubDistSand = { 75, 65, 55, 131, 126, 121, 115, 110,
            104, 96, 89, 66, 23 };

    /**
     * Club distances shown for ball states 3 and 4.
     */
    static final int[] clubDistHazard = { 55, 45, 35, 111, 106, 101, 95, 90,
            84, 76, 69, 66, 13 };

    /**
     * Handed to Resources.tileFlags by every initAll call; its 35 entries are not read anywhere
     * else in this class.
     */
    static final int[] tileFlagTable = { 0x09, 0x08, 0x00, 0x0f, 0x0f, 0x00,
            0x00, 0x01, 0x0f, 0x00, 0x0f, 0x0f, 0x00, 0x00, 0x06, 0x04, 0x00,
            0x0a, 0x0f, 0x0f, 0x00, 0x00, 0x00, 0x0f, 0x0f, 0x00, 0x00, 0x00,
            0x00, 0x0f, 0x0f, 0x0f, 0x0f, 0x0f, 0x0f };
    /**
     * Created lazily by showScoreCard and compared by identity in commandAction, where it moves
     * the game to state 107 and drops scoreCardForm.
     */
    protected Command continueCommand = null;
    /**
     * Built once by showScoreCard and reused for every hole; commandAction nulls it after the
     * continue command, so the next card builds a fresh form.
     */
    protected Form scoreCardForm = null;
    /**
     * Holds the single StringItem whose text is the whole multi-line scorecard.
     */
    protected StringItem[] scoreItems = null;
    // ****************
    // * Rendering Vars
    // ****************
    Image scrollImage;
    Graphics scrollGraphics;
    int scrollY;
    int scrollX;
    /**
     * Points at the fairway map during normal play and at greenMap once initGreen has run; every
     * tile lookup goes through this reference.
     */
    TileMap currentMap;
    TileMap greenMap;
    /**
     * Built from the green map in initLevel and used only while putting to draw contours over the
     * tiles.
     */
    CourseRenderer courseRenderer;
    /**
     * Pixel size of a map tile: 16 on the fairway, 32 on the putting green and 2 in the overview
     * map; colsPerScreen and rowsPerScreen are recomputed right after each change.
     */
    public int tileWidth;
    public int tileHeight;
    public int colsPerScreen;
    public int rowsPerScreen;
    /**
     * Tile of the fairway object of type 101, which initGreen lines up with the green's own corner
     * marker to carry the ball over.
     */
    public int fairwayGreenCol;
    public int fairwayGreenRow;
    /**
     * Top-left of the view in the same fixed-point units as ball positions, pixels shifted left by
     * 6; scrollRow and scrollCol are these divided down to tile indices.
     */
    int vertPos;
    int horizPos;
    int scrollRow;
    int scrollCol;
    /**
     * Largest view origin in fixed point; updatePlay clamps panning to 0 up to these values.
     */
    int maxVertPos;
    int maxHorizPos;
    /**
     * Largest ball coordinate in fixed point; the matching lower bound is the literal 2752, which
     * is 43 pixels shifted left by 6, so the ball is kept 43 pixels inside every edge.
     */
    int maxBallX;
    int maxBallY;
    // ****************
    // * Hole Vars
    // ****************
    int holeCol;
    /**
     * Tile of the hole, found by scanning the tile layers for 106 on the fairway and 22 on the
     * green.
     */
    int holeRow;
    /**
     * windDirection keeps the top 3 bits of a random int, 0 to 7, and picks the wind arrow frame;
     * windSpeed keeps the top 5 bits, 0 to 31, and the HUD shows it halved.
     */
    int windDirection;
    int windSpeed;
    Font windFont;
    Font flagFont;
    Font clubFont;
    Font textFont;
    /**
     * Index 0 to 12 into the distance tables and clubLabelIndex; 0 to 2 draw a wood icon, 3 to 11
     * an iron and 12 the putter.
     */
    int selectedClub;
    // string ids of the club labels, indexed by club
    static final int clubLabelIndex[] = { 0, 3, 5, 1, 2, 4, 6, 7, 8, 9, 10,
            13, 12 };

    /**
     * swingMeter and ball are replaced with new objects by every initAll call, so references to
     * the old ones do not stay valid across holes.
     */
    SwingMeter swingMeter;
    Ball ball;
    // ****************
    // * Golfer Vars
    // ****************
    public int golferState;
    public int golferFrame;
    /**
     * Fixed-point copy of the ball position taken while the golfer is idle, so the sprite stays
     * where the shot started while the ball flies.
     */
    public int golferX;
    public int golferY;
    /**
     * Last backswing frame, 0 to 7, derived from the meter's power angle, and the frame at which
     * the follow-through stops.
     */
    public int golferBackSwingEnd;
    public int golferFollowEnd;
    /**
     * splashState and poofState are 1 while their 16 by 16 animation plays; the timers count ticks
     * and double as the sprite frame. A splash that has run 4 ticks leads to the penalty state
     * 110.
     */
    public int splashState;
    public int splashTimer;
    public int poofState;
    public int poofTimer;
    // ****************
    // * State Vars
    // ****************
    public boolean scrolling;
    /**
     * Request to leave panning; the next updatePlay restores the view saved in scrollStartHoriz
     * and scrollStartVert and clears the request.
     */
    public boolean scrollModeSwitch;
    /**
     * Per-tick pan step in fixed point; the key handler sets plus or minus 1024, which is 16
     * pixels a tick, and key release sets it back to 0.
     */
    public int scrollDeltaX;
    public int scrollDeltaY;
    public int scrollStartVert;
    public int scrollStartHoriz;
    /**
     * Last play state, 101, 108 or 109, recorded by rememberState before a penalty or the map
     * view; restoreState returns to it and placeBallInBounds uses it to waive the penalty stroke
     * on the green.
     */
    public int prevState;
    /**
     * Set when play resumes after the overview map so the next updatePlay restores the pre-map
     * view before recentring.
     */
    public boolean mapMode;
    /**
     * Sum over finished holes of strokes minus par, so it is negative when under par.
     */
    int totalScore;
    /**
     * Pixel offsets that centre the overview map on screen, set by drawMapView and reused by
     * paintGame to place the ball marker.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    // ****************
    // * Stroke Meter Vars
    // ****************
    int currentLevel;
    int currentCourse;
    /**
     * Strokes already taken on this hole; the HUD shows strokeCount + 1 as the stroke being
     * played.
     */
    int strokeCount;
    int par;
    /**
     * Top y, in centred screen coordinates, of the sliding strokes panel; at -(screenHeight / 2) -
     * 102 the 102-pixel-high sprite lies entirely above the screen.
     */
    int strokesTop;
    int strokesDelay;
    /**
     * 0 slides the panel in, 1 holds it for strokesDelay ticks, 2 slides it out; any key press
     * forces 2.
     */
    int strokesState;
    Font strokesFont;
    /**
     * Distance from tee to hole when the hole starts, in the halved fairway units of
     * getDistanceToHole, shown on the scorecard.
     */
    int teeDistance;
    /**
     * Four lines drawn by drawTextScreen on the loading and result screens.
     */
    String[] screenText;
    boolean continuable; // true when a saved game can be continued
    // ****************
    // * Game Save / State Restore Vars
    // ****************
    int savedState;
    /**
     * State read back by readState; values above 100 mean play was in progress, and updateGame
     * case 114 resumes into it.
     */
    int restoredState;
    /**
     * stateElapsed as of the last tick, saved and restored along with the state.
     */
    int savedCounter;
    /**
     * The saved fields from here on hold values read by readState until applyRestoredState copies
     * them into the live fields; they are read in the same order writeState writes the live ones.
     */
    int savedGameMode;
    int savedCourse;
    int savedLevel;
    int savedTotalScore;
    boolean[] savedCourseUnlocked;
    boolean[][] savedHoleUnlocked;
    int savedMapOffsetX;
    int savedMapOffsetY;
    int savedTileWidth;
    int savedTileHeight;
    int savedColsPerScreen;
    int savedRowsPerScreen;
    int savedHorizPos;
    int savedVertPos;
    int savedWindDirection;
    int savedWindSpeed;
    int savedSelectedClub;
    // golfer info
    int savedGolferState;
    int savedGolferFrame;
    int savedGolferX;
    int savedGolferY;
    int savedGolferBackSwingEnd;
    int savedGolferFollowEnd;
    boolean savedScrolling;
    boolean savedScrollModeSwitch;
    int savedPrevState;
    boolean savedMapMode;
    // stroke info
    int savedStrokeCount;
    int savedPar;
    int savedTeeDistance;
    Point3 savedHitPoint;
    int savedStrokesTop;
    int savedStrokesDelay;
    int savedStrokesState;
    // ball info
    Point3 savedBallPosition;
    Point3 savedBallVelocity;
    int savedBallState;
    int savedBallAnimState;
    int savedBallSpinPower;
    Point3[] savedBallHist;
    // swing meter info
    int savedMeterState;
    int savedAngleIncrement;
    int savedIndicatorAngle;
    int savedIndicatorSpeed;
    int savedDirectionAngle;
    int savedPowerAngle;
    int savedAccuracyAngle;
    int savedHookAngle;
    int savedPowerTargetAngle;
    int savedAccuracyTargetAngle;
    int savedHookTargetAngle;
    int savedPowerTargetDotX;
    int savedPowerTargetDotY;
    int savedPowerSettingDotX;
    int savedPowerSettingDotY;
    int savedAccuracyTargetDotX;
    int savedAccuracyTargetDotY;
    int savedAccuracySettingDotX;
    int savedAccuracySettingDotY;
    int savedMinHookIndicator;
    int savedMaxHookIndicator;
    int savedHookSettingDotX;
    int savedHookSettingDotY;
    int savedHookSpread;
    int savedMaxHookIndicatorSpeed;
    int savedPauseCount;
    int savedFullSweepCount;
    int[] savedSegmentColors;
    /**
     * Result of trySubmitScore after the last course; when true the completion screen adds string
     * 45.
     */
    boolean newHighScore;
    /**
     * One-shot flag: states 101 and 128 use it to rebuild tile size and view once, states 111 and
     * 127 to build the map once, and the code that acts on it clears it.
     */
    boolean needsReset;
    /**
     * Flipped on every map-view paint so the ball marker alternates between black and white.
     */
    boolean blinkOn;
    /**
     * True once enterMapMode has drawn the map into scrollImage; paintGame draws the map view only
     * while it is set.
     */
    boolean mapViewActive;
    /**
     * Static lists replaced by every initAll call and refilled by the build methods just before
     * they are shown.
     */
    protected static List gameList;
    protected static List courseList;
    protected static List holeFromCourseList;
    protected static List holeList;
    /**
     * Unlock flags for 2 courses of 9 holes; initAll leaves them alone so progress survives
     * between holes, and writeState saves them.
     */
    boolean[] courseUnlocked;
    boolean[][] holeUnlocked;
    /**
     * 0 plays every hole of every course, 1 every hole of one course, 2 a single hole, as chosen
     * in commandAction.
     */
    int gameMode;
    /**
     * Displayables pushed before a sub-list or info screen opens; the back command pops and shows
     * the top one.
     */
    Stack screenStack;
    Font messageFont;
    /**
     * Countdown in ticks for timed states; a waiting state decrements first and moves on once the
     * value is below 0, so 15 lasts 16 ticks.
     */
    int stateTimer;
    Point3 hitPoint;
    /**
     * Set by the pause handler so the following end of updateGame keeps the savedState it chose
     * instead of the menu state.
     */
    boolean skipSaveState;
    long lastPaintTime;
    // Panels
    DirtyCanvas clubPanel;
    DirtyCanvas flagPanel;
    /**
     * Every frame is composed here and copied to the canvas at the end of paintGame; its Graphics
     * is translated so (0, 0) is the screen centre.
     */
    Image screenImage;
    Graphics screenGraphics;
    /**
     * Cleared while the ball moves or the golfer swings, which hides the club, flag and meter HUD.
     */
    boolean showHud;
    /**
     * Played by commandAction for commands that arrive outside the menu, list and scorecard
     * states.
     */
    public static Sound clickSound = new Sound(536, 100L);

    /**
     * screenStack must exist before initAll, which empties it. The unlock arrays are allocated
     * here rather than in initAll so that the initAll calls between holes do not wipe progress;
     * only course 1 starts unlocked.
     */
    public GolfMidlet() {
        screenStack = new Stack();
        initAll();
        clubPanel = new DirtyCanvas(40, 60);
        flagPanel = new DirtyCanvas(30, 60);
        // Full-screen composition target; translating by half the screen puts the origin at the
        // centre, matching the centred coordinates used throughout paintGame.
        screenImage = Image.createImage(screenWidth,
                screenHeight);
        screenGraphics = screenImage.getGraphics();
        screenGraphics.translate(screenWidth / 2,
                        screenHeight / 2);
        courseUnlocked = new boolean[2];
        holeUnlocked = new boolean[2][9];
        // the loop condition fails at once, so this never runs
        for (int i = 0; i > 2; i++) {
            courseUnlocked[i] = false;
            for (int j = 0; j < 9; j++) {
                holeUnlocked[i][j] = false;
            }
        }
        // we only have one course by default
        courseUnlocked[0] = true;
        showHud = true;
        continuable = false;
    }

    /**
     * Loads the screens.dat and the .dat level data of a fairway.
     */
    synchronized void loadLevel(String courseName, String levelName)
            throws Exception {
        // Resources are found under courseName/levelName_level: for course a and level b the
        // screen offsets come from a/b_level/screens.dat and the map from a/b_level/b.dat. Offsets
        // are loaded first, then the map is parsed into a new TileMap that becomes currentMap.
        String levelRoot = courseName + "/" + levelName + "_level";
        // READ SCREEN OFFSETS
        Resources.loadScreens(levelRoot + "/screens.dat");
        // READ MAP FILE
        String levelPath = levelRoot + "/" + levelName + ".dat";
        InputStream stream = this.getClass().getResourceAsStream(
                levelPath);
        // A missing resource surfaces as an IOException, which initLevel passes on and updateGame
        // reports through onTimerError.
        if (stream == null) {
            System.out.println("** dead resource " + levelPath);
            throw new IOException();
        }
        DataInputStream map = null;
        // The finally block closes the stream whether or not TileMap.load throws; the collection
        // before the new map runs after initLevel has already dropped the previous maps.
        try {
            map = new DataInputStream(stream);
            System.gc();
            currentMap = new TileMap(this);
            currentMap.load(levelRoot, map);
        } finally {
            if (map != null)
                map.close();
        }
    }

    /**
     * Loads the screens.dat and the .dat level data of a putting green.
     */
    synchronized void loadGreen(String courseName, String levelName)
            throws Exception {
        // Same layout as the fairway but under a/b_green for course a and level b, and the result
        // goes to greenMap rather than currentMap.
        String greenRoot = courseName + "/" + levelName + "_green";
        // READ SCREEN OFFSETS
        Resources.loadScreens(greenRoot + "/screens.dat");
        // READ MAP FILE
        String greenPath = greenRoot + "/" + levelName + ".dat";
        InputStream stream = this.getClass().getResourceAsStream(
                greenPath);
        // Unlike loadLevel this path logs nothing before throwing.
        if (stream == null)
            throw new IOException();
        DataInputStream map = null;
        try {
            map = new DataInputStream(stream);
            System.gc();
            greenMap = new TileMap(this);
            greenMap.load(greenRoot, map);
        } finally {
            if (map != null)
                map.close();
        }
    }

    /**
     * Prepares a hole from scratch: resets per-hole state, rolls the wind, loads the green at
     * 32-pixel tiles and shades it, then loads the fairway at 16-pixel tiles as currentMap, finds
     * tee, green corner and hole, puts the ball on the tee and paints the scroll buffer. The green
     * is loaded first because CourseRenderer is built while currentMap is the green and the tile
     * size is 32.
     */
    synchronized void initLevel() throws Exception {
        System.out.println("initLevel");
        try {
            scrolling = false;
            scrollModeSwitch = false;
            mapMode = false;
            selectedClub = 0;
            strokeCount = 0;
            par = 3;
            // Starts the strokes panel fully hidden and in its slide-out state.
            strokesTop = -(screenHeight / 2) - 102;
            strokesState = 2;
            // Unsigned shifts keep the top bits of a random int, giving 0 to 7 for direction and 0
            // to 31 for speed.
            windDirection = (random.nextInt() >>> 29);
            windSpeed = (random.nextInt() >>> 27);
            // Drops the previous hole's maps and tile images before loading, so the collector can
            // reclaim them first.
            currentMap = null;
            greenMap = null;
            courseRenderer = null;
            imageCache.remove("golf.fairwayTiles");
            imageCache.remove("golf.puttingTiles");
            System.gc();
            tileHeight = 32;
            tileWidth = 32;
            colsPerScreen = screenWidth / tileWidth;
            rowsPerScreen = screenHeight / tileHeight;
            // Names come from the application properties golf.courseN and golf.levelN, for example
            // golf.course1 and golf.level3 for hole 3 of course 1.
            String courseName = getProperty("golf.course"
                    + currentCourse, "");
            String levelName = getProperty("golf.level"
                    + currentLevel, "");
            if (courseName == null || levelName == null) {
                throw new Exception("bad course or level name");
            }
            loadGreen(courseName, levelName);
            // currentMap must be the green while CourseRenderer is built and shaded; loadLevel
            // below then replaces it with the fairway.
            currentMap = greenMap;
            courseRenderer = new CourseRenderer(this);
            courseRenderer.shade();
            System.gc();
            // NOTE: Fairway tiles are 16x16
            tileHeight = 16;
            tileWidth = 16;
            colsPerScreen = screenWidth / tileWidth;
            rowsPerScreen = screenHeight / tileHeight;

            loadLevel(getProperty("golf.course" + currentCourse, ""),
                    getProperty("golf.level" + currentLevel, ""));
            // must be loaded before code below
            loadImage("golf.fairwayTiles");
            Image imgFairway = (Image) imageCache
                    .get("golf.fairwayTiles");
            System.gc();
            newHighScore = false;
            // call before maxBallX/Y calc.
            maxVertPos = ((currentMap.gridHeight - 1) * rowsPerScreen
                    * tileHeight - 1) << 6;
            // The view can scroll to one whole screen short of the map's far edge, minus a pixel;
            // for example gridWidth 3, colsPerScreen 8 and 16-pixel tiles give 2 * 128 - 1 = 255
            // pixels, stored as 16320.
            maxHorizPos = ((currentMap.gridWidth - 1) * colsPerScreen
                    * tileWidth - 1) << 6;
            // The ball may go a screen further than maxHorizPos less 43 pixels; with the example
            // above that is 255 + (128 - 43) = 340 pixels, stored as 21760, mirroring the 43-pixel
            // margin at the low edge.
            maxBallX = maxHorizPos + ((colsPerScreen * tileWidth - 43)
                    << 6);
            maxBallY = maxVertPos + ((rowsPerScreen * tileHeight - 43)
                    << 6);
            int teeCol = 0;
            int teeRow = 0;
            fairwayGreenCol = 0;
            fairwayGreenRow = 0;
            System.out.println("looking for tee and green corner...");
            // Each screen record in levelData starts at screenOffsets[loop]: byte 2 is the screen
            // column, 3 the screen row, 4 the object count, and 7-byte objects follow from byte 5.
            // An object's byte 0 is its type and byte 2 packs the tile column in bits 3 to 5 and
            // the row in bits 0 to 2.
            int screenCount = currentMap.getScreenCount();
            for (int loop = 0; loop < screenCount; loop++) {
                int mapIndex = currentMap.screenOffsets[loop];
                int count = currentMap.levelData[mapIndex + 4];
                int offset = mapIndex + 5;
                while (count > 0) {
                    // Type 100 sets the tee and takes par from object byte 4. For example data 26
                    // on screen column 1 with colsPerScreen 8 gives column (26 >> 3 & 7) + 8 = 11
                    // and row 26 & 7 = 2.
                    if (currentMap.levelData[offset] == 100) {
                        byte data = currentMap.levelData[offset + 2];
                        teeCol = ((data >> 3) & 0x07)
                                + (currentMap.levelData[mapIndex + 2]
                                        * colsPerScreen);
                        teeRow = (data & 0x07)
                                + (currentMap.levelData[mapIndex + 3]
                                        * rowsPerScreen);
                        par = currentMap.levelData[offset + 4];
                    } else if (currentMap.levelData[offset] == 101) {
                        byte data = currentMap.levelData[offset + 2];
                        fairwayGreenCol = ((data >> 3) & 0x07)
                                + (currentMap.levelData[mapIndex + 2]
                                        * colsPerScreen);
                        fairwayGreenRow = (data & 0x07)
                                + (currentMap.levelData[mapIndex + 3]
                                        * rowsPerScreen);
                    }
                    count--;
                    offset += 7;
                }
            }
            // look for the hole and tee
            holeCol = 0;
            holeRow = 0;
            int rangeX = currentMap.gridWidth * colsPerScreen;
            int rangeY = currentMap.gridHeight * rowsPerScreen;
            boolean foundHole = false;
            boolean foundStart = false;
            for (int x = 0; x < rangeX; x++) {
                for (int y = 0; y < rangeY; y++) {
                    int index = currentMap.toIndex(x, y);
                    if ((foundHole == false)
                            && (currentMap.tileImages[index] == 106
                                    || currentMap.tileColors[index] == 106
                            || currentMap.tileMasks[index] == 106)) {
                        holeCol = x;
                        holeRow = y;
                        foundHole = true;
                    }
                    if ((foundStart == false)
                            && (currentMap.tileExtras[index] == -120)) {
                        teeCol = x;
                        teeRow = y;
                        foundStart = true;
                    }
                    if (foundHole == true && foundStart == true) {
                        break;
                    }
                }
                if (foundHole == true && foundStart == true) {
                    break;
                }
            }
            // calculate where the ball should start
            System.out.println("holeCol = " + holeCol + "  holeRow = "
                    + holeRow);
            int destX = (holeCol * tileWidth);
            int destY = (holeCol * tileHeight);
            int sourceX = (teeCol * tileWidth);
            int sourceY = (teeRow * tileHeight);
            int deltaX = destX - sourceX;
            int deltaY = destY - sourceY;
            // The ball starts at rest at the top-left of the tee tile; for tee column 11 that is
            // 11 * 16 = 176 pixels, stored as 11264.
            ball.state = 0;
            ball.animState = 0;
            ball.ballVelocity.x = 0;
            ball.ballVelocity.y = 0;
            ball.ballPosition.x = (teeCol * tileWidth) << 6;
            ball.ballPosition.y = (teeRow * tileHeight) << 6;
            // Called while gameState is still one of the loading states 114 or 115, so the
            // distance uses the halved fairway scale.
            teeDistance = getDistanceToHole();
            System.out.println("distanceToHoleFromTee = " + teeDistance);
            // fix the screen
            vertPos = ((ball.ballPosition.y >> 13) * rowsPerScreen
                    * tileHeight) << 6;
            horizPos = ((ball.ballPosition.x >> 13) * colsPerScreen
                    * tileWidth) << 6;
            // Created only when missing; the extra tile each way lets a partly scrolled row and
            // column fit in the wrap-around buffer.
            if (scrollImage == null) {
                scrollImage = Image.createImage(screenWidth
                        + tileWidth, screenHeight + tileHeight);
                scrollGraphics = scrollImage.getGraphics();
            }
            clubPanel.setReady(true);
            swingMeter.state = 0;
            // The ball is clamped before centring so the view is derived from a legal position,
            // and scrollRow and scrollCol follow the final view before redrawScreen fills the
            // buffer from them.
            clampBallToBounds();
            centerView();
            scrollRow = (vertPos >> 6) / tileHeight;
            scrollCol = (horizPos >> 6) / tileWidth;
            redrawScreen();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Switches from the fairway to the putting green and places the ball on
     * the green.
     */
    synchronized void initGreen() {
        mapMode = false;
        scrolling = false;
        scrollModeSwitch = false;
        // The fairway tile size is kept here so the ball's fairway position can be converted after
        // the switch to 32-pixel tiles.
        int currentTileH = tileHeight;
        int currentTileW = tileWidth;
        tileHeight = 32;
        tileWidth = 32;
        colsPerScreen = screenWidth / tileWidth;
        rowsPerScreen = screenHeight / tileHeight;
        // Dropping the buffer makes the code further down create a new one sized for 32-pixel
        // tiles.
        scrollImage = null;
        imageCache.remove("golf.fairwayTiles");
        imageCache.remove("golf.puttingTiles");
        System.gc();
        // greenMap was already loaded by initLevel, so only the putting tile images are loaded
        // here.
        currentMap = greenMap;
        loadImage("golf.puttingTiles");
        newHighScore = false;
        // call before maxBallX/Y calc.
        maxVertPos = ((currentMap.gridHeight - 1) * rowsPerScreen
                * tileHeight - 1) << 6;
        maxHorizPos = ((currentMap.gridWidth - 1) * colsPerScreen
                * tileWidth - 1) << 6;
        maxBallX = maxHorizPos + ((colsPerScreen * tileWidth - 43)
                << 6);
        maxBallY = maxVertPos + ((rowsPerScreen * tileHeight - 43)
                << 6);
        // look for green corner
        int greenCornerRow = 0;
        int greenCornerCol = 0;
        boolean foundGreenCorner = false;
        int screenCount = currentMap.getScreenCount();
        // Same object layout as in initLevel; the search stops after the first screen holding a
        // type 101 object, whose position is the green's corner.
        for (int loop = 0; loop < currentMap.getScreenCount(); loop++) {
            int mapIndex = currentMap.screenOffsets[loop];
            int count = currentMap.levelData[mapIndex + 4];
            int offset = mapIndex + 5;
            while (count > 0) {
                if (currentMap.levelData[offset] == 101) {
                    byte data = currentMap.levelData[offset + 2];
                    greenCornerCol = ((data >> 3) & 0x07)
                            + (currentMap.levelData[mapIndex + 2]
                                    * colsPerScreen);
                    greenCornerRow = (data & 0x07)
                            + (currentMap.levelData[mapIndex + 3]
                                    * rowsPerScreen);
                    foundGreenCorner = true;
                }
                count--;
                offset += 7;
            }
            if (foundGreenCorner)
                break;
        }
        // look for the hole tile
        holeCol = 0;
        holeRow = 0;
        int rangeX = currentMap.gridWidth * colsPerScreen;
        int rangeY = currentMap.gridHeight * rowsPerScreen;
        boolean foundHole = false;
        // The first tile with 22 in any layer, scanning column by column, is the hole on the
        // green.
        for (int x = 0; x < rangeX; x++) {
            for (int y = 0; y < rangeY; y++) {
                int index = currentMap.toIndex(x, y);

                if (currentMap.tileImages[index] == 22
                        || currentMap.tileColors[index] == 22
                        || currentMap.tileMasks[index] == 22) {
                    holeCol = x;
                    holeRow = y;
                    foundHole = true;
                    break;
                }
            }
            if (foundHole) {
                break;
            }
        }
        // calculate location of ball on green
        System.out.println("holeCol = " + holeCol + "  holeRow = "
                + holeRow);
        System.out.println("cornerCol = " + greenCornerCol
                + "  cornerRow = " + greenCornerRow);
        System.out.println("fairwayGreenCol = " + fairwayGreenCol
                + "  fairwayGreenRow = " + fairwayGreenRow);
        // Ball tile on the fairway, computed with the remembered 16-pixel size.
        int oldBallCol = (ball.ballPosition.x >> 6) / currentTileW;
        int oldBallRow = (ball.ballPosition.y >> 6) / currentTileH;
        System.out.println("oldBallCol = " + oldBallCol
                + "  oldBallRow = " + oldBallRow);
        // One fairway tile spans two green tiles, measured from the matching corners; for example
        // fairway column 20 with fairwayGreenCol 18 and greenCornerCol 1 gives (20 - 18) * 2 + 1 =
        // 5.
        int ballCol = (oldBallCol - fairwayGreenCol) * 2 + greenCornerCol;
        int ballRow = (oldBallRow - fairwayGreenRow) * 2 + greenCornerRow;
        System.out.println("ballCol = " + ballCol + "  ballRow = "
                + ballRow);
        // set the ball position here
        ball.ballPosition.x = ((ballCol * tileWidth) << 6)
                + (ball.ballPosition.x % (currentTileW << 6))
                * (tileWidth / currentTileW);
        ball.ballPosition.y = ((ballRow * tileHeight) << 6)
                + (ball.ballPosition.y % (currentTileH << 6))
                * (tileHeight / currentTileH);
        System.out.println("ball.ballPosition.x = " + ball.ballPosition.x
                + "  ball.ballPosition.y = " + ball.ballPosition.y);
        // Initial view band; centerView below recomputes it from the ball.
        vertPos = ((ball.ballPosition.y >> 13) * rowsPerScreen
                * tileHeight) << 6;
        horizPos = ((ball.ballPosition.x >> 13) * colsPerScreen
                * tileHeight) << 6;
        if (scrollImage == null) {
            scrollImage = Image.createImage(screenWidth + tileWidth,
                    screenHeight + tileHeight);
            scrollGraphics = scrollImage.getGraphics();
        }
        clubPanel.setReady(true);
        swingMeter.state = 0;
        clampBallToBounds();
        centerView();
        scrollRow = (vertPos >> 6) / tileHeight;
        scrollCol = (horizPos >> 6) / tileWidth;
        redrawScreen();
        // Contours go over the freshly painted buffer, which redrawScreen left with scrollX and
        // scrollY at 0 as drawCourseOverlay expects.
        drawCourseOverlay();
    }

    /**
     * Loads every sprite sheet used during play by its cache key; unloadGameImages removes the
     * same 20 keys, so the two lists must be kept in step. Collection runs first to make room and
     * again afterwards.
     */
    void loadGameImages() {
        System.gc();
        loadImage("golf.ball");
        loadImage("golf.swingMeter");
        loadImage("golf.swingSegmentsWhite");
        loadImage("golf.swingSegmentsRed");
        loadImage("golf.swingSegmentsOrange");
        loadImage("golf.swingSegmentsYellow");
        loadImage("golf.swingSegmentsGreen");
        loadImage("golf.dots");
        loadImage("golf.iron");
        loadImage("golf.wood");
        loadImage("golf.putter");
        loadImage("golf.golfer");
        loadImage("golf.zoom");
        loadImage("golf.scroll");
        loadImage("golf.windTiles");
        loadImage("golf.mapTiles");
        loadImage("golf.strokes");
        loadImage("golf.flag");
        loadImage("golf.splash");
        loadImage("golf.poof");
        System.gc();
    }

    /**
     * Called between holes and at game over; the fairway and putting tile sets are dropped
     * separately by initLevel and initGreen.
     */
    void unloadGameImages() {
        imageCache.remove("golf.swingMeter");
        imageCache.remove("golf.ball");
        imageCache.remove("golf.swingSegmentsWhite");
        imageCache.remove("golf.swingSegmentsRed");
        imageCache.remove("golf.swingSegmentsOrange");
        imageCache.remove("golf.swingSegmentsYellow");
        imageCache.remove("golf.swingSegmentsGreen");
        imageCache.remove("golf.dots");
        imageCache.remove("golf.iron");
        imageCache.remove("golf.wood");
        imageCache.remove("golf.putter");
        imageCache.remove("golf.golfer");
        imageCache.remove("golf.zoom");
        imageCache.remove("golf.scroll");
        imageCache.remove("golf.windTiles");
        imageCache.remove("golf.mapTiles");
        imageCache.remove("golf.strokes");
        imageCache.remove("golf.flag");
        imageCache.remove("golf.splash");
        imageCache.remove("golf.poof");
        System.gc();
    }

    /**
     * Fills the tee screen with the course name, the hole number through string 44 and string 40
     * on the last line; currentCourse is 1-based, so course 1 reads courseNameIds[0].
     */
    void setTeeText() {
        screenText[0] = GolfStrings.get(courseNameIds[currentCourse - 1]);
        screenText[1] = GolfStrings.get(44,
                new String[] { Integer.toString(currentLevel) });
        screenText[2] = "";
        screenText[3] = GolfStrings.get(40);
    }

    /**
     * Shown while a saved game is reloaded; only the second line, string 50, has text.
     */
    void setContinueText() {
        screenText[0] = "";
        screenText[1] = GolfStrings.get(50);
        screenText[2] = "";
        screenText[3] = "";
    }

    /**
     * Prepares the final text screen for state 103: continuing is disabled, the view goes back to
     * the map origin, the total score goes into string 62, and the heading depends on gameMode,
     * with a literal for single-hole play.
     */
    void setupGameComplete() {
        System.out.println("setupGameComplete");
        continuable = false;
        vertPos = 0;
        horizPos = 0;
        scrollRow = 0;
        scrollCol = 0;
        screenText[0] = "";
        screenText[1] = "";
        screenText[2] = GolfStrings.get(62,
                new String[] { Integer.toString(totalScore) });
        screenText[3] = "";
        switch (gameMode) {
        case 0:
            screenText[0] = GolfStrings.get(34);
            break;
        case 1:
            screenText[0] = GolfStrings.get(33);
            break;
        case 2:
            screenText[0] = "Hole Complete!";
            break;
        default:
            break;
        }
        // The high-score line is filled only when trySubmitScore accepted the total in updateGame.
        if (newHighScore) {
            screenText[3] = GolfStrings.get(45);
        } else {
            screenText[3] = "";
        }
    }

    /**
     * Runs once per tick: advances the state machine in gameState, then records the state for
     * saving and asks for a repaint. Timed states count stateTimer down, loading states load
     * resources and pick the next state, and play states call updatePlay.
     */
    public void updateGame() {
        boolean alreadyLoaded = false;
        switch (gameState) {
        // Game start from a menu: title assets are dropped; a game resumed from a save,
        // continuable with a restored state above 100, shows the continue text, while anything
        // else resets the total to 0 and shows the tee text. Loading happens in case 114 on the
        // next tick.
        case 100:
            System.out.println("game start");
            titleImage = null;
            titleScreen = null;
            scrollImage = null;
            scrollGraphics = null;
            System.gc();
            clubPanel.setReady(true);
            flagPanel.setReady(true);
            if (continuable && restoredState > 100) {
                setContinueText();
            } else {
                totalScore = 0;
                setTeeText();
            }
            display.setCurrent(gameCanvas);
            gameState = 114;
            break;
        // Game over: gameOver releases the hole and moves to state 10.
        case 102:
            System.out.println("GAME_OVER");
            gameOver();
            break;
        // The completion screen stays up until stateTimer runs out; with the 15 set before
        // entering, that is 16 ticks.
        case 103:
            stateTimer--;
            if (stateTimer < 0) {
                System.out.println("GAME_COMPLETE");
                gameOver();
            }
            break;
        // Tee-screen countdown. Afterwards play starts in 101 with needsReset so that case sets up
        // the 16-pixel view, the ball is put at rest on the ground, and the game freezes behind
        // strings 27 and 17 until a key is pressed.
        case 105:
            stateTimer--;
            if (stateTimer < 0) {
                clubPanel.setReady(true);
                flagPanel.setReady(true);
                gameState = 101;
                stateTimer = 0;
                needsReset = true;
                ball.ballPosition.z = 0;
                ball.ballVelocity.x = 0;
                ball.ballVelocity.y = 0;
                ball.ballVelocity.z = 0;
                startFreeze(GolfStrings.get(27), GolfStrings.get(17));
            }
            break;
        // Hole finished. Its strokes minus par go into totalScore, for example 5 strokes on a par
        // 3 adds 2, and the hole and its course are marked unlocked.
        case 106:
            System.out.println("RUN_DONE  currentCourse = " + currentCourse
                    + "  currentLevel = " + currentLevel + "  NUM_HOLES = "
                    + 9);
            totalScore += strokeCount - par;
            // Mode 0 moves on to the next hole, and after hole 9 to the next course; past the last
            // course it submits the score and shows the completion screen.
            switch (gameMode) {
            case 0:
                if (currentLevel + 1 > 9) {
                    System.out.println("no more holes");
                    holeUnlocked[currentCourse - 1][currentLevel - 1] = true;
                    System.out.println("UNLOCKING HOLE " + (currentLevel - 1)
                            + " ON COURSE " + (currentCourse - 1));
                    courseUnlocked[currentCourse - 1] = true;
                    System.out.println("UNLOCKING COURSE "
                            + (currentCourse - 1));
                    if (currentCourse + 1 > 2) {
                        System.out.println("no more courses");
                        stateTimer = 15;
                        gameState = 103;
                        newHighScore = trySubmitScore(totalScore);
                        setupGameComplete();
                    } else {
                        // Between holes the maps and sprites are released and initAll rebuilds
                        // ball, meter and lists. showScoreCard runs before the counters advance so
                        // the card describes the finished hole; state 113 then waits for its
                        // continue command.
                        currentMap = null;
                        greenMap = null;
                        unloadGameImages();
                        initAll();
                        showScoreCard();
                        currentCourse++;
                        currentLevel = 1;
                        gameState = 113;
                    }
                } else {
                    holeUnlocked[currentCourse - 1][currentLevel - 1] = true;
                    System.out.println("UNLOCKING HOLE " + (currentLevel - 1)
                            + " ON COURSE " + (currentCourse - 1));
                    courseUnlocked[currentCourse - 1] = true;
                    System.out.println("UNLOCKING COURSE "
                            + (currentCourse - 1));
                    currentMap = null;
                    greenMap = null;
                    unloadGameImages();
                    initAll();
                    showScoreCard();
                    currentLevel++;
                    gameState = 113;
                }
                break;
            // Mode 1 stays on one course: after hole 9 it goes to the completion screen without
            // submitting a score.
            case 1:
                if (currentLevel + 1 > 9) {
                    holeUnlocked[currentCourse - 1][currentLevel - 1] = true;
                    System.out.println("UNLOCKING HOLE " + (currentLevel - 1)
                            + " ON COURSE " + (currentCourse - 1));
                    courseUnlocked[currentCourse - 1] = true;
                    System.out.println("UNLOCKING COURSE "
                            + (currentCourse - 1));
                    stateTimer = 15;
                    gameState = 103;
                    setupGameComplete();
                } else {
                    holeUnlocked[currentCourse - 1][currentLevel - 1] = true;
                    System.out.println("UNLOCKING HOLE " + (currentLevel - 1)
                            + " ON COURSE " + (currentCourse - 1));
                    courseUnlocked[currentCourse - 1] = true;
                    System.out.println("UNLOCKING COURSE "
                            + (currentCourse - 1));
                    currentMap = null;
                    greenMap = null;
                    unloadGameImages();
                    initAll();
                    showScoreCard();
                    currentLevel++;
                    gameState = 113;
                }
                break;
            // Mode 2 plays a single hole, so finishing it ends the game.
            case 2:
                stateTimer = 15;
                gameState = 103;
                setupGameComplete();
                break;
            default:
                break;
            }
            break;
        // Reached from the scorecard's continue command: shows the tee text for the next hole,
        // which case 115 then loads.
        case 107:
            System.out.println("NEXT LEVEL  currentLevel = " + currentLevel);
            clubPanel.setReady(true);
            flagPanel.setReady(true);
            setTeeText();
            display.setCurrent(gameCanvas);
            gameState = 115;
            break;
        // Set by updatePlay when the ball lands with state 6 during fairway play: the green is
        // loaded, the putter (club 12) selected and putting runs in 109.
        case 108:
            clubPanel.setReady(true);
            flagPanel.setReady(true);
            initGreen();
            continuable = true;
            selectedClub = 12;
            gameState = 109;
            break;
        case 109:
            try {
                updatePlay();
            } catch (Exception e) {
                this.onTimerError();
            }
            break;
        // Penalty pause after a splash, out-of-bounds or leaving the course. If one more stroke
        // still stays below par + 5, the ball goes back to its history position with a stroke
        // added and the previous play state returns; otherwise the stroke is counted and the hole
        // ends through 116. With par 3, strokeCount 6 resets (7 < 8) but 7 ends the hole.
        case 110:
            stateTimer--;
            if (stateTimer < 0) {
                if (strokeCount + 1 < par + 5) {
                    placeBallInBounds();
                    restoreState();
                } else {
                    strokeCount++;
                    poofState = 0;
                    splashState = 0;
                    clubPanel.setReady(true);
                    swingMeter.state = 0;
                    stateTimer = 15;
                    gameState = 116;
                }
            }
            break;
        // Map view: enterMapMode runs once, and clears needsReset itself.
        case 111:
        case 127:
            if (needsReset == true) {
                enterMapMode();
            }
            break;
        // Hole-out (112) and too-many-strokes (116) messages stay for the countdown, then the hole
        // is scored in 106.
        case 112:
        case 116:
            stateTimer--;
            if (stateTimer < 0) {
                gameState = 106;
            }
            break;
        // Loading after the start screen. With a continuable game it loads sprites and the hole,
        // using the saved course and level when a play state was restored, then either applies
        // that state or starts fresh in 101 under a freeze. Without one it sets 107 and falls
        // through to case 115, which loads the level and replaces that state with 105 in the same
        // tick.
        case 114:
            System.out.println("NGS_LOADING_GAME_START  isContinuable = "
                    + continuable);
            clubPanel.setReady(true);
            flagPanel.setReady(true);
            // Holds the midlet's lock, the one the synchronized load, draw and play methods use,
            // while the hole is rebuilt.
            synchronized (this) {
                if (continuable == true) {
                    loadGameImages();
                    if (restoredState > 100) {
                        System.out.println("Restoring game state");
                        System.out.println("state = " + gameState);
                        stateElapsed = savedCounter;
                        System.out.println("counter = " + stateElapsed);
                        currentCourse = savedCourse;
                        System.out.println("currentCourse = "
                                + currentCourse);
                        currentLevel = savedLevel;
                        System.out.println("currentLevel = " + currentLevel);
                    }
                    try {
                        initLevel();
                        alreadyLoaded = true;
                    } catch (Exception e) {
                        this.onTimerError();
                        break;
                    }
                    // A game saved while putting needs the green set up over the fairway before
                    // the saved state is applied.
                    if (restoredState == 108 || restoredState == 109) {
                        System.out.println("calling initGreen()");
                        initGreen();
                    }
                    if (restoredState > 100) {
                        applyRestoredState();
                        // Transition states 105, 106, 107, 114 and 115 get a fresh 15-tick timer
                        // and then share the repaint of the play states; 111 and 127 rebuild the
                        // map view, 112 and 116 finish on the next tick, and 113 rebuilds the
                        // scorecard from the restored values.
                        switch (restoredState) {
                        case 105:
                        case 106:
                        case 107:
                        case 114:
                        case 115:
                            stateTimer = 15;
                            // FALL THRU
                        case 101:
                        case 108:
                        case 109:
                        case 110:
                        case 125:
                        case 126:
                        case 128:
                            scrollRow = (vertPos >> 6) / tileHeight;
                            scrollCol = (horizPos >> 6) / tileWidth;
                            gameState = restoredState;
                            redrawScreen();
                            if (restoredState == 109
                                    || restoredState == 108) {
                                drawCourseOverlay();
                            }
                            break;
                        case 111:
                        case 127:
                            mapViewActive = false;
                            enterMapMode();
                            break;
                        case 112:
                        case 116:
                            stateTimer = 0;
                            break;
                        case 113:
                            currentMap = null;
                            greenMap = null;
                            unloadGameImages();
                            initAll();
                            showScoreCard();
                            break;
                        default:
                            break;
                        }
                        // gameState ends up as the restored state whichever branch of the switch
                        // ran.
                        gameState = restoredState;
                        // Play and map states resume frozen behind strings 27 and 17; the
                        // transition and scorecard states continue without a freeze.
                        if (restoredState != 113 && restoredState != 114
                                && restoredState != 115
                                && restoredState != 105
                                && restoredState != 107
                                && restoredState != 106) {
                            System.out.println("Before freeze  state = "
                                    + gameState + "  restoredState = "
                                    + restoredState);
                            startFreeze(GolfStrings.get(27),
                                    GolfStrings.get(17));
                        }
                        System.out.println("done with restore");
                    } else {
                        needsReset = true;
                        gameState = 101;
                        stateTimer = 0;
                        startFreeze(GolfStrings.get(27), GolfStrings.get(17));
                    }
                    break;
                }
                // Not continuable: a new run starts from a total of 0.
                totalScore = 0;
                gameState = 107;
            }
            // FALL THRU
        case 115:
            System.out.println("NGS_LOADING_NEXT_LEVEL");
            System.out.println("currentCourse = " + currentCourse);
            System.out.println("currentLevel = " + currentLevel);
            clubPanel.setReady(true);
            flagPanel.setReady(true);
            if (!alreadyLoaded) {
                loadGameImages();
                try {
                    initLevel();
                } catch (Exception e) {
                    this.onTimerError();
                    break;
                }
            }
            // From here a pause leaves a game that the main menu offers to continue.
            continuable = true;
            stateTimer = 0;
            gameState = 105;
            break;
        // The menu states 117, 119, 121 and 123 each rebuild one list from the unlock flags, show
        // it and move to the following state, where commandAction waits for the choice.
        case 117:
            System.out.println("SELECT_GAME");
            buildGameList();
            display.setCurrent(gameList);
            System.gc();
            gameState = 118;
            break;
        case 119:
            System.out.println("SELECT_COURSE");
            buildCourseList();
            display.setCurrent(courseList);
            System.gc();
            gameState = 120;
            break;
        case 121:
            System.out.println("HOLE_FROM_COURSE");
            buildHoleFromCourseList();
            display.setCurrent(holeFromCourseList);
            System.gc();
            gameState = 122;
            break;
        case 123:
            System.out.println("SELECT_HOLE");
            buildHoleList();
            display.setCurrent(holeList);
            System.gc();
            gameState = 124;
            break;
        // Ball left the course: after the countdown the shared penalty handling of state 110 runs.
        case 126:
            stateTimer--;
            if (stateTimer < 0) {
                stateTimer = 15;
                gameState = 110;
            }
            break;
        // Ball on the ground on a blocked tile: the countdown runs while the case falls through
        // into play, so updatePlay keeps running in this state, including on the tick the state
        // changes to 110.
        case 125:
            stateTimer--;
            if (stateTimer < 0) {
                // change back to normal play
                stateTimer = 15;
                gameState = 110;
            }
            // FALL THRU
        case 101:
        case 128:
            if (needsReset == true) {
                stateTimer = 0;
                tileWidth = 16;
                tileHeight = 16;
                rowsPerScreen = screenHeight / tileHeight;
                colsPerScreen = screenWidth / tileWidth;
                mapMode = true;
                clampBallToBounds();
                centerView();
                scrollRow = (vertPos >> 6) / tileHeight;
                scrollCol = (horizPos >> 6) / tileWidth;
                redrawScreen();
                clubPanel.setReady(true);
                flagPanel.setReady(true);
                needsReset = false;
            }
            try {
                updatePlay();
            } catch (Exception e) {
                this.onTimerError();
            }
            break;
        // Continue from the main menu: restoreGameState reloads the save and case 100 starts the
        // game again.
        case 129:
            restoreGameState();
            gameState = 100;
            break;
        default:
            break;
        }
        // The pause handler sets skipSaveState after writing savedState, so this tick keeps that
        // value instead of the menu state 10.
        if (skipSaveState == true) {
            skipSaveState = false;
        } else {
            savedState = gameState;
        }
        savedCounter = stateElapsed;
        repaintScreen();
    }

    /**
     * Releases the hole's buffer, map and sprites and returns to the menu state 10 with needsReset
     * set for the next game.
     */
    void gameOver() {
        scrollImage = null;
        scrollGraphics = null;
        currentMap = null;
        unloadGameImages();
        System.gc();
        gameState = 10;
        stateElapsed = 0;
        stateTimer = 0;
        needsReset = true;
    }

    /**
     * Copies every saved field into the live game, ball and swing meter. It relies on readState
     * having filled the saved fields, whose containers initAll allocates.
     */
    protected void applyRestoredState() {
        gameMode = savedGameMode;
        System.out.println("gameMode = " + gameMode);
        currentCourse = savedCourse;
        System.out.println("currentCourse = " + currentCourse);
        currentLevel = savedLevel;
        System.out.println("currentLevel = " + currentLevel);
        totalScore = savedTotalScore;
        System.out.println("totalScore = " + totalScore);
        // Unlock progress is restored for both courses and all 9 holes.
        for (int i = 0; i < 2; i++) {
            courseUnlocked[i] = savedCourseUnlocked[i];
            for (int ii = 0; ii < 9; ii++) {
                holeUnlocked[i][ii] = savedHoleUnlocked[i][ii];
            }
        }
        mapOffsetX = savedMapOffsetX;
        System.out.println("mapOffsetX = " + mapOffsetX);
        mapOffsetY = savedMapOffsetY;
        System.out.println("mapOffsetY = " + mapOffsetY);
        tileWidth = savedTileWidth;
        System.out.println("tileWidth = " + tileWidth);
        tileHeight = savedTileHeight;
        System.out.println("tileHeight = " + tileHeight);
        colsPerScreen = savedColsPerScreen;
        System.out.println("colsPerScreen = " + colsPerScreen);
        rowsPerScreen = savedRowsPerScreen;
        System.out.println("rowsPerScreen = " + rowsPerScreen);
        horizPos = savedHorizPos;
        System.out.println("horizPos = " + horizPos);
        vertPos = savedVertPos;
        System.out.println("vertPos = " + vertPos);
        windDirection = savedWindDirection;
        System.out.println("windDirection = " + windDirection);
        windSpeed = savedWindSpeed;
        System.out.println("windSpeed = " + windSpeed);
        selectedClub = savedSelectedClub;
        System.out.println("selectedClub = " + selectedClub);
        golferState = savedGolferState;
        System.out.println("golferState = " + golferState);
        golferFrame = savedGolferFrame;
        System.out.println("golferFrame = " + golferFrame);
        golferX = savedGolferX;
        System.out.println("golferX = " + golferX);
        golferY = savedGolferY;
        System.out.println("golferY = " + golferY);
        golferBackSwingEnd = savedGolferBackSwingEnd;
        System.out.println("golferBackSwingEnd = " + golferBackSwingEnd);
        golferFollowEnd = savedGolferFollowEnd;
        System.out.println("golferFollowThroughEnd = " + golferFollowEnd);
        scrolling = savedScrolling;
        System.out.println("scrolling = " + scrolling);
        scrollModeSwitch = savedScrollModeSwitch;
        System.out.println("switchScrollingMode = " + scrollModeSwitch);
        prevState = savedPrevState;
        System.out.println("oldState = " + prevState);
        mapMode = savedMapMode;
        System.out.println("switchMapMode = " + mapMode);
        strokeCount = savedStrokeCount;
        System.out.println("strokeCount = " + strokeCount);
        par = savedPar;
        System.out.println("par = " + par);
        teeDistance = savedTeeDistance;
        System.out.println("distanceToHoleFromTee = " + teeDistance);
        hitPoint.set(savedHitPoint);
        System.out.println("hitPoint = " + hitPoint);
        strokesTop = savedStrokesTop;
        System.out.println("strokesTop = " + strokesTop);
        strokesDelay = savedStrokesDelay;
        System.out.println("strokesDelay = " + strokesDelay);
        strokesState = savedStrokesState;
        System.out.println("strokesState = " + strokesState);
        ball.ballPosition.set(savedBallPosition);
        System.out.println("ball.ballPosition = " + ball.ballPosition);
        ball.ballVelocity.set(savedBallVelocity);
        System.out.println("ball.ballVelocity = " + ball.ballVelocity);
        ball.state = savedBallState;
        System.out.println("ball.state = " + ball.state);
        ball.animState = savedBallAnimState;
        System.out.println("ball.animState = " + ball.animState);
        ball.spinPower = savedBallSpinPower;
        System.out.println("ball.spinPower = " + ball.spinPower);
        // Only one history entry is kept, matching the single entry writeState writes and
        // readState reads.
        for (int i = 0; i < 1; i++) {
            ball.ballPositionHist[i].set(savedBallHist[i]);
            System.out.println("ball.ballPositionHist[" + i + "] = "
                    + ball.ballPositionHist[i]);
        }
        swingMeter.state = savedMeterState;
        System.out.println("swingMeter.state = " + swingMeter.state);
        swingMeter.angleIncrement = savedAngleIncrement;
        System.out.println("swingMeter.angleIncrement = "
                + swingMeter.angleIncrement);
        swingMeter.indicatorAngle = savedIndicatorAngle;
        System.out.println("swingMeter.indicatorAngle = "
                + swingMeter.indicatorAngle);
        swingMeter.indicatorSpeed = savedIndicatorSpeed;
        System.out.println("swingMeter.indicatorSpeed = "
                + swingMeter.indicatorSpeed);
        swingMeter.directionAngle = savedDirectionAngle;
        System.out.println("swingMeter.directionAngle = "
                + swingMeter.directionAngle);
        swingMeter.powerAngle = savedPowerAngle;
        System.out.println("swingMeter.powerAngle = " + swingMeter.powerAngle);
        swingMeter.accuracyAngle = savedAccuracyAngle;
        System.out.println("swingMeter.accuracyAngle = "
                + swingMeter.accuracyAngle);
        swingMeter.hookAngle = savedHookAngle;
        System.out.println("swingMeter.hookAngle = " + swingMeter.hookAngle);
        swingMeter.powerTargetAngle = savedPowerTargetAngle;
        System.out.println("swingMeter.powerTargetAngle = "
                + swingMeter.powerTargetAngle);
        swingMeter.accuracyTargetAngle = savedAccuracyTargetAngle;
        System.out.println("swingMeter.accuracyTargetAngle = "
                + swingMeter.accuracyTargetAngle);
        swingMeter.hookTargetAngle = savedHookTargetAngle;
        System.out.println("swingMeter.hookTargetAngle = "
                + swingMeter.hookTargetAngle);
        swingMeter.powerTargetDotX = savedPowerTargetDotX;
        System.out.println("swingMeter.powerTargetDotX = "
                + swingMeter.powerTargetDotX);
        swingMeter.powerTargetDotY = savedPowerTargetDotY;
        System.out.println("swingMeter.powerTargetDotY = "
                + swingMeter.powerTargetDotY);
        swingMeter.powerSettingDotX = savedPowerSettingDotX;
        System.out.println("swingMeter.powerSettingDotX = "
                + swingMeter.powerSettingDotX);
        swingMeter.powerSettingDotY = savedPowerSettingDotY;
        System.out.println("swingMeter.powerSettingDotY = "
                + swingMeter.powerSettingDotY);
        swingMeter.accuracyTargetDotX = savedAccuracyTargetDotX;
        System.out.println("swingMeter.accuracyTargetDotX = "
                + swingMeter.accuracyTargetDotX);
        swingMeter.accuracyTargetDotY = savedAccuracyTargetDotY;
        System.out.println("swingMeter.accuracyTargetDotY = "
                + swingMeter.accuracyTargetDotY);
        swingMeter.accuracySettingDotX = savedAccuracySettingDotX;
        System.out.println("swingMeter.accuracySettingDotX = "
                + swingMeter.accuracySettingDotX);
        swingMeter.accuracySettingDotY = savedAccuracySettingDotY;
        System.out.println("swingMeter.accuracySettingDotY = "
                + swingMeter.accuracySettingDotY);
        swingMeter.minHookIndicator = savedMinHookIndicator;
        System.out.println("swingMeter.minHookIndicator = "
                + swingMeter.minHookIndicator);
        swingMeter.maxHookIndicator = savedMaxHookIndicator;
        System.out.println("swingMeter.maxHookIndicator = "
                + swingMeter.maxHookIndicator);
        swingMeter.hookSettingDotX = savedHookSettingDotX;
        System.out.println("swingMeter.hookSettingDotX = "
                + swingMeter.hookSettingDotX);
        swingMeter.hookSettingDotY = savedHookSettingDotY;
        System.out.println("swingMeter.hookSettingDotY = "
                + swingMeter.hookSettingDotY);
        swingMeter.hookSpread = savedHookSpread;
        System.out.println("swingMeter.hookSpread = " + swingMeter.hookSpread);
        swingMeter.maxHookIndicatorSpeed = savedMaxHookIndicatorSpeed;
        System.out.println("swingMeter.maxHookIndicatorSpeed = "
                + swingMeter.maxHookIndicatorSpeed);
        swingMeter.pauseCount = savedPauseCount;
        System.out.println("swingMeter.pauseCount = " + swingMeter.pauseCount);
        swingMeter.fullSweepCount = savedFullSweepCount;
        System.out.println("swingMeter.fullSweepCount = "
                + swingMeter.fullSweepCount);
        // Nine segment colours, the same count writeState and readState use.
        for (int i = 0; i < 9; i++) {
            swingMeter.segmentColor[i] = savedSegmentColors[i];
            System.out.println("swingMeter.segmentColor[" + i + "] = "
                    + swingMeter.segmentColor[i]);
        }
        // A meter saved in state 1 comes back in state 0.
        if (swingMeter.state == 1) {
            swingMeter.state = 0;
        }
        System.out.println("swingMeter.state = " + swingMeter.state);
    }

    /**
     * Returns the ball to ballPositionHist[0], on the ground and at rest, and clears splash, poof
     * and the meter; state 110 calls it just before restoreState.
     */
    protected synchronized void placeBallInBounds() {
        System.out.println("placeBallInBounds start");
        ball.ballPosition.x = ball.ballPositionHist[0].x;
        ball.ballPosition.y = ball.ballPositionHist[0].y;
        ball.ballPosition.z = 0;
        ball.ballVelocity.x = 0;
        ball.ballVelocity.y = 0;
        ball.ballVelocity.z = 0;
        // no penalty stroke when the ball was on the putting green
        if (!(prevState == 108 || prevState == 109)) {
            strokeCount++;
        }
        poofState = 0;
        splashState = 0;
        swingMeter.state = 0;
        System.out.println("oldState = " + prevState);
        System.out.println("placeBallInBounds done");
    }

    /**
     * Runs one tick of play: leaves panning or the map view when asked, then either pans the view
     * or advances ball, effects, bounds checks, the strokes panel and the golfer animation, checks
     * the stroke limit, and finally brings scrollImage up to date with the new view. oldRow and
     * oldCol are taken before anything moves so the incremental repaint can tell which tiles came
     * into view.
     */
    synchronized void updatePlay() throws Exception {
        int oldRow = (vertPos >> 6) / tileHeight;
        int oldCol = (horizPos >> 6) / tileWidth;
        // scrollModeSwitch (end of panning) and mapMode (return from the map) both restore the
        // view saved when that mode started.
        if (scrollModeSwitch == true || mapMode == true) {
            horizPos = scrollStartHoriz;
            vertPos = scrollStartVert;
            scrolling = false;
            scrollModeSwitch = false;
            mapMode = false;
        }
        // Panning moves the view by the current deltas and clamps it to 0 up to maxHorizPos and
        // maxVertPos; the ball and golfer stay frozen meanwhile.
        if (scrolling) {
            System.out.println("scrolling");
            horizPos += scrollDeltaX;
            vertPos += scrollDeltaY;
            horizPos = Math.min(maxHorizPos, horizPos);
            horizPos = Math.max(0, horizPos);
            vertPos = Math.min(maxVertPos, vertPos);
            vertPos = Math.max(0, vertPos);
            clubPanel.setReady(true);
            flagPanel.setReady(true);
        } else {
            ball.update();
            // A ball at rest in all three axes brings the HUD back.
            if (ball.ballVelocity.x == 0 && ball.ballVelocity.y == 0
                    && ball.ballVelocity.z == 0) {
                // ball is not moving
                showHud = true;
            } else {
                clubPanel.setReady(true);
                flagPanel.setReady(true);
                showHud = false;
                ball.move();
                // has the ball hit the ground?
                if ((ball.ballPosition.z >> 6) <= 0) {
                    ball.land();
                    // State 3 stops the ball at once and starts the splash, state 4 starts the
                    // poof; any other landing clears both.
                    if (ball.state == 3) {
                        ball.ballVelocity.x = 0;
                        ball.ballVelocity.y = 0;
                        ball.ballVelocity.z = 0;
                        splashState = 1;
                    } else {
                        splashState = 0;
                    }
                    if (ball.state == 4) {
                        poofState = 1;
                    } else {
                        poofState = 0;
                    }
                    // Landing with state 6 outside putting starts the switch to the green, and
                    // landing with state 7 while putting holes out behind a 15-tick message.
                    if (gameState != 109 && ball.state == 6) {
                        gameState = 108;
                    }
                    if (gameState == 109 && ball.state == 7) {
                        stateTimer = 15;
                        gameState = 112;
                    }
                }
            }
            // The splash plays for 4 ticks, then the play state is remembered and the penalty
            // state 110 begins; it waits while an out-of-bounds countdown (125) is running.
            switch (splashState) {
            case 0:
                splashTimer = 0;
                break;
            case 1:
                splashTimer++;
                if (splashTimer >= 4 && gameState != 125) {
                    stateTimer = 15;
                    rememberState();
                    gameState = 110;
                    splashState = 0;
                    splashTimer = 0;
                }
                break;
            default:
                break;
            }
            // The poof is only an effect and clears after 4 ticks without any penalty.
            switch (poofState) {
            case 0:
                poofTimer = 0;
                break;
            case 1:
                poofTimer++;
                if (poofTimer >= 4) {
                    poofState = 0;
                }
                break;
            default:
                break;
            }
            // Leaving the allowed rectangle during fairway play, putting or an out-of-bounds
            // countdown starts the 126 countdown; rememberState is skipped in 125 so the state
            // recorded when that countdown began stays.
            if (isBallOutside()) {
                if ((gameState == 101) || (gameState == 125)
                        || (gameState == 109)) {
                    System.out.println("BALL LEAVING COURSE");
                    stateTimer = 15;
                    if (gameState != 125) {
                        rememberState();
                    }
                    gameState = 126;
                }
            } else if (!isOpenTile((ball.ballPosition.x >> 6) / tileWidth,
                    (ball.ballPosition.y >> 6) / tileHeight)
                    && ball.ballPosition.z <= 0
                    && ((gameState == 101) || (gameState == 109))) {
                System.out.println("BALL OUT OF BOUNDS");
                stateTimer = 15;
                rememberState();
                gameState = 125;
            }
            swingMeter.update();
            // The strokes panel moves 10 pixels a tick and pauses during the 125 and 126
            // countdowns. From hidden at -(h / 2) - 102 it takes 10 ticks to reach -(h / 2) - 2,
            // holds 16 ticks for a delay of 15, then takes 10 ticks to hide again.
            if (gameState != 125 && gameState != 126) {
                switch (strokesState) {
                case 0:
                    if (strokesTop < -(screenHeight / 2) - 10) {
                        strokesTop += 10;
                        break;
                    }
                    strokesDelay = 15;
                    strokesState = 1;
                    break;
                case 1:
                    strokesDelay--;
                    if (strokesDelay < 0) {
                        strokesState = 2;
                    }
                    break;
                case 2:
                    if (strokesTop > -(screenHeight / 2) - 102) {
                        strokesTop -= 10;
                    }
                    break;
                default:
                    break;
                }
            }
            switch (golferState) {
            case 0:
                // idle
                golferFrame = 0;
                golferX = ball.ballPosition.x;
                golferY = ball.ballPosition.y;
                // The backswing length follows how far powerAngle has passed 5760 relative to
                // powerTargetAngle, scaled to 0 to 7. For example power 8960 and target 12160 give
                // 3200 / (6400 >> 6) = 32, times 7 is 224, and 224 >> 6 = 3.
                if (swingMeter.powerAngle > 5760) {
                    golferBackSwingEnd = ((swingMeter.powerAngle - 5760)
                            / ((swingMeter.powerTargetAngle - 5760) >> 6)) * 7;
                    golferBackSwingEnd = golferBackSwingEnd >> 6;
                    golferBackSwingEnd = Math.min(7, golferBackSwingEnd);
                }
                // Putts always use a short backswing ending at frame 3.
                if (gameState == 109) {
                    golferBackSwingEnd = 3;
                }
                break;
            case 1:
                // backswing
                if (golferFrame < golferBackSwingEnd) {
                    golferFrame++;
                } else {
                    if (golferBackSwingEnd >= 5) {
                        golferFollowEnd = 14;
                        golferFrame = 8;
                    } else if (golferBackSwingEnd >= 4) {
                        golferFollowEnd = 12;
                        golferFrame = 9;
                    } else {
                        golferFollowEnd = 0;
                        golferFrame = 3;
                    }
                    swingMeter.state = 11;
                    golferState = 2;
                }
                showHud = false;
                break;
            case 2:
                // followThrough
                if (golferFollowEnd == 0 && golferFrame > 0) {
                    golferFrame--;
                } else if (golferFrame < golferFollowEnd) {
                    golferFrame++;
                } else {
                    swingMeter.state = 0;
                    golferState = 0;
                }
                showHud = false;
                break;
            default:
                break;
            }
            // The view follows the ball on every tick outside panning.
            centerView();
        }
        // too many strokes once the ball is at rest
        if (ball.ballVelocity.x == 0 && ball.ballVelocity.y == 0
                && ball.ballVelocity.z == 0 && ball.ballPosition.z == 0
                && (swingMeter.state == 0 || swingMeter.state == 1)
                && golferState == 0 && strokeCount >= par + 5) {
            // The limit is par + 5 strokes, for example 8 on a par 3, and is checked only when the
            // ball is still on the ground and the golfer idle.
            stateTimer = 15;
            gameState = 116;
            System.out.println("TOO MANY");
        }
        // determine current row and col
        scrollRow = (vertPos >> 6) / tileHeight;
        scrollCol = (horizPos >> 6) / tileWidth;
        // incremental screen updating
        int drawCol = scrollCol;
        int drawX = 0;
        int drawRow = scrollRow;
        int drawY = 0;
        int oldScrollY = scrollY;
        int oldScrollX = scrollX;
        boolean redrawComplete = false;
        // if there was a vertical scroll, then draw a row.
        if (oldRow != scrollRow) {
            if (oldRow != scrollRow - 1 && oldRow != scrollRow + 1) {
                redrawScreen();
                if (gameState == 109 || gameState == 108) {
                    drawCourseOverlay();
                }
                redrawComplete = true;
            } else if (oldCol == scrollCol || oldCol == scrollCol + 1
                    || oldCol == scrollCol - 1) {
                // draw row, if heading down readjust scrollY
                if (scrollRow > oldRow) {
                    scrollY += tileHeight;
                    if (scrollY >= scrollImage.getHeight()) {
                        scrollY = 0;
                    }
                    drawRow = scrollRow + rowsPerScreen;
                    drawY = rowsPerScreen * tileHeight;
                } else {
                    scrollY -= tileHeight;
                    if (scrollY < 0) {
                        scrollY = scrollImage.getHeight() - tileHeight;
                    }
                    drawRow = scrollRow;
                    drawY = 0;
                }
                drawY += scrollY;
                if (drawY >= scrollImage.getHeight()) {
                    drawY -= scrollImage.getHeight();
                }
            }
        }
        // if there was a horizontal scroll, then draw a column.
        if (redrawComplete == false && oldCol != scrollCol) {
            if (oldCol != scrollCol - 1 && oldCol != scrollCol + 1) {
                redrawScreen();
                if (gameState == 109 || gameState == 108) {
                    drawCourseOverlay();
                }
            } else {
                if (scrollCol > oldCol) {
                    scrollX += tileWidth;
                    if (scrollX >= scrollImage.getWidth()) {
                        scrollX = 0;
                    }
                    drawCol = scrollCol + colsPerScreen;
                    drawX = colsPerScreen * tileWidth;
                } else {
                    scrollX -= tileWidth;
                    if (scrollX < 0) {
                        scrollX = scrollImage.getWidth() - tileWidth;
                    }
                    drawCol = scrollCol;
                    drawX = 0;
                }
                drawX += scrollX;
                if (drawX >= scrollImage.getWidth()) {
                    drawX -= scrollImage.getWidth();
                }
            }
        }
        // draw the new row and column into the scroll buffer
        if (redrawComplete == false && (oldRow != scrollRow || oldCol != scrollCol)) {
            if (oldRow != scrollRow) {
                int x = scrollX;
                // Tiles of one map row are consecutive in the index, so the row is walked by
                // incrementing mapIndex.
                int mapIndex = currentMap.toIndex(scrollCol, drawRow);
                for (int loop = 0; loop < colsPerScreen + 1; loop++) {
                    if (x >= scrollImage.getWidth()) {
                        x -= scrollImage.getWidth();
                    }
                    switch (gameState) {
                    case 100:
                    case 101:
                    case 107:
                    case 110:
                    case 116:
                    case 125:
                    case 126:
                    case 128:
                        drawTile(scrollGraphics, mapIndex,
                                "golf.fairwayTiles", x, drawY);
                        break;
                    case 108:
                    case 109:
                        drawTile(scrollGraphics, mapIndex,
                                "golf.puttingTiles", x, drawY);
                        break;
                    case 111:
                    case 127:
                        drawTile(scrollGraphics, mapIndex, "golf.mapTiles",
                                x, drawY);
                        break;
                    default:
                        break;
                    }
                    x += tileWidth;
                    mapIndex++;
                }
            }
            if (oldCol != scrollCol) {
                int y = scrollY;
                for (int loop = 0; loop < rowsPerScreen + 1; loop++) {
                    int mapIndex = currentMap.toIndex(drawCol,
                            scrollRow + loop);
                    if (y >= scrollImage.getHeight()) {
                        y -= scrollImage.getHeight();
                    }
                    switch (gameState) {
                    case 100:
                    case 101:
                    case 107:
                    case 110:
                    case 116:
                    case 125:
                    case 126:
                    case 128:
                        drawTile(scrollGraphics, mapIndex,
                                "golf.fairwayTiles", drawX, y);
                        break;
                    case 108:
                    case 109:
                        drawTile(scrollGraphics, mapIndex,
                                "golf.puttingTiles", drawX, y);
                        break;
                    case 111:
                    case 127:
                        drawTile(scrollGraphics, mapIndex, "golf.mapTiles",
                                drawX, y);
                        break;
                    default:
                        break;
                    }
                    y += tileHeight;
                }
            }
            // While putting, the contour overlay is redrawn over the same new row and column.
            if (courseRenderer != null
                    && (gameState == 109 || gameState == 108)) {
                if (oldRow != scrollRow) {
                    int x = scrollX;
                    for (int loop = 0; loop < colsPerScreen + 1; loop++) {
                        if (x >= scrollImage.getWidth()) {
                            x -= scrollImage.getWidth();
                        }
                        courseRenderer.drawContours(scrollGraphics,
                                scrollCol + loop, drawRow, x, drawY, 1, 1);
                        x += tileWidth;
                    }
                }
                if (oldCol != scrollCol) {
                    int y = scrollY;
                    for (int loop = 0; loop < rowsPerScreen + 1; loop++) {
                        if (y >= scrollImage.getHeight()) {
                            y -= scrollImage.getHeight();
                        }
                        courseRenderer.drawContours(scrollGraphics, drawCol,
                                scrollRow + loop, drawX, y, 1, 1);
                        y += tileHeight;
                    }
                    return;
                }
            }
        } // end partial draw
    }

    /**
     * Handles presses in order: soft keys and select for freezes, the map view, panning and pause;
     * then nothing else while frozen; then map-view exit or panning arrows; and in normal play
     * club choice, shot reset and the swing meter. Every press first sends the strokes panel into
     * its slide-out state.
     */
    public void onGameKeyPressed(int keyCode) {
        System.out.println("onKeyPressed keyCode = " + keyCode);
        strokesState = 2;
        System.out.println("state = " + gameState + "  freezeState = "
                + freezeState);
        try {
            // -6 left soft key, -7 right soft key, -5 select key
            if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
                // During a freeze, select or the left soft key resume the current state and the
                // right soft key ends it into the menu state 10; endFreeze receives the state to
                // resume and onFreezeEnd below assigns it to gameState.
                if (freezeState == 1 || freezeState == 2) {
                    if (keyCode != -5 && keyCode != -6) {
                        if (keyCode == -7) {
                            endFreeze(10);
                        }
                    } else {
                        endFreeze(gameState);
                    }
                    return;
                }
                if (freezeState == 0) {
                    // The left soft key opens the overview map only during fairway play with the
                    // ball at rest on the ground, the meter in state 0 or 1 and the golfer idle.
                    if ((keyCode == -6)
                            && (gameState == 101)
                            && ((ball.ballVelocity.x == 0)
                                    && (ball.ballVelocity.y == 0)
                                    && (ball.ballVelocity.z == 0))
                            && (ball.ballPosition.z == 0)
                            && ((swingMeter.state == 0) || (swingMeter.state == 1))
                            && (golferState == 0)) {
                        mapViewActive = false;
                        gameState = 127;
                        needsReset = true;
                        return;
                    }
                    // Select while the meter is in state 1 and the ball at rest starts panning
                    // from the current view; a second press asks updatePlay to end it.
                    if ((keyCode == -5) && (ball.ballVelocity.x == 0)
                            && (ball.ballVelocity.y == 0)
                            && (ball.ballVelocity.z == 0)
                            && (ball.ballPosition.z == 0)
                            && (swingMeter.state == 1)
                            && (golferState == 0)) {
                        if (scrolling == false) {
                            scrollDeltaY = 0;
                            scrollDeltaX = 0;
                            scrollStartVert = vertPos;
                            scrollStartHoriz = horizPos;
                            scrolling = true;
                        } else {
                            scrollModeSwitch = true;
                        }
                        return;
                    }
                    // Pause, allowed outside the loading and transition states and 129: the
                    // current state becomes savedState and the game drops to the menu state 10.
                    if (keyCode == -7) { // !! Pause
                        if ((gameState != 114) && (gameState != 115)
                                && (gameState != 107) && (gameState != 106)
                                && (gameState != 105) && (gameState != 129)) {
                            synchronized (this) {
                                stateElapsed = 0;
                                System.out.println("saving  state = "
                                        + gameState + "  savedState = "
                                        + savedState);
                                savedState = gameState;
                                if (savedState == 114 || savedState == 115
                                        || savedState == 107
                                        || savedState == 106
                                        || savedState == 105) {
                                    savedState = 101;
                                }
                                skipSaveState = true;
                                gameState = 10;
                            }
                        }
                        return;
                    }
                }
            }
            // While frozen, keys other than the ones above are ignored.
            if (freezeState != 0) {
                return;
            }
            // Outside fairway play and putting, or while panning: any key leaves the map view
            // through state 128, arrows set a 16-pixel-per-tick pan step on one axis, and any
            // other key ends panning.
            if ((gameState != 101 && gameState != 109) || scrolling) {
                if (gameState == 111) {
                    needsReset = true;
                    clubPanel.setReady(true);
                    flagPanel.setReady(true);
                    gameState = 128;
                } else if (scrolling) {
                    int action = 0;
                    try {
                        // getGameAction throws IllegalArgumentException for a code that is not a
                        // valid key; action then stays 0, which matches no case here.
                        action = ((Canvas) gameCanvas).getGameAction(keyCode);
                    } catch (IllegalArgumentException ex) {
                        // ignore
                    }
                    switch (action) {
                    case Canvas.UP: // !! Pan North
                        scrollDeltaY = -1024;
                        break;
                    case Canvas.LEFT: // !! Pan West
                        scrollDeltaX = -1024;
                        break;
                    case Canvas.RIGHT: // !! Pan East
                        scrollDeltaX = 1024;
                        break;
                    case Canvas.DOWN: // !! Pan South
                        scrollDeltaY = 1024;
                        break;
                    default:
                        scrollModeSwitch = true;
                        break;
                    }
                }
            } else {
                // normal play (scrolling off, not in map mode)
                int action = 0;
                try {
                    action = ((Canvas) gameCanvas).getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                    // ignore
                }
                System.out.println("keyCode = " + keyCode + "  action = "
                        + action);
                switch (action) {
                // The club wraps around 0 to 12 and only changes while the meter is in state 1,
                // the golfer idle and the ball not on the green, where the putter is fixed.
                case Canvas.UP: { // !! Select Higher Club
                    if (swingMeter.state == 1 && golferState == 0
                            && gameState != 109 && gameState != 108) {
                        if (selectedClub > 0) {
                            selectedClub--;
                        } else {
                            selectedClub = 12;
                        }
                        clubPanel.setReady(true);
                    }
                }
                    break;
                case Canvas.DOWN: { // !! Select Lower Club
                    if (swingMeter.state == 1 && golferState == 0
                            && gameState != 109 && gameState != 108) {
                        if (selectedClub < 12) {
                            selectedClub++;
                        } else {
                            selectedClub = 0;
                        }
                        clubPanel.setReady(true);
                    }
                }
                    break;
                // GAME_A puts the meter back to state 0 while aiming.
                case Canvas.GAME_A: {
                    if (swingMeter.state == 1 && golferState == 0) {
                        System.out.println("RESET SHOT");
                        clubPanel.setReady(true);
                        swingMeter.state = 0;
                    }
                }
                    break;
                default:
                    break;
                }
                // Every key in normal play also goes to the swing meter, including the ones
                // handled above.
                try {
                    swingMeter.keyPressed(keyCode);
                } catch (Exception e) {
                    this.onTimerError();
                }
            }
        } catch (Exception e) {
            this.onTimerError();
        }
    }

    /**
     * Releasing an arrow while panning stops movement on that axis, whichever direction was held;
     * otherwise the release goes to the swing meter.
     */
    public void onGameKeyReleased(int keyCode) {
        if (scrolling) {
            int action = 0;
            try {
                action = ((Canvas) gameCanvas).getGameAction(keyCode);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
            switch (action) {
            case Canvas.UP: { // !! Pan North
                scrollDeltaY = 0;
            }
                break;
            case Canvas.LEFT: { // !! Pan West
                scrollDeltaX = 0;
            }
                break;
            case Canvas.RIGHT: { // !! Pan East
                scrollDeltaX = 0;
            }
                break;
            case Canvas.DOWN: { // !! Pan South
                scrollDeltaY = 0;
            }
                break;
            default:
                break;
            }
        } else {
            swingMeter.keyReleased(keyCode);
        }
    }

    /**
     * Repaints the whole scroll buffer from scrollRow and scrollCol, one more row and column than
     * fit on screen, and resets scrollX and scrollY to 0 so the buffer origin is again the view's
     * top-left tile. In the map states the starting index and row stride are scaled by 2 / 16 and
     * the row length is capped to the map width.
     */
    synchronized void redrawScreen() {
        try {
            Graphics g = scrollGraphics;
            g.setColor(0, 0, 0);
            g.setClip(0, 0, screenWidth,
                    screenHeight);
            g.fillRect(0, 0, screenWidth,
                    screenHeight);
            int mapIndex;
            if (gameState != 111 && gameState != 127) {
                mapIndex = currentMap.toIndex(
                        scrollCol, scrollRow);
            } else {
                mapIndex = currentMap.toIndex(scrollCol * 2 / 16,
                        scrollRow * 2 / 16);
            }
            int y = 0;
            System.gc();
            scrollY = 0;
            scrollX = 0;
            // drawCol holds the index of the current row's first tile; adding the row length moves
            // it down one row.
            int drawCol = mapIndex;
            for (int loop = 0; loop < rowsPerScreen + 1; loop++) {
                int x = 0;
                for (int loop2 = 0; loop2 < colsPerScreen + 1
                        && ((gameState != 111 && gameState != 127)
                                || loop2 <= currentMap.gridWidth
                                        * colsPerScreen * 2 / 16); loop2++) {
                    switch (gameState) {
                    case 100:
                    case 101:
                    case 107:
                    case 110:
                    case 114:
                    case 115:
                    case 116:
                    case 125:
                    case 126:
                    case 128:
                        drawTile(g, mapIndex, "golf.fairwayTiles",
                                x, y);
                        break;
                    case 108:
                    case 109:
                        drawTile(g, mapIndex, "golf.puttingTiles",
                                x, y);
                        break;
                    case 111:
                    case 127:
                        drawTile(g, mapIndex, "golf.mapTiles",
                                x, y);
                        break;
                    default:
                        break;
                    }
                    x += tileWidth;
                    mapIndex++;
                }
                if (gameState != 111 && gameState != 127) {
                    drawCol += currentMap.gridWidth * colsPerScreen;
                } else {
                    drawCol += currentMap.gridWidth * colsPerScreen * 2 / 16;
                }
                mapIndex = drawCol;
                y += tileHeight;
            }
            System.gc();
        } catch (Exception e) {
            this.onTimerError();
        }
    }

    /**
     * Draws contours over the whole visible area at buffer position 0, 0, so it matches the buffer
     * only right after redrawScreen, which is where every caller uses it.
     */
    synchronized void drawCourseOverlay() {
        if (courseRenderer == null) {
            return;
        }
        courseRenderer.drawContours(scrollGraphics,
                scrollCol, scrollRow, 0, 0,
                colsPerScreen + 1, rowsPerScreen + 1);
    }

    /**
     * Draws the whole course into scrollImage as small map tiles centred on screen. The map is
     * gridWidth * colsPerScreen * 2 / 16 tiles wide, each tileWidth pixels, and mapOffsetX is half
     * the spare width; 24 map tiles of 2 pixels on a 128-pixel screen leave 80 pixels, so the
     * offset is 40.
     */
    synchronized void drawMapView() {
        try {
            int mapIndex;
            // The overview always starts from the map's top-left corner.
            scrollRow = 0;
            scrollCol = 0;
            scrollGraphics.setColor(0, 0, 0);
            scrollGraphics.setClip(0, 0, screenWidth,
                    screenHeight);
            scrollGraphics.fillRect(0, 0, screenWidth,
                    screenHeight);
            mapIndex = currentMap.toIndex(
                    scrollCol * 2 / 16, scrollRow * 2 / 16);
            System.out.println("mapIndex = " + mapIndex);
            System.out.println("currentCol = " + scrollCol);
            System.out.println("currentRow = " + scrollRow);
            System.out.println("colsPerScreen = " + colsPerScreen);
            System.out.println("rowsPerScreen = " + rowsPerScreen);
            mapOffsetX = (screenWidth - (currentMap.gridWidth
                    * colsPerScreen * 2 / 16) * 2) >> 1;
            mapOffsetY = (screenHeight - (currentMap.gridHeight
                    * rowsPerScreen * 2 / 16) * 2) >> 1;
            System.out.println("gridWidth = " + currentMap.gridWidth
                    + "  gridHeight = " + currentMap.gridHeight);
            System.out.println("mapOffsetX = " + mapOffsetX
                    + "  mapOffsetY = " + mapOffsetY);
            int drawCol = mapIndex;
            int y = 0;
            for (int loop = 0; loop < rowsPerScreen; loop++) {
                int x = 0;
                for (int loop2 = 0; loop2 < colsPerScreen
                        && loop2 <= (currentMap.gridWidth * colsPerScreen
                                * 2 / 16) - 1; loop2++) {
                    drawTile(scrollGraphics, mapIndex,
                            "golf.mapTiles", x + mapOffsetX,
                            y + mapOffsetY);
                    x += tileWidth;
                    mapIndex++;
                }
                drawCol = drawCol + (currentMap.gridWidth * colsPerScreen
                        * 2 / 16);
                mapIndex = drawCol;
                y += tileHeight;
            }
        } catch (Exception e) {
            this.onTimerError();
        }
    }

    /**
     * Reads a save written by writeState, field for field in the same order. initAll runs first to
     * reset the game and allocate the saved containers. A version other than -6 leaves the rest
     * unread and the game not continuable; either way the unlock flags are then copied from the
     * saved arrays, applyRestoredState copies the rest, and savedState takes the restored state so
     * an immediate save keeps it.
     */
    public void readState(DataInputStream dis) throws Exception {
        System.out.println("onRestoreGameState");
        if (dis != null) {
            synchronized (this) {
                initAll();
                short version = dis.readShort();
                System.out.println("version = " + version
                        + "  SAVE_VERSION = " + -6);
                if (version == -6) {
                    continuable = dis.readBoolean();
                    System.out.println("isContinuable = " + continuable);
                    restoredState = dis.readInt();
                    System.out.println("restoredState = " + restoredState);
                    savedCounter = dis.readInt();
                    System.out.println("savedCounter = " + savedCounter);
                    savedGameMode = dis.readInt();
                    System.out.println("savedGameMode = " + savedGameMode);
                    savedCourse = dis.readInt();
                    System.out.println("savedCurrentCourse = "
                            + savedCourse);
                    savedLevel = dis.readInt();
                    System.out.println("savedCurrentLevel = " + savedLevel);
                    savedTotalScore = dis.readInt();
                    System.out.println("savedTotalScore = "
                            + savedTotalScore);
                    for (int i = 0; i < 2; i++) {
                        savedCourseUnlocked[i] = dis.readBoolean();
                    }
                    for (int i = 0; i < 2; i++) {
                        for (int ii = 0; ii < 9; ii++) {
                            savedHoleUnlocked[i][ii] = dis.readBoolean();
                        }
                    }
                    savedMapOffsetX = dis.readInt();
                    savedMapOffsetY = dis.readInt();
                    savedTileWidth = dis.readInt();
                    savedTileHeight = dis.readInt();
                    savedColsPerScreen = dis.readInt();
                    savedRowsPerScreen = dis.readInt();
                    savedHorizPos = dis.readInt();
                    savedVertPos = dis.readInt();
                    savedWindDirection = dis.readInt();
                    savedWindSpeed = dis.readInt();
                    savedSelectedClub = dis.readInt();
                    savedGolferState = dis.readInt();
                    savedGolferFrame = dis.readInt();
                    savedGolferX = dis.readInt();
                    savedGolferY = dis.readInt();
                    savedGolferBackSwingEnd = dis.readInt();
                    savedGolferFollowEnd = dis.readInt();
                    savedScrolling = dis.readBoolean();
                    savedScrollModeSwitch = dis.readBoolean();
                    savedPrevState = dis.readInt();
                    savedMapMode = dis.readBoolean();
                    savedStrokeCount = dis.readInt();
                    savedPar = dis.readInt();
                    savedTeeDistance = dis.readInt();
                    savedHitPoint.x = dis.readInt();
                    savedHitPoint.y = dis.readInt();
                    savedHitPoint.z = dis.readInt();
                    savedStrokesTop = dis.readInt();
                    savedStrokesDelay = dis.readInt();
                    savedStrokesState = dis.readInt();
                    savedBallPosition.x = dis.readInt();
                    savedBallPosition.y = dis.readInt();
                    savedBallPosition.z = dis.readInt();
                    savedBallVelocity.x = dis.readInt();
                    savedBallVelocity.y = dis.readInt();
                    savedBallVelocity.z = dis.readInt();
                    savedBallState = dis.readInt();
                    savedBallAnimState = dis.readInt();
                    savedBallSpinPower = dis.readInt();
                    for (int i = 0; i < 1; i++) {
                        savedBallHist[i].x = dis.readInt();
                        savedBallHist[i].y = dis.readInt();
                        savedBallHist[i].z = dis.readInt();
                    }
                    savedMeterState = dis.readInt();
                    savedAngleIncrement = dis.readInt();
                    savedIndicatorAngle = dis.readInt();
                    savedIndicatorSpeed = dis.readInt();
                    savedDirectionAngle = dis.readInt();
                    savedPowerAngle = dis.readInt();
                    savedAccuracyAngle = dis.readInt();
                    savedHookAngle = dis.readInt();
                    savedPowerTargetAngle = dis.readInt();
                    savedAccuracyTargetAngle = dis.readInt();
                    savedHookTargetAngle = dis.readInt();
                    savedPowerTargetDotX = dis.readInt();
                    savedPowerTargetDotY = dis.readInt();
                    savedPowerSettingDotX = dis.readInt();
                    savedPowerSettingDotY = dis.readInt();
                    savedAccuracyTargetDotX = dis.readInt();
                    savedAccuracyTargetDotY = dis.readInt();
                    savedAccuracySettingDotX = dis.readInt();
                    savedAccuracySettingDotY = dis.readInt();
                    savedMinHookIndicator = dis.readInt();
                    savedMaxHookIndicator = dis.readInt();
                    savedHookSettingDotX = dis.readInt();
                    savedHookSettingDotY = dis.readInt();
                    savedHookSpread = dis.readInt();
                    savedMaxHookIndicatorSpeed = dis.readInt();
                    savedPauseCount = dis.readInt();
                    savedFullSweepCount = dis.readInt();
                    for (int i = 0; i < 9; i++) {
                        savedSegmentColors[i] = dis.readInt();
                    }
                    // A save is not offered for continuing when course or level is below 1, or
                    // when it was taken in a game-over, completion or menu-list state.
                    if (savedCourse < 1
                            || savedLevel < 1
                            || restoredState == 102
                            || restoredState == 103
                            || restoredState == 117
                            || restoredState == 118
                            || restoredState == 119
                            || restoredState == 120
                            || restoredState == 123
                            || restoredState == 124) {
                        continuable = false;
                        System.out.println("isContinuable = " + continuable);
                    }
                } else {
                    continuable = false;
                }
                for (int i = 0; i < 2; i++) {
                    courseUnlocked[i] = savedCourseUnlocked[i];
                    for (int ii = 0; ii < 9; ii++) {
                        holeUnlocked[i][ii] = savedHoleUnlocked[i][ii];
                    }
                }
            }
            applyRestoredState();
            savedState = restoredState;
            System.out.println("onRestoreGameState done.  restoredState = "
                    + restoredState + "  state = " + gameState);
        }
    }

    /**
     * Writes the version short -6, then the game's fields in the exact order readState reads them,
     * so adding or moving a field means changing both methods. savedState is written instead of
     * gameState, so a pause records the play state rather than the menu.
     */
    public void writeState(DataOutputStream dos) throws Exception {
        System.out.println("onSaveGameState...");
        System.out.println("savedState = " + savedState + "  state = "
                + gameState);
        System.out.println("isContinuable = " + continuable);
        dos.writeShort(-6);
        System.out.println("saved SAVE_VERSION: -6");
        dos.writeBoolean(continuable);
        System.out.println("saved isContinuable: " + continuable);
        dos.writeInt(savedState);
        System.out.println("saved savedState: " + savedState);
        dos.writeInt(savedCounter);
        System.out.println("saved savedCounter: " + savedCounter);
        dos.writeInt(gameMode);
        System.out.println("saved gameMode: " + gameMode);
        dos.writeInt(currentCourse);
        System.out.println("saved currentCourse: " + currentCourse);
        dos.writeInt(currentLevel);
        System.out.println("saved currentLevel: " + currentLevel);
        dos.writeInt(totalScore);
        System.out.println("saved totalScore: " + totalScore);
        for (int i = 0; i < 2; i++) {
            dos.writeBoolean(courseUnlocked[i]);
        }
        for (int i = 0; i < 2; i++) {
            for (int ii = 0; ii < 9; ii++) {
                dos.writeBoolean(holeUnlocked[i][ii]);
            }
        }
        dos.writeInt(mapOffsetX);
        System.out.println("saved mapOffsetX: " + mapOffsetX);
        dos.writeInt(mapOffsetY);
        System.out.println("saved mapOffsetY: " + mapOffsetY);
        dos.writeInt(tileWidth);
        System.out.println("saved tileWidth: " + tileWidth);
        dos.writeInt(tileHeight);
        System.out.println("saved tileHeight: " + tileHeight);
        dos.writeInt(colsPerScreen);
        System.out.println("saved colsPerScreen: " + colsPerScreen);
        dos.writeInt(rowsPerScreen);
        System.out.println("saved rowsPerScreen: " + rowsPerScreen);
        dos.writeInt(horizPos);
        System.out.println("saved horizPos: " + horizPos);
        dos.writeInt(vertPos);
        System.out.println("saved vertPos: " + vertPos);
        dos.writeInt(windDirection);
        System.out.println("saved windDirection: " + windDirection);
        dos.writeInt(windSpeed);
        System.out.println("saved windSpeed: " + windSpeed);
        dos.writeInt(selectedClub);
        System.out.println("saved selectedClub: " + selectedClub);
        dos.writeInt(golferState);
        System.out.println("saved golferState: " + golferState);
        dos.writeInt(golferFrame);
        System.out.println("saved golferFrame: " + golferFrame);
        dos.writeInt(golferX);
        System.out.println("saved golferX: " + golferX);
        dos.writeInt(golferY);
        System.out.println("saved golferY: " + golferY);
        dos.writeInt(golferBackSwingEnd);
        System.out.println("saved golferBackSwingEnd: " + golferBackSwingEnd);
        dos.writeInt(golferFollowEnd);
        System.out.println("saved golferFollowThroughEnd: "
                + golferFollowEnd);
        dos.writeBoolean(scrolling);
        System.out.println("saved scrolling: " + scrolling);
        dos.writeBoolean(scrollModeSwitch);
        System.out.println("saved switchScrollingMode: " + scrollModeSwitch);
        dos.writeInt(prevState);
        System.out.println("saved oldState: " + prevState);
        dos.writeBoolean(mapMode);
        System.out.println("saved switchMapMode: " + mapMode);
        dos.writeInt(strokeCount);
        System.out.println("saved strokeCount: " + strokeCount);
        dos.writeInt(par);
        System.out.println("saved par: " + par);
        dos.writeInt(teeDistance);
        System.out.println("saved distanceToHoleFromTee: " + teeDistance);
        dos.writeInt(hitPoint.x);
        dos.writeInt(hitPoint.y);
        dos.writeInt(hitPoint.z);
        System.out.println("saved hitPoint: " + hitPoint);
        dos.writeInt(strokesTop);
        System.out.println("saved strokesTop: " + strokesTop);
        dos.writeInt(strokesDelay);
        System.out.println("saved strokesDelay: " + strokesDelay);
        dos.writeInt(strokesState);
        System.out.println("saved strokesState: " + strokesState);
        dos.writeInt(ball.ballPosition.x);
        dos.writeInt(ball.ballPosition.y);
        dos.writeInt(ball.ballPosition.z);
        System.out.println("saved ball.ballPosition: " + ball.ballPosition);
        dos.writeInt(ball.ballVelocity.x);
        dos.writeInt(ball.ballVelocity.y);
        dos.writeInt(ball.ballVelocity.z);
        System.out.println("saved ball.ballVelocity: " + ball.ballVelocity);
        dos.writeInt(ball.state);
        System.out.println("saved ball.state: " + ball.state);
        dos.writeInt(ball.animState);
        System.out.println("saved ball.animState: " + ball.animState);
        dos.writeInt(ball.spinPower);
        System.out.println("saved ball.spinPower: " + ball.spinPower);
        for (int i = 0; i < 1; i++) {
            dos.writeInt(ball.ballPositionHist[i].x);
            dos.writeInt(ball.ballPositionHist[i].y);
            dos.writeInt(ball.ballPositionHist[i].z);
            System.out.println("saved savedBallPositionHist[" + i + "]: "
                    + ball.ballPositionHist[i]);
        }
        dos.writeInt(swingMeter.state);
        System.out.println("saved swingMeter.state: " + swingMeter.state);
        dos.writeInt(swingMeter.angleIncrement);
        System.out.println("saved swingMeter.angleIncrement: "
                + swingMeter.angleIncrement);
        dos.writeInt(swingMeter.indicatorAngle);
        System.out.println("saved swingMeter.indicatorAngle: "
                + swingMeter.indicatorAngle);
        dos.writeInt(swingMeter.indicatorSpeed);
        System.out.println("saved swingMeter.indicatorSpeed: "
                + swingMeter.indicatorSpeed);
        dos.writeInt(swingMeter.directionAngle);
        System.out.println("saved swingMeter.directionAngle: "
                + swingMeter.directionAngle);
        dos.writeInt(swingMeter.powerAngle);
        System.out.println("saved swingMeter.powerAngle: "
                + swingMeter.powerAngle);
        dos.writeInt(swingMeter.accuracyAngle);
        System.out.println("saved swingMeter.accuracyAngle: "
                + swingMeter.accuracyAngle);
        dos.writeInt(swingMeter.hookAngle);
        System.out.println("saved swingMeter.hookAngle: "
                + swingMeter.hookAngle);
        dos.writeInt(swingMeter.powerTargetAngle);
        System.out.println("saved swingMeter.powerTargetAngle: "
                + swingMeter.powerTargetAngle);
        dos.writeInt(swingMeter.accuracyTargetAngle);
        System.out.println("saved swingMeter.accuracyTargetAngle: "
                + swingMeter.accuracyTargetAngle);
        dos.writeInt(swingMeter.hookTargetAngle);
        System.out.println("saved swingMeter.hookTargetAngle: "
                + swingMeter.hookTargetAngle);
        dos.writeInt(swingMeter.powerTargetDotX);
        System.out.println("saved swingMeter.powerTargetDotX: "
                + swingMeter.powerTargetDotX);
        dos.writeInt(swingMeter.powerTargetDotY);
        System.out.println("saved swingMeter.powerTargetDotY: "
                + swingMeter.powerTargetDotY);
        dos.writeInt(swingMeter.powerSettingDotX);
        System.out.println("saved swingMeter.powerSettingDotX: "
                + swingMeter.powerSettingDotX);
        dos.writeInt(swingMeter.powerSettingDotY);
        System.out.println("saved swingMeter.powerSettingDotY: "
                + swingMeter.powerSettingDotY);
        dos.writeInt(swingMeter.accuracyTargetDotX);
        System.out.println("saved swingMeter.accuracyTargetDotX:"
                + swingMeter.accuracyTargetDotX);
        dos.writeInt(swingMeter.accuracyTargetDotY);
        System.out.println("saved swingMeter.accuracyTargetDotY: "
                + swingMeter.accuracyTargetDotY);
        dos.writeInt(swingMeter.accuracySettingDotX);
        System.out.println("saved swingMeter.accuracySettingDotX:"
                + swingMeter.accuracySettingDotX);
        dos.writeInt(swingMeter.accuracySettingDotY);
        System.out.println("saved swingMeter.accuracySettingDotY: "
                + swingMeter.accuracySettingDotY);
        dos.writeInt(swingMeter.minHookIndicator);
        System.out.println("saved swingMeter.minHookIndicator: "
                + swingMeter.minHookIndicator);
        dos.writeInt(swingMeter.maxHookIndicator);
        System.out.println("saved swingMeter.maxHookIndicator: "
                + swingMeter.maxHookIndicator);
        dos.writeInt(swingMeter.hookSettingDotX);
        System.out.println("saved swingMeter.hookSettingDotX: "
                + swingMeter.hookSettingDotX);
        dos.writeInt(swingMeter.hookSettingDotY);
        System.out.println("saved swingMeter.hookSettingDotY: "
                + swingMeter.hookSettingDotY);
        dos.writeInt(swingMeter.hookSpread);
        System.out.println("saved swingMeter.hookSpread: "
                + swingMeter.hookSpread);
        dos.writeInt(swingMeter.maxHookIndicatorSpeed);
        System.out.println("saved swingMeter.maxHookIndicatorSpeed: "
                + swingMeter.maxHookIndicatorSpeed);
        dos.writeInt(swingMeter.pauseCount);
        System.out.println("saved swingMeter.pauseCount: "
                + swingMeter.pauseCount);
        dos.writeInt(swingMeter.fullSweepCount);
        System.out.println("saved swingMeter.fullSweepCount: "
                + swingMeter.fullSweepCount);
        for (int i = 0; i < 9; i++) {
            dos.writeInt(swingMeter.segmentColor[i]);
            System.out.println("saved swingMeter.segmentColor[" + i + "]: "
                    + swingMeter.segmentColor[i]);
        }
        System.out.println("Done with onSaveGameState.");
    }

    /**
     * Draws one cell of a sprite sheet whose frames run left to right and wrap into rows of
     * framesPerRow; in a 64-pixel-wide sheet of 16-pixel frames, frame 6 sits at x 32, y 16. The
     * anchor is turned into a top-left corner, the clip narrowed to the cell so only that frame
     * shows, and the caller's clip restored. A key missing from imageCache draws nothing.
     */
    public synchronized static void drawSprite(Graphics g, String name,
            int x, int y, int width, int height, int frameIndex,
            int anchor) {
        Image spriteSheet = (Image) imageCache.get(name);
        if (spriteSheet == null) {
            return;
        }
        // A sheet narrower than one frame is treated as a single column.
        int framesPerRow = spriteSheet.getWidth() / width;
        if (framesPerRow < 1) {
            framesPerRow = 1;
        }
        int frameX = (frameIndex % framesPerRow) * width;
        int frameY = (frameIndex / framesPerRow) * height;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        g.setClip(x, y, width, height);
        // Manipulation 0 draws the sheet untransformed, shifted so the wanted frame lies under the
        // narrowed clip.
        DirectUtils.getDirectGraphics(g).drawImage(spriteSheet, x - frameX,
                y - frameY, Graphics.LEFT | Graphics.TOP, 0);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        spriteSheet = null;
    }

    /**
     * Commands are acted on only in the menu, list and scorecard states (10, 11, 113 and 117 to
     * 124); in any other state a command just plays the click.
     */
    public void commandAction(Command c, Displayable s) {
        System.out.println("state = " + gameState);
        if (gameState != 10 && gameState != 11 && gameState != 119
                && gameState != 117 && gameState != 123 && gameState != 121
                && gameState != 120 && gameState != 118 && gameState != 124
                && gameState != 122 && gameState != 113) {
            clickSound.play(1);
        } else {
            try {
                System.out.println("COMMAND c = " + c.getLabel());
                // Continue on the scorecard goes to state 107 and drops the form.
                if (c == continueCommand) {
                    System.out.println("continue command!");
                    gameState = 107;
                    scoreCardForm = null;
                } else if (c == backCommand) {
                    display.setCurrent((Displayable) this.screenStack.pop());
                    infoForm = null;
                    scoresForm = null;
                } else if (c == selectCommand) {
                    this.exit();
                } else if (s == mainMenu) {
                    System.out.println("mainMenu command");
                    if (c == List.SELECT_COMMAND) {
                        int index = mainMenu.getSelectedIndex();
                        System.out.println("selectedIndex = " + index);
                        if (index < 0) {
                            return;
                        }
                        // When a continue entry heads the menu (4 entries), indexes are shifted so
                        // that entry becomes -1 and the others keep their numbers.
                        if (mainMenu.size() == 4) {
                            index--;
                        }
                        System.out.println("selectedIndex = " + index);
                        switch (index) {
                        case -1: // continue
                            System.out.println("CONTINUE  isPaused = "
                                    + this.paused);
                            // Continue goes through state 129, which restores the save before the
                            // game starts.
                            gameState = 129;
                            this.setPaused(false);
                            endFreeze(gameState);
                            break;
                        case 0: // new game
                            // A new game stops any save from being offered for continuing and
                            // opens the game-type list.
                            this.screenStack.push(s);
                            continuable = false;
                            gameState = 117;
                            this.setPaused(false);
                            break;
                        case 1: // high scores
                            this.screenStack.push(s);
                            this.showScores(getScoresLabel());
                            break;
                        case 2: // about
                            this.screenStack.push(s);
                            this.showAbout();
                            break;
                        case 3: // exit
                            this.exit();
                            break;
                        default:
                            break;
                        }
                    }
                } else if (s == gameList) {
                    if (c == List.SELECT_COMMAND) {
                        int index = gameList.getSelectedIndex();
                        if (index < 0) {
                            return;
                        }
                        // Course by course starts at course 1, hole 1 in mode 0; the other two
                        // entries open sub-lists.
                        switch (index) {
                        case 0: // course by course
                            gameMode = 0;
                            currentCourse = 1;
                            currentLevel = 1;
                            gameState = 100;
                            break;
                        case 1: // choose course
                            this.screenStack.push(s);
                            gameState = 119;
                            break;
                        case 2: // choose hole
                            this.screenStack.push(s);
                            gameState = 121;
                            break;
                        default:
                            break;
                        }
                    }
                } else if (s == courseList) {
                    if (c == List.SELECT_COMMAND) {
                        int index = courseList.getSelectedIndex();
                        if (index < 0) {
                            return;
                        }
                        // The list index plus one becomes the course number, and play starts at
                        // its hole 1.
                        gameMode = 1;
                        currentCourse = index + 1;
                        System.out.println("SELECTED COURSE = " + currentCourse);
                        currentLevel = 1;
                        gameState = 100;
                    }
                } else if (s == holeFromCourseList) {
                    if (c == List.SELECT_COMMAND) {
                        int index = holeFromCourseList.getSelectedIndex();
                        if (index < 0) {
                            return;
                        }
                        this.screenStack.push(s);
                        // Picks the course whose holes are listed next in state 123.
                        currentCourse = index + 1;
                        System.out.println("SELECTED COURSE = " + currentCourse);
                        gameState = 123;
                    }
                } else if (s == holeList && c == List.SELECT_COMMAND) {
                    int index = holeList.getSelectedIndex();
                    if (index < 0) {
                        return;
                    }
                    // The list index plus one becomes the hole number for a single-hole game.
                    currentLevel = index + 1;
                    System.out.println("SELECTED HOLE = " + currentLevel);
                    gameMode = 2;
                    gameState = 100;
                }
            } catch (Exception e) {
                this.onTimerError();
            }
        }
    }

    protected String getMenuTitle() {
        return GolfStrings.get(11);
    }

    protected String getSelectLabel() {
        return GolfStrings.get(21);
    }

    /**
     * Rebuilds the main menu with the continue entry first when a game can be continued, matching
     * the index shift in commandAction, then strings 26, 22 and 24; the selection flags array has
     * one entry per item.
     */
    protected void initMenu() {
        while (mainMenu.size() != 0) {
            mainMenu.delete(0);
        }
        int num = 3;
        if (continuable) {
            mainMenu.append(GolfStrings.get(18), null);
            num++;
        }
        mainMenu.append(GolfStrings.get(26), null);
        mainMenu.append(GolfStrings.get(22), null);
        mainMenu.append(GolfStrings.get(24), null);
        boolean[] b = new boolean[num];
        for (int i = 0; i < num; i++) {
            b[i] = false;
        }
        mainMenu.setSelectedFlags(b);
    }

    /**
     * The third entry, string 29, appears only once some hole of course 1 is unlocked.
     * setSelectedFlags accepts an array longer than the list, so 4 flags cover every size.
     */
    protected void buildGameList() {
        while (gameList.size() != 0) {
            gameList.delete(0);
        }
        boolean foundUnlockedHole = false;
        for (int j = 0; j < 9; j++) {
            if (holeUnlocked[0][j]) {
                foundUnlockedHole = true;
                break;
            }
        }
        gameList.append(GolfStrings.get(64), null);
        gameList.append(GolfStrings.get(28), null);
        if (foundUnlockedHole) {
            gameList.append(GolfStrings.get(29), null);
        }
        boolean[] b = new boolean[4];
        for (int i = 0; i < 4; i++) {
            b[i] = false;
        }
        gameList.setSelectedFlags(b);
    }

    /**
     * Lists only unlocked courses, in course order.
     */
    protected void buildCourseList() {
        while (courseList.size() != 0) {
            courseList.delete(0);
        }
        for (int i = 1; i <= 2; i++) {
            if (courseUnlocked[i - 1]) {
                courseList.append(GolfStrings.get(courseNameIds[i - 1]),
                        null);
            }
        }
        boolean[] b = new boolean[3];
        for (int i = 0; i < 3; i++) {
            b[i] = false;
        }
        courseList.setSelectedFlags(b);
    }

    /**
     * Same as the course list, for picking the course whose holes are offered next.
     */
    protected void buildHoleFromCourseList() {
        System.out.println("initHoleFromCourseMenu");
        while (holeFromCourseList.size() != 0) {
            holeFromCourseList.delete(0);
        }
        for (int i = 1; i <= 2; i++) {
            System.out.println("courseUnlocked[" + (i - 1) + "] = "
                    + courseUnlocked[i - 1]);
            if (courseUnlocked[i - 1]) {
                holeFromCourseList.append(GolfStrings
                        .get(courseNameIds[i - 1]), null);
            }
        }
        boolean[] b = new boolean[3];
        for (int i = 0; i < 3; i++) {
            b[i] = false;
        }
        holeFromCourseList.setSelectedFlags(b);
    }

    /**
     * Lists the unlocked holes of currentCourse by number through string 43, with the first entry
     * preselected.
     */
    protected void buildHoleList() {
        while (holeList.size() != 0) {
            holeList.delete(0);
        }
        String[] values = new String[1];
        for (int i = 1; i <= 9; i++) {
            if (holeUnlocked[currentCourse - 1][i - 1]) {
                values[0] = Integer.toString(i);
                holeList.append(GolfStrings.get(43, values), null);
            }
        }
        boolean[] b = new boolean[10];
        for (int i = 0; i < 10; i++) {
            b[i] = false;
        }
        b[0] = true;
        holeList.setSelectedFlags(b);
    }

    protected String getScoresLabel() {
        return GolfStrings.get(20);
    }

    protected String getInfoTitle() {
        return GolfStrings.get(25);
    }

    /**
     * Fills string 16 with the device key names for UP, DOWN, LEFT, RIGHT, FIRE and GAME_A, then
     * strings 15 and 14, then UP, DOWN, LEFT and RIGHT again; the placeholders are filled in this
     * order, so it must match the text.
     */
    protected String getInfoText() {
        return GolfStrings.get(16, new String[] {
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.UP)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.DOWN)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.LEFT)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.RIGHT)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.FIRE)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.GAME_A)),
                GolfStrings.get(15),
                GolfStrings.get(14),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.UP)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.DOWN)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.LEFT)),
                ((Canvas) gameCanvas).getKeyName(((Canvas) gameCanvas)
                        .getKeyCode(Canvas.RIGHT)) });
    }

    protected String getBackLabel() {
        return GolfStrings.get(17);
    }

    protected String getScoresTitle() {
        return GolfStrings.get(23);
    }

    /**
     * Composes the frame into screenImage and copies it to the canvas at the end; in state 10 it
     * also rebuilds the main menu and unpauses. Text states draw the text screen, play states draw
     * the scrolled course with ball, effects, golfer, HUD panels, meter, strokes panel and
     * messages, and the map states draw the prebuilt overview with a blinking ball and an aim
     * arrow.
     */
    public void paintGame(Graphics g) {
        lastPaintTime = System.currentTimeMillis();
        if (gameState == 10) {
            mainMenu = createMainMenu();
            mainMenu.setCommandListener(this);
            freezeState = 0;
            this.setPaused(false);
        }
        Graphics g2 = screenGraphics;
        try {
            switch (gameState) {
            case 100:
            case 102:
            case 103:
            case 105:
            case 107:
            case 114:
            case 115:
                drawTextScreen(g2);
                break;
            case 101:
            case 109:
            case 110:
            case 112:
            case 116:
            case 125:
            case 126:
            case 128: {
                // The buffer's logical top-left is at (scrollX, scrollY) and may wrap, so it is
                // drawn four times, shifted by its width and height, to stitch the wrapped parts
                // together, with the sub-tile part of the view shifting all four. With scrollY 48
                // and a 144-pixel buffer, the first copy shows buffer rows 48 to 143 at the top
                // and the second, 144 pixels lower, shows rows 0 to 47 beneath them.
                int yOff = -scrollY - screenHeight / 2
                        - ((vertPos >> 6) % tileHeight);
                int xOff = -scrollX - screenWidth / 2
                        - ((horizPos >> 6) % tileWidth);
                g2.setClip(-screenWidth / 2, -screenHeight / 2, screenWidth,
                        screenHeight);
                g2.drawImage(scrollImage, xOff, yOff, Graphics.LEFT
                        | Graphics.TOP);
                int yOff2 = scrollImage.getHeight()
                        - scrollY
                        - screenHeight / 2
                        - ((vertPos >> 6) % tileHeight);
                g2.drawImage(scrollImage, xOff, yOff2, Graphics.LEFT
                        | Graphics.TOP);
                int yOff3 = -scrollY - screenHeight / 2
                        - ((vertPos >> 6) % tileHeight);
                int xOff2 = scrollImage.getWidth()
                        - scrollX
                        - screenWidth / 2
                        - ((horizPos >> 6) % tileWidth);
                g2.drawImage(scrollImage, xOff2, yOff3, Graphics.LEFT
                        | Graphics.TOP);
                int yOff4 = scrollImage.getHeight()
                        - scrollY
                        - screenHeight / 2
                        - ((vertPos >> 6) % tileHeight);
                g2.drawImage(scrollImage, xOff2, yOff4, Graphics.LEFT
                        | Graphics.TOP);
                if (gameState != 111 && gameState != 127) {
                    if (gameState != 116 && gameState != 110
                            && gameState != 125 && gameState != 126) {
                        // The ball is hidden during the penalty, out-of-bounds and too-many
                        // states.
                        ball.draw(g2);
                    }
                    // draw splash
                    if (splashState == 1) {
                        // Fixed-point world position minus the view, shifted to pixels, minus half
                        // the screen gives centred screen coordinates.
                        int sprX = ((ball.ballPosition.x - horizPos) >> 6)
                                - (screenWidth / 2);
                        int sprY = ((ball.ballPosition.y - vertPos) >> 6)
                                - (screenHeight / 2);
                        drawSpriteFrame(g2, "golf.splash", sprX, sprY,
                                16, 16, splashTimer,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // draw poof
                    if (poofState == 1) {
                        int sprX = ((ball.ballPosition.x - horizPos) >> 6)
                                - (screenWidth / 2);
                        int sprY = ((ball.ballPosition.y - vertPos) >> 6)
                                - (screenHeight / 2);
                        drawSpriteFrame(g2, "golf.poof", sprX, sprY,
                                16, 16, poofTimer,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // The golfer is drawn only while the meter is in states 10 to 12, at his
                    // fixed-point spot shifted by 19 and 22 pixels.
                    if (swingMeter.state == 10 || swingMeter.state == 11
                            || swingMeter.state == 12) {
                        int sprX = ((golferX - horizPos) >> 6)
                                - (screenWidth / 2) - 19;
                        int sprY = ((golferY - vertPos) >> 6)
                                - (screenHeight / 2) - 22;
                        drawSpriteFrame(g2, "golf.golfer", sprX, sprY,
                                38, 44, golferFrame,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (gameState == 109 || gameState == 108) {
                        int x = (screenWidth / 2) - 31 - 0;
                        int y = screenHeight - 13 - 0 - (screenHeight / 2);
                        drawSpriteFrame(g2, "golf.zoom", x, y, 31, 13, 0,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (scrolling == false) {
                        if ((gameState != 110) && (gameState != 116)
                                && (showHud)) {
                            // While the panel is not ready its cached image is blitted; otherwise
                            // the club icon, label and distance are drawn, the top-left of
                            // screenImage, now holding them over the course, is copied into the
                            // panel, and the cache is marked valid.
                            if (clubPanel.isReady() == false) {
                                int panelX = -(screenWidth / 2);
                                int panelY = -(screenHeight / 2);
                                g2.drawImage(clubPanel.getImage(), panelX,
                                        panelY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g2.setFont(clubFont);
                                int textYMargin = 3;
                                switch (selectedClub) {
                                case 0:
                                case 1:
                                case 2: { // wood
                                    int iconX = -(screenWidth / 2) + 0;
                                    int iconY = -(screenHeight / 2) + 0;
                                    drawSpriteFrame(g2, "golf.wood", iconX,
                                            iconY, 22, 46, 0, Graphics.LEFT
                                                    | Graphics.TOP);
                                    // clubLabelIndex maps the club to its label string.
                                    drawOutlinedText(g2, GolfStrings
                                            .get(clubLabelIndex[selectedClub]),
                                            iconX + 11, iconY + 3
                                                    + textYMargin, Graphics.TOP
                                                    | Graphics.HCENTER);
                                }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11: { // iron
                                    int iconX = -(screenWidth / 2) + 0;
                                    int iconY = -(screenHeight / 2) + 0;
                                    drawSpriteFrame(g2, "golf.iron", iconX,
                                            iconY, 22, 46, 0, Graphics.LEFT
                                                    | Graphics.TOP);
                                    drawOutlinedText(g2, GolfStrings
                                            .get(clubLabelIndex[selectedClub]),
                                            iconX + 11, iconY + 4
                                                    + textYMargin, Graphics.TOP
                                                    | Graphics.HCENTER);
                                }
                                    break;
                                case 12: { // putter
                                    int iconX = -(screenWidth / 2) + 0;
                                    int iconY = -(screenHeight / 2) + 0;
                                    drawSpriteFrame(g2, "golf.putter", iconX,
                                            iconY, 22, 46, 0, Graphics.LEFT
                                                    | Graphics.TOP);
                                    drawOutlinedText(g2, GolfStrings
                                            .get(clubLabelIndex[selectedClub]),
                                            iconX + 11, iconY + 4
                                                    + textYMargin, Graphics.TOP
                                                    | Graphics.HCENTER);
                                }
                                    break;
                                default:
                                    break;
                                }
                                drawClubInfo(g2, selectedClub);
                                clubPanel.getGraphics().drawImage(screenImage,
                                        0, 0, Graphics.LEFT | Graphics.TOP);
                                clubPanel.setReady(false);
                            }
                            if (flagPanel.isReady() == false) {
                                int panelX = (screenWidth / 2) - 30;
                                int panelY = -(screenHeight / 2);
                                g2.drawImage(flagPanel.getImage(), panelX,
                                        panelY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                // The wind tile is skipped when windSpeed / 2 is 0; it sits 3
                                // pixels below the 22-pixel flag tile, and its frame is the wind
                                // direction.
                                if ((windSpeed >> 1) > 0) {
                                    int iconX = (screenWidth / 2) - 22 - 0;
                                    // skip past the flag tile
                                    int iconY = -(screenHeight / 2) + 0
                                            + 22 + 3;
                                    drawSpriteFrame(g2, "golf.windTiles",
                                            iconX, iconY, 22, 22, windDirection,
                                            Graphics.LEFT | Graphics.TOP);
                                    g2.setFont(windFont);
                                    drawOutlinedText(g2,
                                            Integer.toString(windSpeed >> 1),
                                            iconX + 11, iconY + 13,
                                            Graphics.BASELINE | Graphics.HCENTER);
                                }
                                int iconX = (screenWidth / 2) - 22 - 0;
                                int iconY = -(screenHeight / 2) + 0;
                                drawSpriteFrame(g2, "golf.flag", iconX, iconY,
                                        22, 22, 0, Graphics.LEFT | Graphics.TOP);
                                g2.setFont(flagFont);
                                drawOutlinedText(g2,
                                        Integer.toString(currentLevel),
                                        iconX + 11 - 4, iconY + 11,
                                        Graphics.BASELINE | Graphics.HCENTER);
                                // Copying screenImage at -screenWidth + 30 puts its rightmost 30
                                // columns, where flag and wind were drawn, at the panel's origin.
                                flagPanel.getGraphics().drawImage(screenImage,
                                        -screenWidth + 30, 0, Graphics.LEFT
                                                | Graphics.TOP);
                                flagPanel.setReady(false);
                            }
                            // The swing meter is hidden during hole-out, penalty, out-of-bounds
                            // and too-many states.
                            if (gameState != 112 && gameState != 110
                                    && gameState != 125 && gameState != 126
                                    && gameState != 116) {
                                swingMeter.draw(g2);
                            }
                            // Drawn whenever strokesTop is at least the hidden value; each text
                            // line is centred in a 100-pixel area starting 10 pixels into the
                            // panel, at 17-pixel steps.
                            if (strokesTop >= -(screenHeight / 2) - 102) {
                                int panelX = -57;
                                if ((gameState != 116) && (gameState != 110)
                                        && (gameState != 125)
                                        && (gameState != 126)) {
                                    drawSpriteFrame(g2, "golf.strokes", panelX,
                                            strokesTop, 115, 102, 0,
                                            Graphics.LEFT | Graphics.TOP);
                                    g2.setColor(0, 0, 0);
                                    g2.setFont(strokesFont);
                                    // The stroke being played is strokeCount + 1.
                                    String strokeText = GolfStrings.get(59,
                                            new String[] { Integer
                                                    .toString(strokeCount + 1) });
                                    strokeText = strokeText.toUpperCase();
                                    g2.drawString(strokeText, panelX + 10
                                            + (100 - strokesFont
                                                    .stringWidth(strokeText)) / 2,
                                            strokesTop + strokesFont.getHeight(),
                                            Graphics.BASELINE | Graphics.LEFT);

                                    strokeText = GolfStrings.get(49,
                                            new String[] { Integer.toString(par) });
                                    strokeText = strokeText.toUpperCase();
                                    g2.drawString(strokeText, panelX + 10
                                            + (100 - strokesFont
                                                    .stringWidth(strokeText)) / 2,
                                            strokesTop + 17
                                                    + strokesFont.getHeight(),
                                            Graphics.BASELINE | Graphics.LEFT);
                                    // The lie line follows ball.state: 0 and 1 share string 38, 2
                                    // and 5 share 51, 6 and 7 share 41.
                                    switch (ball.state) {
                                    case 0:
                                        strokeText = GolfStrings.get(38)
                                                .toUpperCase();
                                        break;
                                    case 1:
                                        strokeText = GolfStrings.get(38)
                                                .toUpperCase();
                                        break;
                                    case 2:
                                    case 5:
                                        strokeText = GolfStrings.get(51)
                                                .toUpperCase();
                                        break;
                                    case 3:
                                        strokeText = GolfStrings.get(65)
                                                .toUpperCase();
                                        break;
                                    case 4:
                                        strokeText = GolfStrings.get(52)
                                                .toUpperCase();
                                        break;
                                    case 6:
                                    case 7:
                                        strokeText = GolfStrings.get(41)
                                                .toUpperCase();
                                        break;
                                    default:
                                        break;
                                    }
                                    g2.drawString(strokeText, panelX + 10
                                            + (100 - strokesFont
                                                    .stringWidth(strokeText)) / 2,
                                            strokesTop + 34
                                                    + strokesFont.getHeight(),
                                            Graphics.BASELINE | Graphics.LEFT);
                                    // On the green the distance is quartered for display, for
                                    // example 80 becomes 20; elsewhere it is shown as computed.
                                    int ballDistance = getDistanceToHole();
                                    if (gameState == 109 || gameState == 108) {
                                        ballDistance = ballDistance >> 2;
                                    }
                                    String[] values = new String[1];
                                    values[0] = Integer.toString(ballDistance);
                                    strokeText = GolfStrings.get(67, values);
                                    g2.drawString(strokeText, panelX + 10
                                            + (100 - strokesFont
                                                    .stringWidth(strokeText)) / 2,
                                            strokesTop + 51
                                                    + strokesFont.getHeight(),
                                            Graphics.BASELINE | Graphics.LEFT);
                                }// end strokes HUD
                            }
                        }
                    } else {
                        // While panning only the scroll icon is drawn, at the bottom centre.
                        int iconX = -11;
                        int iconY = screenHeight - 22 - 0 - (screenHeight / 2);
                        drawSpriteFrame(g2, "golf.scroll", iconX, iconY, 22, 22,
                                0, Graphics.LEFT | Graphics.TOP);
                    }
                    // The penalty message appears in 110 only when the shot was not played on the
                    // green, in step with placeBallInBounds, which adds no stroke there.
                    if ((gameState == 110) && (prevState != 108)
                            && (prevState != 109)) {
                        g2.setFont(messageFont);
                        drawOutlinedText(g2, GolfStrings.get(46), 0, -10,
                                Graphics.BASELINE | Graphics.HCENTER);
                        drawOutlinedText(g2, GolfStrings.get(47), 0, 10,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                    if (gameState == 116) {
                        g2.setFont(messageFont);
                        drawOutlinedText(g2, GolfStrings.get(56), 0, -15,
                                Graphics.BASELINE | Graphics.HCENTER);
                        drawOutlinedText(g2, GolfStrings.get(57), 0, 0,
                                Graphics.BASELINE | Graphics.HCENTER);
                        drawOutlinedText(g2, GolfStrings.get(58), 0, 15,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                    // Holing out in state 112 on the first stroke shows string 55.
                    if ((gameState == 112) && (strokeCount == 1)) {
                        g2.setFont(messageFont);
                        drawOutlinedText(g2, GolfStrings.get(55), 0, 0,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
                // State 128 is drawn once like play and then becomes ordinary fairway play 101.
                if (gameState == 128) {
                    gameState = 101;
                    System.out.println("MAP MODE OFF | state = " + gameState);
                }
                break;
            }
            case 111:
            case 127:
                // Nothing is drawn until enterMapMode has filled the buffer.
                if (mapViewActive) {
                    g2.setClip(-screenWidth / 2, -screenHeight / 2,
                            screenWidth, screenHeight);
                    g2.drawImage(scrollImage, -screenWidth / 2,
                            -screenHeight / 2, Graphics.LEFT | Graphics.TOP);
                    // >> 9 turns fixed point into pixels divided by 8, the same factor that
                    // shrinks a 16-pixel fairway tile to a 2-pixel map tile.
                    int ballX = (ball.ballPosition.x >> 9)
                            - screenWidth / 2 + mapOffsetX;
                    int ballY = (ball.ballPosition.y >> 9)
                            - screenHeight / 2 + mapOffsetY;
                    // The marker colour flips on every paint, so it blinks at the paint rate.
                    if (blinkOn) {
                        g2.setColor(0, 0, 0);
                    } else {
                        g2.setColor(255, 255, 255);
                    }
                    blinkOn = !blinkOn;
                    g2.fillRect(ballX, ballY, 3, 3);
                    // aim line with an arrow head
                    int tipX = SwingMeter.projectX(swingMeter.indicatorAngle,
                            20, ballX - 20);
                    int tipY = SwingMeter.projectY(swingMeter.indicatorAngle,
                            20, ballY - 20);
                    g2.setColor(255, 255, 255);
                    g2.drawLine(ballX, ballY, tipX, tipY);
                    // The two head strokes point at the indicator angle plus and minus 9280,
                    // converted to the index that cosine and sine take; their results are shifted
                    // down 14 bits and scaled to 6 pixels across and 10 pixels down.
                    int arrowAngle = (swingMeter.indicatorAngle + 9280)
                            * 256 / 360 >> 6;
                    int headX = tipX + (cosine(arrowAngle) * 6 >> 14);
                    int headY = tipY + (-1 * sine(arrowAngle) * 10 >> 14);
                    g2.drawLine(tipX, tipY, headX, headY);
                    arrowAngle = (swingMeter.indicatorAngle - 9280)
                            * 256 / 360 >> 6;
                    headX = tipX + (cosine(arrowAngle) * 6 >> 14);
                    headY = tipY + (-1 * sine(arrowAngle) * 10 >> 14);
                    g2.drawLine(tipX, tipY, headX, headY);
                    // State 127 becomes 111 after the first drawn map frame.
                    if (gameState == 127) {
                        gameState = 111;
                        System.out.println("MAP MODE ON | state = " + gameState);
                    }
                }
                break;
            default:
                break;
            }// end switch gameState
        } catch (Exception e) {
            this.onTimerError();
        }
        // The finished frame is copied even when drawing above threw.
        g.drawImage(screenImage, -(screenWidth / 2),
                -(screenHeight / 2), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the four screenText lines in white on the grass colour, centred horizontally; line i
     * sits at y = (2i - 4) * (baseline - 3), so a baseline of 15 puts the lines at -48, -24, 0 and
     * 24.
     */
    void drawTextScreen(Graphics g) {
        System.out.println("drawTextDisplay screenText.length = "
                + screenText.length);
        g.setFont(textFont);
        fillBackground(g, grassColor);
        g.setColor(0xffffff);
        for (int i = 0; i < screenText.length; i++) {
            g.drawString(screenText[i], 0, (i * 2 - 4)
                    * (textFont.getBaselinePosition() - 3), Graphics.TOP
                    | Graphics.HCENTER);
        }
    }

    /**
     * When the canvas is hidden outside the menu and list states, play stops: the game drops to
     * the menu state 10 with any freeze cleared.
     */
    public void onHideNotify() {
        System.out.println("**hidenotify** state = " + gameState);
        super.onHideNotify();
        if (gameState != 10 &&
                gameState != 117 &&
                gameState != 119 &&
                gameState != 121 &&
                gameState != 123 &&
                gameState != 113) {
            stateElapsed = 0;
            gameState = 10;
            freezeState = 0;
        }
    }

    /**
     * Being shown during fairway play also goes to the menu, with a new main menu and prevState
     * cleared.
     */
    public void onShowNotify() {
        if (gameState == 101) {
            gameState = 10;
            prevState = 0;
            mainMenu = createMainMenu();
            mainMenu.setCommandListener(this);
            freezeState = 0;
            this.setPaused(false);
        }
    }

    /**
     * The value given to endFreeze becomes the next gameState.
     */
    public void onFreezeEnd(int postFreezeInfo) {
        System.out.println("finishFreeze  postFreezeInfo = "
                + postFreezeInfo);
        gameState = postFreezeInfo;
    }

    // *******************************************************************
    // * DRAW HELPERS
    // *******************************************************************
    synchronized void drawTile(Graphics g, int mapIndex, String imageName,
            int x, int y) {
        // Draws up to three layers for one map tile: the image layer, where a negative value
        // paints the grass colour, then the colour and mask layers, each skipped when negative. An
        // index past the end of the image layer draws nothing.
        if (mapIndex < currentMap.tileImages.length) {
            byte tileX = currentMap.tileImages[mapIndex];
            // a negative tile is filled with the grass color
            if (tileX < 0) {
                g.setClip(x, y, tileWidth, tileHeight);
                g.setColor(grassColor);
                g.fillRect(x, y, tileWidth, tileHeight);
            } else {
                drawSprite(g, imageName, x, y, tileWidth, tileHeight, tileX,
                        Graphics.LEFT | Graphics.TOP);
            }
            byte tileC = currentMap.tileColors[mapIndex];
            if (tileC >= 0) {
                drawSprite(g, imageName, x, y, tileWidth, tileHeight, tileC,
                        Graphics.LEFT | Graphics.TOP);
            }
            byte tileM = currentMap.tileMasks[mapIndex];
            if (tileM >= 0) {
                // The mask layer always goes into scrollGraphics; every caller passes
                // scrollGraphics as g.
                drawSprite(scrollGraphics, imageName, x, y, tileWidth, tileHeight,
                        tileM, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // *******************************************************************
    // * BALL
    // *******************************************************************
    public void centerView() {
        // Moves the view so the ball sits at the screen centre, clamped to 0 and to (grid - 1) <<
        // 13; minus binds tighter than <<, so that is (gridHeight - 1) * 128 pixels. A ball at y
        // 200 pixels on a 128-pixel-high screen gives 200 - 64 = 136 pixels, 8704 in fixed point.
        // Any movement marks both HUD panels for re-rendering.
        int oldVert = vertPos;
        int oldHoriz = horizPos;
        int ballScreenBottom = ((ball.ballPosition.y - vertPos) >> 6);
        if (Math.abs(ballScreenBottom - (screenHeight >> 1)) > 0) {
            int ballScreenTarget = screenHeight >> 1;
            if (ballScreenBottom > screenHeight >> 1) {
                ballScreenTarget += 0;
            } else {
                ballScreenTarget += 0;
            }
            int ballFixAmount = ball.ballPosition.y - (ballScreenTarget << 6);
            if (ballFixAmount < 0) {
                ballFixAmount = 0;
            }
            if (ballFixAmount > currentMap.gridHeight - 1 << 13) {
                ballFixAmount = currentMap.gridHeight - 1 << 13;
            }
            vertPos = ballFixAmount;
        }
        int ballScreenRight = ((ball.ballPosition.x - horizPos) >> 6);
        if (Math.abs(ballScreenRight - (screenWidth >> 1)) > 0) {
            int ballScreenTarget = screenWidth >> 1;
            if (ballScreenRight > screenWidth >> 1) {
                ballScreenTarget += 0;
            } else {
                ballScreenTarget += 0;
            }
            int ballFixAmount = ball.ballPosition.x - (ballScreenTarget << 6);
            if (ballFixAmount < 0) {
                ballFixAmount = 0;
            }
            if (ballFixAmount > currentMap.gridWidth - 1 << 13) {
                ballFixAmount = currentMap.gridWidth - 1 << 13;
            }
            horizPos = ballFixAmount;
        }
        if ((vertPos != oldVert) || (horizPos != oldHoriz)) {
            clubPanel.setReady(true);
            flagPanel.setReady(true);
        }
    }

    /**
     * Returns true when the ball is less than 43 pixels (2752 in fixed point) from the low edges
     * or beyond maxBallX or maxBallY; tile contents are not checked.
     */
    public synchronized boolean isBallOutside() {
        boolean inBounds = false;
        if (ball.ballPosition.x < 2752) {
            inBounds = true;
        }
        if (ball.ballPosition.x > maxBallX) {
            inBounds = true;
        }
        if (ball.ballPosition.y < 2752) {
            inBounds = true;
        }
        if (ball.ballPosition.y > maxBallY) {
            inBounds = true;
        }
        return inBounds;
    }

    // returns true if the ball was already in bounds and lies on an open tile
    public synchronized boolean clampBallToBounds() {
        // Each axis is pulled back into 2752 up to its maximum separately; only a ball that needed
        // no clamping is then tested against its tile.
        boolean inBounds = true;
        if (ball.ballPosition.x < 2752) {
            ball.ballPosition.x = 2752;
            inBounds = false;
        }
        if (ball.ballPosition.x > maxBallX) {
            ball.ballPosition.x = maxBallX;
            inBounds = false;
        }
        if (ball.ballPosition.y < 2752) {
            ball.ballPosition.y = 2752;
            inBounds = false;
        }
        if (ball.ballPosition.y > maxBallY) {
            ball.ballPosition.y = maxBallY;
            inBounds = false;
        }
        if (inBounds == true) {
            inBounds = isOpenTile((ball.ballPosition.x >> 6) / tileWidth,
                    (ball.ballPosition.y >> 6) / tileHeight);
        }
        return inBounds;
    }

    /**
     * Same test for any fixed-point point, without moving anything: inside the rectangle and on an
     * open tile.
     */
    public synchronized boolean isInBounds(int x, int y) {
        boolean inBounds = true;
        if (x < 2752) {
            inBounds = false;
        }
        if (x > maxBallX) {
            inBounds = false;
        }
        if (y < 2752) {
            inBounds = false;
        }
        if (y > maxBallY) {
            inBounds = false;
        }
        if (inBounds == true) {
            inBounds = isOpenTile((x >> 6) / tileWidth,
                    (y >> 6) / tileHeight);
        }
        return inBounds;
    }

    /**
     * Only a tile whose extra byte is -112 blocks the ball; an index outside the map counts as
     * open.
     */
    public synchronized boolean isOpenTile(int x, int y) {
        boolean isOpen = true;
        int index = currentMap.toIndex(x, y);
        if (index >= 0 && index < currentMap.tileImages.length
                && currentMap.tileExtras[index] == -112) {
            isOpen = false;
        }
        return isOpen;
    }

    // *******************************************************************
    // * MISC
    // *******************************************************************
    public void showScoreCard() {
        System.out.println("showScoreCardForm");
        if (scoreCardForm == null) {
            scoreItems = new StringItem[1];
            scoreItems[0] = new StringItem(null, "test");
            scoreCardForm = new Form("", scoreItems);
            if (this.continueCommand == null) {
                this.continueCommand = new Command(
                        GolfStrings.get(19), Command.BACK,
                        Command.BACK);
            }
            scoreCardForm.addCommand(this.continueCommand);
            scoreCardForm.setCommandListener(this);
        }
        scoreCardForm.setTitle(GolfStrings
                .get(courseNameIds[currentCourse - 1]));
        String[] value1 = new String[1];
        String[] value2 = new String[1];
        String[] value3 = new String[1];
        String[] value4 = new String[1];
        String[] value5 = new String[1];
        value1[0] = Integer.toString(currentLevel);
        value2[0] = Integer.toString(teeDistance);
        value3[0] = Integer.toString(par);
        value4[0] = Integer.toString(strokeCount);
        if (totalScore > 0) {
            value5[0] = "+" + Integer.toString(totalScore);
        } else {
            value5[0] = Integer.toString(totalScore);
        }
        String str = GolfStrings.get(42, value1)
                + "\n" + GolfStrings.get(66, value2)
                + "\n" + GolfStrings.get(48, value3) + "\n"
                + GolfStrings.get(60, value4) + "\n"
                + GolfStrings.get(63, value5);
        scoreItems[0].setText(str);
        display.setCurrent(scoreCardForm);
    }

    /**
     * Straight-line distance from the ball to the centre of the hole tile; off the green both
     * points are halved, on the green they stay in pixels. With the hole at green column 5, row 3
     * the centre is (176, 112), and a ball at (206, 152) gives 50. Ball state 7 or an exact hit
     * reads 0.
     */
    public int getDistanceToHole() {
        int hx;
        int hy;
        int bx;
        int by;
        if (gameState != 109 && gameState != 108) {
            hx = ((holeCol * tileWidth) + (tileWidth / 2)) / 2;
            hy = ((holeRow * tileHeight) + (tileHeight / 2)) / 2;
            bx = (ball.ballPosition.x >> 6) / 2;
            by = (ball.ballPosition.y >> 6) / 2;
        } else {
            hx = (holeCol * tileWidth) + (tileWidth / 2);
            hy = (holeRow * tileHeight) + (tileHeight / 2);
            bx = ball.ballPosition.x >> 6;
            by = ball.ballPosition.y >> 6;
        }
        int xdist = bx - hx;
        int ydist = by - hy;
        int dist;
        if ((xdist == 0 && ydist == 0) || ball.state == 7) {
            dist = 0;
        } else {
            dist = sqrt(xdist * xdist + ydist * ydist);
        }
        return dist;
    }

    /**
     * Switches to the overview map with 2-pixel tiles: the strokes panel is hidden, the play view
     * is kept in scrollStartVert and scrollStartHoriz for the return, the play state is
     * remembered, and the map is drawn on a cleared buffer. mapViewActive lets paintGame show it,
     * and clearing needsReset stops states 111 and 127 from drawing it again.
     */
    synchronized void enterMapMode() {
        strokesState = 2;
        strokesTop = -(screenHeight / 2) - 102;
        tileWidth = 2;
        tileHeight = 2;
        rowsPerScreen = screenHeight / tileHeight;
        colsPerScreen = screenWidth / tileWidth;
        scrollDeltaY = 0;
        scrollDeltaX = 0;
        scrollStartVert = vertPos;
        scrollStartHoriz = horizPos;
        int vertPosSave = ball.ballPosition.y >> 13;
        vertPos = 0;
        int horizPosSave = ball.ballPosition.x >> 13;
        horizPos = 0;
        scrollRow = 0;
        scrollCol = 0;
        rememberState();
        fillBackground(scrollGraphics, 0);
        drawMapView();
        mapViewActive = true;
        needsReset = false;
    }

    /**
     * The four list factories share one back command, created by whichever runs first.
     */
    protected List createGameList() {
        List list = new List(GolfStrings.get(39), List.IMPLICIT);
        if (backCommand == null) {
            backCommand = new Command(getBackLabel(), Command.BACK,
                    Command.BACK);
        }
        list.addCommand(backCommand);
        return list;
    }

    protected List createCourseList() {
        List list = new List(GolfStrings.get(35), List.IMPLICIT);
        if (backCommand == null) {
            backCommand = new Command(getBackLabel(), Command.BACK,
                    Command.BACK);
        }
        list.addCommand(backCommand);
        return list;
    }

    protected List createHoleList() {
        List list = new List(GolfStrings.get(53), List.IMPLICIT);
        if (backCommand == null) {
            backCommand = new Command(getBackLabel(), Command.BACK,
                    Command.BACK);
        }
        list.addCommand(backCommand);
        return list;
    }

    protected List createHoleFromCourseList() {
        List list = new List(GolfStrings.get(35), List.IMPLICIT);
        if (backCommand == null) {
            backCommand = new Command(getBackLabel(), Command.BACK,
                    Command.BACK);
        }
        list.addCommand(backCommand);
        return list;
    }

    /**
     * Draws the club's distance under its icon, picking the table by the ball's lie: 0 the tee
     * table, 1, 6 and 7 the rough table, 2 and 5 the sand table, 3 and 4 the hazard table. Woods
     * sit one pixel higher than irons and the putter, as their labels do.
     */
    protected void drawClubInfo(Graphics g, int club) {
        int textY = -3;
        int textX = 10;
        String[] value = new String[1];
        String str = null;
        if (ball.state == 0) {
            value[0] = Integer.toString(clubDistTee[club]);
            str = GolfStrings.get(67, value);
        } else if (ball.state == 1 || ball.state == 6 || ball.state == 7) {
            value[0] = Integer.toString(clubDistRough[club]);
            str = GolfStrings.get(67, value);
        } else if (ball.state == 2 || ball.state == 5) {
            value[0] = Integer.toString(clubDistSand[club]);
            str = GolfStrings.get(67, value);
        } else if (ball.state == 4 || ball.state == 3) {
            value[0] = Integer.toString(clubDistHazard[club]);
            str = GolfStrings.get(67, value);
        }
        switch (club) {
        case 0:
        case 1:
        case 2: // woods
            drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + textX,
                    -(screenHeight / 2) + 0 + 46 + 3 + textY, Graphics.TOP
                            | Graphics.HCENTER);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11: // irons
            drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + textX,
                    -(screenHeight / 2) + 0 + 46 + 4 + textY, Graphics.TOP
                            | Graphics.HCENTER);
            break;
        case 12: // putter
            drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + textX,
                    -(screenHeight / 2) + 0 + 46 + 4 + textY, Graphics.TOP
                            | Graphics.HCENTER);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the text in black one pixel left, right, above and below, then in white on top, giving
     * a black outline; the colour is left white afterwards.
     */
    protected void drawOutlinedText(Graphics g, String str, int x, int y,
            int anchor) {
        g.setColor(0);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Resets everything except unlock progress: tile size, ball, meter, fonts, flags, timers, the
     * saved-state containers, the four selection lists and screenText. It runs in the constructor,
     * in readState and between holes, so anything that must survive a hole is kept out of it.
     */
    private void initAll() {
        System.out.println("@ INITIALIZE ALL BUT LOCKS@");
        this.tileHeight = 16;
        this.tileWidth = 16;
        this.rowsPerScreen = screenHeight
                / this.tileHeight;
        this.colsPerScreen = screenWidth
                / this.tileWidth;
        // Needs screenStack, which is why the constructor creates it first.
        this.screenStack.removeAllElements();
        Resources.tileFlags = tileFlagTable;
        ball = new Ball(this);
        swingMeter = new SwingMeter(this);
        grassColor = getIntProperty("golf.grass", grassColor);
        golferState = 0;
        this.scrolling = false;
        this.scrollModeSwitch = false;
        this.mapMode = false;
        windFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        flagFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        strokesFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        clubFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        needsReset = true;
        stateTimer = 15;
        blinkOn = true;
        hitPoint = new Point3();
        mapViewActive = false;
        savedHitPoint = new Point3();
        savedBallPosition = new Point3();
        savedBallVelocity = new Point3();
        savedSegmentColors = new int[9];
        savedCourseUnlocked = new boolean[2];
        savedHoleUnlocked = new boolean[2][9];
        savedBallHist = new Point3[1];
        for (int i = 0; i < 1; i++) {
            savedBallHist[i] = new Point3();
        }
        // The static lists are replaced, and this midlet listens for their commands.
        gameList = createGameList();
        gameList.setCommandListener(this);
        courseList = createCourseList();
        courseList.setCommandListener(this);
        holeFromCourseList = createHoleFromCourseList();
        holeFromCourseList.setCommandListener(this);
        holeList = createHoleList();
        holeList.setCommandListener(this);
        splashState = 0;
        poofState = 0;
        screenText = new String[4];
        for (int i = 0; i < 4; i++) {
            screenText[i] = new String();
        }
    }

    /**
     * Records the current state as prevState only for the play states 101, 108 and 109; calls from
     * other states leave it unchanged.
     */
    public void rememberState() {
        System.out.println("saveState state = " + gameState);
        if (gameState == 101 || gameState == 109 || gameState == 108) {
            prevState = gameState;
        }
    }

    /**
     * Returns to the play state recorded by rememberState.
     */
    public void restoreState() {
        System.out.println("restoreState oldState = " + prevState);
        gameState = prevState;
    }
}
