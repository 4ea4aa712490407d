package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Tick-driven counter for animated objects: subclasses paint from currentValue and visible.
 * configure never clears oscillate, so after startOscillating, update only blinks.
 */
public abstract class Animation {
	
	private int rangeStart;// min value for animation cycle
	private int rangeEnd; // max value for animation cycle
	protected int currentValue; // current animation value (read-only)
	protected boolean visible = true; // visibility of animation (read-only)
	
	// init period    - time to remain the same frame
	private int period;
	private int tickCount;
	//  init repeatIn - how many cycles before stopping (0 = forever)
	private int repeatLimit;
	private int repeatCount;
	// init span     - length of the idle phase between cycles
	private int span;
	private int phaseCounter;
	// init phase      - phase of animation state
	private int phase;
	// init notifyOnEnd - notify once you finish your lifetime
	private boolean notifyOnEnd;
	// oscillate or not
	private boolean oscillate;
	
	/**
	 * visible toggles every value calls and the cycle fields are left as they are. A value of 0
	 * leaves it stopped.
	 */
	protected final void startOscillating(int value) {
		oscillate = true;
		visible = true;
		period = value;
		tickCount = 0;
	}
	
	protected final void configure(int period, int range1, int range2, int repeatIn,
			int span, boolean notifyOnEnd) {
		rangeStart = range1;
		rangeEnd = range2;
		this.period = period;
		tickCount = 0;
		repeatLimit = repeatIn;
		repeatCount = 0;
		this.span = span;
		phaseCounter = 0;
		this.notifyOnEnd = notifyOnEnd;
		if (span < 0) {
			phase = -1;
			currentValue = 0;
		} else {
			phase = 0;
			currentValue = rangeStart;
		}
	}
	
	protected void onFinished() {
	}
	
	protected boolean isStopped() {
		return period == 0;
	}
	
	/**
	 * The value advances once every period calls. Period 0 means stopped and makes every call
	 * return at once.
	 */
	protected void update() {
		if (period == 0  ||  ++tickCount != period) {
			// not time for animation update
			return;
		}
		tickCount = 0;
		if (oscillate) {
			visible = !visible;
			return;
		}
		// forward animation
		while (true) {
			// A negative phase is a start delay counted down toward span. Configured with span -3,
			// the cycle starts on the third advancing tick.
			if (phase < 0) {
				// waiting out the rest of idle phase
				--phaseCounter;
				if (phaseCounter > span) {
					return;
				}
				// cycle start
				phase = 0;
				currentValue = rangeStart;
				return;
			}
			if (phase == 0) {
				// cycle
				currentValue++;
				if (currentValue <= rangeEnd) {
					return;
				}
				// cycle end - idle
				phase = 1;
				// -1 so the increment below, in this same pass, makes it 0. With span 2 the value
				// stays 0 for two ticks and restarts at rangeStart on the third. Span 0 restarts
				// at once.
				phaseCounter = -1;
				currentValue = 0;
			}
			if (phase > 0) {
				// idle
				phaseCounter++;
				if (phaseCounter < span) {
					return;
				}
				// check repeat counter
				if (repeatLimit == 0  ||  ++repeatCount != repeatLimit) {
					// infinite or still repeating
					phase = -1;
					// 1 so the decrement in the negative phase reaches 0, which is never above a
					// non-negative span. The next cycle then starts in this same tick.
					phaseCounter = 1;
					continue;						
				}
				// out of repeats, stop
				period = 0;
				if (notifyOnEnd) {
					onFinished();
				}
				return;
			}
		}
	}
	
	protected abstract void paint(Graphics g, DirectGraphics dg);

	/**
	 * Field order is the stream format; load must read it back in the same order.
	 */
	protected void save(DataOutputStream output) throws IOException {
		output.writeBoolean(oscillate);
		output.writeInt(rangeStart);
		output.writeInt(rangeEnd);
		output.writeInt(period);
		output.writeInt(tickCount);
		output.writeInt(repeatLimit);
		output.writeInt(repeatCount);
		output.writeInt(span);
		output.writeInt(phaseCounter);
		output.writeInt(phase);
		output.writeBoolean(notifyOnEnd);
		output.writeBoolean(visible);
		output.writeInt(currentValue);
	}

	protected void load(DataInputStream input) throws IOException {
		oscillate = input.readBoolean();
		rangeStart = input.readInt();
		rangeEnd = input.readInt();
		period = input.readInt();
		tickCount = input.readInt();
		repeatLimit = input.readInt();
		repeatCount = input.readInt();
		span = input.readInt();
		phaseCounter = input.readInt();
		phase = input.readInt();
		notifyOnEnd = input.readBoolean();
		visible = input.readBoolean();
		currentValue = input.readInt();
	}
	
	/**
	 * The resource is a run of blocks, each an int byte length followed by that many bytes. The
	 * index picks a block, counted from 0. Returns null if the resource is missing, the index runs
	 * past the end, or reading throws.
	 */
	protected static final byte[] loadResource(String resourceRealName, int localResourceIndex) {
		try {
			InputStream stream = resourceOwner.getResourceAsStream("/" + resourceRealName);
			if (stream == null) {
				return null;
			}
			DataInputStream input = new DataInputStream(stream);
			while (true) {
				if (localResourceIndex-- == 0) {
					byte[] data = new byte[input.readInt()];
					input.readFully(data);
					stream.close();
					return data;
				}
				input.skipBytes(input.readInt());
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Any class serves as the lookup anchor, since the path passed is absolute.
	 */
	private static final Class resourceOwner = Runtime.getRuntime().getClass();
}
