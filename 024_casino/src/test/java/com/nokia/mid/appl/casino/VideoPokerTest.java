/*
 * Plays video poker through the phone's keys, reading the game's state, step, bet and payout
 * fields to know when to press. One test follows the credits from a paid hand down to zero. One
 * hides the game behind another screen and checks the resume prompt. One leaves mid-hand and
 * checks the cash saved.
 */
package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static testkit.Reach.call;
import static testkit.Reach.get;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

/**
 * Video poker: bet one, deal, hold, draw, the paytable pays; bet max until the credits run
 * out, then back to the menus with the cash saved.
 */
public class VideoPokerTest {

    static final String GAME = "videopoker.GameState";

    static int credits() {
        return (Integer) get(Casino.field(GAME, "bet"), "credits");
    }

    @Test
    public void creditsArePaidAndRunOut() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(2);
        // Stores 3 under setting 253 before the game opens; the credit check below counts from
        // these three.
        call(Casino.type("common.SettingsStore"), "putSetting", (short) 253, 3);
        casino.play("Video poker");
        casino.until("the bet", () -> Casino.number(GAME, "state") == 2);
        // Key 7 bets one credit and 9 deals.
        phone.press('7');
        phone.press('9');
        casino.until("the five cards", () -> Casino.number("videopoker.Hand", "dealtCount") == 5
                && Casino.number(GAME, "step") == 6);
        phone.press('1');
        phone.press('9');
        casino.until("the result", () -> Casino.number(GAME, "state") == 5);
        // One credit was bet on the single hand, so a payout of 2, for example, leaves 3 - 1 + 2 =
        // 4 credits.
        assertEquals(3 - 1 + Casino.number("videopoker.ScoreDisplay", "lastPayout"), credits());

        // The key depends on the state: 5 goes on from a result, 8 bets the maximum, and 9 draws
        // once the hand is dealt at step 6; the loop stops at state 4, when the credits are gone.
        casino.until("no credits left", () -> {
            int state = Casino.number(GAME, "state");
            if (state == 5) {
                phone.press('5');
            } else if (state == 2) {
                phone.press('8');
            } else if (state == 3 && Casino.number(GAME, "step") == 6) {
                phone.press('9');
            }
            return state == 4;
        });
        assertEquals(0, credits());
        // Key 5 then leaves the empty game for the menus, and the cash saved is zero.
        phone.press('5');
        casino.menu("New player");
        assertEquals(0, Casino.cash());
    }

    /** A screen over the game (a call) leaves it waiting behind the resume prompt for a key. */
    @Test
    public void aHiddenGameWaitsForAKey() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(2);
        casino.play("Video poker");
        casino.until("the bet", () -> Casino.number(GAME, "state") == 2);
        Displayable game = phone.current();
        // Showing another screen hides the game as an incoming call would.
        phone.display().getDisplay().setCurrent(new Form("Call"));
        phone.waitFor(d -> d != game);
        phone.display().getDisplay().setCurrent(game);
        phone.waitFor(d -> d == game);
        Phone.until("the resume prompt", () -> phone.drawnTexts(240, 320).contains("TO RESUME"));
        phone.press('0');
        Phone.until("the game", () -> !phone.drawnTexts(240, 320).contains("TO RESUME"));
    }

    /** Leaving with the right soft key keeps the credits, less the bet of the hand dealt. */
    @Test
    public void leavingKeepsTheCredits() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(2);
        casino.play("Video poker");
        casino.until("the bet", () -> Casino.number(GAME, "state") == 2);
        phone.press('7');
        phone.press('9');
        casino.until("the five cards", () -> Casino.number(GAME, "step") == 6);
        // For example, 5 credits read here leave 4 as cash.
        int credits = credits();
        phone.press(Phone.SOFT2);
        casino.menu("Hold'em");
        assertEquals(credits - 1, Casino.cash());
    }
}
