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
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import testkit.Phone;
import testkit.Reach;

/**
 * A Bluetooth game on BlueCove's emulated stack: the phone hosts, finds the joining phone (the
 * test, a second emulated device offering the chess service) and invites it; moves go both ways.
 */
public class BluetoothHostTest {

    final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    volatile DataOutputStream out;
    volatile boolean offered;

    @Test
    public void searchInviteThenMovesTravelBothWays() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        EmulatorTestsHelper.runNewEmulatorStack(this::join);
        // The joining phone offers its game before the host searches.
        Phone.until("the service offered", () -> offered);
        Chess c = new Chess();
        c.mainMenu();
        c.choose("Chess", "Bluetooth");
        c.choose("Bluetooth game", "Search");
        c.phone.waitFor(d -> "Search".equals(Chess.menuTitle(d))
                && Arrays.asList((String[]) Reach.get(d, "items")).contains("Bob"));
        c.choose("Search", "Bob");
        c.phone.waitFor(d -> "Your name".equals(c.phone.title()));
        c.phone.enter(null, "Ann");
        c.phone.command("OK");
        assertArrayEquals(new byte[] { 4, 3, 'A', 'n', 'n' }, next());

        // The joining phone starts the game (it plays white) and opens e2-e4.
        send(10, 0, 1, SmsPhones.START);
        c.board();
        byte[] e4 = SmsPhones.START.clone();
        e4[52] = 0;
        e4[36] = 13;
        send(5, 1, 1, e4);
        Phone.until("the move on the board", () -> at(4, 4).equals("Pawn 0"));
        c.move(1, 4, 3, 4);
        byte[] move = next();
        assertEquals(5, move[0]);
        assertEquals("ply", 2, move[5]);
        assertEquals("e5", 14, move[9 + 28] % 50);
    }

    /** The joining phone: offers the chess service as "Bob" and reads the host's frames. */
    private void join() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:6c6e6f6b69612063686573732d310001;name=Bob");
            offered = true;
            StreamConnection link = notifier.acceptAndOpen();
            out = link.openDataOutputStream();
            DataInputStream in = link.openDataInputStream();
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

    /** A game frame from "Bob": type, name, then ply, draw flag, turn, sent flag and the board. */
    private void send(int type, int ply, int turn, byte[] board) throws Exception {
        byte[] frame = new byte[73];
        frame[0] = (byte) type;
        frame[1] = 3;
        System.arraycopy("Bob".getBytes(), 0, frame, 2, 3);
        frame[5] = (byte) ply;
        frame[7] = (byte) turn;
        System.arraycopy(board, 0, frame, 9, 64);
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }
}
