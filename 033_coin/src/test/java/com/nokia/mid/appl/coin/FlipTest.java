package com.nokia.mid.appl.coin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

/** One flip spins the coin, lands it on a side and counts that side. */
public class FlipTest {

    /** The red of the coin's middle: the front has a black dot there, the back shows the gold. */
    private static int middleRed(Phone phone) {
        int w = phone.current().getWidth(), h = phone.current().getHeight();
        return phone.render(w, h)[h / 2 * w + w / 2] >> 16;
    }

    @Test
    public void aFlipLandsOnASideAndCountsIt() throws Exception {
        Phone phone = Coin.start();
        Coin.toMenu(phone);
        assertEquals(0, Coin.state("getTotal", (Object) null));
        phone.command("Flip");
        phone.waitFor(d -> Phone.commands(d).size() == 1);
        assertEquals(Arrays.asList("Stop"), phone.commandLabels());
        Coin.toMenu(phone);
        int red = middleRed(phone);
        boolean front = red < 0x40;
        assertEquals(front, red < 0x80);
        assertEquals(1, Coin.state("getTotal", (Object) null));
        assertEquals(front ? 1 : 0, Coin.state("getSideA", (Object) null));
        assertEquals(front ? 0 : 1, Coin.state("getSideB", (Object) null));
        assertEquals(1, Coin.state("getRoundCount"));
    }
}
