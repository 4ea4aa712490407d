/*
 * Drives the world clock from its splash through its time form, map, search, menus and city forms,
 * checking what each screen shows. Times are checked against the device clock moved by the
 * selected and shown cities' offsets, so many assertions are in minutes. Several tests restart the
 * phone to check that settings and city changes last across restarts. Tests that change cities
 * first select Tokyo, so the times shown are relative to Tokyo.
 */
package com.nokia.mid.appl.wclk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** The world clock's jobs, driven from its start through the phone. */
public class WorldClockTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.wclk.WorldClockMIDlet", 128, 114);
    }

    /** The app's classes load in the phone's own class loader: screens are told by name. */
    private Displayable waitFor(String screen) {
        return phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals(screen));
    }

    /**
     * The time form follows the splash's three seconds;
     * OK on it opens the map.
     */
    private void toMap() {
        phone.waitFor(Form.class);
        phone.command("OK");
        waitFor("WorldClockCanvas");
    }

    /** From the compare screen: the shown city becomes the selected one, then the map shows it. */
    private void selectShownCity(String name) {
        phone.command("Options");
        assertEquals("Settings", phone.title());
        phone.select("Select");
        dismiss(name + " selected");
    }

    private void dismiss(String text) {
        // Waits for the alert with exactly this text and then runs its dismiss command, as a user
        // pressing it would.
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
        phone.run(Alert.DISMISS_COMMAND, alert);
    }

    /** The map's text once the move has ended: the city and, on the home map, its time. */
    private List<String> map() {
        waitFor("WorldClockCanvas");
        List<String> texts = phone.drawnTexts(128, 114);
        // Drawn text is empty while the map is still moving, so it is read again up to ten times,
        // 250 ms apart (2.5 s in all).
        for (int i = 0; i < 10 && texts.isEmpty(); i++) {
            Phone.sleep(250);
            texts = phone.drawnTexts(128, 114);
        }
        return texts;
    }

    /** The device's time moved by some minutes, as the app writes it in 24 or 12 hour mode. */
    private static String time(int minutes, boolean twelve) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + minutes * 60000L);
        // Calendar.HOUR gives 0 for noon and midnight, which the 12-hour clock writes as 12.
        int hour = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
        return twelve ? String.format("%02d:%02d %s", hour, c.get(Calendar.MINUTE),
                c.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm")
                : String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** What supplier shows, given the time that goes into it; read again if a minute turned. */
    private static <T> void assertShows(Function<String, T> expected, String time, Supplier<T> shown,
            int minutes, boolean twelve) {
        T seen = shown.get();
        // The expected time is computed before the screen is read, so a minute can turn in
        // between; a mismatch recomputes the time and reads the screen a second time before
        // failing.
        if (!seen.equals(expected.apply(time))) {
            assertEquals(expected.apply(time(minutes, twelve)), shown.get());
        }
    }

    /** The city and the time the home map shows: the device time moved by minutes. */
    private void assertMap(String city, int minutes) {
        // The home map draws two texts, the city and its time.
        assertShows(t -> Arrays.asList(city, t), time(minutes, false), this::map, minutes, false);
    }

    private void menu(String entry) {
        phone.command("Options");
        assertEquals("World clock", phone.title());
        phone.select(entry);
    }

    private void search(String prefix) {
        phone.press('5');
        assertEquals("City name", phone.title());
        phone.enter("", prefix);
        phone.command("Find city");
    }

    @Test
    public void startShowsTheTimeFormThenTheMap() {
        phone.waitFor(Form.class);
        assertEquals("World clock", phone.title());
        assertShows(t -> "Local time " + t, time(0, false), () -> phone.texts().get(1), 0, false);
        assertEquals(Arrays.asList("OK", "Exit"), phone.commandLabels());
        phone.command("OK");
        assertEquals(Arrays.asList("London"), map());
        assertEquals(Arrays.asList("Options", "Back"), phone.commandLabels());
    }

    @Test
    public void keysMoveAlongCitiesWhoseTimesFollowTheirOffsetsZoomAndCompare() {
        toMap();
        search("Tok");
        assertEquals(Arrays.asList("Cities found", "Tokyo"), phone.texts());
        phone.select("Tokyo");
        assertEquals(Arrays.asList("Tokyo"), map());
        selectShownCity("Tokyo");
        assertMap("Tokyo", 0);
        phone.press(Phone.LEFT);
        // With Tokyo selected, Beijing is one hour behind and Bangkok two.
        assertMap("Beijing", -60);
        phone.press(Phone.LEFT);
        assertMap("Bangkok", -120);
        phone.press(Phone.LEFT);
        // Yangon is two and a half hours behind, so minutes are not always whole hours.
        assertMap("Yangon", -150);
        phone.press(Phone.DOWN);
        // DOWN from Yangon leaves the shown city unchanged.
        assertMap("Yangon", -150);

        // The zoom entry is the third text of the Options list; after '*' it reads "Zoom out", and
        // choosing it switches it back to "Zoom in".
        phone.press('*');
        phone.command("Options");
        assertEquals("Zoom out", phone.texts().get(2));
        phone.select("Zoom out");
        phone.command("Options");
        assertEquals("Zoom in", phone.texts().get(2));
        phone.command("Back");

        menu("Two clocks");
        // Two clocks shows the shown city relative to the selected one; Yangon is -150 minutes
        // from Tokyo, written "- 02:30".
        assertEquals(Arrays.asList("Selected", "Tokyo", "Yangon", "- 02:30"), phone.drawnTexts(128, 114));
        phone.command("Back");
        assertMap("Yangon", -150);

        menu("Compare");
        // Compare starts from the selected city, and RIGHT moves on from there.
        assertEquals(Arrays.asList("Tokyo"), map());
        phone.press(Phone.RIGHT);
        assertEquals(Arrays.asList("Adelaide"), map());
        phone.command("Back");
        assertMap("Yangon", -150);
    }

    @Test
    public void twoClocksTellTheDifferenceOfTheTimesTheyShowWithDaylightSaving() {
        toMap();
        search("Tok");
        phone.select("Tokyo");
        selectShownCity("Tokyo");
        search("Syd");
        phone.select("Sydney");
        menu("Two clocks");
        // Sydney keeps daylight saving from October to April (the city data's periods are real).
        long now = System.currentTimeMillis();
        // The two zones are taken from the JDK at the same instant, so the difference follows
        // Sydney's daylight saving: 120 minutes out of it, 60 in it.
        int minutes = (java.util.TimeZone.getTimeZone("Australia/Sydney").getOffset(now)
                - java.util.TimeZone.getTimeZone("Asia/Tokyo").getOffset(now)) / 60000;
        // The format assumes the difference is whole hours; 120 minutes gives "+ 02:00".
        assertEquals(Arrays.asList("Selected", "Tokyo", "Sydney", String.format("+ %02d:00", minutes / 60)),
                phone.drawnTexts(128, 114));
    }

    @Test
    public void aCityIsFoundByNameAndShowsItsInfo() {
        toMap();
        search("tok");
        phone.select("Tokyo");
        selectShownCity("Tokyo");
        search("new");
        assertEquals(Arrays.asList("Cities found", "New Delhi", "New York"), phone.texts());
        phone.select("New Delhi");
        assertMap("New Delhi", -210);
        search("New Y");
        phone.select("New York");
        assertEquals("New York", map().get(0));
        menu("City info");
        assertEquals("City info", phone.title());
        String[] info = phone.texts().get(1).split("\n");
        // The second line of city info is a date, which changes from day to day, so it is only
        // matched by its pattern.
        assertTrue(info[1].matches("\\d\\d\\.\\d\\d\\.20\\d\\d"));
        assertEquals(Arrays.asList("New York (NYC)", "Country code +1", "UTC -5h", "DST 08.03.2026 - 01.11.2026",
                "DST 14.03.2027 - 07.11.2027"), Arrays.asList(info[0], info[2], info[3], info[4], info[5]));
        phone.command("Back");
        assertEquals("New York", map().get(0));
    }

    /** Pixels of the DST sign's colour on the map. */
    private int dstSign() {
        int n = 0;
        for (int p : phone.render(128, 114)) {
            // The DST sign is counted by its exact colour; any such pixel means it is drawn.
            n += p == 0xFF8000 ? 1 : 0;
        }
        return n;
    }

    private void setDate(int item, long millis) {
        ((DateField) ((Form) phone.current()).get(item)).setDate(new Date(millis));
    }

    /** From the city form: Save, OK, then Save on the map where the city is placed. */
    private void saveAndPlace(String name) {
        phone.command("Save");
        // Save asks for the city to be placed; on the map RIGHT moves the position, and saving
        // there confirms it.
        assertEquals(Arrays.asList("Save", "Place " + name + " on the map"), phone.texts());
        phone.command("OK");
        waitFor("WorldClockCanvas");
        phone.press(Phone.RIGHT);
        phone.command("Options");
        assertEquals(Arrays.asList(name, "Save", "Find city", "Zoom in"), phone.texts());
        phone.select("Save");
        dismiss(name + " saved");
    }

    @Test
    public void citiesAreAddedEditedAndDeletedAndKeptAcrossRestarts() {
        toMap();
        search("tok");
        phone.select("Tokyo");
        selectShownCity("Tokyo");
        menu("Add city");
        assertEquals("New city", phone.title());
        phone.enter("Name", "Testville");
        phone.enter("Code", "TST");
        phone.enter("Country code", "+99");
        // "0530" is read as +5:30, that is 330 minutes.
        phone.enter("UTC offset", "0530");
        long now = System.currentTimeMillis();
        // The DST period starts a day ago and ends a day from now, so daylight saving is in force
        // and adds an hour.
        setDate(4, now - 86400000L);
        setDate(5, now + 86400000L);
        saveAndPlace("Testville");
        // Testville is at 330 + 60 = 390 minutes from UTC and Tokyo at 540, so its time is 150
        // minutes behind Tokyo's.
        assertMap("Testville", 330 + 60 - 540);
        assertTrue(dstSign() > 0);

        phone.restart();
        phone.waitFor(Form.class);
        // The time form names the selected city after the restart, so the selection was kept.
        assertTrue(phone.texts().get(1).endsWith(" in Tokyo"));
        phone.command("OK");
        assertMap("Testville", 330 + 60 - 540);

        menu("Edit city");
        assertEquals("Testville", phone.title());
        // The edit form puts a label before each field, so its values are the texts at even
        // indexes 2 to 8.
        assertEquals(Arrays.asList("Testville", "TST", "+99", "0530"), Arrays.asList(phone.texts().get(2),
                phone.texts().get(4), phone.texts().get(6), phone.texts().get(8)));
        phone.enter("Name", "Testburg");
        phone.enter("Code", "TSB");
        phone.enter("Country code", "+98");
        // A negative offset gives -225 minutes.
        phone.enter("UTC offset", "-0345");
        setDate(4, now - 2 * 86400000L);
        // This period ended yesterday, so no hour is added and the sign goes away.
        setDate(5, now - 86400000L);
        saveAndPlace("Testburg");
        // -225 minutes against Tokyo's 540 gives -765.
        assertMap("Testburg", -225 - 540);
        assertEquals(0, dstSign());

        phone.restart();
        toMap();
        assertMap("Testburg", -225 - 540);
        menu("City info");
        assertTrue(phone.texts().get(1).startsWith("Testburg (TSB)\n"));
        // -225 minutes is written "-3:45h".
        assertTrue(phone.texts().get(1).contains("Country code +98\nUTC -3:45h\n"));
        phone.command("Back");
        menu("Delete city");
        assertEquals(Arrays.asList("Delete city", "Delete Testburg?"), phone.texts());
        phone.command("OK");
        dismiss("Testburg deleted");

        phone.restart();
        toMap();
        // After the restart the deleted city is no longer found.
        search("test");
        dismiss("No city found");
    }

    @Test
    public void backFromTheSavedNewCityReturnsToTheNewCityFormAndAddsIt() {
        toMap();
        search("tok");
        phone.select("Tokyo");
        selectShownCity("Tokyo");
        menu("Add city");
        phone.enter("Name", "Testville");
        phone.enter("Code", "TST");
        phone.enter("Country code", "+99");
        phone.enter("UTC offset", "0530");
        phone.command("Save");
        // Back from the place prompt returns to the form, which still holds the values entered.
        phone.command("Back");
        assertEquals("New city", phone.title());
        saveAndPlace("Testville");
        search("tok");
        // The search for "tok" still finds only Tokyo, so the form's values lead to one new city
        // and Tokyo is left as it was.
        assertEquals(Arrays.asList("Cities found", "Tokyo"), phone.texts());
    }

    @Test
    public void settingsSwitchTheClockAndZoomThenAboutAndExit() {
        toMap();
        phone.command("Options");
        assertEquals(Arrays.asList("Settings", "Select", "Find city", "Zoom in"), phone.texts());
        phone.select("Zoom in");
        phone.command("Options");
        // After "Zoom in" the Settings entry at index 3 reads "Zoom out".
        assertEquals("Zoom out", phone.texts().get(3));
        phone.select("Select");
        dismiss("London selected");

        menu("Time format");
        assertEquals(Arrays.asList("Time format", "12-hour", "24-hour"), phone.texts());
        phone.select("12-hour");
        dismiss("12-hour clock");
        // From here the expected time is in the 12-hour form with am or pm.
        assertShows(t -> Arrays.asList("London", t), time(0, true), this::map, 0, true);

        phone.restart();
        phone.waitFor(Form.class);
        // The 12-hour setting lasts across the restart: the time form writes the time before " in
        // London".
        assertShows(t -> t + " in London", time(0, true), () -> phone.texts().get(1), 0, true);
        phone.command("OK");
        menu("Time format");
        phone.select("24-hour");
        dismiss("24-hour clock");
        assertMap("London", 0);

        menu("About");
        assertEquals(Arrays.asList("About", "Shows the time in cities of the world."), phone.texts());
        phone.command("Back");
        phone.command("Exit");
        dismiss("Goodbye");
        // Exit first shows the Goodbye alert; the application ends only after it is dismissed.
        phone.waitFor(d -> phone.ended());
    }

    @Test
    public void emptyFieldsBadOffsetsReversedDatesAndUnknownNamesAreRefused() {
        toMap();
        search("xyz");
        // An unknown name gives an alert and leaves the search form up.
        dismiss("No city found");
        assertEquals("City name", phone.title());
        phone.command("Back");
        selectShownCity("London");
        menu("Add city");
        phone.command("Save");
        // Saving a form with no fields filled in is refused.
        dismiss("Fill in all fields");
        phone.enter("Name", "Testville");
        phone.enter("Code", "TST");
        phone.enter("Country code", "+99");
        phone.enter("UTC offset", "0520");
        phone.command("Save");
        // "0520" is refused as an invalid offset, though 30 and 45 minutes are accepted in other
        // tests.
        dismiss("Invalid offset");
        phone.enter("UTC offset", "1500");
        phone.command("Save");
        // Fifteen hours is out of range.
        dismiss("Offset out of range");
        phone.enter("UTC offset", "0100");
        long now = System.currentTimeMillis();
        // A start date with no end date counts as a field left empty.
        setDate(6, now);
        phone.command("Save");
        dismiss("Fill in all fields");
        // An end a day before the start is refused, and the form stays up.
        setDate(7, now - 86400000L);
        phone.command("Save");
        dismiss("DST ends before it starts");
        assertEquals("New city", phone.title());
    }

    @Test
    public void deletingTheSelectedBuiltInCityBringsBackLocalTimeAndLasts() {
        toMap();
        selectShownCity("London");
        menu("Delete city");
        phone.command("OK");
        dismiss("London deleted");
        // With the selected city deleted, the time form comes back and shows local time.
        phone.waitFor(Form.class);
        assertTrue(phone.texts().get(1).startsWith("Local time "));

        phone.restart();
        toMap();
        // After the restart the map opens on Lisbon, and searching "lon" finds nothing, so the
        // deletion lasted.
        assertEquals(Arrays.asList("Lisbon"), map());
        search("lon");
        dismiss("No city found");
    }
}
