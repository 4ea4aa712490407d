/*
 * Holds the string ids, the supported language codes and, for each language, a row of offsets with
 * one entry per id.
 */
package com.nokia.mid.appl.rack;

// -------------------------------------------------------------------------------------

public interface LocaleTable
{
	/*
	 * String ids:
	 * 0-3 - help pages
	 * 4 - help title
	 * 5 - continue game
	 * 6 - help
	 * 7 - new game
	 */
	static final short ID_0 = 0, ID_1 = 1, ID_2 = 2, ALT_ID_3 = 3, ID_4 = 4, ID_5 = 5, ID_6 = 6, ID_7 = 7, ID_8 = 8, ID_3 = 3;

	/**
	 * Order here matches the row order of FRAME_OFFSETS: English, Russian, Ukrainian.
	 */
	static final String[] LANGUAGES = { "en", "ru-RU", "uk-UA" };

	/**
	 * Each row has nine ascending values, one for each id from ID_0 to ID_8.
	 */
	static final int[][] FRAME_OFFSETS =
	{
	// English
			{ 0, 34, 107, 184, 278, 286, 296, 310, 320 },
			// Russian
			{ 0, 56, 134, 226, 388, 396, 410, 426, 447 },
			// Ukrainian
			{ 0, 65, 209, 346, 508, 516, 538, 560, 577 } };

	// ---------------------------------------------------------------------------------
}
