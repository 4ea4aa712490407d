/*
 * Drives the e-mail client through writing a message with To, Cc, Bcc, subject and body, keeping
 * it in the Outbox and sending the Outbox to a local GreenMail server. The constructor starts a
 * server on free ports and stop() shuts it after the test. The phone's settings are first written
 * with a wrong password, so the first Send all is refused and the message stays. Rewriting them
 * with the right password lets the second Send all through, and each recipient's copy is then
 * checked.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

/** Writing a message, keeping it in the Outbox and sending the Outbox over SMTP with AUTH. */
public class ComposeTest {

    /**
     * Set in the constructor; JUnit makes a new instance for each test method, so each test has
     * its own server and mailboxes.
     */
    private final GreenMail mail;

    public ComposeTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aNewMessageGoesToTheOutboxAndIsSentWithItsFields() throws Exception {
        // The wrong password goes into both the receive and the send setting. The later rewrite
        // takes effect without restarting the client.
        MailServer.phone(mail, false, "wrong");
        EmailPhone app = EmailPhone.start();
        app.screen("E-mail");
        app.open("Write message");
        app.screen("New message");
        app.enter("To", "alice@example.com");
        app.command("Add Cc");
        app.screen("Cc");
        app.phone.enter(null, "bob@example.com");
        app.command("OK");
        app.screen("New message");
        app.command("Add Bcc");
        app.screen("Bcc");
        app.phone.enter(null, "carol@example.com");
        app.command("OK");
        app.screen("New message");
        app.enter("Subject", "Hello Bob");
        // shown() drops the title and blank labels, so each label is followed by its value in the
        // form's order.
        assertEquals(Arrays.asList("To", "alice@example.com", "Cc", "bob@example.com", "Bcc", "carol@example.com",
                "Subject", "Hello Bob"), app.shown());
        app.command("Write text");
        // The body editor has an empty title; screen() matches it because a null title is taken as
        // "".
        app.screen("");
        app.phone.enter(null, "The body text.");
        app.command("Send");
        app.screen("Send");
        // Send later keeps the message in the Outbox without connecting.
        app.phone.select("Send later");
        app.alert("Saved to Outbox");
        app.screen("E-mail");
        app.open("Folders");
        app.open("Outbox");
        assertEquals(Arrays.asList("Outbox", "Hello Bob"), app.screen("Outbox"));

        // The server refuses the wrong password (AUTH LOGIN): the message stays in the Outbox.
        app.command("Send all");
        app.alert("Sending refused");
        assertEquals(Arrays.asList("Outbox", "Hello Bob"), app.screen("Outbox"));
        assertEquals(0, mail.getReceivedMessages().length);

        MailServer.phone(mail, false, MailServer.PASSWORD);
        app.command("Send all");
        app.alert("1 of 1 sent");
        // A finished send asks "Close connection?"; disconnect() answers Yes and waits for the
        // disconnected alert.
        app.disconnect();
        assertEquals(Arrays.asList("Outbox"), app.screen("Outbox"));
        app.command("Back");
        app.open("Sent");
        assertEquals(Arrays.asList("Sent", "Hello Bob"), app.screen("Sent"));

        // Each of the three recipients, Bcc included, gets exactly one copy. No copy carries a Bcc
        // header, while To and Cc keep their addresses and From is the account address.
        for (String to : new String[] {"alice@example.com", "bob@example.com", "carol@example.com"}) {
            MimeMessage[] got = mail.findReceivedMessages(user -> user.getEmail().equals(to), m -> true)
                    .toArray(MimeMessage[]::new);
            assertEquals(to, 1, got.length);
            assertEquals("Hello Bob", got[0].getSubject());
            assertEquals("user@localhost", got[0].getFrom()[0].toString());
            assertEquals("alice@example.com", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("bob@example.com", got[0].getRecipients(Message.RecipientType.CC)[0].toString());
            assertNull(got[0].getRecipients(Message.RecipientType.BCC));
            assertEquals("The body text.", GreenMailUtil.getBody(got[0]).trim());
        }
    }
}
