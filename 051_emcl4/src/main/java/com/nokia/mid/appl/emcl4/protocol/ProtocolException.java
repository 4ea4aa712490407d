package com.nokia.mid.appl.emcl4.protocol;

/**
 * A failure of a mail session: the error type (routed by AppController.handleImmediate) and the
 * text shown to the user, often the server's reply.
 */
public final class ProtocolException extends Exception {

    public int code;
    public String message;

    public ProtocolException() {
    }

    public ProtocolException(Exception e) {
        this(4, e.getMessage());
    }

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
