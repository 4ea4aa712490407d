package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// -------------------------------------------------------------------------------------

public class Walker extends BitmapSprite
{
	/** Sprite data */
	private static final int SPRITE_HEIGHT = 8, SPRITE_WIDTH = 13, ACTIVE_WIDTH = 8;

	/** How far from the board edge to display */
	private static final int BOARD_MARGIN = 4;

	// -----------------------------------------------------------------------------------

	/** Zone count passed to the opponent's move choice */
	protected static final int ZONE_COUNT = 7;

	/** Facing and behaviour modes */
	private static final int MOVE_LEFT = 1, MODE_DEFENDER = 1, MODE_BLOCKING = 3, MODE_ADVANCED = 4;

	/** Maximum step size and frame offset of a clipped racket */
	protected static final int SPEED_MAX = 3, SIDE_LIMIT = 2;

	/** Flag combinations with special handling */
	protected static final int STEP_CODE = 5, STOP_CODE = 6;

	/** Available reaction flags */
	protected static final int FLAG_OPPOSITE = 1, FLAG_SAME = 2, FLAG_RIGHT = 4, FLAG_LEFT = 8, FLAG_WAIT = 16;

	/** Motion parameters per frame */
	protected static final int[][] STEP_TABLE = buildStepTable();

	private static int[][] buildStepTable()
	{
		// Columns are position factor, velocity factor and the limit adjustment read in
		// chooseAction. Row is frame + frameOffset, so a clipped racket (offset 2) uses rows
		// shifted by two.
		int[][] result = { { 0, 4, 0 }, { -1, 4, 2 }, { 0, 4, 2 }, { 1, 4, 2 }, { 1, 3, -2 }, { 2, 3, 0 },
				{ 3, 3, 0 }, { 4, 3, 0 } };
		return result;
	}

	// -----------------------------------------------------------------------------------

	/** Parent screen */
	protected GameScreen game;

	/** Board layout */
	protected BoardLayout board;

	/** Maximum racket position */
	protected int maxPosition;

	/** Maximum position before the racket is clipped */
	protected int ownLimit;

	/** 1 when facing left, else 0 */
	protected int facing;

	/** Interaction mode */
	protected int mode2;

	/** Current step size */
	protected int speed;

	/** Requested position */
	protected int position2;

	/** Move to revert on the next action */
	protected int pendingMove;

	/** Table row of the last update */
	protected int targetIndex;

	/** Horizontal factor for the last update */
	protected int targetDx;

	/** Vertical factor for the last update */
	protected int targetDy;

	/** Set while the animation start is deferred */
	protected boolean waiting;

	// -----------------------------------------------------------------------------------

	/**
	 * Init constructor
	 */
	public Walker(GameScreen game, BoardLayout board, int dir, int mode2)
	{
		super("bat", 0, -1, 0, 0, SPRITE_WIDTH, SPRITE_HEIGHT, 5);
		this.game = game;
		this.board = board;
		this.mode2 = mode2;

		this.offsetY = board.topRow - BOARD_MARGIN;
		if (dir > 0)
		{
			offsetX = board.leftColumn - ACTIVE_WIDTH;
		}
		else
		{
			offsetX = board.rightColumn - BOARD_MARGIN;
		}
		position.posY = -1;
		this.facing = MOVE_LEFT;
		position.velY = dir;

		ownLimit = board.leftWidth;
		maxPosition = ownLimit + board.rowStep;

		// Set up speed
		speed = (this.mode2 <= MODE_DEFENDER) ? 1 : 2;
		// With position2 at 0 this gives index 0, direction -1, facing MOVE_LEFT, posX 0 and
		// frameRow (dir + 2) * 7.
		moveTo(0);
	}

	// -----------------------------------------------------------------------------------

	// BitmapSprite implementation

	/**
	 * Moves the racket, handling direction change
	 */
	protected final void moveTo(int delta)
	{
		// Delta is scaled by posY, so it moves along the current facing. Example: position2 1,
		// posY 1, delta -3 gives index -2, which turns the racket to -1 with index 2.
		delta *= this.position.posY;
		int index = position2 + delta;

		int nextDirection = this.position.posY;
		if (index == 0)
		{
			nextDirection = -1;
		}
		else if (index < 0)
		{
			// Crossing zero turns the racket around
			nextDirection = -nextDirection;
			index = -index;
		}

		// Turning is only allowed while idle
		if (nextDirection != this.position.posY && (waiting || !isFinished()))
		{
			// A turn requested while busy is dropped entirely; position2 is left unchanged.
			return;
		}

		this.position.posY = nextDirection;
		this.facing = nextDirection == -1 ? MOVE_LEFT : 0;

		// Correct position if needed
		if (index > maxPosition - facing)
		{
			// Facing left lowers both limits by one.
			index = maxPosition - facing;
		}
		if (index <= ownLimit - facing)
		{
			this.position.posX = index;
			this.position.velX = 0;
			frameOffset = 0;
		}
		else
		{
			// Clip the racket
			this.position.posX = ownLimit - facing;
			// velX holds the overflow past ownLimit. Example: ownLimit 10, facing 0, index 12
			// gives posX 10 and velX 2.
			this.position.velX = index - this.position.posX;
			frameOffset = SIDE_LIMIT;
		}

		position2 = index;
		// With velY of ±1 and facing 0 or 1 this picks row 0, 7, 14 or 21.
		frameRow = (position.velY + 1 + facing) * 7;
	}

