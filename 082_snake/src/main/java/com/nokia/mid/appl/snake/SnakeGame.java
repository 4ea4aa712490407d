/*
 * Runs one snake session on a grid of 21 by 18 cells, each 6 pixels square, with three kinds of
 * play: plain levels, a campaign with pickups, ghosts and an exit, and scripted demos chosen by
 * negative modes. tick advances the state and paintFrame draws it. The two share the head, tail,
 * ghost and dirty-mark fields, which let paintFrame repaint only the cells that changed between
 * full redraws. renderBoard prepares the wall layer in SnakeCanvas.bufferImage, and paintFrame and
 * drawClipped copy from that layer to erase moving things. The snake is stored as per-segment
 * direction bytes anchored at the head position. The board array serves as the wall map and,
 * inside tick, as a scratch occupancy map. saveGame and loadGame keep the whole state as one
 * record in the "SNAKE" record store.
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Pixel coordinates run in [0,126) across and [0,108) down, in steps of 6. A cell index is x/6 +
 * (y/6)*21, and the screen position adds 1 to x. Every moved coordinate is wrapped the same way: a
 * value of 0 or less gains the width, then a value of the width or more loses it, so -6 becomes
 * 120 and 126 becomes 0.
 */
public class SnakeGame implements GlobalDefs {
 /**
  * One byte per segment, with index 0 at the tail and snakeLength-1 at the head. The low nibble is
  * the direction that segment moved, and 0x10 marks a segment laid down while growing. 0x20 means
  * the last turn was clockwise and 0x40 anticlockwise, and straight segments copy these turn bits
  * from the segment before them. The capacity is 512 segments.
  */
 private byte[] segments;
 private int snakeLength;
 /**
  * Each tick counter is pre-incremented modulo its interval, and the matching phase of tick runs
  * when the counter wraps to 0, so a larger interval means slower action.
  */
 private int moveTick;
 private int ghostTick;
 private int animTick;
 private int itemTick;
 Random random;

 /**
  * Six wall layouts shared by every session and filled by loadLevelData, 378 bytes each; the low
  * nibble of a byte is a tile code, with 0 meaning empty.
  */
 static byte[][] levelTiles = null;

 /**
  * 576 shorts is 24 by 24, matching the scanlength of 24 used by getPixels and drawPixels. The
  * largest head region saved is 21 by 11 or 12 by 21 pixels, which fits.
  */
 private static short[] pixelBuffer = new short[576];

 /**
  * Screen rectangle around the head whose pixels paintFrame saved in pixelBuffer. A regionX of -1
  * means nothing is saved, so the next incremental frame skips the restore.
  */
 private int regionX;
 private int regionY;
 private int regionWidth;
 private int regionHeight;

 /**
  * Cell column and row of every segment, filled while tick marks the body on the board and read
  * again to remove those marks before tick returns.
  */
 int[] segmentCols = new int[512];
 int[] segmentRows = new int[512];

 public int score;
 /**
  * Input bits that tick gathers from held keys: 1, 2, 4 and 8 are absolute directions, and 0x20 or
  * 0x40 is a turn request. A move step clears them once it has used them.
  */
 public byte inputState;
 public byte nextDirection;
 public byte direction;
 /**
  * 0 when idle and -1 when a boost was requested. The next move sets it to 1 and the move after
  * that counts it down to 0, so a boost lasts one move step. While it is positive, the cells one
  * and two steps ahead of the head also count for eating.
  */
 public byte boostTimer;
 /**
  * The cells one and two steps beyond the head after a move, wrapped onto the board. paintFrame
  * rewrites auxX and auxY with the same value, the cell ahead of the head.
  */
 public int auxX;
 public int auxX2;
 public int auxY;
 public int auxY2;
 /**
  * Rotation in degrees of the boost icon drawn ahead of the head. spriteOffsetX and spriteOffsetY
  * place the icon relative to auxX and auxY. spriteDirty asks the next incremental frame to erase
  * the icon at spriteX and spriteY.
  */
 public int rotation;
 public int spriteX;
 public int spriteY;
 public boolean spriteDirty;
 public byte spriteOffsetX;
 public byte spriteOffsetY;

 /**
  * Cell whose picture, an eaten food or a pellet taken by a boost, is erased on the next
  * incremental frame.
  */
 public boolean markDirty;
 public byte markX;
 public byte markY;

 public byte headX;
 public byte headY;

 /**
  * Screen positions of segments 0 and 1 recorded while drawing; the next incremental frame erases
  * them because the tail moves off them.
  */
 public byte tailX;
 public byte tailY;

 public byte tail2X;
 public byte tail2Y;

 /**
  * Top-left cell of the 3x3 wall pattern stamped by placePattern; clearBonus uses it to restore
  * the level tiles under the pattern.
  */
 public byte patternX;
 public byte patternY;

 /**
  * While set in campaign mode, the play area and every erased rectangle are filled black instead
  * of showing the wall layer.
  */
 public boolean inverted;
 /**
  * Packed countdown for bonus 10. The low byte counts ticks until inverted flips, and then the
  * value shifts right by 8 so the next byte takes over.
  */
 public int effectState;

 /**
  * A defaultLevel of -1 selects an empty board, and 0 to 5 pick a layout from levelTiles. A
  * nonzero campaignFlag makes every new session run in campaign mode.
  */
 public static byte defaultLevel = -1;
 public static byte campaignFlag = 0;

 public boolean campaignMode;
 private int levelIndex;

 /**
  * An exitState of 0 means no exit is shown, 1 means the exit is shown at exitX and exitY, and 2
  * means the snake is draining into it.
  */
 private byte exitX;
 private byte exitY;
 private byte exitState;

 /**
  * Score at the start of the current campaign level; it is the base of the threshold at which an
  * exit appears.
  */
 private int levelStartScore;

 /**
  * The cell chosen by pickFreeCell, in pixels. It also holds the previous pick, whose column and
  * row the next pick avoids.
  */
 private byte candidateX;
 private byte candidateY;
 /**
  * bonusType is the active campaign bonus: 0 for none, 1 to 10 for one of the pickups, and 15 for
  * a finished bonus whose status icon paintFrame still has to erase before setting the type back
  * to 0. What bonusCounter holds depends on the type: remaining item ticks, remaining events, or a
  * board index for type 8.
  */
 private byte bonusType;
 private int bonusCounter;
 /**
  * Four pickup slots, each holding {type, lifetime, x, y}. Type 0 is an empty slot, 1 to 10 is a
  * pickup lying on the board, and 15 is a pickup that expired or was taken and still needs
  * erasing.
  */
 private int[][] hazards;

 /**
  * Campaign level order, indexed by levelIndex modulo 6; -1 is an empty board.
  */
 private static final byte[] levelCycle = { -1, 0, 1, 2, 3, 4 };

 /**
  * Per-cell bytes for the current level at index col + row*21. The low nibble is a wall tile,
  * where n draws frameImages[n-1]. 0x10 is a snake mark that only exists inside tick, and 0x20 is
  * a bonus-8 pellet.
  */
 public byte[] board = null;
 /**
  * Layout index copied into board, or -1 for an empty board.
  */
 public int currentLevel = -1;
 /**
  * Food cell in pixels; a negative value hides the food, and demos use this to take the food off
  * the board.
  */
 private int foodX;
 private int foodY;
 private int speedTimer;
 /**
  * Remaining ghost life, counted down on even animTick values. It is also the score a ghost is
  * worth when eaten and the number in the status bar. ghostType selects the sprite row of
  * SnakeCanvas.animFrames, and only types 3 to 7 move, and only in campaign mode.
  */
 private int ghostTimer;
 private int ghostType;
 private int ghostX;
 private int ghostY;
 private byte ghostDir;
 /**
  * Ghost position before its last successful step, and the ghost's animation frame.
  */
 private int prevGhostX;
 private int prevGhostY;
 private int ghostFrame;

 private Snake snake;
 /**
  * Ticks left in the death blink. While it is nonzero, tick does nothing else, and when it reaches
  * 0 the session ends.
  */
 private int deathTimer;
 /**
  * Set when the snake should add a segment at its next move instead of dropping its tail.
  */
 boolean growing;
 /**
  * Forces paintFrame to repaint the whole play area and every segment instead of only the changed
  * cells; paintFrame clears it when done.
  */
 boolean fullRedraw;
 /**
  * Asks paintFrame to erase the ghost cell, for example after the ghost expired or was eaten.
  */
 boolean ghostMarkDirty;

 /**
  * Ticks per step for each counter. For a new session all four start at 2 + (8 - speed), so speed
  * 5 gives a move every 5 ticks. savedMoveInterval restores moveInterval when bonus 1 or 2 ends.
  */
 public int animInterval;
 public int moveInterval;
 public int ghostInterval;
 public int savedMoveInterval;
 public int itemInterval;
 /**
  * Points per food; new sessions set it to speed + 1.
  */
 public int pointMultiplier = 1;

 /**
  * True for negative constructor modes: the snake follows demoScript and demoTargetRow instead of
  * keys, and nothing is saved.
  */
 boolean demoMode;

 /**
  * Demo -2 prints the key name for each scripted turn at the bottom of the play area.
  */
 boolean showKeyHint;

 int demoLevel;

 /**
  * Script and target rows for the running demo, taken from demoScripts and demoTargetTable.
  */
 int[] demoScript = null;

 int[] demoTargetRow = null;

 /**
  * Move steps left before the next script action. demoIndex points at the delay entry used last.
  */
 int demoDelay;

 int demoIndex;

 /**
  * Demo -8 ends by switching the Snake to state 65 instead of marking the demo finished.
  */
 boolean demoAutoRun;

 /**
  * Set after a load attempt; tick does nothing until the Snake reports isReady.
  */
 boolean resumePending = false;

 /**
  * One script per demo, indexed by -mode - 1. Each script is an initial delay in move steps
  * followed by (action, delay) pairs. An action of 1, 2, 4 or 8 steers, 32 clears nextDirection,
  * 64 starts a boost, and 16 ends the demo. For example, the first script waits 9 moves, turns
  * down, waits 3, turns left, waits 5, turns down, waits 3, turns right, and ends after 12 more
  * moves.
  */
 static int[][] demoScripts = new int[][] { { 9, 4, 3, 2, 5, 4, 3, 8, 12, 16 }, { 9, 4, -2, 32, 8, 2, -2, 32, 8, 1, -2, 32, 8, 8, -2, 32, 14, 16 }, { 5, 4, 3, 2, 1, 1, 2, 2, 12, 16 }, { 10, 4, 4, 2, 6, 4, 3, 8, 14, 16 }, { 10, 4, 4, 2, 6, 4, 3, 8, 14, 16 }, { 5, 4, 4, 16 }, { 2, 64, 2, 64, 14, 16 }, { 480, 16 } };

 /**
  * One row per demo of (column, row, ghost type) triples, used in order as the demo snake eats. A
  * triple of type 0 places the next food at that cell. A nonzero type spawns a ghost there first,
  * with 8 meaning a random type from 1 to 7. A triple of -1, -1 puts the food off the board.
  */
 static int[][] demoTargetTable = new int[][] { { 12, 2, 0, 11, 5, 0, 10, 8, 0, -1, -1, 0 }, { 5, 5, 0, -1, -1, 0 }, { -1, -1, 0 }, { 14, 4, 0, 8, 8, 3, 15, 9, 0, -1, -1, 0 }, { 12, 2, 0 }, { 12, 2, 0 }, { 12, 2, 0 }, { 12, 10, 8, -1, -1, 0 } };

 /**
  * Nine 3x3 layouts of wall tile codes, stored row by row, that bonus 4 stamps onto the board.
  */
 public byte[][] spawnPatterns = new byte[][] { { 0, 0, 0, 4, 5, 6, 0, 0, 0 }, { 0, 1, 0, 0, 2, 0, 0, 3, 0 }, { 0, 0, 0, 0, 7, 6, 0, 3, 0 }, { 0, 1, 0, 4, 10, 0, 0, 0, 0 }, { 0, 1, 0, 4, 15, 6, 0, 3, 0 }, { 0, 4, 8, 0, 0, 2, 0, 4, 10 }, { 0, 1, 0, 0, 2, 0, 4, 12, 6 }, { 1, 0, 1, 9, 5, 10, 0, 0, 0 }, { 0, 7, 6, 0, 2, 0, 4, 10, 0 } };

 /**
  * Reads six layouts of 378 bytes, one byte per cell in row order, from resource 0 of the given
  * Snake. Any exception is swallowed: if the read fails partway, the later entries of levelTiles
  * stay null, and if opening fails, levelTiles stays null.
  */
 static void loadLevelData(final Snake game) {
     try {
         final int resourceIndex = 0;
         final InputStream stream = game.openResource(resourceIndex);
         final DataInputStream dataInputStream = new DataInputStream(stream);
         SnakeGame.levelTiles = new byte[6][];
         for (int i = 0; i < SnakeGame.levelTiles.length; ++i) {
             SnakeGame.levelTiles[i] = new byte[378];
             dataInputStream.readFully(SnakeGame.levelTiles[i], 0, 378);
         }
         dataInputStream.close();
     }
     catch (Exception ex) {}
 }

