/*
 * Runs a tile-scrolling golf game on a FullCanvas. updateState advances a numeric state field once
 * per tick, drawFrame renders that state into a centred back buffer, and onKeyPressed,
 * onKeyReleased and commandAction turn keys and menu picks into new states. Each hole is two grids
 * loaded by initLevel: a green with 32-pixel cells and a fairway with 16-pixel cells. Play starts
 * on the fairway, and initGreen swaps in the green and maps the ball across when the ball lands
 * there. Ball motion and swing input live in BallPhysics and SwingController, whose public fields
 * this class reads and writes directly. writeGameState and readGameState serialize those fields in
 * one fixed order, and copyStateToPhysics copies the read values into live state, a second time
 * after state 114 reloads the level.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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

/**
 * Implements CommandListener so the main menu, the four selection lists and the score form all
 * report to commandAction, which tells them apart by comparing the Displayable and Command
 * references.
 */
public class GolfMidlet extends NGameMidlet implements CommandListener
{
    /**
     * Sizes courseUnlocked, holeUnlocked and their save buffers; writeGameState emits one boolean
     * per course and one per course-hole pair, so changing either count changes the stream layout
     * that readGameState expects.
     */
    private static final int NUM_COURSES = 2;
    private static final int NUM_HOLES = 9;
    /**
     * Written first by writeGameState; on any other value readGameState marks the save as not
     * continuable and reads nothing further from the stream.
     */
    private static final short SAVE_VERSION = -6;
    /**
     * Stroke cap per hole: when the ball rests with strokeCount at parStrokes + 5, updateBall ends
     * the hole, so a par 4 allows at most 9 strokes; state 110 also uses it to decide whether a
     * penalty still leaves room to play on.
     */
    private static final int MAX_PAST_OVER_PAR = 5;

    /**
     * Fill colour for text screens and for cells whose first layer is negative; initGameState
     * replaces it with the golf.grass property, passing the current value as the fallback.
     */
    static int grassColor = 6340704;
    /**
     * String keys of course titles, indexed by course number minus one; three entries exist while
     * NUM_COURSES is 2, so only the first two are reached.
     */
    static final int[] courseTitleKeys = {29, 30, 31};

    // yardage of each club, depending on the ball's lie
    static final int[] teeDistances = {260, 240, 200, 187, 180, 173, 165, 158, 149, 138, 128, 95, 33};
    /**
     * Each yardage table has 13 entries, one per clubIndex 0 to 12; drawClubInfo prints
     * teeDistances when ball.state is 0 and roughDistances when it is 1, 6 or 7.
     */
    static final int[] roughDistances = {200, 170, 150, 131, 126, 121, 115, 110, 104, 96, 89, 66, 33};
    /**
     * Printed by drawClubInfo when ball.state is 2 or 5.
     */
    static final int[] bunkerDistances = {75, 65, 55, 131, 126, 121, 115, 110, 104, 96, 89, 66, 23};
    /**
     * Printed by drawClubInfo when ball.state is 3 or 4.
     */
    static final int[] greenDistances = {55, 45, 35, 111, 106, 101, 95, 90, 84, 76, 69, 66, 13};

    /**
     * Handed to TerrainMap.levelIndex by initGameState; this class does not index it itself.
     */
    static final int[] tileFlags = {9, 8, 0, 15, 15, 0, 0, 1, 15, 0, 15, 15, 0, 0, 6, 4, 0, 10, 15, 15, 0, 0, 0, 15,
            15, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15};

    /**
     * Created once by showScoreCard and recognised by identity in commandAction, where it moves
     * the game to state 107 to announce and load the next hole.
     */
    protected Command continueCommand = null;
    /**
     * Built on the first showScoreCard call and reused; commandAction drops it after Continue, so
     * the next score card builds a new form around the same continueCommand.
     */
    protected Form scoreForm = null;
    /**
     * Holds the single StringItem whose text showScoreCard replaces on each call.
     */
    protected StringItem[] scoreItems = null;

    /**
     * Wrap-around tile buffer, one tile wider and taller than the screen. scrollX and scrollY mark
     * where the view's top-left cell sits in it, and drawFrame draws it four times so the wrapped
     * parts line up on screen.
     */
    Image mapImage;
    Graphics mapGraphics;
    /**
     * Pixel offset of the view's top cell row inside mapImage. updateBall moves it one tile per
     * scrolled row and wraps it at the buffer height; redrawMap resets it and scrollX to zero
     * because it lays the whole buffer out from its origin.
     */
    int scrollY;
    int scrollX;
    /**
     * Grid that drawing, marker searches and tile tests read: the green while initLevel builds the
     * shadow map, the fairway after initLevel returns, and greenGrid again after initGreen.
     */
    Level currentGrid;
    /**
     * Green level loaded by initLevel before the fairway and kept until initGreen makes it
     * current.
     */
    Level greenGrid;
    /**
     * Set by initGreen and cleared by initLevel; while set, putting the ball back after water or a
     * blocked tile adds no penalty stroke.
     */
    boolean putting;
    /**
     * Shadow map built from the green in initLevel; drawGreenOverlay draws it over a full redraw,
     * and updateBall draws it over newly scrolled strips in states 108 and 109.
     */
    ShadowMap greenOverlay;
    /**
     * Cell size in pixels for the grid being drawn: 16 on the fairway, 32 on the green and 2 in
     * the overview map. Every pixel-to-cell conversion divides by it, so it must change together
     * with currentGrid.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Whole cells across the screen at the current tile size. The grid is laid out in screens of
     * colsPerScreen by rowsPerScreen cells, so these also size the per-screen marker offsets and
     * the full-grid row width.
     */
    public int colsPerScreen;
    public int rowsPerScreen;
    /**
     * Fairway cell of the green-corner point (type 101), read by initGreen to line the fairway up
     * with the same point on the green grid.
     */
    public int fairwayGreenCol;
    public int fairwayGreenRow;
    /**
     * Top edge of the camera in 1/64 pixels, like every position here; viewY >> 6 is the pixel
     * row, and viewX is the matching left edge.
     */
    int viewY;
    int viewX;
    /**
     * Holds the view's top cell row (viewY in pixels over tileHeight), while viewRow holds its
     * left cell column; cellIndex calls pass them as (viewRow, viewCol), column first.
     */
    int viewCol;
    int viewRow;
    /**
     * Scroll limits in 1/64 pixels, set by initLevel and initGreen; free scrolling in updateBall
     * clamps viewY to maxViewX, derived from the grid height, and viewX to maxViewY, derived from
     * the width.
     */
    int maxViewX;
    int maxViewY;
    /**
     * Upper ball limits in 1/64 pixels: the start of the last screen plus a screen size less 43
     * pixels. The lower limit 2752 is 43 << 6, the same margin at the near edges.
     */
    int maxBallX;
    int maxBallY;
    /**
     * Cup cell, found by scanning the grid for a marker value; computeDistanceToHole measures to
     * the centre of this cell.
     */
    int holeCol;
    int holeRow;
    /**
     * Random 0 to 7 from the top three bits of nextInt, used as the frame of the wind arrow
     * sprite.
     */
    int windDirection;
    /**
     * Random 0 to 31 from the top five bits; drawFrame shows windSpeed >> 1, 0 to 15, and hides
     * the wind icon when that is zero.
     */
    int windSpeed;
    Font windFont;
    Font holeFont;
    Font titleFont;
    Font textFont;
    /**
     * Selected club 0 to 12. UP and DOWN wrap it, 12 is forced on the green, and it indexes
     * clubOrder and the yardage tables, so all of them need 13 entries.
     */
    int clubIndex;
    /**
     * Maps clubIndex to the string key of the club name printed on the club panel.
     */
    static final int[] clubOrder = {0, 3, 5, 1, 2, 4, 6, 7, 8, 9, 10, 13, 12};
    /**
     * Swing controller whose state field gates input here: club changes and free scrolling need
     * state 1, the map needs 0 or 1, and drawFrame shows the golfer in states 10 to 12.
     */
    SwingController ballPhysics;
    /**
     * Ball position, velocity, lie and trail; positions are in 1/64 pixels, and trail[0] is where
     * placeBallInBounds puts the ball back.
     */
    BallPhysics ball;
    /**
     * Golfer animation step stepped by updateBall: 0 idle, 1 backswing, 2 follow-through.
     */
    public int swingState;
    public int swingFrame;
    /**
     * Copied from the ball while the swing is idle, so the golfer sprite stays at the spot the
     * shot is played from while the ball flies.
     */
    public int golferX;
    public int golferY;
    /**
     * Backswing length 0 to 7 frames, worked out from ballPhysics.powerAngle while idle and fixed
     * at 3 in the putting state 109.
     */
    public int swingPower;
    /**
     * Last follow-through frame, chosen from swingPower when the backswing ends; 0 means the frame
     * counts down instead of up.
     */
    public int swingTarget;
    /**
     * 1 while the water splash plays; splashTimer counts its frames and doubles as the sprite
     * frame.
     */
    public int splashFlag;
    public int splashTimer;
    /**
     * 1 while the sand puff plays; poofTimer counts its four frames and doubles as the sprite
     * frame.
     */
    public int poofFlag;
    public int poofTimer;
    /**
     * Free-look mode toggled by SOFTKEY3; while set, updateBall moves the view instead of
     * advancing the ball, swing and banner.
     */
    public boolean scrolling;
    /**
     * Asks the next updateBall to put the view back at scrollSavedX/Y and leave free-look.
     */
    public boolean scrollStop;
    /**
     * Per-tick view motion in 1/64 pixels, set by arrow presses and cleared when they are
     * released.
     */
    public int scrollDX;
    public int scrollDY;
    /**
     * View saved when free-look or the overview map begins; updateBall copies it back when
     * scrollStop or recenterFlag is set.
     */
    public int scrollSavedY;
    public int scrollSavedX;
    /**
     * Play state 101, 108 or 109, saved by saveViewState before a splash, blocked tile or map and
     * restored after the ball is put back.
     */
    public int oldState;
    /**
     * Set by updateState's redraw step so that the following updateBall puts back the view last
     * saved in scrollSavedX/Y.
     */
    public boolean recenterFlag;
    /**
     * Total relative to par across the holes played; state 106 adds each hole's strokeCount minus
     * par.
     */
    int strokeScore;
    /**
     * Pixel offsets that centre the overview map on screen; drawMapOverview computes them and the
     * blinking ball marker adds them.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * 1-based hole and course numbers; arrays and title keys are indexed with the value minus one,
     * so both must be at least 1 whenever a level loads.
     */
    int currentHole;
    int currentCourse;
    /**
     * Strokes played on this hole; the banner shows strokeCount + 1 as the stroke about to be
     * taken.
     */
    int strokeCount;
    /**
     * Par taken from the tee point of the level, 3 when the level has none.
     */
    int parStrokes;
    /**
     * Banner top in centred coordinates; -(screenHeight / 2) - 102 puts the 102-pixel banner
     * sprite just above the screen, its hidden position.
     */
    int bannerY;
    /**
     * Ticks left in banner phase 1.
     */
    int cameraTimer;
    /**
     * Banner step run by updateBall: 0 slides in, 1 waits, 2 slides out; any key press sets 2.
     */
    int cameraPhase;
    Font strokesFont;
    /**
     * Distance from the tee, computed once in initLevel and shown on the score card; the banner
     * recomputes its own value every frame.
     */
    int distanceToHole;
    /**
     * Four lines drawn centred by drawTextScreen and filled by the setup methods.
     */
    String[] screenText;
    /**
     * Set when a hole is loaded or the green is reached, cleared on New Game and at the end of
     * play; it adds Continue to the main menu, makes state 114 reload saved play, and is written
     * to the save.
     */
    boolean isContinuable;
    /**
     * State that writeGameState stores; updateState copies state into it each tick, except right
     * after a pause, when the pause handler's value is kept.
     */
    int savedState;
    /**
     * State read from the save; values above 100 make states 100 and 114 rebuild that game.
     */
    int restoredState;
    int savedCounter;
    /**
     * Receives unlock flags from the stream before readGameState and copyStateToPhysics copy them
     * into courseUnlocked and holeUnlocked.
     */
    boolean[] unlockedCourseBuffer;
    boolean[][] unlockedHoleBuffer;
    /**
     * The saved fields from here on receive the stream in readGameState's order and are copied to
     * their live counterparts by copyStateToPhysics; each mirrors one value written by
     * writeGameState.
     */
    int savedGameMode;
    int savedHole;
    int savedCourse;
    int savedScore;
    boolean savedPutting;
    int savedMapOffsetX;
    int savedMapOffsetY;
    int savedTileWidth;
    int savedTileHeight;
    int savedColsPerScreen;
    int savedRowsPerScreen;
    int savedViewX;
    int savedViewY;
    int savedWindDirection;
    int savedWindSpeed;
    int savedShotState;
    int savedSwingState;
    int savedSwingFrame;
    int savedGolferX;
    int savedGolferY;
    int savedSwingPower;
    int savedSwingTarget;
    boolean savedScrolling;
    boolean savedScrollStop;
    int savedDisplayState;
    boolean savedRecenter;
    int savedStrokeCount;
    int savedParStrokes;
    int savedDistance;
    /**
     * Allocated by initGameState, which readGameState runs first, so reading can store into these
     * objects directly.
     */
    Point3i savedCameraPos;
    int savedBannerY;
    int savedCameraTimer;
    int savedCameraPhase;
    Point3i savedBallPos;
    /**
     * Holds one trail point, matching the single point saved and restored.
     */
    Point3i[] savedBallLegs;
    Point3i savedBallVel;
    int savedBallState;
    int savedBallGlobal;
    int savedBallAux;
    int savedPhysicsState;
    int savedSpinRate;
    int savedAngle;
    int savedAngleStep;
    int savedLastAngle;
    int savedPowerAngle;
    int savedStartAngle;
    int savedHookAngle;
    int savedPowerTargetAngle;
    int savedTargetPower;
    int savedReleaseAngle;
    int savedStartDotX;
    int savedStartDotY;
    int savedAimDotX;
    int savedAimDotY;
    int savedHookDotX;
    int savedHookDotY;
    int savedSliceDotX;
    int savedSliceDotY;
    int savedMinAngle;
    int savedMaxAngle;
    int savedFinalDotX;
    int savedFinalDotY;
    int savedPowerShift;
    int savedMaxStep;
    int savedFrameTimer;
    int savedPhysicsBounceCount;
    /**
     * Nine swing meter levels, matching the nine values written and read.
     */
    int[] savedSegmentLevels;
    /**
     * Set by checkHighScore when the last course of the full game is finished, which adds the
     * record line to the completion screen; initLevel and initGreen clear it.
     */
    boolean newRecord;
    /**
     * Tells updateState to recentre and redraw the fairway view in states 101 and 128, or to build
     * the overview map in states 111 and 127.
     */
    boolean redrawFlag;
    /**
     * Flipped every frame in map mode so the ball marker flashes between black and white.
     */
    boolean mapBlinkOn;
    /**
     * Set once enterMapMode has drawn the overview; drawFrame draws the map states only while it
     * is true.
     */
    boolean mapMode;
    /**
     * Selection lists rebuilt by each initGameState call and compared by identity in
     * commandAction.
     */
    protected static List gameList;
    protected static List courseList;
    protected static List holeFromCourseList;
    protected static List holeList;
    /**
     * Unlock progress: course 1 starts unlocked, finishing a hole unlocks that hole and its
     * course, and initGameState leaves both arrays untouched.
     */
    boolean[] courseUnlocked;
    boolean[][] holeUnlocked;
    /**
     * 0 is the full game from course 1, 1 a single course, 2 a single hole; commandAction picks it
     * from the list used, and state 106 decides where to go next from it.
     */
    int gameMode;
    /**
     * Displayables to return to with Back; each forward menu step pushes the current one, and
     * initGameState empties it.
     */
    Stack screenStack = new Stack();
    Font menuFont;
    /**
     * Countdown in ticks for the timed states; 15 is the usual start, and a state moves on once
     * the count drops below zero.
     */
    int stateTimer;
    Point3i cameraPos;
    /**
     * Set on pause so the next updateState keeps the savedState chosen at pause time instead of
     * overwriting it with state 10.
     */
    boolean pausedFlag;
    long lastFrameTime;
    /**
     * Cache of the top-left club panel. Because the cache is copied from backBuffer it includes
     * the map beneath, so any view move or club change calls setValid(true); drawFrame then
     * redraws the panel, copies it and calls setValid(false), blitting the copy on later frames.
     */
    OffscreenBuffer mapRenderer;
    /**
     * Cache of the 30-pixel flag and wind panel at the top right, kept the same way as
     * mapRenderer: setValid(true) forces a redraw on the next frame.
     */
    OffscreenBuffer scoreRenderer;
    /**
     * Screen-sized image every frame is drawn into; its Graphics is translated so that (0, 0) is
     * the screen centre, which is why screen offsets subtract half the width or height.
     */
    Image backBuffer;
    Graphics backGraphics;
    /**
     * True while the ball has no velocity; drawFrame shows the panels and banner only then.
     */
    boolean ballStopped;
    /**
     * Played when a command arrives while no menu state is active.
     */
    public static Sound hitSound = new Sound(536, 100L);

    //	Initialize game
    public GolfMidlet()
    {
        // initialize basic objects
        initGameState();

        // initialize map image
        mapRenderer = new OffscreenBuffer(10+30, 10+50);
        scoreRenderer = new OffscreenBuffer(10+20, 10+50);

        // initialize image buffers
        backBuffer = Image.createImage(screenWidth, screenHeight);
        // The translation is applied once here and never undone, so all drawing into backGraphics
        // uses centre-origin coordinates.
        backGraphics = backBuffer.getGraphics();
        backGraphics.translate(NGameMidlet.screenWidth / 2, NGameMidlet.screenHeight / 2);

        // The unlock arrays are allocated here rather than in initGameState, so the initGameState
        // calls between holes keep unlock progress.
        courseUnlocked = new boolean[NUM_COURSES];
        holeUnlocked = new boolean[NUM_COURSES][NUM_HOLES];

        for(int i = 0; i > NUM_COURSES; i++)
        {
            courseUnlocked[i] = false;

            for(int j = 0; j < NUM_HOLES; j++)
                holeUnlocked[i][j] = false;
        }

        // New boolean arrays start false, so only course 1 is open and no hole is, which keeps
        // hole selection off the game list until a hole is finished.
        courseUnlocked[0] = true; // unlock first course
        // Starts at rest so the first play frames draw the club and flag panels.
        ballStopped = true;
        isContinuable = false;
    }

