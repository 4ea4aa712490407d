package com.nokia.mid.appl.vime;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

/** A dance level: tiles scroll while the figure dances, keys hit them, 70 % win a medal. */
public class PlayTest extends VimePhone {

    @Test
    public void hittingTheTilesWinsAMedalKeptAcrossRestarts() {
        newGame();
        playLevel();
        int from = getInt("PlayLevel", "scrollX");
        Phone.until("the tiles scroll", () -> getInt("PlayLevel", "scrollX") > from);
        dance(Integer.MAX_VALUE, type -> KEYS[type]);
        // Every tile hit: the top medal for the first sub-level and the next one opened, then
        // (after the figure's dance of joy) the wheel.
        assertEquals(getInt("PlayLevel", "tileCount"), getInt("PlayLevel", "score"));
        waitState(105);
        byte[] medals = (byte[]) get("PlayLevel", "medals");
        assertEquals(4, medals[0]);
        assertEquals(1, medals[1]);
        assertEquals(5, getInt("PlayLevel", "lives"));
        phone.restart();
        phone.waitFor(List.class);
        medals = (byte[]) get("PlayLevel", "medals");
        assertEquals(4, medals[0]);
        assertEquals(1, medals[1]);
    }

    @Test
    public void aLevelFailedBelowSeventyPercentGivesNoMedalAndCostsALife() {
        newGame();
        playLevel();
        // 8 tiles need 5 hits (70 %, rounded down); the fifth key is a wrong one, which marks its
        // tile missed, and the rest go by.
        assertEquals(5, getInt("PlayLevel", "passScore"));
        dance(5, type -> type == 0 ? Phone.RIGHT : KEYS[type]);
        assertEquals(4, getInt("PlayLevel", "score"));
        byte[] done = (byte[]) get("PlayLevel", "tileState");
        assertEquals(-1, done[4]);
        waitState(105);
        assertEquals(1, ((byte[]) get("PlayLevel", "medals"))[0]);
        assertEquals(0, ((byte[]) get("PlayLevel", "medals"))[1]);
        assertEquals(4, getInt("PlayLevel", "lives"));
    }
}