 /**
  * Starts a session in mode 1, which is not a demo.
  */
 public SnakeGame(final Snake game, final boolean newGame) {
     this(game, newGame, 1);
 }

 /**
  * A negative mode selects demo -1 to -8. Otherwise newGame true deletes any saved game, and false
  * tries to resume from it. When nothing was loaded, the snake starts as six segments moving right
  * with its head at (42, 54) and the food at (24, 24), and demos then override the positions and
  * targets. The board is filled last, and the wall layer is rendered before the constructor
  * returns.
  */
 public SnakeGame(final Snake snake, final boolean newGame, final int mode) {
     this.snake = snake;
     this.hazards = new int[4][4];
     this.segments = new byte[512];
     // 40 is right (8) plus the 0x20 turn bit. The first move stores only the low nibble into
     // direction, and until then paintFrame finds no match for 40.
     this.direction = 40;
     boolean loaded = false;
     if (mode < 0) {
         this.demoMode = true;
     }
     if (SnakeGame.campaignFlag != 0) {
         this.campaignMode = true;
     }
     this.board = new byte[378];
     if (!this.demoMode) {
         if (newGame) {
             try {
                 RecordStore.deleteRecordStore("SNAKE");
             }
             catch (Exception ex) {}
         }
         else {
             // resumePending is set even when loading fails, so tick waits for the Snake to be
             // ready in either case.
             loaded = this.loadGame();
             this.resumePending = true;
         }
     }
     if (!loaded) {
         this.snakeLength = 6;
         this.headX = 42;
         this.headY = 54;
         this.foodX = 24;
         this.foodY = 24;
         for (int i = 0; i < this.snakeLength; ++i) {
             this.segments[i] = this.direction;
         }
         if (this.demoMode) {
             this.ghostInterval = 2;
             this.moveInterval = 2;
             this.animInterval = 2;
             this.itemInterval = 2;
         }
         else {
             // Example: speed 5 gives 2 + 3 = 5, so the snake, the ghost, the animation and the
             // item checks each step once every 5 ticks.
             final int interval = 2 + (8 - snake.speed);
             this.ghostInterval = interval;
             this.moveInterval = interval;
             this.animInterval = interval;
             this.itemInterval = interval;
         }
         this.ghostTimer = 0;
         // A campaign starts on levelCycle[0], an empty board, with levelIndex already at 1, so
         // the first nextLevel moves to layout 0.
         if (this.campaignMode) {
             this.currentLevel = SnakeGame.levelCycle[0];
             this.levelIndex = 1;
             this.levelStartScore = 0;
         }
         else {
             this.currentLevel = SnakeGame.defaultLevel;
         }
         // Example: speed 5 gives 6 points per food.
         this.pointMultiplier = snake.speed + 1;
     }
     this.random = new Random();
     if (this.demoMode) {
         this.currentLevel = -1;
         this.demoAutoRun = (mode == -8);
         this.demoLevel = mode;
         // Demo modes -1 to -8 map to rows 0 to 7 of both tables. The first target triple gives
         // the starting food cell in pixels, so mode -1 puts the food at (72, 12).
         this.demoScript = SnakeGame.demoScripts[-mode - 1];
         this.demoTargetRow = SnakeGame.demoTargetTable[-mode - 1];
         this.demoIndex = 0;
         this.demoDelay = this.demoScript[this.demoIndex];
         this.foodX = 6 * this.demoTargetRow[0];
         this.foodY = 6 * this.demoTargetRow[1];
         switch (mode) {
             case -1: {
                 this.headX = 36;
                 this.headY = 12;
                 break;
             }
             // Demo -8 has no food. It shows a ghost at the first target with a timer of 100 and
             // runs a script that waits 480 moves before ending.
             case -8: {
                 this.headX = 24;
                 this.headY = 60;
                 this.foodX = -1;
                 this.foodY = -1;
                 this.ghostX = 6 * this.demoTargetRow[0];
                 this.ghostY = 6 * this.demoTargetRow[1];
                 this.ghostTimer = 100;
                 this.ghostType = 1 + Math.abs(this.random.nextInt()) % 7;
                 break;
             }
             case -2: {
                 this.showKeyHint = true;
                 this.headX = 36;
                 this.headY = 12;
                 break;
             }
             case -4: {
                 this.headX = 36;
                 this.headY = 12;
                 break;
             }
             // Demo -3 uses wall layout 5 with a snake of ten segments.
             case -3: {
                 this.headX = 54;
                 this.headY = 42;
                 this.currentLevel = 5;
                 this.snakeLength = 10;
                 for (int j = 0; j < this.snakeLength; ++j) {
                     this.segments[j] = this.direction;
                 }
                 break;
             }
             // Demo -5 runs in campaign mode and shows one pickup of random type at (84, 36) with
             // a lifetime of 50.
             case -5: {
                 this.campaignMode = true;
                 this.headX = 36;
                 this.headY = 12;
                 this.foodX = -1;
                 this.foodY = -1;
                 this.hazards[0][1] = 50;
                 this.hazards[0][0] = 1 + Math.abs(this.random.nextInt()) % 10;
                 this.hazards[0][2] = 84;
                 this.hazards[0][3] = 36;
                 break;
             }
             // Demo -6 runs in campaign mode with the exit already shown at (54, 36).
             case -6: {
                 this.campaignMode = true;
                 this.headX = 36;
                 this.headY = 12;
                 this.foodX = -1;
                 this.foodY = -1;
                 this.exitState = 1;
                 this.exitX = 54;
                 this.exitY = 36;
                 break;
             }
             // Demo -7 runs in campaign mode with no food and its head at (36, 60).
             case -7: {
                 this.campaignMode = true;
                 this.headX = 36;
                 this.headY = 60;
                 this.foodX = -1;
                 this.foodY = -1;
                 break;
             }
         }
     }
     // A loaded game already has its board from the record, so the layout is copied only on a
     // fresh start; level -1 gives an all-empty board.
     if (!loaded) {
         for (int k = 0; k < 378; ++k) {
             if (this.currentLevel == -1) {
                 this.board[k] = 0;
             }
             else {
                 this.board[k] = SnakeGame.levelTiles[this.currentLevel][k];
             }
         }
     }
     // The first frame is a full repaint, and a regionX of -1 tells paintFrame that no head
     // background is saved yet.
     this.fullRedraw = true;
     this.regionX = -1;
     this.renderBoard();
 }

 /**
  * Resets the snake, food, ghost, pickups and bonus for the next campaign level and keeps the
  * score, which becomes the base of the exit threshold. Resetting the intervals from speed also
  * removes any speed bonus.
  */
 public void nextLevel() {
     this.hazards = new int[4][4];
     this.bonusCounter = (this.bonusType = 0);
     this.segments = new byte[512];
     this.direction = 40;
     this.snakeLength = 6;
     this.headX = 42;
     this.headY = 54;
     this.foodX = 24;
     this.foodY = 24;
     for (int i = 0; i < this.snakeLength; ++i) {
         this.segments[i] = this.direction;
     }
     this.ghostTimer = 0;
     this.levelStartScore = this.score;
     // levelIndex is read before it is incremented. For example, index 1 loads layout 0 and leaves
     // index 2, and index 5 loads layout 4; index 6 wraps to -1, an empty board, while levelIndex
     // keeps growing for the exit threshold.
     this.currentLevel = SnakeGame.levelCycle[this.levelIndex++ % SnakeGame.levelCycle.length];
     this.board = new byte[378];
     if (this.currentLevel != -1) {
         for (int j = 0; j < 378; ++j) {
             this.board[j] = SnakeGame.levelTiles[this.currentLevel][j];
         }
     }
     this.fullRedraw = true;
     // Example: speed 3 gives one step every 7 ticks.
     final int interval = 2 + (8 - this.snake.speed);
     this.itemInterval = interval;
     this.ghostInterval = interval;
     this.moveInterval = interval;
     this.animInterval = interval;
     this.renderBoard();
 }

 /**
  * Redraws the static layer into SnakeCanvas.bufferImage: the background fill, every wall tile and
  * the status-bar image. paintFrame copies this layer on full redraws, and drawClipped copies
  * parts of it to erase things.
  */
 public void renderBoard() {
     final Graphics graphics = SnakeCanvas.bufferImage.getGraphics();
     graphics.setColor(-1122885);
     graphics.fillRect(0, 0, 128, 128);
     // Walls are drawn for a loaded layout and always in campaign mode, where bonus 4 can stamp
     // walls onto an empty board. Tile n is drawn at (1 + col*6, row*6), and anchor 20 is
     // Graphics.TOP | Graphics.LEFT.
     if (this.currentLevel != -1 || this.campaignMode) {
         for (int i = 0, rowStart = 0; i < 18; ++i, rowStart += 21) {
             for (int j = 0, index = rowStart; j < 21; ++j, ++index) {
                 if ((this.board[index] & 0xF) != 0x0) {
                     graphics.drawImage(SnakeCanvas.frameImages[(this.board[index] & 0xF) - 1], 1 + j * 6, 0 + i * 6, 20);
                 }
             }
         }
     }
     // The status-bar image is drawn for real games and for demos -4 and -5, the same condition
     // paintFrame uses for the score display.
     if (!this.demoMode || this.demoLevel == -4 || this.demoLevel == -5) {
         graphics.drawImage(SnakeCanvas.backgroundImage, 0, 128 - SnakeCanvas.backgroundImage.getHeight(), 20);
     }
 }

