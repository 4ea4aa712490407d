package com.nokia.mid.appl.intro.util;

/**
 * A value that moves from one number to another by itself as time passes, in a given number of
 * steps of the canvas's frame time, evenly or easing out towards the end.
 */
public class Tween {
	/** Length of one step in milliseconds (one frame of the canvas). */
	private static final int STEP_TIME = 15;

	private int from;

	private int to;

	/** Time the move begins: the time of moveTo plus its delay. */
	private long startTime;

	private int steps = 1;

	private boolean ease;

	/**
	 * Starts a move from one value to another after the delay in milliseconds.
	 */
	public void moveTo(int from, int to, int delay) {
		this.from = from;
		this.to = to;
		startTime = System.currentTimeMillis() + delay;
	}

	/**
	 * Sets whether the move slows down towards its end, and how many steps it takes.
	 */
	public void setEase(boolean ease, int steps) {
		this.ease = ease;
		this.steps = Math.max(1, steps);
	}

	/**
	 * The value reached now: from before the move begins, to once it has taken all its steps.
	 */
	public int getValue() {
		long elapsed = System.currentTimeMillis() - startTime;
		long duration = steps * STEP_TIME;
		if (elapsed <= 0) {
			return from;
		}
		if (elapsed >= duration) {
			return to;
		}
		// Share of the move in thousandths; easing out gives p * (2 - p).
		long share = elapsed * 1000 / duration;
		if (ease) {
			share = share * (2000 - share) / 1000;
		}
		return from + (int) ((to - from) * share / 1000);
	}

	public int getTarget() {
		return to;
	}

	/**
	 * True while the move is being done, i.e. until the value has reached its target; callers go
	 * on once it is false.
	 */
	public boolean isDone() {
		return getValue() != to;
	}
}
