package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Ball travel is stepped one unit at a time, and its frame (0 small, 1 medium, 2 large) follows
 * the strip of table beneath it. Positions and deltas are sign-magnitude Coords, seen from the
 * side given by posn.signx.
 */
public class Ball extends Pixmap {
	private static final int SKIM_NET_RANDOM = 80;
	private static final int BALL_SMALL = 0;
	private static final int BALL_MEDIUM = 1;
	private static final int BALL_LARGE = 2;

	private static final int INVISIBLE = 0;
	private static final int IDLE = 1;
	private static final int HIT_NET = 2;
	private static final int IN_PLAY = 3;
	private static final int BOUNCED = 4;
	private static final int SKIM_NET = 5;

	private static final int OFFSET_LHS = 1;
	private static final int OFFSET_RHS = 2;
	private static final int OFFSET_MIDDLE_Y = 2;
	private static final int OFFSET_MIDDLE_X = 2;

	private static final int BALL_W = 5;
	private static final int BALL_H = 5;
	private static final byte ball_data[] = new byte[] { 0, 4, 14, 4, 0, 0, 12, 26, 30, 12,
		14, 29, 31, 31, 14, };
	private static final byte ball_mask[] = new byte[] { 0, 4, 14, 4, 0, 0, 12, 30, 30, 12,
		14, 31, 31, 31, 14, };
	private static final int MEXICAN_WAVE_SHOT_COUNT = 10;

	private Random random = new Random();
	private RacketGame game;
	private Table table;
	private int state;
	private int spin;
	private int shotcount;
	public Coord delta;

	public Ball(RacketGame game, Table table) {
		super(ball_data, ball_mask, -1, 0, 0, BALL_W, BALL_H, 0);
		this.game = game;
		this.table = table;
		yoffset = this.table.cy - OFFSET_MIDDLE_Y - 1; // account for height of net
		xoffset = this.table.cx - OFFSET_MIDDLE_X;
		this.delta = new Coord();
		Play(true);
	}

	// Move the ball based on its current position and trajectory (or lack thereof).
	// Work in single-dimension coordinates, ie. in straight line from
	// player's bat to opposition bat (treat whole court as having same line drawing algorithm).
	// Ball is one sided because two-sidedness is handled from caller's point of view.
	protected final void Update(Bat thisbat, Bat otherbat) {
		int px, py, savedelta = 0;

		if (state == INVISIBLE) {
			// Nothing to do, not playing at the moment
			return;
		} else if (state == IDLE) {
			// Hash out the ball's position relative to the bat,
			// taking account of serve, width/height of bat etc.
			posn.Copy(thisbat.posn);
			// Starts from the serving bat's position and shifts back by the half's length, less 1
			// on the positive side and 2 on the negative side, so the ball sits just in front of
			// that bat.
			posn.DeltaX(-(table.get_nx(posn.signx) - (posn.signx > 0 ? 1 : 2)));
			if (CollisionDetect(thisbat)) {
				((GameManager) game).playSound(GameManager.SOUND_TICK);
				thisbat.getBounceDelta(delta);
				state = IN_PLAY;
			}
			return;
		} else {
			px = delta.x;
			py = delta.y;
		}

		// action varies depending on whether ball hit paddle, net, floor or stand

		for (;;) {
			if (CollisionDetect(otherbat)) {
				((GameManager) game).playSound(GameManager.SOUND_TICK);
				// True means the other bat hit on its first sub-frame, so the ball is sent into
				// the net.
				if (otherbat.getBounceDelta(delta)) {
					state = HIT_NET;
				} else {
					state = IN_PLAY;
					// after every few returns the crowd starts a Mexican wave
					if (++shotcount == MEXICAN_WAVE_SHOT_COUNT) {
						shotcount = 0;
						game.startMexicanWave();
					}
					// Never at level 0. nextInt() % 80 is zero for about one call in 80; negative
					// remainders never match.
					if (((GameManager) game).level > 0 && random.nextInt() % SKIM_NET_RANDOM == 0) {
						// occasional chance of skimming the net
						state = SKIM_NET;
					}
				}

				frame = 1;
				return;
			}

			// The loop spends delta.x and delta.y one unit per pass, moving diagonally while both
			// are non-zero, and stops when both are used up.
			if (px == 0 && py == 0)
				return;

			if (px != 0) {
				posn.DeltaX(delta.signx * posn.signx);
				--px;
			}

			if (py != 0) {
				posn.DeltaY(delta.signy * posn.signy);
				--py;
			}

			if (posn.x <= table.netwidth) {
				// works both for ball hitting net square on, and skimming the net
				if (state == HIT_NET) {
					table.NetWobble();
					// The sign of savedelta picks who gets the point: addPoint(savedelta > 0).
					savedelta = posn.signx;
				} else if (state == SKIM_NET) {
					table.NetWobble();
					applySpin();
					px = py = 0;
					state = IN_PLAY;
				}
			} else if (posn.x > table.get_nx(-posn.signx) + BALL_W) {
				// The ball has run past the far end of the opposite half.
				savedelta = -posn.signx;
			} else if (posn.y > table.ny + OFFSET_MIDDLE_Y - 1)
				savedelta = -delta.signx;

			if (savedelta != 0)
				break;

			if (state != HIT_NET) {
				// ball size depends on the strip of table it is over
				frame = table.StripKind(posn.x, posn.signx);

				if (frame == BALL_SMALL) {
					// Spin is applied once, on the first bounce in the half the ball is heading
					// into. Over that strip, the returning half shows it medium instead.
					if (posn.signx == delta.signx) {
						if (state == IN_PLAY) {
							applySpin();
							state = BOUNCED;
						}
					} else
						frame = BALL_MEDIUM;
				}
			}
		}

		// After a valid bounce, the point goes to the other side.
		if (state == BOUNCED) {
			savedelta = -savedelta;
		}

		Play(false);

		game.addPoint(savedelta > 0);
	}

