package com.nokia.mid.appl.casino;

import static org.junit.Assert.assertEquals;
import static testkit.Reach.get;

import org.junit.Test;

import testkit.Phone;

/**
 * The right soft key's quit prompt (No resumes, Yes leaves to the game list and saves the
 * cash, and another game then runs); after a restart Continue shows the saved character and cash.
 */
public class ContinueTest {

    static final String GAME = "holdem.HoldemGame2";

    @Test
    public void theSavedCharacterContinuesAfterARestart() throws Exception {
        Casino casino = new Casino();
        Phone phone = casino.phone;
        casino.newPlayer(6);
        casino.play("Hold'em");
        Object canvas = phone.current();
        casino.until("the bet menu", () -> Boolean.TRUE.equals(Casino.field(GAME, "menuOpen")));
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> "Quit game".equals(phone.title()));
        phone.command("No");
        phone.waitFor(d -> d == canvas);
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> "Quit game".equals(phone.title()));
        phone.command("Yes");
        casino.menu("Hold'em");
        Object[] players = (Object[]) Casino.field(GAME, "players");
        int chips = (Integer) get(players[0], "chips");
        assertEquals(chips, Casino.cash());
        // Another game started after leaving with the bet menu open gets its own menu.
        casino.play("Tournament");
        casino.until("the tournament's bet menu", () -> Casino.field("tournament.Tournament", "choices") != null);

        phone.restart();
        casino.menu("Continue");
        phone.select("Continue");
        phone.waitFor(Phone::isCanvas);
        // The table screen (phase 3) of the saved character: Gus (index 6, stored as 13), the cash.
        assertEquals(3, get(phone.current(), "phase"));
        assertEquals(13, testkit.Reach.call(Casino.type("common.SettingsStore"), "getSetting", (short) 254));
        assertEquals(chips, Casino.cash());
        phone.press(Phone.FIRE);
        casino.menu("Hold'em");
    }
}
