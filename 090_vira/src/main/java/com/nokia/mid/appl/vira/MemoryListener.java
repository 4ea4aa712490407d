package com.nokia.mid.appl.vira;

/**
 * MemoryListener receives notifications about the level of used memory.
 *
 * @see MemoryMonitor
 */
public interface MemoryListener {

    /**
     * Notifies the listener that memory usage has reached the lower usage threshold, or that resources should be
     * released.
     */
    public void onMemoryRecovered();

    /**
     * Notifies the listener that memory usage has reached the upper usage threshold.
     */
    public void onLowMemory();

}
