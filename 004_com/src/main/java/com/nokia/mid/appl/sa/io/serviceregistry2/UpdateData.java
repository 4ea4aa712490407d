package com.nokia.mid.appl.sa.io.serviceregistry2;

/**
 * Class to contain data for updateService function
 */
public class UpdateData {
	
	public String version, vendorId, state, encoding;
	
	public byte[] metadata;

	/**
     * Returns instance of Update Data with the given parameters.
     * If all parameters are null, returns null as that would mean empty update request.
     */
	public static UpdateData getUpdateData (String version, String vendorId,
			String state, String encoding, byte[] metadata) {
		
	    // An all-null update returns null, so updateService returns false without sending. The
	    // constructor itself does not check this.
	    if ((version == null) && (vendorId == null) && (state == null)
	    		&& (encoding == null) && (metadata == null)) {
		    return null;
	    }
	    else {
		    return new UpdateData (version, vendorId, state, encoding, metadata);
	    }
	}

	protected UpdateData(String version, String vendorId, String state,
			String encoding, byte[] metadata) {
		this.version = version;
		this.vendorId = vendorId;
		this.state = state;
		this.encoding = encoding;
		this.metadata = metadata;
	}
}
