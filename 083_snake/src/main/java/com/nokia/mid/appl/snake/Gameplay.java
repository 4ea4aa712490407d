/*
 * Runs one snake game on a 128x160 canvas whose playfield is 21 columns by 23 rows of 6-pixel
 * cells (126x138 pixels) that wrap at every edge. The constructor builds a fresh, restored or
 * scripted demo game, and drawBoard renders the static walls into GameCanvas.screenBuffer; the
 * owner then calls update once per frame and paint to show the result. The snake is stored only as
 * direction bytes in cells, tail first, and every segment position is rebuilt by walking back from
 * headX/headY. grid is shared by all methods: its low four bits hold wall tiles, bit 16 marks body
 * cells for the length of one update, and bit 32 marks collectible dots. saveState and
 * restoreState must write and read the same field sequence.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in instance fields except the level layouts, the pixel capture buffer, the demo
 * tables and the two static flags set from outside; loadSprites must have filled levelData before
 * any game that uses a level layout is built.
 */
public final class Gameplay {
    /**
     * Each byte's low four bits are the step taken when that segment became the head: 1 up, 2
     * left, 4 down, 8 right. Bit 16 is set on the previous head byte when the snake grows, and the
     * 0x60 bits hold the turn flag (32 or 64) used to pick sprites. Index length is also written
     * as scratch during a move, so length must stay below 512.
     */
    private byte[] cells;       // Snake segment directions, tail first
    /**
     * The head byte is cells[length - 1]; a new level starts at 6 segments and demo -3 uses 10.
     */
    private int length;         // Current snake length

    /**
     * slowTick, midTick, frame and fastTick each count up and wrap modulo tickLimitB, tickLimitC,
     * tickLimitA and tickLimitD; a counter at 0 gates movement (slowTick), extra-food roaming
     * (midTick), pickups (fastTick) and the goal check (frame), and even frame values drive the
     * half-rate timers.
     */
    private int slowTick;
    private int midTick;
    // Timing
    private int frame;
    private int fastTick;

    // Random number generator
    private Random random;

    // Level data
    private static byte[][] levelData = null;
    /**
     * 24x24 pixels in 4444 ARGB, read and written with offset 1 and scan length 24; paint captures
     * the screen under the head's dirty rectangle here and puts it back on the next incremental
     * paint.
     */
    private static short[] pixelBuffer = new short[576];

    // Dirty rect for partial redraw
    private int dirtyX, dirtyY, dirtyWidth, dirtyHeight;

    // Grid cell of each segment, rebuilt every update
    private int[] segmentCellX = new int[512];
    /**
     * Cell coordinates of each segment, recorded while update sets grid bit 16, so exactly those
     * cells get the bit cleared at the end of update.
     */
    private int[] segmentCellY = new int[512];

    // Score and input state
    public int score;
    /**
     * Direction bits 1/2/4/8 from the arrow key slots plus 32 or 64 for relative turns; opposite
     * bits cancel as keys arrive, and the value is consumed on the next movement tick.
     */
    private byte pendingTurn;       // Accumulated key input bits
    /**
     * Turn to apply on the next move: the player's resolved input, the demo script's action, or 0
     * in a demo between actions; paint's key hint also reads it.
     */
    private byte turnCommand;   // Deferred turn for next tick
    /**
     * Direction of the last move; it starts as 40, which carries the rightward bit 8 plus the turn
     * flag 32, and each move stores only the low four bits.
     */
    private byte heading;          // Current heading bits
    /**
     * 0 idle, -1 requested (key slot 4 or demo action 64), set to 1 on the next move and
     * decremented on the following movement tick, so it stays positive for one move interval.
     * While positive, pickups also match the two cells ahead of the head and paint draws menuImage
     * there.
     */
    private byte extraTimer;
    /**
     * Pixel positions one (X1/Y1) and two (X2/Y2) cells ahead of the head, set by update on each
     * move; paint overwrites sideX1/sideY1 with the wrapped cell in front of the head it draws.
     */
    private int sideX1, sideX2, sideY1, sideY2;
    /**
     * Rotation and top-left of the menuImage sprite drawn ahead of the head while extraTimer is
     * positive; the next incremental paint erases that area when redrawHead is set.
     */
    private int spriteAngle, spriteX, spriteY;
    private boolean redrawHead;
    /**
     * Offset of that sprite from the cell in front, chosen per heading.
     */
    private byte spriteOffsetX, spriteOffsetY;
    /**
     * When set, the next incremental paint restores an 8x8 area at flashX/flashY; used after food,
     * a dot or the relocated food leaves a cell.
     */
    private boolean flashPending;
    private int flashX, flashY;
    /**
     * Multiples of 6; after wrapping they lie in 0..120 and 0..132. The wrap tests run the <= 0
     * check before the >= limit check, so 0 goes to 126 and straight back to 0, while -6 becomes
     * 120 and 126 becomes 0.
     */
    private int headX, headY;        // Head X/Y pixel coords
    /**
     * Positions of the tail and second segment found by the previous paint; the next incremental
     * paint restores those 6x6 cells from the board buffer before drawing the snake again.
     */
    private int tailDrawX, tailDrawY, neckX, neckY;
    /**
     * Top-left grid cell of the 3x3 wall shape placed by item 4, kept so clearItem can restore the
     * level cells there.
     */
    private int spawnCol, spawnRow;  // Item overlay spawn position
    /**
     * Set by item 10; in challenge mode paint then fills the playfield and every erased area with
     * black instead of copying the board buffer.
     */
    private boolean invertScreen;
    /**
     * Each byte is a frame count; for example 0x0202020F flips the screen after 15 frames and then
     * three more times two frames apart, so after four flips it is back to how the sequence began
     * before a new schedule starts.
     */
    private int effectTimerBits;     // packed 8-bit countdowns, lowest byte runs first

    // Level management / cycling
    public static byte defaultSprite = -1;         // Level index used outside challenge mode
    public static byte hasSavedGame = 0; // Nonzero starts in challenge mode
    public boolean challengeMode;            // Challenge mode enabled
    /**
     * Challenge level count starting at 1; resetLevel increments it to pick the next layout, and
     * update uses it in the goal threshold.
     */
    private int levelNumber;         // Current level index

    // Stage state machine (challenge)
    private int goalX, goalY;   // Level exit X/Y
    //mission phase: 0=normal, 1=show goal, 2=shrink
    private byte phase;
    /**
     * The goal appears once score exceeds this by level * 10 + levelNumber * 20.
     */
    private int scoreBase;  // Score at level start
    /**
     * Result of the last pickFreeCell call in pixels; the next call also avoids this cell's row
     * and column.
     */
    private int freeX, freeY;// Last free cell X/Y

    // Item system
    private byte itemType;          // Current item type index
    /**
     * Meaning depends on itemType: a fastTick countdown for types 1 to 4 and 10, remaining uses
     * for 5, 6, 7 and 9, and for 8 a signed grid index that first lays dots going up and then,
     * negated, clears them.
     */
    private int itemTimer;          // Item timer / blink counter
    /**
     * Four slots; type 0 means empty, 1 to 10 a pickup on the floor, and 15 asks paint to erase
     * its 8x8 area and then empty the slot. The timer counts down on even frames and sets type 15
     * at zero.
     */
    private int[][] bonusItems;      // Floor items: [slot][0]=type,[slot][1]=timer,[slot][2]=x,[slot][3]=y
    // Level cycling order
    private static final byte[] DIR_CYCLE = {-1, 0, 1, 2, 3, 4};

    /**
     * Row-major with index col + row * 21; copied from a level layout or zeroed, then edited in
     * place by items and by update's body marks.
     */
    private byte[] grid = null;// 21x23 level grid
    /**
     * Also indexes levelData in clearItem to restore the cells under a removed wall shape.
     */
    private int levelIndex = -1;    // -1=empty, 0-5=level
    /**
     * -1 hides the food (item 8 and several demos); otherwise the cell's top-left pixel, like
     * every position here.
     */
    private int foodX, foodY;       // Food X/Y pixel coords
    //countdown until the food moves
    private int bonusMoveTimer;

    // Extra food
    private int extraFoodTimer;        // -1=inactive, 0=expiring, >0=active
    /**
     * Sprite row 1 to 7 in spriteFrames_Snake; in challenge mode only types 3 and above roam and
     * are turned to match extraDir.
     */
    private int extraFoodType;
    private int extraFoodX, extraFoodY;
    /**
     * A single bit 1/2/4/8; when the next cell is blocked, shifting left two places and folding
     * values above 8 down by four reverses it: 1 to 4, 2 to 8, 4 to 16 to 1, 8 to 32 to 2.
     */
    private byte extraDir;          // Roaming heading
    /**
     * Position before the last roaming step, erased by paint in challenge mode.
     */
    private int prevExtraX, prevExtraY;
    /**
     * Alternates 0/1 for types 3 to 6 and cycles 0 to 3 for type 7.
     */
    private int extraFrame;          // Roaming animation frame

    // Game state
    private Snake owner;
    /**
     * Set to 40 on a collision; while positive, update only counts it down and paint blinks the
     * snake.
     */
    private int deathTimer;          // Death animation countdown
    /**
     * Makes the next move append a head byte instead of shifting, so the tail stays and length
     * grows by one.
     */
    private boolean growPending;       // Grow on next move
    /**
     * Makes the next paint copy the whole board buffer and redraw every segment; paint clears it
     * at the end.
     */
    private boolean redrawAll;       // Full redraw next paint
    /**
     * Asks the next incremental paint to erase the 8x8 extra food area.
     */
    private boolean redrawExtra;     // Extra food needs erase

    // Timing thresholds
    private int tickLimitA, tickLimitB, tickLimitC;
    /**
     * tickLimitB as it was before the current item, restored by clearItem for speed items 1 and 2.
     */
    private int savedTickLimit;
    /**
     * Modulus for fastTick; the speed items keep it equal to tickLimitB so pickups are checked at
     * the movement rate.
     */
    private int tickLimitD;
    /**
     * Set to level + 1, so each food at level 5 scores 6 outside demos.
     */
    private int scoreMultiplier = 1;  // Points per food

