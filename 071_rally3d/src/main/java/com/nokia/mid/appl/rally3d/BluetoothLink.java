/*
 * Runs Bluetooth setup on a background thread started by the constructor, steered by plain boolean
 * flags shared with the game thread. The game thread picks a mode with startServerMode or
 * resetInquiry, picks a device with selectDevice, and polls isServerDone, isInquiryDone and
 * isFinished for the worker's progress. In server mode the device becomes discoverable, opens a
 * serial-port service on a fixed UUID and blocks until one client connects. In client mode it runs
 * an inquiry, collects devices through the DiscoveryListener callbacks, waits for a device to be
 * chosen, searches that device for the same UUID and connects to the URL it reports. Once streams
 * are open, readPacket and sendPacket exchange length-prefixed packets, and closeAll releases
 * every resource.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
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

/**
 * Bluetoothによる通信
 */
final class BluetoothLink implements Runnable, DiscoveryListener {

    /**
     * Service class UUID shared by both sides: the server publishes it and the client searches for
     * it; false builds it as a full 128-bit UUID.
     */
    private static UUID sUuid = new UUID(/* custom128BitServiceClassId */
    "000050230000100080000002EE000001", /* shortUUID */false);

    private static String serverUrl = "btspp://localhost:" + sUuid;

    private DiscoveryAgent discoveryAgent;

    private UUID[] searchUuids;

    /**
     * waiting holds run() at its start until a mode is chosen; searching holds the client after
     * inquiry until selectDevice; inquiryDone and serviceDone are set from listener callbacks;
     * serviceFound records that a service record supplied a URL.
     */
    private boolean waiting, searching, inquiryDone, serviceDone, serviceFound;

    private String serviceUrl;

    /**
     * serverDone and finished mark the end of the server or client path whatever the outcome;
     * serverReady and clientConnected mark success.
     */
    private boolean serverMode, serverDone, serverReady, finished,
            clientConnected;

    /**
     * At most 16 discovered devices are kept; deviceNames runs parallel to this array, and
     * deviceCount counts the filled slots.
     */
    private RemoteDevice[] devices = new RemoteDevice[16];

    String[] deviceNames = new String[16];

    int deviceCount;

    private int selectedIndex;

    private StreamConnectionNotifier notifier;

    private LocalDevice localDevice;

    private StreamConnection connection;

    private InputStream input;

    private OutputStream output;

    private Thread worker;

    private RallyCanvas owner;

    /**
     * ローカルデバイスの取得に成功したことを表す。
     */
    boolean localReady;

    /**
     * The worker starts at once but idles in run() until startServerMode or resetInquiry clears
     * waiting.
     */
    public BluetoothLink(RallyCanvas caller) {
        owner = caller;
        deviceCount = 0;
        inquiryDone = false;
        serviceDone = false;
        waiting = true;
        searching = true;
        worker = new Thread(this);
        worker.start();
    }

    final void startServerMode() {
        // serverMode is set before waiting is cleared, so the worker already sees server mode when
        // it leaves its wait loop.
        serverMode = true;
        waiting = false;
        serverDone = false;
    }

    final boolean isServerDone() {
        return serverDone;
    }

    final boolean isServerReady() {
        return serverReady;
    }

    /**
     * Clearing waiting with serverMode still false sends the worker into the client branch.
     */
    final void resetInquiry() {
        waiting = false;
        inquiryDone = false;
    }

    final boolean isInquiryDone() {
        return inquiryDone;
    }

    final boolean hasDevices() {
        if (deviceCount > 0) {
            return (true);
        }
        return (false);
    }

    /**
     * sel should be below deviceCount, since later slots of devices hold null; clearing searching
     * lets the client path go on to the service search.
     */
    final void selectDevice(int sel) {
        selectedIndex = sel;
        searching = false;
        serviceFound = false;
        serviceDone = false;
        finished = false;
    }

    final boolean isFinished() {
        return finished;
    }

    final boolean isClientConnected() {
        return clientConnected;
    }

    /**
     * Called by the discovery agent for each device found; devices beyond the sixteenth are
     * dropped, and names stay "---" until the inquiry completes.
     */
    public final void deviceDiscovered(RemoteDevice dev, DeviceClass cod) {
        if (deviceCount < 16) {
            devices[deviceCount] = dev;
            deviceNames[deviceCount] = "---";
            deviceCount++;
        }
    }

    /**
     * Friendly names are fetched only after the inquiry, querying each device (true forces a
     * remote request); on IOException the Bluetooth address is shown instead. inquiryDone is set
     * last so a poller sees the finished names.
     */
    public final void inquiryCompleted(int discType) {
        BluetoothLink h = this;
        for (int i = 0; i < h.deviceCount; ++(i)) {
            try {
                h.deviceNames[i] = h.devices[i].getFriendlyName(true);
            } catch (IOException e) {
                h.deviceNames[i] = h.devices[i].getBluetoothAddress();
            }
        }
        inquiryDone = true;
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        int i;
        // Each record overwrites serviceUrl, so the last one reported wins; the URL asks for no
        // authentication or encryption, and false means this side need not be master.
        for (i = 0; i < records.length; i++) {
            serviceUrl = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                    false);
            serviceFound = true;
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        // Any response code ends the wait, including an error or no match; serviceFound tells
        // success apart.
        serviceDone = true;
    }

