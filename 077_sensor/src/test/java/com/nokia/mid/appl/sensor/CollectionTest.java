/*
 * Two tests on the folio collection. files seeds the own folio and, for the test named with
 * "aStored", a collection file in the application's format; that test checks how an entry without
 * text is listed. The other test finds a folio by search and adds it, and the main screen count
 * rises to one. It then opens the folio from the collection and deletes it, ending with a count of
 * zero.
 */
package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import testkit.Reach;

/** Collection: a found folio is added, listed and opened from the collection, then deleted. */
public class CollectionTest extends SensorPhone {

    /**
     * Lets files see which test is running.
     */
    @Rule
    public TestName test = new TestName();

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
        // Only the test whose name begins with "aStored" gets the stored collection; the other
        // starts without one.
        if (test.getMethodName().startsWith("aStored")) {
            // Two collected folios as the application saves them, the second one without text.
            Files.write(Files.createDirectories(memory.resolve("c/Sensor/Collection")).resolve("collection.txt"), utf(
                    "<mycollection>\r<item>\r\t<name>Bob</name>\r\t<text>About me</text>\r\t<image></image>\r"
                    + "\t<address>000000000001</address>\r\t<updated></updated>\r</item>\r"
                    + "<item>\r\t<name>Cid</name>\r\t<text></text>\r\t<image></image>\r"
                    + "\t<address>000000000002</address>\r\t<updated></updated>\r</item>\r</mycollection>\r"));
        }
    }

    @Test
    public void aStoredFolioWithoutTextKeepsNone() throws Exception {
        // The main row shows "2 folios" only once both stored entries have been read.
        await("the main screen", () -> hasRow("Collection / 2 folios"));
        pick("Collection");
        await("the collection", () -> titled("Collection") && rows().size() == 2);
        // Cid has no text (null), not the entry before it.
        assertEquals(Arrays.asList("Bob / About me", "Cid / null"), rows());
    }

    @Test
    public void aFoundFolioIsAddedViewedAndDeleted() throws Exception {
        serviceOn();
        OtherPhone.offering("Bob");
        search("Bob / About me");
        row(0);
        command("Select");
        await("the folio view", () -> phone.current().getClass().getSimpleName().equals("ItemListCanvas")
                && phone.commandLabels().contains("Add"));
        command("Add");
        // Accepts either the confirmation or the view already back with Stop and without Add,
        // whichever the poll catches.
        await("the folio added", () -> phone.texts().contains("Bob added to collection")
                || phone.commandLabels().contains("Stop") && !phone.commandLabels().contains("Add"));
        await("the folio view", () -> phone.commandLabels().contains("Stop") && !phone.commandLabels().contains("Add"));
        command("Stop");
        await("the search list", () -> titled("Search"));
        command("Back");
        await("the main screen", () -> titled("Sensor") && hasRow("Collection / 1 folios"));
        pick("Collection");
        await("the collection", () -> titled("Collection") && !rows().isEmpty());
        assertEquals(Collections.singletonList("Bob / About me"), rows());
        row(0);
        command("Select");
        await("Bob's folio", () -> phone.commandLabels().contains("Delete"));
        // The opened folio's focused row holds the owner's name.
        assertEquals("Bob", Reach.get(Reach.get(phone.current(), "current"), "text"));
        command("Delete");
        await("the question", () -> phone.texts().contains("Delete Bob from collection?"));
        command("Yes");
        // After Yes, the collection is shown again with no rows.
        await("the empty collection", () -> titled("Collection") && rows().isEmpty());
        command("Back");
        await("the main screen", () -> titled("Sensor") && hasRow("Collection / 0 folios"));
    }
}
