/*
 * Drives the application from its logo through the main menu, a new player's game list and
 * starting cash, the Best balance screen and the Game info pages, then exits; each step waits for
 * what the phone shows before the next key or command.
 */
package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** Logo, main menu, a new player, the game list, best balance, game info, exit. */
public class StartTest {

    @Test
    public void fromLogoThroughTheMenus() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        // The logo first, then the main menu; without a saved character there is no Continue.
        assertTrue(phone.current() instanceof javax.microedition.lcdui.Canvas);
        casino.menu("New player");
        assertEquals(Arrays.asList("Casino", "New player", "Best balance", "Game info"), phone.texts());

        casino.newPlayer(3);
        assertEquals(Arrays.asList("Casino", "Hold'em", "Tournament", "Draw poker", "Video poker", "Blackjack"),
                phone.texts());
        assertEquals(5000, Casino.cash());
        // Back from the game list returns to a main menu that now offers Continue.
        phone.command("Back");
        casino.menu("Continue");

        phone.select("Best balance");
        phone.waitFor(d -> "Best balance".equals(phone.title()));
        assertTrue(phone.texts().toString(), phone.texts().toString().contains("** 5000 **"));
        phone.command("Back");

        casino.menu("Game info");
        phone.select("Game info");
        phone.waitFor(d -> Phone.texts(d).contains("About Blackjack"));
        phone.select("About Blackjack");
        phone.waitFor(d -> phone.texts().contains("Blackjack rules"));
        phone.command("Back");
        phone.waitFor(d -> phone.texts().contains("About Video poker"));
        // The first Back leaves the rules for the info list, and this one returns to the main
        // menu.
        phone.command("Back");

        casino.menu("Continue");
        phone.command("Exit");
        Phone.until("the application ends", phone::ended);
    }
}
