/*
 * Buys something from each shop section in a level and checks money and the drawn club. The Status
 * screen's Money and Loan left track every step: the loan adds 1000 and owes 1500, and each
 * purchase lowers Money by its price. One sampled frame pixel shows the wall colour before any
 * stage is bought and the light colour after, tying the shop to what the canvas draws.
 */
package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** The disco game's shop (left soft key in a level): loan, item, upgrade, room, extra, status. */
public class ShopTest extends DiscoPhone {

    /**
     * The two colours the sampled frame pixel must match, compared as packed RGB ints.
     */
    static final int WALL = 0x222C67, LIGHT = 0xFFE65A;

    @Test
    public void buyingChangesMoneyAndTheClub() {
        toMenu();
        play(1);
        // The left wall, where a stage's first lights hang.
        assertEquals(WALL, frame()[18 * W + 5]);
        phone.press(Phone.SOFT1);
        phone.waitFor(d -> titled(d, "Shop"));
        assertEquals(Arrays.asList("Shop", "Rooms", "Items", "Upgrades", "Extras", "Loan", "Status"),
                phone.texts());
        int money = status("Money");
        // A range rather than an exact 2000 leaves room for money to drop while the level plays.
        assertTrue(money > 1900 && money <= 2000);
        assertEquals(0, status("Loan left"));

        shop("Loan");
        phone.waitFor(d -> titled(d, "Loan"));
        assertEquals(Arrays.asList("Loan", "Borrow 1000?"), phone.texts());
        phone.command("OK");
        alert();
        assertEquals(money + 1000, status("Money"));
        // Borrowing 1000 leaves 1500 to repay.
        assertEquals(1500, status("Loan left"));

        shop("Items");
        phone.waitFor(d -> titled(d, "Items"));
        phone.select("Stage S");
        phone.waitFor(d -> titled(d, "Stage S"));
        assertEquals(Arrays.asList("Stage S", "A bigger stage"), phone.texts());
        phone.command("OK");
        alert();
        // A bought item leaves the Items list.
        assertFalse(phone.texts().contains("Stage S"));
        phone.command("Back");
        assertEquals(money + 500, status("Money"));

        shop("Upgrades");
        buy("Lights red");
        // With the red lights bought, only the other lights and the DJs remain listed.
        assertEquals(Arrays.asList("Upgrades", "Lv2 Lights blue", "Lv3 Lights green", "Lv4 Lights gold", "DJ S",
                "Lv2 DJ M", "Lv3 DJ L"),
                phone.texts());
        phone.command("Back");
        shop("Extras");
        buy("Drinks gold");
        phone.command("Back");
        shop("Rooms");
        buy("pop night");
        assertFalse(phone.texts().contains("pop night"));
        phone.command("Back");
        // Starting from 1950, for example, 1950 + 1000 - 500 - 600 - 500 - 1000 leaves 350.
        assertEquals(money + 1000 - 500 - 600 - 500 - 1000, status("Money"));

        // Back in the club, the stage's lights hang on the wall.
        phone.command("Back");
        phone.waitFor(d -> d == game);
        // The same pixel now shows light, so the bought stage is drawn.
        assertEquals(LIGHT, frame()[18 * W + 5]);
    }
}
