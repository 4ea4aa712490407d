/*
 * Walks the Options menu: each option item toggles, and its label shows the new value. The player
 * name is set through a text box and kept when a later edit is cancelled. Back stores the options,
 * so they read back the same after a restart.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

public class OptionsTest {

    /**
     * Waits for the Options menu with these values in its item labels; the items keep one order,
     * with the player name last.
     */
    private void options(Rally rally, String sound, String vibration, String accelerate, String units) {
        rally.menu("Options", "Sound level: " + sound, "Vibration: " + vibration, "Auto-accelerate: " + accelerate,
                "Units: " + units, "Player name");
    }

    @Test
    public void optionsToggleAndTheNameIsKeptOnCancel() throws Exception {
        Rally rally = new Rally();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Options");
        options(rally, "3", "on", "on", "km/h");
        rally.choose("Sound level: 3");
        options(rally, "0", "on", "on", "km/h");
        // With the level at 0, the game's sound object reads as not visible.
        assertFalse((Boolean) Reach.get(rally.get("sound"), "visible"));
        rally.choose("Vibration: on");
        options(rally, "0", "off", "on", "km/h");
        rally.choose("Auto-accelerate: on");
        options(rally, "0", "off", "off", "km/h");
        rally.choose("Units: km/h");
        options(rally, "0", "off", "off", "mph");
        rally.choose("Player name");
        // The name is entered through a text box, and the Start command takes the typed text.
        TextBox box = rally.phone.waitFor(TextBox.class);
        box.setString("Ann");
        rally.phone.command("Start");
        Phone.until("the name kept", () -> "Ann".equals(rally.profile("playerName")));
        options(rally, "0", "off", "off", "mph");
        // An edit left with Cancel keeps the name as it was.
        rally.choose("Player name");
        rally.phone.waitFor(TextBox.class).setString("");
        rally.phone.command("Cancel");
        Phone.until("the name box closed", () -> rally.get("textBox") == null);
        // The menu runs again once the edit is done.
        options(rally, "0", "off", "off", "mph");
        rally.choose("Units: mph");
        options(rally, "0", "off", "off", "km/h");
        assertEquals("Ann", rally.profile("playerName"));
        // Back saves the options; they stay after a restart.
        rally.key(Phone.SOFT2);
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.phone.restart();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Options");
        // After the restart the values are those left before Back: units were toggled back to km/h
        // just before it.
        options(rally, "0", "off", "off", "km/h");
        assertEquals("Ann", rally.profile("playerName"));
    }
}
