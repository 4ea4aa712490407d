/*
 * Plays one turn against the computer, restarts the phone, and checks that the saved game comes
 * back with the same board and dice. It then reads that game's statistics from the game canvas and
 * from the menu, closes the game, opens the key instructions and exits. Each step waits for the
 * screen it expects before reading it. The helpers board and statistics take a snapshot of the
 * model's checkers and read the statistics text.
 */
package com.nokia.mid.appl.bkg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Saved games (kept every turn) across a restart, their statistics and closing; instructions; exit. */
public class SavedGameTest {

    /**
     * Main menu entries when no game is saved; checked at the start and again after the game is
     * closed.
     */
    private static final java.util.List<String> MENU = Arrays.asList("Backgammon", "Invite", "Instructions");

    /**
     * Copies every row of checkerPositions, so the snapshot keeps its values whatever later
     * happens to the model's own rows.
     */
    private static byte[][] board(Backgammon b) {
        byte[][] slots = (byte[][]) Reach.get(b.model(), "checkerPositions");
        byte[][] copy = new byte[slots.length][];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = slots[i].clone();
        }
        return copy;
    }

    /**
     * Index 1 is the first entry after the title, as texts() lists the title first.
     */
    private static String statistics(Backgammon b) {
        b.phone.waitFor(d -> "Statistics".equals(b.phone.title()));
        return b.phone.texts().get(1);
    }

    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        Backgammon b = new Backgammon();
        b.mainMenu();
        assertEquals(MENU, b.phone.texts());
        b.phone.select("Invite");
        b.phone.waitFor(d -> "Opponent".equals(b.phone.title()));
        // A null board keeps the start position; black rolls 3 and 1, then the computer rolls 6
        // and 5.
        b.arrange(null, 3, 1, 6, 5);
        b.phone.select("Computer");
        b.phone.waitFor(d -> "Level".equals(b.phone.title()));
        b.phone.select("Beginner");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        // Popup 1 is the colour choice and popup 2 says who starts; the hot-seat game shows only
        // popup 2.
        b.dismiss(1);
        b.dismiss(2);
        b.move(7, 4);
        b.move(5, 4);
        // State 5 with player type 2 means the computer has played its 6 and 5 and black is to
        // move again.
        Phone.until("computer's turn over", () -> b.state() == 5 && b.playerType() == 2);
        byte[][] board = board(b);
        // Cloned so the snapshot does not share the array the model returns.
        byte[] dice = ((byte[]) Reach.call(b.model(), "getCurrentRoll")).clone();

        // After the restart the menu also offers Continue, Statistics and Close, because a game is
        // saved.
        b.phone.restart();
        b.mainMenu();
        assertEquals(Arrays.asList("Backgammon", "Continue", "Statistics", "Close", "Invite", "Instructions"),
                b.phone.texts());
        b.phone.select("Continue");
        List games = (List) b.phone.waitFor(d -> "Continue".equals(b.phone.title()));
        assertEquals(Arrays.asList("Continue", "Computer"), b.phone.texts());
        assertNotNull(games.getImage(0));
        b.phone.select("Computer");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        // The restored game is compared only once it reaches the player's turn (state 5).
        Phone.until("player's turn", () -> b.state() == 5);
        assertArrayEquals(board, board(b));
        assertArrayEquals(dice, (byte[]) Reach.call(b.model(), "getCurrentRoll"));

        // The left soft key shows the statistics of the game, Back returns to it.
        b.phone.press(Phone.SOFT1);
        String text = statistics(b);
        // Worked numbers: black moved 7 to 4 and 5 to 4 (3 + 1 = 4 pips), white used 6 + 5 = 11
        // pips, each from 167.
        assertTrue(text, text.contains("Moves 2\nBlack pips " + (167 - 4) + "\nWhite pips " + (167 - 11)));
        assertTrue(text, text.endsWith("Level: Beginner"));
        b.phone.command("Back");
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
        // The right soft key leaves to the menu; the game stays saved.
        b.phone.press(Phone.SOFT2);
        b.mainMenu();
        b.phone.select("Statistics");
        // Here Statistics is a List of saved games, told apart from the statistics text screen by
        // its type.
        b.phone.waitFor(d -> "Statistics".equals(b.phone.title()) && d instanceof List);
        b.phone.select("Computer");
        assertTrue(statistics(b).contains("Moves 2"));
        b.phone.command("Back");
        b.mainMenu();

        // Closing the only saved game brings the menu back to MENU.
        b.phone.select("Close");
        b.phone.waitFor(d -> "Close".equals(b.phone.title()));
        b.phone.select("Computer");
        Alert closed = (Alert) b.phone.waitFor(d -> d instanceof Alert);
        assertEquals("Game with Computer closed", closed.getString());
        b.mainMenu();
        assertEquals(MENU, b.phone.texts());

        b.phone.select("Instructions");
        b.phone.waitFor(d -> "Instructions".equals(b.phone.title()));
        assertEquals(Arrays.asList("Instructions", "Rules", "Keys", "Saved games", "Remote game"),
                b.phone.texts());
        b.phone.select("Keys");
        b.phone.waitFor(d -> "Keys".equals(b.phone.title()));
        assertTrue(b.phone.texts().get(1).startsWith("4 and 6 move the cursor, 5 picks up and drops a checker, "
                + "0 shows the dice. left soft key: statistics, middle soft key: chat"));
        b.phone.command("Back");
        b.phone.waitFor(d -> "Instructions".equals(b.phone.title()));
        b.phone.command("Back");
        b.mainMenu();
        // Exit ends the MIDlet; the test polls until the phone reports it has ended.
        b.phone.command("Exit");
        Phone.until("ended", b.phone::ended);
    }
}
