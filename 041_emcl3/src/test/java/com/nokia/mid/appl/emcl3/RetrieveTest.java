/*
 * Retrieval tests against a GreenMail server started fresh for each test. Messages are put on the
 * server by SMTP or by direct delivery, the phone is set up for IMAP or POP3 with
 * MailServer.phone, and the client runs Retrieve. Each test then checks the Inbox list, the opened
 * message, or the server's own inbox after the Copies option changes. The shared flow is open,
 * disconnect, then wait for the "n retrieved" alert before reading screens.
 */
package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/** Retrieve: two messages on the server appear in the Inbox, over IMAP and over POP3; the Copies option keeps or deletes them there. */
public class RetrieveTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, and
     * stop() shuts it down afterwards.
     */
    private final GreenMail mail;

    public RetrieveTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
    }

    @After
    public void stop() {
        mail.stop();
    }

    /**
     * Sends two messages through the server's SMTP, retrieves them over POP3 when pop3 is true and
     * over IMAP otherwise, then checks the Inbox rows and the first message's detail screen.
     */
    private void retrieveTwo(boolean pop3) throws Exception {
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "First", "one", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "bob@example.com", "Second", "two", mail.getSmtp().getServerSetup());
        MailServer.phone(mail, pop3, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("2 retrieved");
        List<String> inbox = app.screen("Inbox");
        // Each screen list begins with its title, so three entries are the title plus the two
        // retrieved rows.
        assertEquals(3, inbox.size());
        // A row shows the sender cut after eight characters with "..." and the subject on a second
        // line. The list text becomes the failure message.
        assertTrue(inbox.toString(), inbox.contains("alice@ex...\nFirst") && inbox.contains("bob@ex...\nSecond"));
        app.select("alice@ex...\nFirst");
        assertEquals(Arrays.asList("alice@example.com", "From", "alice@example.com", "Subject", "First", "Text", "one"),
                app.screen("alice@example.com"));
    }

    @Test
    public void retrievesOverImap() throws Exception {
        retrieveTwo(false);
    }

    /** Sets the Options' Copies row to this choice; the row then reads this text. */
    private static void copies(Mailer app, String now, String choice, String row) {
        app.command("Options");
        app.select("Copies: " + now);
        app.select(choice);
        // The chosen action and the row text differ: "Delete from server" makes the row read Off,
        // and "Keep on server" makes it read On.
        assertEquals(Arrays.asList("Options", "Copies: " + row), app.screen("Options"));
        app.command("Back");
    }

    @Test
    public void theCopiesRowKeepsOrDeletesRetrievedMailOverAPlainConnection() throws Exception {
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "First", "one", mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        // This is the server-side inbox of the test user, read directly so that deletion is
        // checked on the server and not through the client.
        MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser(MailServer.USER));
        Mailer app = Mailer.start();
        copies(app, "On", "Delete from server", "Off");
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        // Waits until the server's inbox holds no undeleted message, since the alert alone does
        // not show that the deletion has finished.
        Phone.until("the retrieved mail deleted on the server", () -> inbox.getNonDeletedMessages().isEmpty());
        // After the restart, copies() expects the row to read Off, so the setting must have lasted
        // through the restart.
        app.phone.restart();
        copies(app, "Off", "Keep on server", "On");
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "bob@example.com", "Second", "two", mail.getSmtp().getServerSetup());
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        // First was deleted earlier, so the only undeleted message left is Second, which Keep on
        // server left in place.
        assertEquals("Second", inbox.getNonDeletedMessages().get(0).getMimeMessage().getSubject());
    }

    @Test
    public void retrievesOverPop3() throws Exception {
        retrieveTwo(true);
    }

    /** A subject with plain text after an encoded word is shown whole. */
    @Test
    public void showsTheTextAfterAnEncodedWordInTheSubject() throws Exception {
        // Delivered straight into the mailbox instead of over SMTP, so the raw Subject header
        // stays as written. The Q-encoded UTF-8 word decodes to "café", and the plain " bar" after
        // it must still be shown.
        mail.getUserManager().getUser(MailServer.USER).deliver(GreenMailUtil.newMimeMessage(
                "From: alice@example.com\r\nTo: user@localhost\r\nSubject: =?UTF-8?Q?caf=C3=A9?= bar\r\n\r\none\r\n"));
        MailServer.phone(mail, true, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        // Entry 0 is the title, so entry 1 is the single retrieved row.
        app.select(app.screen("Inbox").get(1));
        assertEquals(Arrays.asList("alice@example.com", "From", "alice@example.com", "Subject", "caf\u00e9 bar", "Text", "one"),
                app.screen("alice@example.com"));
    }

    /** A message whose attachment name holds the parameter key ("name") is fetched over IMAP. */
    @Test
    public void fetchesAnAttachmentWhoseNameHoldsItsKey() throws Exception {
        // The attachment's name parameter value itself contains the text "name". The retrieval
        // runs over IMAP (false below), and the message must still show its text part.
        mail.getUserManager().getUser(MailServer.USER).deliver(GreenMailUtil.newMimeMessage(
                "From: alice@example.com\r\nTo: user@localhost\r\nSubject: Names\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\none\r\n--b\r\n"
                + "Content-Type: application/octet-stream; name=names.bin\r\nContent-Transfer-Encoding: base64\r\n\r\ndHdv\r\n--b--\r\n"));
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.disconnect();
        app.alert("1 retrieved");
        app.select(app.screen("Inbox").get(1));
        assertEquals(Arrays.asList("alice@example.com", "From", "alice@example.com", "Subject", "Names", "Text", "one"),
                app.screen("alice@example.com"));
    }
}
