package com.nokia.mid.appl.sa.io.serviceregistry2;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Connection for MIDlet to send requests to Service Activation Registry 
 * according to Service Activation 2.0 API.
 */
public class ServiceRegistryConnection2 extends ServiceConnection2 {

	/**
	 * Ids are sent with writeByte, so only 0 to 255 inclusive is accepted.
	 */
	private static final int MIN_SESSION_ID = 0;
	private static final int MAX_SESSION_ID = 255;

	private static final String LOCAL_NAME = "localmsg://nokia.sa.service-registry";
	private static final String SUPPORTED_VERSIONS = "2.0";

	/**
	 * Maps an Integer discovery id to its listener. Registering again with the same id replaces
	 * the earlier listener, and close empties the map.
	 */
	private Hashtable listeners ;
	/**
	 * Each register, deregister and update takes the next value; the first request uses 1.
	 */
	private int transId = 1;

	/**
	 * Opens a connection to the Service Activation Registry.
	 * When a connection is returned it must be closed to free
	 * up reserved resources.
	 * 
	 * @return the connection to use to communicate with the Registry.
	 * @throws IOException if the connection could not be opened.
	 */
	public static ServiceRegistryConnection2 openConnection() throws IOException {
		// If open throws, the instance is not returned to the caller.
		ServiceRegistryConnection2 conn = new ServiceRegistryConnection2();
		conn.open();
		return conn;
	}

	private ServiceRegistryConnection2() {

		// "DiscoveryNotify" is the event name that handleEvent requires.
		super(LOCAL_NAME, SUPPORTED_VERSIONS,
				new String[] { "DiscoveryNotify" });
		listeners = new Hashtable();
	}

	protected void open() throws IOException {
		super.open();
	}

	/**
	 * Closes this connection.
	 * This disconnects all currently pending discoveryNotify-subscriptions.
	 */
	public void close() {
		// With the map cleared, later events find no listener and are dropped.
		super.close();
		listeners.clear();
	}

	/**
	 * Sends discoverServices message to service registry and
	 * returns all matching registrations or names of registered services.
	 * Additional a listener for Service Activation Registry-data can be registered with 
	 * given discoveryid, if needed.
	 * 
	 * Note that wildcard can be used to filter the query with service and vendorId.
	 * If protocolVersions is null, all versions are discovered. If a specific
	 * versions are discovered, each version must be separated with a space.
	 * 
	 * @param discoveryid the id of this discovery. It can be used to identify discoveries.
	 * @param discoveryListener the server-side listener implementation, or null if no natification is needed.
	 * @param service to lookup; must be a valid service name or "*".
	 * @param protocolVersions to lookup, separated with whitespace;
	 *        must contain a list of valid protocol version names or "*".
	 * @param vendorId that must equal version data; must be a valid vendor 
	 *        or "*".
	 * @param serviceState that must equal version data; must be a valid state
	 *        or "*".
	 * @return the service data found, by discovery query. Can be null if nothing was found.     
	 * @throws IllegalArgumentException if discovery filter is incorrect.  
	 */
    public synchronized ServiceData2[] discoverServices(int discoveryid,
                                   ServiceDiscoveryListener discoveryListener,
                                   String service, String protocolVersions,
                                   String vendorId, String serviceState)
                            throws IOException {
    	// The range is checked before the connection, so a bad id throws IllegalArgumentException
    	// even when not connected.
    	checkSessionId(discoveryid);
        
        checkConnected();

        // Parse version as usual wildcard
        if (null == protocolVersions) {
            // Null means all versions. "*" is sent unvalidated, while any other value must pass
            // the versions check.
            protocolVersions = "*";
        } else if (!"*".equals(protocolVersions)) {
            if (!CommonMessages.isValidVersionsString(protocolVersions)) {
                throw new IllegalArgumentException("Invalid protocolVersions");
            }
        }

        byte[] data = null;
        int status = -1;
        ConvBEBReader reader = null;

        // Build discoverServices request.
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Discovery");
        writer.writeByte("discovery_id", discoveryid);
        // Tells the registry whether later notifications are wanted for this discovery id.
        writer.writeBoolean("notify_support", null != discoveryListener);

        // Super filter is used.
        writer.startList("service_filter");
        // A null filter value is sent as the "*" wildcard.
        writer.writeString("service", null != service ? service : "*");
        writer.writeString("protocol_versions", protocolVersions);
        writer.writeWString("vendor_id", null != vendorId ? vendorId : "*");
        writer.writeString("service_state", null != serviceState ? serviceState : "*");
        writer.endList();
        
        writer.endStruct();

        // Send message and receive response.
        data = writer.getData();
        ServiceData2[] result = null;
        try {
            // Discovery requests pass the discovery id here, not a transaction id.
            reader = sendAndReceive(data, discoveryid);

            // Read status.
            String status2 = reader.readElement("status").getStringValue();
            // "NoneFound" leaves result null, while "Ok" yields an array that may be empty.
            if (status2.equalsIgnoreCase("Ok")) {
                // Read service records.
                result = readServiceDatas(reader);
                
            } else if (status2.equalsIgnoreCase("Fail")) {
                throw new IllegalArgumentException("Invalid discovery parameters");
                
            } else if (!status2.equalsIgnoreCase("NoneFound")) {
                throw new IOException("Unexpected status: " + status2);
            } 

        } catch (ConvBEBException e) {
            // Only the message text of the parse error is kept in the IOException.
            throw new IOException("Message error: " + e);
        }

        // If discovery listener is supported by MIDlet, add it to the internal list.
        if (null != discoveryListener) {
            Integer sessionId = new Integer(discoveryid);
            listeners.put(sessionId, discoveryListener);
        }

        return result;
    }

