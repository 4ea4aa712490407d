package com.nokia.mid.appl.sa.io.serviceregistrys40codec;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.common.CommonMessagesS40Codec;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service discovery client side protocol implementation using the S40 codec.
 * <p>
 * All public request methods of this class are synchronized. 
 */
public class ServiceRegistryConnectionS40Codec
       extends ServiceConnectionS40Codec {
    
    /**
     * Minimum value for a session id in service discovery.
     */
    private static final int MIN_SESSION_ID = 0;

    /**
     * Maximum value for a session id in service discovery.
     */
    private static final int MAX_SESSION_ID = 255;

    
	// Default service registry unique address
	private static final String LOCAL_NAME =
		"localmsg://nokia.sa.service-registry";
	
	// Supported versions
	private static final String SUPPORTED_VERSIONS = "2.0";
	
	/**
	 * Data encoding used for the messages.
	 */
	public static final String DATA_ENCODING = "Conv-BEB";
    
	
	// discovery listeners by discovery session id
	private Hashtable listeners;
	

	/**
	 * Open a service discovery connection to the service registry.
	 * @return opened client side connection
	 * @throws IOException if connecting to service registry failed
	 */
	public static ServiceRegistryConnectionS40Codec openConnection() 
        throws IOException {

		// The constructor is private, so this is the only way to get an instance. If open()
		// throws, the instance is dropped and never returned.
		ServiceRegistryConnectionS40Codec instance =
			new ServiceRegistryConnectionS40Codec();
		instance.open();
		return instance;
	}
	
	private ServiceRegistryConnectionS40Codec()	{
		// handleEvent below decodes every incoming event as a discovery update.
		super(LOCAL_NAME, SUPPORTED_VERSIONS, new String[] {"DiscoveryNotify"});
		this.listeners = new Hashtable();
	}

	protected void open() throws IOException {
		super.open();
	}

    
	/**
	 * Closes the connection and forgets the discovery listeners.
	 */
	public void close() {
		super.close();
		// All listeners are forgotten here. unsubscribeListener removes only its own entry.
		listeners.clear();
	}

    
    /**
     * Discover providers of requested services using given filters.
     * 
     * @param aSessionId session id set by client, used for responses 
     *       to the discovery call and further update etc operations. Given 
     *       session id must be in range 
     *       {@link #MIN_SESSION_ID}..{@link #MAX_SESSION_ID}.
     * @param aListener listener for discovery updates can be <CODE>null</CODE> 
     *       if updates are not needed. Non-null object indicates to
     *       register for the updates.
     * @param aService service to be discovered, can be null.
     * @param aProtocolVersion protocol version to be discovered or * to 
     *       discover any version of the service. Null means *.
     * @param aVendorId vendor id. Use * to indicate any vendor id.
     *        Optional parameter, can be null.
     * @param aServiceState service state (Active or Available). This
     *        optional parameter can be null.
	 * @return array of ServiceData objects or null if none found
	 */
	public synchronized ServiceData2[] discoverServices(
                      int aSessionId, ServiceDiscoveryListener aListener, 
                      String aService, 
                      String aProtocolVersion, String aVendorId, 
                      String aServiceState) throws IOException
	{
        Log.note("[ServiceRegistryConnectionS40Codec.discoverServices]-->");
        
        // The range is checked before the connection state, so an id outside 0..255 always fails
        // with IllegalArgumentException. 255 is accepted and 256 is not.
        checkSessionId(aSessionId);
		checkConnected();
		
        // After this block aProtocolVersion is never null, so the filter always carries
        // protocol_versions, with "*" when none was given.
        if (aProtocolVersion == null) {
            aProtocolVersion = "*";
        } else if ("*".equals(aProtocolVersion) == false
                   && CommonMessagesS40Codec.isValidVersionsString(aProtocolVersion) 
                          == false)
        {
            throw new IllegalArgumentException("Invalid protocolVersions");
        }

        DataEncoder eventEncoder = null;
        DataDecoder responseDecoder = null;
        
		Log.note("[ServiceRegistryConnectionS40Codec.discoverServices]1");

		eventEncoder = new DataEncoder(DATA_ENCODING);
        
		// Each putStart must be closed by a putEnd with the same type code and name, nested in
		// reverse order.
		eventEncoder.putStart(14, "event");
		eventEncoder.put(13, "name", "Discovery");
		eventEncoder.put(2, "discovery_id", 
                         aSessionId);

		// True exactly when a listener was supplied, which asks the registry for later updates for
		// this session id.
		eventEncoder.put(0, "notify_support", 
                         aListener != null);
		eventEncoder.putStart(15, "service_filter");

		if (aService != null) {
			eventEncoder.put(10, "service", 
                             aService);
		}

		if (aProtocolVersion != null) {
			eventEncoder.put(10, "protocol_versions", 
                             aProtocolVersion);
		}
		
		if (aVendorId != null) {
			eventEncoder.put(11, "vendor_id", 
                             aVendorId);
		}
		
		if (aServiceState != null) {
			eventEncoder.put(10, "service_state", 
                             aServiceState);
		}

		eventEncoder.putEnd(15, "service_filter");
		eventEncoder.putEnd(14, "event");

		byte[] requestBytes = eventEncoder.getData();
		
        Log.note("[ServiceRegistryConnectionS40Codec.discoverServices]2");
		
        try {
            // Discovery passes the caller's session id as the request identifier, as
            // unsubscribeListener does. The other requests use getNextTransId instead.
            responseDecoder = sendAndReceive(requestBytes, aSessionId);

            String response = responseDecoder.getString(10);

            ServiceData2[] result = null;
            if (response.equalsIgnoreCase("Ok")) {
                Log.note("[ServiceRegistryConnectionS40Codec.discoverServices] OK");
                // An Ok response with an empty list yields a zero-length array, while NoneFound
                // yields null. Callers must handle both.
                result = readServiceDatas(responseDecoder);
            } else if (response.equalsIgnoreCase("Fail")) {
                Log.note("[ServiceRegistryConnectionS40Codec.discoverServices] Fail");
                // "Fail" surfaces as IllegalArgumentException, not IOException, and the listener
                // is not registered.
                throw new IllegalArgumentException("Invalid discovery parameters");
            } else if (response.equalsIgnoreCase("NoneFound")) {
                Log.note("[ServiceRegistryConnectionS40Codec.discoverServices] None found");
                result = null;
            } else {
                throw new IOException("Unexpected status: " + response);
            }
            
            /* update listeners on success */
            if (aListener != null) {
                Integer discovery = new Integer(aSessionId);
                listeners.put(discovery, aListener);
            }
            return result;
        }
        catch (DataException e) {
            // Only DataException is wrapped. Runtime exceptions from building ServiceData2 entries
            // propagate unchanged.
            throw new IOException("Message error: " + e);
        }		
	}

	private ServiceData2[] readServiceDatas(DataDecoder aDecoder) 
        throws DataException, IOException
	{
		aDecoder.getStart(16);
		Vector list = new Vector();
		ServiceData2 serviceData = null;
		
		int type = aDecoder.getType();
		// The loop stops when the next type is 16, the code that closes the list. An IOException
		// while decoding an entry also ends it: entries already decoded are kept and getEnd(16)
		// still runs.
		while (type != 16) {
			try {
				serviceData = ServiceData2.createInstance(aDecoder);
				list.addElement(serviceData);
				type = aDecoder.getType();
			} catch (IOException ioe) {
				break;
			}			
		}
		
		aDecoder.getEnd(16);
		
		ServiceData2[] result = new ServiceData2[list.size()];
		list.copyInto(result);
		return result;
	}


	/**
	 * Register a service to the service registry.
	 *
	 * @param aServiceData data for the new service, its URI is sent as
	 *        the service provider
	 * @param aProtocolVersion protocol version of the service
	 * @throws IOException if service registration failed 
     *         (unexpected status)
	 */
	public synchronized void registerService(ServiceData2 aServiceData, 
                                             String aProtocolVersion) 
        throws IOException 
    {
        DataEncoder eventEncoder = null;
        DataDecoder responseDecoder = null;
        
		checkConnected();
		
        int tid = -1;
        tid = getNextTransId();
		eventEncoder = new DataEncoder(DATA_ENCODING);
        
		eventEncoder.putStart(14, "event");
		
		eventEncoder.put(13, "name", "Register");
		eventEncoder.put(5, "trans_id", tid);

        eventEncoder.put(10, "service", 
                         aServiceData.getService());
		eventEncoder.put(12, "provider", aServiceData.getUri());
		
        // should contain only one version, not multiple
		eventEncoder.put(10, "protocol_versions", 
                         aProtocolVersion);
		eventEncoder.put(11, "vendor_id", 
                         aServiceData.getVendorId());

        // Set hard coded state to Active. 
        eventEncoder.put(10, "service_state", 
                         "Active");
        
        eventEncoder.put(10, "metadata_encoding", 
                (aServiceData.getMetadataEncoding() == null 
                 ? "" : aServiceData.getMetadataEncoding()));
		// Null metadata goes out as an empty array and a null encoding as "". createInstance maps
		// a zero-length array back to null.
		eventEncoder.put("metadata", 
                (aServiceData.getMetadata() == null 
                 ? (new byte[0]) : aServiceData.getMetadata()), 
                (aServiceData.getMetadata() == null 
                 ? 0 : aServiceData.getMetadata().length));
        
		eventEncoder.putEnd(14, "event");

        responseDecoder = sendAndReceive(eventEncoder.getData(), tid);

        String response = responseDecoder.getString(10);
        if ("Ok".equalsIgnoreCase(response)) {
            responseDecoder.getEnd(14);
        } else if ("Fail".equalsIgnoreCase(response)) {
            // Unlike deregisterService and updateService, a "Fail" status on registration throws
            // instead of returning false.
            throw new IllegalArgumentException("Invalid registration");
        } else {
            // Unexpected status from server.
            throw new IOException("Unexpected status: " + response);
        }
	}


	/**
	 * Deregister service from the service registry.
	 * 
	 * @param aService service name identifying the registration
	 * @param aProvider service provider's URL identifying the registration
	 * @return <code>true</code> if deregistration succeeded and
	 *         <code>false</code> otherwise
	 * @throws IOException if IO error occured during communication
	 */
	public synchronized boolean deregisterService(String aService, 
                                                  String aProvider) 
        throws IOException 
    {
        int tid = -1;
        
		checkConnected();
		tid = getNextTransId();

        DataEncoder eventEncoder = null;
        DataDecoder responseDecoder = null;
        
		eventEncoder = new DataEncoder(DATA_ENCODING);
		eventEncoder.putStart(14, "event");
		eventEncoder.put(13, "name", "Deregister");
		eventEncoder.put(5, "trans_id", tid);
		eventEncoder.put(10, "service", aService);
		eventEncoder.put(12, "provider", aProvider);
		eventEncoder.putEnd(14, "event");

        responseDecoder = sendAndReceive(eventEncoder.getData(), tid);
        
        String response = responseDecoder.getString(10);
        if ("Ok".equalsIgnoreCase(response)) 
        {
            // The closing of the response is consumed only on Ok. Fail returns without reading
            // further.
            responseDecoder.getEnd(14);
            return true;
        } 
        else if ("Fail".equalsIgnoreCase(response)) 
        {
            return false;
        } 
        else 
        {
            // Unexpected status from server.
            throw new IOException("Unexpected status: " + response);
        }
	}


	/**
	 * Update the service registration's information.
	 * 
	 * Only non-null parameters will be updated.
	 * 
	 * @param aProvider service provider's URL identifying the registration
	 * @param aUpdateData the service's new information
	 * @return <code>true</code> if update succeeded and <code>false</code>
	 *         otherwise
	 * @throws IOException if IO error occured during communication
	 */
	public synchronized boolean updateService(String aProvider, 
                                              UpdateData aUpdateData) 
        throws IOException 
    {
        int tid = -1;

		checkConnected();

        // Invalid arguments return false without sending anything or taking a transaction id.
        // checkConnected has already run by this point.
        if (aProvider == null 
            || aProvider.length() <= 0 
            || aUpdateData == null) 
        {
			return false;
        }

		tid = getNextTransId();
		
        DataEncoder eventEncoder = null;
        DataDecoder responseDecoder = null;
        
        eventEncoder = new DataEncoder(DATA_ENCODING);
        
		eventEncoder.putStart(14, "event");
		eventEncoder.put(13, "name", "RegistryUpdate");
		eventEncoder.put(5, "trans_id", tid);

		eventEncoder.put(12, "provider", aProvider);

		eventEncoder.putStart(15, "update");		
        // Only non-null fields are encoded, so absent values stay unchanged in the registry. An
        // all-null UpdateData produces an empty update block.
        if (aUpdateData.version != null) {
			eventEncoder.put(10, "protocol_versions", 
                             aUpdateData.version);
		}
        if (aUpdateData.vendorId != null) {
			eventEncoder.put(11, "vendor_id", 
                             aUpdateData.vendorId);
        }
        if (aUpdateData.state != null) {
			eventEncoder.put(10, "service_state", 
                             aUpdateData.state);
        }
        if (aUpdateData.encoding != null) {
			eventEncoder.put(10, "metadata_encoding", 
                             aUpdateData.encoding);
        }
        if (aUpdateData.metadata != null) {
			eventEncoder.put("metadata", 
                             aUpdateData.metadata, aUpdateData.metadata.length);
        }
		eventEncoder.putEnd(15, "update");

		eventEncoder.putEnd(14, "event");

        responseDecoder = sendAndReceive(eventEncoder.getData(), tid);
        
        String response = responseDecoder.getString(10);
        // The comparison ignores case, so "Ok" also matches. Fail and RegistrationNotFound both
        // return false and cannot be told apart by the caller.
        if ("OK".equalsIgnoreCase(response)) 
        {
            responseDecoder.getEnd(14);
            return true;
        } 
        else if ("Fail".equalsIgnoreCase(response)) 
        {
            return false;
        } 
        else if ("RegistrationNotFound".equalsIgnoreCase(response)) 
        {
            return false;
        } 
        else 
        {
            throw new IOException("Unexpected status " + response);
        }
	}

    
	/**
	 * Asks the service registry to stop discovery updates for the
	 * given session.
	 * @param aSessionId the session id to unsubscribe
	 * @return <code>true</code> if unsubscribing was ok or <code>false</code>
	 *         otherwise
	 * @throws IOException if the status from the registry is unexpected
	 */
	public synchronized boolean unsubscribeListener(int aSessionId) 
        throws IOException 
    {
        checkSessionId(aSessionId);

        checkConnected();

        DataEncoder eventEncoder = null;
        DataDecoder responseDecoder = null;
        
		eventEncoder = new DataEncoder(DATA_ENCODING);
        
		eventEncoder.putStart(14, "event");
        eventEncoder.put(13, "name", 
                         "DiscoveryNotifyStop");
		eventEncoder.put(2, "discovery_id", 
                         aSessionId);
		eventEncoder.putEnd(14, "event");

        responseDecoder = sendAndReceive(eventEncoder.getData(), aSessionId);
        String response = responseDecoder.getString(10);
        
        if ("Ok".equalsIgnoreCase(response)) {
            responseDecoder.getEnd(14);
            listeners.remove(new Integer(aSessionId));
            return true;
        } else if ("Fail".equalsIgnoreCase(response)) {
            // no discoveryId to unsubscribe
            return false;
        } else {
            // Unexpected status from server.
            throw new IOException("Unexpected status: " + response);
        }
	}

	/**
	 * Handle an event from the server.
	 * <ul>
	 *   <li>DiscoveryNotify</li>
	 * </ul>
	 * 
	 * @param anEventData event data
	 * @throws IOException if handling the event fails
	 */
	protected void handleEvent(byte[] anEventData) throws IOException
	{
		try
		{
			DataDecoder decoder = new DataDecoder(DATA_ENCODING, 
                                                  anEventData, 0, anEventData.length);
			// Expected event layout: a start with code 14, a name string, the discovery id, then
			// one service data entry read from the current position.
			decoder.getStart(14);
			decoder.getString(13);
			int id = (int)decoder.getInteger(2);
			
			Integer key = new Integer(id);
			ServiceDiscoveryListener listener = 
                (ServiceDiscoveryListener) listeners.get(key);
			
			// Events for ids with no registered listener are dropped without decoding their
			// service data.
			if (listener != null)
			{
				// createInstance can return null when the tag does not match, so a listener may
				// receive null data.
				ServiceData2 data = ServiceData2.createInstance(decoder);
				// Exceptions thrown by the listener are caught below and discarded along with
				// decoding errors.
				listener.notifyUpdate(id, data);
			}
		}
		catch (Exception e)
		{
			// events that cannot be handled are ignored
		}
	}
	
    
	private void checkSessionId(int aSessionId) {
		if (aSessionId < MIN_SESSION_ID || aSessionId > MAX_SESSION_ID ) {
			throw new IllegalArgumentException("Invalid session id");
		}
	}	

    
    /**
     * transId is used to set the next transaction id for requests.
     */
    private int transId = 1;
    
    /**
     * Return next transaction id for requests.
     */
    private int getNextTransId() {
        // Post-increment: the first id is 1. The method is not synchronized itself and is called
        // only from synchronized methods. After Integer.MAX_VALUE the counter wraps to
        // Integer.MIN_VALUE.
        return transId++;
    } 
}
