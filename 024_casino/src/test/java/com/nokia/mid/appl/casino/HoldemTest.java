package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertNotEquals;
import static testkit.Reach.get;

import org.junit.Test;

import testkit.Phone;

/** Job 2: Hold'em: bet with the keys until the showdown; the cash changes. */
public class HoldemTest {

    static int state() {
        return Casino.number("holdem.HoldemGame2", "state");
    }

    @Test
    public void aHandIsPlayedToTheShowdown() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(0);
        casino.play("Hold'em");
        // Each time the bet menu is open, key 1 takes its first entry (check, call or bet).
        casino.until("the showdown", () -> {
            if (state() == 4 && Boolean.TRUE.equals(Casino.field("holdem.HoldemGame2", "menuOpen"))) {
                phone.press('1');
            }
            return state() == 6;
        });
        Object[] players = (Object[]) Casino.field("holdem.HoldemGame2", "players");
        assertNotEquals(5000, get(players[0], "chips"));
    }
}
