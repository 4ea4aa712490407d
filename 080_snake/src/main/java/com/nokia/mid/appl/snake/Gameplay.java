/*
 * Runs one round of a grid-based snake game on a 126 by 138 pixel field of 6-pixel cells that
 * wraps at every edge, with a status bar drawn below it. Each call to update advances one tick: it
 * reads keys, moves the snake, and runs items, timers and collisions. paint then draws the result,
 * mostly by repairing small dirty areas against a background image that drawBackground renders
 * from grid. Both methods share the fields: body holds one direction byte per segment from tail
 * (index 0) to head, grid holds walls and short-lived marks for 21 by 23 cells, and enemies holds
 * up to four pick-ups. Negative levels run scripted demos from demoTimings and demoItems, saveGame
 * and loadGame keep the fields in one record store record, and loadLevels must have filled
 * levelMaps before any level with a map is built.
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

public class Gameplay {
	// each body byte: low nibble is the direction (1 up, 2 left, 4 down, 8 right),
	// 0x10 marks a fed segment, 0x60 holds the turn bits
	private byte[] body;
	/**
	 * Number of live entries in body; the head is body[length - 1]. It starts at 6 (10 in demo
	 * -3), grows by one per eaten item, and shrinks from the tail under item 6 and while the snake
	 * enters the exit.
	 */
	private int length;
	/**
	 * moveTick, enemyTick, frame and itemTick each count modulo their interval field in update;
	 * their action runs only on the tick the counter returns to 0, so a larger interval means a
	 * slower action.
	 */
	private int moveTick;
	private int enemyTick;
	private int frame;
	private int itemTick;
	Random random;
	/**
	 * Six maps of 483 bytes (21 by 23 cells) read by loadLevels; the constructor, nextLevel and
	 * endItem copy from the entry chosen by levelIndex.
	 */
	static byte levelMaps[][] = null;

	/**
	 * Pixels saved by paint from under the head's dirty rectangle, 24 pixels per row, and written
	 * back on the next partial repaint before the head is drawn again. Being static, all instances
	 * share it.
	 */
	static private short[] pixelBuffer = new short[24 * 24];
	/**
	 * Dirty rectangle in screen pixels around the head from the last paint; a dirtyX of -1, as the
	 * constructor sets it, means there is nothing to restore.
	 */
	private int dirtyX;
	private int dirtyY;
	private int dirtyWidth;
	private int dirtyHeight;
	/**
	 * Column and row of each segment, filled while update marks the snake's grid cells with 0x10
	 * and read again at the end of update to clear exactly those marks.
	 */
	int cellX[] = new int[32 * 16];
	int cellY[] = new int[32 * 16];

	public int score;
	public int tickDivider = 1;
	/**
	 * Direction bits collected from keys between moves: 1, 2, 4 and 8 for absolute directions,
	 * 0x20 or 0x40 for relative turns. update consumes it on the next move tick.
	 */
	public byte pendingInput;
	/**
	 * Direction requested for the current move, taken from input, the demo script or the current
	 * heading; the key demo in paint shows the key name for it.
	 */
	public byte command;
	/**
	 * Current heading as one bit of 1, 2, 4 or 8. It starts as 40, which is heading 8 plus the
	 * 0x20 bit, and update masks it to the low nibble after the first move.
	 */
	public byte direction;
	/**
	 * Turbo state: -1 requests turbo, and the next move turns that into 1; each later move tick
	 * decrements it. While it is positive, eating and pick-ups also reach the cells held in
	 * bodyX1/bodyY1 and bodyX2/bodyY2, and paint draws paletteI near the head.
	 */
	public byte turboTicks;
	/**
	 * Pixel positions one and two cells ahead of the head, wrapped like the head. update sets both
	 * on each move, and paint sets bodyX1/bodyY1 again from the cell in front of the drawn head.
	 */
	public int bodyX1;
	public int bodyX2;
	public int bodyY1;
	public int bodyY2;
	/**
	 * Rotation of the turbo image in paint; its position drawX/drawY is bodyX1/bodyY1 plus
	 * offsetX/offsetY.
	 */
	public int angle;
	public int drawX;
	public int drawY;
	/**
	 * Set in paint when the cell ahead wraps during turbo; the next partial paint then erases the
	 * area at drawX/drawY.
	 */
	public boolean redrawHead;
	public byte offsetX;
	public byte offsetY;
	/**
	 * Makes the next partial paint erase an eaten item or pellet at eatX/eatY.
	 */
	public boolean redrawItem;
	public int eatX;
	public int eatY;
	public byte lastDirection;
	/**
	 * Head position in pixels. It moves in steps of 6 and wraps so it stays in 0..120 and 0..132,
	 * so its grid cell is headX / 6 and headY / 6.
	 */
	public int headX;
	public int headY;
	public int startX;
	public int startY;
	/**
	 * Tail position found by paint while walking the body, with neckX/neckY for segment 1. The
	 * next partial paint restores the background over both cells before drawing, since both change
	 * on each move.
	 */
	public int tailX;
	public int tailY;
	public int neckX;
	public int neckY;
	/**
	 * Origin cell of the obstacle placed by item 4, kept so endItem can restore that 3 by 3 area.
	 */
	public int obstacleX;
	public int obstacleY;
	/**
	 * In bonus mode with invert set, paint and drawMarker fill with color 0 instead of copying the
	 * background image; item 10 toggles it.
	 */
	public boolean invert;
	/**
	 * Countdown for item 10. The low byte counts update calls down; when it reaches zero, invert
	 * flips and the value shifts right by 8, so the next byte starts counting. When the whole
	 * value becomes 0, a new value is chosen.
	 */
	public int flashState;
	/**
	 * Level index meaning no map: grid stays empty, and drawBackground skips tiles unless
	 * bonusMode is set.
	 */
	public static byte NO_MAP = -1;
	/**
	 * Any nonzero value turns on bonusMode when the constructor runs.
	 */
	public static byte cheatFlag = 0;
	/**
	 * Enables pick-ups, creature movement, turbo, the exit and level progression; without it a
	 * fresh game keeps levelIndex at NO_MAP.
	 */
	public boolean bonusMode;
	/**
	 * Level count in bonus mode. nextLevel increments it and picks the map from levelOrder, and
	 * the exit threshold grows by 20 per level.
	 */
	private int level;
	/**
	 * Exit position in pixels, chosen by pickSpawn when the exit appears.
	 */
	private int bonusX;
	private int bonusY;
	/**
	 * 0 means no exit; 1 means the exit is shown at bonusX/bonusY; 2 means the snake has entered
	 * it, moves every tick and loses a tail segment per move until nextLevel runs.
	 */
	private byte bonusState;
	/**
	 * Score at the start of the level; the exit appears once score passes scoreBase plus 10 per
	 * difficulty step plus 20 per level.
	 */
	private int scoreBase;
	/**
	 * Result of pickSpawn in pixels. It also holds the previous result, whose row and column the
	 * next random pick avoids.
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Active item effect 1..10, copied from a collected pick-up. 15 marks an effect that has just
	 * ended, which paint clears from the status icon and resets to 0.
	 */
	private byte itemType;
	/**
	 * Remaining duration of the active item in item ticks, or a count of moves or eats for items
	 * 5, 6, 7 and 9. For item 8 it is the cell index of the pellet sweep, positive while filling
	 * and negative while clearing.
	 */
	private int itemCounter;
	/**
	 * Up to four pick-ups, each stored as {type 1..10, lifetime countdown, x, y}. Type 0 is an
	 * empty slot; 15 means removed but not yet erased by paint.
	 */
	private int enemies[][];
	/**
	 * Map for each level, read at (level - 1) % 6: level 1 has no map, levels 2 to 6 use maps 0 to
	 * 4, and level 7 starts the cycle again.
	 */
	private static final byte[] levelOrder = { NO_MAP, 0, 1, 2, 3, 4 };
	/**
	 * 21 by 23 cells with index x + y * 21. The low nibble is a wall tile drawn by drawBackground;
	 * 0x10 marks snake cells only inside update; 0x20 marks an item 8 pellet. Snake death checks
	 * only the low nibble, while spawning, placing obstacles and moving the creature treat any
	 * nonzero byte as blocked.
	 */
	public byte[] grid = null;
	/**
	 * Map in use, or -1 for an empty field.
	 */
	public int levelIndex = -1;
	/**
	 * Food position in pixels; -1 hides it, as in some demos and while item 8 runs.
	 */
	private int foodX;
	private int foodY;
	/**
	 * While item 9 is active, counts down every other frame tick; at zero the food jumps to a new
	 * spot. paint shows it in place of bonusFoodTimer.
	 */
	private int powerTimer;
	/**
	 * Lifetime and score value of the bonus creature at enemyX/enemyY: -1 means none, and a
	 * positive value means it is shown and counting down every other frame tick. Eating it adds
	 * the remaining value to score.
	 */
	private int bonusFoodTimer;
	/**
	 * Sprite row of the bonus creature, 1..7. Types 1 and 2 stay still and skip the onBonus calls;
	 * the others move in bonus mode.
	 */
	private int enemyType;
	private int enemyX;
	private int enemyY;
	/**
	 * Heading of the bonus creature as a direction bit; paint rotates types above 2 by it.
	 */
	private byte enemyDirection;
	/**
	 * Cell the creature left on its last step, erased by paint before the creature is drawn again.
	 */
	private int enemyPrevX;
	private int enemyPrevY;
	private int enemyFrame;
	private Snake midlet;
	/**
	 * Death countdown set to 40 by a collision. While it is positive, update only counts it down
	 * and paint blinks the snake; at zero the save is deleted and the state switches.
	 */
	private int deadTimer;
	/**
	 * Set when something is eaten, so the next move appends a segment instead of shifting the
	 * body.
	 */
	boolean grow;
	/**
	 * Makes the next paint copy the whole background and draw every segment instead of repairing
	 * dirty areas; paint clears it when it ends.
	 */
	boolean fullRedraw;
	boolean redrawBonus;
	/**
	 * Ticks per frame, move, creature step and item check. All four start at 2 + (8 - difficulty),
	 * for example 5 at difficulty 5. Items 1 and 2 and the exit change moveInterval.
	 */
	public int frameInterval;
	public int moveInterval;
	public int enemyInterval;
	/**
	 * moveInterval as it was before the last item started, restored by endItem for items 1 and 2.
	 */
	public int savedMoveInterval;
	public int itemInterval;
	/**
	 * Points per food outside demos: difficulty + 1.
	 */
	public int scoreMultiplier = 1;
	/**
	 * Scripted demo, set by a negative level; it disables saving, the exit keys and the exit.
	 */
	boolean demo;
	/**
	 * Key demo: paint shows the name of the key for each scripted turn.
	 */
	boolean showKeys;
	int levelId;
	/**
	 * Demo script as pairs of (delay, command) read in update; scriptItems holds food and creature
	 * placements as triples of (x cell, y cell, type).
	 */
	int[] script = null;
	int[] scriptItems = null;
	/**
	 * Move ticks left before the next script command; scriptIndex points at the current pair.
	 */
	int scriptDelay;
	int scriptIndex;
	/**
	 * Demo -8, which leaves for state 65 instead of showing the next message when it ends.
	 */
	boolean tutorialMode;
	/**
	 * Set after trying to restore a save, so update waits for any key before play resumes.
	 */
	boolean paused = false;
	/**
	 * Demo scripts indexed by -level - 1, with demoItems using the same index.
	 */
	static int[][] demoTimings;
	static int[][] demoItems;
	/**
	 * Nine 3 by 3 obstacle patterns in row-major order; each value is a wall tile that
	 * placeObstacle writes into grid.
	 */
	public byte[][] obstacleShapes;

	static {
		demoTimings = new int[][] { { 9, 4, 3, 2, 5, 4, 3, 8, 12, 16 }, { 9, 4, -2, 32, 8, 2, -2, 32, 8, 1, -2, 32, 8, 8, -2, 32, 14, 16 }, { 5, 4, 3, 2, 1, 1, 2, 2, 12, 16 },
				{ 10, 4, 4, 2, 6, 4, 3, 8, 14, 16 }, { 10, 4, 4, 2, 6, 4, 3, 8, 14, 16 }, { 5, 4, 4, 16 }, { 2, 64, 2, 64, 14, 16 }, { 480, 16 } };
		demoItems = new int[][] { { 12, 2, 0, 11, 5, 0, 10, 8, 0, -1, -1, 0 }, { 5, 5, 0, -1, -1, 0 }, { -1, -1, 0 }, { 14, 4, 0, 8, 8, 3, 15, 9, 0, 8, 14, 0 }, { 12, 2, 0 }, { 12, 2, 0 }, { 12, 2, 0 }, { 12, 10, 8, -1, -1, 0 } };
	}

	/**
	 * Reads six 483-byte maps in turn from the midlet's resource stream 0. Any exception is
	 * swallowed, so levelMaps can be left partly filled, and later map copies index into it.
	 */
	static void loadLevels(Snake _mid) {
		try {
			InputStream in = _mid.getResourceStream(0);
			DataInputStream dis = new DataInputStream(in);
			levelMaps = new byte[6][];
			for (int i = 0; i < levelMaps.length; i++) {
				levelMaps[i] = new byte[483];
				dis.readFully(levelMaps[i], 0, 483);
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A level of 1 is positive, so this starts a normal game, not a demo.
	 */
	public Gameplay(Snake mid, boolean startNew) {
		this(mid, startNew, 1);
	}

	/**
	 * Builds a round. A negative level selects demo script -level - 1. Otherwise startNew deletes
	 * any saved game, while a false startNew tries loadGame; when loading succeeds, all fresh
	 * setup is skipped, including the grid copy. A fresh game starts with six segments heading
	 * right at (42, 60).
	 */
	public Gameplay(Snake mid, boolean startNew, int level) {
		this.obstacleShapes = new byte[][] { { 0, 0, 0, 4, 5, 6, 0, 0, 0 }, { 0, 1, 0, 0, 2, 0, 0, 3, 0 }, { 0, 0, 0, 0, 7, 6, 0, 3, 0 }, { 0, 1, 0, 4, 10, 0, 0, 0, 0 },
				{ 0, 1, 0, 4, 15, 6, 0, 3, 0 }, { 0, 4, 8, 0, 0, 2, 0, 4, 10 }, { 0, 1, 0, 0, 2, 0, 4, 12, 6 }, { 1, 0, 1, 9, 5, 10, 0, 0, 0 },
				{ 0, 7, 6, 0, 2, 0, 4, 10, 0 } };
		System.out.println("new Gameplay startNew=" + startNew + " level=" + level);
		this.midlet = mid;
		this.enemies = new int[4][4];
		this.body = new byte[32 * 16];
		this.direction = 40;
		this.lastDirection = this.direction;
		boolean restored = false;
		// Any negative level is a demo.
		if (level < 0) {
			this.demo = true;
		}
		if (Gameplay.cheatFlag != 0) {
			this.bonusMode = true;
		}
		this.grid = new byte[483];
		// Saving and restoring apply only to real games.
		if (!this.demo) {
			if (startNew) {
				try {
					RecordStore.deleteRecordStore("SNAKE");
				} catch (Exception ex) {
				}
			} else {
				restored = this.loadGame();
				// paused is set whether or not loading succeeded, so a restored or fresh game
				// waits for a key.
				this.paused = true;
			}
		}
		if (!restored) {
			this.length = 6;
			this.headX = 42;
			this.headY = 60;
			this.startX = this.headX;
			this.startY = this.headY;
			this.foodX = 24;
			this.foodY = 24;
			// Every segment gets the same direction, so the snake starts straight.
			for (int i = 0; i < this.length; ++i) {
				this.body[i] = this.direction;
			}
			if (this.demo) {
				final int interval = 2;
				this.itemInterval = interval;
				this.moveInterval = interval;
				this.frameInterval = interval;
				this.enemyInterval = interval;
			} else {
				// Example: difficulty 8 gives 2 ticks per step and difficulty 5 gives 5.
				final int interval = 2 + (8 - mid.level);
				this.itemInterval = interval;
				this.moveInterval = interval;
				this.frameInterval = interval;
				this.enemyInterval = interval;
			}
			this.bonusFoodTimer = -1;
			// Bonus mode starts at levelOrder[0], which is NO_MAP, with level 1 and scoreBase 0.
			if (this.bonusMode) {
				this.levelIndex = Gameplay.levelOrder[0];
				this.level = 1;
				this.scoreBase = 0;
			} else {
				this.levelIndex = Gameplay.NO_MAP;
			}
			this.scoreMultiplier = mid.level + 1;
		}
		this.random = new Random();
		// Demo levels -1 to -8 map to script entries 0 to 7. The first delay and the first food
		// triple are loaded, then each case sets the start position and extras.
		if (this.demo) {
			this.levelIndex = -1;
			this.tutorialMode = (level == -8);
			this.levelId = level;
			this.script = Gameplay.demoTimings[-level - 1];
			this.scriptItems = Gameplay.demoItems[-level - 1];
			this.scriptIndex = 0;
			this.scriptDelay = this.script[this.scriptIndex];
			this.foodX = 6 * this.scriptItems[0];
			this.foodY = 6 * this.scriptItems[1];
			switch (level) {
			// The tutorial has no food, and a bonus creature of random type sits at the first
			// triple for 100 timer units.
			case -8: {
				this.headX = 24;
				this.headY = 60;
				this.foodX = -1;
				this.foodY = -1;
				this.enemyX = 6 * this.scriptItems[0];
				this.enemyY = 6 * this.scriptItems[1];
				this.bonusFoodTimer = 100;
				this.enemyType = 1 + Math.abs(this.random.nextInt()) % 7;
				break;
			}
			case -7: {
				this.bonusMode = true;
				this.headX = 36;
				this.headY = 60;
				this.foodX = -1;
				this.foodY = -1;
				break;
			}
			// This demo starts with the exit already shown at (54, 36).
			case -6: {
				this.bonusMode = true;
				this.headX = 36;
				this.headY = 12;
				this.foodX = -1;
				this.foodY = -1;
				this.bonusState = 1;
				this.bonusX = 54;
				this.bonusY = 36;
				break;
			}
			// One random pick-up is placed at (84, 36) with a lifetime of 50.
			case -5: {
				this.bonusMode = true;
				this.headX = 36;
				this.headY = 12;
				this.foodX = -1;
				this.foodY = -1;
				this.enemies[0][1] = 50;
				this.enemies[0][0] = 1 + Math.abs(this.random.nextInt()) % 10;
				this.enemies[0][2] = 14 * 6;
				this.enemies[0][3] = 36;
				break;
			}
			case -4: {
				this.headX = 36;
				this.headY = 12;
				break;
			}
			// Uses map 5 and a 10-segment snake; the loop refills body for the longer length.
			case -3: {
				this.headX = 54;
				this.headY = 42;
				this.levelIndex = 5;
				this.length = 10;
				for (int i = 0; i < this.length; ++i) {
					this.body[i] = this.direction;
				}
				break;
			}
			case -2: {
				this.showKeys = true;
				this.headX = 36;
				this.headY = 12;
				break;
			}
			case -1: {
				this.headX = 36;
				this.headY = 12;
				break;
			}
			}
		}
		// A restored game keeps its saved grid; otherwise the map is copied, or the grid is
		// cleared for NO_MAP.
		if (!restored) {
			for (int i = 0; i < 483; ++i) {
				if (this.levelIndex == -1) {
					this.grid[i] = 0;
				} else {
					this.grid[i] = Gameplay.levelMaps[this.levelIndex][i];
				}
			}
		}
		this.fullRedraw = true;
		this.lastDirection = this.direction;
		this.startX = this.headX;
		this.startY = this.headY;
		// No saved head area yet, so the first partial paint restores nothing.
		this.dirtyX = -1;
		this.drawBackground();
	}

	/**
	 * Resets the snake, food, items and timers for the next level. Score is kept and recorded as
	 * scoreBase. Unlike the constructor, it always uses the difficulty-based intervals, which also
	 * undoes the exit's moveInterval of 1.
	 */
	public void nextLevel() {
		this.enemies = new int[4][4];
		this.itemType = 0;
		this.itemCounter = 0;
		this.body = new byte[32 * 16];
		this.direction = 40;
		this.lastDirection = this.direction;
		this.length = 6;
		this.headX = 42;
		this.headY = 60;
		this.startX = this.headX;
		this.startY = this.headY;
		this.foodX = 24;
		this.foodY = 24;
		for (int i = 0; i < this.length; ++i) {
			this.body[i] = this.direction;
		}
		this.bonusFoodTimer = -1;
		this.scoreBase = this.score;
		++this.level;
		// Example: level 2 reads levelOrder[1], map 0; level 7 reads levelOrder[0], no map.
		this.levelIndex = Gameplay.levelOrder[(this.level - 1) % Gameplay.levelOrder.length];
		this.grid = new byte[483];
		if (this.levelIndex != -1) {
			for (int i = 0; i < 483; ++i) {
				this.grid[i] = Gameplay.levelMaps[this.levelIndex][i];
			}
		}
		this.fullRedraw = true;
		final int interval = 2 + (8 - this.midlet.level);
		this.itemInterval = interval;
		this.moveInterval = interval;
		this.frameInterval = interval;
		this.enemyInterval = interval;
		this.drawBackground();
	}

	/**
	 * Renders the static layer into SnakeCanvas.bufferImage, which paint and drawMarker copy from
	 * when erasing. It fills the screen with the background color, draws a wall tile for each grid
	 * cell with a nonzero low nibble, and draws the status frame at the bottom unless a demo hides
	 * it. It must run again whenever walls in grid change.
	 */
	public void drawBackground() {
		final Graphics bg = SnakeCanvas.bufferImage.getGraphics();
		bg.setColor(0xFFEEDDBB);
		bg.fillRect(0, 0, 128, 160);
		if (this.levelIndex != -1 || this.bonusMode) {
			for (int y = 0, i = 0; y < 23; ++y) {
				for (int x = 0; x < 21; ++x, ++i) {
					if ((this.grid[i] & 0xF) != 0) {
						// Tiles sit at (1 + x * 6, y * 6) with the top-left anchor 20, and the
						// image index is the nibble minus 1, so nibble 1 uses dotImages[0].
						bg.drawImage(SnakeCanvas.dotImages[(this.grid[i] & 0xF) - 1], 1 + x * 6, 0 + y * 6, 20);
					}
				}
			}
		}
		// Demos hide the status frame except -4 and -5, which also show the score in paint.
		if (!this.demo || this.levelId == -4 || this.levelId == -5) {
			bg.drawImage(SnakeCanvas.frameImage, 0, 160 - SnakeCanvas.frameImage.getHeight(), 20);
		}
	}

	/**
	 * Draws one frame. A full redraw copies the whole background. Otherwise only what changed is
	 * restored from it: the area saved under the head, eaten items, removed pick-ups, the creature
	 * and the old tail and neck cells. Food, creature, pick-ups, exit and the changed segments are
	 * then drawn clipped to the play area, and the status bar comes last.
	 */
	public void paint(final Graphics graphics) {
		final DirectGraphics d = DirectUtils.getDirectGraphics(graphics);
		graphics.setClip(0, 0, 128, 160);
		if (this.fullRedraw) {
			if (this.bonusMode && this.invert) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160 - SnakeCanvas.frameImage.getHeight());
				graphics.drawImage(SnakeCanvas.frameImage, 0, 160 - SnakeCanvas.frameImage.getHeight(), 20);
			} else {
				graphics.drawImage(SnakeCanvas.bufferImage, 0, 0, 20);
			}
			// Item 8 pellets sit on cells with 0x20 and have to be redrawn over the fresh
			// background.
			if (this.bonusMode && this.itemType == 8) {
				for (int y = 0, i = 0; y < 23; ++y) {
					for (int x = 0; x < 21; ++x, ++i) {
						if ((this.grid[i] & 0x20) != 0x0) {
							d.drawPixels(SnakeCanvas.sprites[0][0], true, 0, 8, x * 6 + 1 - 1, y * 6 + 0 - 1, 8, 8, 0, 4444);
						}
					}
				}
			}
		} else {
			// Puts back what lay under the head when it was drawn last frame: first the background
			// color, then the saved pixels with transparency.
			if (this.dirtyX > -1) {
				graphics.setColor(0xFFEEDDBB);
				graphics.fillRect(this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight);
				d.drawPixels(Gameplay.pixelBuffer, true, 1, 24, this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight, 0, 4444);
			}
			if (this.redrawHead) {
				// The erased turbo image is taller than wide for vertical angles and wider for
				// horizontal ones.
				if (this.angle != 180 && this.angle != 0) {
					this.drawMarker(graphics, this.drawX + 2, this.drawY, 7, 11, -65536);
				} else {
					this.drawMarker(graphics, this.drawX, this.drawY + 2, 11, 7, -65536);
				}
				this.redrawHead = false;
			}
			if (this.redrawItem) {
				this.drawMarker(graphics, this.eatX + 1 - 1, this.eatY + 0 - 1, 8, 8, -16776961);
				this.redrawItem = false;
			}
			if (this.bonusMode) {
				// Pick-ups that update removed (type 15) are erased here and their slots freed, so
				// removal finishes on the next paint.
				for (int i = 0; i < this.enemies.length; ++i) {
					if (this.enemies[i][0] == 15) {
						this.drawMarker(graphics, this.enemies[i][2] + 1 - 1, this.enemies[i][3] + 0 - 1, 8, 8, -16711936);
						this.enemies[i][0] = 0;
						this.enemies[i][1] = 0;
					}
				}
			}
			if (this.redrawBonus) {
				this.drawMarker(graphics, this.enemyX + 1 - 1, this.enemyY + 0 - 1, 8, 8, -256);
				this.redrawBonus = false;
			}
			this.drawMarker(graphics, this.tailX + 1, this.tailY + 0, 6, 6, 16777215);
			this.drawMarker(graphics, this.neckX + 1, this.neckY + 0, 6, 6, 16777215);
		}
		graphics.setClip(1, 0, 126, 138);
		// The food sprite is hidden while item 8 replaces food with pellets.
		if (this.foodX > -1 && this.foodY > -1 && this.itemType != 8) {
			d.drawPixels(SnakeCanvas.sprites[0][0], true, 0, 8, this.foodX + 1 - 1, this.foodY + 0 - 1, 8, 8, 0, 4444);
		}
		if (this.bonusMode && this.itemType == 8 && this.itemCounter != 0) {
			// The sweep position in itemCounter is split from its absolute value into column and
			// row; example: 45 gives column 3, row 2.
			final int placeX = ((this.itemCounter < 0) ? (-this.itemCounter) : this.itemCounter) % 21;
			final int y = ((this.itemCounter < 0) ? (-this.itemCounter) : this.itemCounter) / 21;
			// While filling, draw the pellet just placed; while clearing, erase the cell the sweep
			// will clear next.
			if (this.itemCounter >= 0 && this.itemCounter < 483) {
				int x = placeX;
				if ((this.grid[x + y * 21] & 0x20) != 0x0) {
					d.drawPixels(SnakeCanvas.sprites[0][0], true, 0, 8, x * 6 + 1 - 1, y * 6 + 0 - 1, 8, 8, 0, 4444);
				}
			}
			if (this.itemCounter < 0 && this.itemCounter > -483) {
				int x = placeX;
				if ((this.grid[x + y * 21] & 0x20) != 0x0) {
					this.drawMarker(graphics, x * 6 + 1, y * 6 + 0, 6, 6, -256);
				}
			}
		}
		// Bonus creature: in bonus mode, erase its previous cell and pick a rotation from its
		// heading; heading 8 stays unrotated and left uses 8192, the horizontal flip of
		// DirectGraphics.
		if (this.bonusFoodTimer > 0) {
			int rotate = 0;
			if (this.bonusMode) {
				this.drawMarker(graphics, this.enemyPrevX + 1 - 1, this.enemyPrevY + 0 - 1, 8, 8, -65281);
				if (this.enemyType > 2) {
					if (this.enemyDirection == 1) {
						rotate = 270;
					} else if (this.enemyDirection == 4) {
						rotate = 90;
					} else if (this.enemyDirection == 2) {
						rotate = 8192;
					}
				}
			}
			d.drawPixels(SnakeCanvas.sprites[this.enemyType][this.enemyFrame], true, 0, 8, this.enemyX + 1 - 1, this.enemyY + 0 - 1, 8, 8, rotate, 4444);
		}
		if (this.bonusMode) {
			for (int i = 0; i < this.enemies.length; ++i) {
				if (this.enemies[i][0] != 0 && this.enemies[i][0] != 15) {
					d.drawPixels(SnakeCanvas.paletteB, true, 0, 8, this.enemies[i][2] + 1 - 1, this.enemies[i][3] + 0 - 1, 8, 8, 0, 4444);
				}
			}
		}
		// The exit is drawn while it is shown and while the snake is entering it.
		if (this.bonusMode && (this.bonusState == 1 || this.bonusState == 2)) {
			d.drawPixels(SnakeCanvas.paletteA, true, 0, 10, this.bonusX + 1 - 2, this.bonusY + 0 - 2, 10, 10, 0, 4444);
		}
		int bx = this.headX;
		int by = this.headY;
		// During death the snake is hidden whenever deadTimer / 4 is odd: 40 shows it, 39 to 36
		// hide it, 35 to 32 show it, and so on.
		if (this.deadTimer / 4 % 2 == 0) {
			int n = 2;
			// Walks from head to tail. bx/by start at the head and step back by each segment's
			// direction at the bottom of the loop, so they hold segment i's cell inside the loop.
			for (int i = this.length - 1; i >= 0; --i) {
				// Between moves only the two ends of the snake change, so a partial paint draws
				// just the last three and the first two segments.
				if (i >= this.length - 3 || i <= 1 || this.fullRedraw) {
					int px = 0;
					int yOffset = 0;
					int tileSize = 6;
					// n is the glyph index. It starts as the straight piece for the segment's
					// direction, and the head, corner and tail cases below replace it.
					switch (this.body[i] & 0xF) {
					case 8: {
						n = 0;
						break;
					}
					case 1: {
						n = 2;
						break;
					}
					case 2: {
						n = 1;
						break;
					}
					case 4: {
						n = 5;
						break;
					}
					}
					// For the head, hx/hy is the cell in front of it, wrapped and stored in
					// bodyX1/bodyY1.
					if (i == this.length - 1) {
						int hx = this.headX;
						int hy = this.headY;
						switch (this.direction) {
						case 1: {
							hy -= 6;
							break;
						}
						case 2: {
							hx -= 6;
							break;
						}
						case 4: {
							hy += 6;
							break;
						}
						case 8: {
							hx += 6;
							break;
						}
						}
						if (hy <= 0) {
							hy += 138;
							this.redrawHead = true;
						}
						if (hy >= 138) {
							hy -= 138;
							this.redrawHead = true;
						}
						if (hx <= 0) {
							hx += 126;
							this.redrawHead = true;
						}
						if (hx >= 126) {
							hx -= 126;
							this.redrawHead = true;
						}
						this.bodyX1 = hx;
						this.bodyY1 = hy;
						// Without turbo there is no turbo image to erase, so redrawHead is cleared
						// again.
						if (this.turboTicks <= 0) {
							this.redrawHead = false;
						}
						// cx/cy is the grid cell in front of the head, used to spot an item 8
						// pellet there.
						final int cx = hx / 6 % 21;
						final int cy = hy / 6 % 23;
						// open mouth when something edible is right in front of the head
						if (hx == this.foodX && hy == this.foodY || this.bonusFoodTimer > 0 && hx == this.enemyX && hy == this.enemyY || this.bonusMode && this.itemType == 8 && (this.grid[cx + cy * 21] & 0x20) != 0x0) {
							// Open-mouth head glyphs are 11 pixels square and closed ones 9. px
							// and yOffset shift them onto the 6-pixel cell, and the 0x20 turn bit
							// picks the other variant for vertical headings.
							tileSize = 11;
							switch (this.body[i] & 0xF) {
							case 8: {
								n = 36;
								px = 0;
								yOffset = -2;
								break;
							}
							case 1: {
								if ((this.body[i] & 0x60) == 0x20) {
									n = 38;
									px = -4;
									yOffset = -5;
									break;
								}
								n = 39;
								px = -1;
								yOffset = -5;
								break;
							}
							case 2: {
								n = 37;
								px = -5;
								yOffset = -2;
								break;
							}
							case 4: {
								if ((this.body[i] & 0x60) == 0x20) {
									n = 41;
									px = -1;
									yOffset = 0;
									break;
								}
								n = 40;
								px = -4;
								yOffset = 0;
								break;
							}
							}
						} else {
							tileSize = 9;
							switch (this.body[i] & 0xF) {
							case 8: {
								n = 30;
								px = 0;
								yOffset = -1;
								break;
							}
							case 1: {
								if ((this.body[i] & 0x60) == 0x20) {
									n = 32;
									px = -3;
									yOffset = -3;
									break;
								}
								n = 33;
								px = 0;
								yOffset = -3;
								break;
							}
							case 2: {
								n = 31;
								px = -3;
								yOffset = -1;
								break;
							}
							case 4: {
								if ((this.body[i] & 0x60) == 0x20) {
									n = 35;
									px = 0;
									yOffset = 0;
									break;
								}
								n = 34;
								px = -3;
								yOffset = 0;
								break;
							}
							}
						}
					}
					int py = 0;
					// Where a segment's direction differs from the next one toward the head, the
					// OR of the two directions names the corner and the next direction picks glyph
					// 6 to 9. Example: body[i] 1 and body[i + 1] 8 give 9 and glyph 6. Equal
					// directions give a single bit and keep the straight glyph.
					if (i > 0) {
						if (i == 1) {
							// Segment 1's cell is kept so the next partial paint can erase it.
							this.neckX = bx;
							this.neckY = by;
						}
						switch ((this.body[i] | this.body[i + 1]) & 0xF) {
						case 9: {
							if ((this.body[i + 1] & 0xF) == 0x8) {
								n = 6;
								break;
							}
							n = 9;
							break;
						}
						case 3: {
							if ((this.body[i + 1] & 0xF) == 0x2) {
								n = 7;
								break;
							}
							n = 8;
							break;
						}
						case 6: {
							if ((this.body[i + 1] & 0xF) == 0x2) {
								n = 9;
								break;
							}
							n = 6;
							break;
						}
						case 12: {
							if ((this.body[i + 1] & 0xF) == 0x8) {
								n = 8;
								break;
							}
							n = 7;
							break;
						}
						}
					} else {
						// The tail glyph (24 to 29) follows the direction of the segment in front
						// of it, body[1].
						this.tailX = bx;
						this.tailY = by;
						switch (this.body[1] & 0xF) {
						case 8: {
							n = 24;
							break;
						}
						case 1: {
							n = 26;
							break;
						}
						case 2: {
							n = 25;
							break;
						}
						case 4: {
							n = 29;
							break;
						}
						}
					}
					// Segments that were the head when something was eaten carry 0x10 and switch
					// to the fed glyphs 12 to 21.
					if ((this.body[i] & 0x10) != 0x0) {
						switch (n) {
						case 2: {
							n = 14;
							break;
						}
						case 6: {
							n = 18;
							break;
						}
						case 7: {
							n = 19;
							break;
						}
						case 5: {
							n = 17;
							break;
						}
						case 0: {
							n = 12;
							break;
						}
						case 9: {
							n = 21;
							break;
						}
						case 8: {
							n = 20;
							break;
						}
						case 1: {
							n = 13;
							break;
						}
						}
					}
					// The 0x40 turn bit swaps in the other variant of straight, corner, fed and
					// tail glyphs.
					if ((this.body[i] & 0x60) == 0x40) {
						switch (n) {
						case 7: {
							n = 11;
							break;
						}
						case 6: {
							n = 10;
							break;
						}
						case 17: {
							n = 16;
							break;
						}
						case 18: {
							n = 22;
							break;
						}
						case 19: {
							n = 23;
							break;
						}
						case 14: {
							n = 15;
							break;
						}
						case 2: {
							n = 3;
							break;
						}
						case 5: {
							n = 4;
							break;
						}
						case 26: {
							n = 27;
							break;
						}
						case 29: {
							n = 28;
							break;
						}
						}
					}
					py = by + 0 + yOffset;
					// For the head, a dirty rectangle is sized from 12 by 10, trimmed per heading
					// and glyph, and widened for the turbo image. The area is saved now and
					// restored on the next partial paint.
					if (i == this.length - 1) {
						this.dirtyX = bx + 1 + px - 1;
						this.dirtyY = ((py >= 0) ? py : 0);
						this.dirtyWidth = 12;
						this.dirtyHeight = ((py >= 0) ? 10 : (10 + py));
						switch (this.direction) {
						case 1: {
							if ((this.body[i] & 0x60) == 0x20) {
								this.dirtyX += 3;
							}
							this.dirtyWidth -= 5;
							break;
						}
						case 4: {
							if ((this.body[i] & 0x60) != 0x20) {
								this.dirtyX += 3;
							}
							this.dirtyWidth -= 5;
							break;
						}
						case 2:
						case 8: {
							this.dirtyHeight -= 3;
							break;
						}
						}
						switch (n) {
						case 36:
						case 37: {
							++this.dirtyY;
							this.dirtyHeight += 2;
							break;
						}
						// With no break, glyphs 38 and 39 raise the top by one pixel and then also
						// take the 40/41 widening.
						case 38:
						case 39: {
							--this.dirtyY;
						}
						case 40:
						case 41: {
							--this.dirtyX;
							this.dirtyWidth += 3;
							++this.dirtyHeight;
							break;
						}
						}
						if (this.turboTicks > 0) {
							switch (this.direction) {
							case 8: {
								this.angle = 0;
								this.offsetX = 3;
								this.offsetY = -2;
								this.dirtyWidth += 8;
								++this.dirtyHeight;
								break;
							}
							case 4: {
								this.angle = 270;
								this.offsetX = -2;
								this.offsetY = 1;
								this.dirtyHeight += 8;
								++this.dirtyWidth;
								if ((this.body[i] & 0x60) != 0x20) {
									++this.offsetX;
								}
								break;
							}
							case 1: {
								this.angle = 90;
								this.offsetX = -1;
								this.offsetY = -7;
								this.dirtyY -= 10;
								this.dirtyHeight += 10;
								++this.dirtyWidth;
								if ((this.body[i] & 0x60) != 0x20) {
									--this.offsetX;
								}
								break;
							}
							case 2: {
								this.angle = 180;
								this.offsetX = -6;
								this.offsetY = -2;
								this.dirtyX -= 9;
								this.dirtyWidth += 9;
								++this.dirtyHeight;
								break;
							}
							}
						}
						// Wrap the rectangle. A top at -13 or less moves to the bottom edge; a
						// smaller overhang is cut instead. Example: dirtyY -3 with height 10
						// becomes 0 with height 7. The left edge is handled the same way.
						if (this.dirtyY <= -13) {
							this.dirtyY += 138;
						} else if (this.dirtyY < 0) {
							this.dirtyHeight += this.dirtyY;
							this.dirtyY = 0;
						}
						if (this.dirtyY >= 138) {
							this.dirtyY -= 138;
						}
						if (this.dirtyX <= -13) {
							this.dirtyX += 126;
						} else if (this.dirtyX < 0) {
							this.dirtyWidth += this.dirtyX;
							this.dirtyX = 0;
						}
						if (this.dirtyX >= 126) {
							this.dirtyX -= 126;
						}
						// keep what lies under the head so it can be restored on the next frame
						d.getPixels(Gameplay.pixelBuffer, 1, 24, this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight, 4444);
						for (int l = 0; l < Gameplay.pixelBuffer.length; ++l) {
							if (Gameplay.pixelBuffer[l] == -293) {
								Gameplay.pixelBuffer[l] = 0;
							}
						}
						// The turbo image is drawn after saving the area, so the saved pixels
						// exclude it.
						if (this.turboTicks > 0) {
							this.drawX = this.bodyX1 + this.offsetX;
							this.drawY = this.bodyY1 + this.offsetY;
							d.drawImage(SnakeCanvas.paletteI, this.drawX, this.drawY, 20, this.angle);
						}
					}
					// While the snake enters the exit, the head glyph is left out.
					if (!this.bonusMode || this.bonusState != 2 || i != this.length - 1) {
						// A glyph above the top edge is drawn from row -py of its pixel data,
						// minus that many rows. Example: py -2 with an 11-pixel glyph starts at
						// offset 22 and draws 9 rows.
						if (py >= 0) {
							d.drawPixels(SnakeCanvas.glyphs[n], true, 0, tileSize, bx + 1 + px, py, tileSize, tileSize, 0, 4444);
						} else {
							d.drawPixels(SnakeCanvas.glyphs[n], true, -py * tileSize, tileSize, bx + 1 + px, 0, tileSize, tileSize + py, 0, 4444);
						}
					}
				}
				// Step back to the next segment toward the tail, opposite to this segment's
				// direction.
				switch (this.body[i] & 0xF) {
				case 8: {
					bx -= 6;
					break;
				}
				case 1: {
					by += 6;
					break;
				}
				case 2: {
					bx += 6;
					break;
				}
				case 4: {
					by -= 6;
					break;
				}
				}
				// Wrap like the head, so the walk follows the snake across the edges.
				if (bx <= 0) {
					bx += 126;
				}
				if (bx >= 126) {
					bx -= 126;
				}
				if (by <= 0) {
					by += 138;
				}
				if (by >= 138) {
					by -= 138;
				}
			}
		}
		graphics.setClip(0, 0, 128, 160);
		// In the key demo, show the key name for the scripted turn through game actions 1 (up), 2
		// (left), 6 (down) and 5 (right), or erase the caption area when no turn is scripted.
		if (this.demo && this.showKeys) {
			if (this.command != 0) {
				int codeIndex = 0;
				switch (this.command) {
				case 1: {
					codeIndex = 1;
					break;
				}
				case 2: {
					codeIndex = 2;
					break;
				}
				case 4: {
					codeIndex = 6;
					break;
				}
				case 8: {
					codeIndex = 5;
					break;
				}
				}
				final int keyCode = this.midlet.canvas.getKeyCode(codeIndex);
				final String name = this.midlet.canvas.getKeyName(keyCode);
				final Font f = Font.getFont(64, 0, 16);
				graphics.setColor(0);
				graphics.drawString(name, (128 - f.stringWidth(name)) / 2, 2 * (160 - f.getHeight()) / 3, 20);
			} else {
				this.drawMarker(graphics, 54, 93, 18, 18, 16777215);
			}
		}
		// Status bar: score, then either the power timer under item 9 or the creature's remaining
		// value.
		if (!this.demo || this.levelId == -4 || this.levelId == -5) {
			SnakeCanvas.drawNumber(graphics, 6, 146, this.score, 6);
			if (this.bonusMode && this.itemType == 9) {
				SnakeCanvas.drawNumber(graphics, 69, 146, this.powerTimer, 4);
			} else {
				SnakeCanvas.drawNumber(graphics, 69, 146, (this.bonusFoodTimer < 0) ? 0 : this.bonusFoodTimer, 4);
			}
			if (this.bonusMode) {
				// Item icons come from a strip of 13-pixel tiles. itemType 3 shifts the strip left
				// by 26, so its third tile lands in the 13 by 13 clip.
				if (this.itemType > 0 && this.itemType < 15) {
					graphics.setClip(110, 145, 13, 13);
					graphics.drawImage(SnakeCanvas.tileImage, 110 - (this.itemType - 1) * 13, 143, 20);
				}
				// Redraw the frame under the clip to erase the icon, then reset itemType, so the
				// value 15 lasts for one paint.
				if (this.itemType == 15) {
					graphics.setClip(110, 145, 13, 13);
					graphics.drawImage(SnakeCanvas.frameImage, 0, 160 - SnakeCanvas.frameImage.getHeight(), 20);
					this.itemType = 0;
				}
			}
		}
		this.fullRedraw = false;
	}

	/**
	 * Erases a rectangle by copying the matching part of the background image, or by filling with
	 * color 0 when bonus mode is inverted. The rectangle is cut to the screen first. clipRect
	 * intersects with the caller's clip, and the clip is left at the play area (1, 0, 126, 138),
	 * which the drawing after it in paint relies on.
	 */
	void drawMarker(final Graphics graphics, int x, int y, int width, int height, final int color) {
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
		if (this.bonusMode && this.invert) {
			graphics.setColor(0);
			graphics.fillRect(x, y, width, height);
		} else {
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(SnakeCanvas.bufferImage, 0, 0, 20);
		}
		graphics.setClip(1, 0, 126, 138);
	}

	/**
	 * Advances one tick: pause and exit keys, the death countdown, timers and input, then on move
	 * ticks the snake step with collisions, growth and creature capture. After that come item
	 * effects, pick-ups and food on item ticks, creature steps, the power timer and the exit.
	 * Snake cells stay marked in grid from the move to the end, so spawn and blocking checks see
	 * them, and no return lies between marking and clearing.
	 */
	public void update() {
		if (this.paused && this.midlet.anyKeyPressed()) {
			this.paused = false;
		}
		if (this.paused) {
			return;
		}
		// Keys 7 and 8 leave a real game for state 65; the tick still continues.
		if (!this.demo && (this.midlet.keyPressed[7] || this.midlet.keyPressed[8])) {
			this.midlet.consumeKeys();
			this.midlet.switchState((byte) 65);
		}
		// While dying, nothing else runs; each tick forces a full redraw so the blinking shows.
		if (this.deadTimer > 0) {
			--this.deadTimer;
			System.out.print(" " + this.deadTimer);
			if (this.deadTimer == 0) {
				try {
					RecordStore.deleteRecordStore("SNAKE");
				} catch (Exception ex) {
				}
				this.midlet.switchState((byte) -123);
			}
			this.fullRedraw = true;
			return;
		}
		// Keep the head in the field before any use; for example -6 becomes 120.
		if (this.headX <= 0) {
			this.headX += 126;
		}
		if (this.headX >= 126) {
			this.headX -= 126;
		}
		if (this.headY <= 0) {
			this.headY += 138;
		}
		if (this.headY >= 138) {
			this.headY -= 138;
		}
		this.frame = ++this.frame % this.frameInterval;
		this.moveTick = ++this.moveTick % this.moveInterval;
		this.enemyTick = ++this.enemyTick % this.enemyInterval;
		this.itemTick = ++this.itemTick % this.itemInterval;
		// The creature's value drops every other frame tick, and at zero paint erases it.
		if (this.bonusFoodTimer >= 0 && this.frame % 2 == 0) {
			--this.bonusFoodTimer;
			if (this.bonusFoodTimer == 0) {
				this.redrawBonus = true;
				if (this.enemyType != 2 && this.enemyType != 1) {
					this.midlet.onBonus(0);
				}
			}
		}
		// Pick-up lifetimes drop every other frame tick; an expired pick-up becomes 15 for paint
		// to erase, and once no lifetime is left above zero, onBonus(0) is called.
		if (this.frame % 2 == 0) {
			for (int i = 0; i < this.enemies.length; ++i) {
				if (this.enemies[i][1] > 0) {
					--this.enemies[i][1];
					if (this.enemies[i][1] == 0) {
						this.enemies[i][0] = 15;
						int j;
						for (j = 0; j < this.enemies.length && this.enemies[j][1] <= 0; ++j) {
						}
						if (j == this.enemies.length) {
							this.midlet.onBonus(0);
						}
					}
				}
			}
		}
		// Keys are merged into pendingInput so a press between move ticks is kept. Opposite
		// directions exclude each other: each press clears its opposite bit. Example: left then
		// right before the move leaves only 8.
		int pending = this.pendingInput & 0xFF;
		if (this.midlet.keyPressed[0]) {
			pending = ((pending | 0x2) & 0xFFFFFFF7);
		} else if (this.midlet.keyPressed[1]) {
			pending = ((pending | 0x8) & 0xFFFFFFFD);
		}
		if (this.midlet.keyPressed[2]) {
			pending = ((pending | 0x1) & 0xFFFFFFFB);
		} else if (this.midlet.keyPressed[3]) {
			pending = ((pending | 0x4) & 0xFFFFFFFE);
		}
		// Relative turn keys are consumed, so one press makes one turn.
		if (this.midlet.keyPressed[5]) {
			pending = ((pending | 0x40) & 0xFFFFFFDF);
			this.midlet.consumeKeys();
		} else if (this.midlet.keyPressed[6]) {
			pending = ((pending | 0x20) & 0xFFFFFFBF);
			this.midlet.consumeKeys();
		}
		// A turbo request only starts when no turbo is running.
		if (this.bonusMode && this.midlet.keyPressed[4] && this.turboTicks == 0) {
			this.turboTicks = -1;
			this.midlet.consumeKeys();
		}
		this.pendingInput = (byte) (pending & 0xFF);
		if (this.moveTick == 0) {
			if (this.turboTicks > 0) {
				--this.turboTicks;
			}
			// Inside the exit the snake does not move: each move drops the tail entry, and at
			// length 2 the level ends, except in demos.
			if (this.bonusMode && this.bonusState == 2) {
				if (this.length > 2) {
					for (int i = 0; i < this.length - 1; ++i) {
						this.body[i] = this.body[i + 1];
					}
					--this.length;
				} else {
					this.bonusState = 0;
					if (!this.demo) {
						this.nextLevel();
					}
				}
				return;
			}
			if (this.demo) {
				// A negative delay holds the snake still: -2 counts through -1, 0 and 1 over three
				// move ticks before the next pair is read on the fourth.
				if (this.scriptDelay <= 0) {
					++this.scriptDelay;
					return;
				}
				if (--this.scriptDelay == 0) {
					int cmd = this.script[this.scriptIndex + 1];
					this.scriptIndex += 2;
					// Any key ends the demo.
					if (this.pendingInput != 0) {
						cmd = 16;
					}
					switch (cmd) {
					case 16: {
						if (this.tutorialMode) {
							this.midlet.switchState((byte) 65);
						} else {
							this.midlet.advanceMessage(true);
							this.midlet.switchState((byte) 66);
						}
						return;
					}
					// Command 32 stops scripted turning and returns without moving; command 64
					// starts turbo.
					case 32: {
						this.command = 0;
						this.scriptDelay = this.script[this.scriptIndex];
						return;
					}
					case 64: {
						this.turboTicks = -1;
						break;
					}
					default: {
						// Other commands are direction bits that stay in command until the next
						// pair is read.
						this.command = (byte) (cmd & 0xFF);
						this.scriptDelay = this.script[this.scriptIndex];
						break;
					}
					}
				}
			} else if (this.pendingInput != 0 && this.bonusState != 2) {
				// A key pattern that, minus the heading, is just 0x20 turns clockwise and just
				// 0x40 turns counterclockwise: heading 8 becomes 4 or 1.
				this.command = (byte) (this.pendingInput & ~this.direction);
				switch (this.command) {
				case 32: {
					switch (this.direction) {
					case 8: {
						this.command = 4;
						break;
					}
					case 1: {
						this.command = 8;
						break;
					}
					case 2: {
						this.command = 1;
						break;
					}
					case 4: {
						this.command = 2;
						break;
					}
					}
					break;
				}
				case 64: {
					switch (this.direction) {
					case 8: {
						this.command = 1;
						break;
					}
					case 1: {
						this.command = 2;
						break;
					}
					case 2: {
						this.command = 4;
						break;
					}
					case 4: {
						this.command = 8;
						break;
					}
					}
					break;
				}
				default: {
					this.command = this.pendingInput;
					break;
				}
				}
				this.pendingInput = 0;
			} else {
				// Without input the command is the current heading, which the axis mask below
				// turns into no turn.
				this.command = this.direction;
			}
			// Example: heading 8 with command 3 (up and left) gives dir 3, masked to 1, so the
			// snake turns up; command 2 alone masks to 0, so the heading stays.
			final byte dir = (byte) (this.command & ~this.direction);
			byte newDirection;
			// only turns across the current axis are allowed
			if ((this.direction & 0x5) != 0x0) {
				newDirection = (byte) (dir & 0xA);
			} else {
				newDirection = (byte) (dir & 0x5);
			}
			if (newDirection == 0) {
				newDirection = this.direction;
			}
			// A pending turbo request becomes active on this move and lasts until the next move
			// tick decrements it.
			if (this.turboTicks < 0) {
				this.turboTicks = 1;
			}
			// nhx/nhy ends up as the cell after the new head and is checked against the body
			// below.
			int nhx = this.headX;
			int nhy = this.headY;
			switch (newDirection) {
			case 1: {
				this.headY -= 6;
				nhy = this.headY - 6;
				this.bodyY1 = this.headY - 6;
				this.bodyX1 = (this.bodyX2 = this.headX);
				this.bodyY2 = this.bodyY1 - 6;
				break;
			}
			case 2: {
				this.headX -= 6;
				nhx = this.headX - 6;
				this.bodyX1 = this.headX - 6;
				this.bodyY1 = (this.bodyY2 = this.headY);
				this.bodyX2 = this.bodyX1 - 6;
				break;
			}
			case 4: {
				this.headY += 6;
				nhy = this.headY + 6;
				this.bodyY1 = this.headY + 6;
				this.bodyX1 = (this.bodyX2 = this.headX);
				this.bodyY2 = this.bodyY1 + 6;
				break;
			}
			case 8: {
				this.headX += 6;
				nhx = this.headX + 6;
				this.bodyX1 = this.headX + 6;
				this.bodyY1 = (this.bodyY2 = this.headY);
				this.bodyX2 = this.bodyX1 + 6;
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
				this.headY += 138;
			}
			if (this.headY >= 138) {
				this.headY -= 138;
			}
			if (this.bodyX1 <= 0) {
				this.bodyX1 += 126;
			}
			if (this.bodyX1 >= 126) {
				this.bodyX1 -= 126;
			}
			if (this.bodyY1 <= 0) {
				this.bodyY1 += 138;
			}
			if (this.bodyY1 >= 138) {
				this.bodyY1 -= 138;
			}
			if (this.bodyX2 <= 0) {
				this.bodyX2 += 126;
			}
			if (this.bodyX2 >= 126) {
				this.bodyX2 -= 126;
			}
			if (this.bodyY2 <= 0) {
				this.bodyY2 += 138;
			}
			if (this.bodyY2 >= 138) {
				this.bodyY2 -= 138;
			}
			if (nhx <= 0) {
				nhx += 126;
			}
			if (nhx >= 126) {
				nhx -= 126;
			}
			if (nhy <= 0) {
				nhy += 138;
			}
			if (nhy >= 138) {
				nhy -= 138;
			}
			// Walks back from the moved head along the segment directions, wrapping at the edges;
			// if any walked cell equals nhx/nhy, death starts.
			for (int i = this.headX, y = this.headY, j = this.length - 1; j > 0; --j) {
				switch (this.body[j] & 0xF) {
				case 8: {
					i -= 6;
					break;
				}
				case 1: {
					y += 6;
					break;
				}
				case 2: {
					i += 6;
					break;
				}
				case 4: {
					y -= 6;
					break;
				}
				}
				if (i <= 0) {
					i += 126;
				}
				if (i >= 126) {
					i -= 126;
				}
				if (y <= 0) {
					y += 138;
				}
				if (y >= 138) {
					y -= 138;
				}
				if (i == nhx && y == nhy) {
					this.deadTimer = 40;
					break;
				}
			}
			// Walls kill only on a map or in bonus mode, and never while item 3 is active; only
			// the low nibble counts, so the snake's own 0x10 marks are ignored.
			if (this.deadTimer == 0 && (this.levelIndex != -1 || this.bonusMode) && this.itemType != 3) {
				final int cx = this.headX / 6 % 21;
				final int cy = this.headY / 6 % 23;
				if ((this.grid[cx + cy * 21] & 0xF) > 0) {
					this.deadTimer = 40;
				}
			}
			// On death the head step is undone, so the head stays on the cell it came from.
			if (this.deadTimer == 40) {
				System.out.println("Snake dead");
				switch (newDirection) {
				case 1: {
					this.headY += 6;
					break;
				}
				case 2: {
					this.headX += 6;
					break;
				}
				case 4: {
					this.headY -= 6;
					break;
				}
				case 8: {
					this.headX -= 6;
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
					this.headY += 138;
				}
				if (this.headY >= 138) {
					this.headY -= 138;
				}
				this.midlet.vibrate(100, 500L);
				this.midlet.playSound(10);
				return;
			}
			// Store the turn in bits 0x60 of the new head entry: 0x20 after a clockwise turn, 0x40
			// after a counterclockwise one. A straight step copies the previous head's bits, and
			// paint uses them to choose glyph variants.
			switch (newDirection) {
			case 1: {
				switch (this.body[this.length - 1] & 0xF) {
				case 1: {
					newDirection |= (byte) (this.body[this.length - 1] & 0x60);
					break;
				}
				case 2: {
					newDirection |= 0x20;
					break;
				}
				case 8: {
					newDirection |= 0x40;
					break;
				}
				}
				break;
			}
			case 2: {
				switch (this.body[this.length - 1] & 0xF) {
				case 1: {
					newDirection |= 0x40;
					break;
				}
				case 2: {
					newDirection |= (byte) (this.body[this.length - 1] & 0x60);
					break;
				}
				case 4: {
					newDirection |= 0x20;
					break;
				}
				}
				break;
			}
			case 4: {
				switch (this.body[this.length - 1] & 0xF) {
				case 2: {
					newDirection |= 0x40;
					break;
				}
				case 4: {
					newDirection |= (byte) (this.body[this.length - 1] & 0x60);
					break;
				}
				case 8: {
					newDirection |= 0x20;
					break;
				}
				}
				break;
			}
			case 8: {
				switch (this.body[this.length - 1] & 0xF) {
				case 1: {
					newDirection |= 0x20;
					break;
				}
				case 4: {
					newDirection |= 0x40;
					break;
				}
				case 8: {
					newDirection |= (byte) (this.body[this.length - 1] & 0x60);
					break;
				}
				}
				break;
			}
			}
			// Item 6 drops one tail segment per move for up to three moves, ending early once the
			// snake is down to three segments.
			if (this.bonusMode && this.itemType == 6) {
				if (this.length > 3) {
					for (int i = 0; i < this.length - 1; ++i) {
						this.body[i] = this.body[i + 1];
					}
					--this.length;
				} else {
					this.itemCounter = 1;
				}
				if (--this.itemCounter == 0) {
					this.endItem();
					this.itemType = 15;
				}
			}
			// Item 7 grows the snake by one segment per move for three moves.
			if (this.bonusMode && this.itemType == 7 && !this.grow) {
				this.grow = true;
				if (--this.itemCounter == 0) {
					this.endItem();
					this.itemType = 15;
				}
			}
			// When growing, the old head is marked fed and the new entry is appended. Otherwise
			// the new entry goes in at length and everything shifts down one place, dropping the
			// tail. body has room for 512 entries.
			if (this.grow) {
				this.body[this.length - 1] |= 0x10;
				this.body[this.length++] = newDirection;
				this.grow = false;
			} else {
				this.body[this.length] = newDirection;
				for (int i = 0; i < this.length; ++i) {
					this.body[i] = this.body[i + 1];
				}
			}
			// Only the direction nibble becomes the heading; the turn bits stay in body.
			this.direction = (byte) (newDirection & 0xF);
			// The creature is caught by the head or, during turbo, by either cell ahead; its
			// remaining value becomes score.
			if (this.bonusFoodTimer > 0
					&& ((this.headX == this.enemyX && this.headY == this.enemyY) || (this.turboTicks > 0 && ((this.bodyX1 == this.enemyX && this.bodyY1 == this.enemyY) || (this.bodyX2 == this.enemyX && this.bodyY2 == this.enemyY))))) {
				this.score += this.bonusFoodTimer;
				this.bonusFoodTimer = -1;
				this.grow = true;
				this.midlet.playSound(12);
				this.redrawBonus = true;
			}
		}
		// mark the cells covered by the snake for the rest of this update
		int markX = this.headX;
		int markY = this.headY;
		// Same walk as paint: from the head back along each segment's direction, wrapping at the
		// edges.
		for (int i2 = this.length - 1; i2 >= 0; --i2) {
			this.cellX[i2] = markX / 6;
			this.cellY[i2] = markY / 6;
			this.grid[this.cellX[i2] + this.cellY[i2] * 21] |= 0x10;
			switch (this.body[i2] & 0xF) {
			case 1: {
				markY += 6;
				break;
			}
			case 2: {
				markX += 6;
				break;
			}
			case 8: {
				markX -= 6;
				break;
			}
			case 4: {
				markY -= 6;
				break;
			}
			}
			if (markX <= 0) {
				markX += 126;
			}
			if (markX >= 126) {
				markX -= 126;
			}
			if (markY <= 0) {
				markY += 138;
			}
			if (markY >= 138) {
				markY -= 138;
			}
		}
		// Item 8 sweep, one step per update.
		if (this.itemType == 8) {
			if (this.itemCounter > 0 && this.itemCounter < 483) {
				// Occupied cells are skipped two at a time, so pellets land on every other free
				// cell with an odd index. A placed pellet makes its cell nonzero, so the next call
				// moves past it.
				while (this.itemCounter < 483 && this.grid[this.itemCounter] != 0) {
					this.itemCounter += 2;
				}
				if (this.itemCounter < 483) {
					this.grid[this.itemCounter] |= 0x20;
				}
			} else if (this.itemCounter >= 483) {
				this.itemCounter = -1;
			} else if (this.itemCounter < 0 && this.itemCounter > -483) {
				if ((this.grid[-this.itemCounter] & 0x20) != 0x0) {
					this.grid[-this.itemCounter] &= (byte) ~32;
				}
				this.itemCounter -= 2;
				// Once the sweep passes the end, the item ends and food returns at a new spot.
				if (this.itemCounter <= -483) {
					this.endItem();
					this.itemType = 15;
					this.fullRedraw = true;
					this.pickSpawn();
					this.foodX = this.spawnX;
					this.foodY = this.spawnY;
				}
			}
		}
		if (this.bonusMode && this.itemType == 10) {
			// Low byte minus one; example: a low byte of 12 becomes 11, and a low byte of 1 flips
			// invert and shifts.
			final int t = (this.flashState & 0xFF) - 1;
			if (t == 0) {
				this.invert = !this.invert;
				this.flashState >>= 8;
				this.fullRedraw = true;
			} else {
				this.flashState = ((this.flashState & 0xFFFFFF00) + t);
			}
			if (this.flashState == 0) {
				this.flashState = 33686016 + (10 + Math.abs(this.random.nextInt()) % 10);
			}
		}
		// Item checks run only on item ticks, so under items 1 and 2, which set itemInterval to
		// moveInterval, they run once per move.
		if (this.itemTick == 0) {
			if (this.bonusMode) {
				for (int i2 = 0; i2 < this.enemies.length; ++i2) {
					// A pick-up is collected by the head or, in turbo, by either cell ahead.
					// endItem runs before applyItem, so the old effect is undone first and
					// applyItem saves the restored moveInterval.
					if (this.enemies[i2][0] != 0
							&& ((this.headX == this.enemies[i2][2] && this.headY == this.enemies[i2][3]) || (this.turboTicks > 0 && ((this.bodyX1 == this.enemies[i2][2] && this.bodyY1 == this.enemies[i2][3]) || (this.bodyX2 == this.enemies[i2][2] && this.bodyY2 == this.enemies[i2][3]))))) {
						this.endItem();
						this.itemType = (byte) (this.enemies[i2][0] & 0xFF);
						this.enemies[i2][0] = 15;
						this.enemies[i2][1] = 0;
						this.applyItem();
					}
				}
				// Timed items count item ticks; items 5 to 9 count their own events instead.
				if (this.itemCounter > 0 && this.itemType != 5 && this.itemType != 6 && this.itemType != 7 && this.itemType != 8 && this.itemType != 9) {
					--this.itemCounter;
					if (this.itemCounter == 0) {
						this.endItem();
						this.itemType = 15;
					}
				}
			}
			// Item 8 pellets are eaten one point each at the head and, in turbo, at the two cells
			// ahead.
			if (this.bonusMode && this.itemType == 8) {
				final int cx = this.headX / 6 % 21;
				final int cy = this.headY / 6 % 23;
				if ((this.grid[cx + cy * 21] & 0x20) != 0x0) {
					++this.score;
					this.grid[cx + cy * 21] &= (byte) ~32;
					this.eatX = this.headX;
					this.eatY = this.headY;
					this.redrawItem = true;
					this.midlet.playSound(12);
				}
				if (this.turboTicks > 0) {
					final int cx1 = this.bodyX1 / 6 % 21;
					final int cy1 = this.bodyY1 / 6 % 23;
					if ((this.grid[cx1 + cy1 * 21] & 0x20) != 0x0) {
						++this.score;
						this.grid[cx1 + cy1 * 21] &= (byte) ~32;
						this.redrawItem = true;
						this.eatX = this.bodyX1;
						this.eatY = this.bodyY1;
						this.midlet.playSound(12);
					}
					final int cx2 = this.bodyX2 / 6 % 21;
					final int cy2 = this.bodyY2 / 6 % 23;
					if ((this.grid[cx2 + cy2 * 21] & 0x20) != 0x0) {
						++this.score;
						this.grid[cx2 + cy2 * 21] &= (byte) ~32;
						this.redrawItem = true;
						this.eatX = this.bodyX2;
						this.eatY = this.bodyY2;
						this.midlet.playSound(12);
					}
				}
			}
			if (this.itemType != 8
					&& ((this.headX == this.foodX && this.headY == this.foodY) || (this.turboTicks > 0 && ((this.bodyX1 == this.foodX && this.bodyY1 == this.foodY) || (this.bodyX2 == this.foodX && this.bodyY2 == this.foodY))))) {
				this.redrawItem = true;
				this.eatX = this.foodX;
				this.eatY = this.foodY;
				this.grow = true;
				this.midlet.playSound(12);
				// In a demo, score indexes the triples. Example: after the first food, score 1
				// selects triple 1; if its type is nonzero it places the creature, and score 2
				// selects the next food from triple 2.
				if (this.demo) {
					++this.score;
					if (this.scriptItems[this.score * 3 + 2] != 0) {
						this.bonusFoodTimer = 100;
						this.enemyX = 6 * this.scriptItems[this.score * 3 + 0];
						this.enemyY = 6 * this.scriptItems[this.score * 3 + 1];
						this.enemyType = this.scriptItems[this.score * 3 + 2];
						// Type 8 in a triple means a random creature type 1..7.
						if (this.enemyType == 8) {
							this.enemyType = 1 + Math.abs(this.random.nextInt()) % 7;
						}
						++this.score;
					}
					this.foodX = 6 * this.scriptItems[this.score * 3 + 0];
					this.foodY = 6 * this.scriptItems[this.score * 3 + 1];
				} else {
					this.score += this.scoreMultiplier;
					// Item 9 ends after five eaten foods, and each food resets the power timer.
					if (this.bonusMode && this.itemType == 9) {
						--this.itemCounter;
						if (this.itemCounter == 0) {
							this.endItem();
							this.itemType = 15;
						}
						// Example at difficulty 4: (8 - 4) >> 1 is 2, plus 1 gives 3, so the timer
						// is 45 to 87.
						this.powerTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.midlet.level >> 1) + 1);
					}
					this.pickSpawn();
					this.foodX = this.spawnX;
					this.foodY = this.spawnY;
					// A creature appears only when none is shown and item 9 is off, and only when
					// bit 2 of a random int is clear, about half of the foods eaten.
					if (this.bonusFoodTimer < 0 && this.itemType != 9 && (this.random.nextInt() & 0x4) == 0x0) {
						this.bonusFoodTimer = 25 + Math.abs(this.random.nextInt()) % 50;
						// Under item 5 the next three creatures are worth 24 more.
						if (this.itemType == 5) {
							this.bonusFoodTimer += 24;
							--this.itemCounter;
							if (this.itemCounter == 0) {
								this.endItem();
								this.itemType = 15;
							}
						}
						this.enemyType = 1 + Math.abs(this.random.nextInt()) % 7;
						this.pickSpawn();
						this.enemyX = this.spawnX;
						this.enemyPrevX = this.spawnX;
						this.enemyY = this.spawnY;
						this.enemyPrevY = this.spawnY;
						// Map a random 0..3 to one direction bit.
						this.enemyDirection = (byte) (Math.abs(this.random.nextInt()) % 4);
						if (this.enemyDirection == 0) {
							this.enemyDirection = 1;
						} else if (this.enemyDirection == 1) {
							this.enemyDirection = 2;
						} else if (this.enemyDirection == 2) {
							this.enemyDirection = 4;
						} else if (this.enemyDirection == 3) {
							this.enemyDirection = 8;
						}
						this.enemyFrame = 0;
						if (this.enemyType != 2 && this.enemyType != 1) {
							this.midlet.onBonus(9);
						}
					}
					// Each empty pick-up slot has a 1 in 16 chance per food to get a random type
					// 1..10 with lifetime 25 to 74, at a spot that no other slot uses.
					if (this.bonusMode) {
						for (int i2 = 0; i2 < this.enemies.length; ++i2) {
							if (this.enemies[i2][0] == 0) {
								if ((this.random.nextInt() & 0xF) == 15) {
									this.enemies[i2][1] = 25 + Math.abs(this.random.nextInt()) % 50;
									this.enemies[i2][0] = 1 + Math.abs(this.random.nextInt()) % 10;
									while (true) {
										this.pickSpawn();
										boolean collision = false;
										for (int m = 0; m < this.enemies.length; ++m) {
											if (m != i2 && this.enemies[m][2] == this.spawnX && this.enemies[m][3] == this.spawnY) {
												collision = true;
												break;
											}
										}
										if (!collision) {
											break;
										}
									}
									this.enemies[i2][2] = this.spawnX;
									this.enemies[i2][3] = this.spawnY;
									this.midlet.onBonus(11);
								}
							}
						}
					}
				}
			}
		}
		// Only creature types 3 to 7 move, one cell per enemy tick while shown in bonus mode.
		if (this.enemyTick == 0 && this.bonusMode && this.bonusFoodTimer > 0 && this.enemyType != 0 && this.enemyType != 1 && this.enemyType != 2) {
			int nextX = this.enemyX;
			int nextY = this.enemyY;
			switch (this.enemyDirection) {
			case 8: {
				nextX += 6;
				break;
			}
			case 4: {
				nextY += 6;
				break;
			}
			case 1: {
				nextY -= 6;
				break;
			}
			case 2: {
				nextX -= 6;
				break;
			}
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
			if (this.deadTimer == 0) {
				boolean collision2 = false;
				final int cx = nextX / 6 % 21;
				final int cy = nextY / 6 % 23;
				// Any nonzero grid byte blocks, including the snake's 0x10 marks set earlier in
				// this update.
				if (this.grid != null && this.grid[cx + cy * 21] != 0) {
					collision2 = true;
				}
				if (!collision2) {
					if (nextX == this.foodX && nextY == this.foodY) {
						collision2 = true;
					}
				}
				if (!collision2) {
					if (nextX == this.bonusX && nextY == this.bonusY) {
						collision2 = true;
					}
				}
				if (!collision2) {
					for (int i2 = 0; i2 < this.enemies.length; ++i2) {
						if (this.enemies[i2][0] != 0) {
							if (this.enemies[i2][2] == nextX && this.enemies[i2][3] == nextY) {
								collision2 = true;
							}
						}
					}
				}
				this.enemyPrevX = this.enemyX;
				this.enemyPrevY = this.enemyY;
				if (collision2) {
					// blocked: turn to the next direction bit
					this.enemyDirection <<= 2;
					// Shifting left by two then right by four reverses the heading: 1 becomes 4, 4
					// becomes 16 then 1, 2 becomes 8, 8 becomes 2.
					if (this.enemyDirection > 8) {
						this.enemyDirection >>= 4;
					}
				} else {
					this.enemyX = nextX;
					this.enemyY = nextY;
				}
				// Types 3 to 6 animate over two frames, type 7 over four.
				if (this.enemyType == 4 || this.enemyType == 5 || this.enemyType == 6 || this.enemyType == 3) {
					this.enemyFrame = (this.enemyFrame + 1) % 2;
				} else if (this.enemyType == 7) {
					this.enemyFrame = (this.enemyFrame + 1) % 4;
				}
			}
		}
		// When the power timer runs out, the food is erased and moved, and the timer restarts.
		if (this.bonusMode && this.itemType == 9 && this.powerTimer > 0 && this.frame % 2 == 0) {
			--this.powerTimer;
			if (this.powerTimer == 0) {
				this.eatX = this.foodX;
				this.eatY = this.foodY;
				this.redrawItem = true;
				this.pickSpawn();
				this.foodX = this.spawnX;
				this.foodY = this.spawnY;
				this.powerTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.midlet.level >> 1) + 1);
			}
		}
		// On frame ticks in a real game with no exit and item 8 off, the exit appears once score
		// passes the threshold; example: difficulty 5, level 1 and scoreBase 0 need more than 70.
		if (this.bonusMode && this.frame == 0) {
			if (!this.demo && this.itemType != 8 && this.bonusState == 0 && this.score > this.scoreBase + this.midlet.level * 10 + this.level * 20) {
				this.bonusState = 1;
				this.pickSpawn();
				this.bonusX = this.spawnX;
				this.bonusY = this.spawnY;
			}
			// The head must stand exactly on the exit on a frame-0 tick; the move interval then
			// drops to 1 for the shrinking phase.
			if (this.bonusState == 1 && this.headX == this.bonusX && this.headY == this.bonusY) {
				this.bonusState = 2;
				this.endItem();
				this.moveInterval = 1;
			}
		}
		// Clear the 0x10 marks set after the move; cellX/cellY still hold those cells.
		for (int i2 = this.length - 1; i2 >= 0; --i2) {
			this.grid[this.cellX[i2] + this.cellY[i2] * 21] &= (byte) ~16;
		}
	}

	/**
	 * Tries up to five random spots for one of nine 3 by 3 shapes, with its origin in columns
	 * 2..17 and rows 2..19. A spot is rejected when a filled cell meets food, the exit, a pick-up
	 * or a nonzero grid byte, which includes the snake's marks since update calls this while they
	 * are set. A demo uses (4, 12). Returns true when no spot was found; otherwise all nine cells
	 * are overwritten and the background redrawn.
	 */
	boolean placeObstacle() {
		int tries = 0;
		boolean collision;
		int shape;
		int ox;
		int oy;
		if (!this.demo) {
			do {
				collision = false;
				shape = Math.abs(this.random.nextInt()) % 9;
				ox = Math.abs(this.random.nextInt()) % 21;
				oy = Math.abs(this.random.nextInt()) % 23;
				if (ox < 2 || oy < 2 || ox > 17 || oy > 19) {
					collision = true;
				}
				if (!collision && ox < 21 && oy < 23 && this.grid[ox + oy * 21] != 0) {
					collision = true;
				}
				for (int y = 0; y < 3; ++y) {
					if (collision) {
						break;
					}
					for (int x = 0; x < 3; ++x) {
						if (this.obstacleShapes[shape][x + y * 3] != 0) {
							if ((ox + x) * 6 == this.foodX && (oy + y) * 6 == this.foodY) {
								collision = true;
								break;
							}
							if ((ox + x) * 6 == this.bonusX && (oy + y) * 6 == this.bonusY) {
								collision = true;
								break;
							}
							for (int j = 0; j < this.enemies.length; ++j) {
								if (this.enemies[j][0] != 0) {
									if (this.enemies[j][2] == (ox + x) * 6 && this.enemies[j][3] == (oy + y) * 6) {
										collision = true;
										break;
									}
								}
							}
							if (this.grid[ox + x + (oy + y) * 21] != 0) {
								collision = true;
								break;
							}
						}
					}
				}
			} while (collision && ++tries < 5);
		} else {
			collision = false;
			shape = Math.abs(this.random.nextInt()) % 9;
			ox = 4;
			oy = 12;
		}
		// All five tries failing leaves tries at 5, so nothing is placed; success on the fifth try
		// leaves it at 4.
		if (tries < 5) {
			this.obstacleX = ox;
			this.obstacleY = oy;
			for (int y = 0; y < 3; ++y) {
				for (int x = 0; x < 3; ++x) {
					this.grid[ox + x + (oy + y) * 21] = this.obstacleShapes[shape][x + y * 3];
				}
			}
			this.drawBackground();
			this.fullRedraw = true;
		}
		return collision;
	}

	/**
	 * Starts the effect of itemType, which update has just set from a pick-up. It saves
	 * moveInterval for endItem, draws a default duration of 25 to 74 item ticks, and replaces it
	 * for counted items.
	 */
	void applyItem() {
		this.savedMoveInterval = this.moveInterval;
		this.itemCounter = 25 + Math.abs(this.random.nextInt()) % 50;
		if (this.itemType != 8) {
			this.midlet.onBonus(4);
		}
		switch (this.itemType) {
		case 1: {
			this.midlet.playSound(0);
			// Speed-up: moveInterval drops by 2 with a floor of 1, so 5 becomes 3. The vibrate
			// length is itemCounter * 66 * moveInterval; for example 40 * 66 * 3 is 7920.
			--this.moveInterval;
			--this.moveInterval;
			if (this.moveInterval < 1) {
				this.moveInterval = 1;
			}
			this.itemInterval = this.moveInterval;
			if (!this.demo) {
				final int millis = this.itemCounter * (66 * this.moveInterval);
				this.midlet.vibrate(100, millis);
				break;
			}
			break;
		}
		case 2: {
			this.midlet.playSound(1);
			// Slow-down: moveInterval rises by 2 with a cap of 10.
			++this.moveInterval;
			++this.moveInterval;
			if (this.moveInterval > 10) {
				this.moveInterval = 10;
			}
			this.itemInterval = this.moveInterval;
			break;
		}
		case 4: {
			// no room for the obstacle: act as a speed-up instead
			if (this.placeObstacle()) {
				this.itemType = 1;
				this.midlet.playSound(0);
				--this.moveInterval;
				--this.moveInterval;
				if (this.moveInterval < 1) {
					this.moveInterval = 1;
				}
				this.itemInterval = this.moveInterval;
				if (!this.demo) {
					final int millis = this.itemCounter * (66 * this.moveInterval);
					this.midlet.vibrate(100, millis);
					break;
				}
				break;
			} else {
				// The obstacle was placed and stays until endItem restores the area.
				this.midlet.playSound(3);
				break;
			}
		}
		case 5: {
			// Item 5 boosts the next three creatures.
			this.midlet.playSound(7);
			this.itemCounter = 3;
			break;
		}
		case 6: {
			// Item 6 shrinks the snake for three moves.
			this.midlet.playSound(4);
			this.itemCounter = 3;
			break;
		}
		case 7: {
			// Item 7 grows the snake for three moves.
			this.midlet.playSound(5);
			this.itemCounter = 3;
			break;
		}
		case 8: {
			// Item 8 removes food, the creature and all pick-ups, and starts the pellet sweep at
			// cell 1.
			this.midlet.playSound(8);
			this.midlet.onBonus(13);
			this.itemCounter = 1;
			this.bonusFoodTimer = 0;
			this.redrawBonus = true;
			for (int i = 0; i < this.enemies.length; ++i) {
				this.enemies[i][0] = 15;
				this.enemies[i][1] = 0;
			}
			this.foodY = -1;
			this.foodX = -1;
			this.fullRedraw = true;
			break;
		}
		case 9: {
			// Item 9 lasts five foods, with the food moving whenever powerTimer runs out.
			this.midlet.playSound(6);
			this.powerTimer = (15 + Math.abs(this.random.nextInt()) % 15) * ((8 - this.midlet.level >> 1) + 1);
			this.itemCounter = 5;
			break;
		}
		case 3: {
			// Item 3 lets the snake pass through walls, which update checks by itemType.
			this.midlet.playSound(2);
			break;
		}
		case 10: {
			// Item 10 starts inverted and flips according to flashState.
			this.midlet.playSound(9);
			this.invert = true;
			this.flashState = 33686016 + (10 + Math.abs(this.random.nextInt()) % 10);
			this.fullRedraw = true;
			break;
		}
		}
	}

	/**
	 * Undoes the lasting part of the active item: items 1 and 2 restore moveInterval, item 4
	 * restores its 3 by 3 area from the level map or clears it, and item 10 stops inverting.
	 * Callers set itemType afterwards, usually to 15.
	 */
	void endItem() {
		switch (this.itemType) {
		case 1:
		case 2: {
			this.moveInterval = this.savedMoveInterval;
			this.itemInterval = this.moveInterval;
			break;
		}
		case 4: {
			for (int y = 0; y < 3; ++y) {
				for (int x = 0; x < 3; ++x) {
					this.grid[this.obstacleX + x + (this.obstacleY + y) * 21] = ((this.levelIndex != -1) ? Gameplay.levelMaps[this.levelIndex][this.obstacleX + x + (this.obstacleY + y) * 21]
							: 0);
				}
			}
			// With no break, item 4 goes on into the item 10 steps, so it also forces a full
			// redraw and clears invert.
			this.drawBackground();
		}
		case 10: {
			this.fullRedraw = true;
			this.invert = false;
			break;
		}
		}
		this.midlet.onBonus(0);
	}

	/**
	 * Picks a free cell for food, creature, exit or pick-up and stores it in spawnX/spawnY as
	 * pixels. It makes up to eight random picks and then scans the field.
	 */
	public void pickSpawn() {
		int tries = 0;
		boolean collision;
		int x;
		int y;
		do {
			collision = false;
			// Random cells lie in columns 2..18 and rows 2..20.
			x = Math.abs(this.random.nextInt()) % 17 + 2;
			y = Math.abs(this.random.nextInt()) % 19 + 2;
			// Avoid the row and column of the previous spawn, as well as occupied cells.
			if (x == this.spawnX / 6 || y == this.spawnY / 6) {
				collision = true;
			}
			if (x * 6 == this.foodX && y * 6 == this.foodY) {
				collision = true;
			}
			if (x * 6 == this.enemyX && y * 6 == this.enemyY) {
				collision = true;
			}
			if (this.bonusMode) {
				if (x * 6 == this.bonusX && y * 6 == this.bonusY) {
					collision = true;
				}
				for (int i = 0; i < this.enemies.length; ++i) {
					if (this.enemies[i][0] != 0) {
						if (this.enemies[i][2] == x * 6 && this.enemies[i][3] == y * 6) {
							collision = true;
							break;
						}
					}
				}
			}
			if (x < 21 && y < 23 && this.grid[x + y * 21] != 0) {
				collision = true;
			}
			++tries;
		} while (collision == true && tries < 8);
		// Random picks failed, so scan from the top left.
		if (tries >= 8) {
			// random placement failed: scan the field from the top left corner
			x = 2;
			y = 2;
			do {
				collision = false;
				if (x == this.spawnX / 6 || y == this.spawnY / 6) {
					collision = true;
				}
				if (x * 6 == this.foodX && y * 6 == this.foodY) {
					collision = true;
				}
				if (x * 6 == this.enemyX && y * 6 == this.enemyY) {
					collision = true;
				}
				if (this.bonusMode) {
					if (x * 6 == this.bonusX && y * 6 == this.bonusY) {
						collision = true;
					}
					for (int i = 0; i < this.enemies.length; ++i) {
						if (this.enemies[i][0] != 0) {
							if (this.enemies[i][2] == x * 6 && this.enemies[i][3] == y * 6) {
								collision = true;
								break;
							}
						}
					}
				}
				if (x < 21 && y < 23 && this.grid[x + y * 21] != 0) {
					collision = true;
				}
				// The scan moves across columns 2..17, then down rows 2..19; if nothing fits, it
				// settles on (17, 19) without checking.
				if (collision && ++x > 17) {
					x = 2;
					if (++y > 19) {
						x = 17;
						y = 19;
						collision = false;
					}
				}
			} while (collision == true);
		}
		this.spawnX = x * 6;
		this.spawnY = y * 6;
	}

	/**
	 * Replaces the SNAKE record store with one record. It holds the fields as ints in a fixed
	 * order, then length body bytes, the enemies table and all 483 grid bytes. loadGame reads the
	 * same order, so both must change together. Demos are not saved; errors are printed and the
	 * store closed.
	 */
	public void saveGame() {
		if (this.demo) {
			return;
		}
		RecordStore rs = null;
		try {
			try {
				RecordStore.deleteRecordStore("SNAKE");
			} catch (Exception ex) {
			}
			rs = RecordStore.openRecordStore("SNAKE", true);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(this.score);
			out.writeInt(this.levelIndex);
			out.writeInt(this.headX);
			out.writeInt(this.headY);
			out.writeInt(this.direction);
			out.writeInt(this.length);
			// Only the live segments are written, so loadGame needs length before it can read
			// them.
			out.write(this.body, 0, this.length);
			out.writeInt(this.foodX);
			out.writeInt(this.foodY);
			out.writeInt(this.powerTimer);
			out.writeInt(this.bonusFoodTimer);
			out.writeInt(this.enemyType);
			out.writeInt(this.enemyX);
			out.writeInt(this.enemyY);
			out.writeInt(this.deadTimer);
			out.writeInt(this.scoreMultiplier);
			out.writeInt(this.moveInterval);
			out.writeInt(this.frameInterval);
			out.writeInt(this.enemyInterval);
			out.writeInt(this.savedMoveInterval);
			out.writeInt(this.itemInterval);
			out.writeInt(this.bonusMode ? 1 : 0);
			out.writeInt(this.level);
			out.writeInt(this.dirtyX);
			out.writeInt(this.dirtyY);
			out.writeInt(this.dirtyWidth);
			out.writeInt(this.dirtyHeight);
			out.writeInt(this.turboTicks);
			out.writeInt(this.bodyX1);
			out.writeInt(this.bodyX2);
			out.writeInt(this.bodyY1);
			out.writeInt(this.bodyY2);
			out.writeInt(this.angle);
			out.writeInt(this.redrawHead ? 1 : 0);
			out.writeInt(this.offsetX);
			out.writeInt(this.offsetY);
			out.writeInt(this.redrawItem ? 1 : 0);
			out.writeInt(this.eatX);
			out.writeInt(this.eatY);
			out.writeInt(this.obstacleX);
			out.writeInt(this.obstacleY);
			out.writeInt(this.invert ? 1 : 0);
			out.writeInt(this.flashState);
			out.writeInt(this.bonusX);
			out.writeInt(this.bonusY);
			out.writeInt(this.bonusState);
			out.writeInt(this.enemyDirection);
			out.writeInt(this.enemyPrevX);
			out.writeInt(this.enemyPrevY);
			out.writeInt(this.enemyFrame);
			out.writeInt(this.scoreBase);
			out.writeInt(this.itemType);
			out.writeInt(this.itemCounter);
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					out.writeInt(this.enemies[i][j]);
				}
			}
			out.write(this.grid);
			out.close();
			bout.close();
			final byte[] data = bout.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex2) {
			System.out.println("saveGame: " + ex2);
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * Reads record 1 of SNAKE in saveGame's order. It returns false on any exception, such as a
	 * missing store, and the constructor then starts a fresh game.
	 */
	public boolean loadGame() {
		try {
			final RecordStore rs = RecordStore.openRecordStore("SNAKE", false);
			final byte[] data;
			try {
				data = rs.getRecord(1);
			} finally {
				// The record bytes are already in data, so the store can be closed before parsing.
				rs.closeRecordStore();
			}
			final ByteArrayInputStream bin = new ByteArrayInputStream(data);
			final DataInputStream in = new DataInputStream(bin);
			this.score = in.readInt();
			this.levelIndex = in.readInt();
			this.headX = in.readInt();
			this.headY = in.readInt();
			this.direction = (byte) in.readInt();
			this.length = in.readInt();
			// length, read just before, sizes this read, matching how saveGame wrote the body.
			in.read(this.body, 0, this.length);
			this.foodX = in.readInt();
			this.foodY = in.readInt();
			this.powerTimer = in.readInt();
			this.bonusFoodTimer = in.readInt();
			this.enemyType = in.readInt();
			this.enemyX = in.readInt();
			this.enemyY = in.readInt();
			this.deadTimer = in.readInt();
			this.scoreMultiplier = in.readInt();
			this.moveInterval = in.readInt();
			this.frameInterval = in.readInt();
			this.enemyInterval = in.readInt();
			this.savedMoveInterval = in.readInt();
			this.itemInterval = in.readInt();
			this.bonusMode = (in.readInt() == 1);
			this.level = in.readInt();
			this.dirtyX = in.readInt();
			this.dirtyY = in.readInt();
			this.dirtyWidth = in.readInt();
			this.dirtyHeight = in.readInt();
			this.turboTicks = (byte) in.readInt();
			this.bodyX1 = in.readInt();
			this.bodyX2 = in.readInt();
			this.bodyY1 = in.readInt();
			this.bodyY2 = in.readInt();
			this.angle = in.readInt();
			this.redrawHead = (in.readInt() == 1);
			this.offsetX = (byte) in.readInt();
			this.offsetY = (byte) in.readInt();
			this.redrawItem = (in.readInt() == 1);
			this.eatX = in.readInt();
			this.eatY = in.readInt();
			this.obstacleX = in.readInt();
			this.obstacleY = in.readInt();
			this.invert = (in.readInt() == 1);
			this.flashState = in.readInt();
			this.bonusX = in.readInt();
			this.bonusY = in.readInt();
			this.bonusState = (byte) in.readInt();
			this.enemyDirection = (byte) in.readInt();
			this.enemyPrevX = in.readInt();
			this.enemyPrevY = in.readInt();
			this.enemyFrame = in.readInt();
			this.scoreBase = in.readInt();
			this.itemType = (byte) in.readInt();
			this.itemCounter = in.readInt();
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					this.enemies[i][j] = in.readInt();
				}
			}
			in.read(this.grid);
			in.close();
			bin.close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
}
