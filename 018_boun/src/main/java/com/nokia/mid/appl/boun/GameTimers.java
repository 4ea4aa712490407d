/*
 * Holds static profiling counters for eight numbered periods, each a START, TOTAL and COUNT field.
 * The private constructor keeps the class from being instantiated, so all its state lives in these
 * shared static fields, and PROFILING is constant false.
 */
package com.nokia.mid.appl.boun;

public class GameTimers {

	private GameTimers() {
	}

	public static final boolean PROFILING = false;

	/**
	 * START and TOTAL are long while COUNT is an int, so a count wraps negative once it passes
	 * 2,147,483,647.
	 */
	public static long PERIOD_ONE_START = 0;
	public static long PERIOD_ONE_TOTAL = 0;
	public static int PERIOD_ONE_COUNT = 0;
	public static long PERIOD_TWO_START = 0;
	public static long PERIOD_TWO_TOTAL = 0;
	public static int PERIOD_TWO_COUNT = 0;
	public static long PERIOD_THREE_START = 0;
	public static long PERIOD_THREE_TOTAL = 0;
	public static int PERIOD_THREE_COUNT = 0;
	public static long PERIOD_FOUR_START = 0;
	public static long PERIOD_FOUR_TOTAL = 0;
	public static int PERIOD_FOUR_COUNT = 0;
	public static long PERIOD_FIVE_START = 0;
	public static long PERIOD_FIVE_TOTAL = 0;
	public static int PERIOD_FIVE_COUNT = 0;
	public static long PERIOD_SIX_START = 0;
	public static long PERIOD_SIX_TOTAL = 0;
	public static int PERIOD_SIX_COUNT = 0;
	public static long PERIOD_SEVEN_START = 0;
	public static long PERIOD_SEVEN_TOTAL = 0;
	public static int PERIOD_SEVEN_COUNT = 0;
	public static long PERIOD_EIGHT_START = 0;
	public static long PERIOD_EIGHT_TOTAL = 0;
	public static int PERIOD_EIGHT_COUNT = 0;
}
