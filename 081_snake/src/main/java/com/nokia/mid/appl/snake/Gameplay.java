/*
 * Runs one session of a snake game on a 21-by-23 grid of 6-pixel cells, whose pixel positions wrap
 * at 126 across and 138 down. The constructor or nextLevel sets up the snake, food and walls and
 * pre-draws the walls into a shared off-screen buffer. update then advances the game once per
 * call, and paint draws the result, mostly by restoring changed areas from that buffer. Both walk
 * the body, a chain of move directions, back from the head, and they pass erase requests to each
 * other through shared fields. Puzzle mode replays scripted moves, bonus mode adds items, moving
 * creatures and an exit, and saveGame and loadGame share one field order.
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

public final class Gameplay {
    // direction of every segment, tail first; low nibble is the direction, 0x10 a swallowed
    // food bulge, 0x20/0x40 the side of a bend
    private byte[] body;
    /**
     * Count of used body entries; entry bodyLength - 1 describes the head segment and entry 0 the
     * tail.
     */
    private int bodyLength;
    /**
     * Tick counters, each wrapped modulo its matching rate by update; an action fires when its
     * counter returns to 0, so a rate of 5 fires on one call in five.
     */
    private int moveTick;
    private int enemyTick;
    private int timerTick;
    private int collisionTick;
    private Random random;
    /**
     * Six wall layouts of 483 bytes (21 x 23 cells), read once by loadLevelData and shared by
     * every instance; levelIndex selects the row, and -1 means no layout is used.
     */
    private static byte[][] levelData = null;
    /**
     * Pixels saved from under the head in 16-bit ARGB (format 4444), stored from offset 1 with 24
     * values per scanline; 576 = 24 x 24.
     */
    private static short[] pixelBuffer = new short[576];
    /**
     * Screen rectangle whose pixels sit in pixelBuffer; paint restores it before drawing the new
     * head, and a dirtyX of -1 skips that restore.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyWidth;
    private int dirtyHeight;
    /**
     * Cell coordinates of each segment, recorded by update so that the 0x10 snake marks it sets in
     * grid can be cleared again at the end of the same call.
     */
    private int[] segmentX = new int[512];
    private int[] segmentY = new int[512];
    public int score;
    /**
     * Pending input bits: 1 up, 2 left, 4 down, 8 right, plus 0x20 and 0x40 for turns relative to
     * the heading. They persist between calls until a move tick consumes them.
     */
    private byte keyState;
    /**
     * Direction requested for the next move; the puzzle key hint shows its key name, and a value
     * of 0 hides the hint.
     */
    private byte nextDirection;
    /**
     * Current heading as a single bit 1, 2, 4 or 8 once the first move has happened. The starting
     * 40 is 8 plus the 0x20 side bit, the same value that is written into the initial body.
     */
    private byte direction;
    /**
     * Boost state: -1 requests a boost, and the next move tick turns it into 1. While positive,
     * the head also eats at the probe cells and is drawn with the separate head image; it counts
     * down once per move tick.
     */
    private byte boostTimer;
    /**
     * Pixel positions one cell (probeX1/probeY1) and two cells (probeX2/probeY2) ahead of the
     * head, wrapped like the head; they are checked for food, items and coins only while boosting.
     */
    private int probeX1;
    private int probeX2;
    private int probeY1;
    private int probeY2;
    /**
     * Rotation and top-left position of the boost head image drawn last frame, so that paint knows
     * which area to erase.
     */
    private int rotation;
    private int imageX;
    private int imageY;
    /**
     * Set by paint when the cell ahead of the head crosses a field edge during a boost; the next
     * paint then erases the boost head image from the buffer.
     */
    private boolean repaintHead;
    /**
     * Offset of the boost head image from probeX1/probeY1, chosen per heading.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Set when something is eaten or the food jumps; the next paint repaints the 8x8 area around
     * flashX/flashY from the buffer and then clears the flag.
     */
    private boolean eatFlash;
    private int flashX;
    private int flashY;
    /**
     * Head cell position in pixels: a multiple of 6 within 0..120 across and 0..132 down after
     * wrapping.
     */
    private int headX;
    private int headY;
    /**
     * Positions at which body entries 0 and 1 were drawn last frame; the next incremental paint
     * repaints both cells from the buffer so that the tail end leaves no trail.
     */
    private int anchorX;
    private int anchorY;
    private int neckX;
    private int neckY;
    /**
     * Top-left cell of the obstacle placed by item 4, so that clearItem can put back the layout
     * cells under it.
     */
    private int shapeX;
    private int shapeY;
    /**
     * While set in bonus mode, the playfield is painted black instead of being copied from the
     * buffer.
     */
    private boolean invertFlag;
    /**
     * Countdown for item 10, packed into bytes: the low byte counts calls until the next flip of
     * invertFlag.
     */
    private int blinkState;
    /**
     * Layout index given to a fresh non-bonus game; -1 leaves the field without walls.
     */
    public static byte defaultDirection = -1;
    /**
     * When nonzero, every instance created afterwards starts in bonus mode.
     */
    public static byte demoFlag = 0;
    public boolean bonusMode;
    /**
     * Number of levels started in this bonus game, starting at 1; it picks the layout through
     * levelOrder and raises the exit threshold.
     */
    private int levelCount;
    /**
     * Exit cell in pixels, drawn as a ring while stage is 1 or 2.
     */
    private int exitX;
    private int exitY;
    /**
     * Exit progress: 0 means no exit, 1 means the exit is shown, and 2 means the snake is sliding
     * into it.
     */
    private byte stage;
    /**
     * Score when the current level began; the exit appears once score passes baseScore + level *
     * 10 + levelCount * 20.
     */
    private int baseScore;
    /**
     * Pixel result of pickFreeCell; the previous value is also read by it to keep the next pick
     * off the same row and column.
     */
    private int freeX;
    private int freeY;
    /**
     * Active bonus item 1 to 10, 0 for none, or 15 when an item has just ended and paint must
     * erase its icon.
     */
    private byte itemType;
    /**
     * Per-item counter: remaining collision steps, remaining events or, for item 8, the coin sweep
     * cursor.
     */
    private int itemTimer;
    // each row: type, remaining life, x, y
    private int[][] bonusItems;
    /**
     * Layouts used by successive bonus levels, cycled by levelCount; the leading -1 gives a first
     * level without walls.
     */
    private static final byte[] levelOrder = {-1, 0, 1, 2, 3, 4};
    // 21 x 23 cells; low nibble is the wall tile, 0x10 marks the snake, 0x20 a coin
    private byte[] grid = null;
    /**
     * Row of levelData copied into grid, or -1 for an empty field.
     */
    private int levelIndex = -1;
    /**
     * Food position in pixels; -1 hides it, and paint skips drawing it.
     */
    private int foodX;
    private int foodY;
    /**
     * Calls left before the food jumps to a new cell while item 9 is active; in that case it is
     * also shown as the strip counter.
     */
    private int foodMoveTimer;
    /**
     * Bonus creature countdown: -1 when absent, positive while the creature is on the field, and
     * the number of points it gives when eaten.
     */
    private int bonusFoodTimer;
    /**
     * Sprite row of the bonus creature, 1 to 7; in bonus mode, types above 2 walk around.
     */
    private int bonusFoodType;
    private int bonusFoodX;
    private int bonusFoodY;
    /**
     * Walking direction of the creature as one bit: 1, 2, 4 or 8.
     */
    private byte enemyDirection;
    /**
     * Creature position before its last step, erased by paint before the creature is redrawn.
     */
    private int prevEnemyX;
    private int prevEnemyY;
    /**
     * Animation frame of the creature: two frames for types 3 to 6 and four for type 7.
     */
    private int enemyFrame;
    private Snake snake;
    /**
     * Calls left in the death animation; set to 40 on a collision and counted down by update,
     * which meanwhile does nothing else.
     */
    private int deathTimer;
    /**
     * Set when the snake must grow by one segment on its next move.
     */
    private boolean growPending;
    /**
     * Requests a full repaint from the buffer instead of the incremental path; paint clears it.
     */
    private boolean needsRedraw;
    /**
     * Requests that paint erase the bonus creature's cell once, after the creature is eaten or
     * expires.
     */
    private boolean bonusDirty;
    /**
     * Call intervals for timers, movement, creatures and collision checks; smaller values mean
     * faster play. Items 1 and 2 change moveRate and collisionRate together.
     */
    private int timerRate;
    private int moveRate;
    private int enemyRate;
    /**
     * moveRate at the moment an item was activated, restored by clearItem for items 1 and 2.
     */
    private int savedRate;
    private int collisionRate;
    /**
     * Points per food outside puzzles, set to level + 1.
     */
    private int scoreMultiplier = 1;
    /**
     * Set for negative level numbers; it means scripted play, no saving, and food positions taken
     * from a layout table.
     */
    private boolean puzzleMode;
    /**
     * Shows the key name of the scripted next direction; used by puzzle -2.
     */
    private boolean showKeyHint;
    /**
     * Negative puzzle number; puzzles -4 and -5 also show the score strip.
     */
    private int levelNumber;
    private int[] script = null;
    private int[] layout = null;
    /**
     * Move ticks left before the next script command; zero or negative values freeze the snake
     * while counting back up.
     */
    private int scriptDelay;
    /**
     * Index of the current delay in script; the command follows it.
     */
    private int scriptIndex;
    /**
     * True for puzzle -8, which ends with state 65 instead of asking for another tutorial.
     */
    private boolean lastPuzzle;
    /**
     * Set after a resume attempt; update does nothing until a key is pressed.
     */
    private boolean resumed = false;
    // pairs of delay and command (a direction, 16 end, 32 release, 64 boost)
    private static int[][] puzzleScripts = {{9, 4, 3, 2, 5, 4, 3, 8, 12, 16},
            {9, 4, -2, 32, 8, 2, -2, 32, 8, 1, -2, 32, 8, 8, -2, 32, 14, 16}, {5, 4, 3, 2, 1, 1, 2, 2, 12, 16},
            {10, 4, 4, 2, 6, 4, 3, 8, 14, 16}, {10, 4, 4, 2, 6, 4, 3, 8, 14, 16}, {5, 4, 4, 16}, {2, 64, 2, 64, 14, 16},
            {480, 16}};
    // triples of cell x, cell y and bonus type
    private static int[][] puzzleLayouts = {{12, 2, 0, 11, 5, 0, 10, 8, 0, -1, -1, 0}, {5, 5, 0, -1, -1, 0}, {-1, -1, 0},
            {14, 4, 0, 8, 8, 3, 15, 9, 0, 8, 14, 0}, {12, 2, 0}, {12, 2, 0}, {12, 2, 0}, {12, 10, 8, -1, -1, 0}};
    /**
     * Nine 3x3 obstacle patterns in row-major order. Each value is written into grid as a wall
     * tile, zeros included, so a pattern also clears the cells it covers.
     */
    private byte[][] obstacleShapes = {{0, 0, 0, 4, 5, 6, 0, 0, 0}, {0, 1, 0, 0, 2, 0, 0, 3, 0}, {0, 0, 0, 0, 7, 6, 0, 3, 0},
            {0, 1, 0, 4, 10, 0, 0, 0, 0}, {0, 1, 0, 4, 15, 6, 0, 3, 0}, {0, 4, 8, 0, 0, 2, 0, 4, 10},
            {0, 1, 0, 0, 2, 0, 4, 12, 6}, {1, 0, 1, 9, 5, 10, 0, 0, 0}, {0, 7, 6, 0, 2, 0, 4, 10, 0}};

    /**
     * Reads six 483-byte layouts from resource 0 into levelData. Any exception ends the read
     * quietly, so levelData may then be incomplete. Games whose levelIndex is not -1 copy from it,
     * so this must run before such a Gameplay is built.
     */
    static void loadLevelData(Snake snake) {
        try {
            InputStream stream = snake.getResource(0);
            DataInputStream input = new DataInputStream(stream);
            levelData = new byte[6][];
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = new byte[483];
                input.readFully(levelData[i], 0, 483);
            }
            input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts a normal game at level 1, which is positive and therefore not a puzzle.
     */
    public Gameplay(Snake snake, boolean startNew) {
        this(snake, startNew, 1);
    }

    /**
     * Builds a game. A negative level selects puzzle -level - 1 in the script tables; otherwise
     * startNew discards the save, while false tries to resume it. Defaults fill in whatever
     * loading did not, puzzle settings then override them, and finally the background buffer is
     * drawn, so grid must be complete before drawBackground runs.
     */
    public Gameplay(Snake snake, boolean startNew, int level) {
        System.out.println(new StringBuffer().append("new Gameplay startNew=").append(startNew).append(" level=").append(level)
                .toString());
        this.snake = snake;
        bonusItems = new int[4][4];
        body = new byte[512];
        direction = 40;
        boolean loaded = false;
        if (level < 0) {
            puzzleMode = true;
        }
        if (demoFlag != 0) {
            bonusMode = true;
        }
        grid = new byte[483];
        // Puzzles never touch the saved game.
        if (!puzzleMode) {
            if (startNew) {
                try {
                    RecordStore.deleteRecordStore("SNAKE");
                } catch (Exception e) {}
            } else {
                // resumed is set whether or not the load worked, so update waits for a key in both
                // cases.
                loaded = loadGame();
                resumed = true;
            }
        }
        if (!loaded) {
            bodyLength = 6;
            headX = 42;
            headY = 60;
            foodX = 24;
            foodY = 24;
            // Six identical rightward entries end at the head at (42, 60), so the tail sits five
            // cells to the left, at (12, 60).
            for (int i = 0; i < bodyLength; i++) {
                body[i] = direction;
            }
            if (puzzleMode) {
                enemyRate = 2;
                moveRate = 2;
                timerRate = 2;
                collisionRate = 2;
            } else {
                // Speed comes from snake.level: level 5 gives 2 + 3 = 5, so the snake moves every
                // fifth call, while level 8 gives 2.
                int rate = 2 + (8 - snake.level);
                enemyRate = rate;
                moveRate = rate;
                timerRate = rate;
                collisionRate = rate;
            }
            bonusFoodTimer = -1;
            if (bonusMode) {
                // levelOrder[0] is -1, so the first bonus level has no walls.
                levelIndex = levelOrder[0];
                levelCount = 1;
                baseScore = 0;
            } else {
                levelIndex = defaultDirection;
            }
            scoreMultiplier = snake.level + 1;
        }
        random = new Random();
        // Puzzle settings replace the defaults for head, food and layout; levelIndex goes back to
        // -1 in every puzzle except -3.
        if (puzzleMode) {
            levelIndex = -1;
            lastPuzzle = level == -8;
            levelNumber = level;
            script = puzzleScripts[-level - 1];
            layout = puzzleLayouts[-level - 1];
            scriptIndex = 0;
            scriptDelay = script[scriptIndex];
            // Layout entries are cells, so puzzle -1's first triple (12, 2) puts the food at pixel
            // (72, 12).
            foodX = 6 * layout[0];
            foodY = 6 * layout[1];
            switch (level) {
                // No food in this puzzle; the first layout entry becomes a bonus creature with a
                // 100-step countdown and a random type from 1 to 7.
                case -8:
                    headX = 24;
                    headY = 60;
                    foodX = -1;
                    foodY = -1;
                    bonusFoodX = 6 * layout[0];
                    bonusFoodY = 6 * layout[1];
                    bonusFoodTimer = 100;
                    bonusFoodType = 1 + Math.abs(random.nextInt()) % 7;
                    break;
                case -7:
                    bonusMode = true;
                    headX = 36;
                    headY = 60;
                    foodX = -1;
                    foodY = -1;
                    break;
                case -6:
                    bonusMode = true;
                    headX = 36;
                    headY = 12;
                    foodX = -1;
                    foodY = -1;
                    // Starts with the exit already shown at cell (9, 6).
                    stage = 1;
                    exitX = 54;
                    exitY = 36;
                    break;
                case -5:
                    bonusMode = true;
                    headX = 36;
                    headY = 12;
                    foodX = -1;
                    foodY = -1;
                    // Pre-places one item of random type 1 to 10, with a life of 50, at pixel (84,
                    // 36).
                    bonusItems[0][1] = 50;
                    bonusItems[0][0] = 1 + Math.abs(random.nextInt()) % 10;
                    bonusItems[0][2] = 84;
                    bonusItems[0][3] = 36;
                    break;
                case -4:
                    headX = 36;
                    headY = 12;
                    break;
                case -3:
                    headX = 54;
                    headY = 42;
                    // Uses wall layout 5 and a ten-segment snake.
                    levelIndex = 5;
                    bodyLength = 10;
                    for (int i = 0; i < bodyLength; i++) {
                        body[i] = direction;
                    }
                    break;
                case -2:
                    showKeyHint = true;
                    headX = 36;
                    headY = 12;
                    break;
                case -1:
                    headX = 36;
                    headY = 12;
                    break;
                default:
                    break;
            }
        }
        // A loaded game restored grid from the record, so the layout is copied only for fresh
        // games.
        if (!loaded) {
            for (int i = 0; i < 483; i++) {
                if (levelIndex == -1) {
                    grid[i] = 0;
                } else {
                    grid[i] = levelData[levelIndex][i];
                }
            }
        }
        // The first paint does a full repaint, and a dirtyX of -1 stops it from restoring a head
        // area that was never saved.
        needsRedraw = true;
        dirtyX = -1;
        drawBackground();
    }

    /**
     * Starts the next bonus level; it is reached only from update, after the snake has slid into
     * the exit. It resets the snake, food, items and speeds, keeps score and scoreMultiplier, and
     * rebuilds the background buffer for the new layout.
     */
    private void nextLevel() {
        bonusItems = new int[4][4];
        itemType = 0;
        itemTimer = 0;
        body = new byte[512];
        direction = 40;
        bodyLength = 6;
        headX = 42;
        headY = 60;
        foodX = 24;
        foodY = 24;
        for (int i = 0; i < bodyLength; i++) {
            body[i] = direction;
        }
        bonusFoodTimer = -1;
        // Later exit thresholds count from this score.
        baseScore = score;
        levelCount++;
        // Layouts cycle: levelCount 2 picks levelOrder[1] = 0, and levelCount 7 wraps back to
        // levelOrder[0] = -1.
        levelIndex = levelOrder[(levelCount - 1) % levelOrder.length];
        grid = new byte[483];
        if (levelIndex != -1) {
            for (int i = 0; i < 483; i++) {
                grid[i] = levelData[levelIndex][i];
            }
        }
        needsRedraw = true;
        int rate = 2 + (8 - snake.level);
        enemyRate = rate;
        moveRate = rate;
        timerRate = rate;
        collisionRate = rate;
        drawBackground();
    }

    /**
     * Redraws the shared off-screen buffer from which all erasing copies: the background colour,
     * one 6x6 tile per nonzero low nibble of grid, and the bottom strip image. It must be called
     * again whenever wall cells in grid change.
     */
    private void drawBackground() {
        Graphics graphics = GameResources.buffer.getGraphics();
        graphics.setColor(-1122885);
        graphics.fillRect(0, 0, 128, 160);
        // In bonus mode, walls are drawn even without a layout, because item 4 can add obstacles
        // to an empty field.
        if (levelIndex != -1 || bonusMode) {
            for (int row = 0; row < 23; row++) {
                int cell = row * 21;
                int col = 0;
                while (col < 21) {
                    if ((grid[cell] & 0xf) != 0) {
                        // Tile n uses image n - 1; a cell at column 3, row 2 is drawn at (19, 12),
                        // one pixel right of its 6-pixel cell.
                        graphics.drawImage(GameResources.tileImages[(grid[cell] & 0xf) - 1], 1 + col * 6, 0 + row * 6, 20);
                    }
                    col++;
                    cell++;
                }
            }
        }
        // The bottom strip appears outside puzzles and in puzzles -4 and -5, the same cases in
        // which paint draws the score.
        if (!puzzleMode || levelNumber == -4 || levelNumber == -5) {
            graphics.drawImage(GameResources.floorImage, 0, 160 - GameResources.floorImage.getHeight(), 20);
        }
    }

    /**
     * Draws one frame. A full repaint copies the whole buffer; otherwise only the areas noted by
     * update and by the last paint are restored: the head area, the boost head, the flash cell,
     * ended items, the eaten creature and the two tail-end cells. Then food, coins, the creature,
     * items, the exit and the snake are drawn inside the playfield clip, followed by the hint and
     * the score strip. Along the way it records the head rectangle and tail positions for the next
     * frame.
     */
    public final void paint(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, 128, 160);
        if (needsRedraw) {
            // In black-out mode the field is cleared to black, and only the strip image is copied.
            if (bonusMode && invertFlag) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160 - GameResources.floorImage.getHeight());
                graphics.drawImage(GameResources.floorImage, 0, 160 - GameResources.floorImage.getHeight(), 20);
            } else {
                graphics.drawImage(GameResources.buffer, 0, 0, 20);
            }
            // During the coin sweep, every cell carrying the 0x20 mark gets the food sprite.
            if (bonusMode && itemType == 8) {
                for (int row = 0; row < 23; row++) {
                    int cell = row * 21;
                    int col = 0;
                    while (col < 21) {
                        if ((grid[cell] & 0x20) != 0) {
                            directGraphics.drawPixels(GameResources.pixelSprites[0][0], true, 0, 8, col * 6 + 1 - 1, row * 6 - 1, 8, 8, 0, 4444);
                        }
                        col++;
                        cell++;
                    }
                }
            }
        } else {
            // Restores the pixels saved under last frame's head: the background fill first, then
            // the saved values drawn with transparency.
            if (dirtyX > -1) {
                graphics.setColor(-1122885);
                graphics.fillRect(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
                directGraphics.drawPixels(pixelBuffer, true, 1, 24, dirtyX, dirtyY, dirtyWidth, dirtyHeight, 0, 4444);
            }
            // Vertical headings (rotation 90 or 270) erase a 7x11 area shifted 2 pixels right;
            // horizontal ones erase an 11x7 area shifted 2 pixels down.
            if (repaintHead) {
                if (rotation != 180 && rotation != 0) {
                    drawCell(graphics, imageX + 2, imageY, 7, 11);
                } else {
                    drawCell(graphics, imageX, imageY + 2, 11, 7);
                }
                repaintHead = false;
            }
            if (eatFlash) {
                drawCell(graphics, flashX + 1 - 1, flashY - 1, 8, 8);
                eatFlash = false;
            }
            // Slots marked 15 (expired or picked up) are erased once and become free slots of type
            // 0.
            if (bonusMode) {
                for (int i = 0; i < bonusItems.length; i++) {
                    if (bonusItems[i][0] == 15) {
                        drawCell(graphics, bonusItems[i][2] + 1 - 1, bonusItems[i][3] - 1, 8, 8);
                        bonusItems[i][0] = 0;
                        bonusItems[i][1] = 0;
                    }
                }
            }
            if (bonusDirty) {
                drawCell(graphics, bonusFoodX + 1 - 1, bonusFoodY - 1, 8, 8);
                bonusDirty = false;
            }
            // Erases last frame's tail cells; the snake is redrawn on top further below.
            drawCell(graphics, anchorX + 1, anchorY, 6, 6);
            drawCell(graphics, neckX + 1, neckY, 6, 6);
        }
        // Clipping to the 126x138 playfield keeps sprites near an edge out of the score strip.
        graphics.setClip(1, 0, 126, 138);
        // Food is hidden during the coin sweep, when foodX is also set to -1.
        if (foodX > -1 && foodY > -1 && itemType != 8) {
            directGraphics.drawPixels(GameResources.pixelSprites[0][0], true, 0, 8, foodX + 1 - 1, foodY - 1, 8, 8, 0, 4444);
        }
        if (bonusMode && itemType == 8 && itemTimer != 0) {
            // itemTimer doubles as the sweep cursor: a cell index, negated while coins are being
            // removed. A cursor of 45 means column 45 % 21 = 3 and row 45 / 21 = 2.
            int cellCol = (itemTimer < 0 ? -itemTimer : itemTimer) % 21;
            int cellRow = (itemTimer < 0 ? -itemTimer : itemTimer) / 21;
            if (itemTimer >= 0 && itemTimer < 483 && (grid[cellCol + cellRow * 21] & 0x20) != 0) {
                directGraphics.drawPixels(GameResources.pixelSprites[0][0], true, 0, 8, cellCol * 6 + 1 - 1, cellRow * 6 - 1, 8, 8, 0, 4444);
            }
            if (itemTimer < 0 && itemTimer > -483 && (grid[cellCol + cellRow * 21] & 0x20) != 0) {
                drawCell(graphics, cellCol * 6 + 1, cellRow * 6, 6, 6);
            }
        }
        // The creature is drawn while its countdown is positive; in bonus mode its previous cell
        // is erased first, because it walks. angle is passed as the DirectGraphics manipulation
        // argument: 270 for up, 90 for down, 8192 for left and 0 for right.
        if (bonusFoodTimer > 0) {
            int angle = 0;
            if (bonusMode) {
                drawCell(graphics, prevEnemyX + 1 - 1, prevEnemyY - 1, 8, 8);
                if (bonusFoodType > 2) {
                    if (enemyDirection == 1) {
                        angle = 270;
                    } else if (enemyDirection == 4) {
                        angle = 90;
                    } else if (enemyDirection == 2) {
                        angle = 8192;
                    }
                }
            }
            directGraphics.drawPixels(GameResources.pixelSprites[bonusFoodType][enemyFrame], true, 0, 8, bonusFoodX + 1 - 1, bonusFoodY - 1, 8, 8, angle, 4444);
        }
        // Active item slots (types 1 to 10) share one 8x8 image.
        if (bonusMode) {
            for (int i = 0; i < bonusItems.length; i++) {
                if (bonusItems[i][0] != 0 && bonusItems[i][0] != 15) {
                    directGraphics.drawPixels(GameResources.specialImage, true, 0, 8, bonusItems[i][2] + 1 - 1, bonusItems[i][3] - 1, 8, 8, 0, 4444);
                }
            }
        }
        if (bonusMode && (stage == 1 || stage == 2)) {
            directGraphics.drawPixels(GameResources.ringImage, true, 0, 10, exitX + 1 - 2, exitY - 2, 10, 10, 0, 4444);
        }
        // While dying, the snake is drawn only when deathTimer / 4 is even: 40 gives 10 (drawn),
        // 39 to 36 give 9 (hidden), and 35 to 32 give 8 (drawn), so it blinks every four calls.
        int x = headX;
        int y = headY;
        // the snake blinks while dying
        if (deathTimer / 4 % 2 == 0) {
            int sprite = 2;
            // Walks from the head (bodyLength - 1) to the tail, stepping x and y back one cell
            // after each segment. sprite carries over between iterations and is reset below only
            // for the four direction values.
            for (int seg = bodyLength - 1; seg >= 0; seg--) {
                // only the head, neck and tail change between frames
                if (seg >= bodyLength - 3 || seg <= 1 || needsRedraw) {
                    // With bodyLength 6, segments 5, 4, 3, 1 and 0 are redrawn each frame, and
                    // segment 2 only on a full repaint. Body segments are 6x6; the head is 9x9 or
                    // 11x11, shifted by dx and dy.
                    int dx = 0;
                    int dy = 0;
                    int size = 6;
                    // Straight body sprite chosen from the segment's own direction.
                    switch (body[seg] & 0xf) {
                        case 1:
                            sprite = 2;
                            break;
                        case 2:
                            sprite = 1;
                            break;
                        case 4:
                            sprite = 5;
                            break;
                        case 8:
                            sprite = 0;
                            break;
                        default:
                            break;
                    }
                    // For the head, finds the cell one step ahead of the current heading, wrapped,
                    // to decide the mouth shape and the boost image position.
                    if (seg == bodyLength - 1) {
                        int aheadX = headX;
                        int aheadY = headY;
                        switch (direction) {
                            case 1:
                                aheadY -= 6;
                                break;
                            case 2:
                                aheadX -= 6;
                                break;
                            case 4:
                                aheadY += 6;
                                break;
                            case 8:
                                aheadX += 6;
                                break;
                            default:
                                break;
                        }
                        // Crossing an edge marks the boost head image for erasing; the flag is
                        // dropped again when no boost is running.
                        if (aheadY <= 0) {
                            aheadY += 138;
                            repaintHead = true;
                        }
                        if (aheadY >= 138) {
                            aheadY -= 138;
                            repaintHead = true;
                        }
                        if (aheadX <= 0) {
                            aheadX += 126;
                            repaintHead = true;
                        }
                        if (aheadX >= 126) {
                            aheadX -= 126;
                            repaintHead = true;
                        }
                        probeX1 = aheadX;
                        probeY1 = aheadY;
                        if (boostTimer <= 0) {
                            repaintHead = false;
                        }
                        int cellX = aheadX / 6 % 21;
                        int cellY = aheadY / 6 % 23;
                        // open the mouth when something edible is right ahead
                        if (aheadX == foodX && aheadY == foodY || bonusFoodTimer > 0 && aheadX == bonusFoodX && aheadY == bonusFoodY
                                || bonusMode && itemType == 8 && (grid[cellX + cellY * 21] & 0x20) != 0) {
                            // Open-mouth head, 11x11, used when food, the creature or a coin lies
                            // one step ahead. dx and dy shift the larger sprite over its cell, and
                            // for up and down headings the 0x20 side bit picks the other variant.
                            size = 11;
                            switch (body[seg] & 0xf) {
                                case 1:
                                    if ((body[seg] & 0x60) == 32) {
                                        sprite = 38;
                                        dx = -4;
                                        dy = -5;
                                        break;
                                    }
                                    sprite = 39;
                                    dx = -1;
                                    dy = -5;
                                    break;
                                case 2:
                                    sprite = 37;
                                    dx = -5;
                                    dy = -2;
                                    break;
                                case 4:
                                    if ((body[seg] & 0x60) == 32) {
                                        sprite = 41;
                                        dx = -1;
                                        dy = 0;
                                        break;
                                    }
                                    sprite = 40;
                                    dx = -4;
                                    dy = 0;
                                    break;
                                case 8:
                                    sprite = 36;
                                    dx = 0;
                                    dy = -2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Closed-mouth head, 9x9, with its own offsets.
                            size = 9;
                            switch (body[seg] & 0xf) {
                                case 1:
                                    if ((body[seg] & 0x60) == 32) {
                                        sprite = 32;
                                        dx = -3;
                                        dy = -3;
                                        break;
                                    }
                                    sprite = 33;
                                    dx = 0;
                                    dy = -3;
                                    break;
                                case 2:
                                    sprite = 31;
                                    dx = -3;
                                    dy = -1;
                                    break;
                                case 4:
                                    if ((body[seg] & 0x60) == 32) {
                                        sprite = 35;
                                        dx = 0;
                                        dy = 0;
                                        break;
                                    }
                                    sprite = 34;
                                    dx = -3;
                                    dy = 0;
                                    break;
                                case 8:
                                    sprite = 30;
                                    dx = 0;
                                    dy = -1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Every segment except the tail can be a bend. The OR of its own and the next
                    // segment's low nibbles gives 3, 6, 9 or 12 for perpendicular pairs, and the
                    // next segment's direction picks one of the two corners. Example: this segment
                    // 1 (up) and next 2 (left) give 3 with next 2, so sprite 7. Equal or opposite
                    // directions give 1, 2, 4, 8, 5 or 10 and keep the straight sprite.
                    if (seg > 0) {
                        if (seg == 1) {
                            // Remembers where segment 1 was drawn, so the next paint can erase it.
                            neckX = x;
                            neckY = y;
                        }
                        int joined = (body[seg] | body[seg + 1]) & 0xf;
                        int next = body[seg + 1] & 0xf;
                        switch (joined) {
                            case 3:
                                if (next != 2) {
                                    sprite = 8;
                                    break;
                                }
                                sprite = 7;
                                break;
                            case 6:
                                if (next == 2) {
                                    sprite = 9;
                                    break;
                                }
                                sprite = 6;
                                break;
                            case 9:
                                if (next == 8) {
                                    sprite = 6;
                                    break;
                                }
                                sprite = 9;
                                break;
                            case 12:
                                if (next == 8) {
                                    sprite = 8;
                                    break;
                                }
                                sprite = 7;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The tail sprite follows body[1], the direction of the segment ahead of
                        // it, and the tail position is kept for erasing next frame.
                        anchorX = x;
                        anchorY = y;
                        switch (body[1] & 0xf) {
                            case 1:
                                sprite = 26;
                                break;
                            case 2:
                                sprite = 25;
                                break;
                            case 4:
                                sprite = 29;
                                break;
                            case 8:
                                sprite = 24;
                                break;
                            default:
                                break;
                        }
                    }
                    // segment with a swallowed food bulge
                    if ((body[seg] & 0x10) != 0) {
                        // Replaces straight or bend sprites with their bulged variants; sprite
                        // numbers not in this table, such as head and tail sprites, stay as they
                        // are.
                        switch (sprite) {
                            case 0:
                                sprite = 12;
                                break;
                            case 1:
                                sprite = 13;
                                break;
                            case 2:
                                sprite = 14;
                                break;
                            case 5:
                                sprite = 17;
                                break;
                            case 6:
                                sprite = 18;
                                break;
                            case 7:
                                sprite = 19;
                                break;
                            case 8:
                                sprite = 20;
                                break;
                            case 9:
                                sprite = 21;
                                break;
                            default:
                                break;
                        }
                    }
                    // The 0x40 side bit selects alternative variants for the listed sprites; with
                    // 0x20 or for unlisted sprites, the base sprite stays.
                    if ((body[seg] & 0x60) == 64) {
                        switch (sprite) {
                            case 2:
                                sprite = 3;
                                break;
                            case 5:
                                sprite = 4;
                                break;
                            case 6:
                                sprite = 10;
                                break;
                            case 7:
                                sprite = 11;
                                break;
                            case 14:
                                sprite = 15;
                                break;
                            case 17:
                                sprite = 16;
                                break;
                            case 18:
                                sprite = 22;
                                break;
                            case 19:
                                sprite = 23;
                                break;
                            case 26:
                                sprite = 27;
                                break;
                            case 29:
                                sprite = 28;
                                break;
                            default:
                                break;
                        }
                    }
                    // drawY is negative when a head sprite pokes above the top edge; the clipped
                    // branch below handles that case.
                    int drawY = y + dy;
                    // For the head, computes the rectangle the head is about to cover, clamps and
                    // wraps it, and saves it with getPixels before drawing, so the next paint
                    // restores exactly what lay underneath. It starts at 12x10 at the sprite
                    // origin, is trimmed per heading, grows for open-mouth sprites, and grows
                    // further for the boost image, which reaches 8 to 10 pixels ahead.
                    if (seg == bodyLength - 1) {
                        dirtyX = x + 1 + dx - 1;
                        dirtyY = drawY >= 0 ? drawY : 0;
                        dirtyWidth = 12;
                        dirtyHeight = drawY >= 0 ? 10 : drawY + 10;
                        switch (direction) {
                            case 1:
                                if ((body[seg] & 0x60) == 32) {
                                    dirtyX += 3;
                                }
                                dirtyWidth -= 5;
                                break;
                            case 2:
                            case 8:
                                dirtyHeight -= 3;
                                break;
                            case 4:
                                if ((body[seg] & 0x60) != 32) {
                                    dirtyX += 3;
                                }
                                dirtyWidth -= 5;
                                break;
                            default:
                                break;
                        }
                        switch (sprite) {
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
                            default:
                                break;
                        }
                        if (boostTimer > 0) {
                            switch (direction) {
                                case 1:
                                    rotation = 90;
                                    offsetX = -1;
                                    offsetY = -7;
                                    dirtyY -= 10;
                                    dirtyHeight += 10;
                                    dirtyWidth++;
                                    if ((body[seg] & 0x60) != 32) {
                                        offsetX--;
                                    }
                                    break;
                                case 2:
                                    rotation = 180;
                                    offsetX = -6;
                                    offsetY = -2;
                                    dirtyX -= 9;
                                    dirtyWidth += 9;
                                    dirtyHeight++;
                                    break;
                                case 4:
                                    rotation = 270;
                                    offsetX = -2;
                                    offsetY = 1;
                                    dirtyHeight += 8;
                                    dirtyWidth++;
                                    if ((body[seg] & 0x60) != 32) {
                                        offsetX++;
                                    }
                                    break;
                                case 8:
                                    rotation = 0;
                                    offsetX = 3;
                                    offsetY = -2;
                                    dirtyWidth += 8;
                                    dirtyHeight++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Rectangles 13 or more pixels off an edge wrap to the other side, while a
                        // smaller overhang is clipped: a dirtyY of -3 becomes 0, and the height
                        // shrinks by 3.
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
                        // save what lies under the head so it can be restored next frame
                        directGraphics.getPixels(pixelBuffer, 1, 24, dirtyX, dirtyY, dirtyWidth, dirtyHeight, 4444);
                        // A saved pixel equal to -293 becomes 0, which has zero alpha in this
                        // format and is therefore skipped when the buffer is drawn back with
                        // transparency.
                        for (int k = 0; k < pixelBuffer.length; k++) {
                            if (pixelBuffer[k] == -293) {
                                pixelBuffer[k] = 0;
                            }
                        }
                        // While boosting, the separate head image is drawn at the cell one ahead
                        // plus the per-heading offset.
                        if (boostTimer > 0) {
                            imageX = probeX1 + offsetX;
                            imageY = probeY1 + offsetY;
                            directGraphics.drawImage(GameResources.headImage, imageX, imageY, 20, rotation);
                        }
                    }
                    // During the exit stage, the head is not drawn.
                    if (!bonusMode || stage != 2 || seg != bodyLength - 1) {
                        // Above the top edge, the first -drawY rows of the sprite are skipped by
                        // starting -drawY * size values into the source and drawing size + drawY
                        // rows.
                        if (drawY >= 0) {
                            directGraphics.drawPixels(GameResources.snakeSprites[sprite], true, 0, size, x + 1 + dx, drawY, size, size, 0, 4444);
                        } else {
                            directGraphics.drawPixels(GameResources.snakeSprites[sprite], true, -drawY * size, size, x + 1 + dx, 0, size, size + drawY, 0, 4444);
                        }
                    }
                }
                // Each entry is the direction in which the segment moved, so stepping toward the
                // tail goes the opposite way: direction 2 (left) adds 6 to x.
                switch (body[seg] & 0xf) {
                    case 1:
                        y += 6;
                        break;
                    case 2:
                        x += 6;
                        break;
                    case 4:
                        y -= 6;
                        break;
                    case 8:
                        x -= 6;
                        break;
                    default:
                        break;
                }
                // Wraps into 0..120 and 0..132: -6 becomes 120, 126 becomes 0, and 0 passes both
                // checks unchanged. The same pattern is used for every position in this class.
                if (x <= 0) {
                    x += 126;
                }
                if (x >= 126) {
                    x -= 126;
                }
                if (y <= 0) {
                    y += 138;
                }
                if (y >= 138) {
                    y -= 138;
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
        // The hint maps nextDirection to the MIDP Canvas game actions UP (1), LEFT (2), DOWN (6)
        // and RIGHT (5) and shows the name of the key bound to that action, centred about two
        // thirds of the way down the screen.
        if (puzzleMode && showKeyHint) {
            if (nextDirection != 0) {
                int action = 0;
                switch (nextDirection) {
                    case 1:
                        action = 1;
                        break;
                    case 2:
                        action = 2;
                        break;
                    case 4:
                        action = 6;
                        break;
                    case 8:
                        action = 5;
                        break;
                    default:
                        break;
                }
                String keyName = snake.canvas.getKeyName(snake.canvas.getKeyCode(action));
                Font font = Font.getFont(64, 0, 16);
                graphics.setColor(0);
                graphics.drawString(keyName, (128 - font.stringWidth(keyName)) / 2, 2 * (160 - font.getHeight()) / 3,
                        20);
            } else {
                // Without a pending direction, the hint area is erased.
                drawCell(graphics, 54, 93, 18, 18);
            }
        }
        // Score strip: the score at (6, 146) and a counter at (69, 146).
        if (!puzzleMode || levelNumber == -4 || levelNumber == -5) {
            GameResources.drawNumber(graphics, 6, 146, score, 6);
            int counter;
            // The counter shows the food jump timer under item 9, and otherwise the creature
            // countdown, clamped to 0.
            if (bonusMode && itemType == 9) {
                counter = foodMoveTimer;
            } else {
                counter = bonusFoodTimer < 0 ? 0 : bonusFoodTimer;
            }
            GameResources.drawNumber(graphics, 69, 146, counter, 4);
            if (bonusMode) {
                // The icon image holds 13-pixel-wide icons side by side, and a 13x13 clip at x 110
                // shows one of them; item 3 shifts the image to x 110 - 26 = 84.
                if (itemType > 0 && itemType < 15) {
                    graphics.setClip(110, 145, 13, 13);
                    graphics.drawImage(GameResources.itemIcons, 110 - (itemType - 1) * 13, 143, 20);
                }
                // After an item ends, its icon is covered with the strip image and itemType
                // returns to 0, so this happens once.
                if (itemType == 15) {
                    graphics.setClip(110, 145, 13, 13);
                    graphics.drawImage(GameResources.floorImage, 0, 160 - GameResources.floorImage.getHeight(), 20);
                    itemType = 0;
                }
            }
        }
        needsRedraw = false;
    }

    /**
     * Repaints a rectangle from the buffer, or with black during the black-out item, after
     * trimming it at the screen edges. clipRect intersects the caller's clip, which is why the
     * clip is reset to the playfield afterwards; the later draws in paint rely on that clip.
     */
    private void drawCell(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > 128) {
            width -= x + width - 128;
        }
        if (y < 0) {
            y = 0;
        }
        if (y + height > 160) {
            height -= y + height - 160;
        }
        if (bonusMode && invertFlag) {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(GameResources.buffer, 0, 0, 20);
        }
        graphics.setClip(1, 0, 126, 138);
    }

    /**
     * Advances the game by one call: resume wait, pause keys, death countdown, tick counters and
     * timers, and key reading, then, on move ticks, the snake step with collisions and growth. It
     * then marks the snake's cells in grid, runs the coin sweep and black-out timers, checks
     * eating and pickups on collision ticks, moves the creature, moves the food under item 9,
     * handles the exit, and clears the snake marks. Every early return happens before the marks
     * are set, so grid keeps no 0x10 marks between calls.
     */
    public final void update() {
        if (resumed && snake.isKeyPressed()) {
            resumed = false;
        }
        if (resumed) {
            return;
        }
        // Keys 7 and 8 switch the owner to state 65 outside puzzles; the rest of the call still
        // runs.
        if (!puzzleMode && (snake.keys[7] || snake.keys[8])) {
            snake.clearKeys();
            snake.setState((byte) 65);
        }
        // During the death animation nothing moves. At zero the save is deleted, so loadGame finds
        // nothing to resume, and the owner goes to state -123.
        if (deathTimer > 0) {
            deathTimer--;
            System.out.print(new StringBuffer().append(" ").append(deathTimer).toString());
            if (deathTimer == 0) {
                try {
                    RecordStore.deleteRecordStore("SNAKE");
                } catch (Exception e) {}
                snake.setState((byte) -123);
            }
            needsRedraw = true;
            return;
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
        // Each counter runs from 0 to rate - 1. With timerRate 5 it goes 0, 1, 2, 3, 4, 0, so the
        // timerTick % 2 tests below pass on 0, 2 and 4, three calls in five.
        timerTick = ++timerTick % timerRate;
        moveTick = ++moveTick % moveRate;
        enemyTick = ++enemyTick % enemyRate;
        collisionTick = ++collisionTick % collisionRate;
        // The creature countdown runs down to 0, where its cell is marked for erasing, and then to
        // -1, which means absent.
        if (bonusFoodTimer >= 0 && timerTick % 2 == 0) {
            bonusFoodTimer--;
            if (bonusFoodTimer == 0) {
                bonusDirty = true;
            }
        }
        // Item slots lose one unit of life on calls where timerTick is even; at 0 they become 15,
        // so that paint erases them.
        if (timerTick % 2 == 0) {
            for (int i = 0; i < bonusItems.length; i++) {
                if (bonusItems[i][1] > 0) {
                    bonusItems[i][1]--;
                    if (bonusItems[i][1] == 0) {
                        bonusItems[i][0] = 15;
                    }
                }
            }
        }
        // Arrow keys set one direction bit and clear the opposite bit on the same axis, and keys 5
        // and 6 set the turn bits 0x40 and 0x20. Bits already pending are kept.
        int pressed = keyState & 0xff;
        if (snake.keys[0]) {
            pressed = (pressed | 2) & ~8;
        } else if (snake.keys[1]) {
            pressed = (pressed | 8) & ~2;
        }
        if (snake.keys[2]) {
            pressed = (pressed | 1) & ~4;
        } else if (snake.keys[3]) {
            pressed = (pressed | 4) & ~1;
        }
        if (snake.keys[5]) {
            pressed = (pressed | 0x40) & ~0x20;
            snake.clearKeys();
        } else if (snake.keys[6]) {
            pressed = (pressed | 0x20) & ~0x40;
            snake.clearKeys();
        }
        // A boost can be requested only when none is running.
        if (snake.keys[4] && boostTimer == 0) {
            boostTimer = -1;
            snake.clearKeys();
        }
        keyState = (byte) pressed;
        // Everything up to the creature check below runs once per moveRate calls.
        if (moveTick == 0) {
            if (boostTimer > 0) {
                boostTimer--;
            }
            // Exit stage: each move drops the tail until two entries remain, then the level
            // changes (outside puzzles) without the head moving.
            if (bonusMode && stage == 2) {
                // the snake slides into the exit
                if (bodyLength > 2) {
                    for (int i = 0; i < bodyLength - 1; i++) {
                        body[i] = body[i + 1];
                    }
                    bodyLength--;
                    return;
                }
                stage = 0;
                if (!puzzleMode) {
                    nextLevel();
                }
                return;
            }
            // Script playback: each move tick decrements scriptDelay, and when it reaches 0 the
            // command after it runs and the next delay is loaded. Puzzle -1 thus runs 9 moves and
            // turns to 4, 3 moves and turns to 2, 5 moves and turns to 4, 3 moves and turns to 8,
            // then after 12 moves command 16 ends it.
            if (puzzleMode) {
                // A zero or negative delay freezes the snake and counts up by one per tick: -2
                // skips three moves and then runs the next command at once.
                if (scriptDelay <= 0) {
                    scriptDelay++;
                    return;
                }
                if (--scriptDelay == 0) {
                    int command = script[scriptIndex + 1];
                    scriptIndex += 2;
                    // Any key press during a puzzle ends it.
                    if (keyState != 0) {
                        command = 16;
                    }
                    switch (command) {
                        case 16:
                            // Unless this is the last puzzle, the owner is asked for another
                            // tutorial through snake.nextTutorial(true); the state becomes 66 if
                            // it returns true, and 65 otherwise.
                            if (!lastPuzzle && snake.nextTutorial(true)) {
                                snake.setState((byte) 66);
                                return;
                            }
                            snake.setState((byte) 65);
                            return;
                        // Release: clears the direction so the hint disappears, loads the next
                        // delay, and skips this move.
                        case 32:
                            nextDirection = 0;
                            scriptDelay = script[scriptIndex];
                            return;
                        // Boost: the delay is left at 0, so the next tick is spent in the freeze
                        // branch above and the tick after that runs the following command; the
                        // delay stored after a 64 is not read.
                        case 64:
                            boostTimer = -1;
                            break;
                        // Any other value is a direction for the next move.
                        default:
                            nextDirection = (byte) command;
                            scriptDelay = script[scriptIndex];
                            break;
                    }
                }
            } else if (keyState != 0 && stage != 2) {
                // Removes the current heading from the request; a lone 0x20 or 0x40 then becomes a
                // quarter turn. Example: heading up (1), 0x20 gives 8 and 0x40 gives 2.
                nextDirection = (byte) (keyState & ~direction);
                switch (nextDirection) {
                    // turn left relative to the current direction
                    case 32:
                        switch (direction) {
                            case 1:
                                nextDirection = 8;
                                break;
                            case 2:
                                nextDirection = 1;
                                break;
                            case 4:
                                nextDirection = 2;
                                break;
                            case 8:
                                nextDirection = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    // turn right relative to the current direction
                    case 64:
                        switch (direction) {
                            case 1:
                                nextDirection = 2;
                                break;
                            case 2:
                                nextDirection = 4;
                                break;
                            case 4:
                                nextDirection = 8;
                                break;
                            case 8:
                                nextDirection = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        nextDirection = keyState;
                        break;
                }
                // Input is consumed by this move.
                keyState = 0;
            } else {
                nextDirection = direction;
            }
            // Only a quarter turn is accepted: with a vertical heading (1 or 4) only the
            // horizontal bits 0xa survive, and otherwise only the bits in 5. Heading up and asking
            // for down gives turn 4 and move 0, so the heading is kept; asking for 6 gives 2,
            // which is left.
            byte turn = (byte) (nextDirection & ~direction);
            byte move;
            // only perpendicular turns are allowed
            if ((direction & 5) != 0) {
                move = (byte) (turn & 0xa);
            } else {
                move = (byte) (turn & 5);
            }
            if (move == 0) {
                move = direction;
            }
            // A requested boost becomes active with this move.
            if (boostTimer < 0) {
                boostTimer = 1;
            }
            // Moves the head one cell. nextX/nextY is the cell beyond the new head, used for the
            // self-collision test, and the probes are one and two cells beyond the new head.
            int nextX = headX;
            int nextY = headY;
            switch (move) {
                case 1:
                    headY -= 6;
                    nextY = headY - 6;
                    probeY1 = headY - 6;
                    probeX1 = probeX2 = headX;
                    probeY2 = probeY1 - 6;
                    break;
                case 2:
                    headX -= 6;
                    nextX = headX - 6;
                    probeX1 = headX - 6;
                    probeY1 = probeY2 = headY;
                    probeX2 = probeX1 - 6;
                    break;
                case 4:
                    headY += 6;
                    nextY = headY + 6;
                    probeY1 = headY + 6;
                    probeX1 = probeX2 = headX;
                    probeY2 = probeY1 + 6;
                    break;
                case 8:
                    headX += 6;
                    nextX = headX + 6;
                    probeX1 = headX + 6;
                    probeY1 = probeY2 = headY;
                    probeX2 = probeX1 + 6;
                    break;
                default:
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
            if (probeX1 <= 0) {
                probeX1 += 126;
            }
            if (probeX1 >= 126) {
                probeX1 -= 126;
            }
            if (probeY1 <= 0) {
                probeY1 += 138;
            }
            if (probeY1 >= 138) {
                probeY1 -= 138;
            }
            if (probeX2 <= 0) {
                probeX2 += 126;
            }
            if (probeX2 >= 126) {
                probeX2 -= 126;
            }
            if (probeY2 <= 0) {
                probeY2 += 138;
            }
            if (probeY2 >= 138) {
                probeY2 -= 138;
            }
            if (nextX <= 0) {
                nextX += 126;
            }
            if (nextX >= 126) {
                nextX -= 126;
            }
            if (nextY <= 0) {
                nextY += 138;
            }
            if (nextY >= 138) {
                nextY -= 138;
            }
            // Walks back from the new head using the entries as they were before this move, and
            // starts the death animation if any position equals nextX/nextY.
            int segX = headX;
            int segY = headY;
            for (int i = bodyLength - 1; i > 0; i--) {
                switch (body[i] & 0xf) {
                    case 1:
                        segY += 6;
                        break;
                    case 2:
                        segX += 6;
                        break;
                    case 4:
                        segY -= 6;
                        break;
                    case 8:
                        segX -= 6;
                        break;
                    default:
                        break;
                }
                if (segX <= 0) {
                    segX += 126;
                }
                if (segX >= 126) {
                    segX -= 126;
                }
                if (segY <= 0) {
                    segY += 138;
                }
                if (segY >= 138) {
                    segY -= 138;
                }
                if (segX == nextX && segY == nextY) {
                    deathTimer = 40;
                    break;
                }
            }
            // Wall test on the head's new cell, using only the tile nibble; it is skipped while
            // item 3 is active and on an empty field outside bonus mode.
            if (deathTimer == 0 && (levelIndex != -1 || bonusMode) && itemType != 3) {
                int cellX = headX / 6 % 21;
                int cellY = headY / 6 % 23;
                if ((grid[cellX + cellY * 21] & 0xf) > 0) {
                    deathTimer = 40;
                }
            }
            // On a fresh collision the step is undone so that the head is drawn where it was, and
            // the body is left unchanged.
            if (deathTimer == 40) {
                System.out.println("Snake dead");
                switch (move) {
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
                    default:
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
                snake.vibrate(500L);
                snake.playSound(10);
                return;
            }
            // remember on which side the new segment bends
            switch (move) {
                // Side bit for the new entry: going straight copies the previous entry's bit,
                // while a turn sets 0x20 or 0x40 from the old heading. Moving up after moving left
                // (2) sets 0x20; after moving right (8) it sets 0x40.
                case 1:
                    switch (body[bodyLength - 1] & 0xf) {
                        case 1:
                            move |= body[bodyLength - 1] & 0x60;
                            break;
                        case 2:
                            move |= 0x20;
                            break;
                        case 8:
                            move |= 0x40;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (body[bodyLength - 1] & 0xf) {
                        case 1:
                            move |= 0x40;
                            break;
                        case 2:
                            move |= body[bodyLength - 1] & 0x60;
                            break;
                        case 4:
                            move |= 0x20;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (body[bodyLength - 1] & 0xf) {
                        case 2:
                            move |= 0x40;
                            break;
                        case 4:
                            move |= body[bodyLength - 1] & 0x60;
                            break;
                        case 8:
                            move |= 0x20;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (body[bodyLength - 1] & 0xf) {
                        case 1:
                            move |= 0x20;
                            break;
                        case 4:
                            move |= 0x40;
                            break;
                        case 8:
                            move |= body[bodyLength - 1] & 0x60;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Item 6 removes one tail segment per move while more than three remain; at three, the
            // timer is forced to 1 so that the item ends now. Starting from activation's 3, a long
            // snake loses three segments.
            if (bonusMode && itemType == 6) {
                if (bodyLength > 3) {
                    for (int i = 0; i < bodyLength - 1; i++) {
                        body[i] = body[i + 1];
                    }
                    bodyLength--;
                } else {
                    itemTimer = 1;
                }
                if (--itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Item 7 adds one segment per move; starting from 3, the snake grows three times
            // before the item ends.
            if (bonusMode && itemType == 7 && !growPending) {
                growPending = true;
                if (--itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Growing keeps the tail, appends the new move, and marks the old head entry with the
            // bulge bit. Otherwise the move is written past the end and every entry shifts down by
            // one, dropping entry 0.
            if (growPending) {
                body[bodyLength - 1] |= 0x10;
                body[bodyLength++] = move;
                growPending = false;
            } else {
                body[bodyLength] = move;
                for (int i = 0; i < bodyLength; i++) {
                    body[i] = body[i + 1];
                }
            }
            // The heading keeps only the direction bits.
            direction = (byte) (move & 0xf);
            // The creature is eaten at the head or, while boosting, at either probe. Its remaining
            // countdown becomes the score gain, so eating it at 37 adds 37.
            if (bonusFoodTimer > 0 && (headX == bonusFoodX && headY == bonusFoodY || boostTimer > 0 && (probeX1 == bonusFoodX && probeY1 == bonusFoodY || probeX2 == bonusFoodX && probeY2 == bonusFoodY))) {
                score += bonusFoodTimer;
                bonusFoodTimer = -1;
                growPending = true;
                snake.playSound(12);
                bonusDirty = true;
            }
        }
        int x = headX;
        int y = headY;
        // mark the cells occupied by the snake for this tick
        for (int i = bodyLength - 1; i >= 0; i--) {
            // Marks every snake cell with 0x10, so that pickFreeCell, the coin sweep, obstacle
            // placement and the creature treat those cells as occupied during this call.
            segmentX[i] = x / 6;
            segmentY[i] = y / 6;
            grid[segmentX[i] + segmentY[i] * 21] |= 0x10;
            switch (body[i] & 0xf) {
                case 1:
                    y += 6;
                    break;
                case 2:
                    x += 6;
                    break;
                case 4:
                    y -= 6;
                    break;
                case 8:
                    x -= 6;
                    break;
                default:
                    break;
            }
            if (x <= 0) {
                x += 126;
            }
            if (x >= 126) {
                x -= 126;
            }
            if (y <= 0) {
                y += 138;
            }
            if (y >= 138) {
                y -= 138;
            }
        }
        // coins are laid out on free cells, then removed again once the sweep ends
        if (itemType == 8) {
            // Coin sweep, laying phase: starting at cell 1, the cursor skips occupied cells two at
            // a time and puts a coin on the first free one, one coin per call, so only odd cell
            // indices get coins.
            if (itemTimer > 0 && itemTimer < 483) {
                while (itemTimer < 483 && grid[itemTimer] != 0) {
                    itemTimer += 2;
                }
                if (itemTimer < 483) {
                    grid[itemTimer] |= 0x20;
                }
            } else if (itemTimer >= 483) {
                // Past the last cell, the cursor turns negative and the removal phase begins.
                itemTimer = -1;
            } else if (itemTimer < 0 && itemTimer > -483) {
                // Removal phase: one cell per call, stepping back by 2 through the same odd
                // indices. At -483 or below the item ends and the food returns on a free cell.
                if ((grid[-itemTimer] & 0x20) != 0) {
                    grid[-itemTimer] &= ~0x20;
                }
                if ((itemTimer -= 2) <= -483) {
                    clearItem();
                    itemType = 15;
                    needsRedraw = true;
                    pickFreeCell();
                    foodX = freeX;
                    foodY = freeY;
                }
            }
        }
        if (bonusMode && itemType == 10) {
            // the low byte counts down, the higher bytes hold the next periods
            int count = (blinkState & 0xff) - 1;
            // Example: a low byte of 12 flips invertFlag on the twelfth call, and the byte above
            // then becomes the next count. Once all bytes are spent, blinkState is 0 and is
            // reseeded the same way activateItem seeds it.
            if (count == 0) {
                invertFlag = !invertFlag;
                blinkState >>= 8;
                needsRedraw = true;
            } else {
                blinkState = (blinkState & ~0xff) + count;
            }
            if (blinkState == 0) {
                blinkState = 33686016 + (10 + Math.abs(random.nextInt()) % 10);
            }
        }
        // Pickups, coins and food are checked once per collisionRate calls, which items 1 and 2
        // keep equal to moveRate.
        if (collisionTick == 0) {
            if (bonusMode) {
                for (int i = 0; i < bonusItems.length; i++) {
                    if (bonusItems[i][0] != 0 && (headX == bonusItems[i][2] && headY == bonusItems[i][3]
                            || boostTimer > 0 && (probeX1 == bonusItems[i][2] && probeY1 == bonusItems[i][3] || probeX2 == bonusItems[i][2] && probeY2 == bonusItems[i][3]))) {
                        // The previous item is ended before the new one is stored, and
                        // activateItem records savedRate afterwards, so a speed item saves the
                        // rate left after undoing the previous item.
                        clearItem();
                        itemType = (byte) bonusItems[i][0];
                        bonusItems[i][0] = 15;
                        bonusItems[i][1] = 0;
                        activateItem();
                    }
                }
                // Time-based items (1 to 4 and 10) count down here; items 5 to 9 count their own
                // events instead.
                if (itemTimer > 0 && itemType != 5 && itemType != 6 && itemType != 7 && itemType != 8 && itemType != 9 && --itemTimer == 0) {
                    clearItem();
                    itemType = 15;
                }
            }
            // Coins give one point each at the head and, while boosting, at both probes.
            if (bonusMode && itemType == 8) {
                int cellX = headX / 6 % 21;
                int cellY = headY / 6 % 23;
                if ((grid[cellX + cellY * 21] & 0x20) != 0) {
                    score++;
                    grid[cellX + cellY * 21] &= ~0x20;
                    flashX = headX;
                    flashY = headY;
                    eatFlash = true;
                    snake.playSound(12);
                }
                if (boostTimer > 0) {
                    int probeCellX1 = probeX1 / 6 % 21;
                    int probeCellY1 = probeY1 / 6 % 23;
                    if ((grid[probeCellX1 + probeCellY1 * 21] & 0x20) != 0) {
                        score++;
                        grid[probeCellX1 + probeCellY1 * 21] &= ~0x20;
                        eatFlash = true;
                        flashX = probeX1;
                        flashY = probeY1;
                        snake.playSound(12);
                    }
                    int probeCellX2 = probeX2 / 6 % 21;
                    int probeCellY2 = probeY2 / 6 % 23;
                    if ((grid[probeCellX2 + probeCellY2 * 21] & 0x20) != 0) {
                        score++;
                        grid[probeCellX2 + probeCellY2 * 21] &= ~0x20;
                        eatFlash = true;
                        flashX = probeX2;
                        flashY = probeY2;
                        snake.playSound(12);
                    }
                }
            }
            // Food is eaten at the head or, while boosting, at either probe; its cell is flashed
            // for erasing, and the snake grows on its next move.
            if (itemType != 8 && (headX == foodX && headY == foodY || boostTimer > 0 && (probeX1 == foodX && probeY1 == foodY || probeX2 == foodX && probeY2 == foodY))) {
                eatFlash = true;
                flashX = foodX;
                flashY = foodY;
                growPending = true;
                snake.playSound(12);
                if (puzzleMode) {
                    // in puzzles the score indexes the next entry of the layout
                    score++;
                    // Example with puzzle -4's layout (14,4,0, 8,8,3, 15,9,0, ...): eating the
                    // first food sets score to 1. Entry 1 has type 3, so a creature appears at
                    // (48, 48), score becomes 2, and the food moves to entry 2 at (90, 54). A type
                    // of 8 means a random creature from 1 to 7, and an entry of -1, -1 puts the
                    // food at -6, which paint does not draw.
                    if (layout[score * 3 + 2] != 0) {
                        bonusFoodTimer = 100;
                        bonusFoodX = 6 * layout[score * 3];
                        bonusFoodY = 6 * layout[score * 3 + 1];
                        bonusFoodType = layout[score * 3 + 2];
                        if (bonusFoodType == 8) {
                            bonusFoodType = 1 + Math.abs(random.nextInt()) % 7;
                        }
                        score++;
                    }
                    foodX = 6 * layout[score * 3];
                    foodY = 6 * layout[score * 3 + 1];
                } else {
                    score += scoreMultiplier;
                    // Item 9 ends after five foods, and each food re-arms the jump timer.
                    if (bonusMode && itemType == 9) {
                        if (--itemTimer == 0) {
                            clearItem();
                            itemType = 15;
                        }
                        // The timer is 15 to 29 times ((8 - level) >> 1) + 1, since the shift
                        // binds after the subtraction; at level 5 that factor is 2, giving 30 to
                        // 58 steps.
                        foodMoveTimer = (15 + Math.abs(random.nextInt()) % 15) * ((8 - snake.level >> 1) + 1);
                    }
                    pickFreeCell();
                    foodX = freeX;
                    foodY = freeY;
                    // With no creature present, bit 2 of a random number gives about even odds of
                    // a new one with a countdown of 25 to 74. Item 5 adds 24 and counts three such
                    // spawns.
                    if (bonusFoodTimer < 0 && itemType != 9 && (random.nextInt() & 4) == 0) {
                        bonusFoodTimer = 25 + Math.abs(random.nextInt()) % 50;
                        if (itemType == 5) {
                            bonusFoodTimer += 24;
                            if (--itemTimer == 0) {
                                clearItem();
                                itemType = 15;
                            }
                        }
                        bonusFoodType = 1 + Math.abs(random.nextInt()) % 7;
                        pickFreeCell();
                        prevEnemyX = bonusFoodX = freeX;
                        prevEnemyY = bonusFoodY = freeY;
                        // Maps the random value 0..3 to a direction bit.
                        enemyDirection = (byte) (Math.abs(random.nextInt()) % 4);
                        if (enemyDirection == 0) {
                            enemyDirection = 1;
                        } else if (enemyDirection == 1) {
                            enemyDirection = 2;
                        } else if (enemyDirection == 2) {
                            enemyDirection = 4;
                        } else if (enemyDirection == 3) {
                            enemyDirection = 8;
                        }
                        enemyFrame = 0;
                    }
                    // Each free item slot has a one-in-16 chance (low four bits all set) of a new
                    // item of type 1 to 10 with a life of 25 to 74 steps.
                    if (bonusMode) {
                        for (int i = 0; i < bonusItems.length; i++) {
                            if (bonusItems[i][0] == 0 && (random.nextInt() & 0xf) == 15) {
                                bonusItems[i][1] = 25 + Math.abs(random.nextInt()) % 50;
                                bonusItems[i][0] = 1 + Math.abs(random.nextInt()) % 10;
                                // Picks again until no other slot sits on the chosen cell.
                                while (true) {
                                    pickFreeCell();
                                    boolean taken = false;
                                    for (int other = 0; other < bonusItems.length; other++) {
                                        if (other != i && bonusItems[other][2] == freeX && bonusItems[other][3] == freeY) {
                                            taken = true;
                                            break;
                                        }
                                    }
                                    if (!taken) {
                                        bonusItems[i][2] = freeX;
                                        bonusItems[i][3] = freeY;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // moving bonus creatures
        if (enemyTick == 0 && bonusMode && bonusFoodTimer > 0 && bonusFoodType != 0 && bonusFoodType != 1 && bonusFoodType != 2) {
            // In bonus mode, creature types 3 to 7 step one cell per enemyRate calls. A step is
            // refused by any nonzero grid cell (walls, coins and, during this call, the snake), by
            // the food, by the exit and by active items.
            int enemyX = bonusFoodX;
            int enemyY = bonusFoodY;
            switch (enemyDirection) {
                case 1:
                    enemyY -= 6;
                    break;
                case 2:
                    enemyX -= 6;
                    break;
                case 4:
                    enemyY += 6;
                    break;
                case 8:
                    enemyX += 6;
                    break;
                default:
                    break;
            }
            if (enemyX <= 0) {
                enemyX += 126;
            }
            if (enemyX >= 126) {
                enemyX -= 126;
            }
            if (enemyY <= 0) {
                enemyY += 138;
            }
            if (enemyY >= 138) {
                enemyY -= 138;
            }
            if (deathTimer == 0) {
                boolean blocked = false;
                int cellX = enemyX / 6 % 21;
                int cellY = enemyY / 6 % 23;
                if (grid != null && grid[cellX + cellY * 21] != 0) {
                    blocked = true;
                }
                if (!blocked && enemyX == foodX && enemyY == foodY) {
                    blocked = true;
                }
                if (!blocked && enemyX == exitX && enemyY == exitY) {
                    blocked = true;
                }
                if (!blocked) {
                    for (int i = 0; i < bonusItems.length; i++) {
                        if (bonusItems[i][0] != 0 && bonusItems[i][2] == enemyX && bonusItems[i][3] == enemyY) {
                            blocked = true;
                        }
                    }
                }
                // The old position is saved even when the step is blocked, so that paint erases
                // the creature's current cell.
                prevEnemyX = bonusFoodX;
                prevEnemyY = bonusFoodY;
                if (blocked) {
                    // A refused step reverses the direction: 1 becomes 4, 4 becomes 16 and then 1,
                    // 2 becomes 8, and 8 becomes 32 and then 2.
                    enemyDirection <<= 2;
                    if (enemyDirection > 8) {
                        enemyDirection >>= 4;
                    }
                } else {
                    bonusFoodX = enemyX;
                    bonusFoodY = enemyY;
                }
                // Types 3 to 6 cycle two frames and type 7 four frames; types 1 and 2 do not walk.
                if (bonusFoodType != 4 && bonusFoodType != 5 && bonusFoodType != 6 && bonusFoodType != 3) {
                    if (bonusFoodType == 7) {
                        enemyFrame = (enemyFrame + 1) % 4;
                    }
                } else {
                    enemyFrame = (enemyFrame + 1) % 2;
                }
            }
        }
        // Item 9: when the jump timer runs out, the old food cell is flashed for erasing and the
        // food moves to a free cell.
        if (bonusMode && itemType == 9 && foodMoveTimer > 0 && timerTick % 2 == 0 && --foodMoveTimer == 0) {
            flashX = foodX;
            flashY = foodY;
            eatFlash = true;
            pickFreeCell();
            foodX = freeX;
            foodY = freeY;
            foodMoveTimer = (15 + Math.abs(random.nextInt()) % 15) * ((8 - snake.level >> 1) + 1);
        }
        if (bonusMode && timerTick == 0) {
            // The exit appears once score passes the threshold; at level 5 on the first level with
            // baseScore 0, that means more than 0 + 50 + 20 = 70.
            if (!puzzleMode && itemType != 8 && stage == 0 && score > baseScore + snake.level * 10 + levelCount * 20) {
                stage = 1;
                pickFreeCell();
                exitX = freeX;
                exitY = freeY;
            }
            // Reaching the exit starts the slide: moveRate 1 moves the snake on every call, and
            // the active item is ended.
            if (stage == 1 && headX == exitX && headY == exitY) {
                stage = 2;
                moveRate = 1;
                clearItem();
            }
        }
        // Removes this call's 0x10 marks, using the positions saved above.
        for (int i = bodyLength - 1; i >= 0; i--) {
            grid[segmentX[i] + segmentY[i] * 21] &= ~0x10;
        }
    }

    /**
     * Starts the effect of the itemType just picked up. The current moveRate is saved and a
     * default duration of 25 to 74 collision steps is set; each type then overrides it or returns.
     * An item 4 that finds no room turns into item 1 and falls into that case.
     */
    private void activateItem() {
        savedRate = moveRate;
        itemTimer = 25 + Math.abs(random.nextInt()) % 50;
        switch (itemType) {
            case 4:
                {
                    // drop a random obstacle shape on a free 3x3 area
                    int attempts = 0;
                    int blocked;
                    int shape;
                    int cellX;
                    int cellY;
                    // Up to five random tries for an obstacle; in a puzzle, cell (4, 12) is used
                    // directly.
                    if (!puzzleMode) {
                        do {
                            blocked = 0;
                            shape = Math.abs(random.nextInt()) % 9;
                            cellX = Math.abs(random.nextInt()) % 21;
                            cellY = Math.abs(random.nextInt()) % 23;
                            // The top-left cell must lie within 2..17 by 2..19, so that all nine
                            // cells stay inside the 21 x 23 grid with a margin.
                            if (cellX < 2 || cellY < 2 || cellX > 17 || cellY > 19) {
                                blocked = 1;
                            }
                            if (blocked == 0 && cellX < 21 && cellY < 23 && grid[cellX + cellY * 21] != 0) {
                                blocked = 1;
                            }
                            for (int row = 0; row < 3 && blocked == 0; row++) {
                                for (int col = 0; col < 3; col++) {
                                    // Only the nonzero pattern cells must avoid the food, the
                                    // exit, items and anything already in grid.
                                    if (obstacleShapes[shape][col + row * 3] != 0) {
                                        if ((cellX + col) * 6 == foodX && (cellY + row) * 6 == foodY) {
                                            blocked = 1;
                                            break;
                                        }
                                        if ((cellX + col) * 6 == exitX && (cellY + row) * 6 == exitY) {
                                            blocked = 1;
                                            break;
                                        }
                                        for (int i = 0; i < bonusItems.length; i++) {
                                            if (bonusItems[i][0] != 0 && bonusItems[i][2] == (cellX + col) * 6
                                                    && bonusItems[i][3] == (cellY + row) * 6) {
                                                blocked = 1;
                                                break;
                                            }
                                        }
                                        if (grid[cellX + col + (cellY + row) * 21] != 0) {
                                            blocked = 1;
                                            break;
                                        }
                                    }
                                }
                            }
                        } while (blocked == 1 && ++attempts < 5);
                    } else {
                        blocked = 0;
                        shape = Math.abs(random.nextInt()) % 9;
                        cellX = 4;
                        cellY = 12;
                    }
                    // attempts reaches 5 only after five blocked tries, so a value below 5 means a
                    // fit was found.
                    if (attempts < 5) {
                        shapeX = cellX;
                        shapeY = cellY;
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                // The pattern overwrites all nine cells, and the buffer is redrawn
                                // with the new walls.
                                grid[cellX + col + (cellY + row) * 21] = obstacleShapes[shape][col + row * 3];
                            }
                        }
                        drawBackground();
                        needsRedraw = true;
                    }
                    if (blocked == 0) {
                        snake.playSound(3);
                        return;
                    }
                    // no room for the obstacle: acts as a speed-up instead
                    itemType = 1;
                }
            // Speed-up: moveRate drops by 2 (not below 1). Outside puzzles, snake.vibrate is given
            // itemTimer * 66 * moveRate, so 40 steps at rate 3 give 7920.
            case 1:
                snake.playSound(0);
                moveRate -= 2;
                if (moveRate < 1) {
                    moveRate = 1;
                }
                collisionRate = moveRate;
                if (!puzzleMode) {
                    int duration = itemTimer * (66 * moveRate);
                    snake.vibrate((long) duration);
                    return;
                }
                break;
            // Slow-down: moveRate rises by 2, capped at 10.
            case 2:
                snake.playSound(1);
                moveRate += 2;
                if (moveRate > 10) {
                    moveRate = 10;
                }
                collisionRate = moveRate;
                break;
            // Item 3 only plays a sound here; update skips its wall test while this item is
            // active.
            case 3:
                snake.playSound(2);
                return;
            // Items 5, 6 and 7 count three events instead of collision steps.
            case 5:
                snake.playSound(7);
                itemTimer = 3;
                return;
            case 6:
                snake.playSound(4);
                itemTimer = 3;
                return;
            case 7:
                snake.playSound(5);
                itemTimer = 3;
                return;
            // Coin sweep: the cursor starts at cell 1, the creature is ended, every item slot is
            // marked for erasing, and the food is hidden.
            case 8:
                snake.playSound(8);
                itemTimer = 1;
                bonusFoodTimer = 0;
                bonusDirty = true;
                for (int i = 0; i < bonusItems.length; i++) {
                    bonusItems[i][0] = 15;
                    bonusItems[i][1] = 0;
                }
                foodY = -1;
                foodX = -1;
                needsRedraw = true;
                return;
            // The food jumps on a timer for the next five foods.
            case 9:
                snake.playSound(6);
                foodMoveTimer = (15 + Math.abs(random.nextInt()) % 15) * ((8 - snake.level >> 1) + 1);
                itemTimer = 5;
                return;
            // Black-out: starts inverted with the blink countdown seeded, so paint clears cells to
            // black.
            case 10:
                snake.playSound(9);
                invertFlag = true;
                blinkState = 33686016 + (10 + Math.abs(random.nextInt()) % 10);
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    /**
     * Undoes the lasting effect of the active item before itemType changes: speed items restore
     * savedRate, the obstacle item restores the layout cells under shapeX/shapeY and redraws the
     * buffer, and black-out turns invertFlag off. Only items 4 and 10 request a full repaint;
     * other types return at once.
     */
    private void clearItem() {
        switch (itemType) {
            case 1:
            case 2:
                moveRate = savedRate;
                collisionRate = moveRate;
                return;
            case 4:
                // restore the cells under the obstacle shape
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        grid[shapeX + col + (shapeY + row) * 21] = levelIndex != -1 ? levelData[levelIndex][shapeX + col + (shapeY + row) * 21] : (byte) 0;
                    }
                }
                drawBackground();
                break;
            case 10:
                break;
            default:
                return;
        }
        needsRedraw = true;
        invertFlag = false;
    }

    /**
     * Chooses a free cell and stores its pixel position in freeX/freeY. Up to eight random picks
     * in columns 2..18 and rows 2..20 reject cells on the previous pick's row or column, on the
     * food, creature, exit or an item, or with any grid bits set. If all eight fail, a scan from
     * (2, 2) through columns 2..17 and rows 2..19 takes the first cell that passes the same tests,
     * and if none passes it settles on (17, 19) without checking.
     */
    private void pickFreeCell() {
        int attempts = 0;
        int blocked;
        int cellX;
        int cellY;
        do {
            blocked = 0;
            // A remainder of 5 here gives column 7, and freeX becomes 42.
            cellX = Math.abs(random.nextInt()) % 17 + 2;
            cellY = Math.abs(random.nextInt()) % 19 + 2;
            // Keeps successive picks off the row and column of the previous result.
            if (cellX == freeX / 6 || cellY == freeY / 6) {
                blocked = 1;
            }
            if (cellX * 6 == foodX && cellY * 6 == foodY) {
                blocked = 1;
            }
            if (cellX * 6 == bonusFoodX && cellY * 6 == bonusFoodY) {
                blocked = 1;
            }
            if (bonusMode) {
                if (cellX * 6 == exitX && cellY * 6 == exitY) {
                    blocked = 1;
                }
                for (int i = 0; i < bonusItems.length; i++) {
                    if (bonusItems[i][0] != 0 && bonusItems[i][2] == cellX * 6 && bonusItems[i][3] == cellY * 6) {
                        blocked = 1;
                        break;
                    }
                }
            }
            if (cellX < 21 && cellY < 23 && grid[cellX + cellY * 21] != 0) {
                blocked = 1;
            }
            attempts++;
        } while (blocked == 1 && attempts < 8);
        if (attempts >= 8) {
            // random tries failed, scan the field row by row
            cellX = 2;
            cellY = 2;
            int taken;
            do {
                taken = 0;
                if (cellX == freeX / 6 || cellY == freeY / 6) {
                    taken = 1;
                }
                if (cellX * 6 == foodX && cellY * 6 == foodY) {
                    taken = 1;
                }
                if (cellX * 6 == bonusFoodX && cellY * 6 == bonusFoodY) {
                    taken = 1;
                }
                if (bonusMode) {
                    if (cellX * 6 == exitX && cellY * 6 == exitY) {
                        taken = 1;
                    }
                    for (int i = 0; i < bonusItems.length; i++) {
                        if (bonusItems[i][0] != 0 && bonusItems[i][2] == cellX * 6 && bonusItems[i][3] == cellY * 6) {
                            taken = 1;
                            break;
                        }
                    }
                }
                if (cellX < 21 && cellY < 23 && grid[cellX + cellY * 21] != 0) {
                    taken = 1;
                }
                // The scan advances only past taken cells; past column 17 it moves to the next
                // row.
                if (taken == 1 && ++cellX > 17) {
                    cellX = 2;
                    if (++cellY > 19) {
                        cellX = 17;
                        cellY = 19;
                        taken = 0;
                    }
                }
            } while (taken == 1);
        }
        freeX = cellX * 6;
        freeY = cellY * 6;
    }

    /**
     * Stores the game as the single record of "SNAKE": the store is deleted, then recreated with
     * one record. Puzzles are never saved and errors are ignored; the order and width of every
     * write must match loadGame.
     */
    public final void saveGame() {
        if (puzzleMode) {
            return;
        }
        try {
            try {
                RecordStore.deleteRecordStore("SNAKE");
            } catch (Exception e) {}
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(score);
            output.writeInt(levelIndex);
            output.writeInt(headX);
            output.writeInt(headY);
            output.writeInt(direction);
            output.writeInt(bodyLength);
            // Only bodyLength body bytes are written, so loadGame must read the length first.
            output.write(body, 0, bodyLength);
            output.writeInt(foodX);
            output.writeInt(foodY);
            output.writeInt(foodMoveTimer);
            output.writeInt(bonusFoodTimer);
            output.writeInt(bonusFoodType);
            output.writeInt(bonusFoodX);
            output.writeInt(bonusFoodY);
            output.writeInt(deathTimer);
            output.writeInt(scoreMultiplier);
            output.writeInt(moveRate);
            output.writeInt(timerRate);
            output.writeInt(enemyRate);
            output.writeInt(savedRate);
            output.writeInt(collisionRate);
            output.writeInt(bonusMode ? 1 : 0);
            output.writeInt(levelCount);
            output.writeInt(dirtyX);
            output.writeInt(dirtyY);
            output.writeInt(dirtyWidth);
            output.writeInt(dirtyHeight);
            output.writeInt(boostTimer);
            output.writeInt(probeX1);
            output.writeInt(probeX2);
            output.writeInt(probeY1);
            output.writeInt(probeY2);
            output.writeInt(rotation);
            output.writeInt(repaintHead ? 1 : 0);
            output.writeInt(offsetX);
            output.writeInt(offsetY);
            output.writeInt(eatFlash ? 1 : 0);
            output.writeInt(flashX);
            output.writeInt(flashY);
            output.writeInt(shapeX);
            output.writeInt(shapeY);
            output.writeInt(invertFlag ? 1 : 0);
            output.writeInt(blinkState);
            output.writeInt(exitX);
            output.writeInt(exitY);
            output.writeInt(stage);
            output.writeInt(enemyDirection);
            output.writeInt(prevEnemyX);
            output.writeInt(prevEnemyY);
            output.writeInt(enemyFrame);
            output.writeInt(baseScore);
            output.writeInt(itemType);
            output.writeInt(itemTimer);
            for (int i = 0; i < 4; i++) {
                for (int field = 0; field < 4; field++) {
                    output.writeInt(bonusItems[i][field]);
                }
            }
            // grid goes last, all 483 bytes, coin marks included.
            output.write(grid);
            output.close();
            stream.close();
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("SNAKE", true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restores a saved game into the fields, reading in exactly saveGame's order. It reads record
     * 1, the first record ID in a freshly created RMS store, which is how saveGame creates it. It
     * returns false when anything fails, such as a missing store or a short record; fields read
     * before the failure keep their new values.
     */
    private boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("SNAKE", false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            score = input.readInt();
            levelIndex = input.readInt();
            headX = input.readInt();
            headY = input.readInt();
            direction = (byte) input.readInt();
            bodyLength = input.readInt();
            input.read(body, 0, bodyLength);
            foodX = input.readInt();
            foodY = input.readInt();
            foodMoveTimer = input.readInt();
            bonusFoodTimer = input.readInt();
            bonusFoodType = input.readInt();
            bonusFoodX = input.readInt();
            bonusFoodY = input.readInt();
            deathTimer = input.readInt();
            scoreMultiplier = input.readInt();
            moveRate = input.readInt();
            timerRate = input.readInt();
            enemyRate = input.readInt();
            savedRate = input.readInt();
            collisionRate = input.readInt();
            bonusMode = input.readInt() == 1;
            levelCount = input.readInt();
            dirtyX = input.readInt();
            dirtyY = input.readInt();
            dirtyWidth = input.readInt();
            dirtyHeight = input.readInt();
            // Byte-sized fields were written as ints and are narrowed back to byte here.
            boostTimer = (byte) input.readInt();
            probeX1 = input.readInt();
            probeX2 = input.readInt();
            probeY1 = input.readInt();
            probeY2 = input.readInt();
            rotation = input.readInt();
            repaintHead = input.readInt() == 1;
            offsetX = (byte) input.readInt();
            offsetY = (byte) input.readInt();
            eatFlash = input.readInt() == 1;
            flashX = input.readInt();
            flashY = input.readInt();
            shapeX = input.readInt();
            shapeY = input.readInt();
            invertFlag = input.readInt() == 1;
            blinkState = input.readInt();
            exitX = input.readInt();
            exitY = input.readInt();
            stage = (byte) input.readInt();
            enemyDirection = (byte) input.readInt();
            prevEnemyX = input.readInt();
            prevEnemyY = input.readInt();
            enemyFrame = input.readInt();
            baseScore = input.readInt();
            itemType = (byte) input.readInt();
            itemTimer = input.readInt();
            for (int i = 0; i < 4; i++) {
                for (int field = 0; field < 4; field++) {
                    bonusItems[i][field] = input.readInt();
                }
            }
            // The grid is read into the array that the constructor allocated.
            input.read(grid);
            input.close();
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
