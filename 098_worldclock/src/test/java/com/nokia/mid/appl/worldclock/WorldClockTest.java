/*
 * Drives the world clock MIDlet through a simulated 128×160 phone and checks what it shows. A
 * fresh phone is started before each case. Helpers dismiss alerts and read the clock canvas's
 * drawn texts. Other helpers work out the expected time from the phone's own clock plus a shift.
 * choosePhoneZone runs the first-start path from the splash to the clock. The cases cover
 * starting, pausing, city details and daylight saving, and editing, erasing and searching cities.
 * They also cover the phone zone, the time format, the instructions, exiting and refused input.
 * Several cases restart the phone to check that choices are kept.
 */
package com.nokia.mid.appl.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** The world clock's jobs, driven from its start through the phone. */
public class WorldClockTest {

    /**
     * One hour in milliseconds. Every shift passed to time and assertTimeShown is in milliseconds:
     * -3 * HOUR is three hours behind the phone's clock, and St Johns' -0330 becomes -210 * 60000.
     */
    private static final long HOUR = 3600000L;

    private Phone phone;

    @Before
    public void start() throws Exception {
        // Every case begins at the MIDlet's start on a 128×160 screen. The same size is passed to
        // drawnTexts and render so the whole screen is read.
        phone = Phone.start("com.nokia.mid.appl.worldclock.WorldClockMIDlet", 128, 160);
    }

    /** Dismisses the alert on screen (it would time out after 3 s) and returns its text. */
    private String alert() {
        Alert alert = phone.waitFor(Alert.class);
        String text = alert.getString().trim();
        phone.run(Alert.DISMISS_COMMAND, alert);
        return text;
    }

    /** The clock screen's text: title, city, country, time. */
    private List<String> clock() {
        phone.waitFor(Canvas.class);
        // The drawn texts come in the order the clock paints them, so index 1 is the city, 2 the
        // country and 3 the time, which the cases rely on.
        return phone.drawnTexts(128, 160);
    }

