/*
 * Runs one Bluetooth serial (btspp) link, as either server or client, on a background thread that
 * the constructor starts. The thread idles while waiting is true, and startServer or beginInquiry
 * clears it and picks the role. In server mode the thread makes the device discoverable, listens
 * on the service UUID and blocks until a client connects; serverReady marks the end of that
 * attempt. In client mode the DiscoveryListener callbacks collect up to 16 devices, and the thread
 * waits on pending until selectDevice names one, then searches it for the same UUID and opens a
 * stream; finished marks the end. Callers poll these flags, exchange length-prefixed packets with
 * readPacket and sendPacket, and release everything with closeStreams.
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

final class BluetoothLink implements DiscoveryListener, Runnable {
    /**
     * Shared by the server URL and the client service search so both ends match; false parses the
     * hex string as a full 128-bit UUID.
     */
    public static final UUID serviceUuid = new UUID("000050230000100080000002EE000001", false);
    /**
     * A btspp URL on localhost makes Connector.open return a notifier that listens for clients of
     * this UUID.
     */
    private static String connectionUrl = new StringBuffer().append("btspp://localhost:").append(serviceUuid).toString();
    DiscoveryAgent agent;
    UUID[] uuids;
    /**
     * The run thread polls this every 250 ms until startServer or beginInquiry clears it.
     */
    boolean waiting;
    /**
     * The client thread spins on this after inquiry until selectDevice clears it.
     */
    boolean pending;
    boolean inquiryDone;
    boolean searchDone;
    boolean servicesFound;
    String serviceUrl;
    boolean serverMode;
    /**
     * Set when acceptConnection returns, whether or not a client came, so callers check accepted
     * for the outcome.
     */
    boolean serverReady;
    boolean accepted;
    /**
     * Set when connectToDevice ends; clientConnected tells whether a stream was opened.
     */
    boolean finished;
    boolean clientConnected;
    boolean deviceReady;
    /**
     * Fixed capacity: deviceDiscovered drops any device past the 16th.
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
    RallyCanvas engine;

    public BluetoothLink(RallyCanvas engine) {
        this.engine = engine;
        this.deviceCount = 0;
        this.inquiryDone = false;
        this.searchDone = false;
        this.waiting = true;
        this.pending = true;
        // The thread starts at once but does nothing until a role is chosen.
        this.thread = new Thread(this);
        this.thread.start();
    }

    final void startServer() {
        // serverMode is set before waiting is cleared, because run reads it right after its wait
        // loop ends.
        this.serverMode = true;
        this.waiting = false;
        this.serverReady = false;
    }

    final void beginInquiry() {
        this.waiting = false;
        this.inquiryDone = false;
    }

    final boolean hasDevices() {
        return this.deviceCount > 0;
    }

    /**
     * Resets the search flags before releasing pending, so the thread's later wait loops cannot
     * see stale values; index must be below deviceCount.
     */
    final void selectDevice(int index) {
        this.selectedIndex = index;
        this.pending = false;
        this.servicesFound = false;
        this.searchDone = false;
        this.finished = false;
    }

    private void resolveDeviceNames() {
        for (int index = 0; index < this.deviceCount; ++index) {
            try {
                // getFriendlyName(true) queries the remote device; on failure the address is used,
                // so every slot ends up with a string.
                this.deviceNames[index] = this.devices[index].getFriendlyName(true);
            } catch (IOException e) {
                this.deviceNames[index] = this.devices[index].getBluetoothAddress();
            }
        }

    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (this.deviceCount < 16) {
            this.devices[this.deviceCount] = device;
            // Placeholder name until inquiryCompleted resolves the real ones.
            this.deviceNames[this.deviceCount] = "---";
            ++this.deviceCount;
        }

    }

    public final void inquiryCompleted(int discType) {
        // Names are resolved before inquiryDone is set, so a caller that sees inquiryDone reads
        // final names.
        this.resolveDeviceNames();
        this.inquiryDone = true;
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        for (int index = 0; index < records.length; ++index) {
            // Each record overwrites serviceUrl, so the last record wins; the URL asks for no
            // authentication or encryption and no master role.
            this.serviceUrl = records[index].getConnectionURL(0, false);
            this.servicesFound = true;
        }

    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        // Set whatever respCode reports, so the thread also stops waiting when the search fails;
        // servicesFound says whether a URL exists.
        this.searchDone = true;
    }

    // Packet layout: two header bytes, the second one holding the payload length.
    final boolean readPacket(byte[] buffer) {
        int available;
        try {
            // Returns false only when no byte is waiting, so callers can poll without blocking;
            // any later error returns true with a zeroed header, that is an empty packet.
            if ((available = this.input.available()) <= 0) {
                return false;
            }
        } catch (IOException e) {
            buffer[0] = 0;
            buffer[1] = 0;
            return true;
        }

        int position = 0;

        // Once data is available, read() blocks until the rest of the packet arrives.
        while (position < 2) {
            try {
                int value;
                if ((value = this.input.read()) > -1) {
                    buffer[position] = (byte) value;
                    ++position;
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

        // A payload too big for the buffer is discarded: with a 32-byte buffer and length 40, 42 >
        // 32 gives an empty packet.
        if (2 + buffer[1] > buffer.length) {
            buffer[0] = 0;
            buffer[1] = 0;
            return true;
        }

        // The payload fills buffer[2] onward; a length of 5 fills indexes 2 to 6.
        while (position < 2 + buffer[1]) {
            try {
                int value;
                if ((value = this.input.read()) > -1) {
                    buffer[position] = (byte) value;
                    ++position;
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

    final void sendPacket(byte[] buffer, int length) {
        try {
            // Write errors are swallowed, so the caller gets no sign that the link dropped.
            this.output.write(buffer, 0, length);
            this.output.flush();
        } catch (IOException e) {
        }

    }

    final void closeStreams() {
        // Each resource is closed in its own try, so one failure does not skip the rest; a field
        // is nulled only after its close succeeds.
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (IOException e) {
        }

        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (IOException e) {
        }

        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (IOException e) {
        }

        try {
            if (this.notifier != null) {
                this.notifier.close();
                this.notifier = null;
            }
        } catch (IOException e) {
        }

    }

    private void acceptConnection() {
        this.accepted = false;
        this.deviceReady = false;

        try {
            this.connection = null;
            this.localDevice = LocalDevice.getLocalDevice();
            // 10390272 is the limited inquiry access code
            this.localDevice.setDiscoverable(10390272);
            // deviceReady marks that the local stack answered and discoverability was set, before
            // listening begins.
            this.deviceReady = true;
            this.notifier = (StreamConnectionNotifier) Connector.open(connectionUrl);
            // Blocks until a client connects or the notifier fails.
            this.connection = this.notifier.acceptAndOpen();
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
            this.accepted = true;
        } catch (BluetoothStateException e) {
        } catch (IllegalArgumentException e) {
        } catch (IOException e) {
        }

        // Set on success and failure alike, so callers wait for serverReady and then check
        // accepted.
        this.serverReady = true;
    }

    private void connectToDevice() {
        this.deviceReady = false;

        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.deviceReady = true;
            this.agent = this.localDevice.getDiscoveryAgent();
            this.agent.startInquiry(10390272, this);

            // Inquiry results arrive through the callbacks; this loop polls for inquiryCompleted
            // every 500 ms.
            while (!this.inquiryDone) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }
        } catch (BluetoothStateException e) {
            // Marks the inquiry finished so pollers stop waiting, with no devices recorded.
            this.inquiryDone = true;
        }

        this.clientConnected = false;

        // Waits for selectDevice to pick a target from devices.
        while (this.pending) {
            RallyCanvas.sleep(250);
        }

        this.uuids = new UUID[1];
        this.uuids[0] = serviceUuid;

        try {
            // A null attribute set fetches only the default attributes, which include the protocol
            // data getConnectionURL needs.
            this.agent.searchServices((int[]) null, this.uuids, this.devices[this.selectedIndex], this);

            while (!this.searchDone) {
                RallyCanvas.sleep(100);
            }
        } catch (BluetoothStateException e) {
            this.searchDone = true;
        }

        if (this.servicesFound) {
            try {
                this.connection = (StreamConnection) Connector.open(this.serviceUrl);
                this.output = this.connection.openOutputStream();
                this.input = this.connection.openInputStream();
                this.clientConnected = true;
            } catch (IOException e) {
            }
        }

        // Set on every path, so pollers always see the end even when the connection failed.
        this.finished = true;
    }

    public final void run() {
        while (this.waiting) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
        }

        if (this.serverMode) {
            this.acceptConnection();
        } else {
            this.connectToDevice();
        }

    }
}
