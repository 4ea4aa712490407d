package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;
import static testkit.Reach.get;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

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
        assertEquals(1 - first, b.turn());
        assertArrayEquals(position, b.position());
        assertEquals(dice, dice(b));
    }

    private static String dice(Bckg b) {
        Object roll = get(b.board(), "roll");
        return call(roll, "getDieOneValue") + "," + call(roll, "getDieTwoValue");
    }
}
