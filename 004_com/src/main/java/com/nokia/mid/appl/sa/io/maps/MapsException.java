package com.nokia.mid.appl.sa.io.maps;

/**
 * Checked failure from the maps layer, carrying a message and a numeric code.
 */
public class MapsException extends Exception{
   public final String errorMsg;
    
    public final int errorCode;
    
    /**
     * Constructor with error message and error code
     * @param errorMsg Error Message
     * @param errorCode error code for this exception
     */
    public MapsException(String errorMsg, int errorCode) {
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }
    
    /**
     * Constructor with error message 
     * @param errorMsg Error Message
     */
    public MapsException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
        // -1 marks that no specific error code was supplied.
        this.errorCode = -1;
    }

    /**
     * @return error message
     */
    public final String getErrorMsg() {
        return errorMsg;
    }

    /**
     * @return  error code
     */
    public final int getErrorCode() {
        return errorCode;
    }
}
