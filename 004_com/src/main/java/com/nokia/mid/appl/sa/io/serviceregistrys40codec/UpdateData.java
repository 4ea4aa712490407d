package com.nokia.mid.appl.sa.io.serviceregistrys40codec;

/**
 * Public mutable fields. updateService treats any null field as "leave unchanged" and encodes only
 * the non-null ones.
 */
public class UpdateData {

	/**
	 * All data is optional, only defined data will be updated.
	 */
	public String version;
	
	/**
	 * All data is optional, only defined data will be updated.
	 */
	public String vendorId;
	
	/**
	 * All data is optional, only defined data will be updated.
	 */
	public String state;
	
	/**
	 * All data is optional, only defined data will be updated.
	 */
	public String encoding;
	
	/**
	 * All data is optional, only defined data will be updated.
	 */
	public byte[] metadata;

	
	/**
	 * The constructor itself does not reject the all-null case. Only getUpdateData does.
	 */
	protected UpdateData(String aVersion, String aVendorId, String aState, 
                         String aEncoding, byte[] aMetadata) 
    {
		version = aVersion;
		vendorId = aVendorId;
		state = aState;
		encoding = aEncoding;
		metadata = aMetadata;	
	}
	
	public static UpdateData getUpdateData(String aVersion, String aVendorId, 
                                           String aState, String aEncoding,
                                           byte[] aMetadata) 
    {
        // With nothing to update, null is returned, and updateService returns false for a null
        // argument without sending a request.
        if (aVersion == null 
            && aVendorId == null
            && aState == null 
            && aEncoding == null
            && aMetadata == null) 
        {
            // nothing to update
            return null;
        }
        
		return new UpdateData(aVersion, aVendorId, aState, aEncoding, aMetadata);
	}


}
