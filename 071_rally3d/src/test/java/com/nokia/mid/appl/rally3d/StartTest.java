/*
 * Starts the game, waits for the main menu and checks that the SOFT2 key pressed there ends the
 * game.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Phone;

public class StartTest {

    @Test
    public void titleThenMainMenuAndExit() throws Exception {
        Rally rally = new Rally();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.key(Phone.SOFT2);
        Phone.until("the game ends", rally.phone::ended);
        assertTrue(rally.phone.ended());
    }
}
