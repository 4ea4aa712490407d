/*
 * Four bad logins are tried in turn: a wrong password, the unknown 10009, the four-digit 1234 and
 * an empty account. Each must end in the same "Invalid account" error.
 */
package com.nokia.mid.appl.adreply;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** A wrong password (the server's RES=5), a short and an empty account are refused. */
public class MistakesTest {
    private final Im im = new Im(47015);

    public MistakesTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    /**
     * Waits for the error and then for the login form, because the next login starts from that
     * form.
     */
    private void refused() {
        im.phone.waitFor(d -> "Error".equals(d.getTitle()));
        assertEquals(Arrays.asList("Error", "Invalid account"), im.phone.texts());
        im.phone.waitFor(d -> "Login".equals(d.getTitle()));
    }

    @Test
    public void badAccountsAreRefused() throws Exception {
        im.login("10001", "wrong");
        refused();
        im.login("10009", "pass1");
        refused();
        im.login("1234", "pass1");
        refused();
        im.login("", "");
        refused();
    }
}
