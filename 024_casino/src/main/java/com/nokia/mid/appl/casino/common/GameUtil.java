/*
 * Static helpers shared across the games: the screen size and centre, which are set by
 * constructing an instance, a common Random, fixed bet and prize tables, and numeric helpers used
 * by Card.draw and by Seat movement.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class GameUtil {
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int centerX = 0;
	public static int centerY = 0;
	public static final Random random = new Random();
	public static boolean enabled = true;
	public static final short[] betsTier1 = { 12, 25, 50, 100 };
	public static final short[] betsTier2 = { 13, 25, 50, 100 };
	public static final short[] betsTier3 = { 25, 50, 100, 200 };
	public static final short[] betsTier4 = { 100, 200, 400, 800 };
	public static final short[] betsTier5 = { 50, 100, 200, 400 };
	public static final short[] betsTier6 = { 250, 500, 1000, 2000 };
	public static final int[] prizeTiers = { 1000, 5000, 10000, 50000 };
	private static int pendingCount = 0;
	// one value per table
	public static final int[] tableFactors = { 6, 3, 7, 3, 4, 5, 3, 4, 8, 8,
			3, 2, 1, 2, 4, 5, 1, 2, 6, 9 };

	public GameUtil(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		centerX = width / 2;
		centerY = height / 2;
	}

	public static int nextRandom() {
		int val = random.nextInt();
		if (val < 0) {
			// Maps negatives to distinct non-negatives without overflow, so Integer.MIN_VALUE
			// becomes Integer.MAX_VALUE.
			val = -(val + 1);
		}
		return val;
	}

	public static int stepToward(int current, int target, int step) {
		if (current != target) {
			// Closes a 1/step share of the gap, then moves one more unit, so any step of 1 or more
			// makes progress and never overshoots. For example, 0 to 10 with step 2 goes 6, 9, 10.
			current += (target - current) / step;
			if (target - current < 0) {
				current--;
			} else if (target - current > 0) {
				current++;
			}
		}
		return current;
	}

	public static int pickUnusedIndex(int min, int count, Vector usedCards) {
		// Candidates run from min to count - 1; once that many are already used, -1 is returned.
		if (usedCards.size() >= count - min) {
			return -1;
		}
		int val = nextRandom() % (count - min) + min;
		// Probes upward from a random start and wraps to min, comparing decimal strings because
		// that is how Card.draw stores them.
		while (usedCards.contains("" + val)) {
			val++;
			if (val >= count) {
				val = min;
			}
		}
		return val;
	}

	public static int readLittleEndianInt(byte[] data) {
		// data[0] is the low byte, so {0, 1, 0, 0} gives 256.
		int result = (0xff & data[3]) << 24 | (0xff & data[2]) << 16
				| (0xff & data[1]) << 8 | 0xff & data[0];
		return result;
	}
}
