package com.nokia.mid.appl.bluetoothrace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The title, then the menu with its entries. */
public class StartTest extends RacePhone {

    @Test
    public void theTitleOpensTheMenu() {
        toMenu();
        assertEquals(Arrays.asList(MENU, "Join game", "New game", "Best times", "Help"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
        phone.select("New game");
        phone.waitFor(d -> titled("New game"));
        assertEquals(Arrays.asList("New game", "Single player", "Host game"), phone.texts());
    }
}
