/*
 * Plays a single flip and then a two-coin session, restarts the app, and checks that the history
 * and the statistics survived the restart. It goes through the history form and one round's
 * details and coins, then the statistics for all coins and for each coin. It then clears the
 * statistics and the history, and a second restart shows that the clearing was kept too. The
 * helpers share the phone field set at the start of the test. alertThenMenu dismisses each message
 * and waits for the main menu, so every step starts from there.
 */
package com.nokia.mid.appl.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** History (list, details, clear) and statistics (overall, per coin, reset), kept across restarts. */
public class HistoryTest {

    private Phone phone;

    /** The alert a command shows, then the main menu again. */
    private void alertThenMenu(String command, String message) {
        phone.command(command);
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert);
        assertEquals(message, alert.getString());
        phone.run(Alert.DISMISS_COMMAND, alert);
        Coin.toMenu(phone);
    }

    /** Chooses a list entry with the select key, which gives the list's own select command. */
    private void choose(String entry) {
        List list = (List) phone.current();
        // Index 0 of the texts is the list's title, so an entry's list index is one less. "All
        // coins", at texts index 1, is list index 0.
        list.setSelectedIndex(Phone.texts(list).indexOf(entry) - 1, true);
        phone.press(Phone.FIRE);
    }

    @Test
    public void historyAndStatisticsAreKeptShownAndCleared() throws Exception {
        phone = Coin.start();
        // Two rounds in all: this one with one coin, the session below with two, so three coins.
        Coin.flip(phone);
        phone.command("Flip many");
        phone.waitFor(Form.class);
        phone.enter("Flips:", "2");
        phone.command("Save");
        phone.waitFor(d -> Coin.is(d, "SessionScreen"));
        phone.command("Back");

        // The checks after the restart show that the rounds were stored, not just held in memory.
        phone.restart();
        Coin.toMenu(phone);
        phone.command("History");
        Form history = (Form) phone.waitFor(d -> Coin.is(d, "CoinHistoryScreen"));
        assertEquals(2, history.size());
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; day and month are built without padding.
        String today = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR);
        // The label is shown as the failure message; the entry reads as its number, the time, then
        // today's date.
        assertTrue((String) Reach.get(history.get(0), "label"), ((String) Reach.get(history.get(0), "label")).matches("1\\. \\d+:\\d\\d " + today));
        assertTrue(((String) Reach.get(history.get(1), "label")).startsWith("2. "));
        // The newest round (two coins) has the focus; its details, then its coins.
        phone.command("Select");
        phone.waitFor(d -> Coin.is(d, "CoinDetailScreen"));
        String[] info = phone.texts().get(1).split("\n");
        assertEquals("Date: " + today, info[0]);
        assertTrue(info[1].matches("Time: \\d+:\\d\\d"));
        assertEquals("Coin: Coin 1", info[2]);
        // The third text opens with the summary of that round's two coins.
        assertEquals("Total: 2 (100.0%)", phone.texts().get(2).split("\n")[0]);
        phone.command("Details");
        // The coin list of the two-coin round has one element per coin.
        assertEquals(2, ((List) phone.waitFor(List.class)).size());
        phone.command("Back");
        phone.waitFor(d -> Coin.is(d, "CoinDetailScreen"));
        phone.command("Back");
        phone.waitFor(d -> Coin.is(d, "CoinHistoryScreen"));
        phone.command("Back");
        Coin.toMenu(phone);

        phone.command("Statistics");
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Statistics", "All coins", "Coin 1", "Coin 2", "Coin 3", "Coin 4"), phone.texts());
        choose("All coins");
        phone.waitFor(d -> Coin.is(d, "CategoryScreen"));
        // All coins adds up both rounds: 1 + 2 = 3 coins.
        assertEquals("Total: 3 (100.0%)", phone.texts().get(1).split("\n")[0]);
        phone.command("Back");
        phone.waitFor(List.class);
        choose("Coin 2");
        phone.waitFor(d -> Coin.is(d, "CategoryScreen"));
        // Coin 2 was never used, so all its figures are zero.
        assertEquals(Arrays.asList("Coin 2", "Total: 0 (0.0%)\nFront: 0 (0.0%)\nBack: 0 (0.0%)"), phone.texts());
        phone.command("Back");
        phone.waitFor(List.class);
        alertThenMenu("Clear", "Cleared");
        alertThenMenu("Statistics", "No flips yet");
        // Clearing the statistics leaves the rounds: there are still 2, and the history below
        // still opens.
        assertEquals(2, Coin.state("getRoundCount"));

        phone.command("History");
        phone.waitFor(d -> Coin.is(d, "CoinHistoryScreen"));
        alertThenMenu("Clear", "Cleared");
        // Restarting after clearing the history shows that the clearing was stored as well.
        phone.restart();
        Coin.toMenu(phone);
        alertThenMenu("History", "No flips yet");
        alertThenMenu("Statistics", "No flips yet");
    }
}