 /**
  * On a full redraw, paintFrame copies the whole wall layer. Otherwise it erases only what moved
  * since the last frame: the saved head region, the boost icon, eaten marks, expired pickups, the
  * ghost and the two tail cells. It then draws food, pellets, ghost, pickups, the exit and the
  * snake clipped to the play area, and finally the status bar. While walking the snake it records
  * the tail cells and the head region that the next frame must erase.
  */
 public void paintFrame(final Graphics graphics) {
     // Format 4444 in the calls below is DirectGraphics.TYPE_USHORT_4444_ARGB; pixel arrays are
     // drawn with transparency, and the head background is read back through getPixels.
     final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
     graphics.setClip(0, 0, 128, 128);
     if (this.fullRedraw) {
         // With bonus 10's inversion active, the play area is filled black and the walls are
         // hidden.
         if (this.campaignMode && this.inverted) {
             graphics.setColor(0);
             graphics.fillRect(0, 0, 128, 128 - SnakeCanvas.backgroundImage.getHeight());
             graphics.drawImage(SnakeCanvas.backgroundImage, 0, 128 - SnakeCanvas.backgroundImage.getHeight(), 20);
         }
         else {
             graphics.drawImage(SnakeCanvas.bufferImage, 0, 0, 20);
         }
         // During bonus 8, a full redraw repaints every pellet marked 0x20, using the same 8x8
         // sprite as food.
         if (this.campaignMode && this.bonusType == 8) {
             for (int i = 0, rowStart = 0; i < 18; ++i, rowStart += 21) {
                 for (int j = 0, index = rowStart; j < 21; ++j, ++index) {
                     if ((this.board[index] & 0x20) != 0x0) {
                         directGraphics.drawPixels(SnakeCanvas.animFrames[0][0], true, 0, 8, j * 6 + 1 - 1, i * 6 + 0 - 1, 8, 8, 0, 4444);
                     }
                 }
             }
         }
     }
     else {
         // Puts back the pixels that were under the head and boost icon last frame, which
         // drawPixels takes from pixelBuffer at offset 1 with a row length of 24.
         if (this.regionX > -1) {
             directGraphics.drawPixels(pixelBuffer, false, 1, 24, this.regionX, this.regionY, this.regionWidth, this.regionHeight, 0, 4444);
         }
         // The boost icon box is 11 by 7 when horizontal and 7 by 11 when vertical, so the 2-pixel
         // shift falls on its short side.
         if (this.spriteDirty) {
             if (this.rotation == 180 || this.rotation == 0) {
                 this.drawClipped(graphics, this.spriteX, this.spriteY + 2, 11, 7);
             }
             else {
                 this.drawClipped(graphics, this.spriteX + 2, this.spriteY, 7, 11);
             }
             this.spriteDirty = false;
         }
         // Erases the food or pellet that was just eaten.
         if (this.markDirty) {
             this.drawClipped(graphics, this.markX + 1 - 1, this.markY + 0 - 1, 8, 8);
             this.markDirty = false;
         }
         // Expired or taken pickups (type 15) are erased here, and their slots go back to empty
         // only after they are erased.
         if (this.campaignMode) {
             for (int k = 0; k < this.hazards.length; ++k) {
                 if (this.hazards[k][0] == 15) {
                     this.drawClipped(graphics, this.hazards[k][2] + 1 - 1, this.hazards[k][3] + 0 - 1, 8, 8);
                     this.hazards[k][0] = 0;
                     this.hazards[k][1] = 0;
                 }
             }
         }
         if (this.ghostMarkDirty) {
             this.drawClipped(graphics, this.ghostX + 1 - 1, this.ghostY + 0 - 1, 8, 8);
             this.ghostMarkDirty = false;
         }
         // Only the head end and the tail end are redrawn between full redraws, so the two cells
         // the tail occupied at the last draw are restored from the wall layer.
         this.drawClipped(graphics, this.tailX + 1, this.tailY + 0, 6, 6);
         this.drawClipped(graphics, this.tail2X + 1, this.tail2Y + 0, 6, 6);
     }
     // Everything below is clipped to the play area of 126 by 108 pixels starting at x = 1, so
     // sprites that stick out past an edge are cut.
     graphics.setClip(1, 0, 126, 108);
     // The food is hidden while bonus 8 runs or when its coordinates are negative; demo triples of
     // -1 put it at (-6, -6).
     if (this.foodX > -1 && this.foodY > -1 && this.bonusType != 8) {
         directGraphics.drawPixels(SnakeCanvas.animFrames[0][0], true, 0, 8, this.foodX + 1 - 1, this.foodY + 0 - 1, 8, 8, 0, 4444);
     }
     // bonusCounter is the sweep position in the board. A value of 0 or more draws the pellet just
     // placed at that cell, and a negative value erases the cell at -bonusCounter if it is still
     // marked. For example, 45 gives column 3 and row 2.
     if (this.campaignMode && this.bonusType == 8 && this.bonusCounter != 0) {
         final int col = ((this.bonusCounter < 0) ? (-this.bonusCounter) : this.bonusCounter) % 21;
         final int row = ((this.bonusCounter < 0) ? (-this.bonusCounter) : this.bonusCounter) / 21;
         if (this.bonusCounter >= 0 && this.bonusCounter < 378 && (this.board[col + row * 21] & 0x20) != 0x0) {
             directGraphics.drawPixels(SnakeCanvas.animFrames[0][0], true, 0, 8, col * 6 + 1 - 1, row * 6 + 0 - 1, 8, 8, 0, 4444);
         }
         if (this.bonusCounter < 0 && this.bonusCounter > -378 && (this.board[col + row * 21] & 0x20) != 0x0) {
             this.drawClipped(graphics, col * 6 + 1, row * 6 + 0, 6, 6);
         }
     }
     // In campaign mode, moving ghosts (type above 2) are turned to face ghostDir: up rotates by
     // 270, down by 90, and left flips horizontally (8192 is DirectGraphics.FLIP_HORIZONTAL).
     // Before the ghost is drawn, its current cell is restored from the wall layer.
     if (this.ghostTimer > 0) {
         int transform = 0;
         if (this.campaignMode) {
             this.drawClipped(graphics, this.ghostX + 1 - 1, this.ghostY + 0 - 1, 8, 8);
             if (this.ghostType > 2) {
                 if (this.ghostDir == 1) {
                     transform = 270;
                 }
                 else if (this.ghostDir == 4) {
                     transform = 90;
                 }
                 else if (this.ghostDir == 2) {
                     transform = 8192;
                 }
             }
         }
         directGraphics.drawPixels(SnakeCanvas.animFrames[this.ghostType][this.ghostFrame], true, 0, 8, this.ghostX + 1 - 1, this.ghostY + 0 - 1, 8, 8, transform, 4444);
     }
     if (this.campaignMode) {
         for (int l = 0; l < this.hazards.length; ++l) {
             if (this.hazards[l][0] != 0 && this.hazards[l][0] != 15) {
                 directGraphics.drawPixels(SnakeCanvas.bonusSprite, true, 0, 8, this.hazards[l][2] + 1 - 1, this.hazards[l][3] + 0 - 1, 8, 8, 0, 4444);
             }
         }
     }
     // The exit sprite is 10 by 10, shifted by 2 so that it sits over the 6-pixel cell.
     if (this.campaignMode && (this.exitState == 1 || this.exitState == 2)) {
         directGraphics.drawPixels(SnakeCanvas.exitSprite, true, 0, 10, this.exitX + 1 - 2, this.exitY + 0 - 2, 10, 10, 0, 4444);
     }
     // These locals start at the head and step back toward the tail, giving each segment's
     // top-left pixel as the loop goes.
     int headX = this.headX;
     int headY = this.headY;
     // deathTimer/4 alternates parity every 4 ticks, so from 40 the snake shows for one tick (40),
     // hides for 39 to 36, shows for 35 to 32 and so on; outside death it is 0 and always shown.
     if (this.deathTimer / 4 % 2 == 0) {
         int spriteIndex = 2;
         for (int seg = this.snakeLength - 1; seg >= 0; --seg) {
             // between full redraws only the head end and the tail end change
             if (seg >= this.snakeLength - 3 || seg <= 1 || this.fullRedraw) {
                 int offsetX = 0;
                 int offsetY = 0;
                 int size = 6;
                 // Straight body sprite by direction: 0 for 8, 1 for 2, 2 for 1 and 5 for 4. The
                 // head, corner, tail and flag cases below can replace it.
                 switch (this.segments[seg] & 0xF) {
                     case 2: {
                         spriteIndex = 1;
                         break;
                     }
                     case 1: {
                         spriteIndex = 2;
                         break;
                     }
                     case 8: {
                         spriteIndex = 0;
                         break;
                     }
                     case 4: {
                         spriteIndex = 5;
                         break;
                     }
                 }
                 // For the head, headX2 and headY2 become the wrapped cell ahead. The mouth opens,
                 // using the 11-pixel sprites 36 to 41, when that cell holds food, the live ghost
                 // or a bonus-8 pellet; otherwise the 9-pixel sprites 30 to 35 are used. The
                 // negative offsets centre the larger sprite on the 6-pixel cell.
                 if (seg == this.snakeLength - 1) {
                     int headX2 = this.headX;
                     int headY2 = this.headY;
                     // Before the first move, direction is still 40, which matches no case, so the
                     // cell ahead is the head cell itself.
                     switch (this.direction) {
                         case 2: {
                             headX2 -= 6;
                             break;
                         }
                         case 1: {
                             headY2 -= 6;
                             break;
                         }
                         case 4: {
                             headY2 += 6;
                             break;
                         }
                         case 8: {
                             headX2 += 6;
                             break;
                         }
                     }
                     // A wrap of the cell ahead sets spriteDirty, which survives only while a
                     // boost is active, so the next frame erases the boost icon explicitly at
                     // spriteX and spriteY.
                     if (headY2 <= 0) {
                         headY2 += 108;
                         this.spriteDirty = true;
                     }
                     if (headY2 >= 108) {
                         headY2 -= 108;
                         this.spriteDirty = true;
                     }
                     if (headX2 <= 0) {
                         headX2 += 126;
                         this.spriteDirty = true;
                     }
                     if (headX2 >= 126) {
                         headX2 -= 126;
                         this.spriteDirty = true;
                     }
                     // Shares the cell ahead with tick through auxX and auxY; the boost icon below
                     // is placed from these values.
                     this.auxX = headX2;
                     this.auxY = headY2;
                     if (this.boostTimer <= 0) {
                         this.spriteDirty = false;
                     }
                     // headX2 and headY2 are already wrapped into range, and the modulo only
                     // guards the index; for example (120, 54) gives cell 20 + 9*21 = 209.
                     final int cellCol = headX2 / 6 % 21;
                     final int cellRow = headY2 / 6 % 18;
                     if ((headX2 == this.foodX && headY2 == this.foodY) || (this.ghostTimer > 0 && headX2 == this.ghostX && headY2 == this.ghostY) || (this.campaignMode && this.bonusType == 8 && (this.board[cellCol + cellRow * 21] & 0x20) != 0x0)) {
                         // open mouth in front of something edible
                         size = 11;
                         switch (this.segments[seg] & 0xF) {
                             case 2: {
                                 spriteIndex = 37;
                                 offsetX = -5;
                                 offsetY = -2;
                                 break;
                             }
                             case 8: {
                                 spriteIndex = 36;
                                 offsetX = 0;
                                 offsetY = -2;
                                 break;
                             }
                             case 1: {
                                 // For vertical heads the turn bits choose between two sprites,
                                 // with 0x20, the last turn clockwise, selecting the first one.
                                 if ((this.segments[seg] & 0x60) == 0x20) {
                                     spriteIndex = 38;
                                     offsetX = -4;
                                     offsetY = -5;
                                     break;
                                 }
                                 spriteIndex = 39;
                                 offsetX = -1;
                                 offsetY = -5;
                                 break;
                             }
                             case 4: {
                                 if ((this.segments[seg] & 0x60) == 0x20) {
                                     spriteIndex = 41;
                                     offsetX = -1;
                                     offsetY = 0;
                                     break;
                                 }
                                 spriteIndex = 40;
                                 offsetX = -4;
                                 offsetY = 0;
                                 break;
                             }
                         }
                     }
                     else {
                         size = 9;
                         switch (this.segments[seg] & 0xF) {
                             case 2: {
                                 spriteIndex = 31;
                                 offsetX = -3;
                                 offsetY = -1;
                                 break;
                             }
                             case 8: {
                                 spriteIndex = 30;
                                 offsetX = 0;
                                 offsetY = -1;
                                 break;
                             }
                             case 1: {
                                 if ((this.segments[seg] & 0x60) == 0x20) {
                                     spriteIndex = 32;
                                     offsetX = -3;
                                     offsetY = -3;
                                     break;
                                 }
                                 spriteIndex = 33;
                                 offsetX = 0;
                                 offsetY = -3;
                                 break;
                             }
                             case 4: {
                                 if ((this.segments[seg] & 0x60) == 0x20) {
                                     spriteIndex = 35;
                                     offsetX = 0;
                                     offsetY = 0;
                                     break;
                                 }
                                 spriteIndex = 34;
                                 offsetX = -3;
                                 offsetY = 0;
                                 break;
                             }
                         }
                     }
                 }
                 // For body segments, OR-ing this segment's direction with the next one toward the
                 // head gives a corner code: 12 is 4|8, 6 is 2|4, 3 is 1|2 and 9 is 1|8. nextDir
                 // then picks which of the corner sprites 6 to 9 fits. A straight run gives a
                 // single bit, matches no case and keeps the sprite chosen above.
                 if (seg > 0) {
                     if (seg == 1) {
                         this.tail2X = (byte)headX;
                         this.tail2Y = (byte)headY;
                     }
                     final int joined = (this.segments[seg] | this.segments[seg + 1]) & 0xF;
                     final int nextDir = this.segments[seg + 1] & 0xF;
                     switch (joined) {
                         case 12: {
                             if (nextDir == 8) {
                                 spriteIndex = 8;
                                 break;
                             }
                             spriteIndex = 7;
                             break;
                         }
                         case 6: {
                             if (nextDir == 2) {
                                 spriteIndex = 9;
                                 break;
                             }
                             spriteIndex = 6;
                             break;
                         }
                         case 3: {
                             if (nextDir == 2) {
                                 spriteIndex = 7;
                                 break;
                             }
                             spriteIndex = 8;
                             break;
                         }
                         case 9: {
                             if (nextDir == 8) {
                                 spriteIndex = 6;
                                 break;
                             }
                             spriteIndex = 9;
                             break;
                         }
                     }
                 }
                 else {
                     // Segment 0 is the tail tip; its sprite, 24 to 29, follows the direction of
                     // segment 1, and its position is kept so the next frame can erase it.
                     this.tailX = (byte)headX;
                     this.tailY = (byte)headY;
                     switch (this.segments[1] & 0xF) {
                         case 2: {
                             spriteIndex = 25;
                             break;
                         }
                         case 8: {
                             spriteIndex = 24;
                             break;
                         }
                         case 1: {
                             spriteIndex = 26;
                             break;
                         }
                         case 4: {
                             spriteIndex = 29;
                             break;
                         }
                     }
                 }
                 // Segments laid down while growing (0x10) switch from the plain set to the
                 // matching sprites from 12 to 21.
                 if ((this.segments[seg] & 0x10) != 0x0) {
                     switch (spriteIndex) {
                         case 8: {
                             spriteIndex = 20;
                             break;
                         }
                         case 6: {
                             spriteIndex = 18;
                             break;
                         }
                         case 0: {
                             spriteIndex = 12;
                             break;
                         }
                         case 1: {
                             spriteIndex = 13;
                             break;
                         }
                         case 7: {
                             spriteIndex = 19;
                             break;
                         }
                         case 9: {
                             spriteIndex = 21;
                             break;
                         }
                         case 5: {
                             spriteIndex = 17;
                             break;
                         }
                         case 2: {
                             spriteIndex = 14;
                             break;
                         }
                     }
                 }
                 // Segments whose turn bits are exactly 0x40 switch to another set of variants;
                 // the lookup chains after the 0x10 mapping, so for example 6 becomes 18 and then
                 // 22.
                 if ((this.segments[seg] & 0x60) == 0x40) {
                     switch (spriteIndex) {
                         case 14: {
                             spriteIndex = 15;
                             break;
                         }
                         case 6: {
                             spriteIndex = 10;
                             break;
                         }
                         case 26: {
                             spriteIndex = 27;
                             break;
                         }
                         case 29: {
                             spriteIndex = 28;
                             break;
                         }
                         case 18: {
                             spriteIndex = 22;
                             break;
                         }
                         case 19: {
                             spriteIndex = 23;
                             break;
                         }
                         case 17: {
                             spriteIndex = 16;
                             break;
                         }
                         case 2: {
                             spriteIndex = 3;
                             break;
                         }
                         case 5: {
                             spriteIndex = 4;
                             break;
                         }
                         case 7: {
                             spriteIndex = 11;
                             break;
                         }
                     }
                 }
                 // Negative drawY happens when the head's larger sprite, offset up by its shift,
                 // starts above the top edge.
                 final int drawY = headY + offsetY;
                 // Before drawing the head, its surroundings are saved: a base box of 12 by 11
                 // pixels, enlarged toward the icon when boosting, so the next incremental frame
                 // can wipe the head and icon by restoring these pixels.
                 if (seg == this.snakeLength - 1) {
                     this.regionX = headX + 1 + offsetX - 1;
                     this.regionY = ((drawY >= 0) ? drawY : 0);
                     this.regionWidth = 12;
                     this.regionHeight = 11;
                     // The boost icon is drawn rotated ahead of the head. The region grows by 10
                     // up, 9 left, 7 down or 8 right to cover it, and the turn bits shift the
                     // vertical icon by one pixel.
                     if (this.boostTimer > 0) {
                         switch (this.direction) {
                             case 1: {
                                 this.rotation = 90;
                                 this.spriteOffsetX = -1;
                                 this.spriteOffsetY = -7;
                                 this.regionY -= 10;
                                 this.regionHeight += 10;
                                 if ((this.segments[seg] & 0x60) != 0x20) {
                                     --this.spriteOffsetX;
                                     break;
                                 }
                                 break;
                             }
                             case 2: {
                                 this.rotation = 180;
                                 this.spriteOffsetX = -6;
                                 this.spriteOffsetY = -2;
                                 this.regionX -= 9;
                                 this.regionWidth += 9;
                                 break;
                             }
                             case 4: {
                                 this.rotation = 270;
                                 this.spriteOffsetX = -2;
                                 this.spriteOffsetY = 1;
                                 this.regionHeight += 7;
                                 if ((this.segments[seg] & 0x60) != 0x20) {
                                     ++this.spriteOffsetX;
                                     break;
                                 }
                                 break;
                             }
                             case 8: {
                                 this.rotation = 0;
                                 this.spriteOffsetX = 3;
                                 this.spriteOffsetY = -2;
                                 this.regionWidth += 8;
                                 break;
                             }
                         }
                     }
                     // A region wholly past the top or left edge (-13 or less) wraps to the far
                     // side. A region partly outside is clipped to start at 0 and shortened, so
                     // regionY -4 with height 11 becomes 0 with height 7.
                     if (this.regionY <= -13) {
                         this.regionY += 108;
                     }
                     else if (this.regionY <= 0) {
                         this.regionHeight += this.regionY;
                         this.regionY = 0;
                     }
                     if (this.regionY >= 108) {
                         this.regionY -= 108;
                     }
                     if (this.regionX <= -13) {
                         this.regionX += 126;
                     }
                     else if (this.regionX <= 0) {
                         this.regionWidth += this.regionX;
                         this.regionX = 0;
                     }
                     if (this.regionX >= 126) {
                         this.regionX -= 126;
                     }
                     // remember what lies under the head so the next frame can restore it
                     directGraphics.getPixels(pixelBuffer, 1, 24, this.regionX, this.regionY, this.regionWidth, this.regionHeight, 4444);
                     // Once the background has been captured, the icon is drawn at the cell ahead
                     // plus its offset, using DirectGraphics rotation in degrees.
                     if (this.boostTimer > 0) {
                         this.spriteX = this.auxX + this.spriteOffsetX;
                         this.spriteY = this.auxY + this.spriteOffsetY;
                         directGraphics.drawImage(SnakeCanvas.iconImage, this.spriteX, this.spriteY, 20, this.rotation);
                     }
                 }
                 // While the snake drains into the exit, its head sprite is not drawn.
                 if (!this.campaignMode || this.exitState != 2 || seg != this.snakeLength - 1) {
                     // When the sprite starts above the screen, the first -drawY rows are skipped
                     // in the source. For example, drawY -3 with size 11 starts at offset 33 and
                     // draws 8 rows at y 0.
                     if (drawY >= 0) {
                         directGraphics.drawPixels(SnakeCanvas.sprites[spriteIndex], true, 0, size, headX + 1 + offsetX, drawY, size, size, 0, 4444);
                     }
                     else {
                         directGraphics.drawPixels(SnakeCanvas.sprites[spriteIndex], true, -drawY * size, size, headX + 1 + offsetX, 0, size, size + drawY, 0, 4444);
                     }
                 }
             }
             // Steps against this segment's own direction to reach the position of the segment
             // before it, toward the tail.
             switch (this.segments[seg] & 0xF) {
                 case 2: {
                     headX += 6;
                     break;
                 }
                 case 1: {
                     headY += 6;
                     break;
                 }
                 case 8: {
                     headX -= 6;
                     break;
                 }
                 case 4: {
                     headY -= 6;
                     break;
                 }
             }
             if (headX <= 0) {
                 headX += 126;
             }
             if (headX >= 126) {
                 headX -= 126;
             }
             if (headY <= 0) {
                 headY += 108;
             }
             if (headY >= 108) {
                 headY -= 108;
             }
         }
     }
     graphics.setClip(0, 0, 128, 128);
     // Demo -2 prints the key for each scripted turn. The direction bit is mapped to a Canvas game
     // action (UP 1, LEFT 2, DOWN 6, RIGHT 5) and then to the device's key name. When
     // nextDirection is 0, the text area is erased instead.
     if (this.demoMode && this.showKeyHint) {
         if (this.nextDirection != 0) {
             int gameAction = 0;
             switch (this.nextDirection) {
                 case 1: {
                     gameAction = 1;
                     break;
                 }
                 case 2: {
                     gameAction = 2;
                     break;
                 }
                 case 4: {
                     gameAction = 6;
                     break;
                 }
                 case 8: {
                     gameAction = 5;
                     break;
                 }
             }
             final String keyName = ((Canvas) this.snake.canvas).getKeyName(((Canvas) this.snake.canvas).getKeyCode(gameAction));
             // Font.getFont(64, 0, 16) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_LARGE. The text is
             // centred across and placed two thirds down the free height; a font height of 16
             // gives y = 74.
             final Font font = Font.getFont(64, 0, 16);
             graphics.drawString(keyName, (128 - font.stringWidth(keyName)) / 2, 2 * (128 - font.getHeight()) / 3, 20);
         }
         else {
             this.drawClipped(graphics, 54, 72, 18, 18);
         }
     }
     // The status bar shows a six-digit score at (6, 114) and a four-digit timer at (69, 114). The
     // timer is the food-relocation timer under bonus 9 and the ghost timer otherwise.
     if (!this.demoMode || this.demoLevel == -4 || this.demoLevel == -5) {
         SnakeCanvas.drawNumber(graphics, 6, 114, this.score, 6);
         if (this.campaignMode && this.bonusType == 9) {
             SnakeCanvas.drawNumber(graphics, 69, 114, this.speedTimer, 4);
         }
         else {
             SnakeCanvas.drawNumber(graphics, 69, 114, this.ghostTimer, 4);
         }
         if (this.campaignMode) {
             // menuImage is a strip of 13-pixel icons, shifted so that icon bonusType-1 lands in
             // the 13-pixel clip at x 110. Type 3, for example, draws the strip at x 84.
             if (this.bonusType > 0 && this.bonusType < 15) {
                 graphics.setClip(110, 111, 13, 13);
                 graphics.drawImage(SnakeCanvas.menuImage, 110 - (this.bonusType - 1) * 13, 111, 20);
             }
             // Type 15 erases the icon by redrawing the status-bar image through the clip and then
             // returns bonusType to 0; this is the only place type 15 is cleared.
             if (this.bonusType == 15) {
                 graphics.setClip(110, 111, 13, 13);
                 graphics.drawImage(SnakeCanvas.backgroundImage, 0, 128 - SnakeCanvas.backgroundImage.getHeight(), 20);
                 this.bonusType = 0;
             }
         }
     }
     // The next frame is incremental unless tick or a bonus sets fullRedraw again.
     this.fullRedraw = false;
 }

