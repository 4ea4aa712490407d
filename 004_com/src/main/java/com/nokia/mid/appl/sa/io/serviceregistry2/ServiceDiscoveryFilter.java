package com.nokia.mid.appl.sa.io.serviceregistry2;

/**
 * Class to contain service discovery filter details.
 */
public class ServiceDiscoveryFilter {

	/**
	 * Fields are public and can be changed. The constructor checks nothing, so null or invalid
	 * values are kept as given.
	 */
	public String service, protocolVersion, vendorId, serviceState;

	/**
	 * Constructs a new discovery filter with the given discovery parameters.
	 * 
	 * @param service
	 *            The name of the service; must be a valid name or "*".
	 * @param protocolVersion
	 *            The name of the protocol version; must be a valid name or "*".
	 * @param vendorId
	 *            The vendor id; must be a valid vendor or "*".
	 * @param serviceState
	 *            The state of the service; must be a valid state or "*".
	 * @see ServiceRegistryConnection2#discoverServices for more details.
	 */
	public ServiceDiscoveryFilter(String service, String protocolVersion,
			String vendorId, String serviceState) {
		this.service = service;
		this.protocolVersion = protocolVersion;
		this.vendorId = vendorId;
		this.serviceState = serviceState;
	};

}
