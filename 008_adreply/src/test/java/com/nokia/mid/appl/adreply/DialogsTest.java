/*
 * Runs the MIDlet on an emulated 176x208 phone against a local IM server on port 47014, started
 * anew for each test and stopped after it. The tests drive the phone's commands and keys, then
 * wait for screens by title and compare their texts and command labels.
 */
package com.nokia.mid.appl.adreply;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/** The login form's Register, Recover, Settings and Notice dialogs, Web, Retry after a lost connection, Exit. */
public class DialogsTest {
    private final Im im = new Im(47014);
    private final Phone phone = im.phone;

    public DialogsTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    /**
     * Waits for the titled screen, then requires its texts to be exactly the title and text, and
     * its commands to be these labels in this order.
     */
    private void dialog(String title, String text, String... commands) {
        phone.waitFor(d -> title.equals(d.getTitle()));
        assertEquals(Arrays.asList(title, text), phone.texts());
        assertEquals(Arrays.asList(commands), phone.commandLabels());
    }

    @Test
    public void dialogsFromTheLoginForm() throws Exception {
        phone.waitFor(d -> "Login".equals(d.getTitle()));
        phone.command("Register");
        // OK on each info dialog opens the next: Register, Recover password, Settings, then
        // Notice, which has only Back.
        dialog("Register", "Register info", "OK", "Back");
        phone.command("OK");
        dialog("Recover password", "Recover password info", "OK", "Back");
        phone.command("OK");
        dialog("Settings", "Settings info", "OK", "Back");
        phone.command("OK");
        dialog("Notice", "Notice text", "Back");
        phone.command("Back");
        phone.waitFor(d -> "Login".equals(d.getTitle()));
        // Web must leave the login form showing.
        phone.command("Web");
        phone.waitFor(d -> "Login".equals(d.getTitle()));
        phone.command("Exit");
        Phone.until("ended", phone::ended);
    }

    @Test
    public void aLostConnectionOffersRetry() throws Exception {
        im.login("10001", "pass1");
        im.listShows("10002 20");
        // the same account logged in elsewhere: the server ends this session
        new Im.Buddy(47014, "10001", "pass1");
        dialog("Reconnect", "Disconnected. Retry?", "Retry", "Exit");
        // Retry logs in again with the same account
        phone.command("Retry");
        im.listShows("10002 20");
    }

    @Test
    public void aRetryWithNoAnswerCanBeCancelled() throws Exception {
        im.login("10001", "pass1");
        im.listShows("10002 20");
        Class<?> midlet = im.midlet();
        new Im.Buddy(47014, "10001", "pass1");
        dialog("Reconnect", "Disconnected. Retry?", "Retry", "Exit");
        // a server that takes the connection and never answers
        try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Retry reads serverUrl from the running MIDlet's class, so changing it there points
            // the new connection at the silent socket.
            Reach.set(midlet, "serverUrl", "socket://127.0.0.1:" + mute.getLocalPort());
            phone.command("Retry");
            phone.waitFor(d -> !"Reconnect".equals(d.getTitle()));
            // While the login waits, Cancel is the only command, and it leads back to the
            // Reconnect dialog.
            assertEquals(Arrays.asList("Cancel"), phone.commandLabels());
            phone.command("Cancel");
            dialog("Reconnect", "Disconnected. Retry?", "Retry", "Exit");
        }
    }

    @Test
    public void exitFromTheMainListAsksFirst() throws Exception {
        im.login("10001", "pass1");
        im.listShows("10002 20");
        // The second soft key on the main list asks before exiting; Cancel returns to the list and
        // OK ends the MIDlet.
        phone.press(Phone.SOFT2);
        dialog("Exit", "Exit now?", "OK", "Cancel");
        phone.command("Cancel");
        phone.waitFor(d -> Im.isList(d));
        phone.press(Phone.SOFT2);
        phone.waitFor(d -> "Exit".equals(d.getTitle()));
        phone.command("OK");
        Phone.until("ended", phone::ended);
    }
}