    /** The phone's time shifted by the given hours, as the clock shows it (24 h, "hh:mm"). */
    private static String time(long shift) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis() + shift));
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    private void assertTimeShown(long shift) {
        // The expected time is taken before and after the screen is read, so a minute change in
        // between still passes. For example, "09:59" before and a shown "10:00" match the second
        // reading.
        String before = time(shift);
        String shown = clock().get(3);
        assertTrue(shown, shown.equals(before) || shown.equals(time(shift)));
    }

    /** From the home form: OK, then the phone's city from the zone list. */
    private void choosePhoneZone(String city) {
        assertEquals("World clock", alert());
        // The home form is the one whose second text starts with "Time:". Waiting for it skips
        // past the splash alert, which has the same title.
        phone.waitFor(d -> d instanceof Form && phone.texts().get(1).startsWith("Time:"));
        phone.command("OK");
        phone.select(city);
        // Choosing a city from the zone list makes it the phone zone. The confirming alert is
        // dismissed, which leaves the clock canvas on screen.
        assertEquals(city + " is the phone zone", alert());
    }

    private void search(String text) {
        // The first Search opens the search screen, the text goes into its field, and the second
        // Search runs the search.
        phone.command("Search");
        phone.enter(null, text);
        phone.command("Search");
    }

    @Test
    public void startShowsTheSplashThenTheHomeFormOrOnceAZoneIsChosenTheDetailForm() {
        Alert splash = phone.waitFor(Alert.class);
        // The splash alert's title and its text are both "World clock".
        assertEquals(Arrays.asList("World clock", "World clock"), phone.texts());
        assertTrue(splash.getImage() != null);
        phone.waitFor(Form.class);
        assertTrue(phone.texts().get(1).startsWith("Time: "));
        assertEquals(Arrays.asList("OK", "Exit"), phone.commandLabels());

        phone.command("OK");
        assertEquals("Time zones", phone.title());
        // The zone list's texts are its title followed by forty cities.
        assertEquals(41, phone.texts().size());
        phone.select("Reykjavik");
        assertEquals("Reykjavik is the phone zone", alert());
        assertEquals(Arrays.asList("World clock", "Reykjavik", "Iceland"), clock().subList(0, 3));

        phone.restart();
        assertEquals("World clock", alert());
        phone.waitFor(Form.class);
        // After a restart the stored phone zone is named on the home form ahead of the time.
        assertTrue(phone.texts().get(1).startsWith("Phone zone: Reykjavik\nTime: "));
        phone.command("OK");
        assertEquals("Reykjavik", clock().get(1));
    }

    @Test
    public void aPauseKeepsTheChosenZoneAndTheClock() {
        choosePhoneZone("Reykjavik");
        // DOWN steps to the next city in the list's order, and Rio de Janeiro follows Reykjavik.
        phone.press(Phone.DOWN);
        assertEquals("Rio de Janeiro", clock().get(1));
        phone.pause();
        phone.resume();
        assertEquals("Rio de Janeiro", clock().get(1));
    }

    @Test
    public void detailsOfACityAndItsTimeFollowItsOffsetAndDaylightSaving() {
        choosePhoneZone("Reykjavik");
        // Reykjavik is the phone zone, so its time equals the phone's own. Rio is shown three
        // hours behind, and Tokyo later nine hours ahead.
        assertTimeShown(0);
        phone.press(Phone.DOWN);
        assertEquals("Rio de Janeiro", clock().get(1));
        assertTimeShown(-3 * HOUR);

        search("tok");
        phone.select("Tokyo");
        assertEquals(Arrays.asList("World clock", "Tokyo", "Japan"), clock().subList(0, 3));
        assertTimeShown(9 * HOUR);
        phone.command("Details");
        assertEquals("Details", phone.title());
        // The details give the dialling code and the GMT offset in whole hours, then two
        // daylight-saving periods. "-- - --" marks a period with no dates.
        assertTrue(phone.texts().get(1),
                phone.texts().get(1).matches("Tokyo, Japan\nDate \\d\\d/\\d\\d/\\d{4}\nCode \\+81\nGMT \\+9h\n"
                        + "DST -- - --\nDST -- - --"));
        phone.command("Back");

        // Daylight saving from yesterday to next week puts Tokyo an hour on, with the DST icon.
        phone.command("Edit");
        Form form = phone.waitFor(Form.class);
        long now = System.currentTimeMillis();
        ((DateField) form.get(4)).setDate(new Date(now - 24 * HOUR));
        ((DateField) form.get(5)).setDate(new Date(now + 7 * 24 * HOUR));
        phone.command("Save");
        assertEquals("Tokyo saved", alert());
        // With daylight saving running from yesterday to next week, Tokyo moves from +9 to +10
        // hours.
        assertTimeShown(10 * HOUR);
        // A pixel of 0x4060A0 anywhere on the rendered screen is taken as the daylight-saving
        // icon.
        assertTrue(Arrays.stream(phone.render(128, 160)).anyMatch(p -> p == 0x4060A0));
        phone.command("Details");
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        // The first period now shows its dates as dd/MM/yyyy, and the second stays empty.
        assertTrue(phone.texts().get(1).endsWith("GMT +9h\nDST " + day.format(new Date(now - 24 * HOUR)) + " - "
                + day.format(new Date(now + 7 * 24 * HOUR)) + "\nDST -- - --"));
        phone.command("Back");

        // A home zone in daylight saving: its clock is an hour on, so other cities are an hour back.
        search("rey");
        phone.select("Reykjavik");
        phone.command("Edit");
        form = phone.waitFor(Form.class);
        ((DateField) form.get(4)).setDate(new Date(now - 24 * HOUR));
        ((DateField) form.get(5)).setDate(new Date(now + 7 * 24 * HOUR));
        phone.command("Save");
        assertEquals("Reykjavik saved", alert());
        // Reykjavik's shown time still equals the phone's. Rio, normally three hours behind, is
        // now shown four hours behind.
        assertTimeShown(0);
        phone.press(Phone.DOWN);
        assertTimeShown(-4 * HOUR);
    }

    @Test
    public void citiesAreSearchedAddedEditedAndErasedAndKeptAcrossARestart() {
        choosePhoneZone("Reykjavik");
        search("s");
        // Searching for "s" lists exactly Singapore and Sydney under the title "Cities".
        assertEquals(Arrays.asList("Cities", "Singapore", "Sydney"), phone.texts());
        phone.select("Sydney");
        assertEquals("Sydney", clock().get(1));
        search("x");
        // When nothing matches, an alert appears and then the search screen titled "City" comes
        // back, where Back returns to the clock on the city shown before.
        assertEquals("No city found", alert());
        phone.waitFor(d -> "City".equals(phone.title()));
        phone.command("Back");
        assertEquals("Sydney", clock().get(1));

        phone.command("Add");
        assertEquals("New", phone.title());
        phone.enter("Name", "St Johns");
        phone.enter("Country", "Canada");
        phone.enter("Dialling code", "+1");
        // The offset is signed hours and minutes. -0330 is -3.5 h, or -210 minutes, which is the
        // shift checked below.
        phone.enter("Offset hhmm", "-0330");
        phone.command("Save");
        assertEquals("St Johns saved", alert());
        assertEquals(Arrays.asList("World clock", "St Johns", "Canada"), clock().subList(0, 3));
        assertTimeShown(-210 * 60000L);

        phone.command("Edit");
        assertEquals("St Johns", phone.title());
        // The edit form is filled with the saved values; text 8 is the offset field as it was
        // entered.
        assertEquals("-0330", phone.texts().get(8));
        phone.enter("Name", "Gander");
        phone.command("Save");
        assertEquals("Gander saved", alert());
        phone.command("Details");
        assertTrue(phone.texts().get(1).startsWith("Gander, Canada"));
        // A half-hour offset appears as -3:30h in the details, whereas a whole hour appears as
        // +9h.
        assertTrue(phone.texts().get(1).contains("Code +1\nGMT -3:30h"));
        phone.command("Back");

        // UP steps back from Gander to Sydney. Once Sydney is erased, the clock moves on to
        // Gander.
        phone.press(Phone.UP);
        assertEquals("Sydney", clock().get(1));
        phone.command("Erase");
        assertEquals(Arrays.asList("Erase", "Erase Sydney?"), phone.texts());
        phone.command("OK");
        assertEquals("Sydney erased", alert());
        assertEquals("Gander", clock().get(1));

        phone.restart();
        alert();
        phone.waitFor(Form.class);
        phone.command("OK");
        assertEquals("Gander", clock().get(1));
        phone.command("Phone zone");
        List<String> zones = phone.texts();
        // After the restart, the phone zone list still starts with Reykjavik. It holds the renamed
        // city under its new name only and no longer holds the erased one.
        assertEquals("Reykjavik", zones.get(1));
        assertTrue(zones.contains("Gander"));
        assertFalse(zones.contains("Sydney"));
        assertFalse(zones.contains("St Johns"));
    }

    @Test
    public void phoneZoneTimeFormatInstructionsAndExit() {
        choosePhoneZone("Reykjavik");
        phone.command("Phone zone");
        // The phone zone list begins with the same cities as the start-up zone list.
        assertEquals(Arrays.asList("Reykjavik", "Rio de Janeiro"), phone.texts().subList(1, 3));
        phone.select("Tokyo");
        assertEquals("Tokyo is the phone zone", alert());
        assertEquals("Tokyo", clock().get(1));
        // With Tokyo as the phone zone its time equals the phone's, and Reykjavik is then shown
        // nine hours behind.
        assertTimeShown(0);
        search("rey");
        phone.select("Reykjavik");
        assertTimeShown(-9 * HOUR);

        phone.command("Time format");
        assertEquals(Arrays.asList("Time format", "12 hour", "24 hour"), phone.texts());
        phone.select("12 hour");
        assertEquals("12-hour clock set", alert());
        String shown = clock().get(3);
        // The 12-hour format shows hours 01 to 12, then minutes and "am" or "pm".
        assertTrue(shown, shown.matches("(0[1-9]|1[0-2]):\\d\\d [ap]m"));

        phone.restart();
        alert();
        phone.waitFor(Form.class);
        phone.command("OK");
        // The 12-hour format is still in effect after the restart.
        assertTrue(clock().get(3).endsWith("m"));

        phone.command("Instructions");
        assertEquals("Instructions", phone.title());
        assertTrue(phone.texts().get(1).startsWith("Up and Down step through the cities"));
        phone.command("Back");
        phone.waitFor(Canvas.class);

        phone.command("Exit");
        // Exit first shows a wait screen whose texts are two empty strings and "Please wait", and
        // then the MIDlet ends.
        assertEquals(Arrays.asList("", "", "Please wait"), phone.texts());
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void aCityWithAnEmptyFieldABadOffsetOrDaylightSavingEndingFirstIsRefused() {
        choosePhoneZone("Reykjavik");
        phone.command("Add");
        Form form = phone.waitFor(Form.class);
        phone.enter("Name", "Oslo");
        phone.command("Save");
        // Saving with only a name is refused, and the form stays on screen with its input.
        assertEquals("Empty field or unpaired DST date", alert());
        phone.waitFor(d -> d == form);

        phone.enter("Country", "Norway");
        phone.enter("Dialling code", "+47");
        // Both offsets are refused with the same message. The offset is put in the assertion
        // message so a failure names it.
        for (String offset : new String[] {"1300", "0110"}) {
            phone.enter("Offset hhmm", offset);
            phone.command("Save");
            assertEquals(offset, "Invalid GMT offset", alert());
            phone.waitFor(d -> d == form);
        }

        // With the offset "01", the refusals that follow are about the daylight-saving dates.
        phone.enter("Offset hhmm", "01");
        long now = System.currentTimeMillis();
        ((DateField) form.get(4)).setDate(new Date(now));
        phone.command("Save");
        assertEquals("Empty field or unpaired DST date", alert());
        ((DateField) form.get(5)).setDate(new Date(now - 24 * HOUR));
        phone.command("Save");
        assertEquals("DST ends before it starts", alert());
        phone.waitFor(d -> d == form);

        // Back leaves the form without saving, so Oslo never reaches the zone list.
        phone.command("Back");
        assertEquals("Reykjavik", clock().get(1));
        phone.command("Phone zone");
        assertFalse(phone.texts().contains("Oslo"));
    }
}
