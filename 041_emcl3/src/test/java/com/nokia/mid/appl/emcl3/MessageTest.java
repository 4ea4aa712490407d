/*
 * Checks what can be done with a message retrieved over IMAP from a local GreenMail server: its
 * details and a move to another folder, reply and forward, a change of encoding, marking and
 * deleting, paging through a long text, and saving an attachment to the phone memory. readOne puts
 * one message on the server, points the phone at it, retrieves and opens it; the other tests
 * either start from there or place their own message first, so the mail is on the server before
 * the client retrieves. Each test gets a fresh server, and stop ends it.
 */
package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/** A retrieved message: details, move to a folder, reply, forward, encoding, mark, delete, its attachment saved to a file. */
public class MessageTest {

    private final GreenMail mail;

    /**
     * The phone settings are left to each test, which sets them after putting its mail on the
     * server.
     */
    public MessageTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
    }

    @After
    public void stop() {
        mail.stop();
    }

    /** Retrieves one message and opens it. */
    private Mailer readOne() throws Exception {
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "First", "one", mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        // A list entry is the shortened sender and the subject joined by a newline.
        app.select("alice@ex...\nFirst");
        app.screen("alice@example.com");
        return app;
    }

    @Test
    public void detailsAndMove() throws Exception {
        Mailer app = readOne();
        app.command("Details");
        List<String> details = app.screen("alice@example.com");
        // Only presence is checked, not the order of the detail items.
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Subject", "First", "From", "To", "user@localhost", "Encoding", "us-ascii")));
        app.command("Back");
        app.command("Move");
        app.select("Saved");
        // After the move the Inbox shows nothing but its title.
        assertEquals(Arrays.asList("Inbox"), app.screen("Inbox"));
        app.command("Back");
        app.open("E-mail", "Folders");
        app.open("E-mail", "Saved");
        assertEquals(Arrays.asList("Saved", "alice@ex...\nFirst"), app.screen("Saved"));
    }

    @Test
    public void replyFillsTheAddress() throws Exception {
        Mailer app = readOne();
        app.command("Reply");
        app.select("Without text");
        // A reply prefixes the subject with "Re:" without a space and fills in the sender as
        // recipient.
        assertEquals(Arrays.asList("New message", "To", "alice@example.com", "Subject", "Re:First", "Text"),
                app.screen("New message"));
    }

    @Test
    public void forwardSendsTheTextOn() throws Exception {
        Mailer app = readOne();
        // Forward asks for a recipient first, on a screen titled To.
        app.command("Forward");
        app.screen("To");
        app.idle();
        app.phone.enter(null, "bob@example.com");
        app.command("OK");
        assertTrue(app.screen("New message").containsAll(Arrays.asList("To", "bob@example.com", "Subject", "Fw:First")));
        app.command("Send");
        app.select("Send now");
        // GreenMail also counts the message the test sent in, so the forwarded one is the second.
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 2);
        jakarta.mail.internet.MimeMessage sent = mail.getReceivedMessages()[1];
        assertEquals("Fw:First", sent.getSubject());
        // The forwarded body must carry the base64 form of the original text.
        assertTrue(GreenMailUtil.getWholeMessage(sent).contains("b25l"));
    }

    @Test
    public void encodingMarkAndDelete() throws Exception {
        Mailer app = readOne();
        app.command("Encoding");
        app.select("UTF-8");
        assertTrue(app.screen("alice@example.com").contains("one"));
        app.command("Mark unread");
        app.alert("Marked");
        // After the Marked alert the client returns to the Inbox list.
        app.screen("Inbox");
        app.command("Delete");
        app.answer("Delete message?", "OK");
        app.alert("Deleted");
        assertEquals(Arrays.asList("Inbox"), app.screen("Inbox"));
    }

    @Test
    public void aLongMessageIsReadToItsLastLineThroughMore() throws Exception {
        StringBuilder text = new StringBuilder();
        // Forty lines make a text longer than one screen, so the client splits it into pages
        // reached through More.
        for (int i = 1; i <= 40; i++) {
            text.append("Line ").append(i).append(" of the long message\r\n");
        }
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "Long", text.toString(), mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        app.select("alice@ex...\nLong");
        // On the first page the text is item 6 of the screen; on every later page it is item 2.
        StringBuilder shown = new StringBuilder(app.screen("alice@example.com").get(6));
        while (Phone.commands(app.phone.current()).stream().anyMatch(c -> "More".equals(c.getLabel()))) {
            javax.microedition.lcdui.Displayable page = app.phone.current();
            app.command("More");
            // Waiting for a form other than the previous page keeps one page from being read
            // twice.
            shown.append(Phone.texts(app.phone.waitFor(d -> d != page && d instanceof javax.microedition.lcdui.Form)).get(2));
        }
        // Each page starts where the last one broke: all the text, once (the breaks' spaces trimmed).
        assertEquals(text.toString().replaceAll("\\s", ""), shown.toString().replaceAll("\\s", ""));
    }

    @Test
    public void anAttachmentIsSavedToAFile() throws Exception {
        GreenMailUtil.sendAttachmentEmail(MailServer.ADDRESS, "alice@example.com", "Files", "see file",
                "attached words".getBytes(), "text/plain", "words.txt", "words", mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        // A second call makes a fresh home and returns its root, which the test needs in order to
        // find the saved file.
        java.nio.file.Path root = MailServer.memory();
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        app.select("alice@ex...\nFiles");
        app.screen("alice@example.com");
        app.command("Save attachment");
        app.screen("File name");
        // Accepting the proposed name saves the file as words.txt, the attachment's own name.
        app.command("OK");
        app.screen("Files");
        app.select("Memory");
        app.screen("Memory");
        app.command("Save");
        java.nio.file.Path saved = root.resolve("words.txt");
        Phone.until("the attachment saved", () -> saved.toFile().length() > 0);
        // A nonzero length only shows the write has begun; the pause lets it finish before the
        // whole content is compared.
        Phone.sleep(500);
        assertEquals("attached words", new String(java.nio.file.Files.readAllBytes(saved)));
    }
}
