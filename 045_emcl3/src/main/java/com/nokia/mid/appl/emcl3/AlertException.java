/*
 * Exception that carries alert data with its message: an error code, an alert type and a timeout.
 * The message-only constructor passes error code 99, the same default the alert-type constructor
 * sets.
 */
package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.AlertType;

public class AlertException extends Exception {
  public String detail;
  
  /**
   * Alert display type.
   */
  public AlertType alertType;
  
  /**
   * Alert timeout.
   */
  public int timeout;
  
  /**
   * Error code.
   */
  public int errorCode;
  
  
  public AlertException(String msg) {
    this(msg, 99);
  }

  
  public AlertException(final String msg, final int errCode) {
    super(msg);
    detail = "";
    errorCode = errCode;
    alertType = null;
    timeout = -1;
  }

  public AlertException(final String msg, 
		final AlertType alert, final int timeout) { 
    super(msg);
    alertType = alert;
    this.timeout = timeout;
    errorCode = 99;
  }
}
