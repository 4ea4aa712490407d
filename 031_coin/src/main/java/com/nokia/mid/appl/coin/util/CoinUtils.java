package com.nokia.mid.appl.coin.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.coin.TextResources;
import com.nokia.mid.appl.coin.manager.CoinManager;
import com.nokia.mid.appl.coin.misc.CoinFace;

public class CoinUtils {

	// Singleton class.
	private static final CoinUtils instance = new CoinUtils();

	// Member variables:
	private Random random;

	/**
	 * Constructor for CoinUtils.
	 */
	private CoinUtils() {
		// Create a random number generator.
		random = new Random();
	}

	/**
	 * Gets the single instance of CoinUtils.
	 * 
	 * @return single instance of CoinUtils
	 */
	public static CoinUtils getInstance() {
		return instance;
	}

	/**
	 * Loads an image from the specified resource.
	 * 
	 * @return A reference to created image, or null if it couldn't be created
	 * 
	 * @param resource
	 *            The path of the resource
	 */
	public Image loadImage(final String resource) {
		// This returns null when the resource can't be read, so callers must check for null.
		Image img = null;
		try {
			img = Image.createImage(resource);
		} catch (IOException ioe) {
			Logger.getInstance().log(getClass().getName(), "loadImage()",
					"Image couldn't be created (" + ioe + ")");
		}
		return img;

	}

	/**
	 * Get calendar instance.
	 * 
	 * @return current year.
	 */
	public int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Get calendar instance.
	 * 
	 * @return current month.
	 */
	public int getMonth() {
		// Calendar months start at 0, so this returns 1 to 12.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * Get calendar instance.
	 * 
	 * @return current day of month.
	 */
	public int getDay() {
		return Calendar.getInstance().get(Calendar.DATE);
	}

	/**
	 * Get calendar instance.
	 * 
	 * @return current hour of day.
	 */
	public int getHour() {
		// This is the 24-hour clock, 0 to 23.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Get calendar instance.
	 * 
	 * @return current minute.
	 */
	public int getMinute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	/**
	 * Formats given date from integers into the format which is stored in text
	 * resources file.
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 * @return string
	 */
	public String formatDate(final int iYear, final int iMonth,
			final int iDay) {

		// Get date format.
		String text = TextResources.getText(44);

		// Add year, month and day values into the text.
		text = TextResources.replace(text, "YYYY", String
				.valueOf(iYear));
		text = TextResources.replace(text, "MM", String.valueOf(iMonth));
		text = TextResources.replace(text, "DD", String.valueOf(iDay));

		return text;
	}

	/**
	 * Formats time from integers into the format which is stored in the text
	 * resources file.
	 * 
	 * @param iHour
	 * @param iMinute
	 * @return string
	 */
	public String formatTime(final int iHour, final int iMinute) {

		// Get time format
		String text = TextResources.getText(50);

		// Minutes below ten get a leading "0".
		final String amPm = "0";
		String min;
		if (iMinute < 10) {
			// For example, 5 minutes becomes "05". Hours are not padded.
			min = amPm + String.valueOf(iMinute);
		} else {
			min = String.valueOf(iMinute);
		}

		// Add hour and minute values into the text.
		text = TextResources.replace(text, "HH", String
				.valueOf(iHour));
		// Both placeholder cases are replaced, so the format text may use either.
		text = TextResources.replace(text, "hh", String
				.valueOf(iHour));
		// Here "MM" means minutes, unlike in formatDate.
		text = TextResources.replace(text, "MM", min);
		text = TextResources.replace(text, "mm", min);

		return text;
	}

	/**
	 * Creates amount of coin flips, returns them as array and according to set
	 * values increases counters.
	 * 
	 * @param amount
	 * @return Array of coin flips.
	 */
	public CoinFace[] generateCoinFlips(final int amount) {

		// An amount of zero gives an empty array and leaves the counters unchanged.
		CoinFace[] flips = new CoinFace[amount];
		int heads = 0;
		int tails = 0;

		// Flip coins.
		for (int i = 0; i<amount; i++) {

			// 0 = heads, 1 = tails.
			if (random.nextInt(2) == 0) {
				heads++;
				flips[i] = CoinFace.HEADS;
			} else {
				tails++;
				flips[i] = CoinFace.TAILS;
			}
		}

		// Check if set 'flipCount' is not bigger than 99999.
		if (CoinManager.getInstance().getFlipCount(null) <= 99999 - amount) {

			// Increment counters.
			CoinManager.getInstance().addHeads(heads);
			CoinManager.getInstance().addTails(tails);

		} else {

			/*
			 * It's better to count 'flipCount' only 99999 and leave some
			 * results away from calculations, than not to show results at all.
			 */

			// Amount of coins which we can add.
			final int left = 99999
					- CoinManager.getInstance().getFlipCount(null);

			// Only the first 'left' flips are counted, so the total flip count stops at 99999. The
			// rest are still returned and stored as faces. If the count is already at or above
			// 99999, 'left' is zero or negative and nothing is added.
			for (int i = 0; i < left; i++) {
				if (flips[i] == CoinFace.TAILS) {
					CoinManager.getInstance().addTails(1);
				} else if (flips[i] == CoinFace.HEADS) {
					CoinManager.getInstance().addHeads(1);
				}
			}
		}

		// Set coin faces to the manager.
		CoinManager.getInstance().setCoinFaces(flips);

		return flips;
	}

	/**
	 * Calculates and splits percent value to two strings. String[0] is left
	 * side, String[1] right side.
	 * 
	 * @param heads
	 * @param all
	 * @return array of strings
	 */
	public String[] splitPercentage(final double heads, final double all) {

		// How many percent heads are from all and round up to one decimal.
		final String percent = String
				.valueOf(roundToOneDecimal(heads / all * 100));

		/*
		 * Split left and right hand side of decimal point, to change font type
		 * later.
		 */
		final int point = percent.indexOf(".");
		final String[] strings = new String[2];
		// A rounded finite value such as 50.0 prints with a ".", so this gives "50" and "0".
		strings[0] = percent.substring(0, point);
		strings[1] = percent.substring(point + 1);

		return strings;
	}

	/**
	 * Free up memory and write to the log that garbage collection was started.
	 */
	public void runGarbageCollection() {

		// Run garbage collection.
		System.gc();
		// System.gc() is only a request, and yielding gives the collector a chance to run.
		Thread.yield();

		Logger.getInstance().log(getClass().getName(),
				"startGarbageCollection()", "Garbage collection started");
	}

	/**
	 * Rounds given double to one decimal.
	 * 
	 * @param value
	 * @return value rounded to one decimal
	 */
	private double roundToOneDecimal(final double value) {
		// Adding 0.5 before truncating rounds halves upwards for non-negative values, e.g. 66.66
		// gives 666.6 + 0.5 = 667.1, then 667, then 66.7.
		final int temp = (int) ((value * 10) + 0.5);
		return ((double) temp) / 10;
	}
}
