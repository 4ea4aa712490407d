/*
 * Drives the menu's commands in one test. The constructor starts a server, a fresh memory and IMAP
 * settings with the right password, and delivers no messages. Restarting the client between
 * sections brings back the main menu without walking back through screens.
 */
package com.nokia.mid.appl.emcl4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import testkit.Phone;

/** The menu's commands: Accounts (edit, delete), Settings (spam form, white list, black list), About, Exit. */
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

    /** Chooses an entry of the current list with the select key, as the phone does. */
    private static void fire(Mail4 app, String entry) {
        List list = (List) app.phone.current();
        // Selects each entry with this text; if none matches, the select key acts on the earlier
        // selection.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        // A key pressed while a command is still pending would be dropped.
        app.idle();
        app.phone.press(Phone.FIRE);
    }

    private static void menu(Mail4 app) {
        app.phone.restart();
        app.screen("E-mail");
    }

    @Test
    public void accountsSettingsAboutAndExit() throws Exception {
        Mail4 app = Mail4.provisioned();
        app.phone.command("Accounts");
        // After the title come New account and the provisioned account, named Local.
        assertEquals(Arrays.asList("Accounts", "New account", "Local"), Phone.texts(app.screen("Accounts")));
        fire(app, "Local");
        app.screen("Local");
        fire(app, "Account name");
        app.phone.waitFor(d -> Phone.texts(d).contains("Account name"));
        app.phone.enter("Account name", "Home");
        app.phone.command("OK");
        app.phone.waitFor(d -> "Home".equals(d.getTitle()) && Phone.texts(d).contains("Advanced"));
        // A restart checks that the new name, Home, was stored.
        menu(app);
        app.phone.command("Accounts");
        assertEquals(Arrays.asList("Accounts", "New account", "Home"), Phone.texts(app.screen("Accounts")));
        ((List) app.phone.current()).setSelectedIndex(1, true);
        // Index 1 was selected just above: Home, as index 0 is New account.
        app.phone.command("Delete");
        app.phone.waitFor(d -> Phone.texts(d).contains("Delete account Home?"));
        app.phone.command("OK");
        app.phone.waitFor(d -> Phone.texts(d).equals(Arrays.asList("Accounts", "New account")));
        // Without an account the next start offers the phone's account again.
        app.phone.restart();
        // Yes takes the offered account and Save stores it, as Mail4.provisioned does.
        app.phone.command("Yes");
        app.phone.command("Save");
        app.screen("E-mail");
        app.phone.command("Settings");
        assertEquals(Arrays.asList("Settings", "Spam filter", "White list", "Black list"),
                Phone.texts(app.screen("Settings")));
        fire(app, "Spam filter");
        assertTrue(Phone.texts(app.screen("Spam settings")).contains("Spam filter"));
        app.phone.command("Cancel");
        app.screen("Settings");
        fire(app, "White list");
        app.screen("White list");
        menu(app);
        app.phone.command("About");
        // About shows the account's name.
        assertTrue(Phone.texts(app.screen("About")).contains("Local"));
        menu(app);
        app.phone.command("Exit");
        // Polls until the emulator reports that the client has ended.
        Phone.until("the client ends", app.phone::ended);
    }
}
