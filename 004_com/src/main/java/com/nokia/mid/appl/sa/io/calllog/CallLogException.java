/*
 * Turns call log service status text into numeric error codes and gives names back for them. The
 * package-private constructor matches a status string against the name table, and the public
 * constructor checks a given code. toString shows the table name when the code has one, and
 * otherwise falls back to the default exception text.
 */
package com.nokia.mid.appl.sa.io.calllog;

/**
Exception thrown when a call log operation fails.
*/
public class CallLogException extends Exception {

    /**
     * Each name sits at the position of its code, so this order must match the constants 0 to 5
     * below.
     */
    private static final String[] ERROR_STRINGS = new String[] {
        "MemoryError",
        "InvalidParameter",
        "RequestCancelled",
        "InsufficientPermissions",
        "TimeoutError",
        "SystemError"
    };

    public static final int MEMORY_ERROR = 0;

    public static final int INVALID_PARAMETER = 1;

    public static final int REQUEST_CANCELLED = 2;

    public static final int INSUFFICIENT_PERMISSIONS = 3;

    public static final int TIMEOUT_ERROR = 4;

    public static final int SYSTEM_ERROR = 5;

    /** Any other error */
    public static final int OTHER_ERROR = 6;


    /**
     * Looks the name up by array position, so the index must be between 0 and 5.
     */
    public static final String getErrorName(int index) {
        return ERROR_STRINGS[index];
    }

    private final int status;

    /**
     * The match ignores case and defaults to OTHER_ERROR: "timeouterror" gives 4, while "Busy"
     * gives 6.
     */
    CallLogException(String status) {
        int index = OTHER_ERROR;

        for (int i = 0; i < ERROR_STRINGS.length; i++) {
            if (ERROR_STRINGS[i].equalsIgnoreCase(status)) {
                index = i;
            }
        }

        this.status = index;
    }

    /**
    Defines the service specific error type.

    @param status type of the exception
    @param message modifying message for exception
    @throws IllegalArgumentException if type is invalid
    */
    public CallLogException(int status, String message) {
        super(message);
        switch (status) {
            case MEMORY_ERROR:
            case INVALID_PARAMETER:
            case REQUEST_CANCELLED:
            case INSUFFICIENT_PERMISSIONS:
            case TIMEOUT_ERROR:
            case SYSTEM_ERROR:
            case OTHER_ERROR:
                this.status = status;
                return;
            default:
                throw new IllegalArgumentException(
                    "Invalid error status code");
        }
    }

    /**
    Returns the type of the exception.
    */
    public int getStatus() {
        return status;
    }

    public String toString() {
        String name = null;
        // OTHER_ERROR (6) lies past the table, so it uses the superclass text, which includes any
        // message.
        if (status >= 0 && status < ERROR_STRINGS.length) {
            name = ERROR_STRINGS[status];
        }
        if (name == null) {
            return super.toString();
        }

        String className = getClass().getName();
        return (className + ": " + name);
    }

}
