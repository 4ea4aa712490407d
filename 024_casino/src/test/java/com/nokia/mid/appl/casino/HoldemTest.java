package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Reach.call;
import static testkit.Reach.get;

import org.junit.Test;

import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.holdem.HoldemGame;

import testkit.Phone;

/**
 * Hold'em: the seat is the character chosen in the list (no opponent takes it); bet with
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

    /** Seven cards, highest first as the tables sort them, from rank and suit pairs. */
    static Card[] cards(int... rankSuit) {
        Card[] cards = new Card[rankSuit.length / 2];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new Card();
            cards[i].rank = rankSuit[2 * i];
            cards[i].suit = (short) rankSuit[2 * i + 1];
        }
        return cards;
    }

    /** The showdown's ranking: only a hand's own cards count. */
    @Test
    public void handsAreRankedByTheirOwnCards() {
        assertRanks(HoldemGame.class);
    }

    /** The ranking rules that the Hold'em and the tournament tables share. */
    static void assertRanks(Class<?> table) {
        // Kings and nines with a queen: the queen is the kicker, not a king.
        assertEquals(130912, call(table, "twoPair", (Object) cards(13, 0, 13, 1, 12, 2, 9, 3, 9, 0, 4, 1, 2, 2)));
        // A heart flush beside an ace of spades scores the hearts alone.
        assertEquals(1312090705, call(table, "flush", (Object) cards(14, 0, 13, 1, 12, 1, 9, 1, 7, 1, 5, 1, 2, 2)));
        // Nine-high straight flush in hearts with the eight of spades among them.
        assertEquals(9, call(table, "straightFlush", (Object) cards(9, 1, 8, 0, 8, 1, 7, 1, 6, 1, 5, 1, 2, 2)));
    }
}
