package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import testkit.Reach;

/** The title, then the menu with its entries; after a pause the same game loop runs on. */
public class StartTest extends RacePhone {

    @Test
    public void theTitleOpensTheMenu() {
        toMenu();
        assertEquals(Arrays.asList(MENU, "Join game", "New game", "Best times", "Help"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
        phone.select("New game");
        phone.waitFor(d -> titled("New game"));
        assertEquals(Arrays.asList("New game", "Single player", "Host game"), phone.texts());
        Object loop = Reach.get(midlet(), "runner");
        phone.pause();
        phone.resume();
        assertSame(loop, Reach.get(midlet(), "runner"));
    }
}
