/*
 * Plays a whole one-player game at the default Easy level from an arranged near-finished position,
 * offering the cube once. It then checks the messages shown, the winner and the statistics. It
 * also checks that no white checker was lost and that the finished game is no longer offered to
 * continue.
 */
package com.nokia.mid.appl.bckg;

import static com.nokia.mid.appl.bckg.Bckg.BLACK;
import static com.nokia.mid.appl.bckg.Bckg.BLACK_OFF;
import static com.nokia.mid.appl.bckg.Bckg.WHITE;
import static com.nokia.mid.appl.bckg.Bckg.WHITE_OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Reach;

public class OnePlayerGameTest {

    @Test
    public void aGameAgainstThePhoneEndsWithAWinnerAndTheStatistics() throws Exception {
        Bckg b = new Bckg();
        b.mainMenu();
        b.choose("One player");
        // With no saved game the One player list has only New game; Continue appears once a game
        // is saved.
        assertEquals(Arrays.asList("One player", "New game"), b.phone.texts());
        b.choose("New game");
        String starts = b.importantMessage();
        // Black (the player) has three checkers left at home, white (the phone, Easy) three far out;
        // every roll from here on is 2 and 1.
        b.arrange(new int[][] { { 0, 1, BLACK }, { 1, 1, BLACK }, { 2, 1, BLACK }, { BLACK_OFF, 12, BLACK },
                { 12, 1, WHITE }, { 13, 1, WHITE }, { 14, 1, WHITE }, { WHITE_OFF, 12, WHITE } },
                starts.equals("Black starts") ? BLACK : WHITE);
        List<String> shown = new ArrayList<>();
        // true makes this side offer the cube once when asked; the phone's acceptance doubles the
        // win to 2 points.
        b.playUntil(() -> b.on(Form.class, "Statistics"), true, shown);
        // importantMessage reads the starting message without dismissing it, so playUntil records
        // it first.
        assertEquals(starts, shown.get(0));
        assertTrue(shown.toString(), shown.contains("Double accepted"));
        assertEquals("Black has won", shown.get(shown.size() - 1));
        String statistics = b.phone.texts().get(1);
        assertTrue(statistics, statistics.contains("Points: 2\nMoves: ") && statistics.endsWith("Level: Easy"));
        // The phone moved its checkers 3 pips a turn (2 and 1), none lost.
        byte[][] position = b.position();
        // White's checkers are those borne off plus those on points 0 to 23 that white owns; 15
        // means none went missing.
        int white = position[WHITE_OFF][0];
        for (int p = 0; p < 24; p++) {
            white += position[p][1] == WHITE ? position[p][0] : 0;
        }
        assertEquals(15, white);
        assertEquals(15, position[BLACK_OFF][0]);
        int pips = (Integer) Reach.call(b.board(), "getWhitePipCount");
        // The arranged white checkers total 33 pips. Each white turn of 2 and 1 removes 3, so two
        // turns leave 27 and any count must be below 33 and differ from it by a multiple of 3.
        assertTrue("white pips " + pips, pips < 33 && (33 - pips) % 3 == 0);
        // The finished game is no longer saved.
        b.command(Command.BACK);
        b.mainMenu();
        b.choose("One player");
        assertEquals(Arrays.asList("One player", "New game"), b.phone.texts());
    }
}
