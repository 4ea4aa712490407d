/*
 * Startup and input-check tests: the main list and its commands after launch, the server's login
 * refusal shown for a wrong password, and a message with no recipient kept from being sent. Each
 * test starts its own GreenMail server, calls MailServer.memory, sets up the phone, and launches
 * the client.
 */
package com.nokia.mid.appl.emcl3;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** The start: the main list with its commands; the mistakes the client checks. */
public class StartTest {

    private final GreenMail mail;

    public StartTest() throws Exception {
        // MailServer.memory() is called inside each test, not here.
        mail = MailServer.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void startShowsTheMainList() throws Exception {
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        assertEquals(Arrays.asList("E-mail", "Write message", "Retrieve", "Disconnect", "Inbox", "Folders"),
                app.screen("E-mail"));
        // The menu commands are read from the phone separately from the list rows above.
        assertEquals(Arrays.asList("Exit", "Send outbox", "Retrieve and send", "Server mailbox", "Manage folder",
                "Storage", "Options"), app.phone.commandLabels());
    }

    @Test
    public void aWrongPasswordGivesTheServersError() throws Exception {
        MailServer.memory();
        MailServer.phone(mail, true, "wrong");
        Mailer app = Mailer.start();
        app.open("E-mail", "Retrieve");
        app.alert("Login refused");
        // After the refusal, the client asks again for the password of the configured user and
        // host.
        app.screen("Password for user@127.0.0.1");
    }

    @Test
    public void sendingWithNoRecipientIsRefused() throws Exception {
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mailer app = Mailer.start();
        app.write(null, "Hello", "Body text");
        app.command("Send");
        app.screen("To");
        app.command("Back");
        app.screen("New message");
        // The server's SMTP received nothing.
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
