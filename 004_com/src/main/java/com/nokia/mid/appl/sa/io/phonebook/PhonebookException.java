/*
 * Carries a failure status from a phonebook reply, mapping the status text to a numeric reason
 * code.
 */
package com.nokia.mid.appl.sa.io.phonebook;

public class PhonebookException extends Exception {
  /**
   * The order must match the constants below; the index plus one is the reason code.
   */
  private static final String[] CAUSE_STRINGS = {
      "CauseUpdateImpossible",
      "CauseInitNotReady",
      "CauseMemoryFull",
      "CauseMemoryEmpty",
      "CauseLocationFull",
      "CauseLocationInvalid",
      "CauseEntryNotFound",
      "CauseNotSupported",
      "CauseFieldLimitExceeded",
      "CauseInvalidParams",
      "CauseMemoryBusy",
      "SystemError"
  };

  public static final int UPDATE_IMPOSSIBLE = 1;
  public static final int INIT_NOT_READY = 2;
  public static final int MEMORY_FULL = 3;
  public static final int MEMORY_EMPTY = 4;
  public static final int LOCATION_FULL = 5;
  public static final int LOCATION_INVALID = 6;
  public static final int ENTRY_NOT_FOUND = 7;
  public static final int NOT_SUPPORTED = 8;
  public static final int FIELD_LIMIT_EXCEEDED = 9;
  public static final int INVALID_PARAMS = 10;
  public static final int MEMORY_BUSY = 11;
  public static final int SYSTEM_ERROR = 12;

  private int reason;
  private final String status;

  PhonebookException(String status) {
    // A status not in CAUSE_STRINGS makes the constructor throw IllegalArgumentException instead.
    this.reason = mapStringToInt(status);
    this.status = status;
  }

  public int getReason() {
    return reason;
  }

  private static final int mapStringToInt(String status) {
    for (int i = 0; i < CAUSE_STRINGS.length; i++) {
      // Case-insensitive, so CAUSEMEMORYFULL maps to 3, the value of MEMORY_FULL.
      if (CAUSE_STRINGS[i].equalsIgnoreCase(status)) {
        return i + 1;
      }
    }
    throw new IllegalArgumentException("Unknown status string");
  }
  
  public java.lang.String toString() {
      return "PhonebookException: " +
              "reason=" + getReason() + " " +
              "status " + status;
  }
}
