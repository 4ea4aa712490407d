package com.nokia.mid.appl.sa.io.userquery;

import com.nokia.mid.appl.sa.tool.Log;

/** UserQueryException
 * <p>
 * UserQueryException gives error code in following format<br>
 * <pre>
 * Error reason from user query is:
 * <code>
 * ErrorTemporary,
 * ErrorPermanent,
 * ErrorWrongObjectID
 * </code>
 * </pre>
 * <p>
 * Example:<br>
 * <pre>
 * try {
 *     UserQueryConnection displayUi = UserQueryConnection.openConnection();
 *     displayUi.showNote(UserQueryConnection.NOTE_ERROR,
 *         "Error occured !",
 *         "Modem configutation lost"
 *     );
 * } catch (UserQueryException ex) {
 *     System.out.println("Request failure reason is: " + ex.getErrorCode());
 * }
 * </pre>
 */
public class UserQueryException extends Exception {

    /** Reason code: Temporary failure */
    public static final int ERR_TEMPORARY = 0;

    /** Reason code: Permanent failure */
    public static final int ERR_PERMANENT = 1;

    /** Reason code: Wrong object ID */
    public static final int ERR_WRONG_OBJECT_ID = 2;

    /** Reason code: Unknown failure */
    public static final int ERR_UNKNOWN = 3;

    /**
     * The index in this array is the ERR_ code; for example, "ErrorPermanent" gives ERR_PERMANENT
     * (1). ERR_UNKNOWN (3) has no string here.
     */
    private static final String[] ERROR_STRINGS = {
        "ErrorTemporary",
        "ErrorPermanent",
        "ErrorWrongObjectID"
    };

    private final int errorCode;

    /** Create from UserQueryException string */
    UserQueryException(String errorString) {
        // No message is passed to Exception, so getMessage returns null and the code is the only
        // detail carried.
        this.errorCode = errorStringToInt(errorString);
    }

    /** Create from UserQueryException code */
    UserQueryException(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Returns reason code. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Error string to error code */
    private static final int errorStringToInt(String errorString) {
        for (int i = 0; i<ERROR_STRINGS.length; i++) {
            // The match is case-sensitive, unlike the status check in UserQueryConnection, which
            // ignores case. An unmatched string is logged and becomes ERR_UNKNOWN.
            if (ERROR_STRINGS[i].equals(errorString)) {
                return i;
            }
        }
        Log.note("[UserQueryException.errorStringToInt] unknown error string", errorString);
        return ERR_UNKNOWN;
    }

}
