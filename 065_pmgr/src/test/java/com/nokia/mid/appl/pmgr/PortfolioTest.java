/*
 * Starts the portfolio manager on a 128 x 128 emulated phone before each test and drives it
 * through commands, keys and form entries, reading back what the canvas draws, the command labels
 * and alert texts. The helpers keep the order the app needs: portfolio waits for the canvas after
 * the splash, add fills the new-stock form, addSaved saves it and waits out the confirmation
 * alert, and search fills the prefix prompt. The tests cover the display, price updates and gain,
 * edit, erase, search, what a restart keeps, and refused input.
 */
package com.nokia.mid.appl.pmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** The portfolio manager's jobs, driven from its start through the phone. */
public class PortfolioTest {

    /**
     * A fixed buy date lets the detail text be compared through day().
     */
    private static final Date BOUGHT = new Date(1577966400000L); // 02.01.2020, midday UTC

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("com.nokia.mid.appl.pmgr.PortfolioMgrMIDlet", 128, 128);
    }

    /** The portfolio canvas (after the splash) and what it draws. */
    private List<String> portfolio() {
        phone.waitFor(d -> d != null && d.getClass().getSimpleName().equals("PortfolioCanvas"));
        // The drawn texts are read at the canvas size, top to bottom.
        return phone.drawnTexts(128, 128);
    }

    /**
     * The text of the alert on screen, once it has ended by its timeout (the phone's timer of an
     * alert dismissed early would end the next alert shown).
     */
    private String alert() {
        Alert alert = phone.waitFor(Alert.class);
        // Waiting until the alert leaves the screen lets the next step act on the screen that
        // follows it.
        phone.waitFor(d -> d != alert);
        return alert.getString().trim();
    }

    /**
     * Fills the add form without saving, so callers can choose Save or test a refusal; the date
     * field at index 5 is set directly to BOUGHT.
     */
    private void add(String name, String ticker, String tag, String price, String amount) {
        // Waiting for the canvas first makes sure Add goes to it and not to a screen still
        // closing.
        portfolio();
        phone.command("Add");
        Form form = phone.waitFor(Form.class);
        phone.enter("Name", name);
        phone.enter("Ticker", ticker);
        phone.enter("Tag", tag);
        phone.enter("Buy price", price);
        phone.enter("Amount", amount);
        ((DateField) form.get(5)).setDate(BOUGHT);
    }

    private void addSaved(String name, String ticker, String tag, String price, String amount) {
        add(name, ticker, tag, price, amount);
        phone.command("Save");
        assertEquals(name + " saved", alert());
    }

    private void search(String prefix) {
        // The prompt has one field, so it is entered with a null label.
        phone.waitFor(d -> "Name starts with".equals(phone.title()));
        phone.enter(null, prefix);
        phone.command("Search");
    }

    private static String day(Date d) {
        // The same day format as the detail view, for comparing its text.
        return new SimpleDateFormat("dd.MM.yyyy").format(d);
    }

    @Test
    public void startShowsTheSplashThenTheEmptyPortfolio() {
        assertEquals("SplashCanvas", phone.current().getClass().getSimpleName());
        assertEquals(Arrays.asList("No stocks"), portfolio());
        assertEquals(Arrays.asList("Add", "Instructions", "Exit"), phone.commandLabels());
    }

    @Test
    public void twoStocksAreAddedSelectedAndShownInDetail() {
        addSaved("Acme", "ACM", "USD", "10", "100");
        addSaved("Beta", "BET", "EUR", "20.5", "50");
        // The canvas shows the stock saved last; its price has two decimals, and the gain is 0%
        // while price equals buy price.
        assertEquals(Arrays.asList("Beta", "EUR 20.50", "Gain 0%"), portfolio());
        assertEquals(Arrays.asList("Update price", "Details", "Search", "Edit", "Add", "Erase", "Instructions",
                "Exit"), phone.commandLabels());
        phone.press(Phone.UP);
        assertEquals("Acme", portfolio().get(0));
        // Two presses down from Acme pass Beta and come back to Acme, so the list wraps.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("Acme", portfolio().get(0));

        phone.command("Details");
        assertEquals(Arrays.asList("Acme", "ACM\nGain 0%, USD 0\nPrice USD 10 on " + day(BOUGHT)
                + "\nBought at USD 10\nAmount 100 on " + day(BOUGHT)), phone.texts());
        phone.command("Back");
        assertEquals("Acme", portfolio().get(0));
    }

    @Test
    public void aNewPriceChangesTheGainThenTheStockIsEditedAndErased() {
        addSaved("Acme", "ACM", "USD", "10", "100");
        phone.command("Update price");
        // The price prompt starts with the current price, 10.
        assertEquals(Arrays.asList("Price", "10"), phone.texts());
        phone.enter(null, "12.5");
        phone.command("OK");
        // Gain = (12.5 - 10) / 10 = 25%.
        assertEquals(Arrays.asList("Acme", "USD 12.50", "Gain 25%"), portfolio());
        phone.command("Details");
        // Value gain = 2.5 * 100 = 250, and the price date is now the day of the update.
        assertTrue(phone.texts().get(1), phone.texts().get(1).startsWith(
                "ACM\nGain 25%, USD 250\nPrice USD 12.50 on " + day(new Date()) + "\nBought at USD 10\n"));
        phone.command("Back");

        portfolio();
        phone.command("Edit");
        assertEquals(Arrays.asList("Acme", "Name", "Acme", "Ticker", "ACM", "Tag", "USD", "Buy price", "10",
                "Amount", "100"), phone.texts());
        phone.enter("Name", "Acme Corp");
        phone.enter("Buy price", "8");
        phone.command("Save");
        assertEquals("Acme Corp saved", alert());
        // With buy price 8: (12.5 - 8) / 8 = 0.5625, shown as 56.25%.
        assertEquals(Arrays.asList("Acme Corp", "USD 12.50", "Gain 56.25%"), portfolio());

        phone.command("Erase");
        assertEquals(Arrays.asList("Erase Acme Corp?"), phone.texts());
        // Back from the confirmation keeps the stock.
        phone.command("Back");
        assertEquals("Acme Corp", portfolio().get(0));
        phone.command("Erase");
        phone.command("OK");
        assertEquals("Acme Corp erased", alert());
        assertEquals(Arrays.asList("No stocks"), portfolio());
        // With no stock left, the stock commands go and only Add, Instructions and Exit remain.
        assertEquals(Arrays.asList("Add", "Instructions", "Exit"), phone.commandLabels());
    }

    @Test
    public void searchChoosesAStockThePortfolioIsKeptAndExitSaysGoodbye() {
        addSaved("Acme", "ACM", "USD", "10", "100");
        addSaved("Beta", "BET", "EUR", "20", "50");
        addSaved("Alpha", "ALP", "USD", "5", "10");
        phone.command("Search");
        search("a");
        // Prefix a matches Acme and Alpha but not Beta, so the test expects case to be ignored.
        assertEquals(Arrays.asList("Results", "Acme", "Alpha"), phone.texts());
        phone.select("Acme");
        assertEquals("Acme", portfolio().get(0));
        // Key 7 opens the search prompt as the Search command does.
        phone.press('7');
        search("x");
        assertEquals("No match", alert());
        phone.command("Back");
        // After a failed search the selection is still Acme.
        assertEquals("Acme", portfolio().get(0));

        // After a restart, FIRE passes the splash and Acme is still selected, so the selection is
        // stored.
        phone.restart();
        phone.press(Phone.FIRE);
        assertEquals("Acme", portfolio().get(0));
        phone.press(Phone.DOWN);
        assertEquals("Beta", portfolio().get(0));

        phone.command("Instructions");
        assertEquals("Instructions", phone.title());
        phone.command("Back");
        portfolio();
        phone.command("Exit");
        phone.waitFor(d -> phone.ended());
        // After Exit and a restart Beta is selected, so the last move is kept too.
        phone.restart();
        phone.press(Phone.FIRE);
        assertEquals("Beta", portfolio().get(0));
    }

    @Test
    public void anEmptyFieldABadPriceAndAThirtyFirstStockAreRefused() {
        add("", "ACM", "USD", "10", "100");
        phone.command("Save");
        assertEquals("Empty field", alert());
        // A letter O for zero, zero and two points are each refused, and the form stays open for
        // another try.
        for (String price : new String[] {"1O", "0", "1.2.3"}) {
            phone.waitFor(Form.class);
            phone.enter("Name", "Acme");
            phone.enter("Buy price", price);
            phone.command("Save");
            assertEquals(price, "Invalid buy price", alert());
        }
        phone.waitFor(Form.class);
        phone.command("Back");
        assertEquals(Arrays.asList("No stocks"), portfolio());

        // Thirty saved stocks fill the portfolio.
        for (int i = 1; i <= 30; i++) {
            addSaved("S" + i, "T", "USD", "1", "1");
        }
        phone.command("Update price");
        phone.enter(null, "x");
        phone.command("OK");
        // The invalid price alert returns to the price prompt, where Back leaves the price
        // unchanged.
        assertEquals("Invalid price", alert());
        phone.waitFor(d -> "Price".equals(phone.title()));
        phone.command("Back");
        // S30, saved last, is the selected stock.
        assertEquals("S30", portfolio().get(0));

        phone.command("Add");
        // Add is refused with Portfolio full before any form opens.
        assertEquals("Portfolio full", alert());
        phone.press(Phone.DOWN);
        // Down from S30 wraps round to S1.
        assertEquals("S1", portfolio().get(0));
    }
}
