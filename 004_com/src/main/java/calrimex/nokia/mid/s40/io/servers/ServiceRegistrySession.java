package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public class ServiceRegistrySession extends ClientSession {
    /**
     * The discovery listeners registered by the client, so that the client gets the updates.
     * The list contains { ServiceData, Integer, String } for each entry.
     */
    private Vector listeners = new Vector();
    private Object requestLock = new Object();

    private ServiceRegistry registry;

    public ServiceRegistrySession(LocalMessageProtocolConnection connection,
                                    ServiceRegistryServer server) {
        super(connection, server);
        registry = ServiceRegistry.getInstance();
    }

    /**
     * Sends the service update notification to the client.
     * Checks if the service matches the listeners associated in listeners Vector.
     * 
     * @param service The ServiceData for the service that was updated.
     * @param protocolVersions The protocol version of the service that was updated.
     * @param register True indicates service is registered, false for deregistered.
     */
    void notifyUpdate(ServiceData service, String protocolVersions, boolean register) {
        
        synchronized (requestLock) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    Object[] listener = (Object[]) listeners.elementAt(i);
                    ServiceData query = (ServiceData) listener[0];
                    int discoveryId = ((Integer) listener[1]).intValue();
                    String queryProtocolVersions = (String) listener[2];

                    if (ServiceRegistry.isMatch(query, queryProtocolVersions, service, protocolVersions)) {
                        sendUpdateNotification(service, register, discoveryId);
                    }
                }
            }
        }
    }

    /**
     * Sends the update notification to client. Needs to be called within requestLock.
     * 
     * @param service is the ServiceData that has been updated.
     * @param register true indicates the service is started, else stopped.
     * @param discoveryId id which was originally used by client for registering the listener
     */
    private void sendUpdateNotification(ServiceData service, boolean register, int discoveryId) {
        try {
            byte[] response = createNotifyMessage(service, register, discoveryId);
            getConnection().send(response, 0, response.length);
        } catch (IOException e) {
        }
    }

    private byte[] createNotifyMessage(ServiceData service, boolean register, int discoveryId)
            throws IOException
    {
        ConvBEBWriter msg = new ConvBEBWriter();
        msg.startStruct("event");
        msg.writeMethod("name", "DiscoveryNotify");
        msg.writeByte("discovery_id", discoveryId);
        msg.writeBoolean("register_op", register);
        writeServiceDataStruct(service, msg);
        msg.endStruct();
        return msg.getData();
    }

    private void writeServiceDataStruct(ServiceData service, ConvBEBWriter out)
            throws IOException
    {
        out.startStruct("service_data");
        out.writeString("service", service.service);
        out.writeURI("provider", service.uri);
        out.writeString("metadata_encoding", service.metadataEncoding == null ? "" : service.metadataEncoding);
        out.writeBinaryArray("metadata", service.metadata == null ? new byte[0] : service.metadata);
        out.endStruct();
    }

    private byte[] createResponse(String operation, int id, String idName, String status, ServiceData[] metadata, boolean list)
            throws IOException
    {
        ConvBEBWriter out = new ConvBEBWriter();
        out.startStruct("event");
        out.writeMethod("name", operation);
        out.writeByte(idName, id);
        out.writeString("status", status);

        if (list) {
            out.startCollectionArray("service_datas", (byte) 14);
            if (metadata != null) {
                for (int i = 0; i < metadata.length; i++) {
                    writeServiceDataStruct(metadata[i], out);
                }
            }
            out.endCollectionArray();
        }

        out.endStruct();
        return out.getData();
    }

    protected void close() {
        registry.removeSession(this);
    }

    public byte[] handleMessage(LocalMessageProtocolMessage request)
            throws IOException, ConvBEBException, MethodNotRecognizedException
    {
        byte[] response;
        String status = "Fail";
        ServiceData


            s = null;

        synchronized (requestLock) {
            byte[] reqData = request.getData();
            ConvBEBReader in = new ConvBEBReader(reqData, 0, request.getLength());

            in.readElement("event", 14);

            String method = in.readElement("name").getMethodValue();

            if (method.equalsIgnoreCase("Discovery")) {
                int discoveryId = in.readElement("discovery_id", 2).getByteValue();
                boolean register = in.readElement("notify_support", 0).getBooleanValue();

                // Create the ServiceData object matching the incoming request.
                // Empty strings / arrays sent by the sender are interpreted as null values.
                String serviceName = in.readElement("service", 10).getStringValue();
                String protocolVersions = in.readElement("protocol_versions", 10).getStringValue();
                String metadataEnc = in.readElement("metadata_encoding", 10).getStringValue();
                byte[] metadata = (byte[]) in.readElement("metadata", 16).getArray(2);

                if (metadata.length == 0) {
                    metadata = null;
                    if (metadataEnc.length() == 0) {
                        metadataEnc = null;
                    }
                }

                s = new ServiceData(serviceName, null, metadataEnc, metadata);

                ServiceData[] metadatas = null;

                // Invalid protocol version string
                if (!"*".equals(protocolVersions)
                        && !CommonMessages.isValidVersionsString(protocolVersions))
                {
                    status = "Fail";
                } else {
                    metadatas = registry.findServices(s, protocolVersions);

                    if (register && !addListener(s, protocolVersions, discoveryId)) {
                        status = "Fail";
                        metadatas = null;
                    } else {
                        if (metadatas == null) {
                            status = "NoneFound";
                        } else {
                            status = "Ok";
                        }
                    }
                }

                response = createResponse("Discovery", discoveryId, "discovery_id", status, metadatas, true);
            } else if (method.equalsIgnoreCase("DiscoveryNotifyStop")) {
                int discoveryId = in.readElement("discovery_id", 2).getByteValue();

                response = createResponse("DiscoveryNotifyStop", discoveryId, "discovery_id",
                    removeListener(discoveryId) ? "Ok" : "Fail", null, false);
            } else if (method.equalsIgnoreCase("Register")) {
                int transactionId = in.readElement("trans_id", 2).getByteValue();

                // Create the ServiceData object matching the incoming request.
                // Empty strings / arrays sent by the sender are interpreted as null values.
                String serviceName = in.readElement("service", 10).getStringValue();
                String providerUri = in.readElement("provider", 12).getURIValue();
                String protocolVersions = in.readElement("protocol_versions", 10).getStringValue();
                String metadataEnc = in.readElement("metadata_encoding", 10).getStringValue();
                byte[] metadata = (byte[]) in.readElement("metadata", 16).getArray(2);

                if (metadata.length == 0) {
                    metadata = null;
                    if (metadataEnc.length() == 0) {
                        metadataEnc = null;
                    }
                }

                try {
                    s = new ServiceData(serviceName, providerUri, metadataEnc, metadata);
                } catch (IllegalArgumentException iae) {
                    s = null;
                } catch (NullPointerException npe) {
                    // providerUri == null
                    s = null;
                }

                if (s == null || !CommonMessages.isValidVersionsString(protocolVersions)) {
                    status = "Fail";
                } else {
                    registry.register(s, protocolVersions);
                    status = "Ok";
                }

                response = createResponse("Register", transactionId, "trans_id", status, null, false);
            } else if (method.equalsIgnoreCase("Deregister")) {
                int transactionId = in.readElement("trans_id", 2).getByteValue();
                
                String serviceName = in.readElement("service", 10).getStringValue();
                String providerUri = in.readElement("provider", 12).getURIValue();

                if (registry.deregister(serviceName, providerUri)) {
                    status = "Ok";
                }

                response = createResponse("Deregister", transactionId, "trans_id", status, null, false);
            } else {
                throw new MethodNotRecognizedException();
            }

            in.readElement("event", -2);
        }

        return response;
    }

    /**
     * Adds a listener for <code>ServiceData</code> changes under the session.
     * @param data The <code>ServiceData</code> for the service whose changes are to be notified.
     * @param protocolVersions The protocol versions of the service that has to be notified.
     * @param discoveryId the id used by client for requesting the listener.
     * @return true if there is no existing registration with the <code>discoveryId</code>.
     */
    private boolean addListener(ServiceData data, String protocolVersions, int discoveryId) {
        synchronized (listeners) {
            if (findListener(discoveryId) == -1) {
                listeners.addElement(new Object[] { data, new Integer(discoveryId), protocolVersions });
                registry.addSession(this);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Remove a registered listener for <code>discoveryId</code>.
     * @param discoveryId the id provided by client on discovery request.
     * @return true if the listener with <code>discoveryId</code> was present and removed successfully,
     *         false otherwise.
     */
    private boolean removeListener(int discoveryId) {
        synchronized (listeners) {
            int index = findListener(discoveryId);
            if (index == -1) {
                return false;
            } else {
                listeners.removeElementAt(index);
                if (listeners.size() == 0) {
                    registry.removeSession(this);
                }
                return true;
            }
        }
    }

    /**
     * Searches the collection of listeners for the index of the listener
     * registered with <code>discoveryId</code>.
     * @param discoveryId The id used by client for requesting the listener.
     * @return the index of the listener if found, -1 otherwise.
     */
    private int findListener(int discoveryId) {
        for (int i = 0; i < listeners.size(); i++) {
            Object[] listener = (Object[]) listeners.elementAt(i);
            if (((Integer) listener[1]).intValue() == discoveryId) {
                return i;
            }
        }
        return -1;
    }
}
