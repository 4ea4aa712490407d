package com.nokia.mid.appl.sa.io.serviceregistry2;

/**
 * Server-side interface for receiving service discovery data.
 */
public interface ServiceDiscoveryListener {
	
	/**
	 * This function gets called after the discoverServices-method is called,
	 * for each service that fulfils the required discovery parameters.
	 * 
	 * @param discoveryId the given discovery id, which can by used to identify
	 *        multiple discoveries.
	 * @param data the data of the discovered service, or null.
	 */
	public void notifyUpdate(int discoveryId, ServiceData2 data);
}
