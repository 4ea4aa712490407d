/*
 * Sets up both ends of an SMS game on port 50000. The test holds its own message connection under
 * the second number and queues every binary payload the app sends to it. The app is started last,
 * under the first number. Tests read the queue with next, which fails after Phone.WAIT, and write
 * messages with send, using payloads built by bytes and state.
 */
package com.nokia.mid.appl.chess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

import testkit.Phone;

/** The chess phone and the other phone of an SMS game (binary messages on port 50000), which the test plays. */
class SmsPhones {

    static final String NUMBER = "5550142", OTHER = "5550143";

    /** The start position as the game sends it (row 0 is black's back row). */
    static final byte[] START = { 54, 56, 58, 10, 12, 8, 6, 4, 2, 2, 2, 2, 2, 2, 2, 2,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 53, 55, 57, 9, 11, 7, 5, 3 };

    final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    MessageConnection other;

    Chess start() throws Exception {
        for (String n : new String[] { NUMBER, OTHER }) {
            // Messages left from earlier runs are deleted for both numbers, so none of them
            // reaches a new test.
            File[] old = new File(System.getProperty("java.io.tmpdir"), "sms/" + n + "/50000").listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
        }
        // sms.number holds the other number only while the test's connection opens, and is set to
        // the app's number before the app starts, so each side has its own number.
        System.setProperty("sms.number", OTHER);
        other = (MessageConnection) Connector.open("sms://:50000");
        System.setProperty("sms.number", NUMBER);
        other.setMessageListener(c -> {
            try {
                BinaryMessage m = (BinaryMessage) c.receive();
                // Every queued payload must come from the app's number.
                assertEquals("sms://" + NUMBER + ":50000", m.getAddress());
                inbox.add(m.getPayloadData());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new Chess();
    }

    byte[] next() throws InterruptedException {
        byte[] m = inbox.poll(Phone.WAIT, TimeUnit.MILLISECONDS);
        if (m == null) {
            throw new AssertionError("no SMS from the application");
        }
        return m;
    }

    void send(byte... payload) throws Exception {
        BinaryMessage m = (BinaryMessage) other.newMessage(MessageConnection.BINARY_MESSAGE);
        m.setAddress("sms://" + NUMBER + ":50000");
        m.setPayloadData(payload);
        other.send(m);
    }

    static byte[] bytes(Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object p : parts) {
            // Strings go in as their default-charset bytes, byte arrays as they are, and any
            // Number as one byte, so 300 would become 44.
            byte[] b = p instanceof String ? ((String) p).getBytes() : p instanceof byte[] ? (byte[]) p
                    : new byte[] { ((Number) p).byteValue() };
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The 68 bytes of a game message's state: ply, draw flag, turn, sent flag, then the board. */
    static byte[] state(int ply, int turn, byte[] board) {
        // Four state bytes plus the 64 board bytes make 68, and the draw and sent flags are always
        // 0 here.
        return bytes(ply, 0, turn, 0, board);
    }
}
