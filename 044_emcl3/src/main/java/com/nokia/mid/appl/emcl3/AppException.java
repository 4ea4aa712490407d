package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.AlertType;

/**
 * Application error with an optional alert type and error code. The level defaults to LVL_CRITICAL
 * (99) unless given.
 */
public class AppException extends Exception {

    public static final int LVL_CRITICAL = 99;

    public String detail;
    public AlertType alertType;
    public int errorCode;
    public int level;

    /**
     * Creates a generic AppException based on the supplied message text. This
     * constructor simply invokes the
     * {@link #AppException(java.lang.String, int)}
     * <code>AppException(message, AppException.LVL_CRITICAL)</code>
     * constructor.
     * 
     * @param message
     *            the exception's message text.
     * @see #AppException(java.lang.String, int)
     */
    public AppException(String message) {
        this(message, LVL_CRITICAL);
    }

    /**
     * Creates an AppException based on a message and error status level.
     * 
     * @param message
     *            the exception's message text.
     * @param level
     *            the error status level.
     */
    public AppException(String message, int level) {
        super(message);
        // This constructor sets detail to an empty string and alertType to null. Code -1 marks
        // that no error code was given.
        this.detail = "";
        this.level = level;
        this.alertType = null;
        this.errorCode = -1;
    }

    /**
     * Creates an AppException based on an alert type and error code. The error
     * <code>level</code> will be set to
     * <code>AppException.LVL_CRITICAL</code>.
     * 
     * @param message
     *            the exception's message text.
     * @param type
     *            the {@link javax.microedition.lcdui.AlertType} for the
     *            exception.
     * @param code
     *            an error code for the exception.
     */
    public AppException(String message, AlertType type, int code) {
        super(message);
        // Here detail is never assigned, so it stays null, unlike the other constructors, where it
        // is "".
        this.alertType = type;
        this.errorCode = code;
        level = LVL_CRITICAL;
    }
}