    /**
     * Returns false at once when no byte is available. Otherwise it reads a two-byte header whose
     * second byte is the payload length, then blocks until that many payload bytes arrive. End of
     * stream, a read error, or a length that is negative or overflows the buffer zeroes the header
     * and still returns true. Example: header bytes (x, 5) with a 16-byte buffer read five more
     * bytes, filling packet[0..6].
     */
    final boolean readPacket(byte[] packet) {
        int ba, rr;
        try {
            ba = input.available();
            if (ba > 0) {
                rr = 0;
                while (rr < /* length of packet header */2) {
                    try {
                        if ((ba = input.read()) > -1) {
                            packet[rr++] = (byte) ba;
                        } else {
                            packet[0] = 0;
                            packet[1] = 0;
                            return (true);
                        }
                    } catch (IOException e) {
                        packet[0] = 0;
                        packet[1] = 0;
                        return (true);
                    }
                }
                // Bytes are signed, so a length above 127 shows up negative and is rejected here.
                if (packet[1] < 0
                        || /* length of packet header */2 + packet[1] > packet.length) {
                    packet[0] = 0;
                    packet[1] = 0;
                    return (true);
                }
                while (rr < (/* length of packet header */2 + packet[1])) {
                    try {
                        if ((ba = input.read()) > -1) {
                            packet[rr++] = (byte) ba;
                        } else {
                            packet[0] = 0;
                            packet[1] = 0;
                            return (true);
                        }
                    } catch (IOException e) {
                        packet[0] = 0;
                        packet[1] = 0;
                        return (true);
                    }
                }
                return (true);
            }
        } catch (IOException e) {
            packet[0] = 0;
            packet[1] = 0;
            return (true);
        }
        return (false);
    }

    /**
     * Writes the first rr bytes and flushes; an IOException is swallowed, so the caller gets no
     * sign of failure.
     */
    final void sendPacket(byte[] packet, int rr) {
        try {
            output.write(packet, 0, rr);
            output.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Each resource is closed in its own try so one failure does not stop the rest; a field is
     * nulled only after its close succeeds, so a later call skips it.
     */
    final void closeAll() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException e) {
        }
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException e) {
        }
        try {
            if (notifier != null) {
                notifier.close();
                notifier = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Polls every 250 ms until a mode is chosen, then runs one branch once and ends.
     */
    public final void run() {
        while (waiting) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        if (serverMode) {
            BluetoothLink h = this;
            // Both flags start false so a poller reads them as not ready while setup runs.
            h.serverReady = h.localReady = false;
            try {
                h.connection = null;
                h.localDevice = LocalDevice.getLocalDevice();
                // GIAC makes this device visible to a general inquiry, which is what the client
                // runs.
                h.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                h.localReady = true;
                h.notifier = (StreamConnectionNotifier) Connector.open(serverUrl);
                // acceptAndOpen blocks until one client connects.
                h.connection = h.notifier.acceptAndOpen();
                h.input = h.connection.openInputStream();
                h.output = h.connection.openOutputStream();
                h.serverReady = true;
            } catch (BluetoothStateException e) {
            } catch (IllegalArgumentException ex) {
            } catch (IOException ex) {
            }
            // Set whether setup succeeded or not; serverReady says which.
            h.serverDone = true;
        } else {
            BluetoothLink h = this;
            localReady = false;
            try {
                h.localDevice = LocalDevice.getLocalDevice();
                h.localReady = true;
                h.discoveryAgent = h.localDevice.getDiscoveryAgent();
                // startInquiry returns at once; deviceDiscovered and inquiryCompleted deliver the
                // results, and the latter sets inquiryDone to end this poll.
                h.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, h);
                while (!h.inquiryDone) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (BluetoothStateException ex) {
                // Bluetoothデバイスの準備に失敗
                h.inquiryDone = true;
            }
            h.clientConnected = false;
            // Waits for selectDevice to name the device to search.
            while (h.searching) {
                RallyCanvas.sleep(250);
            }
            h.searchUuids = new UUID[1];
            h.searchUuids[0] = sUuid;
            try {
                // A null attribute set asks for the default attributes; the search runs only on
                // the chosen device, for sUuid.
                h.discoveryAgent.searchServices(null, h.searchUuids,
                        h.devices[h.selectedIndex], h);
                int rr = 0;
                while (!h.serviceDone) {
                    RallyCanvas.sleep(100);
                }
            } catch (BluetoothStateException ex) {
                h.serviceDone = true;
            }
            // clientConnected becomes true only after the connection and both streams open; output
            // is opened before input.
            if (h.serviceFound) {
                try {
                    h.connection = (StreamConnection) Connector.open(h.serviceUrl);
                    h.output = h.connection.openOutputStream();
                    h.input = h.connection.openInputStream();
                    h.clientConnected = true;
                } catch (IOException e) {
                }
            }
            // Set whatever the outcome; clientConnected tells success.
            h.finished = true;
        }
    }
}
