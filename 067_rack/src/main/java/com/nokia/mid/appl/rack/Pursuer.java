/*
 * Drives one sprite that starts at bat1 and then, on each call to move, steps along its position
 * until it hits bat2, passes a court boundary or runs out of steps. A hit on bat2 updates the
 * state and calls game.swapSides. A boundary exit computes a signed toss, stops the pursuer and
 * passes the toss to game.handleTurn. chooseTurn records a pending turn offset, and applyTurn
 * hands it to a Player and then clears it. save and load add state, turnDirection, idleSteps and
 * velocity after the superclass fields, in that order.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class Pursuer extends Sprite {
	
	private GameScreen game;
	private Court board;
	private Random random = new Random();

	/**
	 * Applies only when score is positive. random.nextInt() % 80 can be negative, but it is zero
	 * only for multiples of 80.
	 */
	private static final int TURN_CHANCE = 80; // 1 in N
	
	// various states for ball-follower iterations
	private static final int MODE_IDLE = 0;
	private static final int MODE_ACTIVE = 1;
	private static final int MODE_CHASE = 2;
	
	private static final int STATE_STOPPED = 0;    // not in play
	private static final int STATE_STARTING = 1;   // entering court
	private static final int STATE_FOLLOWING = 2;  // following ball
	private static final int STATE_WANDERING = 3;  // freestyle
	private static final int STATE_TURNING = 4;    // turn taken, reported once
	private static final int STATE_AMBUSH = 5;     // random forced turn

	private static final int SIZE_SMALL = 1;
	private static final int SIZE_MEDIUM = 2;
	private static final int SIZE_LARGE = SIZE_MEDIUM;
	private static final int SIZE_HUGE = SIZE_MEDIUM;
	
	private static final int DEFAULT_SPEED = 5;
	private static final int MAX_SPEED = DEFAULT_SPEED;
	private static final int MAX_IDLE_STEPS = 10;
	
	// state
	private int state;
	private int turnDirection;
	private int idleSteps;
	
	public Motion velocity;
	
	private static final byte[] SHAPE_NORMAL     = { // phase 0 normal
		0,  4, 14, 4,  0,  //  haircut
		0, 12, 26, 30, 12, //  face
		14, 29, 31, 31, 14 //  body
	};
	private static final byte[] SHAPE_ALT     = { // phase 1 normal (open mouth)
		0,  4, 14, 4,  0,  //  haircut
		0, 12, 30, 30, 12, //  face
		14, 31, 31, 31, 14 //  body
	};
	
	public Pursuer(GameScreen game, Court board) {
		super(SHAPE_NORMAL, SHAPE_ALT,  -1, 0, 0, DEFAULT_SPEED, DEFAULT_SPEED, 0);
		this.game = game;
		this.board = board;
		originY = this.board.midLine - 2 - 1;
		originX = this.board.centerX - 2;
		velocity = new Motion();
		// Puts the pursuer in STATE_STARTING, visible, with position and velocity zeroed.
		resetState(true);
	}

	protected final void move(Bat bat1, Bat bat2) {
		
		if (state == STATE_STOPPED) {
			return;
		}

		if (state == STATE_STARTING) {
			// start at bat1, a segment or two inward
			position.copyFrom(bat1.position);
			// The position is copied from bat1, then dirX is reduced by offsetFor(dirY) minus 1
			// when dirY is positive, or minus 2 otherwise. If offsetFor returned 6 with a positive
			// dirY, dirX would drop by 5.
			position.accelerateX(-(board.offsetFor(position.dirY) - (position.dirY > 0 ? 1 : 2)));
			// Until the pursuer touches bat1, each call repositions it and returns. The first
			// touch lets bat1 fill velocity, and the state becomes wandering.
			if (collidesWith(bat1)) {
				((RacketCanvas)game).playSound(0);
				bat1.animate(velocity);
				state = STATE_WANDERING;
			}
			return;
		}		
		// moving normally, step until a bat is hit or the steps run out
		int accelSteps = velocity.dirX;
		int moveSteps = velocity.posX;
		int toss = 0;
		while (true) {
			// The bat2 test comes before the exhausted-steps test, so a collision is caught even
			// when no steps remain.
			if (collidesWith(bat2)) {
				((RacketCanvas)game).playSound(0);
				if (bat2.animate(velocity)) {
					state = STATE_FOLLOWING;
				} else {
					state = STATE_WANDERING;
					// idleSteps is cleared here and in resetState(false). stopArrows therefore
					// fires on every tenth non-following bat2 hit since the last reset.
					if (++idleSteps == MAX_IDLE_STEPS) {
						idleSteps = 0;
						game.stopArrows();
					}
					if (((RacketCanvas)game).score > 0) {
						if (random.nextInt() % TURN_CHANCE == 0) {
							state = STATE_AMBUSH;
						}
					}
				}
				frameX = SIZE_SMALL;
				game.swapSides();
				return;
			}
			if (accelSteps == 0 && moveSteps == 0) {
				return;
			}
			// ..still accelerating?
			if (accelSteps != 0) {
				position.accelerateX(velocity.dirY * position.dirY);
				accelSteps--;
			}
			// ..still running?
			if (moveSteps != 0) {
				position.translateX(velocity.posY * position.posY);
				moveSteps--;
			}
			// are we out of court?
			if (position.dirX <= board.step) {
				if (state == STATE_FOLLOWING) {
					board.onStart();
					toss = position.dirY;
				}
				else if (state == STATE_AMBUSH) {
					// forced turn, then continue wandering
					board.onStart();
					applyTurn();
					accelSteps = 0;
					moveSteps = 0;
					state = STATE_WANDERING;
				}
			} else if (position.dirX > board.offsetFor(-position.dirY) + 5) {
				toss = -position.dirY;
			} else if (position.posX > board.halfLanes + 2 - 1) {
				toss = -velocity.dirY;
			}
			if (toss != 0) {
				break;
			}
			if (state != STATE_FOLLOWING) {
				// In zone 0 with matching Y signs, a wandering pursuer turns once and becomes
				// TURNING. continue then repeats the bat2 and step checks.
				frameX = board.zoneOf(position.dirX, position.dirY);
				if (frameX == 0) {
					if (position.dirY == velocity.dirY) {
						if (state == STATE_WANDERING) {
							applyTurn();					
							state = STATE_TURNING;
						}
						continue;
					}
					frameX = SIZE_SMALL;
				}
			}
		}
		// The state is read before resetState(false) sets it to stopped, and a turned pursuer
		// reports the opposite toss.
		if (state == STATE_TURNING) {
			toss = -toss;
		}
		resetState(false);
		game.handleTurn(toss);
	}
	
	public int getAxis() {
		// A zero dirY gives 2.
		return velocity.dirY < 0 ? 1 : 2;
	}
	
	public void resetState(boolean isEntering) {
		if (isEntering) {
			state = STATE_STARTING;
			frameX = SIZE_SMALL;
		} else {
			state = STATE_STOPPED;
			idleSteps = 0;
			turnDirection = 0;
			frameX = SIZE_SMALL - 1;
		}
		position.reset();
		velocity.reset();
		visible = isEntering;
	}
	
	/**
	 * Returns true once per turn; the state then becomes stopped.
	 */
	public boolean consumeTurn() {
		if (state == STATE_TURNING) {
			state = STATE_STOPPED;
			return true;
		}
		return false;
	}
	
	public int chooseTurn(int corner, int mid, int lineFrom, int lineTo, int limit) {
		// Only one turn can be pending; it is cleared in applyTurn or resetState(false).
		if (turnDirection != 0) {
			return 0;
		}
		if (corner == 0) {
			corner = Math.abs(random.nextInt()) % 3 - 1;
		}
		// For corner 1, mid 3 and lineTo 5, the target is 8. It is stored only if lineFrom < 8 <
		// limit, otherwise 0 is returned.
		int angle = corner * mid;
		// the turned position must stay strictly between lineFrom and limit
		int target = lineTo + angle;
		if (lineFrom < target  &&  target < limit) {
			turnDirection = angle;
		}
		return turnDirection;
	}
		
	private void applyTurn() {
		((RacketCanvas)game).playSound(0);
		if (state == STATE_AMBUSH) {
			// Yields -1 or 1.
			turnDirection = (random.nextInt() & 2) - 1;
		}
		if (turnDirection != 0) {
			Player base = game.getPlayer(-game.getNextDirection());
			base.drawPose(velocity, turnDirection);
			// Clearing turnDirection lets chooseTurn accept a new turn.
			turnDirection = 0;
		}
	}
	
	public void save(DataOutputStream output) throws IOException {
		super.save(output);
		output.writeInt(state);
		output.writeInt(turnDirection);
		output.writeInt(idleSteps);
		velocity.save(output);
	}

	public void load(DataInputStream input) throws IOException {
		super.load(input);
		state = input.readInt();
		turnDirection = input.readInt();
		idleSteps = input.readInt();
		velocity.load(input);
	}
}
