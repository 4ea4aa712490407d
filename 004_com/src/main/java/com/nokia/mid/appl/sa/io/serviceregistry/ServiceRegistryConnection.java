package com.nokia.mid.appl.sa.io.serviceregistry;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side of the Service Registry protocol. Each request builds one "event" structure, sends
 * it and parses the reply while holding requestMutex. DiscoveryNotify events are routed to
 * listeners stored under their session id.
 */
public class ServiceRegistryConnection extends ServiceConnection {
    /** Minimum allowed session id. */
    private static final int MIN_SESSION_ID = 0x0;
    /** Maximum allowed session id. */
    private static final int MAX_SESSION_ID = 0xFF;
    /** Local address of the Service Registry. */
    private static final String LOCAL_NAME = "localmsg://nokia.sa.service-registry"; 
    /**
     * Versions of internal baseline protocol, which are supported by this
     * library implementation.
     */
    private static final String SUPPORTED_VERSIONS = "1.0";

    /** Discovery listeners (Integer --> ServiceDiscoveryListener). */
    private Hashtable listeners = new Hashtable();

    /**
     * Opens connection to the Service Registry.
     * @return opened connection
     * @throws IOException on communication error
     */
    public static ServiceRegistryConnection openConnection() throws IOException {
        // If open() throws, the IOException propagates and no connection object is returned.
        ServiceRegistryConnection connection = new ServiceRegistryConnection();
        connection.open();
        return connection;
    }

    /**
     * Constructs a new connection but does not open it.
     */
    private ServiceRegistryConnection() {
        super(LOCAL_NAME, SUPPORTED_VERSIONS, // init super class
                new String[] {"DiscoveryNotify"});
    }

    /** 
     * Opens the connection with the Service Registry. 
     * @throws IOException on communication error
     */
    protected void open() throws IOException {
        super.open();
    }

    /**
     * Closes the connection with the Service Registry.
     */
    public void close() {
        super.close();
        // Listeners are cleared after super.close(). No DiscoveryNotifyStop is sent for the
        // sessions that remain.
        listeners.clear(); // discovery listeners are not needed any more 
    }

    /**
     * Discovers services from the Service Registry. 
     *
     * @param service the service name that is searched
     * @param protocolVersions is a list of acceptable protocol baseline levels
     *  or "*" for any version
     * @param metadataEncoding the acceptable encoding of metadata or null for any
     * @param metadata metadata information that service must support, or null if the metadata
     *  is not taken into account in discovery
     * @param listener discovery listener for receiving discovery notifications,
     *  or null if notifications are not requested
     * @param sessionId unique session identifier, which is also used in the discovery notifications
     * @return list of discovered services, or null if none found
     * @throws IllegalArgumentException if unacceptable discovery parameters are provided
     * @throws IOException on communication error
     */
    public synchronized ServiceData[] discoverServices(String service, String protocolVersions, String metadataEncoding,
            byte[] metadata, ServiceDiscoveryListener listener, int sessionId) throws IOException {

        // The session id is checked before the connection state, so an out-of-range id fails with
        // IllegalArgumentException even on a closed connection.
        checkSessionId(sessionId);
        checkConnected(); 

        if (protocolVersions == null) {
            // A null version list is sent as "*", meaning any version is accepted.
            protocolVersions = "*";
        } else if (!"*".equals(protocolVersions) && !CommonMessages.isValidVersionsString(protocolVersions)) {
            throw new IllegalArgumentException("Invalid protocolVersions");
        }
        // An empty metadata array counts as no metadata, so an encoding is needed only when at
        // least one byte is supplied.
        if (metadata != null && metadata.length > 0 && metadataEncoding == null) {
            throw new IllegalArgumentException("Metadata encoding not defined");
        }

        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Discovery");
        writer.writeByte("discovery_id", sessionId);
        writer.writeBoolean("notify_support", (listener != null));
        writer.writeString("service", service);
        writer.writeString("protocol_versions", protocolVersions);
        // Absent values are sent as an empty string and an empty array. readServiceData maps an
        // empty metadata array back to null.
        writer.writeString("metadata_encoding", (metadataEncoding == null) ? "" : metadataEncoding);
        writer.writeBinaryArray("metadata", (metadata == null ? new byte[0] : metadata));
        writer.endStruct();

        ServiceData[] result;
        ConvBEBReader reader;
        byte[] msg = writer.getData();
        synchronized (requestMutex) {
            try {
                reader = sendAndReceive("Discovery", msg);

                // The reply must echo the session id. On a mismatch the IOException is thrown
                // before any listener is stored.
                int id = reader.readElement("discovery_id").getByteValue();
                if (id != sessionId) {
                    throw new IOException("Session id mismatch");
                }

                String status = reader.readElement("status").getStringValue();
                if (status.equalsIgnoreCase("Ok")) {
                    // Decode resulting service data objects.
                    result = readServiceDatas(reader);

                } else if (status.equalsIgnoreCase("Fail")) {
                    // Thrown inside the try, so the finally block below still runs.
                    throw new IllegalArgumentException("Invalid discovery parameters");
                    
                } else if (!status.equalsIgnoreCase("NoneFound")) {
                    throw new IOException("Unexpected status: " + status);
                } else {
                    // NoneFound yields null, while an Ok reply with an empty list yields a
                    // zero-length array.
                    result = null; // no results
                }

                // Register the discovery listener after the discovery has been confirmed.
                if (listener != null) {
                    Integer key = new Integer(sessionId);
                    listeners.put(key, listener);
                }
            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                // Runs on every exit path, including the exceptions thrown above.
                responseHandled(); // release the mutex
            }
        }
        return result;
    }

