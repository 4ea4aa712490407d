package com.nokia.mid.appl.search;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.nokia.mid.appl.search.ui.Note;

import testkit.Phone;

/**
 * Another provider of a category; the update check, with nothing offered and with a
 * provider updated from the server's reply; a confirmation answers once a command added to it is taken off.
 */
public class ProviderTest {

    @Test
    public void anotherProviderSearchesAndAnUpdateReplacesAProvider() throws Exception {
        SearchPhone app = SearchPhone.start();
        app.toMainView();
        app.provider("News search");
        app.search("java");
        app.drawn("Java phone sales");
        app.phone.command("Back");
        app.phone.command("Back");
        app.screen("MainView");
        app.drawn("News search");
        // Nothing offered: Update checks and says so; OK goes back to the main view.
        app.phone.command("Update");
        app.phone.waitFor(d -> app.phone.texts().contains("No updates available"));
        app.phone.command("OK");
        app.screen("MainView");
        // The server offers a newer web plugin; Update asks, and Yes fetches and installs it.
        SearchServer.offeredUpdate = "1.1";
        app.phone.command("Update");
        app.phone.waitFor(d -> app.phone.texts().contains("Updates available. Update now?"));
        app.phone.command("Yes");
        Phone.until("the updated provider is listed", () -> {
            if (app.phone.current() instanceof Alert && app.phone.commandLabels().contains("OK")) {
                // The note that the update runs stays until it is dismissed (as the emulator's do).
                app.phone.command("OK");
            }
            return app.phone.drawnTexts(240, 320).contains("machine 1.1");
        });
        // This JVM (and its server, which the next test class may find on the port) can outlive the test.
        SearchServer.offeredUpdate = null;
    }

    @Test
    public void aConfirmationAnswersAfterACommandIsTakenOff() throws Exception {
        SearchPhone app = SearchPhone.start();
        Note note = new Note(null, "Update now?", null, AlertType.CONFIRMATION, null, false, false);
        Command later = new Command("Later", Command.SCREEN, 2);
        note.addCommand(later);
        note.removeCommand(later);
        app.phone.waitFor(d -> app.phone.texts().contains("No providers. Select a country."));
        app.phone.display().setCurrent(note.getAlert());
        app.phone.command("Yes");
        assertTrue(note.getConfirmed());
    }
}
