package com.nokia.mid.appl.emcl2;

/**
 * Exception for application
 *
 */
public class AppException extends Exception {

    /**
     * Empty after the one-argument constructor. The two-argument one stores the wrapped
     * exception's message here, or "" if null; getMessage() returns pMessage.
     */
    public String message;


    ////////////////////////////////////////////////////////////////////////////
    /**
     * Application exception
     *
     * @param pMessage String message
     */
    public AppException(String pMessage) {
        super(pMessage);
        message = "";

    }//AppException

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Application exception
     *
     * @param e exception whose message is kept
     * @param pMessage String message
     */
    public AppException(AppException e, String pMessage) {
        super(pMessage);
        message = e.getMessage();
        if (message == null) message = "";
    }//AppException

}//class
