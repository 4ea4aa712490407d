/*
 * Holds one log entry as decoded from the log service. read fills the fields from the decoder's
 * current structure, matching each item by name in any letter case. write puts the fields back
 * into an encoder, leaving out absent strings and out-of-range type codes. Apart from displayName,
 * fields change only through read.
 */
package com.nokia.mid.appl.sa.io.log;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class LogEntry {
    private long uid;
    private long date;
    private String description;
    private String contactID;
    /**
     * Defaults to 1, the value of UNKNOWN_CALL_TYPE, when a reply has no type item; callType
     * instead defaults to 0.
     */
    private long type = 1L;
    public static final int UNKNOWN_CALL_TYPE = 1;
    public static final int VOICE_CALL = 2;
    public static final int PTT_CALL = 3;
    public static final int VIDEO_CALL = 4;
    public static final int VIDEO_SHARING_CALL = 5;
    public static final int BRANDED_CALL = 6;
    public static final int INTERNET_CALL = 7;
    private long callType;
    private String displayName;
    private String phoneNumber;
    private long duration;

    public long getUid() {
        return this.uid;
    }

    public long getDate() {
        return this.date;
    }

    public String getDescription() {
        return this.description;
    }

    public String getContactID() {
        return this.contactID;
    }

    public long getType() {
        return this.type;
    }

    public long getCallType() {
        return this.callType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * Reads items until the decoder's current list has no more. Names not matched leave fields
     * unchanged, and a repeated name overwrites the earlier value. Strings are read as type 11 and
     * numbers as type 7.
     */
    public void read(DataDecoder d) throws IOException {
        while(d.listHasMoreItems()) {
            if (d.getName().equalsIgnoreCase("UID")) {
                this.uid = d.getInteger(7);
            } else if (d.getName().equalsIgnoreCase("date")) {
                this.date = d.getInteger(7);
            } else if (d.getName().equalsIgnoreCase("description")) {
                this.description = d.getString(11);
            } else if (d.getName().equalsIgnoreCase("contactID")) {
                this.contactID = d.getString(11);
            } else if (d.getName().equalsIgnoreCase("type")) {
                this.type = d.getInteger(7);
            }

            if (d.getName().equalsIgnoreCase("callType")) {
                this.callType = d.getInteger(7);
            }

            if (d.getName().equalsIgnoreCase("displayName")) {
                this.displayName = d.getString(11);
            }

            if (d.getName().equalsIgnoreCase("phoneNumber")) {
                this.phoneNumber = d.getString(11);
            }

            if (d.getName().equalsIgnoreCase("duration")) {
                this.duration = d.getInteger(7);
            }
        }

    }

    /**
     * UID, date and duration are always written. Strings are written only when non-null, type only
     * when Filter.checkType accepts it, and callType only for 1 to 7, so the default callType 0 is
     * left out.
     */
    public void write(DataEncoder e) throws IOException, NullPointerException {
        Log.note("[LogEntry.write]--> ");
        e.put(7, "UID", this.uid);
        e.put(7, "date", this.date);
        if (this.description != null) {
            e.put(11, "description", this.description);
        }

        if (this.contactID != null) {
            e.put(11, "contactID", this.contactID);
        }

        if (Filter.checkType(this.type)) {
            e.put(7, "type", this.type);
        }

        if (checkCallType(this.callType)) {
            e.put(7, "callType", this.callType);
        }

        if (this.displayName != null) {
            e.put(11, "displayName", this.displayName);
        }

        if (this.phoneNumber != null) {
            e.put(11, "phoneNumber", this.phoneNumber);
        }

        e.put(7, "duration", this.duration);
    }

    /**
     * True only for 1 through 7, the range of the call-type constants above; for example, 0 or 8
     * gives false.
     */
    private static boolean checkCallType(long callType) {
        return callType != 1L && callType != 2L && callType != 3L && callType != 4L && callType != 5L && callType != 6L && callType != 7L ? false : true;
    }
}
