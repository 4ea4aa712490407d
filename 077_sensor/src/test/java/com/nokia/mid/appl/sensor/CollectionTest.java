package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

import testkit.Reach;

/** Collection: a found folio is added, listed and opened from the collection, then deleted. */
public class CollectionTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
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
        assertEquals("Bob", Reach.get(Reach.get(phone.current(), "current"), "text"));
        command("Delete");
        await("the question", () -> phone.texts().contains("Delete Bob from collection?"));
        command("Yes");
        await("the empty collection", () -> titled("Collection") && rows().isEmpty());
        command("Back");
        await("the main screen", () -> titled("Sensor") && hasRow("Collection / 0 folios"));
    }
}
