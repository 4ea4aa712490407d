/*
 * Checks the client's start and the checks it makes before connecting. With full settings it shows
 * the main list and its commands. With no account settings it gives warnings, and with an empty
 * stored password it asks for one. stop() clears both setting properties, so a test here that sets
 * none starts without them.
 */
package com.nokia.mid.appl.emcl2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** The start: the main list; and the mistakes the client checks before it connects. */
public class StartTest {

    private final GreenMail mail;

    public StartTest() throws Exception {
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
        System.clearProperty("com.nokia.mid.settings.email-receive-protocol");
        System.clearProperty("com.nokia.mid.settings.email-send-protocol");
    }

    @Test
    public void startShowsTheMainList() throws Exception {
        MailServer.phone(mail, false, MailServer.PASSWORD);
        EmailPhone app = EmailPhone.start();
        assertEquals(Arrays.asList("E-mail", "Write message", "Retrieve", "Info", "Inbox", "Folders"),
                app.screen("E-mail"));
        // The command labels are checked in order, Select first.
        assertEquals(Arrays.asList("Select", "Send outbox", "Retrieve and send", "Empty folders", "Exit", "Info"),
                app.phone.commandLabels());
    }

    @Test
    public void aMissingAccountSettingGivesItsWarning() throws Exception {
        EmailPhone app = EmailPhone.start();
        // Without settings the client opens on a warning alert. Retrieve and Send outbox then both
        // stop at Settings incomplete without connecting.
        app.alert("Account settings missing");
        app.open("Retrieve");
        app.alert("Settings incomplete");
        app.command("Send outbox");
        app.alert("Settings incomplete");
        app.screen("E-mail");
    }

    @Test
    public void anEmptyPasswordIsAskedForFirst() throws Exception {
        EmailPhone.deliver(mail, "Hello", "text");
        MailServer.phone(mail, false, "");
        EmailPhone app = EmailPhone.start();
        app.open("Retrieve");
        // An empty stored password makes the client ask for one before it connects; the entered
        // one is used for this retrieve.
        app.screen("Password");
        app.phone.enter(null, MailServer.PASSWORD);
        app.command("OK");
        app.alert("1 retrieved");
        app.disconnect();
        assertEquals(Arrays.asList("Inbox", "Hello"), app.screen("Inbox"));
    }
}