    /** 
     * Reads one ServiceData from the message. Message reader is placed 
     * inside 'service_data' structure. 
     */
    private ServiceData readServiceData(ConvBEBReader reader) 
            throws ConvBEBException, IOException {

        String service = reader.readElement("service").getStringValue();
        String providerReference = reader.readElement("provider").getURIValue();
        String metadataEncoding = reader.readElement("metadata_encoding").getStringValue();

        byte[] metadata = (byte[]) reader.readElement("metadata", 16).getArray(2);

        // Consumes the end of the service_data structure, so the reader sits on the next element
        // for the caller's loop.
        reader.readElement("service_data", -2);

        // If metadata is specified as empty byte array, converts it to null
        // for convenience.
        if (metadata != null && metadata.length == 0) {
            // The encoding is dropped together with empty metadata, so callers see both as null.
            metadata = null;
            metadataEncoding = null;
        }

        return new ServiceData(service, providerReference, metadataEncoding, metadata);
    }

    /** 
     * Reads list of service datas from the message. Message reader is placed 
     * before 'service_datas' element. 
     */
    private ServiceData[] readServiceDatas(ConvBEBReader reader) 
            throws ConvBEBException, IOException {

        reader.readElement("service_datas", 16);

        // Read until "service_datas" block ends.
        Vector v = new Vector(); // temporary storage
        boolean blockEnds = false;
        do {
            // Only structure starts and block ends may appear here. Any other element aborts the
            // whole list with IOException.
            Element e = reader.readElement();
            switch (e.getType()) {
            case 14: // struct start
                String structName = e.getName();
                if (structName.equals("service_data")) {
                    ServiceData sd = readServiceData(reader);
                    v.addElement(sd); // append to list
                } else {
                    throw new IOException("Invalid structure");
                }
                break;
            case -2: // block end
                // A block end with any other name does not stop the loop.
                if (e.getName().equals("service_datas")) {
                    blockEnds = true;
                }
                break;
            default:
                throw new IOException("Invalid structure"); // unknown element
            }
        } while (!blockEnds);

        // Convert resulting Vector into Array and return
        ServiceData[] result = new ServiceData[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Registers a service into the Service Registry.
     *
     * @param serviceData service data about the registered service
     * @param protocolVersions protocol baseline versions which the service supports
     * @throws IllegalArgumentException if registration fails
     * @throws IOException on communication error
     */
    public synchronized void registerService(ServiceData serviceData, String protocolVersions) throws IOException {
        checkConnected();

        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Register");
        // The transaction id is always 1, and the reply must carry the same value.
        writer.writeByte("trans_id", 1);
        writer.writeString("service", serviceData.service);
        writer.writeURI("provider", serviceData.uri);
        writer.writeString("protocol_versions", protocolVersions);
        writer.writeString("metadata_encoding", (serviceData.metadataEncoding == null ? "" : serviceData.metadataEncoding));
        writer.writeBinaryArray("metadata", (serviceData.metadata == null ? new byte[0] : serviceData.metadata));
        writer.endStruct();

        byte[] contents = writer.getData();
        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Register", contents);

                int transactionId = reader.readElement("trans_id").getByteValue();
                String status = reader.readElement("status").getStringValue();
                // Both trans_id and status are read before either is checked, so a malformed reply
                // fails with a message error first.
                if (transactionId != 1) {
                    throw new IOException("Transaction error");

                } else if ("Ok".equalsIgnoreCase(status)) {
                    // continue to handling success below
                } else if ("Fail".equalsIgnoreCase(status)) {
                    throw new IllegalArgumentException("Invalid registration");
                } else {
                    throw new IOException("Unexpected status: " + status);
                }

                // Only an Ok reply reaches this point. The closing of the event structure is
                // consumed here.
                reader.readElement("event", -2);
            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                responseHandled(); // release the mutex
            }
        }
    }
    /**
     * Deregisters a service from the Service Registry.
     *
     * @param service service name
     * @param providerReference provider reference of the server instance
     *  implementing the service
     * @return true if the Service Registry confirmed the deregistration; false if it
     *  reported failure
     * @throws IOException on communication error
     */
    public synchronized boolean deregisterService(String service, String providerReference) throws IOException {
        checkConnected();

        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Deregister");
        writer.writeByte("trans_id", 1);
        writer.writeString("service", service);
        writer.writeURI("provider", providerReference);
        writer.endStruct();

        ConvBEBReader reader;
        byte[] msg = writer.getData();
        synchronized (requestMutex) {
            try {
                reader = sendAndReceive("Deregister", msg);

                int transactionId = reader.readElement("trans_id").getByteValue();
                String status = reader.readElement("status").getStringValue();
                if (transactionId != 1) {
                    throw new IOException("Transaction error");

                } else if ("Ok".equalsIgnoreCase(status)) {
                    reader.readElement("event", -2);
                    return true;
                } else if ("Fail".equalsIgnoreCase(status)) {
                    // A Fail reply returns without reading the rest of the event.
                    return false;
                } else {
                    throw new IOException("Unexpected status: " + status);
                }
            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally{
                responseHandled(); // release the mutex
            }
        }
    }

    /**
     * Notifies the Service Registry that the listener with the specified
     * session id no longer wants to receive discovery notifications.
     *
     * @param sessionId session (discovery) id of the listener
     * @return true if the Service Registry confirmed the request; false if it reported failure
     * @throws IOException on communication error
     */
    public synchronized boolean unsubscribeListener(int sessionId) throws IOException {
        checkSessionId(sessionId);
        checkConnected();

        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "DiscoveryNotifyStop");
        writer.writeByte("discovery_id", sessionId);
        writer.endStruct();

        ConvBEBReader reader;
        byte[] msg = writer.getData();
        synchronized (requestMutex) {
            try {
                reader = sendAndReceive("DiscoveryNotifyStop", msg);

                // The value is not compared with sessionId, unlike the reply handling in
                // discoverServices.
                reader.readElement("discovery_id", 2); 
                    // check for syntax; value not needed

                String status = reader.readElement("status").getStringValue();
                if ("Ok".equalsIgnoreCase(status)) {
                    reader.readElement("event", -2);
                    return true;
                } else if ("Fail".equalsIgnoreCase(status)) {
                    return false;
                } else {
                    throw new IOException("Unexpected status: " + status);
                }
            } catch (ConvBEBException e) {
                throw new IOException("Message error: " + e);
            } finally {
                // The local listener is removed on every outcome: Ok, Fail, an unexpected status
                // or a communication error.
                listeners.remove(new Integer(sessionId)); // remove the notification listener
                responseHandled(); // release the mutex
            }
        }
    }


