/*
 * Runs the e-mail client in an emulated phone against a local GreenMail server and checks
 * composing end to end: a written message with an attached file reaches the server over SMTP with
 * base64 text and file, a server that wants no login still takes a message, and a saved draft can
 * be reopened for editing. Before each test the constructor starts the server, makes a fresh phone
 * memory and points the phone at IMAP and authenticated SMTP; stop shuts the server down
 * afterwards.
 */
package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/** Compose: a message written on the phone, with a file attached, is sent over SMTP (base64 text and file), or kept as a draft and edited. */
public class ComposeTest {

    private final GreenMail mail;

    public ComposeTest() throws Exception {
        mail = MailServer.start();
        // Puts note.txt into the phone memory so the file browser can offer it as an attachment.
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aWrittenMessageIsSent() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Hello", "Body text");
        // Leaves the text box so the New message form with its Attach file command comes back.
        app.command("Cancel");
        app.screen("New message");
        app.command("Attach file");
        app.select("Memory");
        app.select("note.txt");
        assertTrue(app.screen("New message").contains("Attachments"));
        app.command("Send");
        app.select("Send now");
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 1);
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Hello", sent.getSubject());
        // The address may come back in angle brackets, which are stripped before comparing.
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString().replaceAll("[<>]", ""));
        String whole = GreenMailUtil.getWholeMessage(sent);
        assertTrue(whole, whole.toLowerCase().contains("content-transfer-encoding: base64"));
        // The raw message must hold the base64 form of the typed body.
        assertTrue(whole, whole.contains("Qm9keSB0ZXh0"));
        // Part 0 is the text; part 1 is the attached file.
        jakarta.mail.BodyPart file = ((jakarta.mail.internet.MimeMultipart) sent.getContent()).getBodyPart(1);
        assertEquals("note.txt", jakarta.mail.internet.MimeUtility.decodeText(file.getFileName()));
        assertTrue(whole, whole.contains("QSBub3RlIHRvIGF0dGFjaC4K"));
    }

    /** A server that asks for no login takes the message of a phone that has no send user. */
    @Test
    public void aServerWithoutLoginTakesTheMessage() throws Exception {
        // Replaces the send settings from the constructor with ones that carry no APPAUTH entries,
        // before the client starts.
        System.setProperty("com.nokia.mid.settings.email-send-protocol", "APPADDR/ADDR=127.0.0.1;PORT/PORTNBR="
                + mail.getSmtp().getPort() + ";APPLICATION/FROM=" + MailServer.ADDRESS);
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Hello", "Body text");
        app.command("Send");
        app.select("Send now");
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 1);
    }

    @Test
    public void aSavedMessageStaysInDrafts() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Draft", "Later");
        app.command("Save");
        app.open("E-mail", "Folders");
        app.open("E-mail", "Drafts");
        // The entry joins a shortened recipient and the subject with a newline, below the list
        // title.
        assertEquals(Arrays.asList("Drafts", "bob@exa...\nDraft"), app.screen("Drafts"));
        app.command("Edit");
        // Edit reopens the draft with its recipient and subject filled in.
        assertEquals(Arrays.asList("New message", "To", "bob@example.com", "Subject", "Draft", "Text"),
                app.screen("New message"));
    }
}
