package com.nokia.mid.appl.sa.io.serviceregistrys40codec;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.appl.sa.tool.LocalProtocolURIValidator;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

/**
 * A value class to hold information required for a service.
 * A service has the following information.
 * <ul>
 * <li> A service name.
 * <li> Optional URI to access the service, for example local messaging 
 * service URI.
 * <li> ServiceState, for example "Available".
 * <li> Optional vendor id.
 * <li> Optional metadata encoding.
 * <li> Optional service metadata.
 * </ul>
 * All this data is read from the Service Registry. 
 */
public class ServiceData2 {
    
    /**
     * Active service state.
     */
    public static final String ACTIVE_STATE = "Active";
    
    /**
     * Available service state.
     */
    public static final String AVAILABLE_STATE = "Available";
    
    /**
     * Suspended service state.
     */
    public static final String SUSPENDED_STATE = "Suspended";
    
    /**
     * Deregistered service state.
     */
    public static final String DEREGISTERED_STATE = "Deregistered";
    
    /**
     * Maximum length of service name.
     */
    public static final int SERVICE_NAME_MAX_LENGTH = 96;
    
    /**
     * Maximum length of vendor id.
     */
    public static final int VENDOR_ID_MAX_LENGTH    = 96;
    
    
    /** All accepted service state strings. */
    public static final String[] SERVICE_STATES = {
        ACTIVE_STATE,
        AVAILABLE_STATE,
        SUSPENDED_STATE,
        DEREGISTERED_STATE
    };
    
    
    /**
     * String of service name/contract id. This is the service which the
     * data is concerning. Null value not allowed - create time exception.
     */
    private final String service;
    
    /** 
     * URI of the service. Optional - can be null. 
     * If URI is there then it needs to be a valid local message protocol URI.
     *
     * Exceptions:
     * <ul>
     * <li> null value allowed
     * <li> invalid URI - creation time IllegalArgumentException
     * </ul>
     * 
     */
    private final String uri;
    
    
    /** 
     * Service metadata encoding. Optional, null if not included.
     *
     * Exceptions:
     * <ul>
     * <li> null is allowed
     * <li> creation time cross-data validity check for null metadata
     * </ul>
     */
    private final String metadataEncoding;

    
    /** 
     * Metadata content as decoded from the containing message. 
     * Null value allowed.
     */
    private final byte[] metadata;
    
    
    /** 
     * Vendor id. If vendor id is not specified to constructor then "" is used.
     * Getter returns "" if there is no vendor id.
     * Too long vendor id causes creation time exception.
     */
    private final String vendorId;
    
    
    /** 
     * Service state. One of the values
     * {@link #ACTIVE_STATE}, {@link #AVAILABLE_STATE}, {@link #SUSPENDED_STATE}, 
     * {@link #DEREGISTERED_STATE}, compared ignoring case.
     *
     * Exceptions:
     * <ul>
     * <li> null value as creation time NullPointerException
     * <li> any other value as creation time IllegalArgumentException
     * </ul>
     */
    private final String serviceState;
    
    
	/** 
     * Create an instance of service data from given parameters. 
     * Creation fails with a generic RuntimeException if invalid 
     * values are given.
     * 
     * @param aService name of service
     * @param aURI contract/service provider URI, can be null
     * @param aServiceState service state, not null. Must be one of
     *        {@link #SERVICE_STATES}.
     * @param aVendorId vendor id for service (optional, can be null or "")
     * @param aMetadataEncoding the encoding of aMetadata, null allowed
     *        if metadata not included.
     * @param aMetadata service metadata, null if not there.
     */
    public ServiceData2(String aService, String aURI, 
                        String aServiceState, String aVendorId, 
                        String aMetadataEncoding, byte[] aMetadata) {
        
        
        // may not be null or empty, and has a maximum length
        // NullPointerException / IllegalArgumentException
        if (aService == null) {
            Log.note("[ServiceData2.ServiceData2] service name is null!");
            throw new NullPointerException("Missing service name");
        } else if (aService.length() == 0) {
            Log.note("[ServiceData2.ServiceData2] service name is empty!");
            throw new IllegalArgumentException("Empty service name");
        } else if (aService.length() > SERVICE_NAME_MAX_LENGTH) {
            // The limit is inclusive: a 96-character name is accepted and a 97-character name is
            // rejected. The empty string is rejected separately above.
            Log.note("[ServiceData2.ServiceData2] service name is too long: '" 
                     + aService + "'");
            throw new IllegalArgumentException("Service name too long");
        }

        // null allowed
        // IllegalArgumentException if not valid protocol URI
        if (aURI != null) {
            // The URI is validated only when present. An invalid URI throws out of the constructor
            // before any field is assigned.
            LocalProtocolURIValidator.checkLocalMessageProtocolURI(aURI);
        }
        
        
        // invalid input is null combination and there is no sensible default
        // - NullPointerException
        if (aMetadata != null && aMetadataEncoding == null) {
            // Only metadata without an encoding is rejected. An encoding without metadata is
            // accepted, so ("x", null) passes and (null, bytes) throws.
            Log.note("[ServiceData2.ServiceData2] missing metadata encoding");
            throw new NullPointerException("Missing metadata encoding");
        }

        
        // null allowed
        // Setting null values to easier care by getters
        // IllegalArgumentException if too long string
        if (aVendorId == null) {
            // make it easier for getter
            aVendorId = new String(""); // new = NOT intern
        } else if (aVendorId.length() > VENDOR_ID_MAX_LENGTH) {
            // Exactly 96 characters is still accepted and 97 is rejected. An empty vendor id
            // passes unchanged.
            Log.note("[ServiceData2.ServiceData2] too long vendorId '" 
                     + aVendorId + "'");
            throw new IllegalArgumentException("vendor id too long");
        }
        
        // no NULL allowed
        // IllegalArgumentException if illegal string
        if (aServiceState == null) {
            Log.note("[ServiceData2.ServiceData2] service state is null!");
            throw new NullPointerException("Missing service state");
        } else if (General.findStringIgnoreCase(aServiceState, SERVICE_STATES) 
                       == -1) {
            // Matching ignores case, so "active" passes. The value is stored as given rather than
            // replaced by the constant, so comparisons against the state constants should also
            // ignore case.
            Log.note("[ServiceData2.ServiceData2] illegal serviceState '" 
                     + aServiceState + "'");
            throw new IllegalArgumentException("illegal service state '" 
                                               + aServiceState + "'");
        }

        service = aService;
        uri = aURI;
        metadataEncoding = aMetadataEncoding;
        metadata = aMetadata;
        
        // vendorId is never null here because a null argument was replaced by an empty string
        // above. That is what lets getVendorId promise a non-null result.
        vendorId = aVendorId;
        serviceState = aServiceState;
    }
    
    
    /** Get vendor id, can never be null. */
    public String getVendorId() {
        return this.vendorId;
    }
    
    
    /** Get service state, can never be null. */
    public String getServiceState() {
        return this.serviceState;
    }

    
    /**
     * Get service (contract).
     * @return the service or contract id
     */
    public String getService() {
    	return service;
    }
    
