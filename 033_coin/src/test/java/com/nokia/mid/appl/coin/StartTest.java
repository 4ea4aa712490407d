package com.nokia.mid.appl.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The splash, then the main menu with its commands. */
public class StartTest {

    @Test
    public void theSplashLeadsToTheMainMenu() throws Exception {
        Phone phone = Coin.start();
        assertTrue(Coin.is(phone.current(), "SplashCanvas"));
        Coin.toMenu(phone);
        assertEquals("Coin flipper", phone.title());
        assertEquals(Arrays.asList("Flip", "Exit", "Flip many", "History", "Statistics", "Choose coin",
                "Settings"), phone.commandLabels());
        // A pause (an incoming call) and resume keep the running app and its menu.
        phone.pause();
        phone.resume();
        phone.serially();
        assertTrue(Coin.is(phone.current(), "MainMenuCanvas"));
    }
}