    //  Load a course's fairway and screen data
    synchronized void loadFairwayLevel(String courseName, String levelName)
            throws Exception
    {
        // Resources sit under <course>/<level>_level: screens.dat holds the level's strings and
        // <level>.dat its grid; e.g. course c1 and level h3 read c1/h3_level/h3.dat.
        String prefix = courseName + "/" + levelName + "_level";

        // load screen strings of the level
        TerrainMap.loadStrings(prefix + "/screens.dat");

        // load level data
        DataInputStream is = null;
        String path = prefix + "/" + levelName + ".dat";
        InputStream data = getClass().getResourceAsStream(path);

        // A missing grid resource ends the load with IOException, which initLevel passes on to
        // updateState and its handleError call.
        if (data == null)
        {
            System.out.println("** dead resource " + path);
            throw new IOException();
        }

        // The finally block closes the stream whether or not Level.load throws.
        try
        {
            is = new DataInputStream(data);

            // Collecting before allocating the new Level gives the heap a chance to reclaim a
            // previous grid first.
            System.gc();
            currentGrid = new Level(this);
            currentGrid.load(prefix, is);
        } finally
        {
            // close level data input stream
            if (is != null)
                is.close();
        }
    }

    //  Load a course's green data
    synchronized void loadGreenLevel(String courseName, String levelName)
            throws Exception
    {
        // Same layout as the fairway but under <course>/<level>_green, e.g. c1/h3_green/h3.dat;
        // initLevel sets 32-pixel tile sizes before calling this.
        String prefix = courseName + "/" + levelName + "_green";

        // load screen strings of the green
        TerrainMap.loadStrings(prefix + "/screens.dat");

        // load level data
        DataInputStream is = null;
        String path = prefix + "/" + levelName + ".dat";
        InputStream data = getClass().getResourceAsStream(path);

        // Unlike the fairway load, a missing green resource throws without a log line.
        if (data == null)
            throw new IOException();

        try
        {
            is = new DataInputStream(data);

            System.gc();
            // The result goes into greenGrid, not currentGrid; initLevel points currentGrid at it
            // afterwards.
            greenGrid = new Level(this);
            greenGrid.load(prefix, is);
        } finally
        {
            // close level data input stream
            if (is != null)
                is.close();
        }
    }

    // Initialize the course and level and start the game
    synchronized void initLevel()
            throws Exception
    {
        // Loads the green and then the fairway for currentCourse and currentHole, resets per-hole
        // state, finds the tee, par and cup, places the ball and draws the first view; any load
        // failure propagates to the caller.
        System.out.println("initLevel");

        // Each hole starts on the fairway, so water and blocked tiles cost a stroke until
        // initGreen runs.
        putting = false;

        try
        {
            scrolling = false;
            scrollStop = false;
            recenterFlag = false;
            // Club 0 and no strokes for the new hole; par 3 stays only if no tee point is found
            // below.
            clubIndex = 0;
            strokeCount = 0;
            parStrokes = 3;
            // Hides the banner above the screen and sets phase 2, so it stays hidden until an
            // earlier phase is set.
            bannerY = -(screenHeight / 2) - 102;
            cameraPhase = 2;
            // Unsigned shifts keep the top bits of a random int: >>> 29 gives 0 to 7 and >>> 27
            // gives 0 to 31.
            windDirection = random.nextInt() >>> 29;
            windSpeed = random.nextInt() >>> 27;

            // Drops the previous hole's grids, shadow map and tile sheets before loading, so the
            // new grids are allocated with the old ones released.
            currentGrid = null;
            greenGrid = null;
            greenOverlay = null;
            images.remove("golf.fairwayTiles");
            images.remove("golf.puttingTiles");
            System.gc();

            // green uses large tiles
            tileHeight = 32;
            // The green is loaded first with 32-pixel tiles, so its grid and shadow map are built
            // with the green's per-screen counts. The fairway settings below then replace these,
            // and greenGrid is kept for initGreen.
            tileWidth = 32;
            colsPerScreen = screenWidth / tileWidth;
            rowsPerScreen = screenHeight / tileHeight;

            // load course and level names from properties
            String coursePrefix = readProperty("golf.course" + currentCourse, "");
            String levelPrefix = readProperty("golf.level" + currentHole, "");

            // A null name stops the load before any resource path is built.
            if (coursePrefix == null || levelPrefix == null)
                throw new Exception("bad course or level name");

            // load green level, then green shadows
            loadGreenLevel(coursePrefix, levelPrefix);
            // currentGrid points at the green while ShadowMap is built and the tile sizes are
            // still 32; loadFairwayLevel below replaces currentGrid with the fairway.
            currentGrid = greenGrid;
            greenOverlay = new ShadowMap(this);  // must set after green level
            greenOverlay.buildShadeMap();
            System.gc();

            // fairway uses small tiles
            tileHeight = 16;
            tileWidth = 16;
            colsPerScreen = screenWidth / tileWidth;
            rowsPerScreen = screenHeight / tileHeight;

            //  load fairway level background and tiles
            loadFairwayLevel(readProperty("golf.course" + currentCourse, ""),
                             readProperty("golf.level" + currentHole, ""));
            // Fairway tile sheet used by redrawMap and drawCell in the fairway states.
            loadImage("golf.fairwayTiles");
            Image tileImage = (Image) images.get("golf.fairwayTiles");
            System.gc();

            newRecord = false;

            // scroll limits
            maxViewX = (currentGrid.height - 1) * rowsPerScreen * tileHeight - 1;
            maxViewX <<= 6;
            maxViewY = (currentGrid.width - 1) * colsPerScreen * tileWidth - 1;
            maxViewY <<= 6;

            // ball limits
            maxBallX = maxViewY + (colsPerScreen * tileWidth - 43 << 6);
            maxBallY = maxViewX + (rowsPerScreen * tileHeight - 43 << 6);

            // The tee defaults to cell (0, 0) when the level has no tee point.
            int teeCol = 0, teeRow = 0;
            fairwayGreenCol = 0;
            fairwayGreenRow = 0;

            System.out.println("looking for tee and green corner...");

            //  get tee and green corner tile positions from level
            int numScreens = currentGrid.getScreenCount();

            // Each screen block starts at screenOffsets[i]: bytes 2 and 3 give its screen column
            // and row, byte 4 its point count, and the points follow from byte 5, seven bytes
            // each.
            for (int i = 0; i < numScreens; i++)
            {
                int data = currentGrid.screenOffsets[i];
                int cellCount = currentGrid.levelData[data + 4];  // # of points
                int c = data + 5;  // skip screen header

                while (cellCount > 0)
                {
                    // In a point, byte 0 is the type and byte 2 packs the cell inside the screen,
                    // column in bits 3 to 5 and row in bits 0 to 2.
                    if (currentGrid.levelData[c] == 100)
                    {
                        // tee position and par of the hole
                        byte mapCol = currentGrid.levelData[c + 2];
                        // E.g. byte 26 on screen column 1 with 8 columns per screen: (26 >> 3 & 7)
                        // = 3 plus 1 * 8 gives column 11, and 26 & 7 gives row 2 plus the screen
                        // row times rowsPerScreen.
                        teeCol = (mapCol >> 3 & 7)
                                 + currentGrid.levelData[data + 2] * colsPerScreen;
                        teeRow = (mapCol & 7)
                                 + currentGrid.levelData[data + 3] * rowsPerScreen;
                        parStrokes = currentGrid.levelData[c + 4];
                    } else if (currentGrid.levelData[c] == 101)
                    {
                        // corner of the green on the fairway
                        byte mapCol = currentGrid.levelData[c + 2];
                        // Same packing for the green corner; a later screen overwrites an earlier
                        // one, so the last type-101 point wins.
                        fairwayGreenCol = (mapCol >> 3 & 7)
                                          + currentGrid.levelData[data + 2] * colsPerScreen;
                        fairwayGreenRow = (mapCol & 7)
                                          + currentGrid.levelData[data + 3] * rowsPerScreen;
                    }

                    cellCount--;
                    c += 7; // skip to next point in screen
                }
            }

            // save global hole tile position
            holeCol = 0;
            // Scans the whole fairway column by column, so a first match is the leftmost, then
            // topmost, matching cell.
            holeRow = 0;
            int grid = 0;
            int cols = currentGrid.width * colsPerScreen;
            int rows = currentGrid.height * rowsPerScreen;

            boolean foundHole = false;
            boolean foundGreenCorner = false;

            for (int x = 0; x < cols; x++)
            {
                for (int y = 0; y < rows; y++)
                {
                    grid = currentGrid.cellIndex(x, y);
                    // The cup is the first cell whose colour, height or type layer equals 106.
                    if (!foundHole && (currentGrid.tileColors[grid] == 106
                                       || currentGrid.tileHeights[grid] == 106
                                       || currentGrid.tileTypes[grid] == 106))
                    {
                        holeCol = x;
                        holeRow = y;
                        foundHole = true;
                    }

                    // The first cell whose shade is -120 sets teeCol and teeRow, replacing the tee
                    // point found above.
                    if (!foundGreenCorner
                        && currentGrid.tileShades[grid] == -120)
                    {
                        teeCol = x;
                        teeRow = y;
                        foundGreenCorner = true;
                    }

                    // Both breaks stop the scan once both cells are known; if either is missing
                    // the scan covers every cell and leaves the defaults.
                    if (foundHole && foundGreenCorner)
                        break;
                }

                if (foundHole && foundGreenCorner)
                    break;
            }

            System.out.println("holeCol = " + holeCol + "  holeRow = " + holeRow);

            int holeX = holeCol * tileWidth;
            int holeY = holeCol * tileHeight;
            int teeX = teeCol * tileWidth;
            int teeY = teeRow * tileHeight;
            int dX = holeX - teeX;
            int dY = holeY - teeY;

            // Ball at rest with state 0, which drawClubInfo reads as the tee lie.
            ball.state = 0;
            ball.bounceCount = 0;
            ball.velocity.x = 0;
            ball.velocity.y = 0;
            ball.velocity.z = 0;

            // start at ball start
            ball.ball.x = teeCol * tileWidth << 6;
            ball.ball.y = teeRow * tileHeight << 6;
            ball.ball.z = 0;

            //  calculate distance to pin for display
            distanceToHole = computeDistanceToHole();
            System.out.println("distanceToHoleFromTee = " + distanceToHole);

            // init map scroll position
            viewY = (ball.ball.y >> 13) * rowsPerScreen * tileHeight << 6;
            // ball >> 13 is the pixel position over 128; times a screen's size in pixels it snaps
            // the view to a screen edge, and centerCameraOnBall below then moves it onto the ball.
            viewX = (ball.ball.x >> 13) * colsPerScreen * tileWidth << 6;

            // mapImage survives between fairway holes; initGreen clears it so the green gets a
            // buffer sized with 32-pixel margins.
            if (mapImage == null)
            {
                // allocate double-buffer image for map scrolling
                // the extra row and column on the right and bottom is
                //  to allow for scrolling off the visible screen edge
                mapImage = Image.createImage(screenWidth + tileWidth, screenHeight + tileHeight);
                mapGraphics = mapImage.getGraphics();
            }

            // Forces the club panel cache to be redrawn over the new view.
            mapRenderer.setValid(true);

            // reset swing
            ballPhysics.state = 0;
            // Pulls the ball inside the 43-pixel margins if the tee lies outside them; the tile
            // test result is not used here.
            clampBallToCourse();

            // center camera on ball
            centerCameraOnBall();

            // redraw map at proper offset
            viewCol = viewY >> 6;
            viewCol /= tileHeight;
            viewRow = viewX >> 6;
            viewRow /= tileWidth;

            redrawMap();
        } catch (Exception e)
        {
            throw e;
        }
    }

    //  Switch to the green level
    synchronized void initGreen()
    {
        // Switches play to the green grid loaded earlier by initLevel: sets 32-pixel cells, finds
        // the green corner and cup, maps the ball from its fairway cell to the matching green
        // cell, and redraws with shadows. Runs from state 108 and from state 114 when a save taken
        // on the green is resumed.
        putting = true;

        // Ends any free-look or recenter request left from the fairway.
        scrolling = false;
        scrollStop = false;

        // not recentering initially
        recenterFlag = false;

        // The fairway tile size is kept so the ball's fairway position can be converted below.
        int oldTileHeight = tileHeight, oldTileWidth = tileWidth;
        tileHeight = 32;
        tileWidth = 32;
        colsPerScreen = screenWidth / tileWidth;
        rowsPerScreen = screenHeight / tileHeight;

        // free up the previous level's tile images
        mapImage = null;  // to force recreating right sized buf for level
        // The fairway sheet is dropped before the putting sheet is loaded.
        images.remove("golf.fairwayTiles");
        images.remove("golf.puttingTiles");

        System.gc();

        // From here on every cell lookup, limit and tile test reads the green.
        currentGrid = greenGrid;

        loadImage("golf.puttingTiles");

        newRecord = false;

        // scroll limits
        maxViewX = (currentGrid.height - 1) * rowsPerScreen * tileHeight - 1;
        // Same limit formulas as initLevel, now with 32-pixel cells and the green's screen counts.
        maxViewX <<= 6;
        maxViewY = (currentGrid.width - 1) * colsPerScreen * tileWidth - 1;
        maxViewY <<= 6;

        // ball limits
        maxBallX = maxViewY + (colsPerScreen * tileWidth - 43 << 6);
        maxBallY = maxViewX + (rowsPerScreen * tileHeight - 43 << 6);

        // Green cell of the corner point, paired with fairwayGreenCol and fairwayGreenRow to align
        // the two grids.
        int winCol = 0;
        int winRow = 0;
        boolean foundWin = false;

        //  look for the green corner
        int numScreens = currentGrid.getScreenCount();

        // Stops after the first screen that holds a type-101 point.
        for (int i = 0; i < currentGrid.getScreenCount(); i++)
        {
            int data = currentGrid.screenOffsets[i];
            int cellCount = currentGrid.levelData[data + 4];  // # of points
            int c = data + 5;  // skip screen header

            while (cellCount > 0)
            {
                if (currentGrid.levelData[c] == 101)
                {
                    byte mapCol = currentGrid.levelData[c + 2];
                    winCol = (mapCol >> 3 & 7)
                             + currentGrid.levelData[data + 2] * colsPerScreen;
                    winRow = (mapCol & 7)
                             + currentGrid.levelData[data + 3] * rowsPerScreen;
                    foundWin = true;
                }

                cellCount--;
                c += 7; // skip to next point in screen
            }
            if (foundWin)
                break;
        }

        // save global hole tile position
        holeCol = 0;
        // Cup cell: the first cell, column by column, whose colour, height or type layer equals
        // 22.
        holeRow = 0;

        int grid = 0;
        int cols = currentGrid.width * colsPerScreen;
        int rows = currentGrid.height * rowsPerScreen;

        boolean foundHole = false;

        //  look for hole
        for (int x = 0; x < cols; x++)
        {
            for (int y = 0; y < rows; y++)
            {
                grid = currentGrid.cellIndex(x, y);
                if (currentGrid.tileColors[grid] == 22
                    || currentGrid.tileHeights[grid] == 22
                    || currentGrid.tileTypes[grid] == 22)
                {
                    holeCol = x;
                    holeRow = y;
                    foundHole = true;
                    break;
                }
            }

            if (foundHole)
                break;
        }

        System.out.println("holeCol = " + holeCol + "  holeRow = " + holeRow);
        System.out.println("cornerCol = " + winCol + "  cornerRow = " + winRow);
        System.out.println("fairwayGreenCol = " + fairwayGreenCol
                           + "  fairwayGreenRow = " + fairwayGreenRow);

        // find ball position in old level grid coords
        int oldBallCol = (ball.ball.x >> 6) / oldTileWidth;
        // Ball's fairway cell, e.g. pixel 700 at 16-pixel cells is column 43.
        int oldBallRow = (ball.ball.y >> 6) / oldTileHeight;
        System.out.println("oldBallCol = " + oldBallCol + "  oldBallRow = "
                           + oldBallRow);

        // find ball position in new level grid coords
        int ballCol = (oldBallCol - fairwayGreenCol) * 2 + winCol;
        // Each fairway cell past the corner counts as two green cells: with the fairway corner at
        // column 40, the ball at 43 and the green corner at 2, ballCol is (43 - 40) * 2 + 2 = 8.
        int ballRow = (oldBallRow - fairwayGreenRow) * 2 + winRow;
        System.out.println("ballCol = " + ballCol + "  ballRow = " + ballRow);

        // Adds the ball's offset inside its old cell, scaled by tileWidth / oldTileWidth, which is
        // 2 coming from 16-pixel cells: an offset of 5 pixels (320) becomes 640, 10 pixels into
        // the green cell.
        ball.ball.x = (ballCol * tileWidth << 6)
                      + ball.ball.x % (oldTileWidth << 6) * (tileWidth / oldTileWidth);
        ball.ball.y = (ballRow * tileHeight << 6)
                      + ball.ball.y % (oldTileHeight << 6) * (tileHeight / oldTileHeight);

        System.out.println("ball.ballPosition.x = " + ball.ball.x
                           + "  ball.ballPosition.y = " + ball.ball.y);

        // init map scroll position
        viewY = (ball.ball.y >> 13) * rowsPerScreen * tileHeight << 6;
        // Same screen snap as initLevel; centerCameraOnBall replaces it below.
        viewX = (ball.ball.x >> 13) * colsPerScreen * tileHeight << 6;

        // Reallocated here because mapImage was cleared above, so the buffer is one 32-pixel cell
        // larger than the screen each way.
        if (mapImage == null)
        {
            // allocate double-buffer image for map scrolling
            // the extra row and column on the right and bottom is
            //  to allow for scrolling off the visible screen edge
            mapImage = Image.createImage(screenWidth + tileWidth, screenHeight + tileHeight);
            mapGraphics = mapImage.getGraphics();
        }

        mapRenderer.setValid(true);

        // reset swing
        ballPhysics.state = 0;
        // Keeps the mapped ball inside the green's margins.
        clampBallToCourse();

        // center camera on ball
        centerCameraOnBall();

        // redraw map at proper offset
        viewCol = viewY >> 6;
        viewCol /= tileHeight;
        viewRow = viewX >> 6;
        viewRow /= tileWidth;

        // redrawMap clears the buffer, so the shadows are drawn after it over the same cells.
        redrawMap();
        drawGreenOverlay();
    }