	// used by the cpu bat to time its swing.
	public int HorizontalMiddleOffset() {
		return (delta.signx < 0) ? OFFSET_LHS : OFFSET_RHS;
	}

	// either during play or attract mode, put the ball into play or keep it out.
	public void Play(boolean yesno) {
		if (yesno) {
			state = IDLE;
			frame = BALL_MEDIUM;
		} else {
			state = INVISIBLE;
			shotcount = 0;
			spin = 0;
			frame = BALL_SMALL;
		}
		posn.Zero();
		delta.Zero();
		is_visible = yesno;
	}

	// used by the demo to take the ball out of play once it has bounced
	public boolean StopAtBounce() {
		boolean rc = (state == BOUNCED);
		if (rc)
			state = INVISIBLE;
		return rc;
	}

	public int Spin(int dir, int scale, int lo, int mid, int hi) {
		// Only one spin can be pending. While it is, the call returns 0 and changes nothing.
		if (spin == 0) {
			if (dir == 0)
				dir = (Math.abs(random.nextInt()) % 3) - 1;

			int delta = mid + (dir * scale);

			// The spin is kept only if mid + dir*scale lies strictly between lo and hi.
			if (lo < delta && delta < hi) {
				spin = (dir * scale);
			}

			return spin;
		}

		return 0;
	}

	private void applySpin() {
		((GameManager) game).playSound(GameManager.SOUND_TICK);

		if (state == SKIM_NET)
			spin = (random.nextInt() & 2) - 1;

		if (spin != 0) {
			game.batOf(delta.signx > 0).getSpinDelta(delta, spin);
			spin = 0;
		}
	}

	/**
	 * The field order must match readState.
	 */
	public void writeState(DataOutputStream out) throws IOException {
		super.writeState(out);
		out.writeInt(state);
		out.writeInt(spin);
		out.writeInt(shotcount);
		delta.writeState(out);
	}

	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		state = in.readInt();
		spin = in.readInt();
		shotcount = in.readInt();
		delta.readState(in);
	}
}
