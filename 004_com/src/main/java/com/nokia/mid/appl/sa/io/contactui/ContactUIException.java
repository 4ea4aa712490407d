package com.nokia.mid.appl.sa.io.contactui;

/**
 * Exception of the Contact UI service.
 *
 */
public class ContactUIException extends Exception {

    public final String errorMsg;
    /**
     * Holds the index from the statuses table when built from a service reply, and -1 for errors
     * raised locally.
     */
    public final int errorCode;

    public ContactUIException(String errorMsg, int errorCode) {
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    public ContactUIException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
        // Local errors always get -1.
        this.errorCode = -1;
    }

    /**
     * Get error message
     * @return message
     */
    public final String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Get error code
     * Error code is send by service only
     * For local errors this code is undefined and can be any negative value
     * @return error code
     */
    public final int getErrorCode() {
        return errorCode;
    }
}
