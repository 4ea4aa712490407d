/*
 * Shared helpers for the fitness screens: fonts created once, alerts whose texts come from
 * Strings, lights, vibration and tones through DeviceControl and Sound, word wrapping for a pixel
 * width, and arithmetic on packed dates. Every create overload ends in create(type, String), which
 * sets the common title and timeout. The alert tone is kept in static state: prepareAlert stores
 * an id and a later showAlert plays it, with 100 when nothing was prepared. All date helpers rely
 * on the same zero-based month packing.
 */
package com.nokia.mid.appl.fit2.util;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

import com.nokia.mid.appl.fit2.Strings;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * Alerts, fonts, device signals, text wrapping and packed dates. A date is packed as
 * year * 10000 + month * 100 + day with a zero-based month, as Calendar gives it: 15 March 2024
 * is 20240215. A timestamp packs yyyyMMddHHmmss the same way.
 */
public class AlertFactory {
    /**
     * Created once when the class loads and shared by the screens' paint code, such as
     * ListScreen's title, row and soft-key texts.
     */
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font summaryFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font dayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font weekdayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** The tone that showAlert plays, chosen by prepareAlert. */
    private static int alertSound = 100;
    private static boolean alertActive;

    public static Alert create(AlertType type, int messageId) {
        return create(type, Strings.get(messageId));
    }

    /** A parameter id below 0 means the text takes no parameter. */
    public static Alert create(AlertType type, int messageId, int parameterId) {
        // The parameter inserted is the text with id parameterId, not the number itself.
        return create(type, messageId, parameterId < 0 ? null : new String[] {Strings.get(parameterId)});
    }

    public static Alert create(AlertType type, int messageId, String parameter) {
        return create(type, messageId, new String[] {parameter});
    }

    public static Alert create(AlertType type, int messageId, String[] parameters) {
        return create(type, Strings.format(messageId, parameters));
    }

    /** Titled with text 121 and shown for 1500 ms. */
    public static Alert create(AlertType type, String text) {
        Alert alert = new Alert(Strings.get(121), text, null, type);
        alert.setTimeout(1500);
        return alert;
    }

    public static void setAlertActive(boolean active) {
        alertActive = active;
        setLights(active);
    }

    public static synchronized void setLights(boolean on) {
        // Switches light 0 between level 100 and 0; no level in between is used.
        DeviceControl.setLights(0, on ? 100 : 0);
    }

    public static void vibrate(int millis) {
        DeviceControl.startVibra(100, millis);
    }

    /** Ids 100, 70 and 50 are tones (Hz, ms); any other id plays nothing. */
    public static synchronized void signal(int soundId) {
        Sound sound = null;
        switch (soundId) {
            case 100:
                sound = new Sound(880, 200);
                break;
            case 70:
                sound = new Sound(880, 1000);
                break;
            case 50:
                sound = new Sound(1760, 1500);
                break;
        }
        if (sound != null) {
            sound.play(1);
        }
    }

    /**
     * Only stores the id; no sound plays until showAlert.
     */
    public static void prepareAlert(int soundId) {
        alertSound = soundId;
    }

    public static void showAlert() {
        signal(alertSound);
    }

