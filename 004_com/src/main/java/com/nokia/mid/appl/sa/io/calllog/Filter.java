package com.nokia.mid.appl.sa.io.calllog;

/**
The filter class is used to filter out the call log list based on different
filter types and optional parameters: a phone number and a range start and
end, which are only sent when set.
*/

public class Filter {

    private long type;
    private String phoneNumber;
    private long rangeStart;
    private long rangeEnd;

    /**
     * An empty or null phoneNumber, and range values of 0 or below, are not sent to the service.
     */
    public Filter(long type, String phoneNumber,
                  long rangeStart, long rangeEnd) {
        this.type        = type;
        this.phoneNumber = phoneNumber;
        this.rangeStart  = rangeStart;
        this.rangeEnd    = rangeEnd;
    }

    /**
     * Only the type is sent for this filter, because writeFilter leaves out a null phone number
     * and zero ranges.
     */
    public Filter(long type) {
        this.type        = type;
        this.phoneNumber = null;
        this.rangeStart  = 0;
        this.rangeEnd    = 0;
    }

    public long getType() {
        return type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }


}
