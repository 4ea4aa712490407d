package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/**
 * The message list: the full text fetched, a reply to all from the viewer, a message moved to a
 * custom folder, the other marked and deleted; the custom folders reordered (down, then up); the
 * moved message's sender added to the white list; Disconnect.
 */
public class ListTest {

    private final GreenMail mail;

    /**
     * The server must be running before the messages are delivered and before the phone settings
     * are set, because those settings read its ports.
     */
    public ListTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        Mail4.deliver(mail, "First", "one");
        Mail4.deliver(mail, "Second", "two");
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    /**
     * Waits for the account's list, titled Local, with exactly this many message rows, so a move
     * or a delete shows as the count drops, e.g. 2 to 1 to 0.
     */
    private static Form list(Mail4 app, int messages) {
        Form list = (Form) app.phone.waitFor(d -> "Local".equals(d.getTitle()) && Mail4.subjects((Form) d).size() == messages);
        app.idle();
        return list;
    }

    @Test
    public void fetchReplyMoveMarkDeleteReorderAndDisconnect() throws Exception {
        Mail4 app = Mail4.provisioned();
        app.open("Retrieve");
        Form list = list(app, 2);
        // The top row's subject is kept so it can be checked later in Folder 1.
        String subject = Mail4.subjects(list).get(0);
        app.rowCommand(list, 0, "Get text");
        app.phone.waitFor(d -> Phone.texts(d).contains("Retrieved"));
        // Get text shows the list again, so its form is fetched anew.
        list = list(app, 2);
        app.rowCommand(list, 0, "Open");
        app.phone.waitFor(d -> "Message".equals(d.getTitle()) && Phone.texts(d).contains("Text"));
        app.phone.command("Reply all");
        app.phone.select("With text");
        Form reply = (Form) app.screen("New message");
        assertTrue(Phone.texts(reply).toString(), Phone.texts(reply).contains("alice@example.com"));
        app.phone.command("Close");
        app.phone.waitFor(d -> Phone.texts(d).contains("Save as draft?"));
        app.phone.command("No");
        app.screen("Message");
        app.phone.command("Cancel");

        list = list(app, 2);
        app.rowCommand(list, 0, "Move to folder");
        app.phone.select("Folder 1");
        app.phone.waitFor(d -> Phone.texts(d).contains("Moved to Folder 1"));
        list = list(app, 1);
        String other = Mail4.subjects(list).get(0);
        assertTrue(!other.equals(subject));
        // Marks row 0, the only row left, then deletes the marked rows; OK confirms.
        app.rowCommand(list, 0, "Start marking");
        app.rowCommand(list, 0, "Delete marked");
        app.phone.command("OK");
        app.phone.waitFor(d -> Phone.texts(d).contains("1 deleted"));
        list(app, 0);

        app.phone.command("Cancel");
        Form boxes = (Form) app.screen("Mailboxes");
        java.util.List<String> folders = Arrays.asList("Mailboxes", "Local", "Folder 1", "Folder 2", "Folder 3", "Folder 4", "Spam");
        assertEquals(folders, Phone.texts(boxes));
        // Row indexes count items, not the title text: item 1 is Folder 1, so Move down swaps it
        // with Folder 2, and item 2 then moves it back up.
        app.rowCommand(boxes, 1, "Move down");
        assertEquals(Arrays.asList("Mailboxes", "Local", "Folder 2", "Folder 1", "Folder 3", "Folder 4", "Spam"),
                Phone.texts(app.screen("Mailboxes")));
        app.rowCommand((Form) app.phone.current(), 2, "Move up");
        assertEquals(folders, Phone.texts(app.screen("Mailboxes")));
        // A null label runs the row's default command, which opens Folder 1.
        app.rowCommand((Form) app.phone.current(), 1, null);
        Form folder = (Form) app.screen("Folder 1");
        assertEquals(Arrays.asList(subject), Mail4.subjects(folder));
        app.rowCommand(folder, Mail4.row(folder, subject), "Add to white list");

        app.phone.command("Cancel");
        app.screen("Mailboxes");
        app.phone.command("Cancel");
        app.open("Disconnect");
        app.phone.waitFor(d -> Phone.texts(d).contains("Mailboxes") && !Phone.texts(d).contains("Disconnect"));
        app.phone.command("Settings");
        ((javax.microedition.lcdui.List) app.screen("Settings")).setSelectedIndex(1, true);
        // Index 1 of the Settings list is White list; waiting for idle first keeps the select key
        // from being dropped.
        app.idle();
        app.phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("White list", "alice@example.com"), Phone.texts(app.screen("White list")));
    }
}