    /**
     * Receives response items to the given result set reader. 
     * Environment is expected to be correct at the time of the call.
     * 
     * @param	reader the message reader to use.
     * @return	an array of service data instances read from the binary message.
     * @throws  ConvBEBException
     * @throws  IOException
     */
    private ServiceData2[] readServiceDatas(ConvBEBReader reader)
                            throws ConvBEBException, IOException {

        // The loop below stops at the first element that is not service data, which must then be
        // the list end read afterwards.
        reader.readElement("service_datas", 16);

        ServiceData2 item = null;
        Vector result = new Vector();
        while (null != (item = ServiceData2.createInstance(reader))) {
            // append item to service data array list
        	result.addElement(item);
        }
        
        reader.readElement("service_datas", -2);

        // An empty list gives a zero-length array, not null.
        ServiceData2[] result2 = new ServiceData2[result.size()];
        result.copyInto(result2);

        return result2;
    }

    /**
     * Registers a service for this MIDlet. the same MIDlet
     * can register several instances of the same service,
     * but the service for each registration must be unique for the MIDlet.
     * 
     * @param serviceData containing the service data.
     * @param protocolVersions containing a valid protocol versions, separated with whitespace.
     * @throws IOException 
     *         if the service could not be registered.
     * @throws IllegalArgumentException
     *         if any of the parameters is incorrect.
     * @throws NullPointerException
     *         if serviceData is null.
     */
    public synchronized void registerService(ServiceData2 serviceData,
                                             String protocolVersions)
                            throws IOException {

        // A null serviceData throws NullPointerException at getService, after a transaction id has
        // already been used.
        checkConnected();

        byte[] data = null;
        int status = -1;
        ConvBEBReader reader = null;

        int transid = -1;

        transid = getNextTransId();

        // Build register request.
        ConvBEBWriter writer = new ConvBEBWriter();
        
        writer.startStruct("event");
        writer.writeMethod("name", "Register");
        writer.writeUShort("trans_id", transid);
        writer.writeString("service", serviceData.getService());
        writer.writeURI("provider", serviceData.getUri());
        // protocolVersions is sent as given, with no local validation.
        writer.writeString("protocol_versions", protocolVersions);
        writer.writeWString("vendor_id", serviceData.getVendorId());
        
        // The state is always sent as Active, whatever state serviceData holds.
        writer.writeString("service_state", ServiceData2.ACTIVE_STATE);
        
        // Absent metadata is sent as "" and an empty array; createInstance reads these back as
        // null.
        writer.writeString("metadata_encoding",
        		null != serviceData.getMetadataEncoding() ?
        				serviceData.getMetadataEncoding() : "");
        
        writer.writeBinaryArray("metadata",
        		null != serviceData.getMetadata() ?
        				serviceData.getMetadata() : new byte[0]);
        writer.endStruct();

        // Send message and receive response.
        data = writer.getData();
		try {
			reader = sendAndReceive(data, transid);

	        // Read status.
	        String status2 = reader.readElement("status").getStringValue();
	        // On success the event end is read, so the whole reply is consumed.
	        if ("Ok".equalsIgnoreCase(status2)) {
	        	
	            // Read unused event struct.
	        	reader.readElement("event", -2);
	        } else if ("Fail".equalsIgnoreCase(status2)) {
	        	throw new IllegalArgumentException("Invalid registration");
	        } else {
	            throw new IOException("Unexpected status: " + status2);
	        }
		} catch (ConvBEBException e) {
			throw new IOException("Message error: " + e);
		}

        return;
    }

