/*
 * Checks retrieval over both receive protocols with one running client: POP3 first, then IMAP
 * after the server is purged. Messages already in the Inbox stay and new ones are added above
 * them. A second test switches the retrieve mode to latest and checks in GreenMail's own IMAP
 * store that an HTML-only message stays unread.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Flags;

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

        // Purging affects only the server. The phone keeps its two messages, while the server
        // holds just Third, hence 1 retrieved.
        mail.purgeEmailFromAllMailboxes();
        EmailPhone.deliver(mail, "Third", "three");
        // The settings are rewritten while the client runs, and the next Retrieve uses IMAP.
        MailServer.phone(mail, false, MailServer.PASSWORD);
        app.command("Back");
        app.open("Retrieve");
        app.alert("1 retrieved");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Third", "Second", "First"), app.screen("Inbox"));
    }

    @Test
    public void retrieveOverImapLeavesAnHtmlOnlyMessageUnreadOnTheServer() throws Exception {
        GreenMailUtil.sendMessageBody(MailServer.ADDRESS, "alice@example.com", "Styled", "<p>Hello</p>",
                "text/html", mail.getSmtp().getServerSetup());
        MailServer.phone(mail, false, MailServer.PASSWORD);
        // Retrieving the latest messages leaves their read state on the server as it was.
        String receive = "com.nokia.mid.settings.email-receive-protocol";
        // Only the RM value changes; the rest of the receive setting stays as MailServer.phone
        // wrote it.
        System.setProperty(receive, System.getProperty(receive).replace("RM=ALL", "RM=LATEST"));
        EmailPhone app = EmailPhone.start();
        app.open("Retrieve");
        app.alert("1 retrieved");
        app.disconnect();
        // The server's inbox holds this one message, so index 0 is it.
        assertFalse(mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager()
                .getUser(MailServer.USER)).getMessages().get(0).isSet(Flags.Flag.SEEN));
    }
}
