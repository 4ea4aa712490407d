/*
 * Runs one long session over the Inbox and the folders. Three messages are retrieved, one is moved
 * to Saved and one deleted. Then Saved, and afterwards all folders, are emptied from the Empty
 * folders menu, and Info and Exit are checked last. Every step waits for a title, an alert text or
 * a confirmation form before the next command, because the client's worker runs apart from the
 * test.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/** Move and delete; the folder menu; empty one folder or all; Info; Exit. */
public class FoldersTest {

    private final GreenMail mail;

    public FoldersTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void messagesMoveAndGoAndFoldersEmpty() throws Exception {
        // Delivered before the client starts; the Inbox lists the newest first, so retrieval gives
        // Three, Two, One.
        EmailPhone.deliver(mail, "One", "1");
        EmailPhone.deliver(mail, "Two", "2");
        EmailPhone.deliver(mail, "Three", "3");
        MailServer.phone(mail, false, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        app.open("Retrieve");
        app.alert("3 retrieved");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Three", "Two", "One"), app.screen("Inbox"));

        // highlight only selects the entry; the Move and Delete commands then act on it.
        app.highlight("Three");
        app.command("Move");
        assertEquals(Arrays.asList("Move to", "Saved", "Sent"), app.screen("Move to"));
        app.phone.select("Saved");
        app.alert("Moved to Saved");
        app.highlight("Two");
        app.command("Delete");
        // The confirmation is found by its text, not by a title.
        app.phone.waitFor(d -> Phone.texts(d).contains("Delete?"));
        app.command("Yes");
        app.alert("Deleted");
        assertEquals(Arrays.asList("Inbox", "One"), app.screen("Inbox"));

        app.command("Back");
        app.open("Folders");
        // The folder list has the main list's title: it is told by its entries.
        app.phone.waitFor(d -> Phone.texts(d).contains("Drafts"));
        assertEquals(Arrays.asList("E-mail", "Drafts", "Saved", "Outbox", "Sent"), app.screen("E-mail"));
        app.open("Saved");
        assertEquals(Arrays.asList("Saved", "Three"), app.screen("Saved"));
        app.command("Back");

        app.screen("E-mail");
        app.command("Empty folders");
        // All folders comes first, then the five folders in this order.
        assertEquals(Arrays.asList("Empty folders", "All folders", "Inbox", "Outbox", "Sent", "Drafts", "Saved"),
                app.screen("Empty folders"));
        app.phone.select("Saved");
        app.phone.waitFor(d -> Phone.texts(d).contains("Empty Saved?"));
        app.command("Yes");
        app.alert("Saved emptied");
        app.open("Saved");
        assertEquals(Arrays.asList("Saved"), app.screen("Saved"));
        app.command("Back");
        app.screen("E-mail");
        app.command("Empty folders");
        app.screen("Empty folders");
        app.phone.select("All folders");
        app.phone.waitFor(d -> Phone.texts(d).contains("Empty all folders?"));
        app.command("Yes");
        app.alert("all folders emptied");
        app.screen("E-mail");
        // Inbox is an entry of the main list, not of the folder list that shares the E-mail title,
        // so Back leads there first.
        app.command("Back");
        app.open("Inbox");
        assertEquals(Arrays.asList("Inbox"), app.screen("Inbox"));
        app.command("Back");

        // The progress form shows before its worker starts, so the worker's alert is not hidden.
        for (int i = 0; i < 12; i++) {
            app.screen("E-mail");
            app.command("Empty folders");
            app.screen("Empty folders");
            app.phone.select("Inbox");
            app.phone.waitFor(d -> Phone.texts(d).contains("Empty Inbox?"));
            app.command("Yes");
            app.alert("Inbox emptied");
        }

        app.screen("E-mail");
        app.command("Info");
        // Info shows the same alert text that follows a disconnect.
        app.alert("E-mail client, disconnected");
        app.screen("E-mail");
        app.command("Exit");
        // The predicate ignores the screen and waits until the MIDlet has ended.
        app.phone.waitFor(d -> app.phone.ended());
        assertTrue(app.phone.ended());
    }
}