    /**
     * Deregisters a registered service with the given service name and URI.
     * A service and URI pair must be unique for all registrations of this MIDlet,
     * so reregistrations of a deregistered registration must be done with the
     * registerService-method.
     * 
     * When a registration is deregistered in the registry, it does not mean that the
     * service or the MIDlet that provides it would be in unavailable state.
     * Service Activation Registry is only informed that it should not inform other MIDlets
     * about the registration, and that it should not inform its original
     * provider about any other events about the registration than
     * (possible) registryUpdate-message, which also informs provider that the
     * current state of the registration is "Deregistered".
     * 
     * @param service to lookup; must be a valid service name or "*".
     * @param uri to lookup; must be a valid URI or "*".
     * @return true, if this deregister message resulted in actually deregistering
     *         the registration, and it (the whole registration) or its state was
     *         not already "Deregistered".
     */
    public synchronized boolean deregisterService(String service, String uri)
                            throws IOException {

        checkConnected();

        byte[] data = null;
        ConvBEBReader reader = null;

        int transid = -1;

        transid = getNextTransId();

        // Build deregisterService request.
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "Deregister");
        writer.writeUShort("trans_id", transid);
        // Neither service nor uri is checked locally; the registry decides.
        writer.writeString("service", service);
        writer.writeURI("provider", uri);
        writer.endStruct();

        // Send message and receive response.
        data = writer.getData();
        try {
            reader = sendAndReceive(data, transid);

            // Read status.
            String status2 = reader.readElement("status").getStringValue();
            if ("Ok".equalsIgnoreCase(status2)) {
                // Read unused event struct.
                reader.readElement("event", -2);
            } else if ("Fail".equalsIgnoreCase(status2)) {
            	// "Fail" means nothing was deregistered, for example because it was already
            	// "Deregistered".
            	return false;
            } else {
                throw new IOException("Unexpected status: " + status2);
            }

        } catch (ConvBEBException e) {
            throw new IOException("Message error: " + e);
        } 

