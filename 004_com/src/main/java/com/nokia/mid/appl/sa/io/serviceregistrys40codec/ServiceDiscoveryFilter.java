package com.nokia.mid.appl.sa.io.serviceregistrys40codec;

/**
 * A plain holder with public mutable fields. The constructor stores its arguments unchanged and
 * checks none of them, so any field may be null.
 */
public class ServiceDiscoveryFilter {
	
	/**
	 * Service id/contract.
	 */
	public String service;
	
	/**
	 * Protocol version string. This can be "*" or version string as defined
	 * in protocol specifications.
	 */
	public String protocolVersion;
	
	/**
	 * Vendor id. This can be "*".
	 */
	public String vendorId;
	
	/**
	 * Service state, for example "Active" or "Available".
	 */
	public String serviceState;
	
	public ServiceDiscoveryFilter(String aService, String aProtocolVersion, 
			String aVendorId, String aServiceState) {
		service = aService;
		protocolVersion = aProtocolVersion;
		vendorId = aVendorId;
		serviceState = aServiceState;
	}

}
