/*
 * Tests the unit converter end to end by starting its lifecycle class on a simulated 128 by 160
 * pixel phone and pressing keys, typing and choosing commands as a user would. Each test starts a
 * fresh application in start(); the helpers read the drawn converter texts, leave the splash and
 * wait for a list screen by its title. Several tests call phone.restart() to check that the active
 * entry and the stored entries outlive the application. Conversions are checked as the text the
 * screen shows.
 */
package com.nokia.mid.appl.cnv;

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

/** The unit converter's jobs, driven from its start through the phone. */
public class CnvTest {

    /**
     * Set anew before every test by start().
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        // Starts the application by its lifecycle class name, so every test opens on the splash.
        phone = Phone.start("com.nokia.mid.appl.cnv.Lifecycle", 128, 160);
    }

    /** The converter screen's text: upper unit, lower unit, input, result. */
    private List<String> screen() {
        // Tests take subList(0, 2) for the two units and subList(2, 4) for input and result.
        return phone.drawnTexts(128, 160);
    }

    /** Leaves the splash with a key, as a user does. */
    private void toConverter() {
        // The key ends the splash early; the wait then holds until a canvas other than the splash
        // is current.
        phone.press(Phone.FIRE);
        phone.waitFor(d -> d instanceof Canvas && !"SplashCanvas".equals(d.getClass().getSimpleName()));
    }

