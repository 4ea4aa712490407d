package com.nokia.mid.appl.vime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Phone;

/** The makeover screen: the parts' variants and colours change the figure. */
public class MakeoverTest extends VimePhone {

    @Test
    public void variantsAndColoursChangeTheFigure() {
        newGame();
        choose(4);
        waitState(103);
        // The first part (the face): RIGHT draws its next variant.
        int face = count(0x00FF00);
        phone.press(Phone.RIGHT);
        Phone.until("the next face", () -> count(0x00FF00) != face);
        assertEquals(1, ((short[]) get("MakeoverScreen", "frameIndex"))[0]);
        // DOWN moves to the next part, the skin colour the legs are drawn in (colour 0 first).
        phone.press(Phone.DOWN);
        Phone.until("the next part", () -> getInt("MakeoverScreen", "selected") == 1);
        assertEquals(0, count(0xC08040));
        phone.press(Phone.RIGHT);
        Phone.until("the legs in colour 1", () -> count(0xC08040) > 50);
        // LEFT twice: back to colour 0, then round to the last colour open (3 of the 8: the
        // shirt's red).
        int red = count(0xCC3333);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        Phone.until("the legs in colour 3", () -> count(0xCC3333) > red + 50);
        assertEquals(0, count(0xC08040));
        assertEquals(3, ((short[]) get("MakeoverScreen", "frameIndex"))[1]);
    }

    /** How many pixels of the screen have the colour. */
    int count(int colour) {
        int n = 0;
        for (int p : phone.render(W, H)) {
            n += p == colour ? 1 : 0;
        }
        return n;
    }
}
