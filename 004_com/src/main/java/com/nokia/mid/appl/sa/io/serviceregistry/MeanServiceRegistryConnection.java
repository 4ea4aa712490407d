package com.nokia.mid.appl.sa.io.serviceregistry;

import com.nokia.mid.appl.sa.io.ServiceConnection;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Connection for the Service Registry.
 *
 */
public class MeanServiceRegistryConnection extends ServiceConnection {
    /** URI for the Service Registry. */
    private static final String LOCAL_NAME = "localmsg://nokia.sa.service-registry";

    /** Version supported by this binding. */
    private static final String SUPPORTED_VERSIONS = "1.0";

    /** Currently registered listeners. */
    private Hashtable listeners = new Hashtable();

    /**
     * Opens a connection to the Registry with the given supported versions.
     *
     * @param protocolVersions Comma separated list of accepted protocol versions.
     *
     * @return the new connection.
     */
    public static MeanServiceRegistryConnection openConnection(String protocolVersions)
                                            throws IOException {
        // The connection is built unopened and opened here, so callers only ever receive an opened
        // instance. If open throws, the instance is dropped.
        MeanServiceRegistryConnection conn =
                                new MeanServiceRegistryConnection(protocolVersions);
        conn.open();
        return conn;
    }

    /**
     * Opens a connection to the Registry with the supported versions of this
     * binding.
     *
     * @return the new connection.
     */
    public static MeanServiceRegistryConnection openConnection()
                                            throws IOException {
        // Uses this binding's single supported version as the accepted list.
        return openConnection(SUPPORTED_VERSIONS);
    }

    /**
     * Constructs a new unopened connection.
     *
     * @param protocolVersions The supported versions.
     */
    private MeanServiceRegistryConnection(String protocolVersions) {
        // The registry address is fixed. "DiscoveryNotify" is the one event name listed, and it is
        // the same name handleEvent requires.
        super(LOCAL_NAME, protocolVersions, new String[] {
                "DiscoveryNotify"
                });
    }

    /**
     * Closes connection, including all listeners.
     */
    public void close() {
        // Listeners are cleared after the superclass close, so any later DiscoveryNotify event
        // finds no listener and is dropped.
        super.close();
        listeners.clear();
    }

    /**
     * Calls discover. listener specifies the callback which is called
     * when the state of the service registry changes. Returns array of
     * matching services. If there are no running services, returns
     * null.
     *
     * @param service   The service for which to discover.
     * @param protocolVersions The accepted protocol versions for the
     *                          discovered service, in priority order.
     * @param metadataEncoding Service specific metadata of the service endpoint
     *                          collection, possibly null.
     * @param metadata          Metadata, possibly null.
     * @param listener  optional notification, leave null if not needed.
     * @param discoveryId the id for the discovery notify.
     *
     * @return Array of service data, matching the parameters. Null if
     *         no matching services found.
     *
     * @throws IllegalArgumentException  if discovery query parameters
     *                           are syntactically invalid.
     * @throws IOException on an unexpected or malformed response.
     */
    public synchronized ServiceData[] discoverServices(String service,
                                                      String protocolVersions,
                                                      String metadataEncoding,
                                                      byte[] metadata,
                                                      ServiceDiscoveryListener listener,
                                                      int discoveryId)
                                    throws IOException {
        ServiceData [] newData = null;
        // A null listener sends notify_support as false, and nothing is stored for this discovery
        // id.
        boolean isNotifying = (listener != null);
        ConvBEBWriter msgData = new ConvBEBWriter();

        msgData.startStruct("event");
        msgData.writeMethod("name", "discovery");
        msgData.writeByte("discovery_id", discoveryId);
        msgData.writeBoolean("notify_support", isNotifying);
        msgData.writeString("service", service);
        msgData.writeString("protocol_versions", protocolVersions);
        // A null encoding is sent as an empty string and null metadata as a zero-length array.
        // readServiceData turns an empty metadata array back into null for both fields.
        msgData.writeString("metadata_encoding",
                            (metadataEncoding == null ? "" : metadataEncoding));
        msgData.writeBinaryArray("metadata", (metadata == null
                                            ? new byte[0]
                                            : metadata));
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        // The whole exchange runs under requestMutex, on top of the method's lock on this
        // connection. That covers the send, the reply parsing and responseHandled.
        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Discovery",
                                                        writtenData);
                // Reply fields are read in a fixed order: discovery_id, then status, then
                // service_datas when the status is Ok.
                int id = reader.readElement("discovery_id").getByteValue();

