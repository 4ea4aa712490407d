/*
 * Static helpers shared by the UI: fonts, date arithmetic on ints packed as year*10000 +
 * zero-based month*100 + day, and Calendar conversions. Also ISO-style week numbering, alert
 * construction, backlight and tone control, and pixel-width word wrapping.
 */
package com.nokia.mid.appl.fit2.util;

import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

public class UiUtils
{
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final Font boldSmallFont = Font.getFont(0, 1, Font.SIZE_SMALL);
	public static final Font defaultFont = Font.getFont(0, 0, 0);
	public static final Font largeFont = Font.getFont(0, 0,Font.SIZE_LARGE);
	
	public static final Font monospaceBoldLargeFont = Font.getFont(32, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font proportionalBoldLargeFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font proportionalBoldFont = Font.getFont(64, Font.STYLE_BOLD, 0);
	public static final Font plainFont = Font.getFont(64, 0, 0);
	public static final Font proportionalBoldSmallFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainSmallFont = Font.getFont(64, 0, Font.SIZE_SMALL);
	
	/**
	 * Returns null for a null or empty array; otherwise {3, 7} gives "3,7".
	 */
	public static String joinInts(int[] values)
	{
		String joined = null;
		if(values != null && values.length > 0)
		{
			joined = "" + values[0];
			for(int i = 1; i < values.length; i++)
				joined += "," + values[i];
		}
		return joined;
	}
	
	public static boolean isLeapYear(int year)
	{
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}
	
	/**
	 * Counts whole years from date2 to date1, less one if date1's month and day come earlier.
	 * Example: 20100305 and 20000410 give 10, then 305 < 410 makes it 9.
	 */
	public static int yearsBetween(int date1, int date2)
	{
		int year1 = date1 / 10000, month_day1 = date1 - year1 * 10000;
		int year2 = date2 / 10000, month_day2 = date2 - year2 * 10000;
		int years = year1 - year2;
		if(month_day1 < month_day2)
			years--;
		return years;
	}
	
	public static String twoDigits(int n)
	{
		String s = String.valueOf(n);
		if(n < 10) s = '0' + s;
		return s;
	}
	
	
	
	
	
	
	/**
	 * month is zero-based as in Calendar.MONTH. Fields not set here keep the current time.
	 */
	public static int weekdayOf(int day, int month, int year)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.YEAR, year);
		return isoWeekday(c);
	}
	
	/**
	 * Maps Calendar's weekday to ISO numbering, with Monday 1 and Sunday 7.
	 */
	public static int isoWeekday(Calendar c)
	{
		int weekday = -1;
		switch(c.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:    weekday = 7; break;
			case Calendar.MONDAY:    weekday = 1; break;
			case Calendar.TUESDAY:   weekday = 2; break;
			case Calendar.WEDNESDAY: weekday = 3; break;
			case Calendar.THURSDAY:  weekday = 4; break;
			case Calendar.FRIDAY:    weekday = 5; break;
			case Calendar.SATURDAY:  weekday = 6; break;
		}
		return weekday;
	}
	
	public static int dayOfYear(int day, int month, int year)
	{
		// Days before each zero-based month plus the day. Month 2, day 1 gives 59 + 1 = 60, or 61
		// in a leap year.
		int days = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 }[month] + day;
		if(isLeapYear(year) && month > 1) days++;
		return days;
	}
	
	/**
	 * daysTilMonday is indexed by the ISO weekday of 1 January; daysLeftOfSunday is indexed by the
	 * date's own weekday. Example: if 1 January is a Thursday (offset 3), day 5 of the year gives
	 * monday_week1 8 and week (8-1)/7+1 = 2.
	 */
	public static int weekOfMonth(int day, int month, int year)
	{
		int week;
		
		int[] daysTilMonday = new int[] { 0, 1, 2, 3, -3, -2, -1 };
		int[] daysLeftOfSunday = new int[] { 2, 1, 0, -1, -2, -3, -4 };
		
		int monday_week1 = dayOfYear(day, month, year) + daysTilMonday[weekdayOf(1, 0, year) - 1];
		int sunday_week1 = dayOfYear(day, month, year) + daysLeftOfSunday[weekdayOf(day, month, year) - 1];
		
		if(monday_week1 <= 0)
		{
			// Dates before the first counted Monday take the week of 31 December of the previous
			// year.
			week = weekOfMonth(31, 11, year - 1);
		}
		else if(sunday_week1 >= dayOfYear(31, 11, year))
		{
			// Example: a Monday that is day 363 of a 365-day year gives 363 + 2 = 365, so it
			// counts as week 1.
			week = 1;
		}
		else
		{
			week = (monday_week1 - 1) / 7 + 1;
		}
		return week;
	}
	
	public static int[] standardMonthDays()
	{
		return new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	}
	
	public static int[] monthDaysForYear(int year)
	{
		int[] monthDays = standardMonthDays();
		// standardMonthDays builds a new array each call, so raising February here leaves other
		// callers unaffected.
		if(isLeapYear(year)) monthDays[1]++;
		return monthDays;
	}
	
	/**
	 * Only the date fields are set; time-of-day fields keep the current time.
	 */
	public static Calendar toCalendar(int date)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, yearOf(date));
		cal.set(Calendar.MONTH, monthOf(date));
		cal.set(Calendar.DAY_OF_MONTH, dayOf(date));
		return cal;
	}
	
	public static int toDateInt(Calendar cal)
	{
		int date = 0;
		date += cal.get(Calendar.YEAR) * 10000;
		// The month is stored zero-based, so 15 March packs as year*10000 + 215.
		date += cal.get(Calendar.MONTH) * 100;
		date += cal.get(Calendar.DATE);
		return date;
	}
	
	public static long toDateTimeLong(Calendar cal)
	{
		long date = 0;
		// Packs the fields into 14 digits as yyyymmddhhmmss. The long literal keeps the year
		// product in long range, and the other terms fit in int.
		date += cal.get(Calendar.YEAR) * 10000000000L;
		date += cal.get(Calendar.MONTH) * 100000000;
		date += cal.get(Calendar.DATE) * 1000000;
		date += cal.get(Calendar.HOUR_OF_DAY) * 10000;
		date += cal.get(Calendar.MINUTE) * 100;
		date += cal.get(Calendar.SECOND) * 1;
		return date;
	}
	
	/**
	 * Accepts years 1900 to 2100, months 0 to 11 and days within the month. Day 29 of month 1
	 * passes only in a leap year.
	 */
	public static boolean isValidDate(int date)
	{
		int year = date / 10000;
		if(year < 1900 || year > 2100) return false;
		int[] monthDays = monthDaysForYear(year);
		int monthDay = date - year * 10000;
		int month = monthDay / 100;
		if(month < 0 || month > 11) return false;
		int dayOfMonth = monthDay - month * 100;
		if(dayOfMonth < 1 || dayOfMonth > monthDays[month]) return false;
		return true;
	}
	
	public static int yearOf(int date)
	{
		return date / 10000;
	}
	
	public static int monthOf(int date)
	{
		return (date - yearOf(date) * 10000) / 100;
	}
	
	public static int dayOf(int date)
	{
		return date - yearOf(date) * 10000 - monthOf(date) * 100;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	public static Alert createAlert(AlertType type, int aMessageId)
	{
		return createAlertWithResource(type, aMessageId, -1);
	}
	
	public static Alert createAlertWithResource(AlertType type, int aMessageId, int aResId)
	{
		String[] params = null;
		// A resource id of -1 means the message takes no parameter, which is how createAlert calls
		// it.
		if(aResId > -1)
		{
			params = new String[1];
			params[0] = Strings.getString(aResId);
		}
		
		return createAlertWithParams(type, aMessageId, params);
	}
	
	public static Alert createAlertWithText(AlertType type, int aMessageId, String aItem)
	{
		return createAlertWithParams(type, aMessageId, new String[]{aItem});
	}
	
	public static Alert createAlertWithParams(AlertType type, int aMessageId, String[] aParams)
	{
		return createMessageAlert(type, Strings.formatString(aMessageId, aParams));
	}
	
	public static Alert createMessageAlert(AlertType type, String aString)
	{
		Alert alert = new Alert(Strings.getString(121), aString, null, type);
		// Alerts dismiss themselves after 1500 ms.
		alert.setTimeout(1500);
		return alert;
	}
	
	
	
	public static synchronized void setLights(boolean on)
	{
		int level = (on) ? 100 : 0;
		DeviceControl.setLights(0, level);
	}
	
	public static synchronized void flashLights()
	{
		DeviceControl.flashLights(3000);
	}
	
	public static synchronized void playAlertSound(int songId)
	{
		Sound sound = null;
		
		// Only ids 100, 70 and 50 have a tone, given as frequency and length; any other id plays
		// nothing.
		switch(songId)
		{
			case 100:
			{
				sound = new Sound(880, 200);
				break;
			}
			
			case 70:
			{
				sound = new Sound(880, 1000);
				break;
			}
			
			case 50:
			{
				sound = new Sound(1760, 1500);
				break;
			}
		}
		if(sound != null) sound.play(1);
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Splits on spaces and newlines into words, so a newline does not force a break. It then fills
	 * each line greedily up to aWidth pixels and splits words wider than a line.
	 */
	public static String[] wrapText(Font font, String aText, int aWidth)
	{
		Vector lines = new Vector();
		StringBuffer word = new StringBuffer();
		Vector words = new Vector();
		char ch;
		
		for(int i = 0; i < aText.length(); i++)
		{
			if((ch = aText.charAt(i)) != ' ' && ch != '\n')
			{
				word.append(ch);
			}
			else
			{
				// Consecutive separators add empty words here.
				words.addElement(word.toString());
				word = new StringBuffer();
			}
		}
		
		if(word.length() > 0)
			words.addElement(word.toString());
		
		int space = font.stringWidth(" ");
		StringBuffer buf = new StringBuffer();
		
		for(int i = 0; i < words.size(); i++)
		{
			String w = (String)words.elementAt(i);
			int s = (buf.length() > 0) ? space : 0;
			
			// The word fits on the current line after a space, or with no space on an empty line.
			if(font.stringWidth(buf.toString()) + s + font.stringWidth(w) <= aWidth)
			{
				if(buf.length() == 0)
				{
					buf.append(w);
				}
				else
				{
					buf.append(' ').append(w);
				}
			}
			else if(font.stringWidth(w) >= aWidth)
			{
				// For a word at least as wide as a line, this finds the longest prefix that fits
				// after buf. Forcing one character on an empty line ensures progress. The
				// remainder is inserted as the next word to process.
				int chars = w.length() - 1;
				
				while(chars > 0 && font.stringWidth(buf.toString()) + s + font.stringWidth(w.substring(0, chars)) > aWidth)
				{
					chars--;
				}
				if(chars == 0 && buf.length() == 0)
					chars = 1;
				String rest = w.substring(chars);
				w = w.substring(0, chars);
				
				if(buf.length() == 0)
				{
					lines.addElement(w);
					buf = new StringBuffer();
				}
				else
				{
					// When no prefix fits beside buf, buf is emitted alone and the whole word is
					// retried on a fresh line.
					lines.addElement(chars > 0 ? buf.toString() + ' ' + w : buf.toString());
					buf = new StringBuffer();
				}
				if(rest.length() > 0)
					words.insertElementAt(rest, i + 1);
			}
			else
			{
				// The word fits on a line of its own, so the current line is emitted and the word
				// starts the next one.
				if(buf.length() > 0)
				{
					lines.addElement(buf.toString());
				}
				buf = new StringBuffer(w);
			}
		}
		
		if(buf.length() > 0)
			lines.addElement(buf.toString());
		
		String[] result = new String[lines.size()];
		for(int i = 0; i < result.length; i++)
		{
			result[i] = (String)lines.elementAt(i);
		}
		
		return result;
	}
}
