/*
 * Runs a lane-based puzzle game drawn into an off-screen buffer. The player aims pieces at the
 * left edge, and a launched piece becomes a walker that slides right until it touches bricks.
 * Blocks of bricks arrive on the right and scroll one column left per spawn, and closed brick
 * outlines are swept away for points. update() applies one queued key through applyAction, then,
 * every 30 ms or more, runs step() during play or the failure and ending phases after it. step()
 * calls spawnRow(), advanceWalker() and claimCells(), which share the circular grid indexed
 * through scrollOffset, and it redraws the buffer that paint() centres on screen. init() reads
 * back what saveState() wrote in the same field order, and reset() or, for a restored game,
 * resume() loads images and the random source before play.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class StaqqerScreen extends GameCanvas {
	/**
	 * MIDP numbers the first record added to a store 1, so the record that saveState adds to an
	 * empty store is the one read and overwritten here.
	 */
	private static final int STATE_FILE = 1;
	/**
	 * Minimum milliseconds gathered in update before one logic tick runs.
	 */
	private static final int FRAME_TICK = 30;
	/**
	 * Milliseconds between the two frames of the ending character.
	 */
	private static final int ANIM_TICK = 600;
	/**
	 * reset starts phaseTimer this far below goalDistance, so the first bricks of a new game
	 * arrive this many ms after it starts.
	 */
	private static final int BONUS_TICK = 1000;
	/**
	 * Ending chosen in showEnding by comparing the score with bestScore; showEnding and
	 * drawCharacter also match these values as the literals 0 to 3.
	 */
	private static final int ENDING_NONE = 0;
	private static final int ENDING_THUMBUP = 1;
	private static final int ENDING_JUMP = 2;
	private static final int ENDING_TRAVOLTA = 3;

	private GameConfig config;
	private Image tileImage;
	private Image[] digitImages;
	private Image[] faceImages;
	private Image buffer;
	private Image background;
	private Image endBackground;
	private Image cry1Image;
	private Image cry2Image;
	private Image thumbUp1Image;
	private Image thumbUp2Image;
	private Image jump1Image;
	private Image jump2Image;
	private Image travolta1Image;
	private Image travolta2Image;
	private Graphics bufferGraphics;
	private Random random;
	/**
	 * A 4x4 scratch array, indexed row * 4 + col, that spawnRow fills with 2 for each brick of the
	 * next block.
	 */
	private byte[] pattern;
	/**
	 * Action 0 to 4 from onKeyPressed, or -1 for none; only the latest key before the next update
	 * is applied.
	 */
	private int pendingKey;
	private boolean assetsLoaded;
	private boolean endImageLoaded;
	private int tickCount;
	private int frameAccumulator;
	private boolean finished;
	private boolean restored;
	private boolean active;
	/**
	 * Counts ms toward the next spawn during play, then ms spent in the failure and ending phases.
	 */
	private int phaseTimer;
	/**
	 * Times the current sweep during play and the ending character's frame swaps afterwards.
	 */
	private int animTimer;
	/**
	 * Times the blink of cells marked 4 during a sweep.
	 */
	private int stateTimer;
	/**
	 * Times how long the bonus or penalty number stays on screen.
	 */
	private int effectTimer;
	/**
	 * Wall-clock ms up to which walker movement has been counted; -1 means the clock restarts on
	 * the next tick with a walker on the board.
	 */
	private long lastTickTime;
	/**
	 * Slot of kinds holding the aimed piece; the ring of five wraps with % 5.
	 */
	private byte queueHead;
	/**
	 * Lane of the aimed piece's top row.
	 */
	private byte rowIndex;
	private byte rotation;
	private byte[] kinds;
	/**
	 * Per lane, columns - 3 cells: 0 empty, 2 brick, 4 brick being swept. Screen column j (3 or
	 * more) of a lane is index lane * (columns - 3) + (scrollOffset + j - 3) % (columns - 3), so
	 * scrolling only changes scrollOffset.
	 */
	private byte[] grid;
	/**
	 * Grid index shown at screen column 3 of every lane.
	 */
	private byte scrollOffset;
	/**
	 * The two launched pieces; a walker whose x is at least the board width is idle.
	 */
	private Walker[] walkers;
	/**
	 * Milliseconds between spawns; speed-ups lower it.
	 */
	private int goalDistance;
	private int score;
	/**
	 * True while cells marked 4 blink; no spawn happens then.
	 */
	private boolean sweeping;
	private byte frameIndex;
	/**
	 * Sweeps finished since the last speed-up.
	 */
	private byte comboCount;
	private boolean showingBonus1;
	private boolean showingBonus2;
	/**
	 * Points from the last clear, shown while showingBonus1 holds; bonus2 is the negative penalty
	 * for a walker leaving the board.
	 */
	private int bonus1;
	private int bonus2;
	private int bestScore;
	private boolean failed;
	private boolean finishing;
	private byte endingType;
	private byte animFrame;
	private boolean started;
	
	/**
	 * Builds the grid and walkers sized from the GameConfig passed in, then reads the saved record
	 * if the store holds one. restored and the saved fields are set only when the first value read
	 * is true. The reads carry no field names, so they must keep saveState's write order exactly.
	 * Any failure, including a store that does not exist (openRecordStore with false throws then),
	 * leaves active false.
	 */
	@Override
	public void init(Object data) throws Exception {
		super.init(data);
		
		config = (GameConfig)data;
		int columns = config.getColumns();
		int lanes = config.getLanes();
		
		finished = false;
		assetsLoaded = false;
		// With 12 columns and 8 lanes the grid holds 9 * 8 = 72 cells; the three leftmost screen
		// columns have no grid cells.
		grid = new byte[(columns - 3) * lanes];
		kinds = new byte[5];
		walkers = new Walker[2];
		walkers[0] = new Walker();
		walkers[1] = new Walker();
		
		restored = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("StaqqerState", false);
			if (rs.getNumRecords() != 0) {
				byte[] data2 = rs.getRecord(STATE_FILE);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data2));
				
				active = dis.readBoolean();
				if (active) {
					restored = true;
					
					phaseTimer = dis.readInt();
					animTimer = dis.readInt();
					stateTimer = dis.readInt();
					effectTimer = dis.readInt();
					lastTickTime = dis.readLong();
					queueHead = dis.readByte();
					rowIndex = dis.readByte();
					rotation = dis.readByte();
					scrollOffset = dis.readByte();
					goalDistance = dis.readInt();
					score = dis.readInt();
					frameIndex = dis.readByte();
					comboCount = dis.readByte();
					bonus1 = dis.readInt();
					bonus2 = dis.readInt();
					bestScore = dis.readInt();
					sweeping = dis.readBoolean();
					showingBonus1 = dis.readBoolean();
					showingBonus2 = dis.readBoolean();
					for (int i = 0; i < 5; i++)
						kinds[i] = dis.readByte();
					for (int i = 0; i < (columns - 3) * lanes; i++)
						grid[i] = dis.readByte();
					for (int i = 0; i < 2; i++) {
						walkers[i].setRotation(dis.readByte());
						walkers[i].setKind(dis.readByte());
						walkers[i].setX(dis.readInt());
						walkers[i].setY(dis.readInt());
					}
					failed = dis.readBoolean();
					finishing = dis.readBoolean();
					endingType = dis.readByte();
					animFrame = dis.readByte();
					started = dis.readBoolean();
				}
				dis.close();
			}
			else
				active = false;
			rs.closeRecordStore();
		}
		catch (Exception ex) {
			active = false;
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Starts a fresh game. It loads images and the random source on first use, clears the grid and
	 * fills all five queue slots with random kinds 0 to 3. It aims in the lane above the middle,
	 * lane 3 of 8 for example. active becomes true, so a later saveState stores this game.
	 */
	public void reset() {
		int columns = config.getColumns();
		int lanes = config.getLanes();
		
		if (!assetsLoaded)
			loadAssets();
		
		restored = false;
		finished = false;
		active = true;
		endImageLoaded = false;
		animFrame = 1;
		started = true;
		pendingKey = -1;
		finishing = false;
		failed = false;
		tickCount = 0;
		frameAccumulator = 0;
		rowIndex = (byte)(lanes / 2 - 1);
		queueHead = 0;
		scrollOffset = 0;
		rotation = 0;
		score = 0;
		sweeping = false;
		frameIndex = 0;
		showingBonus1 = false;
		showingBonus2 = false;
		comboCount = 0;
		goalDistance = config.getSpawnInterval();
		// With a spawn interval of 3000 ms this starts at 2000, so the first block arrives after
		// one second of play.
		phaseTimer = goalDistance - BONUS_TICK;
		lastTickTime = -1;
		// Both walkers start idle, because every idle test compares x with the board width.
		walkers[0].setX(10000);
		walkers[1].setX(10000);

		for (int i = 0; i < 5; i++)
			kinds[i] = (byte)(abs(random.nextInt()) % 4);
		for (int i = 0; i < (columns - 3) * lanes; i++)
			grid[i] = 0;
		
		super.reset();
	}
	
	/**
	 * Loads the tile strip and background, takes digit and piece images from config, and creates
	 * the buffer at board size. A failure is only printed and leaves assetsLoaded false, so the
	 * next reset tries again.
	 */
	private void loadAssets() {
		try {
			int width = config.getBoardWidth();
			int height = config.getBoardHeight();
			tileImage = Image.createImage("/tiles.png");
			digitImages = config.getDigitImages();
			faceImages = config.getPieceImages();
			background = Image.createImage("/gamebg.png");
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			pattern = new byte[16];
			random = new Random(System.currentTimeMillis());
			assetsLoaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The queued key is applied at once, even on calls that skip the tick, but never during the
	 * failure or ending phases. Elapsed time then gathers until FRAME_TICK and is spent as one
	 * tick: three calls of 12 ms run a single 36 ms tick on the third.
	 */
	public void update(int elapsed, int fps) {
		if (pendingKey >= 0 && !failed && !finishing) {
			applyAction(pendingKey);
			pendingKey = -1;
		}
		
		frameAccumulator += elapsed;
		if (frameAccumulator < FRAME_TICK)
			return;
		
		elapsed = frameAccumulator;
		frameAccumulator = 0;
		tickCount++;
		// Failure phase: the ending images load on its first tick. After getFailDuration ms it
		// turns into finishing, draws the first ending frame and clears active, so a save no
		// longer stores the game.
		if (failed) {
			if (!endImageLoaded)
				showEnding();
			phaseTimer += elapsed;
			if (phaseTimer > config.getFailDuration()) {
				phaseTimer = 0;
				failed = false;
				finishing = true;
				drawCharacter(0);
				active = false;
			}
		}
		else if (finishing) {
			phaseTimer += elapsed;
			if (phaseTimer >= config.getEndingDuration(endingType))
				finished = true;
			else
				drawCharacter(elapsed);
		}
		else
			step(elapsed);
	}
	
	/**
	 * For a game that ended in this session, it records a high score, zeroes the timers, picks an
	 * ending and plays its effect. For a restored game those steps happened before the save, so
	 * only the images reload. endImageLoaded becomes true even if loading throws, so the load is
	 * tried once.
	 */
	private void showEnding() {
		if (!restored) {
			if (SaveStore.getInstance() != null && SaveStore.getInstance().isHighScore(0, getScore())) {
				SaveStore.getInstance().addHighScore(0, getScore());
			}
			
			try {
				SaveStore.getInstance().save();
			}
			catch (Exception ex) {
			}
			
			phaseTimer = 0;
			animTimer = 0;
			stateTimer = 0;
			// With bestScore 1000 and a margin of 500, a score of 1600 gives TRAVOLTA, 1200 gives
			// JUMP, 600 gives THUMBUP and 400 gives NONE.
			if (score > bestScore + config.getTopScoreMargin())
				endingType = ENDING_TRAVOLTA;
			else if (score > bestScore)
				endingType = ENDING_JUMP;
			else if (score > bestScore / 2)
				endingType = ENDING_THUMBUP;
			else
				endingType = ENDING_NONE;
			
			switch (endingType) {
			case ENDING_NONE: Effects.poor(); break;
			case ENDING_THUMBUP:
			case ENDING_JUMP: Effects.good(); break;
			case ENDING_TRAVOLTA: Effects.great(); break;
			}
		}
		
		try {
			// Only the two frames of the chosen ending are loaded; unloadImages and saveState
			// release them.
			endBackground = Image.createImage("/endbg.png");
			switch (endingType) {
			case 0:
				cry1Image = Image.createImage("/cry1.png");
				cry2Image = Image.createImage("/cry2.png");
				break;
			case 1:
				thumbUp1Image = Image.createImage("/thumbup1.png");
				thumbUp2Image = Image.createImage("/thumbup2.png");
				break;
			case 2:
				jump1Image = Image.createImage("/jump1.png");
				jump2Image = Image.createImage("/jump2.png");
				break;
			case 3:
				travolta1Image = Image.createImage("/travolta1.png");
				travolta2Image = Image.createImage("/travolta2.png");
				break;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		endImageLoaded = true;
	}
	
	/**
	 * Redraws the end screen into the buffer: the background, the final score, then one of two
	 * frames of the ending character. animTimer flips the frame once it passes ANIM_TICK, so the
	 * pose changes about every 600 ms. Passing 0 draws the frame without advancing it.
	 */
	private void drawCharacter(int elapsed) {
		drawEnd(bufferGraphics);
		drawNumber(bufferGraphics, config.getEndScoreX(), config.getEndScoreY(), score);
		
		switch (endingType) {
		case 0:
			if (animFrame == 1)
				bufferGraphics.drawImage(cry1Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			else
				bufferGraphics.drawImage(cry2Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			if (animFrame == 1)
				bufferGraphics.drawImage(thumbUp1Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			else
				bufferGraphics.drawImage(thumbUp2Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			// For JUMP, frame 1 uses the second image, and frame 2 draws the first image 10 pixels
			// higher.
			if (animFrame == 1)
				bufferGraphics.drawImage(jump2Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			else
				bufferGraphics.drawImage(jump1Image, config.getCharacterX(), config.getCharacterY() - 10, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			if (animFrame == 1)
				bufferGraphics.drawImage(travolta1Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			else
				bufferGraphics.drawImage(travolta2Image, config.getCharacterX(), config.getCharacterY(), Graphics.TOP | Graphics.LEFT);
			break;
		}
		
		animTimer += elapsed;
		if (animTimer > ANIM_TICK) {
			animTimer = 0;
			if (animFrame == 1)
				animFrame = 2;
			else
				animFrame = 1;
		}
	}
	
	/**
	 * One play tick. A due spawn fails the game or scrolls and adds a block, and a finished sweep
	 * clears its cells. The buffer is then redrawn in this order: background, numbers and queue,
	 * aimed piece, blinking cells, walkers with landing markers, bricks. Walkers move by
	 * wall-clock time and are tested against the grid as they go.
	 */
	private void step(int elapsed) {
		int width = config.getBoardWidth();
		int height = config.getBoardHeight();
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		int columns = config.getColumns();
		int lanes = config.getLanes();
		
		// The spawn clock stops during a sweep, so bricks never scroll while cells are marked 4.
		if (!sweeping)
			phaseTimer += elapsed;
		if (sweeping) {
			animTimer += elapsed;
			stateTimer += elapsed;
		}
		if (showingBonus1 || showingBonus2)
			effectTimer += elapsed;
		
		boolean spawned = false;
		if (!sweeping && phaseTimer >= goalDistance) {
			phaseTimer = 0;
			spawned = true;
			for (int lane = 0; lane < lanes; lane++) {
				// Screen column 3 of each lane is index scrollOffset. A brick there would wrap to
				// the right edge on the next scroll, so it ends the game instead.
				if (grid[lane * (columns - 3) + scrollOffset] == 2) {
					failed = true;
					return;
				}
			}
			
			// Advancing scrollOffset moves every cell one screen column left. The freed index
			// becomes the rightmost screen column, inside the four columns that spawnRow writes.
			scrollOffset = (byte)(++scrollOffset % (columns - 3));
			spawnRow(bufferGraphics);
		}
		// Once getSweepDuration has passed since the latest clear, every cell marked 4 is emptied
		// and the sweep counts toward a speed-up.
		if (sweeping && animTimer >= config.getSweepDuration()) {
			sweeping = false;
			for (int lane = 0; lane < lanes; lane++) {
				for (int col = 0; col < columns - 3; col++) {
					int gridCol = (scrollOffset + col) % (columns - 3);
					if (grid[lane * (columns - 3) + gridCol] == 4)
						grid[lane * (columns - 3) + gridCol] = 0;
				}
			}
			
			comboCount++;
			// Every getSpeedUpInterval sweeps the interval drops by getSpeedUpStep, but only while
			// the result stays at least 30. With a step of 50, 130 becomes 80, then 30, then
			// stays.
			if (comboCount >= config.getSpeedUpInterval()) {
				comboCount = 0;
				if (goalDistance >= config.getSpeedUpStep() + 30)
					goalDistance -= config.getSpeedUpStep();
			}
		}
		
		bufferGraphics.setClip(0, 0, width, height);
		bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// While either number shows, the queue and the score are not drawn; both numbers share
		// effectTimer.
		if (showingBonus1) {
			if (effectTimer < config.getBonusDisplayTime())
				drawNumber(bufferGraphics, config.getBonusX(), config.getBonusY(), bonus1);
			else
				showingBonus1 = false;
		}
		if (showingBonus2) {
			if (effectTimer < config.getBonusDisplayTime())
				drawNumber(bufferGraphics, config.getPenaltyX(), config.getPenaltyY(), bonus2);
			else
				showingBonus2 = false;
		}
		if (!showingBonus1 && !showingBonus2) {
			drawLanes(bufferGraphics);
			drawNumber(bufferGraphics, config.getScoreX(), config.getScoreY(), score);
		}
		drawPattern(bufferGraphics, 0, rowIndex * laneHeight, kinds[queueHead], rotation);
		
		if (sweeping) {
			// The blink phase flips every getBlinkInterval ms, and marked cells are drawn only in
			// phase 0. The brick pass below draws only value 2, so these cells flash.
			if (stateTimer >= config.getBlinkInterval()) {
				stateTimer = 0;
				frameIndex = (byte)(++frameIndex % 2);
			}
			if (frameIndex == 0) {
				for (int lane = 0; lane < lanes; lane++) {
					for (int col = 0; col < columns - 3; col++) {
						int gridCol = (scrollOffset + col) % (columns - 3);
						if (grid[lane * (columns - 3) + gridCol] == 4)
							drawTile(bufferGraphics, (col + 3) * cellWidth, lane * laneHeight, 4);
					}
				}
			}
		}
		
		// Pixels to move come from wall-clock time, not elapsed. At 60 px/s with 40 ms since
		// lastTickTime, walkDelta is 2 and lastTickTime advances 33 ms, so 7 ms carry over. The
		// first tick after a reset to -1 only starts the clock. One value is found and shared by
		// both walkers.
		int walkDelta = 0;
		for (int i = 0; i < 2; i++) {
			if (walkers[i].getX() < width) {
				if (lastTickTime < 0) {
					lastTickTime = System.currentTimeMillis();
					break;
				}
				else {
					int speed = config.getWalkerSpeed();
					walkDelta = (int)((System.currentTimeMillis() - lastTickTime) * speed / 1000);
					if (walkDelta > 0) {
						lastTickTime += walkDelta * 1000L / speed;
						break;
					}
					else
						break;
				}
			}
		}
		// A restored game is redrawn by resume without moving pieces.
		if (restored)
			walkDelta = 0;
		
		boolean checkedWarnings = false;
		for (int i = 0; i < 2; i++) {
			Walker walker = walkers[i];
			if (walker.getX() < width) {
				boolean stepped = false;
				// A spawn has just shifted the bricks one column left, so each walker is tested in
				// place before it moves.
				if (spawned)
					stepped = advanceWalker(walker);
				if (!stepped) {
					int remaining = walkDelta;
					// Movement is split into steps of at most 4 pixels with a grid test after
					// each, so a long tick still tests the walker every 4 pixels.
					while (remaining > 0) {
						if (remaining > 4) {
							walker.setX(walker.getX() + 4);
							remaining -= 4;
						}
						else {
							walker.setX(walker.getX() + remaining);
							remaining = 0;
						}
							
						if (walker.getX() < width) {
							stepped = advanceWalker(walker);
						}
						else {
							// the piece left the board: points are taken off by its kind
							stepped = true;
							// A walker that leaves the board costs 400, 200, 100 or 50 points for
							// kinds 0 to 3, and the score floors at 0. At 120, losing a kind-1
							// piece leaves 0 while -200 is still shown. The walker stays beyond
							// the width and so is idle.
							int minus = 0;
							switch (walker.getKind()) {
							case 0: minus = 400; break;
							case 1: minus = 200; break;
							case 2: minus = 100; break;
							case 3: minus = 50; break;
							}
							if (score > minus)
								score -= minus;
							else
								score = 0;
							bonus2 = -minus;
							effectTimer = 0;
							showingBonus2 = true;
							Vibrator.vibrate(100, 150);
						}
							
						if (stepped) {
							break;
						}
					}
					// drawWarnings can run once per moving walker in one tick; the flag only makes
					// sure it runs at least once.
					drawWarnings(bufferGraphics);
					checkedWarnings = true;
					// A walker that was used up or left the board is not drawn.
					if (!stepped)
						drawPattern(bufferGraphics, walker.getX(), walker.getY(), walker.getKind(), walker.getRotation());
				}
			}
		}
		if (!checkedWarnings)
			drawWarnings(bufferGraphics);
		
		// Bricks are drawn last, over walkers and markers.
		int x = 0;
		int y = 0;
		for (int row = 0; row < lanes; row++) {
			x = 3 * cellWidth;
			for (int col = 0; col < columns - 3; col++) {
				int gridCol = (scrollOffset + col) % (columns - 3);
				if (grid[row * (columns - 3) + gridCol] == 2)
					drawTile(bufferGraphics, x, y, 2);
				x += cellWidth;
			}
			y += laneHeight;
		}
		
		// With no walker on the board the clock resets, so idle time does not move the next
		// launched piece.
		boolean anyWalking = false;
		for (int i = 0; i < 2; i ++) {
			if (walkers[i].getX() < width) {
				anyWalking = true;
				break;
			}
		}
		if (!anyWalking)
			lastTickTime = -1;
	}
	
	/**
	 * Centres the board buffer on the canvas, and during the failure phase draws text 6 from
	 * Strings over it.
	 */
	public void paint(Graphics g) {
		int x = (getWidth() - config.getBoardWidth()) / 2;
		int y = (getHeight() - config.getBoardHeight()) / 2;
		g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
		if (failed)
			drawText(g, Strings.get(6), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	/**
	 * True from reset until the failure phase ends; saveState stores a game only while this holds.
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Drops the ending images; showEnding loads them again when needed.
	 */
	public void unloadImages() {
		endBackground = null;
		cry1Image = null;
		cry2Image = null;
		thumbUp1Image = null;
		thumbUp2Image = null;
		jump1Image = null;
		jump2Image = null;
		travolta1Image = null;
		travolta2Image = null;
		super.unloadImages();
	}

	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Writes the game to record STATE_FILE. It creates the store, or deletes and recreates it if
	 * opening fails, and writes nothing if that fails too. A game that is not active is stored as
	 * a single false, which init reads as nothing to restore. Once the store has opened, every
	 * reference is dropped, config included, so methods that read config cannot run until init
	 * supplies it again.
	 */
	public void saveState() {
		int columns = config.getColumns();
		int lanes = config.getLanes();
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("StaqqerState", true);
		}
		catch (Exception ex) {
			try {
				RecordStore.deleteRecordStore("StaqqerState");
				rs = RecordStore.openRecordStore("StaqqerState", true);
			}
			catch (Exception ex2) {
				return;
			}
		}
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// The order written here must match the order init reads.
			if (active) {
				dos.writeBoolean(true);
				dos.writeInt(phaseTimer);
				dos.writeInt(animTimer);
				dos.writeInt(stateTimer);
				dos.writeInt(effectTimer);
				dos.writeLong(lastTickTime);
				dos.writeByte(queueHead);
				dos.writeByte(rowIndex);
				dos.writeByte(rotation);
				dos.writeByte(scrollOffset);
				dos.writeInt(goalDistance);
				dos.writeInt(score);
				dos.writeByte(frameIndex);
				dos.writeByte(comboCount);
				dos.writeInt(bonus1);
				dos.writeInt(bonus2);
				dos.writeInt(bestScore);
				dos.writeBoolean(sweeping);
				dos.writeBoolean(showingBonus1);
				dos.writeBoolean(showingBonus2);
				for (int i = 0; i < 5; i++)
					dos.writeByte(kinds[i]);
				for (int i = 0; i < (columns - 3) * lanes; i++)
					dos.writeByte(grid[i]);
				for (int i = 0; i < 2; i++) {
					dos.writeByte(walkers[i].getRotation());
					dos.writeByte(walkers[i].getKind());
					dos.writeInt(walkers[i].getX());
					dos.writeInt(walkers[i].getY());
				}
				dos.writeBoolean(failed);
				dos.writeBoolean(finishing);
				dos.writeByte(endingType);
				dos.writeByte(animFrame);
				dos.writeBoolean(started);
			}
			else
				dos.writeBoolean(false);
						
			byte[] data = baos.toByteArray();
			// The first save adds record 1, and later saves overwrite it.
			if (rs.getNumRecords() != 0)
				rs.setRecord(STATE_FILE, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			
			baos.close();
			dos.close();
			rs.closeRecordStore();
		}
		catch (Exception ex) {
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex2) {
			}
		}
		
		config = null;
		tileImage = null;
		digitImages = null;
		faceImages = null;
		background = null;
		buffer = null;
		bufferGraphics = null;
		random = null;
		kinds = null;
		grid = null;
		pattern = null;
		walkers = null;
		endBackground = null;
		cry1Image = null;
		cry2Image = null;
		thumbUp1Image = null;
		thumbUp2Image = null;
		jump1Image = null;
		jump2Image = null;
		travolta1Image = null;
		travolta2Image = null;
	}
	
	/**
	 * For a restored game, reloads images and redraws once. A failed game goes through step(0),
	 * with restored still true so walkers stay put. A finishing game goes through showEnding,
	 * which reloads its images without recording the score again. In every case lastTickTime
	 * becomes -1, so time spent paused does not move walkers.
	 */
	public void resume() {
		if (restored) {
			loadAssets();
			pendingKey = -1;
			tickCount = 0;
			frameAccumulator = 0;
			endImageLoaded = false;
			if (failed)
				step(0);
			else if (finishing)
				showEnding();
			restored = false;
			
			super.reset();
		}
		
		lastTickTime = -1;
		super.resume();
	}
	
	/**
	 * showEnding compares the final score with this value to choose the ending.
	 */
	public void setBestScore(int value) {
		bestScore = value;
	}
	
	public int getScore() {
		return score;
	}
	
	/**
	 * Maps a keypad key or game action to a pending action: 0 fires (5 or FIRE), 1 moves up, 2
	 * moves down, 3 turns rotation back and 4 turns it forward. Other keys leave pendingKey
	 * unchanged.
	 */
	public void onKeyPressed(int key, int action) {
		if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
			pendingKey = 0;
		else if (key == Canvas.KEY_NUM2 || action == Canvas.UP)
			pendingKey = 1;
		else if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
			pendingKey = 2;
		else if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT)
			pendingKey = 3;
		else if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
			pendingKey = 4;
	}
	
	/**
	 * Applies one action to the aimed piece. Firing tests the cells that the piece covers in the
	 * current rotation at screen columns 3 and 4 of rowIndex and the lane below. It launches the
	 * piece only if those cells are empty and a walker is free.
	 */
	private void applyAction(int action) {
		int laneHeight = config.getLaneHeight();
		int lanes = config.getLanes();
		
		switch (action) {
		case 0: {
			int width = config.getBoardWidth();
			int cellWidth = config.getCellWidth();
			int columns = config.getColumns();
			boolean placeable = true;
			// Screen column 3 is index scrollOffset and column 4 is the next index, wrapping at
			// columns - 3.
			int nextCol = (scrollOffset + 1) % (columns - 3);
			
			// Every shape covers the top-left cell except kind 1 in rotation 3.
			if (!(kinds[queueHead] == 1 && rotation == 3) && grid[rowIndex * (columns - 3) + scrollOffset] != 0)
				placeable = false;
			// Top-right: the single brick, the vertical bar and kind 1 in rotation 0 leave it
			// empty.
			if (placeable && kinds[queueHead] != 3 &&
					!(kinds[queueHead] == 2 && (rotation == 0 || rotation == 2)) &&
					!(kinds[queueHead] == 1 && rotation == 0)) {
				if (grid[rowIndex * (columns - 3) + nextCol] != 0)
					placeable = false;
			}
			// Bottom-left: the single brick, the horizontal bar and kind 1 in rotation 2 leave it
			// empty.
			if (placeable && kinds[queueHead] != 3 &&
					!(kinds[queueHead] == 2 && (rotation == 1 || rotation == 3)) &&
					!(kinds[queueHead] == 1 && rotation == 2)) {
				if (grid[(rowIndex + 1) * (columns - 3) + scrollOffset] != 0)
					placeable = false;
			}
			// Bottom-right: only the square and kind 1 in rotations 0, 2 and 3 cover it.
			if (placeable && kinds[queueHead] != 3 &&
					kinds[queueHead] != 2 &&
					!(kinds[queueHead] == 1 && rotation == 1)) {
				if (grid[(rowIndex + 1) * (columns - 3) + nextCol] != 0)
					placeable = false;
			}
			
			int changeRotation = 0;
			// A blocked kind 1 gets one retry in another rotation. From rotation 2 it launches as
			// rotation 1 if top-left, top-right and bottom-left are free. From rotation 3 it
			// launches as rotation 0 if top-left, bottom-left and bottom-right are free.
			if (!placeable && kinds[queueHead] == 1) {
				if (rotation == 2 && grid[rowIndex * (columns - 3) + scrollOffset] == 0 &&
						grid[rowIndex * (columns - 3) + nextCol] == 0 &&
						grid[(rowIndex + 1) * (columns - 3) + scrollOffset] == 0) {
					changeRotation = 1;
					placeable = true;
				}
				else if (rotation == 3 && grid[rowIndex * (columns - 3) + scrollOffset] == 0 &&
						grid[(rowIndex + 1) * (columns - 3) + scrollOffset] == 0 &&
						grid[(rowIndex + 1) * (columns - 3) + nextCol] == 0) {
					changeRotation = 2;
					placeable = true;
				}
			}
			
			if (placeable) {
				Walker target = null;
				// A walker launches only if it is idle and the other walker is beyond six cells, x
				// > 60 with 10-pixel cells; otherwise the press does nothing.
				if (walkers[0].getX() >= width && walkers[1].getX() > cellWidth * 6)
					target = walkers[0];
				else if (walkers[1].getX() >= width && walkers[0].getX() > cellWidth * 6)
					target = walkers[1];
				if (target != null) {
					target.setX(3 * cellWidth);
					target.setY(rowIndex * laneHeight);
					target.setKind(kinds[queueHead]);
					switch (changeRotation) {
					case 0: target.setRotation(rotation); break;
					case 1: target.setRotation((byte)1); break;
					case 2: target.setRotation((byte)0); break;
					}
					kinds[queueHead] = (byte)(abs(random.nextInt()) % 4);
					queueHead = (byte)(++queueHead % 5);
					rotation = 0;
					// With rotation back at 0, kinds 0, 1 and 2 all span two lanes, so they cannot
					// be aimed in the last lane.
					if (rowIndex == lanes - 1 && (kinds[queueHead] == 0 || kinds[queueHead] == 1 || kinds[queueHead] == 2))
						rowIndex--;
				}
			}
			break;
		}
		case 1:
			if (rowIndex > 0)
				rowIndex--;
			break;
		case 2:
			// One-row shapes may go down to the last lane; the others stop one lane above it.
			if (kinds[queueHead] == 3 || (kinds[queueHead] == 2 && (rotation == 1 || rotation == 3))) {
				if (rowIndex < lanes - 1)
					rowIndex++;
			}
			else if (rowIndex < lanes - 2)
				rowIndex++;
			break;
		case 3:
			// A bar in the last lane can only lie flat, and either turn stands it up over two
			// lanes, so it is raised first.
			if (rowIndex == lanes - 1 && kinds[queueHead] == 2)
				rowIndex--;
			
			if (rotation == 0)
				rotation = 3;
			else
				rotation--;
			break;
		case 4:
			if (rowIndex == lanes - 1 && kinds[queueHead] == 2)
				rowIndex--;
			
			rotation = (byte)(++rotation % 4);
			break;
		}
	}
	
	private int abs(int value) {
		if (value >= 0)
			return value;
		else
			return -value;
	}
	
	/**
	 * Builds one block in pattern and writes it into the four rightmost screen columns, trying up
	 * to ten random start lanes. blockThreeHeight is the number of lanes covered: 2 with chance 1
	 * in 5, otherwise 3 or 4. blockFiveHeight, 2 to 4, is the widest lane. Column 3 of every
	 * covered pattern row is a brick, and a lane of width w fills columns 4 - w to 3. If all ten
	 * tries are rejected, no block is added this spawn.
	 */
	private void spawnRow(Graphics g) {
		int width = config.getBoardWidth();
		int height = config.getBoardHeight();
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		int lanes = config.getLanes();
		int columns = config.getColumns();
		
		int blockFiveHeight = abs(random.nextInt()) % 3 + 2;
		int blockThreeHeight;
		if (abs(random.nextInt()) % 5 == 0)
			blockThreeHeight = 2;
		else
			blockThreeHeight = abs(random.nextInt()) % 2 + 3;
		for (int i = 0; i < 16; i++)
			pattern[i] = 0;
		
		int randomized;
		int leftReserved = 0;
		int rightReserved = 0;
		boolean emptyRow = false;
		pattern[3] = 2;
		pattern[3 + 4] = 2;
		// Checked case by case, every block gets at least one lane of full width blockFiveHeight
		// and at least one single-brick lane. leftReserved is set when a full lane is used,
		// rightReserved caps a later lane below full width, and emptyRow marks that a single-brick
		// lane exists. For example, two lanes of width 3 give row leftSide columns 1 to 3 and the
		// other row column 3 alone.
		switch (blockThreeHeight) {
		case 2:
			int leftSide = abs(random.nextInt()) % 2;
			for (int i = 2; i >= 4 - blockFiveHeight; i--)
				pattern[i + leftSide * 4] = 2;
			break;
		case 3:
			pattern[3 + 8] = 2;
			randomized = abs(random.nextInt()) % blockFiveHeight + 1;
			if (randomized == 1)
				emptyRow = true;
			else {
				if (randomized == blockFiveHeight)
					leftReserved = 1;
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 0] = 2;
			}
			
			if (emptyRow) {
				randomized = abs(random.nextInt()) % blockFiveHeight + 1;
				if (randomized == blockFiveHeight) {
					leftReserved = 1;
					rightReserved = 1;
				}
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 4] = 2;
			}
			else if (leftReserved == 1) {
				randomized = abs(random.nextInt()) % (blockFiveHeight - 1) + 1;
				if (randomized == 1)
					emptyRow = true;
				else {
					for (int i = 2; i >= 4 - randomized; i--)
						pattern[i + 4] = 2;
				}
			}
			else {
				if (abs(random.nextInt()) % 2 == 0) {
					leftReserved = 1;
					rightReserved = 1;
					for (int i = 2; i >= 4 - blockFiveHeight; i--)
						pattern[i + 4] = 2;
				}
				else
					emptyRow = true;
			}
			
			if (leftReserved == 0) {
				for (int i = 2; i >= 4 - blockFiveHeight; i--)
					pattern[i + 8] = 2;
			}
			else if (emptyRow) {
				if (rightReserved == 1)
					randomized = abs(random.nextInt()) % (blockFiveHeight - 1) + 1;
				else
					randomized = abs(random.nextInt()) % blockFiveHeight + 1;
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 8] = 2;
			}
			
			break;
		case 4:
			pattern[3 + 8] = 2;
			pattern[3 + 12] = 2;
			
			randomized = abs(random.nextInt()) % blockFiveHeight + 1;
			if (randomized == 1)
				emptyRow = true;
			else {
				if (randomized == blockFiveHeight)
					leftReserved = 1;
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 0] = 2;
			}
			
			if (leftReserved == 1) {
				randomized = abs(random.nextInt()) % (blockFiveHeight - 1) + 1;
			}
			else {
				randomized = abs(random.nextInt()) % blockFiveHeight + 1;
				if (randomized == blockFiveHeight) {
					leftReserved = 1;
					rightReserved = 1;
				}
			}
			if (randomized == 1)
				emptyRow = true;
			else {
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 4] = 2;
			}
			
			if (!emptyRow && leftReserved == 0) {
				if (abs(random.nextInt()) % 2 == 0) {
					leftReserved = 1;
					rightReserved = 1;
					for (int i = 2; i >= 4 - blockFiveHeight; i--)
						pattern[i + 8] = 2;
				}
				else
					emptyRow = true;
			}
			else {
				if (rightReserved == 1)
					randomized = abs(random.nextInt()) % (blockFiveHeight - 1) + 1;
				else {
					randomized = abs(random.nextInt()) % blockFiveHeight + 1;
					if (randomized == blockFiveHeight) {
						leftReserved = 1;
						rightReserved = 1;
					}
				}
				
				if (randomized == 1)
					emptyRow = true;
				else {
					for (int i = 2; i >= 4 - randomized; i--)
						pattern[i + 8] = 2;
				}
			}
			if (leftReserved == 0) {
				for (int i = 2; i >= 4 - blockFiveHeight; i--)
					pattern[i + 12] = 2;
			}
			else if (emptyRow) {
				if (rightReserved == 1)
					randomized = abs(random.nextInt()) % (blockFiveHeight - 1) + 1;
				else
					randomized = abs(random.nextInt()) % blockFiveHeight + 1;
				for (int i = 2; i >= 4 - randomized; i--)
					pattern[i + 12] = 2;
			}
		}
		
		for (int tries = 0; tries < 10; tries++) {
			// pick a random start lane
			int startRow = abs(random.nextInt()) % (lanes - (blockThreeHeight - 1));
			
			// For each brick, the cell one screen column left of where it will be written, and
			// that column in the lanes above and below, must be empty.
			boolean blocked = false;
			for (int row = 0; row < blockThreeHeight; row++) {
				for (int col = 0; col < 4; col++) {
					int gridCol = (scrollOffset + col + (columns - 3 - 4 - 1)) % (columns - 3);
					if (pattern[row * 4 + col] == 2 &&
							(grid[(startRow + row) * (columns - 3) + gridCol] != 0 ||
									(startRow + row > 0 && grid[(startRow + row - 1) * (columns - 3) + gridCol] != 0) ||
									(startRow + row < lanes - 1 && grid[(startRow + row + 1) * (columns - 3) + gridCol] != 0))) {
						blocked = true;
						break;
					}
				}
				if (blocked)
					break;
			}
			if (blocked)
				continue;
			
			// the rightmost brick of every covered lane must sit in the same column
			int sharedColumn = -1;
			// The scan stops short of the last screen column. Lanes with no brick leave
			// sharedColumn at -1, and a mix of lanes with and without bricks is rejected.
			for (int row = 0; row < blockThreeHeight; row++) {
				boolean hasActive = false;
				for (int col = columns - 3 - 1 - 1; col >= 0; col--) {
					int gridCol = (scrollOffset + col) % (columns - 3);
					if (grid[(startRow + row) * (columns - 3) + gridCol] == 2) {
						hasActive = true;
						if (row == 0)
							sharedColumn = col;
						else if (sharedColumn != col)
							blocked = true;
						break;
					}
				}
				if (sharedColumn >= 0 && !hasActive) {
					blocked = true;
					break;
				}
			}
			if (blocked)
				continue;
			
			if (sharedColumn < 0) {
				// the lane above must hold no bricks
				if (startRow > 0) {
					for (int col = columns - 3 - 1 - 1; col >= 0; col--) {
						int gridCol = (scrollOffset + col) % (columns - 3);
						if (grid[(startRow - 1) * (columns - 3) + gridCol] == 2) {
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					continue;
				
				// the lane below must hold no bricks
				if (startRow + blockThreeHeight - 1 < lanes - 1) {
					for (int col = columns - 3 - 1 - 1; col >= 0; col--) {
						int gridCol = (scrollOffset + col) % (columns - 3);
						if (grid[(startRow + blockThreeHeight - 1 + 1) * (columns - 3) + gridCol] == 2) {
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					continue;
			}
			else if (blockThreeHeight == 2) {
				if (startRow > 0) {
					for (int col = columns - 3 - 1 - 1; col >= 0; col--) {
						int gridCol = (scrollOffset + col) % (columns - 3);
						if (grid[(startRow - 1) * (columns - 3) + gridCol] == 2 && col != sharedColumn) {
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					continue;
				
				if (startRow + blockThreeHeight - 1 < lanes - 1) {
					for (int col = columns - 3 - 1 - 1; col >= 0; col--) {
						int gridCol = (scrollOffset + col) % (columns - 3);
						if (grid[(startRow + blockThreeHeight - 1 + 1) * (columns - 3) + gridCol] == 2 && col != sharedColumn) {
							blocked = true;
							break;
						}
					}
				}
				if (blocked)
					continue;
			}
			
			// A walker on the board from cellWidth * (columns - blockFiveHeight - 2) rightward,
			// with its top lane between two lanes above the block and the lane just below it,
			// rejects the try.
			for (int i = 0; i < 2; i++) {
				Walker walker = walkers[i];
				if (walker.getX() < width &&
						walker.getX() >= cellWidth * (columns - blockFiveHeight) - cellWidth * 2 &&
						walker.getY() >= laneHeight * startRow - laneHeight * 2 &&
						walker.getY() <= laneHeight * (startRow + blockThreeHeight)) {
					blocked = true;
					break;
				}
			}
			if (blocked)
				continue;
			
			for (int row = 0; row < blockThreeHeight; row++) {
				for (int col = 0; col < 4; col++) {
					if (pattern[row * 4 + col] == 2) {
						// Writes land in screen columns columns - 4 to columns - 1.
						int gridCol = (scrollOffset + col + (columns - 3 - 4)) % (columns - 3);
						grid[(startRow + row) * (columns - 3) + gridCol] = 2;
					}
				}
			}
			break;
		}
	}
	
	// follow the bricks from (col, row) up, right, down, left and back up; a closed outline is cleared
	private void claimCells(int col, int row) {
		int columns = config.getColumns();
		int lanes = config.getLanes();
		// With 12 columns, scrollOffset 7 and col 5, this is (7 + 2) % 9 = 0.
		int gridCol = (scrollOffset + col - 3) % (columns - 3);
		boolean okNorthFree = true;
		boolean okWestFree = true;
		int trailingCol = col;
		int laneStart = row;
		int leadingCol = col;
		int laneEnd = row;
		// The lane the trace must climb back to after circling the outline.
		int rollbackRow = laneStart;
		
		// check northern tiles
		int westCol;
		if (gridCol == 0)
			westCol = (columns - 3) - 1;
		else
			westCol = gridCol - 1;
		while (row != 0 && grid[(row - 1) * (columns - 3) + gridCol] == 2) {
			row--;
			laneStart = row;
			if (gridCol != scrollOffset) {
				if (grid[row * (columns - 3) + westCol] == 2) {
					okNorthFree = false;
					break;
				}
			}
		}
		
		if (okNorthFree) {
			// check eastern tiles
			int endColFree;
			if (scrollOffset == 0)
				endColFree = (columns - 3) - 1;
			else
				endColFree = scrollOffset - 1;
			
			while (gridCol != endColFree && grid[row * (columns - 3) + ((gridCol + 1) % (columns - 3))] == 2) {
				gridCol = (gridCol + 1) % (columns - 3);
				leadingCol++;
				if (row != 0 && grid[(row - 1) * (columns - 3) + gridCol] == 2) {
					okWestFree = false;
					break;
				}
			}
			
			if (okWestFree) {
				// check southern tiles
				if (scrollOffset == 0)
					endColFree = (columns - 3) - 1;
				else
					endColFree = scrollOffset - 1;
				
				while (row != lanes - 1 && grid[(row + 1) * (columns - 3) + gridCol] == 2) {
					row++;
					if (gridCol == endColFree) {
						continue;
					}
					if (grid[row * (columns - 3) + ((gridCol + 1) % (columns - 3))] == 2) {
						okWestFree = false;
						break;
					}
				}
				
				if (okWestFree) {
					laneEnd = row;
					
					// check western tiles
					while (true) {
						int prevCol;
						if (gridCol == 0)
							prevCol = (columns - 3) - 1;
						else
							prevCol = gridCol - 1;
						
						if (gridCol == scrollOffset || grid[row * (columns - 3) + prevCol] != 2)
							break;
						gridCol = prevCol;
						if (row != lanes - 1 && grid[(row + 1) * (columns - 3) + gridCol] == 2) {
							okWestFree = false;
							break;
						}
					}
					
					if (okWestFree) {
						// The bottom edge must end in the starting column, and the left edge must
						// rise with no gap back to the starting lane; reaching lane 0 first fails.
						if (gridCol == (scrollOffset + col - 3) % (columns - 3)) {
							// walk back up to the starting lane
							int westCol2;
							if (gridCol == 0)
								westCol2 = (columns - 3) - 1;
							else
								westCol2 = gridCol - 1;
							while (true) {
								if (row == rollbackRow)
									break;
								else if (row == 0) {
									okWestFree = false;
									break;
								}
								else if (grid[(row - 1) * (columns - 3) + gridCol] == 2) {
									row--;
									if (gridCol != scrollOffset && grid[row * (columns - 3) + westCol2] == 2) {
										okWestFree = false;
										break;
									}
								}
								else {
									okWestFree = false;
									break;
								}
							}
						}
						else
							okWestFree = false;
						
						if (okWestFree) {
							// animTimer restarts on every clear, so a clear during a sweep extends
							// it; the blink phase restarts only when a sweep begins.
							animTimer = 0;
							if (!sweeping) {
								sweeping = true;
								frameIndex = 0;
								stateTimer = 0;
							}
							
							int bonus = 10;
							int earned = 0;
							for (int i = laneStart; i <= laneEnd; i++) {
								for (int j = trailingCol; j <= leadingCol; j++) {
									int gridCol2 = (scrollOffset + j - 3) % (columns - 3);
									if (grid[i * (columns - 3) + gridCol2] == 2) {
										grid[i * (columns - 3) + gridCol2] = 4;
										earned += bonus;
										bonus++;
										drawTile(bufferGraphics, j * config.getCellWidth(), i * config.getLaneHeight(), 2);
									}
								}
							}
							
							score += earned;
							bonus1 = earned;
							showingBonus1 = true;
							effectTimer = 0;
							Effects.cleared();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tests a walker against the grid at its current x and returns true when the whole piece is
	 * used up. Each of its two rows is tested alone. A row that meets a brick is written into the
	 * grid as bricks in the one or two columns left of that brick, and claimCells checks for a
	 * closed outline. A row that meets a cell marked 4 stops there, adding no bricks and running
	 * no check.
	 */
	private boolean advanceWalker(Walker walker) {
		int width = config.getBoardWidth();
		int height = config.getBoardHeight();
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		int columns = config.getColumns();
		int lanes = config.getLanes();
		boolean claimA = false;
		boolean claimB = false;
		boolean checkUpright = true;
		byte type = walker.getKind();
		byte rotation = walker.getRotation();
		// The screen column just right of x rounded up to a cell: with 10-pixel cells, x 30 gives
		// 4 and x 31 gives 5.
		int walkerCol = (walker.getX() + cellWidth - 1) / cellWidth + 1;
		int walkerRow = walker.getY() / laneHeight;
		int upRight = 2;
		// Top rows one cell wide on the left test one column further left: the single brick, the
		// vertical bar and kind 1 in rotation 0.
		if (type == 3 ||
				(type == 2 && (rotation == 0 || rotation == 2)) ||
				(type == 1 && rotation == 0)) {
			walkerCol--;
			upRight = 1;
		}
		
		if (walkerCol < columns) {
			int gridCol = (scrollOffset + walkerCol - 3) % (columns - 3);
			if (grid[walkerRow * (columns - 3) + gridCol] == 2) {
				claimA = true;
				// Bricks are written only if they fall at screen column 3 or more, so a hit at
				// launch adds nothing but still stops the row.
				if (walkerCol > 2 + upRight) {
					if (upRight == 1) {
						// Stepping left wraps the circular index: one step from 0 gives columns -
						// 4, and two steps from 1 give columns - 4.
						if (gridCol == 0)
							gridCol = (columns - 3) - 1;
						else
							gridCol--;
					}
					else {
						if (gridCol == 1)
							gridCol = (columns - 3) - 1;
						else if (gridCol == 0)
							gridCol = (columns - 3) - 2;
						else
							gridCol -= 2;
					}
					
					// Kind 1 in rotation 3 has no top-left cell, so only its right cell is
					// written.
					if (!(type == 1 && rotation == 3))
						grid[walkerRow * (columns - 3) + gridCol] = 2;
					// westCol holds the index just right of gridCol, which is the right-hand cell
					// of a two-cell row.
					int westCol = (gridCol + 1) % (columns - 3);
					if (upRight == 2)
						grid[walkerRow * (columns - 3) + westCol] = 2;
				}
			}
			else if (grid[walkerRow * (columns - 3) + gridCol] == 4) {
				claimA = true;
				checkUpright = false;
			}
		}
		
		int lowerCol = (walker.getX() + cellWidth - 1) / cellWidth + 1;
		int lowerRow = walkerRow + 1;
		int lowerUpRight = 2;
		// One-row shapes have no lower row to test.
		if (!(type == 3 ||
				(type == 2 && (rotation == 1 || rotation == 3)))) {
			// Lower rows with only a left cell (the vertical bar and kind 1 in rotation 1) test
			// one column further left.
			if ((type == 2 && (rotation == 0 || rotation == 2)) ||
					(type == 1 && rotation == 1)) {
				lowerCol--;
				lowerUpRight = 1;
			}
			
			if (lowerCol < columns) {
				int gridCol = (scrollOffset + lowerCol - 3) % (columns - 3);
				if (grid[lowerRow * (columns - 3) + gridCol] == 2) {
					claimB = true;
					if (lowerCol > 2 + lowerUpRight) {
						if (lowerUpRight == 1) {
							if (gridCol == 0)
								gridCol = (columns - 3) - 1;
							else
								gridCol--;
						}
						else {
							if (gridCol == 1)
								gridCol = (columns - 3) - 1;
							else if (gridCol == 0)
								gridCol = (columns - 3) - 2;
							else
								gridCol -= 2;
						}
						
						// Kind 1 in rotation 2 has no bottom-left cell.
						if (!(type == 1 && rotation == 2))
							grid[lowerRow * (columns - 3) + gridCol] = 2;
						
						int westCol = (gridCol + 1) % (columns - 3);
						if (lowerUpRight == 2)
							grid[lowerRow * (columns - 3) + westCol] = 2;
					}
				}
				else if (grid[lowerRow * (columns - 3) + gridCol] == 4) {
					claimB = true;
					checkUpright = false;
				}
			}
		}
		
		// Both rows stopped: the whole piece is now in the grid, so the walker goes idle.
		if (claimA && claimB) {
			if (checkUpright)
				claimCells(walkerCol - upRight, walkerRow);
			walker.setX(width);
			return true;
		}
		
		// Top row stopped alone: a one-row piece is done; otherwise the walker becomes its lower
		// part one lane down. A square becomes a horizontal bar and a vertical bar a single brick.
		// Kind 1 in rotation 2, whose lower cell is on the right, also moves one cell right.
		if (claimA) {
			if (checkUpright) {
				// Kind 1 in rotation 3 has its top cell on the right, so the outline check starts
				// one column over.
				if (type == 1 && rotation == 3)
					claimCells(walkerCol - upRight + 1, walkerRow);
				else
					claimCells(walkerCol - upRight, walkerRow);
			}
			if (type == 3 ||
					(type == 2 && (rotation == 1 || rotation == 3))) {
				walker.setX(width);
				return true;
			}
			else if (type == 2 ||
					(type == 1 && rotation == 1)) {
				walker.setKind((byte)3);
				walker.setY(walker.getY() + laneHeight);
			}
			else if (type == 1 && rotation == 2) {
				walker.setKind((byte)3);
				walker.setX(walker.getX() + cellWidth);
				walker.setY(walker.getY() + laneHeight);
			}
			else {
				walker.setKind((byte)2);
				walker.setRotation((byte)1);
				walker.setY(walker.getY() + laneHeight);
			}
		}
		
		// Lower row stopped alone: the walker keeps its top row in place. It becomes a single
		// brick, moved one cell right for kind 1 in rotation 3, or a horizontal bar.
		if (claimB) {
			if (checkUpright) {
				if (type == 1 && rotation == 2)
					claimCells(lowerCol - lowerUpRight + 1, lowerRow);
				else
					claimCells(lowerCol - lowerUpRight, lowerRow);
			}
			if ((type == 2 && (rotation == 0 || rotation == 2)) ||
					(type == 1 && rotation == 0)) {
				walker.setKind((byte)3);
			}
			else if (type == 1 && rotation == 3) {
				walker.setKind((byte)3);
				walker.setX(walker.getX() + cellWidth);
			}
			else {
				walker.setKind((byte)2);
				walker.setRotation((byte)1);
			}
		}
		
		// false keeps the walker moving.
		return false;
	}
	
	/**
	 * Shows the four kinds queued after the aimed one: with queueHead 3 it draws slots 4, 0, 1 and
	 * 2.
	 */
	private void drawLanes(Graphics g) {
		int x = config.getQueueX();
		byte index = queueHead;
		
		for (int i = 0; i < 4; i++) {
			index++;
			index %= 5;
			g.drawImage(faceImages[kinds[index]], x, config.getQueueY(), Graphics.TOP | Graphics.LEFT);
			x += config.getQueueSpacing();
		}
	}
	
	/**
	 * Draws value right-aligned so its last digit ends at x, stepping left one digit width per
	 * digit; the do loop draws 0 as a single digit. 305 puts 5 at x - w, 0 at x - 2w and 3 at x -
	 * 3w. A negative value is drawn by magnitude with digitImages[11] in front.
	 */
	private void drawNumber(Graphics g, int x, int y, int value) {
		int width = config.getDigitWidth();
		
		boolean negative = false;
		if (value < 0) {
			negative = true;
			value = -value;
		}
		
		do {
			x -= width;
			g.drawImage(digitImages[value % 10], x, y, Graphics.TOP | Graphics.LEFT);
			value /= 10;
		} while (value > 0);
		
		if (negative)
			g.drawImage(digitImages[11], x - width, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Marks with tile 3 where the aimed piece would land, in rowIndex and, for two-row shapes, the
	 * lane below. It marks the cell left of the first occupied cell from screen column 3, plus one
	 * more to the left when that row of the piece is two cells wide.
	 */
	private void drawWarnings(Graphics g) {
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		int columns = config.getColumns();
		int width = config.getBoardWidth();
		
		boolean checkUpRight = true;
		boolean checkUpLeft = true;
		// A lane a walker occupies gets no marker. checkUpRight covers rowIndex, which a two-row
		// walker one lane up or any walker in it occupies; checkUpLeft covers the lane below.
		for (int i = 0; i < 2; i++) {
			Walker walker = walkers[i];
			if (walker.getX() < width) {
				byte type = walker.getKind();
				byte rotation = walker.getRotation();
				if (walker.getY() == (rowIndex - 1) * laneHeight) {
					if (!(type == 3 ||
							(type == 2 && (rotation == 1 || rotation == 3))))
						checkUpRight = false;
				}
				else if (walker.getY() == rowIndex * laneHeight) {
					checkUpRight = false;
					if (!(type == 3 ||
							(type == 2 && (rotation == 1 || rotation == 3))))
						checkUpLeft = false;
				}
				else if (walker.getY() == (rowIndex + 1) * laneHeight) {
					checkUpLeft = false;
				}
			}
		}
		
		// An empty lane leaves columns - 1, marking the rightmost screen column. A first cell
		// marked 4 gives -1, and a brick already at screen column 3 gives 2; neither is marked.
		int gridCol = columns - 1;
		if (checkUpRight) {
			for (int col = 0; col < columns - 3; col++) {
				int index = (scrollOffset + col) % (columns - 3);
				if (grid[rowIndex * (columns - 3) + index] == 0)
					continue;
				else {
					gridCol = -1;
					if (grid[rowIndex * (columns - 3) + index] == 2)
						gridCol = 3 + col - 1;
					break;
				}
			}
			
			if (gridCol >= 3)
				drawTile(g, gridCol * cellWidth, rowIndex * laneHeight, 3);
			
			if ((kinds[queueHead] == 2 && (rotation == 1 || rotation == 3)) ||
					(kinds[queueHead] == 1 && (rotation == 1 || rotation == 2)) ||
					kinds[queueHead] == 0) {
				// The second marker is drawn only when it stays at screen column 3 or more.
				if (gridCol >= 4)
					drawTile(g, (gridCol - 1) * cellWidth, rowIndex * laneHeight, 3);
			}
		}
		
		gridCol = columns - 1;
		// The lower lane is checked only for shapes that have a lower row.
		if (checkUpLeft && kinds[queueHead] != 3 &&
				!(kinds[queueHead] == 2 && (rotation == 1 || rotation == 3))) {
			for (int col = 0; col < columns - 3; col++) {
				int index = (scrollOffset + col) % (columns - 3);
				if (grid[(rowIndex + 1) * (columns - 3) + index] == 0)
					continue;
				else {
					gridCol = -1;
					if (grid[(rowIndex + 1) * (columns - 3) + index] == 2)
						gridCol = 3 + col - 1;
					break;
				}
			}
			
			if (gridCol >= 3)
				drawTile(g, gridCol * cellWidth, (rowIndex + 1) * laneHeight, 3);
			
			if (((kinds[queueHead] == 1 && (rotation == 0 || rotation == 3)) ||
					kinds[queueHead] == 0) && gridCol >= 4)
				drawTile(g, (gridCol - 1) * cellWidth, (rowIndex + 1) * laneHeight, 3);
		}
	}
	
	/**
	 * tileImage is a horizontal strip of cell-sized tiles; clipping to one cell and shifting the
	 * strip left by fill cells shows tile fill. For example, fill 2 draws the strip at x - 2 *
	 * cellWidth. Coordinates are board-relative and get the board offset added, and the clip is
	 * left set.
	 */
	private void drawTile(Graphics g, int x, int y, int fill) {
		int width = 0;
		int height = 0;
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		x += config.getBoardOffsetX();
		y += config.getBoardOffsetY();
		g.setClip(x, y, cellWidth + width, laneHeight + height);
		g.drawImage(tileImage, x - fill * cellWidth, y, Graphics.TOP | Graphics.LEFT);
	}	
	
	/**
	 * Draws a piece with its top-left cell at (x, y). Kind 0 is a 2x2 square, and kind 2 a
	 * two-cell bar, vertical for rotations 0 and 2. Kind 3 is a single cell. Kind 1 is the square
	 * minus one corner: rotation 0 lacks top-right, 1 bottom-right, 2 bottom-left and 3 top-left.
	 */
	private void drawPattern(Graphics g, int x, int y, int kind, int rotation) {
		int cellWidth = config.getCellWidth();
		int laneHeight = config.getLaneHeight();
		
		switch (kind) {
		case 0:
			drawTile(g, x, y, 2);
			drawTile(g, x + cellWidth, y, 2);
			drawTile(g, x, y + laneHeight, 2);
			drawTile(g, x + cellWidth, y + laneHeight, 2);
			break;
		case 1:
			switch (rotation) {
			case 0:
				drawTile(g, x, y, 2);
				drawTile(g, x, y + laneHeight, 2);
				drawTile(g, x + cellWidth, y + laneHeight, 2);
				break;
			case 1:
				drawTile(g, x, y, 2);
				drawTile(g, x + cellWidth, y, 2);
				drawTile(g, x, y + laneHeight, 2);
				break;
			case 2:
				drawTile(g, x, y, 2);
				drawTile(g, x + cellWidth, y, 2);
				drawTile(g, x + cellWidth, y + laneHeight, 2);
				break;
			case 3:
				drawTile(g, x + cellWidth, y, 2);
				drawTile(g, x, y + laneHeight, 2);
				drawTile(g, x + cellWidth, y + laneHeight, 2);
				break;
			}
			break;
		case 2:
			if (rotation == 0 || rotation == 2) {
				drawTile(g, x, y, 2);
				drawTile(g, x, y + laneHeight, 2);
			}
			else {
				drawTile(g, x, y, 2);
				drawTile(g, x + cellWidth, y, 2);
			}
			break;
		case 3:
			drawTile(g, x, y, 2);
			break;
		}
	}
	
	/**
	 * Resets the clip to the whole board before drawing the end background, since drawTile leaves
	 * a one-cell clip.
	 */
	private void drawEnd(Graphics g) {
		int width = config.getBoardWidth();
		int height = config.getBoardHeight();
		
		g.setClip(0, 0, width, height);
		g.drawImage(endBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws text in a large bold proportional font, with a black copy 2 pixels down and right as a
	 * shadow under the near-white text.
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		int width = font.stringWidth(text);
		int height = font.getHeight();

		g.setColor(0, 0, 0);
		g.drawString(text, x + 2, y + 2, anchor);
		g.setColor(250, 250, 250);
		g.drawString(text, x, y, anchor);
	}
}