    /**
     * Get service uri.
     * @return the service URI or null
     */
    public String getUri() {
    	return uri;
    }
    
    
    /** Get metadata encoding details. */
    public String getMetadataEncoding() {
        return this.metadataEncoding;
    }


    /** Get binary metadata content as a byte array, any length. */
    public byte[] getMetadata() {
        // Returns the stored array itself, so changes made through the result are visible in this
        // instance.
        return metadata;
    }

    
	/** 
     * Decode information from given DataDecoder. 
     * Note the decoder position will change.
     * @throws DataException if decoding the data fails
     */
	public static ServiceData2 createInstance(DataDecoder aDecoder) 
        throws DataException, IOException {
		
        Log.note("[ServiceData2.createInstance]-->");
        
        // tag given by message decoder 
        if ((aDecoder.getType() != 14) 
            && !aDecoder.getName().equalsIgnoreCase("service_data")) {
            return null;
        }
        
		String service = null;
		String uri = null;
		String vendorId = null;
		String state = null;
		String metadataEncoding = null;
		byte metadata[] = null;
        
		// Fields are read in a fixed order: service, uri, state, vendor id, encoding, then
		// metadata. The encoder on the other side must write them in the same order, because each
		// call advances the decoder.
		aDecoder.getStart(14);
		service = aDecoder.getString(10);
        Log.note("[ServiceData2.createInstance] service: " + service);
		uri = aDecoder.getString(12);
        Log.note("[ServiceData2.createInstance] uri: " + uri);
        state = aDecoder.getString(10);
        Log.note("[ServiceData2.createInstance] service_state: " + state);

        vendorId = aDecoder.getString(10);
        Log.note("[ServiceData2.createInstance] vendor_id: " + vendorId);
		metadataEncoding = aDecoder.getString(10);
		metadata = aDecoder.getByteArray();
		aDecoder.getEnd(14);
        
		// empty metadata is treated as no metadata
		if (metadata != null && metadata.length == 0) {
			metadata = null;
            metadataEncoding = null;
        }
		// Validation failures here are NullPointerException or IllegalArgumentException, not
		// DataException. They pass through callers that catch only DataException or IOException.
		return new ServiceData2(service, uri, state, vendorId, 
                               metadataEncoding, metadata);
	}
	
}
