package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Reach.get;

import org.junit.Test;

import testkit.Phone;

/**
 * Job 2: Hold'em: the seat is the character chosen in the list (no opponent takes it); bet with
 * the keys until the showdown; the cash changes.
 */
public class HoldemTest {

    static int state() {
        return Casino.number("holdem.HoldemGame2", "state");
    }

    @Test
    public void aHandIsPlayedToTheShowdown() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(9);
        casino.play("Hold'em");
        Object[] seated = (Object[]) Casino.field("holdem.HoldemGame2", "players");
        assertEquals((short) 16, get(seated[0], "seat"));
        for (int i = 1; i < 5; i++) {
            assertTrue(seated[i] == null || !get(seated[i], "seat").equals((short) 16));
        }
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
