/*
 * Tests of the menu, driven through the phone: its rows and commands, Continue appearing once a
 * game runs and surviving a restart, Continue resuming a level at its scroll position behind a
 * soft-key message, New game asking before it replaces a running game, and the text screens and
 * Exit. Game states are awaited as numbers from 100 up, in which the game's update runs each
 * frame.
 */
package com.nokia.mid.appl.vime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

/** The menu: Continue while a game runs, New game's question, Instructions, About, Exit. */
public class MenuTest extends VimePhone {

    @Test
    public void theMenuListsContinueOnlyWhileAGameRuns() {
        // No navigation comes first: the test reads the screen the phone starts on.
        assertEquals(Arrays.asList("Virtual Me", "New game", "Instructions", "About"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
        newGame();
        // The right soft key leaves the wheel for the menu, which now offers to go on.
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Virtual Me", "Continue", "New game", "Instructions", "About"), phone.texts());
        // The running game is kept across a restart.
        phone.restart();
        phone.waitFor(List.class);
        // Index 0 is the list's title, so Continue sits first among the rows.
        assertEquals("Continue", phone.texts().get(1));
        phone.select("Continue");
        waitState(105);
    }

    @Test
    public void continueGoesOnWithTheLevelWhereItWasLeft() {
        newGame();
        playLevel();
        Phone.until("the tiles move", () -> getInt("PlayLevel", "scrollX") > 200);
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        // This is read once the menu is up and the level no longer moves, so it is the point
        // Continue must resume from.
        int left = getInt("PlayLevel", "scrollX");
        phone.select("Continue");
        waitState(101);
        // The level stands where it was left under the soft keys' labels, until the left one.
        Phone.until("the message", () -> phone.drawnTexts(W, H).contains("Play"));
        assertTrue(phone.drawnTexts(W, H).contains("Menu"));
        assertEquals(left, getInt("PlayLevel", "scrollX"));
        // While the message shows, each frame only repaints instead of running the update, so
        // scrollX holds still over the 500 ms.
        Phone.sleep(500);
        assertEquals(left, getInt("PlayLevel", "scrollX"));
        phone.press(Phone.SOFT1);
        Phone.until("the tiles move on", () -> getInt("PlayLevel", "scrollX") > left);
        assertTrue(!phone.drawnTexts(W, H).contains("Play"));
    }

    @Test
    public void newGameAsksFirstWhileAGameRuns() {
        newGame();
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        phone.select("New game");
        phone.waitFor(Form.class);
        assertEquals(Arrays.asList("Virtual Me", "Start a new game?"), phone.texts());
        // Back keeps the running game, which is why Continue is still offered afterwards.
        assertEquals(Arrays.asList("Yes", "Back"), phone.commandLabels());
        phone.command("Back");
        phone.waitFor(List.class);
        assertEquals("Continue", phone.texts().get(1));
        phone.select("New game");
        phone.waitFor(Form.class);
        phone.command("Yes");
        waitState(105);
    }

    @Test
    public void instructionsAboutAndExit() {
        phone.select("Instructions");
        phone.waitFor(Form.class);
        assertEquals("Instructions", phone.title());
        // The title comes first, then the form's items in order: the help text, then the key
        // labels.
        assertEquals("Hit each tile's key at the marker.", phone.texts().get(1));
        assertTrue(phone.texts().get(2), phone.texts().get(2).startsWith("Keys: "));
        phone.command("Back");
        phone.waitFor(List.class);
        phone.select("About");
        phone.waitFor(Form.class);
        assertEquals(Arrays.asList("Virtual Me", "Virtual Me 1.0"), phone.texts());
        phone.command("Back");
        phone.waitFor(List.class);
        phone.command("Exit");
        Phone.until("the end", phone::ended);
    }
}
