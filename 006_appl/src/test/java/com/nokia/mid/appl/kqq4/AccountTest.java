package com.nokia.mid.appl.kqq4;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;

/** The own status shows and (Away, then Online) reaches the server; Exit logs out and ends the application. */
public class AccountTest {
    private final Im im = new Im(27069);

    public AccountTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    /** Menu (left soft key), the entry at index, then in its submenu the entry at sub (or none). */
    private void menu(int index, int sub) {
        im.phone.press(Phone.SOFT1);
        for (int i = 0; i < index; i++) {
            im.phone.press(Phone.DOWN);
        }
        im.phone.press(Phone.FIRE);
        for (int i = 0; i < sub; i++) {
            im.phone.press(Phone.DOWN);
        }
        if (sub >= 0) {
            im.phone.press(Phone.FIRE);
        }
    }

    @Test
    public void ownStatusAndExit() {
        im.enter();
        im.login("10001", "pass1");
        im.waitView("ImTabBar");
        Phone.until("online", () -> im.server.stateOf(10001) == 10);
        // the lists' soft-key bar shows the own status icon (of /im16.png) in its middle
        Phone.until("own status shown", () -> im.phone.render(240, 320)[308 * 240 + 120] == 0x4A90D9);
        // Status, Away
        menu(1, 1);
        Phone.until("away", () -> im.server.stateOf(10001) == 40);
        // Status, Online
        menu(1, 0);
        Phone.until("online again", () -> im.server.stateOf(10001) == 10);
        // Exit, the last of the eight entries of a group's menu
        menu(7, -1);
        Phone.until("ended", im.phone::ended);
        // logged out: the server drops the number once the client has closed its socket
        Phone.until("logged out", () -> !im.server.isOnline(10001));
    }
}
