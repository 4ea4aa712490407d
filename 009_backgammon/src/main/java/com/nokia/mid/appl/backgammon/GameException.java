package com.nokia.mid.appl.backgammon;

/**
 * Class <code>GameException</code>.
 * It wraps another exception together with contextual information.
 */
class GameException extends Exception {

    /**
     * The exception encapsulated by this exception.
     */    
    private Exception cause;
    
    /**
     * Contextual information.
     */    
    private String context;

    /**
     * Constructs a <code>GameException</code> with
     * no detail message and cause.
     */        
    public GameException() {
        // With neither cause nor context, toString and getMessage return an empty string.
        this(null, null);
    }

    /**
     * Constructs a <code>GameException</code> with
     * no cause but with a context message.
     * 
     * @param context the textual representation of the context.
     */
    public GameException(String context) {
        this(null, context);
    }

	/**
     * Constructs a <code>GameException</code> with
     * the specified cause and context.
     * 
     * @param cause the exception representing the cause.
     * @param context the textual representation of the context.
     */    
    public GameException(Exception cause, String context) {
        this.cause = cause;
        this.context = context;
    }
    
    /**
     * Returns the exception's detail message.
     *
     * @return the same text as {@link #toString()}.
     */
    public String getMessage() {
        // toString must never call getMessage on this object, or the two would recurse without
        // end.
        return toString();
    }
    
    /**
     * Returns a short description of this exception.
     * The result is the context, followed by the class name
     * of the cause and the cause's detail message, which are
     * put in parentheses when a context is present.
     *
     * @return a string representation of this error.
     */    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (context != null) { buffer.append(context); }
        // Example: context "redrawCheckers()" and a NullPointerException without a message give
        // "redrawCheckers() (java.lang.NullPointerException)". Without a context the result is
        // "java.lang.NullPointerException: msg".
        if (cause != null) {
            if (context != null) { buffer.append(" ("); }
            buffer.append(cause.getClass().getName());
            String message = cause.getMessage();
            if (message != null) { buffer.append(": "); buffer.append(message); }
            if (context != null) { buffer.append(')'); }
        }
        return buffer.toString();
    }

}
