/*
 * Static helpers and tables shared by all games: screen size (set by constructing a GameUtil), one
 * common Random, easing for animation, picking unused random values, and fixed bet and payout
 * tables.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameUtil {

    /**
     * System face, plain style, small size; boldFont differs only in using style 1, bold.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static int width = 0, height = 0, halfWidth = 0;
    /**
     * Maps a random int to a non-negative one; -(x + 1) sends Integer.MIN_VALUE to
     * Integer.MAX_VALUE without overflow.
     */
    public static int nextRandom() {
        int x = random.nextInt();
        if (x < 0) {
            x = -(x + 1);
        }
        return x;
    }

    public GameUtil(int w, int h) {
        width = w;
        height = h;
        halfWidth = w / 2;
    }

    /**
     * Moves nowVal by the remaining gap divided by denominator, then one more unit toward newVal,
     * so it always arrives. From 0 to 10 with denominator 2, the steps are 6, 9, 10.
     */
    public static int stepToward(int nowVal, int newVal, int denominator) {
        if (nowVal != newVal) {
            nowVal += (newVal - nowVal) / denominator;

            if ((newVal - nowVal) < 0) {
                nowVal--;
            } else if ((newVal - nowVal) > 0) {
                nowVal++;
            }
        }

        return nowVal;
    }

    /**
     * Picks a random value below max that is not yet in given (stored as
     * strings), wrapping around to min; -1 if no value is left.
     */
    public static int randomFreeValue(int min, int max, Vector given) {
        // Taken values are held as decimal strings, so given must contain strings like "7", not
        // Integer objects.
        if (given.size() >= (max - min)) {
            return -1;
        }

        int trial = (nextRandom() % max) + min;

        search:
        while (true) {
            // Scans upward from the random start for the first free value and restarts from min on
            // reaching max. For example, in 0..52 with 50 and 51 taken, a start of 50 ends at the
            // first free value from 0.
            int n = trial;
            while (given.contains(new StringBuffer().append("").append(n).toString())) {
                if (++n >= max) {
                    trial = min;
                    continue search;
                }
            }
            return n;
        }

    }

    public static final Random random = new Random();
    public static final short[] lowBets = {12, 25, 50, 100};
    public static final short[] lowBetsAlt = {13, 25, 50, 100};
    public static final short[] midBets = {25, 50, 100, 200};
    public static final short[] highBets = {100, 200, 400, 800};
    public static final short[] midHighBets = {50, 100, 200, 400};

    public static final short[] maxBets = {250, 500, 1000, 2000};
    public static final int[] payouts = {1000, 5000, 10000, 50000};
    public static final int[] cardWeights = {6, 3, 7, 3, 4, 5, 3, 4, 8, 8, 3, 2, 1, 2, 4, 5, 1, 2, 6, 9};

   
    /**
     * Little-endian: b[0] is the lowest byte, so {1, 0, 0, 0} gives 1. b must hold at least four
     * bytes.
     */
    public static int bytesToInt(byte[] b) {
        return (0xff & b[3]) << 24
                | (0xff & b[2]) << 16
                | (0xff & b[1]) << 8
                | (0xff & b[0]);
    }

    public static int offset = 0;
    
}
