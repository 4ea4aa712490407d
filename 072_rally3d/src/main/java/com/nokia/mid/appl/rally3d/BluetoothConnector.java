/*
 * Sets up one Bluetooth serial link between two players, as either the side that listens or the
 * side that searches. The constructor starts a worker thread that idles until requestServer or
 * cancelWait clears keepWaiting. run then takes the server path if asServer is set, otherwise the
 * client path. The game thread polls isReady, isAccepted, isInquiryDone, isFinished and isLinked,
 * which the worker and the DiscoveryListener callbacks set. Client mode also needs selectService
 * after inquiry ends. Once connected, readPacket and writePacket exchange length-prefixed packets
 * over the shared streams, and closeStreams releases them.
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
 * Module for Bluetooth communication.
 * Handles device discovery, service discovery, and packet I/O.
 * Runs in a separate thread for non-blocking operations.
 */
class BluetoothConnector implements DiscoveryListener, Runnable {
    /**
     * Both sides use this UUID: the server advertises it through serviceUrl and the client
     * searches for it, so the two must match.
     */
    public static final UUID serviceUuid = new UUID("000050230000100080000002EE000001", false);
    /**
     * With "localhost" as the host, Connector.open returns a notifier that registers this service
     * and accepts incoming links, rather than opening an outgoing connection.
     */
    private static String serviceUrl = "btspp://localhost:" + serviceUuid;
    DiscoveryAgent agent;
    UUID[] searchUuids;
    /**
     * While true, the worker stays in run's sleep loop without choosing a mode.
     */
    boolean keepWaiting;
    /**
     * While true, runClient stays in its wait loop after inquiry; selectService clears it.
     */
    boolean searching;
    boolean inquiryDone;
    boolean searchDone;
    boolean serviceFound;
    String serviceConnUrl;
    boolean asServer;
    boolean ready;
    boolean accepted;
    boolean finished;
    boolean linked;
    boolean localReady;
    /**
     * Fixed capacity of 16 discovered devices; deviceNames uses the same indexes, and
     * deviceDiscovered drops any device past the sixteenth.
     */
    RemoteDevice[] devices = new RemoteDevice[16];
    String[] deviceNames = new String[16];
    int deviceCount;
    int selectedIndex;
    StreamConnectionNotifier notifier;
    LocalDevice localDevice;
    StreamConnection connection;
    InputStream input;
    OutputStream output;
    Thread thread;
    RallyCanvas host;

    /**
     * The flags are set before the thread starts, so the worker's first read of keepWaiting
     * already sees true.
     */
    public BluetoothConnector(RallyCanvas parent) {
        host = parent;
        deviceCount = 0;
        inquiryDone = false;
        searchDone = false;
        keepWaiting = true;
        searching = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Request server mode.
     */
    void requestServer() {
        // asServer is set before keepWaiting is cleared, because the worker reads asServer right
        // after it leaves its wait loop.
        asServer = true;
        keepWaiting = false;
        ready = false;
    }

    /**
     * Check if server mode ready.
     */
    boolean isReady() {
        return ready;
    }

    /**
     * Check if client accepted.
     */
    boolean isAccepted() {
        return accepted;
    }

    /**
     * Cancel connection attempt.
     */
    void cancelWait() {
        // asServer keeps its value, so unless requestServer ran first the worker proceeds into
        // runClient. isInquiryDone reports false until inquiryCompleted sets it again.
        keepWaiting = false;
        inquiryDone = false;
    }

    /**
     * Check if device discovery complete.
     * @return true if discovery finished
     */
    boolean isInquiryDone() {
        return inquiryDone;
    }

    /**
     * Check if devices found.
     * @return true if any devices discovered
     */
    boolean hasDevices() {
        return deviceCount > 0;
    }

    /**
     * Select device for connection.
     * @param index Device index
     */
    void selectService(int index) {
        // index must be below deviceCount. Clearing searching releases runClient, which then
        // searches the chosen device; the result flags are reset so stale values from an earlier
        // attempt are not polled.
        selectedIndex = index;
        searching = false;
        serviceFound = false;
        searchDone = false;
        finished = false;
    }

    /**
     * Check if connection attempt finished.
     * @return true if finished (success or fail)
     */
    boolean isFinished() {
        return finished;
    }

    /**
     * Check if connected.
     * @return true if linked
     */
    boolean isLinked() {
        return linked;
    }

    /**
     * Get device friendly names.
     */
    void resolveDeviceNames() {
        // getFriendlyName(true) queries the remote device. If that fails, the Bluetooth address is
        // used instead, so every listed device ends up with a printable label.
        for (int i = 0; i < deviceCount; i++) {
            try {
                deviceNames[i] = devices[i].getFriendlyName(true);
            } catch (IOException e) {
                deviceNames[i] = devices[i].getBluetoothAddress();
            }
        }
    }

    // DiscoveryListener callbacks
    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        if (deviceCount < 16) {
            devices[deviceCount] = device;
            // "---" stands in until resolveDeviceNames replaces it when the inquiry ends.
            deviceNames[deviceCount] = "---";
            deviceCount++;
        }
    }

