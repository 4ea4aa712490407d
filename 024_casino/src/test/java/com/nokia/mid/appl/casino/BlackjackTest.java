package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static testkit.Reach.get;

import org.junit.Test;

import testkit.Phone;

/** Job 6: blackjack: bet, stand, the dealer plays, the round is settled; 2 leaves to the game list. */
public class BlackjackTest {

    static int state() {
        Object round = Casino.field("blackjack.BlackjackTable", "round");
        return round == null ? -1 : (Integer) get(round, "state");
    }

    static int money() {
        return (Integer) get(Casino.field("blackjack.BlackjackTable", "playerArea"), "money");
    }

    @Test
    public void aRoundIsSettled() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(4);
        casino.play("Blackjack");
        casino.until("the bet", () -> state() == 0);
        assertEquals(5000, money());
        phone.press('1');
        casino.until("the round's end", () -> {
            int state = state();
            if (state == 11 || state == 2) {
                phone.press('2'); // no insurance; stand
            }
            return (state & 0x400) == 0x400;
        });
        // A bet of 5: bust or lose, push, win, or blackjack (paid 3 to 2... here twice the stake).
        int[] codes = { 1029, 1032, 1033, 1030, 1031, 1034 };
        int[] change = { -5, -5, 0, 5, 5, 10 };
        int state = state();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == state) {
                assertEquals(5000 + change[i], money());
                assertEquals(5000 + change[i], Casino.cash());
            }
        }
        phone.press('2');
        casino.menu("Hold'em");
    }
}
