package com.nokia.mid.appl.kqq4;

import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;
import testkit.Reach;

/**
 * Login with number, password and status; the contact list comes from the server; also a wrong password
 * and a lost connection.
 */
public class LoginTest {
    private final Im im = new Im(27063);

    public LoginTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void loginAwayShowsTheListsWithTheServersContacts() {
        im.enter();
        im.login("10001", "pass1", true);
        im.waitView("ImTabBar");
        Phone.until("contacts", () -> im.contacts().equals(Arrays.asList("10002 Bob 20", "10003 Carol 20")));
        Phone.until("online, away", () -> im.server.stateOf(10001) == 40);
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        im.enter();
        im.login("10001", "nope");
        im.phone.waitFor(d -> Phone.texts(d).contains("Wrong password"));
        assertEquals(false, im.server.isOnline(10001));
        // OK, Back (the right soft key) leaves the sign-in view, and the right password logs in
        im.phone.command("OK");
        im.waitView("LoginForm");
        im.phone.press(Phone.SOFT2);
        im.phone.press(Phone.UP);
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
    }

    @Test
    public void aClearedNumberIsRefusedWithAnAlert() {
        im.enter();
        // a key ends the logo; the clear key empties the number field, and the login is refused
        im.phone.press('0');
        im.phone.press(-8);
        im.phone.press(Phone.SOFT2);
        im.phone.waitFor(d -> Phone.texts(d).contains("Cannot log in"));
    }

    @Test
    public void aLostConnectionLeavesTheNameRequestsStopped() throws Exception {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Object heartbeat = Reach.get(im.core(), "heartbeat");
        // the group names arrived, so the name requests stopped (true: idle)
        Phone.until("names arrived", () -> (Boolean) Reach.get(heartbeat, "running"));
        // the server drops the link
        ((Socket) Reach.get(((Map<?, ?>) Reach.get(im.server, "online")).get(10001L), "socket")).close();
        im.phone.waitFor(d -> Phone.texts(d).contains("Connection lost"));
        assertEquals(true, Reach.get(heartbeat, "running"));
    }
}
