/*
 * Starts the phone and checks that the splash screen comes first, then that the main menu lists
 * its four entries under the Backgammon title and offers only the Exit command.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashLeadsToTheMainMenu() throws Exception {
        Bckg b = new Bckg();
        assertTrue(Bckg.is(b.phone.current(), "SplashScreen"));
        b.mainMenu();
        assertEquals(Arrays.asList("Backgammon", "One player", "Two players", "Settings", "Instructions"),
                b.phone.texts());
        assertEquals(Arrays.asList("Exit"), b.phone.commandLabels());
    }
}
