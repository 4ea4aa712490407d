/*
 * Status strings sent in the "status" field of replies. STATUS_STRINGS lists all nine, so
 * EmailConnection can tell a returned status from a user name by a case-insensitive lookup in the
 * array.
 */
package com.nokia.mid.appl.sa.io.email;

/**
 * Class that contains all status strings.
 */
public class Status {
    
    /** Status strings. */
    public static final String OK = "OK";
    public static final String ERROR = "Error";
    public static final String FAILED = "Failed";
    public static final String NO_SYNC_NEEDED = "NoSyncNeeded";
    public static final String INVALID_USER_NAME = "InvalidUserName";
    public static final String CREATE_USER_NOT_ALLOWED = "CreateUserNotAllowed";
    public static final String ACCOUNT_OPERATION_NOT_ALLOWED = "AccountOperationNotAllowed";
    public static final String ACCOUNT_OPERATION_IN_PROGRESS = "AccountOperationInProgress";
    public static final String BUSY = "Busy";
    
    /** array of all status strings */
    public static final String[] STATUS_STRINGS = {
        OK, ERROR, FAILED, NO_SYNC_NEEDED, INVALID_USER_NAME,
        CREATE_USER_NOT_ALLOWED, ACCOUNT_OPERATION_NOT_ALLOWED,
        ACCOUNT_OPERATION_IN_PROGRESS, BUSY
    };
}