    //  load tile, animation, and sprite sheet resources
    void loadGameResources()
    {
        // Every image loaded here is removed in unloadGameResources, so the two lists must change
        // together. Level tile sheets are handled by initLevel and initGreen.
        System.gc();

        // loadImage files each sheet in the shared images table under its key, where
        // drawTileFromSheet and the other drawing helpers look it up; drawTileFromSheet draws
        // nothing for a key that is missing.
        loadImage("golf.ball");

        loadImage("golf.swingMeter");

        loadImage("golf.swingSegmentsWhite");   // swing meter
        loadImage("golf.swingSegmentsRed");   // swing meter
        loadImage("golf.swingSegmentsOrange");   // swing meter
        loadImage("golf.swingSegmentsYellow");   // swing meter
        loadImage("golf.swingSegmentsGreen");   // swing meter
        loadImage("golf.dots");
        loadImage("golf.iron");
        loadImage("golf.wood");
        loadImage("golf.putter");
        loadImage("golf.golfer");
        loadImage("golf.zoom");
        loadImage("golf.scroll");
        loadImage("golf.windTiles");
        loadImage("golf.mapTiles");             // hole layout for golf map
        loadImage("golf.strokes");
        loadImage("golf.flag");

        //  effects
        loadImage("golf.splash");
        loadImage("golf.poof");
        System.gc();
    }

    //  unload tile, animation, and sprite sheet resources
    void unloadGameResources()
    {
        // Removes the same keys loadGameResources adds, so state 106 and gameOver release the
        // sprites before the next level loads; the tile sheets are left to initLevel and
        // initGreen.
        images.remove("golf.swingMeter");
        images.remove("golf.ball");
        images.remove("golf.swingSegmentsWhite");   // swing meter
        images.remove("golf.swingSegmentsRed");   // swing meter
        images.remove("golf.swingSegmentsOrange");   // swing meter
        images.remove("golf.swingSegmentsYellow");   // swing meter
        images.remove("golf.swingSegmentsGreen");   // swing meter
        images.remove("golf.dots");
        images.remove("golf.iron");
        images.remove("golf.wood");
        images.remove("golf.putter");
        images.remove("golf.golfer");
        images.remove("golf.zoom");
        images.remove("golf.scroll");
        images.remove("golf.windTiles");
        images.remove("golf.mapTiles");             // hole layout for golf map
        images.remove("golf.strokes");
        images.remove("golf.flag");
        images.remove("golf.splash");
        images.remove("golf.poof");

        System.gc();
    }

    //  set up next hole screen text
    void setupHoleScreen()
    {
        // Title line from courseTitleKeys, which needs currentCourse of 1 or more.
        screenText[0] = LocalizedStrings.getString(courseTitleKeys[currentCourse
                                                                  - 1]);

        String[] formatStr = new String[1];
        formatStr[0] = Integer.toString(currentHole);
        screenText[1] = LocalizedStrings.getFormattedString(44, formatStr);
        screenText[2] = "";
        // The hole line uses string 44 with the hole number, the third line stays blank, and the
        // last line is string 40.
        screenText[3] = LocalizedStrings.getString(40);
    }

    //  setup continue screen text
    void setupContinueScreen()
    {
        // Only the second line is used, with string 50, for resuming a saved game from state 100.
        screenText[0] = "";
        screenText[1] = LocalizedStrings.getString(50);
        screenText[2] = "";
        screenText[3] = "";
    }

    //  setup game complete screen text
    void setupHoleCompleteScreen()
    {
        // Called when play ends for good from state 106, so the Continue entry is turned off and
        // the view goes back to the grid origin.
        System.out.println("setupGameComplete");

        isContinuable = false;

        viewY = 0;
        viewX = 0;
        viewCol = 0;
        viewRow = 0;

        screenText[0] = "";
        screenText[1] = "";

        String[] formatStr = new String[1];
        formatStr[0] = Integer.toString(strokeScore);
        screenText[2] = LocalizedStrings.getFormattedString(61, formatStr);
        screenText[3] = "";

        // Title line depends on how the game was started: full game, single course or single hole.
        switch (gameMode)
        {
            case 0:
                screenText[0] = LocalizedStrings.getString(33);
                break;
            case 1:
                screenText[0] = LocalizedStrings.getString(32);
                break;
            case 2:
                System.out.println("\nDEV:HOLE COMPLETE\n");
                screenText[0] = LocalizedStrings.getString(34);
                break;
            default:
                break;
        }

        // newRecord is set only in the full-game path; in the other modes it keeps the false value
        // the level load gave it.
        if (newRecord)
            screenText[3] = LocalizedStrings.getString(45);
        else
            screenText[3] = "";
    }

    //  MAIN GAME STATE MACHINE
    public void updateState()
    {
        // Set when state 114 has already loaded the level, so the shared loading step after the
        // switch does not load it again.
        boolean isInitialized = false;
        // Labelled blocks steer each tick: break updateDone skips to the savedState bookkeeping,
        // break runBall skips the loading step and runs the redraw and ball update, and a plain
        // break out of the switch, used by a new game in 114 and by 115, falls into the loading
        // step.
        updateDone:
        {
            runBall:
            {
                switch (state)
                {
                    // Start of a game from the menu: frees the intro and map images, fills the
                    // text screen, shows the canvas, then moves to 114 to load.
                    case 100:
                        System.out.println("game start");

                        // free up images
                        introImage = null;
                        introGraphics = null;
                        mapImage = null;
                        mapGraphics = null;
                        System.gc();

                        mapRenderer.setValid(true);
                        scoreRenderer.setValid(true);

                        // A resumable save holding a play state shows the continue text; otherwise
                        // the score starts at zero and the hole intro is shown.
                        if (isContinuable && restoredState > 100)
                        {
                            setupContinueScreen();
                        } else
                        {
                            strokeScore = 0;
                            setupHoleScreen();
                        }

                        display.setCurrent(canvas);
                        // State 114 does the loading on the next tick, after this text screen has
                        // been drawn.
                        state = 114;
                        break updateDone;

                    // Fairway play (101) and the first tick after leaving the map (128) run the
                    // redraw and ball update below the switch.
                    case 101:
                    case 128:
                        break runBall;

                    case 102:
                        System.out.println("GAME_OVER");
                        gameOver();
                        break updateDone;

                    // End-of-game screen: waits 15 ticks before returning to the menu.
                    case 103:
                        stateTimer--;
                        if (stateTimer < 0)
                        {
                            System.out.println("GAME_COMPLETE");
                            gameOver();
                        }
                        break updateDone;

                    // Hole intro after loading: stateTimer is 0 here, so the first tick drops it
                    // to -1 and play starts at once in state 101.
                    case 105:
                        System.out.println("!!!!!!!!!!!!!!!!!!!!RUN INTO");
                        stateTimer--;
                        if (stateTimer < 0)
                        {
                            mapRenderer.setValid(true);
                            scoreRenderer.setValid(true);
                            state = 101;
                            stateTimer = 0;
                            redrawFlag = true;
                            ball.ball.z = 0;
                            ball.velocity.x = 0;
                            ball.velocity.y = 0;
                            ball.velocity.z = 0;
                            // The ball starts stopped and play is frozen with strings 26 and 15;
                            // while freezeState is 1 or 2, onKeyPressed's soft keys call unfreeze.
                            freeze(LocalizedStrings.getString(26), LocalizedStrings.getString(15));
                        }
                        break updateDone;

                    // Hole finished: adds the hole's result to the total, records unlocks and
                    // picks the next step by gameMode.
                    case 106:
                        System.out.println("RUN_DONE  currentCourse = " + currentCourse
                                           + "  currentLevel = "
                                           + currentHole + "  NUM_HOLES = "
                                           + NUM_HOLES);

                        // E.g. 6 strokes on a par 4 adds +2, and 3 strokes on a par 4 adds -1.
                        strokeScore += strokeCount - parStrokes;
                        switch (gameMode)
                        {
                            case 0:
                                // currentHole + 1 > 9 holds only on hole 9, the last of a course.
                                if ((currentHole + 1) > NUM_HOLES)
                                {
                                    System.out.println("no more holes");
                                    // Unlocks the finished hole and its course for the selection
                                    // menus.
                                    holeUnlocked[currentCourse - 1][currentHole - 1] = true;
                                    System.out.println("UNLOCKING HOLE " + (currentHole - 1)
                                                       + " ON COURSE " + (currentCourse - 1));
                                    courseUnlocked[currentCourse - 1] = true;
                                    System.out.println("UNLOCKING COURSE " + (currentCourse - 1));

                                    // After hole 9 of the last course the full game ends with the
                                    // completion screen and a high score check.
                                    if ((currentCourse + 1) > NUM_COURSES)
                                    {
                                        System.out.println("no more courses");
                                        stateTimer = 15;
                                        state = 103;
                                        newRecord = checkHighScore(strokeScore);
                                        setupHoleCompleteScreen();
                                        break;
                                    }

                                    // free up old level and tile images
                                    currentGrid = null;
                                    // The old grids and sprites are released and state reset
                                    // before the score card is shown; initGameState leaves
                                    // strokeCount, par and the distance alone, so the card still
                                    // describes the finished hole.
                                    greenGrid = null;
                                    unloadGameResources();
                                    initGameState();

                                    // display hole information
                                    showScoreCard();

                                    // Course and hole advance only after showScoreCard has read
                                    // them; the next course starts at hole 1.
                                    currentCourse++;
                                    currentHole = 1;
                                    // State 113 waits on the score card until Continue sets 107.
                                    state = 113;
                                    break;
                                }

                                // Holes 1 to 8 of the full game unlock and move on to the next
                                // hole.
                                holeUnlocked[currentCourse - 1][currentHole - 1] = true;
                                System.out.println("UNLOCKING HOLE " + (currentHole - 1)
                                                   + " ON COURSE " + (currentCourse - 1));
                                courseUnlocked[currentCourse - 1] = true;
                                System.out.println("UNLOCKING COURSE " + (currentCourse - 1));

                                // free up old level and tile images
                                currentGrid = null;
                                greenGrid = null;
                                unloadGameResources();
                                initGameState();

                                // display hole information
                                showScoreCard();

                                currentHole++;
                                state = 113;
                                break;

                            case 1:
                                // Single-course mode stops after hole 9 of the chosen course,
                                // without a high score check.
                                if ((currentHole + 1) > NUM_HOLES)
                                {
                                    holeUnlocked[currentCourse - 1][currentHole - 1] = true;
                                    System.out.println("UNLOCKING HOLE " + (currentHole - 1)
                                                       + " ON COURSE " + (currentCourse - 1));
                                    courseUnlocked[currentCourse - 1] = true;
                                    System.out.println("UNLOCKING COURSE " + (currentCourse - 1));

                                    stateTimer = 15;
                                    state = 103;
                                    setupHoleCompleteScreen();
                                    break;
                                }

                                holeUnlocked[currentCourse - 1][currentHole - 1] = true;
                                System.out.println("UNLOCKING HOLE " + (currentHole - 1)
                                                   + " ON COURSE " + (currentCourse - 1));
                                courseUnlocked[currentCourse - 1] = true;
                                System.out.println("UNLOCKING COURSE " + (currentCourse - 1));

                                // free up old level and tile images
                                currentGrid = null;
                                greenGrid = null;
                                unloadGameResources();
                                initGameState();

                                // display hole information
                                showScoreCard();

                                currentHole++;
                                state = 113;
                                break;

                            // Single-hole mode ends after its one hole.
                            case 2:
                                stateTimer = 15;
                                state = 103;
                                setupHoleCompleteScreen();
                                break;

                            default:
                                break;
                        }
                        break updateDone;

                    // Shows the next hole's intro text; 115 loads the level on the next tick.
                    case 107:
                        System.out.println("NEXT LEVEL  currentLevel = " + currentHole);

                        mapRenderer.setValid(true);
                        scoreRenderer.setValid(true);

                        setupHoleScreen();
                        display.setCurrent(canvas);

                        state = 115;
                        break updateDone;

                    // Ball reached the green (updateBall sets 108): switch grids, allow resuming,
                    // and force the putter before entering 109.
                    case 108:
                        mapRenderer.setValid(true);
                        scoreRenderer.setValid(true);

                        initGreen();

                        // allow quitting game
                        isContinuable = true;

                        // putter on the green
                        clubIndex = 12;

                        state = 109;
                        break updateDone;

                    // Putting runs updateBall directly, without the recentring step used on the
                    // fairway.
                    case 109:
                        try
                        {
                            updateBall();
                        } catch (Exception e)
                        {
                            handleError();
                        }
                        break updateDone;

                    // After a splash or blocked tile: when the timer runs out, the ball goes back
                    // with a penalty stroke unless that stroke would reach the cap, in which case
                    // the hole ends through state 116.
                    case 110:
                        // pause for the splash
                        stateTimer--;
                        if (stateTimer < 0)
                        {
                            // A penalty stroke applies only off the green.
                            int extraStroke = putting ? 0 : 1;

                            // E.g. par 4 on the fairway: strokeCount 7 gives 8 < 9, so the ball is
                            // replaced; strokeCount 8 gives 9, so the hole ends.
                            if (strokeCount + extraStroke < parStrokes + MAX_PAST_OVER_PAR)
                            {
                                placeBallInBounds();
                                restoreViewState();
                            } else
                            {
                                if (!putting)
                                {
                                    strokeCount++;
                                    // The count is capped at par + 5, 9 for a par 4.
                                    if (strokeCount > parStrokes + MAX_PAST_OVER_PAR)
                                        strokeCount = parStrokes + MAX_PAST_OVER_PAR;

                                    System.out.println(
                                            "!!!!!!!NOT PUTTING, SO EXTRA STROKE, "
                                            + "unless past max: " + strokeCount);
                                }

                                System.out.println("***NGS_OUT_OF_BOUNDS");

                                // ball is gone
                                poofFlag = 0;
                                splashFlag = 0;

                                mapRenderer.setValid(true);
                                ballPhysics.state = 0;

                                // 116 shows its message for 15 ticks before moving to 106.
                                stateTimer = 15;
                                state = 116;
                            }
                        }
                        break updateDone;

                    // Overview map: the map is built on the first tick with redrawFlag set;
                    // drawFrame then turns 127 into 111.
                    case 111:
                    case 127:
                        if (redrawFlag)
                        {
                            enterMapMode();
                        }
                        break updateDone;

                    // Timed hand-off to 106 after the ball drops (112) or the hole ends early
                    // (116).
                    case 112:
                    case 116:
                        stateTimer--;
                        if (stateTimer < 0)
                            state = 106;
                        break updateDone;

                    // Loading after the start screen. A continuable session reloads resources and
                    // the level here and, when a save is resumed, rebuilds its play state; a new
                    // game goes on to the loading step below the switch.
                    case 114:
                        System.out.println("NGS_LOADING_GAME_START  isContinuable = "
                                           + isContinuable);

                        mapRenderer.setValid(true);
                        scoreRenderer.setValid(true);

                        // Held under the midlet's lock, the same lock updateBall, initLevel and
                        // the pause key handler take.
                        synchronized (this)
                        {
                            if (isContinuable)
                            {
                                loadGameResources();

                                // restore game state if coming off restored menu
                                if (restoredState > 100)
                                {
                                    System.out.println("Restoring game state");
                                    System.out.println("state = " + state);
                                    // Course and hole must be restored before initLevel, which
                                    // loads the level they name.
                                    counter = savedCounter;
                                    System.out.println("counter = " + counter);

                                    currentCourse = savedCourse;
                                    System.out.println("currentCourse = "
                                                       + currentCourse);

                                    currentHole = savedHole;
                                    System.out.println("currentLevel = " + currentHole);
                                }

                                try
                                {
                                    initLevel();
                                    isInitialized = true;
                                } catch (Exception e)
                                {
                                    handleError();
                                    break updateDone;
                                }

                                // A save taken on the green also needs the green grid and tile
                                // size switched in.
                                if ((restoredState == 108)
                                    || (restoredState == 109))
                                {
                                    System.out.println("calling initGreen()");
                                    initGreen();
                                }

                                // restore runtime game state
                                if (restoredState > 100)
                                {
                                    // The saved view, ball, tile sizes and swing replace the
                                    // values initLevel and initGreen just set, which is why this
                                    // comes after them.
                                    copyStateToPhysics();  // must set after initing level and green

                                    // Rebuilds whatever the saved state draws: cases 105 to 115
                                    // restart their timer and fall through into the redraw shared
                                    // with the play states.
                                    switch (restoredState)
                                    {
                                        // timed screens restart their timer
                                        case 105:
                                        case 106:
                                        case 107:
                                        case 114:
                                        case 115:
                                            stateTimer = 15;

                                        case 101:
                                        case 108:
                                        case 109:
                                        case 110:
                                        case 125:
                                        case 126:
                                        case 128:

                                            // redraw map portion of screen
                                            viewCol = viewY >> 6;
                                            viewCol /= tileHeight;
                                            viewRow = viewX >> 6;
                                            viewRow /= tileWidth;

                                            // state is set before redrawMap because redrawMap
                                            // picks the tile sheet from it.
                                            state = restoredState;

                                            redrawMap();

                                            // Green states also get the shadow overlay over the
                                            // redrawn buffer.
                                            if ((restoredState == 109)
                                                || (restoredState == 108))
                                            {
                                                drawGreenOverlay();
                                            }

                                            break;

                                        case 111:
                                        case 127:
                                            // Clearing mapMode keeps drawFrame from showing the
                                            // map until enterMapMode has drawn it.
                                            mapMode = false;
                                            enterMapMode();
                                            break;

                                        case 112:
                                        case 116:
                                            // Timer 0 makes these finish on the next tick and go
                                            // to 106.
                                            stateTimer = 0;
                                            break;

                                        // Resuming on the score card: the level is dropped again
                                        // and the card is shown for the saved hole.
                                        case 113:
                                            currentGrid = null;
                                            greenGrid = null;

                                            unloadGameResources();
                                            initGameState();

                                            showScoreCard();
                                            break;

                                        default:
                                            break;
                                    }

                                    // Set again for every case, including the ones that did not
                                    // set it above.
                                    state = restoredState;

                                    // don't freeze if restoring a run or level start
                                    if ((restoredState != 113)
                                        && (restoredState != 114)
                                        && (restoredState != 115)
                                        && (restoredState != 105)
                                        && (restoredState != 107)
                                        && (restoredState != 106))
                                    {
                                        System.out.println(
                                                "Before freeze  state = " + state
                                                + "  restoredState = " + restoredState);
                                        // Other resumed states start frozen until the player
                                        // presses a soft key.
                                        freeze(LocalizedStrings.getString(26), LocalizedStrings.getString(15));
                                    }

                                    System.out.println("done with restore");

                                } else
                                {
                                    // Continuable without a saved play state: resume fairway play,
                                    // recentred and frozen.
                                    redrawFlag = true;
                                    state = 101;
                                    stateTimer = 0;

                                    freeze(LocalizedStrings.getString(26), LocalizedStrings.getString(15));
                                }

                                break updateDone;
                            }

                            // New game: the score starts at zero, and the plain break below falls
                            // into the loading step, which replaces 107 with 105.
                            strokeScore = 0;
                            state = 107;
                            break;
                        }

                    // Reached on the tick after state 107; falls into the loading step.
                    case 115:
                        break;

                    // The four menu states fill their list, show it and move to a waiting state
                    // whose choice arrives through commandAction.
                    case 117:
                        System.out.println("SELECT_GAME");

                        fillGameList();
                        display.setCurrent(gameList);
                        System.gc();
                        state = 118;
                        break updateDone;

                    case 119:
                        System.out.println("SELECT_COURSE");

                        fillCourseList();
                        display.setCurrent(courseList);
                        System.gc();
                        state = 120;
                        break updateDone;

                    case 121:
                        System.out.println("HOLE_FROM_COURSE");

                        fillHoleFromCourseList();
                        display.setCurrent(holeFromCourseList);
                        System.gc();
                        state = 122;
                        break updateDone;

                    case 123:
                        System.out.println("SELECT_HOLE");

                        fillHoleList();
                        display.setCurrent(holeList);
                        System.gc();
                        state = 124;
                        break updateDone;

                    // Blocked tile: after 15 ticks go to the penalty pause 110; break runBall
                    // keeps the ball updating meanwhile.
                    case 125:
                        stateTimer--;
                        if (stateTimer < 0)
                        {
                            stateTimer = 15;
                            state = 110;
                        }
                        break runBall;

                    // Ball left the course area: same wait, but the ball is not updated.
                    case 126:
                        stateTimer--;
                        if (stateTimer < 0)
                        {
                            stateTimer = 15;
                            state = 110;
                        }
                        break updateDone;

                    // Continue from the main menu runs restoreGameState, then moves to state 100,
                    // which resumes when isContinuable and restoredState allow it.
                    case 129:
                        restoreGameState();
                        state = 100;
                        break updateDone;

                    default:
                        break updateDone;
                }

                // load the next level
                System.out.println("NGS_LOADING_NEXT_LEVEL");
                System.out.println("currentCourse = " + currentCourse);
                System.out.println("currentLevel = " + currentHole);

                // Reached from 114 (new game) and 115 (next hole): loads sprites and the level
                // unless 114 already did.
                mapRenderer.setValid(true);
                scoreRenderer.setValid(true);

                if (!isInitialized)
                {
                    loadGameResources();
                    try
                    {
                        initLevel();
                    } catch (Exception e)
                    {
                        handleError();
                        break updateDone;
                    }
                }

                // allow quitting game
                isContinuable = true;

                // Timer 0 lets state 105 start play on the next tick.
                stateTimer = 0;
                state = 105;
                break updateDone;
            }

            // recenter screen if flagged
            if (redrawFlag)
            {
                // Recentre after a hole start or after the map. enterMapMode left 2-pixel cells,
                // so the fairway's 16-pixel cells and screen counts are set first; recenterFlag
                // then makes the updateBall below restore the view last saved in scrollSavedX/Y.
                stateTimer = 0;
                tileWidth = 16;
                tileHeight = 16;
                rowsPerScreen = screenHeight / tileHeight;
                colsPerScreen = screenWidth / tileWidth;
                recenterFlag = true;
                // Keeps the ball inside the margins before the camera is placed on it.
                clampBallToCourse();

                // center camera on ball
                centerCameraOnBall();

                // redraw map at proper offset
                viewCol = viewY >> 6;
                viewCol /= tileHeight;
                viewRow = viewX >> 6;
                viewRow /= tileWidth;

                redrawMap();

                mapRenderer.setValid(true);
                scoreRenderer.setValid(true);
                // Cleared so this runs once per request.
                redrawFlag = false;
            }

            // run the ball physics
            try
            {
                // Runs for states 101, 125 and 128; exceptions go to handleError instead of ending
                // the tick.
                updateBall();
            } catch (Exception e)
            {
                handleError();
            }
        }

        // keep the state saved before pausing
        if (pausedFlag)
        {
            // The tick after a pause keeps the savedState the pause handler chose and only clears
            // the flag.
            pausedFlag = false;
        } else
        {
            savedState = state;
        }
        // counter is saved with the state and restored in state 114.
        savedCounter = counter;

        requestRepaint();
    }

