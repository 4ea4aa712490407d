/*
 * Runs the incoming Bluetooth service on two threads. The constructor starts the first thread,
 * which makes the device discoverable, opens both notifiers, publishes the own folio in the push
 * record, starts a second thread and then serves the L2CAP notifier. The second thread finds the
 * notifiers already open and serves the serial port one. Each accepted connection is handled in
 * serve by a new BluetoothSession, kept in session so that answer can pass the user's reply to it.
 * stop clears active and closes both notifiers, which ends both accept loops.
 */
package com.nokia.mid.appl.sensor.bluetooth;

import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.util.FileUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.io.file.FileConnection;

/**
 * The Bluetooth service: the L2CAP server (service PTKIT, handshake and full exchange) and the
 * serial port push server (SENSOR_BTPUSH1, one message a connection, no replies). The push
 * service's record carries the own folio files in attributes 0x4444 (names), 0x4445 (contents in
 * 16-byte pieces) and 0x4446 (lengths), so a search reads profiles without connecting. Each
 * received item is reported to the screens with its status code as the event.
 */
public final class BluetoothSearch extends BluetoothDataTransfer implements Runnable {

    /** The notifiers: 0 the L2CAP one, 1 the serial port one. */
    public Vector connections = new Vector();

    /**
     * Loop flag for both accept threads, set once both notifiers are open and cleared by stop.
     */
    private boolean active;

    /**
     * The latest session, read by answer and replaced at the start of each connection.
     */
    private BluetoothSession session;

    public BluetoothSearch(SensorScreens dispatcher) {
        super(dispatcher);
        new Thread(this).start();
    }

