/*
 * Exception carrying one of six status codes for ActiveStandby failures. A server status string is
 * mapped to its position in the error-name table, and any string not in the table becomes
 * OTHER_ERROR. toString shows the matched status name in place of the message.
 */
package com.nokia.mid.appl.sa.io.activestandby;

/**
 * ActiveStandbyException class extending simple Exception class
 *
 */
public class ActiveStandbyException extends Exception {
    
    /**
     * Each name's index equals its status constant, e.g. "NotActivated" sits at index 2, matching
     * NOT_ACTIVATED. OTHER_ERROR has no entry.
     */
    private static final String[] ERROR_STRINGS = { 
        "MaxClientsExceeded", 
        "NotRegistered", 
        "NotActivated", 
        "ClientAlreadyRegistered", 
        "InvalidParams" 
    };
    
    public static final int MAX_CLIENTS_EXCEEDED = 0;
    public static final int NOT_REGISTERED = 1;
    public static final int NOT_ACTIVATED = 2;
    public static final int CLIENT_ALREADY_REGISTERED = 3;
    public static final int INVALID_PARAMS = 4;
    public static final int OTHER_ERROR = 5;

    private final int status;
    
    ActiveStandbyException(String statusString, String errorMessage) {
        super(errorMessage);
        int statusCode = OTHER_ERROR; // Default to "other error"
        // Matching ignores case, so "notregistered" gives 1. A null or unlisted status never
        // matches and leaves OTHER_ERROR.
        for (int i = 0; i < ERROR_STRINGS.length; i++) {
            if (ERROR_STRINGS[i].equalsIgnoreCase(statusString)) {
                statusCode = i;
            }
        }
        status = statusCode;
    }
    
    ActiveStandbyException(String errorMessage) {
        super(errorMessage);
        status = OTHER_ERROR;
    }

    public ActiveStandbyException(int status, String errorMessage) {
        super(errorMessage);
        // Only the codes 0 to 5 are accepted; any other value throws IllegalArgumentException.
        switch (status) {
            case MAX_CLIENTS_EXCEEDED:
            case NOT_REGISTERED:
            case NOT_ACTIVATED:
            case CLIENT_ALREADY_REGISTERED:
            case INVALID_PARAMS:
            case OTHER_ERROR:
                this.status = status;
                break;
            default:
                throw new IllegalArgumentException("Invalid error status code");
        }
    }

    /**
     * Get the error status code.
     * 
     * Possible values are:
     *   MAX_CLIENTS_EXCEEDED
     *   NOT_REGISTERED
     *   NOT_ACTIVATED
     *   CLIENT_ALREADY_REGISTERED
     *   INVALID_PARAMS
     *   OTHER_ERROR
     */
    public int getStatus() {
        return this.status;
    }
    
    public String toString() {
        String statusStr = null;
        // OTHER_ERROR (5) lies past the five-entry table, so it falls back to Throwable's form,
        // which includes the message.
        if (status >= 0 && status < ERROR_STRINGS.length) {
            statusStr = ERROR_STRINGS[status];
        }
        if (statusStr == null) {
            return super.toString();
        }
        // Start with name of class, same as Throwable's toString
        String className = this.getClass().getName(); 
        return className + ": " + statusStr;
    }
    
}
