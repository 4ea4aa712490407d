package com.nokia.mid.appl.sa.io.call.branding;

/**
 * Carries one of three status codes. Each code indexes ERROR_STRINGS, and the string is sent to
 * the client as the response status.
 */
public class CallBrandingException extends Exception {

    /**
     * Status code if operation was not successful.
     */
    public static final int FAIL = 0;

    /**
     * Status code if the method handling the request is not implemented.
     */
    public static final int NOT_SUPPORTED = 1;

    /**
     * Status code if some error occurs in the parameters.
     */
    public static final int INVALID_PARAMS = 2;

    /**
     * Entries must stay in the same order as FAIL, NOT_SUPPORTED and INVALID_PARAMS (0, 1, 2).
     */
    private static final String[] ERROR_STRINGS = new String[] { "Fail", "NotSupported", "InvalidParams" };

    private final int status;

    /**
     * Creates a CallBrandingException with a specified status.
     * @param status The status of the error
     */
    public CallBrandingException(int status) {
        // Restricting status to 0..2 keeps getStatusString within ERROR_STRINGS.
        if (status < FAIL || status > INVALID_PARAMS) {
            throw new IllegalArgumentException("Invalid error status code");
        }
        this.status = status;
    }

    public static final String getErrorName(int errorCode) {
        // No range check: a code outside 0..2 throws ArrayIndexOutOfBoundsException.
        return ERROR_STRINGS[errorCode];
    }

    /**
     * Returns the status of this exception
     * @return The status code
     */
    public int getStatus() {
        return this.status;
    }

    public String getStatusString() {
        return ERROR_STRINGS[this.status];
    }

    public String toString() {
        String statusString = null;
        if (status >= 0 && status < ERROR_STRINGS.length) {
            statusString = ERROR_STRINGS[status];
        }
        if (statusString == null) {
            return super.toString();
        }
        String msg = getClass().getName();
        return msg + ": " + statusString;
    }
}
