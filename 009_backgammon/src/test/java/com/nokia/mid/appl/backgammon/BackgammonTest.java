package com.nokia.mid.appl.backgammon;

import static com.nokia.mid.appl.backgammon.Backgammon.BLACK_BAR;
import static com.nokia.mid.appl.backgammon.Backgammon.BLACK_OFF;
import static com.nokia.mid.appl.backgammon.Backgammon.WHITE_BAR;
import static com.nokia.mid.appl.backgammon.Backgammon.WHITE_OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The backgammon jobs on one phone, from its start. */
public class BackgammonTest {

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        Backgammon b = new Backgammon();
        assertTrue(b.phone.current() instanceof Canvas);
        assertEquals("Splash screen", b.screen());
        // A key ends the splash (else it ends after 10 s).
        b.phone.press('1');
        b.phone.waitFor(d -> d instanceof javax.microedition.lcdui.List);
        assertEquals(Arrays.asList("Backgammon", "Invite", "Instructions"), b.phone.texts());
        assertEquals(Arrays.asList("Exit"), b.phone.commandLabels());
    }

    @Test
    public void soundsPlayOneAfterAnother() throws Exception {
        Backgammon b = new Backgammon();
        b.mainMenu();
        ClassLoader app = Backgammon.midlet().getClass().getClassLoader();
        Object sounds = Reach.call(app.loadClass("com.nokia.mid.appl.backgammon.SoundPlayer"), "getInstance");
        Object resources = Reach.call(app.loadClass("com.nokia.mid.appl.backgammon.Resources"), "getInstance");
        // The splash's sound, then two dice rolls (WAV): each plays to its end, the next after it.
        for (int i = 0; i < 2; i++) {
            Reach.call(resources, "playSound", System.currentTimeMillis(), (byte) 5);
        }
        Phone.until("all played", () -> ((java.util.Vector) Reach.get(sounds, "queue")).isEmpty()
                && "idle".equals(Reach.get(sounds, "state")));
    }

    /** Main menu, Invite, then the opponent type and (for the computer) the level. */
    private static void newGame(Backgammon b, String opponent, int[][] board, int... dice) {
        b.mainMenu();
        b.phone.select("Invite");
        b.phone.waitFor(d -> "Opponent".equals(b.phone.title()));
        assertEquals(Arrays.asList("Opponent", "Remote", "Local human", "Computer"), b.phone.texts());
        b.arrange(board, dice);
        b.phone.select(opponent);
        if ("Computer".equals(opponent)) {
            b.phone.waitFor(d -> "Level".equals(b.phone.title()));
            assertEquals(Arrays.asList("Level", "Beginner", "Intermediate", "Expert"), b.phone.texts());
            b.phone.select("Beginner");
        }
        b.phone.waitFor(d -> d instanceof Canvas && "Game canvas".equals(b.screen()));
    }

    @Test
    public void aGameAgainstTheComputerEndsWithAWinner() throws Exception {
        Backgammon b = new Backgammon();
        // Black (the player) holds 3 checkers, 12 are off; white (the computer) a blot on 2 and one on 22.
        newGame(b, "Computer", new int[][] { { 3, 1, 1 }, { 1, 1, 1 }, { 0, 1, 1 }, { BLACK_OFF, 12, 1 },
                { 2, 1, 2 }, { 22, 1, 2 }, { WHITE_OFF, 13, 2 } }, 2, 1, 6, 5, 3, 1);
        b.dismiss(1);
        b.dismiss(2);
        // Black starts with 2 and 1: hits the blot on 2, then bears a checker off from 1.
        b.move(3, 2);
        assertEquals(1, b.count(WHITE_BAR));
        assertEquals(1, b.owner(2));
        b.move(1, BLACK_OFF);
        assertEquals(13, b.count(BLACK_OFF));
        // The computer (6 and 5) has to enter its checker from the bar first.
        Phone.until("computer's turn over", () -> b.state() == 5 && b.playerType() == 2);
        assertEquals(0, b.count(WHITE_BAR));
        int white = 0;
        for (int p = 0; p < 24; p++) {
            white += b.owner(p) == 2 ? b.count(p) : 0;
        }
        assertEquals(2, white);
        // Black bears off its last two checkers with 3 and 1 and wins.
        b.move(2, BLACK_OFF);
        b.move(0, BLACK_OFF);
        Phone.until("winner", () -> b.popup() == 6);
        assertEquals(15, b.count(BLACK_OFF));
    }

    @Test
    public void theComputerHitsABlotInItsFirstQuarter() throws Exception {
        Backgammon b = new Backgammon();
        // White (the computer) holds 0 and 1 and starts with 2 and 5; black's blot on 6 is in reach of the 5.
        newGame(b, "Computer", new int[][] { { 6, 1, 1 }, { BLACK_OFF, 14, 1 }, { 0, 2, 2 }, { 1, 2, 2 },
                { WHITE_OFF, 11, 2 } }, 2, 5, 3, 1);
        b.dismiss(1);
        b.dismiss(2);
        Phone.until("computer's turn over", () -> b.state() == 5 && b.playerType() == 2);
        assertEquals(1, b.count(BLACK_BAR));
        assertEquals(2, b.owner(6));
    }

    @Test
    public void aHotSeatGameLetsBothPlayersMoveOnOnePhone() throws Exception {
        Backgammon b = new Backgammon();
        newGame(b, "Local human", new int[][] { { 4, 1, 1 }, { BLACK_OFF, 14, 1 }, { 21, 1, 2 },
                { WHITE_OFF, 14, 2 } }, 2, 1, 4, 3);
        // Two players on one phone: no colour popup, only who starts.
        b.dismiss(2);
        b.move(4, 2);
        b.move(2, 1);
        // White's turn, on the same keys.
        Phone.until("white's turn",
                () -> b.state() == 5 && b.owner(b.cursor("getSelectedPoint")) == 2);
        assertEquals(2, b.playerType());
        b.move(21, WHITE_OFF);
        Phone.until("winner", () -> b.popup() == 6);
        assertEquals(15, b.count(WHITE_OFF));
        // A key shows the statistics; Back ends the game, which is no longer saved.
        b.phone.press('1');
        b.phone.waitFor(d -> "Statistics".equals(b.phone.title()));
        b.phone.command("Back");
        b.mainMenu();
        assertEquals(Arrays.asList("Backgammon", "Invite", "Instructions"), b.phone.texts());
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        Backgammon b = new Backgammon();
        Backgammon.OtherPhone other = new Backgammon.OtherPhone();
        b.mainMenu();
        // A move from a phone with no game here: the "Illegal message" alert, then the menu again.
        other.send("1.0:4:77::Mallory:-1:-1:3:4:-1:-1:0,3:hi:");
        Alert alert = (Alert) b.phone.waitFor(d -> d instanceof Alert);
        assertEquals("Illegal message from Mallory", alert.getString());
        b.phone.command("OK");
        b.phone.waitFor(d -> d instanceof javax.microedition.lcdui.List);
        // Text that is no game message at all is dropped.
        other.send("hello");
        Phone.sleep(1500);
        assertEquals("Main menu", b.screen());
        // In a game the cursor offers only legal destinations; dropping on the start undoes the pick-up.
        newGame(b, "Local human", null, 6, 1, 5, 5);
        b.dismiss(2);
        Phone.until("black's turn", () -> b.state() == 5);
        // Black's first movable checker is on 5: with 6 and 1 it may go to 4 only (6 would bear off
        // before all checkers are home, 7 as well); 5 is the start itself.
        assertEquals(5, b.cursor("getSelectedPoint"));
        b.phone.press(b.pick);
        Set<Integer> ends = new TreeSet<>();
        for (int i = 0; i < 6; i++) {
            ends.add(b.cursor("getPendingPoint"));
            b.phone.press(Phone.RIGHT);
        }
        assertEquals(new TreeSet<>(Arrays.asList(4, 5)), ends);
        while (b.cursor("getPendingPoint") != 5) {
            b.phone.press(Phone.RIGHT);
        }
        assertEquals(4, b.count(5));
        b.phone.press(b.pick);
        Phone.until("put back", () -> b.state() == 5);
        assertEquals(5, b.count(5));
        assertEquals(-1, (byte) Reach.call(b.model(), "getLastBar"));
    }
}