    public void inquiryCompleted(int discType) {
        // Names are resolved before inquiryDone is set, so a caller that sees the inquiry as done
        // also gets finished names.
        resolveDeviceNames();
        inquiryDone = true;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Each record overwrites serviceConnUrl, so the last record delivered is the one used.
        // Argument 0 asks for no authentication or encryption; false means master role is not
        // required.
        for (int idx = 0; idx < records.length; idx++) {
            serviceConnUrl = records[idx].getConnectionURL(0, false);
            serviceFound = true;
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        // Set for every response code, so the client moves on after errors too; serviceFound tells
        // whether any record arrived.
        searchDone = true;
    }

    /**
     * Read next packet.
     * @return true if packet read
     */
    boolean readPacket(byte[] buffer) {
        // Returns false only when no byte is waiting; every other path returns true.
        try {
            if (input.available() <= 0) {
                return false;
            }
        } catch (IOException e) {
            // All read failures come back as a read packet with both header bytes zeroed, rather
            // than as false.
            buffer[0] = 0;
            buffer[1] = 0;
            return true;
        }

        // Byte 1 of the header is the payload length. For example, if buffer[1] is 5, the second
        // loop reads until totalLength reaches 7.
        int totalLength = 0;
        while (totalLength < 2) {
            try {
                int b = input.read();
                if (b > -1) {
                    buffer[totalLength] = (byte) b;
                    totalLength++;
                } else {
                    buffer[0] = 0;
                    buffer[1] = 0;
                    return true;
                }
            } catch (IOException e) {
                buffer[0] = 0;
                buffer[1] = 0;
                return true;
            }
        }
        // Rejects a packet that would overrun the buffer. For example, with a 64-byte buffer, a
        // length of 70 would need 72 bytes, so a zeroed header is returned.
        if (2 + buffer[1] > buffer.length) {
            buffer[0] = 0;
            buffer[1] = 0;
            return true;
        }
        while (totalLength < 2 + buffer[1]) {
            try {
                int b = input.read();
                if (b > -1) {
                    buffer[totalLength] = (byte) b;
                    totalLength++;
                } else {
                    buffer[0] = 0;
                    buffer[1] = 0;
                    return true;
                }
            } catch (IOException e) {
                buffer[0] = 0;
                buffer[1] = 0;
                return true;
            }
        }
        return true;
    }

    /**
     * Send packet.
     */
    void writePacket(byte[] packet, int length) {
        try {
            // Sends the first length bytes and flushes each packet right away; write errors are
            // silently dropped.
            output.write(packet, 0, length);
            output.flush();
        } catch (IOException e) {}
    }

    /**
     * Close all streams.
     */
    void closeStreams() {
        // Each stream has its own try, so a failed close does not skip the later ones. The fields
        // are set to null so a second call does nothing.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException e) {}
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (IOException e) {}
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException e) {}
        try {
            if (notifier != null) {
                notifier.close();
                notifier = null;
            }
        } catch (IOException e) {}
    }

    /**
     * Server mode: wait for connection.
     */
    void runServer() {
        // Server path. Make the device discoverable, register the service, block in acceptAndOpen
        // until a client connects, then open both streams.
        accepted = false;
        localReady = false;
        try {
            connection = null;
            localDevice = LocalDevice.getLocalDevice();
            // Uses the same access-code constant that the client passes to startInquiry.
            localDevice.setDiscoverable(10390272);
            localReady = true;
            notifier = (StreamConnectionNotifier) Connector.open(serviceUrl);
            connection = notifier.acceptAndOpen();
            input = connection.openInputStream();
            output = connection.openOutputStream();
            accepted = true;
        } catch (BluetoothStateException e) {
        } catch (IllegalArgumentException | IOException e) {
        }
        // Set on success and on failure alike, so isReady means "attempt over"; isAccepted tells
        // whether a client actually connected.
        ready = true;
    }

    /**
     * Client mode: discover and connect.
     */
    void runClient() {
        // Client path. Run the inquiry, wait for the player to pick a device, search that device
        // for serviceUuid, then connect to the URL found.
        localReady = false;
        try {
            localDevice = LocalDevice.getLocalDevice();
            localReady = true;
            agent = localDevice.getDiscoveryAgent();
            agent.startInquiry(10390272, this);
            // Polls every 500 ms until inquiryCompleted sets the flag.
            while (!inquiryDone) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
        } catch (BluetoothStateException e) {
            // On a Bluetooth error, the inquiry is marked done so the caller's polling ends with
            // whatever devices were found, possibly none.
            inquiryDone = true;
        }
        linked = false;
        // Stays here until selectService clears searching.
        while (searching) {
            // awaiting selection
            host.sleep(250);
        }
        searchUuids = new UUID[1];
        searchUuids[0] = serviceUuid;
        try {
            // A null attribute set requests only the default attributes; searchUuids holds the
            // single service UUID.
            agent.searchServices(null, searchUuids, devices[selectedIndex], this);
            while (!searchDone) {
                host.sleep(100);
            }
        } catch (BluetoothStateException e) {
            searchDone = true;
        }
        // Connects only if servicesDiscovered supplied a URL. linked stays false if opening fails.
        if (serviceFound) {
            try {
                connection = (StreamConnection) Connector.open(serviceConnUrl);
                output = connection.openOutputStream();
                input = connection.openInputStream();
                linked = true;
            } catch (IOException e) {}
        }
        // Set whether or not a link was made; callers check isLinked to tell.
        finished = true;
    }

    /* Main worker thread. */
    public void run() {
        // Polls every 250 ms for a mode choice, then runs exactly one of the two paths and the
        // thread ends.
        while (keepWaiting) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {}
        }
        if (asServer) {
            runServer();
        } else {
            runClient();
        }
    }
}
