/*
 * Walks the options list that the left soft key opens. It checks the entries in order, opens
 * Instructions and returns, toggles mute from the list, then opens Help and leaves through its
 * Exit command.
 */
package com.nokia.mid.appl.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.Test;
import testkit.Phone;

/** The options list with its instructions, mute entry and help, and Exit. */
public class MenuTest {
    @Test
    public void optionsHelpInstructionsAndExit() throws Exception {
        Vira vira = new Vira(48098);
        vira.waitDrawn("Station One");
        vira.phone.press(Phone.SOFT1);
        vira.phone.waitFor(d -> d instanceof List);
        // The order follows the options array the controller builds: mute toggle, refresh, help,
        // instructions, exit. "Visual Radio" comes ahead of those options.
        assertEquals(Arrays.asList("Visual Radio", "Mute", "Refresh", "Help", "Instructions", "Exit"), vira.phone.texts());

        vira.phone.select("Instructions");
        vira.phone.waitFor(d -> d instanceof Form && "Instructions".equals(d.getTitle()));
        assertTrue(vira.phone.texts().toString(), vira.phone.texts().contains("Radio with pages."));
        vira.phone.command("Back");
        vira.phone.waitFor(d -> d instanceof List);
        vira.phone.select("Mute");
        // The tuner is polled rather than checked once, which gives the selection time to reach
        // it.
        Phone.until("the tuner muted", () -> vira.tuner().isMuted());

        vira.phone.select("Help");
        vira.phone.waitFor(d -> d instanceof Form && "Help".equals(d.getTitle()));
        assertTrue(vira.phone.texts().toString(), vira.phone.texts().contains("Options shows the menu."));
        // The help form's one command leaves the radio.
        vira.phone.command("Exit");
        Phone.until("the end", vira.phone::ended);
        vira.stop();
    }
}
