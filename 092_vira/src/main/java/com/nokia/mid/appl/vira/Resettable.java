/*
 * Declares one no-argument reset method for implementing classes to define.
 */
package com.nokia.mid.appl.vira;

public interface Resettable {

    void reset();
}