    public final void run() {
        Object notifier = null;
        // The second thread is started inside this block, so the lock makes it wait until the
        // notifiers are in place; it then sees two of them and takes the branch for index 1.
        synchronized (this) {
            if (connections.size() == 0) {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    // The order matters: run and publishFolio expect element 0 to be the L2CAP
                    // notifier and element 1 the serial port one.
                    connections.addElement(Connector.open(SensorSettings.l2capUrl));
                    connections.addElement(Connector.open(SensorSettings.sppUrl));
                    active = true;
                    Vector folio = new Vector();
                    try {
                        // A folio that fails to load leaves the vector empty, and the service
                        // still starts.
                        com.nokia.mid.appl.sensor.xml.FolioCodec.loadFolio(FileUtils.getFolderPath(4), folio);
                    } catch (Exception e) {
                    }
                    publishFolio(connections, folio);
                    new Thread(this).start();
                    notifier = connections.elementAt(0);
                } catch (Exception e) {
                    // If either open fails, any notifier already opened is closed and event 8
                    // carries the error; active is set only after both opens succeed.
                    closeNotifiers();
                    dispatcher.handleEvent(null, null, e.getMessage(), null, 8);
                    return;
                }
                dispatcher.handleEvent(null, null, null, null, 6);
            } else {
                notifier = connections.elementAt(1);
            }
        }
        // The serial port notifier is a StreamConnectionNotifier and the L2CAP one is not, so this
        // tells each thread which protocol it serves.
        boolean push = notifier instanceof StreamConnectionNotifier;
        while (active) {
            Connection connection;
            try {
                connection = push ? ((StreamConnectionNotifier) notifier).acceptAndOpen()
                        : ((L2CAPConnectionNotifier) notifier).acceptAndOpen();
            } catch (Exception e) {
                // acceptAndOpen fails once stop closes the notifier, and that ends this thread.
                break;
            }
            // Each thread serves one connection at a time: the next accept waits until serve
            // returns.
            serve(connection, push);
        }
    }

    private void serve(Connection connection, boolean push) {
        BluetoothSession session;
        synchronized (this) {
            // setStopped(true) comes before the session starts and setStopped(false) in finally,
            // so the flag is reset however the session ends.
            setStopped(true);
            session = new BluetoothSession(dispatcher, this);
            this.session = session;
        }
        try {
            session.connection = connection;
            session.senderName = RemoteDevice.getRemoteDevice(connection)
                    .getBluetoothAddress();
            session.openInputStream2(connection);
            // A push connection only reads one message; the L2CAP exchange also opens the output
            // and runs the handshake before receiving.
            if (!push) {
                session.openOutputStream2(connection);
                session.handshake(false, false);
            }
            Vector result = session.receiveMessage(push);
            int status = ((Integer) result.elementAt(0)).intValue();
            // A negative status reports nothing.
            if (status > -1) {
                // the received item (a diary entry, else null) is the result's last element
                dispatcher.handleEvent(session.recipient, session.senderName, null, result.lastElement(), status);
            }
        } catch (Exception e) {
            // Any failure during the exchange is reported as event 13 with the exception's
            // message.
            dispatcher.handleEvent(session.recipient, session.senderName, e.getMessage(), null, 13);
        } finally {
            // Runs on success and failure alike, so the connection is always closed.
            session.closeConnections();
            setStopped(false);
        }
    }

    /** The user's answer to an incoming request (2 yes, 1 no). */
    public final void answer(int answer) {
        // Copied to a local, so a session replaced between the check and the call still gets a
        // non-null reference.
        BluetoothSession current = session;
        if (current != null) {
            current.setResponseCode(answer);
        }
    }

    public final void stop() {
        active = false;
        closeNotifiers();
    }

    /** Turns the service off; with notify set the screens are told (event 7). */
    public final void shutdown(boolean notify) {
        stop();
        if (notify) {
            dispatcher.handleEvent(null, null, null, null, 7);
        }
    }

    public final void setEnabled(boolean enabled) {
        // Enabling does nothing here, because the service runs from construction.
        if (!enabled) {
            stop();
        }
    }

    /**
     * Close failures are ignored so that every notifier gets its close attempt.
     */
    private synchronized void closeNotifiers() {
        for (int i = 0; i < connections.size(); i++) {
            try {
                ((Connection) connections.elementAt(i)).close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts the files of the own folio folder into the push service's record. The content is the
     * folio just saved there.
     */
    public static void publishFolio(Vector connections, Vector content) {
        // Without the serial port notifier at index 1 there is no record to update.
        if (connections == null || connections.size() < 2) {
            return;
        }
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            ServiceRecord record = local.getRecord((Connection) connections.elementAt(1));
            DataElement names = new DataElement(DataElement.DATSEQ);
            DataElement contents = new DataElement(DataElement.DATSEQ);
            DataElement lengths = new DataElement(DataElement.DATSEQ);
            String folder = FileUtils.getFolderPath(4);
            FileConnection dir = (FileConnection) Connector.open(folder);
            // Lists hidden files too; entries ending in "/" are subfolders and are skipped.
            Enumeration files = dir.list("*", true);
            dir.close();
            while (files.hasMoreElements()) {
                String name = (String) files.nextElement();
                if (name.endsWith("/")) {
                    continue;
                }
                FileConnection file = (FileConnection) Connector.open(folder + name);
                int length = (int) file.fileSize();
                // The buffer is rounded up to a multiple of 16 with zero padding: a 20-byte file
                // gets 32 bytes and two pieces, an empty file none. The true length goes to the
                // lengths list, so a reader can drop the padding.
                byte[] data = new byte[(length + 15) & ~15];
                InputStream in = file.openInputStream();
                for (int read = 0; read < length;) {
                    read += in.read(data, read, length - read);
                }
                in.close();
                file.close();
                DataElement pieces = new DataElement(DataElement.DATSEQ);
                // Each 16-byte piece becomes one U_INT_16 element, the 128-bit unsigned type of
                // the Bluetooth API.
                for (int offset = 0; offset < data.length; offset += 16) {
                    byte[] piece = new byte[16];
                    System.arraycopy(data, offset, piece, 0, 16);
                    pieces.addElement(new DataElement(DataElement.U_INT_16, piece));
                }
                names.addElement(new DataElement(DataElement.STRING, name));
                contents.addElement(pieces);
                lengths.addElement(new DataElement(DataElement.U_INT_4, length));
            }
            // 17476, 17477 and 17478 are 0x4444, 0x4445 and 0x4446; the three lists are filled in
            // step, so entry i of each describes the same file.
            record.setAttributeValue(17476, names);
            record.setAttributeValue(17477, contents);
            record.setAttributeValue(17478, lengths);
            // updateRecord makes the changed attributes visible to devices that search for the
            // service.
            local.updateRecord(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
