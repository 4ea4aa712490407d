package com.nokia.mid.appl.sa.io;

/**
 * Exception thrown when service data is invalid or illegal.
 */
public class DataException extends Exception {

    // Gives no message.
    public DataException() {
        super();
    }

    /**
     * Carries a description of the invalid data.
     */
    public DataException(String message) {
        super(message);
    }

}
