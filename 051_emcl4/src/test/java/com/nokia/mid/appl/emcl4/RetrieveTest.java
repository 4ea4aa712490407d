package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/**
 * Retrieve: the server's two messages appear in the account's list, over IMAP and over POP3; a
 * message's text is fetched and viewed, its attachment saved, then the next one opened; after a
 * restart the account's list opens again.
 */
public class RetrieveTest {

    private final GreenMail mail;
    private final Path phone;

    public RetrieveTest() throws Exception {
        mail = MailServer.start();
        phone = MailServer.memory();
        GreenMailUtil.sendAttachmentEmail(MailServer.ADDRESS, "alice@example.com", "First", "one",
                "A short text".getBytes(), "text/plain", "hello.txt", "a file", mail.getSmtp().getServerSetup());
        Mail4.deliver(mail, "Second", "two");
    }

    @After
    public void stop() {
        mail.stop();
    }

    private Mail4 retrieve(boolean pop3) throws Exception {
        MailServer.phone(mail, pop3, MailServer.PASSWORD);
        Mail4 app = Mail4.provisioned();
        app.open("Retrieve");
        Form list = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).size() == 2);
        java.util.List<String> subjects = Mail4.subjects(list);
        java.util.Collections.sort(subjects);
        assertEquals(Arrays.asList("First", "Second"), subjects);
        return app;
    }

    /** Fetches the text of the list's row with this subject and opens it in the viewer. */
    private static Form view(Mail4 app, String subject) throws Exception {
        Form list = row(app, subject, "Get text", "Open");
        if (labels(list, subject).contains("Get text")) {
            app.rowCommand(list, Mail4.row(list, subject), "Get text");
            app.phone.waitFor(d -> Phone.texts(d).contains("Retrieved"));
            list = row(app, subject, "Open", "Open");
        }
        app.rowCommand(list, Mail4.row(list, subject), "Open");
        return (Form) app.phone.waitFor(d -> "Message".equals(d.getTitle()) && Phone.texts(d).contains(subject)
                && Phone.texts(d).contains("Text"));
    }

    /**
     * Waits for the message list whose row with this subject offers one of the commands, and for
     * the command that showed it to be done (a row's command acts on the navigation it leaves).
     */
    private static Form row(Mail4 app, String subject, String command, String other) {
        Form list = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).contains(subject)
                && (labels((Form) d, subject).contains(command) || labels((Form) d, subject).contains(other)));
        app.idle();
        return list;
    }

    private static java.util.List<String> labels(Form list, String subject) {
        try {
            java.util.List<String> labels = new java.util.ArrayList<>();
            Mail4.commands(list.get(Mail4.row(list, subject))).forEach(c -> labels.add(c.getLabel()));
            return labels;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void overImapAMessageIsViewedItsAttachmentSavedAndTheNextOpened() throws Exception {
        Mail4 app = retrieve(false);
        Form first = view(app, "First");
        assertTrue(Phone.texts(first).contains("one"));
        int attachment = first.size() - 1;
        assertEquals("SpaceCheckItem", first.get(attachment).getClass().getSimpleName());
        app.rowCommand(first, attachment, null);
        app.screen("File name");
        app.phone.command("OK");
        app.focus("Phone");
        app.phone.command("Save here");
        Phone.until("the attachment is saved", () -> Files.exists(phone.resolve("hello.txt")));
        app.screen("Message");
        assertEquals("A short text", new String(Files.readAllBytes(phone.resolve("hello.txt"))));
        app.phone.command("Cancel");
        Form second = view(app, "Second");
        assertTrue(Phone.texts(second).contains("two"));
        // The folder index rewritten by each Get text reads back whole after a restart.
        app.phone.restart();
        app.open("Mailboxes");
        app.rowCommand((Form) app.screen("Mailboxes"), 0, null);
        Form list = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).size() == 2);
        assertTrue(Phone.texts(list).contains("Local"));
    }

    @Test
    public void overPop3() throws Exception {
        retrieve(true);
    }
}
