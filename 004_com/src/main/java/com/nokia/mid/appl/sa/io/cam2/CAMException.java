package com.nokia.mid.appl.sa.io.cam2;

/**
 * The CAMException is thrown if some operation to be
 * done by the CAM Service could not be completed successfully.
 * The (symbolic) cause of the exception can be receiced by invoking
 * the Throwable.getMessage() method.
 */
public class CAMException extends Exception {

    /**
     * An exception which means that an operation was not allowed.
     */
    public final static String NOT_ALLOWED       = "NotAllowed";
 
    /**
     * Indicates that the requested item was not found.
     */
    public final static String NOT_FOUND         = "NotFound";
    
    /**
     * Indicates that the requested operation is not supported.
     */
    public final static String NOT_SUPPORTED     = "NotSupported";
    
    /**
     * Indicates that there are already too many instances of the
     * application.
     */
    public final static String TOO_MANY_INSTANCES = "TooManyInstances";


    /**
     * Construct a CAM Service exception with a symbolic error code.
     * @param message A symbolic error code,
     * <br>The values are NOT_ALLOWED, NOT_FOUND, NOT_SUPPORTED,
     * TOO_MANY_INSTANCES.
     */
    public CAMException(String message) {
        // The message is the symbolic code. CAMConnection2 passes the reply's status or its second
        // message string here, so the message may also hold values other than the four constants
        // above.
        super(message);
    }
}
