package com.nokia.mid.appl.sa.io.serviceregistry;

/**
 * Listener interface to notify the creator when a service is deregistered or discovered.
 */
public interface ServiceDiscoveryListener {

    /**
    * Called when a service is registered/deregistered.
    *
    * @param discovery_id id of discovery.
    * @param data Short data of the service.
    * @param added If true, service was added, otherwise it was removed.
    */
    void notifyUpdate(int discovery_id, ServiceData data, boolean added);

}
