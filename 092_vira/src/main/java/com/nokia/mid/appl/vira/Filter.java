/*
 * Declares a test on a host and location, and a processing step for an origin.
 */
package com.nokia.mid.appl.vira;

public interface Filter {
    boolean accepts(Object host, Object location);
    void process(Object origin);
}
