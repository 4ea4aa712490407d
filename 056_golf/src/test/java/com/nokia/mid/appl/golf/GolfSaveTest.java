/*
 * Checks that a game paused after one swing survives a phone restart: Continue from the main menu
 * must bring back the same map distance as at the pause.
 */
package com.nokia.mid.appl.golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pausing saves the game in record store gamestate; Continue resumes it, also after a restart. */
public class GolfSaveTest extends GolfPhone {

    @Test
    public void pauseSavesTheGameAndContinueResumesItAfterARestart() throws Exception {
        newGame("Whole game");
        assertTrue(ready());
        int tee = mapDistance();
        swing(180, 155);
        assertTrue(ready());
        int ball = mapDistance();
        // The swing has to change the distance, or the final comparison would also pass on a
        // fresh, unsaved game.
        assertNotEquals(tee, ball);
        pause();

        phone.restart();
        toMenu();
        phone.select("Continue");
        play();
        assertTrue(ready());
        assertEquals(ball, mapDistance());
    }
}
