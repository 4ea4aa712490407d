/*
 * Checks both ways off the title: a key opens a menu with no Continue and only Exit, and waiting
 * switches to a List on its own.
 */
package com.nokia.mid.appl.disco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The disco game's start: its title, then the menu. */
public class StartTest extends DiscoPhone {

    @Test
    public void aKeyOnTheTitleOpensTheMenu() {
        toMenu();
        assertEquals(Arrays.asList("Menu", "New game", "High scores", "Instructions"), phone.texts());
        assertEquals(Arrays.asList("Exit"), phone.commandLabels());
    }

    @Test
    public void theTitleOpensTheMenuAfterFiveSeconds() {
        phone.waitFor(d -> is(d, "TitleCanvas"));
        long start = System.currentTimeMillis();
        phone.waitFor(d -> d instanceof List);
        // The bound is under 5 s because timing starts only once the title is already showing.
        assertTrue(System.currentTimeMillis() - start > 3500);
    }
}
