/*
 * Checked exception that pairs a numeric code with its message; toString returns only the message
 * text.
 */
package com.nokia.mid.appl.sensor;

public final class CodedSensorException extends Exception {

    private int code;

    public CodedSensorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    public final String toString() {
        return getMessage();
    }
}
