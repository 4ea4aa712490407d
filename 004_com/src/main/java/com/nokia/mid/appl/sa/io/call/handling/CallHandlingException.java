package com.nokia.mid.appl.sa.io.call.handling;

/**
 * A CallHandlingException contains the status code of execution failures
 * in the call handling venue.
 */
public class CallHandlingException extends Exception {
    /** Error message set that is returned by the Service connection. */
    private static final String[] ERROR_STRINGS = { "Fail", "MaxClientsExceeded", "InvalidParams", "NotSupported", "CallTypeMismatch", "CallNonexistent" };
    /**generic call handling failure.*/
    public static final int FAIL = 0;
    /**maximum clients exceeded.*/
    public static final int MAX_CLIENTS_EXCEEDED = 1;
    /**invalid parameters passed to connection.*/
    public static final int INVALID_PARAMS = 2;
    /**not supported call.*/
    public static final int NOT_SUPPORTED = 3;
    /**call type mismatch.*/
    public static final int CALL_TYPE_MISMATCH = 4;
    /**call is not active.*/
    public static final int CALL_NON_EXISTENT = 5;
    /**other error. Default value for undefined callhandling errors.*/
    public static final int OTHER_ERROR = 6;

    /** Status code. */
    private final int status;
    /**
     * Gets the string name of the error.
     * @param index Index to get the error.
     * @return the name of the error.
     */
    public final static String getErrorName(int index) {
        // Only indexes 0..5 have names. OTHER_ERROR (6) has no entry, so getErrorName(6) throws
        // ArrayIndexOutOfBoundsException.
        return ERROR_STRINGS[index];
    }
    /**
     * Constructor. Takes the error name string as an parameter from error string set.
     * @param status the error name string from the error string set.
     * @param message that describes the error.
     */
    CallHandlingException(String status, String message) {
        super(message);
        // Each ERROR_STRINGS index equals its code constant, so the array order must stay in step
        // with FAIL..CALL_NON_EXISTENT.
        int code = OTHER_ERROR;
        // The match ignores case. A null or unknown status leaves OTHER_ERROR, e.g.
        // "invalidparams" gives 2.
        for (int index = 0; index < ERROR_STRINGS.length; index++)
            if (ERROR_STRINGS[index].equalsIgnoreCase(status))
                code = index;
        this.status = code;
    }
    /**
     * Constructor. The status code is set to OTHER_ERROR.
     * @param properDescription describes the expection.
     */
    CallHandlingException(String properDescription) {
        super(properDescription);
        this.status = OTHER_ERROR;
    }
    /**
     * Constructs a CallHandlingException with specified detail
     * message and status code.
     *
     * @param code status code which is one of the static
     *             final integer constants of this class
     * @param properDescription describes the expection.
     */
    public CallHandlingException(int code, String properDescription) {
        super(properDescription);
        switch (code) {
            case FAIL:
            case MAX_CLIENTS_EXCEEDED:
            case INVALID_PARAMS:
            case NOT_SUPPORTED:
            case CALL_TYPE_MISMATCH:
            case CALL_NON_EXISTENT:
            // Only codes 0..6 are accepted; anything else throws IllegalArgumentException.
            case OTHER_ERROR:
                this.status = code;
                break;

            default:
                int errorSize = OTHER_ERROR;
                throw new IllegalArgumentException("Invalid error status code");
        }
    }
    /**
     * Retrieves the status code value from this CallHandlingException.
     * If no detailed reason is known,
     * the value CallHandlingException.OTHER_ERROR is returned.
     *
     * @return the status code or CallHandlingException.OTHER_ERROR
     */
    public int getStatus() {
        return status;
    }

    public String toString() {
        String name = null;
        // OTHER_ERROR has no name, so it falls back to super.toString(). Named codes omit the
        // message, e.g. "...CallHandlingException: InvalidParams".
        if ((status >= 0) && (status < ERROR_STRINGS.length))
            name = ERROR_STRINGS[status];
        if (name == null)
            return super.toString();
        String cls = getClass().getName();
        return cls + ": " + name;
    }
}
