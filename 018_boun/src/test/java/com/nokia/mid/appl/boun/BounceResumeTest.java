/*
 * Checks two ways back into a game. SOFT1 during play opens the menu with Continue second, and
 * Continue resumes with the same ball position and score. After a level is finished and the phone
 * restarted, Continue starts the level reached, with the score back at 0.
 */
package com.nokia.mid.appl.boun;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/** A paused game continues where it was; after a restart Continue starts the level reached. */
public class BounceResumeTest extends BouncePhone {

    @Test
    public void pausedGameContinues() {
        newGame();
        holdUntil("the hoop", () -> gameIs("score", 100), Phone.RIGHT);
        // Waiting for speedX 0 makes ballX a still value to compare after the pause.
        Phone.until("the ball at rest", () -> game("speedX") == 0);
        int x = game("ballX");
        phone.press(Phone.SOFT1);
        assertEquals("Continue", Phone.texts(menu()).get(1));
        phone.select("Continue");
        phone.waitFor(Phone::isCanvas);
        assertEquals(x, game("ballX"));
        assertEquals(100, game("score"));
    }

    @Test
    public void levelReachedContinuesAfterRestart() {
        newGame();
        holdUntil("the hoop", () -> gameIs("score", 100), Phone.RIGHT);
        holdUntil("the exit", () -> phone.current() instanceof Form, Phone.RIGHT, Phone.UP);
        phone.restart();
        assertEquals("Continue", Phone.texts(menu()).get(1));
        phone.select("Continue");
        phone.waitFor(Phone::isCanvas);
        assertEquals(2, game("levelNumber"));
        // Only the level survives the restart, not the 100 scored on level 1.
        assertEquals(0, game("score"));
    }
}