    // go to the game over state
    void gameOver()
    {
        // free up images
        mapImage = null;
        // The map buffer and fairway grid are dropped along with the sprites; the next game
        // reloads them.
        mapGraphics = null;
        currentGrid = null;

        unloadGameResources();
        System.gc();

        // State 10 makes drawFrame rebuild the main menu.
        state = 10;
        counter = 0;
        stateTimer = 0;

        redrawFlag = true;
    }

    //  copy saved values into the game state
    protected void copyStateToPhysics()
    {
        // game options state
        gameMode = savedGameMode;
        // Copies every saved field back into live state. readGameState calls this right after
        // reading, and state 114 calls it again after initLevel and initGreen so the saved values
        // override theirs.
        currentCourse = savedCourse;
        currentHole = savedHole;
        strokeScore = savedScore;

        // putting decides whether the next penalty applies, so it comes back with the rest of the
        // hole state.
        putting = savedPutting;
        System.out.println("putting = " + putting);

        // Unlock flags come from the read buffers: 2 course flags and 18 hole flags with the
        // current counts.
        for (int i = 0; i < NUM_COURSES; i++)
        {
            courseUnlocked[i] = unlockedCourseBuffer[i];

            for (int j = 0; j < NUM_HOLES; j++)
                holeUnlocked[i][j] = unlockedHoleBuffer[i][j];
        }

        // state from levels
        mapOffsetX = savedMapOffsetX;
        mapOffsetY = savedMapOffsetY;
        // Tile size and screen counts must match the grid current when this runs, which is why
        // state 114 loads the green first for saves taken there.
        tileWidth = savedTileWidth;
        tileHeight = savedTileHeight;
        colsPerScreen = savedColsPerScreen;
        rowsPerScreen = savedRowsPerScreen;
        viewX = savedViewX;
        viewY = savedViewY;
        windDirection = savedWindDirection;
        windSpeed = savedWindSpeed;

        // shot state
        clubIndex = savedShotState;
        swingState = savedSwingState;
        swingFrame = savedSwingFrame;
        golferX = savedGolferX;
        golferY = savedGolferY;
        swingPower = savedSwingPower;
        swingTarget = savedSwingTarget;

        // player-controlled scrolling state
        scrolling = savedScrolling;
        scrollStop = savedScrollStop;

        // oldState is the play state to return to after a splash or blocked tile.
        oldState = savedDisplayState;

        recenterFlag = savedRecenter;

        // stroke info
        strokeCount = savedStrokeCount;
        parStrokes = savedParStrokes;
        distanceToHole = savedDistance;

        cameraPos.copyFrom(savedCameraPos);
        bannerY = savedBannerY;
        cameraTimer = savedCameraTimer;
        cameraPhase = savedCameraPhase;

        // dynamic state
        ball.ball.copyFrom(savedBallPos);
        ball.velocity.copyFrom(savedBallVel);
        ball.state = savedBallState;
        ball.bounceCount = savedBallGlobal;
        ball.power = savedBallAux;

        // One trail point is kept, the spot placeBallInBounds returns the ball to.
        for (int i = 0; i < 1; i++)
            ball.trail[i].copyFrom(savedBallLegs[i]);

        // swing state
        ballPhysics.state = savedPhysicsState;
        ballPhysics.spinRate = savedSpinRate;
        ballPhysics.angle = savedAngle;
        ballPhysics.angleStep = savedAngleStep;
        ballPhysics.lastAngle = savedLastAngle;
        ballPhysics.powerAngle = savedPowerAngle;
        ballPhysics.startAngle = savedStartAngle;
        ballPhysics.hookAngle = savedHookAngle;
        ballPhysics.powerTargetAngle = savedPowerTargetAngle;
        ballPhysics.targetPower = savedTargetPower;
        ballPhysics.releaseAngle = savedReleaseAngle;
        ballPhysics.startDotX = savedStartDotX;
        ballPhysics.startDotY = savedStartDotY;
        ballPhysics.aimDotX = savedAimDotX;
        ballPhysics.aimDotY = savedAimDotY;
        ballPhysics.hookDotX = savedHookDotX;
        ballPhysics.hookDotY = savedHookDotY;
        ballPhysics.sliceDotX = savedSliceDotX;
        ballPhysics.sliceDotY = savedSliceDotY;
        ballPhysics.minAngle = savedMinAngle;
        ballPhysics.maxAngle = savedMaxAngle;
        ballPhysics.finalDotX = savedFinalDotX;
        ballPhysics.finalDotY = savedFinalDotY;
        ballPhysics.powerShift = savedPowerShift;
        ballPhysics.maxStep = savedMaxStep;
        ballPhysics.frameTimer = savedFrameTimer;
        ballPhysics.bounceCount = savedPhysicsBounceCount;

        // Nine meter levels, the count the stream holds.
        for (int i = 0; i < 9; i++)
            ballPhysics.segmentLevels[i] = savedSegmentLevels[i];

        // A swing controller saved in state 1 comes back in state 0, the value initLevel also
        // gives it when a hole starts.
        if (ballPhysics.state == 1)
            ballPhysics.state = 0;
    }

    // put the ball back to its last position
    protected synchronized void placeBallInBounds()
    {
        // Called when state 110 ends with strokes to spare: the ball returns to trail[0] on the
        // ground and at rest, the shot costs a stroke off the green, and effects and swing reset;
        // restoring the play state is left to the caller.
        System.out.println("!!!!placeBallInBounds start");

        // use last point
        ball.ball.x = ball.trail[0].x;
        ball.ball.y = ball.trail[0].y;
        ball.ball.z = 0;

        // stay here till player shoots again
        ball.velocity.x = 0;
        ball.velocity.y = 0;
        ball.velocity.z = 0;

        // add an extra shot to strokeCount for old shot
        if (!putting)
        {
            strokeCount++;
            System.out.println("!!!!!!!NOT PUTTING, SO EXTRA STROKE: "
                               + strokeCount);
        }

        // ball is gone
        poofFlag = 0;
        splashFlag = 0;

        // Swing controller back to state 0 so the next shot starts afresh.
        ballPhysics.state = 0;

        System.out.println("oldState = " + oldState);

        System.out.println("placeBallInBounds done");
    }

