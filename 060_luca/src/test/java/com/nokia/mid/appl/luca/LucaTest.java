/*
 * Drives the lunar calendar app on a 128 by 128 phone from its splash screen through every
 * command, reading the texts drawn on the calendar canvas and the lists, forms and editors it
 * opens. Each test starts a fresh app in start(), and most go to the calendar canvas with toMain()
 * first. Dates the app draws are checked against the test machine's Calendar: date() formats them
 * as the app does, and day() turns them into numbers that compare in date order. Fixed dates check
 * the conversions, a leap month and how out-of-range input is corrected.
 */
package com.nokia.mid.appl.luca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** The lunar calendar's jobs, driven from its start through the phone. */
public class LucaTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1: Tuesday is 3,
     * which gives index 2.
     */
    private static final List<String> WEEKDAYS = Arrays.asList("Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday");

    private Phone phone;

    @Before
    public void start() throws Exception {
        // Each test gets a new app on a 128 by 128 screen, the same size that screen() renders.
        phone = Phone.start("com.nokia.mid.appl.luca.Luca", 128, 128);
    }

    private static Predicate<Displayable> is(String screen) {
        // Matches by simple class name, so tests can wait for the app's screens without importing
        // their classes; a null screen, as before anything is shown, never matches.
        return d -> d != null && d.getClass().getSimpleName().equals(screen);
    }

    private List<String> screen() {
        // One render of the current screen, with its texts in the order they were drawn; tests
        // address the drawn lines by index.
        return phone.drawnTexts(128, 128);
    }

    /** Any key closes the splash screen. */
    private void toMain() {
        // Waits for the splash first so that the key press lands on it and not on the calendar.
        phone.waitFor(is("SplashScreen"));
        phone.press(Phone.FIRE);
        phone.waitFor(is("CalendarCanvas"));
    }

    private static String date(Calendar c) {
        // Zero-padded day.month.year; Calendar.MONTH counts from 0, hence the +1, so 7 April 2024
        // becomes "07.04.2024".
        return String.format("%02d.%02d.%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR));
    }

    private static long day(String date) {
        // Reorders the fields to yyyymmdd read as one number, so a later date is always larger:
        // "07.04.2024" gives 20240407. Differences between these numbers are not day counts.
        String[] f = date.split("\\.");
        return Long.parseLong(f[2] + f[1] + f[0]);
    }

    /** A lunar date line: year name, month and day names. */
    private static final String LUNAR = "[A-Z][a-z]+ [A-Z][a-z]+ \\S+月\\S+";

    @Test
    public void startShowsTheSplashThenTodaysSolarAndLunarDate() {
        // Checked right after start, before any wait, while the splash is still up.
        assertTrue(is("SplashScreen").test(phone.current()));
        phone.waitFor(is("CalendarCanvas"));
        Calendar today = Calendar.getInstance();
        List<String> s = screen();
        assertEquals(4, s.size());
        // The first two drawn lines together must read as year name, animal and lunar
        // month-and-day.
        assertTrue(s.get(0), (s.get(0) + " " + s.get(1)).matches(LUNAR));
        String weekday = WEEKDAYS.get(today.get(Calendar.DAY_OF_WEEK) - 1);
        // The third line is either today's weekday or a text that is no weekday name at all, so
        // both are accepted.
        assertTrue(s.get(2), s.get(2).equals(weekday) || !WEEKDAYS.contains(s.get(2)));
        assertEquals(date(today), s.get(3));
        // The calendar's commands, in this order.
        assertEquals(Arrays.asList("Festivals", "Exit", "Solar terms", "Solar to lunar", "Lunar to solar",
                "Anniversary", "Month view", "About"), phone.commandLabels());
    }

    @Test
    public void keysMoveByDaysAndTheMonthViewByMonthStarts() {
        toMain();
        Calendar c = Calendar.getInstance();
        // Today's lunar line, kept to compare with the month view, which opens on today.
        String lunarToday = screen().get(1);
        phone.press(Phone.RIGHT);
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(date(c), screen().get(3));
        // Back over the start of the month to the previous month's last day.
        int back = c.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < back; i++) {
            phone.press(Phone.LEFT);
        }
        // As many LEFT presses as the day of the month always reach the previous month's last day:
        // from the 16th, 16 presses lead back to the 31st or 30th before it.
        c.add(Calendar.DAY_OF_MONTH, -back);
        assertEquals(date(c), screen().get(3));
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH));

        // The month view opens on today, not on the day the keys moved to.
        phone.command("Month view");
        phone.waitFor(is("CalendarCanvas"));
        List<String> s = screen();
        assertEquals(date(Calendar.getInstance()), s.get(0));
        // Skips the two words before the second space on the month view's lunar line; the rest
        // must equal today's lunar line.
        assertEquals(lunarToday, s.get(1).substring(s.get(1).indexOf(' ', s.get(1).indexOf(' ') + 1) + 1));
        // RIGHT jumps to the next first day of a solar or a lunar month, LEFT back.
        phone.press(Phone.RIGHT);
        List<String> next = screen();
        // Each jump lands on a 1st of a solar month or on a lunar first day, whichever comes next,
        // and always later than the date before it.
        assertTrue(next.toString(), next.get(0).startsWith("01.") || next.get(1).endsWith("初一"));
        assertTrue(day(next.get(0)) > day(s.get(0)));
        phone.press(Phone.RIGHT);
        List<String> after = screen();
        assertTrue(after.toString(), after.get(0).startsWith("01.") || after.get(1).endsWith("初一"));
        assertTrue(day(after.get(0)) > day(next.get(0)));
        phone.press(Phone.LEFT);
        // LEFT after two RIGHTs goes back to exactly the first jump's screen.
        assertEquals(next, screen());
        assertEquals(Arrays.asList("Back"), phone.commandLabels());
        phone.command("Back");
        // Leaving the month view shows today again.
        assertEquals(date(Calendar.getInstance()), screen().get(3));
    }

    @Test
    public void festivalAndSolarTermListsOpenTheirDates() {
        toMain();
        long today = day(date(Calendar.getInstance()));
        phone.command("Festivals");
        assertEquals("Festivals", phone.title());
        List<String> festivals = Arrays.asList("Spring Festival", "Lantern Festival", "Dragon Boat", "Qixi",
                "Ghost Festival", "Mid-Autumn", "Double Ninth", "Laba", "New Year's Eve");
        // The first text is the list title; each row holds a festival name and its date, separated
        // by a newline.
        List<String> rows = phone.texts().subList(1, phone.texts().size());
        assertEquals(9, rows.size());
        // The list starts at the next festival, so its rows follow the fixed yearly order rotated
        // by this index.
        int first = festivals.indexOf(rows.get(0).split("\n")[0]);
        // Starting from the day before today lets a festival that falls today come first; each
        // later date must then be strictly greater.
        long last = today - 1;
        for (int i = 0; i < 9; i++) {
            String[] row = rows.get(i).split("\n");
            assertEquals(festivals.get((first + i) % 9), row[0]);
            assertTrue(rows.toString(), day(row[1]) > last);
            last = day(row[1]);
        }
        // The Spring Festival is index 0 in the yearly order, so its row is (9 - first) % 9: with
        // first = 3 that is row 6.
        phone.select(rows.get((9 - first) % 9));
        assertTrue(screen().get(0).endsWith(" 正月初一"));
        phone.command("Back");
        // The Mid-Autumn festival is index 5, so its row is (5 - first) mod 9, written as (14 -
        // first) % 9 to stay positive: with first = 3 that is row 2.
        phone.select(rows.get((14 - first) % 9));
        assertTrue(screen().get(0).endsWith(" 八月十五"));
        // OK returns to the calendar canvas, whereas Back above returned to the list.
        phone.command("OK");
        phone.waitFor(is("CalendarCanvas"));

        phone.command("Solar terms");
        assertEquals("Solar terms", phone.title());
        rows = phone.texts().subList(1, phone.texts().size());
        // All 24 solar terms, dated from today on in ascending order.
        assertEquals(24, rows.size());
        last = today - 1;
        for (String row : rows) {
            assertTrue(rows.toString(), day(row.split("\n")[1]) > last);
            last = day(row.split("\n")[1]);
        }
        int solstice = 0;
        while (!rows.get(solstice).startsWith("Winter Solstice\n")) {
            solstice++;
        }
        // The row after the Winter Solstice, wrapping round the end of the list, is Minor Cold.
        assertTrue(rows.get((solstice + 1) % 24).startsWith("Minor Cold\n"));
        phone.select(solstice);
        List<String> s = screen();
        // The Winter Solstice's solar date falls on 21, 22 or 23 December.
        assertTrue(s.toString(), s.get(2).matches("2[1-3]\\.12\\.\\d{4}"));
        assertTrue(s.get(0), s.get(0).matches(LUNAR));
    }

    @Test
    public void dateEditorsConvertAndJumpToTheDate() {
        toMain();
        // Chinese New Year 2024 fell on 10 February 2024.
        phone.command("Solar to lunar");
        // The solar editor starts at 01.01.2000 and draws day, month and year as separate texts.
        assertEquals(Arrays.asList("Solar date:", "01", ".", "01", ".", "2000"), screen());
        // The typed digits fill day, month and year in that order.
        phone.type("10022024");
        phone.command("OK");
        assertEquals(Arrays.asList("Lunar date:", "Jiachen Dragon 正月初一", "Solar date:", "10.02.2024",
                "Saturday"), screen());
        // OK on the result returns to the calendar showing today.
        phone.command("OK");
        assertEquals(date(Calendar.getInstance()), screen().get(3));

        // Lunar new year 2025: 29 January 2025.
        phone.command("Lunar to solar");
        // The lunar year editor starts at 2000.
        assertEquals(Arrays.asList("Lunar year:", "2000"), screen());
        phone.type("2025");
        phone.command("OK");
        assertEquals("Month", phone.title());
        phone.select("正月");
        // Label 17 being the 18th day shows the month's day labels are drawn in order from the
        // first day.
        assertEquals("十八", screen().get(17));
        // These five presses take the cursor from where it rests to the first day, as the saved
        // date shows.
        for (int key : new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT}) {
            phone.press(key);
        }
        phone.command("Save");
        assertEquals(Arrays.asList("Lunar date:", "Yisi Snake 正月初一", "Solar date:", "29.01.2025",
                "Wednesday"), screen());

        // Back leads to the year editor; 2023 had a leap second month from 22 March 2023.
        phone.command("Back");
        // The year editor keeps the last year entered.
        assertEquals(Arrays.asList("Lunar year:", "2025"), screen());
        phone.type("2023");
        phone.command("OK");
        // In 2023 the leap second month follows the second month, making 13 months.
        assertEquals(Arrays.asList("Month", "正月", "二月", "闰二月", "三月", "四月", "五月", "六月", "七月", "八月",
                "九月", "十月", "十一月", "十二月"), phone.texts());
        phone.select("闰二月");
        // 29 texts: the leap month has 29 days.
        assertEquals(29, screen().size());
        phone.command("Save");
        // Saving without a key press gives the 18th day: 22 March plus 17 days is 8 April 2023.
        assertEquals(Arrays.asList("Lunar date:", "Guimao Rabbit 闰二月十八", "Solar date:", "08.04.2023",
                "Saturday"), screen());
    }

    @Test
    public void anniversaryEditorAboutAndExit() {
        toMain();
        // 7 April 2024 is the 29th of the second lunar month; every second month has that day.
        phone.command("Anniversary");
        // The anniversary editor starts at 01.01.1901, under a two-line label.
        assertEquals(Arrays.asList("Solar date of", "the event:", "01", ".", "01", ".", "1901"), screen());
        phone.type("07042024");
        phone.command("OK");
        // OK here goes straight to the calendar canvas with the result, not to a form.
        assertTrue(is("CalendarCanvas").test(phone.current()));
        List<String> s = screen();
        assertEquals(Arrays.asList("Date:", "Next anniversary:"), s.subList(0, 2));
        assertEquals(Arrays.asList("07.04.2024", "Jiachen Dragon 二月廿九"), s.subList(3, 5));
        String next = s.get(2);
        long today = day(date(Calendar.getInstance()));
        // The next anniversary is after today and less than 20000 ahead in yyyymmdd numbers, i.e.
        // within two years.
        assertTrue(next, day(next) > today && day(next) < today + 20000);

        // The date found is the same lunar day.
        phone.command("OK");
        phone.command("Solar to lunar");
        // The next anniversary is fed back into the solar editor, with its dots removed, to check
        // its lunar day.
        phone.type(next.replace(".", ""));
        phone.command("OK");
        assertTrue(screen().get(1), screen().get(1).endsWith(" 二月廿九"));
        phone.command("Back");
        phone.command("Back");

        phone.command("About");
        assertEquals(Arrays.asList("About", "Lunar calendar. Solar and lunar dates, festivals and solar terms."),
                phone.texts());
        phone.command("Back");
        phone.waitFor(is("CalendarCanvas"));
        // Exit from the calendar ends the app.
        phone.command("Exit");
        assertTrue(phone.ended());
    }

    @Test
    public void outOfRangeDatesAreCorrectedAndAMissingLeapMonthIsReported() {
        toMain();
        phone.command("Solar to lunar");
        // Day 31 of February stays until the year is typed, then becomes 28 in 2023.
        phone.type("3102");
        phone.type("2023");
        assertEquals(Arrays.asList("Solar date:", "28", ".", "02", ".", "2023"), screen());
        // Day 99, month 99 and year 1850 are all out of range: the year is raised to 1901 and the
        // month lowered to 12, with the day drawn as 28.
        phone.type("99991850");
        assertEquals(Arrays.asList("Solar date:", "28", ".", "12", ".", "1901"), screen());
        phone.command("Back");
        phone.command("Lunar to solar");
        // 2099 is the highest lunar year the editor keeps.
        phone.type("2100");
        assertEquals(Arrays.asList("Lunar year:", "2099"), screen());
        phone.command("Back");

        // 22 December 2033 opens a leap eleventh month, the only one in the calendar's years.
        phone.command("Anniversary");
        phone.type("22122033");
        phone.command("OK");
        // A missing leap month is reported on a form titled Anniversary before the result, and it
        // names the month used in its place.
        phone.waitFor(Form.class);
        assertEquals("Anniversary", phone.title());
        assertTrue(phone.texts().get(1), phone.texts().get(1)
                .startsWith("No 闰十一月 this year: 十二月 is used. "));
        phone.command("OK");
        // After OK the canvas still shows the event's own lunar date, with the leap month.
        assertEquals("Guichou Ox 闰十一月初一", screen().get(4));
    }
}