    // Demo mode flags
    private boolean demoMode;        // Demo/auto-play mode
    private boolean showKeyHint;        // Show controls overlay for demos
    /**
     * The negative constructor argument; -1 selects row 0 of levelScripts and levelParams, -8 row
     * 7.
     */
    private int mode;                // Demo script mode ID
    /**
     * A first delay, then action/delay pairs: action 1/2/4/8 turns, 16 ends the demo, 32 clears
     * the turn, 64 arms extraTimer. A delay of 0 or below pauses movement while it counts up.
     */
    private int[] modeScript;      // Mode-specific script data
    /**
     * Triples of column, row and extra food type: the first places the food, and each food eaten
     * moves on to later triples.
     */
    private int[] modeParams;      // Mode-specific parameters
    /**
     * Movement ticks until the next action; values of 0 or below count up without moving the
     * snake.
     */
    private int scriptDelay;         // Countdown before next script action
    /**
     * Index of the current delay in modeScript; each action advances it by two.
     */
    private int scriptIndex;         // Script position
    private boolean instantLose;        // Demo ends without advancing to the next screen
    /**
     * Set after a load attempt; update does nothing until any of the first ten key slots is
     * pressed.
     */
    private boolean restoring;// Waiting for user input to resume
    /**
     * One script per demo mode; for example {9, 4, 3, 2, 5, 4, 3, 8, 12, 16} waits 9 moves, turns
     * down, waits 3, turns left, waits 5, turns down, waits 3, turns right, and after 12 more
     * moves ends the demo.
     */
    private static int[][] levelScripts = {{9, 4, 3, 2, 5, 4, 3, 8, 12, 16}, {9, 4, -2, 32, 8, 2, -2, 32, 8, 1, -2, 32, 8, 8, -2, 32, 14, 16}, {5, 4, 3, 2, 1, 1, 2, 2, 12, 16}, {10, 4, 4, 2, 6, 4, 3, 8, 14, 16}, {10, 4, 4, 2, 6, 4, 3, 8, 14, 16}, {5, 4, 4, 16}, {2, 64, 2, 64, 14, 16}, {480, 16}};
    /**
     * Food placements per demo in cells; -1, -1 keeps the food off the board, and a third value of
     * 8 picks a random extra food type 1 to 7.
     */
    private static int[][] levelParams = {{12, 2, 0, 11, 5, 0, 10, 8, 0, -1, -1, 0}, {5, 5, 0, -1, -1, 0}, {-1, -1, 0}, {14, 4, 0, 8, 8, 3, 15, 9, 0, 8, 14, 0}, {12, 2, 0}, {12, 2, 0}, {12, 2, 0}, {12, 10, 8, -1, -1, 0}};
    /**
     * Nine 3x3 wall shapes, row-major, whose values item 4 writes straight into grid; 0 leaves a
     * cell open.
     */
    private byte[][] itemShapes = {{0, 0, 0, 4, 5, 6, 0, 0, 0}, {0, 1, 0, 0, 2, 0, 0, 3, 0}, {0, 0, 0, 0, 7, 6, 0, 3, 0}, {0, 1, 0, 4, 10, 0, 0, 0, 0}, {0, 1, 0, 4, 15, 6, 0, 3, 0}, {0, 4, 8, 0, 0, 2, 0, 4, 10}, {0, 1, 0, 0, 2, 0, 4, 12, 6}, {1, 0, 1, 9, 5, 10, 0, 0, 0}, {0, 7, 6, 0, 2, 0, 4, 10, 0}};

