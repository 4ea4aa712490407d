package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import testkit.Phone;

/** A jump of the sky diver, driven from its start through the phone. */
public class SkyDiverGameTest extends SkyPhone {

    @Before
    public void newGame() throws Exception {
        start(null);
        toList();
        phone.select("New game");
        phone.waitFor(Phone::isCanvas);
        toFreefall();
    }

    @Test
    public void theDiverFallsSteersAndLandsUnderTheCanopy() {
        int high = get("altitude");
        Phone.sleep(300);
        assertTrue(get("altitude") < high);
        // Up leans the diver forward (another frame of him), Left turns him (the ground turns).
        int[] before = phone.render(W, H);
        phone.hold(Phone.UP, 250);
        assertTrue(get("steer") > 0);
        int heading = get("heading");
        phone.hold(Phone.LEFT, 250);
        assertNotEquals(heading, get("heading"));
        assertTrue(!Arrays.equals(before, phone.render(W, H)));

        landUnderTheCanopy();
        int score = get("score");
        assertTrue(score > 0);
        assertEquals(get("roundScore"), score);
        String verdict = score >= 400 ? "Well done" : "Life lost";
        assertEquals(Arrays.asList(verdict, String.valueOf(score)), drawn());
        assertEquals(score >= 400 ? 3 : 2, get("lives"));
    }

    @Test
    public void aFallWithoutTheChuteCrashes() {
        fallFrom(20);
        waitState(12);
        // The crash: a crater under a cloud of dust.
        int[] rgb = phone.render(W, H);
        assertEquals(0x000000, rgb[5 * W + 20]);
        assertEquals(0x33AA33, rgb[60 * W + 20]);
        toRoundEnd();
        assertEquals(Arrays.asList("Poor", "0"), drawn());
        assertEquals(2, get("lives"));
        // A key starts the next round at the same level.
        phone.press('5');
        waitState(0);
        assertEquals(1, get("level"));
    }
}
