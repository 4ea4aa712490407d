package com.nokia.mid.appl.fit2.util;

/**
 * Listener with a tick method that is invoked by a thread or timer
 * when some regular event happens.
 */
public interface TickListener {

    /** Triggers regular notification event. */
    public void tick();
    
}
