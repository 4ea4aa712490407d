package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

import org.junit.Test;

/**
 * The Bluetooth service: on, the other phone finds the phone's push service carrying its folio's
 * files, and a connection to its L2CAP service gets the handshake; off, the service is gone.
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
        // A connection to the L2CAP service (subscribe, View) is answered with the handshake:
        // a control frame (type 270490770) carrying version 65537.
        ByteBuffer frame = ByteBuffer.wrap(OtherPhone.on(() -> {
            L2CAPConnection c = (L2CAPConnection) Connector.open(OtherPhone.l2capUrl);
            byte[] packet = new byte[c.getReceiveMTU()];
            c.receive(packet);
            c.close();
            return packet;
        }));
        assertEquals(270490770, frame.getInt(8));
        assertEquals(65537, frame.getInt(28));

        pick("Service on");
        await("the service off", () -> hasRow("Service off"));
        assertEquals("", OtherPhone.search());
    }
}
