package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

import testkit.Phone;

/**
 * The second phone, played by the test on its own device of BlueCove's emulated stack: finds and
 * joins a game, or hosts one, and speaks the game's messages (int id, then its payload).
 */
class OtherPhone {

    static final String UUID_TEXT = "000050220000100080000002EE000001";

    DataInputStream in;
    DataOutputStream out;

    /** Runs the call on the other phone's device. */
    @SuppressWarnings("unchecked")
    static <T> T on(Callable<T> call) throws Exception {
        Object[] result = new Object[2];
        Thread t = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        t.join(Phone.WAIT);
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }

    /** Searches as the game does; returns the games' names (attribute 0x0101) and their URLs. */
    static List<String[]> findGames() throws Exception {
        return on(() -> {
            List<String[]> games = new ArrayList<>();
            List<RemoteDevice> devices = new ArrayList<>();
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            Object done = new Object();
            DiscoveryListener listener = new DiscoveryListener() {
                public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
                    devices.add(d);
                }
                public void servicesDiscovered(int id, ServiceRecord[] records) {
                    for (ServiceRecord r : records) {
                        games.add(new String[] { (String) r.getAttributeValue(0x0101).getValue(),
                                r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false) });
                    }
                }
                public void serviceSearchCompleted(int id, int code) {
                    synchronized (done) {
                        done.notify();
                    }
                }
                public void inquiryCompleted(int type) {
                    synchronized (done) {
                        done.notify();
                    }
                }
            };
            synchronized (done) {
                agent.startInquiry(DiscoveryAgent.LIAC, listener);
                done.wait(Phone.WAIT);
                for (RemoteDevice d : devices) {
                    agent.searchServices(new int[] { 0x0101 }, new UUID[] { new UUID(UUID_TEXT, false) }, d, listener);
                    done.wait(Phone.WAIT);
                }
            }
            return games;
        });
    }

    static OtherPhone join(String url) throws Exception {
        return on(() -> new OtherPhone((StreamConnection) Connector.open(url)));
    }

    /** Hosts a game of that name; the connection of the phone that joins comes from accepted(). */
    static StreamConnectionNotifier host(String game) throws Exception {
        return on(() -> {
            LocalDevice device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.LIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
                    .open("btspp://localhost:" + UUID_TEXT + ";name=Beach Rally II Game Server");
            device.getRecord(notifier).setAttributeValue(0x0101, new DataElement(DataElement.STRING, game));
            return notifier;
        });
    }

    static OtherPhone accepted(StreamConnectionNotifier notifier) throws IOException {
        return new OtherPhone(notifier.acceptAndOpen());
    }

    OtherPhone(StreamConnection c) throws IOException {
        in = c.openDataInputStream();
        out = c.openDataOutputStream();
    }

    void send(int id, String text) throws IOException {
        out.writeInt(id);
        out.writeUTF(text);
        out.flush();
    }

    void send(int id, int... values) throws IOException {
        out.writeInt(id);
        for (int v : values) {
            out.writeInt(v);
        }
        out.flush();
    }

    /** Game data (9) received: count and last values; checkpoints (8) received: number, time. */
    volatile int states;
    volatile int[] state;
    final List<int[]> checkpoints = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Reads the race's messages on a thread of its own until the link closes; acknowledges Leave. */
    void listen() {
        new Thread(() -> {
            try {
                while (true) {
                    int id = in.readInt();
                    if (id == 9) {
                        state = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
                        states++;
                    } else if (id == 8) {
                        checkpoints.add(new int[] { in.readInt(), in.readInt() });
                    } else if (id == 3) {
                        send(6); // the host acknowledges the player's leaving
                    }
                }
            } catch (IOException e) {
                // The link is closed.
            }
        }).start();
    }

    /** Reads the next message with this id, skipping game data (9); returns its text, if any. */
    String expect(int id) throws IOException {
        int got;
        while ((got = in.readInt()) == 9 && id != 9) {
            in.skipBytes(16);
        }
        if (got != id) {
            throw new AssertionError("message " + got + ", not " + id);
        }
        return id <= 2 ? in.readUTF() : null;
    }
}
