/*
 * Declares one no-argument tick method for implementing classes to define.
 */
package com.nokia.mid.appl.vira;

public interface Tickable {

    void tick();
}