 /**
  * Erases a rectangle, clamped to the 128 by 128 screen, by drawing the wall layer through a clip,
  * or by filling it black while inverted. clipRect intersects with the current clip, and the clip
  * is reset to the play area on exit, so later calls in the same frame cannot paint outside the
  * play area.
  */
 void drawClipped(final Graphics graphics, int x, int y, int width, int height) {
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
     if (y + height > 128) {
         height -= y + height - 128;
     }
     if (this.campaignMode && this.inverted) {
         graphics.setColor(0);
         graphics.fillRect(x, y, width, height);
     }
     else {
         graphics.clipRect(x, y, width, height);
         graphics.drawImage(SnakeCanvas.bufferImage, 0, 0, 20);
     }
     graphics.setClip(1, 0, 126, 108);
 }

 /**
  * Advances the session by one tick. It first handles resuming, the pause keys, the death
  * countdown, the tick counters and input. On a move tick it runs the demo script or exit drain,
  * steers, moves, checks collisions, grows or shifts, and eats the ghost. Then, with the body
  * marked on the board, it runs the pellet sweep, the inversion effect, pickups, food, ghost
  * motion, the bonus-9 timer and the exit, and removes the marks at the end.
  */
 public void tick() {
     if (this.resumePending && this.snake.isReady()) {
         this.resumePending = false;
     }
     if (this.resumePending) {
         return;
     }
     // Outside demos, key 7 or 8 clears the keys and switches the Snake to state 65.
     if (!this.demoMode && (this.snake.keys[7] || this.snake.keys[8])) {
         this.snake.clearKeys();
         this.snake.setState((byte)65);
     }
     // The death blink runs one tick at a time with full redraws. When it ends, the saved game is
     // deleted, so a later resume finds no record, and the Snake moves to state -123.
     if (this.deathTimer > 0) {
         if (--this.deathTimer == 0) {
             try {
                 RecordStore.deleteRecordStore("SNAKE");
             }
             catch (Exception ex) {}
             this.snake.startSound(0);
             this.snake.setState((byte)(-123));
         }
         this.fullRedraw = true;
         return;
     }
     // Keeps a head set by the constructor or a loaded record inside the board before it is used
     // as a cell index.
     if (this.headX <= 0) {
         this.headX += 126;
     }
     if (this.headX >= 126) {
         this.headX -= 126;
     }
     if (this.headY <= 0) {
         this.headY += 108;
     }
     if (this.headY >= 108) {
         this.headY -= 108;
     }
     // Each counter is pre-incremented and then reduced modulo its interval, so moveInterval 5
     // gives moveTick 1, 2, 3, 4, 0 with a move on every fifth tick.
     this.animTick = ++this.animTick % this.animInterval;
     this.moveTick = ++this.moveTick % this.moveInterval;
     this.ghostTick = ++this.ghostTick % this.ghostInterval;
     this.itemTick = ++this.itemTick % this.itemInterval;
     // ghostTimer drops on even animTick values; with animInterval 4 that happens when animTick is
     // 2 and 0, twice every 4 ticks. When the timer expires, the ghost cell is marked for erasing,
     // with a sound for types other than 1 and 2.
     if (this.ghostTimer > 0 && this.animTick % 2 == 0 && --this.ghostTimer == 0) {
         this.ghostMarkDirty = true;
         if (this.ghostType != 2 && this.ghostType != 1) {
             this.snake.startSound(0);
         }
     }
     if (this.animTick % 2 == 0) {
         // Counts down pickup lifetimes, where a lifetime of 0 means the pickup never counts down.
         // A pickup whose lifetime runs out becomes type 15 so paintFrame erases it, and a sound
         // plays once no slot is still counting.
         for (int i = 0; i < this.hazards.length; ++i) {
             if (this.hazards[i][1] > 0 && --this.hazards[i][1] == 0) {
                 this.hazards[i][0] = 15;
                 int j = 0;
                 while (j < this.hazards.length) {
                     if (this.hazards[j][1] > 0) {
                         break;
                     }
                     ++j;
                 }
                 if (j == this.hazards.length) {
                     this.snake.startSound(0);
                 }
             }
         }
     }
     // direction bits: 1 up, 2 left, 4 down, 8 right; 0x20 / 0x40 turn requests
     int inputState = this.inputState & 0xFF;
     // Keys 0 to 3 set left, right, up and down and clear the opposite bit. Held keys set their
     // bit again on every tick.
     if (this.snake.keys[0]) {
         inputState = ((inputState | 0x2) & 0xFFFFFFF7);
     }
     else if (this.snake.keys[1]) {
         inputState = ((inputState | 0x8) & 0xFFFFFFFD);
     }
     if (this.snake.keys[2]) {
         inputState = ((inputState | 0x1) & 0xFFFFFFFB);
     }
     else if (this.snake.keys[3]) {
         inputState = ((inputState | 0x4) & 0xFFFFFFFE);
     }
     // Keys 5 and 6 request an anticlockwise or clockwise turn, and the keys are cleared so one
     // press turns once.
     if (this.snake.keys[5]) {
         inputState = ((inputState | 0x40) & 0xFFFFFFDF);
         this.snake.clearKeys();
     }
     else if (this.snake.keys[6]) {
         inputState = ((inputState | 0x20) & 0xFFFFFFBF);
         this.snake.clearKeys();
     }
     // In campaign mode, key 4 requests a boost when none is running; the next move starts it.
     if (this.campaignMode && this.snake.keys[4] && this.boostTimer == 0) {
         this.boostTimer = -1;
         this.snake.clearKeys();
     }
     // The request is stored as an unsigned byte and is used only on the next move tick.
     this.inputState = (byte)(inputState & 0xFF);
     // Everything up to the body marking below happens only when moveTick wraps to 0.
     if (this.moveTick == 0) {
         if (this.boostTimer > 0) {
             --this.boostTimer;
         }
         // While draining into the exit, each move drops the tail segment and leaves the head on
         // the exit. When two segments remain, the next level starts, except in demos.
         if (this.campaignMode && this.exitState == 2) {
             if (this.snakeLength > 2) {
                 for (int k = 0; k < this.snakeLength - 1; ++k) {
                     this.segments[k] = this.segments[k + 1];
                 }
                 --this.snakeLength;
                 return;
             }
             this.exitState = 0;
             if (!this.demoMode) {
                 this.nextLevel();
             }
             return;
         }
         else if (this.demoMode) {
             // A demoDelay of 0 or less is stepped up by one without moving; otherwise the script
             // entry at demoIndex + 1 runs when the delay reaches 0.
             if (this.demoDelay <= 0) {
                 ++this.demoDelay;
                 return;
             }
             if (--this.demoDelay == 0) {
                 int scriptValue = this.demoScript[this.demoIndex + 1];
                 this.demoIndex += 2;
                 // Any key pressed during a demo turns the action into 16, which ends it.
                 if (this.inputState != 0) {
                     scriptValue = 16;
                 }
                 switch (scriptValue) {
                     // Action 32 clears nextDirection, which also blanks the key hint of demo -2,
                     // and skips the move this step.
                     case 32: {
                         this.nextDirection = 0;
                         this.demoDelay = this.demoScript[this.demoIndex];
                         return;
                     }
                     // Action 16 ends the demo: demo -8 switches straight to state 65, and the
                     // others mark the demo finished and switch to state 66.
                     case 16: {
                         if (this.demoAutoRun) {
                             this.snake.setState((byte)65);
                         }
                         else {
                             this.snake.setDemoFinished(true);
                             this.snake.setState((byte)66);
                         }
                         return;
                     }
                     // Action 64 starts a boost on this move without reloading demoDelay.
                     case 64: {
                         this.boostTimer = -1;
                         break;
                     }
                     default: {
                         this.nextDirection = (byte)(scriptValue & 0xFF);
                         this.demoDelay = this.demoScript[this.demoIndex];
                         break;
                     }
                 }
             }
         }
         else if (this.inputState != 0 && this.exitState != 2) {
             this.nextDirection = (byte)(this.inputState & ~this.direction);
             switch (this.nextDirection) {
                 // 0x40 turns anticlockwise on screen: left becomes down, up becomes left, down
                 // becomes right and right becomes up.
                 case 64: {
                     switch (this.direction) {
                         case 2: {
                             this.nextDirection = 4;
                             break;
                         }
                         case 1: {
                             this.nextDirection = 2;
                             break;
                         }
                         case 4: {
                             this.nextDirection = 8;
                             break;
                         }
                         case 8: {
                             this.nextDirection = 1;
                             break;
                         }
                     }
                     break;
                 }
                 // 0x20 turns clockwise on screen: left becomes up, up becomes right, down becomes
                 // left and right becomes down.
                 case 32: {
                     switch (this.direction) {
                         case 2: {
                             this.nextDirection = 1;
                             break;
                         }
                         case 1: {
                             this.nextDirection = 8;
                             break;
                         }
                         case 4: {
                             this.nextDirection = 2;
                             break;
                         }
                         case 8: {
                             this.nextDirection = 4;
                             break;
                         }
                     }
                     break;
                 }
                 default: {
                     this.nextDirection = this.inputState;
                     break;
                 }
             }
             this.inputState = 0;
         }
         else {
             // With no input, the snake keeps its current direction.
             this.nextDirection = this.direction;
         }
         // Only directions across the current axis survive, so the snake can never reverse. For
         // example, moving right (8) with up and left held (3) keeps 3 & 5 = 1, and the snake goes
         // up.
         byte nextDirection = (byte)(this.nextDirection & ~this.direction);
         if ((this.direction & 0x5) != 0x0) {
             nextDirection &= 0xA;
         }
         else {
             nextDirection &= 0x5;
         }
         // An empty result, such as a key along the current axis, means the snake goes straight
         // on.
         if (nextDirection == 0) {
             nextDirection = this.direction;
         }
         // A requested boost (-1) starts here at 1 and is counted down to 0 at the next move.
         if (this.boostTimer < 0) {
             this.boostTimer = 1;
         }
         // The head takes one step. nextX, nextY, auxX and auxY end one step beyond the new head,
         // and auxX2 and auxY2 end two steps beyond it. For example, moving right from (42, 54)
         // gives head (48, 54), aux (54, 54) and aux2 (60, 54).
         int nextX = this.headX;
         int nextY = this.headY;
         switch (nextDirection) {
             case 2: {
                 nextX = (this.headX -= 6);
                 nextX -= 6;
                 this.auxX = this.headX - 6;
                 this.auxY = (this.auxY2 = this.headY);
                 this.auxX2 = this.auxX - 6;
                 break;
             }
             case 1: {
                 nextY = (this.headY -= 6);
                 nextY -= 6;
                 this.auxX = (this.auxX2 = this.headX);
                 this.auxY = this.headY - 6;
                 this.auxY2 = this.auxY - 6;
                 break;
             }
             case 8: {
                 nextX = (this.headX += 6);
                 nextX += 6;
                 this.auxX = this.headX + 6;
                 this.auxY = (this.auxY2 = this.headY);
                 this.auxX2 = this.auxX + 6;
                 break;
             }
             case 4: {
                 nextY = (this.headY += 6);
                 nextY += 6;
                 this.auxY = this.headY + 6;
                 this.auxX = (this.auxX2 = this.headX);
                 this.auxY2 = this.auxY + 6;
                 break;
             }
         }
         // Every moved point is wrapped so that it can be compared with stored cells and used as a
         // board index.
         if (this.headX <= 0) {
             this.headX += 126;
         }
         if (this.headX >= 126) {
             this.headX -= 126;
         }
         if (this.headY <= 0) {
             this.headY += 108;
         }
         if (this.headY >= 108) {
             this.headY -= 108;
         }
         if (this.auxX <= 0) {
             this.auxX += 126;
         }
         if (this.auxX >= 126) {
             this.auxX -= 126;
         }
         if (this.auxY <= 0) {
             this.auxY += 108;
         }
         if (this.auxY >= 108) {
             this.auxY -= 108;
         }
         if (this.auxX2 <= 0) {
             this.auxX2 += 126;
         }
         if (this.auxX2 >= 126) {
             this.auxX2 -= 126;
         }
         if (this.auxY2 <= 0) {
             this.auxY2 += 108;
         }
         if (this.auxY2 >= 108) {
             this.auxY2 -= 108;
         }
         if (nextX <= 0) {
             nextX += 126;
         }
         if (nextX >= 126) {
             nextX -= 126;
         }
         if (nextY <= 0) {
             nextY += 108;
         }
         if (nextY >= 108) {
             nextY -= 108;
         }
         // Self collision walks back from the new head through the stored segment directions,
         // which are not yet shifted. It sets the death countdown when any visited cell equals the
         // cell one step beyond the new head.
         int headX = this.headX;
         int headY = this.headY;
         for (int l = this.snakeLength - 1; l > 0; --l) {
             switch (this.segments[l] & 0xF) {
                 case 2: {
                     headX += 6;
                     break;
                 }
                 case 1: {
                     headY += 6;
                     break;
                 }
                 case 8: {
                     headX -= 6;
                     break;
                 }
                 case 4: {
                     headY -= 6;
                     break;
                 }
             }
             if (headX <= 0) {
                 headX += 126;
             }
             if (headX >= 126) {
                 headX -= 126;
             }
             if (headY <= 0) {
                 headY += 108;
             }
             if (headY >= 108) {
                 headY -= 108;
             }
             if (headX == nextX && headY == nextY) {
                 this.deathTimer = 40;
                 break;
             }
         }
         // The wall check looks at the new head's cell. It is skipped on an empty non-campaign
         // board and while bonus 3 is active, which lets the snake cross walls.
         if (this.deathTimer == 0 && (this.currentLevel != -1 || this.campaignMode) && this.bonusType != 3) {
             final int col = this.headX / 6 % 21;
             final int row = this.headY / 6 % 18;
             if ((this.board[col + row * 21] & 0xF) > 0) {
                 this.deathTimer = 40;
             }
         }
         // On death the head steps back one cell, the segments stay unshifted, and the method
         // returns, so the body is never marked on the board in a death tick.
         if (this.deathTimer == 40) {
             // step back onto the last safe cell
             switch (nextDirection) {
                 case 2: {
                     this.headX += 6;
                     break;
                 }
                 case 1: {
                     this.headY += 6;
                     break;
                 }
                 case 8: {
                     this.headX -= 6;
                     break;
                 }
                 case 4: {
                     this.headY -= 6;
                     break;
                 }
             }
             if (this.headX <= 0) {
                 this.headX += 126;
             }
             if (this.headX >= 126) {
                 this.headX -= 126;
             }
             if (this.headY <= 0) {
                 this.headY += 108;
             }
             if (this.headY >= 108) {
                 this.headY -= 108;
             }
             this.snake.startSound(2);
             this.snake.vibrate(100, 500L);
             this.snake.playEffect(10);
             return;
         }
         // The new head byte gets turn bits by comparing its direction with the old head's
         // direction. Left after up is 0x40 and left after down is 0x20, and going straight copies
         // the old head's 0x60 bits.
         switch (nextDirection) {
             case 2: {
                 switch (this.segments[this.snakeLength - 1] & 0xF) {
                     case 1: {
                         nextDirection |= (byte)64;
                         break;
                     }
                     case 2: {
                         nextDirection |= (byte)(this.segments[this.snakeLength - 1] & 0x60);
                         break;
                     }
                     case 4: {
                         nextDirection |= (byte)32;
                         break;
                     }
                 }
                 break;
             }
             case 1: {
                 switch (this.segments[this.snakeLength - 1] & 0xF) {
                     case 1: {
                         nextDirection |= (byte)(this.segments[this.snakeLength - 1] & 0x60);
                         break;
                     }
                     case 2: {
                         nextDirection |= (byte)32;
                         break;
                     }
                     case 8: {
                         nextDirection |= (byte)64;
                         break;
                     }
                 }
                 break;
             }
             case 4: {
                 switch (this.segments[this.snakeLength - 1] & 0xF) {
                     case 4: {
                         nextDirection |= (byte)(this.segments[this.snakeLength - 1] & 0x60);
                         break;
                     }
                     case 8: {
                         nextDirection |= (byte)32;
                         break;
                     }
                     case 2: {
                         nextDirection |= (byte)64;
                         break;
                     }
                 }
                 break;
             }
             case 8: {
                 switch (this.segments[this.snakeLength - 1] & 0xF) {
                     case 4: {
                         nextDirection |= (byte)64;
                         break;
                     }
                     case 1: {
                         nextDirection |= (byte)32;
                         break;
                     }
                     case 8: {
                         nextDirection |= (byte)(this.segments[this.snakeLength - 1] & 0x60);
                         break;
                     }
                 }
                 break;
             }
         }
         // While bonus 6 runs, each move drops one extra tail segment, down to three segments.
         // bonusCounter, set to 3 by applyBonus, counts these moves, and a snake already at three
         // segments ends the bonus at once by forcing the counter to 1.
         if (this.campaignMode && this.bonusType == 6) {
             if (this.snakeLength > 3) {
                 for (int i = 0; i < this.snakeLength - 1; ++i) {
                     this.segments[i] = this.segments[i + 1];
                 }
                 --this.snakeLength;
             }
             else {
                 this.bonusCounter = 1;
             }
             if (--this.bonusCounter == 0) {
                 this.clearBonus();
                 this.bonusType = 15;
             }
         }
         // While bonus 7 runs, growth is forced on each move that was not already growing, three
         // times in all.
         if (this.campaignMode && this.bonusType == 7 && !this.growing) {
             this.growing = true;
             if (--this.bonusCounter == 0) {
                 this.clearBonus();
                 this.bonusType = 15;
             }
         }
         // Without growth, the new direction is appended at index snakeLength and every byte
         // shifts down by one, which drops the old tail. segments[snakeLength] keeps a copy of the
         // head.
         if (!this.growing) {
             this.segments[this.snakeLength] = nextDirection;
             for (int i = 0; i < this.snakeLength; ++i) {
                 this.segments[i] = this.segments[i + 1];
             }
         }
         else {
             // When growing, the old head is flagged 0x10 for its sprite and the new byte is
             // appended, so the length rises by one and the tail stays in place.
             this.segments[this.snakeLength - 1] |= 0x10;
             this.segments[this.snakeLength++] = nextDirection;
             this.growing = false;
         }
         // Only the direction nibble is kept, so later axis masks and switches compare plain
         // direction values.
         this.direction = (byte)(nextDirection & 0xF);
         // Eating the live ghost with the head, or with either boost cell, adds its remaining
         // timer to the score and grows the snake.
         if (this.ghostTimer > 0 && ((this.headX == this.ghostX && this.headY == this.ghostY) || (this.boostTimer > 0 && ((this.auxX == this.ghostX && this.auxY == this.ghostY) || (this.auxX2 == this.ghostX && this.auxY2 == this.ghostY))))) {
             this.score += this.ghostTimer;
             this.ghostTimer = 0;
             this.growing = true;
             this.snake.playEffect(12);
             this.ghostMarkDirty = true;
         }
     }
     // temporarily mark the cells covered by the snake on the board
     int headX2 = this.headX;
     int headY2 = this.headY;
     int seg = this.snakeLength - 1;
     // The marks make the board nonzero under the body, so pickFreeCell, placePattern, the pellet
     // sweep and ghost motion treat those cells as taken. No return lies between this loop and the
     // one that removes the marks at the end of tick.
     while (seg >= 0) {
         this.segmentCols[seg] = headX2 / 6;
         this.segmentRows[seg] = headY2 / 6;
         this.board[this.segmentCols[seg] + this.segmentRows[seg] * 21] |= 0x10;
         switch (this.segments[seg] & 0xF) {
             case 2: {
                 headX2 += 6;
                 break;
             }
             case 1: {
                 headY2 += 6;
                 break;
             }
             case 8: {
                 headX2 -= 6;
                 break;
             }
             case 4: {
                 headY2 -= 6;
                 break;
             }
         }
         if (headX2 <= 0) {
             headX2 += 126;
         }
         if (headX2 >= 126) {
             headX2 -= 126;
         }
         if (headY2 <= 0) {
             headY2 += 108;
         }
         if (headY2 >= 108) {
             headY2 -= 108;
         }
         --seg;
     }
     // The bonus-8 sweep uses bonusCounter as a board index. Starting at 1 from applyBonus, it
     // moves in steps of 2 and places one pellet per tick on the next cell whose byte is 0. For
     // example, from index 5 with walls at 5 and 7, the pellet goes to 9.
     if (this.bonusType == 8) {
         if (this.bonusCounter > 0 && this.bonusCounter < 378) {
             while (this.bonusCounter < 378 && this.board[this.bonusCounter] != 0) {
                 this.bonusCounter += 2;
             }
             if (this.bonusCounter < 378) {
                 this.board[this.bonusCounter] |= 0x20;
             }
         }
         else if (this.bonusCounter >= 378) {
             // Once the placing sweep passes the last cell, the removal sweep starts at -1.
             this.bonusCounter = -1;
         }
         else if (this.bonusCounter < 0 && this.bonusCounter > -378) {
             // The removal sweep clears any pellet left at -bonusCounter and moves 2 cells further
             // each tick. At -378 or below the bonus ends, the screen is fully redrawn and new
             // food is placed.
             if ((this.board[-this.bonusCounter] & 0x20) != 0x0) {
                 this.board[-this.bonusCounter] &= 0xFFFFFFDF;
             }
             this.bonusCounter -= 2;
             if (this.bonusCounter <= -378) {
                 this.clearBonus();
                 this.bonusType = 15;
                 this.fullRedraw = true;
                 this.pickFreeCell(this.segmentCols, this.segmentRows);
                 this.foodX = this.candidateX;
                 this.foodY = this.candidateY;
             }
         }
     }
     // Bonus 10 flicker. The low byte counts down every tick; at 0, inverted flips and the next
     // byte takes over. After a random low byte of 10 to 19, three counts of 2 follow, giving four
     // flips per cycle, and the cycle restarts when the value empties.
     if (this.campaignMode && this.bonusType == 10) {
         final int remaining = (this.effectState & 0xFF) - 1;
         if (remaining == 0) {
             this.inverted = !this.inverted;
             this.effectState >>= 8;
             this.fullRedraw = true;
         }
         else {
             this.effectState = (this.effectState & 0xFFFFFF00) + remaining;
         }
         if (this.effectState == 0) {
             // 33686016 is 0x02020200, so the reloaded value keeps the three counts of 2 and puts
             // 10 to 19 in the low byte.
             this.effectState = 33686016 + (10 + Math.abs(this.random.nextInt()) % 10);
         }
     }
     // Item checks run when itemTick wraps to 0. Bonus 1 and 2 set itemInterval to moveInterval,
     // so these checks keep pace with a faster or slower snake.
     if (this.itemTick == 0) {
         if (this.campaignMode) {
             for (int h = 0; h < this.hazards.length; ++h) {
                 // Touching a pickup with the head, or with a boost cell, ends the current bonus,
                 // makes the pickup's type the new bonus, and marks the slot 15 so paintFrame
                 // erases it.
                 if (this.hazards[h][0] != 0 && ((this.headX == this.hazards[h][2] && this.headY == this.hazards[h][3]) || (this.boostTimer > 0 && ((this.auxX == this.hazards[h][2] && this.auxY == this.hazards[h][3]) || (this.auxX2 == this.hazards[h][2] && this.auxY2 == this.hazards[h][3]))))) {
                     this.clearBonus();
                     this.bonusType = (byte)(this.hazards[h][0] & 0xFF);
                     this.hazards[h][0] = 15;
                     this.hazards[h][1] = 0;
                     this.applyBonus();
                 }
             }
             // Bonus types 1, 2, 3, 4 and 10 last for bonusCounter item ticks (25 to 74). Types 5
             // to 9 count their own events elsewhere. An ended bonus becomes 15 so the icon is
             // erased.
             if (this.bonusCounter > 0 && this.bonusType != 5 && this.bonusType != 6 && this.bonusType != 7 && this.bonusType != 8 && this.bonusType != 9 && --this.bonusCounter == 0) {
                 this.clearBonus();
                 this.bonusType = 15;
             }
         }
         // Each pellet under the head or either boost cell scores 1 point and is unmarked. Pellets
         // taken by a boost cell are also marked for erasing, because the head sprite does not
         // cover them.
         if (this.campaignMode && this.bonusType == 8) {
             final int col = this.headX / 6 % 21;
             final int row = this.headY / 6 % 18;
             if ((this.board[col + row * 21] & 0x20) != 0x0) {
                 ++this.score;
                 this.board[col + row * 21] &= 0xFFFFFFDF;
             }
             if (this.boostTimer > 0) {
                 final int auxCol = this.auxX / 6 % 21;
                 final int auxRow = this.auxY / 6 % 18;
                 if ((this.board[auxCol + auxRow * 21] & 0x20) != 0x0) {
                     ++this.score;
                     this.board[auxCol + auxRow * 21] &= 0xFFFFFFDF;
                     this.markDirty = true;
                     this.markX = (byte)this.auxX;
                     this.markY = (byte)this.auxY;
                 }
                 final int aux2Col = this.auxX2 / 6 % 21;
                 final int aux2Row = this.auxY2 / 6 % 18;
                 if ((this.board[aux2Col + aux2Row * 21] & 0x20) != 0x0) {
                     ++this.score;
                     this.board[aux2Col + aux2Row * 21] &= 0xFFFFFFDF;
                     this.markDirty = true;
                     this.markX = (byte)this.auxX2;
                     this.markY = (byte)this.auxY2;
                 }
             }
         }
         // Eating food marks its cell for erasing, grows the snake and plays effect 12. Food is
         // ignored during bonus 8, whose pellets replace it.
         if (this.bonusType != 8 && ((this.headX == this.foodX && this.headY == this.foodY) || (this.boostTimer > 0 && ((this.auxX == this.foodX && this.auxY == this.foodY) || (this.auxX2 == this.foodX && this.auxY2 == this.foodY))))) {
             this.markDirty = true;
             this.markX = (byte)this.foodX;
             this.markY = (byte)this.foodY;
             this.growing = true;
             this.snake.playEffect(12);
             if (this.demoMode) {
                 // In demos the score doubles as the index of the next target triple. With the
                 // first demo's targets, eating the food at (72, 12) gives score 1 and moves the
                 // food to (66, 30), then to (60, 48). A triple with a nonzero type first spawns a
                 // ghost at its cell and skips one more triple.
                 ++this.score;
                 if (this.demoTargetRow[this.score * 3 + 2] != 0) {
                     this.ghostTimer = 100;
                     this.ghostX = 6 * this.demoTargetRow[this.score * 3 + 0];
                     this.ghostY = 6 * this.demoTargetRow[this.score * 3 + 1];
                     this.ghostType = this.demoTargetRow[this.score * 3 + 2];
                     if (this.ghostType == 8) {
                         this.ghostType = 1 + Math.abs(this.random.nextInt()) % 7;
                     }
                     ++this.score;
                 }
                 this.foodX = 6 * this.demoTargetRow[this.score * 3 + 0];
                 this.foodY = 6 * this.demoTargetRow[this.score * 3 + 1];
             }
             else {
                 // Normal scoring adds pointMultiplier per food, and under bonus 9 each food eaten
                 // counts down the bonus and restarts the relocation timer.
                 this.score += this.pointMultiplier;
                 if (this.campaignMode && this.bonusType == 9) {
                     if (--this.bonusCounter == 0) {
                         this.clearBonus();
                         this.bonusType = 15;
                     }
                     // The timer is (15 to 29) times ((8 - speed) >> 1) + 1, so speed 4 gives 45
                     // to 87 half animation cycles.
                     this.speedTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.snake.speed >> 1) + 1);
                 }
                 this.pickFreeCell(this.segmentCols, this.segmentRows);
                 this.foodX = this.candidateX;
                 this.foodY = this.candidateY;
                 // When no ghost is alive and bonus 9 is not running, a ghost appears when bit 2
                 // of a random int is clear. It gets a life of 25 to 74, or 24 more under bonus 5,
                 // whose three ghosts count down the bonus.
                 if (this.ghostTimer <= 0 && this.bonusType != 9 && (this.random.nextInt() & 0x4) == 0x0) {
                     this.ghostTimer = 25 + Math.abs(this.random.nextInt()) % 50;
                     if (this.bonusType == 5) {
                         this.ghostTimer += 24;
                         if (--this.bonusCounter == 0) {
                             this.clearBonus();
                             this.bonusType = 15;
                         }
                     }
                     this.ghostType = 1 + Math.abs(this.random.nextInt()) % 7;
                     this.pickFreeCell(this.segmentCols, this.segmentRows);
                     this.ghostX = this.candidateX;
                     this.ghostY = this.candidateY;
                     // A random value from 0 to 3 maps to the direction bits 1, 2, 4 and 8.
                     this.ghostDir = (byte)(Math.abs(this.random.nextInt()) % 4);
                     if (this.ghostDir == 0) {
                         this.ghostDir = 1;
                     }
                     else if (this.ghostDir == 1) {
                         this.ghostDir = 2;
                     }
                     else if (this.ghostDir == 2) {
                         this.ghostDir = 4;
                     }
                     else if (this.ghostDir == 3) {
                         this.ghostDir = 8;
                     }
                     this.ghostFrame = 0;
                     if (this.ghostType != 2 && this.ghostType != 1) {
                         this.snake.startSound(9);
                     }
                 }
                 // In campaign mode, each empty pickup slot is filled when a random int's low four
                 // bits are all set. The new pickup has a lifetime of 25 to 74 and a type from 1
                 // to 10.
                 if (this.campaignMode) {
                     for (int h = 0; h < this.hazards.length; ++h) {
                         if (this.hazards[h][0] == 0 && (this.random.nextInt() & 0xF) == 0xF) {
                             this.hazards[h][1] = 25 + Math.abs(this.random.nextInt()) % 50;
                             this.hazards[h][0] = 1 + Math.abs(this.random.nextInt()) % 10;
                             // pickFreeCell is repeated until the cell differs from every other
                             // slot's stored coordinates, including slots that are currently
                             // empty.
                             while (true) {
                                 this.pickFreeCell(this.segmentCols, this.segmentRows);
                                 boolean occupied = false;
                                 for (int other = 0; other < this.hazards.length; ++other) {
                                     if (other != h && this.hazards[other][2] == this.candidateX && this.hazards[other][3] == this.candidateY) {
                                         occupied = true;
                                         break;
                                     }
                                 }
                                 if (!occupied) {
                                     this.hazards[h][2] = this.candidateX;
                                     this.hazards[h][3] = this.candidateY;
                                     this.snake.startSound(11);
                                     break;
                                 }
                             }
                         }
                     }
                 }
             }
         }
     }
     // Moving ghosts (types 3 to 7) in campaign mode take one wrapped step per ghost tick, unless
     // the target cell holds a wall, snake mark or pellet, the food, the exit or an active pickup.
     if (this.ghostTick == 0 && this.campaignMode && this.ghostTimer > 0 && this.ghostType != 0 && this.ghostType != 1 && this.ghostType != 2) {
         int newGhostX = this.ghostX;
         int newGhostY = this.ghostY;
         switch (this.ghostDir) {
             case 2: {
                 newGhostX -= 6;
                 break;
             }
             case 1: {
                 newGhostY -= 6;
                 break;
             }
             case 8: {
                 newGhostX += 6;
                 break;
             }
             case 4: {
                 newGhostY += 6;
                 break;
             }
         }
         if (newGhostX <= 0) {
             newGhostX += 126;
         }
         if (newGhostX >= 126) {
             newGhostX -= 126;
         }
         if (newGhostY <= 0) {
             newGhostY += 108;
         }
         if (newGhostY >= 108) {
             newGhostY -= 108;
         }
         if (this.deathTimer == 0) {
             boolean blocked = false;
             final int col = newGhostX / 6 % 21;
             final int row = newGhostY / 6 % 18;
             // The board test is done while the body marks are in place, so a ghost cannot step
             // onto the snake.
             if (this.board != null && this.board[col + row * 21] != 0) {
                 blocked = true;
             }
             if (!blocked && newGhostX == this.foodX && newGhostY == this.foodY) {
                 blocked = true;
             }
             if (!blocked && newGhostX == this.exitX && newGhostY == this.exitY) {
                 blocked = true;
             }
             if (!blocked) {
                 for (int h = 0; h < this.hazards.length; ++h) {
                     if (this.hazards[h][0] != 0 && this.hazards[h][2] == newGhostX && this.hazards[h][3] == newGhostY) {
                         blocked = true;
                     }
                 }
             }
             // A blocked ghost shifts its direction bit left by 2 and wraps it. 1 becomes 4, 4
             // becomes 16 and then 1, 2 becomes 8, and 8 becomes 32 and then 2, so the ghost
             // reverses.
             if (blocked) {
                 // turn to the next direction bit
                 this.ghostDir <<= 2;
                 if (this.ghostDir > 8) {
                     this.ghostDir >>= 4;
                 }
             }
             else {
                 this.prevGhostX = this.ghostX;
                 this.prevGhostY = this.ghostY;
                 this.ghostX = newGhostX;
                 this.ghostY = newGhostY;
             }
             // Ghost types 3 to 6 cycle through two animation frames and type 7 through four; the
             // frame advances even when the ghost was blocked.
             if (this.ghostType == 4 || this.ghostType == 5 || this.ghostType == 6 || this.ghostType == 3) {
                 this.ghostFrame = (this.ghostFrame + 1) % 2;
             }
             else if (this.ghostType == 7) {
                 this.ghostFrame = (this.ghostFrame + 1) % 4;
             }
         }
     }
     // Under bonus 9, the food jumps to a new free cell whenever speedTimer runs out on an even
     // animTick, and the old cell is marked for erasing.
     if (this.campaignMode && this.bonusType == 9 && this.speedTimer > 0 && this.animTick % 2 == 0 && --this.speedTimer == 0) {
         this.markX = (byte)this.foodX;
         this.markY = (byte)this.foodY;
         this.markDirty = true;
         this.pickFreeCell(this.segmentCols, this.segmentRows);
         this.foodX = this.candidateX;
         this.foodY = this.candidateY;
         this.speedTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.snake.speed >> 1) + 1);
     }
     // An exit appears once the score passes levelStartScore + speed*10 + levelIndex*20; for
     // example, speed 4 and levelIndex 2 need more than 80 points over the level's start. Reaching
     // the exit sets moveInterval to 1 so the drain runs on every tick.
     if (this.campaignMode && this.animTick == 0) {
         if (this.bonusType != 8 && this.exitState == 0 && this.score > this.levelStartScore + this.snake.speed * 10 + this.levelIndex * 20) {
             this.exitState = 1;
             this.pickFreeCell(this.segmentCols, this.segmentRows);
             this.exitX = this.candidateX;
             this.exitY = this.candidateY;
         }
         if (this.exitState == 1 && this.headX == this.exitX && this.headY == this.exitY) {
             this.exitState = 2;
             this.moveInterval = 1;
             this.clearBonus();
         }
     }
     // Removes the 0x10 body marks set earlier in tick, leaving only walls and pellets on the
     // board.
     int segIndex = this.snakeLength - 1;
     while (segIndex >= 0) {
         this.board[this.segmentCols[segIndex] + this.segmentRows[segIndex] * 21] &= 0xFFFFFFEF;
         --segIndex;
     }
 }

 /**
  * Tries up to 5 random spots for one of the nine 3x3 patterns. A spot is rejected when its
  * top-left cell or any wall cell of the pattern meets a wall, snake mark, pellet, the food, the
  * exit or an active pickup. It returns true when no spot was found, and in that case nothing is
  * stamped.
  */
 boolean placePattern() {
     int attempts = 0;
     int pattern = 0;
     boolean blocked = false;
     int col = 0;
     int row = 0;
     if (!this.demoMode) {
         while (true) {
             blocked = false;
             pattern = Math.abs(this.random.nextInt()) % 9;
             col = Math.abs(this.random.nextInt()) % 21;
             row = Math.abs(this.random.nextInt()) % 18;
             // Column 2 to 17 and row 2 to 14 keep the whole 3x3 block inside the 21 by 18 board
             // with a margin.
             if (col < 2 || row < 2 || col > 17 || row > 14) {
                 blocked = true;
             }
             // The top-left cell must be empty even when the pattern leaves it blank.
             if (!blocked && col < 21 && row < 18 && this.board[col + row * 21] != 0) {
                 blocked = true;
             }
             for (int i = 0; i < 3; ++i) {
                 if (blocked) {
                     break;
                 }
                 for (int j = 0; j < 3; ++j) {
                     if (this.spawnPatterns[pattern][j + i * 3] != 0) {
                         if ((col + j) * 6 == this.foodX && (row + i) * 6 == this.foodY) {
                             blocked = true;
                             break;
                         }
                         if ((col + j) * 6 == this.exitX && (row + i) * 6 == this.exitY) {
                             blocked = true;
                             break;
                         }
                         for (int k = 0; k < this.hazards.length; ++k) {
                             if (this.hazards[k][0] != 0 && this.hazards[k][2] == (col + j) * 6 && this.hazards[k][3] == (row + i) * 6) {
                                 blocked = true;
                                 break;
                             }
                         }
                         if (this.board[col + j + (row + i) * 21] != 0) {
                             blocked = true;
                             break;
                         }
                     }
                 }
             }
             // Short-circuit evaluation increments attempts only after a failed try, so attempts
             // stays below 5 exactly when a spot was found.
             if (!blocked || ++attempts >= 5) {
                 break;
             }
         }
     }
     else {
         // Demos always stamp a random pattern at cell (4, 12) without checks.
         pattern = Math.abs(this.random.nextInt()) % 9;
         col = 4;
         row = 12;
     }
     // The pattern overwrites all nine cells, including its blank ones, and the wall layer is
     // re-rendered so the new walls show.
     if (attempts < 5) {
         this.patternX = (byte)col;
         this.patternY = (byte)row;
         for (int l = 0; l < 3; ++l) {
             for (int j = 0; j < 3; ++j) {
                 this.board[col + j + (row + l) * 21] = this.spawnPatterns[pattern][j + l * 3];
             }
         }
         this.renderBoard();
         this.fullRedraw = true;
     }
     return blocked;
 }

 /**
  * Starts the bonus in bonusType after a pickup. It saves moveInterval, gives bonusCounter a
  * default of 25 to 74 item ticks, and applies the type's effect; some types replace the counter
  * with an event count.
  */
 void applyBonus() {
     this.savedMoveInterval = this.moveInterval;
     this.bonusCounter = 25 + Math.abs(this.random.nextInt()) % 50;
     if (this.bonusType != 8) {
         this.snake.startSound(4);
     }
     switch (this.bonusType) {
         // Bonus 4 stamps a wall pattern and keeps type 4 on success. If no spot is found, it
         // becomes bonus 1 and falls through to the speed-up.
         case 4: {
             if (!this.placePattern()) {
                 this.snake.playEffect(3);
                 break;
             }
             this.bonusType = 1;
             // falls through to case 1
         }
         // Bonus 1 speeds the snake up by 2 ticks per move, with a minimum of 1.
         case 1: {
             this.snake.playEffect(0);
             this.moveInterval -= 2;
             if (this.moveInterval < 1) {
                 this.moveInterval = 1;
             }
             this.itemInterval = this.moveInterval;
             if (!this.demoMode) {
                 // The vibration argument is bonusCounter * 66 * moveInterval; for example, 40
                 // item ticks at moveInterval 3 give 7920.
                 this.snake.vibrate(100, this.bonusCounter * (66 * this.moveInterval));
                 break;
             }
             break;
         }
         // Bonus 2 slows the snake down by 2 ticks per move, with a maximum of 10.
         case 2: {
             this.snake.playEffect(1);
             this.moveInterval += 2;
             if (this.moveInterval > 10) {
                 this.moveInterval = 10;
             }
             this.itemInterval = this.moveInterval;
             break;
         }
         // Bonus 3 only plays its effect here; tick skips the wall check while it is active.
         case 3: {
             this.snake.playEffect(2);
             break;
         }
         // Bonuses 5, 6 and 7 last for three events each: three ghost spawns, three shrinking
         // moves and three growing moves.
         case 5: {
             this.snake.playEffect(7);
             this.bonusCounter = 3;
             break;
         }
         case 6: {
             this.snake.playEffect(4);
             this.bonusCounter = 3;
             break;
         }
         case 7: {
             this.snake.playEffect(5);
             this.bonusCounter = 3;
             break;
         }
         // Bonus 8 removes the ghost, every pickup and the food, starts the pellet sweep at index
         // 1 and forces a full redraw.
         case 8: {
             this.snake.playEffect(8);
             this.snake.startSound(13);
             this.bonusCounter = 1;
             this.ghostTimer = 0;
             this.ghostMarkDirty = true;
             for (int i = 0; i < this.hazards.length; ++i) {
                 this.hazards[i][0] = 15;
                 this.hazards[i][1] = 0;
             }
             this.foodX = (this.foodY = -1);
             this.fullRedraw = true;
             break;
         }
         // Bonus 9 starts the food-relocation timer and lasts for five foods eaten.
         case 9: {
             this.snake.playEffect(6);
             this.speedTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.snake.speed >> 1) + 1);
             this.bonusCounter = 5;
             break;
         }
         // Bonus 10 starts inverted, with a countdown of 10 to 19 ticks before the first flip.
         case 10: {
             this.snake.playEffect(9);
             this.inverted = true;
             this.effectState = 33686016 + (10 + Math.abs(this.random.nextInt()) % 10);
             this.fullRedraw = true;
             break;
         }
     }
 }

 /**
  * Undoes the lasting effects of the bonus in bonusType. The speed bonuses restore moveInterval
  * and the item pace, and a stamped pattern is replaced by the level tiles or emptied and redrawn.
  * Inversion is turned off for types 4 and 10. Callers set bonusType afterwards.
  */
 void clearBonus() {
     switch (this.bonusType) {
         case 1: {
             this.snake.stopVibrate();
             this.moveInterval = this.savedMoveInterval;
             this.itemInterval = this.moveInterval;
             break;
         }
         case 2: {
             this.moveInterval = this.savedMoveInterval;
             this.itemInterval = this.moveInterval;
             break;
         }
         // Restores the 3x3 block at patternX and patternY from the current layout, or empties it
         // on a board with no layout.
         case 4: {
             for (int i = 0; i < 3; ++i) {
                 for (int j = 0; j < 3; ++j) {
                     this.board[this.patternX + j + (this.patternY + i) * 21] = ((this.currentLevel != -1) ? SnakeGame.levelTiles[this.currentLevel][this.patternX + j + (this.patternY + i) * 21] : 0);
                 }
             }
             this.renderBoard();
             this.fullRedraw = true;
             this.inverted = false;
             break;
         }
         case 10: {
             this.fullRedraw = true;
             this.inverted = false;
             break;
         }
     }
     this.snake.startSound(0);
 }

 /**
  * Picks a cell at least two cells from the top and left edges that is free of food, the ghost,
  * the exit, active pickups and any nonzero board byte, and that shares neither column nor row
  * with the previous pick. The result goes to candidateX and candidateY in pixels. The parameters
  * are not read.
  */
 public void pickFreeCell(final int[] cols, final int[] rows) {
     int attempts = 0;
     int blocked;
     int col;
     int row;
     do {
         blocked = 0;
         // Random tries use columns 2 to 18 and rows 2 to 15; for example, column 5 and row 3 give
         // the cell (30, 18).
         col = Math.abs(this.random.nextInt()) % 17 + 2;
         row = Math.abs(this.random.nextInt()) % 14 + 2;
         // Rejecting the previous pick's column or row spreads consecutive picks, such as food and
         // ghost, apart.
         if (col == this.candidateX / 6 || row == this.candidateY / 6) {
             blocked = 1;
         }
         if (col * 6 == this.foodX && row * 6 == this.foodY) {
             blocked = 1;
         }
         if (col * 6 == this.ghostX && row * 6 == this.ghostY) {
             blocked = 1;
         }
         if (this.campaignMode) {
             if (col * 6 == this.exitX && row * 6 == this.exitY) {
                 blocked = 1;
             }
             for (int i = 0; i < this.hazards.length; ++i) {
                 if (this.hazards[i][0] != 0 && this.hazards[i][2] == col * 6 && this.hazards[i][3] == row * 6) {
                     blocked = 1;
                     break;
                 }
             }
         }
         if (col < 21 && row < 18 && this.board[col + row * 21] != 0) {
             blocked = 1;
         }
         ++attempts;
     } while (blocked == 1 && attempts < 8);
     // After 8 tries the scan runs through columns 2 to 17 and rows 2 to 14 in row order and takes
     // the first cell that passes.
     if (attempts >= 8) {
         // random tries failed, scan the board row by row
         col = 2;
         row = 2;
         attempts = 0;
         do {
             blocked = 0;
             if (col == this.candidateX / 6 || row == this.candidateY / 6) {
                 blocked = 1;
             }
             if (col * 6 == this.foodX && row * 6 == this.foodY) {
                 blocked = 1;
             }
             if (col * 6 == this.ghostX && row * 6 == this.ghostY) {
                 blocked = 1;
             }
             if (this.campaignMode) {
                 if (col * 6 == this.exitX && row * 6 == this.exitY) {
                     blocked = 1;
                 }
                 for (int j = 0; j < this.hazards.length; ++j) {
                     if (this.hazards[j][0] != 0 && this.hazards[j][2] == col * 6 && this.hazards[j][3] == row * 6) {
                         blocked = 1;
                         break;
                     }
                 }
             }
             if (col < 21 && row < 18 && this.board[col + row * 21] != 0) {
                 blocked = 1;
             }
             ++attempts;
             // When the scan passes row 14, it settles on cell (17, 14) whatever lies there.
             if (blocked == 1 && ++col > 17) {
                 col = 2;
                 ++row;
                 if (row > 14) {
                     col = 17;
                     row = 14;
                     blocked = 0;
                 }
             }
         } while (blocked == 1);
     }
     // Cells are at most 20 and 17, so the pixel values of up to 120 fit in a byte.
     this.candidateX = (byte)(col * 6);
     this.candidateY = (byte)(row * 6);
 }

 /**
  * Writes the session as one record in the "SNAKE" store in a fixed field order that loadGame
  * reads back in the same order. Demos are never saved, and any failure closes the store and
  * leaves it as it is.
  */
 public void saveGame() {
     if (this.demoMode) {
         return;
     }
     RecordStore open = null;
     try {
         try {
             // Deleting the store first means the new record is the first in a fresh store and
             // gets record id 1, the id loadGame reads.
             RecordStore.deleteRecordStore("SNAKE");
         }
         catch (Exception ex) {}
         open = RecordStore.openRecordStore("SNAKE", true);
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         dataOutputStream.writeInt(this.score);
         dataOutputStream.writeInt(this.currentLevel);
         dataOutputStream.writeInt(this.headX);
         dataOutputStream.writeInt(this.headY);
         dataOutputStream.writeInt(this.direction);
         dataOutputStream.writeInt(this.snakeLength);
         // Only the live segment bytes are written, and loadGame reads snakeLength bytes back.
         dataOutputStream.write(this.segments, 0, this.snakeLength);
         dataOutputStream.writeInt(this.foodX);
         dataOutputStream.writeInt(this.foodY);
         dataOutputStream.writeInt(this.speedTimer);
         dataOutputStream.writeInt(this.ghostTimer);
         dataOutputStream.writeInt(this.ghostType);
         dataOutputStream.writeInt(this.ghostX);
         dataOutputStream.writeInt(this.ghostY);
         dataOutputStream.writeInt(this.deathTimer);
         dataOutputStream.writeInt(this.pointMultiplier);
         dataOutputStream.writeInt(this.moveInterval);
         dataOutputStream.writeInt(this.animInterval);
         dataOutputStream.writeInt(this.ghostInterval);
         dataOutputStream.writeInt(this.savedMoveInterval);
         dataOutputStream.writeInt(this.itemInterval);
         dataOutputStream.writeInt(this.campaignMode ? 1 : 0);
         dataOutputStream.writeInt(this.levelIndex);
         dataOutputStream.writeInt(this.regionX);
         dataOutputStream.writeInt(this.regionY);
         dataOutputStream.writeInt(this.regionWidth);
         dataOutputStream.writeInt(this.regionHeight);
         dataOutputStream.writeInt(this.boostTimer);
         dataOutputStream.writeInt(this.auxX);
         dataOutputStream.writeInt(this.auxX2);
         dataOutputStream.writeInt(this.auxY);
         dataOutputStream.writeInt(this.auxY2);
         dataOutputStream.writeInt(this.rotation);
         dataOutputStream.writeInt(this.spriteDirty ? 1 : 0);
         dataOutputStream.writeInt(this.spriteOffsetX);
         dataOutputStream.writeInt(this.spriteOffsetY);
         dataOutputStream.writeInt(this.markDirty ? 1 : 0);
         dataOutputStream.writeInt(this.markX);
         dataOutputStream.writeInt(this.markY);
         dataOutputStream.writeInt(this.patternX);
         dataOutputStream.writeInt(this.patternY);
         dataOutputStream.writeInt(this.inverted ? 1 : 0);
         dataOutputStream.writeInt(this.effectState);
         dataOutputStream.writeInt(this.exitX);
         dataOutputStream.writeInt(this.exitY);
         dataOutputStream.writeInt(this.exitState);
         dataOutputStream.writeInt(this.ghostDir);
         dataOutputStream.writeInt(this.prevGhostX);
         dataOutputStream.writeInt(this.prevGhostY);
         dataOutputStream.writeInt(this.ghostFrame);
         dataOutputStream.writeInt(this.levelStartScore);
         dataOutputStream.writeInt(this.bonusType);
         dataOutputStream.writeInt(this.bonusCounter);
         for (int i = 0; i < 4; ++i) {
             for (int j = 0; j < 4; ++j) {
                 dataOutputStream.writeInt(this.hazards[i][j]);
             }
         }
         // The full board of 378 bytes is saved, including stamped patterns and pellets, so a
         // resumed game keeps them.
         dataOutputStream.write(this.board);
         dataOutputStream.close();
         byteArrayOutputStream.close();
         final byte[] byteArray = byteArrayOutputStream.toByteArray();
         open.addRecord(byteArray, 0, byteArray.length);
         open.closeRecordStore();
     }
     catch (Exception ex2) {
         // On failure the store is closed if it was opened; the exception is not reported.
         if (open != null) {
             try {
                 open.closeRecordStore();
             }
             catch (Exception ex3) {}
         }
     }
 }

 /**
  * Restores the fields from record 1 of "SNAKE" in the order saveGame wrote them, narrowing the
  * byte fields again. It returns false when the store or record is missing or the data runs short,
  * and the constructor then starts a fresh game.
  */
 public boolean loadGame() {
     try {
         // Opening without create throws when no game was saved, which ends up in the catch.
         final RecordStore open = RecordStore.openRecordStore("SNAKE", false);
         final byte[] record;
         try {
             // The store is closed whether or not the read succeeds.
             record = open.getRecord(1);
         }
         finally {
             open.closeRecordStore();
         }
         final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
         final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         this.score = dataInputStream.readInt();
         this.currentLevel = dataInputStream.readInt();
         // Coordinates saved as ints are narrowed back to bytes; their values of up to 126 fit.
         this.headX = (byte)dataInputStream.readInt();
         this.headY = (byte)dataInputStream.readInt();
         this.direction = (byte)dataInputStream.readInt();
         this.snakeLength = dataInputStream.readInt();
         dataInputStream.read(this.segments, 0, this.snakeLength);
         this.foodX = dataInputStream.readInt();
         this.foodY = dataInputStream.readInt();
         this.speedTimer = dataInputStream.readInt();
         this.ghostTimer = dataInputStream.readInt();
         this.ghostType = dataInputStream.readInt();
         this.ghostX = dataInputStream.readInt();
         this.ghostY = dataInputStream.readInt();
         this.deathTimer = dataInputStream.readInt();
         this.pointMultiplier = dataInputStream.readInt();
         this.moveInterval = dataInputStream.readInt();
         this.animInterval = dataInputStream.readInt();
         this.ghostInterval = dataInputStream.readInt();
         this.savedMoveInterval = dataInputStream.readInt();
         this.itemInterval = dataInputStream.readInt();
         this.campaignMode = (dataInputStream.readInt() == 1);
         this.levelIndex = dataInputStream.readInt();
         this.regionX = dataInputStream.readInt();
         this.regionY = dataInputStream.readInt();
         this.regionWidth = dataInputStream.readInt();
         this.regionHeight = dataInputStream.readInt();
         this.boostTimer = (byte)dataInputStream.readInt();
         this.auxX = dataInputStream.readInt();
         this.auxX2 = dataInputStream.readInt();
         this.auxY = dataInputStream.readInt();
         this.auxY2 = dataInputStream.readInt();
         this.rotation = dataInputStream.readInt();
         this.spriteDirty = (dataInputStream.readInt() == 1);
         this.spriteOffsetX = (byte)dataInputStream.readInt();
         this.spriteOffsetY = (byte)dataInputStream.readInt();
         this.markDirty = (dataInputStream.readInt() == 1);
         this.markX = (byte)dataInputStream.readInt();
         this.markY = (byte)dataInputStream.readInt();
         this.patternX = (byte)dataInputStream.readInt();
         this.patternY = (byte)dataInputStream.readInt();
         this.inverted = (dataInputStream.readInt() == 1);
         this.effectState = dataInputStream.readInt();
         this.exitX = (byte)dataInputStream.readInt();
         this.exitY = (byte)dataInputStream.readInt();
         this.exitState = (byte)dataInputStream.readInt();
         this.ghostDir = (byte)dataInputStream.readInt();
         this.prevGhostX = dataInputStream.readInt();
         this.prevGhostY = dataInputStream.readInt();
         this.ghostFrame = dataInputStream.readInt();
         this.levelStartScore = dataInputStream.readInt();
         this.bonusType = (byte)dataInputStream.readInt();
         this.bonusCounter = dataInputStream.readInt();
         for (int i = 0; i < 4; ++i) {
             for (int j = 0; j < 4; ++j) {
                 this.hazards[i][j] = dataInputStream.readInt();
             }
         }
         // The saved board replaces the layout copy, which is why the constructor skips filling
         // the board when loading succeeds.
         dataInputStream.read(this.board);
         dataInputStream.close();
         byteArrayInputStream.close();
         return true;
     }
     catch (Exception ex) {
         return false;
     }
 }
}
