package com.nokia.mid.appl.kqq4;

import org.junit.After;
import org.junit.Test;

import testkit.Phone;

/** The first start shows the info form; Enter (kept in RMS) opens the messenger; later starts go straight in. */
public class StartTest {
    private final Im im = new Im(27061);

    public StartTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        im.stop();
    }

    @Test
    public void enterIsKeptAndLaterStartsGoStraightIn() {
        im.phone.waitFor(d -> "KQQ".equals(d.getTitle()));
        org.junit.Assert.assertEquals(java.util.Arrays.asList("KQQ", "Welcome to KQQ. Enter starts the messenger."),
                im.phone.texts());
        im.phone.command("Enter");
        im.waitView("LoginForm");
        im.phone.restart();
        im.waitView("LoginForm");
    }
}
