/*
 * Drives the mail client from its very first start through the account wizard against a local
 * GreenMail server. It then restarts the client and expects the main menu at once, and a retrieval
 * that lists the one delivered message. Each test instance starts its own server in the
 * constructor, and stop shuts it down afterwards, so the IMAP and SMTP ports are read from that
 * server when the wizard asks for them.
 */
package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/** The first start: welcome, the account wizard from the preset, the menu; later starts. */
public class StartTest {

    private final GreenMail mail;

    public StartTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void theWizardSetsUpThePresetAccountAndLaterStartsShowTheMenu() throws Exception {
        // Delivered before the client starts, so the later Retrieve has exactly one message to
        // list.
        Mail4.deliver(mail, "Hello", "text");
        Mail4 app = Mail4.start();
        app.screen("Welcome");
        app.phone.command("OK");
        app.screen("Account setup");
        app.phone.command("OK");
        app.screen("Setup");
        app.phone.select("Local");
        app.phone.enter("E-mail address", MailServer.ADDRESS);
        app.phone.enter("Your name", "User");
        app.phone.command("OK");
        app.screen("Servers");
        app.phone.enter("Password", MailServer.PASSWORD);
        app.phone.enter("Confirm password", MailServer.PASSWORD);
        app.phone.command("OK");
        app.phone.waitFor(d -> testkit.Phone.texts(d).contains("Max messages"));
        // Typed only once the incoming-server form, recognised by its Max messages field, is up;
        // the SMTP port below waits in the same way for the Reply-to address field.
        app.phone.enter("Port", String.valueOf(mail.getImap().getPort()));
        app.choose("Login method", "Plain");
        app.phone.command("OK");
        app.phone.command("Yes");
        app.phone.waitFor(d -> testkit.Phone.texts(d).contains("Reply-to address"));
        app.phone.enter("Port", String.valueOf(mail.getSmtp().getPort()));
        app.phone.command("OK");
        app.screen("New account");
        app.phone.command("Save");
        app.screen("E-mail");
        // After the restart the saved account must lead straight to the menu instead of the
        // wizard.
        app.phone.restart();
        Form menu = (Form) app.screen("E-mail");
        assertEquals(Arrays.asList("E-mail", "New message", "Retrieve", "Mailboxes", "Local folders"),
                testkit.Phone.texts(menu));
        app.open("Retrieve");
        // Polls until a form lists exactly one subject rather than reading the screen right after
        // open.
        Form inbox = (Form) app.phone.waitFor(d -> d instanceof Form && Mail4.subjects((Form) d).size() == 1);
        assertEquals(Arrays.asList("Hello"), Mail4.subjects(inbox));
    }
}
