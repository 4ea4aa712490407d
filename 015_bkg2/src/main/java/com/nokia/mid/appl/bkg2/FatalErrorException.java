/*
 * Wraps an optional message and an optional cause exception, composing both into one text that
 * getMessage and toString share.
 */
package com.nokia.mid.appl.bkg2;

class FatalErrorException extends Exception {
  
  private Exception originalException;
  private String message;

  public FatalErrorException() { this(null, null); }
  
  public FatalErrorException(String message) { this(null, message); }

  public FatalErrorException(Exception originalException, String message) 
  
    { this.originalException = originalException; 
      this.message = message; }
  
  public Exception getOriginalException() { return originalException; }
  public String getMessage() { return this.toString(); }

  public String toString() {
 
    // For example, the message "load failed" with a cause IOException("x") gives "load failed
    // (java.io.IOException: x)"; with no message the brackets are dropped, and with neither part
    // the text is empty.
    StringBuffer buffer =new StringBuffer();
    
    // main message
    if (this.message != null) buffer.append(this.message);
    
    // original exception
    if (this.originalException != null) {
      
      // opening bracket
      if (this.message != null) buffer.append(" (");
      
      // type
      buffer.append(this.originalException.getClass().getName());
      
      // message  
      String msg  = this.originalException.getMessage();
      // A cause with no message contributes only its class name.
      if (msg != null) {
       
        buffer.append(": ");
        buffer.append(msg);
      }
      
      // closing bracket
      if (this.message != null) buffer.append(')');
    }
    
    return buffer.toString();
  }
}
