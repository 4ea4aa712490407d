/*
 * Checks two mistakes, with a fresh server and memory for each test. The constructor leaves the
 * phone settings unset, so each test chooses the password it provisions.
 */
package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/** Mistakes the client checks: a wrong password, a message without a recipient. */
public class MistakeTest {

    private final GreenMail mail;

    public MistakeTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void aWrongPasswordGivesTheConnectionErrorAndARetry() throws Exception {
        Mail4.deliver(mail, "Hello", "text");
        // The provisioned account gets a wrong password, so the first login fails.
        MailServer.phone(mail, false, "wrong");
        Mail4 app = Mail4.provisioned();
        app.open("Retrieve");
        app.phone.waitFor(d -> Phone.texts(d).contains("Login failed"));
        // Each prompt waits for the handler to go idle, since a command given while one is pending
        // is dropped.
        app.idle();
        app.phone.command("OK");
        app.phone.waitFor(d -> Phone.texts(d).contains("Enter the password again?"));
        app.idle();
        app.phone.command("Yes");
        TextBox password = (TextBox) app.screen("Password");
        // The right password is typed straight into the text box.
        password.setString(MailServer.PASSWORD);
        app.phone.command("OK");
        app.phone.waitFor(d -> Phone.texts(d).contains("Save new password?"));
        app.idle();
        app.phone.command("Yes");
        // Once logged in, the list shows the one delivered message.
        Form inbox = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).size() == 1);
        assertEquals(Arrays.asList("Hello"), Mail4.subjects(inbox));
        // The saved password logs the next connection in.
        app.rowCommand(inbox, Mail4.row(inbox, "Hello"), "Get text");
        app.phone.waitFor(d -> Phone.texts(d).contains("Retrieved"));
    }

    @Test
    public void aMessageWithoutRecipientIsNotSent() throws Exception {
        MailServer.phone(mail, false, MailServer.PASSWORD);
        Mail4 app = Mail4.provisioned();
        app.open("New message");
        app.screen("New message");
        app.phone.enter("Subject", "Nobody");
        app.phone.command("Send");
        TextBox address = (TextBox) app.screen("Address");
        // OK with an empty address must keep the Address box shown and send nothing to the server.
        app.phone.command("OK");
        Phone.settle();
        assertEquals(address, app.phone.current());
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
