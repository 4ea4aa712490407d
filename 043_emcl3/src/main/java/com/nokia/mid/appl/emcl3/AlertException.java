package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.AlertType;

/**
 * Special Exception class that carries information on how to show the message
 * string in an Alert.
 */
public class AlertException extends Exception {
    /**
     * Type of alert (WARNING, ERROR etc). Optional.
     */
    public AlertType alertType;
    /**
     * Timeout for alert. Optional.
     */
    public int timeout;
    /**
     * Error code.
     */
    public int errorCode;
    /**
     * Details text string.
     */
    public String detail;

    /**
     * Constructor with message only, there the error code is 99, unspecified
     * error.
     * 
     * @param message
     *          Exception description as a textual string
     */
    public AlertException(String message) {
        // 99 is the code for an unspecified error.
        this(message, 99);
    }

    /**
     * Constructor with specified error code.
     * 
     * @param message
     *          Exception description as a textual string
     * @param code
     *          Error code (99 for unspecified)
     */
    public AlertException(String message, int code) {
        super(message);
        // Empty rather than null, so callers can append to it without a null check.
        detail = "";
        errorCode = code;
        alertType = null;
        // A null type and a timeout of -1 mean neither was given.
        timeout = -1;
    }

    /**
     * Special Alert exception that can carry timeout and icon type information.
     * 
     * @param message
     *          Exception description as a textual string
     * @param type
     *          Type of alert to be shown
     * @param ms
     *          Timeout for the alert being shown, -2: ALERT.FOREVER
     */
    public AlertException(String message, AlertType type, int ms) {
        // detail is not set here, so it stays null, unlike in the other constructors.
        super(message);
        alertType = type;
        timeout = ms;
        errorCode = 99;
    }
}
