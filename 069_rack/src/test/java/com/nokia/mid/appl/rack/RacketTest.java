package com.nokia.mid.appl.rack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import testkit.Phone;

/**
 * The racket game's jobs that start no game, driven from its start through the phone: no game is
 * saved, so the list never offers Continue.
 */
public class RacketTest extends RacketPhone {

    @Test
    public void aKeySkipsTheSplashToTheGameList() {
        Object splash = phone.waitFor(d -> is(d, "SplashRacket"));
        phone.press('5');
        phone.waitFor(List.class::isInstance);
        // Left alone, the splash shows its frames 0 to 7 (1.6 s) before it ends.
        assertTrue((int) testkit.Reach.get(splash, "frame") < 7);
        assertEquals(Arrays.asList("Racket", "New game", "Instructions"), phone.texts());
    }

    @Test
    public void instructionsShowFourPagesEachWithItsDemo() {
        toList();
        phone.select("Instructions");
        for (int page = 1; page <= 4; page++) {
            Form form = phone.waitFor(Form.class);
            assertEquals(Arrays.asList("Instructions", "Help page " + page), phone.texts());
            // The first command ("more") plays the page's demo.
            phone.run(Phone.commands(form).get(0), form);
            phone.waitFor(d -> is(d, "RacketGame"));
            if (page == 3) {
                // Its keypad shows (black pixels left of the net).
                int[] rgb = phone.render(W, H);
                int black = 0;
                for (int y = 22; y < 45; y++) {
                    for (int x = 25; x < 46; x++) {
                        black += (rgb[y * W + x] & 0xC0C0C0) == 0 ? 1 : 0;
                    }
                }
                assertTrue(black > 40);
            }
            if (page == 2) {
                // This demo ends by itself.
                phone.waitFor(d -> d != null && d != form && d instanceof Form);
            } else {
                // A key ends a demo.
                phone.press('5');
            }
        }
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Racket", "New game", "Instructions"), phone.texts());
    }

    @Test
    public void aDemoRunningWhenTheApplicationEndsIsNotSaved() {
        toList();
        phone.select("Instructions");
        Form form = phone.waitFor(Form.class);
        phone.run(Phone.commands(form).get(0), form);
        phone.waitFor(d -> is(d, "RacketGame"));
        phone.restart();
        toList();
        assertEquals(Arrays.asList("Racket", "New game", "Instructions"), phone.texts());
    }

    @Test
    public void exitEndsTheApplication() {
        toList();
        phone.command("");
        assertTrue(phone.ended());
    }

    @Test
    public void continueIsOfferedOnlyForASavedGameAndThePickerGoesBack() {
        toList();
        assertFalse(phone.texts().contains("Continue"));
        phone.select("New game");
        phone.waitFor(d -> is(d, "LevelGame"));
        phone.press(Phone.SOFT2);
        phone.waitFor(List.class);
        assertEquals(Arrays.asList("Racket", "New game", "Instructions"), phone.texts());

        // A page's back command returns to the list, without a save.
        phone.select("Instructions");
        Form form = phone.waitFor(Form.class);
        Command back = Phone.commands(form).get(1);
        phone.run(back, form);
        phone.waitFor(List.class);
        assertFalse(phone.texts().contains("Continue"));
    }
}
