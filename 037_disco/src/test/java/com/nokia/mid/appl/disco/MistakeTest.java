package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** What the disco game refuses, and how a game ends when the money runs out. */
public class MistakeTest extends DiscoPhone {

    @Test
    public void buyingWithoutEnoughMoneyIsRefused() {
        toMenu();
        play(1);
        int money = status("Money");
        shop("Items");
        // 2000 for the fourth stage, a little more than the money left: listed, but refused.
        phone.select("Lv4 Stage XL");
        assertEquals("Not enough money", alert());
        assertEquals("Items", phone.title());
        phone.command("Back");
        assertEquals(money, status("Money"));
        // With exactly its price left, the stage is sold.
        setModel("fuel", 2000 << 14);
        shop("Items");
        phone.select("Lv4 Stage XL");
        phone.waitFor(d -> titled(d, "Lv4 Stage XL"));
    }

    @Test
    public void aSecondLoanIsRefusedWhileOneRuns() {
        toMenu();
        play(1);
        shop("Loan");
        phone.command("OK");
        alert();
        int money = status("Money");
        shop("Loan");
        assertEquals("Repay the loan first", alert());
        assertEquals(money, status("Money"));
    }

    @Test
    public void aRoomNeedsDjsThenLights() {
        toMenu();
        play(1);
        shop("Loan");
        phone.command("OK");
        alert();
        shop("Rooms");
        phone.select("jazz night");
        assertEquals("Needs more DJs", alert());
        phone.command("Back");
        shop("Upgrades");
        buy("DJ S");
        phone.command("Back");
        shop("Rooms");
        phone.select("jazz night");
        assertEquals("Needs more lights", alert());
    }

    @Test
    public void runningOutOfMoneyEndsTheGame() throws Exception {
        toMenu();
        play(1);
        shop("Status");
        phone.waitFor(d -> titled(d, "Status"));
        setModel("fuel", 0);
        phone.command("Back");
        phone.command("Back");
        assertEquals("Game over", drawn("Game over", Phone.WAIT));
        // After 4 s the menu, with no game to continue, also after a restart.
        phone.waitFor(d -> titled(d, "Menu"));
        assertEquals(Arrays.asList("Menu", "New game", "High scores", "Instructions"), phone.texts());
        phone.restart();
        toMenu();
        assertEquals(Arrays.asList("Menu", "New game", "High scores", "Instructions"), phone.texts());
    }
}
