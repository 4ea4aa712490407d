package com.nokia.mid.appl.sa.io.phonestatus;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * This class implements the phone status service. The status
 * information which can be queried is battery, signal strength, network 
 * status, sim card status, cell id, wifi, UMA, usb, bluetooth and backlight.
 * 
 * <p>New connections can be created with {@link #openConnection}.
 * Request methods block until a response has been received, or an
 * I/O error occurs. Events received from phone are passed to the listener
 * which has been given to the matching <code>subscribe</code> method as long 
 * as it is non-<code>null</code>.</p>
 */
public class PhoneStatusConnection extends ServiceConnection {

    /**
     * Each status item follows one pattern. getX sends CURRENT for a one-off value, subscribeX
     * sends ENABLE and stores the listener, and unsubscribeX sends DISABLE and clears it, all
     * through one private sendXQuery method. Operator name and service name only support the
     * current query, and backlight is only ever set.
     */
    private static final String LOCAL_NAME = "localmsg://nokia.phone-status"; //NOI18N

    private static final String SUPPORTED_VERSIONS = "1.[0-2]"; //NOI18N

    /**
     * ENABLE, DISABLE and CURRENT are written as the value of the requested element. The message's
     * method is METHOD_QUERY or METHOD_SET.
     */
    private static final String ENABLE = "Enable"; //NOI18N
    private static final String DISABLE = "Disable"; //NOI18N
    private static final String METHOD_QUERY = "Query"; //NOI18N
    private static final String METHOD_SET = "Set"; //NOI18N
    private static final String CURRENT = "CurrentStateOnly"; //NOI18N
    private static final String CHANGE_NOTIFY_EVENT = "ChangeNotify"; //NOI18N
    private static final String[] EVENTS = {CHANGE_NOTIFY_EVENT};

    private static final String BATTERY_ELEMENT = "battery"; //NOI18N
    private static final String SIGNAL_STR_ELEMENT = "signal_str"; //NOI18N
    private static final String NETWORK_STATUS_ELEMENT = "network_status"; //NOI18N
    private static final String SIM_STATUS_ELEMENT = "sim_status"; //NOI18N
    private static final String OPER_NAME_ELEMENT = "oper_name"; //NOI18N
    private static final String SERV_NAME_ELEMENT = "serv_name"; //NOI18N
    private static final String CELL_ID_ELEMENT = "cell_id"; //NOI18N
    private static final String BACKLIGHT_ELEMENT = "backlight"; //NOI18N
    private static final String WIFI_STRENGTH_ELEMENT = "wifi_signal_strength"; //NOI18N
    private static final String WIFI_STATUS_ELEMENT = "wifi_status"; //NOI18N
    private static final String UMA_STRENGTH_ELEMENT = "uma_signal_strength"; //NOI18N
    private static final String UMA_STATUS_ELEMENT = "uma_status"; //NOI18N
    private static final String NETWORK_TYPE_ELEMENT = "network_type"; //NOI18N
    private static final String USB_STATUS_ELEMENT = "usb_status"; //NOI18N
    private static final String BT_STATUS_ELEMENT = "bluetooth"; //NOI18N
    private static final String BT_PAIRING_ELEMENT = "bluetooth_pairing"; //NOI18N
    /**
     * The same list name is used in requests, replies and ChangeNotify events. Each of them holds
     * exactly one entry named by one of the element constants above.
     */
    private static final String QUERY_LIST_ELEMENT = "subscriptions"; //NOI18N

    /** Network status string. */
    public static final String NETWORK_ROAM = "Roam"; //NOI18N
    public static final String NETWORK_HOME = "Home"; //NOI18N
    public static final String NETWORK_NONE = "None"; //NOI18N
    
    /** Sim status string. */
    public static final String SIM_READY = "SimReady"; //NOI18N
    public static final String SIM_NOT_READY = "SimNotReady"; //NOI18N
    public static final String SIM_NO_SIM = "NoSim"; //NOI18N
    
    /** Backlight status string. */
    public static final String BACKLIGHT_ON = "On"; //NOI18N
    public static final String BACKLIGHT_OFF = "Off"; //NOI18N
    public static final String BACKLIGHT_NORMAL = "Normal"; //NOI18N
    public static final String BACKLIGHT_PERM_ON = "PermanentOn"; //NOI18N
    public static final String BACKLIGHT_PERM_OFF = "PermanentOff"; //NOI18N
    
    /** Network type strings. */
    public static final String NETWORK_TYPE_2G = "2G"; //NOI18N
    public static final String NETWORK_TYPE_3G = "3G"; //NOI18N
    
    /** 
     * Signal strength strings.
     * 
     * @see #getUMAStrength()
     * @see #getWifiStrength()
     */
    public static final String SIGNAL_EXCELLENT = "Excellent"; //NOI18N
    public static final String SIGNAL_GOOD = "Good"; //NOI18N
    public static final String SIGNAL_ADEQUATE = "Adequate"; //NOI18N
    public static final String SIGNAL_BAD = "Bad"; //NOI18N
    public static final String SIGNAL_UNUSABLE = "Unusable"; //NOI18N
    public static final String SIGNAL_NOT_CONNECTED = "NotConnected"; //NOI18N

    private PhoneStatusListener batteryListener;
    private PhoneStatusListener signalStrListener;
    private PhoneStatusListener networkStatusListener;
    private PhoneStatusListener simStatusListener;
    private PhoneStatusListener cellIdListener;
    private PhoneStatusListener wifiStrengthListener;
    private PhoneStatusListener wifiStatusListener;
    private PhoneStatusListener umaStrengthListener;
    private PhoneStatusListener umaStatusListener;
    private PhoneStatusListener networkTypeListener;
    private PhoneStatusListener usbStatusListener;
    private PhoneStatusListener btStatusListener;
    private PhoneStatusListener btPairingListener;

    /**
     * Opens a new phone status connection. Client needs to call 
     * {@link #close()} to close this connection.
     * 
     * @return new phone status connection
     * @throws IOException, if this connection can't be opened
     */
    public static PhoneStatusConnection openConnection() throws IOException {
        // If open() throws, the new object is not returned to the caller.
        PhoneStatusConnection connection = new PhoneStatusConnection();
        connection.open();
        return connection;
    }

    /**
     * The constructor is private, so instances come only from openConnection, which calls open()
     * after construction. EVENTS, holding only ChangeNotify, is passed to ServiceConnection, and
     * handleEvent parses every event as that type.
     */
    private PhoneStatusConnection() {
        super(LOCAL_NAME, SUPPORTED_VERSIONS, EVENTS);
        Log.note("[PhoneStatusConnection.PhoneStatusConnection] opened ");
        resetListeners();
    }

    /**
     * Close this connection and reset the battery, signal strength,
     * network status, sim status and cell id listeners.
     */
    public void close() {
        // The underlying connection is closed first, and the listeners are cleared afterwards.
        super.close();

        resetListeners();
    }

    private void resetListeners() {
        batteryListener = null;
        signalStrListener = null;
        networkStatusListener = null;
        simStatusListener = null;
        cellIdListener = null;
    }

    /**
     * Handle phone status change event. The event holds one element of the
     * subscriptions list; its value is passed to the matching listener.
     * 
     * <pre>
     * battery:              battery_level (byte), charging (bool)
     * signal_str:           signal_level (byte)
     * network_status:       status (string)
     * sim_status:           status (string)
     * cell_id:              id_number (unsigned long)
     * wifi_signal_strength: signal_strength (string), signal_level (byte)
     * wifi_status:          connection_active (bool)
     * uma_signal_strength:  signal_strength (string), signal_level (byte)
     * uma_status:           connection_active (bool)
     * network_type:         type (string)
     * usb_status:           connection_active (bool)
     * bluetooth:            activate_status (bool)
     * bluetooth_pairing:    pairing_status (bool), service_id (byte)
     * </pre>
     * 
     * @param headerData the event message
     * @throws IOException
     * @throws ConvBEBException
     */
    protected void handleEvent(byte[] headerData) throws IOException, ConvBEBException {

        ConvBEBReader reader = new ConvBEBReader(headerData);
        // Reads the event struct and its name element, passing CHANGE_NOTIFY_EVENT as the expected
        // name. It then requires a Status of "OK" in any letter case. Any other status throws
        // IOException before a listener is reached.
        parseFullHeader(reader, CHANGE_NOTIFY_EVENT);

        reader.readElement(QUERY_LIST_ELEMENT, 15);
        // This single entry's name selects the branch below. The comparison ignores case, so
        // "Battery" also matches BATTERY_ELEMENT.
        String queryName = reader.readElement().getName();
        
        if (BATTERY_ELEMENT.equalsIgnoreCase(queryName)) {
            // Fields are read in the order given in the table above. The BatteryStatus is built
            // even when no listener is set, and is then dropped.
            int level = reader.readElement("battery_level", 2).getByteValue(); //NOI18N
            boolean charging = reader.readElement("charging", 0).getBooleanValue(); //NOI18N             
            BatteryStatus status = new BatteryStatus(level, charging);
            if (batteryListener != null) {
                batteryListener.batteryStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received battery status event but listener is null"); //NOI18N
            
        } else if (SIGNAL_STR_ELEMENT.equalsIgnoreCase(queryName)) {
            // signal_level is read with getByteValue and passed to the listener as an int.
            // getSignalStr returns the value the same way.
            int level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N
            if (signalStrListener != null) {
                signalStrListener.signalStrChanged(level);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received signal str event but listener is null"); //NOI18N            
            
        } else if (NETWORK_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            // The status text is passed on as received. Nothing here checks it against
            // NETWORK_ROAM, NETWORK_HOME or NETWORK_NONE.
            String status = reader.readElement("status", 10).getStringValue(); //NOI18N
            if (networkStatusListener != null) {
                networkStatusListener.networkStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received network status event but listener is null"); //NOI18N            
            
        } else if (SIM_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            // As with network status, the text is passed on unchecked against the SIM_ constants.
            String status = reader.readElement("status", 10).getStringValue(); //NOI18N
            if (simStatusListener != null) {
                simStatusListener.simStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received sim status event but listener is null"); //NOI18N
            
        } else if (CELL_ID_ELEMENT.equalsIgnoreCase(queryName)) {
            long id = reader.readElement("id_number", 7).getULongValue(); //NOI18N
            if (cellIdListener != null) {
                cellIdListener.cellIdChanged(id);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received cell id event but listener is null"); //NOI18N
            
        } else if (WIFI_STRENGTH_ELEMENT.equalsIgnoreCase(queryName)) {
            String strength = SIGNAL_NOT_CONNECTED;
            String type = reader.readElement("signal_strength", 10).getStringValue(); //NOI18N
            int level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N
            // Same format as getWifiStrength, so "Excellent" and 5 give "Excellent 5".
            strength = type + " " + Integer.toString(level); //NOI18N
            if (wifiStrengthListener != null) {
                wifiStrengthListener.wifiStrengthChanged(strength);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received wifi strength event but listener is null"); //NOI18N
            
        } else if (WIFI_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            String status = "Off"; //NOI18N
            // The same mapping as the status queries, so a listener receives the same strings a
            // getter returns.
            if (reader.readElement("connection_active", 0).getBooleanValue()) { //NOI18N
                status = "On"; //NOI18N
            }
            if (wifiStatusListener != null) {
                wifiStatusListener.wifiStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received wifi status event but listener is null"); //NOI18N
            
        } else if (UMA_STRENGTH_ELEMENT.equalsIgnoreCase(queryName)) { 
            String strength = reader.readElement("signal_strength", 10).getStringValue(); //NOI18N
            int level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N
            try {
                // Same format as getUMAStrength, so "Adequate" and 2 give "Adequate 2".
                strength = strength + " " + Integer.toString(level); //NOI18N
            } catch (Exception e) {
                Log.note("[PhoneStatusConnection.handleEvent]  " + e);
            }
            if (umaStrengthListener != null) {
                umaStrengthListener.umaStrengthChanged(strength);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received UMA strength event but listener is null"); //NOI18N
            
        } else if (UMA_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            String status = "Off"; //NOI18N
            if (reader.readElement("connection_active", 0).getBooleanValue()) { //NOI18N
                status = "On"; //NOI18N
            }
            if ( umaStatusListener != null) {
                umaStatusListener.umaStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received uma status event but listener is null"); //NOI18N
            
        } else if (NETWORK_TYPE_ELEMENT.equalsIgnoreCase(queryName)) {
            String type = NETWORK_TYPE_2G; //NOI18N
            // The type text from the event replaces the 2G default before the listener sees it.
            type = reader.readElement("type", 10).getStringValue(); //NOI18N
            if (networkTypeListener != null) {
                networkTypeListener.networkTypeChanged(type);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received network type event but listener is null"); //NOI18N
            
        } else if (USB_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            String status = "Off"; //NOI18N
            if (reader.readElement("connection_active", 0).getBooleanValue()) { //NOI18N
                status = "On"; //NOI18N
            }
            if (usbStatusListener != null) {
                usbStatusListener.usbStatusChanged(status);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received usb status event but listener is null"); //NOI18N
            
        } else if (BT_STATUS_ELEMENT.equalsIgnoreCase(queryName)) {
            // Passed to the listener as a boolean, with no "On"/"Off" mapping, matching
            // getBluetoothStatus.
            boolean isOn = reader.readElement("activate_status", 0).getBooleanValue(); //NOI18N
            if ( btStatusListener != null) {
                btStatusListener.bluetoothStatusChanged(isOn);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received bt status event but listener is null"); //NOI18N
            
        } else if (BT_PAIRING_ELEMENT.equalsIgnoreCase(queryName)) {
            boolean paired = reader.readElement("pairing_status").getBooleanValue(); //NOI18N
            int id = reader.readElement("service_id").getByteValue(); //NOI18N
            if ( btPairingListener != null) {
                // Follows the same rule as getBluetoothPairedServiceID: null when not paired,
                // otherwise the service id. The Integer is only built when a listener is present.
                Integer serviceID = 
                    paired ? new Integer(id) : null;
                btPairingListener.bluetoothPairingChanged(serviceID);
            } else Log.note("[PhoneStatusConnection.handleEvent] Received bt status event but listener is null"); //NOI18N
            
        }
        // The closing reads use queryName as it arrived rather than the constant matched above. So
        // they also serve any letter case the match accepted, and names that matched no branch;
        // for those, no fields are read before this. They go back out in reverse of the opening
        // order: the entry, the subscriptions list, then the event struct read in parseFullHeader.
        reader.readElement(queryName, -2);
        reader.readElement(QUERY_LIST_ELEMENT, -2);
        reader.readElement("event", -2);
    }

    /**
     * Get the current battery status.
     * 
     * @return current battery status
     * @throws IOException, if request fails
     */
    public synchronized BatteryStatus getBatteryStatus() throws IOException {
        return sendBatteryQuery(CURRENT);
    }

    /**
     * Subscribe battery status change events. Listener's
     * {@link PhoneStatusListener#batteryStatusChanged(BatteryStatus)} method
     * will be called when battery status changes.
     * 
     * @param batteryListener listener to handle battery status change events
     * @throws IOException, if request fails
     * @see #unsubscribeBatteryStatus
     */
    public synchronized void subscribeBatteryStatus(PhoneStatusListener batteryListener) throws IOException {
        // The ENABLE request is sent before the listener is stored. If it throws, the field keeps
        // its previous value. Until the assignment runs, handleEvent finds this field null for a
        // battery event and only logs it. Every subscribe method uses this order.
        sendBatteryQuery(ENABLE);
        this.batteryListener = batteryListener;
    }

    /**
     * Unsubscribe battery status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeBatteryStatus
     */
    public synchronized void unsubscribeBatteryStatus() throws IOException {
        // If the DISABLE request throws, the listener stays set and events keep reaching it. Every
        // unsubscribe method uses this order.
        sendBatteryQuery(DISABLE);
        batteryListener = null;
    }

    private BatteryStatus sendBatteryQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, BATTERY_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        int level = 0;
        boolean charging = false;

        // The request bytes are built before requestMutex is taken, so only the exchange and the
        // parsing of the reply are serialized. responseHandled sits in finally, so it runs on
        // every exit from the try: after success, after sendAndReceive throws, and after parsing
        // throws.
        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                // Reply layout, read in this order: subscriptions list, battery entry,
                // battery_level, charging. The reads then go back out through the entry, the list
                // and the event struct.
                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(BATTERY_ELEMENT, 14);
                level = reader.readElement("battery_level", 2).getByteValue(); //NOI18N
                charging = reader.readElement("charging", 0).getBooleanValue(); //NOI18N

                reader.readElement(BATTERY_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                // A ConvBEBException is wrapped so callers only ever see IOException. Its text is
                // kept in the message. Every send method does the same.
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return new BatteryStatus(level, charging);
    }

    /**
     * Get the current signal strength.
     * 
     * @return signal level
     * @throws IOException, if request fails
     */
    public synchronized int getSignalStr() throws IOException {
        return sendSignalStrQuery(CURRENT);
    }

    /**
     * Subscribe signal strength change events. Listener's 
     * {@link PhoneStatusListener#signalStrChanged(int)} method will
     * be called when signal strength changes.
     * 
     * @param signalStrListener listener to handle signal strength change events
     * @throws IOException, if request fails
     * @see #unsubscribeSignalStr
     */
    public synchronized void subscribeSignalStr(PhoneStatusListener signalStrListener) throws IOException {
        sendSignalStrQuery(ENABLE);
        this.signalStrListener = signalStrListener;
    }

    /**
     * Unsubscribe signal strength change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeSignalStr
     */
    public synchronized void unsubscribeSignalStr() throws IOException {
        sendSignalStrQuery(DISABLE);
        signalStrListener = null;
    }

    private int sendSignalStrQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, SIGNAL_STR_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        int level = 0;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(SIGNAL_STR_ELEMENT, 14);
                level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N

                reader.readElement(SIGNAL_STR_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N
            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return level;
    }

    /**
     * Get the current network status.
     * 
     * @return the current network status
     * @throws IOException, if request fails
     */
    public synchronized String getNetworkStatus() throws IOException {
        return sendNetworkStatusQuery(CURRENT);
    }

    /**
     * Subscribe network status change events. Listener's 
     * {@link PhoneStatusListener#networkStatusChanged(String)} method will 
     * be called when network status has changed.
     * 
     * @param networkStatusListener listener to handle network status change events
     * @throws IOException, if request fails
     * @see #unsubscribeNetworkStatus
     */
    public synchronized void subscribeNetworkStatus(PhoneStatusListener networkStatusListener) throws IOException {
        sendNetworkStatusQuery(ENABLE);
        this.networkStatusListener = networkStatusListener;
    }

    /**
     * Unsubscribe network status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeNetworkStatus
     */
    public synchronized void unsubscribeNetworkStatus() throws IOException {
        sendNetworkStatusQuery(DISABLE);
        networkStatusListener = null;
    }

    private String sendNetworkStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, NETWORK_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String status = ""; //NOI18N

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(NETWORK_STATUS_ELEMENT, 14);
                // The status text is returned as received, in the same form handleEvent passes to
                // networkStatusChanged.
                status = reader.readElement("status", 10).getStringValue(); //NOI18N

                reader.readElement(NETWORK_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return status;
    }

    /**
     * Get the current sim status.
     * 
     * @return the current sim status
     * @throws IOException, if request fails
     */
    public synchronized String getSimStatus() throws IOException {
        return sendSimStatusQuery(CURRENT);
    }

    /**
     * Subscribe sim status change events. Listener's 
     * {@link PhoneStatusListener#simStatusChanged(String)} method will 
     * be called when sim status has changed.
     * 
     * @param simStatusListener listener to handle sim status change events.
     * @throws IOException, if request fails
     * @see #unsubscribeSimStatus
     */
    public synchronized void subscribeSimStatus(PhoneStatusListener simStatusListener) throws IOException {
        sendSimStatusQuery(ENABLE);
        this.simStatusListener = simStatusListener;
    }

    /**
     * Unsubscribe sim status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeSimStatus
     */
    public synchronized void unsubscribeSimStatus() throws IOException {
        sendSimStatusQuery(DISABLE);
        simStatusListener = null;
    }

    private String sendSimStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, SIM_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String status = ""; //NOI18N

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(SIM_STATUS_ELEMENT, 14);
                // The status text is returned as received, in the same form handleEvent passes to
                // simStatusChanged.
                status = reader.readElement("status", 10).getStringValue(); //NOI18N

                reader.readElement(SIM_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return status;
    }

    /** 
     * Get the current operator name.
     * 
     * @return the current operator name
     * @throws IOException, if request fails
     */
    public synchronized String getOperName() throws IOException {
        return sendOperNameQuery();
    }

    private String sendOperNameQuery() throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(CURRENT, OPER_NAME_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String name = ""; //NOI18N

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(OPER_NAME_ELEMENT, 14);
                // Names are read with getWStringValue, unlike the status strings, which use
                // getStringValue. This element has no subscribe method, so only CURRENT is ever
                // sent for it.
                name = reader.readElement("name", 11).getWStringValue(); //NOI18N

                reader.readElement(OPER_NAME_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return name;
    }

    /**
     * Get the current service name.
     * 
     * @return the current service name
     * @throws IOException, if request fails
     */
    public synchronized String getServiceName() throws IOException {
        return sendServiceNameQuery();
    }

    private String sendServiceNameQuery() throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(CURRENT, SERV_NAME_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String name = ""; //NOI18N

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(SERV_NAME_ELEMENT, 14);
                // Read the same way as the operator name, and likewise only ever requested with
                // CURRENT.
                name = reader.readElement("name", 11).getWStringValue(); //NOI18N

                reader.readElement(SERV_NAME_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return name;
    }

    /**
     * Get the current cell id.
     * 
     * @return the current cell id
     * @throws IOException, if request fails
     */
    public synchronized long getCellId() throws IOException {
        return sendCellIdQuery(CURRENT);
    }

    /**
     * Subscribe cell id change events. Listener's 
     * {@link PhoneStatusListener#cellIdChanged(long)} method will
     * be called when cell id status has changed.
     * 
     * @param cellIdListener listener to handle cell id change events
     * @throws IOException, if request fails
     * @see #unsubscribeCellId 
     */
    public synchronized void subscribeCellId(PhoneStatusListener cellIdListener) throws IOException {
        sendCellIdQuery(ENABLE);
        this.cellIdListener = cellIdListener;
    }

    /**
     * Unsubscribe cell id change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeCellId
     */
    public synchronized void unsubscribeCellId() throws IOException {
        sendCellIdQuery(DISABLE);
        cellIdListener = null;
    }

    private long sendCellIdQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, CELL_ID_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        long id = 0;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(CELL_ID_ELEMENT, 14);
                // The id_number field is read with getULongValue into a long. The event branch in
                // handleEvent reads it the same way.
                id = reader.readElement("id_number", 7).getULongValue(); //NOI18N

                reader.readElement(CELL_ID_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return id;
    }

   /**
    * Get the current wifi strength.
    * 
    * @return the current wifi signal strength string. This string 
    * consists of signal strength and number.
    * @see #SIGNAL_EXCELLENT
    * @see #SIGNAL_BAD
    * @throws IOException, if request fails.
    */
    public synchronized String getWifiStrength() throws IOException {
        return sendWifiStrengthQuery(CURRENT);
    }

    /**
     * Subscribe wifi strength change events. Listener's
     * {@link PhoneStatusListener#wifiStrengthChanged(String)} method will be 
     * called when wifi strength has changed.
     * 
     * @param wifiStrengthListener listener to handle wifi strength change events
     * @throws IOException, if request fails
     * @see #unsubscribeWifiStrength 
     */
    public synchronized void subscribeWifiStrength(PhoneStatusListener wifiStrengthListener) throws IOException {
        sendWifiStrengthQuery(ENABLE);
        this.wifiStrengthListener = wifiStrengthListener;
    }

    /**
     * Unsubscribe wifi strength change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeWifiStrength
     */
    public synchronized void unsubscribeWifiStrength() throws IOException {
        sendWifiStrengthQuery(DISABLE);
        wifiStrengthListener = null;
    }

    private String sendWifiStrengthQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, WIFI_STRENGTH_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String strength = SIGNAL_NOT_CONNECTED;
        int level = 0;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(WIFI_STRENGTH_ELEMENT, 14);
                strength = reader.readElement("signal_strength", 10).getStringValue(); //NOI18N
                level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N

                reader.readElement(WIFI_STRENGTH_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        // Joins the strength text and the level with one space, so "Good" and 3 give "Good 3". The
        // text comes from the reply as is and is not checked against the SIGNAL_ constants.
        return strength + " " + Integer.toString(level); //NOI18N
    }

    /**
     * Get the current wifi status.
     * 
     * @return the current wifi status string. If wifi is on then this
     * method returns "On", otherwise "Off"
     * @throws IOException, if request fails
     */
    public synchronized String getWifiStatus() throws IOException {
        return sendWifiStatusQuery(CURRENT);
    }

    /**
     * Subscribe wifi status change events. Listener's
     * {@link PhoneStatusListener#wifiStatusChanged(String)} method will be called when 
     * wifi status has changed.
     * 
     * @param wifiStatusListener listener to handle wifi status change events
     * @throws IOException, if requests fails
     * @see #unsubscribeWifiStatus 
     */
    public synchronized void subscribeWifiStatus(PhoneStatusListener wifiStatusListener) throws IOException {
        sendWifiStatusQuery(ENABLE);    
        this.wifiStatusListener = wifiStatusListener;
    }

    /**
     * Unsubscribe wifi status change events.
     *  
     * @throws IOException, if request fails
     * @see #subscribeWifiStatus
     */
    public synchronized void unsubscribeWifiStatus() throws IOException {
        sendWifiStatusQuery(DISABLE);
        wifiStatusListener = null;
    }

    private String sendWifiStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, WIFI_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean isOn = false;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(WIFI_STATUS_ELEMENT, 14);
                isOn = reader.readElement("connection_active", 0).getBooleanValue(); //NOI18N

                reader.readElement(WIFI_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        // Maps connection_active to "On" or "Off", the same strings as BACKLIGHT_ON and
        // BACKLIGHT_OFF. The UMA and USB status queries map theirs the same way.
        return (isOn) ? "On" : "Off"; //NOI18N
    }


    /**
     * Get the current UMA strength.
     * 
     * @return the current UMA signal strength string. This string 
     * consists of signal strength string and number.
     * @see #SIGNAL_EXCELLENT
     * @see #SIGNAL_GOOD
     * @see #SIGNAL_ADEQUATE
     * @throws IOException, if request fails.
     */
    public synchronized String getUMAStrength() throws IOException {
        return sendUMAStrengthQuery(CURRENT);
    }

    /**
     * Subscribe UMA strength change events. Listener's
     * {@link PhoneStatusListener#umaStrengthChanged(String)} method will be 
     * called when uma strength has changed.
     * 
     * @param umaStrengthListener listener to handle uma strength change events
     * @throws IOException, if request fails
     * @see #unsubscribeUMAStrength 
     */
    public synchronized void subscribeUMAStrength(PhoneStatusListener umaStrengthListener) throws IOException {
        sendUMAStrengthQuery(ENABLE);
        this.umaStrengthListener = umaStrengthListener;
    }

    /**
     * Unsubscribe UMA strength change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeUMAStrength
     */
    public synchronized void unsubscribeUMAStrength() throws IOException {
        sendUMAStrengthQuery(DISABLE);
        umaStrengthListener = null;
    }

    private String sendUMAStrengthQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, UMA_STRENGTH_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String strength = SIGNAL_NOT_CONNECTED;
        int level = 0;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(UMA_STRENGTH_ELEMENT, 14);
                strength = reader.readElement("signal_strength", 10).getStringValue(); //NOI18N
                level = reader.readElement("signal_level", 2).getByteValue(); //NOI18N

                reader.readElement(UMA_STRENGTH_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return strength + " " + Integer.toString(level); //NOI18N
    }

    /**
     * Get the current UMA status.
     * 
     * @return current UMA status. If UMA is on then this method 
     * returns "On", otherwise "Off"
     * @throws IOException, if request fails
     */
    public synchronized String getUMAStatus() throws IOException {
        return sendUMAStatusQuery(CURRENT);
    }

    /**
     * Subscribe UMA status change events. Listener's
     * {@link PhoneStatusListener#umaStatusChanged(String)} method will be called when
     * UMA status changes.
     * 
     * @param umaStatusListener listener to handle UMA status change events.
     * @throws IOException, if request fails.
     * @see #unsubscribeUMAStatus 
     */
    public synchronized void subscribeUMAStatus(PhoneStatusListener umaStatusListener) throws IOException {
        sendUMAStatusQuery(ENABLE);
        this.umaStatusListener = umaStatusListener;
    }

    /**
     * Unsubscribe UMA status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeUMAStatus
     */
    public synchronized void unsubscribeUMAStatus() throws IOException {
        sendUMAStatusQuery(DISABLE);
        umaStatusListener = null;
    }

    private String sendUMAStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, UMA_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean isOn = false;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(UMA_STATUS_ELEMENT, 14);
                isOn = reader.readElement("connection_active", 0).getBooleanValue(); //NOI18N

                reader.readElement(UMA_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return (isOn) ? "On" : "Off"; //NOI18N
    }

    /**
     * Get the current network type.
     * 
     * @return current network type.
     * @throws IOException, if request fails. 
     * @see #NETWORK_TYPE_2G
     * @see #NETWORK_TYPE_3G
     */
    public synchronized String getNetworkType() throws IOException {
        return sendNetworkTypeQuery(CURRENT);
    }

    /**
     * Subscribe network type change events. Listener's
     * {@link PhoneStatusListener#networkTypeChanged(String)} method will be 
     * called when network type changes.
     * 
     * @param networkTypeListener listener to handle network type change events
     * @throws IOException, if request failed.
     * @see #unsubscribeNetworkType 
     */
    public synchronized void subscribeNetworkType(PhoneStatusListener networkTypeListener) throws IOException {
        sendNetworkTypeQuery(ENABLE);
        this.networkTypeListener = networkTypeListener;
    }

    /**
     * Unsubscribe network type change events.
     * 
     * @throws IOException, if request fails.
     * @see #subscribeNetworkType
     */
    public synchronized void unsubscribeNetworkType() throws IOException {
        sendNetworkTypeQuery(DISABLE);
        networkTypeListener = null;
    }

    private String sendNetworkTypeQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, NETWORK_TYPE_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        String type = NETWORK_TYPE_2G;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(NETWORK_TYPE_ELEMENT, 14);
                // The type text is returned as received. Nothing here checks it against
                // NETWORK_TYPE_2G or NETWORK_TYPE_3G.
                type = reader.readElement("type", 10).getStringValue(); //NOI18N

                reader.readElement(NETWORK_TYPE_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return type;
    }

    /**
     * Get the current USB status.
     * 
     * @return the current USB status. If USB is on then this method 
     * returns "On", otherwise "Off"
     * @throws IOException, if request fails.
     */
    public synchronized String getUSBStatus() throws IOException {
        return sendUSBStatusQuery(CURRENT);
    }

    /**
     * Subscribe change events in USB status. Listener's
     * {@link PhoneStatusListener#usbStatusChanged(String)} method will be 
     * called when USB status changes.
     * 
     * @param usbStatusListener listener to handle USB status change events
     * @throws IOException, if requests fails
     * @see #unsubscribeUSBStatus 
     */
    public synchronized void subscribeUSBStatus(PhoneStatusListener usbStatusListener) throws IOException {
        sendUSBStatusQuery(ENABLE);
        this.usbStatusListener = usbStatusListener;
    }

    /**
     * Unsubscribe from USB status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeUSBStatus
     */
    public synchronized void unsubscribeUSBStatus() throws IOException {
        sendUSBStatusQuery(DISABLE);
        usbStatusListener = null;
    }
  
    private String sendUSBStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, USB_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean isOn = false;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(USB_STATUS_ELEMENT, 14);
                isOn = reader.readElement("connection_active").getBooleanValue(); //NOI18N

                reader.readElement(USB_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return (isOn) ? "On" : "Off"; //NOI18N
    }

    /**
     * Get the ID number of paired bluetooth service.
     * 
     * @return the current bluetooth paired service ID. If no service
     * is paired then this method returns <code>null</code>.
     * @throws IOException, if request fails.
     */
    public synchronized Integer getBluetoothPairedServiceID() throws IOException {
        return sendBluetoothPairingQuery(CURRENT);
    }

    /**
     * Subscribe change events in paired bluetooth service.
     * 
     * @param btPairingListener listener to handle paired bluetooth service change events
     * @throws IOException, if requests fails
     * @see #unsubscribeBluetoothPairing 
     */
    public synchronized void subscribeBluetoothPairing(PhoneStatusListener btPairingListener) throws IOException {
        sendBluetoothPairingQuery(ENABLE);
        this.btPairingListener = btPairingListener;
    }

    /**
     * Unsubscribe from paired bluetooth service change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeBluetoothPairing
     */
    public synchronized void unsubscribeBluetoothPairing() throws IOException {
        sendBluetoothPairingQuery(DISABLE);
        btPairingListener = null;
    }
    
    private Integer sendBluetoothPairingQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, BT_PAIRING_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean paired = false;
        int id = 0;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(BT_PAIRING_ELEMENT, 14);

                paired = reader.readElement("pairing_status").getBooleanValue(); //NOI18N
                id = reader.readElement("service_id").getByteValue(); //NOI18N

                reader.readElement(BT_PAIRING_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N
            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        // Returns null whenever pairing_status is false, whatever service_id holds. When paired
        // with a service_id of 4, it returns Integer 4. service_id is read in both cases, so the
        // sequence of reads is the same either way.
        return (paired) ? new Integer(id) : null;
    }
    
    /**
     * Get the activation status of bluetooth.
     * 
     * @return the current bluetooth activation status. If bluetooth is active then this 
     * method returns <code>true</code>.
     * @throws IOException, if request fails.
     */
    public synchronized boolean getBluetoothStatus() throws IOException {
        return sendBluetoothStatusQuery(CURRENT);
    }

    /**
     * Subscribe change events in bluetooth activation status.
     * 
     * @param btStatusListener listener to handle bluetooth activation status change events
     * @throws IOException, if requests fails
     * @see #unsubscribeBluetoothStatus
     */
    public synchronized void subscribeBluetoothStatus(PhoneStatusListener btStatusListener) throws IOException {
        sendBluetoothStatusQuery(ENABLE);
        this.btStatusListener = btStatusListener;
    }

    /**
     * Unsubscribe from bluetooth activation status change events.
     * 
     * @throws IOException, if request fails
     * @see #subscribeBluetoothStatus
     */
    public synchronized void unsubscribeBluetoothStatus() throws IOException {
        sendBluetoothStatusQuery(DISABLE);
        btStatusListener = null;
    }
    
    private boolean sendBluetoothStatusQuery(String subscription) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_QUERY);
        writeReqList(subscription, BT_STATUS_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean isOn = false;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_QUERY, data);
                parseHeader(reader, METHOD_QUERY);

                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(BT_STATUS_ELEMENT, 14);
                // Returned directly as a boolean, unlike the wifi, UMA and USB status queries,
                // which return "On" or "Off".
                isOn = reader.readElement("activate_status", 0).getBooleanValue(); //NOI18N

                reader.readElement(BT_STATUS_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return isOn;
    }

    
    /**
     * Set the backlight state.
     * 
     * @param state new backlight state string. Valid state strings are defined
     * as constants in this class.
     * @return the backlight status reported in the response
     * @throws IllegalArgumentException if input string is not a valid state string
     * @throws IOException, if request fails
     */
    public synchronized boolean setBacklight(String state) throws IOException {
        // The checks use equals, which is case-sensitive, so "on" is rejected. A null state fails
        // every check and also ends in IllegalArgumentException. Validation happens before any
        // request is built or sent.
        if (!BACKLIGHT_ON.equals(state) && !BACKLIGHT_OFF.equals(state) &&
            !BACKLIGHT_NORMAL.equals(state) && !BACKLIGHT_PERM_ON.equals(state) &&
            !BACKLIGHT_PERM_OFF.equals(state)) {
            throw new IllegalArgumentException("Illegal backlight state string"); //NOI18N
        }
        return sendBacklightQuery(state);
    }
    
    /**
     * Uses METHOD_SET where every other request uses METHOD_QUERY. The state string is written as
     * the value of the backlight entry. The returned boolean is the backlight_status field of the
     * reply, not the state that was requested.
     */
    private boolean sendBacklightQuery(String state) throws IOException {
        ConvBEBWriter writer = initWriter(METHOD_SET);
        writeReqList(state, BACKLIGHT_ELEMENT, writer);
        writer.endStruct();

        byte[] data = writer.getData();
        boolean isOn = false;

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive(METHOD_SET, data);
                parseHeader(reader, METHOD_SET);
                
                reader.readElement(QUERY_LIST_ELEMENT, 15);
                reader.readElement(BACKLIGHT_ELEMENT, 14);
                isOn = reader.readElement("backlight_status", 0).getBooleanValue(); //NOI18N

                reader.readElement(BACKLIGHT_ELEMENT, -2);
                reader.readElement(QUERY_LIST_ELEMENT, -2);
                reader.readElement("event", -2);   //NOI18N

            } catch (ConvBEBException cbe) {
                throw new IOException("Message error: " + cbe); //NOI18N
            } finally {
                responseHandled();
            }
        }
        return isOn;
    }

    /**
     * Only the Status element is read. Any value other than "OK", in any letter case, becomes an
     * IOException whose message holds the received status.
     */
    private void parseHeader(ConvBEBReader reader, String method) throws IOException, ConvBEBException {
        String status = reader.readElement("Status", 10).getStringValue(); //NOI18N
        if (!"OK".equalsIgnoreCase(status)) { //NOI18N
            throw new IOException("Status is '" + status + "'"); //NOI18N
        }
    }

    /**
     * Used for incoming events, which are read from the event struct itself, so the struct and its
     * name come before Status. Replies to requests are read starting at Status, in parseHeader.
     */
    private void parseFullHeader(ConvBEBReader reader, String method) throws IOException, ConvBEBException {
        reader.readElement("event", 14);

        reader.readElement("name", 13, method);
        String status = reader.readElement("Status", 10).getStringValue(); //NOI18N
        if (!"OK".equalsIgnoreCase(status)) { //NOI18N
            throw new IOException();
        }
    }

    /**
     * Writes one subscriptions list holding a single string element. param is the element's name
     * and method is its value. Subscribing to battery writes an element "battery" with value
     * "Enable", and setBacklight writes "backlight" with the chosen state. Every request in this
     * class carries exactly one such entry.
     */
    private final void writeReqList(String method, String param, ConvBEBWriter writer) throws IOException {
        writer.startList(QUERY_LIST_ELEMENT);
        writer.writeString(param, method);
        writer.endList();
    }

    /**
     * Helper method to create a message writer. In all queries we
     * are writing a message that has a name field and subscriptions list, so this 
     * seems a good idea.
     */
    private final static ConvBEBWriter initWriter(String name) throws IOException {
        // Every request is an "event" struct whose name element carries the method, "Query" or
        // "Set". Each caller then adds the subscriptions list and calls endStruct before getData.
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event"); //NOI18N
        writer.writeMethod("name", name); //NOI18N
        return writer;
    }
}
