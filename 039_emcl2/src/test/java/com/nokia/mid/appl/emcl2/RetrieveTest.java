package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** Retrieving mail: messages put on the server appear in the Inbox with their subjects. */
public class RetrieveTest {

    private final GreenMail mail;

    public RetrieveTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void retrieveOverPop3ThenOverImapListsTheNewMessagesInTheInbox() throws Exception {
        EmailPhone.deliver(mail, "First", "one");
        EmailPhone.deliver(mail, "Second", "two");
        MailServer.phone(mail, true, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        app.screen("E-mail");
        app.open("Retrieve");
        app.alert("2 retrieved");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Second", "First"), app.screen("Inbox"));

        mail.purgeEmailFromAllMailboxes();
        EmailPhone.deliver(mail, "Third", "three");
        MailServer.phone(mail, false, MailServer.PASSWORD);
        app.command("Back");
        app.open("Retrieve");
        app.alert("1 retrieved");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Third", "Second", "First"), app.screen("Inbox"));
    }
}
