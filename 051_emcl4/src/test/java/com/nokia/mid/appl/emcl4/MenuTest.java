package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/** The menu's commands: Accounts, Settings (white list, black list, spam form), About, Exit. */
public class MenuTest {

    private final GreenMail mail;

    public MenuTest() throws Exception {
        mail = MailServer.start();
        MailServer.memory();
        MailServer.phone(mail, false, MailServer.PASSWORD);
    }

    @After
    public void stop() {
        mail.stop();
    }

    @Test
    public void accountsSettingsAboutAndExit() throws Exception {
        Mail4 app = Mail4.provisioned();
        app.phone.command("Accounts");
        assertEquals(Arrays.asList("Accounts", "New account", "Local"), Phone.texts(app.screen("Accounts")));
        app.phone.restart();
        app.screen("E-mail");
        app.phone.command("Settings");
        assertEquals(Arrays.asList("Settings", "White list", "Black list", "Spam filter"),
                Phone.texts(app.screen("Settings")));
        app.phone.restart();
        app.screen("E-mail");
        app.phone.command("About");
        assertTrue(Phone.texts(app.screen("About")).contains("Local"));
        app.phone.restart();
        app.screen("E-mail");
        app.phone.command("Exit");
        Phone.until("the client ends", app.phone::ended);
    }
}
