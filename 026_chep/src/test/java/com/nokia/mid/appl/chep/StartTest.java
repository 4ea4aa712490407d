package com.nokia.mid.appl.chep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The start: the splash, then the main menu (the first start in its JVM). */
public class StartTest extends ChessPuzzlePhone {

    @Test
    public void theSplashLeadsToTheMainMenu() {
        phone.waitFor(Phone::isCanvas);
        assertTrue(phone.drawnTexts(W, H).contains("Chess puzzles"));
        phone.press('1');
        assertEquals(Arrays.asList("Chess puzzles", "Start", "Level", "Side", "Mode", "Ranking", "Help"), menu());
    }
}