	/**
	 * Moves to the specified position
	 */
	protected final boolean moveBy(int newPosition)
	{
		// Get dx to the required target
		newPosition -= position.posX * position.posY;
		// newPosition is now the signed distance to the target, clamped to ±speed. Example: speed
		// 2, target 5, current 1 gives 2; true only when already at the target.
		if (newPosition < -speed)
		{
			newPosition = -speed;
		}
		else if (newPosition > speed)
		{
			newPosition = speed;
		}
		moveTo(newPosition);
		return (newPosition == 0);
	}

	/**
	 * Starts the animation unless the racket is clipped and the opponent
	 * does not move vertically.
	 */
	protected final void onOpponentMove(Opponent opponent)
	{
		if (position.velX != 0 && opponent.motion.velY == 0)
		{
			return;
		}
		startAnimation();
	}

	/**
	 * Controls movement logic
	 */
	protected void chooseAction(Opponent opponent, int dx)
	{
		// Collect the reaction flags
		int heading = opponent.motion.velY * position.velY;
		int flags = 0;
		if (heading < 0)
		{
			flags |= FLAG_OPPOSITE;
		}
		else if (heading > 0)
		{
			flags |= FLAG_SAME;
		}

		if (opponent.position.velY == -position.velY)
		{
			flags |= FLAG_RIGHT;
		}
		else if (opponent.position.velY != 0)
		{
			flags |= FLAG_LEFT;
		}

		if (!isFinished())
		{
			flags |= FLAG_WAIT;
		}

		if (pendingMove != 0)
		{
			// Revert the previous block move
			moveTo(-pendingMove);
			// At most one block move is outstanding; it is undone on the next call, and the call
			// that made it returns early.
			pendingMove = 0;
		}
		else
		{
			tryBlock(opponent, flags, dx);

			if (pendingMove != 0)
			{
				return;
			}
		}

		// Mode 0 follows the given direction
		if (mode2 == 0)
		{
			// Mode 0 accelerates by 1 per moving call up to SPEED_MAX and drops back to 1 when dx
			// is 0.
			if (dx == 0)
			{
				speed = 1;
			}
			else
			{
				moveTo(dx * speed);
				if (++speed > SPEED_MAX)
				{
					speed = SPEED_MAX;
				}
			}
			return;
		}

		handleStop(flags);

		// Select next target
		int nextIndex = chooseTarget(opponent, flags);

		// Index 0 means no step was chosen and clears any deferred start.
		if (nextIndex == 0)
		{
			waiting = false;
			return;
		}

		// If the opponent's velX already reaches this limit the chosen step must start now; a
		// first step from an unclipped racket is deferred to the next update.
		int limit = board.spanFor(position.velY) - position.velX
				+ STEP_TABLE[nextIndex + frameOffset][2] - 1 - opponent.getDirection() - nextIndex * opponent.motion.velX + 1;

		if (opponent.position.velX >= limit)
		{
			if (waiting || (nextIndex == 1 && frameOffset == 0))
			{
				waiting = true;
			}
			else
			{
				startAnimation();
			}
		}
	}

	/**
	 * Turns back or starts the animation when only FLAG_RIGHT is set
	 */
	protected void handleStop(int flags)
	{
		if (flags == FLAG_RIGHT)
		{
			if (position.velX != 0)
			{
				moveTo(-position.posY * speed);
			}
			else
			{
				startAnimation();
			}
		}
	}

	/**
	 * Updates racket state and sprite accordingly
	 */
	protected boolean update(Motion motion)
	{
		if (waiting)
		{
			waiting = false;
			startAnimation();
		}

		// Perform next step
		targetIndex = frame + frameOffset;
		// The step table row is scaled by the reversed facing and the side direction.
		targetDx = -position.posY;
		targetDy = position.velY;
		applyTarget(motion, 0);

		// Frame 0 means the animation has wrapped; horizontal speed is halved once per cycle.
		if (frame == 0)
		{
			motion.velX >>= 1;
			return true;
		}

		return false;
	}

	// -----------------------------------------------------------------------------------

