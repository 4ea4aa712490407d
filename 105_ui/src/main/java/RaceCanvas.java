/*
 * Runs a timed pseudo-3D driving game on a MIDP canvas. onStart reads layout numbers from the
 * host, loads the sprite packs and precomputes the projection tables. start resets the race. Each
 * onUpdate call advances a state machine (intro, countdown, racing, coasting, finished, highscore,
 * ended) and redraws into an off-screen image that onPaint copies to the screen. Road rows are
 * projected from two depth tables, bent by a slope interpolated from curveData, and decorated from
 * a ring of scenery slots filled from eventData. Sprite packs are rebuilt as in-memory PNG files,
 * with chunk CRCs, before Image.createImage decodes them.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// canvas responsible for 3D pseudo-perspective road game
public class RaceCanvas extends ResultScreen
{
    /* Race States */

    //states
    private int raceState;

    /**
     * The order of these values matters: onUpdate redraws only while raceState < stateHighscore,
     * so the two late states must keep the highest values.
     */
    private static final int stateIntro = 0;
    private static final int stateCountdown = 1;
    private static final int stateRacing = 2;
    private static final int stateCoasting = 3;
    private static final int stateFinished = 4;
    private static final int stateHighscore = 5;
    private static final int stateEnded = 6;

    /* Duration */

    private int introDelay;
    /**
     * Delays are in the same tick units as currentTick in onUpdate and are measured from
     * stateStartTime. hintDelay switches the start flag to its middle frame partway through the
     * countdown.
     */
    private int hintDelay;
    private int countdownDelay;

    /* Image Data */

    private Image[] trackSprites;
    /**
     * Filled by loadSprites and indexed through scoreDigitBase, timerDigitBase, pedalSpriteIndex
     * and throttleSpriteIndex.
     */
    private Image[] statusSprites;
    /**
     * drawScene draws it twice, 197 pixels apart, so horizontal scrolling wraps without a gap.
     */
    private Image horizonImage;

    /* Game Numbers */

    private final int hudHeight = 230;

    //pseudo-perspective road rendering
    private final int maxDistance = 1000000;
    /**
     * drawRoad divides it by blockSpacing to get the checkpoint period (2000 curve units), and by
     * segmentsPerBlock * blockSpacing to get the repeat period of the finish row.
     */
    private final int trackLength = 20000;
    /**
     * roadOffset and roadDepth bound the depths in the projection tables: buildRoad spreads rows
     * from 1000 (nearest) to just under 15000.
     */
    private int roadOffset = 1000;
    private int roadDepth = 15000;
    /**
     * Depth bands for sprite sizes: each curveStep of depth lowers the edge sprite size by one
     * (clamped to 0..6), and each slopeStep or farSlopeStep lowers the scenery or opponent size
     * (clamped to 0..4).
     */
    private int curveStep = 1200;
    private int slopeStep = 2000;
    private int farSlopeStep = 2000;
    /**
     * Road rows drawn per frame, sampled one block apart in nearSegments.
     */
    private int visibleSegments = 20;
    /**
     * Table rows per block. onStart replaces this with the host value before buildRoad sizes the
     * tables.
     */
    private int segmentsPerBlock = 10;
    private int blockSpacing = 10;
    private int speedLimit = 4000;
    /**
     * Half the road width in world units. drawRoad projects it into the left and right edge x of
     * each row.
     */
    private int roadHalfWidth = 1000;
    /**
     * Opponents reverse their sideways drift once their x goes past ±bumpLimit.
     */
    private int bumpLimit = 700;
    /**
     * Fixed-point numerator for row y. fixedPointShift is static, so it already holds 8 here and
     * cameraHeight is 128000.
     */
    private int cameraHeight = 500 << fixedPointShift;
    private static int fixedPointShift = 8;
    /**
     * Moves through curveData by one (distance, slope) pair.
     */
    private static final int segmentStep = 2;
    /**
     * Divisor for the squared-depth curve factor. It keeps the factor near 19400 at the far end.
     */
    private int curveScale = 10000;
    /**
     * Minimum number of ticks between simulated frames.
     */
    private int frameInterval = 40;
    /**
     * Set in the constructor. checkpointDelay is how long the checkpoint text stays, finishDelay
     * is the pause before the result, and highscoreDelay is how long the winner screen stays.
     */
    private int checkpointDelay;
    private int finishDelay;
    private int highscoreDelay;

    //positioning
    private int lastTickTime;
    /**
     * Tick at which the current race state began. Every state delay is measured from it.
     */
    private int stateStartTime;
    /**
     * Tick of the last checkpoint, used to hide the checkpoint text after checkpointDelay.
     */
    private int checkpointTime;
    /**
     * Holds -lateralOffset. It is added to every projected road and opponent x, so the world
     * slides opposite to the car.
     */
    private int cameraX;
    /**
     * Distance gained per frame. onUpdate keeps it within 0..35, so it is always a valid index
     * into the 36-entry gearCurve.
     */
    private int speed;
    /**
     * Set to 1 while the car slides against a curve, which makes drawObjects add wheel smoke.
     */
    private int skidMode;
    /**
     * Offset into the flag sprites: 0 before the countdown, 1 late in the countdown, 2 once racing
     * starts.
     */
    private int flagFrame;
    /**
     * Remaining race time in frames. The HUD shows it divided by 10, and each checkpoint adds 230.
     */
    private int countdownTimer;
    /**
     * Free-running counter that animates the skid smoke.
     */
    private int wheelFrame;
    /**
     * Counts frames between speed steps once speed reaches 10. The test smokeTimer++ > 2 allows
     * one step every fourth frame.
     */
    private int smokeTimer;
    /**
     * While no pedal key is held, speed drops one step every eighth frame (idleCounter++ > 6).
     */
    private int idleCounter;
    /**
     * Raises objectScrollRate by one every fourth frame, up to 8.
     */
    private int animCounter;

    //score
    private int lapScore;
    /**
     * Set by the host through setBestScore. A score above it leads to the highscore screen.
     */
    private int bestScore;
    private int lapLength;

    /* Visual Features */

    //horizon
    private int horizonLine;
    /**
     * Grows by curveSlope * speed / 25 each frame. drawScene divides it by 120 to get a pixel
     * offset.
     */
    private int horizonScroll;

    //steering
    private int lateralOffset;
    /**
     * Current road bend, interpolated each frame by drawRoad. It bends the rows, pushes the car
     * outward and scrolls the horizon.
     */
    private int curveSlope;
    /**
     * Ranges over -6..6 and moves one step per frame toward the held direction, or back toward 0.
     */
    private int steerAmount;

    //road
    private int distance;
    /**
     * Distance travelled since the current curve control point, in the same units as distance.
     * drawRoad shifts it right by 2 before comparing it with the gap between control points.
     */
    private int segmentProgress;
    /**
     * Index of the current control point's distance in curveData. It starts at 0, moves by 2 and
     * resets to 0, so it is always even.
     */
    private int curveIndex;
    private int roadSpriteBase;
    private int roadDarkSpriteBase;
    private int flagSpriteBase;
    private int sceneryLeftSprite;
    private int sceneryRightSprite;
    private int billboardSpriteBase;
    /**
     * Block number that was last queued, so each new block queues scenery only once.
     */
    private int lastSegmentIndex;

    // track data
    private Random random;
    /**
     * Four ints per row, ordered far to near: depth, curve factor, edge sprite size, scenery
     * sprite size.
     */
    private int[] nearSegments;
    /**
     * Three ints per row, ordered near to far: depth, curve factor, opponent sprite size. An
     * opponent's distance ahead is used as the row index.
     */
    private int[] farSegments;
    private int[] curveData;
    /**
     * Slot for block n starts at (n & 31) * 2: scenery type, then world x offset.
     */
    private int[] sceneryQueue;
    /**
     * The final 1000000 entry keeps the event test inside the array while block numbers stay below
     * it.
     */
    private int[] eventData;
    /**
     * Index of the next unplaced event triple. It advances by 3.
     */
    private int eventIndex;
    private static final int gearOne = 1;
    private static final int gearTwo = 2;
    private static final int gearThree = 3;
    private static final int gearFive = 5;
    /**
     * Indexed by speed. The steering effect rises to a peak of 46 at speeds 20 and 21, then falls
     * back to 24 at speed 35.
     */
    private int[] gearCurve;

    //opponents
    private int[] objectZ;
    /**
     * Parallel per-opponent arrays. objectZ uses the same units as distance >> 2 and is kept in
     * descending order; objectX is the sideways position; objectDrift is the change in x per
     * frame.
     */
    private int[] objectDrift;
    private int[] objectX;
    /**
     * Forward movement of the opponents per frame, ramping from 0 to 8 after the start.
     */
    private int objectScrollRate;
    private int opponentSpriteBase;

    //player
    private int steerDirection;
    /**
     * The player sprite is chosen by adding steerDirection (0..6), where 3 means straight ahead.
     */
    private int playerSpriteBase;
    private int wheelSpriteBase;

    //graphics
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen y of the bottom edge of the player car.
     */
    private int carY;
    /**
     * Projection origin: row x and y are offsets from centerX and centerY.
     */
    private int centerX;
    private int centerY;

    //state checks
    private int messageY;
    /**
     * True only after an onUpdate call that simulated a frame.
     */
    private boolean frameReady;
    /**
     * Cleared when the race reaches stateEnded, and set again by start.
     */
    private boolean raceActive;
    /**
     * While true, drawScene shows the checkpoint text unless the race has finished.
     */
    private boolean checkpointFlash;

    //controls
    private boolean upLeftPressed;
    /**
     * Held-key flags set by onKeyEvent and cleared by onKeyReleased. onUpdate combines each row of
     * three into accelerate, brake, steer left and steer right.
     */
    private boolean upPressed;
    private boolean upRightPressed;
    private boolean leftPressed;
    private boolean shiftPressed;
    private boolean rightPressed;
    private boolean downLeftPressed;
    private boolean downPressed;
    private boolean downRightPressed;

    //hud numbers
    private int noiseTable[];
    private int timerX;
    private int timerY;
    private int scoreX;
    private int scoreY;
    private int pedalX;
    private int pedalY;
    /**
     * Digit sprites 0-9 for the score start at scoreDigitBase, and those for the timer start at
     * timerDigitBase.
     */
    private int scoreDigitBase;
    private int timerDigitBase;
    private int pedalSpriteIndex;
    private int throttleSpriteIndex;
    
    //winner and double buffering
    private Image frameBuffer;
    /**
     * Full-screen picture drawn once into frameBuffer when a new highscore is reached.
     */
    private Image winnerImage;
    
    /**
     * Bold, large proportional font used for the HUD text.
     */
    private Font hudFont;
    
    //reference to host application
    private GameHost gameHost;

    /* Individual Chunk Types */
    private int headerChunkType;
    private int dataChunkType;
    private int paletteChunkType;
    private int pixelChunkType;
    private int endChunkType;
    
    /**
     * Shared by every sprite. loadSprites overwrites the width and height bytes before writing
     * each header chunk.
     */
    private byte[] headerData;
    /**
     * Built lazily by the first loadSprites call.
     */
    private int[] crcTable;
    /**
     * Output buffer for writeChunk, reallocated for each sprite. pngOffset is the next write
     * position inside it.
     */
    private byte[] pngBuffer;
    private int pngOffset;

    //initializes game parameters
    public RaceCanvas()
    {
        super();

        /* Race Speed */
        introDelay = 2000;
        hintDelay = 1250;
        countdownDelay = 1900;
        checkpointDelay = 2000;
        finishDelay = 2000;
        highscoreDelay = 5000;

        /* Initialize Table */
        //curve control points: pairs of distance and slope
        curveData = new int[] {
            0,0,500,-30,1000,20,1500,70,2000,50,2500,0,3000,-70,3500,-120,4000,
            -70,4500,50,5000,0,5500,-100,6000,-80,6500,-50,7000,0,7500,60,8000,
            100,8500,30,9000,0,9500,0,10000,0,10500,-150,11000,-100,11500,-70,
            12000,0,12500,-50,13000,0,13500,90,14000,150,14500,80,15000,-50,
            15500,-140,16000,-150,16500,-160,17000,-70,17500,0,18000,50,18500,
            -120,19000,-160,19500,-100,20000,0
        };

        //ring of 32 segments, each a pair of scenery type and horizontal offset
        sceneryQueue = new int[
            64
        ];

        //event tuple array, tuple consists of segment, scenery type, and horizontal offset
        eventData = new int[] {
            20, 1, -1500,
            30, 1,  1500,
            40, 1, -1500,
            50, 1,  1500,
            70, 3, -1500,
            80, 3,  1500,
            120, 2, -1500,
            130, 2,  1500,
            140, 2, -1500,
            150, 2,  1500,
            170, 2, -1500,
            180, 2,  1500,
            190, 2, -1500,
            200, 2,  1500,
            220, 2, -1500,
            230, 2,  1500,
            240, 2, -1500,
            250, 2,  1500,
            300, 1, -1500,
            320, 1,  1500,
            330, 1, -1500,
            340, 1,  1500,
            400, 2,  1500,
            410, 2, -1500,
            420, 2,  1500,
            430, 2, -1500,
            500, 2,  1500,
            510, 2, -1500,
            520, 2,  1500,
            530, 2, -1500,
            700, 3, -1800,
            750, 2, -1500,
            755, 2, -1700,
            760, 2, -1900,
            770, 2,  1500,
            775, 2,  1700,
            780, 2,  1900,
            1000, 1, 1800,
            1005, 1, 1800,
            1010, 1, 1800,
            1015, 1, 1800,
            1020, 1, 1800,
            1025, 1, 1800,
            1030, 1, 1800,
            1035, 1, 1800,
            1040, 1, 1800,
            1045, 1, 1800,
            1050, 1, 1800,
            1100, 3, 1800,
            1101, 3, -1800,
            1200, 3, 1800,
            1201, 3, -1800,
            1420, 2, -2000,
            1430, 2, 2000,
            1440, 2, -2000,
            1450, 2, 2000,
            1460, 2, -2000,
            1470, 2, 2000,
            1480, 2, -2000,
            1490, 2, 2000,
            1600, 1, 2200,
            1605, 1, 2200,
            1610, 1, 2200,
            1615, 1, 2200,
            1620, 1, 2200,
            1625, 1, 2200,
            1650, 1, -2200,
            1651, 1, 2200,
            1655, 1, -2200,
            1656, 1, 2200,
            1660, 1, -2200,
            1661, 1, 2200,
            2000, 1, -2200,
            2010, 1, 2200,
            2020, 1, -2200,
            2030, 1, 2200,
            2040, 1, -2200,
            2050, 1, 2200,
            2060, 2, 1900,
            2065, 2, -1900,
            2070, 2, 1900,
            2075, 2, -1900,
            2080, 2, 1900,
            2085, 2, -1900,
            2090, 2, 1900,
            2095, 2, -1900,
            2100, 1, -2200,
            2110, 1, 2200,
            2120, 1, -2200,
            2130, 1, 2200,
            2140, 1, -2200,
            2150, 1, 2200,
            2205, 3, -1700,
            2206, 3, 1700,
            2300, 1, -1700,
            2310, 1, 1700,
            2320, 1, -1700,
            2330, 1, 1700,
            2340, 1, -1700,
            2350, 1, 1700,
            2400, 1, -1700,
            2410, 1, 1700,
            2420, 1, -1700,
            2430, 1, 1700,
            2440, 1, -1700,
            2450, 1, 1700,
            2500, 1, -2200,
            2510, 1, 2200,
            2520, 1, -2200,
            2530, 1, 2200,
            2540, 1, -2200,
            2550, 1, 2200,
            2560, 2, 1900,
            2565, 2, -1900,
            2570, 2, 1900,
            2575, 2, -1900,
            2580, 2, 1900,
            2585, 2, -1900,
            2590, 2, 1900,
            2595, 2, -1900,
            2600, 1, -2200,
            2610, 1, 2200,
            2620, 1, -2200,
            2630, 1, 2200,
            2640, 1, -2200,
            2650, 1, 2200,
            2705, 3, -1700,
            2706, 3, 1700,
            2800, 1, -1700,
            2810, 1, 1700,
            2820, 1, -1700,
            2830, 1, 1700,
            2840, 1, -1700,
            2850, 1, 1700,
            3100, 1, -1700,
            3110, 1, 1700,
            3120, 1, -1700,
            3130, 1, 1700,
            3140, 1, -1700,
            3150, 1, 1700,
            1000000, 0, 0
        };

        //steering response per speed
        gearCurve = new int[] {
            0,4,8,12,16,20,24,28,32,32,34,36,38,38,40,40,42,42,44,44,
            46,46,44,44,42,40,40,40,38,36,34,32,30,28,26,24
        };

        /* Sprite Indices */

        //0-6 player car
        playerSpriteBase = 0;
        //7-11 opponents
        opponentSpriteBase = 7;
        //12-18 road edges
        roadSpriteBase = 12;
        //19-25 dark road edges
        roadDarkSpriteBase = 19;
        //26-27 wheels
        wheelSpriteBase = 26;
        //28-30 flag frames
        flagSpriteBase = 28;

        //31-35 scenery piece 0
        sceneryLeftSprite = 31;
        //36-40 scenery piece 1
        sceneryRightSprite = 36;
        //41-45 signs
        billboardSpriteBase = 41;

        // Indices into statusSprites.
        scoreDigitBase = 0;
        timerDigitBase = 10;
        pedalSpriteIndex = 20;
        throttleSpriteIndex = 21;

        // Four ASCII bytes per chunk type, written big-endian by writeChunk.
        headerChunkType = 0x49484452; //IHDR
        dataChunkType = 0x504C5445; //PLTE
        paletteChunkType = 0x74524E53; //tRNS
        pixelChunkType = 0x49444154; //IDAT
        endChunkType = 0x49454E44; //IEND

        // The 13 header data bytes. Width and height stay 0 here and are filled in for each image
        // by loadSprites.
        headerData = new byte[] {
            //Width (4), Height (4)
            //Bit Depth: 8
            //Color Type: 3
            //Compression: 0
            //Filter: 0
            //Interlaced: 0
            0,0,0,0,0,0,0,0,8,3,0,0,0
        };
    }

    //loads assets and configures display components
    public void onStart(Object arg)
         throws Exception
    {
        super.onStart(arg);
        
        // arg must be the GameHost; any other type makes this cast throw out of onStart.
        gameHost = (GameHost)arg;
                
        timerX = gameHost.getTimerX();
        timerY = gameHost.getTimerY();
        scoreX = gameHost.getScoreX();
        scoreY = gameHost.getScoreY();
        pedalX = gameHost.getPedalX();
        pedalY = gameHost.getPedalY();
        messageY = gameHost.getMessageY();
        // Must be read before buildRoad, which sizes both projection tables from it.
        segmentsPerBlock = gameHost.getSegmentsPerBlock();        
        screenWidth = gameHost.getScreenWidth();
        screenHeight = gameHost.getScreenHeight();
        centerX = gameHost.getCenterX();
        centerY = gameHost.getCenterY();
        lapLength = gameHost.getLapLength();
        horizonLine = gameHost.getHorizonLine();
        carY = gameHost.getCarY();

        // Each pack is decoded into PNG images. loadSprites returns null if reading fails.
        statusSprites = loadSprites("/statusbar.sum");
        trackSprites = loadSprites("/track.sum");
        horizonImage = gameHost.loadImage("/horizon.png");
        winnerImage = gameHost.loadImage("/winner.png");
        
        // Off-screen buffer that onUpdate draws into and onPaint copies out.
        frameBuffer = Image.createImage(gameHost.getScreenWidth(), gameHost.getScreenHeight());

        // Runs after frameBuffer exists, because setupFont takes a Graphics from it.
        setupFont(gameHost.getScreenWidth());
        buildRoad();
    }

    private void setupFont(int frameS)
    {
        // Image.getGraphics returns a new Graphics on each call, so this font does not carry over;
        // drawScene sets hudFont again every frame.
        Graphics g = frameBuffer.getGraphics();
        
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        g.setFont(hudFont);
    }

    //converts integer to string for display
    public String formatScore(int value)
    {
        // Decimal text of value. For example, 42 gives "42".
        return (new StringBuffer()).append(value).toString();
    }

    //returns current score
    public int getScore()
    {
        return lapScore;
    }

    //update best score
    public void setBestScore(int value)
    {
        bestScore = value;
    }

    //precomputes the perspective tables for the road
    private void buildRoad()
    {
        // The same generator also places respawned opponents in drawObjects.
        random = new Random();
        noiseTable = new int[128];

        // Fills 64 values in the range 20..83 and repeats them in the upper half of the 128-entry
        // table.
        for (int i = 0; i < 64; i++)
        {
            noiseTable[i] = (random.nextInt() & 63) + 20;
            noiseTable[i + 64] = noiseTable[i];
        }

        //build road - near
        int span = roadDepth - roadOffset;
        // One row per table entry. With segmentsPerBlock 10 and 20 visible segments this gives 200
        // rows over a span of 14000.
        int nearSegmentCount = segmentsPerBlock * visibleSegments;
        nearSegments = new int[nearSegmentCount * 4];
        int nearIndex = 0;

        int seed;

        //each entry: depth, curve factor, edge sprite size, scenery sprite size
        for (int row = 0; row < nearSegmentCount; row++)
        {
            // Row 0 is the farthest. Example with 200 rows: seed = 199 * 14000 / 200 = 13930, so
            // depth is 14930, curveLevel 11 clamps to 6 and slopeLevel 6 clamps to 4, giving
            // sprite sizes 0 and 0. The last row has seed 0, depth 1000 and sizes 6 and 4.
            seed = (nearSegmentCount - 1 - row) * span / nearSegmentCount;
            int offsetX = seed + roadOffset;
            int curveLevel = seed / curveStep;
            int slopeLevel = seed / slopeStep;

            if (curveLevel < 0)
            {
                curveLevel = 0;
            }
            if (curveLevel > 6)
            {
                curveLevel = 6;
            }

            if (slopeLevel < 0)
            {
                slopeLevel = 0;
            }
            if (slopeLevel > 4)
            {
                slopeLevel = 4;
            }

            nearSegments[nearIndex++] = offsetX;
            // Curve factor grows with the square of depth, so far rows bend more. Example: 13930 *
            // 13930 / 10000 = 19404, which still fits in an int.
            nearSegments[nearIndex++] = seed * seed / curveScale;
            nearSegments[nearIndex++] = 6 - curveLevel;
            nearSegments[nearIndex++] = 4 - slopeLevel;
        }

        //build road - far
        farSegments = new int[nearSegmentCount * 3];

        int farIndex = 0;

        for (int row = 0; row < nearSegmentCount; row++)
        {
            // Same spacing as the near table but counting upward, so row r holds depth 1000 + r *
            // 70 for 200 rows. drawObjects indexes it by distance ahead.
            int farDepth = row * span / nearSegmentCount;
            int farZ = farDepth + roadOffset;
            int farSlopeLevel = farDepth / farSlopeStep;
            if (farSlopeLevel < 0)
            {
                farSlopeLevel = 0;
            }
            if (farSlopeLevel > 4)
            {
                farSlopeLevel = 4;
            }
            farSegments[farIndex++] = farZ;
            farSegments[farIndex++] = farDepth * farDepth / curveScale;
            farSegments[farIndex++] = 4 - farSlopeLevel;
        }
    }

    //handles keypad and game action presses
    public void onKeyEvent(int keyCode, int gameAction)
    {
        // Only the first matching branch runs, so one event sets one flag. Diagonal flags come
        // only from keys 1, 3, 7 and 9.
        if (keyCode == KEY_NUM2 || gameAction == UP)
        {
            upPressed = true;
        }
        else if (keyCode == KEY_NUM8 || gameAction == DOWN)
        {
            downPressed = true;
        }
        else if (keyCode == KEY_NUM4 || gameAction == LEFT)
        {
            leftPressed = true;
        }
        else if (keyCode == KEY_NUM6 || gameAction == RIGHT)
        {
            rightPressed = true;
        }
        else if (keyCode == KEY_NUM1)
        {
            upLeftPressed = true;
        }
        else if (keyCode == KEY_NUM3)
        {
            upRightPressed = true;
        }
        else if (keyCode == KEY_NUM7)
        {
            downLeftPressed = true;
        }
        else if (keyCode == KEY_NUM9)
        {
            downRightPressed = true;
        }
    }

    //handles keypad and game action releases
    public void onKeyReleased(int keyCode, int gameAction)
    {
        // Mirrors onKeyEvent branch for branch, so each flag is cleared by the key that set it.
        if (keyCode == KEY_NUM2 || gameAction == UP)
        {
            upPressed = false;
        }
        else if (keyCode == KEY_NUM8 || gameAction == DOWN)
        {
            downPressed = false;
        }
        else if (keyCode == KEY_NUM4 || gameAction == LEFT)
        {
            leftPressed = false;
        }
        else if (keyCode == KEY_NUM6 || gameAction == RIGHT)
        {
            rightPressed = false;
        }
        else if (keyCode == KEY_NUM1)
        {
            upLeftPressed = false;
        }
        else if (keyCode == KEY_NUM3)
        {
            upRightPressed = false;
        }
        else if (keyCode == KEY_NUM7)
        {
            downLeftPressed = false;
        }
        else if (keyCode == KEY_NUM9)
        {
            downRightPressed = false;
        }
    }

    //not implemented
    public void onKeyRepeated(int keyCode, int gameAction)
    {
    }

    //handles reinitialization of all game parameters used during and at start of the race
    public void start()
    {
        skidMode = 0;
        distance = 0;
        segmentProgress = 0;
        curveIndex = 0;
        speed = 0;
        upLeftPressed = false;
        upPressed = false;
        upRightPressed = false;
        leftPressed = false;
        shiftPressed = false;
        rightPressed = false;
        downLeftPressed = false;
        downPressed = false;
        downRightPressed = false;
        objectScrollRate = 0;
        lastSegmentIndex = 0;
        animCounter = 0;
        eventIndex = 0;
        wheelFrame = 0;
        idleCounter = 0;
        // 340 frames, which the timer shows as 34.
        countdownTimer = 340;
        lapScore = 0;
        // 3 is the straight-ahead car sprite, matching steerAmount 0.
        steerDirection = 3;
        steerAmount = 0;
        // Opponents start in descending objectZ order, the order that the respawn insertion in
        // drawObjects maintains.
        objectZ = new int[5];
        objectZ[0] = 1350;
        objectZ[1] = 920;
        objectZ[2] = 630;
        objectZ[3] = 416;
        objectZ[4] = 0;
        objectX = new int[5];
        objectX[0] = -600;
        objectX[1] = 500;
        objectX[2] = 300;
        objectX[3] = -200;
        objectX[4] = -650;
        objectDrift = new int[5];
        objectDrift[0] = -20;
        objectDrift[1] = -24;
        objectDrift[2] = 25;
        objectDrift[3] = -23;
        objectDrift[4] = -26;
        raceActive = true;
        raceState = stateIntro;
        lastTickTime = 0;
        stateStartTime = 0;
        checkpointTime = 0;
        checkpointFlash = false;
        lateralOffset = 0;
        cameraX = 0;
        smokeTimer = 0;
        // Clears all 32 slots. Slot 14 then gets type 5, the start flag. At distance 0 row 18
        // shows block -18, and -18 & 31 = 14, so the flag stands near the car.
        for (int i = 0; i < sceneryQueue.length; i++)
        {
            sceneryQueue[i] = 0;
        }
        //start flag
        sceneryQueue[28] = 0x5;
        // Requires gameHost, so onStart must run before start.
        sceneryQueue[28 + 1] = gameHost.getFlagOffset();
        // Runs after every field has been reset.
        super.start();
    }

    public void pause()
    {
        super.pause();
    }

    public void resume()
    {
        super.resume();
    }

    public void stop()
    {
        super.stop();
    }

    //receives elapsed ticks and current tick
    //handles interval based updates to score, race status, and rendering
    public void onUpdate(int elapsedTicks, int currentTick)
    {
        // Stays false on throttled calls, so onPaint skips the copy for them.
        frameReady = false;

        long sleepDelta = (currentTick - lastTickTime);

        // Frames are throttled to one per frameInterval ticks. When a call returns early,
        // frameReady stays false and onPaint skips the blit.
        if (sleepDelta < frameInterval)
        {
            return;
        }

        // The frame interval is measured from the last simulated frame, not from the previous
        // call.
        lastTickTime = currentTick;

        /* Race State - Intro Check */

        if (raceState == stateIntro)
        {
            // The flag shows its first frame until the countdown passes hintDelay.
            flagFrame = 0;

            if (currentTick - stateStartTime > introDelay)
            {
                // After introDelay the start sound plays and the countdown timing restarts from
                // this tick.
                SoundPlayer.playStart();
                raceState = stateCountdown;
                stateStartTime = currentTick;
            }
        }
        else if (raceState == stateCountdown)
        {
            if (currentTick - stateStartTime > countdownDelay)
            {
                // The countdown has elapsed: the flag shows its last frame and control passes to
                // the driver.
                flagFrame = 2;
                raceState = stateRacing;
                stateStartTime = currentTick;
            }
            else if (currentTick - stateStartTime > hintDelay)
            {
                flagFrame = 1;
            }
        }
        else if (raceState == stateRacing || raceState == stateCoasting)
        {
            if (raceState == stateRacing)
            {
                //race time runs down each frame
                if (countdownTimer-- < 0)
                {
                    // The test uses a post-decrement, so a timer at 0 becomes -1 and one more
                    // frame passes before coasting starts. The timer is then reset to 0 for the
                    // display.
                    raceState = stateCoasting;
                    countdownTimer = 0;
                }

                // The cap of 35 keeps speed a valid gearCurve index.
                int maxSpeedLimit = 35;

                if (speed > maxSpeedLimit)
                {
                    speed--;
                }

                // Any key in the top row accelerates and any key in the bottom row brakes. If both
                // are held, accelerating wins.
                boolean accel = upLeftPressed | upPressed | upRightPressed;
                boolean decel = downLeftPressed | downPressed | downRightPressed;

                //gas
                if (accel)
                {
                    // Example: speed climbs from 0 to 10 in 10 frames, then gains one step every
                    // four frames, so reaching 35 takes another 100 frames.
                    if (speed < 10)
                    {
                        speed++;
                    }
                    else if (speed < maxSpeedLimit)
                    {
                        if (smokeTimer++ > 2)
                        {
                            smokeTimer = 0;
                            speed++;
                        }
                    }
                }
                else
                //brake
                if (decel)
                {
                    // Braking removes one step per frame and never goes below 0.
                    if (speed > 0)
                    {
                        speed--;
                    }
                }
                else
                if (idleCounter++ > 6)
                {
                    // With no pedal held, the car loses one step every eighth frame.
                    idleCounter = 0;

                    //natural coast
                    if (speed > 0)
                    {
                        speed--;
                    }
                }
            }
            else if (speed > 0)
            {
                //decelerate
                speed--;
            }
            //stop
            else
            {
                // Coasting ends once the car stops; the result is decided finishDelay ticks later.
                raceState = stateFinished;
                stateStartTime = currentTick;
            }

            /* Handle Turning */

            boolean steerLeft = (upLeftPressed | leftPressed | downLeftPressed);
            boolean steerRight = (upRightPressed | rightPressed | downRightPressed);

            // Left steering is checked first, so holding both directions steers left.
            if (steerLeft)
            {
                if (steerAmount > -6)
                {
                    steerAmount--;
                }
            }
            else if (steerRight)
            {
                if (steerAmount < 6)
                {
                    steerAmount++;
                }
            }
            //return to center
            else if (steerAmount > 0)
            {
                steerAmount--;
            }
            else if (steerAmount < 0)
            {
                steerAmount++;
            }

            // show checkpoint text for specified duration
            if (currentTick - checkpointTime > checkpointDelay)
            {
                // Hides the checkpoint text once checkpointDelay has passed since the last
                // checkpoint.
                checkpointFlash = false;
            }

            //car sprite from steering
            steerDirection = (steerAmount / 2) + 3;
            //drift caused by the curve
            int curveFade = curveSlope * speed / 70;
            // steerDirection maps steerAmount -6..6 to sprites 0..6 using truncating division, so
            // -5 gives 1 and 5 gives 5. Example at speed 35 on slope 150 with full right steer:
            // curveFade = 150 * 35 / 70 = 75 and steerOffset = 24 * 6 / 4 = 36, so lateralOffset
            // changes by -39 per frame.
            int steerOffset = gearCurve[speed] * steerAmount / 4;

            lateralOffset += steerOffset - curveFade;

            //Skidmarks
            if (curveFade < -40 && steerOffset > curveFade)
            {
                // The car skids when the curve push is larger than 40 either way and the steering
                // does not fully cancel it.
                skidMode = 1;
            }
            else if (curveFade > 40 && steerOffset < curveFade)
            {
                skidMode = 1;
            }
            else
            {
                skidMode = 0;
            }

            //high friction (slow down when off road)
            int maxOffRoadOffset = screenWidth << 3;

            // Example: a screenWidth of 176 gives a limit of ±1408. While the car is held at the
            // limit, speeds above 5 lose 2 per frame.
            if (lateralOffset < -maxOffRoadOffset)
            {
                if (speed > 5)
                {
                    speed -= 2;
                }
                lateralOffset = -maxOffRoadOffset;
            }
            else if (lateralOffset > maxOffRoadOffset)
            {
                if (speed > 5)
                {
                    speed -= 2;
                }
                lateralOffset = maxOffRoadOffset;
            }

            //update camera
            cameraX = -lateralOffset;
        }
        else if (raceState == stateFinished)
        {
            if (currentTick - stateStartTime > finishDelay)
            {
                if (lapScore > bestScore)
                {
                    // Draws the winner screen straight into frameBuffer once. The state then
                    // becomes stateHighscore, so drawScene is skipped from here on and this image
                    // stays on screen.
                    Graphics g = frameBuffer.getGraphics();
                    g.setFont(hudFont);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(winnerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    int textX = screenWidth / 2;
                    g.setColor(0, 0, 0);
                    g.drawString("new highscore!", textX, messageY, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0xfa, 0xfa, 0xfa);
                    g.drawString("new highscore!", textX - 1, messageY - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    SoundPlayer.playWinner();
                    stateStartTime = currentTick;
                    raceState = stateHighscore;
                }
                else
                {
                    // Without a new best score the race ends right away and isFinished turns true.
                    SoundPlayer.playLoser();
                    stateStartTime = currentTick;
                    raceState = stateEnded;
                    raceActive = false;
                }
            }
        }
        else if (raceState == stateHighscore && currentTick - stateStartTime > highscoreDelay)
        {
            // The winner screen has shown for highscoreDelay, so the race ends.
            raceState = stateEnded;
            raceActive = false;
        }

        /* Update Distance */
        distance += speed;

        /* Distance Between Curve Segments */
        segmentProgress += speed;

        //horizon scroll position
        horizonScroll += (curveSlope * speed) / 25;

        // distance, segmentProgress and horizonScroll have already advanced by speed in every
        // state. The frame itself is redrawn only before stateHighscore, so afterwards the last
        // picture stays in frameBuffer.
        if (raceState < stateHighscore)
        {
            Graphics g = frameBuffer.getGraphics();
            drawScene(g, currentTick);
        }
        // Set even when nothing was redrawn, so onPaint keeps showing the buffer it holds.
        frameReady = true;
    }

    private void drawScene(Graphics g, int currentTick)
    {
        // Sets the clip and font on this new Graphics before anything is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(hudFont);
        // Wraps the offset into 0..196. Example: horizonScroll -240 gives -2, which becomes 195,
        // so the copies are drawn at x = -195 and x = 2.
        int scroll = (horizonScroll / 120) % 197;
        if (scroll < 0)
        {
            scroll += 197;
        }
        g.drawImage(
            horizonImage,
            -scroll,
            0,
            Graphics.LEFT | Graphics.TOP
        );
        g.drawImage(
            horizonImage,
            -scroll + 197,
            0,
            Graphics.LEFT | Graphics.TOP
        );

        //ground below the horizon
        g.setColor(90, 90, 90);
        // Grey ground covers everything below the horizon line before the road is drawn on top.
        g.fillRect(0, horizonLine, getWidth(), getHeight() - horizonLine);

        // Drawing runs back to front: horizon, ground, road and scenery, opponents and car, then
        // the HUD.
        drawRoad(g, currentTick);

        drawObjects(g);

        // drawRoad runs first and updates lapScore, so the score shown belongs to this frame.
        drawScore(g, scoreX, scoreY, lapScore);

        int baseDelay = 10;

        // Example: countdownTimer 340 shows as 34.
        drawTimer(g, timerX, timerY, countdownTimer / baseDelay);

        // Text is drawn twice: black first, then light grey one pixel up and left, which gives it
        // a shadow. The finished text takes priority over the checkpoint text.
        if (raceState == stateFinished)
        {
            int textX = screenWidth / 2;
            String message = "race finished";
            g.setColor(0, 0, 0);
            g.drawString(message, textX, messageY, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xfa, 0xfa, 0xfa);
            g.drawString(message, textX - 1, messageY - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if (checkpointFlash)
        {
            int textX = screenWidth / 2;
            String message = "checkpoint";
            g.setColor(0, 0, 0);
            g.drawString(message, textX, messageY, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xfa, 0xfa, 0xfa);
            g.drawString(message, textX - 1, messageY - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Drawn last because it narrows the clip.
        drawPedal(g, speed);
    }

    private void drawTimer(Graphics g, int ax, int ay, int aNumber)
    {
        // Shows two digits, tens then units, 14 pixels apart. Values of 100 or more show 9 in the
        // tens place: 123 shows as 9 and 3.
        int nFirst = aNumber / 10;
        int nSecond = aNumber % 10;

        if(nFirst > 9)
        {
            nFirst = 9;
        }
        if(nSecond > 9)
        {
            nSecond = 9;
        }

        g.drawImage(statusSprites[timerDigitBase + nFirst], ax, ay, Graphics.LEFT | Graphics.TOP);

        ax += 14;

        g.drawImage(statusSprites[timerDigitBase + nSecond], ax, ay, Graphics.LEFT | Graphics.TOP);
    }

    private void drawScore(Graphics g, int ax, int ay, int aScore)
    {
        // Splits the score into thousands, hundreds, tens and units. Example: 1234 gives 1, 2, 3,
        // 4, while 12345 gives 12 (clamped to 9), 3, 4, 5 and shows 9345.
        int nFirst = aScore / 1000;
        int nSecond = (aScore - (nFirst * 1000)) / 100;
        int nThird = (aScore - ((nFirst * 1000) + (nSecond * 100))) / 10;
        int nFourth = aScore % 10;

        if(nFirst > 9)
        {
            nFirst = 9;
        }
        if(nSecond > 9)
        {
            nSecond = 9;
        }
        if(nThird > 9)
        {
            nThird = 9;
        }
        if(nFourth > 9)
        {
            nFourth = 9;
        }

        // Digits are placed 9 pixels apart.
        g.drawImage(statusSprites[scoreDigitBase + nFirst], ax, ay, Graphics.LEFT | Graphics.TOP);

        ax += 9;

        g.drawImage(statusSprites[scoreDigitBase + nSecond], ax, ay, Graphics.LEFT | Graphics.TOP);

        ax += 9;

        g.drawImage(statusSprites[scoreDigitBase + nThird], ax, ay, Graphics.LEFT | Graphics.TOP);

        ax += 9;

        g.drawImage(statusSprites[scoreDigitBase + nFourth], ax, ay, Graphics.LEFT | Graphics.TOP);
    }

    private void drawPedal(Graphics g, int aSpeed)
    {
        //draw pedal
        g.drawImage(statusSprites[pedalSpriteIndex], pedalX, pedalY, Graphics.LEFT | Graphics.TOP);

        //scale to maxSpeedLimit
        aSpeed *= 31;
        // Scales speed 0..35 to a bar width of 0..31 pixels. Example: speed 20 gives 620 / 35 =
        // 17.
        aSpeed /= 35;

        // Only this strip of the throttle sprite shows, so the bar grows with speed.
        g.setClip(pedalX + 2, pedalY, aSpeed, 14);

        g.drawImage(statusSprites[throttleSpriteIndex], pedalX, pedalY, Graphics.LEFT | Graphics.TOP);
    }

    //draws road segments and roadside scenery
    private void drawRoad(Graphics g, int currentTick)
    {
        // distance >> 2 counts the table rows travelled. The remainder is the position inside the
        // current block and the quotient is the block number, which also becomes the score.
        // Example with 10 rows per block: distance 1000 gives 250 rows, which is block 25 at index
        // 0.
        int segmentIndex = (distance >> 2) % segmentsPerBlock;
        int currrentLap = (distance >> 2) / segmentsPerBlock;
        lapScore = currrentLap;
        int curveArrayIndex = curveIndex;

        //interpolate the slope between two curve control points
        int startDistance = curveData[curveArrayIndex++];
        // The curve runs between the current control point and the next one.
        int startSlope = curveData[curveArrayIndex++];
        int endDistance = curveData[curveArrayIndex++];
        int endSlope = curveData[curveArrayIndex++];
        int span = endDistance - startDistance;
        int slopeDelta = endSlope - startSlope;
        int progress = segmentProgress >> 2;
        // Linear interpolation. Example between (500, -30) and (1000, 20): span is 500 and delta
        // is 50, so progress 250 gives -30 + 50 * 250 / 500 = -5.
        curveSlope = startSlope + (slopeDelta * progress) / span;

        //go to the next control point, wrapping at the end of the table
        if (progress >= span)
        {
            // curveData holds 41 pairs. When the last pair (20000, 0) would become the start
            // point, curveIndex returns to 0, whose pair (0, 0) matches it.
            curveIndex += segmentStep;
            // Carries the overshoot into the next span instead of dropping it.
            segmentProgress -= span << 2;
            if (curveIndex == curveData.length - segmentStep)
            {
                curveIndex = 0;
            }

            //checkpoint: extra time
            if (curveData[curveIndex] % (trackLength / blockSpacing) == 0)
            {
                // Each control point whose distance is a multiple of 2000 (0, 2000, ..., 18000) is
                // a checkpoint. It adds 230 frames of time and puts a coasting car back into
                // racing.
                if (raceState == stateRacing || raceState == stateCoasting)
                {
                    SoundPlayer.playCheckpoint();
                    countdownTimer += 230;
                    checkpointTime = currentTick;
                    checkpointFlash = true;
                    raceState = stateRacing;
                }
            }
        }

        int prevDepth = 0;
        int prevLeft = 0;
        int prevRight = 0;
        // The stripe colour starts from the block's parity, so stripes keep their place as blocks
        // scroll.
        boolean flag = (currrentLap & 1) == 1;

        // With 10 rows per block the period is 200 blocks. The marked row is drawn only when this
        // value falls below visibleSegments.
        int finishLineIndex = (currrentLap + 17) % (trackLength / (segmentsPerBlock * blockSpacing));

        // Each row reads four ints and then skips rowSkip more, moving exactly one block
        // (segmentsPerBlock * 4 ints) per row. Starting at segmentIndex * 4 lets the rows slide
        // smoothly within a block. With 10 rows per block and 20 rows drawn, the last row read is
        // 9 + 190 = 199.
        int rowSkip = segmentsPerBlock * 4 - 3;
        int rowIndex = segmentIndex * 4;

        // Block shown on row 0, the farthest row. Each later row shows the block one nearer.
        int nextSegment = currrentLap;
        int curveIndent = 0;

        //queue scenery for the segment entering view
        if(nextSegment != lastSegmentIndex)
        {
            int queueRoadOverLeft = sceneryQueue[(nextSegment - 17 & 31) * 2];
            // New scenery goes into the slot for the block just beyond row 0.
            int pos = (nextSegment + 1 & 31) * 2;

            // At most one event is consumed per new block, so events with close numbers land on
            // successive blocks.
            if(nextSegment > eventData[eventIndex])
            {
                sceneryQueue[pos + 1] = eventData[eventIndex + 2];
                curveIndent = eventData[eventIndex + 1];
                eventIndex += 3;
            }

            // When no event fires, type 0 is written here, which clears what this ring slot held
            // 32 blocks earlier.
            sceneryQueue[pos] = curveIndent;
            lastSegmentIndex = nextSegment;
        }

        for (int row = 0; row < visibleSegments; row++)
        {
            int segmentZ = nearSegments[rowIndex++];
            // Curve factor times curveSlope in 8-bit fixed point, plus the camera shift.
            int roadCenter = ((nearSegments[rowIndex++] * curveSlope) >> 8) + cameraX;
            int roadScale = nearSegments[rowIndex++];
            int sceneryScale = nearSegments[rowIndex];
            rowIndex += rowSkip;

            //project the segment onto the screen
            int segmentDepth = (cameraHeight / segmentZ) + centerY;

            // Road edges are projected at ±roadHalfWidth around the curved centre. Example:
            // roadCenter 0, depth 1000 gives ±(1000 << 8) / 1000 = ±256 pixels from centerX.
            int worldLeft = ((roadCenter - roadHalfWidth) << fixedPointShift) / segmentZ + centerX;

            int worldRight = ((roadCenter + roadHalfWidth) << fixedPointShift) / segmentZ + centerX;

            // Rows run far to near, so y grows down the screen. A strip is drawn only below the
            // previous row and uses the previous row's edges, so nearer strips cover farther ones.
            // Example: depth 1000 gives y = 128 + centerY and depth 14930 gives y = 8 + centerY.
            if(row > 0 && segmentDepth > prevDepth)
            {
                // The finish row is filled lighter, and gets edge sprites only within the host's
                // marker range of the nearest rows.
                if(row == finishLineIndex)
                {
                    g.setColor(120, 120, 120);

                    g.fillRect(prevLeft, prevDepth, prevRight - prevLeft, segmentDepth - prevDepth);

                    if(row >= (visibleSegments - gameHost.getMarkerRange()))
                    {
                        g.drawImage(trackSprites[roadSpriteBase + roadScale], prevLeft, prevDepth, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(trackSprites[roadSpriteBase + roadScale], prevRight, prevDepth, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                else
                {
                    // Alternate rows swap between lighter and darker edge sprites and road shades.
                    if(flag)
                    {
                        g.setColor(50, 50, 50);

                        g.fillRect(prevLeft, prevDepth, prevRight - prevLeft, segmentDepth - prevDepth);

                        g.drawImage(trackSprites[roadSpriteBase + roadScale], prevLeft, prevDepth, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(trackSprites[roadSpriteBase + roadScale], prevRight, prevDepth, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        g.setColor(70, 70, 70);

                        g.fillRect(prevLeft, prevDepth, prevRight - prevLeft, segmentDepth - prevDepth);

                        g.drawImage(trackSprites[roadDarkSpriteBase + roadScale], prevLeft, prevDepth, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(trackSprites[roadDarkSpriteBase + roadScale], prevRight, prevDepth, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }

            // Keeps this row's edges for the strip drawn below it.
            prevDepth = segmentDepth;
            prevLeft = worldLeft;
            prevRight = worldRight;
            flag = !flag;

            // Reads the scenery slot of this row's block. Negative block numbers wrap correctly
            // through & 31.
            int pos = nextSegment;
            nextSegment -= 1;

            pos = (pos & 31) * 2;
            int sceneryType = sceneryQueue[pos];

            // Scenery x is projected like the road edges but offset from the curved centre, and
            // the sprite's bottom sits on the row's y.
            if (sceneryType == 1)
            {
                pos++;
                int sceneryOffset = sceneryQueue[pos];
                int sceneryX = ((roadCenter + sceneryOffset) << fixedPointShift) / segmentZ + centerX;
                g.drawImage(trackSprites[sceneryLeftSprite + sceneryScale], sceneryX, segmentDepth, Graphics.HCENTER | Graphics.BOTTOM);
                continue;
            }

            if (sceneryType == 2)
            {
                pos++;
                int sceneryOffset = sceneryQueue[pos];
                int sceneryX = ((roadCenter + sceneryOffset) << fixedPointShift) / segmentZ + centerX;
                g.drawImage(trackSprites[sceneryRightSprite + sceneryScale], sceneryX, segmentDepth, Graphics.HCENTER | Graphics.BOTTOM);
                continue;
            }

            if (sceneryType == 3)
            {
                pos++;
                int sceneryOffset = sceneryQueue[pos];
                int sceneryX = ((roadCenter + sceneryOffset) << fixedPointShift) / segmentZ + centerX;
                g.drawImage(trackSprites[billboardSpriteBase + sceneryScale], sceneryX, segmentDepth, Graphics.HCENTER | Graphics.BOTTOM);
                continue;
            }

            // Type 5 is the start flag, animated by flagFrame instead of sized by depth.
            if (sceneryType == 5)
            {
                pos++;
                int sceneryOffset = sceneryQueue[pos];
                int sceneryX = ((roadCenter + sceneryOffset) << fixedPointShift) / segmentZ + centerX;
                g.drawImage(trackSprites[flagSpriteBase + flagFrame], sceneryX, segmentDepth, Graphics.HCENTER | Graphics.BOTTOM);

                continue;
            }
        }
    }

    // draws opponents, the player car and skid effects
    private void drawObjects(Graphics g)
    {
        // step is in the same units as objectZ, so objectZ - step is an opponent's distance ahead
        // in table rows.
        int objectCount = objectZ.length;
        int step = distance >> 2;
        // With default sizes, opponents are drawn only within the 200 rows of farSegments, and the
        // nearest 30 rows form the contact zone.
        int maxDepth = visibleSegments * segmentsPerBlock;
        int maxDepthOffset = segmentsPerBlock * 3;

        if (raceState == stateRacing || raceState == stateCoasting)
        {
            // Opponents only move, collide and respawn while racing or coasting. The player car
            // below is drawn in every state.
            if (animCounter++ > 2)
            {
                animCounter = 0;
                if (objectScrollRate < 8)
                {
                    objectScrollRate++;
                }
            }

            int curveSpeed = objectScrollRate;

            // Sharp bends override the ramped rate: a slope beyond ±100 sets it to 6, and one
            // beyond ±50 sets it to 7.
            if (curveSlope > 100 || curveSlope < -100)
            {
                curveSpeed = 6;
            }
            else if (curveSlope > 50 || curveSlope < -50)
            {
                curveSpeed = 7;
            }

            for (int i = 0; i < objectCount; i++)
            {
                //depth of the opponent relative to the player
                int objectPosition = objectZ[i] - step;
                // objectPosition above was taken before this frame's move.
                objectZ[i] += curveSpeed;

                //draw opponent
                if (objectPosition > 0 && objectPosition < maxDepth)
                {
                    // Drift reverses once x goes past ±bumpLimit. The out-of-range x is still kept
                    // for this frame.
                    int newX = objectX[i];
                    int drift = objectDrift[i];
                    newX += drift;

                    if (newX < -bumpLimit || newX > bumpLimit)
                    {
                        objectDrift[i] = -drift;
                    }
                    objectX[i] = newX;

                    //collision range
                    if (objectPosition < maxDepthOffset)
                    {
                        // Sideways gap to the car. Within ±140 the hit only slows the car; from
                        // 160 to 300 on either side it also pushes the car 70 away. Gaps of 140 to
                        // 160 have no effect, and speeds of 24 or less are not reduced.
                        int diff = newX - lateralOffset;

                        if (diff > -140 && diff < 140)
                        {
                            if (speed > 32)
                            {
                                speed -= 4;
                            }
                            else if (speed > 24)
                            {
                                speed -= 2;
                            }
                        }
                        else if (diff > -300 && diff <= -160)
                        {
                            lateralOffset += 70;

                            if (speed > 32)
                            {
                                speed -= 4;
                            }
                            else if (speed > 24)
                            {
                                speed -= 2;
                            }
                        }
                        else if (diff >= 160 && diff < 300)
                        {
                            lateralOffset -= 70;

                            if (speed > 32)
                            {
                                speed -= 4;
                            }
                            else if (speed > 24)
                            {
                                speed -= 2;
                            }
                        }
                    }

                    // Uses the far table row for this distance. objectPosition is below maxDepth,
                    // so the index stays inside farSegments.
                    int index = objectPosition * 3;

                    int depth = farSegments[index++];

                    int curveOffset = (farSegments[index++] * curveSlope) >> 8;
                    int worldX = curveOffset + cameraX + newX;
                    int spriteCounter = farSegments[index];

                    // Same projection as drawRoad, with the opponent's x added to the curve and
                    // camera shift.
                    int screenY = (cameraHeight / depth) + centerY;
                    int screenX = ((worldX << fixedPointShift) / depth) + centerX;

                    g.drawImage(trackSprites[opponentSpriteBase + spriteCounter], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                }
                //passed opponent: respawn ahead, keeping the list sorted by depth
                else if(objectPosition < -200)
                {
                    // Once an opponent falls more than 200 rows behind, it reappears 300 to 427
                    // rows ahead of the car.
                    int newZ = step + 300 + (random.nextInt() & 127);
                    int oldX = objectX[i];
                    int oldDrift = objectDrift[i];
                    // Finds the first slot with a smaller objectZ and shifts the later entries
                    // down one, which drops the last slot (the rearmost opponent in descending
                    // order). It then writes the new depth with the old x and drift. If no smaller
                    // objectZ exists, nothing changes.
                    int slot = 0;
                    while(slot < objectCount)
                    {
                        if(newZ <= objectZ[slot])
                        {
                            slot++;
                            continue;
                        }
                        for(int k = (objectCount - 1); k > slot; k--)
                        {
                            objectZ[k] = objectZ[k - 1];
                            objectDrift[k] = objectDrift[k - 1];
                            objectX[k] = objectX[k - 1];
                        }

                        objectZ[slot] = newZ;
                        objectDrift[slot] = oldDrift;
                        objectX[slot] = oldX;
                        break;
                    }
                }
            }
        }

        // The player car is drawn after the opponents, so it covers them.
        g.drawImage(trackSprites[playerSpriteBase + steerDirection], centerX, carY, Graphics.HCENTER | Graphics.BOTTOM);

        if (skidMode == 1)
        {
            // wheelOffset switches between the two smoke sprites every two frames, and wheelLift
            // cycles 0..7 so the puff rises.
            int wheelOffset = (wheelFrame >> 1) & 1;
            int wheelLift = wheelFrame++ & 7;

            // Smoke goes 6 pixels left of centre when the car sprite is 1, and to the right
            // otherwise.
            if (steerDirection == 1)
            {
                g.drawImage(trackSprites[wheelSpriteBase + wheelOffset], centerX - 6, screenHeight - wheelLift, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                g.drawImage(trackSprites[wheelSpriteBase + wheelOffset], centerX + 6, screenHeight - wheelLift, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if (skidMode == 2)
        {
            int wheelOffset = (wheelFrame >> 1) & 1;
            int wheelY = screenHeight - (wheelFrame++ & 7);

            if (steerDirection == 0)
            {
                g.drawImage(trackSprites[wheelSpriteBase + wheelOffset], centerX, wheelY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(trackSprites[wheelSpriteBase + 1 - wheelOffset], centerX - 28, wheelY, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                g.drawImage(trackSprites[wheelSpriteBase + wheelOffset], centerX, wheelY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(trackSprites[wheelSpriteBase + 1 - wheelOffset], centerX + 28, wheelY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public void onPaint(Graphics g)
    {
        // Copies the buffer only after a simulated frame. Throttled onUpdate calls leave
        // frameReady false, so nothing is drawn for them.
        if(frameReady)
        {
            g.drawImage(frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    // check whether race is active
    public boolean isRaceActive()
    {
        // False from stateEnded until the next start.
        return raceActive;
    }

    // check whether race is finished
    public boolean isFinished()
    {
        // True only after the result has been decided and any highscore screen has finished.
        return raceState == stateEnded;
    }

    /******************************************/
    /* AUXILIARY FUNCTIONS
    /******************************************/


    private void buildCrcTable()
    {
        // Standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG chunks require.
        // Each entry is byte n run through eight bit steps.
        crcTable = new int[256];
        int ncrc;

        for(int n = 0; n < 256; n++)
        {
            ncrc = n;
            for(int k = 0; k < 8; k++)
            {
                if( (ncrc & 1) == 1 )
                {
                    // The unsigned shift stops the sign bit from spreading into the value.
                    ncrc = 0xEDB88320 ^ (ncrc >>> 1);
                }
                else
                {
                    ncrc = ncrc >>> 1;
                }
            }
            crcTable[n] = ncrc;
        }
    }

    private int computeCrc(byte[] buf, int offset, int len)
    {
        // Starts with all bits set and inverts the result at the end, as CRC-32 specifies, over
        // len bytes from offset.
        int c = 0xFFFFFFFF;
        while(len-- > 0)
        {
            // & 0xFF removes the sign extension from the byte before the table lookup.
            c = crcTable[(c ^ (buf[offset++] & 0xFF)) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }


    // builds a PNG in memory for each image of a sprite pack
    private Image[] loadSprites(String file)
    {
        DataInputStream dis = null;
        try
        {
            if(crcTable == null)
            {
                buildCrcTable();
            }

            // getResourceAsStream yields null for a missing file. The read that follows then
            // throws, the catch below handles it, and null is returned.
            dis = new DataInputStream(getClass().getResourceAsStream(file));

            // read palette
            short paletteLength   = dis.readShort();
            // The palette bytes are copied unchanged into the palette chunk of every image in the
            // pack.
            byte[] palette        = new byte[paletteLength];
            for(int i=0; i<paletteLength; i++)
            {
                palette[i] = dis.readByte();
            }

            // read alpha
            short alphaLength   = dis.readShort();
            // Alpha bytes per palette entry, copied unchanged into the transparency chunk.
            byte[] alpha        = new byte[alphaLength];
            for(int i=0; i<alphaLength; i++)
            {
                alpha[i] = dis.readByte();
            }

            // read number of images
            int numOfImages = (dis.readByte())&0xFF;

            // Create PNG for each image
            Image[] images = new Image[numOfImages];
            // Each image reuses the same palette and alpha data but gets its own buffer and PNG.
            for(int i=0; i<numOfImages; i++)
            {
                // read header
                short imgWidth = dis.readShort();
                // Width is a signed 16-bit value, height an unsigned byte (0..255) and data length
                // an unsigned 16-bit value.
                int imgHeight = (dis.readByte())&0xFF;
                int imgLength = (dis.readShort())&0xFFFF;

                // prepare PNG buffer size (png signature + header chunk + (len type data crc) for each chunk)
                pngBuffer = new byte[33 + (8+paletteLength+4) + (8+alphaLength+4) + (8+imgLength+4) + 12];

                // write png signature
                pngOffset = 8;
                // Writes the PNG signature, which occupies the first 8 bytes. The buffer size
                // counts it plus the 25-byte header chunk as 33. Example: palette 48, alpha 16 and
                // image 500 give 33 + 60 + 28 + 512 + 12 = 645 bytes.
                writeInt(pngBuffer, 0, 0x89504e47);
                writeInt(pngBuffer, 4, 0x0d0a1a0a);

                // header
                writeInt(headerData, 0, imgWidth);
                // headerData is shared, so width and height are rewritten for every image.
                writeInt(headerData, 4, imgHeight);
                writeChunk(headerChunkType, headerData);

                // palette
                writeChunk(dataChunkType, palette);

                // trns
                writeChunk(paletteChunkType, alpha);

                // image
                byte[] imagebytes = new byte[imgLength];
                // Pixel bytes go into the data chunk unchanged, so the pack must store them in
                // PNG's zlib-compressed scanline form.
                for(int j=0; j<imgLength; j++)
                {
                    imagebytes[j] = dis.readByte();
                }
                // The chunk order is header, palette, transparency, image data and end, matching
                // the buffer size computed above.
                writeChunk(pixelChunkType, imagebytes);

                // end
                writeChunk(endChunkType, null);

                // write to output png buffer
                images[i] = Image.createImage(pngBuffer, 0, pngBuffer.length);
            }
            return images;
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource or a malformed pack, yields null.
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (dis != null)
            {
                // Errors while closing the stream are ignored.
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void writeChunk(int chunkType, byte[] data)
    {
        // Chunk layout is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. null data
        // writes an empty chunk, as used for the end chunk.
        int length = 0;

        if(data != null)
        {
            length = data.length;
        }
        writeInt(pngBuffer, pngOffset, length);
        pngOffset += 4;

        // The CRC starts at the type field and leaves out the length field, as PNG requires.
        int crcOffset = pngOffset;

        writeInt(pngBuffer, pngOffset, chunkType);
        pngOffset += 4;
        for(int i=0; i<length;i++)
        {
            pngBuffer[pngOffset++] = data[i];
        }

        // Write CRC
        int crc = computeCrc(pngBuffer, crcOffset, length + 4);
        // The CRC covers the type plus the data, hence length + 4 bytes.
        writeInt(pngBuffer, pngOffset, crc);
        pngOffset += 4;
    }

    private void writeInt(byte[] buffer, int offset, int value)
    {
        // Writes big-endian, so 0x12345678 stores bytes 12 34 56 78 at offset through offset + 3.
        // The unsigned shifts keep negative values such as CRCs from filling with sign bits.
        buffer[offset + 3] = (byte)(value & 0xFF);
        value >>>= 8;
        buffer[offset + 2] = (byte)(value & 0xFF);
        value >>>= 8;
        buffer[offset + 1] = (byte)(value & 0xFF);
        value >>>= 8;
        buffer[offset + 0] = (byte)(value & 0xFF);
    }
}
