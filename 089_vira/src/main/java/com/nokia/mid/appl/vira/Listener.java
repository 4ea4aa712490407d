package com.nokia.mid.appl.vira;

/**
 * Handles polling specifics
 */
public interface Listener {

   /**
    * Adds listener to the device event loop
    * @param poller
    */
    public void attach(Poller poller);

    /**
     * Removes listener from event loop
     * @param poller use
     */
    public void detach(Poller poller);
}
