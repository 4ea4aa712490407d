/*
 * Runs a Bluetooth race in which the phone under test hosts and the test, on a second device of
 * BlueCove's emulated stack, joins as the other phone. Both sides speak packets of
 * [type][length][payload]. Once the host has picked car and track, the test reads the host's type
 * 2 and type 6 packets and answers type 6 and type 3. It then watches the host's type 4 state
 * change, sends its own car state and a finishing time of 50, and checks the opponent's time, the
 * name and the result label the host shows.
 */
package com.nokia.mid.appl.rally3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import testkit.Phone;
import testkit.Reach;

/** The phone hosts; the test is the other phone, on its own device of BlueCove's emulated stack. */
public class BluetoothTest {

    private DataInputStream in;
    private OutputStream out;

    @After
    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Reads the next packet of this type ([type][length][payload]), skipping others. */
    private byte[] expect(int type) throws Exception {
        while (true) {
            int got = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedByte()];
            in.readFully(payload);
            if (got == type) {
                return payload;
            }
        }
    }

    /**
     * Reads a little-endian int at offset at; the top byte is not masked, so its sign carries into
     * the result, and bytes 50, 0, 0, 0 give 50.
     */
    private static int le(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    /**
     * Each value is written as one byte (write keeps its low 8 bits); the length byte is the
     * number of values, so a payload longer than 255 does not fit.
     */
    private void send(int type, int... payload) throws Exception {
        out.write(type);
        out.write(payload.length);
        for (int b : payload) {
            out.write(b);
        }
        out.flush();
    }

    @Test
    public void hostRacesTheOtherPhoneAndBothTimesGoOver() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads that have not picked a BlueCove stack fall back to this thread's stack.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Rally rally = new Rally();
        rally.menu(null, "Play", "Best times", "Options", "Help");
        rally.choose("Play");
        rally.menu("Select mode", "Cup", "Time attack", "Bluetooth");
        rally.choose("Bluetooth");
        rally.menu("Multiplayer", "Host", "Join");
        rally.choose("Host");
        // The other phone starts looking for the host's service only after the host has reached
        // its waiting mode.
        Phone.until("the host waits", () -> (Integer) rally.get("waitMode") == 1);
        StreamConnection[] link = new StreamConnection[1];
        // The lookup runs on a new emulated stack; link carries the opened connection out of the
        // lambda, and join waits at most Phone.WAIT.
        Thread other = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                        new UUID("000050230000100080000002EE000001", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                link[0] = (StreamConnection) Connector.open(url);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.join(Phone.WAIT);
        in = link[0].openDataInputStream();
        out = link[0].openOutputStream();
        rally.menu("Select car", "Car 1", "Car 2", "Car 3", "Car 4");
        rally.choose("Car 1");
        rally.menu("Select track", Rally.TRACKS);
        rally.choose("Track 1");
        assertEquals(0, expect(2)[0]);
        byte[] hello = expect(6);
        assertEquals("Player", new String(hello, 2, hello[1], "UTF-16BE"));
        // Same layout as the host's hello: byte 1 is the name's byte count, 6 for the three
        // UTF-16BE characters of "Bob".
        send(6, 2, 6, 0, 'B', 0, 'o', 0, 'b');
        expect(3);
        send(3, 0);
        // The host's car moves: its state comes four times a second.
        int firstZ = le(expect(4), 4);
        // Reads type 4 packets one after another until the int at offset 4 differs from the first
        // one seen.
        Phone.until("the host's car moves on", () -> {
            try {
                return le(expect(4), 4) != firstZ;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The other car, 2 units to the side, is shown there.
        send(4, 0, 0x80, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The x value of opponentPosition must come within 0.01 of 2.
        Phone.until("the other car placed", () -> Math.abs(((float[]) Reach.get(rally.get("opponentPosition"), "values"))[0] - 2.0F) < 0.01F);
        // A type 5 packet carries a finishing time of 50 as a little-endian int; the host answers
        // with its own time, which must be positive.
        send(5, 50, 0, 0, 0);
        int time = le(expect(5), 0);
        assertTrue(time > 0);
        // The wait ends once the foot line shows any of the result labels; label 1 is then
        // required.
        Phone.until("the result", () -> Arrays.asList(GameStrings.resultLabels).contains(rally.get("menuFoot")));
        assertEquals(50, rally.get("opponentTime"));
        assertEquals("Bob", rally.get("opponentName"));
        assertEquals(GameStrings.resultLabels[1], rally.get("menuFoot"));
    }
}
