/*
 * Drives the converter on a 128 by 160 phone and starts it fresh before each test. The tests cover
 * the logo alert at start, typing amounts with "#" and "*", turning the conversion round, and
 * choosing entries from the menu. They also cover adding, editing and erasing entries across
 * restarts, refusing bad entry forms, and Reset, Info and Exit. The converter screen is a canvas
 * with no items, so screen reads its state from the texts drawn when it is rendered. Most tests
 * call toConverter first to get past the logo.
 */
package com.nokia.mid.appl.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** The converter's jobs, driven from its start through the phone. */
public class ConverterTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.converter.Lifecycle", 128, 160);
    }

    /** The converter screen's text: title, upper unit, lower unit, input, result. */
    private List<String> screen() {
        // Renders at the size the phone was started with, so the drawn layout matches the screen.
        return phone.drawnTexts(128, 160);
    }

    private void toConverter() {
        // If the logo has already gone, the canvas is current and only the wait below runs.
        if (phone.current() instanceof Alert) {
            phone.run(Alert.DISMISS_COMMAND, phone.current());
        }
        phone.waitFor(Canvas.class);
    }

    @Test
    public void startShowsTheLogoThenTheActiveEntry() {
        assertTrue(phone.current() instanceof Alert);
        assertEquals("Converter", ((Alert) phone.current()).getString());
        phone.waitFor(Canvas.class);
        // The first entry after the logo converts Fahrenheit to Celsius, with the input and result
        // still empty.
        assertEquals(Arrays.asList("Converter", "Fahrenheit", "Celsius", "", ""), screen());
    }

    @Test
    public void typedAmountsConvertBothWaysNegateAndClear() {
        toConverter();
        // "#" types the decimal separator, so "12#5" shows 12.5; the result is drawn with four
        // decimals.
        phone.type("12#5");
        assertEquals(Arrays.asList("12.5", "-10.8341"), screen().subList(3, 5));
        // "*" negates the amount, and the result is worked out again from -12.5.
        phone.type("*");
        assertEquals(Arrays.asList("-12.5", "-24.7215"), screen().subList(3, 5));

        // UP turns the conversion round and drops the amount.
        phone.press(Phone.UP);
        assertEquals(Arrays.asList("Converter", "Celsius", "Fahrenheit", "", ""), screen());
        phone.type("10");
        // The new direction converts Celsius to Fahrenheit: 10 gives 50.0050.
        assertEquals(Arrays.asList("10", "50.0050"), screen().subList(3, 5));
        // The Switch command turns the conversion round as UP did, back to Fahrenheit first.
        phone.command("Switch");
        assertEquals("Fahrenheit", screen().get(1));
        // Twelve digits leave no room for the separator; the next digits still count.
        phone.type("123456789012#56");
        assertEquals("1234567890126", screen().get(3));

        phone.type("7");
        // After one more digit, holding '0' for 1800 ms clears the whole input.
        phone.hold('0', 1800);
        assertEquals("", screen().get(3));
        assertTrue(phone.commandLabels().contains("Exit"));
    }

    @Test
    public void anEntryChosenFromTheMenuConvertsAndStaysActive() {
        toConverter();
        phone.command("Menu");
        // The menu lists the categories under its title.
        assertEquals(Arrays.asList("Categories", "Temperature", "Currency", "Weight", "Length", "Area",
                "Volume"), phone.texts());
        phone.select("Length");
        assertEquals("Length", phone.title());
        // Reached from Menu, a category offers no New; entries are added through Modify.
        assertFalse(phone.commandLabels().contains("New"));
        phone.select("Mi - km");
        phone.waitFor(Canvas.class);
        phone.type("10");
        assertEquals(Arrays.asList("Converter", "Mile", "Kilometre", "10", "16.0930"), screen());
        phone.type("0000000000");
        // Ten more zeros make 12 digits, and the result scales exactly: 16.0930 × 10^10.
        assertEquals(Arrays.asList("100000000000", "160930000000"), screen().subList(3, 5));

        // After a restart, the entry last chosen is still the active one.
        phone.restart();
        toConverter();
        assertEquals(Arrays.asList("Mile", "Kilometre"), screen().subList(1, 3));
    }

    @Test
    public void entriesAreAddedEditedAndDeletedAndSurviveARestart() {
        toConverter();
        phone.command("Modify");
        phone.select("Currency");
        phone.command("New");
        phone.enter("Name", "EUR-SEK");
        phone.enter("From unit", "EUR");
        phone.enter("To unit", "SEK");
        phone.enter("Rate", "9.25");
        phone.command("Save");
        // Waits for the alert with this text, trimmed, instead of any alert.
        phone.waitFor(d -> d instanceof Alert && "EUR-SEK saved".equals(((Alert) d).getString().trim()));
        phone.run(Alert.DISMISS_COMMAND, phone.current());
        // The Currency list is recognised by its title.
        phone.waitFor(d -> "Currency".equals(phone.title()));
        assertTrue(phone.texts().contains("EUR-SEK"));

        phone.restart();
        toConverter();
        phone.command("Menu");
        phone.select("Currency");
        phone.select("EUR-SEK");
        phone.waitFor(Canvas.class);
        phone.type("2");
        // The stored rate of 9.25 applies: 2 gives 18.5000.
        assertEquals(Arrays.asList("EUR", "SEK", "2", "18.5000"), screen().subList(1, 5));

        phone.command("Modify");
        phone.select("Currency");
        phone.select("EUR-SEK");
        phone.waitFor(Form.class);
        // Changes the rate to 10; reopening the entry below shows that the change was saved.
        phone.enter("Rate", "10");
        phone.command("Save");
        phone.waitFor(Alert.class);
        phone.run(Alert.DISMISS_COMMAND, phone.current());
        phone.waitFor(d -> "Currency".equals(phone.title()));
        phone.select("EUR-SEK");
        phone.waitFor(Form.class);
        assertTrue(phone.texts().contains("10"));
        phone.command("Back");

        // Index 0 of the texts is the title, hence the minus one in the list index.
        phone.waitFor(d -> "Currency".equals(phone.title()));
        ((javax.microedition.lcdui.List) phone.current()).setSelectedIndex(
                phone.texts().indexOf("EUR-SEK") - 1, true);
        phone.command("Erase");
        // Erase asks for confirmation first; OK confirms and an alert follows.
        assertTrue(phone.texts().contains("Erase EUR-SEK?"));
        phone.command("OK");
        phone.waitFor(Alert.class);
        // After the restart, the entry must be missing from the Currency list.
        phone.restart();
        toConverter();
        phone.command("Modify");
        phone.select("Currency");
        assertFalse(phone.texts().contains("EUR-SEK"));
    }

    @Test
    public void anEntryFormWithAnEmptyOrInvalidRateIsRefused() {
        toConverter();
        phone.command("Modify");
        phone.select("Weight");
        phone.command("New");
        Form form = phone.waitFor(Form.class);
        // Saving an empty form is refused, and the same form instance comes back afterwards.
        phone.command("Save");
        Alert refused = phone.waitFor(Alert.class);
        assertEquals("Invalid value", refused.getString().trim());
        phone.waitFor(d -> d == form);

        phone.enter("Name", "Bag");
        phone.enter("From unit", "bag");
        phone.enter("To unit", "kg");
        // "1.x" is no number, so this form is refused as well, with the same message.
        phone.enter("Rate", "1.x");
        phone.command("Save");
        assertEquals("Invalid value", phone.waitFor(Alert.class).getString().trim());
        phone.waitFor(d -> d == form);
        phone.command("Back");
        // Back leads to the Weight list, not to the form, and nothing named Bag was stored.
        assertFalse(phone.waitFor(d -> "Weight".equals(phone.title()) && d instanceof javax.microedition.lcdui.List)
                .equals(form));
        assertFalse(phone.texts().contains("Bag"));
    }

    @Test
    public void resetInfoAndExit() {
        toConverter();
        phone.type("42");
        // the digits' repaints done first: a paint under way would set the result again after Reset
        phone.serially();
        phone.command("Reset");
        // Reset empties both the input and the result.
        assertEquals(Arrays.asList("", ""), screen().subList(3, 5));

        phone.command("Info");
        assertEquals("Info", phone.title());
        assertTrue(phone.texts().get(1).startsWith("Converter converts amounts"));
        phone.command("Back");
        phone.waitFor(Canvas.class);

        Phone.sleep(600);
        phone.command("Exit");
        // The app has ended as soon as the command returns, with no wait.
        assertTrue(phone.ended());
    }
}