    /**
     * Reads six layouts of 483 bytes each, one per level, from the owner's resource 0. An
     * exception ends loading with no report, leaving entries not yet reached null, so any game
     * that indexes levelData needs this to have completed.
     */
    static void loadSprites(Snake snake) {
        try {
            Object object = null;
            InputStream in = snake.openResource(0);
            DataInputStream data = new DataInputStream(in);
            levelData = new byte[6][];
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = new byte[483];
                data.readFully(levelData[i], 0, levelData[i].length);
            }
            data.close();
        } catch (Exception e) {
        }
    }

    /**
     * Level mode 1 is not negative, so this constructor never builds a demo.
     */
    public Gameplay(Snake snake, boolean startNew) {
        this(snake, startNew, 1);
    }

    /**
     * levelMode below 0 selects a demo; otherwise startNew either deletes the save or loads it and
     * waits for a key. When nothing was loaded it sets up a 6-segment snake at (42, 60) heading
     * right, food at (24, 24), speed from the owner's level and the first or default layout, then
     * applies the demo overrides and copies the layout into grid.
     */
    public Gameplay(Snake snake, boolean startNew, int levelMode) {
        System.out.println(new StringBuffer().append("new Gameplay startNew=").append(startNew).append(" level=").append(levelMode).toString());
        owner = snake;
        // These arrays are allocated before restoreState runs because it reads straight into them.
        bonusItems = new int[4][4];
        cells = new byte[512];
        heading = 40;
        boolean restored = false;
        if (levelMode < 0) {
            demoMode = true;
        }
        // A nonzero static flag forces challenge mode; some demo modes below also turn it on.
        if (hasSavedGame != 0) {
            challengeMode = true;
        }
        grid = new byte[483];
        if (!demoMode) {
            // A new game discards any saved record; the exception from a missing store is ignored.
            if (startNew) {
                try {
                    RecordStore.deleteRecordStore("SNAKE");
                } catch (Exception e) {
                }
            } else {
                // restoring is set whether or not the load worked, so either way update waits for
                // a key press first.
                restored = restoreState();
                restoring = true;
            }
        }
        if (!restored) {
            length = 6;
            headX = 42;
            headY = 60;
            foodX = 24;
            foodY = 24;
            for (int i = 0; i < length; i++) {
                cells[i] = heading;
            }
            if (demoMode) {
                tickLimitD = tickLimitB = tickLimitC = tickLimitA = 2;
            } else {
                // Higher levels move sooner: level 8 gives a move every 2 frames, level 0 every
                // 10.
                int speed = 2 + (8 - owner.level);
                tickLimitD = tickLimitB = tickLimitC = tickLimitA = speed;
            }
            extraFoodTimer = -1;
            // Challenge mode starts at level 1 on DIR_CYCLE[0], the empty board, with a zero goal
            // baseline.
            if (challengeMode) {
                levelIndex = DIR_CYCLE[0];
                levelNumber = 1;
                scoreBase = 0;
            } else {
                levelIndex = defaultSprite;
            }
            scoreMultiplier = owner.level + 1;
        }
        random = new Random();
        // Demo values override the defaults set above.
        if (demoMode) {
            levelIndex = -1;
            showKeyHint = levelMode == -8;
            mode = levelMode;
            // Mode -1 maps to row 0 of both tables and -8 to row 7.
            modeScript = levelScripts[-levelMode - 1];
            modeParams = levelParams[-levelMode - 1];
            scriptIndex = 0;
            scriptDelay = modeScript[scriptIndex];
            // Cells are 6 pixels, so params {12, 2, ...} put the food at (72, 12).
            foodX = 6 * modeParams[0];
            foodY = 6 * modeParams[1];
            switch (levelMode) {
                // Extra food only: the normal food is hidden, and the first triple places extra
                // food of a random type 1 to 7 with 100 on its timer.
                case -8:
                    headX = 24;
                    headY = 60;
                    foodX = -1;
                    foodY = -1;
                    extraFoodX = 6 * modeParams[0];
                    extraFoodY = 6 * modeParams[1];
                    extraFoodTimer = 100;
                    extraFoodType = 1 + (Math.abs(random.nextInt()) % 7);
                    break;
                // Modes -7 to -5 turn challenge mode on; -6 also shows a goal at (54, 36), and -5
                // lays a random pickup at (84, 36) that expires after 50 even frames.
                case -7:
                    challengeMode = true;
                    headX = 36;
                    headY = 60;
                    foodX = -1;
                    foodY = -1;
                    break;
                case -6:
                    challengeMode = true;
                    headX = 36;
                    headY = 12;
                    foodX = -1;
                    foodY = -1;
                    phase = 1;
                    goalX = 54;
                    goalY = 36;
                    break;
                case -5:
                    challengeMode = true;
                    headX = 36;
                    headY = 12;
                    foodX = -1;
                    foodY = -1;
                    bonusItems[0][1] = 50;
                    bonusItems[0][0] = 1 + (Math.abs(random.nextInt()) % 10);
                    bonusItems[0][2] = 84;
                    bonusItems[0][3] = 36;
                    break;
                case -4:
                    headX = 36;
                    headY = 12;
                    break;
                // Uses layout 5 and a 10-segment snake, so every byte is refilled for the longer
                // body.
                case -3:
                    headX = 54;
                    headY = 42;
                    levelIndex = 5;
                    length = 10;
                    for (int i = 0; i < length; i++) {
                        cells[i] = heading;
                    }
                    break;
                // -2 shows the key hint like -8.
                case -2:
                    showKeyHint = true;
                    headX = 36;
                    headY = 12;
                    break;
                case -1:
                    headX = 36;
                    headY = 12;
                    break;
            }
        }
        // A restored game already read grid from the record, so the layout is copied only for
        // fresh games and demos.
        if (!restored) {
            for (int i = 0; i < 483; i++) {
                if (levelIndex == -1) {
                    grid[i] = 0;
                } else {
                    grid[i] = levelData[levelIndex][i];
                }
            }
        }
        // dirtyX -1 stops the first incremental paint from restoring a rectangle that was never
        // captured.
        redrawAll = true;
        dirtyX = -1;
        drawBoard();
    }

    /**
     * Starts the next challenge level once the shrink finishes: rebuilds the default snake and
     * food, clears pickups and the active item, records the score as the new baseline, picks the
     * layout from DIR_CYCLE and restores the level's base speed. phase must already be 0; update
     * sets it before calling.
     */
    private void resetLevel() {
        bonusItems = new int[4][4];
        itemTimer = itemType = 0;
        cells = new byte[512];
        heading = 40;
        length = 6;
        headX = 42;
        headY = 60;
        foodX = 24;
        foodY = 24;
        for (int i = 0; i < length; i++) {
            cells[i] = heading;
        }
        extraFoodTimer = -1;
        scoreBase = score;
        levelNumber++;
        levelIndex = DIR_CYCLE[(levelNumber - 1) % DIR_CYCLE.length];
        grid = new byte[483];
        if (levelIndex != -1) {
            for (int i = 0; i < 483; i++) {
                grid[i] = levelData[levelIndex][i];
            }
        }
        redrawAll = true;
        int speed = 2 + (8 - owner.level);
        tickLimitD = tickLimitB = tickLimitC = tickLimitA = speed;
        drawBoard();
    }

    /**
     * Renders the static board into GameCanvas.screenBuffer: a background fill, one tileIcons
     * image per grid cell whose low four bits are nonzero (value n uses icon n - 1), and the
     * status bar image along the bottom. paint copies from this buffer to restore whatever moving
     * sprites covered, so it must be redrawn whenever walls change.
     */
    private void drawBoard() {
        Graphics g;
        (g = GameCanvas.screenBuffer.getGraphics()).setColor(-1122885);
        g.fillRect(0, 0, 128, 160);
        // Walls are drawn for a level layout, and in challenge mode on the empty board too, since
        // item 4 can add a shape there.
        if (levelIndex != -1 || challengeMode) {
            for (int row = 0; row < 23; row++) {
                // Cell (col, row) is drawn at x = 1 + col * 6, y = row * 6, the same 1-pixel
                // horizontal offset used for every sprite.
                int gridOff = row * 21;
                int col = 0;
                while (col < 21) {
                    if ((grid[gridOff] & 0xF) != 0) {
                        g.drawImage(GameCanvas.tileIcons[(grid[gridOff] & 0xF) - 1], 1 + col * 6, 0 + row * 6, Graphics.TOP | Graphics.LEFT);
                    }
                    col++;
                    gridOff++;
                }
            }
        }
        // The status bar is left out of demos except -4 and -5, which also show the score in
        // paint.
        if (!demoMode || mode == -4 || mode == -5) {
            g.drawImage(GameCanvas.titleImage, 0, 160 - GameCanvas.titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame. After a full redraw request it copies the whole board; otherwise it only
     * restores what the previous frame changed: the pixels saved under the head, the look-ahead
     * sprite, flashed cells, expired pickups and extra food, and the old tail and neck cells. It
     * then draws food, dots, extra food, pickups and goal, rebuilds the visible segments from
     * headX/headY and the direction bytes, and finishes with the key hint and status numbers.
     */
    public final void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 128, 160);
        if (redrawAll) {
            // Inverted mode blacks out the playfield but keeps the status bar image.
            if (challengeMode && invertScreen) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160 - GameCanvas.titleImage.getHeight());
                g.drawImage(GameCanvas.titleImage, 0, 160 - GameCanvas.titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(GameCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // With item 8 active, a full redraw puts a dot sprite on every cell carrying bit 32.
            if (challengeMode && itemType == 8) {
                for (int row = 0; row < 23; row++) {
                    int gridOff = row * 21;
                    int col = 0;
                    while (col < 21) {
                        if ((grid[gridOff] & 32) != 0) {
                            dg.drawPixels(GameCanvas.spriteFrames_Snake[0][0], true, 0, 8, col * 6 + 1 - 1, row * 6 - 1, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                        col++;
                        gridOff++;
                    }
                }
            }
        } else {
            // Puts back the pixels captured under last frame's head: first the background colour,
            // then the saved pixels drawn with transparency, so zeroed ones leave that colour
            // showing.
            if (dirtyX > -1) {
                g.setColor(-1122885);
                g.fillRect(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
                dg.drawPixels(pixelBuffer, true, 1, 24, dirtyX, dirtyY, dirtyWidth, dirtyHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // The look-ahead sprite covers 11x7 when horizontal (0 or 180 degrees) and 7x11 when
            // vertical, offset 2 pixels on its narrow side.
            if (redrawHead) {
                if (spriteAngle == 180 || spriteAngle == 0) {
                    paintClippedRect(g, spriteX, spriteY + 2, 11, 7);
                } else {
                    paintClippedRect(g, spriteX + 2, spriteY, 7, 11);
                }
                redrawHead = false;
            }
            if (flashPending) {
                paintClippedRect(g, flashX + 1 - 1, flashY - 1, 8, 8);
                flashPending = false;
            }
            if (challengeMode) {
                // Slots marked 15 by update are erased here and only then emptied, so pickFreeCell
                // keeps avoiding them until the erase has been drawn.
                for (int i = 0; i < bonusItems.length; i++) {
                    if (bonusItems[i][0] == 15) {
                        paintClippedRect(g, bonusItems[i][2] + 1 - 1, bonusItems[i][3] - 1, 8, 8);
                        bonusItems[i][0] = 0;
                        bonusItems[i][1] = 0;
                    }
                }
            }
            if (redrawExtra) {
                paintClippedRect(g, extraFoodX + 1 - 1, extraFoodY - 1, 8, 8);
                redrawExtra = false;
            }
            // The previous tail cell may now be empty and the previous neck cell is drawn again
            // below, so both are restored from the board first.
            paintClippedRect(g, tailDrawX + 1, tailDrawY, 6, 6);
            paintClippedRect(g, neckX + 1, neckY, 6, 6);
        }
        // Playfield clip, x 1 to 126 and y 0 to 137, so sprites past an edge are cut rather than
        // drawn over the status bar.
        g.setClip(1, 0, 126, 138);
        // Sprites are 8x8 and drawn one pixel up and left of the 6x6 cell; the + 1 - 1 on x
        // cancels the board's 1-pixel offset.
        if (foodX > -1 && foodY > -1 && itemType != 8) {
            dg.drawPixels(GameCanvas.spriteFrames_Snake[0][0], true, 0, 8, foodX + 1 - 1, foodY - 1, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // itemTimer is a grid index during item 8: a positive value draws the dot just laid there,
        // and a negative value erases cell -itemTimer if it still holds a dot. Example: itemTimer
        // -43 gives column 1, row 2.
        if (challengeMode && itemType == 8 && itemTimer != 0) {
            int cellCol = (itemTimer < 0 ? -itemTimer : itemTimer) % 21;
            int cellRow = (itemTimer < 0 ? -itemTimer : itemTimer) / 21;
            if (itemTimer >= 0 && itemTimer < 483 && (grid[cellCol + cellRow * 21] & 32) != 0) {
                dg.drawPixels(GameCanvas.spriteFrames_Snake[0][0], true, 0, 8, cellCol * 6 + 1 - 1, cellRow * 6 - 1, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (itemTimer < 0 && itemTimer > -483 && (grid[cellCol + cellRow * 21] & 32) != 0) {
                paintClippedRect(g, cellCol * 6 + 1, cellRow * 6, 6, 6);
            }
        }
        // In challenge mode the extra food moves, so its previous cell is restored first. Types
        // above 2 are turned by extraDir: 1 uses rotation 270, 4 uses 90, 2 uses DirectGraphics'
        // horizontal flip 0x2000, and 8 draws the sprite as stored.
        if (extraFoodTimer > 0) {
            int rotTest = 0;
            if (challengeMode) {
                paintClippedRect(g, prevExtraX + 1 - 1, prevExtraY - 1, 8, 8);
                if (extraFoodType > 2) {
                    if (extraDir == 1) {
                        rotTest = 270;
                    } else if (extraDir == 4) {
                        rotTest = 90;
                    } else if (extraDir == 2) {
                        rotTest = 0x2000;
                    }
                }
            }
            dg.drawPixels(GameCanvas.spriteFrames_Snake[extraFoodType][extraFrame], true, 0, 8, extraFoodX + 1 - 1, extraFoodY - 1, 8, 8, rotTest, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // Every pickup type shares the stageB sprite; slots at 0 or 15 are skipped.
        if (challengeMode) {
            for (int i = 0; i < bonusItems.length; i++) {
                if (bonusItems[i][0] != 0 && bonusItems[i][0] != 15) {
                    dg.drawPixels(GameCanvas.stageB, true, 0, 8, bonusItems[i][2] + 1 - 1, bonusItems[i][3] - 1, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }
        }
        // The goal sprite is 10x10 and drawn two pixels up and left of its cell, both while the
        // goal is shown and while the snake shrinks into it.
        if (challengeMode && (phase == 1 || phase == 2)) {
            dg.drawPixels(GameCanvas.stageA, true, 0, 10, goalX + 1 - 2, goalY - 2, 10, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        int draw_x = headX;
        int draw_y = headY;
        int drawn_fw2 = 0;
        int drawn_fx = 0;
        int drawn_fx2 = 0;
        int drawn_fy = 0;
        int sprSrc = 0;
        // While dying the snake is hidden whenever deathTimer / 4 is odd: 40 draws it, 36 to 39
        // hide it, 32 to 35 draw it again.
        if ((deathTimer / 4) % 2 == 0) {
            int prevSpr = 2;
            for (int seg = length - 1; seg >= 0; seg--) {
                // Incremental frames redraw only the three segments nearest the head and the two
                // nearest the tail; the middle of the body stays on screen from earlier frames.
                if (seg >= length - 3 || seg <= 1 || redrawAll) {
                    int sprite = 0;
                    int drawn_fw = 0;
                    int drawPad = 6;
                    // Straight body tile from the segment's own direction; the corner, tail and
                    // head rules below may replace it.
                    switch (cells[seg] & 0xF) {
                        case 1:
                            prevSpr = 2;
                            break;
                        case 2:
                            prevSpr = 1;
                            break;
                        case 4:
                            prevSpr = 5;
                            break;
                        case 8:
                            prevSpr = 0;
                            break;
                    }
                    // For the head, hx/hy is the wrapped cell in front; if food, live extra food
                    // or (under item 8) a dot is there, an 11x11 tile from 36 to 41 is used,
                    // otherwise a 9x9 tile from 30 to 35. sprite and drawn_fw shift the larger
                    // tile left and up from the cell, and vertical heads choose between two tiles
                    // by the 32 flag.
                    if (seg == length - 1) {
                        int hx = headX;
                        int hy = headY;
                        switch (heading) {
                            case 1:
                                hy -= 6;
                                break;
                            case 2:
                                hx -= 6;
                                break;
                            case 4:
                                hy += 6;
                                break;
                            case 8:
                                hx += 6;
                                break;
                        }
                        // redrawHead is set here only when the cell in front wraps across an edge,
                        // and the check just below clears it again when extraTimer is not
                        // positive, so the wrapped look-ahead sprite gets its own erase on the
                        // next incremental paint.
                        if (hy <= 0) {
                            hy += 138;
                            redrawHead = true;
                        }
                        if (hy >= 138) {
                            hy -= 138;
                            redrawHead = true;
                        }
                        if (hx <= 0) {
                            hx += 126;
                            redrawHead = true;
                        }
                        if (hx >= 126) {
                            hx -= 126;
                            redrawHead = true;
                        }
                        sideX1 = hx;
                        sideY1 = hy;
                        if (extraTimer <= 0) {
                            redrawHead = false;
                        }
                        // Grid cell of the cell in front, for the item 8 dot test.
                        int chkX = hx / 6 % 21;
                        int chkY = hy / 6 % 23;
                        if (hx == foodX && hy == foodY || extraFoodTimer > 0 && hx == extraFoodX && hy == extraFoodY || challengeMode && itemType == 8 && (grid[chkX + chkY * 21] & 0x20) != 0) {
                            drawPad = 11;
                            switch (cells[seg] & 0xF) {
                                case 1:
                                    if ((cells[seg] & 0x60) == 32) {
                                        prevSpr = 38;
                                        sprite = -4;
                                        drawn_fw = -5;
                                        break;
                                    } else {
                                        prevSpr = 39;
                                        sprite = -1;
                                        drawn_fw = -5;
                                        break;
                                    }
                                case 2:
                                    prevSpr = 37;
                                    sprite = -5;
                                    drawn_fw = -2;
                                    break;
                                case 4:
                                    if ((cells[seg] & 0x60) == 32) {
                                        prevSpr = 41;
                                        sprite = -1;
                                        drawn_fw = 0;
                                        break;
                                    } else {
                                        prevSpr = 40;
                                        sprite = -4;
                                        drawn_fw = 0;
                                        break;
                                    }
                                case 8:
                                    prevSpr = 36;
                                    sprite = 0;
                                    drawn_fw = -2;
                                    break;
                            }
                        } else {
                            drawPad = 9;
                            switch (cells[seg] & 0xF) {
                                case 1:
                                    if ((cells[seg] & 0x60) == 32) {
                                        prevSpr = 32;
                                        sprite = -3;
                                        drawn_fw = -3;
                                        break;
                                    } else {
                                        prevSpr = 33;
                                        sprite = 0;
                                        drawn_fw = -3;
                                        break;
                                    }
                                case 2:
                                    prevSpr = 31;
                                    sprite = -3;
                                    drawn_fw = -1;
                                    break;
                                case 4:
                                    if ((cells[seg] & 0x60) == 32) {
                                        prevSpr = 35;
                                        sprite = 0;
                                        drawn_fw = 0;
                                        break;
                                    } else {
                                        prevSpr = 34;
                                        sprite = -3;
                                        drawn_fw = 0;
                                        break;
                                    }
                                case 8:
                                    prevSpr = 30;
                                    sprite = 0;
                                    drawn_fw = -1;
                                    break;
                            }
                        }
                    }
                    int sprPrev = 0;
                    // Body segments pick a corner tile from the OR of their own direction and the
                    // next one toward the head: 3 is up with left, 6 left with down, 9 up with
                    // right, 12 down with right, and curDir tells which way the turn went.
                    // Example: cells[seg] 1 and cells[seg + 1] 8 give 9 with curDir 8, tile 6.
                    if (seg > 0) {
                        // The second segment's position is kept so the next incremental paint can
                        // restore it.
                        if (seg == 1) {
                            neckX = draw_x;
                            neckY = draw_y;
                        }
                        int turnCode = (cells[seg] | cells[seg + 1]) & 0xF;
                        int curDir = cells[seg + 1] & 0xF;
                        switch (turnCode) {
                            case 3:
                                if (curDir != 2) {
                                    prevSpr = 8;
                                    break;
                                } else {
                                    prevSpr = 7;
                                    break;
                                }
                            case 6:
                                if (curDir == 2) {
                                    prevSpr = 9;
                                    break;
                                } else {
                                    prevSpr = 6;
                                    break;
                                }
                            case 9:
                                if (curDir == 8) {
                                    prevSpr = 6;
                                    break;
                                } else {
                                    prevSpr = 9;
                                    break;
                                }
                            case 12:
                                if (curDir == 8) {
                                    prevSpr = 8;
                                    break;
                                } else {
                                    prevSpr = 7;
                                    break;
                                }
                        }
                    } else {
                        tailDrawX = draw_x;
                        tailDrawY = draw_y;
                        switch (cells[1] & 0xF) {
                            case 1:
                                prevSpr = 26;
                                break;
                            case 2:
                                prevSpr = 25;
                                break;
                            case 4:
                                prevSpr = 29;
                                break;
                            case 8:
                                prevSpr = 24;
                                break;
                        }
                    }
                    // Bit 16, set where the snake grew, switches straight and corner tiles to
                    // their alternates 12 to 21.
                    if ((cells[seg] & 0x10) != 0) {
                        switch (prevSpr) {
                            case 0:
                                prevSpr = 12;
                                break;
                            case 1:
                                prevSpr = 13;
                                break;
                            case 2:
                                prevSpr = 14;
                                break;
                            case 5:
                                prevSpr = 17;
                                break;
                            case 6:
                                prevSpr = 18;
                                break;
                            case 7:
                                prevSpr = 19;
                                break;
                            case 8:
                                prevSpr = 20;
                                break;
                            case 9:
                                prevSpr = 21;
                                break;
                        }
                    }
                    // A turn flag of 64 moves the chosen tile to another variant; tiles without a
                    // variant are left as they are.
                    if ((cells[seg] & 0x60) == 64) {
                        switch (prevSpr) {
                            case 2:
                                prevSpr = 3;
                                break;
                            case 5:
                                prevSpr = 4;
                                break;
                            case 6:
                                prevSpr = 10;
                                break;
                            case 7:
                                prevSpr = 11;
                                break;
                            case 14:
                                prevSpr = 15;
                                break;
                            case 17:
                                prevSpr = 16;
                                break;
                            case 18:
                                prevSpr = 22;
                                break;
                            case 19:
                                prevSpr = 23;
                                break;
                            case 26:
                                prevSpr = 27;
                                break;
                            case 29:
                                prevSpr = 28;
                                break;
                        }
                    }
                    // adjY is the top of the tile; it goes negative only for head tiles near row
                    // 0, which are then drawn cut at the top.
                    int adjY = draw_y + drawn_fw;
                    // Before the head tile is drawn, the 12x10 rectangle around it is trimmed to
                    // the tile's shape, widened for large tiles and the look-ahead sprite, wrapped
                    // or clipped to the playfield, and the pixels on screen there are saved. Food
                    // and other sprites are already drawn by then, so the next incremental paint
                    // restores them along with the background.
                    if (seg == length - 1) {
                        dirtyX = draw_x + 1 + sprite - 1;
                        dirtyY = adjY >= 0 ? adjY : 0;
                        dirtyWidth = 12;
                        dirtyHeight = adjY >= 0 ? 10 : adjY + 10;
                        switch (heading) {
                            case 1:
                                if ((cells[seg] & 0x60) == 32) {
                                    dirtyX += 3;
                                }
                                dirtyWidth -= 5;
                                break;
                            case 2:
                            case 8:
                                dirtyHeight -= 3;
                                break;
                            case 4:
                                if ((cells[seg] & 0x60) != 32) {
                                    dirtyX += 3;
                                }
                                dirtyWidth -= 5;
                                break;
                        }
                        switch (prevSpr) {
                            case 36:
                            case 37:
                                dirtyY++;
                                dirtyHeight += 2;
                                break;
                            case 38:
                            case 39:
                                dirtyY--;
                                // falls through
                            case 40:
                            case 41:
                                dirtyX--;
                                dirtyWidth += 3;
                                dirtyHeight++;
                                break;
                        }
                        if (extraTimer > 0) {
                            switch (heading) {
                                case 1:
                                    spriteAngle = 90;
                                    spriteOffsetX = -1;
                                    spriteOffsetY = -7;
                                    dirtyY -= 10;
                                    dirtyHeight += 10;
                                    dirtyWidth++;
                                    if ((cells[seg] & 0x60) != 32) {
                                        spriteOffsetX--;
                                    }
                                    break;
                                case 2:
                                    spriteAngle = 180;
                                    spriteOffsetX = -6;
                                    spriteOffsetY = -2;
                                    dirtyX -= 9;
                                    dirtyWidth += 9;
                                    dirtyHeight++;
                                    break;
                                case 4:
                                    spriteAngle = 270;
                                    spriteOffsetX = -2;
                                    spriteOffsetY = 1;
                                    dirtyHeight += 8;
                                    dirtyWidth++;
                                    if ((cells[seg] & 0x60) != 32) {
                                        spriteOffsetX++;
                                    }
                                    break;
                                case 8:
                                    spriteAngle = 0;
                                    spriteOffsetX = 3;
                                    spriteOffsetY = -2;
                                    dirtyWidth += 8;
                                    dirtyHeight++;
                                    break;
                            }
                        }
                        // A rectangle more than 12 pixels off the top wraps to the bottom; a
                        // smaller overhang is cut instead. Example: dirtyY -3 with height 10
                        // becomes y 0, height 7. The x axis works the same way.
                        if (dirtyY <= -13) {
                            dirtyY += 138;
                        } else if (dirtyY < 0) {
                            dirtyHeight += dirtyY;
                            dirtyY = 0;
                        }
                        if (dirtyY >= 138) {
                            dirtyY -= 138;
                        }
                        if (dirtyX <= -13) {
                            dirtyX += 126;
                        } else if (dirtyX < 0) {
                            dirtyWidth += dirtyX;
                            dirtyX = 0;
                        }
                        if (dirtyX >= 126) {
                            dirtyX -= 126;
                        }
                        // Width and height must stay within 24 so the rows fit pixelBuffer's scan
                        // length.
                        dg.getPixels(pixelBuffer, 1, 24, dirtyX, dirtyY, dirtyWidth, dirtyHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        // Pixels equal to one fixed colour value are set to 0, which has no alpha
                        // in 4444 ARGB, so they are skipped when drawn back.
                        for (int pi = 0; pi < pixelBuffer.length; pi++) {
                            if (pixelBuffer[pi] == -293) {
                                pixelBuffer[pi] = 0;
                            }
                        }
                        // The look-ahead sprite is placed from sideX1/sideY1, the wrapped cell in
                        // front set above.
                        if (extraTimer > 0) {
                            spriteX = sideX1 + spriteOffsetX;
                            spriteY = sideY1 + spriteOffsetY;
                            dg.drawImage(GameCanvas.menuImage, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, spriteAngle);
                        }
                    }
                    // During the shrink into the goal the head tile is not drawn.
                    if (!challengeMode || phase != 2 || seg != length - 1) {
                        if (adjY >= 0) {
                            dg.drawPixels(GameCanvas.tiles[prevSpr], true, 0, drawPad, draw_x + 1 + sprite, adjY, drawPad, drawPad, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        } else {
                            // Skips -adjY rows of the tile by starting that many rows into its
                            // pixel data and shortening the height to match.
                            dg.drawPixels(GameCanvas.tiles[prevSpr], true, -adjY * drawPad, drawPad, draw_x + 1 + sprite, 0, drawPad, drawPad + adjY, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                }
                // Steps to the previous segment by undoing this segment's move: a segment that
                // moved up (1) has its predecessor 6 pixels below.
                switch (cells[seg] & 0xF) {
                    case 1:
                        draw_y += 6;
                        break;
                    case 2:
                        draw_x += 6;
                        break;
                    case 4:
                        draw_y -= 6;
                        break;
                    case 8:
                        draw_x -= 6;
                        break;
                }
                // Same wrap as elsewhere, keeping positions in 0..120 and 0..132.
                if (draw_x <= 0) {
                    draw_x += 126;
                }
                if (draw_x >= 126) {
                    draw_x -= 126;
                }
                if (draw_y <= 0) {
                    draw_y += 138;
                }
                if (draw_y >= 138) {
                    draw_y -= 138;
                }
            }
        }
        g.setClip(0, 0, 128, 160);
        // The scripted turn is shown as the device's key name for the matching Canvas game action
        // (UP 1, LEFT 2, DOWN 6, RIGHT 5), centred horizontally two thirds of the way down; with
        // no turn the 18x18 area is restored.
        if (demoMode && showKeyHint) {
            if (turnCommand != 0) {
                int keyAction = 0;
                switch (turnCommand) {
                    case 1:
                        keyAction = 1;
                        break;
                    case 2:
                        keyAction = 2;
                        break;
                    case 4:
                        keyAction = 6;
                        break;
                    case 8:
                        keyAction = 5;
                        break;
                }
                String keyStr = owner.canvas.getKeyName(owner.canvas.getKeyCode(keyAction));
                Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setColor(0);
                g.drawString(keyStr, (128 - fnt.stringWidth(keyStr)) / 2, 2 * (160 - fnt.getHeight()) / 3, Graphics.TOP | Graphics.LEFT);
            } else {
                paintClippedRect(g, 54, 93, 18, 18);
            }
        }
        // A 6-digit score at x 6 and a 4-digit counter at x 69, which shows the food-move
        // countdown under item 9 and otherwise the extra food timer, or 0 when none is live.
        if (!demoMode || mode == -4 || mode == -5) {
            GameCanvas.drawNumber(g, 6, 146, score, 6);
            GameCanvas.drawNumber(g, 69, 146, challengeMode && itemType == 9 ? bonusMoveTimer : extraFoodTimer < 0 ? 0 : extraFoodTimer, 4);
            if (challengeMode) {
                // Icons come from a strip in bgImage: clipping to 13x13 and shifting left by
                // (itemType - 1) * 13 shows the icon for itemType, so type 3 shifts by 26. Type 15
                // redraws the status bar there to erase the icon and then sets itemType to 0.
                if (itemType > 0 && itemType < 15) {
                    g.setClip(110, 145, 13, 13);
                    g.drawImage(GameCanvas.bgImage, 110 - (itemType - 1) * 13, 143, Graphics.TOP | Graphics.LEFT);
                }
                if (itemType == 15) {
                    g.setClip(110, 145, 13, 13);
                    g.drawImage(GameCanvas.titleImage, 0, 160 - GameCanvas.titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    itemType = 0;
                }
            }
        }
        redrawAll = false;
    }

    /**
     * Restores a rectangle of the board, or fills it black in inverted challenge mode, after
     * cutting it to the 128x160 screen. clipRect intersects with the caller's clip, and the clip
     * is left at the playfield rectangle afterwards, which later drawing in paint relies on.
     */
    private void paintClippedRect(Graphics g, int rx, int ry, int rw, int rh) {
        if (ry < 0) {
            rh += ry;
            ry = 0;
        }
        if (rx < 0) {
            rx = 0;
        }
        if (rx + rw > 128) {
            rw -= (rx + rw - 128);
        }
        if (ry < 0) {
            ry = 0;
        }
        if (ry + rh > 160) {
            rh -= (ry + rh - 160);
        }
        if (challengeMode && invertScreen) {
            g.setColor(0);
            g.fillRect(rx, ry, rw, rh);
        } else {
            g.clipRect(rx, ry, rw, rh);
            g.drawImage(GameCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(1, 0, 126, 138);
    }

    /**
     * Advances the game by one frame. It waits for a key after a load, handles the leave keys and
     * the death countdown, steps the counters and timers, merges key input, and on movement ticks
     * turns, moves, checks collisions and shifts the body. It then marks body cells in grid, runs
     * item effects, pickups on fastTick, roaming on midTick, food relocation and the goal, and
     * clears the body marks; every early return comes before the marks are set, so grid never
     * keeps bit 16 between frames.
     */
    public final void update() {
        int dir;
        // After a load the game stays frozen until any of key slots 0 to 9 is pressed.
        if (restoring) {
            Snake snake = owner;
            boolean pressed = false;
            for (int ki = 0; ki < 10; ki++) {
                pressed |= snake.keyPressed[ki];
            }
            if (pressed) {
                restoring = false;
            }
        }
        if (restoring) {
            return;
        }
        // Key slots 7 and 8 send the owner to screen 65; the rest of this frame still runs.
        if (!demoMode && (owner.keyPressed[7] || owner.keyPressed[8])) {
            owner.consumeKeyPresses();
            owner.showScreen((byte) 65, true);
        }
        // Nothing moves while dying; each frame forces a full redraw for the blinking snake, and
        // at 0 the saved record is deleted and screen -123 is shown.
        if (deathTimer > 0) {
            deathTimer--;
            System.out.print(new StringBuffer().append(" ").append(deathTimer).toString());
            if (deathTimer == 0) {
                try {
                    RecordStore.deleteRecordStore("SNAKE");
                } catch (Exception x) {
                }
                owner.showScreen((byte) -123, true);
            }
            redrawAll = true;
            return;
        }
        // Keeps the head in range before the counters run; 0 stays 0 because the lower test runs
        // first.
        if (headX <= 0) {
            headX += 126;
        }
        if (headX >= 126) {
            headX -= 126;
        }
        if (headY <= 0) {
            headY += 138;
        }
        if (headY >= 138) {
            headY -= 138;
        }
        // Each counter is incremented and reduced modulo its limit, so with tickLimitB 5 slowTick
        // runs 1, 2, 3, 4, 0 and the snake moves every fifth frame.
        frame = ++frame % tickLimitA;
        slowTick = ++slowTick % tickLimitB;
        midTick = ++midTick % tickLimitC;
        fastTick = ++fastTick % tickLimitD;
        // Runs only on frames where the counter is even; 0 raises the erase request and the next
        // pass sets -1, inactive.
        if (extraFoodTimer >= 0 && frame % 2 == 0) {
            extraFoodTimer--;
            if (extraFoodTimer == 0) {
                redrawExtra = true;
            }
        }
        // A pickup's floor timer also counts on even frames; at 0 the slot becomes 15 so paint
        // erases it.
        if (frame % 2 == 0) {
            for (int i = 0; i < bonusItems.length; i++) {
                if (bonusItems[i][1] > 0) {
                    bonusItems[i][1]--;
                    if (bonusItems[i][1] == 0) {
                        bonusItems[i][0] = 15;
                        int unusedCount = 0;
                    }
                }
            }
        }
        // Key slots 0 and 1 set left (2) or right (8), slots 2 and 3 up (1) or down (4), each
        // clearing the opposite bit; slots 5 and 6 set the turn bits 64 or 32 and consume the
        // presses.
        byte mergedKeys = pendingTurn;
        if (owner.keyPressed[0]) {
            mergedKeys = (byte) (mergedKeys | 2);
            mergedKeys = (byte) (mergedKeys & ~8);
        } else if (owner.keyPressed[1]) {
            mergedKeys = (byte) (mergedKeys | 8);
            mergedKeys = (byte) (mergedKeys & ~2);
        }
        if (owner.keyPressed[2]) {
            mergedKeys = (byte) (mergedKeys | 1);
            mergedKeys = (byte) (mergedKeys & ~4);
        } else if (owner.keyPressed[3]) {
            mergedKeys = (byte) (mergedKeys | 4);
            mergedKeys = (byte) (mergedKeys & ~1);
        }
        if (owner.keyPressed[5]) {
            mergedKeys = (byte) (mergedKeys | 64);
            mergedKeys = (byte) (mergedKeys & ~32);
            owner.consumeKeyPresses();
        } else if (owner.keyPressed[6]) {
            mergedKeys = (byte) (mergedKeys | 32);
            mergedKeys = (byte) (mergedKeys & ~64);
            owner.consumeKeyPresses();
        }
        // Key slot 4 requests the look-ahead only when it is idle; the next move arms it.
        if (owner.keyPressed[4] && extraTimer == 0) {
            extraTimer = -1;
            owner.consumeKeyPresses();
        }
        // Bits accumulate between moves, so a press that lands between move ticks still counts.
        pendingTurn = mergedKeys;
        // Everything in this block runs once per move.
        if (slowTick == 0) {
            if (extraTimer > 0) {
                extraTimer--;
            }
            // During the shrink the tail byte is dropped each move until two segments remain; then
            // phase returns to 0 and, outside demos, the next level starts. The return skips
            // normal movement.
            if (challengeMode && phase == 2) {
                if (length > 2) {
                    for (int i = 0; i < length - 1; i++) {
                        cells[i] = cells[i + 1];
                    }
                    length--;
                } else {
                    phase = 0;
                    if (!demoMode) {
                        resetLevel();
                    }
                }
                return;
            }
            // A non-positive delay counts up without moving; otherwise the delay counts down and
            // at 0 the next action runs. Any key pressed during a demo replaces that action with
            // 16, ending it.
            if (demoMode) {
                if (scriptDelay <= 0) {
                    scriptDelay++;
                    return;
                }
                if (--scriptDelay == 0) {
                    int actionCode = modeScript[scriptIndex + 1];
                    scriptIndex += 2;
                    if (pendingTurn != 0) {
                        actionCode = 16;
                    }
                    // 16 either returns to screen 65 or advances and shows screen 66; 32 clears
                    // the turn and skips this move; 64 arms the look-ahead; any other value
                    // becomes the turn.
                    switch (actionCode) {
                        case 16:
                            if (instantLose) {
                                owner.showScreen((byte) 65, true);
                                return;
                            } else {
                                owner.advanceScreen(true);
                                owner.showScreen((byte) 66, true);
                                return;
                            }
                        case 32:
                            turnCommand = 0;
                            scriptDelay = modeScript[scriptIndex];
                            return;
                        case 64:
                            extraTimer = -1;
                            break;
                        default:
                            turnCommand = (byte) actionCode;
                            scriptDelay = modeScript[scriptIndex];
                            break;
                    }
                }
            } else {
                // Relative input is mapped onto the heading: 32 turns clockwise (up to right,
                // right to down, down to left, left to up) and 64 counterclockwise; other input
                // passes through as it is.
                if (pendingTurn != 0 && phase != 2) {
                    turnCommand = (byte) (pendingTurn & ~heading);
                    switch (turnCommand) {
                        case 32:
                            switch (heading) {
                                case 1:
                                    turnCommand = 8;
                                    break;
                                case 2:
                                    turnCommand = 1;
                                    break;
                                case 4:
                                    turnCommand = 2;
                                    break;
                                case 8:
                                    turnCommand = 4;
                                    break;
                            }
                            break;
                        case 64:
                            switch (heading) {
                                case 1:
                                    turnCommand = 2;
                                    break;
                                case 2:
                                    turnCommand = 4;
                                    break;
                                case 4:
                                    turnCommand = 8;
                                    break;
                                case 8:
                                    turnCommand = 1;
                                    break;
                            }
                            break;
                        default:
                            turnCommand = pendingTurn;
                            break;
                    }
                    // Input is consumed once it has been turned into a command.
                    pendingTurn = 0;
                } else {
                    // With no input the command is the heading, which resolves below to going
                    // straight.
                    turnCommand = heading;
                }
            }
            // Only a perpendicular turn is taken: the heading bit is removed and the rest masked
            // to the other axis, falling back to the heading. Example: heading 8 with command 2
            // gives 0, so the snake keeps going right; command 1 | 8 gives 1, a turn up.
            byte resolved = (byte) (turnCommand & ~heading);
            if ((heading & 5) != 0) {
                dir = resolved & 10;
            } else {
                dir = resolved & 5;
            }
            if (dir == 0) {
                dir = heading;
            }
            // A pending look-ahead request becomes active with this move.
            if (extraTimer < 0) {
                extraTimer = 1;
            }
            // Moves the head one cell and sets px/py one cell further on, with sideX1/Y1 and
            // sideX2/Y2 one and two cells past the new head.
            int px = headX;
            int py = headY;
            switch (dir) {
                case 1:
                    headY -= 6;
                    py = headY - 6;
                    sideY1 = headY - 6;
                    sideX1 = sideX2 = headX;
                    sideY2 = sideY1 - 6;
                    break;
                case 2:
                    headX -= 6;
                    px = headX - 6;
                    sideX1 = headX - 6;
                    sideY1 = sideY2 = headY;
                    sideX2 = sideX1 - 6;
                    break;
                case 4:
                    headY += 6;
                    py = headY + 6;
                    sideY1 = headY + 6;
                    sideX1 = sideX2 = headX;
                    sideY2 = sideY1 + 6;
                    break;
                case 8:
                    headX += 6;
                    px = headX + 6;
                    sideX1 = headX + 6;
                    sideY1 = sideY2 = headY;
                    sideX2 = sideX1 + 6;
                    break;
            }
            // Each derived position is wrapped on its own, since each may cross a different edge.
            if (headX <= 0) {
                headX += 126;
            }
            if (headX >= 126) {
                headX -= 126;
            }
            if (headY <= 0) {
                headY += 138;
            }
            if (headY >= 138) {
                headY -= 138;
            }
            if (sideX1 <= 0) {
                sideX1 += 126;
            }
            if (sideX1 >= 126) {
                sideX1 -= 126;
            }
            if (sideY1 <= 0) {
                sideY1 += 138;
            }
            if (sideY1 >= 138) {
                sideY1 -= 138;
            }
            if (sideX2 <= 0) {
                sideX2 += 126;
            }
            if (sideX2 >= 126) {
                sideX2 -= 126;
            }
            if (sideY2 <= 0) {
                sideY2 += 138;
            }
            if (sideY2 >= 138) {
                sideY2 -= 138;
            }
            if (px <= 0) {
                px += 126;
            }
            if (px >= 126) {
                px -= 126;
            }
            if (py <= 0) {
                py += 138;
            }
            if (py >= 138) {
                py -= 138;
            }
            // Walks the body from the new head using the direction bytes as they were before this
            // move; the snake dies if any visited position equals px/py.
            int bodyX = headX;
            int bodyY = headY;
            for (int seg = length - 1; seg > 0; seg--) {
                switch (cells[seg] & 0xF) {
                    case 1:
                        bodyY += 6;
                        break;
                    case 2:
                        bodyX += 6;
                        break;
                    case 4:
                        bodyY -= 6;
                        break;
                    case 8:
                        bodyX -= 6;
                        break;
                }
                if (bodyX <= 0) {
                    bodyX += 126;
                }
                if (bodyX >= 126) {
                    bodyX -= 126;
                }
                if (bodyY <= 0) {
                    bodyY += 138;
                }
                if (bodyY >= 138) {
                    bodyY -= 138;
                }
                if (bodyX == px && bodyY == py) {
                    deathTimer = 40;
                    break;
                }
            }
            // A head cell with a nonzero low nibble kills, except while item type 3 is active or
            // when there is no layout outside challenge mode.
            if (deathTimer == 0 && (levelIndex != -1 || challengeMode) && itemType != 3) {
                int col = headX / 6 % 21;
                int row = headY / 6 % 23;
                if ((grid[col + row * 21] & 15) > 0) {
                    deathTimer = 40;
                }
            }
            // On death the head steps back to its cell before the move, so it is drawn short of
            // the obstacle; the owner vibrates and is notified with code 10.
            if (deathTimer == 40) {
                System.out.println("Snake dead");
                switch (dir) {
                    case 1:
                        headY += 6;
                        break;
                    case 2:
                        headX += 6;
                        break;
                    case 4:
                        headY -= 6;
                        break;
                    case 8:
                        headX -= 6;
                        break;
                }
                if (headX <= 0) {
                    headX += 126;
                }
                if (headX >= 126) {
                    headX -= 126;
                }
                if (headY <= 0) {
                    headY += 138;
                }
                if (headY >= 138) {
                    headY -= 138;
                }
                owner.vibrate(500L);
                owner.handleKey(10);
                return;
            }
            // Builds the new head byte from the direction plus a turn flag: going straight copies
            // the previous flag, and a turn sets 32 or 64 from the old direction. Example: moving
            // up after moving left gives 1 | 32, after moving right 1 | 64.
            switch (dir) {
                case 1:
                    switch (cells[length - 1] & 0xF) {
                        case 1:
                            dir |= cells[length - 1] & 0x60;
                            break;
                        case 2:
                            dir |= 32;
                            break;
                        case 8:
                            dir |= 64;
                            break;
                    }
                    break;
                case 2:
                    switch (cells[length - 1] & 0xF) {
                        case 1:
                            dir |= 0x40;
                            break;
                        case 2:
                            dir |= cells[length - 1] & 0x60;
                            break;
                        case 4:
                            dir |= 0x20;
                            break;
                    }
                    break;
                case 4:
                    switch (cells[length - 1] & 0xF) {
                        case 2:
                            dir |= 0x40;
                            break;
                        case 4:
                            dir |= cells[length - 1] & 0x60;
                            break;
                        case 8:
                            dir |= 0x20;
                            break;
                    }
                    break;
                case 8:
                    switch (cells[length - 1] & 0xF) {
                        case 1:
                            dir |= 0x20;
                            break;
                        case 4:
                            dir |= 0x40;
                            break;
                        case 8:
                            dir |= cells[length - 1] & 0x60;
                            break;
                    }
                    break;
            }
            // Item 6 drops the tail byte each move while more than three segments remain, counting
            // down from 3; once the snake is down to three segments the counter is forced to end
            // the item on this move. Type 15 then lets paint clear its icon.
            if (challengeMode && itemType == 6) {
                if (length > 3) {
                    for (int i = 0; i < length - 1; i++) {
                        cells[i] = cells[i + 1];
                    }
                    length--;
                } else {
                    itemTimer = 1;
                }
                if (--itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Item 7 forces growth on three moves; a move that already grows from food does not
            // use up a count.
            if (challengeMode && itemType == 7 && !growPending) {
                growPending = true;
                if (--itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Growing marks the old head with bit 16 and appends the new byte; otherwise the new
            // byte goes to cells[length] and everything shifts down one, dropping the tail byte at
            // index 0.
            if (growPending) {
                cells[length - 1] |= 16;
                cells[length++] = (byte) dir;
                growPending = false;
            } else {
                cells[length] = (byte) dir;
                for (int i = 0; i < length; i++) {
                    cells[i] = cells[i + 1];
                }
            }
            // Only the direction bits are kept as the heading.
            heading = (byte) (dir & 0xF);
            // Eating extra food with the head or a look-ahead cell scores what is left on its
            // timer (37 left adds 37) and grows the snake on the next move.
            if (extraFoodTimer > 0 && (headX == extraFoodX && headY == extraFoodY || extraTimer > 0 && (sideX1 == extraFoodX && sideY1 == extraFoodY || sideX2 == extraFoodX && sideY2 == extraFoodY))) {
                score += extraFoodTimer;
                extraFoodTimer = -1;
                growPending = true;
                owner.handleKey(12);
                redrawExtra = true;
            }
        }
        // Build position buffer (marks occupied cells in grid)
        int bodyX = headX;
        int bodyY = headY;
        // Cells under the body get bit 16 for the rest of this frame, so pickFreeCell, item 4
        // placement, the item 8 dot fill and extra-food roaming all treat them as taken; each cell
        // is recorded for clearing at the end.
        for (int seg = length - 1; seg >= 0; seg--) {
            segmentCellX[seg] = bodyX / 6;
            segmentCellY[seg] = bodyY / 6;
            grid[segmentCellX[seg] + segmentCellY[seg] * 21] |= 16;
            switch (cells[seg] & 0xF) {
                case 1:
                    bodyY += 6;
                    break;
                case 2:
                    bodyX += 6;
                    break;
                case 4:
                    bodyY -= 6;
                    break;
                case 8:
                    bodyX -= 6;
                    break;
            }
            if (bodyX <= 0) {
                bodyX += 126;
            }
            if (bodyX >= 126) {
                bodyX -= 126;
            }
            if (bodyY <= 0) {
                bodyY += 138;
            }
            if (bodyY >= 138) {
                bodyY -= 138;
            }
        }
        // Item 8 lays one dot per frame on odd cells: a positive itemTimer skips taken cells two
        // at a time and sets bit 32, and the next frame moves on because that cell is now taken.
        // Past 482 it becomes -1 and then clears bit 32 at cells 1, 3, 5 and so on, one per frame.
        if (itemType == 8) {
            if (itemTimer > 0 && itemTimer < 483) {
                while (itemTimer < 483 && grid[itemTimer] != 0) {
                    itemTimer += 2;
                }
                if (itemTimer < 483) {
                    grid[itemTimer] |= 32;
                }
            } else if (itemTimer >= 483) {
                itemTimer = -1;
            } else if (itemTimer < 0 && itemTimer > -483) {
                if ((grid[-itemTimer] & 32) != 0) {
                    grid[-itemTimer] = (byte) (grid[-itemTimer] & ~32);
                }
                // Ending the dot phase erases the item icon and puts the food back on a free cell.
                if ((itemTimer -= 2) <= -483) {
                    clearItem();
                    itemType = 15;
                    redrawAll = true;
                    pickFreeCell();
                    foodX = freeX;
                    foodY = freeY;
                }
            }
        }
        // Item 10 flips the screen colours on a packed schedule: the low byte counts frames, at
        // zero the screen inverts and the next byte takes over, and when all bytes are used a new
        // schedule of 10 to 19 frames followed by three 2-frame steps starts.
        if (challengeMode && itemType == 10) {
            int tick;
            if ((tick = (effectTimerBits & 0xFF) - 1) == 0) {
                invertScreen = !invertScreen;
                effectTimerBits >>= 8;
                redrawAll = true;
            } else {
                effectTimerBits = (effectTimerBits & ~0xFF) + tick;
            }
            if (effectTimerBits == 0) {
                effectTimerBits = 0x02020200 + (10 + (Math.abs(random.nextInt()) % 10));
            }
        }
        // Pickups are checked only when fastTick is 0.
        if (fastTick == 0) {
            if (challengeMode) {
                for (int bi = 0; bi < bonusItems.length; bi++) {
                    // A pickup under the head or a look-ahead cell ends the current item, becomes
                    // the new item, is marked for erasing and applies its effect.
                    if (bonusItems[bi][0] != 0 && (headX == bonusItems[bi][2] && headY == bonusItems[bi][3] || extraTimer > 0 && (sideX1 == bonusItems[bi][2] && sideY1 == bonusItems[bi][3] || sideX2 == bonusItems[bi][2] && sideY2 == bonusItems[bi][3]))) {
                        clearItem();
                        itemType = (byte) bonusItems[bi][0];
                        bonusItems[bi][0] = 15;
                        bonusItems[bi][1] = 0;
                        applyItem();
                    }
                }
                // Timed items lose one per fastTick; types 5 to 9 count their own events instead.
                if (itemTimer > 0 && itemType != 5 && itemType != 6 && itemType != 7 && itemType != 8 && itemType != 9 && --itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Each dot under the head or a look-ahead cell scores 1, loses bit 32 and flashes its
            // cell for erasing.
            if (challengeMode && itemType == 8) {
                int col = headX / 6 % 21;
                int row = headY / 6 % 23;
                if ((grid[col + row * 21] & 32) != 0) {
                    score++;
                    grid[col + row * 21] = (byte) (grid[col + row * 21] & ~32);
                    flashX = headX;
                    flashY = headY;
                    flashPending = true;
                    owner.handleKey(12);
                }
                if (extraTimer > 0) {
                    col = sideX1 / 6 % 21;
                    row = sideY1 / 6 % 23;
                    if ((grid[col + row * 21] & 32) != 0) {
                        score++;
                        grid[col + row * 21] = (byte) (grid[col + row * 21] & ~32);
                        flashPending = true;
                        flashX = sideX1;
                        flashY = sideY1;
                        owner.handleKey(12);
                    }
                    col = sideX2 / 6 % 21;
                    row = sideY2 / 6 % 23;
                    if ((grid[col + row * 21] & 32) != 0) {
                        score++;
                        grid[col + row * 21] = (byte) (grid[col + row * 21] & ~32);
                        flashPending = true;
                        flashX = sideX2;
                        flashY = sideY2;
                        owner.handleKey(12);
                    }
                }
            }
            // Eating food sets growth and flashes the old food cell for erasing. In a demo the
            // score doubles as the index into modeParams: after the first food triple 1 is read,
            // and a nonzero type there spawns extra food and skips one more triple before the next
            // food position.
            if (itemType != 8 && (headX == foodX && headY == foodY || extraTimer > 0 && (sideX1 == foodX && sideY1 == foodY || sideX2 == foodX && sideY2 == foodY))) {
                flashPending = true;
                flashX = foodX;
                flashY = foodY;
                growPending = true;
                owner.handleKey(12);
                if (demoMode) {
                    score++;
                    if (modeParams[score * 3 + 2] != 0) {
                        extraFoodTimer = 100;
                        extraFoodX = 6 * modeParams[score * 3];
                        extraFoodY = 6 * modeParams[score * 3 + 1];
                        extraFoodType = modeParams[score * 3 + 2];
                        if (extraFoodType == 8) {
                            extraFoodType = 1 + (Math.abs(random.nextInt()) % 7);
                        }
                        score++;
                    }
                    foodX = 6 * modeParams[score * 3];
                    foodY = 6 * modeParams[score * 3 + 1];
                } else {
                    // Outside demos the score rises by the multiplier; under item 9 each food also
                    // counts the item down and restarts the food-move timer.
                    score += scoreMultiplier;
                    if (challengeMode && itemType == 9) {
                        if (--itemTimer == 0) {
                            clearItem();
                            itemType = 15;
                        }
                        // The shift binds after the subtraction, so at level 6 the factor is (2 >>
                        // 1) + 1 = 2 and the timer gets 30 to 58 frames.
                        bonusMoveTimer = (15 + (Math.abs(random.nextInt()) % 15)) * ((8 - owner.level >> 1) + 1);
                    }
                    pickFreeCell();
                    foodX = freeX;
                    foodY = freeY;
                    // Extra food appears with even odds when none is live and item 9 is off,
                    // lasting 25 to 74 even frames; item 5 adds 24 and counts down its three uses.
                    if (extraFoodTimer < 0 && itemType != 9 && (random.nextInt() & 4) == 0) {
                        extraFoodTimer = 25 + (Math.abs(random.nextInt()) % 50);
                        if (itemType == 5) {
                            extraFoodTimer += 24;
                            if (--itemTimer == 0) {
                                clearItem();
                                itemType = 15;
                            }
                        }
                        extraFoodType = 1 + (Math.abs(random.nextInt()) % 7);
                        pickFreeCell();
                        extraFoodX = freeX;
                        prevExtraX = extraFoodX;
                        extraFoodY = freeY;
                        prevExtraY = extraFoodY;
                        // Maps a random 0 to 3 onto the single direction bits 1, 2, 4, 8.
                        extraDir = (byte) (Math.abs(random.nextInt()) % 4);
                        if (extraDir == 0) {
                            extraDir = 1;
                        } else if (extraDir == 1) {
                            extraDir = 2;
                        } else if (extraDir == 2) {
                            extraDir = 4;
                        } else if (extraDir == 3) {
                            extraDir = 8;
                        }
                        extraFrame = 0;
                    }
                    // Each empty pickup slot gets a 1 in 16 chance of a random type 1 to 10 with a
                    // 25 to 74 floor timer.
                    if (challengeMode) {
                        for (int bi = 0; bi < bonusItems.length; bi++) {
                            if (bonusItems[bi][0] == 0 && (random.nextInt() & 15) == 15) {
                                bonusItems[bi][1] = 25 + (Math.abs(random.nextInt()) % 50);
                                bonusItems[bi][0] = 1 + (Math.abs(random.nextInt()) % 10);
                                int tries = 0;
                                // pickFreeCell is repeated until the cell differs from every other
                                // slot's stored position; the slot itself already has its new
                                // type, so pickFreeCell also steers away from its old position.
                                while (true) {
                                    pickFreeCell();
                                    int blocked = 0;
                                    for (int other = 0; other < bonusItems.length; other++) {
                                        if (other != bi && bonusItems[other][2] == freeX && bonusItems[other][3] == freeY) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                    int found = blocked;
                                    if (blocked == 0) {
                                        bonusItems[bi][2] = freeX;
                                        bonusItems[bi][3] = freeY;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Extra food types 3 to 7 step one cell per midTick in challenge mode. A nonzero grid cell
        // (wall, body, dot), the food, the goal or a pickup blocks the step and reverses extraDir
        // instead; either way the previous position is kept for erasing and the animation frame
        // advances.
        if (midTick == 0 && challengeMode && extraFoodTimer > 0 && extraFoodType != 0 && extraFoodType != 1 && extraFoodType != 2) {
            int nx = extraFoodX;
            int ny = extraFoodY;
            switch (extraDir) {
                case 1:
                    ny -= 6;
                    break;
                case 2:
                    nx -= 6;
                    break;
                case 4:
                    ny += 6;
                    break;
                case 8:
                    nx += 6;
                    break;
            }
            if (nx <= 0) {
                nx += 126;
            }
            if (nx >= 126) {
                nx -= 126;
            }
            if (ny <= 0) {
                ny += 138;
            }
            if (ny >= 138) {
                ny -= 138;
            }
            if (deathTimer == 0) {
                boolean blocked = false;
                int col = nx / 6 % 21;
                int row = ny / 6 % 23;
                if (grid != null && grid[col + row * 21] != 0) {
                    blocked = true;
                }
                if (!blocked && nx == foodX && ny == foodY) {
                    blocked = true;
                }
                if (!blocked && nx == goalX && ny == goalY) {
                    blocked = true;
                }
                if (!blocked) {
                    for (int bi = 0; bi < bonusItems.length; bi++) {
                        if (bonusItems[bi][0] != 0 && bonusItems[bi][2] == nx && bonusItems[bi][3] == ny) {
                            blocked = true;
                        }
                    }
                }
                prevExtraX = extraFoodX;
                prevExtraY = extraFoodY;
                if (blocked) {
                    extraDir <<= 2;
                    if (extraDir > 8) {
                        extraDir >>= 4;
                    }
                } else {
                    extraFoodX = nx;
                    extraFoodY = ny;
                }
                if (extraFoodType == 4 || extraFoodType == 5 || extraFoodType == 6 || extraFoodType == 3) {
                    extraFrame = (extraFrame + 1) % 2;
                } else if (extraFoodType == 7) {
                    extraFrame = (extraFrame + 1) % 4;
                }
            }
        }
        // Under item 9 the food jumps to a new free cell whenever bonusMoveTimer runs out on an
        // even frame, with the old cell flashed for erasing.
        if (challengeMode && itemType == 9 && bonusMoveTimer > 0 && frame % 2 == 0 && --bonusMoveTimer == 0) {
            flashX = foodX;
            flashY = foodY;
            flashPending = true;
            pickFreeCell();
            foodX = freeX;
            foodY = freeY;
            bonusMoveTimer = (15 + (Math.abs(random.nextInt()) % 15)) * ((8 - owner.level >> 1) + 1);
        }
        // On frames where frame is 0, outside demos and item 8, the goal appears once the score
        // passes scoreBase + level * 10 + levelNumber * 20; at level 5 on level 1 from 0 that
        // means above 70.
        if (challengeMode && frame == 0) {
            if (!demoMode && itemType != 8 && phase == 0 && score > scoreBase + owner.level * 10 + levelNumber * 20) {
                phase = 1;
                pickFreeCell();
                goalX = freeX;
                goalY = freeY;
            }
        }
        // Reaching the goal starts the shrink: the active item ends and tickLimitB 1 makes every
        // frame a move tick until resetLevel restores the speed.
        if (challengeMode && phase == 1 && headX == goalX && headY == goalY) {
            phase = 2;
            clearItem();
            tickLimitB = 1;
        }
        // Removes bit 16 from the cells recorded above, leaving grid with walls and dots only.
        for (int seg = length - 1; seg >= 0; seg--) {
            grid[segmentCellX[seg] + segmentCellY[seg] * 21] = (byte) (grid[segmentCellX[seg] + segmentCellY[seg] * 21] & ~16);
        }
    }

    /**
     * Starts the effect of itemType, which update has just set from a pickup. The old move limit
     * is saved for clearItem and itemTimer defaults to 25 to 74 fastTicks, which several types
     * replace with a use count. Each type notifies the owner with its own code.
     */
    private void applyItem() {
        savedTickLimit = tickLimitB;
        itemTimer = 25 + (Math.abs(random.nextInt()) % 50);
        switch (itemType) {
            // Item 4 tries up to five random spots for a random 3x3 shape: the base must lie in
            // columns 2 to 17 and rows 2 to 19 so all nine cells fit, the base cell must be empty,
            // and no nonzero shape cell may cover food, the goal, a pickup or a taken grid cell.
            // Demos use a fixed spot at (4, 12).
            case 4:
                Gameplay self = this;
                int attempt = 0;
                int blocked;
                int shape;
                int baseX;
                int baseY;
                if (!self.demoMode) {
                    do {
                        blocked = 0;
                        shape = Math.abs(self.random.nextInt()) % 9;
                        baseX = Math.abs(self.random.nextInt()) % 21;
                        baseY = Math.abs(self.random.nextInt()) % 23;
                        if (baseX < 2 || baseY < 2 || baseX > 17 || baseY > 19) {
                            blocked = 1;
                        }
                        if (blocked == 0 && baseX < 21 && baseY < 23 && self.grid[baseX + baseY * 21] != 0) {
                            blocked = 1;
                        }
                        for (int r = 0; r < 3 && blocked == 0; r++) {
                            for (int c = 0; c < 3; c++) {
                                if (self.itemShapes[shape][c + r * 3] != 0) {
                                if ((baseX + c) * 6 == self.foodX && (baseY + r) * 6 == self.foodY) {
                                    blocked = 1;
                                    break;
                                }
                                if ((baseX + c) * 6 == self.goalX && (baseY + r) * 6 == self.goalY) {
                                    blocked = 1;
                                    break;
                                }
                                for (int bi = 0; bi < self.bonusItems.length; bi++) {
                                    if (self.bonusItems[bi][0] != 0 && self.bonusItems[bi][2] == (baseX + c) * 6 && self.bonusItems[bi][3] == (baseY + r) * 6) {
                                        blocked = 1;
                                        break;
                                    }
                                }
                                if (self.grid[baseX + c + (baseY + r) * 21] != 0) {
                                    blocked = 1;
                                    break;
                                }
                                }
                            }
                        }
                    } while (blocked == 1 && ++attempt < 5);
                } else {
                    blocked = 0;
                    shape = Math.abs(self.random.nextInt()) % 9;
                    baseX = 4;
                    baseY = 12;
                }
                // A successful spot, and in demos every spot, is written into grid and the board
                // buffer redrawn; if all five attempts failed, the item becomes the speed-up
                // instead.
                if (attempt < 5) {
                    self.spawnCol = baseX;
                    self.spawnRow = baseY;
                    for (int r = 0; r < 3; r++) {
                        for (int c = 0; c < 3; c++) {
                            self.grid[baseX + c + (baseY + r) * 21] = self.itemShapes[shape][c + r * 3];
                        }
                    }
                    self.drawBoard();
                    self.redrawAll = true;
                }
                if (blocked == 0) {
                    owner.handleKey(3);
                    return;
                } else {
                    itemType = 1;
                    // fall through to case 1 speed-up
                }
            // Type 1 lowers the move limit by 2, not below 1, and checks pickups at the same rate.
            // Outside demos it also vibrates for itemTimer * 66 * tickLimitB, for example 40 * 66
            // * 3 = 7920.
            case 1:
                owner.handleKey(0);
                tickLimitB -= 2;
                if (tickLimitB < 1) {
                    tickLimitB = 1;
                }
                tickLimitD = tickLimitB;
                if (!demoMode) {
                    int duration = itemTimer * (66 * tickLimitB);
                    owner.vibrate((long) duration);
                }
                break;
            // Type 2 raises the move limit by 2, up to 10.
            case 2:
                owner.handleKey(1);
                tickLimitB += 2;
                if (tickLimitB > 10) {
                    tickLimitB = 10;
                }
                tickLimitD = tickLimitB;
                break;
            // Type 3 only notifies here; update skips the wall check while it is active.
            case 3:
                owner.handleKey(2);
                break;
            // Types 5, 6 and 7 last three uses: extra food spawns, moves that shed the tail, and
            // forced growths.
            case 5:
                owner.handleKey(7);
                itemTimer = 3;
                break;
            case 6:
                owner.handleKey(4);
                itemTimer = 3;
                break;
            case 7:
                owner.handleKey(5);
                itemTimer = 3;
                break;
            // Type 8 removes the extra food, all pickups and the food, and starts the dot fill at
            // grid index 1.
            case 8:
                owner.handleKey(8);
                itemTimer = 1;
                extraFoodTimer = 0;
                redrawExtra = true;
                for (int i = 0; i < bonusItems.length; i++) {
                    bonusItems[i][0] = 15;
                    bonusItems[i][1] = 0;
                }
                foodY = -1;
                foodX = -1;
                redrawAll = true;
                break;
            // Type 9 lasts five foods, with the food moving whenever bonusMoveTimer runs out.
            case 9:
                owner.handleKey(6);
                bonusMoveTimer = (15 + (Math.abs(random.nextInt()) % 15)) * ((8 - owner.level >> 1) + 1);
                itemTimer = 5;
                break;
            // Type 10 inverts the screen and starts its flip schedule with a first wait of 10 to
            // 19 frames.
            case 10:
                owner.handleKey(9);
                invertScreen = true;
                effectTimerBits = 0x02020200 + (10 + (Math.abs(random.nextInt()) % 10));
                redrawAll = true;
                break;
        }
    }

    /**
     * Undoes the current item: speed items restore the saved limit, item 4 puts back the layout's
     * cells (or zeros on the empty board) under its shape and redraws the board, and items 4 and
     * 10 both force a full redraw with normal colours. Other types have nothing to undo.
     */
    private void clearItem() {
        switch (itemType) {
            case 1:
            case 2:
                tickLimitB = savedTickLimit;
                tickLimitD = tickLimitB;
                break;
            case 4:
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < 3; c++) {
                        grid[spawnCol + c + (spawnRow + r) * 21] = levelIndex != -1 ? levelData[levelIndex][spawnCol + c + (spawnRow + r) * 21] : 0;
                    }
                }
                // Falls through into the item 10 case for the full redraw and the colour reset.
                drawBoard();
            case 10:
                redrawAll = true;
                invertScreen = false;
                break;
        }
    }

    /**
     * Chooses a random cell in columns 2 to 18 and rows 2 to 20 that is not in the previous
     * result's row or column and is not the food, extra food, goal, a pickup or a taken grid cell.
     * After eight failed tries it scans from (2, 2) row by row through column 17, row 19, and uses
     * (17, 19) unchecked if nothing is free. The result goes to freeX/freeY in pixels.
     */
    private void pickFreeCell() {
        int col;
        int row;
        boolean blocked;
        int attempts = 0;
        do {
            blocked = false;
            col = Math.abs(random.nextInt()) % 17 + 2;
            row = Math.abs(random.nextInt()) % 19 + 2;
            // Example: after a result of (30, 48), no cell in column 5 or row 8 is accepted.
            if (col == freeX / 6 || row == freeY / 6) {
                blocked = true;
            }
            if (col * 6 == foodX && row * 6 == foodY) {
                blocked = true;
            }
            if (col * 6 == extraFoodX && row * 6 == extraFoodY) {
                blocked = true;
            }
            if (challengeMode) {
                if (col * 6 == goalX && row * 6 == goalY) {
                    blocked = true;
                }
                for (int bi = 0; bi < bonusItems.length; bi++) {
                    if (bonusItems[bi][0] != 0 && bonusItems[bi][2] == col * 6 && bonusItems[bi][3] == row * 6) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (col < 21 && row < 23 && grid[col + row * 21] != 0) {
                blocked = true;
            }
            attempts++;
        } while (blocked == true && attempts < 8);
        if (attempts >= 8) {
            col = 2;
            row = 2;
            do {
                blocked = false;
                if (col == freeX / 6 || row == freeY / 6) {
                    blocked = true;
                }
                if (col * 6 == foodX && row * 6 == foodY) {
                    blocked = true;
                }
                if (col * 6 == extraFoodX && row * 6 == extraFoodY) {
                    blocked = true;
                }
                if (challengeMode) {
                    if (col * 6 == goalX && row * 6 == goalY) {
                        blocked = true;
                    }
                    for (int idx = 0; idx < bonusItems.length; idx++) {
                        if (bonusItems[idx][0] != 0 && bonusItems[idx][2] == col * 6 && bonusItems[idx][3] == row * 6) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (col < 21 && row < 23 && grid[col + row * 21] != 0) {
                    blocked = true;
                }
                // Advances the column first, moving to the next row after column 17.
                if (blocked && ++col > 17) {
                    col = 2;
                    if (++row > 19) {
                        // With no free cell at all, (17, 19) is used even if it is taken.
                        col = 17;
                        row = 19;
                        blocked = false;
                    }
                }
            } while (blocked == true);
        }
        freeX = col * 6;
        freeY = row * 6;
    }

    /**
     * Writes the whole game to the "SNAKE" record store as one record; deleting the store first
     * makes the new record its first, with id 1, which restoreState reads. Fields go out as ints
     * in a fixed order, with the body bytes after length and the 483 grid bytes last, so any
     * change here must be mirrored in restoreState. Demos are never saved and errors are ignored.
     */
    public final void saveState() {
        if (demoMode) {
            return;
        }
        try {
            try {
                RecordStore.deleteRecordStore("SNAKE");
            } catch (Exception x) {
            }
            ByteArrayOutputStream memStream = new ByteArrayOutputStream();
            DataOutputStream data;
            (data = new DataOutputStream(memStream)).writeInt(score);
            data.writeInt(levelIndex);
            data.writeInt(headX);
            data.writeInt(headY);
            data.writeInt(heading);
            data.writeInt(length);
            // Only the live body bytes are stored; restoreState reads back exactly length bytes.
            data.write(cells, 0, length);
            data.writeInt(foodX);
            data.writeInt(foodY);
            data.writeInt(bonusMoveTimer);
            data.writeInt(extraFoodTimer);
            data.writeInt(extraFoodType);
            data.writeInt(extraFoodX);
            data.writeInt(extraFoodY);
            data.writeInt(deathTimer);
            data.writeInt(scoreMultiplier);
            data.writeInt(tickLimitB);
            data.writeInt(tickLimitA);
            data.writeInt(tickLimitC);
            data.writeInt(savedTickLimit);
            data.writeInt(tickLimitD);
            data.writeInt(challengeMode ? 1 : 0);
            data.writeInt(levelNumber);
            data.writeInt(dirtyX);
            data.writeInt(dirtyY);
            data.writeInt(dirtyWidth);
            data.writeInt(dirtyHeight);
            data.writeInt(extraTimer);
            data.writeInt(sideX1);
            data.writeInt(sideX2);
            data.writeInt(sideY1);
            data.writeInt(sideY2);
            data.writeInt(spriteAngle);
            data.writeInt(redrawHead ? 1 : 0);
            data.writeInt(spriteOffsetX);
            data.writeInt(spriteOffsetY);
            data.writeInt(flashPending ? 1 : 0);
            data.writeInt(flashX);
            data.writeInt(flashY);
            data.writeInt(spawnCol);
            data.writeInt(spawnRow);
            data.writeInt(invertScreen ? 1 : 0);
            data.writeInt(effectTimerBits);
            data.writeInt(goalX);
            data.writeInt(goalY);
            data.writeInt(phase);
            data.writeInt(extraDir);
            data.writeInt(prevExtraX);
            data.writeInt(prevExtraY);
            data.writeInt(extraFrame);
            data.writeInt(scoreBase);
            data.writeInt(itemType);
            data.writeInt(itemTimer);
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    data.writeInt(bonusItems[row][col]);
                }
            }
            data.write(grid);
            data.close();
            memStream.close();
            byte[] saveData = memStream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("SNAKE", true);
            try {
                store.addRecord(saveData, 0, saveData.length);
            } finally {
                // The store is closed even when adding the record fails.
                store.closeRecordStore();
            }
        } catch (Exception saveEx) {
        }
    }

    /**
     * Reads record 1 back in the order saveState wrote it, casting byte-sized fields back; cells,
     * bonusItems and grid must already be allocated. Any failure, including a missing store,
     * returns false and the constructor then builds a fresh game.
     */
    private boolean restoreState() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNAKE", false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                // The store is closed before parsing, since the record bytes are already in
                // memory.
                store.closeRecordStore();
            }
            ByteArrayInputStream memStream = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(memStream);
            score = data.readInt();
            levelIndex = data.readInt();
            headX = data.readInt();
            headY = data.readInt();
            heading = (byte) data.readInt();
            length = data.readInt();
            data.read(cells, 0, length);
            foodX = data.readInt();
            foodY = data.readInt();
            bonusMoveTimer = data.readInt();
            extraFoodTimer = data.readInt();
            extraFoodType = data.readInt();
            extraFoodX = data.readInt();
            extraFoodY = data.readInt();
            deathTimer = data.readInt();
            scoreMultiplier = data.readInt();
            tickLimitB = data.readInt();
            tickLimitA = data.readInt();
            tickLimitC = data.readInt();
            savedTickLimit = data.readInt();
            tickLimitD = data.readInt();
            challengeMode = data.readInt() == 1;
            levelNumber = data.readInt();
            dirtyX = data.readInt();
            dirtyY = data.readInt();
            dirtyWidth = data.readInt();
            dirtyHeight = data.readInt();
            extraTimer = (byte) data.readInt();
            sideX1 = data.readInt();
            sideX2 = data.readInt();
            sideY1 = data.readInt();
            sideY2 = data.readInt();
            spriteAngle = data.readInt();
            redrawHead = data.readInt() == 1;
            spriteOffsetX = (byte) data.readInt();
            spriteOffsetY = (byte) data.readInt();
            flashPending = data.readInt() == 1;
            flashX = data.readInt();
            flashY = data.readInt();
            spawnCol = data.readInt();
            spawnRow = data.readInt();
            invertScreen = data.readInt() == 1;
            effectTimerBits = data.readInt();
            goalX = data.readInt();
            goalY = data.readInt();
            phase = (byte) data.readInt();
            extraDir = (byte) data.readInt();
            prevExtraX = data.readInt();
            prevExtraY = data.readInt();
            extraFrame = data.readInt();
            scoreBase = data.readInt();
            itemType = (byte) data.readInt();
            itemTimer = data.readInt();
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    bonusItems[row][col] = data.readInt();
                }
            }
            data.read(grid);
            data.close();
            memStream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
