package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The start: the main screen with its rows (no folio yet) and commands. */
public class StartTest extends SensorPhone {

    @Test
    public void theMainScreenShowsItsRows() {
        assertEquals(Arrays.asList("My folio / No folio", "Collection / 0 folios", "Message box / 0 messages",
                "Mode / Broadcast: Off"), rows());
        assertEquals(Arrays.asList("Select", "Exit", "Sound", "Help", "Reset"), phone.commandLabels());
    }
}
