/*
 * Checks the blackjack bet against the cash. With setting 253 set to 20, a bet of 25 leaves the
 * round in state 0 and the money at 20. A bet of 10 moves the round to state 1 and takes the 10.
 */
package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;

import org.junit.Test;

import testkit.Phone;

/** A blackjack bet larger than the cash is refused; one the cash covers is dealt. */
public class BetRefusedTest {

    @Test
    public void aBetOverTheCashIsRefused() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(7);
        // Written after newPlayer and before the game starts.
        call(Casino.type("common.SettingsStore"), "putSetting", (short) 253, 20);
        casino.play("Blackjack");
        casino.until("the bet", () -> BlackjackTest.state() == 0);
        phone.press('3'); // 25
        // A check that is true at once still paints a few frames first, giving the refused bet
        // time to show.
        casino.until("a few frames", () -> true);
        assertEquals(0, BlackjackTest.state());
        assertEquals(20, BlackjackTest.money());
        phone.press('2'); // 10
        assertEquals(1, BlackjackTest.state());
        assertEquals(10, BlackjackTest.money());
    }
}
