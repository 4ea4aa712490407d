/*
 * Edits the own folio through the screens and checks both the saved file and the reopened view.
 * The name row and then the text row are each changed through Details, a TextBox and Continue.
 * Save must write both values into Folio.txt before the test leaves the view and reopens the
 * folio.
 */
package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** Own folio: Edit, the owner renamed and the text changed, Save; the folio keeps both. */
public class FolioEditTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void theOwnFolioIsRenamedAndItsTextChanged() throws Exception {
        pick("My folio");
        await("the folio view", () -> titled("My folio") && phone.commandLabels().contains("Edit"));
        command("Edit");
        // Editing is ready once Details appears with the name row focused.
        await("the edit commands", () -> phone.commandLabels().contains("Details") && "Ann".equals(focused()));
        edit("Anna");
        await("the name changed", () -> "Anna".equals(focused()) && phone.commandLabels().contains("Save"));
        // DOWN moves the focus from the name row to the text row.
        phone.press(Phone.DOWN);
        await("the text row", () -> "About me".equals(focused()));
        edit("Likes tea");
        await("the text changed", () -> "Likes tea".equals(focused()));
        command("Save");
        // The emulator's file system lives under the user's home, and the application writes the
        // own folio here.
        Path folio = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/c/Sensor/MyFolio/Folio.txt");
        // Polls because saving may finish after the command returns; read gives "" until the file
        // exists, so the check keeps waiting instead of failing.
        await("the folio saved", () -> {
            String saved = read(folio);
            return saved.contains(">Anna<") && saved.contains(">Likes tea<");
        });
        command("Back");
        await("the view", () -> phone.commandLabels().contains("Stop"));
        command("Stop");
        await("the main screen", () -> titled("Sensor"));
        pick("My folio");
        await("the folio again", () -> titled("My folio") && "Anna".equals(focused()));
        assertTrue(read(folio).contains(">Likes tea<"));
    }

    /** Details on the focused row, its text replaced, Continue. */
    void edit(String text) {
        command("Details");
        await("the text editor", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString(text);
        command("Continue");
    }

    /** The text of the folio view's focused row. */
    String focused() {
        Object row = Reach.get(phone.current(), "current");
        // Null when no row is focused, which the awaits treat as not yet matching.
        return row == null ? null : (String) Reach.get(row, "text");
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
