/*
 * Fills the login form with the remember option ticked and logs in, waiting for the friend list.
 * It then restarts the phone and checks that the form comes back holding the same account,
 * password and ticked option.
 */
package com.nokia.mid.appl.adreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** The splash, then the login form; a remembered password is kept across restarts. */
public class StartTest {
    private final Im im = new Im(47011);

    public StartTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void loginFormRemembersThePassword() throws Exception {
        Form form = (Form) im.phone.waitFor(d -> "Login".equals(d.getTitle()));
        assertEquals(Arrays.asList("Login", "Web", "Register", "Exit"), im.phone.commandLabels());
        im.phone.enter("Account", "10001");
        im.phone.enter("Password", "pass1");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        im.phone.command("Login");
        // Waiting for the list makes sure the login finished before the restart.
        im.listShows("10002 20");

        im.phone.restart();
        form = (Form) im.phone.waitFor(d -> "Login".equals(d.getTitle()));
        assertEquals("10001", ((TextField) form.get(0)).getString());
        assertEquals("pass1", ((TextField) form.get(1)).getString());
        assertTrue(((ChoiceGroup) form.get(2)).isSelected(0));
    }
}