                // Non-matching session:
                if (id != discoveryId)
                    throw new IOException("Session id mismatch");

                String status = reader.readElement("status").getStringValue();

                // Status matching ignores case. Ok yields the parsed array, which may be empty.
                // NoneFound yields null, and Fail means the registry rejected the query
                // parameters.
                if (status.equalsIgnoreCase("Ok")) {
                    newData = readServiceDatas(reader);
                } else if (status.equalsIgnoreCase("Fail")) {
                    throw new IllegalArgumentException(
                                            "Invalid discovery parameters");
                } else if (status.equalsIgnoreCase("NoneFound")) {
                    newData = null;
                } else {
                    throw new IOException("Unexpected status: " + status);
                }

                // Reached only after Ok or NoneFound, so a failed or malformed discovery never
                // stores the listener. A later call with the same id replaces the earlier
                // listener.
                if (isNotifying){
                    Integer handle = new Integer(discoveryId);
                    listeners.put(handle, listener);
                }

            } catch (ConvBEBException cbexc) {
                // Codec errors are rethrown as IOException, so callers see only IOException or
                // IllegalArgumentException.
                throw new IOException("Message error: " + cbexc);
            } finally {
                // Runs on every exit path, including the id mismatch and the status throws.
                responseHandled();
            }
        }

        return newData;
    }

    /**
     * Sends a discovery query and accepts only a Common reply carrying an Error message with
     * status ProtocolVersionNotNegotiated. Returns true once that whole message has been read. The
     * listener only sets notify_support and is never stored.
     */
    public synchronized boolean discoverServices2(String service,
                                                      String protocolVersions,
                                                      String metadataEncoding,
                                                      byte[] metadata,
                                                      ServiceDiscoveryListener listener,
                                                      int discoveryId)
                                    throws IOException {
        boolean isNotifying = (listener != null);
        ConvBEBWriter msgData = new ConvBEBWriter();

        msgData.startStruct("event");
        msgData.writeMethod("name", "Discovery");
        msgData.writeByte("discovery_id", discoveryId);
        msgData.writeBoolean("notify_support", isNotifying);
        msgData.writeString("service", service);
        msgData.writeString("protocol_versions", protocolVersions);
        msgData.writeString("metadata_encoding",
                            (metadataEncoding == null ? "" : metadataEncoding));
        msgData.writeBinaryArray("metadata", (metadata == null
                                            ? new byte[0]
                                            : metadata));
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common",
                                                        writtenData);
                // <message> { <name>=Error, <status>=ProtocolVersionNotNegotiated, <message> }
                reader.readElement("message", 14);
                // Each read names the expected element and a type code, and where given, the
                // expected value. Any ConvBEBException from these reads becomes an IOException
                // below.
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
                return true;
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }


    /**
     * Parses the fields of one service_data structure whose opening element the caller has already
     * read, then consumes its closing element.
     */
    private ServiceData readServiceData(ConvBEBReader reader)
       throws com.nokia.mid.appl.sa.io.convbeb.ConvBEBException,
        java.io.IOException {
        ServiceData sdata = null;

        String service = reader.readElement("service").getStringValue();
        String provider = reader.readElement("provider").getURIValue();
        String metadataEnc = reader.readElement("metadata_encoding").getStringValue();
        byte[] metadata = (byte[]) reader.readElement("metadata", 16).
                    getArray(2);
        reader.readElement("service_data", -2);

        // An empty metadata array means no metadata, so both fields become null. For example, a
        // provider registered with null metadata comes back with a null encoding rather than "".
        if (metadata.length == 0) {
            metadata = null;
            metadataEnc = null;
        }

        sdata = new ServiceData(service, provider, metadataEnc, metadata);

        return sdata;
    }

    /**
     * Reads the service_datas list that follows an Ok status. Returns an empty array, not null,
     * when the list holds no entries.
     */
    private ServiceData[] readServiceDatas(ConvBEBReader reader)
       throws com.nokia.mid.appl.sa.io.convbeb.ConvBEBException,
        java.io.IOException {
        ServiceData[] tempservicedata = null;
        boolean isProcessed = false;

        reader.readElement("service_datas", 16);
        Vector serviceDataVector = new Vector();

        // Read service_data structures until the closing service_datas tag
        while (!isProcessed) {
            // Only three element shapes are accepted. The -2 element named service_datas ends the
            // loop, and other -2 elements are passed over. A 14 element must be named
            // service_data. Anything else is an IOException.
            Element tempElem = reader.readElement();
            switch(tempElem.getType()) {

                case -2:
                    if (tempElem.getName().equals("service_datas")) {
                            isProcessed=true;
                    }
                break;
                case 14:
                    if (tempElem.getName().equals("service_data")) {
                        serviceDataVector.addElement(readServiceData(reader));
                    }else {
                        throw new IOException("Invalid structure");
                    }
                break;
                default:
                    throw new IOException("Invalid structure");
            }
        }

        // For example, two service_data entries give an array of length 2, in the order received.
        tempservicedata = new ServiceData[serviceDataVector.size()];
        serviceDataVector.copyInto(tempservicedata);

        return tempservicedata;
    }

    /**
     * Registers service. If execution returns normally, registration
     * was successful.
     *
     * @param service  The service the provider is registering for.
     * @param provider Service Endpoint URI from the service provider.
     * @param metadataEncoding Service specific metadata of the service endpoint.
     * @param metadata  Metadata, possibly null.
     * @param protocolVersions   The protocol versions of the service, in priority order.
     *
     * @throws IllegalArgumentException if service data
     *                            not matching the required format.
     * @throws IOException  Internal processing error in Service Registry.
     */
    public synchronized void registerService(String service,
                                             String provider,
                                             String metadataEncoding,
                                             byte[] metadata,
                                             String protocolVersions)
                        throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name", "REGISTER");
        // The transaction id is always 1, so the check below only confirms that the reply echoes
        // 1.
        int transid = 1;
        msgData.writeByte("trans_id", transid);
        msgData.writeString("service", service);
        msgData.writeURI("provider", provider);
        msgData.writeString("protocol_versions", protocolVersions);
        msgData.writeString("metadata_encoding",
                            (metadataEncoding == null ? "" : metadataEncoding));
        msgData.writeBinaryArray("metadata", (metadata == null
                                            ? new byte[0]
                                            : metadata));
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Register",
                                                        writtenData);
                int id = reader.readElement("trans_id").getByteValue();
                // Both fields are read before the id is compared, so a reply missing either one
                // fails as a codec error first.
                String status = reader.readElement("status").getStringValue();

                // Non-matching session:
                if (id != transid)
                    throw new IOException("Transaction error");

                // Only Ok consumes the closing event element. Fail becomes
                // IllegalArgumentException, and any other status becomes IOException.
                if ("Ok".equalsIgnoreCase(status)) {
                    reader.readElement("event", -2);
                    return;
                } else if ("Fail".equalsIgnoreCase(status)) {
                    throw new IllegalArgumentException("Invalid registration");
                } else {
                    throw new IOException("Unexpected status: "+status);
                }
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }

    /**
     * Sends the same registration body, but the reply must be a Common Error with status
     * ProtocolVersionNotNegotiated. Returns true once that message is fully read.
     */
    public synchronized boolean registerService2(String service,
                                             String provider,
                                             String metadataEncoding,
                                             byte[] metadata,
                                             String protocolVersions)
                        throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name", "Register");
        int transid = 1;
        msgData.writeByte("trans_id", transid);
        msgData.writeString("service", service);
        msgData.writeURI("provider", provider);
        msgData.writeString("protocol_versions", protocolVersions);
        msgData.writeString("metadata_encoding",
                            (metadataEncoding == null ? "" : metadataEncoding));
        msgData.writeBinaryArray("metadata", (metadata == null
                                            ? new byte[0]
                                            : metadata));
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common",
                                                        writtenData);
                // <message> { <name>=Error, <status>=ProtocolVersionNotNegotiated, <message> }
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
                return true;
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }


    /**
     * Removes service registration.
     *
     * @param service  The service the provider is deregistering.
     * @param provider The URI of the service the provider is deregistering.
     *
     * @return true if service was found and removed, false otherwise.
     *
     * @throws IOException If internal processing error in Service Registry.
     */
    public synchronized boolean deregisterService(String service,
                                                  String provider)
                                throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name", "DeregisteR");
        // As in registerService, the id is fixed at 1.
        int transid = 1;
        msgData.writeByte("trans_id", transid);
        msgData.writeString("service", service);
        msgData.writeURI("provider", provider);
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Deregister",
                                                        writtenData);
                int id = reader.readElement("trans_id").getByteValue();
                String status = reader.readElement("status").getStringValue();

                // Non-matching session:
                if (id != transid)
                    throw new IOException("Transaction error");

                // Unlike registration, Fail is an ordinary result here and returns false rather
                // than throwing.
                if ("Ok".equalsIgnoreCase(status)) {
                    reader.readElement("event", -2);
                    return true;
                } else if ("Fail".equalsIgnoreCase(status)) {
                    return false;
                } else {
                    throw new IOException("Unexpected status: "+status);
                }
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }

    /**
     * Sends a deregistration and expects the ProtocolVersionNotNegotiated error reply on the
     * Common channel. Returns true once that reply is read.
     */
    public synchronized boolean deregisterService2(String service,
                                                  String provider)
                                throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name", "Deregister");
        int transid = 1;
        msgData.writeByte("trans_id", transid);
        msgData.writeString("service", service);
        msgData.writeURI("provider", provider);
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common",
                                                        writtenData);
                // <message> { <name>=Error, <status>=ProtocolVersionNotNegotiated, <message> }
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
                return true;
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }


    /**
     * Unsubscribes a discovery listener.
     *
     * @param discoveryId the id for the discovery notification.
     *
     * @return true if the given id was found and removed, false otherwise.
     */
    public synchronized boolean unsubscribeListener(int discoveryId)
            throws IOException{
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name","DISCOVERYNOTIFYSTOP");
        msgData.writeByte("discovery_id",discoveryId);
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("DiscoveryNotifyStop",
                                                        writtenData);
                // The reply's discovery_id is read with type 2, and its value is not compared with
                // the argument.
                reader.readElement("discovery_id", 2);
                String status = reader.readElement("status").getStringValue();

                if ("Ok".equalsIgnoreCase(status)) {
                    reader.readElement("event", -2);
                    return true;
                } else if ("Fail".equalsIgnoreCase(status)) {
                    return false;
                } else {
                    throw new IOException("Unexpected status: "+status);
                }
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                // The local listener is removed whatever the outcome, including Fail and thrown
                // errors, so no further notifications reach it for this id.
                listeners.remove(new Integer(discoveryId));
                responseHandled();
            }
        }
    }

    /**
     * Sends DiscoveryNotifyStop and expects the ProtocolVersionNotNegotiated error reply on
     * Common. The local listener table is left unchanged.
     */
    public synchronized boolean unsubscribeListener2(int discoveryId)
            throws IOException{
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name","DiscoveryNotifyStop");
        msgData.writeByte("discovery_id",discoveryId);
        msgData.endStruct();

        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common",
                                writtenData);
                // <message> { <name>=Error, <status>=ProtocolVersionNotNegotiated, <message> }
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
                return true;
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }

    /**
     * Sends raw bytes on the Common channel and returns normally only after reading a complete
     * Error message with status MessageDataError. Any codec error becomes an IOException.
     */
    private void readMsgError(byte[] data)
           throws IOException {
       synchronized (requestMutex) {
            try {
                ConvBEBReader reader = sendAndReceive("Common",
                                                        data);
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "MessageDataError");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }

    /**
     * Sends a corrupt message with discovery_id of the wrong type.
     *
     *  @throws IOException Expected error message received.
     */
    public synchronized void sendCorrupt1() throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        msgData.startStruct("event");
        msgData.writeMethod("name","DiscoveryNotifyStop");
        // discovery_id is written as ULong here, where regular requests use writeByte.
        msgData.writeULong("discovery_id",1L);
        msgData.endStruct();
        readMsgError(msgData.getData());
    }

    /**
     * Sends a corrupt message with missing provider field.
     *
     *  @throws IOException Expected error message received.
     */
    public synchronized void sendCorrupt2() throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();

        msgData.startStruct("event");
        // Carries the same fields as a registration, but with no provider element.
        msgData.writeMethod("name","Register");
        msgData.writeByte("trans_id", 1);
        msgData.writeString("service","SomeService");
        msgData.writeString("protocol_versions","1.0");
        msgData.writeString("metadata_encoding","");
        msgData.writeBinaryArray("metadata", new byte[0]);
        msgData.endStruct();
        readMsgError(msgData.getData());
    }

    /**
     * Sends a corrupt message with event name misspelled as tneve.
     *
     *  @throws IOException Expected error message received.
     */
    public synchronized void sendCorrupt3() throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();
        // Besides the tneve struct name, discovery_id is written as a long and the method name
        // comes after the other fields.
        msgData.startStruct("tneve");
        msgData.writeLong("discovery_id", 1);
        msgData.writeString("service","NoServiceHere");
        msgData.writeString("protocol_versions","1.*");
        msgData.writeString("metadata_encoding","");
        msgData.writeMethod("name","Discovery");
        msgData.writeBinaryArray("metadata", new byte[20]);
        msgData.endStruct();
        readMsgError(msgData.getData());
    }

    /**
     * Sends a corrupt message consisting of a single zero byte.
     *
     * @throws IOException Must always happen.
     */
    public synchronized void sendCorrupt4() throws IOException {
        // The message is a single zero byte, not produced by ConvBEBWriter at all.
        byte[] data = new byte[1];
        readMsgError(data);
    }

    /**
     * Sends a message with an unknown method name.
     *
     * @throws IOException Expected error message received.
     */
    public synchronized void sendUnknownMethod() throws IOException {
        ConvBEBWriter msgData = new ConvBEBWriter();

        msgData.startStruct("event");
        msgData.writeMethod("name","UnknownMethodX");
        // The status field is extra content, not part of any request shown here.
        msgData.writeString("status","wuzuuup");
        msgData.endStruct();
        byte[] writtenData = msgData.getData();

        synchronized (requestMutex) {
            try {
                // The expected reply is an Error with status MethodNotRecognized.
                ConvBEBReader reader = sendAndReceive("Common",
                                                        writtenData);
                // <message> { <name>=Error, <status>=MethodNotRecognized, <message> }
                reader.readElement("message", 14);
                reader.readElement("name", 13, "Error");
                reader.readElement("status", 10, "MethodNotRecognized");
                reader.readElement("message", -2);
                reader.readElement("event", -2);
            } catch (ConvBEBException cbexc) {
                throw new IOException("Message error: " + cbexc);
            } finally {
                responseHandled();
            }
        }
    }

    /**
     * Handles received events. Events should be sent for notifications of
     * updates on the requested service. This implementation checks if one of
     * the internal listeners is interested in receiving it (based on
     * discoveryId), and if so, calls the right notification method.
     *
     * @param msg    Incoming message.
     */
    protected void handleEvent(byte[] msg)
                            throws IOException, ConvBEBException {
        ConvBEBReader reader = null;

        ServiceData currentData = null;

        // Any exception ends in the catch below, so nothing derived from Exception leaves this
        // method despite its throws clause. That includes parse errors, ServiceData validation
        // errors and exceptions thrown by the listener.
        try {
            // Reads the whole buffer. A null msg fails here and is swallowed by the catch.
            reader = new ConvBEBReader(msg, 0, msg.length);

            reader.readElement("event", 14);
            reader.readElement("name", 13,
                                                    "DiscoveryNotify");
            // The id read here is the key under which discoverServices stored the listener.
            int discId = reader.readElement("discovery_id").getByteValue();
            boolean added = reader.readElement("register_op").getBooleanValue();

            // If the event was for me (i.e. I have the listener with that id)
            ServiceDiscoveryListener listener =
                (ServiceDiscoveryListener)listeners.get(new Integer(discId));
            // Events for ids with no listener are dropped before the service_data part is read.
            if (listener != null) {

                // The listener is called only after the service data parses and validates, so a
                // malformed entry produces no notification.
                reader.readElement("service_data", 14);

                // Read the service data.
                currentData = readServiceData(reader);

                // send notification to the listener
                listener.notifyUpdate(discId, currentData, added);
            }
        } catch(Exception exc) {
            // Malformed events and listener failures are ignored.
        }
    }

}
