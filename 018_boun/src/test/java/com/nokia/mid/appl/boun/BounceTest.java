/*
 * Checks the screens around the game. The splash canvas comes first and gives way to a menu
 * without Continue, since no game was played. Help and About each return with Back, and Exit ends
 * the app.
 */
package com.nokia.mid.appl.boun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The splash and the menu, Help, About, Exit; no Continue without a game. */
public class BounceTest extends BouncePhone {

    @Test
    public void splashThenMenuWithoutContinue() {
        assertTrue(Phone.isCanvas(phone.current()));
        assertEquals(Arrays.asList("Bounce", "New game", "High score", "Help", "About", "Exit"),
                Phone.texts(menu()));
    }

    @Test
    public void helpAboutAndExit() {
        menu();
        phone.select("Help");
        phone.waitFor(d -> "Help".equals(d.getTitle()));
        assertTrue(phone.texts().contains("Up: jump"));
        phone.command("Back");
        menu();
        phone.select("About");
        phone.waitFor(d -> "About".equals(d.getTitle()));
        phone.command("Back");
        menu();
        phone.select("Exit");
        // Exit brings no further screen, so the wait polls phone.ended instead.
        Phone.until("the end", phone::ended);
    }
}
