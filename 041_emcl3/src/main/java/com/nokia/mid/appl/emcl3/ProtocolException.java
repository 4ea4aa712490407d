/*
 * Carries a protocol failure message with either a numeric error code or an alert type and display
 * timeout; each constructor fills the fields it is not given with defaults (code 99, null type,
 * timeout -1).
 */
package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.AlertType;

public final class ProtocolException extends Exception {
  private static final int UNKNOWN_ERROR = 99;

  public AlertType alertType;
  public int timeout;
  public int errorCode;

  public ProtocolException(String m) {
    this(m, UNKNOWN_ERROR);
  }

  public ProtocolException(String msg, int code) {
    super(msg);
    errorCode = code;

    alertType = null;
    timeout = -1;
  }

  public ProtocolException(String msg, AlertType type, int aTimeout) {
    super(msg);
    alertType = type;
    timeout = aTimeout;

    errorCode = UNKNOWN_ERROR;
  }
}
