/*
 * Checks the commands of the client's main list against a local GreenMail server: a message kept
 * for later leaves with Send outbox, the storage and options screens show the result, the server
 * mailbox lists, marks, downloads and deletes messages on the server, and Retrieve and send does
 * both before the inbox is managed and the client exits. Each test starts its own server, phone
 * memory and settings in the constructor; stop ends the server.
 */
package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import testkit.Phone;

/** The main list's commands: send the outbox, retrieve and send, storage, options, server mailbox, manage folder, exit. */
public class OutboxTest {

    private final GreenMail mail;

    public OutboxTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        // IMAP for receiving, and SMTP with login for sending.
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aMessageSentLaterLeavesWithTheOutbox() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Later", "Body text");
        app.command("Send");
        app.select("Send later");
        // Send later only queues the message; it leaves the phone when the outbox is sent.
        app.command("Send outbox");
        app.disconnect();
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 1);
        assertEquals("Later", mail.getReceivedMessages()[0].getSubject());
        app.screen("E-mail");
        app.command("Storage");
        // The sent message is kept as a copy in Sent, in line with the Copies option shown as On.
        assertTrue(app.screen("Storage").contains("Sent: 1, 0%"));
        app.command("Back");
        app.screen("E-mail");
        app.command("Options");
        assertEquals(Arrays.asList("Options", "Copies: On"), app.screen("Options"));
        app.command("Back");
        app.screen("E-mail");
        // The message is placed on the server before Server mailbox, so the listing finds it.
        com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "alice@example.com", "On server", "one",
                mail.getSmtp().getServerSetup());
        app.command("Server mailbox");
        app.alert("1 done");
        // The entry shortens both sender and subject.
        javax.microedition.lcdui.Displayable headers = app.phone.waitFor(d -> Phone.texts(d).contains("alice@ex...\nOn serv..."));
        assertTrue(Phone.commands(headers).size() > 0);
    }

    private void serverHolds(String from, String subject) {
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, from, subject, "one", mail.getSmtp().getServerSetup());
    }

    @Test
    public void theServerMailboxMarksDownloadsAndDeletes() throws Exception {
        serverHolds("alice@example.com", "One");
        serverHolds("carol@example.com", "Two");
        // GreenMail's own copy of the inbox, read to check flags and deletions on the server side.
        MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser(MailServer.USER));
        Mailer app = Mailer.start();
        app.command("Server mailbox");
        app.alert("2 done");
        app.command("Select all");
        app.command("Mark seen");
        app.alert("2 marked read");
        assertTrue(inbox.getMessages().get(0).isSet(jakarta.mail.Flags.Flag.SEEN));
        assertTrue(inbox.getMessages().get(1).isSet(jakarta.mail.Flags.Flag.SEEN));
        // Clearing the selection first means only the checked message is downloaded.
        app.command("Select none");
        app.check("alice@ex...\nOne");
        app.command("Download");
        app.alert("1 retrieved");
        app.check("carol@e...\nTwo");
        app.command("Delete");
        // The prompt counts one, so only the checked entry for carol is deleted.
        app.answer("Delete 1?", "OK");
        app.alert("1 deleted");
        // The first message not deleted is One, so Two is the one removed on the server.
        assertEquals("One", inbox.getNonDeletedMessages().get(0).getMimeMessage().getSubject());
        app.command("Close");
        app.disconnect();
        // After closing, the Inbox holds just the downloaded message.
        assertEquals(Arrays.asList("Inbox", "alice@ex...\nOne"), app.screen("Inbox"));
    }

    @Test
    public void retrieveAndSendThenManageTheInboxAndExit() throws Exception {
        Mailer app = Mailer.start();
        app.write("bob@example.com", "Later", "Body text");
        app.command("Send");
        app.select("Send later");
        serverHolds("alice@example.com", "One");
        serverHolds("carol@example.com", "Two");
        app.command("Retrieve and send");
        app.disconnect();
        // Three messages in all: the two placed on the server plus the one from the outbox.
        Phone.until("the message sent", () -> mail.getReceivedMessages().length == 3);
        app.screen("Inbox");
        app.command("Manage folder");
        app.phone.waitFor(d -> Phone.commands(d).stream().anyMatch(c -> "Select all".equals(c.getLabel())));
        app.command("Select all");
        app.command("Mark read");
        app.alert("2 marked read");
        app.command("Select all");
        app.command("Delete");
        // The prompt names both the count and the folder.
        app.answer("Delete 2 from Inbox?", "OK");
        app.alert("2 deleted from Inbox");
        app.command("Back");
        app.screen("E-mail");
        app.command("Exit");
        // Exit must end the client itself, not only leave the list.
        Phone.until("the client ended", app.phone::ended);
    }
}
