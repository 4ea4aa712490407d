package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Bluetooth service: on, the other phone finds the phone's push service carrying its folio's
 * files; off, the service is gone.
 */
public class ServiceTest extends SensorPhone {

    @Override
    void files(Path memory) throws Exception {
        folio(memory, "Ann");
    }

    @Test
    public void theServiceOffersTheFolioUntilItIsTurnedOff() throws Exception {
        assertEquals(Arrays.asList("Service off / Select to start", "Hidden / Not visible"), rows().subList(0, 2));
        serviceOn();
        assertTrue(hasRow("Visible"));
        String files = OtherPhone.search();
        assertTrue(files, files.contains("SENSOR_BTPUSH1") && files.contains("Folio.txt") && files.contains("image1.png"));

        pick("Service on");
        await("the service off", () -> hasRow("Service off"));
        assertEquals("", OtherPhone.search());
    }
}
