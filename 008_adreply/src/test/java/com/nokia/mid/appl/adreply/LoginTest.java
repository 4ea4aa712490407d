package com.nokia.mid.appl.adreply;

import org.junit.After;
import org.junit.Test;

/** Login shows the friends and their status from the server, kept up as friends come and go. */
public class LoginTest {
    private final Im im = new Im(47012);

    public LoginTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void mainListShowsFriendsAndTheirStatus() throws Exception {
        Im.Buddy carol = new Im.Buddy(47012, "10003", "pass3");
        im.login("10001", "pass1");
        im.listShows("10002 20");
        // Carol was online at the login: her nickname is asked for
        im.listShows("Carol 10");
        Im.Buddy bob = new Im.Buddy(47012, "10002", "pass2");
        im.listShows("Bob 10");
        bob.socket.close();
        im.listShows("Bob 20");
        carol.socket.close();
    }
}
