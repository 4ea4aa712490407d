/*
 * Checked exception for profile service errors; its error code is simply the message.
 */
package com.nokia.mid.appl.sa.io.profiles;

public class ProfilesException extends Exception {

    public ProfilesException(String errorCode) {
        super(errorCode);
    }

    public final String getErrorCode() {
        return getMessage();
    }
}
