package com.nokia.mid.appl.sa.io.fileui;

/**
 * The error code is stored as the exception message, so getErrorCode and getMessage return the
 * same string.
 */
public class FileUIException extends Exception {
    
  /** Error code indicating that MediaCard was unavailable when connecting server*/
  public static final String MEDIA_CARD_UNAVAILABLE = "MediaCardUnavailable"; 
  
  /** Error code indicating that request failed*/
  public static final String REQUEST_FAILED = "Failed";
  
  public FileUIException(String errorCode) {
    super(errorCode);
  }
  
  /**
     * Get error code
     */
  public final String getErrorCode() {
    return getMessage();
  }
  
  
}
