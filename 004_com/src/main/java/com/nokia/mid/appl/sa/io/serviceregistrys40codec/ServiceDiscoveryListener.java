package com.nokia.mid.appl.sa.io.serviceregistrys40codec;

/**
 * A callback interface which can be given to the service discovery request.
 *
 * A client can unsubscribe a listener by sending a request with the subscription 
 * id of the previous subscription.
 */
public interface ServiceDiscoveryListener {
    
	/**
	 * Update event for a discovery started for the listener.
	 * 
	 * @param discoveryId the discovery session id
	 * @param aServiceData updated service data
	 */
	public void notifyUpdate(int discoveryId, ServiceData2 aServiceData);

}
