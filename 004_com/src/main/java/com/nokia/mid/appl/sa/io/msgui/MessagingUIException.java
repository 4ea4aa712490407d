/*
 * Reports a failed composer request by turning the returned status string into one of three
 * numeric codes.
 */
package com.nokia.mid.appl.sa.io.msgui;

public final class MessagingUIException extends Exception {

    private static final String[] ERR_STATUSES = {
        "InvalidSize",
        "InvalidUniqueid",
        "MaxAmountOfUIsOpened"
    };

    /**
     * Each constant equals the position of its status text in ERR_STATUSES.
     */
    public static final int INVALID_SIZE = 0;
    public static final int INVALID_UNIQUE_ID = 1;
    public static final int MAX_UIS_OPEN = 2;

    private final int code;

    /**
     * An unrecognised status makes the constructor throw IllegalArgumentException, so every
     * instance that is created holds a code that indexes ERR_STATUSES.
     */
    MessagingUIException(String status) {
        this.code = statusToCode(status);
    }

    public final int getCode() {
        return code;
    }

    private final int statusToCode(String status) {
        for (int i = 0; i < ERR_STATUSES.length; i++) {
            if (status.equalsIgnoreCase(ERR_STATUSES[i])) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown status");
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("MessagingUIException: ");
        buffer.append(code);
        buffer.append(" (");
        // For example, code 2 prints as "MessagingUIException: 2 (MaxAmountOfUIsOpened)".
        buffer.append(ERR_STATUSES[code]);
        buffer.append(")");
        return buffer.toString();
    }
}
