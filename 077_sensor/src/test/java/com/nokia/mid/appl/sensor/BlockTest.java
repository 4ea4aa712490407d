/*
 * Starts with the own folio "Ann" and finds another phone's folio "Bob" by search. It opens that
 * folio, blocks its phone from the folio view, and checks that Preferences then counts one blocked
 * phone.
 */
package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** A found folio opens in its view; blocking its phone there counts it among the blocked. */
public class BlockTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        // The own folio must exist before the application starts.
        folio(memory, "Ann");
    }

    @Test
    public void theFoundFolioOpensAndItsPhoneIsBlocked() throws Exception {
        serviceOn();
        OtherPhone.offering("Bob");
        search("Bob / About me");
        assertEquals(Collections.singletonList("Bob / About me"), rows());
        row(0);
        command("Select");
        await("the folio view", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Block"));
        command("Block");
        await("the question", () -> phone.texts().contains("Block Bob?"));
        command("Yes");
        // Accepts either the confirmation text or the blocked view's commands, whichever the poll
        // sees first.
        await("the blocked view", () -> phone.texts().contains("Bob blocked")
                || phone.commandLabels().equals(Arrays.asList("Unblock", "Add", "Stop", "Clear all")));
        command("Stop");
        await("the search list", () -> titled("Search") && hasRow("Bob"));
        command("Back");
        await("the main screen", () -> titled("Sensor"));
        pick("Mode");
        await("the preferences", () -> titled("Preferences"));
        // The third row of Preferences holds the blocked count.
        assertEquals("Blocked / 1 blocked", rows().get(2));
    }
}
