/*
 * Picks a coin on the animation canvas with LEFT and RIGHT and saves it, then opens the picker
 * again and cancels a change. Next it sets the music file, the volume gauge and the option flags
 * on the settings form. After a restart it checks that the chosen coin and each setting came back,
 * that the game state agrees with the flags, and that Exit ends the app. The values behind the
 * screens are read by reflection through Reach, and the helpers share the phone field.
 */
package com.nokia.mid.appl.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Choosing a coin and the settings, kept across restarts; Exit. */
public class SettingsTest {

    private Phone phone;

    /**
     * The command shows a confirmation alert; dismissing it must lead back to the main menu.
     */
    private void saved(String command, String message) {
        phone.command(command);
        Alert alert = (Alert) phone.waitFor(d -> d instanceof Alert);
        assertEquals(message, alert.getString());
        phone.run(Alert.DISMISS_COMMAND, alert);
        Coin.toMenu(phone);
    }

    private static int previewed(Displayable canvas) {
        // Reads the canvas's state field and asks it for the number of the coin now shown.
        return (Integer) Reach.call(Reach.get(canvas, "state"), "getNumber");
    }

    @Test
    public void theCoinAndTheSettingsAreKeptAcrossRestarts() throws Exception {
        phone = Coin.start();
        Coin.toMenu(phone);
        phone.command("Choose coin");
        Displayable canvas = phone.waitFor(d -> Coin.is(d, "CoinAnimationCanvas"));
        assertEquals(1, previewed(canvas));
        // LEFT from coin 1 wraps round to coin 4, and two RIGHTs from 4 wrap to 1 and then 2. Each
        // change is waited for, not read at once.
        phone.press(Phone.LEFT);
        Phone.until("coin 4", () -> previewed(canvas) == 4);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        Phone.until("coin 2", () -> previewed(canvas) == 2);
        saved("Select", "Coin 2 chosen");
        phone.command("Choose coin");
        phone.waitFor(d -> Coin.is(d, "CoinAnimationCanvas"));
        phone.press(Phone.RIGHT);
        Phone.until("coin 3", () -> previewed(canvas) == 3);
        // Moving to coin 3 and then cancelling must leave coin 2 chosen; the check after the
        // restart shows it.
        phone.command("Cancel");
        Coin.toMenu(phone);

        // Music is on before anything is saved, so the start sets the audio manager's player; the
        // wait shows that.
        Phone.until("background music", () -> Reach.get(Coin.manager("AudioManager"), "player") != null);
        phone.command("Settings");
        Form form = phone.waitFor(Form.class);
        // The form's title, then each item's label followed by its choices.
        assertEquals(Arrays.asList("Settings", "Animation music", "Music file 1", "Music file 2", "Volume", "Options",
                "Music", "Sounds"), phone.texts());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((Gauge) form.get(1)).setValue(3);
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] { false, true });
        // Saves music file 2 (index 1), volume 3, and Options with Music off and Sounds on.
        saved("Save", "Settings saved");

        phone.restart();
        Coin.toMenu(phone);
        // Reads the coin of the main menu's coin view: it is 2, not the cancelled 3.
        assertEquals(2, Reach.call(Reach.get(Reach.get(phone.current(), "coinView"), "coinType"), "getNumber"));
        phone.command("Settings");
        form = phone.waitFor(Form.class);
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals(3, ((Gauge) form.get(1)).getValue());
        // The flags come back as saved: Music off, Sounds on.
        assertTrue(!((ChoiceGroup) form.get(2)).isSelected(0) && ((ChoiceGroup) form.get(2)).isSelected(1));
        assertEquals(false, Coin.state("isMusicEnabled"));
        // With music off, the start plays no background music.
        assertNull(Reach.get(Coin.manager("AudioManager"), "player"));
        assertEquals(true, Coin.state("isSoundEnabled"));
        phone.command("Cancel");
        Coin.toMenu(phone);
        phone.command("Exit");
        // Waits until the phone reports that the app has ended.
        Phone.until("ended", phone::ended);
    }
}
