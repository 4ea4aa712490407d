package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Own profile: the first folio is made from its owner's name, then an image is chosen for it. */
public class FolioTest extends SensorPhone {

    @Test
    public void aNewFolioTakesTheNameThenAnImage() throws Exception {
        // An image on the phone's memory (its photos folder).
        Path folder = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/c/Images");
        Files.copy(Paths.get("src/main/resources/1.png"), folder.resolve("photo.png"));
        pick("My folio");
        await("the question", () -> phone.commandLabels().contains("Create"));
        command("Create");
        TextBox name = phone.waitFor(TextBox.class);
        name.setString("Ann");
        command("Continue");
        await("the second question", () -> phone.commandLabels().contains("Yes"));
        command("Yes");
        await("the item choice", () -> titled("Add"));
        // No camera on this phone (no capture player): only From file is offered.
        assertEquals(Arrays.asList("Add", "From file"), phone.texts());
        choose("From file");
        await("the file browser", () -> titled("Files") && phone.texts().contains("Images"));
        choose("Images");
        await("the folder", () -> phone.texts().contains("photo.png"));
        choose("photo.png");
        await("the folio with its owner", () -> titled("My folio"));
    }
}
