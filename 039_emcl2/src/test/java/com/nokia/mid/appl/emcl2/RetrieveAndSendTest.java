/*
 * Keeps one message in the Outbox, then gives the single Retrieve and send command. It first
 * fetches the two delivered messages and then sends the Outbox. The two alerts are awaited in that
 * order, and the run ends with one Close connection? answer.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** Retrieve, then send: new mail comes in and the Outbox goes out in one run. */
public class RetrieveAndSendTest {

    private final GreenMail mail;

    public RetrieveAndSendTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void retrieveThenSendFetchesTheNewMailAndSendsTheOutbox() throws Exception {
        EmailPhone.deliver(mail, "One", "1");
        EmailPhone.deliver(mail, "Two", "2");
        MailServer.phone(mail, false, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        app.open("Write message");
        app.screen("New message");
        app.enter("To", "alice@example.com");
        app.enter("Subject", "Out");
        app.command("Write text");
        app.screen("");
        app.phone.enter(null, "Body");
        app.command("Send");
        app.screen("Send");
        app.phone.select("Send later");
        app.alert("Saved to Outbox");

        app.screen("E-mail");
        app.command("Retrieve and send");
        app.alert("2 retrieved");
        app.alert("1 of 1 sent");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Two", "One"), app.screen("Inbox"));
        // Alice's mailbox receives nothing else, so its first message is the one sent from the
        // Outbox.
        assertEquals("Out", mail.findReceivedMessages(u -> u.getEmail().equals("alice@example.com"), m -> true)
                .findFirst().get().getSubject());
    }
}
