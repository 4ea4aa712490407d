package com.nokia.mid.appl.chess;

import static com.nokia.mid.appl.chess.Chess.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import testkit.Phone;

/**
 * A Bluetooth game on BlueCove's emulated stack: the phone joins; the test is the hosting phone
 * (a second emulated device), which finds it, invites it and plays.
 */
public class BluetoothJoinTest {

    final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    volatile DataOutputStream out;

    @Test
    public void joinThenMovesTravelBothWays() throws Exception {
        // The phone's threads share one emulated device; the host's thread has another.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Bluetooth");
        c.choose("Bluetooth game", "New game");
        c.phone.waitFor(d -> "Your name".equals(c.phone.title()));
        c.phone.enter(null, "Ann");
        c.phone.command("OK");

        EmulatorTestsHelper.runNewEmulatorStack(this::host);
        Phone.until("connected", () -> out != null);
        // The invitation (type 4, the host's name) starts the game; the phone sends the position.
        send(4, 4, "Host");
        c.board();
        byte[] sync = next();
        // (type 10: sync; ply 0, and the turn byte names the host's side to it)
        assertArrayEquals(new byte[] { 10, 3, 'A', 'n', 'n', 0, 0, 1, 0 }, Arrays.copyOf(sync, 9));
        // The joining phone plays white: e2-e4 goes over.
        c.move(6, 4, 4, 4);
        byte[] move = next();
        assertEquals(5, move[0]);
        assertEquals("ply", 1, move[5]);
        assertEquals("e4", 13, move[9 + 36] % 50);
        // The host answers e7-e5.
        byte[] state = Arrays.copyOfRange(move, 5, 73);
        state[0] = 2;
        state[2] = 0;
        state[4 + 12] = 0;
        state[4 + 28] = 14;
        send(5, 4, "Host", state);
        Phone.until("the answer on the board", () -> at(3, 4).equals("Pawn 1"));
        c.move(7, 6, 5, 5);
        assertEquals("Knight 0", at(5, 5));
        assertEquals(3, next()[5]);
    }

    /** The hosting phone: finds the chess service, connects and reads its frames. */
    private void host() {
        try {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            String url = null;
            long end = System.currentTimeMillis() + Phone.WAIT;
            while (url == null && System.currentTimeMillis() < end) {
                url = agent.selectService(new UUID("6c6e6f6b69612063686573732d310001", false),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }
            StreamConnection link = (StreamConnection) MicroeditionConnector.open(url);
            DataInputStream in = link.openDataInputStream();
            out = link.openDataOutputStream();
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                frames.add(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] next() throws InterruptedException {
        byte[] f = frames.poll(Phone.WAIT, TimeUnit.MILLISECONDS);
        if (f == null) {
            throw new AssertionError("no frame from the phone");
        }
        return f;
    }

    private void send(int type, int length, String name, byte... data) throws Exception {
        byte[] frame = new byte[2 + length + data.length];
        frame[0] = (byte) type;
        frame[1] = (byte) length;
        System.arraycopy(name.getBytes(), 0, frame, 2, length);
        System.arraycopy(data, 0, frame, 2 + length, data.length);
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }
}