    private void waitForList(String title) {
        // Matching the title as well keeps an earlier list, such as the category list, from ending
        // the wait.
        phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && title.equals(phone.title()));
    }

    @Test
    public void startShowsTheSplashThenTheActiveEntry() {
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        // The 160-pixel screen's image stands in the middle of the white splash.
        int[] pixels = phone.render(128, 160);
        // Index 80 * 128 + 64 is row 80, column 64, the screen's centre; pixel 0 is the top-left
        // corner.
        assertEquals(0xC0C0C0, pixels[80 * 128 + 64]);
        assertEquals(0xFFFFFF, pixels[0]);
        // With no key pressed the splash gives way by itself.
        phone.waitFor(d -> d != null && "ConverterCanvas".equals(d.getClass().getSimpleName()));
        assertEquals(Arrays.asList("Fahrenheit", "Celsius", "", ""), screen());
    }

    @Test
    public void amountsConvertWithDecimalsSignAndBothWays() {
        toConverter();
        phone.type("212");
        // (212 - 32) × 5 / 9 = 100.
        assertEquals(Arrays.asList("212", "100"), screen().subList(2, 4));
        // '#' types the decimal separator: 212.5 gives 180.5 × 5 / 9 = 100.2777..., shown rounded
        // to nine decimals.
        phone.type("#5");
        assertEquals(Arrays.asList("212.5", "100.277777778"), screen().subList(2, 4));
        // '*' turns the sign round: -244.5 × 5 / 9 = -135.8333....
        phone.type("*");
        assertEquals(Arrays.asList("-212.5", "-135.833333333"), screen().subList(2, 4));

        // UP turns the conversion round and drops the amount.
        phone.press(Phone.UP);
        assertEquals(Arrays.asList("Celsius", "Fahrenheit", "", ""), screen());
        phone.type("#5");
        // The separator typed into an empty input brings a leading 0; 0.5 × 9 / 5 + 32 = 32.9.
        assertEquals(Arrays.asList("0.5", "32.9"), screen().subList(2, 4));
        // Swap turns the conversion back and, like UP, empties the input.
        phone.command("Swap");
        assertEquals(Arrays.asList("Fahrenheit", "Celsius", "", ""), screen());
    }

    @Test
    public void theEditKeysDeleteClearAndHoldZeroEmptyTheInput() {
        toConverter();
        phone.type("50");
        phone.command("Del");
        // Del drops the last character: (5 - 32) × 5 / 9 = -15.
        assertEquals(Arrays.asList("5", "-15"), screen().subList(2, 4));
        phone.command("Del");
        assertEquals("", screen().get(2));
        // The Exit command comes back once the emptied input has rested.
        phone.waitFor(d -> phone.commandLabels().contains("Exit"));

        phone.type("7");
        // Holding 0 for 1800 ms empties input and result without typing a zero, and Exit is back
        // at once.
        phone.hold('0', 1800);
        assertEquals(Arrays.asList("", ""), screen().subList(2, 4));
        assertTrue(phone.commandLabels().contains("Exit"));
        phone.type("3");
        // Clear empties the input in one step, whatever its length.
        phone.command("Clear");
        assertEquals("", screen().get(2));
    }

    @Test
    public void anEntryChosenInOptionsConvertsAndStaysActive() {
        toConverter();
        phone.command("Options");
        // The first text is the list's title, then the categories.
        assertEquals(Arrays.asList("Categories", "Temperature", "Currency", "Weight", "Length", "Area",
                "Volume", "Other"), phone.texts());
        phone.select("Length");
        waitForList("Length");
        // Reached from Options, an entry list offers only Back; New and Delete come through the
        // List command.
        assertEquals(Arrays.asList("Back"), phone.commandLabels());
        phone.select("mi - km");
        phone.waitFor(Canvas.class);
        phone.type("10");
        // 10 miles at 1.609344 km each.
        assertEquals(Arrays.asList("Mile", "Kilometre", "10", "16.09344"), screen());
        // DOWN turns the conversion round like UP; 1 / 1.609344 = 0.6213711922..., rounded to nine
        // decimals.
        phone.press(Phone.DOWN);
        phone.type("1");
        assertEquals(Arrays.asList("Kilometre", "Mile", "1", "0.621371192"), screen());

        phone.restart();
        toConverter();
        // The chosen entry is still active after the restart, shown Mile to Kilometre again
        // although it was turned round before.
        assertEquals(Arrays.asList("Mile", "Kilometre"), screen().subList(0, 2));
    }

    @Test
    public void entriesAreAddedEditedAndDeletedAndKeptAfterARestart() {
        toConverter();
        phone.command("List");
        // The List command offers the categories without Temperature.
        assertFalse(phone.texts().contains("Temperature"));
        phone.select("Currency");
        waitForList("Currency");
        phone.command("New");
        phone.waitFor(Form.class);
        phone.enter("Name", "EUR - SEK");
        phone.enter("From unit", "EUR");
        phone.enter("To unit", "SEK");
        phone.enter("Rate", "9.25");
        phone.command("Save");
        // Saving confirms with an alert naming the entry, then returns to its category list.
        phone.waitFor(d -> d instanceof Alert && "EUR - SEK saved".equals(((Alert) d).getString()));
        waitForList("Currency");
        assertTrue(phone.texts().contains("EUR - SEK"));

        phone.restart();
        toConverter();
        phone.command("List");
        phone.select("Currency");
        waitForList("Currency");
        phone.select("EUR - SEK");
        phone.waitFor(Form.class);
        // The form opened after the restart holds the stored rate.
        assertTrue(phone.texts().contains("9.25"));
        phone.enter("Rate", "10.5");
        phone.command("Save");
        phone.waitFor(Alert.class);
        waitForList("Currency");

        // The first Back leaves the entry list, the second the category list.
        phone.command("Back");
        phone.command("Back");
        phone.waitFor(Canvas.class);
        phone.command("Options");
        phone.select("Currency");
        waitForList("Currency");
        phone.select("EUR - SEK");
        phone.waitFor(Canvas.class);
        phone.type("2");
        // 2 at the edited rate 10.5 gives 21, so the change reached the converter.
        assertEquals(Arrays.asList("EUR", "SEK", "2", "21"), screen());

        phone.restart();
        toConverter();
        phone.command("List");
        phone.select("Currency");
        waitForList("Currency");
        ((javax.microedition.lcdui.List) phone.current()).setSelectedIndex(phone.texts().indexOf("EUR - SEK") - 1,
                true);
        // The index set above is the entry's place in texts() less one, since texts() starts with
        // the list's title.
        phone.command("Delete");
        // Delete asks for confirmation before removing.
        assertTrue(phone.texts().contains("Delete EUR - SEK?"));
        phone.command("Yes");
        phone.waitFor(d -> d instanceof Alert && "EUR - SEK deleted".equals(((Alert) d).getString()));
        waitForList("Currency");
        assertFalse(phone.texts().contains("EUR - SEK"));
        // The deleted entry was the active one: the converter falls back to the first left.
        phone.command("Back");
        phone.command("Back");
        // USD - EUR is the first currency entry left.
        assertEquals(Arrays.asList("USD", "EUR"), screen().subList(0, 2));

        phone.restart();
        toConverter();
        phone.command("List");
        phone.select("Currency");
        waitForList("Currency");
        assertFalse(phone.texts().contains("EUR - SEK"));
    }

    @Test
    public void infoAndExit() {
        toConverter();
        phone.command("Info");
        assertEquals(Arrays.asList("Info", "Converts units and currencies."), phone.texts());
        phone.command("Back");
        phone.waitFor(Canvas.class);
        phone.command("Exit");
        // Exit ends the application.
        assertTrue(phone.ended());
    }

    @Test
    public void emptyFieldsAndBadRatesAreRefusedAndAZeroRateConvertsNoBackward() {
        toConverter();
        phone.command("List");
        phone.select("Weight");
        waitForList("Weight");
        phone.command("New");
        Form form = phone.waitFor(Form.class);
        phone.command("Save");
        // An empty form is refused with an alert, after which the same form object returns, so
        // nothing entered is lost.
        assertEquals("Fill in all fields", phone.waitFor(Alert.class).getString());
        phone.waitFor(d -> d == form);

        phone.enter("Name", "Bag");
        phone.enter("From unit", "bag");
        phone.enter("To unit", "kg");
        // "1.x" holds a character that is neither digit nor separator.
        phone.enter("Rate", "1.x");
        phone.command("Save");
        assertEquals("Invalid value", phone.waitFor(Alert.class).getString());
        phone.waitFor(d -> d == form);

        // A rate of 0 is a number: it is kept, and the backward conversion (a division by it)
        // shows nothing instead of failing.
        phone.enter("Rate", "0");
        phone.command("Save");
        waitForList("Weight");
        phone.command("Back");
        phone.command("Back");
        phone.command("Options");
        phone.select("Weight");
        waitForList("Weight");
        phone.select("Bag");
        phone.waitFor(Canvas.class);
        phone.type("5");
        // 5 bags at rate 0 give 0.
        assertEquals(Arrays.asList("bag", "kg", "5", "0"), screen());
        phone.command("Swap");
        phone.type("5");
        assertEquals(Arrays.asList("kg", "bag", "5", ""), screen());
    }
}