    // Update the ball and screen
    synchronized void updateBall()
            throws Exception
    {
        // One tick of play: moves the view in free-look or advances ball, effects, swing and
        // banner, then checks the stroke cap and scrolls the tile buffer by drawing only the newly
        // exposed row or column.
        int oldCol = 0, oldRow = 0;

        // Cell position of the view before this tick, compared at the end to decide what to
        // redraw.
        oldCol = viewY >> 6;
        oldCol /= tileHeight;
        oldRow = viewX >> 6;
        oldRow /= tileWidth;

        // return to ball position if interrupted player scroll
        if (scrollStop || recenterFlag)
        {
            // Puts back the view saved when free-look or the map began.
            viewX = scrollSavedX;
            viewY = scrollSavedY;

            scrolling = false;
            scrollStop = false;
            recenterFlag = false;
        }

        if (scrolling)
        {
            System.out.println("scrolling");
            // scrollDX and scrollDY are 1024 per tick, 16 pixels, so the view moves one fairway
            // cell at a time.
            viewX += scrollDX;
            viewY += scrollDY;

            // Clamped to 0..maxViewY horizontally and 0..maxViewX vertically.
            viewX = Math.min(maxViewY, viewX);
            viewX = Math.max(0, viewX);

            viewY = Math.min(maxViewX, viewY);
            viewY = Math.max(0, viewY);

            mapRenderer.setValid(true);
            scoreRenderer.setValid(true);
        } else
        {
            ball.update();

            // Rest means all three velocity components are zero.
            if (ball.velocity.x == 0 && ball.velocity.y == 0
                && ball.velocity.z == 0)
            {
                ballStopped = true;
            } else
            {
                // redraw if ball is still moving
                mapRenderer.setValid(true);
                scoreRenderer.setValid(true);

                ballStopped = false;

                // Hazards and the surface are checked only while the ball moves.
                ball.checkHazard();

                // ball on the ground
                if ((ball.ball.z >> 6) <= 0)
                {
                    // The branches below read ball.state after updateSurface: 3 is handled as
                    // water, 4 as sand, 6 as reaching the green and 7 as the cup.
                    ball.updateSurface();

                    // water
                    if (ball.state == 3)
                    {
                        ball.velocity.x = 0;
                        ball.velocity.y = 0;
                        ball.velocity.z = 0;

                        // Water stops the ball and starts the splash, which leads to state 110.
                        splashFlag = 1;
                    } else
                        splashFlag = 0;

                    // sand
                    if (ball.state == 4)
                        poofFlag = 1;
                    else
                        poofFlag = 0;

                    // ball reached the green
                    if ((state != 109) && (ball.state == 6))
                        state = 108;

                    // ball in the hole
                    if ((state == 109) && (ball.state == 7))
                    {
                        // Ball in the cup while putting: 112 waits 15 ticks, then 106 ends the
                        // hole.
                        stateTimer = 15;
                        state = 112;
                    }
                }
            }

            switch (splashFlag)
            {
                case 0:  // not active
                    splashTimer = 0;
                    break;
                // Counts four ticks; on the fourth the play state is saved and 110 starts, except
                // during a blocked-tile wait (125), which reaches 110 on its own.
                case 1:  // 4 frame splash anim
                    splashTimer++;
                    if (splashTimer >= 4
                        && state != 125)
                    {
                        stateTimer = 15;

                        // saveViewState keeps only 101, 108 or 109, the state 110 will return to.
                        saveViewState();

                        state = 110;

                        splashFlag = 0;
                        splashTimer = 0;
                    }

                    break;
                default:
                    break;
            }

            switch (poofFlag)
            {
                case 0:  // not active
                    poofTimer = 0;
                    break;
                case 1:  // 4 frame poof anim
                    poofTimer++;
                    // Sand only plays the puff; it does not change the state.
                    if (poofTimer >= 4)
                        poofFlag = 0;
                    break;
                default:
                    break;
            }

            // check for ball leaving the course
            if (ballOutOfBounds())
            {
                // Leaving the course area only counts during play or a blocked-tile wait; it
                // switches to 126.
                if (state == 101 || state == 125 || state == 109)
                {
                    System.out.println("BALL LEAVING COURSE");
                    stateTimer = 15;

                    // In 125 the play state was already saved when 125 began.
                    if (state != 125)
                        saveViewState();

                    state = 126;
                }
            } else if (!isTileFree((ball.ball.x >> 6) / tileWidth,
                                   (ball.ball.y >> 6) / tileHeight)
                       && (ball.ball.z <= 0)
                       && ((state == 101) || (state == 109)))
            {
                // A blocked tile under a grounded ball during play starts the 125 wait.
                System.out.println("BALL OUT OF BOUNDS");
                stateTimer = 15;

                saveViewState();

                state = 125;
            }

            // The swing controller advances on every tick outside free-look.
            ballPhysics.update();

            // The banner freezes during the out-of-bounds waits.
            if ((state != 125) && (state != 126))
            {
                // stroke banner animation
                switch (cameraPhase)
                {
                    case 0:  // slide banner in
                        // Slides in 10 pixels a tick until its top is within 10 pixels of the
                        // screen top.
                        if (bannerY < -(screenHeight / 2) - 10)
                        {
                            bannerY += 10;
                            break;
                        }

                        // 15 ticks in phase 1 before sliding out.
                        cameraTimer = 15;
                        cameraPhase = 1;
                        break;

                    case 1:  // pause for 1/2 second
                        cameraTimer--;
                        if (cameraTimer < 0)
                            cameraPhase = 2;
                        break;

                    case 2:  // slide banner out
                        // Slides out until it is back at the hidden position, where drawFrame
                        // stops drawing it.
                        if (bannerY > -(screenHeight / 2) - 102)
                            bannerY -= 10;
                        break;

                    default:
                        break;
                }
            }

            switch (swingState)
            {
                case 0:
                    // idle frame
                    swingFrame = 0;

                    // The golfer follows the ball while idle.
                    golferX = ball.ball.x;
                    golferY = ball.ball.y;

                    // backswing length from the swing power
                    if (ballPhysics.powerAngle > 5760)
                    {
                        // Scales powerAngle above 5760 into 0..7: halfway between 5760 and
                        // powerTargetAngle gives (D / 2) / (D >> 6) = 32, and 32 * 7 >> 6 = 3.
                        swingPower = (ballPhysics.powerAngle - 5760)
                                     / (ballPhysics.powerTargetAngle - 5760 >> 6)
                                     * 7 >> 6;
                        // Capped at 7 backswing frames.
                        swingPower = Math.min(7, swingPower);
                    }

                    // Putts always use a 3-frame backswing.
                    if (state == 109)
                        swingPower = 3;

                    break;
                case 1:
                    // backswing anim
                    if (swingFrame < swingPower)
                        swingFrame++;
                    else
                    {
                        // set follow-through based on swing power
                        if (swingPower >= 5)
                        {
                            // Swing power 5 to 7 follows through from frame 8 to 14, power 4 from
                            // 9 to 12, and weaker swings count down from frame 3 to 0.
                            swingTarget = 14;
                            swingFrame = 8;
                        } else if (swingPower >= 4)
                        {
                            swingTarget = 12;
                            swingFrame = 9;
                        } else
                        {
                            swingTarget = 0;
                            swingFrame = 3;
                        }

                        // Sets swing controller state 11 as the backswing ends; drawFrame keeps
                        // drawing the golfer in states 10 to 12.
                        ballPhysics.state = 11;

                        swingState = 2;
                    }

                    // The panels stay hidden while the golfer animates.
                    ballStopped = false;

                    break;
                case 2:
                    // follow-through anim
                    if (swingTarget == 0 && swingFrame > 0)
                        swingFrame--;
                    else if (swingFrame < swingTarget)
                        swingFrame++;
                    else
                    {
                        // The follow-through ends by returning both the controller and the
                        // animation to 0.
                        ballPhysics.state = 0;

                        swingState = 0;
                    }

                    ballStopped = false;
                    break;
                default:
                    break;
            }

            // move camera over ball
            centerCameraOnBall();
        }

        // too many strokes, end the hole
        if (ball.velocity.x == 0 && ball.velocity.y == 0
            && ball.velocity.z == 0 && ball.ball.z == 0
            && (ballPhysics.state == 0
                || ballPhysics.state == 1)
            && swingState == 0 && strokeCount >= parStrokes
                    + MAX_PAST_OVER_PAR)
        {
            // The hole ends through 116 when the ball rests, no swing is under way and strokes
            // have reached par + 5; this check also runs during free-look.
            stateTimer = 15;
            state = 116;

            System.out.println("TOO MANY");
        }

        // recalc current tile row and column
        int row = viewX >> 6;
        // row is the view's left cell column and col its top cell row, matching viewRow and
        // viewCol.
        row /= tileWidth;
        int col = viewY >> 6;
        col /= tileHeight;

        this.viewCol = col;
        this.viewRow = row;

        // tile indexes of the strip to redraw
        int drawColumn = viewRow;
        // drawColumn and drawRow name the grid cells of the strip to draw, and columnX and rowY
        // its position in mapImage; the defaults serve when no strip is needed.
        int columnX = 0;
        int drawRow = viewCol;
        int rowY = 0;

        int oldScrollY = scrollY;
        int oldScrollX = scrollX;

        // Set when a jump of more than one cell redrew the whole buffer, so no strip is drawn.
        boolean fullmap = false;

        // vertical scrolling
        if (oldCol != col)
        {
            // A move of more than one row cannot be patched with a single strip, so the whole view
            // is redrawn.
            if ((oldCol != col - 1) && (oldCol != col + 1))
            {
                redrawMap();
                if ((state == 109) || (state == 108))
                    drawGreenOverlay();

                fullmap = true;
            } else if ((oldRow == row) || (oldRow == row + 1)
                       || (oldRow == row - 1))
            {
                // A one-row move is patched only if the column moved by at most one as well; a
                // larger sideways jump is left to the full redraw below.
                int scrollDeltaY;
                if (col > oldCol)
                {
                    // scrolling down
                    scrollY += tileHeight;

                    // scrollY wraps inside the buffer: with a 144-pixel buffer and 16-pixel cells,
                    // 128 + 16 becomes 0.
                    if (scrollY >= mapImage.getHeight())
                        scrollY = 0;

                    // Scrolling down exposes the row just below the screen, rowsPerScreen rows
                    // under the new top, drawn rowsPerScreen * tileHeight pixels after scrollY in
                    // the buffer.
                    drawRow = col + rowsPerScreen;
                    scrollDeltaY = rowsPerScreen * tileHeight;
                } else
                {
                    // scrolling up
                    scrollY -= tileHeight;

                    // Wraps below zero to the last cell row of the buffer, e.g. 0 - 16 becomes 128
                    // in a 144-pixel buffer.
                    if (scrollY < 0)
                        scrollY = mapImage.getHeight() - tileHeight;

                    // Scrolling up exposes the new top row, drawn at scrollY itself.
                    drawRow = col;
                    scrollDeltaY = 0;
                }

                // buffer row of the new strip
                rowY = scrollDeltaY + scrollY;

                // E.g. scrollY 16 plus 128 is 144, which wraps to buffer row 0.
                if (rowY >= mapImage.getHeight())
                    rowY -= mapImage.getHeight();
            }
        }

        // horizontal scrolling
        if (!fullmap && oldRow != row)
        {
            // Same rules sideways: more than one column redraws everything, one column is patched
            // as a strip.
            if ((oldRow != row - 1) && (oldRow != row + 1))
            {
                redrawMap();
                if ((state == 109) || (state == 108))
                    drawGreenOverlay();
            } else
            {
                int scrollDeltaX;
                if (row > oldRow)
                {
                    // scrolling right
                    scrollX += tileWidth;

                    if (scrollX >= mapImage.getWidth())
                        scrollX = 0;

                    // Scrolling right exposes the column just past the right edge.
                    drawColumn = row + colsPerScreen;
                    scrollDeltaX = colsPerScreen * tileWidth;
                } else
                {
                    // scrolling left
                    scrollX -= tileWidth;

                    if (scrollX < 0)
                        scrollX = mapImage.getWidth() - tileWidth;

                    drawColumn = row;
                    scrollDeltaX = 0;
                }

                // buffer column of the new strip
                columnX = scrollDeltaX + scrollX;

                // The strip's buffer column wraps like rowY.
                if (columnX >= mapImage.getWidth())
                    columnX -= mapImage.getWidth();
            }
        }

        // Draws the strips in the cell rows and columns worked out above.
        if (!fullmap && (oldCol != col || oldRow != row))
        {
            // redraw new top or bottom row
            if (oldCol != col)
            {
                // A row strip runs colsPerScreen + 1 cells across from buffer column scrollX,
                // wrapping at the buffer width.
                int verticalCol = scrollX;
                // A row's cells have consecutive indexes, so mapIndex++ steps across; redrawMap
                // relies on the same layout.
                int mapIndex = currentGrid.cellIndex(this.viewRow, drawRow);

                for (int x = 0; x < colsPerScreen + 1; x++)
                {
                    if (verticalCol >= mapImage.getWidth())
                        verticalCol -= mapImage.getWidth();

                    // Sheet by state: the fairway sheet in fairway states, the putting sheet in
                    // 108 and 109, the overview sheet in the map states.
                    switch (state)
                    {
                        case 100:
                        case 101:
                        case 107:
                        case 110:
                        case 116:
                        case 125:
                        case 126:
                        case 128:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.fairwayTiles", verticalCol,
                                     rowY);
                            break;

                        case 108:
                        case 109:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.puttingTiles", verticalCol,
                                     rowY);
                            break;

                        case 111:
                        case 127:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.mapTiles", verticalCol,
                                     rowY);
                            break;

                        default:
                            break;
                    }

                    verticalCol += tileWidth;
                    mapIndex++;
                }
            }

            // redraw new left or right column
            if (oldRow != row)
            {
                // A column strip runs rowsPerScreen + 1 cells down from buffer row scrollY; column
                // cells are not consecutive, so each index comes from cellIndex.
                int horizontalRow = scrollY;

                for (int y = 0; y < rowsPerScreen + 1; y++)
                {
                    int mapIndex = currentGrid.cellIndex(drawColumn,
                            this.viewCol + y);

                    if (horizontalRow >= mapImage.getHeight())
                        horizontalRow -= mapImage.getHeight();

                    switch (state)
                    {
                        case 100:
                        case 101:
                        case 107:
                        case 110:
                        case 116:
                        case 125:
                        case 126:
                        case 128:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.fairwayTiles", columnX,
                                     horizontalRow);
                            break;

                        case 108:
                        case 109:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.puttingTiles", columnX,
                                     horizontalRow);
                            break;

                        case 111:
                        case 127:
                            drawCell(mapGraphics, mapIndex,
                                     "golf.mapTiles", columnX,
                                     horizontalRow);
                            break;

                        default:
                            break;
                    }

                    horizontalRow += tileHeight;
                }
            }

            // draw shadows on the green
            if (greenOverlay != null && ((state == 109) || (state == 108)))
            {
                // Shadows are redrawn one cell at a time over exactly the cells of the strips just
                // drawn.
                if (oldCol != col)
                {
                    int verticalCol = scrollX;

                    for (int x = 0; x < colsPerScreen + 1; x++)
                    {
                        if (verticalCol >= mapImage.getWidth())
                            verticalCol -= mapImage.getWidth();

                        greenOverlay.drawShadows(
                                mapGraphics, viewRow + x, drawRow,
                                verticalCol, rowY, 1, 1);

                        verticalCol += tileWidth;
                    }
                }

                if (oldRow != row)
                {
                    int horizontalRow = scrollY;

                    for (int y = 0; y < rowsPerScreen + 1; y++)
                    {
                        if (horizontalRow >= mapImage.getHeight())
                            horizontalRow -= mapImage.getHeight();

                        greenOverlay.drawShadows(
                                mapGraphics, drawColumn,
                                viewCol + y, columnX,
                                horizontalRow, 1, 1);

                        horizontalRow += tileHeight;
                    }
                }
            }
        }
    }

    /**
     * Called when a key is pressed.
     */
    public void onKeyPressed(int keyCode)
    {
        System.out.println("onKeyPressed keyCode = " + keyCode);

        // any key hides the stroke banner
        cameraPhase = 2;

        // Dispatch order: soft keys first (freeze, map, free-look, pause), then nothing while
        // frozen, then map exit and free-look arrows outside play, then club keys in play before
        // the key goes to the swing controller.
        System.out.println("state = " + state + "  freezeState = " + freezeState);

        try
        {
            // soft keys
            if ((keyCode == FullCanvas.KEY_SOFTKEY1)
                || (keyCode == FullCanvas.KEY_SOFTKEY2)
                || (keyCode == FullCanvas.KEY_SOFTKEY3))
            {
                // While frozen, unfreeze is given the state to continue in: 10 (main menu) for
                // KEY_SOFTKEY2, the current state for KEY_SOFTKEY3 or KEY_SOFTKEY1.
                if ((freezeState == 1)
                    || (freezeState == 2))
                {
                    if ((keyCode != FullCanvas.KEY_SOFTKEY3)
                        && (keyCode != FullCanvas.KEY_SOFTKEY1))
                    {
                        if (keyCode == FullCanvas.KEY_SOFTKEY2)
                            unfreeze(10);
                        return;
                    }

                    unfreeze(state);
                    return;
                }

                // Not frozen: SOFTKEY1 opens the map, SOFTKEY3 toggles free-look and SOFTKEY2
                // pauses; a soft key that fails its test falls through to the checks below.
                if (freezeState == 0)
                {
                    // open the map
                    if ((keyCode == FullCanvas.KEY_SOFTKEY1) && (state == 101)
                        && (ball.velocity.x == 0)
                        && (ball.velocity.y == 0)
                        && (ball.velocity.z == 0)
                        && (ball.ball.z == 0)
                        && (ballPhysics.state == 0 || ballPhysics.state == 1)
                        && (swingState == 0))
                    {
                        // mapMode false keeps drawFrame from showing a stale map, and redrawFlag
                        // makes updateState call enterMapMode for state 127.
                        mapMode = false;
                        state = 127;
                        redrawFlag = true;
                        return;
                    }

                    // toggle free scrolling
                    if ((keyCode == FullCanvas.KEY_SOFTKEY3) && (ball.velocity.x == 0)
                        && (ball.velocity.y == 0) && (ball.velocity.z == 0)
                        && (ball.ball.z == 0)
                        && (ballPhysics.state == 1)
                        && (swingState == 0))
                    {
                        // Entering or leaving free-look zeroes the controller's spinRate.
                        ballPhysics.spinRate = 0;

                        // The first press saves the view and starts free-look; the second sets
                        // scrollStop so updateBall restores the view.
                        if (!scrolling)
                        {
                            scrollDY = 0;
                            scrollDX = 0;

                            scrollSavedY = viewY;
                            scrollSavedX = viewX;

                            scrolling = true;
                            return;
                        }

                        scrollStop = true;
                        return;
                    }

                    // pause to the main menu
                    if (keyCode == FullCanvas.KEY_SOFTKEY2)
                    {
                        // Not during loading or the hole-end hand-off (105, 106, 107, 114, 115) or
                        // while continuing (129), so those states are never saved as the pause
                        // point.
                        if ((state != 114)
                            && (state != 115)
                            && (state != 107)
                            && (state != 106)
                            && (state != 105)
                            && (state != 129))
                        {
                            synchronized (this)
                            {
                                // Resets the shared counter and records the current state as the
                                // one to save.
                                counter = 0;
                                System.out.println("saving  state = " + state
                                                   + "  savedState = " + savedState);
                                savedState = state;

                                // don't try to restore a loading state
                                if ((savedState == 114)
                                    || (savedState == 115)
                                    || (savedState == 107)
                                    || (savedState == 106)
                                    || (savedState == 105))
                                    savedState = 101;

                                // pausedFlag stops the next updateState from overwriting
                                // savedState with 10.
                                pausedFlag = true;
                                state = 10;
                                return;
                            }
                        }
                        return;
                    }
                }
            }

            // While frozen, only the soft keys above do anything.
            if (freezeState != 0)
                return;

            // Outside the two play states, or in free-look, the key is not a shot input.
            if (((state != 101) && (state != 109))
                || (scrolling))
            {
                // Any key leaves the overview: state 128 recentres and redraws the fairway on the
                // next tick.
                if (state == 111)
                {
                    // leave the map
                    redrawFlag = true;
                    mapRenderer.setValid(true);
                    scoreRenderer.setValid(true);
                    state = 128;
                } else if (scrolling)
                {
                    int gameKey = 0;
                    try
                    {
                        // getGameAction throws IllegalArgumentException for an invalid code; the
                        // action then stays 0, which the switch below treats as another key and
                        // stops scrolling.
                        gameKey = canvas.getGameAction(keyCode);
                    } catch (IllegalArgumentException e)
                    {
                    }

                    // 1024 moves the view 16 pixels per
                    // frame in 1/64 units.
                    switch (gameKey)
                    {
                        // Arrows set one axis each; the value stays until the key is released.
                        case Canvas.UP:
                            scrollDY = -1024;
                            break;
                        case Canvas.LEFT:
                            scrollDX = -1024;
                            break;
                        case Canvas.RIGHT:
                            scrollDX = 1024;
                            break;
                        case Canvas.DOWN:
                            scrollDY = 1024;
                            break;
                        default:
                            // any other key stops scrolling
                            scrollStop = true;
                            break;
                    }
                }
            } else
            {
                int gameKey = 0;

                try
                {
                    gameKey = canvas.getGameAction(keyCode);
                } catch (IllegalArgumentException e)
                {
                }

                System.out.println("keyCode = " + keyCode + "  action = " +
                                   gameKey);

                // Club keys and GAME_A act only in controller state 1 with the golfer idle.
                switch (gameKey)
                {
                    case Canvas.UP:
                        // previous club, wrapping around
                        if ((ballPhysics.state == 1)
                            && (swingState == 0) && (state != 109)
                            && (state != 108))
                        {
                            // Wraps at both ends: UP from 0 goes to 12 and DOWN from 12 goes to 0;
                            // clubs cannot change in states 108 and 109, where the putter is kept.
                            if (clubIndex > 0)
                                clubIndex--;
                            else
                                clubIndex = 12;

                            // The club panel is redrawn with the new club.
                            mapRenderer.setValid(true);
                        }

                        break;
                    case Canvas.DOWN:
                        // next club, wrapping around
                        if ((ballPhysics.state == 1)
                            && (swingState == 0) && (state != 109)
                            && (state != 108))
                        {
                            if (clubIndex < 12)
                                clubIndex++;
                            else
                                clubIndex = 0;

                            mapRenderer.setValid(true);
                        }
                        break;
                    case Canvas.GAME_A:
                        if ((ballPhysics.state == 1)
                            && (swingState == 0))
                        {
                            System.out.println("RESET SHOT");

                            mapRenderer.setValid(true);

                            // GAME_A returns the swing controller to state 0.
                            ballPhysics.state = 0;
                        }

                        break;
                    default:
                        break;
                }

                try
                {
                    // Every key in play also reaches the swing controller, including the club keys
                    // handled above.
                    ballPhysics.onKeyPressed(keyCode);
                } catch (Exception e)
                {
                    handleError();
                }
            }
        } catch (Exception e)
        {
            handleError();
        }
    }

    /**
     * Called after a key was released.
     */
    public void onKeyReleased(int keyCode)
    {
        // check for stopping scroll
        if (scrolling)
        {
            // In free-look a released arrow stops its axis and other releases are ignored; outside
            // free-look every release goes to the swing controller.
            int gameKey = 0;

            try
            {
                gameKey = canvas.getGameAction(keyCode);
            } catch (IllegalArgumentException e)
            {
            }

            switch (gameKey)
            {
                case Canvas.UP:
                    scrollDY = 0;
                    break;
                case Canvas.LEFT:
                    scrollDX = 0;
                    break;
                case Canvas.RIGHT:
                    scrollDX = 0;
                    break;
                case Canvas.DOWN:
                    scrollDY = 0;
                    break;
                default:
                    break;
            }
        } else
            ballPhysics.onKeyReleased(keyCode);
    }

    //  redraw portion of map that is visible on display
    synchronized void redrawMap()
    {
        // Redraws the visible cells plus one extra row and column into mapImage from the buffer
        // origin, using the sheet for the current state; errors go to handleError.
        try
        {
            // Clears the screen-sized area first, so cells that draw nothing show black.
            mapGraphics.setColor(0, 0, 0);
            mapGraphics.setClip(0, 0, screenWidth, screenHeight);
            mapGraphics.fillRect(0, 0, screenWidth, screenHeight);

            int grid = 0;
            // In play the first cell is (viewRow, viewCol); in the map states cell coordinates are
            // scaled by 2/16, the ratio of 2-pixel map cells to 16-pixel fairway cells.
            if ((state != 111) && (state != 127))
                grid = currentGrid.cellIndex(viewRow, viewCol);
            else
                grid = currentGrid.cellIndex(viewRow * 2 / 16,
                                             viewCol * 2 / 16);

            int xp = 0;
            int yp = 0;

            System.gc();

            // redraw only map view area
            scrollY = 0;
            // The buffer is laid out from its origin, so the wrap offsets go back to zero and
            // drawFrame's four copies line up as one.
            scrollX = 0;
            int startIndex = grid;

            for (int rowOff = 0; rowOff < rowsPerScreen + 1; rowOff++)
            {
                xp = 0;

                for (int colOff = 0; colOff < colsPerScreen + 1; colOff++)
                {
                    // check for past right edge of the map
                    if ((state == 111) || (state == 127))
                    {
                        // In the map states each row stops past the grid's width in map cells.
                        if (colOff > currentGrid.width
                                     * colsPerScreen * 2 / 16)
                            break;
                    }

                    switch (state)
                    {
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
                            drawCell(mapGraphics, grid, "golf.fairwayTiles", xp, yp);
                            break;
                        case 108:
                        case 109:
                            drawCell(mapGraphics, grid, "golf.puttingTiles", xp, yp);
                            break;
                        case 111:
                        case 127:
                            drawCell(mapGraphics, grid, "golf.mapTiles", xp, yp);
                            break;
                        default:
                            break;
                    }

                    // advance to next map tile in the same row
                    xp += tileWidth;
                    // Consecutive indexes step along the row.
                    grid++;
                }

                // advance to next map row
                if ((state != 111) && (state != 127))
                    startIndex += currentGrid.width
                                  * colsPerScreen;
                else
                    startIndex += currentGrid.width
                                  * colsPerScreen * 2 / 16;

                // The next row starts one full grid row later: width in screens times
                // colsPerScreen cells, or the 2/16-scaled count in the map states, e.g. 64 map
                // cells per screen give 64 * 2 / 16 = 8 per screen, the fairway count on a
                // 128-pixel screen.
                grid = startIndex;

                yp += tileHeight;
            }
            System.gc();
        } catch (Exception e)
        {
            handleError();
        }
    }

    //  redraw shadows for tiles that are visible on display
    synchronized void drawGreenOverlay()
    {
        // Returns early until initLevel has built the shadow map.
        if (greenOverlay == null)  // before level is inited
            return;

        // Covers the whole redrawn area from buffer origin (0, 0), matching redrawMap's reset of
        // scrollX and scrollY.
        greenOverlay.drawShadows(mapGraphics, viewRow, viewCol, 0, 0,
                                 colsPerScreen + 1, rowsPerScreen + 1);
    }

    //  draw the whole hole as a centered overview map
    synchronized void drawMapOverview()
    {
        try
        {
            // Draws the whole hole once into mapImage, centred on screen; enterMapMode has already
            // set 2-pixel cells.
            viewCol = 0;
            viewRow = 0;

            mapGraphics.setColor(0, 0, 0);
            mapGraphics.setClip(0, 0, screenWidth, screenHeight);
            mapGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // With viewRow and viewCol at 0 this is the grid's first cell.
            int grid = currentGrid.cellIndex(viewRow * 2 / 16, viewCol * 2 / 16);

            System.out.println("mapIndex = " + grid);
            System.out.println("currentCol = " + viewRow);
            System.out.println("currentRow = " + viewCol);
            System.out.println("colsPerScreen = " + colsPerScreen);
            System.out.println("rowsPerScreen = " + rowsPerScreen);

            // Centring: the map is width * colsPerScreen * 2 / 16 cells of 2 pixels, e.g. 2
            // screens of 64 cells give 16 cells, 32 pixels, so mapOffsetX = (128 - 32) >> 1 = 48
            // on a 128-pixel screen.
            mapOffsetX = (screenWidth - currentGrid.width * colsPerScreen * 2 / 16 * 2) >> 1;
            mapOffsetY = (screenHeight - currentGrid.height * rowsPerScreen * 2 / 16 * 2) >> 1;

            System.out.println("gridWidth = " + currentGrid.width +
                               "  gridHeight = " + currentGrid.height);
            System.out.println("mapOffsetX = " + mapOffsetX
                               + "  mapOffsetY = " + mapOffsetY);

            int xp = 0;
            int yp = 0;
            int startIndex = grid;

            // Draws at most rowsPerScreen by colsPerScreen cells and stops each row at the grid's
            // width.
            for (int rowOffset = 0; rowOffset < rowsPerScreen; rowOffset++)
            {
                xp = 0;

                for (int colOffset = 0; colOffset < colsPerScreen; colOffset++)
                {
                    // check for past right edge
                    if (colOffset > currentGrid.width * colsPerScreen * 2
                                    / 16 - 1)
                        break;

                    drawCell(mapGraphics, grid, "golf.mapTiles",
                             xp + mapOffsetX, yp + mapOffsetY);

                    xp += tileWidth;
                    grid++;
                }

                // advance to next map row
                startIndex += currentGrid.width * colsPerScreen * 2 / 16;
                grid = startIndex;

                yp += tileHeight;
            }
        } catch (Exception e)
        {
            handleError();
        }
    }

    //  load saved state
    public void readGameState(DataInputStream dis)
            throws Exception
    {
        // Reads a save written by writeGameState into the saved fields in exactly the same order;
        // initGameState resets live state first and allocates the buffers the reads fill.
        System.out.println("onRestoreGameState");

        // A null stream leaves all state untouched.
        if (dis != null)
        {
            synchronized (this)
            {
                initGameState();

                // test version number
                short version = dis.readShort();

                System.out.println("version = " + version + "  SAVE_VERSION = "
                                   + SAVE_VERSION);
                // A different version number marks the save as not continuable and leaves the rest
                // unread.
                if (version != SAVE_VERSION)
                {
                    isContinuable = false;
                } else
                {
                    // read game options state
                    isContinuable = dis.readBoolean();
                    System.out.println("isContinuable = " + isContinuable);

                    // restoredState is the savedState that writeGameState stored.
                    restoredState = dis.readInt();
                    System.out.println("restoredState = " + restoredState);
                    savedCounter = dis.readInt();
                    System.out.println("savedCounter = " + savedCounter);

                    savedGameMode = dis.readInt();
                    System.out.println("savedGameMode = " + savedGameMode);
                    savedCourse = dis.readInt();
                    System.out.println("savedCurrentCourse = " + savedCourse);
                    savedHole = dis.readInt();
                    System.out.println("savedCurrentLevel = " + savedHole);
                    savedScore = dis.readInt();
                    System.out.println("savedTotalScore = " + savedScore);
                    savedPutting = dis.readBoolean();
                    System.out.println("savedPutting = " + savedPutting);

                    // Unlock flags: 2 course flags, then 9 hole flags per course.
                    for (int i = 0; i < NUM_COURSES; i++)
                        unlockedCourseBuffer[i] = dis.readBoolean();

                    for (int i = 0; i < NUM_COURSES; i++)
                    {
                        for (int j = 0; j < NUM_HOLES; j++)
                            unlockedHoleBuffer[i][j] = dis.readBoolean();
                    }

                    // read state from levels
                    savedMapOffsetX = dis.readInt();
                    savedMapOffsetY = dis.readInt();
                    savedTileWidth = dis.readInt();
                    savedTileHeight = dis.readInt();
                    savedColsPerScreen = dis.readInt();
                    savedRowsPerScreen = dis.readInt();
                    savedViewX = dis.readInt();
                    savedViewY = dis.readInt();
                    savedWindDirection = dis.readInt();
                    savedWindSpeed = dis.readInt();

                    // read shot state
                    savedShotState = dis.readInt();
                    savedSwingState = dis.readInt();
                    savedSwingFrame = dis.readInt();
                    savedGolferX = dis.readInt();
                    savedGolferY = dis.readInt();
                    savedSwingPower = dis.readInt();
                    savedSwingTarget = dis.readInt();

                    // read player-controlled scrolling state
                    savedScrolling = dis.readBoolean();
                    savedScrollStop = dis.readBoolean();

                    savedDisplayState = dis.readInt();

                    savedRecenter = dis.readBoolean();

                    // stroke info
                    savedStrokeCount = dis.readInt();
                    savedParStrokes = dis.readInt();
                    savedDistance = dis.readInt();

                    savedCameraPos.x = dis.readInt();
                    savedCameraPos.y = dis.readInt();
                    savedCameraPos.z = dis.readInt();

                    savedBannerY = dis.readInt();
                    savedCameraTimer = dis.readInt();
                    savedCameraPhase = dis.readInt();

                    // read dynamic state
                    savedBallPos.x = dis.readInt();
                    savedBallPos.y = dis.readInt();
                    savedBallPos.z = dis.readInt();
                    savedBallVel.x = dis.readInt();
                    savedBallVel.y = dis.readInt();
                    savedBallVel.z = dis.readInt();
                    savedBallState = dis.readInt();
                    savedBallGlobal = dis.readInt();
                    savedBallAux = dis.readInt();

                    // One trail point, three ints.
                    for (int i = 0; i < 1; i++)
                    {
                        savedBallLegs[i].x = dis.readInt();
                        savedBallLegs[i].y = dis.readInt();
                        savedBallLegs[i].z = dis.readInt();
                    }

                    // read swing state
                    savedPhysicsState = dis.readInt();

                    savedSpinRate = dis.readInt();
                    savedAngle = dis.readInt();
                    savedAngleStep = dis.readInt();
                    savedLastAngle = dis.readInt();
                    savedPowerAngle = dis.readInt();
                    savedStartAngle = dis.readInt();
                    savedHookAngle = dis.readInt();
                    savedPowerTargetAngle = dis.readInt();
                    savedTargetPower = dis.readInt();
                    savedReleaseAngle = dis.readInt();
                    savedStartDotX = dis.readInt();
                    savedStartDotY = dis.readInt();
                    savedAimDotX = dis.readInt();
                    savedAimDotY = dis.readInt();
                    savedHookDotX = dis.readInt();
                    savedHookDotY = dis.readInt();
                    savedSliceDotX = dis.readInt();
                    savedSliceDotY = dis.readInt();
                    savedMinAngle = dis.readInt();
                    savedMaxAngle = dis.readInt();
                    savedFinalDotX = dis.readInt();
                    savedFinalDotY = dis.readInt();
                    savedPowerShift = dis.readInt();
                    savedMaxStep = dis.readInt();
                    savedFrameTimer = dis.readInt();
                    savedPhysicsBounceCount = dis.readInt();

                    // Nine meter levels close the stream.
                    for (int i = 0; i < 9; i++)
                        savedSegmentLevels[i] = dis.readInt();

                    // don't restore a finished game or a menu
                    if ((savedCourse < 1) || (savedHole < 1)
                        || (restoredState == 102)
                        || (restoredState == 103)
                        || (restoredState == 117)
                        || (restoredState == 118)
                        || (restoredState == 119)
                        || (restoredState == 120)
                        || (restoredState == 123)
                        || (restoredState == 124))
                    {
                        // A save with no course or hole, or taken at game end or in a menu state,
                        // cannot be resumed.
                        isContinuable = false;

                        System.out.println(
                                "isContinuable = " + isContinuable);
                    }
                }

                for (int i = 0; i < NUM_COURSES; i++)
                {
                    courseUnlocked[i] = unlockedCourseBuffer[i];

                    for (int j = 0; j < NUM_HOLES; j++)
                        holeUnlocked[i][j] = unlockedHoleBuffer[i][j];
                }
            }

            // Runs once the stream has been read; state 114 runs it again after the level is
            // loaded.
            copyStateToPhysics();

            // savedState starts equal to the restored state, so saving again before play changes
            // it writes the same state back.
            savedState = restoredState;

            System.out.println(
                    "onRestoreGameState done.  restoredState = "
                    + restoredState + "  state = " + state);
        }
    }

    //  save state
    public void writeGameState(DataOutputStream dos)
            throws Exception
    {
        // Writes SAVE_VERSION and then every field readGameState reads, in the same order and
        // types; a field added or moved here must be changed in both methods.
        System.out.println("onSaveGameState...");
        System.out.println(
                "savedState = " + savedState + "  state = " + state);

        dos.writeShort(SAVE_VERSION);

        // write game options state
        dos.writeBoolean(isContinuable);

        // savedState, not state, is written, so a save made after pausing records the play state
        // rather than the menu.
        dos.writeInt(savedState);
        dos.writeInt(savedCounter);

        // gameMode, course, hole and score come next, then the putting flag.
        dos.writeInt(gameMode);
        dos.writeInt(currentCourse);
        dos.writeInt(currentHole);
        dos.writeInt(strokeScore);
        dos.writeBoolean(putting);

        for (int i = 0; i < NUM_COURSES; i++)
            dos.writeBoolean(courseUnlocked[i]);

        for (int i = 0; i < NUM_COURSES; i++)
        {
            for (int j = 0; j < NUM_HOLES; j++)
                dos.writeBoolean(holeUnlocked[i][j]);
        }

        // write state for levels
        dos.writeInt(mapOffsetX);
        dos.writeInt(mapOffsetY);
        dos.writeInt(tileWidth);
        dos.writeInt(tileHeight);
        dos.writeInt(colsPerScreen);
        dos.writeInt(rowsPerScreen);
        dos.writeInt(viewX);
        dos.writeInt(viewY);
        dos.writeInt(windDirection);
        dos.writeInt(windSpeed);

        // write shot state
        dos.writeInt(clubIndex);
        dos.writeInt(swingState);
        dos.writeInt(swingFrame);
        dos.writeInt(golferX);
        dos.writeInt(golferY);
        dos.writeInt(swingPower);
        dos.writeInt(swingTarget);

        // write player-controlled scrolling state
        dos.writeBoolean(scrolling);
        dos.writeBoolean(scrollStop);

        // oldState follows the scroll flags, then recenterFlag.
        dos.writeInt(oldState);

        dos.writeBoolean(recenterFlag);

        // stroke info
        dos.writeInt(strokeCount);
        dos.writeInt(parStrokes);
        dos.writeInt(distanceToHole);

        dos.writeInt(cameraPos.x);
        dos.writeInt(cameraPos.y);
        dos.writeInt(cameraPos.z);

        dos.writeInt(bannerY);
        dos.writeInt(cameraTimer);
        dos.writeInt(cameraPhase);

        // write dynamic state
        dos.writeInt(ball.ball.x);
        dos.writeInt(ball.ball.y);
        dos.writeInt(ball.ball.z);
        dos.writeInt(ball.velocity.x);
        dos.writeInt(ball.velocity.y);
        dos.writeInt(ball.velocity.z);
        dos.writeInt(ball.state);
        dos.writeInt(ball.bounceCount);
        dos.writeInt(ball.power);

        // One trail point and nine meter levels, matching the loops in readGameState and
        // copyStateToPhysics.
        for (int i = 0; i < 1; i++)
        {
            dos.writeInt(ball.trail[i].x);
            dos.writeInt(ball.trail[i].y);
            dos.writeInt(ball.trail[i].z);
        }

        // write swing state
        dos.writeInt(ballPhysics.state);

        dos.writeInt(ballPhysics.spinRate);
        dos.writeInt(ballPhysics.angle);
        dos.writeInt(ballPhysics.angleStep);
        dos.writeInt(ballPhysics.lastAngle);
        dos.writeInt(ballPhysics.powerAngle);
        dos.writeInt(ballPhysics.startAngle);
        dos.writeInt(ballPhysics.hookAngle);
        dos.writeInt(ballPhysics.powerTargetAngle);
        dos.writeInt(ballPhysics.targetPower);
        dos.writeInt(ballPhysics.releaseAngle);
        dos.writeInt(ballPhysics.startDotX);
        dos.writeInt(ballPhysics.startDotY);
        dos.writeInt(ballPhysics.aimDotX);
        dos.writeInt(ballPhysics.aimDotY);
        dos.writeInt(ballPhysics.hookDotX);
        dos.writeInt(ballPhysics.hookDotY);
        dos.writeInt(ballPhysics.sliceDotX);
        dos.writeInt(ballPhysics.sliceDotY);
        dos.writeInt(ballPhysics.minAngle);
        dos.writeInt(ballPhysics.maxAngle);
        dos.writeInt(ballPhysics.finalDotX);
        dos.writeInt(ballPhysics.finalDotY);
        dos.writeInt(ballPhysics.powerShift);
        dos.writeInt(ballPhysics.maxStep);
        dos.writeInt(ballPhysics.frameTimer);
        dos.writeInt(ballPhysics.bounceCount);

        for (int i = 0; i < 9; i++)
            dos.writeInt(ballPhysics.segmentLevels[i]);
    }

    // draw one tile of a sprite sheet, clipped to the tile
    public static synchronized void drawTileFromSheet(Graphics g, String name,
                                                      int x, int y, int w, int h, int tileIndex, int alignment)
    {
        // Looks the sheet up by name and draws nothing when it is not loaded.
        Image sheet = (Image) images.get(name);
        if (sheet == null)
            return;

        // Sheets are read row by row, sheetCol tiles per row; the minimum of 1 keeps the modulo
        // below from dividing by zero.
        int sheetCol = sheet.getWidth() / w;
        if (sheetCol < 1)
            sheetCol = 1;

        // E.g. a 64-pixel-wide sheet of 16-pixel tiles has 4 per row, so tile 6 comes from (32,
        // 16).
        int sourceX = (tileIndex % sheetCol) * w;
        int sourceY = (tileIndex / sheetCol) * h;

        // The caller's clip is saved here and put back after drawing.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        // Anchor flags move (x, y) to the top-left corner: RIGHT subtracts the width and HCENTER
        // half of it, and BOTTOM and VCENTER do the same vertically.
        if ((alignment & Graphics.RIGHT) != 0)
            x -= w;
        else if ((alignment & Graphics.HCENTER) != 0)
            x -= (w >> 1);
        if ((alignment & Graphics.BOTTOM) != 0)
            y -= h;
        else if ((alignment & Graphics.VCENTER) != 0)
            y -= (h >> 1);

        // Clipping to the tile and drawing the whole sheet shifted by the tile's source position
        // shows just that tile.
        g.setClip(x, y, w, h);
        // Manipulation 0 draws the sheet unflipped.
        DirectUtils.getDirectGraphics(g).drawImage(sheet, x - sourceX, y - sourceY,
                                                   Graphics.TOP | Graphics.LEFT, 0);
        g.setClip(clipX, clipY, clipW, clipH);

        sheet = null;
    }

    /**
     * Reacts only in the menu and score-card states (10, 11, 113 and the list states 117 to 124);
     * in any other state a command just plays hitSound.
     */
    public void commandAction(Command c, Displayable d)
    {
        System.out.println("state = " + state);
        if ((state != 10)
            && (state != 11)
            && (state != 119)
            && (state != 117)
            && (state != 123)
            && (state != 121)
            && (state != 120)
            && (state != 118)
            && (state != 124)
            && (state != 122)
            && (state != 113))
        {
            // no menu active
            hitSound.play(1);
            return;
        } else
        {
            try
            {
                System.out.println("COMMAND c = " + c.getLabel());

                // Continue on the score card: state 107 announces and loads the next hole, and the
                // form is dropped.
                if (c == continueCommand)
                {
                    System.out.println("continue command!");
                    state = 107;
                    scoreForm = null;

                    return;
                } else if (c == backCommand)
                {
                    // go back to the previous screen
                    display.setCurrent((Displayable) screenStack.pop());
                    // Back returns to the Displayable pushed when this screen was entered and
                    // clears the info screen fields.
                    infoForm = null;
                    infoText = null;

                    return;
                } else if (c == exitCommand)
                {
                    exitApp();

                    return;
                }

                // test for which menu to activate
                if (d == mainMenu)
                {
                    System.out.println("mainMenu command");

                    if (c == List.SELECT_COMMAND)
                    {
                        int index = mainMenu.getSelectedIndex();

                        System.out.println("selectedIndex = " + index);
                        // No selection: ignore the command.
                        if (index < 0)
                            return;

                        // the list starts with the continue item
                        if (mainMenu.size() == 4)
                            index--;
                        // With Continue present the list has four entries, so indexes shift down
                        // by one and Continue becomes -1: picking entry 1 (new game) gives 0.
                        System.out.println("selectedIndex = " + index);
                        switch (index)
                        {
                            case -1:
                                // continue game
                                System.out.println(
                                        "CONTINUE  isPaused = " + isPaused);
                                // Continue goes through state 129, where restoreGameState reloads
                                // the save.
                                state = 129;
                                setPaused(false);
                                unfreeze(state);
                                return;
                            case 0:
                                // new game
                                screenStack.push(d);
                                // A new game cannot be continued until a hole starts; 117 shows
                                // the game type list.
                                isContinuable = false;
                                state = 117;
                                setPaused(false);
                                return;
                            // Entries 1 and 2 open the text screen and help, pushing the menu for
                            // Back.
                            case 1:
                                screenStack.push(d);
                                showTextScreen(getResumeLabel());
                                return;
                            case 2:
                                screenStack.push(d);
                                showHelp();
                                return;
                            case 3:
                                exitApp();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                } else if (d == gameList)
                {
                    if (c == List.SELECT_COMMAND)
                    {
                        int index = gameList.getSelectedIndex();

                        if (index < 0)
                            return;

                        switch (index)
                        {
                            // Full game: mode 0 from course 1, hole 1; state 100 starts it.
                            case 0:
                                // whole game from the first hole
                                gameMode = 0;
                                currentCourse = 1;
                                currentHole = 1;

                                state = 100;
                                return;
                            // Course and hole selection go to their lists, pushing this one for
                            // Back.
                            case 1:
                                // course select
                                screenStack.push(d);
                                state = 119;
                                return;
                            case 2:
                                // hole select
                                screenStack.push(d);
                                state = 121;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                } else if (d == courseList)
                {
                    if (c == List.SELECT_COMMAND)
                    {
                        int index = courseList.getSelectedIndex();

                        if (index < 0)
                            return;

                        // Single course: the list index plus one is taken as the course, always
                        // from hole 1.
                        gameMode = 1;
                        currentCourse = index + 1;

                        System.out.println(
                                "SELECTED COURSE = " + currentCourse);

                        currentHole = 1;  // always start each course on hole 1

                        state = 100;
                    }
                    return;
                } else if (d == holeFromCourseList)
                {
                    if (c == List.SELECT_COMMAND)
                    {
                        int index = holeFromCourseList.getSelectedIndex();

                        if (index < 0)
                            return;

                        screenStack.push(d);

                        // Hole selection: the course chosen here decides which holes the next list
                        // offers.
                        currentCourse = index + 1;
                        System.out.println(
                                "SELECTED COURSE = " + currentCourse);

                        state = 123;
                    }

                    return;
                }

                // What remains is a selection in the hole list.
                if (d != holeList || c != List.SELECT_COMMAND)
                    return;

                int index = holeList.getSelectedIndex();

                if (index >= 0)
                {
                    // The hole index plus one becomes the hole, played in mode 2 on the course
                    // chosen before.
                    currentHole = index + 1;

                    System.out.println("SELECTED HOLE = " + currentHole);

                    gameMode = 2;
                    state = 100;
                    return;
                }
                return;
            } catch (Exception e)
            {
                handleError();
                return;
            }
        }
    }

    protected String getMenuTitle()
    {
        return LocalizedStrings.getString(11);
    }

    protected String getHelpTitle()
    {
        return LocalizedStrings.getString(19);
    }

    //  fill the main menu
    protected void fillMainMenu()
    {
        // Empties the list and rebuilds it with Continue first when a game can be resumed;
        // commandAction relies on that order when it shifts indexes.
        while (mainMenu.size() != 0)
            mainMenu.delete(0);

        int itemCount = 3;

        // add continue item to beginning if available
        if (isContinuable == true)
        {
            mainMenu.append(LocalizedStrings.getString(16), null);
            itemCount++;
        }

        mainMenu.append(LocalizedStrings.getString(24), null);
        mainMenu.append(LocalizedStrings.getString(20), null);
        mainMenu.append(LocalizedStrings.getString(22), null);

        // setSelectedFlags needs an array at least as long as the list, so its size follows
        // itemCount.
        boolean[] itemState = new boolean[itemCount];

        for (int i = 0; i < itemCount; i++)
            itemState[i] = false;

        mainMenu.setSelectedFlags(itemState);
    }

    //  fill the game type menu
    protected void fillGameList()
    {
        // Full game and course select are always offered; hole select appears only once a hole of
        // course 1 is unlocked.
        while (gameList.size() != 0)
            gameList.delete(0);

        // hole select needs an unlocked hole on the first course
        boolean anyHoleUnlocked = false;

        for (int i = 0; i < NUM_HOLES; i++)
        {
            if (holeUnlocked[0][i])
            {
                anyHoleUnlocked = true;
                break;
            }
        }

        gameList.append(LocalizedStrings.getString(63), null);
        gameList.append(LocalizedStrings.getString(27), null);

        if (anyHoleUnlocked)
        {
            gameList.append(LocalizedStrings.getString(28), null);
        }

        boolean[] itemState = new boolean[4];

        for (int i = 0; i < 4; i++)
            itemState[i] = false;

        gameList.setSelectedFlags(itemState);
    }

    //  fill the course menu with unlocked courses
    protected void fillCourseList()
    {
        while (courseList.size() != 0)
            courseList.delete(0);

        for (int i = 1; i <= NUM_COURSES; i++)
        {
            if (courseUnlocked[i - 1])
                courseList.append(
                        LocalizedStrings.getString(courseTitleKeys[i - 1]),
                        null);
        }

        boolean[] itemState = new boolean[3];

        for (int i = 0; i < 3; i++)
            itemState[i] = false;

        courseList.setSelectedFlags(itemState);
    }

    //  fill the course menu used for hole selection
    protected void fillHoleFromCourseList()
    {
        System.out.println("initHoleFromCourseMenu");
        while (holeFromCourseList.size() != 0)
            holeFromCourseList.delete(0);

        for (int i = 1; i <= NUM_COURSES; i++)
        {
            System.out.println("courseUnlocked[" + (i - 1) + "] = "
                               + courseUnlocked[i - 1]);

            if (courseUnlocked[i - 1])
                holeFromCourseList.append(
                    LocalizedStrings.getString(courseTitleKeys[i - 1]),
                    null);
        }

        boolean[] itemState = new boolean[3];

        for (int i = 0; i < 3; i++)
            itemState[i] = false;

        holeFromCourseList.setSelectedFlags(itemState);
    }

    //  fill the hole menu with unlocked holes
    protected void fillHoleList()
    {
        while (holeList.size() != 0)
            holeList.delete(0);

        String[] formatOption = new String[1];

        for (int i = 1; i <= NUM_HOLES; i++)
        {
            if (holeUnlocked[currentCourse - 1][i - 1])
            {
                formatOption[0] = Integer.toString(i);
                holeList.append(
                        LocalizedStrings.getFormattedString(43, formatOption),
                        null);
            }
        }

        boolean[] itemState = new boolean[NUM_HOLES + 1];

        for (int i = 0; i < NUM_HOLES + 1; i++)
            itemState[i] = false;

        itemState[0] = true;
        holeList.setSelectedFlags(itemState);
    }

    protected String getResumeLabel()
    {
        return LocalizedStrings.getString(17);
    }

    protected String getOptionsLabel()
    {
        return LocalizedStrings.getString(23);
    }

    //  help text with the device's key names
    protected String getHelpText()
    {
        return LocalizedStrings.getFormattedString(
                14,
                new String[] {
                    canvas.getKeyName(canvas.getKeyCode(1)),
                    canvas.getKeyName(canvas.getKeyCode(6)),
                    canvas.getKeyName(canvas.getKeyCode(2)),
                    canvas.getKeyName(canvas.getKeyCode(5)),
                    canvas.getKeyName(canvas.getKeyCode(8)),
                    canvas.getKeyName(canvas.getKeyCode(9)),
                    LocalizedStrings.getString(18),
                    LocalizedStrings.getString(18),
                    canvas.getKeyName(canvas.getKeyCode(1)),
                    canvas.getKeyName(canvas.getKeyCode(6)),
                    canvas.getKeyName(canvas.getKeyCode(2)),
                    canvas.getKeyName(canvas.getKeyCode(5))
                });
    }

    protected String getExitLabel()
    {
        return LocalizedStrings.getString(15);
    }

    protected String getAboutLabel()
    {
        return LocalizedStrings.getString(21);
    }

    public void drawFrame(Graphics graphics)
    {
        lastFrameTime = System.currentTimeMillis();

        if (state == 10)
        {
            mainMenu = createMainMenu();
            mainMenu.setCommandListener(this);

            freezeState = 0;

            setPaused(false);
        }

        try
        {
            switch (state)
            {
                case 100:
                case 102:
                case 103:
                case 105:
                case 107:
                case 114:
                case 115:
                    drawTextScreen(backGraphics);
                    break;

                case 101:
                case 109:
                case 110:
                case 112:
                case 116:
                case 125:
                case 126:
                case 128:
                {
                    // the map buffer wraps around, so draw it in four parts
                    int my = -scrollY - screenHeight / 2 - (viewY >> 6) % tileHeight;
                    int mx = -scrollX - screenWidth / 2 - (viewX >> 6) % tileWidth;

                    backGraphics.setClip(-screenWidth / 2, -screenHeight / 2, screenWidth, screenHeight);

                    backGraphics.drawImage(mapImage, mx, my, Graphics.TOP | Graphics.LEFT);

                    int shiftedAreaY = mapImage.getHeight() - scrollY - screenHeight / 2 - (viewY >> 6) % tileHeight;

                    backGraphics.drawImage(mapImage, mx, shiftedAreaY, Graphics.TOP | Graphics.LEFT);

                    int roomFirstY = -scrollY - screenHeight / 2 - (viewY >> 6) % tileHeight;
                    int roomFirstX = mapImage.getWidth() - scrollX - screenWidth / 2 - (viewX >> 6) % tileWidth;

                    backGraphics.drawImage(mapImage, roomFirstX, roomFirstY, Graphics.TOP | Graphics.LEFT);

                    int bottomRoomFirstY = mapImage.getHeight() - scrollY - screenHeight / 2 - (viewY >> 6) % tileHeight;

                    backGraphics.drawImage(mapImage, roomFirstX, bottomRoomFirstY,
                                           Graphics.TOP | Graphics.LEFT);

                    if ((state != 111) && (state != 127))
                    {
                        if ((state != 116) && (state != 110)
                            && (state != 125)
                            && (state != 126))
                        {
                            ball.drawBall(backGraphics);
                        }

                        // water splash
                        if (splashFlag == 1)
                        {
                            int displayStartX = (ball.ball.x - viewX >> 6) - screenWidth / 2;
                            int displayStartY = (ball.ball.y - viewY >> 6) - screenHeight / 2;

                            drawSprite(backGraphics, "golf.splash", displayStartX, displayStartY,
                                       16, 16, splashTimer, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // sand poof
                        if (poofFlag == 1)
                        {
                            int displayStartX = (ball.ball.x - viewX >> 6) - screenWidth / 2;
                            int displayStartY = (ball.ball.y - viewY >> 6) - screenHeight / 2;

                            drawSprite(backGraphics, "golf.poof", displayStartX, displayStartY,
                                       16, 16, poofTimer, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // golfer swinging
                        if ((ballPhysics.state == 10)
                            || (ballPhysics.state == 11)
                            || (ballPhysics.state == 12))
                        {
                            int displayStartX = (golferX - viewX >> 6) - screenWidth / 2 - 19;
                            int displayStartY = (golferY - viewY >> 6) - screenHeight / 2 - 22;

                            drawSprite(backGraphics, "golf.golfer", displayStartX, displayStartY, 38,
                                       44, swingFrame, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // zoom icon on the green
                        if ((state == 109)
                            || (state == 108))
                        {
                            int displayStartX = screenWidth / 2 - 31 - 0;
                            int displayStartY = screenHeight - 13 - 0 - screenHeight / 2;

                            drawSprite(backGraphics, "golf.zoom", displayStartX, displayStartY, 31, 13,
                                       0, Graphics.TOP | Graphics.LEFT);
                        }

                        if (!scrolling)
                        {
                            if ((state != 110) && (state != 116) && ballStopped)
                            {
                                if (!mapRenderer.isValid())
                                {
                                    // reuse the cached club panel
                                    int offsetX = -(screenWidth / 2);
                                    int offsetY = -(screenHeight / 2);
                                    backGraphics.drawImage(mapRenderer.getImage(), offsetX, offsetY,
                                                           Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    backGraphics.setFont(titleFont);
                                    int clubShiftY = 3;

                                    switch (clubIndex)
                                    {
                                        case 0:  // woods
                                        case 1:
                                        case 2:
                                        {
                                            int offsetX = -(screenWidth / 2) + 0;
                                            int offsetY = -(screenHeight / 2) + 0;
                                            drawSprite(backGraphics, "golf.wood", offsetX, offsetY,
                                                       22, 46, 0, Graphics.TOP | Graphics.LEFT);

                                            drawOutlinedText(backGraphics, LocalizedStrings.getString(clubOrder[clubIndex]),
                                                             offsetX + 11,
                                                             offsetY + 3 + clubShiftY,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            break;
                                        }

                                        case 3:  // irons and wedges
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        {
                                            int offsetX = -(screenWidth / 2) + 0;
                                            int offsetY = -(screenHeight / 2) + 0;
                                            drawSprite(backGraphics, "golf.iron", offsetX, offsetY, 22, 46,
                                                       0, Graphics.TOP | Graphics.LEFT);

                                            drawOutlinedText(backGraphics, LocalizedStrings.getString(clubOrder[clubIndex]),
                                                             offsetX + 11,
                                                             offsetY + 4 + clubShiftY,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            break;
                                        }

                                        case 12:  // putter
                                        {
                                            int offsetX = -(screenWidth / 2) + 0;
                                            int offsetY = -(screenHeight / 2) + 0;
                                            drawSprite(backGraphics, "golf.putter", offsetX, offsetY, 22, 46,
                                                       0, Graphics.TOP | Graphics.LEFT);

                                            drawOutlinedText(backGraphics, LocalizedStrings.getString(clubOrder[clubIndex]),
                                                             offsetX + 11,
                                                             offsetY + 4 + clubShiftY,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            break;
                                        }

                                        default:
                                            break;
                                    }

                                    drawClubInfo(backGraphics, clubIndex);

                                    // cache the club panel
                                    mapRenderer.getGraphics().drawImage(backBuffer, 0, 0,
                                                                        Graphics.TOP | Graphics.LEFT);
                                    mapRenderer.setValid(false);
                                }

                                if (!scoreRenderer.isValid())
                                {
                                    // reuse the cached flag and wind panel
                                    int offsetX = screenWidth / 2 - 30;
                                    int offsetY = -(screenHeight / 2);
                                    backGraphics.drawImage(scoreRenderer.getImage(), offsetX, offsetY,
                                                           Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    if ((windSpeed >> 1) > 0)
                                    {
                                        int offsetX = screenWidth / 2 - 22 - 0;
                                        int offsetY = -(screenHeight / 2) + 0 + 22 + 3;

                                        drawSprite(backGraphics, "golf.windTiles", offsetX, offsetY, 22, 22,
                                                   windDirection, Graphics.TOP | Graphics.LEFT);

                                        // wind speed
                                        backGraphics.setFont(windFont);
                                        drawOutlinedText(backGraphics,
                                                         Integer.toString(windSpeed >> 1),
                                                         offsetX + 11,
                                                         offsetY + 13,
                                                         Graphics.HCENTER | Graphics.BASELINE);
                                    }

                                    int offsetX = screenWidth / 2 - 22 - 0;
                                    int offsetY = -(screenHeight / 2) + 0;

                                    drawSprite(backGraphics, "golf.flag", offsetX, offsetY, 22, 22,
                                               0, Graphics.TOP | Graphics.LEFT);

                                    // hole number inside the flag
                                    backGraphics.setFont(holeFont);
                                    drawOutlinedText(backGraphics,
                                                     Integer.toString(currentHole),
                                                     offsetX + 11 - 4,
                                                     offsetY + 11,
                                                     Graphics.HCENTER | Graphics.BASELINE);

                                    // cache the flag and wind panel
                                    scoreRenderer.getGraphics().drawImage(backBuffer, -screenWidth + 30, 0,
                                                                          Graphics.TOP | Graphics.LEFT);
                                    scoreRenderer.setValid(false);
                                }

                                if ((state != 112) && (state != 110)
                                    && (state != 125)
                                    && (state != 126)
                                    && (state != 116))
                                    ballPhysics.paint(backGraphics);

                                // stroke banner
                                if (bannerY >= -(screenHeight / 2) - 102)
                                {
                                    int bannerShiftX = -57;

                                    if ((state != 116) && (state != 110)
                                        && (state != 125)
                                        && (state != 126))
                                    {
                                        drawSprite(backGraphics, "golf.strokes", bannerShiftX, bannerY, 115,
                                                   102, 0, Graphics.TOP | Graphics.LEFT);

                                        backGraphics.setColor(0, 0, 0);
                                        backGraphics.setFont(strokesFont);

                                        String[] formatOption = new String[1];
                                        formatOption[0] = Integer.toString(strokeCount + 1);
                                        String str = LocalizedStrings.getFormattedString(58, formatOption).toUpperCase();
                                        backGraphics.drawString(str,
                                                bannerShiftX + 10 + (100 - strokesFont.stringWidth(str)) / 2,
                                                bannerY + strokesFont.getHeight(),
                                                Graphics.BASELINE | Graphics.LEFT);

                                        String[] parOption = new String[1];
                                        parOption[0] = Integer.toString(parStrokes);
                                        String lineStr = LocalizedStrings.getFormattedString(49, parOption).toUpperCase();
                                        backGraphics.drawString(lineStr,
                                                bannerShiftX + 10 + (100 - strokesFont.stringWidth(lineStr)) / 2,
                                                bannerY + 17 + strokesFont.getHeight(),
                                                Graphics.BASELINE | Graphics.LEFT);

                                        // lie of the ball
                                        switch (ball.state)
                                        {
                                            case 0:
                                                lineStr = LocalizedStrings.getString(38).toUpperCase();
                                                break;
                                            case 1:
                                                lineStr = LocalizedStrings.getString(38).toUpperCase();
                                                break;
                                            case 2:
                                            case 5:
                                                lineStr = LocalizedStrings.getString(51).toUpperCase();
                                                break;
                                            case 3:
                                                lineStr = LocalizedStrings.getString(64).toUpperCase();
                                                break;
                                            case 4:
                                                lineStr = LocalizedStrings.getString(52).toUpperCase();
                                                break;
                                            case 6:
                                            case 7:
                                                lineStr = LocalizedStrings.getString(41).toUpperCase();
                                                break;
                                            default:
                                                break;
                                        }

                                        backGraphics.drawString(lineStr,
                                                bannerShiftX + 10 + (100 - strokesFont.stringWidth(lineStr)) / 2,
                                                bannerY + 34 + strokesFont.getHeight(),
                                                Graphics.BASELINE | Graphics.LEFT);

                                        int distanceToPin = computeDistanceToHole();

                                        if ((state == 109)
                                            || (state == 108))
                                            distanceToPin >>= 2;

                                        String[] distanceOption = new String[1];
                                        distanceOption[0] = Integer.toString(distanceToPin);
                                        lineStr = LocalizedStrings.getFormattedString(66, distanceOption);
                                        backGraphics.drawString(lineStr,
                                                bannerShiftX + 10 + (100 - strokesFont.stringWidth(lineStr)) / 2,
                                                bannerY + 51 + strokesFont.getHeight(),
                                                Graphics.BASELINE | Graphics.LEFT);
                                    }
                                }
                            }
                        } else
                        {
                            // scroll cursor
                            int offsetX = -11;
                            int offsetY = screenHeight - 22 - 0 - screenHeight / 2;

                            drawSprite(backGraphics, "golf.scroll", offsetX, offsetY, 22, 22, 0,
                                       Graphics.TOP | Graphics.LEFT);
                        }

                        if ((state == 110) && (oldState != 108) && (oldState != 109))
                        {
                            backGraphics.setFont(menuFont);
                            drawOutlinedText(backGraphics,
                                             LocalizedStrings.getString(46),
                                             0, -10,
                                             Graphics.HCENTER | Graphics.BASELINE);

                            drawOutlinedText(backGraphics,
                                             LocalizedStrings.getString(47),
                                             0, 10,
                                             Graphics.HCENTER | Graphics.BASELINE);
                        }

                        if (state == 116)
                        {
                            backGraphics.setFont(menuFont);
                            drawOutlinedText(backGraphics,
                                             LocalizedStrings.getString(56),
                                             0, -15,
                                             Graphics.HCENTER | Graphics.BASELINE);

                            drawOutlinedText(backGraphics,
                                             LocalizedStrings.getString(57),
                                             0, 0,
                                             Graphics.HCENTER | Graphics.BASELINE);
                        }

                        if ((state == 112) && (strokeCount == 1))
                        {
                            backGraphics.setFont(menuFont);
                            drawOutlinedText(backGraphics,
                                             LocalizedStrings.getString(55),
                                             0, 0,
                                             Graphics.HCENTER | Graphics.BASELINE);
                        }
                    }

                    if (state == 128)
                    {
                        state = 101;
                        System.out.println(
                                "MAP MODE OFF | state = " + state);
                    }
                    break;
                }

                case 111:
                case 127:
                    if (mapMode)
                    {
                        backGraphics.setClip(-screenWidth / 2, -screenHeight / 2, screenWidth, screenHeight);

                        backGraphics.drawImage(mapImage, -screenWidth / 2, -screenHeight / 2, Graphics.TOP | Graphics.LEFT);

                        // blinking ball position
                        int xp = (ball.ball.x >> 9) - screenWidth / 2 + mapOffsetX;
                        int yp = (ball.ball.y >> 9) - screenHeight / 2 + mapOffsetY;

                        if (mapBlinkOn)
                            backGraphics.setColor(0, 0, 0);
                        else
                            backGraphics.setColor(255, 255, 255);

                        mapBlinkOn = !mapBlinkOn;
                        backGraphics.fillRect(xp, yp, 3, 3);

                        // aim arrow
                        int cx = SwingController.pointX(ballPhysics.angle, 20, xp - 20);
                        int cy = SwingController.pointY(ballPhysics.angle, 20, yp - 20);

                        backGraphics.setColor(255, 255, 255);
                        backGraphics.drawLine(xp, yp, cx, cy);

                        int leftAngle = (ballPhysics.angle + 9280) * 256 / 360 >> 6;
                        int leftX = cx + (cos(leftAngle) * 6 >> 14);
                        int leftY = cy + (-1 * sin(leftAngle) * 10 >> 14);

                        backGraphics.drawLine(cx, cy, leftX, leftY);

                        int rightAngle = (ballPhysics.angle - 9280) * 256 / 360 >> 6;
                        int rightX = cx + (cos(rightAngle) * 6 >> 14);
                        int rightY = cy + (-1 * sin(rightAngle) * 10 >> 14);

                        backGraphics.drawLine(cx, cy, rightX, rightY);

                        if (state == 127)
                        {
                            state = 111;
                            System.out.println(
                                    "MAP MODE ON | state = " + state);
                        }
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e)
        {
            handleError();
        }

        graphics.drawImage(backBuffer, -(screenWidth / 2), -(screenHeight / 2), Graphics.TOP | Graphics.LEFT);
    }

    // Draw the lines of the text screen
    void drawTextScreen(Graphics g)
    {
        System.out.println("drawTextDisplay screenText.length = " +
                           screenText.length);

        g.setFont(textFont);

        fillBackground(g, grassColor);
        g.setColor(0xffffff);

        int yp, ys;
        for (int i = 0; i < screenText.length; i++)
        {
            yp = 0;

            yp += i * 2 - 4;
            yp *= textFont.getBaselinePosition() - 3;
            ys = yp;
            g.drawString(screenText[i], 0, ys, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //  go back to the main menu when hidden
    public void onHideNotify()
    {
        System.out.println("**hidenotify** state = " + state);

        super.onHideNotify();

        // except for the menu screens
        if ((state != 10) && (state != 117)
            && (state != 119)
            && (state != 121)
            && (state != 123)
            && (state != 113))
        {
            counter = 0;

            state = 10;
            freezeState = 0;
        }
    }

    // show the main menu if a game is running
    public void resumeFromPause()
    {
        if (state == 101)
        {
            state = 10;

            oldState = 0;

            mainMenu = createMainMenu();
            mainMenu.setCommandListener(this);
            freezeState = 0;
            setPaused(false);
        }
    }

    public void finishFreeze(int postFreezeInfo)
    {
        System.out.println("finishFreeze  postFreezeInfo = " + postFreezeInfo);
        state = postFreezeInfo;
    }

    // Draws a cell based on index and map position
    synchronized void drawCell(Graphics g, int cellIndex, String name, int x, int y)
    {
        if (cellIndex < currentGrid.tileColors.length)
        {
            byte cell = currentGrid.tileColors[cellIndex];
            if (cell < 0)
            {
                g.setClip(x, y, tileWidth, tileHeight);
                g.setColor(grassColor);
                g.fillRect(x, y, tileWidth, tileHeight);
            } else
            {
                drawTileFromSheet(g, name, x, y, tileWidth, tileHeight, cell, Graphics.TOP | Graphics.LEFT);
            }

            cell = currentGrid.tileHeights[cellIndex];
            if (cell >= 0)
            {
                drawTileFromSheet(g, name, x, y, tileWidth, tileHeight, cell, Graphics.TOP | Graphics.LEFT);
            }

            cell = currentGrid.tileTypes[cellIndex];
            if (cell >= 0)
            {
                drawTileFromSheet(mapGraphics, name, x, y, tileWidth, tileHeight, cell, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // keep the ball in the center of the view
    public void centerCameraOnBall()
    {
        int oldY = viewY;
        int oldX = viewX;

        int dBallY = ball.ball.y - viewY >> 6;
        if (Math.abs(dBallY - (screenHeight >> 1)) > 0)
        {
            int aimY = screenHeight >> 1;
            if (dBallY > screenHeight >> 1)
                aimY += 0;
            else
                aimY += 0;

            int newViewY = ball.ball.y - (aimY << 6);
            if (newViewY < 0)
                newViewY = 0;

            int yLimit = (currentGrid.height - 1) << 13;
            if (newViewY > yLimit)
                newViewY = yLimit;

            viewY = newViewY;
        }

        int dBallX = ball.ball.x - viewX >> 6;
        if (Math.abs(dBallX - (screenWidth >> 1)) > 0)
        {
            int aimX = screenWidth >> 1;
            if (dBallX > screenWidth >> 1)
                aimX += 0;
            else
                aimX += 0;

            int newViewX = ball.ball.x - (aimX << 6);
            if (newViewX < 0)
                newViewX = 0;

            int xLimit = (currentGrid.width - 1) << 13;
            if (newViewX > xLimit)
                newViewX = xLimit;

            viewX = newViewX;
        }

        if ((viewY != oldY) || (viewX != oldX))
        {
            mapRenderer.setValid(true);
            scoreRenderer.setValid(true);
        }
    }

    //  test whether the ball left the course area
    public synchronized boolean ballOutOfBounds()
    {
        boolean leaving = false;

        if (ball.ball.x < 2752)
            leaving = true;
        if (ball.ball.x > maxBallX)
            leaving = true;

        if (ball.ball.y < 2752)
            leaving = true;
        if (ball.ball.y > maxBallY)
            leaving = true;

        return leaving;
    }

    // pull the ball back into the course area, then test its tile
    public synchronized boolean clampBallToCourse()
    {
        boolean acceptable = true;

        if (ball.ball.x < 2752)
        {
            ball.ball.x = 2752;
            acceptable = false;
        }

        if (ball.ball.x > maxBallX)
        {
            ball.ball.x = maxBallX;
            acceptable = false;
        }

        if (ball.ball.y < 2752)
        {
            ball.ball.y = 2752;
            acceptable = false;
        }

        if (ball.ball.y > maxBallY)
        {
            ball.ball.y = maxBallY;
            acceptable = false;
        }

        if (acceptable)
        {
            acceptable = isTileFree((ball.ball.x >> 6) / tileWidth,
                                    (ball.ball.y >> 6) / tileHeight);
        }

        return acceptable;
    }

    //  test whether a position is inside the course and on a free tile
    public synchronized boolean isInsideCourse(int x, int y)
    {
        boolean acceptable = true;

        if (x < 2752)
            acceptable = false;

        if (x > maxBallX)
            acceptable = false;

        if (y < 2752)
            acceptable = false;

        if (y > maxBallY)
            acceptable = false;

        if (acceptable)
        {
            acceptable = isTileFree((x >> 6) / tileWidth,
                                    (y >> 6) / tileHeight);
        }

        return acceptable;
    }

    //  test whether a tile is not blocked
    public synchronized boolean isTileFree(int x, int y)
    {
        boolean freePath = true;

        int grid = currentGrid.cellIndex(x, y);
        if (grid >= 0 && grid < currentGrid.tileColors.length
            && currentGrid.tileShades[grid] == -112)
        {
            freePath = false;
        }

        return freePath;
    }

    public void showScoreCard()
    {
        System.out.println("showScoreCardForm");

        if (scoreForm == null)
        {
            scoreItems = new StringItem[1];

            // text is replaced on every call
            scoreItems[0] = new StringItem(null, "test");

            scoreForm = new Form("", scoreItems);

            if (continueCommand == null)
                continueCommand = new Command(
                        LocalizedStrings.getString(25),
                        Command.OK, 1);

            scoreForm.addCommand(continueCommand);
            scoreForm.setCommandListener(this);
        }

        scoreForm.setTitle(
                LocalizedStrings.getString(courseTitleKeys[currentCourse - 1]));

        String[] holeOption = new String[1];
        String[] distanceOption = new String[1];
        String[] parOption = new String[1];
        String[] shotsOption = new String[1];
        String[] scoreOption = new String[1];

        holeOption[0] = Integer.toString(currentHole);
        distanceOption[0] = Integer.toString(distanceToHole);
        parOption[0] = Integer.toString(parStrokes);
        shotsOption[0] = Integer.toString(strokeCount);

        if (strokeScore > 0)
            scoreOption[0] = "+" + Integer.toString(strokeScore);
        else
            scoreOption[0] = Integer.toString(strokeScore);

        String str = LocalizedStrings.getFormattedString(42, holeOption) + "\n"
                     + LocalizedStrings.getFormattedString(65, distanceOption) + "\n"
                     + LocalizedStrings.getFormattedString(48, parOption) + "\n"
                     + LocalizedStrings.getFormattedString(59, shotsOption) + "\n"
                     + LocalizedStrings.getFormattedString(62, scoreOption);

        scoreItems[0].setText(str);

        display.setCurrent(scoreForm);
    }

    // Compute the distance between the ball and the hole
    public int computeDistanceToHole()
    {
        int distance;
        int screenHoleX, screenHoleY, screenBallX, screenBallY;

        if ((state != 109) && (state != 108))
        {
            // fairway coordinates are halved
            screenHoleX = (holeCol * tileWidth + tileWidth / 2) / 2;
            screenHoleY = (holeRow * tileHeight + tileHeight / 2) / 2;
            screenBallX = (ball.ball.x >> 6) / 2;
            screenBallY = (ball.ball.y >> 6) / 2;
        } else
        {
            screenHoleX = holeCol * tileWidth + tileWidth / 2;
            screenHoleY = holeRow * tileHeight + tileHeight / 2;
            screenBallX = ball.ball.x >> 6;
            screenBallY = ball.ball.y >> 6;
        }

        int deltaX = screenBallX - screenHoleX;
        int deltaY = screenBallY - screenHoleY;

        // no distance if the ball is in the hole
        if (((deltaX == 0) && (deltaY == 0))
            || (ball.state == 7))
            distance = 0;
        else
            distance = NGameMidlet.sqrt(deltaX * deltaX + deltaY * deltaY);

        return distance;
    }

    // switch to the overview map
    synchronized void enterMapMode()
    {
        cameraPhase = 2;

        // collapse banner
        bannerY = -(screenHeight / 2) - 102;

        // map tiles are 2x2 pixels
        tileWidth = 2;
        tileHeight = 2;

        rowsPerScreen = screenHeight / tileHeight;
        colsPerScreen = screenWidth / tileWidth;

        scrollDY = 0;
        scrollDX = 0;

        // save copy of actual camera position
        scrollSavedY = viewY;
        scrollSavedX = viewX;

        int ballRow = ball.ball.y >> 13;
        viewY = 0;
        int ballCol = ball.ball.x >> 13;
        viewX = 0;

        viewCol = 0;
        viewRow = 0;

        saveViewState();

        fillBackground(mapGraphics, 0);

        drawMapOverview();

        mapMode = true;

        redrawFlag = false;
    }

    // build the game type menu
    protected List buildGameList()
    {
        List front = new List(
                LocalizedStrings.getString(39), List.IMPLICIT);

        if (backCommand == null)
            backCommand = new Command(getExitLabel(), Command.BACK, 2);

        front.addCommand(backCommand);
        return front;
    }

    // build the course menu
    protected List buildCourseList()
    {
        List front = new List(
                LocalizedStrings.getString(35),
                List.IMPLICIT);

        if (backCommand == null)
            backCommand = new Command(getExitLabel(), Command.BACK, 2);

        front.addCommand(backCommand);

        return front;
    }

    // build the hole menu
    protected List buildHoleList()
    {
        List front = new List(LocalizedStrings.getString(53),
                              List.IMPLICIT);

        if (backCommand == null)
            backCommand = new Command(getExitLabel(), Command.BACK, 2);

        front.addCommand(backCommand);

        return front;
    }

    // build the course menu used for hole selection
    protected List buildHoleFromCourseList()
    {
        List front = new List(LocalizedStrings.getString(35),
                              List.IMPLICIT);

        if (backCommand == null)
            backCommand = new Command(getExitLabel(), Command.BACK, 2);

        front.addCommand(backCommand);

        return front;
    }

    // display the selected club's distance under the club icon
    protected void drawClubInfo(Graphics g, int club)
    {
        int yShift = -3;
        int xShift = 10;

        String[] formatStrings = new String[1];

        String str = null;

        // distance depends on the ball's lie
        if (ball.state == 0)
        {
            formatStrings[0] = Integer.toString(teeDistances[club]);
            str = LocalizedStrings.getFormattedString(66,
                    formatStrings);
        } else if ((ball.state != 1)
                   && (ball.state != 6)
                   && (ball.state != 7))
        {
            if ((ball.state != 2)
                && (ball.state != 5))
            {
                if ((ball.state == 4)
                    || (ball.state == 3))
                {
                    formatStrings[0] = Integer.toString(greenDistances[club]);
                    str = LocalizedStrings.getFormattedString(66,
                            formatStrings);
                }
            } else
            {
                formatStrings[0] = Integer.toString(bunkerDistances[club]);
                str = LocalizedStrings.getFormattedString(66,
                        formatStrings);
            }
        } else
        {
            formatStrings[0] = Integer.toString(roughDistances[club]);
            str = LocalizedStrings.getFormattedString(66,
                    formatStrings);
        }

        switch (club)
        {
            case 0:  // woods
            case 1:
            case 2:
                drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + xShift,
                                 -(screenHeight / 2) + 0 + 46 + 3 + yShift,
                                 Graphics.TOP | Graphics.HCENTER);
                break;

            case 3:  // irons and wedges
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + xShift,
                                 -(screenHeight / 2) + 0 + 46 + 4 + yShift,
                                 Graphics.TOP | Graphics.HCENTER);
                break;

            case 12:  // putter
                drawOutlinedText(g, str, -(screenWidth / 2) + 0 + 11 + xShift,
                                 -(screenHeight / 2) + 0 + 46 + 4 + yShift,
                                 Graphics.TOP | Graphics.HCENTER);
                break;

            default:
                break;
        }
    }

    // draw black outline, then white text on top
    protected void drawOutlinedText(Graphics g, String str, int x, int y,
                                    int a)
    {
        g.setColor(0x000000);

        // draw outline at small offset
        g.drawString(str, x +1, y, a);
        g.drawString(str, x - 1, y, a);
        g.drawString(str, x, y + 1, a);
        g.drawString(str, x, y - 1, a);

        // draw fill over outline
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, a);
    }

    // reset all game state except the unlocked courses and holes
    private void initGameState()
    {
        System.out.println("@ INITIALIZE ALL BUT LOCKS@");

        tileHeight = 16;
        tileWidth = 16;
        rowsPerScreen = screenHeight / tileHeight;
        colsPerScreen = screenWidth / tileWidth;

        // clear items off stack
        screenStack.removeAllElements();

        TerrainMap.levelIndex = tileFlags;

        ball = new BallPhysics(this);
        ballPhysics = new SwingController(this);

        grassColor = getIntProperty("golf.grass", grassColor);

        swingState = 0;
        scrolling = false;
        scrollStop = false;
        recenterFlag = false;

        windFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_BOLD, Font.SIZE_SMALL);
        holeFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        strokesFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                   Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_PLAIN,
                                Font.SIZE_MEDIUM);

        redrawFlag = true;

        stateTimer = 15;

        mapBlinkOn = true;

        cameraPos = new Point3i();

        mapMode = false;

        savedCameraPos = new Point3i();
        savedBallPos = new Point3i();
        savedBallVel = new Point3i();

        savedSegmentLevels = new int[9];

        unlockedCourseBuffer = new boolean[NUM_COURSES];
        unlockedHoleBuffer = new boolean[NUM_COURSES][NUM_HOLES];

        savedBallLegs = new Point3i[1];

        for (int i = 0; i < 1; i++)
            savedBallLegs[i] = new Point3i();

        // build all menus
        gameList = buildGameList();
        gameList.setCommandListener(this);

        courseList = buildCourseList();
        courseList.setCommandListener(this);

        holeFromCourseList = buildHoleFromCourseList();
        holeFromCourseList.setCommandListener(this);

        holeList = buildHoleList();
        holeList.setCommandListener(this);

        splashFlag = 0;

        poofFlag = 0;

        screenText = new String[4];
        for (int i = 0; i < 4; ++i)
            screenText[i] = new String();
    }

    // remember the play state to return to after a splash or the map
    public void saveViewState()
    {
        System.out.println("saveState state = " + state);
        if ((state == 101) || (state == 109)
            || (state == 108))
            oldState = state;
    }

    // return to the remembered play state
    public void restoreViewState()
    {
        System.out.println("restoreState oldState = " + oldState);
        state = oldState;
    }
}
