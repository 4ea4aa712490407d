package com.nokia.mid.appl.intro.util;

/** Class to store the application configuration values */
public class IntroConfig {
	/** Default width */
	public static int defaultWidth = 128;
	/** Default height */
	public static int defaultHeight = 128;
	/** Step positions */
	public static int[] stepPositions = { 88, 98, 118 };

	/**
	 * Holds no state; every value is a static field shared by all callers.
	 */
	public IntroConfig() {
	}
}
