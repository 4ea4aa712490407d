package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Bat extends Pixmap {
	private static final int OFFSET_LHS = 8;
	private static final int OFFSET_RHS = 4;
	private static final int OFFSET_MIDDLE = 4;

	protected static final int SUBFRAME_COUNT = 5;

	private static final int WIDTH = 13;
	private static final int HEIGHT = 8;

	protected static final int TOTAL_FRAMES = 7;

	private static final int YSTEP_PLAYER_MIN = 1;
	protected static final int YSTEP_PLAYER_MAX = 3;
	private static final int YSTEP_PRACTICE = 1;
	private static final int YSTEP_PLAY = 2;

	// each row of _moves holds {Y velocity, X velocity, swing distance adjustment},
	// indexed by the chosen swing (or hit sub-frame) plus offframe

	protected static final int RETURN_STRAIGHT = 2;
	protected static final int RETURN_FROM_SIDE = 1;
	/**
	 * Rows are indexed by hitframe plus spin. hitframe = subframe (0..4) + offframe (0 or 2), so
	 * 0..6. Spin(…, 0, hitframe, 7) keeps the spun index within 1..6.
	 */
	protected static final int _moves[][] = new int[][] {
        {0,4,0}, {-1,4,2}, {0,4,2}, {1,4,2}, {1,3,-2},{2,3,0}, {3,3,0}, {4,3,0}
	};

	protected static final int BIT_TOWARDS = 0x0001;
	protected static final int BIT_AWAY = 0x0002;
	protected static final int BIT_OUR_HALF = 0x0004;
	protected static final int BIT_OTHER_HALF = 0x0008;
	protected static final int BIT_ANIMATED = 0x0010;

	/**
	 * These masks are compared with ==, not &. While BIT_ANIMATED is set, none of them match.
	 */
	protected static final int SUITABLE_FOR_SPIN = 0x6; // moving away, still on our half
	protected static final int SUITABLE_FOR_RETURN = 0x5; // coming towards us on our half
	protected static final int READY_TO_SERVE = 0x4; // on our half, not moving

	protected RacketGame game;
	protected Table table;
	protected int limit;
	protected int deltay;
	protected int top_half;
	protected int level;
	protected int ystep;
	protected int ypos;
	protected int spindelta;
	protected int hitframe;
	protected int hit_signy;
	protected int hit_signx;
	protected boolean is_late_shot;

	public Bat(RacketGame game, Table table, int side, int skill) {
		super("bat", 0, -1, 0, 0, WIDTH, HEIGHT, SUBFRAME_COUNT);
		this.game = game;
		this.table = table;
		level = skill;
		yoffset = table.cy - OFFSET_MIDDLE;

		if (side > 0)
			xoffset = table.x1 - OFFSET_LHS;
		else
			xoffset = table.x2 - OFFSET_RHS;

		// initialise angle and sign indicator of bat
		posn.signy = -1;
		top_half = 1;
		posn.signx = side;

		deltay = table.ny;
		// The bat runs deltay units along the table end, then table.ix more along the side.
		limit = deltay + table.ix;
		ystep = (level <= 1) ? YSTEP_PRACTICE : YSTEP_PLAY;

		Move(0);
	}

	/**
	 * ypos is the distance along that path. Past deltay - top_half, the excess goes into x with
	 * offframe RETURN_STRAIGHT. Example: deltay 10, top_half 0, ypos 13 gives y 10, x 3. Going
	 * below zero flips signy.
	 */
	protected final void Move(int amount) {
		int new_signy = posn.signy;
		int new_ypos = ypos + (amount * new_signy);

		// Exactly zero always counts as the top half (signy -1).
		if (new_ypos == 0)
			new_signy = -1;
		else if (new_ypos < 0) {
			new_signy = -new_signy;
			new_ypos = -new_ypos;
		}

		// see if the player has decided to reverse
		// don't allow during middle of a swing

		if (new_signy == posn.signy || (!is_late_shot && isNotAnimating())) {
			// adjust the actual position
			// and animation frame etc.

			posn.signy = new_signy;
			top_half = (posn.signy == -1) ? 1 : 0;

			// The top half has one unit less range than the bottom.
			if (new_ypos > limit - top_half)
				new_ypos = limit - top_half;

			if (new_ypos > deltay - top_half) {
				posn.y = deltay - top_half;
				posn.x = new_ypos - posn.y;
				offframe = RETURN_STRAIGHT;
			} else {
				posn.y = new_ypos;
				posn.x = 0;
				offframe = 0;
			}

			ypos = new_ypos;
			// signx of ±1 and top_half of 0/1 give frame bases of 0, 7, 14 or 21.
			frame = (posn.signx + 1 + top_half) * TOTAL_FRAMES;
		}
	}

	protected final boolean MoveTowards(int destination) {
		int delta = (destination - (posn.y * posn.signy));

		if (delta < -ystep) {
			delta = -ystep;
		} else if (delta > ystep) {
			delta = ystep;
		}

		Move(delta);
		// Returns true once the bat is at the destination, since no step was needed.
		return delta == 0;
	}

	protected void Update(Ball ball, int action) {
		// locate ball - coming at/behind or friendly/opponent side
		int ball_signx = ball.delta.signx * posn.signx;
		int ball_attrs = 0;

		if (ball_signx < 0)
			ball_attrs |= BIT_TOWARDS;
		else if (ball_signx > 0)
			ball_attrs |= BIT_AWAY;

		if (ball.posn.signx == -posn.signx)
			ball_attrs |= BIT_OUR_HALF;
		else if (ball.posn.signx != 0)
			ball_attrs |= BIT_OTHER_HALF;

		if (!isNotAnimating())
			ball_attrs |= BIT_ANIMATED;

		// undo the movement from last update's spin, otherwise try to impart spin

		if (spindelta != 0) {
			// A spin move lasts one update. It is reversed here before anything else.
			Move(-spindelta);
			spindelta = 0;
		} else {
			impartSpin(ball, ball_attrs, action);
			if (spindelta != 0) {
				return;
			}
		}

		// level 0 is the human player: move by the requested action, speeding up while held
		if (level == 0) {
			if (action == 0)
				ystep = YSTEP_PRACTICE;
			else {
				Move(action * ystep);
				// A held key speeds the player up from 1 to at most 3 per update.
				if (++ystep > YSTEP_PLAYER_MAX)
					ystep = YSTEP_PLAYER_MAX;
			}
		} else {
			considerServe(ball_attrs);
			int swing = logic(ball, ball_attrs);
			if (swing == 0) {
				is_late_shot = false;
			} else {
				// Steeper swings start earlier, because they are shortened by swing * ball speed.
				int swingdistX = table.get_nx(posn.signx) - posn.x + _moves[swing + offframe][2]
				                 - 1 - ball.HorizontalMiddleOffset() - (swing * ball.delta.x) + 1;
				if (ball.posn.x >= swingdistX) {
					// Swing 1 from the table end is held back as a late shot. getBounceDelta then
					// starts the swing at contact.
					if (is_late_shot || (swing == 1 && offframe == 0)) {
						is_late_shot = true;
					} else
						Animate();
				}
			}
		}
	}

	protected void impartSpin(Ball ball, int ball_attrs, int action) {
		if (ball_attrs != SUITABLE_FOR_SPIN)
			return;

		// the player imparts spin by moving just after the hit;
		// higher cpu levels impart random spin without moving.

		if (action == 0 && level < 3)
			return;

		int spin = ball.Spin(action, -posn.signy, 0, hitframe, TOTAL_FRAMES);
		// Level 0 and below set the spin without moving the bat.
		if (level <= 0 || spin == 0)
			return;

		// move the bat with the spin; undone on the next update
		spindelta = -posn.signy * ystep * spin;
		Move(spindelta);
	}

	// serve once the bat is back at the table
	protected void considerServe(int ball_attrs) {
		if (ball_attrs != READY_TO_SERVE)
			return;

		// The bat returns to the table end (x 0) before it animates the serve.
		if (posn.x != 0)
			Move(-posn.signy * ystep);
		else
			Animate();
	}

	// Track the ball and choose a return shot when it is coming at us on our half.
	protected int logic(Ball ball, int ball_attrs) {
		// level 4 heads for the predicted intercept, lower levels follow the ball

		if (level == 4)
			MoveTowards((ball_attrs & BIT_TOWARDS) != 0 ? interceptY(ball) : 0);
		else if (level < 3 || (ball_attrs & (BIT_TOWARDS | BIT_OTHER_HALF)) != 0)
			MoveTowards(ball.posn.y * ball.posn.signy);

		if (ball_attrs != SUITABLE_FOR_RETURN)
			return 0;

		// level 1 aims relative to the opponent's bat
		int bias = 0;
		if (level == 1) {
			Bat other = game.batOf(posn.signx <= 0);
			bias = other.posn.y * other.posn.signy;
			bias -= interceptY(ball);
			if (posn.signy > 0)
				bias = -bias;
		}

		// choose the shot with the smallest Y error
		int bestaction = 0;
		int min = 1000000;

		// Tries return shots 1 to 4. The loop bound reuses the value 5 of SUITABLE_FOR_RETURN.
		for (int i = 1; i < SUITABLE_FOR_RETURN; ++i) {
			int dx = _moves[i + offframe][0];
			int dy = _moves[i + offframe][1];
			// dx * (w / dy) is the Y travel across the table width. bias is 0 except at level 1.
			int diff = Math.abs((dx * (table.w / dy)) - bias);
			if (diff < min) {
				min = diff;
				bestaction = i;
			}
		}

		return bestaction;
	}

	// predict the ball's Y position when it reaches the bat's line
	private final int interceptY(Ball ball) {
		int ball_y = ball.posn.y * ball.posn.signy;
		int ball_x = ball.posn.x * ball.posn.signx;
		// Number of ball steps until it reaches this bat's line.
		int dx = Math.abs((-posn.signx * table.get_nx(posn.signx) - ball_x) / ball.delta.x);
		int intercept_y = ball_y + (ball.delta.y * ball.delta.signy * dx);

		if (level != 4 || posn.x == 0 || ball.delta.y == 0 || Math.abs(intercept_y) <= deltay)
			return intercept_y;

		// ball passes the table side first: predict from where it crosses the side
		dx = Math.abs((posn.signy * table.ny - ball_y) / ball.delta.y);
		ball_x += ball.delta.x * ball.delta.signx * dx;
		return (deltay + table.get_nx(posn.signx) - ball_x) * posn.signy;
	}

	protected final void Swing(Ball ball) {
		if (posn.x == 0 || ball.delta.signx != 0)
			Animate();
	}

	// returns true when the ball is hit on the first sub-frame, sending it into the net
	protected boolean getBounceDelta(Coord vector) {
		// a late shot starts its swing now
		if (is_late_shot) {
			is_late_shot = false;
			Animate();
		}

		// Hit data is stored so getSpinDelta can apply a later spin to the same shot.
		hitframe = subframe + offframe;
		hit_signy = -posn.signy;
		hit_signx = posn.signx;

		getSpinDelta(vector, 0);
		if (subframe == 0) {
			// half the length
			vector.x >>= 1;
			return true;
		}

		return false;
	}

	// set the ball velocity from the move table, offset by spin
	protected final void getSpinDelta(Coord vector, int offset) {
		offset += hitframe;
		vector.SetY(_moves[offset][0], hit_signy);
		vector.SetX(_moves[offset][1], hit_signx);
	}

	public final void writeState(DataOutputStream out) throws IOException {
		super.writeState(out);
		out.writeInt(level);
		out.writeInt(ystep);
		out.writeInt(ypos);
		out.writeInt(spindelta);
		out.writeInt(hitframe);
		out.writeInt(hit_signy);
		out.writeInt(hit_signx);
		out.writeBoolean(is_late_shot);
	}

	public final void readState(DataInputStream in) throws IOException {
		super.readState(in);
		level = in.readInt();
		ystep = in.readInt();
		ypos = in.readInt();
		spindelta = in.readInt();
		hitframe = in.readInt();
		hit_signy = in.readInt();
		hit_signx = in.readInt();
		is_late_shot = in.readBoolean();
		// top_half is not saved; it is derived from signy.
		top_half = (posn.signy < 0) ? 1 : 0;
	}
}
