/*
 * Checked exception for sensor failures, built from a string argument.
 */
package com.nokia.mid.appl.sensor;

public final class SensorFailureException extends Exception {

    public SensorFailureException(String string) {
    }

}
