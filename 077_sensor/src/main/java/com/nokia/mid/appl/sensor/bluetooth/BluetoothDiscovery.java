package com.nokia.mid.appl.sensor.bluetooth;

import com.nokia.mid.appl.sensor.CodedSensorException;
import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorFailureException;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.AlertScreen;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.FolioCodec;
import com.nokia.mid.appl.sensor.xml.XmlParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A class that discovers devices and services and communicates over bluetooth.
 */
public final class BluetoothDiscovery extends BluetoothDataTransfer
                                      implements Runnable, DiscoveryListener {

    /** A request queue, of int[] arrays */
    private Vector requestQueue;

    /** A queue of vectors of integer indexes that contains devices for which
       to perform the action */
    private Vector deviceIndexQueue;

    /** A queue of vectors of requested device names */
    private Vector extraQueue;

    /** A queue of sensor paths. */
    private Vector pathQueue;

    /** The DiscoveryAgent of the system */
    private DiscoveryAgent discoveryAgent;

    /** True if the engine thread should stop its operation */
    private boolean stopRequested;

    /** The worker thread */
    private Thread workerThread;

    /** Transaction id of the currently ongoing service search. Used to cancel a service
        search */
    private int searchId;

    /** Completion code for device inquiry and service search */
    private int completionCode;

    /** The UUID array used in service search */
    private UUID[] serviceUuids;

    /** Default UUID */
    private UUID[] defaultUuids;

    /**
    * An array of attribute id's for service search, including the file
    * transfer attributes when those are browsed.
    */
    private int[] attributeIds;

    /** An array of current ops */
    private int[] currentOps;

    /** Variable for counting found devices during device inquiry */
    int deviceCount;

    /** Indicates the type of operation currently running */
    private int operation;

    /** The operation type and mode for Bluetooth discovery (SEARCH or REFRESH)
    */
    int mode;

    /** Current deviceIndex, used in service discovery */
    int deviceIndex;

    /**
    * The constructor, starts the discovery thread.
    *
    * @param caller A splash caller implementation to attach to the engine.
    */
    public BluetoothDiscovery(SensorScreens caller) {
        super(caller);
        dispatcher = caller;

        defaultUuids = new UUID[1];
        defaultUuids[0] = new UUID(0x100); // L2CAP UUID

        serviceUuids = new UUID[1];
        serviceUuids[0] = SensorSettings.serviceUuid;

        if (SensorSettings.captureSupported || SensorSettings.isJ2me) {
            // Only the service name attribute
            this.attributeIds =
            new int[] { 256 };
        } else {
            // The service name and the file transfer attributes
            this.attributeIds =
            new int[] { 256, 17476, 17477, 17478 };
        }

        requestQueue = new Vector(1);
        deviceIndexQueue = new Vector();
        extraQueue = new Vector();
        pathQueue = new Vector();
        // The worker reads Sensor.btManager at once: it is this discovery before the worker starts
        // (set only after the constructor, a worker that ran first marked Bluetooth unusable).
        Sensor.btManager = this;
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
    * Returns a boolean describing if a search is going on.
    */
    public final synchronized boolean isSearching() {
        boolean searching = false;
        for (int i = 0; i < currentOps.length; i++) {
            int operation = currentOps[i];
            if ((operation == 161)  || (operation == 162) || (operation == 163)
                || (operation == 164) || (operation == 165)) {
                searching = true;
                break;
            }
        }
        return searching;
    }

    /**
    * The engine's thread body, loops forever handling requests and waiting for
    * new requests.
    */
    public final void run() {
        try {
            // Get the properties of the device
            LocalDevice localDevice;
            if ((localDevice = getLocalDevice()) == null) {
                throw new CodedSensorException(8, "BT IS OFF");
            }
            // Request DiscoveryAgent object
            discoveryAgent = localDevice.getDiscoveryAgent();

            Vector indexes = null;
            Vector extra = null;
            String sensorPath = null;
            while (!stopRequested) {
                if (requestQueue.size() > 0) {
                    synchronized(this) {
                        currentOps = (int[])requestQueue.firstElement();
                        indexes = (Vector)deviceIndexQueue.firstElement();
                        extra = (Vector)extraQueue.firstElement();
                        sensorPath = (String)pathQueue.firstElement();
                        requestQueue.removeElementAt(0);
                        deviceIndexQueue.removeElementAt(0);
                        extraQueue.removeElementAt(0);
                        pathQueue.removeElementAt(0);
                    }
                } else {
                    // Idle, wait for requests
                    currentOps = new int[] { 160 };
                }
                for (int i = 0; i < currentOps.length; i++) {
                    int type = -1;
                    // last chance to find help for errors from this particular op
                    // (INQUIRY, SERVICE SEARCH etc.)
                    try {
                        switch (currentOps[i]) {
                            case 160: {
                                // idle: the client's busy mark (set by tryCancel(1) below) is cleared
                                Sensor.btManager.setStopped(false);
                                this.operation = currentOps[i];
                                synchronized(this) {
                                    if (requestQueue.size() == 0) {
                                        await();
                                    }
                                }
                                if (Sensor.btManager.tryCancel(-1)) {
                                    if (currentOps[i] != 163) {
                                        throw new CodedSensorException(7, "ERROR, BT BUSSY");
                                    }
                                    cancel();
                                }
                                if (Sensor.btManager.tryCancel(1)) {
                                    throw new CodedSensorException(7, "ERROR, BT BUSSY");
                                }
                                break;
                            }
                            case 161:
                            case 163:
                            case 164: {
                                // device inquiry
                                this.operation = currentOps[i];
                                type = 2;
                                mode = this.operation;

                                if ((indexes == null) || (indexes.size() == 0)) {
                                    // no specific devices, so this is an inquiry
                                    startInquiry();
                                }
                                break;
                            }

                            case 162:
                            case 165: {
                                // service search; cancel a preceding refresh inquiry first
                                if (i > 0) {
                                    if (currentOps[i-1] == 163) {
                                        cancel();
                                    }
                                }

                                this.operation = currentOps[i];
                                type = 2;

                                if (!isCanceled() && (BluetoothPeer.devices.size() > 0)) {
                                    discoverServices(indexes, extra);
                                } else {
                                    dispatcher.handleEvent(null, null, null, null, 4);
                                }

                                break;
                            }
                            case 2: {
                                this.operation = currentOps[i];
                                runOperation(indexes, extra, 2, sensorPath, true, true);
                                break;
                            }

                            case 8: {
                                this.operation = currentOps[i];
                                type = 27;
                                runOperation(indexes, null, 8, null, true, false);
                                break;
                            }

                            case 12:
                            case 13: {
                                this.operation = currentOps[i];
                                runOperation(indexes, extra, currentOps[i], sensorPath, true, true);
                                break;
                            }
                            case 1:
                            case 20: {
                                // receive from each requested device
                                this.operation = currentOps[i];
                                type = 2;
                                int size = indexes == null ? BluetoothPeer.devices.size() : indexes.size();
                                for (int j = 0; j < size && !isCanceled(); j++) {
                                    try {
                                        Vector peerReviewSingleElementVector = new Vector(1);
                                        int devId = indexes == null ? j : ((Integer)indexes.elementAt(j)).intValue();
                                        peerReviewSingleElementVector.addElement(indexes == null ? new Integer(j) : indexes.elementAt(j));
                                        BluetoothPeer peer = BluetoothPeer.deviceAt(devId);
                                        ServiceRecord serviceRecord = peer.getServiceRecord((byte) 1);
                                        if (peer.hasServiceRecord()) {
                                            long extraLen = 0;
                                            Vector itemiterator; // either the secondary or the main item list
                                            String address = peer.getAddress();
                                            String recieveTemp;
                                            // check whether the peer is among the known items
                                            if (CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), address) == null) {
                                                recieveTemp = FileUtils.getTempPath(11, address);
                                                itemiterator = CollectionXmlHandler.getSecondaryItems();
                                            } else {
                                                // get current temporary storage size
                                                recieveTemp = FileUtils.getTempPath(12, address);
                                                extraLen = FileUtils.getDirectorySize(recieveTemp);
                                                itemiterator = CollectionXmlHandler.getItems();
                                            }

                                            MenuItem collector = (MenuItem)CollectionXmlHandler.findItemIn(itemiterator, address);
                                            String collectorName = CollectionXmlHandler.getListValue(collector, 0);
                                            AlertScreen.setAlertText(Messages.format(54, new String[] {collectorName}));

                                            // Get free size left
                                            long total = FileUtils.getAvailableSize();

                                            // Enough free space, and the sensor directory stays within 1 MB
                                            if ((total > (102400L - extraLen))
                                                    && (1048576L - (102400L - extraLen) >
                                                        FileUtils.getSensorDirectorySize())) {
                                                String[] receivedfiles = null;
                                                if (serviceRecord != null) {
                                                    receivedfiles = receiveFiles(serviceRecord, recieveTemp, false);
                                                }
                                                if (receivedfiles != null) {
                                                    Vector v = new Vector();
                                                    v.addElement(new Integer(devId));
                                                    v.addElement(receivedfiles[0]);
                                                    v.addElement(receivedfiles[1]);
                                                    v.addElement(receivedfiles[2]);
                                                    // change event type
                                                    if (currentOps[i] == 20) {
                                                        dispatcher.handleEvent(peer.getLabel(), peer.getAddress(), null, v, 30);
                                                    } else {
                                                        dispatcher.handleEvent(peer.getLabel(), peer.getAddress(), null, v, 3);
                                                    }
                                                } else {
                                                    // No files in the service record, receive the message
                                                    runOperation(peerReviewSingleElementVector, null, 1, null, false, false);
                                                    RemoteDevice rd = RemoteDevice.getRemoteDevice(connection);

                                                    // receive objects
                                                    Vector vh = receiveMessage(false);
                                                    vh.setElementAt(new Integer(devId), 0);
                                                    if (currentOps[i] == 20) {
                                                        dispatcher.handleEvent(rd.getFriendlyName(false),
                                                                               rd.getBluetoothAddress(), null, vh, 30);
                                                    } else {
                                                        dispatcher.handleEvent(rd.getFriendlyName(false),
                                                                               rd.getBluetoothAddress(), null, vh, 3);
                                                    }
                                                }
                                            } else {
                                                dispatcher.handleEvent(null, null, null, null, 29);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // receiving errors, move to the next device
                                    }
                                    finally {
                                        try{
                                            inputStream.close();
                                        }catch(Exception e){}
                                        try{
                                            outputStream.close();
                                        }catch(Exception e){}
                                        try{
                                            connection.close();
                                        }catch(Exception e){}
                                    }
                                }
                                dispatcher.handleEvent(null, null, null, null, 2);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        if (type == -1) {
                            type = 13;
                        }
                        String errorText;
                        if (Sensor.btManager.isCanceled()) {
                            errorText = Messages.get(76);
                        } else {
                            errorText = Messages.format(118, new String[] {recipient});
                        }
                        dispatcher.handleEvent(null, null, errorText, null, type);
                    }
                }
            }
        } catch (Exception e) {
            // Bluetooth is not usable, don't use it again
            SensorSettings.sensorAvailable = false;
        }
    }

    /**
    * Waits until this instance is notified.
    */
    private synchronized void await() {
        try {
            this.wait();
        } catch (InterruptedException ie) {
            // ignore
        }
    }

    /**
    * Notifies this instance.
    */
    private synchronized void wake() {
        this.notify();
    }

    /**
    * Submits a new request to this discovery thread.
    *
    * @param ops Operations requests to run
    * @param reqDevIndexes Indexes of devices to run operations on, if <code>null</code>
    * uses all devices.
    * @param reqDevNames Vector of requested device names.
    * @param path Path to a file to send over bluetooth.
    *
    */
    public final void submitRequest(int[] ops,
                                    Vector reqDevIndexes,
                                    Vector reqDevNames,
                                    String path) {
        // Clear the canceled flag
        setCanceled(false);
        synchronized(this) {
            requestQueue.addElement(ops);
            deviceIndexQueue.addElement(reqDevIndexes);
            extraQueue.addElement(reqDevNames);
            pathQueue.addElement(path);
        }
        // short pause before waking the worker thread
        try {
            Thread.sleep(500);
        } catch (Exception e) {}
        wake();
    }

    /**
    * Cancels this device operation
    */
    public final void cancel() {
        if ((operation == 161) ||
                (operation == 163) ||
                (operation == 164)) {
            discoveryAgent.cancelInquiry(this);
        } else if ((operation == 162) ||
                    (operation == 165)) {
            discoveryAgent.cancelServiceSearch(searchId);
        }
    }

    /**
    * Stops this thread.
    */
    public final void stop() {
        stopRequested = true;
        wake();
    }

    /**
    * Searches other devices in the range.
    *
    * @exception SensorFailureException If e.g. BT is turned off during the search.
    */
    private void startInquiry() throws SensorFailureException {
        // Set inquiry mode and variable
        deviceCount = 0;
        // clear the list, if needed
        if (mode == 161) {
            // start with an empty device list
            BluetoothPeer.devices = new Vector();
        }
        // Start the inquiry. Exception thrown if already inquiring.
        int i = 0;
        while (i < 3) {
            try {
                // Reset completion code
                completionCode = -1;
                // Start the inquiry
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                for (int j = 0; j < 26; j++) {
                    Thread.sleep(300);
                    if (completionCode > -1) {
                        break;
                    }
                }
                synchronized(this) {
                    if (completionCode == -1) {
                        discoveryAgent.cancelInquiry(this);
                    }
                    // Let the BluetoothListener take its time...
                    this.await();
                }
            } catch (BluetoothStateException bse) {
                throw new SensorFailureException("Can't start device search, "
                                                 + "reason:" + bse.getMessage());
            } catch (Exception e) {
                // allow second trial
            }
            // retry only if the inquiry failed
            if (completionCode != DiscoveryListener.INQUIRY_ERROR) {
                break;
            }
            i++;
        }
    }

    // Implementation of the DiscoveryListener interface

    /**
    * From DiscoveryListener, called when a new device is discovered
    *
    * @param rd Remote device
    * @param d Device Class
    */
    public final void deviceDiscovered(RemoteDevice rd, DeviceClass d) {
        // if there are already too many devices, skip this device
        if (BluetoothPeer.devices.size() > 20) {
            return;
        }

        int minorDevClass = d.getMinorDeviceClass();
        if (!SensorSettings.captureSupported
            && (d.getMajorDeviceClass() != 512 &&
                (minorDevClass != 4 ||
                 minorDevClass != 12))) {
            // capture not supported, and not a phone
            return;
        }
        // Save the discovered address in the device list
        BluetoothPeer peer;
        if (mode == 161) {
            // if first discovery, just assume no one knows the remote device
            peer = new BluetoothPeer(rd, minorDevClass);
            BluetoothPeer.putDevice(peer, -1);
        } else {
            // check if this address is already contained in the list.
            int index = BluetoothPeer.indexOfAddress(rd.getBluetoothAddress());
            // device is as yet not in the list
            if (index < 0) {
                peer = new BluetoothPeer(rd, minorDevClass);
                BluetoothPeer.putDevice(peer, -1);
            } else {
                peer = BluetoothPeer.deviceAt(index);
            }
        }
        deviceCount++;

        // Notify main model. This is a synchronous call.
        if (mode == 161) {
            dispatcher.handleEvent(peer.getAddress(), peer.getAddress(), null, null, 0);
        } else if (mode == 163) { // in REFRESH mode do something about this discovered device
            dispatcher.handleEvent(peer.getAddress(), peer.getAddress(), null, null, 31);
        }
    }

    /**
    * From DiscoveryListener, called when the inquiry is completed.
    *
    * @param discType The inquiry completion code
    */
    public final void inquiryCompleted(int discType) {
        completionCode = discType;
        // short pause before waking the waiting thread
        try {
            Thread.sleep(600);
        } catch (Exception e) {
        }
        wake();
    }

    /**
    * Searches for compatible services in the discovered devices
    *
    * @return always true
    */
    private boolean discoverServices(Vector reqDevIndexes, Vector reqDevNames) {
        if (((reqDevIndexes == null) || (reqDevIndexes.size() == 0)) && (reqDevNames != null)) {
            reqDevIndexes = BluetoothPeer.findDevices(reqDevNames, false);
        }
        int size = reqDevIndexes == null ? BluetoothPeer.devices.size() : reqDevIndexes.size();
        for (int i = 0; i < size && !isCanceled(); i++) {
            deviceIndex = reqDevIndexes == null ? i : ((Integer)reqDevIndexes.elementAt(i)).intValue();
            BluetoothPeer peer = BluetoothPeer.deviceAt(deviceIndex);
            try {
                // discard already fetched cached records
                peer.discardRecord((byte) 0, true);
                peer.discardRecord((byte) 1, true);
                synchronized(this) {
                    // Browse for all attributes on a new search or on mode 165
                    int[] attr = (mode == 161 || operation == 165) ? this.attributeIds : new int[] { 256 };
                    UUID[] uuids = peer.isAudioCapable() ? defaultUuids : serviceUuids;
                    // Reset completion code
                    completionCode = -1;
                    // Start actual service search. Exception thrown if already searching
                    searchId = discoveryAgent.searchServices(attr, uuids, peer.getDevice(), this);
                    // Let the BluetoothDiscoveryListener take its time...
                    await();
                }
                if (isCanceled()) {
                    break;
                }
                // Store the friendly name
                peer.setLabel(peer.getDevice().getFriendlyName(true));
                // Notify main model
                if (peer.hasServiceRecord()) {
                    Integer devIdExt = new Integer(deviceIndex);
                    dispatcher.handleEvent(peer.getLabel(), peer.getAddress(), null, devIdExt, 1);
                }
            } catch (BluetoothStateException bse) {
                // Couldn't search or establish connection, just skip
            } catch (IOException ioe) {
                // Couldn't read the friendly name, just skip
            }
        }
        // Notify main model
        dispatcher.handleEvent(null, null, null, null, 4);
        return true;
    }

    /**
    * From DiscoveryListener, called when service discovery is completed
    *
    * @param transID The transactionID of the completed service discovery. This
    * is the same as the value returned from searchServices
    * @param serviceRecords An array of ServiceRecord objects. The ServiceRecord
    * handles are ordered by relevance, with the most relevant entries at the beginning
    * of the array. Will be <code>null</code> if servicesDiscovered() was called,
    * and the termination status was other than <code>SERVICE_SEARCH_COMPLETED
    * </code>.
    */
    public final void servicesDiscovered(int transID,
                                         ServiceRecord[] serviceRecords) {
        for (int i = 0; i < serviceRecords.length; i++) {
            try {
                String serviceType = "";
                // Read the service name attribute
                DataElement de = serviceRecords[i].getAttributeValue(256);
                if (de != null && de.getDataType() == DataElement.STRING) {
                    serviceType = (String)de.getValue();
                }
                if (serviceType.equals(SensorSettings.serviceName)) {
                    BluetoothPeer peer = BluetoothPeer.deviceAt(deviceIndex);
                    peer.setServiceRecord(serviceRecords[i], (byte) 0);
                } else if (serviceType.equals(SensorSettings.pushServiceName)) {
                    BluetoothPeer peer = BluetoothPeer.deviceAt(deviceIndex);
                    peer.setServiceRecord(serviceRecords[i], (byte) 1);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        completionCode = respCode;
        wake();
    }

    // Internal helper methods

    /**
    * Stores the files carried in the attributes of a service record into the
    * given directory and reads their properties.
    *
    * @param record The service record
    * @param path The target directory
    * @param closeStreams When true the file attributes are fetched with populateRecord first.
    * @return the properties path, name and description, or <code>null</code>
    * @exception IOException Fetching the attributes failed.
    */
    private static String[] receiveFiles(ServiceRecord record, String path, boolean closeStreams) throws IOException {
        int[] attr = record.getAttributeIDs();
        int matchCount = 0;
        for (int i = 0; i < attr.length; i++) {
            if (attr[i] == 17476
                || attr[i] == 17477
                || attr[i] == 17478) {
                matchCount++;
            }
        }
        if (matchCount != 3) {
            return null; // not valid sensor service
        }
        if (closeStreams) {
            try {
                record.populateRecord(new int[]{17476,
                                                17477, 17478});
            } catch (IOException ioe) {
                // Service attributes not supported
                throw ioe;
            }
        }
        DataElement filesNames = record.getAttributeValue(17476);
        DataElement filesConents = record.getAttributeValue(17477);
        DataElement filesLengths = record.getAttributeValue(17478);
        if (!(filesNames == null || filesConents == null || filesLengths == null)) {
            FileConnection fc = null;
            try {
                fc = (FileConnection)Connector.open(path);
                if (!fc.exists() || !fc.isDirectory()) {
                    fc.mkdir();
                }
            } catch (Exception e) {
                // assume directory exists
            } finally {
                try{
                    fc.close();
                }catch(Exception e){}
            }

            Enumeration fileNamesEn = (Enumeration)filesNames.getValue();
            Enumeration fileContentsEn = (Enumeration)filesConents.getValue();
            Enumeration fileLengthsEn = (Enumeration)filesLengths.getValue();
            while (fileNamesEn.hasMoreElements()) {
                DataElement filenameObj = (DataElement)fileNamesEn.nextElement();
                DataElement fileContentsObj = (DataElement)fileContentsEn.nextElement();
                DataElement fileLengthObj = (DataElement)fileLengthsEn.nextElement();
                String filename = (String)filenameObj.getValue();
                if (!isPlainFileName(filename)) {
                    // only plain names inside the target directory are stored
                    continue;
                }
                int filelength = (int)fileLengthObj.getLong();
                OutputStream o = null;
                try {
                    // the contents come in chunks of 16 bytes
                    Enumeration byteArraysEn = (Enumeration)fileContentsObj.getValue();
                    byte[] testBA = new byte[filelength];
                    int arrayindex = 0;
                    int divident = filelength >> 4;
                    int remainder = filelength % 16;
                    while (byteArraysEn.hasMoreElements()) {
                        DataElement bytesObj = (DataElement)byteArraysEn.nextElement();
                        byte[] b = (byte[])bytesObj.getValue();
                        if (arrayindex < divident) {
                            System.arraycopy(b, 0, testBA, arrayindex << 4, 16);
                            arrayindex++;
                        } else {
                            System.arraycopy(b, 0, testBA, arrayindex << 4, remainder);
                        }
                    }
                    fc = (FileConnection)Connector.open(path + filename);
                    if (fc.exists()) { // if already exists from another service or from previous operations
                        fc.delete();
                    }
                    fc.create();
                    fc.setHidden(true);
                    o = fc.openOutputStream();
                    o.write(testBA);
                    o.close();
                    fc.close();
                } catch (Exception e) {
                    // if a file in a list fails, continue...
                } finally {
                    try{
                        o.close();
                    }catch(Exception e){}
                    try{
                        fc.close();
                    }catch(Exception e){}
                }
            }
            String sensorProps = null;
            String sensorThumb = null;
            String sensorName = null;
            try {
                Vector temp = new Vector();
                FolioCodec.loadFolio(path, temp);
                sensorProps = path + FolioCodec.getImageTitle(temp);
                sensorThumb = FolioCodec.getDurianName(temp);
                sensorName = FolioCodec.getDescription(temp);
                if ((sensorProps != null) && (sensorThumb != null) && (sensorName != null)) {
                    return new String[] {sensorProps, sensorThumb, sensorName};
                }
            } catch (Exception e) {
                // property file exceptions...
            }
        }
        return null;
    }

    /**
    * Tells whether the given name denotes a file directly inside a directory.
    *
    * @param name The file name
    * @return true if the name has no path separators or relative references
    */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('%') < 0;
    }

    /**
    * Runs an operation on the requested devices.
    *
    * @param reqDevices A vector of requested device indexes or <code>null</code> for
    * all devices.
    * @param reqDevNames A vector passed on to the operation, or <code>null</code>.
    * @param op The operation to run
    * @param path A parameter to pass onto the operation. Here, a full sensor path.
    * @param useStreams When true the streams and the connection are closed after each device.
    * @param limited When true the connection URL of service type 1 is tried first;
    * otherwise streams are opened and a handshake is made.
    *
    * @exception IOException Couldn't connect, or various I/O errors.
    * @exception XmlParseException A parser error.
    */
    private void runOperation(Vector reqDevices,
                              Vector reqDevNames,
                              int op,
                              String path,
                              boolean useStreams,
                              boolean limited) throws IOException, XmlParseException, CodedSensorException {
        String errorMessage = null;
        int deviceCount = reqDevices == null ? BluetoothPeer.devices.size() : reqDevices.size();
        boolean limitedRequested = limited;
        for (int i = 0; i < deviceCount; i++) {
            int deviceIndex = reqDevices == null ? i : ((Integer)reqDevices.elementAt(i)).intValue();
            BluetoothPeer peer = BluetoothPeer.deviceAt(deviceIndex);
            // Get a connection URL
            String url = null;
            limited = limitedRequested;
            if (limited) {
                url = peer.getConnectionUrl((byte) 1);
            }
            if (url == null) { // either limited is false, or no such service was found
                url = peer.getConnectionUrl((byte) 0);
                limited = false;
            }

            if (url == null) {
                String decentErrorMessage;
                if (isCanceled()) {
                    decentErrorMessage = Messages.get(76);
                } else {
                    decentErrorMessage = Messages.format(121, new String[] {recipient});
                }
                throw new CodedSensorException(6, decentErrorMessage);
            } else {
                senderName = peer.getAddress();
                // Open the connection
                try {
                    connection = Connector.open(url);
                } catch (IOException ioe) {
                    peer.discardRecord((byte) 0, false);
                    peer.discardRecord((byte) 1, false);
                    throw ioe;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                boolean opened = false;
                try {
                    if (!limited) {
                        openInputStream2(connection);
                    }
                    openOutputStream2(connection);
                    senderName = peer.getAddress();
                    if (!limited) {
                        handshake(true, false);
                    }
                    opened = true;
                } finally {
                    if (!opened) {
                        closeConnections();
                    }
                }
                // Conduct the request
                try {
                    sendMessage(op, reqDevNames, path, limited);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                } finally {
                    if (useStreams) {
                        try{
                            inputStream.close();
                        }catch(Exception e){}
                        try{
                            outputStream.close();
                        }catch(Exception e){}
                        try{
                            connection.close();
                        }catch(Exception e){}
                    }
                }

                if (errorMessage != null) {
                    throw new CodedSensorException(0, errorMessage);
                }
            }
        }
    }

}
