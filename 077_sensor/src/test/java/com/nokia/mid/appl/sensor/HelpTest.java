/*
 * Opens Help from the main screen and checks its seven topics under the title, then chooses My
 * folio and checks that topic's one-line page.
 */
package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Help: its topics, each opening its page. */
public class HelpTest extends SensorPhone {

    @Test
    public void helpListsTopicsAndOpensOne() {
        command("Help");
        await("the topics", () -> titled("Help"));
        // phone.texts() gives the screen's title first, then its entries.
        assertEquals(Arrays.asList("Help", "Start", "Profiles", "Collection", "My folio", "Search", "Subscriptions",
                "Blocking"), phone.texts());
        choose("My folio");
        await("the page", () -> titled("My folio"));
        assertEquals(Arrays.asList("My folio", "Help: my folio"), phone.texts());
    }
}
