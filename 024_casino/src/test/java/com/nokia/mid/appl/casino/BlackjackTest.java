package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static testkit.Reach.get;

import java.util.Vector;

import org.junit.Test;

import testkit.Phone;

/**
 * Blackjack: bet, stand, the dealer plays, the round is settled; 1 deals a new round, where
 * a pair of aces against the dealer's ace offers insurance, split and double; 2 leaves to the game
 * list.
 */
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

        // A new round from a stacked shoe: only aces are left (a pair, the dealer shows an ace).
        phone.press('1');
        casino.until("the next bet", () -> state() == 0);
        shoeWithout(rank -> rank != 0);
        phone.press('2'); // 10
        casino.until("the insurance offer", () -> state() == 11);
        int money = money();
        shoeWithout(rank -> rank == 0 || rank > 4); // then 2 to 5 only: no hand can bust
        phone.press('1'); // insure: half the bet
        assertEquals(money - 5, money());
        casino.until("the turn", () -> state() == 2);
        phone.press('3'); // Hit, Stand, Split, Double: split takes the bet again
        assertEquals(money - 15, money());
        Object split = get(get(Casino.field("blackjack.BlackjackTable", "round"), "splitHand"), "cards");
        casino.until("the split hand's turn", () -> state() == 7);
        phone.press('1'); // hit the split hand
        casino.until("its third card", () -> state() == 7 && ((Vector<?>) split).size() == 3);
        phone.press('2'); // stand
        casino.until("the first hand's turn", () -> state() == 2);
        phone.press('3'); // Hit, Stand, Double: double takes the bet again, one card more
        assertEquals(money - 25, money());
        casino.until("the split hand's result", () -> (state() & 0x800) == 0x800);
        phone.press('1');
        casino.until("the round's end", () -> (state() & 0x400) == 0x400);
        assertEquals(Casino.cash(), money());
        phone.press('2');
        casino.menu("Hold'em");
    }

    /**
     * After a split each hand is settled on its own stake of 10, and a busted hand loses whatever
     * the dealer draws. 8-8 against the dealer's 8-8, then tens: the split hand hits to 28 and the
     * first stands on 18, then the other way round, and the dealer busts on 26. A-A against A-A,
     * then tens (two naturals) and fives (the dealer stands on 17): the split natural wins ×2, the
     * first ×3.
     */
    @Test
    public void splitHandsAreSettledOnTheirOwn() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(4);
        casino.play("Blackjack");
        int[] pair = { 7, 7, 0 }; // the rank dealt: 8, 8, ace
        String[] keys = { "12", "21", "22" }; // the split hand's, then the first's: 1 hit, 2 stand
        int[] change = { 0, 0, 30 };
        for (int round = 0; round < 3; round++) {
            int r = round;
            casino.until("the bet", () -> state() == 0);
            int money = money();
            shoeWithout(rank -> rank != pair[r]);
            phone.press('2'); // 10
            casino.until("the turn", () -> {
                if (state() == 11) {
                    phone.press('2'); // no insurance
                }
                return state() == 2;
            });
            shoeWithout(rank -> rank < 9);
            phone.press('3'); // split
            casino.until("the split hand's turn", () -> state() == 7);
            phone.press(keys[r].charAt(0));
            casino.until("the first hand's turn", () -> state() == 2);
            if (r == 2) {
                shoeWithout(rank -> rank != 4);
            }
            phone.press(keys[r].charAt(1));
            casino.until("the split hand's result", () -> (state() & 0x800) == 0x800);
            phone.press('1');
            casino.until("the round's end", () -> (state() & 0x400) == 0x400);
            assertEquals(money + change[r], money());
            assertEquals(money + change[r], Casino.cash());
            phone.press('1');
        }
    }

    /** Marks as dealt every card whose rank (0 ace … 12 king) the check names. */
    static void shoeWithout(java.util.function.IntPredicate dealt) {
        @SuppressWarnings("unchecked")
        Vector<Object> used = (Vector<Object>) Casino.field("common.Card", "usedCards");
        used.clear();
        for (int i = 0; i < 52; i++) {
            if (dealt.test(i % 13)) {
                used.addElement("" + i);
            }
        }
    }
}