        return true;
    }

    /**
     * Updates the given service state in the registry.
     * Updated data is overwritten to the corresponding parameter, in the field it is given, 
     * and unreserved parameters are not changed.
     * If servUri is null or empty, or the given UpdateData is null, does not perform an update, 
     * and just returns false.
     * 
     * @param servUri a valid service URI to update; cannot be null
     * @param data UpdateData containing parameters to update and values of those parameters. Null value
     * 		   indicates that this parameter should be ignored. Invalid parameters will not be checked,
     * 		   but will be send to registry that process will fail.
     * @return true, if this updateService message resulted in actually updating any of the parameter 
     * 			in the registration.
     * @throws IOException
     */
    public synchronized boolean updateService(String servUri, UpdateData data)
		    				throws IOException {
    	
        ConvBEBReader reader;
        int transid;
        byte[] buffer;

        checkConnected();

        // This comes after checkConnected, so a closed connection still throws. Returning false
        // here uses no transaction id.
        if ((servUri == null) || (servUri.length() == 0) || (data == null)) {
        	return false;
        }

        transid = getNextTransId();

        // Build updateService request.
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "RegistryUpdate");
        writer.writeUShort("trans_id", transid);
        writer.writeURI("provider", servUri);
        // Only non-null fields are written; a field left out stays unchanged in the registry.
        writer.startList("update");
        if (data.version != null) {
            writer.writeString("protocol_versions", data.version);
        }
        if (data.vendorId != null) {
            writer.writeWString("vendor_id", data.vendorId);
        }
        if (data.state != null) {
            writer.writeString("service_state", data.state);
        }
        if (data.encoding != null) {
            writer.writeString("metadata_encoding", data.encoding);
        }
        if (data.metadata != null) {
        	writer.writeBinaryArray("metadata", data.metadata);
        }
        writer.endList();
        writer.endStruct();

        // Send message and receive response.
        buffer = writer.getData();
        try {
            reader = sendAndReceive(buffer, transid);

            String status2 = reader.readElement("status").getStringValue();
            // The comparison ignores case, so "OK" and "Ok" are treated alike.
            if ("OK".equalsIgnoreCase(status2)) {
                reader.readElement("event", -2);

         	   return true;
            	
            } else if ("Fail".equalsIgnoreCase(status2)) {
         	   return false;
         	   
            } else if ("RegistrationNotFound".equalsIgnoreCase(status2)) {
         	   // A missing registration and a failure both return false and cannot be told apart.
         	   return false;
         	   
            } else {
         	   throw new IOException("Unexpected status " + status2);
            }

        } catch (ConvBEBException e) {
            throw new IOException("Message error " + e);
        }
    }

    /**
     * Unsubscribe from discovery notification.
     * 
     * @param discoveryid, the id of a subscription to cancel.
     * @return true, if the subscription was canceled and false if not.
     *
     * @throws IOException
     */
    public synchronized boolean unsubscribeListener(int discoveryid)
        throws IOException {
    	
    	// Out-of-range ids throw before anything is sent, and the listener map is left untouched.
    	checkSessionId(discoveryid);
        
        checkConnected();
        
        byte[] data = null;
        ConvBEBReader reader = null;

        // Build DiscoveryNotifyStop request.
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
        writer.writeMethod("name", "DiscoveryNotifyStop");
        writer.writeByte("discovery_id", discoveryid);
        writer.endStruct();

        boolean result = false;
        
        try {
            // Send message and receive response.
            data = writer.getData();
            reader = sendAndReceive(data, discoveryid);
            
            // Read status.
            String status2 = reader.readElement("status").getStringValue();
            if ("Ok".equalsIgnoreCase(status2)) {
                // Read unused event struct.
                reader.readElement("event", -2);
            	result = true;
            } else if ("Fail".equalsIgnoreCase(status2)) {
            	result = false;
            } else {
                throw new IOException("Unexpected status: " + status2);
            }

        } catch (ConvBEBException e) {
            throw new IOException("Message error: " + e);
        } finally {
        	// Remove the listener regardless of results
        	listeners.remove(new Integer(discoveryid));
        }

        return result;
    }

    /**
     * Handles service discovery event messages.
     * 
     * @param	data the message bytes to be handled.
     * @throws  IOException
     * @throws  ConvBEBException
     */
    protected void handleEvent(byte[] data) throws IOException,
            ConvBEBException {

        int discoveryId = -1;
        try {
        	// Every exception in this block is swallowed, including null data, parse errors and
        	// exceptions thrown by the listener.
        	ConvBEBReader reader = new ConvBEBReader(data, 0, data.length);

            // Read notification data.
            reader.readElement("event", 14);
            // Only "DiscoveryNotify" events are accepted; any other name throws and is ignored.
            reader.readElement("name", 13,
                    "DiscoveryNotify"); 
            discoveryId = reader.readElement("discovery_id").getByteValue();
            
            // Get the proper listener and inform it.
            ServiceDiscoveryListener listener = (ServiceDiscoveryListener) listeners
                    .get(new Integer(discoveryId));
            // With no listener for this id, the rest of the message is not read.
            if (listener != null) {
            	// createInstance may return null, so listeners must accept null data.
            	listener.notifyUpdate(discoveryId, ServiceData2.createInstance(reader));
            }
		} catch (Exception e) {
            // At this point received bytes couldn't be parsed so skip them..
        }
    }
    
    /**
     * Checks that the given  particular id, to ensure that it is in the defined range.
     * 
     * @param sessionId to check.
     * @throws IllegalArgumentException if the given id is not in the allowed range. 
     */
    private void checkSessionId(int sessionId) {
    	// Both bounds are inclusive: 0 and 255 pass, while -1 and 256 fail.
    	if (sessionId<MIN_SESSION_ID || sessionId>MAX_SESSION_ID)
            throw new IllegalArgumentException("Invalid session id");
    }
    
    /**
     * Returns the value for a new transaction id.
     * 
     * @return new transaction id
     */
    private int getNextTransId(){
    	// Post-increment returns the current value: the first call gives 1, the next gives 2.
    	return transId++;
    }
}
