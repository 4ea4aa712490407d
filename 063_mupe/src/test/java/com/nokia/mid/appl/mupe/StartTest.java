package com.nokia.mid.appl.mupe;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The client asks its server for the first screen and shows its canvas. */
public class StartTest {
    private final Mupe mupe = new Mupe(47301);

    public StartTest() throws Exception {
    }

    @After
    public void stop() {
        mupe.stop();
    }

    @Test
    public void showsTheServersFirstCanvas() {
        mupe.screen("main");
        assertEquals("Thin client", mupe.attribute("main", "title", "text"));
        assertEquals("Item A", mupe.attribute("main", "a", "text"));
        assertEquals("a", mupe.selected());
    }
}
