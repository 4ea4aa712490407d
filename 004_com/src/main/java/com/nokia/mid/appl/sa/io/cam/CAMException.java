/*
 * Checked exception whose message is the reason text from a non-OK service reply; the constants
 * name reason values callers can compare against.
 */
package com.nokia.mid.appl.sa.io.cam;

public class CAMException extends Exception {
  public static final String NOT_ALLOWED = "NotAllowed";
  public static final String NOT_FOUND = "NotFound";
  public static final String NOT_SUPPORTED = "NotSupported";
  public static final String TOO_MANY_INSTANCES = "TooManyInstances";
  
  public CAMException(String reason) {
    super(reason);
  }
}
