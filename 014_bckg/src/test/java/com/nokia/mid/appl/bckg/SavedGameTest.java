/*
 * Checks that two-player games survive a restart of the phone. The first test covers the position,
 * the turn and the dice after one turn. The second covers a game saved during white's opening turn
 * whose next black roll is a double. Dice are fixed by reaching into the game's rollers: one
 * roller's random source is replaced and a roll is queued on the other, which hands out queued
 * rolls before throwing new dice.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;
import static testkit.Reach.get;
import static testkit.Reach.set;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import testkit.Phone;

public class SavedGameTest {

    @Test
    public void aHotSeatGameIsSavedEachTurnAndContinuesAfterARestart() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        b.choose("Two players");
        assertEquals(Arrays.asList("Two players", "New game"), b.phone.texts());
        b.choose("New game");
        int first = b.importantMessage().equals("Black starts") ? Bckg.BLACK : Bckg.WHITE;
        // The first player moves on the keys; then the other player's turn on the same phone.
        b.playUntil(() -> b.turn() != first && b.humanToMove(), false, new ArrayList<String>());
        // The rows are cloned as well, so the expected position shares no arrays with the board
        // that is read again after the restart.
        byte[][] position = b.position().clone();
        for (int i = 0; i < position.length; i++) {
            position[i] = position[i].clone();
        }
        String dice = dice(b);
        b.phone.restart();
        b.mainMenu();
        b.choose("Two players");
        assertEquals(Arrays.asList("Two players", "Continue", "New game"), b.phone.texts());
        b.choose("Continue");
        testkit.Phone.until("the second player's turn", b::humanToMove);
        // The other colour is to move after the restart, for example white (0) when black (1)
        // started.
        assertEquals(1 - first, b.turn());
        assertArrayEquals(position, b.position());
        assertEquals(dice, dice(b));
    }

    @Test
    public void aGameSavedInWhitesOpeningTurnContinuesWhenBlacksNextRollIsADouble() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        // A saved game first: a new game over it waits on a warning before its opening roll.
        b.choose("Two players", "New game");
        b.importantMessage();
        b.phone.press('1');
        Phone.until("a player to move", b::humanToMove);
        b.phone.press(Phone.SOFT2);
        b.mainMenu();
        b.choose("Two players", "New game");
        b.phone.waitFor(d -> "Warning".equals(b.phone.title()));
        Object[] rollers = (Object[]) get(b.game(), "rollers");
        // The opening roll is 1 for black and 2 for white; black's next roll is 2 and 2.
        set(rollers[0], "random", new Random() {
            int n;

            // nextInt alternates 0 and 1, so throwDie gives die one 1 and die two 2. Since die one
            // is not higher, getInitialRoll gives the opening roll to colour 0, white.
            public int nextInt(int bound) {
                return n++ % 2;
            }
        });
        // Black's next getRoll returns this queued double before any throw.
        call(rollers[1], "queue", b.roll(Bckg.BLACK, 2, 2));
        // OK on the warning deletes the saved game and starts the new one with the replaced random
        // source.
        b.command(Command.OK);
        assertEquals("White starts", b.importantMessage());
        b.phone.press('1');
        Phone.until("white to move", b::humanToMove);
        b.phone.restart();
        b.mainMenu();
        b.choose("Two players", "Continue");
        Phone.until("white to move", b::humanToMove);
        assertEquals(Bckg.WHITE, b.turn());
        // The restored opening roll keeps its dice, 1 and 2.
        assertEquals("1,2", dice(b));
        b.playUntil(() -> b.turn() == Bckg.BLACK && b.humanToMove(), false, new ArrayList<String>());
        // After white's saved turn is played, black receives the queued double.
        assertEquals("2,2", dice(b));
    }

    /**
     * The dice of the roll the board holds, written as "one,two".
     */
    private static String dice(Bckg b) {
        Object roll = get(b.board(), "roll");
        return call(roll, "getDieOneValue") + "," + call(roll, "getDieTwoValue");
    }
}
