package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static testkit.Reach.get;

import org.junit.Test;

import testkit.Phone;

/** Draw poker: bet, mark card 1 with its key, draw (9): it is replaced; the hand is paid. */
public class PokerTest {

    static final String GAME = "poker.PokerGameController";

    static Object[] cards() {
        return (Object[]) get(((Object[]) Casino.field(GAME, "players"))[0], "cards");
    }

    @Test
    public void aHandIsBetDrawnAndPaid() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(1);
        casino.play("Draw poker");
        Object[][] before = new Object[1][];
        casino.until("the draw", () -> {
            if (Casino.number(GAME, "state") == 4 && Boolean.TRUE.equals(Casino.field(GAME, "menuActive"))
                    && Casino.number("common.Seat", "targetIndex") < 0) {
                if (Boolean.TRUE.equals(Casino.field("common.Seat", "initialized"))) {
                    before[0] = cards().clone();
                    phone.press('1');
                    phone.press('9');
                    return true;
                }
                // The first entry: bet or call, and Draw once the betting round is done.
                phone.press('1');
            }
            return false;
        });
        casino.until("the new card", () -> cards()[0] != before[0][0]);
        assertNotSame(before[0][0], cards()[0]);
        assertSame(before[0][1], cards()[1]);
        casino.until("the hand's end", () -> {
            if (Casino.number(GAME, "state") == 4 && Boolean.TRUE.equals(Casino.field(GAME, "menuActive"))
                    && Casino.number("common.Seat", "targetIndex") < 0) {
                phone.press('1');
            }
            return Casino.number(GAME, "state") == 6;
        });
        // The ante and bets left the bank of 5000; a win brings back more than was put in.
        assertNotEquals(5000, get(((Object[]) Casino.field(GAME, "players"))[0], "bank"));
    }
}
