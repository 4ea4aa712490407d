/*
 * Holds one call-log record as fixed values: the constructor stores all eight arguments and the
 * getters return them unchanged, with no checks, so null strings and any numbers pass straight
 * through.
 */
package com.nokia.mid.appl.sa.io.calllog;

public class LogEntry {
  /**
   * Direction constants are single bits 1, 2, 4 and 8, while the call-type constants below run
   * from 1 to 7, so 1 is both DIALED_CALL and UNKNOWN_CALL_TYPE and a value means something only
   * within its own group.
   */
  public static final long DIALED_CALL = 0x01;
  public static final long ACCEPTED_INCOMING_CALL = 0x02;
  public static final long MISSED_INCOMING_CALL = 0x04;
  public static final long REJECTED_INCOMING_CALL = 0x08;

  public static final long UNKNOWN_CALL_TYPE = 0x01;
  public static final long VOICE_CALL = 0x02;
  public static final long PTT_CALL = 0x03;
  public static final long VIDEO_CALL = 0x04;
  public static final long VIDEO_SHARING_CALL = 0x05;
  public static final long BRANDED_CALL = 0x06;
  public static final long INTERNET_CALL = 0x07;

  private long type;
  private long callType;
  private long uid;
  private java.lang.String displayName;
  private java.lang.String contactID;
  private java.lang.String phoneNumber;
  private long date;
  private long duration;

  public LogEntry(long type_,long mCallType,long uid_,java.lang.String displayName_,java.lang.String contactID_,java.lang.String coreNumber_,long date_,long duration_) 
  {
    type = type_;
    callType=mCallType;
    uid = uid_;
    displayName = displayName_;
    contactID = contactID_;
    // The coreNumber_ argument is what getPhoneNumber later returns.
    phoneNumber = coreNumber_;
    date = date_;
    duration = duration_;
  }

public long getType() {
	return type;
}

public long getCallType() {
	return callType;
}

public long getUid() {
	return uid;
}

public java.lang.String getDisplayName() {
	return displayName;
}

public java.lang.String getContactID() {
	return contactID;
}

public java.lang.String getPhoneNumber() {
	return phoneNumber;
}

public long getDate() {
	return date;
}

public long getDuration() {
	return duration;
}

}
