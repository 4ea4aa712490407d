/*
 * Numeric error codes, where ALL_OK is 0 and each failure cause has its own value from 1 to 19.
 * EmailServer.sendEmail returns an int error code, which EmailConnection stores in its response
 * through setErrorCode.
 */
package com.nokia.mid.appl.sa.io.email;

public class ErrorCodes {
    
    /**
     * Zero means success; every other constant here denotes a failure.
     */
    public static final int ALL_OK = 0;
    public static final int NO_NETWORK = 1;
    public static final int CONNECTION_REJECTED = 2;
    public static final int CONNECTION_LOST = 3;
    public static final int MAILBOX_CONNECTION_LOST = 4;
    public static final int SERVER_REFUSED_CONNECTION = 5;
    public static final int SERVICE_UNAVAILABLE = 6;
    public static final int MAILBOX_IN_USE = 7;
    public static final int SERVER_BUSY = 8;
    public static final int BAD_CREDENTIALS = 9;
    public static final int INVALID_SETTINGS = 10;
    public static final int INVALID_BEARER_SETTINGS = 11;
    public static final int AUTH_ALG_NOT_SUPPORTED = 12;
    public static final int SECURITY_SETTING_NOT_SUPPORTED = 13;
    public static final int SECURITY_CHECK_FAILED = 14;
    public static final int MESSAGE_NOT_FOUND = 15;
    public static final int MESSAGE_RECEIVING_FAILED = 16;
    public static final int MESSAGE_SENDING_FAILED = 17;
    public static final int SYNC_FAILED = 18;
    public static final int OUT_OF_RESOURCES = 19;
}
