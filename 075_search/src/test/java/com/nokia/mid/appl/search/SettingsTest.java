package com.nokia.mid.appl.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.search.util.RmsHandler;

import testkit.Phone;
import testkit.Reach;

/**
 * Settings. Its two rows are custom items without commands that take the focus (they
 * traverse); Select acts on the focused one. The country is changed from Settings, the
 * idle-screen search chosen there is kept across a restart (record stores `defaultSp`,
 * `defaultSpCategory`). The country is not: with no network country code the client stores -1 at
 * every start and asks for it again, as its code does. A store whose record was replaced is read whole.
 */
public class SettingsTest {

    @Test
    public void theCountryChangesAndTheIdleScreenSearchIsKeptAcrossARestart() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.phone.command("Settings");
        app.screen("SettingsScreen");
        app.drawn("Finland");
        app.drawn("None");

        // The first row, Country, has the focus: Select opens the country form.
        app.phone.command("Select");
        app.screen("LocationSelection");
        app.country("Sweden");
        // Back on Settings once the providers for it are in: its rows show the new country.
        app.screen("SettingsScreen");
        app.drawn("Sweden");

        // DOWN moves the focus to the idle-screen search row.
        app.phone.press(Phone.DOWN);
        app.phone.command("Select");
        Displayable list = app.screen("ActiveIdleSelectionView");
        // Under the "None" entries, the providers: Local search first.
        for (int i = 0; i < 5 && (Integer) Reach.call(list, "getFocusedIndex") != 2; i++) {
            app.phone.press(Phone.DOWN);
        }
        app.phone.command("Select");
        app.phone.waitFor(d -> app.phone.texts().contains("Local search is the idle-screen search for Local"));

        app.phone.restart();
        // The country is asked again (no network country code); the idle-screen search is kept.
        app.toMainView();
        app.phone.command("Settings");
        app.screen("SettingsScreen");
        app.drawn("Finland");
        app.drawn("Local search - Local");
    }

    @Test
    public void aStoreWhoseRecordWasReplacedIsReadWhole() throws Exception {
        SearchPhone.start();
        RmsHandler rms = new RmsHandler();
        rms.addRecord("ordered", new byte[] {1}, true);
        rms.setRecord("ordered", null, new byte[] {2});
        Vector<?> records = rms.getAllRecordsOrdered("ordered");
        assertEquals(1, records.size());
        assertArrayEquals(new byte[] {2}, (byte[]) records.elementAt(0));
    }
}