	// Defensive behavior

	/**
	 * Sets the motion from the step table row at the specified offset
	 */
	protected final void applyTarget(Motion motion, int offset)
	{
		// offset + targetIndex must stay within the eight table rows.
		offset += targetIndex;
		motion.setPosition(STEP_TABLE[offset][0], targetDx);
		motion.setVelocity(STEP_TABLE[offset][1], targetDy);
	}

	/**
	 * Lets the opponent choose a move and follows it
	 */
	protected void tryBlock(Opponent opponent, int flags, int dx)
	{
		// Only flags exactly equal to STOP_CODE (FLAG_SAME | FLAG_RIGHT, 2 + 4) block; FLAG_WAIT
		// or FLAG_LEFT prevent it.
		if (flags != STOP_CODE || (dx == 0 && mode2 < MODE_BLOCKING))
		{
			return;
		}

		int add = opponent.chooseMove(dx, -position.posY, 0, targetIndex, ZONE_COUNT);

		if (mode2 > 0 && add != 0)
		{
			pendingMove = speed * -position.posY * add;
			moveTo(pendingMove);
		}
	}

	/**
	 * Predicts the horizontal position of the opponent when it reaches this side
	 */
	private final int predictY(Opponent bird)
	{
		int y = bird.position.posX * bird.position.posY;
		int x = bird.position.velX * bird.position.velY;
		// bird.motion.velX must be non-zero here or the division throws ArithmeticException.
		int count = Math.abs((-position.velY * board.spanFor(position.velY) - x) / bird.motion.velX);
		int target = y + bird.motion.posX * bird.motion.posY * count;

		if (mode2 == MODE_ADVANCED && position.velX != 0 && bird.motion.posX != 0 && Math.abs(target) > ownLimit)
		{
			// Safe from division by zero because motion.posX was checked non-zero just above.
			count = Math.abs((position.posY * board.leftWidth - y) / bird.motion.posX);
			x = x + bird.motion.velX * bird.motion.velY * count;
			target = (ownLimit + board.spanFor(position.velY) - x) * position.posY;
		}

		return target;
	}

	/**
	 * Moves towards the opponent and chooses the next frame.
	 * @return index into STEP_TABLE, 0 if none was chosen
	 */
	protected int chooseTarget(Opponent opponent, int flags)
	{
		int targetX = 0, nextIndex = 0;

		if (mode2 == MODE_ADVANCED)
		{
			moveBy(((flags & FLAG_OPPOSITE) != 0) ? predictY(opponent) : 0);
		}
		else if (mode2 < MODE_BLOCKING || (flags & (FLAG_LEFT | FLAG_OPPOSITE)) != 0)
		{
			moveBy(opponent.position.posX * opponent.position.posY);
		}

		if (flags != STEP_CODE)
		{
			return nextIndex;
		}

		if (mode2 == MODE_DEFENDER)
		{
			// Aim relative to the other racket
			BitmapSprite other = game.getWalker(-position.velY);

			// Positive targetX aims away from the other racket's predicted gap; the sign is
			// mirrored for posY > 0.
			targetX = other.position.posX * other.position.posY - predictY(opponent);
			if (position.posY > 0)
			{
				targetX = -targetX;
			}
		}

		int dist, minDist = 1000000;

		// Tries rows 1 to 4 plus frameOffset, at most row 6; column 1 is 3 or 4, so the division
		// never hits zero.
		for (int i = 1; i < SIDE_LIMIT + 3; i++)
		{
			dist = STEP_TABLE[i + frameOffset][0] * (board.boardHeight / STEP_TABLE[i + frameOffset][1]) - targetX;
			dist = Math.abs(dist);
			if (dist < minDist)
			{
				// Select the closest index
				minDist = dist;
				nextIndex = i;
			}
		}

		return nextIndex;
	}

	// -----------------------------------------------------------------------------------

	// RecordStore input/output

	public final void loadState(DataInputStream is) throws IOException
	{
		super.loadState(is);
		// Field order must match saveState exactly.
		mode2 = is.readInt();
		speed = is.readInt();
		position2 = is.readInt();
		pendingMove = is.readInt();
		targetIndex = is.readInt();
		targetDx = is.readInt();
		targetDy = is.readInt();
		waiting = is.readBoolean();

		// Recover flags
		facing = (position.posY < 0) ? MOVE_LEFT : 0;
	}

	public final void saveState(DataOutputStream os) throws IOException
	{
		super.saveState(os);
		os.writeInt(mode2);
		os.writeInt(speed);
		os.writeInt(position2);
		os.writeInt(pendingMove);
		os.writeInt(targetIndex);
		os.writeInt(targetDx);
		os.writeInt(targetDy);
		os.writeBoolean(waiting);
	}

}