    /**
     * Breaks at spaces and newlines; a word wider than the line is split where it no longer fits.
     */
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The test is <= so the word after the last separator is still handled. An empty text
        // yields one empty word, which is never added, so the result is an empty array. A newline
        // is treated like a space and does not force a break.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line = new StringBuffer(joined);
            } else {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                // Cuts the word into the longest prefixes that fit, each at least one character so
                // the loop always advances: a ten-letter word of which six letters fit gives a
                // line of six and leaves four to carry on.
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    int fit = word.length() - 1;
                    while (fit > 1 && font.substringWidth(word, 0, fit) > width) {
                        fit--;
                    }
                    lines.addElement(word.substring(0, fit));
                    word = word.substring(fit);
                }
                // The last piece, or the whole word if it already fits, opens the next line.
                line = new StringBuffer(word);
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Only values below 10 are padded: 7 gives "07". */
    public static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** {3, 7} gives "3,7"; null or empty gives null. */
    public static String formatSetReps(int[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        StringBuffer joined = new StringBuffer().append(values[0]);
        for (int i = 1; i < values.length; i++) {
            joined.append(',').append(values[i]);
        }
        return joined.toString();
    }

    public static int yearOf(int date) {
        return date / 10000;
    }

    public static int monthOf(int date) {
        return date / 100 % 100;
    }

    public static int dayOf(int date) {
        return date % 100;
    }

    public static int toDateValue(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    public static long toTimestamp(Calendar cal) {
        // The long factor keeps the fourteen-digit result from overflowing int: 15 March 2024 at
        // 14:05:09 gives 20240215140509.
        return toDateValue(cal) * 1000000L + cal.get(Calendar.HOUR_OF_DAY) * 10000
                + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
    }

    /** The time of day stays the current one. */
    public static Calendar toCalendar(int date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, yearOf(date));
        cal.set(Calendar.MONTH, monthOf(date));
        cal.set(Calendar.DAY_OF_MONTH, dayOf(date));
        return cal;
    }

    /** "YYYY-MM-DD", the month counted from 1. */
    public static String formatDate(int date) {
        return yearOf(date) + "-" + twoDigits(monthOf(date) + 1) + "-" + twoDigits(dayOf(date));
    }

    /** "YYYY-MM-DDTHH:MM:SS". */
    public static String formatTimestamp(long stamp) {
        // The low six digits are HHmmss and the rest is the packed date.
        int time = (int) (stamp % 1000000L);
        return formatDate((int) (stamp / 1000000L)) + "T" + twoDigits(time / 10000) + ":"
                + twoDigits(time / 100 % 100) + ":" + twoDigits(time % 100);
    }

    /** Reads the date of "YYYY-MM-DD" (anything after it is left alone) as a packed date. */
    public static int parseDay(String text) {
        // Turns the month back to zero-based: "2024-03-15" gives 20240215.
        return Integer.parseInt(text.substring(0, 4)) * 10000
                + (Integer.parseInt(text.substring(5, 7)) - 1) * 100 + Integer.parseInt(text.substring(8, 10));
    }

    public static int[] daysPerMonth(int year) {
        // Gregorian rule: every fourth year, except centuries not divisible by 400, so 2000 is
        // leap and 2100 is not.
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        return new int[] {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    }

    /** Years 1900 to 2100, months 0 to 11 and days within the month. */
    public static boolean isValidDate(int date) {
        int year = yearOf(date), month = monthOf(date), day = dayOf(date);
        // The month is checked before it indexes daysPerMonth, so a packed month of 12 or more
        // returns false instead of indexing past the array.
        return year >= 1900 && year <= 2100 && month <= 11 && day >= 1 && day <= daysPerMonth(year)[month];
    }

    /** Whole years from birth to the day, one fewer before the birthday. */
    public static int calculateAge(int today, int birth) {
        // today % 10000 is month * 100 + day, so birthdays compare in calendar order: today
        // 20240514 and birth 19800515 give 44 minus 1, which is 43.
        return yearOf(today) - yearOf(birth) - (today % 10000 < birth % 10000 ? 1 : 0);
    }

    /** Monday = 1 through Sunday = 7. */
    public static int firstWeekday(Calendar cal) {
        // Calendar counts Sunday = 1 to Saturday = 7: Monday 2 gives (2 + 5) % 7 + 1 = 1 and
        // Sunday 1 gives 7.
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /** Weeks start on Monday; week 1 holds the year's first Thursday. */
    public static int weekOfYear(int day, int month, int year) {
        // The arguments are packed together, so month is zero-based here as well.
        Calendar cal = toCalendar(year * 10000 + month * 100 + day);
        int weekday = firstWeekday(cal);
        // Moves to the Thursday of the same Monday-based week; that Thursday's year and day number
        // decide the week. Friday 1 January 2021 (weekday 5) moves back one day to 31 December
        // 2020, day 366, giving (366 - 1) / 7 + 1 = 53.
        cal.setTime(new java.util.Date(cal.getTime().getTime() + (4 - weekday) * 86400000L));
        int thursday = cal.get(Calendar.YEAR);
        int dayOfYear = 0;
        // Counts the Thursday's day number within its own year, with that year's leap rule.
        for (int m = 0; m < cal.get(Calendar.MONTH); m++) {
            dayOfYear += daysPerMonth(thursday)[m];
        }
        dayOfYear += cal.get(Calendar.DAY_OF_MONTH);
        return (dayOfYear - 1) / 7 + 1;
    }
}
