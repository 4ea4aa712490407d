/*
 * Drives the "Flip many" form through the phone and checks what it does with each kind of amount.
 * One test enters 3 flips and follows the result through the session summary, its per-coin list
 * and the game state read by reflection. The other test enters amounts the form must refuse,
 * checks each alert's text, and checks that nothing was counted. openAmount starts the app and
 * opens the form, so each test calls it first; it also sets the phone field that the other helpers
 * use.
 */
package com.nokia.mid.appl.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/** Flip N coins, and the amounts the form refuses. */
public class FlipManyTest {

    private Phone phone;

    /**
     * Assigns the phone field; refused and both tests rely on it, so this must run before them.
     */
    private void openAmount() throws Exception {
        phone = Coin.start();
        Coin.toMenu(phone);
        phone.command("Flip many");
        phone.waitFor(Form.class);
        assertEquals("Flip many", phone.title());
    }

    /** The count of a summary line ("Front: 2 (66.7%)" gives 2). */
    private static int count(String line) {
        // Takes the text from two places past the colon up to the next space. For "Front: 2
        // (66.7%)" the colon is at 5, so the text runs from 7 to the space at 8, giving "2". A
        // line with no space after the number would make indexOf return -1 and substring throw.
        return Integer.parseInt(line.substring(line.indexOf(':') + 2, line.indexOf(' ', line.indexOf(':') + 2)));
    }

    @Test
    public void flipManyShowsTheSessionAndItsCoins() throws Exception {
        openAmount();
        phone.enter("Flips:", "3");
        phone.command("Save");
        phone.waitFor(d -> Coin.is(d, "SessionScreen"));
        // Index 0 of the texts is the screen's title, so the summary is the second text, with one
        // line per figure.
        String[] lines = Phone.texts(phone.current()).get(1).split("\n");
        assertEquals("Total: 3 (100.0%)", lines[0]);
        int fronts = count(lines[1]), backs = count(lines[2]);
        assertEquals(3, fronts + backs);
        // Indexed by a side's count out of 3 coins: 2 fronts give 2/3, shown as "66.7".
        String[] shares = { "0.0", "33.3", "66.7", "100.0" };
        assertEquals("Front: " + fronts + " (" + shares[fronts] + "%)", lines[1]);
        assertEquals("Back: " + backs + " (" + shares[backs] + "%)", lines[2]);
        // The cast passes one null argument; a bare null would be taken as the whole varargs
        // array.
        assertEquals(fronts, Coin.state("getSideA", (Object) null));
        phone.command("Details");
        List<String> coins = phone.texts();
        // The title plus one numbered entry per coin.
        assertEquals(4, coins.size());
        int listed = 0;
        for (int i = 1; i <= 3; i++) {
            assertTrue(coins.get(i), coins.get(i).matches(i + "\\. (Front|Back)"));
            listed += coins.get(i).endsWith("Front") ? 1 : 0;
        }
        assertEquals(fronts, listed);
        phone.command("Back");
        phone.waitFor(d -> Coin.is(d, "SessionScreen"));
        phone.command("Back");
        Coin.toMenu(phone);
        // The total counts coins, not rounds, so one session of three adds 3.
        assertEquals(3, Coin.state("getTotal", (Object) null));
    }

    /**
     * Waits for the form again after the dismissal, so that the next amount goes into the same
     * form.
     */
    private void refused(String amount, String message) {
        phone.enter("Flips:", amount);
        phone.command("Save");
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert);
        assertEquals(message, alert.getString());
        // An error stays until it is dismissed.
        phone.run(Alert.DISMISS_COMMAND, alert);
        phone.waitFor(Form.class);
    }

    @Test
    public void zeroAnEmptyFieldAndMoreThan99AreRefused() throws Exception {
        openAmount();
        refused("0", "Enter 1 to 99");
        // "00" reads as zero and gets the same message as "0"; only an empty field gets the other
        // message.
        refused("00", "Enter 1 to 99");
        refused("-5", "Enter 1 to 99");
        refused("", "Enter a number");
        try {
            phone.enter("Flips:", "100");
            fail("a field of two digits took 100");
        } catch (IllegalArgumentException e) {
            // The field holds two digits at most.
        }
        // After every refusal, still no coin has been counted.
        assertEquals(0, Coin.state("getTotal", (Object) null));
        phone.command("Cancel");
        Coin.toMenu(phone);
        assertEquals(0, Coin.state("getRoundCount"));
    }
}