    /** 
     * Handles an incoming discovery notification event and passes it to the
     * matching discovery listener. Malformed events are ignored.
     */
    protected void handleEvent(byte[] data) throws IOException, ConvBEBException {
        // Every exception is swallowed, including any thrown by the listener's notifyUpdate. A bad
        // event never reaches the caller.
        boolean addedDiscoveryListener = false;
        int listenerKey = -1;
        try {
                // This method is not synchronized on the connection. It relies on the Hashtable
                // for concurrent access to listeners.
                ConvBEBReader reader = new ConvBEBReader(data, 0, data.length);

                reader.readElement("event", 14); // check event
                reader.readElement("name", 13, "DiscoveryNotify"); // check name
                listenerKey = reader.readElement("discovery_id").getByteValue(); // if this throws, then packet is ignored.
                addedDiscoveryListener = reader.readElement("register_op").getBooleanValue();

                ServiceDiscoveryListener listener = (ServiceDiscoveryListener)listeners.get(new Integer(listenerKey));
                // Events for a session id with no stored listener are dropped without reading
                // their service data.
                if (listener != null) {
                        reader.readElement("service_data", 14);
                        ServiceData discoveredData = readServiceData(reader);

                        listener.notifyUpdate(listenerKey, discoveredData, addedDiscoveryListener);
                }
        } catch (Exception e) {
                // malformed events are ignored
        }
    } 


    /** Checks that the session id fits in a byte. */
    private void checkSessionId(int sessionId) {
        // The id is written as a byte, so the valid range is 0 to 255 inclusive. For example, -1
        // and 256 are both rejected.
        if (sessionId < MIN_SESSION_ID || sessionId > MAX_SESSION_ID) {
            throw new IllegalArgumentException("Invalid session id");
        }
    }
}
