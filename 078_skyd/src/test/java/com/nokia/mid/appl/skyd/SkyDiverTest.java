package com.nokia.mid.appl.skyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Phone;

/** The sky diver's jobs that play no game, driven from its start through the phone. */
public class SkyDiverTest extends SkyPhone {

    @Test
    public void theTitleAnimatesThenTheListOpens() throws Exception {
        start(null);
        phone.waitFor(Phone::isCanvas);
        int[] first = phone.render(W, H);
        Phone.sleep(500);
        int[] later = phone.render(W, H);
        // The sky scrolls behind the canopy: the picture moves.
        assertTrue(!Arrays.equals(first, later));
        // Left alone, the animation ends after about 6 s.
        phone.waitFor(List.class::isInstance);
        assertEquals(Arrays.asList("Sky Diver", "New game", "Settings", "High score", "Instructions"),
                phone.texts());
        assertEquals(Collections.singletonList("Exit"), phone.commandLabels());
    }

    @Test
    public void instructionsShowOnOneFormAndExitEnds() throws Exception {
        start(null);
        toList();
        phone.select("Instructions");
        phone.waitFor(Form.class);
        assertEquals("Instructions", phone.title());
        String all = phone.texts().get(1);
        assertTrue(all.startsWith("Jump, fall and land on the target."));
        assertTrue(all.endsWith("A soft key pauses the game."));
        assertEquals(9, all.split("\n\n").length);
        phone.command("Exit");
        phone.waitFor(List.class);
        phone.command("Exit");
        // destroyApp ends the MIDlet itself; the emulator's launcher calls destroyApp once more,
        // so no launcher follows and no MIDlet is left running.
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (MIDletBridge.getCurrentMIDlet() != null && !phone.ended()) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }

    @Test
    public void pagedInstructionsPlayTheirDemos() throws Exception {
        start(Collections.singletonMap("Instruction-Layout", "many"));
        toList();
        phone.select("Instructions");
        for (int page = 0; page < 4; page++) {
            Form form = phone.waitFor(Form.class);
            phone.command("More");
            phone.waitFor(d -> d != form);
        }
        // After page 4, the demo of freefall steering plays, with its keypad and the keys it presses.
        phone.waitFor(Phone::isCanvas);
        waitState(5);
        Phone.sleep(1500);
        int[] rgb = phone.render(W, H);
        assertEquals(0xCCCCCC, rgb[(H - 54 + 3) * W + W - 45 + 1]);
        // Its script has pressed Up: the diver leans forward.
        assertTrue(get("steer") > 0);
        // A key ends the demo: page 5.
        phone.press('5');
        phone.waitFor(Form.class);
        assertEquals("Instructions", phone.title());
        assertEquals("Lean to glide towards the target.",
                String.join(" ", phone.texts().subList(1, phone.texts().size())).replace('\n', ' ').trim());
        phone.command("Exit");
        phone.waitFor(List.class);
        assertEquals("Sky Diver", phone.title());
    }
}
