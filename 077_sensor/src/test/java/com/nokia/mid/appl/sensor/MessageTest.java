package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import testkit.Reach;

/** Message box: a message to a found phone is written, saved, viewed in the box and deleted. */
public class MessageTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void aMessageIsWrittenSavedViewedAndDeleted() throws Exception {
        serviceOn();
        OtherPhone.offering("Bob");
        pick("Visible");
        await("the other phone's folio", () -> rows().equals(Collections.singletonList("Bob / About me")));
        Reach.call(phone.current(), "setSelectedIndex", 0);
        command("Select");
        await("the folio view", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Message"));
        command("Message");
        await("the choice", () -> phone.current() instanceof javax.microedition.lcdui.List);
        choose("Message");
        await("the new message", () -> titled("Message") && phone.commandLabels().contains("Details"));
        command("Details");
        await("the text editor", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString("Hello Bob");
        command("Continue");
        await("the message", () -> titled("Message") && phone.commandLabels().contains("Save"));
        command("Save");
        await("the folio view again", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Block"));
        command("Stop");
        await("the search list", () -> titled("Search"));
        command("Back");
        await("the main screen", () -> titled("Sensor") && hasRow("Message box / 1 messages"));
        pick("Message box");
        await("the message box", () -> titled("Message box") && rows().equals(Collections.singletonList("Bob / ")));
        Reach.call(phone.current(), "setSelectedIndex", 0);
        command("Select");
        await("the message view", () -> titled("Message 1/1"));
        Vector<?> items = (Vector<?>) Reach.call(phone.current(), "getItems");
        assertEquals("Hello Bob", Reach.get(items.lastElement(), "text"));
        command("Delete");
        await("the question", () -> phone.commandLabels().contains("Yes"));
        command("Yes");
        await("the empty message box", () -> titled("Message box") && rows().isEmpty());
        command("Back");
        await("the main screen", () -> titled("Sensor"));
        assertTrue(rows().toString(), hasRow("Message box / 0 messages"));
    }
}
