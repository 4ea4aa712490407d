package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

/** A search asked for with the service off is refused with a note; the main screen stays. */
public class MistakeTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void aSearchWithTheServiceOffIsRefused() {
        pick("Hidden");
        await("the refusal", () -> phone.texts().contains("Start the service first"));
        await("the main screen", () -> titled("Sensor"));
        assertTrue(hasRow("Service off"));
    }
}
